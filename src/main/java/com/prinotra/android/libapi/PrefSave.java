/*
 * Reads and writes app settings in the private SharedPreferences file "PrefSave" through the
 * application context kept by init, so init must run before any getter or setter. Each call
 * fetches the file again, and writes use apply, which updates memory at once and saves to disk in
 * the background.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings in one SharedPreferences file of the application context.
 */
public class PrefSave {
	private static Context appContext;

	public	static	boolean		hasContextSave() {
		// Tells callers whether init has run.
		return appContext != null;
	}

	public	static	void		init(Activity activity) {
		appContext = activity.getApplicationContext();
	}

	private	static	SharedPreferences	getPrefs() {
		return appContext.getSharedPreferences("PrefSave", Context.MODE_PRIVATE);
	}

	public	static	int			getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public	static	void		setInt(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	public	static	long		getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public	static	void		setLong(String key, long value) {
		getPrefs().edit().putLong(key, value).apply();
	}

	public	static	String		getStr(String key) {
		// null when the key is absent.
		return getPrefs().getString(key, null);
	}

	public	static	void		setStr(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	public	static	int			getUpdateInt(String key) {
		// A missing key gives 1, the next call 2, and so on.
		int value = getInt(key, 0) + 1;
		setInt(key, value);
		return value;
	}
}
