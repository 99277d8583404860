/*
 * Binds one featured item to a recycled grid cell and keeps the cell in step with the item.
 * setFeaturedItem registers this view as the item's observer, fills in publication, title and
 * cover, applies the state layout, then starts the cover download. The item calls back through
 * notifyStateUpdated and the download progress methods. Each state method rewrites visibility,
 * text and listeners on the shared view holder, so a reused cell does not keep the previous item's
 * buttons. Cover and preview images both come from the app-wide ImageDownloader.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.mobileiq.common.event.Event;

public class FeaturedItemView extends LinearLayout implements FeaturedItemObserver {
    /**
     * The item this view observes. It is set to null when notifyObserverAdded reports that another
     * cell has taken the item over.
     */
    protected FeaturedItem mFeaturedItem;
    protected FeaturedViewHolder mFeaturedViewHolder;
    /**
     * When true, setInstalledState gives the cover no click listener.
     */
    protected boolean mIsEdit;
    /**
     * Chooses which cover and preview URL the item returns.
     */
    protected PageOrientation mOrientation;

    public FeaturedItemView(Context context) {
        super(context);
    }

    public FeaturedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void notifyObserverAdded(FeaturedItemObserver observer) {
        // Another FeaturedItemView now observes our item, so this view lets go of it
        if (observer instanceof FeaturedItemView && observer != this) {
            // The field is cleared before the observer is removed, so this view no longer refers
            // to the item while removal runs.
            FeaturedItem ourItem = mFeaturedItem;
            mFeaturedItem = null;
            ourItem.removeFeaturedItemObserver(this);
        }
    }

    public void setFeaturedItem(FeaturedItem featuredItem, FeaturedViewHolder viewHolder,
                                PageOrientation orientation, boolean showPublication, boolean isEdit,
                                boolean isSmartPhone) {
        mIsEdit = isEdit;

        // Observers are swapped only when the item actually changes. Rebinding the same item keeps
        // its single registration. featuredItem must not be null, because the observer is added to
        // it.
        if (mFeaturedItem != featuredItem) {
            if (mFeaturedItem != null) {
                mFeaturedItem.removeFeaturedItemObserver(this);
            }

            mFeaturedItem = featuredItem;
            mFeaturedItem.addFeaturedItemObserver(this);
        }

        mFeaturedViewHolder = viewHolder;
        mOrientation = orientation;

        // Some layouts have no publication label, so a null field skips this block.
        if (mFeaturedViewHolder.mPublication != null) {
            if (showPublication) {
                mFeaturedViewHolder.mPublication.setVisibility(View.VISIBLE);
                mFeaturedViewHolder.mPublication.setText(featuredItem.getPublication());

                // The listener reads mFeaturedItem when clicked, so it acts on whichever item the
                // cell holds at that moment.
                mFeaturedViewHolder.mPublication.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mFeaturedItem.requestViewStore();
                    }
                });
            } else {
                mFeaturedViewHolder.mPublication.setVisibility(View.GONE);
            }
        }

        mFeaturedViewHolder.mTitle.setText(featuredItem.getTitle());

        mFeaturedViewHolder.mCover.setViewState(orientation, isSmartPhone);
        // Clearing the old image and the installed flag keeps a recycled cell from showing its
        // previous item's cover or badge state until the new bitmap arrives.
        mFeaturedViewHolder.mCover.setImageResource(0);
        mFeaturedViewHolder.mCover.setIssueIsInstalled(false);
        mFeaturedViewHolder.mIssueIndicator.setVisibility(View.GONE);

        // The new flag has to be in place before the download, because IssueImageView reads it
        // when the bitmap arrives. So has the installed flag, which updateViewState sets: a cached
        // bitmap arrives at once.
        checkIssueIsNew();

        updateViewState();
        downloadFeaturedItemImageView();
    }

    public void checkIssueIsNew() {
        mFeaturedViewHolder.mCover.setIssueIsNew(mFeaturedItem.featuredItemIsNew());
    }

    @Override
    public void notifyStateUpdated(Event event) {
        updateViewState();
    }

    /**
     * Called on every bind and on every state event from the item. The layout is rebuilt from the
     * current issue state each time.
     */
    public void updateViewState() {
        int state = mFeaturedItem.getIssueState();

        // Each state but STATE_FOR_SALE gets its own layout. STATE_FOR_SALE and any other value
        // fall through to the buy state.
        switch (state) {
            case Issue.STATE_INSTALLED:
                setInstalledState();
                break;
            case Issue.STATE_DOWNLOADING:
                setInstallingState();
                break;
            case Issue.STATE_UNZIPPING:
                setUnzippingState();
                break;
            case Issue.STATE_SAVING:
                setParsingState();
                break;
            case Issue.STATE_UPDATING:
                setUpdatingState();
                break;
            case Issue.STATE_DOWNLOADABLE:
                setDownloadableState();
                break;
            default:
                setBuyState();
        }
    }

    /**
     * The update indicator shows only for a modified installed issue, and tapping it requests an
     * update. The View button opens the issue, and so does the cover outside edit mode.
     */
    public void setInstalledState() {
        dismissProgressViews();

        mFeaturedViewHolder.mCover.setIssueIsInstalled(true);

        if (mFeaturedItem.mIssue.isModified()) {
            mFeaturedViewHolder.mIssueIndicator.setVisibility(View.VISIBLE);
            mFeaturedViewHolder.mIssueIndicator.setImageResource(R.drawable.ic_issue_update);
        } else {
            mFeaturedViewHolder.mIssueIndicator.setVisibility(View.GONE);
        }

        mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
        mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mAction.setText(R.string.view);

        mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mFeaturedItem.requestViewIssue();
            }
        });

        mFeaturedViewHolder.mIssueIndicator.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mFeaturedItem.requestUpdateIssue();
            }
        });

        // In edit mode the cover gets no listener, and loses the one a recycled cell gave it.
        if (!mIsEdit) {
            mFeaturedViewHolder.mCover.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mFeaturedItem.requestViewIssue();
                }
            });
        } else {
            mFeaturedViewHolder.mCover.setOnClickListener(null);
        }
    }

    /**
     * Shared by every in-progress state: an indeterminate bar, a progress label and a Cancel
     * action. The unzipping, saving and updating states call this first and then only replace the
     * label text.
     */
    public void setInstallingState() {
        mFeaturedViewHolder.mProgressBar.setIndeterminate(true);
        mFeaturedViewHolder.mProgressText.setText(R.string.downloading);

        mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mProgressBar.setVisibility(View.VISIBLE);

        mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
        mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);

        mFeaturedViewHolder.mAction.setText(R.string.cancel);

        mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The indicator is hidden at once, before the item reports its new state.
                mFeaturedViewHolder.mIssueIndicator.setVisibility(View.GONE);
                mFeaturedItem.requestCancelInstall();
            }
        });
    }

    public void setUnzippingState() {
        setInstallingState();
        mFeaturedViewHolder.mProgressText.setText(R.string.processing);
    }

    public void setParsingState() {
        setInstallingState();
        mFeaturedViewHolder.mProgressText.setText(R.string.saving);
    }

    public void setUpdatingState() {
        setInstallingState();
        mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mProgressText.setText(R.string.deleting);
    }

    /**
     * Used by the installed, buy and downloadable states so a leftover bar from an earlier
     * download does not show.
     */
    public void dismissProgressViews() {
        // Set the progress back to zero.
        mFeaturedViewHolder.mProgressBar.setIndeterminate(false);
        mFeaturedViewHolder.mProgressBar.setProgress(0);
        mFeaturedViewHolder.mProgressText.setVisibility(View.GONE);
        mFeaturedViewHolder.mProgressBar.setVisibility(View.GONE);
    }

    public void setBuyState() {
        dismissProgressViews();
        mFeaturedViewHolder.mIssueIndicator.setVisibility(View.GONE);
        mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
        mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
        // A null price falls back to the generic buy label.
        String price = mFeaturedItem.getPrice();

        if (price != null) {
            mFeaturedViewHolder.mAction.setText(price);
        } else {
            mFeaturedViewHolder.mAction.setText(R.string.issue_grid_buy);
        }

        mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mFeaturedItem.requestPurchase();
            }
        });
        // In the buy and downloadable states a cover tap opens the preview, not the issue.
        mFeaturedViewHolder.mCover.setOnClickListener(previewIssueListener);
    }

    public void setDownloadableState() {
        dismissProgressViews();
        mFeaturedViewHolder.mIssueIndicator.setVisibility(View.GONE);
        mFeaturedViewHolder.mDownload.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mAction.setVisibility(View.GONE);

        mFeaturedViewHolder.mDownload.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Taps while offline do nothing, and no message is shown.
                if (!OfflineHelper.isOffline()) {
                    mFeaturedItem.requestInstall();
                }
            }
        });
        mFeaturedViewHolder.mCover.setOnClickListener(previewIssueListener);
    }

    @Override
    public void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean showText) {
        mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mProgressBar.setVisibility(View.VISIBLE);

        if (mFeaturedViewHolder.mProgressBar != null) {
            mFeaturedViewHolder.mProgressBar.setIndeterminate(false);
        }

        float totalSoFarFloat = totalSoFar;
        float totalToDownloadFloat = totalToDownload;
        // Integer division, so a total below 1 MiB reads as 0 MB.
        long totalMbToDownload = totalToDownload / (1024 * 1024);

        if (showText) {
            // The downloading label is added in front only when the holder has no progress bar.
            // Otherwise the text is just the two sizes.
            String downloading = "";

            if (mFeaturedViewHolder.mProgressBar == null) {
                downloading = getResources().getString(R.string.downloading);
            }

            // Example: 512000 of 10485760 bytes is below 1 MiB, so the text reads "500 KB / 10
            // MB".
            if (totalSoFar < (1024 * 1024)) {
                float totalKbSoFar = totalSoFarFloat / 1024;
                String progressStr = String.format(downloading + "%d KB / %d MB", (int) totalKbSoFar,
                        totalMbToDownload);
                mFeaturedViewHolder.mProgressText.setText(progressStr);
            } else {
                float totalMbSoFar = totalSoFarFloat / (1024 * 1024);
                String progressStr = String.format(downloading + "%d MB / %d MB", (int) totalMbSoFar,
                        totalMbToDownload);
                mFeaturedViewHolder.mProgressText.setText(progressStr);
            }
        }

        // Computed in float to avoid integer division. In the same example 512000 / 10485760 is
        // 0.0488, which gives 4 percent after truncation.
        int percent = (int) ((totalSoFarFloat / totalToDownloadFloat) * 100);

        if (mFeaturedViewHolder.mProgressBar != null) {
            mFeaturedViewHolder.mProgressBar.setProgress(percent);
        }
    }

    @Override
    public void notifyDownloadProgressIndeterminate() {
        mFeaturedViewHolder.mProgressBar.setIndeterminate(true);
    }

    /**
     * One listener instance, reused for the cover in both the buy and downloadable states.
     */
    private OnClickListener previewIssueListener = new OnClickListener() {
        public void onClick(View v) {
            handlePreviewIssue();
        }
    };

    public void handlePreviewIssue() {
        // The preview URL depends on the current orientation. A null URL shows a short toast
        // instead of a dialog.
        String imageUrl = mFeaturedItem.getImagePreviewUrl(mOrientation);

        if (imageUrl == null) {
            Toast.makeText(getContext(), R.string.no_preview_image, Toast.LENGTH_SHORT).show();
        } else {
            showPreviewDialog(imageUrl);
        }
    }

    public void showPreviewDialog(String preViewImageUrl) {
        // Returns without showing anything if there is no context or the activity is finishing.
        // The cast requires the view's context to be an Activity.
        if (getContext() == null || ((Activity) getContext()).isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(getContext());
        // No title and a transparent window background, so only the inflated preview layout is
        // visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.issue_preview_activity_view, null);
        CustomizedImageView preImageView = (CustomizedImageView) dialogView
                .findViewById(R.id.preview_image_view);
        // The layout's spinner is handed to the image view along with the image it will load.
        preImageView.setProgressBar((ProgressBar) dialogView
                .findViewById(R.id.preview_spinner));

        // Tapping the preview image closes the dialog.
        preImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageDownloader imageDownloader = AppStudioCore.getInstance().getImageDownloader();

        // The download starts before the dialog is shown. The downloader fills preImageView when
        // the image is ready.
        imageDownloader.download(preImageView, new String[] { preViewImageUrl });

        dialog.setContentView(dialogView);
        dialog.show();

        // Analytics are sent only when tracking is enabled, reporting the item's identifier.
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackIssuePreviewPage(mFeaturedItem.getItemIdentifier());
        }
    }

    public void downloadFeaturedItemImageView() {
        String imageUrl = mFeaturedItem.getImageUrl(mOrientation);

        // Hide the cover until its image is loaded so that there are no flashes.
        mFeaturedViewHolder.mCover.setVisibility(View.INVISIBLE);

        // When a URL exists, the downloaded bitmap goes through FeaturedItemImageView sizing and
        // IssueImageView badging. IssueImageView then makes the cover visible again.
        if (imageUrl != null) {
            ImageDownloader downloader = AppStudioCore.getInstance().getImageDownloader();
            downloader.download(mFeaturedViewHolder.mCover, true, new String[]{imageUrl});
        } else {
            // No image to load; the cover stays hidden
            mFeaturedViewHolder.mCover.setVisibility(View.INVISIBLE);
        }
    }
}
