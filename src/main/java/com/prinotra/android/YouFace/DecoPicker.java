/*
 * Shows a grid of decoration images for one category and returns the one the user taps. onCreate
 * reads the mode, title and tab extras, and initViews sizes the cells, creates the adapter and
 * calls setupTabs. setupTabs ends in selectTab, which collects file paths from ResMgr on a
 * background thread into a list owned by that task. On the main thread finishLoad copies them into
 * items and hands items to the adapter. Tapping a cell returns its position as "DecoID" and its
 * path as "DecoPath".
 */
package com.prinotra.android.YouFace;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

public class DecoPicker extends AppCompatActivity {

    /**
     * Each array is indexed by the tab number and holds one folder. Any tab above 0 throws inside
     * the caught block of loadItems, which yields an empty grid.
     */
    public static final String[] folderHairband = new String[] {"jewel_hairband", };
    public static final String[] folderNecklet = new String[] {"jewel_necklet", };
    public static final String[] folderGlasses = new String[] {"jewel_glasses", };
    public static final String[] folderCovers = new String[] {"main_covers", };
    public static DecoPicker instance = null;

    private String title = "Deco Stickers";
    /**
     * Stays -1 until onCreate reads "DecoMode", which defaults to 2.
     */
    private int mode = -1;
    private String[] tabNames;
    private int tabCount = 0, tabIndex = 0;
    public Button selectedTab = null;
    /**
     * After setItems the adapter holds this same list, so returnSelection reads the path at the
     * same position the grid shows.
     */
    private List items = new ArrayList();
    private DecoItemAdapter adapter = null;
    private int itemWidth, itemHeight;
    private boolean coverMode = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

