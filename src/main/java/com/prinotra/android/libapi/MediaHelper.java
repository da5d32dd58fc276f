/*
 * Keeps the app's storage paths and saves, finds and deletes its photos in the shared MediaStore
 * image collection. init must run first: it keeps the application context, builds the gallery
 * folder DCIM/appName and the bucket name that lookups match, and derives appPath and rootDir from
 * cachePath. Saving inserts a row and then streams the compressed bitmap into it; finding and
 * deleting match a display name within the app's bucket only. Gallery failures go to
 * AppUtil.handleException and come back as false or null.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/**
 * The app's storage folder and its photos in the shared gallery (MediaStore, DCIM/appName).
 */
public class MediaHelper {
	/** Storage folder, ending with "/". */
	public static String appPath = "";
	/** The same folder without the final "/". */
	public static String rootDir = "";
	/**
	 * The shared-storage collection that every insert, query and delete below targets.
	 */
	public static Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Empty until init; galleryDir becomes RELATIVE_PATH of new rows, galleryBucket the folder
	 * name matched on lookup and delete.
	 */
	private static String galleryDir = "", galleryBucket = "";
	// A photo by its name, in the app's own gallery folder only.
	private static final String NAME_IN_GALLERY = MediaStore.Images.Media.DISPLAY_NAME + " = ? AND "
			+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
	private static Context appContext;

	public	static	void		init(Activity activity, String appName, String cachePath) {
		appContext = activity.getApplicationContext();
		galleryDir = Environment.DIRECTORY_DCIM + "/" + appName;
		galleryBucket = appName;
		// Ensures one trailing slash: "a/b" and "a/b/" both give "a/b/", and rootDir is then
		// "a/b".
		appPath = cachePath.endsWith("/") ? cachePath : cachePath + "/";
		rootDir = appPath.substring(0, appPath.length() - 1);
	}

	/** Saves as PNG when name ends with ".png", otherwise as JPEG. */
	public	static	boolean		saveImageGallery(Bitmap bitmap, String name, int quality) {
		try {
			// Case-insensitive: "x.PNG" is PNG, "x.jpg" or "x" is JPEG.
			boolean isPng = name.toLowerCase().endsWith(".png");
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, isPng ? "image/png" : "image/jpeg");
			// RELATIVE_PATH exists only from API 29; below that no folder is set on the row.
			if (Build.VERSION.SDK_INT >= 29) values.put(MediaStore.Images.Media.RELATIVE_PATH, galleryDir);
			ContentResolver resolver = appContext.getContentResolver();
			Uri uri = resolver.insert(imagesUri, values);
			// A null row means the insert was refused and nothing is written.
			if (uri == null) return false;
			OutputStream out = resolver.openOutputStream(uri);
			// The PNG compressor ignores quality; it matters only for JPEG.
			boolean saved = bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return saved;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return false;
	}

	public	static	Uri			getImageUriGallery(String name) {
		try {
			Cursor cursor = appContext.getContentResolver().query(imagesUri, new String[] {MediaStore.Images.Media._ID},
					NAME_IN_GALLERY, new String[] {name, galleryBucket}, null);
			if (cursor == null) return null;
			// Only the first match counts; its _ID appended to imagesUri forms the content URI,
			// and no match gives null.
			Uri uri = cursor.moveToFirst() ? ContentUris.withAppendedId(imagesUri, cursor.getLong(0)) : null;
			cursor.close();
			return uri;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}

	public	static	boolean		deleteImageGallery(String name, Object unused) {
		try {
			// Removes every row with that name in the bucket; true if at least one went. The
			// second argument is not read.
			return appContext.getContentResolver().delete(imagesUri,
					NAME_IN_GALLERY, new String[] {name, galleryBucket}) > 0;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return false;
	}

	public	static	void		createFolder(String path) {
		// Creates missing parent folders too; an existing folder is left as is.
		new File(path).mkdirs();
	}

	public	static	void		deleteFolder(String path) {
		File dir = new File(path);
		// listFiles is null for a plain file or a missing path, which ends the recursion.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) deleteFolder(file.getPath());
		}
		// Runs after the children, since File.delete removes only an empty directory.
		dir.delete();
	}
}
