package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;

/**
 * Shows one photo of the gallery full screen (extras PhotoUri and CoName from GalleryPhotos).
 */

public class ImageViewer extends AppCompatActivity
{
    // ------------------------------------------------- //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.imageViewer);
        try {
            findViewById(ViewIds.viewerBack).setOnClickListener(view -> finish());

            TextView txtTitle = findViewById(ViewIds.viewerTitle);
            txtTitle.setText(getIntent().getStringExtra("CoName"));

            // A content Uri (CoType 0) and a file Uri (CoType 1) both open through the resolver.
            Uri photoUri = Uri.parse(getIntent().getStringExtra("PhotoUri"));
            Bitmap bmp = BitmapHelper.decodeBitmapFromURI(photoUri, AppUtil.screenWidth, AppUtil.screenHeight);
            ImageView imgView = findViewById(ViewIds.viewerImage);
            imgView.setImageBitmap(bmp);
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
