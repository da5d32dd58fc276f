/*
 * Entry activity with no layout: on creation and on each new intent it reads the incoming intent,
 * starts AppMain with a CoMode extra telling why it opened, and finishes itself. An alarm push
 * takes precedence over attached image data; a plain launch starts AppMain with no extras.
 */
package com.prinotra.android.YouFace;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AppUtil;

/**
 * Launcher: hands a push or an image from another app on to AppMain.
 */

public class AppSplash extends AppCompatActivity
{
    // News text "type|pkg|imgUrl|force|title|msg" from the server; null while none arrived.
    public static String netNews = null;

    // ------------------------------------------------- //
    private void openAppMain(Intent inIntent)
    {
        try {
            Intent intent = new Intent(this, AppMain.class);
            String openMode = inIntent.getStringExtra("OpenMode");
            // A share carries the image as EXTRA_STREAM, while a view intent carries it as its
            // data.
            Uri dUri = Intent.ACTION_SEND.equals(inIntent.getAction()) ?
                    (Uri) inIntent.getParcelableExtra(Intent.EXTRA_STREAM) : inIntent.getData();
            // openMode is null on a launcher start, hence the check; OpenType falls back to -1
            // when absent.
            if (openMode != null && openMode.equals("AlarmPush")) {
                intent.putExtra("CoMode", "PushAlarm");
                intent.putExtra("PushType", inIntent.getIntExtra("OpenType", -1));
            }
            else if (dUri != null) {
                intent.putExtra("CoMode", "External");
                // The URI travels as the intent data so AppMain reads it the same way whichever
                // way it arrived.
                intent.setData(dUri);
            }
            startActivity(intent);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
        // finish runs even when starting AppMain failed, so this screen never lingers.
        finish();
    }

    // ------------------------------------------------- //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        openAppMain(getIntent());
    }

    // ------------------------------------------------- //
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        openAppMain(intent);
    }
}
