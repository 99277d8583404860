/*
 * Checks the issue grid that the store and library screens share: what each cell shows for the
 * issue's state, how covers load and size the cell, and how the adapter swaps, refreshes and drops
 * its items. Issues are written to the database before a screen is set up, and cells are read
 * through TestSupport.cell, which lays the grid out first. Covers load in the background, so tests
 * wait for a bitmap drawable before they read sizes or pixels. CountingObserver shows that an item
 * the adapter has let go of no longer notifies anyone.
 */
package com.bririlin.appstudio.view;

import static com.bririlin.appstudio.TestSupport.cell;
import static com.bririlin.appstudio.TestSupport.count;
import static com.bririlin.appstudio.TestSupport.grid;
import static com.bririlin.appstudio.TestSupport.insertIssue;
import static com.bririlin.appstudio.TestSupport.png;
import static com.bririlin.appstudio.TestSupport.shown;
import static com.bririlin.appstudio.TestSupport.text;
import static com.bririlin.appstudio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.IssueManagerActivity;
import com.bririlin.appstudio.billing.BillingService;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.mobileiq.common.event.Event;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics gives bitmaps real pixels, which the badge tests read with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturedGridTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void unpaid() {
        // The paid flag is static, so it is cleared after each test that turns it on.
        BillingService.setPaidForTest(false);
    }

    private static Bitmap cover(View cell) {
        final ImageView cover = (ImageView) cell.findViewById(R.id.featured_cover);
        // Waits until the cover has loaded, which is when the drawable becomes a bitmap.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap();
    }

    /** Counts the state notices that an item sends. */
    private static class CountingObserver implements FeaturedItemObserver {
        /**
         * Counts only state notices; the other callbacks do nothing.
         */
        int states;

        public void notifyObserverAdded(FeaturedItemObserver observer) {
        }

        public void notifyStateUpdated(Event event) {
            states++;
        }

        public void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean showText) {
        }

        public void notifyDownloadProgressIndeterminate() {
        }
    }

    @Test
    public void cellsShowPublicationTitleAndCoverFromFileAndHttp() throws Exception {
        // Port 0 makes the system pick a free port, which the issue's URL later reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] png = Files.readAllBytes(Paths.get(java.net.URI.create(png(folder.getRoot(), "h.png", 40, 80))));
        // The server answers with a 40 px wide PNG, so a 40 px bitmap proves the cover really came
        // over HTTP.
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            insertIssue("a", "The Weekly", "January", Issue.STATE_INSTALLED, "cover_url", png(folder.getRoot(), "f.png", 60, 90));
            insertIssue("b", "Monthly", "February", Issue.STATE_INSTALLED, "cover_url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));

            assertEquals("The Weekly", text(cell(grid, 0), R.id.featured_publication));
            assertEquals("January", text(cell(grid, 0), R.id.featured_title));
            // The file cover is 60 px wide and the HTTP cover 40 px wide, so each width shows
            // which source a cell loaded.
            assertEquals(60, cover(cell(grid, 0)).getWidth());
            assertEquals("Monthly", text(cell(grid, 1), R.id.featured_publication));
            assertEquals(40, cover(cell(grid, 1)).getWidth());
            assertTrue(shown(cell(grid, 1), R.id.featured_cover));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-port-xhdpi")
    public void aRowStartsBelowThePreviousRowsTallestCell() throws Exception {
        // A portrait cover, a landscape cover and a second portrait cover give the first row two
        // cells of different heights.
        insertIssue("portrait", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "cover_url", png(folder.getRoot(), "p.png", 60, 90));
        insertIssue("landscape", "The Weekly", "February", Issue.STATE_FOR_SALE, "cover_url", png(folder.getRoot(), "l.png", 90, 60));
        insertIssue("installed", "The Weekly", "March", Issue.STATE_INSTALLED, "cover_url", png(folder.getRoot(), "i.png", 60, 90));
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));
        // All three covers must have loaded before the heights are compared.
        for (int i = 0; i < 3; i++) {
            cover(cell(grid, i));
        }

        View first = cell(grid, 0);
        View second = cell(grid, 1);
        View third = cell(grid, 2);
        // The portrait cell is taller than the landscape cell next to it.
        assertTrue(first.getHeight() > second.getHeight());
        int firstRowTop = ((View) first.getParent()).getTop();
        // The third cell's top, its row's top plus its offset within the row, must not be above
        // the bottom of the first row's tallest cell.
        assertTrue(((View) third.getParent()).getTop() + third.getTop() >= firstRowTop + first.getBottom());
    }

    @Test
    public void aCachedCoverOnANewCellFollowsTheWidthItIsLaidOutAt() throws Exception {
        insertIssue("a", "The Weekly", "January", Issue.STATE_INSTALLED, "cover_url", png(folder.getRoot(), "c.png", 60, 90));
        // Loading the cover once in the store leaves it cached for the library.
        cover(cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0));

        AsymmetricGridView library = grid(Robolectric.setupActivity(DownloadedActivity.class));
        // The condition is always true, so this runs the main looper once and returns.
        waitFor(() -> true);
        // As the library first shows it, without another layout pass.
        View cover = ((ViewGroup) library.getChildAt(0)).getChildAt(0).findViewById(R.id.featured_cover);
        // The cell is read straight from the grid rather than through cell, which would lay the
        // grid out again; the cover must already have a width and a 90 / 60 height.
        assertTrue(cover.getWidth() > 0);
        assertEquals(cover.getWidth() * 90 / 60.0, cover.getHeight(), 1);
    }

    @Test
    public void adapterWithoutPublicationsHidesThem() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_DOWNLOADABLE);
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        AsymmetricGridView grid = grid(store);
        List<FeaturedItem> items = new ArrayList<>();
        items.add(new FeaturedItem(store, Issue.load(AppStudioCore.getInstance().getReadableDatabase(), "a")));
        // The last constructor argument set to false makes the cells leave out the publication.
        grid.setAdapter(new FeaturedManagerAdapter(store, grid, items, false));

        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.featured_publication).getVisibility());
        assertEquals("January", text(cell(grid, 0), R.id.featured_title));
    }

    @Test
    public void newIssueNotInstalledCarriesTheBadgeAndCoverHeightFollowsTheBitmap() throws Exception {
        // Two new issues, one downloadable and one installed, share a 200 by 300 cover; a third
        // has a 300 by 200 one.
        insertIssue("new", "The Weekly", "New", Issue.STATE_DOWNLOADABLE, "is_new", 1, "cover_url", png(folder.getRoot(), "n.png", 200, 300));
        insertIssue("newInstalled", "The Weekly", "Installed", Issue.STATE_INSTALLED, "is_new", 1, "cover_url", png(folder.getRoot(), "i.png", 200, 300));
        insertIssue("wide", "The Weekly", "Wide", Issue.STATE_INSTALLED, "cover_url", png(folder.getRoot(), "w.png", 300, 200));
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));

        Bitmap badged = cover(cell(grid, 0));
        // The new issue's cover is drawn on a canvas 10 px wider than the bitmap, 210 instead of
        // 200.
        assertEquals(210, badged.getWidth());
        assertEquals(Color.rgb(0xD3, 0x2F, 0x2F), badged.getPixel(150, 50) | 0xFF000000);
        // An installed issue gets the padded canvas, without the badge.
        assertNotEquals(Color.rgb(0xD3, 0x2F, 0x2F), cover(cell(grid, 1)).getPixel(150, 50) | 0xFF000000);

        View cover = cell(grid, 0).findViewById(R.id.featured_cover);
        // The height follows the bitmap at the width the cover had when the bitmap arrived.
        assertEquals(310f * cover.getWidth() / 210, cover.getLayoutParams().height, 5);
        // A landscape bitmap on a phone in portrait keeps the cover's own height.
        cover(cell(grid, 2));
        // -2 is WRAP_CONTENT, so the landscape cover's layout height was left unchanged.
        assertEquals(-2, cell(grid, 2).findViewById(R.id.featured_cover).getLayoutParams().height);
    }

    @Test
    public void actionFollowsTheIssueState() {
        // Each row holds a state, the action text that state should show and the progress text, or
        // empty when no progress bar should show.
        String[][] expected = { { "2", "View", "" }, { "1", "Cancel", "Downloading" }, { "4", "Cancel", "Processing" },
                { "5", "Cancel", "Saving" }, { "6", "Cancel", "Deleting" }, { "3", "$1.99", "" }, { "7", "Buy", "" } };
        for (String[] row : expected) {
            // Only rows whose action starts with "$" get a price, so the state 3 issue shows its
            // price and the state 7 issue shows "Buy".
            insertIssue("issue" + row[0], "The Weekly", row[0], Integer.parseInt(row[0]), "price", row[1].startsWith("$") ? row[1] : null);
        }
        insertIssue("modified", "The Weekly", "Modified", Issue.STATE_INSTALLED, "modified", 1);
        insertIssue("free", "The Weekly", "Free", Issue.STATE_DOWNLOADABLE);
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));

        // The grid shows the issues in the order they were inserted, so position i is row i of the
        // table.
        for (int i = 0; i < expected.length; i++) {
            View cell = cell(grid, i);
            assertEquals(expected[i][0], expected[i][1], text(cell, R.id.featured_action));
            assertEquals(expected[i][0], !expected[i][2].isEmpty(), shown(cell, R.id.featured_progress_bar));
            if (!expected[i][2].isEmpty()) {
                assertEquals(expected[i][2], text(cell, R.id.featured_progress_text));
            }
            assertFalse(shown(cell, R.id.download_action));
            assertFalse(shown(cell, R.id.issue_update_indicator));
        }
        // The modified issue at position 7 shows the update indicator.
        assertTrue(shown(cell(grid, 7), R.id.issue_update_indicator));
        // The free downloadable issue at position 8 shows the download icon in place of the action
        // text.
        assertTrue(shown(cell(grid, 8), R.id.download_action));
        assertFalse(shown(cell(grid, 8), R.id.featured_action));
    }

    @Test
    public void coverOpensThePreviewWhichClosesOnTap() throws Exception {
        insertIssue("sale", "The Weekly", "Sale", Issue.STATE_FOR_SALE, "preview_url", png(folder.getRoot(), "p.png", 30, 40));
        insertIssue("none", "The Weekly", "None", Issue.STATE_DOWNLOADABLE);
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));
        // Clearing the log makes the preview's entry the first one for the tracker tag.
        ShadowLog.clear();

        cell(grid, 0).findViewById(R.id.featured_cover).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        final ImageView image = (ImageView) preview.findViewById(R.id.preview_image_view);
        ProgressBar spinner = (ProgressBar) preview.findViewById(R.id.preview_spinner);
        // The spinner shows while the preview image loads and is hidden once the 30 px bitmap has
        // arrived.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("AppStudioGATracker").get(0).msg.contains("issue preview: sale"));
        image.performClick();
        // A tap on the image closes the preview.
        assertFalse(preview.isShowing());

        cell(grid, 1).findViewById(R.id.featured_cover).performClick();
        // An issue without a preview URL gets a toast instead of a dialog.
        assertEquals("No preview image is available for this issue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publicationOpensTheStore() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_INSTALLED);
        Activity library = Robolectric.setupActivity(DownloadedActivity.class);

        // Tapping the publication on a library cell opens the store.
        cell(grid(library), 0).findViewById(R.id.featured_publication).performClick();

        assertEquals(IssueManagerActivity.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressTextShowsKilobytesBelowAMegabyteAndSpinsUntilProgress() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_DOWNLOADING);
        FeaturedItemView cell = (FeaturedItemView) cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);
        ProgressBar bar = (ProgressBar) cell.findViewById(R.id.featured_progress_bar);
        // The bar spins until the first progress report arrives.
        assertTrue(bar.isIndeterminate());

        // 512000 bytes is 500 KB out of 5 MB, and below one megabyte the count is shown in
        // kilobytes.
        cell.notifyDownloadProgress(512000, 5 * 1024 * 1024, true);
        assertEquals("500 KB / 5 MB", text(cell, R.id.featured_progress_text));
        assertFalse(bar.isIndeterminate());
        // 512000 of 5242880 bytes is 9.77 percent, and the bar shows 9.
        assertEquals(9, bar.getProgress());

        cell.notifyDownloadProgress(3 * 1024 * 1024, (long) (12.5 * 1024 * 1024), true);
        // Three megabytes of 12.5 is 24 percent; the total shows as "12 MB", so the half megabyte
        // is not rounded up.
        assertEquals("3 MB / 12 MB", text(cell, R.id.featured_progress_text));
        assertEquals(24, bar.getProgress());

        cell.notifyDownloadProgressIndeterminate();
        // An indeterminate notice turns the spinning back on after progress has been shown.
        assertTrue(bar.isIndeterminate());
    }

    @Test
    public void badgeTakesHalfAPortraitCanvasAndAThirdOfALandscapeOne() {
        IssueImageView view = new IssueImageView(Robolectric.setupActivity(IssueManagerActivity.class));
        // Marking the issue new makes the view draw the badge on every bitmap set after it.
        view.setIssueIsNew(true);
        int red = Color.rgb(0xD3, 0x2F, 0x2F);

        view.setImageBitmap(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
        Bitmap portrait = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 200 by 300 bitmap comes back 10 px taller, at 310.
        assertEquals(310, portrait.getHeight());
        // The probes at x 99 and x 102 sit on either side of the badge's left edge, about halfway
        // across, and the probe at y 104 lies below the badge.
        assertEquals(red, portrait.getPixel(102, 50) | 0xFF000000);
        assertNotEquals(red, portrait.getPixel(99, 50) | 0xFF000000);
        assertNotEquals(red, portrait.getPixel(150, 104) | 0xFF000000);

        view.setImageBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        Bitmap landscape = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 300 by 200 bitmap comes back 10 px wider, at 310.
        assertEquals(310, landscape.getWidth());
        // The probes at x 201 and x 204 sit on either side of the badge's left edge, about two
        // thirds of the way across.
        assertEquals(red, landscape.getPixel(204, 50) | 0xFF000000);
        assertNotEquals(red, landscape.getPixel(201, 50) | 0xFF000000);
    }

    @Test
    public void coverHeightRoundsUp() {
        FeaturedItemImageView cover = new FeaturedItemImageView(Robolectric.setupActivity(IssueManagerActivity.class));
        cover.setLayoutParams(new android.view.ViewGroup.LayoutParams(100, -2));
        // The view is laid out 100 px wide before its bitmap arrives, and the height follows that
        // width.
        cover.layout(0, 0, 100, 10);

        cover.setImageBitmap(Bitmap.createBitmap(3, 7, Bitmap.Config.ARGB_8888));

        // A 3 by 7 bitmap at 100 px wide needs 100 * 7 / 3 = 233.33 px, which is rounded up to
        // 234.
        assertEquals(234, cover.getLayoutParams().height);
    }

    @Test
    public void changeFeaturedItemListReplacesOnlyOnADifferenceAndCleansUp() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_DOWNLOADABLE);
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        FeaturedManagerAdapter adapter = (FeaturedManagerAdapter) grid(store).getAdapter();
        // The observer is attached to the adapter's current item, so any notice sent after cleanup
        // would count.
        FeaturedItem old = adapter.getItem(0);
        CountingObserver observer = new CountingObserver();
        old.addFeaturedItemObserver(observer);

        List<FeaturedItem> same = new ArrayList<>();
        same.add(new FeaturedItem(store, Issue.load(AppStudioCore.getInstance().getReadableDatabase(), "a")));
        // A list built from the same unchanged row is not a difference: the method returns false
        // and keeps the old item.
        assertFalse(adapter.changeFeaturedItemList(same));
        assertSame(old, adapter.getItem(0));

        AppStudioCore.getInstance().getWritableDatabase().execSQL("UPDATE issues SET modified = 1");
        List<FeaturedItem> modified = new ArrayList<>();
        modified.add(new FeaturedItem(store, Issue.load(AppStudioCore.getInstance().getReadableDatabase(), "a")));
        // Once the row is marked modified, the new list replaces the old one and the method
        // returns true.
        assertTrue(adapter.changeFeaturedItemList(modified));
        assertSame(modified.get(0), adapter.getItem(0));
        BillingService.setPaidForTest(true);
        // Asking the replaced item to purchase, with billing paid, must reach no observer, because
        // replacing it detached them.
        old.requestPurchase();
        assertEquals("the old item was cleaned up", 0, observer.states);

        FeaturedItem current = adapter.getItem(0);
        current.addFeaturedItemObserver(observer);
        // clear drops every item and detaches its observers in the same way.
        adapter.clear();
        current.requestPurchase();
        assertEquals(0, adapter.copyOfObjects().size());
        assertEquals("clear cleaned up", 0, observer.states);
    }

    @Test
    public void libraryListsNewlyInstalledIssuesWhenItResumes() {
        ActivityController<DownloadedActivity> controller = Robolectric.buildActivity(DownloadedActivity.class).setup();
        // The library starts empty, since no issues exist when it is created.
        assertEquals(0, count(grid(controller.get())));

        insertIssue("a", "The Weekly", "January", Issue.STATE_INSTALLED);
        insertIssue("b", "The Weekly", "February", Issue.STATE_DOWNLOADABLE);
        // Pausing and resuming makes the library read the database again; only the installed issue
        // joins the grid.
        controller.pause().resume();

        assertEquals(1, count(grid(controller.get())));
        assertEquals("January", text(cell(grid(controller.get()), 0), R.id.featured_title));
    }

    @Test
    public void refreshReadsStatesAgainAndRedraws() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_DOWNLOADABLE);
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));
        // The row changes behind the adapter, so only refresh can pick up the new state.
        AppStudioCore.getInstance().getWritableDatabase().execSQL("UPDATE issues SET state = 2");

        ((FeaturedManagerAdapter) grid.getAdapter()).refresh();

        // The refresh finishes on the main thread, so the test waits until the action text reads
        // "View" for the new state.
        waitFor(() -> "View".equals(text(cell(grid, 0), R.id.featured_action)));
        assertFalse(shown(cell(grid, 0), R.id.download_action));
    }

    @Test
    public void removeCleansUpTheItemAndARecycledViewTakesItsNewItemOver() {
        insertIssue("a", "The Weekly", "January", Issue.STATE_DOWNLOADABLE);
        insertIssue("b", "The Weekly", "February", Issue.STATE_DOWNLOADABLE);
        AsymmetricGridView grid = grid(Robolectric.setupActivity(IssueManagerActivity.class));
        FeaturedManagerAdapter adapter = (FeaturedManagerAdapter) grid.getAdapter();
        FeaturedItemView first = (FeaturedItemView) cell(grid, 0);
        FeaturedItemView second = (FeaturedItemView) cell(grid, 1);
        // Each cell view holds the item it shows in mFeaturedItem.
        assertSame(adapter.getItem(1), second.mFeaturedItem);

        // Handing the first view in as the view to reuse for position 1 returns that same view,
        // now bound to the second item.
        assertSame(first, adapter.getActualView(1, first, grid));
        assertSame(adapter.getItem(1), first.mFeaturedItem);
        // The item's old view lets go of it, so an item is bound to only one view at a time.
        assertNull(second.mFeaturedItem);
        assertEquals("February", text(first, R.id.featured_title));

        FeaturedItem removed = adapter.getItem(1);
        CountingObserver observer = new CountingObserver();
        removed.addFeaturedItemObserver(observer);
        // Removing an item also detaches its observers, so the purchase request below reaches none
        // of them.
        adapter.remove(removed);
        BillingService.setPaidForTest(true);
        removed.requestPurchase();
        assertEquals(1, adapter.copyOfObjects().size());
        // One issue is left, and the removed item sent no state notices.
        assertEquals(0, observer.states);
    }
}
