/*
 * Shows the images under MediaHelper.imagesUri, newest modified first, in a three-column grid and
 * passes the tapped one on. onCreate sizes the cells, builds the adapter over the shared photos
 * list and then starts loadRecentPhotos, which reads image ids on a background task and swaps them
 * into the list in onPostExecute before notifying the adapter. A tap calls pickPhoto, which either
 * opens MakeupStudio with the Uri plus the caller's CoMode and FeaType extras or returns the Uri
 * as the result, and then finishes the picker.
 */
package com.prinotra.android.YouFace;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.MediaHelper;

import java.util.ArrayList;
import java.util.List;

import tasks.BackgroundTask;

/**
 * Photo picker: the newest photos of all buckets; a tap picks one for ActionNext
 * ("Selector" returns its Uri, "MakeupStudio" opens the editor with it).
 */

public class RecentPhotos extends AppCompatActivity
{
    /**
     * Read by the adapter and written only in onPostExecute, in one clear-and-addAll after the
     * query has finished.
     */
    private final List<Uri> photos = new ArrayList<>();
    private BaseAdapter adapter = null;
    /**
     * Cell size in pixels, set in onCreate before the adapter that uses it is built.
     */
    private int itemWidth, itemHeight;

    // ------------------------------------------------- //
    private void pickPhoto(Uri photoUri)
    {
        try {
            Intent inIntent = getIntent();
            // Any other ActionNext, including none, takes the else branch and returns the Uri to
            // the caller.
            if ("MakeupStudio".equals(inIntent.getStringExtra("ActionNext"))) {
                Intent intent = new Intent(this, MakeupStudio.class);
                intent.putExtra("CoMode", inIntent.getStringExtra("CoMode"));
                intent.putExtra("FeaType", inIntent.getStringExtra("FeaType"));
                // The photo travels as the intent data, not as an extra.
                intent.setData(photoUri);
                startActivity(intent);
            } else {
                setResult(RESULT_OK, new Intent().setData(photoUri));
            }
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
        // Runs even after a failure above, so a failed pick still closes the picker.
        finish();
    }

    // ------------------------------------------------- //
    private void loadRecentPhotos()
    {
        new BackgroundTask<List<Uri>>(){
            @Override
            protected List<Uri> doInBackground() {
                List<Uri> uris = new ArrayList<>();
                try {
                    // Only _ID is read; each row becomes a Uri by appending its id to the same
                    // base Uri, and DATE_MODIFIED DESC puts the newest first.
                    Cursor cursor = getContentResolver().query(MediaHelper.imagesUri,
                            new String[] {MediaStore.Images.Media._ID}, null, null,
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                    // A null cursor leaves the list empty, so the grid shows no cells.
                    if (cursor != null) {
                        while (cursor.moveToNext())
                            uris.add(ContentUris.withAppendedId(MediaHelper.imagesUri, cursor.getLong(0)));
                        cursor.close();
                    }
                }
                catch (Exception e) {
                    // On a failure, the Uris added before it are still returned.
                    AppUtil.handleException(e);
                }
                return uris;
            }

            @Override
            protected void onPostExecute(List<Uri> result) {
                photos.clear();
                photos.addAll(result);
                // adapter is assigned in onCreate before loadRecentPhotos is called, so it is set
                // here.
                adapter.notifyDataSetChanged();
            }
        }.execute(this);
    }

    // ------------------------------------------------- //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.galleryPhotos);
        // Set first, so backing out or a failure below reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        try {
            // Cells as in GalleryPhotos: three columns at a 3:4 ratio.
            itemWidth = (AppUtil.screenWidth - AppUtil.dp2Px(60)) / 3;
            // Example: on a 1080 px wide screen where dp2Px(60) is 180, itemWidth = (1080 - 180) /
            // 3 = 300 and itemHeight = 400.
            itemHeight = (itemWidth * 4) / 3;

            findViewById(ViewIds.layoutBack).setOnClickListener(view -> finish());
            findViewById(ViewIds.btnBack).setOnClickListener(view -> finish());
            String title = getIntent().getStringExtra("ActionTitle");
            // Without an ActionTitle extra, the layout's own title stays.
            if (title != null) ((TextView) findViewById(ViewIds.txtTitle)).setText(title);

            final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(false).build();
            adapter = new BaseAdapter() {
                @Override
                public int getCount() { return photos.size(); }

                @Override
                public Object getItem(int position) { return photos.get(position); }

                @Override
                public long getItemId(int position) { return position; }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Only new cells get the fixed size and hidden selection and progress views;
                    // recycled cells keep those settings, so only the image is rebound below.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(RecentPhotos.this).inflate(LayoutIds.itemGalleryPhoto, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                        convertView.findViewById(ViewIds.imgSelected).setVisibility(View.GONE);
                        convertView.findViewById(ViewIds.progressLoading).setVisibility(View.GONE);
                    }
                    ImageView imgView = convertView.findViewById(ViewIds.imgPhoto);
                    // The Uri string is the source the image loader fetches from.
                    ImageLoader.getInstance().displayImage(photos.get(position).toString(), imgView, displayOptions);
                    return convertView;
                }
            };
            GridView gridView = findViewById(ViewIds.gridPhotos);
            gridView.setAdapter(adapter);
            // The grid position indexes photos directly, matching getItem and getItemId.
            gridView.setOnItemClickListener((av, view, index, id) -> pickPhoto(photos.get(index)));
            loadRecentPhotos();
        }
        catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
