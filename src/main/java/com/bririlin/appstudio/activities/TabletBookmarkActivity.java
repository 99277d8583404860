package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.core.R;

/**
 * The bookmarks screen: the menu and the section's title. Bookmarks themselves are not in this
 * code.
 */
public class TabletBookmarkActivity extends LeftMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuContentView();
        setTitle(R.string.bookmarks);
    }

    @Override
    protected int getMenuIndex() {
        return 2;
    }
}
