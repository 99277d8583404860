package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

/**
 * The page view of an issue: the menu, and the issue's publication and title. Page rendering is
 * not in this code.
 */
public class PageViewActivity extends LeftMenuActivity {
    public static final String EXTRA_IDENTIFIER = "identifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuContentView();

        Issue issue = Issue.load(AppStudioCore.getInstance().getReadableDatabase(),
                getIntent().getStringExtra(EXTRA_IDENTIFIER));
        if (issue != null) {
            setTitle(issue.getPublicationTitle());
            getActionBar().setSubtitle(issue.getTitle());
        }
    }

    @Override
    protected int getMenuIndex() {
        return 0;
    }
}
