package com.bririlin.appstudio.util;

/**
 * Feature flags of the app. They are not final, so an app or a test can set them.
 */
public class Constants {
    public static boolean ENABLE_STANDARD_SUBSCRIPTION = false;
    public static boolean ENABLE_BOOKMARK = true;
    public static boolean ENABLE_TABLET_NOTE = true;
    /** Behind AppStudioCore.isAppStudioApp(). */
    public static boolean APPSTUDIO_APP = true;
}
