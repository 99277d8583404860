package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.os.Bundle;

import com.bririlin.appstudio.core.R;

/**
 * The settings screen, opened over the current one.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
    }
}
