package com.bririlin.appstudio.view;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one grid cell, looked up once by FeaturedManagerAdapter.
 */
public class FeaturedViewHolder {
    public TextView mPublication;
    public FeaturedItemImageView mCover;
    public TextView mTitle;
    public ProgressBar mProgressBar;
    public ImageView mDownload;
    public ImageView mIssueIndicator;
    public TextView mAction;
    public TextView mProgressText;
    public ViewGroup mFeaturedContainer;
}
