/*
 * Pairs an ImageView with an optional ProgressBar. setProgressBar shows the bar, and
 * setImageBitmap hides it once a non-null bitmap arrives, so a download that ends with null leaves
 * the bar showing.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An ImageView that can show a progress bar until its image is set.
 */
public class CustomizedImageView extends ImageView {
    private ProgressBar mProgressBar;

    public CustomizedImageView(Context context) {
        super(context);
    }

    public CustomizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (mProgressBar != null && bm != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