    /**
     * With no tabs the bar is hidden, but selectTab still runs with a null button so the grid
     * loads. Up to six tab buttons exist in the layout.
     */
    private void setupTabs() {
        try {
            ViewGroup lay = findViewById(R.id.lay_tabs);
            if (tabCount <= 0) {
                lay.setVisibility(View.GONE);
            }
            else {
                for (int i = 0; i < tabCount; i++) {
                    final Button button = findViewById(tabButtonId(i));
                    button.setTag(i);
                    // tabNames needs at least tabCount entries. Otherwise the exception skips the
                    // selectTab call below and nothing loads.
                    button.setText(tabNames[i]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tab = (int) v.getTag();
                            tabIndex = tab;
                            selectTab(tab, button);
                        }
                    });
                    // Remembers the button for tabIndex so the call below highlights it. If
                    // tabIndex is not below tabCount, no tab is highlighted but loading still
                    // runs.
                    if (i == tabIndex) {
                        selectedTab = button;
                    }
                }
            }
            selectTab(tabIndex, selectedTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * item is the grid position, so "DecoID" is that index rather than an identifier from the
     * data.
     */
    private void returnSelection(int item) {
        try {
            String path = (String)items.get(item);
            Intent intent = new Intent();
            intent.putExtra("DecoID", item);
            intent.putExtra("DecoPath", path);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlighting runs only for a non-null button. Every call starts a new background load that
     * replaces the grid contents when it finishes.
     */
    public void selectTab(final int tab, Button button) {
        if (button != null) {
            if (selectedTab != null) {
                selectedTab.setBackgroundResource(R.drawable.tab_normal);
            }
            selectedTab = button;
            button.setBackgroundResource(R.drawable.tab_selected);
        }

        new AsyncTask<Void, Void, Boolean>() {

            // Per-task decode factor handed to the adapter: 2 for covers, 1 otherwise.
            int sampleSize = 1;
            List loaded = new ArrayList();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DlgUtil.showLoading(instance);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                finishLoad(success);
            }

            protected Boolean loadItems(Void... params) {
                try {
                    // Filled into this task's own list; finishLoad moves it into the grid's list
                    // on the main thread.
                    // Modes 2..5: hairband, necklet, glasses, covers
                    if (mode == 2) {
                        String folder = folderHairband[tab];
                        ResMgr.getFilePaths(folder, loaded);
                    }
                    else if (mode == 3) {
                        String folder = folderNecklet[tab];
                        ResMgr.getFilePaths(folder, loaded);
                    }
                    else if (mode == 4) {
                        String folder = folderGlasses[tab];
                        ResMgr.getFilePaths(folder, loaded);
                    }
                    else if (mode == 5) {
                        String folder = folderCovers[tab];
                        ResMgr.getFilePaths(folder, loaded);
                        sampleSize = 2;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Always true, and finishLoad does not check the value.
                return true;
            }

            protected void finishLoad(Boolean success) {
                super.onPostExecute(success);
                DlgUtil.hideLoading();
                // Refilled on the main thread. Because the adapter shares this list, the notify in
                // setItems shows the new contents.
                items.clear();
                items.addAll(loaded);
                adapter.setItems(items, sampleSize);
            }
        }.execute();
    }

    /**
     * Maps tab indices 0 to 5 to their button ids; any other value falls back to btn_tab1.
     */
    public int tabButtonId(int tab) {
        int id = R.id.btn_tab1;
        switch (tab) {
            case 0:
                id = R.id.btn_tab1;
                break;
            case 1:
                id = R.id.btn_tab2;
                break;
            case 2:
                id = R.id.btn_tab3;
                break;
            case 3:
                id = R.id.btn_tab4;
                break;
            case 4:
                id = R.id.btn_tab5;
                break;
            case 5:
                id = R.id.btn_tab6;
                break;
        }
        return id;
    }

    public void initViews() {

        ViewGroup back = findViewById(R.id.lay_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView textTitle = findViewById(R.id.text_title);
        textTitle.setText(title);

        ImageView ico = findViewById(R.id.image_icon);

        int sw = AppUtil.screenWidth, space = AppUtil.dp2Px(15);
        // For example, a screen 1080 px wide with space 45 gives (1080 - 135) / 3 = 315 and a
        // height of round(315 × 1.2) = 378.
        itemWidth = (sw - space * 3) / 3;
        itemHeight = Math.round(itemWidth * 1.2f);

        int columns = 3;
        if (mode == 5) {
            scaleType = ImageView.ScaleType.FIT_XY;
            // Zero sizes make onCreateViewHolder skip fixed layout params, so cover cells keep the
            // sizes from deco_grid_cell in two columns.
            itemWidth = itemHeight = 0;
            columns = 2;
            coverMode = true;
            ico.setImageResource(R.drawable.make);
        }
        adapter = new DecoItemAdapter();
        RecyclerView rcv = findViewById(R.id.recycler_view);
        rcv.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(instance, columns);
        rcv.setLayoutManager(gridLayoutManager);

        // Runs last because loading ends in adapter.setItems, which needs the adapter created
        // above.
        setupTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.deco_picker);
        instance = this;

        try {
            Intent intent = getIntent();
            if (intent.getStringExtra("DecoTitle") != null) {
                title = intent.getStringExtra("DecoTitle");
            }
            // The tab extras are read only when "TabCnt" is positive; otherwise tabIndex stays 0.
            mode = intent.getIntExtra("DecoMode", 2);
            tabCount = intent.getIntExtra("TabCnt", 0);
            if (tabCount > 0) {
                tabIndex = intent.getIntExtra("TabIdx", 0);
                tabNames = intent.getStringArrayExtra("TabNames");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Button button;
        View root;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_item);
            button = itemView.findViewById(R.id.btn_item);
            root = itemView;
            // The whole cell is the click target, and the position is looked up at click time.
            root.setOnClickListener(v -> {
                onItemClick(v);
            });
        }

        private void onItemClick(View view) {
            int item = getAdapterPosition();
            // NO_POSITION occurs when the holder is no longer tied to an adapter item; such clicks
            // are ignored.
            if (item != RecyclerView.NO_POSITION) {
                returnSelection(item);
            }
        }
    }

    class DecoItemAdapter extends RecyclerView.Adapter {

        private List items = new ArrayList();

        private int sampleSize = 1;

        public void setItems(List items, int sampleSize) {
            this.items = items;
            this.sampleSize = sampleSize;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder h, int position) {
            try {
                String path = (String) items.get(position);
                // Any path containing "None" shows a fixed drawable instead of a decoded image.
                if (path.indexOf("None") >= 0) {
                    h.image.setImageResource(R.drawable.noth);
                    h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    h.image.setBackground(null);
                }
                else {
                    // Paths under MediaHelper.rootDir are decoded from the file system and all
                    // others through ResMgr. Both run on the calling thread at each bind, with no
                    // caching.
                    Bitmap bm = (path.startsWith(MediaHelper.rootDir)) ? BitmapHelper.decodeBitmapFromFile(path, sampleSize) : ResMgr.getBitmapPath(path, sampleSize);
                    h.image.setImageBitmap(bm);
                    h.image.setScaleType(scaleType);
                    if (coverMode) {
                        h.image.setBackgroundResource(R.drawable.venu);
                    } else {
                        h.image.setBackground(null);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attach=false applies the layout root's params without adding
            // the view, which RecyclerView does itself.
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.deco_grid_cell, parent, false);
            if (itemWidth * itemHeight > 0) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, itemHeight);
                view.setLayoutParams(params);
            }
            return new ItemViewHolder(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup adView = findViewById(R.id.lay_ads);
        // On every resume this shows the banner in lay_ads and requests an interstitial.
        AdsMgr.showAdsBanner(this, adView);
        AdsMgr.showAdsInsters();
    }
}
