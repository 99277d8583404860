/*
 * Wraps one Issue for a grid cell and drives its lifecycle. requestInstall and requestUpdateIssue
 * start an InstallTask that downloads the content archive, unzips it into the app's files and then
 * deletes the archive. requestPurchase, requestViewIssue and requestViewStore hand off to billing
 * or to other screens. Each state change goes through setState, which saves the row and then
 * notifies a copy of the observer list; the task posts its intermediate states to the main thread
 * for this.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingService;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.issues.IssueImageHelper;
import com.bririlin.mobileiq.common.event.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One issue of the store and what a cell can do with it: download and install, cancel, update,
 * view and buy. Each state change is written to the database and announced to the observers on the
 * main thread.
 */
public class FeaturedItem {
    private static final String TAG = "FeaturedItem";
    private static final String ISSUES_FOLDER = "issues";

    private final Activity mActivity;
    Issue mIssue;
    private final List<FeaturedItemObserver> mObservers = new ArrayList<>();
    /**
     * The most recently started task; requestCancelInstall does nothing before any install has
     * begun.
     */
    private InstallTask mInstallTask;

    public FeaturedItem(Activity activity, Issue issue) {
        mActivity = activity;
        mIssue = issue;
    }

    public long getItemId() {
        return mIssue.getId();
    }

    public String getItemIdentifier() {
        return mIssue.getIdentifier();
    }

