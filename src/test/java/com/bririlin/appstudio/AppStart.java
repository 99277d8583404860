/*
 * Seeds the app's database from an optional SQL file, launches the store screen and prints its
 * title, then one line per visible menu section and one line per grid cell. The SQL runs before
 * setupActivity, so the store reads the seeded rows when it first loads. Each cell is read through
 * TestSupport.cell, which lays the grid out first, so rows beyond the first screen can be read
 * too.
 */
package com.bririlin.appstudio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.appstudio.activities.IssueManagerActivity;
import com.bririlin.appstudio.core.R;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric as Android would: the launcher screen, the store. With
 * -Dcatalog=FILE it first runs that file's SQL against the app's database. It prints what the
 * screen shows: the menu's sections and each grid cell's publication, title and action.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String catalog = System.getProperty("catalog");
        if (catalog != null) {
            String sql = new String(Files.readAllBytes(Paths.get(catalog)), "UTF-8");
            // The script is split where a semicolon is followed by optional whitespace and then a
            // line break or the end of input, so "a;\nb;" gives "a" and "b", while a semicolon in
            // the middle of a line stays inside its statement.
            for (String statement : sql.split(";\\s*(\\n|$)")) {
                // A piece that holds only whitespace would otherwise reach execSQL as an empty
                // statement.
                if (!statement.trim().isEmpty()) {
                    AppStudioCore.getInstance().getWritableDatabase().execSQL(statement);
                }
            }
        }

        IssueManagerActivity activity = Robolectric.setupActivity(IssueManagerActivity.class);
        System.out.println("== " + activity.getTitle());
        System.out.println("Menu:");
        ViewGroup menu = TestSupport.menu(activity);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View section = menu.getChildAt(i);
            // Only visible groups are printed, so sections that their flags have set to GONE are
            // left out.
            if (section instanceof ViewGroup && section.getVisibility() == View.VISIBLE) {
                System.out.println("  " + texts((ViewGroup) section));
            }
        }

        AsymmetricGridView grid = TestSupport.grid(activity);
        System.out.println("Issues: " + TestSupport.count(grid));
        // The count comes from the adapter's objects rather than the grid's children, so every
        // issue is printed, not only the rows on screen.
        for (int i = 0; i < TestSupport.count(grid); i++) {
            View cell = TestSupport.cell(grid, i);
            String action = text(cell, R.id.featured_action);
            // When the download icon shows, it stands in for the action text, so the icon's string
            // is printed in brackets instead.
            if (TestSupport.shown(cell, R.id.download_action)) {
                action = "[" + activity.getString(R.string.issue_grid_download) + "]";
            }
            System.out.println("  " + text(cell, R.id.featured_publication) + " | " + text(cell, R.id.featured_title)
                    + " | " + action);
        }
    }

    private static String text(View parent, int id) {
        // A hidden view prints as an empty string, which keeps the " | " columns in place.
        return TestSupport.shown(parent, id) ? TestSupport.text(parent, id) : "";
    }

    private static String texts(ViewGroup group) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                // The separator goes before every text but the first, so visible texts "Store" and
                // "3" give "Store / 3".
                out.append(out.length() > 0 ? " / " : "").append(((TextView) child).getText());
            }
        }
        return out.toString();
    }
}
