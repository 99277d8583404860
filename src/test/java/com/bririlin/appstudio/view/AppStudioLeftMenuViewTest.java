/*
 * Drives the side menu through the screens that carry it: which sections show under each feature
 * flag, how wide the menu is, and what a tap on each section opens. Taps go through openMenu,
 * which opens the menu with the action bar's home button. Section screens start only after a
 * delay, so most tests idle the main looper for 500 ms before they read the next started activity.
 * The current-reading and account sections are checked against database rows and logins set up in
 * the test.
 */
package com.bririlin.appstudio.view;

import static com.bririlin.appstudio.TestSupport.insertIssue;
import static com.bririlin.appstudio.TestSupport.menu;
import static com.bririlin.appstudio.TestSupport.png;
import static com.bririlin.appstudio.TestSupport.shown;
import static com.bririlin.appstudio.TestSupport.text;
import static com.bririlin.appstudio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.IssueManagerActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SettingsActivity;
import com.bririlin.appstudio.activities.TabletBookmarkActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStudioLeftMenuViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetFlags() {
        // These flags are static and some tests change them, so without this reset a changed value
        // would carry into the tests that run after.
        Constants.ENABLE_BOOKMARK = true;
        Constants.ENABLE_TABLET_NOTE = true;
        Constants.APPSTUDIO_APP = true;
        Constants.ENABLE_STANDARD_SUBSCRIPTION = false;
        AppStudioCore.mShouldCurrentlyReadingVisible = true;
    }

    /** Opens the menu with the action bar's home button, as a user does. */
    private static AppStudioLeftMenuView openMenu(Activity activity) {
        // The menu is only read after the home item has been clicked, and the assertion below
        // makes sure that click really showed it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppStudioLeftMenuView menu = menu(activity);
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    private static void tap(Activity activity, int section) {
        // performClick returns true only when a click listener handled the tap, so a section
        // without a handler fails here.
        assertTrue(openMenu(activity).findViewById(section).performClick());
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock, which runs the work that the menu posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void sectionsHideWithTheirDividersWhenTheirFlagsAreOff() {
        // With all four flags off, the bookmark, note and account sections and the divider under
        // each must be GONE.
        Constants.ENABLE_BOOKMARK = false;
        Constants.ENABLE_TABLET_NOTE = false;
        Constants.APPSTUDIO_APP = false;
        Constants.ENABLE_STANDARD_SUBSCRIPTION = false;
        View menu = menu(Robolectric.setupActivity(IssueManagerActivity.class));

        for (int id : new int[] { R.id.bookmark_section, R.id.bookmark_divider, R.id.note_section,
                R.id.notes_divider, R.id.account_section, R.id.account_divider }) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
        assertTrue(shown(menu, R.id.store_section));
        assertTrue(shown(menu, R.id.library_section));

        // The account section depends on the standard subscription flag on its own: turning that
        // one flag on shows it again on a new screen.
        Constants.ENABLE_STANDARD_SUBSCRIPTION = true;
        assertTrue(shown(menu(Robolectric.setupActivity(IssueManagerActivity.class)), R.id.account_section));
    }

    @Test
    public void menuIsFourFifthsOfThePhoneInPortraitAndKeepsItsWidthOtherwise() {
        // One phone and one tablet size, each in portrait and in landscape; only the first is a
        // phone in portrait.
        String[] qualifiers = { "w320dp-h470dp-port", "w470dp-h320dp-land", "w800dp-h1280dp-port", "w1280dp-h800dp-land" };
        for (String qualifier : qualifiers) {
            RuntimeEnvironment.setQualifiers(qualifier);
            Activity activity = Robolectric.setupActivity(IssueManagerActivity.class);
            int width = menu(activity).getLayoutParams().width;
            int ownWidth = activity.getResources().getDimensionPixelSize(R.dimen.left_menu_width);
            // On a phone in portrait the menu takes 80 percent of the device width, cut to an int;
            // for a 1000 px device that is 800. Every other configuration keeps the
            // left_menu_width dimension.
            int expected = qualifier.equals(qualifiers[0]) ? (int) (AppStudioCore.getInstance().getDeviceWidth() * 0.8)
                    : ownWidth;
            assertEquals(qualifier, expected, width);
        }
    }

    @Test
    public void sectionTapClosesMenuThenOpensItsScreenWithTheFade() {
        Activity library = Robolectric.setupActivity(DownloadedActivity.class);
        // The tap starts on the library screen and asks for the store.
        tap(library, R.id.store_section);

        // The menu hides at once, but no screen starts until the delay has passed.
        assertEquals(View.INVISIBLE, menu(library).getVisibility());
        assertNull(shadowOf(library).getNextStartedActivity());
        idleFor(500);
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueManagerActivity.class.getName(), next.getComponent().getClassName());
        // Opening another section also finishes the current screen, and the switch uses the fade
        // animations for both the entering and the leaving screen.
        assertTrue(library.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(library).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(library).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void eachScreenGuardsItsOwnSectionAndOpensTheOthers() {
        Class<?>[] screens = { IssueManagerActivity.class, TabletBookmarkActivity.class, TabletNoteActivity.class,
                DownloadedActivity.class };
        int[] sections = { R.id.store_section, R.id.bookmark_section, R.id.note_section, R.id.library_section };

        // Every screen is paired with every section, and position i of screens belongs to position
        // i of sections, so the diagonal is each screen's own section.
        for (int screen = 0; screen < screens.length; screen++) {
            for (int section = 0; section < sections.length; section++) {
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.setupActivity((Class<Activity>) screens[screen]);
                tap(activity, sections[section]);
                idleFor(500);
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Tapping the section of the screen already shown must start nothing and must
                // leave the screen open.
                if (screen == section) {
                    assertNull(screens[screen].getSimpleName(), next);
                    assertFalse(activity.isFinishing());
                } else {
                    assertEquals(screens[section].getName(), next.getComponent().getClassName());
                    assertTrue(activity.isFinishing());
                }
            }
        }
    }

    @Test
    public void settingsOpensOverTheCurrentScreen() {
        Activity store = Robolectric.setupActivity(IssueManagerActivity.class);
        // Settings is not one of the guarded sections: it opens on top of the store, which stays
        // open.
        tap(store, R.id.setting_section);
        idleFor(500);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertFalse(store.isFinishing());
        assertEquals("Settings", Robolectric.setupActivity(SettingsActivity.class).getTitle().toString());
    }

    @Test
    public void litSectionTakesThePrimaryActionColourAndColourEight() {
        View menu = menu(Robolectric.setupActivity(TabletNoteActivity.class));

        // On the notes screen the note section is lit: it gets a solid background colour, white
        // text and a tinted icon, while an unlit section has no background at all.
        assertEquals(0xFF1565C0, ((ColorDrawable) menu.findViewById(R.id.note_section).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) menu.findViewById(R.id.note_text)).getCurrentTextColor());
        assertNotNull(((ImageView) menu.findViewById(R.id.note_image)).getColorFilter());
        assertNull(menu.findViewById(R.id.store_section).getBackground());
    }

    @Test
    public void openedIssueShowsInEveryMenuAndReopensFromIt() throws Exception {
        // The cover is a 60 by 90 PNG, so the menu's cover should be one and a half times as high
        // as it is wide.
        insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_INSTALLED, "cover_url", png(folder.getRoot(), "c.png", 60, 90));
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        // Before any issue has been opened the current-reading section stays hidden.
        assertFalse(shown(menu(store), R.id.current_reading_section));

        // Opening the issue from its cell is what makes it the current issue, and the started
        // intent carries its identifier.
        store.findViewById(R.id.featured_action).performClick();
        Intent pageView = shadowOf(store).getNextStartedActivity();
        assertEquals("weekly-1", pageView.getStringExtra(PageViewActivity.EXTRA_IDENTIFIER));

        for (Class<? extends Activity> screen : new Class[] { DownloadedActivity.class, PageViewActivity.class }) {
            // Both screens are built from the intent that opens the issue, and each menu must show
            // the same issue.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, pageView).setup();
            final View menu = menu(controller.get());
            // The window focus change comes before the checks, so whatever the menu does when its
            // screen gains focus has already run.
            controller.windowFocusChanged(true);
            assertTrue(shown(menu, R.id.current_reading_section));
            assertEquals("The Weekly", text(menu, R.id.current_reading_publication));
            assertEquals("January", text(menu, R.id.current_reading_issue_title));
            final ImageView cover = (ImageView) menu.findViewById(R.id.current_issue_image);
            // The cover is loaded off the main thread, so the test waits until its drawable has
            // become a bitmap.
            waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
            assertTrue(shown(menu, R.id.current_issue_image));
            assertTrue(cover.getWidth() > 0);
            // With a 60 by 90 cover the height must be the width times 90 / 60, give or take one
            // pixel; a 200 px wide cover gets 300 px.
            assertEquals(cover.getWidth() * 90 / 60.0, cover.getLayoutParams().height, 1);
        }

        Activity library = Robolectric.setupActivity(DownloadedActivity.class);
        // Clearing the log first makes the tracker's first entry the one written by this tap.
        ShadowLog.clear();
        tap(library, R.id.current_reading_section);
        assertEquals(View.INVISIBLE, menu(library).getVisibility());
        idleFor(500);
        assertEquals("weekly-1", shadowOf(library).getNextStartedActivity().getStringExtra(PageViewActivity.EXTRA_IDENTIFIER));
        // Reopening from the menu is also logged as an opened issue.
        assertTrue(ShadowLog.getLogsForTag("AppStudioGATracker").get(0).msg.contains("issue opened: weekly-1"));
    }

    @Test
    public void currentReadingHidesWithoutAnAvailableIssueOrWhenSwitchedOff() {
        long id = insertIssue("weekly-1", "The Weekly", "January", Issue.STATE_INSTALLED);
        IssueManagerActivity store = Robolectric.setupActivity(IssueManagerActivity.class);
        // Four cases hide the section or show it: no issue opened yet, an issue opened, the
        // section switched off, and an opened issue that is no longer installed.
        assertFalse("no issue opened yet", shown(menu(store), R.id.current_reading_section));

        store.findViewById(R.id.featured_action).performClick();
        View menu = menu(Robolectric.setupActivity(IssueManagerActivity.class));
        assertTrue(shown(menu, R.id.current_reading_section));
        // The issue has no cover URL, so the section shows without its image.
        assertFalse("no cover URL", shown(menu, R.id.current_issue_image));

        // The switch is set back at once so that the last case tests the issue's state on its own.
        AppStudioCore.mShouldCurrentlyReadingVisible = false;
        assertFalse("switched off", shown(menu(Robolectric.setupActivity(IssueManagerActivity.class)), R.id.current_reading_section));
        AppStudioCore.mShouldCurrentlyReadingVisible = true;

        // Setting the state to 0 takes the issue out of the installed state, and a new store
        // screen then hides the section.
        AppStudioCore.getInstance().getWritableDatabase().execSQL("UPDATE issues SET state = 0 WHERE _id = ?", new Object[] { id });
        assertFalse("no longer installed", shown(menu(Robolectric.setupActivity(IssueManagerActivity.class)), R.id.current_reading_section));
    }

    @Test
    public void accountLogsInAndOutFromTheMenu() {
        ActivityController<IssueManagerActivity> controller = Robolectric.buildActivity(IssueManagerActivity.class).setup();
        IssueManagerActivity store = controller.get();
        // With nobody logged in the account section offers to log in.
        assertEquals("Log in", text(menu(store), R.id.account_text));

        tap(store, R.id.account_section);
        idleFor(500);
        Dialog login = ShadowDialog.getLatestDialog();
        EditText email = (EditText) login.findViewById(R.id.email_address);
        EditText password = (EditText) login.findViewById(R.id.password);

        // An empty form only raises a toast asking for both fields.
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter your e-mail address and password.", ShadowToast.getTextOfLatestToast());
        email.setText("reader");
        password.setText("secret");
        login.findViewById(R.id.login).performClick();
        assertEquals("Incorrect e-mail address or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        // A user name without an at-sign is refused: the dialog stays open and the account manager
        // is still logged out.
        assertFalse(AppStudioCore.getInstance().getAccountManager().isLogin());

        email.setText("reader@example.com");
        // A valid e-mail address with the same password logs in and closes the dialog.
        login.findViewById(R.id.login).performClick();
        assertFalse(login.isShowing());
        controller.windowFocusChanged(true);
        // Once logged in, the account text shows the e-mail address, three spaces and "Log out".
        assertEquals("reader@example.com   Log out", text(menu(store), R.id.account_text));

        tap(store, R.id.account_section);
        idleFor(500);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        // Logging out asks for confirmation first, and only the positive button logs out.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout finishes on the main looper, so it is run before the focus change refreshes
        // the menu.
        shadowOf(Looper.getMainLooper()).idle();
        controller.windowFocusChanged(true);
        assertEquals("Log in", text(menu(store), R.id.account_text));
    }
}
