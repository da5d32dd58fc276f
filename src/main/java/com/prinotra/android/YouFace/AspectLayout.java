package com.prinotra.android.YouFace;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.FrameLayout;

/**
 * Frame that takes the aspect of the camera frame within the room its parent gives, so the
 * preview and its overlay show the frame unstretched; in full screen it fills the parent.
 */
public class AspectLayout extends FrameLayout {
    private Size frameSize = null;
    private boolean fullScreen = false;

    public AspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFrameSize(Size frame, boolean fullScreen) {
        this.frameSize = frame;
        this.fullScreen = fullScreen;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        if (frameSize != null && !fullScreen && width > 0 && height > 0) {
            // The largest size of the frame's aspect that fits; the parent centres it.
            float aspect = (float) frameSize.getWidth() / frameSize.getHeight();
            if (width > height * aspect)
                width = Math.round(height * aspect);
            else
                height = Math.round(width / aspect);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Same relayout as setFrameSize for a frame of that aspect (width/height); 0 or less fills the parent. */
    public void setAspectRatio(float aspect) {
        setFrameSize(aspect > 0 ? new Size(Math.round(aspect * 1000), 1000) : null, false);
    }
}
