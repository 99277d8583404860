package com.bririlin.appstudio.view;

import com.bririlin.mobileiq.common.event.Event;

/**
 * Hears what happens to a FeaturedItem.
 */
public interface FeaturedItemObserver {
    /** Another observer has been added to the item. */
    void notifyObserverAdded(FeaturedItemObserver observer);

    void notifyStateUpdated(Event event);

    void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean showText);

    void notifyDownloadProgressIndeterminate();
}
