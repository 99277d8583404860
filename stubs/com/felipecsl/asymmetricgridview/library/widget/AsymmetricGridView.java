/*
 * Stand-in for the AsymmetricGridView library's grid, which Maven Central serves only in a form
 * that this code cannot use: a ListView whose rows each hold android:numColumns cells side by
 * side, so that a row is as tall as its tallest cell.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {
    private final int mNumColumns;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.numColumns });
        mNumColumns = Math.max(1, a.getInt(0, 1));
        a.recycle();
    }

    public int getNumColumns() {
        return mNumColumns;
    }
}
