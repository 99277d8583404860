/*
 * Keeps the last viewed issue's identifier in a private SharedPreferences file. On read, it checks
 * that identifier against the database and returns the issue only while it is still in the
 * installed state.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

/**
 * Keeps the app's settings, the last viewed issue among them.
 */
public class ApplicationConfigManager {
    private static final String PREFERENCES = "application_config";
    private static final String LAST_VIEWED_ISSUE = "last_viewed_issue";

    public void setLastViewedIssue(Context context, String identifier) {
        // apply writes to disk in the background, while the preferences in memory hold the new
        // value at once.
        getPreferences(context).edit().putString(LAST_VIEWED_ISSUE, identifier).apply();
    }

    /**
     * @return the last viewed issue while it is still installed, else null
     */
    public Issue getAvailableLastViewedIssue(Context context) {
        String identifier = getPreferences(context).getString(LAST_VIEWED_ISSUE, null);
        if (identifier == null) {
            return null;
        }
        Issue issue = Issue.load(AppStudioCore.getInstance().getReadableDatabase(), identifier);
        // Example: an issue that has since gone back to STATE_DOWNLOADABLE, or been removed from
        // the table, yields null even though its identifier is still stored.
        return issue != null && issue.getIssueState() == Issue.STATE_INSTALLED ? issue : null;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
