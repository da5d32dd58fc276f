/*
 * Supplies sticker cells to an AbsListView, with images decoded by path through ResMgr. getView
 * reuses convert views through a holder kept in the view's tag and decodes each bitmap
 * synchronously. asyncLoadImage offers a separate background decode into a holder. itemWidth and
 * itemHeight are public and size each newly inflated cell, so they must be set before the first
 * getView.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinotra.android.libapi.ResMgr;

import java.util.List;

public class StickerAdapter extends BaseAdapter {

    public int itemWidth, itemHeight;
    private Context context;
    private List items;
    private int sampleSize;
    private boolean fullSize;

    public StickerAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Each call starts a new task that decodes at sample size 4 off the main thread and sets the
     * image in onPostExecute.
     */
    public static void asyncLoadImage(String path, StickerViewHolder holder) {
        new ImageLoadTask(path, holder).execute();
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String path = null;
        private StickerViewHolder holder = null;

        public ImageLoadTask(String path, StickerViewHolder holder) {
            this.path = path;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(final Bitmap bm) {
            showBitmap(bm);
        }

        protected Bitmap loadBitmap(Void... params) {
            return ResMgr.getBitmapPath(path, 4);
        }

        protected void showBitmap(final Bitmap bm) {
            super.onPostExecute(bm);
            if (holder != null) {
                holder.image.setImageBitmap(bm);
            }
        }
    }

	private static class StickerViewHolder {
        ImageView image;
    }

	@Override
    public int getCount() {
        return items.size();
    }

	@Override
	public Object getItem(int i) {
		// Returns null for every position, and getItemId returns 0; getView reads from items
		// directly.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

        try {
            StickerViewHolder holder;
            if (view == null) {
                LayoutInflater layInflater = LayoutInflater.from(context);
                view = layInflater.inflate(R.layout.sticker_item, null);

                holder = new StickerViewHolder();
                holder.image = view.findViewById(R.id.image_sticker);
                // The size is fixed when a cell is inflated, so changing itemWidth or itemHeight
                // later does not resize reused cells.
                holder.image.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

                view.setTag(holder);
            } else {
                holder = (StickerViewHolder) view.getTag();
            }

            // fullSize forces full resolution; otherwise sampleSize is passed through.
            int ss = (fullSize) ? 1 : sampleSize;
            Bitmap bm = ResMgr.getBitmapPath((String) items.get(i), ss);
            holder.image.setImageBitmap(bm);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

		return view;
	}
}
