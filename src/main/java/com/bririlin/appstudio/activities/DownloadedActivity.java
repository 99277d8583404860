/*
 * Narrows IssueManagerActivity's grid to installed issues by overriding loadIssues with a state
 * filter, and marks the library entry (4) in the left menu.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

import java.util.List;

/**
 * The library: the installed issues in a grid.
 */
public class DownloadedActivity extends IssueManagerActivity {

    @Override
    protected List<Issue> loadIssues() {
        return Issue.loadList(AppStudioCore.getInstance().getReadableDatabase(), "state = ?",
                new String[] { String.valueOf(Issue.STATE_INSTALLED) });
    }

    @Override
    protected int getMenuIndex() {
        return 4;
    }
}
