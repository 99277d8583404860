/*
 * Resizes the cover view's height to the bitmap's aspect ratio at the view's current width, then
 * passes the bitmap on to IssueImageView, which may add the badge. Call setViewState before any
 * bitmap arrives. On a smartphone in portrait, a bitmap wider than it is tall keeps the existing
 * layout height instead.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bririlin.appstudio.constants.PageOrientation;

public class FeaturedItemImageView extends IssueImageView {
    /**
     * Set only through setViewState, together with mIsSmartPhone. Both are read each time a bitmap
     * is set.
     */
    protected PageOrientation mOrientation;
    protected Boolean mIsSmartPhone;

    public FeaturedItemImageView(Context context) {
        super(context);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap skips resizing and goes straight to the superclass.
        if (bm != null) {
            float bitmapHeight = bm.getHeight();
            float bitmapWidth = bm.getWidth();

            boolean avoidScaling = shouldAvoidScaleIfLandscapeBitmap(bitmapWidth, bitmapHeight);

            if (!avoidScaling) {
                float viewWidth = getWidth();

                // Example: a 400-pixel-wide view and an 800x1200 bitmap give a ratio of 0.5 and a
                // height of 600. Math.ceil rounds any fractional height up.
                float ratio = viewWidth / bitmapWidth;
                float viewHeight = bitmapHeight * ratio;

                ViewGroup.LayoutParams params = getLayoutParams();
                // Without layout params there is nothing to resize, and the bitmap is still set
                // below.
                if (params != null) {
                    params.height = (int) Math.ceil(viewHeight);

                    setLayoutParams(params);
                }
            }
        }

        super.setImageBitmap(bm);
    }

    /**
     * Landscape means width divided by height above 1. A null flag counts as false, so scaling
     * applies until setViewState has supplied both values.
     */
    private boolean shouldAvoidScaleIfLandscapeBitmap(float bitmapWidth, float bitmapHeight) {
        return (bitmapWidth / bitmapHeight) > 1f && mIsSmartPhone != null && mIsSmartPhone 
                && mOrientation != null && mOrientation == PageOrientation.PORTRAIT;
    }

    public void setViewState(PageOrientation orientation, Boolean isSmartPhone) {
        mOrientation = orientation;
        mIsSmartPhone = isSmartPhone;
    }
}
