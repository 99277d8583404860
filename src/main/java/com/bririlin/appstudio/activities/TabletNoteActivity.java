package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.core.R;

/**
 * The notes screen: the menu and the section's title. Notes themselves are not in this code.
 */
public class TabletNoteActivity extends LeftMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuContentView();
        setTitle(R.string.note_manager);
    }

    @Override
    protected int getMenuIndex() {
        return 3;
    }
}
