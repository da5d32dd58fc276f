/*
 * Routes debug logs, toasts and dialogs through one static switch: init copies its debug argument
 * into enabled and debugMode and stores level, and every output method checks enabled first, so
 * nothing is logged or shown until init(true, ...) runs. The other flags are public switches that
 * this class never reads.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

/**
 * Debug log over android.util.Log. Messages, toasts and dialogs show only while enabled.
 */
public class Log {
	/**
	 * Checked by every output method below; false until init is called with debug true.
	 */
	public static boolean enabled = false;
	public static boolean debugMode = false;
	public static boolean startupMode = false;
	public static boolean verbose = false;
	public static boolean debugTools = false;
	public static boolean debugFace = false;
	public static boolean debugArea = false;
	public static boolean debugToast = false;
	public static boolean debugLandmarks = false;
	public static int level = 0;

	public	static	void		init(boolean debug, int logLevel) {
		enabled = debugMode = debug;
		// Stored only; no method here compares a message against it.
		level = logLevel;
	}

	public	static	void		d(String tag, String msg) {
		if (enabled) android.util.Log.d(tag, msg);
	}

	public	static	void		w(String tag, String msg) {
		if (enabled) android.util.Log.w(tag, msg);
	}

	public	static	void		addMsg(String msg) {
		// Info level under the fixed tag "Log".
		if (enabled) android.util.Log.i("Log", msg);
	}

	public	static	void		toast(Context ctx, String msg) {
		if (enabled) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public	static	void		addTst(Activity activity, String msg) {
		// Same as toast, with the activity as the Context.
		toast(activity, msg);
	}

	public	static	void		showMsg(Activity activity, String msg) {
		toast(activity, msg);
	}

	public	static	void		alertDlg(Context ctx, String title, String msg) {
		// A null listener on OK means the button only dismisses the dialog.
		if (enabled) new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public	static	void		showRichDlg(Activity activity, String title, String html) {
		// The text goes through Html.fromHtml, so tags in it show as formatting.
		if (enabled) new AlertDialog.Builder(activity).setTitle(title).setMessage(Html.fromHtml(html))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
