package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Size;
import android.view.View;

import com.prinotra.android.libapi.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer over the camera preview: draws the face items on the tracked faces, the whole-image frame,
 * the focus area and the capture flash. Faces come in a block of 10 slots of 16 ints (left, top,
 * right, bottom, face id, 4, then 5 (x,y) points) in the coordinates of the shown frame.
 */
public class FaceOverlayView extends View {
    public static final int MODE_PORTRAIT = 0, MODE_LANDSCAPE = 1, MODE_FRAME = 2;
    private static final int SLOT_SIZE = 16, MAX_FACES = 10;

    private int frameWidth = 0, frameHeight = 0, frameRotation = 0, faceCount = 0;
    private int[] faceBlock = null;
    private final int[] faceHeader = new int[3];
    private Bitmap mirrorImage = null, decoFrame = null;
    private Size pictureSize = null;
    private boolean enableFacy = true;
    private FacyLive catfunItem = null, glassItem = null;
    private String facyTab = null;
    private Rect focusArea = null;
    private long focusEnd = 0, flashStart = 0;
    private int flashColor = 0, flashTime = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FaceOverlayView(Context context) {
        super(context);
    }

    /** w x h is the sensor frame, turned by rot when shown; faceBlock is kept by reference. */
    public void setPreviewInfo(int w, int h, int rot, int[] faceBlock, Bitmap mirror) {
        this.frameRotation = rot;
        this.frameWidth = (rot == 90 || rot == 270) ? h : w;
        this.frameHeight = (rot == 90 || rot == 270) ? w : h;
        this.faceBlock = faceBlock;
        this.mirrorImage = mirror;
        postInvalidate();
    }

    public void setPictureSize(Size size) {
        pictureSize = size;
    }

    public void updateFaces(int count, int[] header) {
        faceCount = Math.max(0, Math.min(count, MAX_FACES));
        if (header != null)
            System.arraycopy(header, 0, faceHeader, 0, Math.min(header.length, faceHeader.length));
        postInvalidate();
    }

    public void setEnableFacy(boolean enable) {
        enableFacy = enable;
        postInvalidate();
    }

