/*
 * Robolectric tests that click the action buttons on a cell of the store grid in
 * IssueManagerActivity and then check three things: the cell's text and views, the issue state
 * stored in the database, and the files under filesDir/issues. Downloads that must be watched
 * mid-way are fetched from serveHalted's local HttpServer, which sends half the zip and then
 * blocks on mGate until the test opens it. tearDown opens the gate, stops the server and resets
 * the billing stub, so each test starts with a released server and an unpaid purchase.
 * recordStates attaches an observer that logs the item's state at each state notice, so tests can
 * assert the exact order of states.
 */
package com.bririlin.appstudio.view;

import static com.bririlin.appstudio.TestSupport.cell;
import static com.bririlin.appstudio.TestSupport.count;
import static com.bririlin.appstudio.TestSupport.grid;
import static com.bririlin.appstudio.TestSupport.insertIssue;
import static com.bririlin.appstudio.TestSupport.menu;
import static com.bririlin.appstudio.TestSupport.shown;
import static com.bririlin.appstudio.TestSupport.text;
import static com.bririlin.appstudio.TestSupport.waitFor;
import static com.bririlin.appstudio.TestSupport.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.IssueManagerActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.billing.BillingService;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.mobileiq.common.event.Event;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FeaturedItemActionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * A single gate shared by the server handler and the tests. Once counted down it stays open,
     * so counting it down again (a test, then tearDown) does nothing.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Open the gate before stopping the server, so a handler thread still blocked in await
        // returns and the exchange can end.
        mGate.countDown();
        if (mServer != null) {
            mServer.stop(0);
        }
        // The stub keeps the paid flag in a static field, so it is reset here for the next test to
        // start unpaid.
        BillingService.setPaidForTest(false);
    }

    /** Serves the zip over http: half of it at once, the rest once the gate opens. */
    private String serveHalted(String zipUrl) throws Exception {
        // zipUrl is a file URI from zip(), and the whole body is held in memory so it can be sent
        // in two parts.
        final byte[] content = Files.readAllBytes(Paths.get(java.net.URI.create(zipUrl)));
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/issue.zip", exchange -> {
            // The full length is announced up front, so the client knows the total size while only
            // half of it has arrived, which gives it a determinate "KB /" progress.
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is rounded down. A 11-byte body sends 5 bytes here and the
                // remaining 6 after the gate opens.
                out.write(content, 0, content.length / 2);
                out.flush();
                // The handler thread waits here with the client mid-download. This is the window
                // in which the tests read the progress text and click Cancel.
                mGate.await();
                out.write(content, content.length / 2, content.length - content.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        mServer.start();
        // The real port is known only after binding, so it is read back from the server's address.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/issue.zip";
    }

    /**
     * Reads the state from the database rather than from the view's item, so assertions prove the
     * state was persisted.
     */
    private static int storedState(String identifier) {
        return Issue.load(AppStudioCore.getInstance().getReadableDatabase(), identifier).getIssueState();
    }

    /**
     * filesDir/issues/<identifier>, the folder that the tests expect installed content to be
     * unpacked into.
     */
    private File issueFolder(String identifier) {
        return new File(new File(AppStudioCore.getInstance().getFilesDir(), "issues"), identifier);
    }

    /** Records the item's state at each notice. */
    private static List<Integer> recordStates(final FeaturedItem item) {
        final List<Integer> states = new ArrayList<>();
        // Only notifyStateUpdated records anything. It reads the item's state at the moment of
        // each notice, so the list keeps the order of states as they were announced.
        item.addFeaturedItemObserver(new FeaturedItemObserver() {
            public void notifyObserverAdded(FeaturedItemObserver observer) {
            }

            public void notifyStateUpdated(Event event) {
                states.add(item.getIssueState());
            }

            public void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean showText) {
            }

            public void notifyDownloadProgressIndeterminate() {
            }
        });
        return states;
    }

    @Test
    public void downloadShowsProgressThenInstallsAndTheLibraryListsIt() throws Exception {
        String url = serveHalted(zip(folder.getRoot(), "issue.zip", "pages/page1.html", 3 * 1024 * 1024));
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "content_url", url);
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        final View cell = cell(grid(store), 0);

        cell.findViewById(R.id.download_action).performClick();
        // This text can only appear while the server holds back the second half, so the checks
        // below see the cell mid-download.
        waitFor(() -> text(cell, R.id.featured_progress_text).contains("KB /"));
        assertFalse(((ProgressBar) cell.findViewById(R.id.featured_progress_bar)).isIndeterminate());
        assertEquals("Cancel", text(cell, R.id.featured_action));
        // Releases the rest of the zip so the download can finish and install.
        mGate.countDown();

        waitFor(() -> "View".equals(text(cell, R.id.featured_action)));
        assertFalse(shown(cell, R.id.featured_progress_bar));
        assertTrue(new File(issueFolder("weekly-1"), "pages/page1.html").isFile());
        assertEquals(1, count(grid(Robolectric.setupActivity(DownloadedActivity.class))));
    }

    @Test
    public void unreadableContentReturnsToDownloadableWithTheFailureMessage() {
        // The URI points at a file that is never created in the temporary folder, so reading the
        // content fails.
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "content_url",
                new File(folder.getRoot(), "missing.zip").toURI().toString());
        final View cell = cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);

        cell.findViewById(R.id.download_action).performClick();

        // The failure is reported only after the attempt ends, so the toast is polled for instead
        // of checked at once.
        waitFor(() -> "The issue could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(cell, R.id.download_action));
        assertEquals(Issue.STATE_DOWNLOADABLE, storedState("weekly-1"));
    }

    @Test
    public void cancelDuringTheDownloadLeavesNoFiles() throws Exception {
        String url = serveHalted(zip(folder.getRoot(), "issue.zip", "page.html", 1024 * 1024));
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "content_url", url);
        final View cell = cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);
        cell.findViewById(R.id.download_action).performClick();
        waitFor(() -> text(cell, R.id.featured_progress_text).contains("KB /"));

        // During a download this button reads "Cancel", as the first test asserts. It is clicked
        // while the server is still halted.
        cell.findViewById(R.id.featured_action).performClick();
        // Lets the blocked handler finish once the client has cancelled.
        mGate.countDown();

        waitFor(() -> shown(cell, R.id.download_action));
        assertEquals(Issue.STATE_DOWNLOADABLE, storedState("weekly-1"));
        File issues = new File(AppStudioCore.getInstance().getFilesDir(), "issues");
        // list() gives null for a folder that does not exist, so this expects the issues folder to
        // remain and to be empty.
        assertEquals(0, issues.list().length);
    }

    @Test
    public void updateDeletesTheOldContentThenInstallsAgain() throws Exception {
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_INSTALLED, "modified", 1, "content_url",
                zip(folder.getRoot(), "issue.zip", "new.html", 10));
        // A file planted in the installed issue's folder, to show that the update removes earlier
        // content before installing again.
        File old = new File(issueFolder("weekly-1"), "old.html");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        final View cell = cell(grid(store), 0);
        // Same package, so the cell's item field can be read directly.
        List<Integer> states = recordStates(((FeaturedItemView) cell).mFeaturedItem);

        cell.findViewById(R.id.issue_update_indicator).performClick();
        // Checked right after the click with no wait, so this text must be set at the start of the
        // update.
        assertEquals("Deleting", text(cell, R.id.featured_progress_text));

        waitFor(() -> "View".equals(text(cell, R.id.featured_action)) && !shown(cell, R.id.featured_progress_bar));
        // Compared with the plain install below, an update reports one extra state, 6, ahead of
        // the same four.
        assertArrayEquals(new Object[] { 6, 1, 4, 5, 2 }, states.toArray());
        assertFalse(shown(cell, R.id.issue_update_indicator));
        assertFalse(old.exists());
        assertTrue(new File(issueFolder("weekly-1"), "new.html").isFile());
    }

    @Test
    public void viewOpensThePageViewAndTheMenuThenShowsTheIssue() {
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_INSTALLED);
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);

        cell(grid(store), 0).findViewById(R.id.featured_cover).performClick();
        // The intent that the cover click started is captured and then used to build the page
        // view, so its title and subtitle come from that intent.
        Intent started = shadowOf(store).getNextStartedActivity();
        Activity pageView = Robolectric.buildActivity(PageViewActivity.class, started).setup().get();

        assertEquals("The Weekly", pageView.getTitle().toString());
        assertEquals("January", pageView.getActionBar().getSubtitle().toString());
        View menu = menu(pageView);
        assertTrue(shown(menu, R.id.current_reading_section));
        assertEquals("January", text(menu, R.id.current_reading_issue_title));

        // Back on the store, the action button of an installed issue also starts the page view.
        cell(grid(store), 0).findViewById(R.id.featured_action).performClick();
        assertEquals(PageViewActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyFailsUnpaidAndMakesTheIssueDownloadableOncePaid() {
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_FOR_SALE, "price", "$1.99");
        View cell = cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);

        // The billing stub answers unpaid here, so the purchase fails and the cell keeps the
        // price.
        cell.findViewById(R.id.featured_action).performClick();
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        assertEquals("$1.99", text(cell, R.id.featured_action));
        assertEquals(Issue.STATE_FOR_SALE, storedState("weekly-1"));

        // With the stub answering paid, the same click succeeds. Its result is asserted straight
        // away, without waiting.
        BillingService.setPaidForTest(true);
        cell.findViewById(R.id.featured_action).performClick();
        assertTrue(shown(cell, R.id.download_action));
        assertEquals(Issue.STATE_DOWNLOADABLE, storedState("weekly-1"));
    }

    @Test
    public void installWritesEachStateInOrderAndTheStoreShowsItAgain() throws Exception {
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "content_url",
                zip(folder.getRoot(), "issue.zip", "page.html", 10));
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        final FeaturedItem item = ((FeaturedItemView) cell(grid(store), 0)).mFeaturedItem;
        List<Integer> states = recordStates(item);

        // Called on the item directly instead of by a click. DOWNLOADING is already stored when
        // the call returns.
        item.requestInstall();
        assertEquals(Issue.STATE_DOWNLOADING, storedState("weekly-1"));
        waitFor(() -> item.getIssueState() == Issue.STATE_INSTALLED);

        assertArrayEquals(new Object[] { 1, 4, 5, 2 }, states.toArray());
        assertEquals(Issue.STATE_INSTALLED, storedState("weekly-1"));
        // A fresh activity rebuilds its cells from the database, so "View" shows that the
        // installed state was persisted.
        View again = cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);
        assertEquals("View", text(again, R.id.featured_action));
    }

    @Test
    public void downloadIsIgnoredWhileOffline() {
        // The URL is never fetched, since the click is expected to do nothing.
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_DOWNLOADABLE, "content_url", "file:///none.zip");
        View cell = cell(grid(Robolectric.setupActivity(IssueManagerActivity.class)), 0);
        ConnectivityManager connectivity = (ConnectivityManager) AppStudioCore.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info is how this test simulates being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        cell.findViewById(R.id.download_action).performClick();

        // Checked at once: while offline the click leaves the cell and the stored state unchanged.
        assertTrue(shown(cell, R.id.download_action));
        assertEquals(Issue.STATE_DOWNLOADABLE, storedState("weekly-1"));
    }
}
