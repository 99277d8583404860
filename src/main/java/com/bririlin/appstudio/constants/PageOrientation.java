package com.bririlin.appstudio.constants;

import android.content.res.Configuration;

/**
 * Orientation of the screen as the pages and covers see it.
 */
public enum PageOrientation {
    PORTRAIT, LANDSCAPE;

    /**
     * Maps Configuration.orientation; anything but landscape counts as portrait.
     */
    public static PageOrientation getPageOrientation(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
    }
}
