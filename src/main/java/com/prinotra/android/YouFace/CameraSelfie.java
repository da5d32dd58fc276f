/*
 * Shows a full-size CameraPreview with two buttons, and either path ends by opening MakeupStudio
 * with the "CoMode" extra "PH_MAKEUP" and finishing. One button hides the preview and opens the
 * gallery picker, and the picked image's Uri is forwarded. The other takes a picture, decodes,
 * rotates and flips it on a background thread, and saves it as a PNG in the cache directory. The
 * file Uri is then forwarded. The static instance, set in onCreate, serves as the context for the
 * preview, intents and toasts.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.prinotra.android.libapi.BitmapHelper;

import java.io.File;

public class CameraSelfie extends Activity {

    /**
     * Holds the most recently created activity. It is set in onCreate before setupCameraViews,
     * which relies on it being non-null.
     */
    public static CameraSelfie instance = null;
    public final String logTag = "CameraSelfie";
    public static boolean running = false;

    private CameraPreview preview;
    private String photoPath = "";
    private ViewGroup previewContainer;
    private Bitmap pendingBitmap = null;

    //progress dialogs
    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_selfie);
        instance = this;
        // One fixed file name, so each capture overwrites the previous one.
        photoPath = getCacheDir() + "/SelfieCap";
        // Must follow setContentView, since it looks up the container and buttons by id.
        setupCameraViews();
    }
    /**
     * Sets up the camera preview and the buttons.
     */
    public void setupCameraViews() {
        //setup camera preview.
        preview = new CameraPreview(instance);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewContainer = (ViewGroup)findViewById(R.id.camera_container);
        // Adding the view attaches its surface, and the surface callbacks then start the preview.
        previewContainer.addView(preview, lp);
        //setup buttons
        ImageButton button = (ImageButton)findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.setVisibility(View.GONE);
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1002 is matched in onActivityResult.
                startActivityForResult(photoPickerIntent, 1002);
            }
        });
        button = (ImageButton)findViewById(R.id.btn_select);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One shot per screen: the save that follows finishes the activity.
                view.setEnabled(false);
                // The third argument receives the compressed image data that saveSelfie decodes.
                // No raw callback is requested.
                preview.camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                },null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        saveSelfie(bytes);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick shows the preview again, and the activity stays open.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // The content Uri of the picked image is forwarded as the intent data, the same way
            // the saved file's Uri is.
            Uri photo = data.getData();

            Intent intent = new Intent(instance, MakeupStudio.class);
            intent.putExtra("CoMode", "PH_MAKEUP");
            intent.setData(photo);
            startActivity(intent);
            finish();
        } else if (requestCode == 1002) {
            preview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle take shot event
     *
     * @param bytes
     * 			Image bytes
     */
    public void saveSelfie(final byte[] bytes) {
        Log.d(logTag, "# doSaveSelfie...");
        // onPreExecute and onPostExecute run on the UI thread; only the decode, rotate and save
        // work runs in the background.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading...  ");
                preview.setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveResult(result);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return saveInBackground(voids);
            }

            protected Boolean saveInBackground(Void... voids) {
                boolean returnValue = false;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inScaled = false;
                    options.inDither = false;
                    options.inMutable = true;
                    // decodeByteArray returns null for undecodable bytes. The next use then throws
                    // and the catch reports failure.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    Matrix matrix = new Matrix();
                    // A -90 degree rotation swaps the dimensions, so a 1920x1080 capture becomes
                    // 1080x1920.
                    matrix.postRotate(-90);

                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    // The rotated bitmap is a separate copy because the matrix is not identity, so
                    // the decoded source can be freed before the save.
                    bitmap.recycle();
                    BitmapHelper.flipH(rotatedBitmap);

                    BitmapHelper.saveBitmapPNG(rotatedBitmap, photoPath);

                    rotatedBitmap.recycle();
                    returnValue = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    returnValue = false;
                }
                return returnValue;
            }

            protected void onSaveResult(Boolean result) {
                // Finishes in both cases. Success opens MakeupStudio on the saved file's Uri, and
                // failure only shows a toast.
                super.onPostExecute(result);
                hideProgress();
                if (result) {
                    Intent intent = new Intent(CameraSelfie.instance, MakeupStudio.class);
                    intent.putExtra("CoMode", "PH_MAKEUP");
                    // The saved PNG's path becomes a file Uri for MakeupStudio.
                    intent.setData(Uri.fromFile(new File(photoPath)));
                    startActivity(intent);
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        };
        task.execute();
    }

    /**
     * Show progress dialog
     *
     * @param message
     * 			Message to display
     */
    public void showProgress(String message) {
        // A dialog that is still showing is reused with a new message; otherwise a new one is
        // built.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Hide progress bar
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Nulled so the next showProgress builds a fresh dialog.
        progressDialog = null;
    }
}
