package com.bririlin.appstudio.util;

/**
 * Implemented by the screen that holds the left menu, which closes it when asked.
 */
public interface OnCloseLeftMenuListener {
    void notifyCloseLeftMenu();
}
