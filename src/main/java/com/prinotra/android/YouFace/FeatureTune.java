/*
 * Runs two face-editing modes on a MakeupView: mode 1 re-styles the photo from a reference image,
 * and mode 2 applies a preset makeup look read from a JSON file. In mode 1, procIdolStyleTransfer
 * loads the reference bitmap and, for bundled items, its landmark file on a background task. It
 * then calls applyIdolStyleTransfer, which packs a float header into styleBuffer, calls the native
 * style pass and blends the result at the current strength. In mode 2, procAutoYouLook fills
 * makeupData once per selected style, runs the native base pass, and hands lips, teeth, blush and
 * eye items to the view's lips, blush and eyes tunes. The slider triple later rescales those
 * preset strengths through applyMakeupTune. getMenuInfo must run first because it sets mode,
 * setFaceData supplies faceIndex and landmarks for the native calls and masks, and the active flag
 * gates touch handling.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.ResMgr;

import org.json.JSONObject;

import tasks.BackgroundTask;

public class FeatureTune
{
  private MakeupView view;
  
  /**
   * Set from the menu kind in getMenuInfo and set back to 0 by reset, exitTune and initPaints;
   * almost every public method checks it before acting.
   */
  private int mode = 0; //0-none, 1-idol-yourself, 2-auto-youlook-makeup
  
  /**
   * Stays -1 until setFaceData runs; it is written into both native parameter headers and picks
   * the landmark offset in createBrowMask.
   */
  private int faceIndex = -1;
  private int faceCount = 0;
  /**
   * Holds the caller's array itself, not a copy, so later changes made by the caller are seen
   * here.
   */
  private float[] landmarks = null;
  
  /**
   * Blend weight passed to procMergeInPixels; onSelectIdolStyle and getMenuInfo reset it to
   * defaultStrength, and onStrengthChanged replaces it in mode 1.
   */
  private int strength = 50;
  /**
   * Goes into slot 5 of the style header; nothing in this class changes it.
   */
  private int styleLevel = 40;
  private int defaultStrength = 60;
  
  private Bitmap sourceBitmap = null;
  /**
   * loadIdolLandmark accepts a file only when it has exactly this many values (212), and the array
   * is copied into styleBuffer starting at slot 10.
   */
  private float[] idolLandmarks = new float[212];
  
  /**
   * A null value means the preset for selectedStyle is not loaded yet: applyAutoLookParams acts
   * only while it is null, and setTuneParams acts only once it is set.
   */
  private MakeupParams makeupData = null;
  private MakeupStudio.StyleItem selectedStyle = null;
  /**
   * Last slider triple, replayed by procAutoYouLook after a lip touch or a lip toggle; while it is
   * null, the post-step skips the rescale.
   */
  private int[] lastParams = null;
  
  private Paint bitmapPaint, fillPaint;
  /**
   * onTouchEvent returns at once while this is false; setTuneActive is the only method that turns
   * it on.
   */
  private boolean active = false;
  /**
   * Shared by all five regions in createBrowMask; buildLandmarkPath resets it before tracing each
   * region.
   */
  private Path path = new Path();
  /**
   * Reused between calls and reallocated only when its length changes; with 212 landmark values it
   * holds 10 + 212 = 222 floats.
   */
  private float[] styleBuffer = null;
  
  private final static int STATE_NONE = 0;
  private final static int STATE_ZOOM = 2;
  /**
   * While the state is STATE_MOVE, ACTION_MOVE events reach onTouchMove; STATE_ZOOM and STATE_NONE
   * block them.
   */
  private final static int STATE_MOVE = 1;
  private int touchState = STATE_NONE;
  
  public FeatureTune(MakeupView view)
  {
    this.view = view;
    // initPaints also clears active and mode, so a new instance starts inactive.
    initPaints();
  }
  
  /**
   * Returns -1 when there is no usable source bitmap and otherwise the native result; a positive
   * result means success, and only then is the output blended and copied into the view.
   */
  private int applyIdolStyleTransfer(boolean hasIdolPts)
  {
    Log.d("FeatureTune", "# applyIdolStyleTransfer hasIdolPts = " + hasIdolPts);
    int ret = 0;
    try
    {
      if (sourceBitmap == null || sourceBitmap.isRecycled())
        return -1;
      
      //10 header values followed by the idol landmarks
      int numParams = 10 + idolLandmarks.length;
      if (styleBuffer == null || styleBuffer.length != numParams)
        styleBuffer = new float[numParams];
      
      // Header layout: slot 2 holds the face index, slots 3 and 4 the bitmap size, slot 5 the
      // style level and slot 6 the count of landmark values that follow at slot 10; slots 7 to 9
      // are not written here.
      int n = 0;
      styleBuffer[n++] = 1;
      styleBuffer[n++] = 3;
      styleBuffer[n++] = this.faceIndex;
      styleBuffer[n++] = sourceBitmap.getWidth();
      styleBuffer[n++] = sourceBitmap.getHeight();
      styleBuffer[n++] = styleLevel;
      // A count of 0 tells the native side to ignore slots 10 onward, which then keep the values
      // from an earlier call, or zeros in a new buffer.
      styleBuffer[n++] = hasIdolPts ? idolLandmarks.length : 0;
      if (hasIdolPts)
        System.arraycopy(idolLandmarks, 0, styleBuffer, 10, idolLandmarks.length);
      
      ret = NativeFunc.procGLIdolStyle(styleBuffer, styleBuffer.length, sourceBitmap);
      if (ret > 0)
      {
        // The same one-byte zero mask and arguments are used in onStrengthChanged, so changing the
        // slider later gives the same blend as this first pass.
        byte[] maskBuffer = new byte[1];
        maskBuffer[0] = 0;
        NativeFunc.procMergeInPixels(1, strength, maskBuffer, 0, -1);
        
        // Copies the blended pixels into view.photoBitmap; without this step the screen would not
        // show the result.
        NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    // If an exception is caught, ret keeps the value it had reached, which is 0 when the native
    // call itself threw.
    return ret;
  }
  
  private boolean loadIdolLandmark(String itemPath)
  {
    try
    {
      // The landmark file is looked up as store_idols/<name>.txt, using the name that
      // AppUtil.getNameOfFile returns for the item path.
      String fPath = String.format("store_idols/%s.txt", AppUtil.getNameOfFile(itemPath, true));
      Log.d("FeatureTune", "# getIdolLandmark: " + fPath);
      
      byte[] byteArray = ResMgr.getDataPath(fPath);
      if (byteArray == null)
        return false;
      
      // trim removes surrounding whitespace such as a final newline, so "1.5,2\n" splits into 2
      // values instead of 3.
      String contents = new String(byteArray).trim();
      String[] values = contents.split(",");
      // The count is checked before anything is written, so a file with the wrong count leaves
      // idolLandmarks as it was; a value that fails to parse throws inside the loop after earlier
      // entries are already overwritten, and the method returns false.
      if (values == null || values.length != idolLandmarks.length)
      {
        Log.d("FeatureTune", " Failed to get idol landmark = " + values.length);
        return false;
      }
      
      for (int i=0; i<values.length; i++)
        idolLandmarks[i] = Float.parseFloat(values[i]);
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
      return false;
    }
    
    return true;
  }
  
  /**
   * Fills five blurred white regions, each traced from a fixed list of landmark indexes, into the
   * view's shared alpha mask; returns that mask, or null if an exception is caught.
   */
  private Bitmap createBrowMask()
  {
    try
    {
      int offset = FaceUtil.getLandmarkOffset(faceIndex);
      
      Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
      brush.setAlpha(255);
      brush.setColor(Color.WHITE);
      brush.setStyle(Paint.Style.FILL);
      
      float eyebrowHeight = FaceUtil.getEyebrowHeight(faceIndex, landmarks);
      // The blur radius is half the eyebrow height, passed through MathUtil.clamp with the bounds
      // 3 and 20; for example, a height of 10 gives a radius of 5.
      float radius = MathUtil.clamp(eyebrowHeight * 0.5f, 3, 20);
      brush.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
      
      Bitmap bitmap = view.getAlphaMask();
      // The mask bitmap comes from the view and is reused, so it is cleared first; otherwise
      // regions from an earlier call would remain.
      bitmap.eraseColor(Color.TRANSPARENT);
      
      Canvas canvas = new Canvas(bitmap);
      int[] indexes;
      
      {
        indexes = new int[] {43, 48, 49, 51, 50, 46, 47, 45, 44};
        buildLandmarkPath(path, landmarks, offset, indexes);
        canvas.drawPath(path, brush);
        
        indexes = new int[] {101, 105, 104, 103, 102, 97, 98, 99, 100};
        buildLandmarkPath(path, landmarks, offset, indexes);
        canvas.drawPath(path, brush);
        
        // This list starts and ends on index 66, so its last segment ends back at the first point
        // before close.
        indexes = new int[] {66, 62, 70, 61, 57, 60, 54, 52, 66};
        buildLandmarkPath(path, landmarks, offset, indexes);
        canvas.drawPath(path, brush);
        
        indexes = new int[] {35, 41, 40, 42, 39, 37, 33, 36};
        buildLandmarkPath(path, landmarks, offset, indexes);
        canvas.drawPath(path, brush);
        
        indexes = new int[] {93, 96, 94, 95, 89, 90, 87, 91};
        buildLandmarkPath(path, landmarks, offset, indexes);
        canvas.drawPath(path, brush);
      }
      // Detaches the canvas from the shared mask bitmap once drawing is finished.
      canvas.setBitmap(null);
      
      return bitmap;
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    return null;
  }
  
  //Builds a closed, smoothed path through the given landmark points.
  private void buildLandmarkPath(Path path, float[] localLM, int offset, int[] indexes)
  {
    try
    {
      int startIndex;
      float px, py, rx, ry;
      PointF cPt, sPt;
      
      sPt = new PointF();
      cPt = new PointF();
      path.reset();
      
      int numIndexes = indexes.length;
      for (int i=0; i < numIndexes; i++)
      {
        // An index whose pair lies outside localLM throws, the exception is caught, and the path
        // stays partly built and unclosed.
        startIndex = offset + indexes[i] * 2;
        cPt.set(localLM[startIndex], localLM[startIndex + 1]);
        if (i == 0)
          path.moveTo(cPt.x, cPt.y);
        else 
        {
          startIndex = offset + indexes[i - 1] * 2;
          sPt.set(localLM[startIndex], localLM[startIndex + 1]);
          
          if (i == numIndexes - 1)
          {
            float px1, py1, px2, py2;
            px1 = sPt.x;
            py1 = sPt.y;
            px2 = cPt.x;
            py2 = cPt.y;
            
            // The second control point takes the smaller y of the two ends, which is the higher
            // one on screen since y grows downward, so the final curve bulges upward.
            cPt.y = Math.min(py2, py1);
            path.cubicTo(px1, py1, (px1 + px2) / 2, cPt.y, px2, py2);
          }
          else
          {
            px = sPt.x;
            py = sPt.y;
            rx = (cPt.x + px) / 2;
            ry = (cPt.y + py) / 2;
            path.quadTo(px, py, rx, ry);
          }
        }
      }
      // close adds a straight edge from the last point back to the first point, so the shape can
      // be filled.
      path.close();
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  /**
   * Slider order is p0 for the eyes, p1 for blush and p2 for lips, and each result is
   * presetStrength * slider / 50. A value of 50 keeps the preset, 100 doubles it and 0 removes it;
   * for example, lipsSbval 60 with p2 25 gives 30. makeupData must already be loaded.
   */
  public void applyMakeupTune(int[] params)
  {
    try
    {
      int p0 = params[0], p1 = params[1], p2 = params[2];
      
      int lipsValue = Math.round((float)makeupData.lipsSbval * p2 / 50f);
      view.getLipsTune().setLipStrength(1, 0, lipsValue);
      
      int blushValue = Math.round((float)makeupData.blushSbval * p1 / 50f);
      view.getBlushTune().setOpacity(1, 0, blushValue);
      
      int eyesValue = Math.round((float)makeupData.elashSbval * p0 / 50f);
      // Eye kinds 2, 3, 1 and 4 match the lash, lid, liner and shadow items that procAutoYouLook
      // applies with the same kind numbers.
      view.getEyesTune().setStrength(2, eyesValue);
      
      eyesValue = Math.round((float)makeupData.elidSbval * p0 / 50f);
      view.getEyesTune().setStrength(3, eyesValue);
      
      eyesValue = Math.round((float)makeupData.elineSbval * p0 / 50f);
      view.getEyesTune().setStrength(1, eyesValue);
      
      eyesValue = Math.round((float)makeupData.eshadSbval * p0 / 50f);
      view.getEyesTune().setStrength(4, eyesValue);
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  public void setTuneParams(int[] params)
  {
    // Only rescales a preset that is already loaded; before loading, applyAutoLookParams is the
    // path that starts the load.
    if (mode == 2 && makeupData != null)
    {
      this.lastParams = params;
      applyMakeupTune(params);
    }
  }
  
  public void applyAutoLookParams(int[] params)
  {
    try
    {
      if (mode == 2 && makeupData == null)
      {
        this.lastParams = params;
        // The background load applies these params in its post-step, once makeupData exists.
        procAutoYouLook(params);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  public void onValuePreview(int kind, int index, int value)
  {
  }
  
  /**
   * Mode 1 only: the last style-transfer output is blended again at the new weight without running
   * the native style pass again; kind and index are ignored.
   */
  public void onStrengthChanged(int kind, int index, int value)
  {
    try
    {
      if (mode == 1)
      {
        strength = value;
        
        byte[] maskBuffer = new byte[1];
        maskBuffer[0] = 0;
        NativeFunc.procMergeInPixels(1, strength, maskBuffer, 0, -1);
        
        NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }

  public void onSelectIdolStyle(String itemPath, Bitmap bitmap)
  {
    Log.d("FeatureTune", "# onSelectIdolStyle itemPath = " + itemPath);
    try
    {
      // Resets both the field and slider 1 so the new style starts at the default weight.
      strength = defaultStrength;
      view.getEditor().setSeekProgress(1, strength);
      
      procIdolStyleTransfer(itemPath, bitmap);
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }

  /**
   * Clears only the mode and the active flag; makeupData and sourceBitmap are kept.
   */
  public void reset()
  {
    try
    {
      active = false;
      mode = 0;
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  public MakeupStudio.ToolParams getMenuInfo(int kind, int index)
  {
    MakeupStudio.ToolParams params = new MakeupStudio.ToolParams();
    try
    {
      // Sets mode as a side effect, so this call decides how every later event is handled.
      mode = kind;
      
      params.hasSelection = false;
      params.selectedIndex = -1;
      params.leftValue = -1;
      params.rightValue = -1;
      
      if (mode == 1)
      {
        params.titleText = view.getResString(StringRes.idolTitle);
        params.subtitleText = view.getResString(StringRes.idolHint);
        // The chained assignment resets the stored weight and also reports it as the slider value.
        params.leftValue = strength = defaultStrength;
      }
      else if (mode == 2) //Auto-youlook-makeup
      {
        // Clearing makeupData makes the next procAutoYouLook load the preset of the newly chosen
        // style.
        makeupData = null;
        selectedStyle = view.getEditor().getStyleItem(index);
        
        params.titleText = "Auto-Look Style";
        params.subtitleText = view.getResString(StringRes.styleLabel) + ": " + selectedStyle.label;
        // 50 is the neutral value of the scale in applyMakeupTune, so these presets start with the
        // look's own strengths.
        params.presetValues = new int[] {50, 50, 50};
        params.hasSelection = true;
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    
    return params;
  }
  
  public void onMatrixChanged(Matrix matrix_screen, Matrix matrix_zoom)
  {
    
  }
  
  //[apply action]
  public void procAutoYouLook(final int[] params)
  {
    Log.d("FeatureTune", "# procAutoYouLook... ");
    new BackgroundTask()
    {
      // This field initializer runs when the task object is created, on the calling thread, so it
      // records the load state at call time rather than when the task runs.
      boolean needsLoad = makeupData == null;
      
      @Override
      protected Boolean doInBackground()
      {
        try
        {
          if (needsLoad)
          {
            // The preset is read from auto_makeup/<label>.yol; when the read returns null, the
            // task returns false before makeupData is created.
            byte[] byteArray = ResMgr.getDataPath(String.format("%s/%s.yol", "auto_makeup", selectedStyle.label));
            if (byteArray == null)
              return false;
            
            makeupData = new MakeupParams();
            
            String jsonString = new String(byteArray);
            // optString and optInt return an empty string or 0 for keys that are missing, so an
            // incomplete file still loads.
            JSONObject jobject = new JSONObject(jsonString);
            makeupData.name = jobject.optString("name");
            makeupData.type = jobject.optString("type");
            
            makeupData.beautyLevel = jobject.optInt("beauty_level");
            makeupData.beautyWpink = jobject.optInt("beauty_wpink");
            
            makeupData.filterName = jobject.optString("filter_name");
            makeupData.filterType = jobject.optInt("filter_type");
            makeupData.filterSbval = jobject.optInt("filter_sbval");
            
            makeupData.faceCheek = jobject.optInt("face_cheek");
            makeupData.faceVline = jobject.optInt("face_vline");
            makeupData.faceNose = jobject.optInt("face_nose");
            
            makeupData.eyesEnlarge = jobject.optInt("eyes_enlarge");
            makeupData.eyesWidth = jobject.optInt("eyes_width");
            makeupData.eyesDistance = jobject.optInt("eyes_distance");
            
            makeupData.lipsType = jobject.optInt("lips_type");
            makeupData.lipsColor = jobject.optInt("lips_color");
            makeupData.lipsSbval = jobject.optInt("lips_sbval");
            makeupData.lipsTeeth = jobject.optInt("lips_teeth");
            
            makeupData.blushName = jobject.optString("blush_name");
            makeupData.blushColor = jobject.optInt("blush_color");
            makeupData.blushSbval = jobject.optInt("blush_sbval");
            
            makeupData.elensName = jobject.optString("elens_name");
            makeupData.elensColor = jobject.optInt("elens_color");
            makeupData.elensSbval = jobject.optInt("elens_sbval");
            
            makeupData.eshadName = jobject.optString("eshad_name");
            makeupData.eshadColor = jobject.optInt("eshad_color");
            makeupData.eshadSbval = jobject.optInt("eshad_sbval");
            
            makeupData.elineName = jobject.optString("eline_name");
            makeupData.elineColor = jobject.optInt("eline_color");
            makeupData.elineSbval = jobject.optInt("eline_sbval");
            
            makeupData.elidName = jobject.optString("elid_name");
            makeupData.elidColor = jobject.optInt("elid_color");
            makeupData.elidSbval = jobject.optInt("elid_sbval");
            
            makeupData.elashName = jobject.optString("elash_name");
            makeupData.elashColor = jobject.optInt("elash_color");
            makeupData.elashSbval = jobject.optInt("elash_sbval");
          }
          
          {
            if (needsLoad)
            {
              // Buffers 1 and 2 are both set from buffer 0 before the native base pass.
              NativeFunc.copyPixels(0, 1);
              NativeFunc.copyPixels(0, 2);
              
              Bitmap maskBitmap = null;
              if (!makeupData.filterName.equalsIgnoreCase("None"))
              {
                String path = String.format("%s/%s.jpg", "bfilter_sweet", makeupData.filterName);
                maskBitmap = ResMgr.getBitmapPath(path, 1);
              }

              // With the filter name "None" no filter bitmap is loaded, and the size sent in the
              // parameter array is 0 by 0.
              int w = maskBitmap != null ? maskBitmap.getWidth() : 0;
              int h = maskBitmap != null ? maskBitmap.getHeight() : 0;
              int[] paramArray = new int[]
              {
                1, 2,
                makeupData.beautyLevel, 0, 0,
                makeupData.beautyWpink,
                faceIndex, //face index
                makeupData.eyesEnlarge, 0, makeupData.faceVline,
                w, h, //filter size
                makeupData.filterSbval
              };
              int ret = NativeFunc.procGLAutoYouLook(paramArray, paramArray.length, maskBitmap);
              // Buffer 2 is copied into buffer 1 only when the native pass reports success.
              if (ret > 0)
                NativeFunc.copyPixels(2, 1);
              
              // The filter bitmap is needed only by the native call, so it is recycled right after
              // it.
              if (maskBitmap != null && !maskBitmap.isRecycled())
              {
                maskBitmap.recycle();
              }
              NativeHelper.nativeGetPhoto(view.photoBitmap, 1);
              
              // The three tunes are put into their modes before any preset item is applied to
              // them.
              view.getLipsTune().enterCompareMode();
              view.getBlushTune().deactivate();
              view.getEyesTune().enterAllMode();
            }
            
            // A negative lipsColor means the preset has no lips; this block also runs on later
            // calls, which is how lip edits get applied again.
            if (makeupData.lipsColor >= 0) //[apply preset-values]
            {
              int lipsColor = makeupData.lipsColor;
              int lipsAlpha = Math.round(makeupData.lipsSbval);
              view.getLipsTune().applyYouLookLips(makeupData.lipsType, lipsColor, 0, lipsAlpha);
            }
            
            if (needsLoad)
            {
              // Teeth whitening is applied only when the preset asks for it and the mouth is open,
              // and the photo is copied again only if the call reports a positive result.
              if (makeupData.lipsTeeth > 0 && view.getLipsTune().isMouthOpen())
              {
                int teethValue = Math.round(makeupData.lipsTeeth);
                int applied = view.getLipsTune().applyTeethWhiten(1, teethValue);
                if (applied > 0)
                  NativeHelper.nativeGetPhoto(view.photoBitmap, 1);
              }
              
              if (needsLoad)
              {
                if (!makeupData.blushName.equalsIgnoreCase("None"))
                {
                  int blushAlpha = Math.round(makeupData.blushSbval);
                  view.getBlushTune().applyBlushTexture(makeupData.blushName, makeupData.blushColor, blushAlpha);
                }
              }
              
              if (!makeupData.eshadName.equalsIgnoreCase("None"))
              {
                int alpha = Math.round(makeupData.eshadSbval);
                view.getEyesTune().applyEyeItem(4, makeupData.eshadName, makeupData.eshadColor, alpha);
              }
              
              if (!makeupData.elensName.equalsIgnoreCase("None"))
              {
                int alpha = Math.round(makeupData.elensSbval);
                view.getEyesTune().applyEyeItem(5, makeupData.elensName, makeupData.elensColor, alpha);
              }
              
              if (!makeupData.elineName.equalsIgnoreCase("None"))
              {
                int alpha = Math.round(makeupData.elineSbval);
                view.getEyesTune().applyEyeItem(1, makeupData.elineName, makeupData.elineColor, alpha);
              }
              
              if (!makeupData.elidName.equalsIgnoreCase("None"))
              {
                int alpha = Math.round(makeupData.elidSbval);
                view.getEyesTune().applyEyeItem(3, makeupData.elidName, makeupData.elidColor, alpha);
              }
              
              if (!makeupData.elashName.equalsIgnoreCase("None"))
              {
                int alpha = Math.round(makeupData.elashSbval);
                view.getEyesTune().applyEyeItem(2, makeupData.elashName, makeupData.elashColor, alpha);
              }
              
              NativeFunc.copyPixels(0, 1);
            }
          }
        }
        catch (Exception e)
        {
          AppUtil.handleException(e);
        }
        // Returns true even when an exception was caught above; a failed read returns false
        // earlier.
        return true;
      }
      
      @Override
      protected void onPreExecute()
      {
        view.refreshEditor();
      }
      
      @Override
      protected void onPostExecute(Object obj)
      {
        try
        {
          view.finishEditing();
          
          // Applies the slider scaling after the task, so preset strengths are never left
          // unscaled.
          if (params != null)
            applyMakeupTune(params);
          
          if (needsLoad)
            view.loadPhoto(makeupData.name);
        }
        catch (Exception e)
        {
          AppUtil.handleException(e);
        }
      }
    }.execute(view.getEditor());
  }
  
  /**
   * Runs on a background task and holds the view's object lock for the whole job. The failure
   * toast appears when no source bitmap is available or the native pass does not report success.
   */
  public void procIdolStyleTransfer(final String itemPath, final Bitmap initialBitmap)
  {
    Log.d("FeatureTune", "# procIdolStyleTransfer...");
    new BackgroundTask()
    {
      @Override
      protected void onPostExecute(Object obj)
      {
        Boolean result = (Boolean) obj;
        view.finishEditing();
        view.refreshView();
        
        if (!result)
          DlgUtil.showToast(view.getEditor(), view.getResString(StringRes.idolFailed));
      }
      
      @Override
      protected void onPreExecute()
      {
        view.refreshEditor();
      }
      
      @Override
      protected Boolean doInBackground()
      {
        // Holding the view's lock keeps this work from running at the same time as other code that
        // takes the same lock.
        synchronized (view.getObjLock())
        {
          boolean ret = false;
          try
          {
            // A bitmap passed by the caller is used as given, with no landmarks, so hasLM stays
            // false.
            Bitmap bitmap = initialBitmap;
            boolean hasLM = false;
            if (bitmap == null)
            {
              String fPath = DecorMgr.getDecoBaseDir(8);
              if (itemPath.startsWith(fPath))
              {
                hasLM = loadIdolLandmark(itemPath);
                bitmap = ResMgr.getBitmapPath(itemPath, 1);
              }
              else
              {
                // Paths under MediaHelper.rootDir are decoded as files; anything else is parsed as
                // a URI and decoded with 1024 by 1024 bounds.
                if (itemPath.startsWith(MediaHelper.rootDir))
                  bitmap = BitmapHelper.decodeBitmapFromFile(itemPath, 1);
                else 
                  bitmap = BitmapHelper.decodeBitmapFromURI(Uri.parse(itemPath), 1024, 1024);
              }
            }
            
            // When decoding fails, the previous sourceBitmap is kept and the transfer runs on it;
            // with no previous bitmap, applyIdolStyleTransfer returns -1.
            if (bitmap != null)
            {
              // The old bitmap is recycled before it is replaced, so only one reference image is
              // held at a time.
              if (sourceBitmap != null && !sourceBitmap.isRecycled())
              {
                sourceBitmap.recycle();
              }
              sourceBitmap = bitmap;
            }
            
            int state = applyIdolStyleTransfer(hasLM);
            ret = state > 0;
          }
          catch (Exception e)
          {
            AppUtil.handleException(e);
          }
          
          return ret;
        }
      }
    }.execute(view.getEditor());
  }
  
  public void onTouchDown(float px, float py)
  {
  }
  
  public void onTouchUp()
  {
    
  }
  
  public void onTouchMove(float px, float py)
  {
  }
  
  public void onDraw(Canvas canvas)
  {
    // The mask is drawn only in beta builds with logging on, scaled into the view's show rect; a
    // null mask throws here and the exception is caught.
    try
    {
      if (AppMain.isBetaVersion() && Log.enabled)
      {
        Bitmap bitmap = createBrowMask();
        Rect src_rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, src_rect, view.getShowRect(), bitmapPaint);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  public void onTouchEvent(MotionEvent event)
  {
    // Nothing is handled, and the view is not refreshed, until setTuneActive(true) has been
    // called.
    if (!active)
      return;
    
    try 
    {
      // In mode 2, events go to the lips tune first, then the blush tune, then the eyes tune, and
      // each stage stops the routing while it holds a selection. Releasing after a lip selection
      // runs the look again with lastParams. This branch returns before refreshView.
      if (mode == 2)
      {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean bUpAction = action == MotionEvent.ACTION_UP;
        boolean touchingBefore = view.getLipsTune().hasSelection();
        
        view.getLipsTune().onTouchEvent(event);
        if (view.getLipsTune().hasSelection())
          return;
        
        if (bUpAction && touchingBefore)
          procAutoYouLook(lastParams);
        else
        {
          view.getBlushTune().handleTouch(event);
          if (view.getBlushTune().hasSelectedBlush())
            return;
          
          view.getEyesTune().onTouchEvent(event);
          view.getEyesTune().isDragging();
        }
        
        return;
      }
      
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      switch (action)
      {
        // A second finger switches to zoom, so moves are ignored until the next first-finger down.
        case MotionEvent.ACTION_POINTER_DOWN: 
        {
          touchState = STATE_ZOOM;
          break;
        }
        case MotionEvent.ACTION_DOWN: {
          onTouchDown(event.getX(), event.getY());
          touchState = STATE_MOVE;
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          if (touchState == STATE_MOVE)
            onTouchMove(event.getX(), event.getY());
          break;
        }
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP: {
          onTouchUp();
          touchState = STATE_NONE;
          break;
        }
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    // Reached after the touch state machine, including after a caught exception.
    view.refreshView();
  }
  
  public void initPaints()
  {
    active = false;
    mode = 0;
    
    bitmapPaint = new Paint();
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setDither(true);
    bitmapPaint.setFilterBitmap(true);
    
    fillPaint = new Paint();
    fillPaint.setAntiAlias(true);
    fillPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);
  }
  
  /**
   * Asks the same three tunes that onTouchEvent routes to; in any mode other than 2 it returns
   * false.
   */
  public boolean isTuneActive()
  {
    try
    {
      if (mode == 2)
      {
        if (view.getLipsTune().hasSelection())
          return true;
        
        if (view.getBlushTune().hasSelectedBlush())
          return true;
        
        if (view.getEyesTune().isDragging())
          return true;
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    return false;
  }
  
  /**
   * Opens the gallery picker only in mode 1, where the picked image becomes the reference image.
   */
  public void openEditor()
  {
    if (mode == 1)
    {
      MakeupStudio editor = view.getEditor();
      editor.launchGalleryPicker();
    }
  }
  
  public void setEditorVisible(boolean visible)
  {
    if (mode == 2)
      view.getEditor().setSliderPanelVisible(visible);
  }
  
  public void setLipsEnabled(boolean enable)
  {
    try
    {
      // Once the preset is loaded, the rerun only applies the lips again with the new mouth state;
      // teeth whitening happens only during the first load.
      if (mode == 2)
      {
        view.getLipsTune().setMouthOpen(enable);
        procAutoYouLook(lastParams);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }

  public void onSelectStyle(MakeupStudio.StyleItem styleItem)
  {
    
  }

  /**
   * The flag is passed to the lips, blush and eyes tunes in that order, and the photo is copied
   * back into view.photoBitmap after each one.
   */
  public void setAllTunesEnabled(boolean enable)
  {
    try
    {
      view.getLipsTune().commitOrRevert(enable);
      NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
      
      view.getBlushTune().commitBlush(enable);
      NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
      
      view.getEyesTune().finish(enable);
      NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  public void exitTune(boolean apply)
  {
    try
    {
      // Only mode 2 has tune edits to commit or roll back.
      if (mode == 2)
        setAllTunesEnabled(apply);
      
      // When leaving without applying, the editor's style selection is cleared; filterBasic is
      // true only for mode 2.
      if (!apply && (mode == 2 || mode == 1))
      {
        boolean filterBasic = mode == 2;
        view.getEditor().selectNoneStyle(filterBasic);
      }
      
      active = false;
      mode = 0;
      // Clearing the preset means the next entry into mode 2 loads it again.
      makeupData = null;
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  /**
   * Stores the face index, face count and landmark array; they are read later by createBrowMask
   * and by both native parameter headers.
   */
  public void setFaceData(int faceIndex, int faceCount, float[] landmarks)
  {
    try
    {
      this.faceIndex = faceIndex;
      this.faceCount = faceCount;
      this.landmarks = landmarks;
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
  }
  
  /**
   * Forwards the flag to the three tunes only in mode 2, but always stores it, and returns the
   * argument unchanged.
   */
  public boolean setTuneActive(boolean active)
  {
    try
    {
      if (mode == 2)
      {
        view.getLipsTune().setActive(active);
        view.getBlushTune().setActive(active);
        view.getEyesTune().setTuning(active);
      }
    }
    catch (Exception e)
    {
      AppUtil.handleException(e);
    }
    
    this.active = active;
    return active;
  }
}
