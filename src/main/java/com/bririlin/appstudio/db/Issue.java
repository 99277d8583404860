/*
 * Maps rows of the issues table to objects. CREATE_TABLE defines the schema, COLUMNS fixes the
 * column order that the cursor constructor reads by position, and load and loadList build one
 * Issue per row. Only the state and the modified flag can be written back, through saveState, and
 * refresh reads just those two again by identifier; all other fields stay as first read.
 */
package com.bririlin.appstudio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the issues table, which the store lists.
 */
public class Issue {
    /**
     * Values of the state column; a new row defaults to 0, STATE_DOWNLOADABLE.
     */
    public static final int STATE_DOWNLOADABLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_INSTALLED = 2;
    public static final int STATE_FOR_SALE = 3;
    public static final int STATE_UNZIPPING = 4;
    public static final int STATE_SAVING = 5;
    public static final int STATE_UPDATING = 6;

    public static final String TABLE = "issues";
    /**
     * identifier is UNIQUE, so a lookup by identifier matches at most one row; modified and is_new
     * hold 0 or 1 as booleans.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "identifier TEXT NOT NULL UNIQUE, "
            + "publication_title TEXT, "
            + "title TEXT, "
            + "price TEXT, "
            + "state INTEGER NOT NULL DEFAULT 0, "
            + "modified INTEGER NOT NULL DEFAULT 0, "
            + "is_new INTEGER NOT NULL DEFAULT 0, "
            + "cover_url TEXT, "
            + "landscape_cover_url TEXT, "
            + "preview_url TEXT, "
            + "landscape_preview_url TEXT, "
            + "content_url TEXT)";
    /**
     * Must keep the same order as the indexes in the cursor constructor (index 5 is state, for
     * example); reordering one without the other shifts every field.
     */
    private static final String[] COLUMNS = { "_id", "identifier", "publication_title", "title", "price", "state",
            "modified", "is_new", "cover_url", "landscape_cover_url", "preview_url", "landscape_preview_url",
            "content_url" };

    private long mId;
    private String mIdentifier;
    private String mPublicationTitle;
    private String mTitle;
    private String mPrice;
    private int mIssueState;
    private boolean mModified;
    private boolean mNew;
    private String mCoverUrl;
    private String mLandscapeCoverUrl;
    private String mPreviewUrl;
    private String mLandscapePreviewUrl;
    private String mContentUrl;

    /**
     * Reads by position rather than by name, so it relies on a cursor that was queried with
     * COLUMNS.
     */
    private Issue(Cursor cursor) {
        mId = cursor.getLong(0);
        mIdentifier = cursor.getString(1);
        mPublicationTitle = cursor.getString(2);
        mTitle = cursor.getString(3);
        mPrice = cursor.getString(4);
        mIssueState = cursor.getInt(5);
        mModified = cursor.getInt(6) != 0;
        mNew = cursor.getInt(7) != 0;
        mCoverUrl = cursor.getString(8);
        mLandscapeCoverUrl = cursor.getString(9);
        mPreviewUrl = cursor.getString(10);
        mLandscapePreviewUrl = cursor.getString(11);
        mContentUrl = cursor.getString(12);
    }

    /**
     * @return the issue of that identifier, or null where there is none
     */
    public static Issue load(SQLiteDatabase db, String identifier) {
        // Example: an identifier with no row gives an empty list, so the result is null.
        List<Issue> issues = loadList(db, "identifier = ?", new String[] { identifier });
        return issues.isEmpty() ? null : issues.get(0);
    }

    /**
     * @return the issues that the selection picks (all of them for a null one), in row order
     */
    public static List<Issue> loadList(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<Issue> issues = new ArrayList<>();
        // Sorted by _id, so rows come back in the order they were inserted; try-with-resources
        // closes the cursor even when reading a row throws.
        try (Cursor cursor = db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                issues.add(new Issue(cursor));
            }
        }
        return issues;
    }

    /**
     * Writes the state and the modified flag.
     */
    public void saveState(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("state", mIssueState);
        values.put("modified", mModified ? 1 : 0);
        // Matched on _id, so only the row this object was read from changes, and its other columns
        // keep their stored values.
        db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(mId) });
    }

    /**
     * Reads the state and the modified flag again.
     */
    public void refresh(SQLiteDatabase db) {
        // Looks the row up again by identifier; if the row is gone, the values in memory stay as
        // they are.
        Issue stored = load(db, mIdentifier);
        if (stored != null) {
            mIssueState = stored.mIssueState;
            mModified = stored.mModified;
        }
    }

    public long getId() {
        return mId;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getPublicationTitle() {
        return mPublicationTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public int getIssueState() {
        return mIssueState;
    }

    public void setIssueState(int issueState) {
        mIssueState = issueState;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }

    public boolean isNew() {
        return mNew;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public String getLandscapeCoverUrl() {
        return mLandscapeCoverUrl;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public String getLandscapePreviewUrl() {
        return mLandscapePreviewUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }
}
