/*
 * Lets the user crop, rotate and flip one photo and passes the edited bitmap back through the
 * static photo field. onCreate reads the extras and calls initViews to build the CropView and wire
 * the buttons. It then fills the view from the intent's data URI, from the "FilePath" extra, or
 * from a photo a caller already set with setPhoto. The rotate handlers and cropAndReturn swap a
 * new bitmap into photo and recycle the old one. Callers read the result with getClearPhoto, which
 * also empties the field.
 */
package com.prinotra.android.YouFace;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;

/**
 * Crops, rotates and flips the bitmap held in the static photo field. "CropAction" = "Internal"
 * tells the caller to take the result from that field.
 */
public class CropMaker extends AppCompatActivity {

    /**
     * Set in onCreate and used as the Context for the CropView, the loading dialog and the failure
     * toast.
     */
    public static CropMaker instance = null;
    private CropView cropView = null;
    private String cacheDir = null;
    /**
     * Serves as both input and output. The rotate handlers and cropAndReturn replace it and
     * recycle the previous bitmap. The flip handlers pass it to BitmapHelper and only redraw,
     * keeping the same reference.
     */
    public static Bitmap photo = null;
    private boolean showSkip = false;
    private String title = null, tool = "All";
    /**
     * Read from the "ReqSizeW"/"ReqSizeH" extras, which default to 0; 0 turns off the rescaling in
     * cropAndReturn.
     */
    private int reqSizeW = 0, reqSizeH = 0;

    /**
     * Always ends with RESULT_OK and "Internal", even when cropping throws. In that case photo
     * keeps its previous bitmap.
     */
    private void cropAndReturn() {
        try {
            Rect rect = cropView.getCropRect();
            // cropBitmap returns its input unchanged when it fails, so the identity checks against
            // photo below tell whether a new bitmap exists.
            Bitmap croppedBitmap = cropBitmap(photo, rect);
            // ReqSizeW/ReqSizeH (both > 0) force the size of a cropped result.
            if (croppedBitmap != photo && reqSizeW > 0 && reqSizeH > 0) {
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, reqSizeW, reqSizeH, true);
            }
            if (croppedBitmap != photo) {
                // The bitmap is detached from the view and the view is hidden before recycling,
                // because drawing a recycled bitmap throws.
                cropView.setImageBitmap(null);
                cropView.setVisibility(View.GONE);
                if (photo != null) {
                    photo.recycle();
                }
                photo = croppedBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("CropAction", "Internal");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Copies the rect region 1:1 into a new ARGB_8888 bitmap of the rect's size. For example, rect
     * (100,50,500,350) gives a 400x300 result. If anything throws, for example createBitmap on a
     * zero-width rect, the original bitmap is returned.
     */
    public Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        try {
            int w = rect.width();
            int h = rect.height();
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            c.drawBitmap(bitmap, rect, new Rect(0, 0, w, h), null);
            bitmap = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Must run before loadPhoto, because loading finishes by calling cropView.setBitmap. It uses
     * instance, so onCreate has to set that first.
     */
    public void initViews() {

        cropView = new CropView(instance);
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                cropView.handleTouch(motionEvent);
                // Returning true consumes ACTION_DOWN, so the view keeps receiving the MOVE and UP
                // events of the same gesture.
                return true;
            }
        });
        ViewGroup parent = findViewById(R.id.lay_crop_view);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        parent.addView(cropView, lp);

        //Back
        ViewGroup back = findViewById(R.id.lay_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Title
        if (title != null) {
            TextView textTitle = findViewById(R.id.text_title);
            textTitle.setText(title);
        }

        //Skip button
        if (showSkip) {
            // Skip returns the same "Internal" result without cropping. Any rotations or flips
            // already applied to photo stay in place.
            Button skip = findViewById(R.id.btn_skip);
            skip.setVisibility(View.VISIBLE);
            skip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("CropAction", "Internal");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropAndReturn();
            }
        });

        //Hide/Show extra controls
        if (tool != null) {
            // tool comes straight from getStringExtra in onCreate, so it is null when "ShowTool"
            // is absent. In that case the default "All" is lost and this block does not run.
            ViewGroup cropTool = findViewById(R.id.lay_crop_tool);
            ViewGroup rotaTool = findViewById(R.id.lay_rota_tool);
            if (tool.equals("All")) {
                cropTool.setVisibility(View.VISIBLE);
                rotaTool.setVisibility(View.VISIBLE);
            }
            else if (tool.equals("Crop")) {
                cropTool.setVisibility(View.VISIBLE);
            }
            else if (tool.equals("Rota")) {
                rotaTool.setVisibility(View.VISIBLE);
            }
        }

