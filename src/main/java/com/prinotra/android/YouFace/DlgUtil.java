/*
 * Shows short toasts, a warning alert with a single OK button, and one indeterminate loading
 * dialog shared through a static field, so that any caller can hide whichever dialog is showing.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Toasts, the shared loading dialog and the warning dialog.
 */
public class DlgUtil {
    /**
     * Holds the dialog now showing, or null; only showLoading and hideLoading change it.
     */
    private static ProgressDialog loadingDlg = null;

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // One shared indeterminate dialog: a new call replaces the one still shown.
    public static void showLoading(Context context) {
        hideLoading();
        loadingDlg = new ProgressDialog(context);
        loadingDlg.setIndeterminate(true);
        loadingDlg.setMessage("Loading...");
        loadingDlg.show();
    }

    public static void hideLoading() {
        if (loadingDlg != null) {
            loadingDlg.dismiss();
            // Cleared so a second hideLoading call does nothing.
            loadingDlg = null;
        }
    }

    public static void showWarnDlg(Activity activity, String msg, String title) {
        // With a null listener, OK only dismisses the alert.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }
}