    /**
     * Loads the item of path: eyeglasses go to the glass slot, other types to the catfun slot. A
     * "keyword/None" item stays in its slot, drawing nothing, so that its path is saved; the
     * picker's plain "None" turns every shown item into its keyword's None.
     */
    public void setFacyItem(String path) {
        try {
            if (path.equalsIgnoreCase("NONE")) {
                for (FacyLive shown : getFacyItems())
                    setFacyItem(shown.path.split("/")[0] + "/None");
                return;
            }
            FacyLive item = new FacyLive(path, null);
            boolean none = item.itemName != null && item.itemName.toUpperCase().equals("NONE");
            if (!item.isValid() && !none)
                return;

            if (item.type == FacyLive.TYPE_EGLASS) {
                if (glassItem != null)
                    glassItem.recycle();
                glassItem = item;
            } else if (item.type != FacyLive.TYPE_INVALID) {
                if (catfunItem != null)
                    catfunItem.recycle();
                catfunItem = item;
            }
            postInvalidate();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    public FacyLive getCatfunItem() {
        return catfunItem;
    }

    public FacyLive getGlassItem() {
        return glassItem;
    }

    public List<FacyLive> getFacyItems() {
        List<FacyLive> items = new ArrayList<FacyLive>();
        if (catfunItem != null && catfunItem.isValid())
            items.add(catfunItem);
        if (glassItem != null && glassItem.isValid())
            items.add(glassItem);
        return items;
    }

    public boolean hasFacyItems() {
        return !getFacyItems().isEmpty();
    }

    public void setFacyTab(String tabDir) {
        facyTab = tabDir;
    }

    /** The item that came from the remembered tab, or null. */
    private FacyLive getTabItem() {
        if (facyTab == null)
            return null;
        for (FacyLive item : getFacyItems()) {
            if (item.path != null && item.path.startsWith(facyTab + "/"))
                return item;
        }
        return null;
    }

    public boolean hasSeekFacy() {
        return getTabItem() != null;
    }

    public void setSeekFacyValue(int percent) {
        FacyLive item = getTabItem();
        if (item != null) {
            item.setAlphaPercent(percent);
            postInvalidate();
        }
    }

    /** Alpha percent of the tab's item, -1 without one. */
    public int getSeekFacy() {
        FacyLive item = getTabItem();
        return item != null ? item.getAlphaPercent() : -1;
    }

    /** Fills the view with the colour, fading out over ms. */
    public void flash(String argb, int ms) {
        flashColor = Color.parseColor(argb);
        flashTime = ms;
        flashStart = SystemClock.uptimeMillis();
        postInvalidate();
    }

    /** Shows the area (view coordinates) for ms; null hides it. */
    public void showFocusArea(Rect area, int ms) {
        focusArea = area;
        focusEnd = SystemClock.uptimeMillis() + ms;
        postInvalidate();
        if (area != null)
            postDelayed(this::invalidate, ms);
    }

    public void setMirrorImage(Bitmap mirror) {
        mirrorImage = mirror;
        postInvalidate();
    }

    /**
     * which 0: the shown frame in view coordinates (it covers the view, centred); which 1: the part
     * of it inside the view.
     */
    public void getDisplayRect(RectF out, int which) {
        int w = getWidth(), h = getHeight();
        if (frameWidth <= 0 || frameHeight <= 0) {
            out.set(0, 0, w, h);
            return;
        }
        float scale = Math.max((float) w / frameWidth, (float) h / frameHeight);
        float left = (w - frameWidth * scale) / 2, top = (h - frameHeight * scale) / 2;
        out.set(left, top, left + frameWidth * scale, top + frameHeight * scale);
        if (which == 1)
            out.intersect(0, 0, w, h);
    }

    /** Faces of the block scaled from the shown frame to size. */
    public List<CameraHelper.FaceInfo> getFacesForSize(Size size) {
        List<CameraHelper.FaceInfo> faces = new ArrayList<CameraHelper.FaceInfo>();
        if (size == null || faceBlock == null || frameWidth <= 0 || frameHeight <= 0)
            return faces;
        float sx = (float) size.getWidth() / frameWidth, sy = (float) size.getHeight() / frameHeight;
        for (int i = 0; i < faceCount && (i + 1) * SLOT_SIZE <= faceBlock.length; i++) {
            int slot = i * SLOT_SIZE;
            CameraHelper.FaceInfo face = new CameraHelper.FaceInfo();
            face.left = Math.round(faceBlock[slot] * sx);
            face.top = Math.round(faceBlock[slot + 1] * sy);
            face.right = Math.round(faceBlock[slot + 2] * sx);
            face.bottom = Math.round(faceBlock[slot + 3] * sy);
            face.faceId = faceBlock[slot + 4];
            for (int p = 0; p < 10; p++)
                face.points[p] = faceBlock[slot + 6 + p] * ((p % 2 == 0) ? sx : sy);
            faces.add(face);
        }
        return faces;
    }

    /** Faces scaled to the picture, which is turned like the frame. */
    public List<CameraHelper.FaceInfo> getPictureFaces() {
        if (pictureSize == null)
            return new ArrayList<CameraHelper.FaceInfo>();
        boolean turned = frameRotation == 90 || frameRotation == 270;
        return getFacesForSize(turned ? new Size(pictureSize.getHeight(), pictureSize.getWidth()) : pictureSize);
    }

    public Bitmap getDecoFrame() {
        return decoFrame;
    }

    public void setDecoFrame(Bitmap frame, int mode) {
        if (decoFrame != null && decoFrame != frame && !decoFrame.isRecycled())
            decoFrame.recycle();
        decoFrame = frame;
        postInvalidate();
    }

    /** Clears the tracked faces, or takes count faces of the given block. */
    public void resetItems(Object faces, int count) {
        if (faces instanceof int[])
            faceBlock = (int[]) faces;
        updateFaces(count, null);
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    public void setViewMode(int mode, Object params) {
        refreshLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            RectF display = new RectF();
            getDisplayRect(display, 0);
            if (mirrorImage != null && !mirrorImage.isRecycled())
                canvas.drawBitmap(mirrorImage, null, display, bitmapPaint);

            if (enableFacy && hasFacyItems()) {
                // Faces are mapped from the shown frame to the view.
                Size viewFrame = new Size(Math.round(display.width()), Math.round(display.height()));
                RectF faceRect = new RectF();
                for (CameraHelper.FaceInfo face : getFacesForSize(viewFrame)) {
                    faceRect.set(face.left, face.top, face.right, face.bottom);
                    faceRect.offset(display.left, display.top);
                    float[] points = face.points.clone();
                    for (int p = 0; p < points.length; p++)
                        points[p] += (p % 2 == 0) ? display.left : display.top;
                    for (FacyLive item : getFacyItems())
                        item.draw(canvas, faceRect, points);
                }
            }

            if (decoFrame != null && !decoFrame.isRecycled())
                canvas.drawBitmap(decoFrame, null, display, bitmapPaint);

            long now = SystemClock.uptimeMillis();
            if (focusArea != null && now < focusEnd) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.WHITE);
                canvas.drawRect(focusArea, paint);
            }

            if (flashTime > 0 && now < flashStart + flashTime) {
                float left = 1 - (float) (now - flashStart) / flashTime;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(flashColor);
                paint.setAlpha(Math.round(Color.alpha(flashColor) * left));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                postInvalidateOnAnimation();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }
}
