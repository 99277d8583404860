/*
 * Shows issues in a grid beside the left menu. onCreate inflates the page into the menu's content
 * frame and attaches an adapter with an empty list. Each onResume reloads the issues from the
 * database, wraps each one in a FeaturedItem and gives the new list to the adapter. Subclasses
 * choose which issues appear by overriding loadIssues.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The store: every issue in a grid.
 */
public class IssueManagerActivity extends LeftMenuActivity {
    protected FeaturedManagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid can be found only after this inflate into the frame that setMenuContentView
        // returns.
        getLayoutInflater().inflate(R.layout.featured_page, setMenuContentView());

        AsymmetricGridView grid = (AsymmetricGridView) findViewById(R.id.featured_list);
        mAdapter = new FeaturedManagerAdapter(this, grid, new ArrayList<FeaturedItem>());
        grid.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<FeaturedItem> items = new ArrayList<>();
        // Runs on every resume, so state changes saved while another screen was in front show up
        // here.
        for (Issue issue : loadIssues()) {
            items.add(new FeaturedItem(this, issue));
        }
        mAdapter.changeFeaturedItemList(items);
    }

    protected List<Issue> loadIssues() {
        return Issue.loadList(AppStudioCore.getInstance().getReadableDatabase(), null, null);
    }

    @Override
    protected int getMenuIndex() {
        return 1;
    }
}
