package com.bririlin.appstudio.theme;

import android.content.res.TypedArray;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

/**
 * Reads the colours of the app theme: its attribute colors names an array of colours.
 */
public class ThemeManager {
    /** Position of the primary action colour in the theme's colour list. */
    public static final int PRIMARY_ACTION_COLOR_INDEX = 0;

    /**
     * @return the index-th colour of the theme's list, or 0 where the list has none
     */
    public static int getColorInt(int index) {
        AppStudioCore core = AppStudioCore.getInstance();
        TypedArray theme = core.getTheme().obtainStyledAttributes(R.styleable.AppStudioTheme);
        int colorsId = theme.getResourceId(R.styleable.AppStudioTheme_colors, 0);
        theme.recycle();

        if (colorsId == 0) {
            return 0;
        }
        TypedArray colors = core.getResources().obtainTypedArray(colorsId);
        int color = colors.getColor(index, 0);
        colors.recycle();
        return color;
    }

    public static int getPrimaryActionColor() {
        return getColorInt(PRIMARY_ACTION_COLOR_INDEX);
    }
}
