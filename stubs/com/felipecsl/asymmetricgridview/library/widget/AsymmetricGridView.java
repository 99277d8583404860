/*
 * Stand-in for the AsymmetricGridView library's grid, which Maven Central serves only in a form
 * that this code cannot use: a plain GridView.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AsymmetricGridView extends GridView {
    private boolean mMeasuring;

    public AsymmetricGridView(Context context) {
        super(context);
    }

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsymmetricGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * GridView makes a cell for position 0 on every measure; the adapter makes that one without an
     * item, so it takes no item from a cell on screen.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            mMeasuring = false;
        }
    }

    boolean isMeasuring() {
        return mMeasuring;
    }
}
