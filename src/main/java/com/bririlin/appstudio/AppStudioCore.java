/*
 * Acts as the process-wide Application. onCreate stores itself in a static field and builds the
 * shared image downloader, config manager, account manager, tracker and database helper, which
 * other code reaches through getInstance() and the getters. Every getter returns a field set in
 * onCreate, so callers must run after the Application has been created; until then getInstance()
 * returns null. startPageViewActivity records the issue as the last viewed one before it launches
 * the page view.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.WindowManager;

import com.bririlin.appstudio.activities.IssueManagerActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SettingsActivity;
import com.bririlin.appstudio.activities.TabletBookmarkActivity;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.subscription.AccountManager;

/**
 * The application: holds the app's shared parts and its database.
 */
public class AppStudioCore extends Application {
    private static final String DATABASE_NAME = "appstudio.db";
    /**
     * Set in onCreate; null until the framework has created the Application.
     */
    private static AppStudioCore sInstance;

    /** Whether the left menu may show the currently reading issue. */
    public static boolean mShouldCurrentlyReadingVisible = true;

    private ImageDownloader mImageDownloader;
    private ApplicationConfigManager mApplicationConfigManager;
    private AccountManager mAccountManager;
    private AppStudioGATracker mGATracker;
    private SQLiteOpenHelper mDatabaseHelper;

    public static AppStudioCore getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the helpers are built, so code reached from here on and every later
        // getInstance() caller gets a non-null instance.
        sInstance = this;
        // The manifest's theme, which ThemeManager reads through this context.
        setTheme(getApplicationInfo().theme);
        mImageDownloader = new ImageDownloader();
        mApplicationConfigManager = new ApplicationConfigManager();
        mAccountManager = new AccountManager(this);
        mGATracker = new AppStudioGATracker();
        // No database is opened here; SQLiteOpenHelper creates or opens the file on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new DatabaseHelper(this);
    }

    /**
     * @return true where the smallest screen width is under 600dp
     */
    public boolean isSmartPhone() {
        // Example: a smallest width of 599dp counts as a phone, and 600dp does not.
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isAppStudioApp() {
        return Constants.APPSTUDIO_APP;
    }

    public ImageDownloader getImageDownloader() {
        return mImageDownloader;
    }

    public ApplicationConfigManager getApplicationConfigManager() {
        return mApplicationConfigManager;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public AppStudioGATracker getGATracker() {
        return mGATracker;
    }

    public Class<?> getIssueManagerActivityClass() {
        return IssueManagerActivity.class;
    }

    public Class<?> getBookmarkActivityClass() {
        return TabletBookmarkActivity.class;
    }

    public Class<?> getSettingsActivityClass() {
        return SettingsActivity.class;
    }

    public SQLiteDatabase getReadableDatabase() {
        return mDatabaseHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Records the issue as the last viewed one and opens it in the page view.
     */
    public void startPageViewActivity(Activity activity, String identifier,
                                      PageProperties.AccelerationCallback callback) {
        // Saved before the launch; ApplicationConfigManager.getAvailableLastViewedIssue later
        // reads this identifier back.
        mApplicationConfigManager.setLastViewedIssue(this, identifier);

        Intent intent = new Intent(activity, PageViewActivity.class);
        intent.putExtra(PageViewActivity.EXTRA_IDENTIFIER, identifier);
        activity.startActivity(intent);

        // These are the calling activity's window flags, not the page view's, because
        // startActivity only queues the launch; the callback gets true when
        // FLAG_HARDWARE_ACCELERATED is set.
        int flags = activity.getWindow().getAttributes().flags;
        callback.notifyAcceleration((flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
    }

    /**
     * Version 1 helper for appstudio.db; onCreate runs only when the file does not exist yet, and
     * it builds the issues table from Issue.CREATE_TABLE.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Issue.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
