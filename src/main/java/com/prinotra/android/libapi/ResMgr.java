package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Resources stored as plain files under the app's assets folder.
 */
public class ResMgr {
	private static AssetManager assets;

	/** Keeps the application's AssetManager for the members below; headerRes is not read. */
	public	static	void		loadHeader(Activity activity, int headerRes) {
		assets = activity.getApplicationContext().getAssets();
	}

	public	static	void		getFilePaths(String dir, List<String> paths) {
		getFilePaths(dir, paths, Integer.MAX_VALUE);
	}

	/** Appends "dir/name" for at most max files of assets/dir, sorted by name. */
	public	static	void		getFilePaths(String dir, List<String> paths, int max) {
		try {
			String[] names = assets.list(dir);
			Arrays.sort(names);
			for (int i = 0; i < names.length && i < max; i++) {
				paths.add(dir + "/" + names[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Appends the asset root folders whose names start with base, sorted. */
	public	static	void		getFolderNames(String base, List<String> names) {
		try {
			String[] all = assets.list("");
			Arrays.sort(all);
			for (String name : all) {
				name = name.split("/")[0];
				if (name.startsWith(base) && !names.contains(name)) names.add(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public	static	int			getNumFiles(String dir) {
		try {
			return assets.list(dir).length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Decodes a mutable bitmap, so callers can draw into it; null if the file is absent. */
	public	static	Bitmap		getBitmapPath(String path, int sample) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = Math.max(1, sample);
			opts.inMutable = true;
			InputStream in = assets.open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public	static	byte[]		getDataPath(String path) {
		try {
			InputStream in = assets.open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