        // Crop mode buttons; the first one is selected initially
        final Button button1 = findViewById(R.id.btn_crop_mode1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button selected = (Button) cropView.getTag();
                if (selected != null) {
                    selected.setBackgroundResource(R.drawable.crop_mode_normal);
                }
                button1.setBackgroundResource(R.drawable.crop_mode_selected);
                cropView.setTag(button1);
                cropView.setAspectMode(1);
            }
        });
        button1.setBackgroundResource(R.drawable.crop_mode_selected);
        cropView.setTag(button1);
        cropView.setupCrop(1);

        final Button button2 = findViewById(R.id.btn_crop_mode2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button selected = (Button) cropView.getTag();
                if (selected != null) {
                    selected.setBackgroundResource(R.drawable.crop_mode_normal);
                }
                button2.setBackgroundResource(R.drawable.crop_mode_selected);
                cropView.setTag(button2);
                cropView.setAspectMode(2);
            }
        });

        final Button button3 = findViewById(R.id.btn_crop_mode3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button selected = (Button) cropView.getTag();
                if (selected != null) {
                    selected.setBackgroundResource(R.drawable.crop_mode_normal);
                }
                button3.setBackgroundResource(R.drawable.crop_mode_selected);
                cropView.setTag(button3);
                cropView.setAspectMode(3);
            }
        });

        final Button button4 = findViewById(R.id.btn_crop_mode4);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button selected = (Button) cropView.getTag();
                if (selected != null) {
                    selected.setBackgroundResource(R.drawable.crop_mode_normal);
                }
                button4.setBackgroundResource(R.drawable.crop_mode_selected);
                cropView.setTag(button4);
                cropView.setAspectMode(4);
            }
        });

        //Rotation
        final ImageButton btnRotateRight = findViewById(R.id.btn_rotate_right);
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A rotation by ±90 builds a new bitmap. photo is replaced and the old one
                // recycled only when that bitmap is non-null, so a failed rotation leaves the
                // current image untouched.
                Bitmap bm = BitmapHelper.getRotate(photo, 90);
                if (bm != null) {
                    if (photo != null) {
                        photo.recycle();
                    }
                    photo = bm;
                    cropView.setBitmap(photo);
                }
            }
        });

        final ImageButton btnRotateLeft = findViewById(R.id.btn_rotate_left);
        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap bm = BitmapHelper.getRotate(photo, -90);
                if (bm != null) {
                    if (photo != null) {
                        photo.recycle();
                    }
                    photo = bm;
                    cropView.setBitmap(photo);
                }
            }
        });

        //Flip
        final ImageButton btnFlipH = findViewById(R.id.btn_flip_h);
        btnFlipH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a redraw follows, so the view must already hold this same bitmap reference.
                BitmapHelper.flipH(photo);
                cropView.invalidate();
            }
        });

        final ImageButton btnFlipV = findViewById(R.id.btn_flip_v);
        btnFlipV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BitmapHelper.flipV(photo);
                cropView.invalidate();
            }
        });
    }

    /**
     * Decodes in the background while a loading dialog is shown. A non-null uri wins and path is
     * used only when uri is null.
     */
    public void loadPhoto(final Uri uri, String path) {

        Log.d("CropMaker", "# loadNewPhoto  fileURI = " + uri);

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(instance);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodePhoto(params);
            }

            @Override
            protected void onPostExecute(final Bitmap bm) {
                showPhoto(bm);
            }

            protected Bitmap decodePhoto(Void... params) {
                Bitmap bitmap = null;
                try {
                    int width, height;
                    // High-res level 0 caps decoding at 1200x1600; otherwise at twice the screen, e.g.
                    // 2160x3840 on a 1080x1920 screen.
                    if (AppMain.highResLevel == 0) {
                        width = 1200;
                        height = 1600;
                    }
                    else {
                        width = AppUtil.screenWidth * 2;
                        height = AppUtil.screenHeight * 2;
                    }

                    Bitmap source;
                    if (uri != null) {
                        // The width and height passed here are bounds for the decode helpers, not
                        // an exact output size.
                        source = BitmapHelper.decodeBitmapFromURI(uri, width, height);
                    }
                    else {
                        source = BitmapHelper.decodeBitmapFromFile(path, width, height);
                    }

                    if (source != null) {
                        // A null source skips this step, leaving bitmap null so showPhoto reports
                        // the failure.
                        bitmap = BitmapHelper.modifyImageExif(source, uri, path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void showPhoto(final Bitmap bm) {
                // showPhoto stands in for onPostExecute, so it forwards to the superclass itself.
                super.onPostExecute(bm);
                DlgUtil.hideLoading();
                if (bm != null) {
                    photo = bm;
                    cropView.setBitmap(photo);
                }
                else {
                    // A failed decode closes the activity without setting a result.
                    Toast.makeText(instance, "Loading photo failed!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Hands the bitmap to the caller and clears the field. This keeps a later CropMaker from
     * reusing it through the fallback branch in onCreate, which displays any non-null photo.
     */
    public static Bitmap getClearPhoto() {
        Bitmap out = photo;
        photo = null;
        return out;
    }

    /**
     * Lets a caller supply the input before starting the activity without a data URI or "FilePath"
     * extra.
     */
    public static void setPhoto(Bitmap photo) {
        CropMaker.photo = photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_crop);

        // Must be assigned before initViews, because the CropView is constructed with it.
        instance = this;
        cacheDir = MediaHelper.rootDir + "/imgcrp";

        try {
            Intent intent = getIntent();
            title = intent.getStringExtra("ShowTitle");
            tool = intent.getStringExtra("ShowTool");
            // The skip button is shown unless the caller passes "HasSkip" false.
            showSkip = intent.getBooleanExtra("HasSkip", true);
            reqSizeW = intent.getIntExtra("ReqSizeW", 0);
            reqSizeH = intent.getIntExtra("ReqSizeH", 0);
            // Views are built inside the try, so an exception here also skips loading the photo.
            initViews();

            Uri uri = intent.getData();
            if (uri != null) {
                loadPhoto(uri, null);
            }
            else {
                String path = intent.getStringExtra("FilePath");
                if (path != null) {
                    loadPhoto(null, path);
                }
                else if (photo != null) {
                    // Used only when neither a URI nor a path was given. If photo is null too, the
                    // view gets no bitmap.
                    cropView.setBitmap(photo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume this shows the banner in lay_ads and requests an interstitial.
        ViewGroup adView = findViewById(R.id.lay_ads);
        AdsMgr.showAdsBanner(instance, adView);
        AdsMgr.showAdsInsters();
    }
}
