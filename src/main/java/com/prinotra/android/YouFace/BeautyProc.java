/*
 * Drives seven face-editing modes on a PhotoEditView. selectMode picks a mode and returns its
 * first slider value. onSliderChanged and onSlotChanged turn slider and slot input into processing
 * runs. handleTouch turns a one-finger drag of at least 10 dp into a warp, slim or heal stroke.
 * setLandmarks builds handlePoints, facePoints and mirrorPoints, which the markers and native
 * calls read later. Each run goes through an AsyncTask that shows a loading dialog, calls
 * NativeFunc or a skin filter, then Helpers.nativeGetPhoto, then invalidates the view. paused
 * starts true, so onDraw and onMatrixChanged do nothing until startEdit runs; endEdit sets it
 * again.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;

import java.nio.ByteBuffer;

public class BeautyProc {
   /* Static Fields */
   private static int brushDiameter;

   private final int modeZero = 0;
   private final int modeOne = 1;
   private final int modeTwo = 2;

   /**
    * Heal brush size in screen pixels, starting at half of brushDiameter. onDraw draws rings of
    * radius brushRadius / 2, and heal maps it into photo space as the side of the square brush
    * mask.
    */
   private int brushRadius;
   private PhotoEditView view;

   private Paint ringPaint;
   private Paint dashPaint;
   private Paint bitmapPaint;
   private Paint blurPaint;

   /**
    * Offset of the finger from downPoint. updateDrag stores it only while activeIndex is at least
    * 0.
    */
   private float dragDx;
   private float dragDy;
   /**
    * 0 when no finger is down, 1 for a single-finger drag, 2 once a second pointer has come down.
    * Only 1 lets ACTION_UP start a stroke.
    */
   private int touchState;

   /**
    * -1 until selectMode runs, and again after startEdit or finish. In the shown code a stroke in
    * mode 5 calls runWarp, in mode 4 runSlim and in mode 6 runHeal. Modes 1 to 3 run skin
    * processing from the slider, and mode 7 runs the eye effect.
    */
   private int mode = -1;

   /**
    * Eight x, y pairs from setLandmarks. They are kept in screen space between startEdit and
    * endEdit, and onMatrixChanged follows every view change in between.
    */
   private float[] handlePoints = null;
   private int selectedIndex = -1;
   /**
    * Last value passed to onSliderChanged, whatever the mode.
    */
   private int strength = 50;
   private String helpKey = null;
   /**
    * Third argument of every mode 3 retouch run, taken from Helpers.slotMap when a slot is picked.
    */
   private int retouchExtra = 0;
   /**
    * Mode 3 slider value. selectMode returns it as the starting position, so the slider comes back
    * where it was left.
    */
   private int retouchAmount = 20;
   /**
    * Face box from landmarks 44 to 47. Its width and height scale the handle offsets in
    * setLandmarks.
    */
   private Rect bounds = new Rect();
   private Bitmap previewBitmap = null;

   /**
    * Six x, y pairs. Pair 1 (entries 2, 3) places the blemish marker and pair 4 (entries 8, 9) the
    * move marker, and the whole array goes to procFaceReshape.
    */
   private float[] facePoints = null;
   /**
    * Sixteen pairs' worth of entries, passed whole to procEyesWide.
    */
   private float[] mirrorPoints = null;

   /**
    * Each of these flags makes its marker appear at most once per edit session. startEdit clears
    * all three.
    */
   private boolean slimMarked = false;
   private boolean blemishMarked = false;
   private boolean reshapeMarked = false;

   /**
    * Warp amount read by runWarp when its task runs. Set from the mode 5 slider and reset to 0 by
    * startEdit.
    */
   private int warpStrength = 0;

   /**
    * Cached ALPHA_8 mask, rebuilt by makeBrushMask only when the requested size differs.
    */
   private Bitmap brushMask = null;

   private Path strokePath = new Path();

   private boolean showOverlay = false;
   private boolean paused = true;

   /**
    * Four per-slot levels for mode 1. slotIndex picks which one the slider writes, and
    * runSkinBeauty reads the first three.
    */
   public Slots slots = new Slots();
   private int slotIndex = 0;

   /**
    * Fixed holder of four ints. clear zeroes every entry when mode 1 is selected.
    */
   class Slots {
      int[] values;

      Slots() {
         this.values = new int[4];
      }

      void clear() {
         int i = 0;
         while (i < this.values.length) {
            this.values[i] = 0;
            ++i;
         }
      }
   }

   /**
    * Matrix that handlePoints were last mapped with. onMatrixChanged undoes it before applying the
    * new one.
    */
   private Matrix startMatrix;

   /**
    * -1 means no handle is being dragged. onDragStart and resetTouch set it back to -1.
    */
   private int activeIndex;

   /**
    * Screen coordinates of the latest and the first touch of the gesture. onDraw and the strokes
    * in handleTouch use them.
    */
   private PointF currentPoint;
   private PointF downPoint;

   /**
    * init must run here, because it sets the brush sizes and creates the paints that onDraw uses.
    */
   public BeautyProc(PhotoEditView view) {
      this.startMatrix = null;
      this.activeIndex = -1;

      this.currentPoint = new PointF();
      this.downPoint = new PointF();
      this.view = view;
      this.init();
   }

   public Point selectMode(int newMode) {
      // 显示设置各功能参数的界面
      Point retn = new Point();

      // Changing mode drops any selected handle and help key, so state from the previous mode does
      // not carry over.
      this.mode = newMode;
      this.selectedIndex = -1;
      this.helpKey = null;
      switch (newMode) {
      case 1: {
         // Mode 1 starts with all four slots at 0 and the slider writing to slot 0.
         this.slots.clear();
         this.slotIndex = 0;
         break;
      }
      case 5: {
         // The marker sits at facePoints pair 4, mapped to the screen through the photo matrix.
         // This needs setLandmarks to have run first.
         if (!slimMarked) {
            final float[] pt = new float[2];
            pt[0] = this.facePoints[8];
            pt[1] = this.facePoints[9];
            this.view.getPhotoMatrix().mapPoints(pt);
            this.view.placeMarker(pt[0], pt[1], DrawableIds.moveMarker);
            slimMarked = true;
         }
         final String key = "Show_Help_Slim";
         // Once PrefSave holds 1 under the key, the dialog is skipped. showHelp can still show it
         // on request.
         if (PrefSave.getInt(key, 0) == 0) {
            MakeupStudio.showHelpDialog(EditorMessages.slimTitle, EditorMessages.slimMessage, DrawableIds.reshapeHelpIcon);
            PrefSave.setInt(key, 1);
         }
         break;
      }
      case 6: {
         // Brush size as a percentage of brushDiameter. With radius 70 and diameter 140 this gives
         // 50.
         retn.x = (int) (this.brushRadius*100.0f/this.brushDiameter);
         if (!blemishMarked) {
            final float[] pt = new float[2];
            pt[0] = this.facePoints[2];
            pt[1] = this.facePoints[3];
            this.view.getPhotoMatrix().mapPoints(pt);
            this.view.placeMarker(pt[0], pt[1], DrawableIds.blemishMarker);
            blemishMarked = true;
         }
         if (PrefSave.getInt("Show_Help_Blemish", 0) == 0) {
            MakeupStudio.showHelpDialog(EditorMessages.blemishTitle, EditorMessages.blemishMessage, DrawableIds.blemishHelpIcon);
            PrefSave.setInt("Show_Help_Blemish", 1);
         }
         break;
      }
      case 2: {
         // Mode 2 always starts at 20, without reading stored state.
         retn.x = 20;
         break;
      }
      case 3: {
         retn.x = this.retouchAmount;
         break;
      }
      case 4: {
         if (!this.reshapeMarked) {
            float[] pt = new float[2];
            pt[0] = this.facePoints[8];
            pt[1] = this.facePoints[9];
            this.view.getPhotoMatrix().mapPoints(pt);
            this.view.placeMarker(pt[0], pt[1], DrawableIds.moveMarker);
            this.reshapeMarked = true;
         }
         String key = "Show_Help_Reshape";
         if (PrefSave.getInt(key, 0) == 0) {
            MakeupStudio.showHelpDialog(EditorMessages.reshapeTitle, EditorMessages.reshapeMessage, DrawableIds.reshapeHelpIcon);
            PrefSave.setInt(key, 1);
         }
         break;
      }
      }
      return retn;
   }
   /**
    * Called on every ACTION_UP, so a new gesture never inherits a grab or an offset.
    */
   public void resetTouch() {
      try {
         this.activeIndex = -1;
         this.dragDy = 0.0f;
         this.dragDx = 0.0f;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Offset from the down point. Drag state changes only when a handle is active.
    */
   public void updateDrag(float x, float y) {
      try {
         final float dx = x - this.downPoint.x;
         final float dy = y - this.downPoint.y;
         if (this.activeIndex >= 0) {
            this.dragDx = dx;
            this.dragDy = dy;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * Nothing is drawn while paused. In mode 6, during a one-finger drag, it draws a solid ring at
    * the start, a dashed ring at the finger and a dashed line between them.
    */
   public void onDraw(Canvas canvas) {
      try {
         if (paused) return;
         if (mode == 6 && touchState == 1) {
            canvas.drawCircle(downPoint.x, downPoint.y, brushRadius / 2, this.ringPaint);
            canvas.drawCircle(currentPoint.x, currentPoint.y, brushRadius / 2, this.dashPaint);
            canvas.drawLine(downPoint.x, downPoint.y, currentPoint.x, currentPoint.y, dashPaint);
         }
         if (showOverlay) drawOverlay(canvas);

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   public void drawOverlay(Canvas canvas) {
   }
   public void handleTouch(MotionEvent event) {
      try{
         // ACTION_MASK strips the pointer index, so a second finger arrives as
         // ACTION_POINTER_DOWN.
         switch (event.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
               downPoint.set(event.getX(), event.getY());
               currentPoint.set(event.getX(), event.getY());
               onDragStart(event.getX(), event.getY());
               touchState = 1;
               break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
               // From here the gesture can no longer make a stroke, because touchState stays 2
               // until ACTION_UP sets it to 0.
               touchState = 2;
               break;
            }
            case MotionEvent.ACTION_UP:
               if (touchState == 1) {
                  // Shorter drags count as taps and start nothing. The stroke endpoints are still
                  // in screen coordinates; each run method maps them into the photo.
                  final float minDist = AppUtil.dp2Px(10.0f);
                  if (AppUtil.spacing(downPoint.x, downPoint.y, event.getX(), event.getY()) >= minDist) {
                     if (this.mode == 5) {
                        runWarp(downPoint.x, downPoint.y, event.getX(), event.getY());
                     } else if (this.mode == 4) {
                        runSlim(downPoint.x, downPoint.y, event.getX(), event.getY());
                     } else if (this.mode == 6) {
                        runHeal(downPoint.x, downPoint.y, event.getX(), event.getY());
                     }
                  }
               }
               // Touch state resets after every release, whether or not a stroke ran.
               this.resetTouch();
               touchState = 0;
               break;
            case MotionEvent.ACTION_MOVE: {
               currentPoint.set(event.getX(), event.getY());
               // The finger position is always tracked for the preview, but drag offsets change
               // only during a one-finger gesture.
               if (touchState == 1) updateDrag(event.getX(), event.getY());
               break;
            }
         }
         // Redraws after every event so the mode 6 preview follows the finger.
         this.view.invalidate();
      } catch(Exception ex){
         ex.printStackTrace();
      }
   }

   public void init() {
      this.touchState = 0;
      // Example: on a screen where 70 dp is 140 px, the diameter is 140 and the starting brush
      // size is 70.
      this.brushDiameter = AppUtil.dp2Px(70.0f);
      this.brushRadius = this.brushDiameter / 2;
      (this.blurPaint = new Paint()).setAntiAlias(true);
      // -1 is opaque white as an ARGB int. The same value colours the other paints.
      this.blurPaint.setColor(-1);
      this.blurPaint.setMaskFilter(new BlurMaskFilter(20.0f, BlurMaskFilter.Blur.NORMAL));
      (this.ringPaint = new Paint()).setAntiAlias(true);
      this.ringPaint.setColor(-1);
      this.ringPaint.setStrokeWidth(2.0f);
      this.ringPaint.setStyle(Paint.Style.STROKE);
      this.ringPaint.setStrokeJoin(Paint.Join.ROUND);
      this.ringPaint.setStrokeCap(Paint.Cap.ROUND);
      (this.dashPaint = new Paint()).setStrokeWidth(2.0f);
      this.dashPaint.setStyle(Paint.Style.STROKE);
      this.dashPaint.setAntiAlias(true);
      this.dashPaint.setColor(-1);
      // Dashes of 10 px drawn, then 5 px skipped, for the target ring and the connecting line.
      this.dashPaint.setPathEffect(new DashPathEffect(new float[] { 10.0f, 5.0f }, 0.0f));
      (this.bitmapPaint = new Paint()).setAntiAlias(true);
      this.bitmapPaint.setDither(true);
      this.bitmapPaint.setFilterBitmap(true);
   }
   public void applyReshape(int amount) {
      // Runs on runReshape's background thread and uses the facePoints from the last setLandmarks
      // call.
      NativeFunc.procFaceReshape(this.facePoints, amount, 1);
   }
   public void heal(float fx1, float fy1, float fx2, float fy2) {
      try {
         final Matrix i = new Matrix();
         // Both the brush size and the touch points are in screen space. The inverse photo matrix
         // brings them into image pixels.
         this.view.getPhotoMatrix().invert(i);
         int t = (int) i.mapRadius(brushRadius);
         // Builds or reuses the mask before its bytes are read below, so its size equals t.
         this.makeBrushMask(t);
         final float[] pts = new float[4];
         pts[0] = fx1;
         pts[1] = fy1;
         pts[2] = fx2;
         pts[3] = fy2;
         i.mapPoints(pts);
         float x1, y1, x2, y2;
         // Moves each point from the centre to the top-left corner of a t by t square. With t =
         // 40, the point (100, 200) becomes (80, 180).
         x1 = pts[0] - t / 2.0f;
         y1 = pts[1] - t / 2.0f;
         x2 = pts[2] - t / 2.0f;
         y2 = pts[3] - t / 2.0f;
         // The buffer is sized by getByteCount, so copyPixelsToBuffer has room for every mask row.
         ByteBuffer byteBuffer = ByteBuffer.allocate(brushMask.getByteCount());
         brushMask.copyPixelsToBuffer(byteBuffer);
         NativeFunc.procImageHeal((int) x1, (int) y1, (int) x2, (int) y2, t, 0, byteBuffer.array());
         // Same follow-up call as the other processing paths after the native step.
         Helpers.nativeGetPhoto(this.view.photoHandle, 2);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * In mode 1, switches the current slot and shows its stored value in the editor, so args.slot
    * must be 0..3. In mode 3, maps the slot through Helpers.slotMap and reruns the retouch with
    * the current amount.
    */
   public void onSlotChanged(final MakeupStudio.HairArgs args) {
      // mode is compared with modeOne here and with literals in the other branches.
      if (this.mode == modeOne) {
         this.slotIndex = args.slot;
         int slotIdx = this.slotIndex;
         int slotVal = this.slots.values[slotIdx];
         this.view.getEditor().selectSlot(false, slotVal);
      }
      else if (this.mode == 3) {
         this.retouchExtra = Helpers.slotMap[args.slot];
         runSkinRetouch(2, retouchAmount, retouchExtra);
      }
   }
   public void finish(boolean isOk) {
      // Only a cancel makes the call with 3. Both outcomes leave no mode selected and hide the
      // overlay.
      if (!isOk) Helpers.nativeGetPhoto(this.view.photoHandle, 3);
      this.mode = -1;
      this.showOverlay = false;
      this.view.invalidate();
   }

   /**
    * landmarks holds interleaved x, y landmark pairs and needs at least 139 entries. Entries 44 to 47
    * give the face box as left, top, right, bottom. Any exception is printed, and the arrays
    * filled before it stay assigned.
    */
   public void setLandmarks(int nv, float[] landmarks, boolean bl) {
      try {
         // The cast truncates the float box to integers.
         bounds.set((int) landmarks[44], (int) landmarks[45], (int) landmarks[46], (int) landmarks[47]);
         this.handlePoints = new float[16];

         // a and b are the box width and height. c is the midpoint of the y values at landmarks 27
         // and 9, d is the box's horizontal centre, and e sits an eighth of the height above the
         // box top.
         float a = this.bounds.width();
         float b = this.bounds.height();
         float c = (landmarks[27] + landmarks[9]) * 0.5f;
         float d = (landmarks[44] + landmarks[46]) * 0.5f;
         float e = landmarks[45] - b / 8.0f;
         // Pairs 0 and 1 lie a tenth of the width either side of d, tilted by a quarter of the gap
         // between landmarks 27 and 9. With box x 100 to 300, top 100, height 160, landmarks[27] =
         // 210 and landmarks[9] = 190: a = 200, d = 200, e = 80, c = 200, so the pairs are (180,
         // 75) and (220, 85).
         handlePoints[0] = d - a / 10.0f;
         handlePoints[1] = e - (landmarks[27] - c) * 0.5f;
         handlePoints[2] = d + a / 10.0f;
         handlePoints[3] = e + (landmarks[27] - c) * 0.5f;
         // f lies two thirds of the way from landmarks[26] to the box's right edge. With 240 and
         // 300 that is 280. Pairs 2 and 3 share this x and run from b/8 above to b/4 below
         // landmarks[27].
         float f = (landmarks[26] + (this.bounds.right - landmarks[26]) / 1.5f);
         handlePoints[4] = f;
         handlePoints[5] = landmarks[27] - b / 8.0f;
         handlePoints[6] = f;
         handlePoints[7] = landmarks[27] + b / 4.0f;
         // Pairs 4 and 5 lie a twelfth of the width either side of landmarks[0], about
         // landmarks[1] lowered by b/32.
         float g = landmarks[0] + a / 12.0f;
         float y1 = landmarks[1]+b / 32.0f;
         handlePoints[8] = g;
         handlePoints[9] = y1 - (landmarks[9] - c) * 0.5f;
         handlePoints[10] = landmarks[0] - a / 12.0f;
         handlePoints[11] = y1 + (landmarks[9] - c) * 0.5f;
         // h is the left-hand counterpart of f. With landmarks[8] = 160 and the box left at 100 it
         // is 120. Pairs 6 and 7 share this x.
         float h = (landmarks[8] - (landmarks[8] - this.bounds.left) / 1.5f);
         handlePoints[12] = h;
         handlePoints[13] = landmarks[9] + b / 4.0f;
         handlePoints[14] = h;
         handlePoints[15] = landmarks[9] - b / 8.0f;
         // Each face point is a landmark or the midpoint of two. Entry 9 equals entry 3 and entry
         // 11 equals entry 7, so pairs 1 and 4 share a y, as do pairs 3 and 5.
         facePoints = new float[12];
         this.facePoints[0] = (landmarks[2] + landmarks[136]) * 0.5f;
         this.facePoints[1] = landmarks[9];
         this.facePoints[2] = (landmarks[8] + landmarks[96]) * 0.5f;
         this.facePoints[3] = (landmarks[9] + landmarks[63]) * 0.5f;
         this.facePoints[4] = (landmarks[30] + landmarks[138]) * 0.5f;
         this.facePoints[5] = landmarks[25];
         this.facePoints[6] = (landmarks[24] + landmarks[108]) * 0.5f;
         this.facePoints[7] = (landmarks[25] + landmarks[71]) * 0.5f;
         this.facePoints[8] = landmarks[136];
         this.facePoints[9] = (landmarks[9] + landmarks[63]) * 0.5f;
         this.facePoints[10] = landmarks[138];
         this.facePoints[11] = (landmarks[25] + landmarks[71]) * 0.5f;

         mirrorPoints = new float[32];
         // i is the horizontal gap between landmarks 72 and 78. It scales the padding added in
         // entries 20 to 31.
         float i = Math.abs(landmarks[78] - landmarks[72]);
         float j = (landmarks[76] + landmarks[82]) * 0.5f;
         float k = (landmarks[77] + landmarks[83]) * 0.5f;
         // Pair 0 is the midpoint of landmarks 76/77 and 82/83. Pairs 1 to 4 reflect it through
         // four landmarks. With j = 100 and landmarks[74] = 90, entry 2 is 80.
         this.mirrorPoints[0] = j;
         this.mirrorPoints[1] = k;
         calcSymPts(j, k, landmarks[74], landmarks[75], this.mirrorPoints, 2);
         calcSymPts(j, k, landmarks[76], landmarks[77], this.mirrorPoints, 4);
         calcSymPts(j, k, landmarks[80], landmarks[81], this.mirrorPoints, 6);
         calcSymPts(j, k, landmarks[82], landmarks[83], this.mirrorPoints, 8);
         float l = (landmarks[86] + landmarks[92]) * 0.5f;
         float m = (landmarks[87] + landmarks[93]) * 0.5f;
         // Pair 5 is the second centre, and pairs 6 to 9 are its reflections, built as for pairs 0
         // to 4.
         this.mirrorPoints[10] = l;
         this.mirrorPoints[11] = m;
         calcSymPts(l, m, landmarks[86], landmarks[87], this.mirrorPoints, 12);
         calcSymPts(l, m, landmarks[88], landmarks[89], this.mirrorPoints, 14);
         calcSymPts(l, m, landmarks[92], landmarks[93], this.mirrorPoints, 16);
         calcSymPts(l, m, landmarks[94], landmarks[95], this.mirrorPoints, 18);

         // Entries 20 and 21 are left and right x values, and entries 22 and 23 top and bottom y
         // values, each padded by a share of i. Top and bottom use the smaller and larger of
         // landmarks 73 and 91.
         this.mirrorPoints[20] = landmarks[72] - i / 4.0f;
         this.mirrorPoints[21] = landmarks[90] + i / 4.0f;
         this.mirrorPoints[22] = Math.min(landmarks[73], landmarks[91]) - i;
         this.mirrorPoints[23] = Math.max(landmarks[73], landmarks[91]) + i;
         // Four more x, y pairs at midpoints of landmark x values. Pairs 12 and 14 are raised by
         // i/5 and pairs 13 and 15 lowered by i/7.
         this.mirrorPoints[24] = (landmarks[74] + landmarks[76]) * 0.5f;
         this.mirrorPoints[25] = landmarks[75] - i / 5.0f;
         this.mirrorPoints[26] = (landmarks[80] + landmarks[82]) * 0.5f;
         this.mirrorPoints[27] = landmarks[81] + i / 7.0f;
         this.mirrorPoints[28] = (landmarks[86] + landmarks[88]) * 0.5f;
         this.mirrorPoints[29] = landmarks[87] - i / 5.0f;
         this.mirrorPoints[30] = (landmarks[92] + landmarks[94]) * 0.5f;
         this.mirrorPoints[31] = landmarks[93] + i / 7.0f;

         // Reached only if all three arrays were filled without an exception.
         onFaceChanged();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   public void onFaceChanged() {
   }
   public void endEdit(boolean isOk) {
      try {
         paused = true;
         // Only a confirmed mode 1 edit sets skinDirty on the view.
         if (isOk && mode == 1) this.view.skinDirty = true;
         final Matrix i = new Matrix();
         this.view.getPhotoMatrix().invert(i);
         // Maps the handles back through the inverse of the current photo matrix, undoing the
         // screen mapping that startEdit and onMatrixChanged kept.
         i.mapPoints(handlePoints);
      } catch(Exception ex){
         ex.printStackTrace();
      }
   }
   public void showHelp() {
      // Shows the dialog for the current mode whatever PrefSave holds. Modes 1 to 3 show nothing,
      // and mode 7 goes through the view.
      if (mode == 5) {
         MakeupStudio.showHelpDialog(EditorMessages.slimTitle, EditorMessages.slimMessage, DrawableIds.reshapeHelpIcon);
      } else if (mode == 4) {
         MakeupStudio.showHelpDialog(EditorMessages.reshapeTitle, EditorMessages.reshapeMessage, DrawableIds.reshapeHelpIcon);
      } else if (mode == 6) {
         MakeupStudio.showHelpDialog(EditorMessages.blemishTitle, EditorMessages.blemishMessage, DrawableIds.blemishHelpIcon);
      } else if (mode == 7) {
         this.view.showHelp(EditorMessages.eyesTitle, EditorMessages.eyesMessage);
      }
   }
   public void setOverlay(boolean show) {
      try {
         // onDraw calls drawOverlay only while this is true.
         this.showOverlay = show;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   /**
    * value is stored per mode before the matching processing is started.
    */
   public void onSliderChanged(int a, int b, int value) {
      // strength is written before the mode switch, so it is set even when mode is -1.
      this.strength = value;
      switch (this.mode) {
      case 1: {
         // Writes into the selected slot, then reruns with all the slots.
         int[] values = this.slots.values;
         values[this.slotIndex] = value;
         runSkinBeauty(values);
         break;
      }
      case 2: {
         // Mode 2 passes the slider value, with 0 as the third argument.
         runSkinRetouch(1, value, 0);
         break;
      }
      case 3: {
         this.retouchAmount = value;
         runSkinRetouch(2, this.retouchAmount, retouchExtra);
         break;
      }
      case 4: {
         // Modes 4 and 7 ignore value and read the tick position from the view instead.
         this.runReshape(this.view.getTickSbPos());
         break;
      }
      case 5: {
         // Rounds to the nearest step of 30. For example 100 gives 3 and 45 gives 2, since
         // Math.round rounds halves up.
         this.warpStrength = Math.round(value / 30.0f);
         break;
      }
      case 6: {
         // Radius = diameter × value / 100, floored at a sixth of the diameter. With 140:
         // value = 50 gives 70, and value = 10 gives 14, which is raised to 23.
         this.brushRadius = this.brushDiameter;
         this.brushRadius = (int)(this.brushRadius*(value / 100.0f));
         this.brushRadius = Math.max(this.brushRadius, this.brushDiameter / 6);
         break;
      }
      case 7: {
         this.runEyesWide(this.view.getTickSbPos());
         break;
      }
      }
      // Redraws so a changed brush size shows at once.
      this.view.invalidate();
   }

   public void startEdit() {
      try {
         paused = false;
         showOverlay = false;
         // Clearing the flags lets each mode place its marker again in this session.
         blemishMarked = false;
         slimMarked = false;
         reshapeMarked = false;
         // No mode is active after this, so selectMode must run before the slider or strokes have
         // an effect.
         mode = -1;
         warpStrength = 0;
         // A copy, so later changes to the view's matrix do not alter it. handlePoints are then
         // mapped from photo space into screen space.
         startMatrix = new Matrix(this.view.getPhotoMatrix());
         touchState = 0;
         startMatrix.mapPoints(handlePoints);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public void onMatrixChanged(Matrix matNow) {
      try {
         // Does nothing outside an edit session, so handlePoints stay in photo space then.
         if (paused) return;
         Matrix matInv = new Matrix();
         startMatrix.invert(matInv);
         // Undoes the old mapping, then applies the new one. With scale 2 changing to 3, x = 100
         // goes to 50 and then 150.
         matInv.mapPoints(handlePoints);
         matNow.mapPoints(handlePoints);
         startMatrix = new Matrix(matNow);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * A positive amount runs the native eye step on mirrorPoints. Otherwise it skips the effect and
    * calls nativeGetPhoto with 1, then nativeSetPhoto with 2.
    */
   public void runEyesWide(final int amount) {
      (new AsyncTask() {
         protected Boolean runInBackground(Void... arg0) {
            if (amount > 0) {
               NativeFunc.procEyesWide(BeautyProc.this.mirrorPoints, amount, 0, 1);
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 2);
            } else {
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 1);
               Helpers.nativeSetPhoto(BeautyProc.this.view.photoHandle, 2);
            }
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work. onFinished hides the dialog again.
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }

         protected Object doInBackground(Object[] params) {
            // The raw AsyncTask hands the array passed to execute, a Void[], so this cast
            // succeeds.
            return runInBackground((Void[]) params);
         }

         protected void onPostExecute(Object result) {
            // Runs on the UI thread with the value from runInBackground.
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }

   /**
    * Same two branches as runEyesWide, with applyReshape as the effect.
    */
   public void runReshape(final int amount) {
      (new AsyncTask() {
         protected Boolean runInBackground(Void... arg0) {
            if (amount > 0) {
               BeautyProc.this.applyReshape(amount);
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 2);
            } else {
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 1);
               Helpers.nativeSetPhoto(BeautyProc.this.view.photoHandle, 2);
            }
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }

         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }

         protected void onPostExecute(Object result) {
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }

   public void runSkinRetouch(final int type, final int val1, final int val2) {
      (new AsyncTask() {
         String label = "";
         // Type 0 applies SkinFilter at level round(val1 / 20), so 50 gives 3. Any other type goes
         // to procSkinRetouch with both values.
         protected Boolean runInBackground(Void... arg0) {
            if (type == 0) {
               int level = Math.round(((float)val1) / 20.0f);
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 1);
               filters.SkinFilter filter = new filters.SkinFilter(level);
               TexelHelper.applyFilterOnImage(filter, BeautyProc.this.view.photoHandle);
               Helpers.nativeSetPhoto(BeautyProc.this.view.photoHandle, 2);
            } else {
               NativeFunc.procSkinRetouch(type, val1, val2);
            }
            // Both branches end in the same nativeGetPhoto call before the view is redrawn.
            Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 2);
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }

         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }

         protected void onPostExecute(Object result) {
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }
   public void runHeal(final float fx1, final float fy1, final float fx2, final float fy2) {
      (new AsyncTask() {
         protected Boolean runInBackground(Void... arg0) {
            // heal catches its own exceptions, so this task always reports true and the dialog is
            // always hidden.
            BeautyProc.this.heal(fx1, fy1, fx2, fy2);
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }
         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }
         protected void onPostExecute(Object result) {
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }
   public void runSlim(final float fx1, final float fy1, final float fx2, final float fy2) {
      (new AsyncTask() {
         protected Boolean runInBackground(Void... arg0) {
            // An exception is printed and the task still returns true, so the loading dialog is
            // always hidden.
            try {
               Matrix mat = new Matrix();
               view.getPhotoMatrix().invert(mat);
               float[] pts = new float[]{fx1, fy1, fx2, fy2};
               // Maps the screen endpoints into image pixels, and the casts truncate them to
               // integers.
               mat.mapPoints(pts);
               NativeFunc.procImageSlim((int)pts[0], (int)pts[1], (int)pts[2], (int)pts[3], 0);
               Helpers.nativeGetPhoto(view.photoHandle, 2);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }
         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }
         protected void onPostExecute(Object result) {
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }
   public void runWarp(final float fx1, final float fy1, final float fx2, final float fy2) {
      (new AsyncTask() {
         protected Boolean runInBackground(Void... arg0) {
            try {
               Matrix mat = new Matrix();
               view.getPhotoMatrix().invert(mat);
               float[] pts = new float[]{fx1, fy1, fx2, fy2};
               mat.mapPoints(pts);
               // warpStrength is read when the background work runs, not when the task is created.
               NativeFunc.procWarpImage((int)pts[0], (int)pts[1], (int)pts[2], (int)pts[3], warpStrength);
               Helpers.nativeGetPhoto(view.photoHandle, 2);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            return Boolean.valueOf(true);
         }
         protected void onFinished(Boolean result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }
         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }
         protected void onPostExecute(Object result) {
            onFinished((Boolean) result);
         }
      }).execute(new Void[0]);
   }
   /**
    * values is the live slots array, not a copy. Only entries 0 to 2 are read, when the task runs.
    */
   public void runSkinBeauty(final int[] values) {
      Log.d("BeautyProc", "# processBeautySkin...");
      (new AsyncTask() {
         protected Integer runInBackground(Void... arg0) {
            try {
               Helpers.nativeGetPhoto(BeautyProc.this.view.photoHandle, 1);
               filters.SkinFilter mySkinFilter = new filters.SkinFilter(1);
               mySkinFilter.setLevels(values[0], values[1], values[2]);
               TexelHelper.applyFilterOnImage(mySkinFilter, BeautyProc.this.view.photoHandle);
               Helpers.nativeSetPhoto(BeautyProc.this.view.photoHandle, 2);
            } catch (Exception ex) {
               ex.printStackTrace();
               // 0 marks a failure, and onFinished shows a toast for it.
               return Integer.valueOf(0);
            }
            return Integer.valueOf(1);
         }
         protected void onFinished(Integer result) {
            super.onPostExecute(result);
            DlgUtil.hideLoading();
            BeautyProc.this.view.invalidate();
            if (result.intValue() == 0) {
               Toast.makeText(BeautyProc.this.view.context, "Error occurred! Please try again.", Toast.LENGTH_LONG).show();
            }
         }
         protected void onPreExecute() {
            super.onPreExecute();
            DlgUtil.showLoading(BeautyProc.this.view.context);
         }

         protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
         }

         protected void onPostExecute(Object result) {
            onFinished((Integer) result);
         }
      }).execute(new Void[0]);
   }

   /**
    * Rebuilds the feathered brush only when its size changes. With size = 40, the center is at 20,
    * the blur is 4 and the circle radius is 16, so the blur stays inside the bitmap. size must be
    * positive, or createBitmap throws and the exception is printed.
    */
   public void makeBrushMask(int size) {
      try {
         if (this.brushMask == null) {
            this.brushMask = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
         } else if (this.brushMask.getWidth() != size) {
            this.brushMask.recycle();
            this.brushMask = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
         } else return;

         float half = size / 2.0f;
         // A blur of 20% of the half size. The circle radius is reduced by the blur so the
         // feathered edge ends inside the bitmap.
         float blur = half * 20.0f / 100.0f;
         Paint paint = new Paint();
         paint.setAntiAlias(true);
         paint.setColor(-1);
         paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
         Canvas canvas = new Canvas(this.brushMask);
         // Clears every pixel to transparent first, so only the feathered disc has alpha.
         canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         canvas.drawCircle(half, half, half-blur, paint);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public void onDragStart(float x, float y) {
      try {
         // While the overlay is off, ACTION_DOWN leaves the grab state as it is.
         if (!this.showOverlay) return;
         this.activeIndex = -1;
         this.dragDy = 0.0f;
         this.dragDx = 0.0f;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public static float calcDistPts(float[] points, int index1, int index2) {
      // The indices count pairs, so pair 3 reads entries 6 and 7. Pairs at (0, 0) and (3, 4) give
      // 5.
      int x1 = index1*2;
      int y1 = index1*2+1;
      int x2 = index2*2 ;
      int y2 = index2*2+1;

      double dx = points[x1] - points[x2];
      double dy = points[y1] - points[y2];
      double dist = Math.sqrt(dx * dx + dy * dy);
      return (float) dist;
   }

   // Reflects (xc, yc) about (fx, fy) and stores the result at out[i], out[i + 1].
   public static void calcSymPts(float xc, float yc, float fx, float fy, float[] out, int i) {
      // Each coordinate becomes 2 * f - c. With xc = 100 and fx = 90 the result is 80.
      out[i] = fx - (xc - fx);
      out[i + 1] = fy - (yc - fy);
   }

}
