/*
 * Shows a list of image file paths as thumbnails in a horizontal RecyclerView grid, building each
 * cell in code as a FrameLayout holding one image view and forwarding taps and long presses with
 * their adapter position. Bitmap lifetime depends on dcPool. When it is on, decoded thumbnails are
 * cached by path and all recycled together when setItems replaces the list. When it is off, each
 * image view recycles its previous bitmap whenever it is given a different one. setItemSize and
 * setImageStyle are read when cells are created and bound, so they must be set before that.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DQuickAdapter extends RecyclerView.Adapter {

    /**
     * Receives the adapter position of a tapped cell and the tapped view.
     */
    interface ItemClickListener {
        void onItemClick(int position, View view);
        void onItemLongClick(int position, View view);
    }

    /**
     * Expects the FrameLayout built by onCreateViewHolder, whose first child is the image view.
     */
    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView imageView = null;
        View container = null;

        public ItemHolder(View v) {
            super(v);

            try {
                container = v;
                imageView = (ImageView) ((FrameLayout) container).getChildAt(0);

                container.setOnClickListener(this);
                container.setOnLongClickListener(this);
            }
            catch(Exception e) {
                AppUtil.handleException(e);
            }
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the item is removed or awaiting layout; such taps are
            // ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(position, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemListener.onItemLongClick(position, v);
                // A long press is consumed only when it maps to a valid position.
                return true;
            }

            return false;
        }
    }

    /**
     * Cell size in pixels; both are 0 until setItemSize is called.
     */
    private int itemWidth, itemHeight;
    /**
     * Passed as the second argument of AppHelper.loadBitmapPath; setItems replaces it.
     */
    private int gridSpan = 2;
    private Activity activity;
    private List items = new ArrayList();
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private int itemBackground = ResourceIds.itemBg;
    private ItemClickListener itemListener = null;
    /**
     * Read once per adapter; chooses between the shared cache and per-view recycling.
     */
    private final boolean dcPool = DecorMgr.isDcPoolEnabled();
    /**
     * Path to Bitmap, used only when dcPool is on.
     */
    private Hashtable bitmapCache = new Hashtable();
    /**
     * Recycled bitmaps since the last setItems, shown in its debug toast and then reset.
     */
    private int recycledCount = 0;

    public DQuickAdapter(Activity a, ItemClickListener itemListener) {
        super();

        this.activity = a;
        this.itemListener = itemListener;
    }

    /**
     * With the pool on, a cached bitmap is reused unless it has been recycled, in which case its
     * entry is dropped and the file is loaded again. A null load is not cached; an exception
     * returns null.
     */
    private Bitmap loadCachedBitmap(String filePath) {

        Bitmap bitmap = null;

        try {

            if(dcPool) {

                bitmap = (Bitmap) bitmapCache.get(filePath);
                if(bitmap != null) {
                    if (!bitmap.isRecycled()) return bitmap;
                    else bitmapCache.remove(filePath);
                }
            }

            bitmap = AppHelper.loadBitmapPath(filePath, gridSpan);

            if(bitmap != null) {
                if (dcPool) bitmapCache.put(filePath, bitmap);
            }

        }
        catch(Exception e) {
            AppUtil.handleException(e);
            return null;
        }

        return bitmap;
    }

    /**
     * RecyclerView의 방향 및 레이아웃을 설정한다.
     *
     * @param spanCount grid 열단위.
     */
    public static void setQckViewLayoutMgr(RecyclerView recycleView, int spanCount) {

        try {
            // Items flow horizontally, with spanCount rows.
            GridLayoutManager horizontalGridLayoutManager = new GridLayoutManager(recycleView.getContext(), spanCount, RecyclerView.HORIZONTAL, false) {

                @Override
                public boolean supportsPredictiveItemAnimations() {

                    return false;
                }

                // Exceptions during layout go to AppUtil.handleException instead of propagating
                // out of the layout pass.
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {

                        AppUtil.handleException(e);
                    }
                }
            };

            recycleView.setLayoutManager(horizontalGridLayoutManager);
        } catch(Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Recycles every cached bitmap not already recycled, counting each, then empties the cache;
     * does nothing when the pool is off.
     */
    public void recycleBitmaps() {
        try {
            if(dcPool) {
                String[] keyList = (String[]) bitmapCache.keySet().toArray(new String[]{});
                for(String key: keyList) {
                    Bitmap bitmap = (Bitmap) bitmapCache.get(key);
                    if(bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();

                        recycledCount++;
                    }
                }

                bitmapCache.clear();
            }
        }
        catch(Exception e) {

            AppUtil.handleException(e);
        }
    }

    /**
     * Three cases, checked in order: a path ending in NONE (any case) shows the none icon, the
     * last position shows the more icon, and anything else loads a thumbnail. Example: ["x_none",
     * "a.png", "b.png"] gives the none icon, a thumbnail of a.png, then the more icon, so b.png is
     * never decoded.
     */
    public void bindItem(ItemHolder holder, int position) {

        try {
            String fileName = (String) items.get(position);

            ImageView imageView = holder.imageView;
            if (fileName.toUpperCase().endsWith("NONE")) {

                Bitmap nullBmp = BitmapFactory.decodeResource(activity.getResources(), ResourceIds.noneIcon);
                imageView.setImageBitmap(nullBmp);

            } else if (position == getItemCount() - 1) {
                Bitmap moreBmp = BitmapFactory.decodeResource(activity.getResources(), ResourceIds.moreIcon);
                imageView.setImageBitmap(moreBmp);

            } else {
                Bitmap bitmap = loadCachedBitmap(fileName);
                imageView.setImageBitmap(bitmap);
            }

            imageView.setScaleType(scaleType);
            imageView.setBackgroundResource(itemBackground);

            holder.container.setTag(holder);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * RecyclerView.Adapter methods
     */
    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FrameLayout frameLay = null;

        try {

            Activity a = activity;
            frameLay = new FrameLayout(a);
            // Uses the size from setItemSize, with 2 dp margins.
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            llp.gravity = Gravity.CENTER;
            llp.setMargins(AppUtil.dp2Px(2), AppUtil.dp2Px(2), AppUtil.dp2Px(2), AppUtil.dp2Px(2));
            frameLay.setLayoutParams(llp);

            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rlp.setMargins(AppUtil.dp2Px(3), AppUtil.dp2Px(3),  AppUtil.dp2Px(3), AppUtil.dp2Px(3));

            // Draws nothing without a bitmap. With the pool off it owns its bitmap and recycles
            // the previous one when given a different one; with the pool on the cache owns them
            // and recycleBitmaps frees them.
            AppCompatImageView imgView = new AppCompatImageView(a) {

                private Bitmap currentBitmap = null;

                @Override
                protected void onDraw(Canvas canvas) {

                    try {

                        if(currentBitmap != null) super.onDraw(canvas);
                    }
                    catch(Exception e) {

                        AppUtil.handleException(e);
                    }
                }

                @Override
                public void setImageBitmap(Bitmap bm) {

                    try {

                        super.setImageBitmap(bm);

                        if(!dcPool) {
                            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                                if (currentBitmap != bm) {
                                    currentBitmap.recycle();

                                    recycledCount++;
                                }
                            }
                        }

                        currentBitmap = bm;
                    } catch (Exception e) {

                        AppUtil.handleException(e);
                    }
                }
            };

            int lPad = AppUtil.dp2Px(5);
            imgView.setPadding(lPad, lPad, lPad, lPad);
            imgView.setLayoutParams(rlp);
            imgView.setScaleType(scaleType);
            frameLay.addView(imgView);
        }
        catch(Exception e) {
            AppUtil.handleException(e);
            frameLay = null;
        }

        ItemHolder holder = new ItemHolder(frameLay);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder p, int position) {

        ItemHolder holder = (ItemHolder)p;
        bindItem(holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder p) {

        ItemHolder holder = (ItemHolder)p;
        releaseHolder(holder);
    }

    /**
     * Setting null lets the image view recycle its bitmap when the pool is off.
     */
    public void releaseHolder(ItemHolder holder) {

        try {

            holder.imageView.setImageBitmap(null);
        }
        catch(Exception e) {

            AppUtil.handleException(e);
        }

        super.onViewRecycled(holder);
    }

    /**
     * Replaces the whole list, reporting removal of the old range and insertion of the new one,
     * then recycles pooled bitmaps. The toast appears only when Log.level is above 3.
     */
    public void setItems(List items, int gridSpan) {

        try {

            this.gridSpan = gridSpan;

            int oldCount = this.items.size();
            this.items.clear();
            this.items.addAll(items);
            notifyItemRangeRemoved(0, oldCount);
            notifyItemRangeInserted(0, this.items.size());

            // Recycle bitmaps
            recycleBitmaps();

            if(Log.level > 3) {
                String dbgMsg = "DcPool = " + (dcPool?"1":"0") + ". Recycled = " + recycledCount;
                Log.toast(activity, dbgMsg);
            }

            recycledCount = 0;

        }
        catch(Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Affects cells created and bound afterwards.
     */
    public void setImageStyle(ImageView.ScaleType scaleType, int itemBackgroundResId) {

        this.scaleType = scaleType;
        this.itemBackground = itemBackgroundResId;
    }

    public void setItemSize(int itemWidth, int itemHeight) {

        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

}