    public String getPublication() {
        return mIssue.getPublicationTitle();
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public String getPrice() {
        return mIssue.getPrice();
    }

    public int getIssueState() {
        return mIssue.getIssueState();
    }

    public boolean featuredItemIsNew() {
        return mIssue.isNew();
    }

    public String getImageUrl(PageOrientation orientation) {
        return IssueImageHelper.getCurrentReadingImageUrl(mIssue, orientation);
    }

    public String getImagePreviewUrl(PageOrientation orientation) {
        return IssueImageHelper.getImageUrl(mIssue.getPreviewUrl(), mIssue.getLandscapePreviewUrl(), orientation);
    }

    /**
     * Tells each observer already there of the new one before adding it.
     */
    public void addFeaturedItemObserver(FeaturedItemObserver observer) {
        // Iterating over a copy lets an observer add or remove observers during
        // notifyObserverAdded; the new observer is not told about itself.
        for (FeaturedItemObserver other : new ArrayList<>(mObservers)) {
            other.notifyObserverAdded(observer);
        }
        mObservers.add(observer);
    }

    public void removeFeaturedItemObserver(FeaturedItemObserver observer) {
        mObservers.remove(observer);
    }

    public void cleanUp() {
        mObservers.clear();
    }

    public void refresh(SQLiteDatabase db) {
        mIssue.refresh(db);
    }

    public void requestInstall() {
        startInstall(false);
    }

    public void requestUpdateIssue() {
        startInstall(true);
    }

    public void requestCancelInstall() {
        if (mInstallTask != null) {
            // cancel(false) does not interrupt the work; the loops stop at their next isCancelled
            // check, and onCancelled then runs instead of onPostExecute.
            mInstallTask.cancel(false);
        }
    }

    public void requestViewIssue() {
        final String identifier = getItemIdentifier();
        // The tracking event is sent only when tracking is enabled; the acceleration value itself
        // is not used.
        AppStudioCore.getInstance().startPageViewActivity(mActivity, identifier, new PageProperties.AccelerationCallback() {

            @Override
            public void notifyAcceleration(boolean canAccelerate) {
                if (AppStudioGATracker.isGAEnabled()) {
                    AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
                }
            }
        });
    }

    public void requestViewStore() {
        mActivity.startActivity(new Intent(mActivity, AppStudioCore.getInstance().getIssueManagerActivityClass()));
    }

    public void requestPurchase() {
        if (BillingService.purchase(getItemIdentifier())) {
            // A successful purchase moves the issue to downloadable and keeps its modified flag; a
            // failure leaves the state unchanged and shows a toast.
            setState(Issue.STATE_DOWNLOADABLE, mIssue.isModified());
        } else {
            Toast.makeText(mActivity, R.string.purchase_fail_generic_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void startInstall(boolean update) {
        // Saved before the task starts, so observers see the change at once; an update goes
        // UPDATING, DOWNLOADING, UNZIPPING, SAVING, then INSTALLED.
        setState(update ? Issue.STATE_UPDATING : Issue.STATE_DOWNLOADING, mIssue.isModified());
        mInstallTask = new InstallTask(update);
        mInstallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the state and the modified flag, then tells the observers. Main thread only.
     */
    private void setState(int state, boolean modified) {
        mIssue.setIssueState(state);
        mIssue.setModified(modified);
        // The row is written before the observers are told, so an observer that rereads it gets
        // the new state.
        mIssue.saveState(AppStudioCore.getInstance().getWritableDatabase());

        for (FeaturedItemObserver observer : new ArrayList<>(mObservers)) {
            observer.notifyStateUpdated(new Event());
        }
    }

    private File getIssueFolder() {
        // Example: identifier abc gives <filesDir>/issues/abc, with its archive beside it at
        // <filesDir>/issues/abc.zip.
        return new File(new File(mActivity.getFilesDir(), ISSUES_FOLDER), getItemIdentifier());
    }

    private File getArchive() {
        return new File(new File(mActivity.getFilesDir(), ISSUES_FOLDER), getItemIdentifier() + ".zip");
    }

    private void deleteContent() {
        delete(getArchive());
        delete(getIssueFolder());
    }

    /**
     * Children are removed first, because File.delete does not remove a non-empty directory; for a
     * plain file listFiles returns null and only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Downloads the content into the app's files, unzips it into the issue's folder and saves it.
     * On an update the old content is deleted first.
     */
    private class InstallTask extends AsyncTask<Void, Long, Boolean> {
        private final boolean mUpdate;
        /**
         * Both are captured when the task is created; mModified is restored whenever the install
         * fails or is cancelled.
         */
        private final String mContentUrl = mIssue.getContentUrl();
        private final boolean mModified = mIssue.isModified();

        InstallTask(boolean update) {
            mUpdate = update;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mUpdate) {
                    // The old archive and folder go first, then the state moves from UPDATING to
                    // DOWNLOADING.
                    deleteContent();
                    postState(Issue.STATE_DOWNLOADING);
                }
                download();
                if (isCancelled()) {
                    return false;
                }
                postState(Issue.STATE_UNZIPPING);
                unzip();
                if (isCancelled()) {
                    return false;
                }
                postState(Issue.STATE_SAVING);
                // The archive is needed only for unzipping, so it is removed once the folder holds
                // the content.
                delete(getArchive());
                return true;
            } catch (IOException e) {
                // Any read, write or zip error ends here; the partial files are deleted, and false
                // makes onPostExecute reset the state and show a failure toast.
                Log.w(TAG, "Failed to install " + getItemIdentifier(), e);
                deleteContent();
                return false;
            }
        }

        private void postState(final int state) {
            // setState must run on the main thread, so each intermediate state is posted there
            // while the background work carries on.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(state, mModified);
                }
            });
        }

        private void download() throws IOException {
            File archive = getArchive();
            archive.getParentFile().mkdirs();

            URLConnection connection = new URL(mContentUrl).openConnection();
            // This is -1 when the server sends no length, and onProgressUpdate then reports
            // indeterminate progress.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                byte[] buffer = new byte[64 * 1024];
                long soFar = 0;
                int read;
                // Cancellation is checked before each read, so it takes effect before the next 64
                // KB buffer is fetched.
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    soFar += read;
                    // Example: after three full 64 KB reads, soFar is 196608; total is sent with
                    // it so observers can work out the fraction.
                    publishProgress(soFar, total);
                }
            }
        }

        private void unzip() throws IOException {
            File folder = getIssueFolder();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(getArchive()))) {
                ZipEntry entry;
                while (!isCancelled() && (entry = zip.getNextEntry()) != null) {
                    File file = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Creates parent folders for files whose directory entries come later in the
                    // archive or are missing from it.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        // zip.read returns -1 at the end of the current entry, not the whole
                        // archive, so this loop copies exactly one file.
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            for (FeaturedItemObserver observer : new ArrayList<>(mObservers)) {
                // A positive total gives determinate progress (for example 196608 of 1048576); a
                // total of -1 or 0 switches each observer to indeterminate.
                if (progress[1] > 0) {
                    observer.notifyDownloadProgress(progress[0], progress[1], true);
                } else {
                    observer.notifyDownloadProgressIndeterminate();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            if (installed) {
                // A finished install clears the modified flag; a failed one restores the flag
                // captured when the task was created.
                setState(Issue.STATE_INSTALLED, false);
            } else {
                setState(Issue.STATE_DOWNLOADABLE, mModified);
                Toast.makeText(mActivity, R.string.download_failure, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Runs on the main thread once a cancelled doInBackground returns, and removes both
            // the archive and the folder so that no partial issue is left behind.
            deleteContent();
            setState(Issue.STATE_DOWNLOADABLE, mModified);
        }
    }
}
