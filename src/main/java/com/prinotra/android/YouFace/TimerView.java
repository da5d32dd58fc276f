/*
 * Shows a countdown overlay that drops by one each second and tells a listener at every step and
 * at the end. start makes the view visible and shows the first number. Each step draws and
 * animates its number, then posts a delayed message whose handler shows the next lower number;
 * zero hides the view and reports completion. The remaining count is the only running state:
 * cancel clears it and drops pending messages, and isRunning reads it.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TimerView extends FrameLayout {

    public interface TimerListener {
        void onTick(int seconds);
        void onTimerFinished();
    }

    // Counts down one second per message
    private class TickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                // The same code is used to post each step and, in cancel, to remove a pending one.
                case 1001:
                    showCount(remaining - 1);
                    break;
            }
        }
    }

    private final Handler handler = new TickHandler();
    private final RectF previewArea = new RectF();
    private TextView countText;
    private int remaining = 0;
    private TimerListener listener;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showCount(int second) {
        remaining = second;

        // onTick fires for every value including zero, so start(3) reports 3, 2, 1 and 0, then
        // onTimerFinished.
        if( listener!=null ) listener.onTick(second);

        if( second == 0 ) {
            setVisibility(View.GONE);
            if( listener!=null ) listener.onTimerFinished();
            return;
        }

        String text = String.format(getResources().getConfiguration().locale, "%d", second);
        countText.setText(text);
        animateCount();

        // Each non-zero step schedules exactly one next step, one second later.
        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    /**
     * Centers the text in previewArea, then grows it 2.5 times while fading it out over 800ms. The
     * animation ends before the next one-second step resets scale and alpha.
     */
    private void animateCount() {
        int cw = countText.getMeasuredWidth();
        int ch = countText.getMeasuredHeight();

        countText.setScaleX(1);
        countText.setScaleY(1);
        countText.setTranslationX(previewArea.centerX()-cw/2);
        countText.setTranslationY(previewArea.centerY()-ch/2);
        countText.setPivotX(cw/2);
        countText.setPivotY(ch/2);
        countText.setAlpha(1);

        countText.animate()
                .scaleX(2.5F)
                .scaleY(2.5F)
                .alpha(0)
                .setDuration(800)
                .start();
    }

    public void cancel() {
        // Acts only while counting; once the count reaches zero the view has already been hidden.
        if( remaining > 0 ) {
            remaining = 0;
            handler.removeMessages(1001);
            setVisibility(View.GONE);
        }
    }

    public boolean isRunning() {
        return remaining > 0;
    }

    public void start(int second) {
        // A zero or negative count is ignored and leaves any running countdown alone.
        if( second<=0 ) return;

        if( isRunning() )
            cancel();

        setVisibility(View.VISIBLE);
        showCount(second);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();

        countText = (TextView) findViewById(ViewIds.txtTimer);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass resets the area to the view's own bounds, in its own coordinates,
        // replacing any area given to setPreviewArea.
        previewArea.set(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPreviewArea(RectF preview) {
        previewArea.set(preview);
    }

    public void setTimerListener(TimerListener listener) {
        this.listener = listener;
    }
}
