/*
 * Provides a content provider registered under the media store authority, holding one in-memory
 * SQLite table of videos. InputActivity and OutputActivity query and delete through the normal
 * content resolver and reach this table. Tests fill it directly with add. find looks up a path's
 * row uri, which the test media scanner returns and the deletion checks use.
 */
package com.obvofen.videocutter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store for tests: one SQLite table of videos, so the app's own query runs on it.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * An in-memory database, created anew with each registered provider, so rows never carry
     * between tests.
     */
    private SQLiteDatabase db;

    static MediaStoreProvider register() {
        // Registering under the media store authority routes every resolver call on media store
        // uris to this provider, whatever the path.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Column names match the media store's DATA and DISPLAY_NAME constants, "_data" and
        // "_display_name", so the app's projection and sort order work unchanged.
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT)");
        return true;
    }

    /**
     * Rows are added straight into the table, not through the provider's insert method. _id is
     * assigned by SQLite from 1 upward.
     */
    void add(File video) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
        db.insert("video", null, values);
    }

    // The row's uri, as the media scanner answers it, or null when the path has no row.
    Uri find(String path) {
        Cursor cursor = db.query("video", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
        // The uri is the external video content uri with the row id appended. The first row added
        // gives id 1.
        Uri uri = cursor.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        cursor.close();
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored; every query runs on the one table with the caller's projection,
        // selection and sort order.
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the uri's last segment counts, as the row id; the selection is ignored. A uri from
        // find deletes exactly that row.
        return db.delete("video", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        // Type lookup, insert and update do nothing here; rows come only from add.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
