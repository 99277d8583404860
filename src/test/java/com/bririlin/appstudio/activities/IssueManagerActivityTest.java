package com.bririlin.appstudio.activities;

import static com.bririlin.appstudio.TestSupport.cell;
import static com.bririlin.appstudio.TestSupport.count;
import static com.bririlin.appstudio.TestSupport.grid;
import static com.bririlin.appstudio.TestSupport.insertIssue;
import static com.bririlin.appstudio.TestSupport.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueManagerActivityTest {

    @Test
    public void storeShowsMenuAndOneCellPerIssue() {
        insertIssue("issue-1", "Weekly", "Spring", 0);
        insertIssue("issue-2", "Weekly", "Summer", 2);

        IssueManagerActivity activity = Robolectric.setupActivity(IssueManagerActivity.class);

        assertNotNull(menu(activity).findViewById(R.id.store_section));
        assertEquals("Store", ((TextView) menu(activity).findViewById(R.id.store_text)).getText().toString());
        AsymmetricGridView grid = grid(activity);
        assertEquals(2, count(grid));
        assertEquals("Spring", ((TextView) cell(grid, 0).findViewById(R.id.featured_title)).getText().toString());
        assertEquals("Summer", ((TextView) cell(grid, 1).findViewById(R.id.featured_title)).getText().toString());
    }
}
