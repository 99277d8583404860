/*
 * Checks that the store screen shows a menu with its Store section and one grid cell per issue, in
 * the order the issues were inserted. Both rows are written before setupActivity, because the
 * store reads the database when it is created.
 */
package com.bririlin.appstudio.activities;

import static com.bririlin.appstudio.TestSupport.cell;
import static com.bririlin.appstudio.TestSupport.count;
import static com.bririlin.appstudio.TestSupport.grid;
import static com.bririlin.appstudio.TestSupport.insertIssue;
import static com.bririlin.appstudio.TestSupport.menu;
import static com.bririlin.appstudio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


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
        assertEquals("Store", text(menu(activity), R.id.store_text));
        AsymmetricGridView grid = grid(activity);
        // The count is read from the adapter, while the titles come from laid-out cells, so a cell
        // that exists but shows the wrong issue also fails the test.
        assertEquals(2, count(grid));
        assertEquals("Spring", text(cell(grid, 0), R.id.featured_title));
        assertEquals("Summer", text(cell(grid, 1), R.id.featured_title));
    }
}
