package com.bririlin.appstudio.db;

/**
 * Properties of the page view.
 */
public class PageProperties {

    /**
     * Told whether the page view's window can be hardware accelerated.
     */
    public interface AccelerationCallback {
        void notifyAcceleration(boolean canAccelerate);
    }
}
