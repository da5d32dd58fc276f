/*
 * Shows a horizontal list of text labels that snaps one label to the centre and reports the label
 * the user settles on. Labels live in one list bound by an inner adapter. A looped wheel reports
 * Integer.MAX_VALUE items and maps each position to a label by modulo. setSelectedIndex scrolls
 * without notifying anyone, while onScrollStateChanged reports only after a user drag comes to
 * rest. onScrolled rescales the children so the centred one is largest. onSizeChanged pads both
 * sides so any item can reach the centre and then reapplies the selection.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal wheel of labels that snaps the item under its centre. The centre item is drawn
 * larger; a looped wheel goes round past its ends. The listener hears only where the user settles.
 */
public class WheelView extends RecyclerView {

    public interface WheelItemListener {
        void onItemSelected(int position);
    }

    /**
     * An empty list makes the adapter report zero items and makes setSelectedIndex return early.
     */
    private final List<String> labels = new ArrayList<String>();
    private String unit = "";
    private float textScale = 1.0f;
    private boolean loop = false;
    /**
     * selectedIndex is kept within 0 to labels.size() - 1; itemWidth is 56 dp in pixels and is
     * also the distance over which scaling fades.
     */
    private int selectedIndex = 0, itemWidth;
    /**
     * Set by a drag and cleared at the next idle, so scrolls from setSelectedIndex never reach the
     * listener, while a fling after a drag still does.
     */
    private boolean userScroll = false;
    private WheelItemListener itemListener;
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemWidth = AppUtil.dp2Px(56);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // Lets items draw into the side padding added in onSizeChanged.
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView label = new TextView(parent.getContext());
                label.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Color.WHITE);
                // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
                return new ViewHolder(label) {};
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(labels.get(position % labels.size()) + unit);
            }

            @Override
            public int getItemCount() {
                if (labels.isEmpty())
                    return 0;
                // A looped wheel reports a count large enough to scroll practically without end.
                return loop ? Integer.MAX_VALUE : labels.size();
            }
        });
    }

    public void setItems(List<String> items, String unit, float textScale, boolean loop) {
        labels.clear();
        labels.addAll(items);
        this.unit = unit != null ? unit : "";
        this.textScale = textScale;
        this.loop = loop;
        getAdapter().notifyDataSetChanged();
        // Reapplies the current index, clamped to the new label count.
        setSelectedIndex(selectedIndex);
    }

    public void setWheelItemListener(WheelItemListener listener) {
        itemListener = listener;
    }

    /** Scrolls the item to the centre without calling the listener. */
    public void setSelectedIndex(int index) {
        if (labels.isEmpty())
            return;
        selectedIndex = Math.max(0, Math.min(labels.size() - 1, index));
        // A looped wheel starts near its middle so it can turn both ways.
        int base = loop ? (Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2) % labels.size() : 0;
        layoutManager.scrollToPositionWithOffset(base + selectedIndex, 0);
        // Posted so it runs after the layout at the new position; scaling right away would act on
        // the old children.
        post(this::scaleItems);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding of half the free width lets the first and last items reach the centre.
        int pad = Math.max(0, (w - itemWidth) / 2);
        setPadding(pad, 0, pad, 0);
        setSelectedIndex(selectedIndex);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            userScroll = true;
        } else if (state == SCROLL_STATE_IDLE && userScroll) {
            userScroll = false;
            View center = snapHelper.findSnapView(layoutManager);
            if (center == null || labels.isEmpty())
                return;
            // Modulo maps a looped position back to a label index; without looping the position is
            // already in range.
            int index = getChildAdapterPosition(center) % labels.size();
            // Settling back on the same label fires no callback.
            if (index != selectedIndex) {
                selectedIndex = index;
                if (itemListener != null)
                    itemListener.onItemSelected(index);
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scaleItems();
    }

    /** The item at the centre gets textScale, fading to 1 one item away. */
    private void scaleItems() {
        float centerX = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centerX);
            // Example: with textScale 1.5 and the child half an item from the centre, scale = 1 +
            // 0.5 × 0.5 = 1.25; at one item or more away it is 1.
            float scale = 1 + (textScale - 1) * Math.max(0, 1 - distance / itemWidth);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
