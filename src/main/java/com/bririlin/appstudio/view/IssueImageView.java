/*
 * Shows an issue cover and, when the issue is marked new and not installed, draws a new badge onto
 * a padded copy of the bitmap. Both flags must be set before setImageBitmap is called, because
 * they are read only at that moment. Any error while composing the image is logged rather than
 * thrown. A non-null bitmap also makes the view visible.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

public class IssueImageView extends CustomizedImageView {
    private static final String TAG = "IssueImageView";

    /**
     * Set by the owning cell on every bind. When true, the badge is not drawn.
     */
    private boolean issueIsInstalled = false;
    private boolean issueIsNew = false;

    public IssueImageView(Context context) {
        super(context);
    }

    public IssueImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIssueIsInstalled(boolean issueIsInstalled) {
        this.issueIsInstalled = issueIsInstalled;
    }

    public void setIssueIsNew(boolean issueIsNew) {
        this.issueIsNew = issueIsNew;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        try {
            doSetImageBitmap(bm);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to set issue view image.", t);
        }
    }

    private void doSetImageBitmap(Bitmap bm) {
        if (bm != null) {
            if (issueIsNew) {
                // Add padding to the bitmap.
                int padding = 5;
                // Example: a 200x300 cover becomes a 210x310 canvas, with the cover drawn at
                // offset 3,3.
                int workingWidth = bm.getWidth() + padding * 2;
                int workingHeight = bm.getHeight() + padding * 2;

                // Generate a new placeholder bitmap.
                Bitmap tempBitmap = Bitmap.createBitmap(workingWidth, workingHeight, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(tempBitmap);

                // Draw the passed bitmap to the canvas surface.
                canvas.drawBitmap(bm, padding - 2, padding - 2, null);

                // Bitmap for the new badge.
                Bitmap badgeBitmap = null;

                // issueIsNew is already true here, so an installed new issue gets the padded copy
                // without a badge.
                if (!issueIsInstalled && issueIsNew) {
                    badgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_badge);
                }

                if (badgeBitmap != null) {
                    // Scale the badge relative to the padded bitmap size.
                    Bitmap scaledBadgeBitmap;

                    // For landscape, the badge is a third of each side. Otherwise it is half the
                    // width and a third of the height. In the 210x310 example this gives 105x103,
                    // placed at x 101 and y 1 near the top-right corner.
                    if (workingWidth > workingHeight) {
                        scaledBadgeBitmap = Bitmap.createScaledBitmap(badgeBitmap, workingWidth / 3, workingHeight / 3, true);
                    } else {
                        scaledBadgeBitmap = Bitmap.createScaledBitmap(badgeBitmap, workingWidth / 2, workingHeight / 3, true);
                    }

                    canvas.drawBitmap(scaledBadgeBitmap,
                            workingWidth - padding - scaledBadgeBitmap.getWidth() + 1, 1, null);
                }

                super.setImageBitmap(tempBitmap);
            } else {
                super.setImageBitmap(bm);
            }

            // Always show the view once an image is set.
            setVisibility(View.VISIBLE);
        } else {
            // A null bitmap clears the image and leaves visibility unchanged, so a cover hidden
            // during download stays hidden.
            super.setImageBitmap(bm);
        }
    }
}
