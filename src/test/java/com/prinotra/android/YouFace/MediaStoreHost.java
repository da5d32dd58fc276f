/*
 * A ContentProvider that stands in for the MediaStore images provider in tests, backed by a SQLite
 * table and one cache file per row. install registers a new instance under the media authority and
 * keeps it in `last`, so the next install can close the previous database. addPhoto goes through
 * insert, which stores the row, derives the bucket and modification time, and registers stream
 * suppliers for the row Uri; the JPEG is then written through the resolver into that row's file.
 * query, update and delete run on the same table, with where narrowing any row Uri to its _id, and
 * delete removes the files before the rows.
 */
package com.prinotra.android.YouFace;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Host part for the tests: the MediaStore images provider that Robolectric leaves empty.
 * Rows live in an in-memory SQLite table, each photo's bytes in a file named by its _id, reached
 * through the resolver's registered streams (a ParcelFileDescriptor can't close on Java 17).
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;
    private File dir;
    /**
     * Pre-incremented on each insert, so rows get date_modified 1, 2, 3 in insertion order, which
     * makes "newest" the same as "last added".
     */
    private long clock = 0;

    /**
     * The instance from the latest install, kept only to close its database.
     */
    private static MediaStoreHost last;

    /** Registers the provider for the "media" authority (closing the one of an earlier test). */
    public static MediaStoreHost install() {
        if (last != null) last.db.close();
        return last = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** Adds a JPEG photo the way a camera app does; the bucket is the last folder of relPath. */
    public Uri addPhoto(String relPath, String name, Bitmap bmp) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relPath);
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The resolver returns the stream from the supplier registered in insert, so the bytes
        // land in the file named by the new _id.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        // A null path creates an in-memory database, gone once closed.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, bucket_display_name TEXT, date_modified INTEGER)");
        dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        return true;
    }

    // A row Uri (…/media/<id>) narrows the selection to that row.
    private String where(Uri uri, String selection) {
        // EXTERNAL_CONTENT_URI has three path segments (external, images, media); a row Uri adds
        // the id as a fourth, so anything shorter is the whole table.
        if (uri.getPathSegments().size() < 4) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        // The caller's selection is parenthesised so an OR inside it cannot escape the id filter.
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("images", projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relPath = values.getAsString(MediaStore.Images.Media.RELATIVE_PATH);
        // File drops the trailing slash, so "DCIM/YouFace/" gives bucket "YouFace".
        if (relPath != null) row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(relPath).getName());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, ++clock);
        Uri rowUri = ContentUris.withAppendedId(uri, db.insert("images", null, row));
        File file = new File(dir, String.valueOf(ContentUris.parseId(rowUri)));
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        // Each open creates a new stream on the row's file; the file itself appears only on the
        // first write.
        resolver.registerOutputStreamSupplier(rowUri, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        resolver.registerInputStreamSupplier(rowUri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Ids are read before the rows go, because the files are named by them; getString(0) gives
        // the id in the same text form used as file name.
        try (Cursor c = query(uri, new String[] {"_id"}, selection, args, null)) {
            while (c.moveToNext()) new File(dir, c.getString(0)).delete();
        }
        return db.delete("images", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
