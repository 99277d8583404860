/*
 * Stand-in for the analytics tracker, which is not in this code. It is enabled while the string
 * UAcode is not empty and writes each event to the log.
 */
package com.bririlin.appstudio.tracking;

import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

public class AppStudioGATracker {
    private static final String TAG = "AppStudioGATracker";

    public static boolean isGAEnabled() {
        return !TextUtils.isEmpty(AppStudioCore.getInstance().getString(R.string.UAcode));
    }

    public void trackIssueOpenedEvent(String identifier) {
        Log.i(TAG, "issue opened: " + identifier);
    }

    public void trackIssuePreviewPage(String identifier) {
        Log.i(TAG, "issue preview: " + identifier);
    }
}
