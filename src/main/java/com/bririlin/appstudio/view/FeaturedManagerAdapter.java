/*
 * Supplies FeaturedItem objects to an asymmetric grid, creating or recycling FeaturedItemView
 * cells and binding each with the adapter's orientation, publication flag and device kind. Each
 * cell stores its FeaturedViewHolder as a view tag, so child lookups happen once per inflated
 * cell. Removing or clearing items calls cleanUp on every removed item. changeFeaturedItemList
 * replaces the list only when ids, issue states or modified flags differ. refresh reloads every
 * item from the database on a background thread and then redraws the grid.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

import java.util.List;

public class FeaturedManagerAdapter extends AsymmetricGridViewAdapter<FeaturedItem> {
    protected boolean mShowPublications = true;
    protected PageOrientation mOrientation;
    protected boolean mIsSmartPhone;

    public FeaturedManagerAdapter(Context context, AsymmetricGridView listView,
                                  List<FeaturedItem> items, boolean showPublications) {
        super(context, listView, items);

        mShowPublications = showPublications;
        // Orientation and device kind are read once here and used for every cell this adapter
        // binds.
        mOrientation = PageOrientation.getPageOrientation(context.getResources().getConfiguration().orientation);
        mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
    }

    public FeaturedManagerAdapter(Context context, AsymmetricGridView listView, List<FeaturedItem> items) {
        this(context, listView, items, true);
        
    }

    @Override
    public View getActualView(int position, View convertView, ViewGroup parent) {
        FeaturedItemView featuredItemView = null;

        // Only a FeaturedItemView is reused. Any other convertView is ignored and a new cell is
        // inflated.
        if (convertView instanceof FeaturedItemView) {
            featuredItemView = (FeaturedItemView) convertView;
        }

        FeaturedViewHolder featuredViewHolder;

        if (featuredItemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            featuredItemView = (FeaturedItemView) inflater.inflate(getItemView(), parent, false);

            featuredViewHolder = new FeaturedViewHolder();

            featuredViewHolder.mPublication = (TextView) featuredItemView.findViewById(R.id.featured_publication);
            featuredViewHolder.mCover = (FeaturedItemImageView) featuredItemView.findViewById(R.id.featured_cover);
            featuredViewHolder.mTitle = (TextView) featuredItemView.findViewById(R.id.featured_title);
            featuredViewHolder.mProgressBar = (ProgressBar) featuredItemView.findViewById(R.id.featured_progress_bar);
            featuredViewHolder.mDownload = (ImageView) featuredItemView.findViewById(R.id.download_action);
            featuredViewHolder.mIssueIndicator = (ImageView)featuredItemView.findViewById(R.id.issue_update_indicator);
            featuredViewHolder.mAction = (TextView) featuredItemView.findViewById(R.id.featured_action);
            featuredViewHolder.mProgressText = (TextView) featuredItemView.findViewById(R.id.featured_progress_text);
            featuredViewHolder.mFeaturedContainer = (ViewGroup) featuredItemView.findViewById(R.id.featured_container);

            // Stored under a resource id key, so any other tags on the view are left alone.
            featuredItemView.setTag(R.id.featured_view_holder_tag, featuredViewHolder);
        } else {
            featuredViewHolder = (FeaturedViewHolder) featuredItemView.getTag(R.id.featured_view_holder_tag);
        }

        // For position -1 the cell is returned without being bound to an item.
        if (position != -1) {
            FeaturedItem item = getItem(position);

            // Edit mode is always off for cells bound by this adapter.
            featuredItemView.setFeaturedItem(item, featuredViewHolder, mOrientation, mShowPublications, false,
                    mIsSmartPhone);

            setCurrentView(featuredItemView, item, featuredViewHolder);
        }

        return featuredItemView;
    }

    public int getItemView() {
        return R.layout.featured_item;
    }

    /**
     * Does nothing here. It runs after each cell is bound, so an override can adjust the bound
     * view.
     */
    public void setCurrentView(FeaturedItemView view, FeaturedItem item, FeaturedViewHolder viewHolder) {
    }

    @Override
    public void remove(FeaturedItem featuredItem) {
        super.remove(featuredItem);

        // The item is cleaned up only after it has left the list.
        featuredItem.cleanUp();
    }

    @Override
    public void clear() {
        // The copy is taken before super.clear empties the list, so every removed item can still
        // be cleaned up.
        List<FeaturedItem> copyOfObjects = copyOfObjects();

        super.clear();

        for (FeaturedItem featuredItem : copyOfObjects) {
            featuredItem.cleanUp();
        }
    }

    public boolean changeFeaturedItemList(List<FeaturedItem> featuredItemList) {
        // Lists of different sizes always count as a change.
        boolean change = featuredItemList.size() != items.size();

        if (!change) {
            List<FeaturedItem> copyOfObjects = copyOfObjects();

            // Compares position by position and stops at the first difference. Example: same ids
            // in the same order, but one issue moved from downloadable to installed, gives a
            // change and the list is replaced.
            for (int i = 0; i < copyOfObjects.size() && !change; i++) {
                FeaturedItem itemA = copyOfObjects.get(i);
                FeaturedItem itemB = featuredItemList.get(i);

                change = itemA.getItemId() != itemB.getItemId() ||
                        itemA.mIssue.getIssueState() != itemB.mIssue.getIssueState() ||
                        itemA.mIssue.isModified() != itemB.mIssue.isModified();
            }
        }

        if (change) {
            // Notification is off during clear, so the grid is not told about an empty list before
            // setItems supplies the new one.
            setNotifyOnChange(false);
            clear();
            setNotifyOnChange(true);

            setItems(featuredItemList);
        }

        return change;
    }

    @Override
    public long getItemId(int position) {
        FeaturedItem item = getItem(position);
        // Ids come from the items themselves, which is what hasStableIds below reports.
        return item.getItemId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void refresh() {
        // Items are refreshed from a copy on a worker thread. onPostExecute then redraws on the
        // main thread.
        AsyncTask<Void, Void, Void> refreshTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

                List<FeaturedItem> featuredItems = copyOfObjects();
                for (FeaturedItem featuredItem : featuredItems) {
                    featuredItem.refresh(db);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyDataSetChanged();
            }
        };

        refreshTask.execute();
    }
}
