/*
 * Places a hair image over a detected face in the makeup view and lets the user move, rotate, warp
 * and tint it. updateLandmarks fills five landmark points in view coordinates, and loadHair scales
 * a stored hair picture to those points into hairBitmap and sizes hairRect. drawHair paints the
 * bitmap on screen through hairPaint, whose color filter updateColorFilter rebuilds from intensity
 * and color. Touches reach onTouch only while setActive has turned editing on, and drags,
 * rotations and warps are committed on release. start snapshots the state into a backup through
 * copyTo, in image coordinates, and revert either drops that backup or restores it through
 * restoreFrom.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import tasks.BackgroundTask;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;


public class HairTune
{
	final boolean initialized;
	/**
	 * Radius around the handle landmark, 10 dp converted to pixels, within which a press starts a
	 * drag.
	 */
	protected static float offsetDp = AppUtil.dp2Px(10.0f);

	private MakeupView view = null;

	public static Bitmap sharedBitmap = null;

	/**
	 * Selects what sliders and options edit: 1 for style and intensity, 2 for color, and -1 after
	 * revert.
	 */
	private int mode = -1;
	
	private Paint bitmapPaint;
	private Paint outlinePaint;
	private Paint dashedPaint;

	/**
	 * Five pairs, the fifth being a handle computed by updateLandmarks; held in view coordinates
	 * except while loadHair works on them and in the copy copyTo makes.
	 */
	private float[] landmarkPoints = new float[10];  // x,y pairs of the face landmarks used to place the hair
	
	/**
	 * Render target sized in image pixels when created and recycled whenever replaced; null means
	 * nothing is drawn.
	 */
	private Bitmap hairBitmap = null;
	private String hairName;
	/**
	 * Above zero means a hair is chosen; sliders, activation and color options refuse or warn when
	 * it is zero or less.
	 */
	private int hairAmount = 0;
	private boolean shortHair = true;  // height < 650 means shortHair.
	/**
	 * Face tilt in degrees from updateLandmarks, baked into the bitmap when loadHair draws the
	 * picture; separate from the user's baseRotation.
	 */
	private float rotation = 0;
	
	/**
	 * Where hairBitmap is shown, in view coordinates.
	 */
	private RectF hairRect = new RectF();
	private int hueValue = 0;
	/**
	 * Index into Helpers.hairColors, or -1 when the color comes from setHue.
	 */
	private int colorIndex = 2;
	private int colorValue = Helpers.hairColors[colorIndex];
	/**
	 * Drives contrast in updateColorFilter; 50 leaves contrast unchanged.
	 */
	private int intensity = 80;
	
	private Paint hairPaint;
	private boolean helpShown = false;

	private boolean editing = false;
	
	private HairTune backup = null;
	
	private boolean dragging = false;
	/**
	 * Offset of the current drag from touchStart in view pixels, applied only while dragging.
	 */
	private float dragX, dragY;
	/**
	 * User rotation in degrees: baseRotation is committed, and deltaRotation is the part of an
	 * ongoing two-finger gesture added on top until endDrag.
	 */
	public float baseRotation = 0, deltaRotation = 0;
	private float startAngle;
	private Rect destRect = new Rect();
	private RectF displayRect = new RectF();
	private PointF touchStart = new PointF();
	private int touchState = 0;  // 0: none, 1: drag touch, 2: rotate

	//=================================================================
	// constructor
	//=================================================================

	public HairTune(MakeupView _view)
	{
		initialized = true;
		view = _view;
		initPaints();
	}	

	//=================================================================
	// private functions
	//=================================================================

	private void drawGrid(Canvas canvas, RectF rect, Paint paint)
	{
		try{
			// Three vertical and three horizontal lines at quarter fractions split the rect into a
			// 4 by 4 grid.
			float x = rect.left;
			float y = rect.top;
			float w = rect.width();
			float h = rect.height();
			canvas.drawLine(x+w/4, y, x+w/4, y+h, paint);
			canvas.drawLine(x+w/2, y, x+w/2, y+h, paint);
			canvas.drawLine(x+w*3/4, y, x+w*3/4, y+h, paint);
			
			canvas.drawLine(x, y+h/4, x+w, y+h/4, paint);
			canvas.drawLine(x, y+h/2, x+w, y+h/2, paint);
			canvas.drawLine(x, y+h*3/4, x+w, y+h*3/4, paint);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	/**
	 * A negative colorMode carries a hue as its magnitude, so -40 sets hue 40 and colorIndex -1.
	 * An index past the palette falls back to 0.
	 */
	private void applyParams(int colorMode, int amount, int _intensity, String hairName)
	{
		try
		{
			intensity = _intensity;
			if(colorMode>=0)
			{
				if(colorMode>=Helpers.hairColors.length) colorMode = 0;
				colorIndex = colorMode;
				colorValue = Helpers.hairColors[colorIndex];
				updateColorFilter();
			}
			else
			{
				colorIndex = -1;
				setHue(Math.abs(colorMode));
			}

			hairAmount = amount;
			// Loading comes last so the hair is rebuilt after hairAmount is set; color lives in
			// hairPaint's filter and needs no reload.
			loadHair(hairName);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }		
	}

	
	//=================================================================
	// public functions
	//=================================================================
	
	public void remapWithMatrices(Matrix curMat, Matrix newMat)
	{
		try{
			// Undoing the current view matrix brings rect and points back to image coordinates,
			// and the new matrix then places them in the new view, so the hair stays on the same
			// image area.
			Matrix invMat = new Matrix();
			curMat.invert(invMat);
			invMat.mapRect(hairRect);
			invMat.mapPoints(landmarkPoints);
			
			// apply new matrix
			newMat.mapRect(hairRect);
			newMat.mapPoints(landmarkPoints);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void warpHairAsync(final float startX, final float startY, final float endX, final float endY)
	{
		Log.d(TAG, "# procWarpHair...");

		(new BackgroundTask(){
			@Override
			protected void onPreExecute()
			{
				// Shows a loading dialog while the pixel work runs off the UI thread; finish hides
				// it and redraws.
				DlgUtil.showLoading(view.getEditor());
			}
			
			@Override
			protected Boolean doInBackground()
			{
				try{
					// The stroke ends and the rect's top-left go to image coordinates together, so
					// subtracting gives positions inside hairBitmap, whose size came from hairRect
					// in image coordinates. For example a start x of 300 with the rect's left at
					// 250 yields 50.
					Matrix invViewMat = new Matrix();
					view.getViewMatrix().invert(invViewMat);
	
					// get x1,y1,x2,y2, faceOffsetX, faceOffsetY
					float[] coord = new float[]{startX, startY, endX, endY, hairRect.left, hairRect.top};
					invViewMat.mapPoints(coord);

					// minus offset to get relative points
					int[] args = new int[4];
					for(int i=0; i<4; i++){
						if(i%2 == 0) args[i] = (int)(coord[i] - coord[4]);
						else args[i] = (int)(coord[i] - coord[5]);
					}
	
					applyWarp(hairBitmap, args);
				}
				catch(Exception ex){ AppUtil.handleException(ex); }

				// Returns true even when the warp threw; the exception has already gone to
				// AppUtil.handleException.
				return true;
			}
			
			@Override
			protected void onPostExecute(Object response)
			{
				finish((Boolean)response);
			}
			
			protected void finish(Boolean result)
			{
				DlgUtil.hideLoading();
				view.invalidate();
			} 			
		}).execute(view.getEditor());	
	}
		
	public void restoreFrom(HairTune src)
	{
		try{
			hairAmount = src.hairAmount;
			hueValue = src.hueValue;
			colorIndex = src.colorIndex;
			colorValue = src.colorValue;
			intensity = src.intensity;
			hairName = src.hairName;
			shortHair = src.shortHair;
			baseRotation = src.baseRotation;
			rotation = src.rotation;

			// Paint and bitmap are taken over from src rather than copied, so afterwards both
			// instances hold the same objects.
			hairPaint = src.hairPaint;
			
			if(hairBitmap!=null) hairBitmap.recycle();
			hairBitmap = src.hairBitmap;
			
			// src keeps its points and rect in image coordinates, as copyTo stored them; they are
			// mapped into view coordinates in place before being copied.
			view.getViewMatrix().mapPoints(src.landmarkPoints);
			for(int i=0; i<landmarkPoints.length; i++) landmarkPoints[i] = src.landmarkPoints[i];

			// The rect object itself is adopted, then mapped to view coordinates.
			hairRect = src.hairRect;
			view.getViewMatrix().mapRect(hairRect);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void loadHair(String name)
	{
		try{
			// The picture is decoded on every call and recycled at the end once drawn into
			// hairBitmap.
			Bitmap hair = ResMgr.getBitmapPath("face_hairs/" + name + ".png", 1);
			int width = hair.getWidth();
			int height = hair.getHeight();

			// Pictures shorter than 650 pixels use the short-hair template and pivot.
			boolean newShortHair = ( height < 650 );
			hairName = name;

			// create rect in image view coordinates
			if(hairBitmap==null || newShortHair!=shortHair)
			{
				float[] coord;
				// Template positions of the landmark points within the hair picture, one set per
				// picture class.
				float[] coord1 = new float[]{167f, 355f, 295f, 361f, 429f, 360f, 292f, 486f}; // image coordinates
				float[] coord2 = new float[]{200f, 250f, 292f, 254f, 387f, 254f, 289f, 344f};  // image coordinates
				if(newShortHair) coord = coord1; else coord = coord2;

				Matrix invViewMat = new Matrix();
				view.getViewMatrix().invert(invViewMat);
				invViewMat.mapPoints(landmarkPoints);
				
				// Scale is the face's spacing between its first and third landmarks over the same
				// spacing in the template; if the face's is half the template's, scale is 0.5 and
				// for short hair left lands 167*0.5 = 83.5 image pixels left of the first
				// landmark.
				float orgSize = AppUtil.spacing(coord[0], coord[1], coord[4], coord[5]);
				float curSize = AppUtil.spacing(landmarkPoints[0], landmarkPoints[1], landmarkPoints[4], landmarkPoints[5]);
				float scale = curSize / orgSize;

				float left = landmarkPoints[0] - coord[0]*scale;
				float right = landmarkPoints[4] + (width-coord[4])*scale;
				float top, bottom;
				// Short hair is placed from the upper and lower of the first and third landmarks
				// using the template's second y; long hair is anchored at the fourth landmark.
				if(newShortHair){
					top = Math.min(landmarkPoints[1], landmarkPoints[5]) - coord[3]*scale;
					bottom = Math.max(landmarkPoints[1], landmarkPoints[5]) + (height-coord[3])*scale;
				}
				else{
					top = landmarkPoints[7] - coord[7]*scale;
					bottom = landmarkPoints[7] + (height-coord[7])*scale;
				}

				hairRect.set(left, top, right, bottom);
				int bmpWidth = (int)hairRect.width();
				int bmpHeight = (int)hairRect.height();
	
				if(hairBitmap!=null) hairBitmap.recycle();
				hairBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
				shortHair = newShortHair;

				// convert to view coordinates
				view.getViewMatrix().mapRect(hairRect);
				view.getViewMatrix().mapPoints(landmarkPoints);
			}
	
			Canvas canvas = new Canvas(hairBitmap);
			// Clearing matters when the bitmap is reused, else the previous hair would show under
			// the new one.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Rect src = new Rect(0, 0, width, height);
			destRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			
			float pivotX = destRect.width()/2;
			float pivotY = destRect.height()/2;
			// Long hair turns about a point a sixth of the height above the centre.
			if(!newShortHair) pivotY -= destRect.height()/6;

			canvas.save();
			canvas.rotate(rotation, pivotX, pivotY);
		    canvas.drawBitmap(hair, src, destRect, bitmapPaint);
		    canvas.restore();

		    hair.recycle();
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void setIntensity(int _intensity)
	{
		intensity = _intensity; 
		updateColorFilter();
	}

	public void beginDrag(float x, float y)
	{
		try{
			touchStart.set(x, y);				   			
			dragging = false;
			dragX = dragY = 0;
			// A press within offsetDp of the fifth landmark, the handle, drags and rotates the hair.
			if(AppUtil.spacing(x, y, landmarkPoints[8], landmarkPoints[9]) < offsetDp) dragging = true;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	public void applyParamsLater(final int amount, final String name, final int _intensity, final int color)
	{
		// Posting defers the update until the view's queue runs it, which then applies color,
		// intensity and the named hair.
		view.post(()->applyParams(color, amount, _intensity, name));
	}
	
	public Point getModeValues(int currMode)
	{
		Point pt = new Point();
		// Also records the mode, which routes later slider and option events; modes other than 1
		// or 2 return (0, 0).
		mode = currMode;
		if(mode == 1)
		{
			pt.x = intensity;
			pt.y = hairAmount;
		}
		else if(mode == 2)
		{
			pt.x = hueValue;
			pt.y = colorIndex;
		}
		return pt;
	}

	public void endDrag()
	{
		try{    		
			// A finished drag shifts the rect and all five landmarks, the handle included, by the
			// final offset, so the next press tests against the moved handle.
			if(dragging)
			{
				hairRect.offset(dragX, dragY);
				
				int count = landmarkPoints.length/2;
				for(int i=0; i<count; i++) {
					landmarkPoints[i*2] += dragX;
					landmarkPoints[i*2+1] += dragY;
				}
			}

			dragging = false;
			dragX = dragY = 0;
			// Rotation is committed whether or not a drag happened.
			baseRotation += deltaRotation;
			deltaRotation = 0;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }				
	}
	
	public void updateColorFilter()
	{
		try{
			ColorMatrix colorMatrix = new ColorMatrix();
			
			// contrast
			if(intensity != 50)
			{
				ColorMatrix cm = new ColorMatrix();
				float contrast = 1f + (float)(intensity-50) / 50 * 30 / 100;
				float translate = (-.5f * contrast + .5f) * 255f;
				float[] array = new float[] {
					contrast, 0, 0, 0, translate,
					0, contrast, 0, 0, translate,
					0, 0, contrast, 0, translate,
					0, 0, 0, 1, 0
				};
				cm.set(array);				
				colorMatrix.postConcat(cm);
			}
			
			// color
			if(colorValue != Color.TRANSPARENT)
			{
				ColorMatrix cm = new ColorMatrix();
				int pureRed = (colorValue & 0x00ff0000)/0xffff;
				int pureGreen = (colorValue & 0x0000ff00)/0x100;
				int pureBlue = (colorValue & 0x000000ff);
		
				// a custom hue color gets a weaker tint
				float divisor = colorIndex<0 ? 3f : 2f;
				
				float toRed = pureRed / divisor;
				float toGreen = pureGreen / divisor;
				float toBlue = pureBlue / divisor;
				float whiteValue = 0;
				
		        float[] newArray = new float[] {
			        1f, 0, 0, 0, toRed,
		        	0, 1f, 0, 0, toGreen,
		        	0, 0, 1f, 0, toBlue,
			        0, 0, 0, 1f, whiteValue
		        };
		        
		        cm.set(newArray);
		        colorMatrix.postConcat(cm);        			
			}
	
			// A fresh filter is set even when both steps are skipped, leaving colors unchanged.
			hairPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void copyTo(HairTune dst)
	{
		try{
			dst.hairAmount = hairAmount;
			dst.hueValue = hueValue;
			dst.colorIndex = colorIndex;
			dst.colorValue = colorValue;
			dst.intensity = intensity;
			dst.hairName = hairName;
			dst.shortHair = shortHair;
			dst.baseRotation = baseRotation;
			dst.rotation = rotation;
			// Paint and bitmap are duplicated so the destination owns independent copies.
			dst.hairPaint = new Paint(hairPaint);
			
			if(hairBitmap!=null) dst.hairBitmap = hairBitmap.copy(hairBitmap.getConfig(), true);
			else dst.hairBitmap = null;
			
			dst.landmarkPoints = new float[landmarkPoints.length];
			for(int i=0; i<landmarkPoints.length; i++) dst.landmarkPoints[i] = landmarkPoints[i];
			
			// Points and rect are stored in image coordinates so restoreFrom can place them under
			// whatever view matrix holds then.
			Matrix invViewMat = new Matrix();
			view.getViewMatrix().invert(invViewMat);
			
			invViewMat.mapPoints(dst.landmarkPoints);
			dst.hairRect = new RectF(hairRect);
			invViewMat.mapRect(dst.hairRect);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }		
	}

	public void setHue(int value)  // 0~100
	{
		try{	
			// Value 0..100 maps to a hue of 0..360 degrees at full saturation and brightness; 50
			// gives 180, pure cyan.
			float hue = (float)value / 100 * 360;
			float[] hsv = new float[]{hue, 1, 1};
			int color = Color.HSVToColor(hsv);
			
			hueValue = value;
			colorValue = color;
			// Marks a custom color so updateColorFilter uses the weaker divisor.
			colorIndex = -1;
			updateColorFilter();
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void clearHair()
	{
		try{
			// With no bitmap drawHair and drawHairRaw draw nothing, and sliders are ignored.
			hairAmount = 0;
			if(hairBitmap!=null) hairBitmap.recycle();
			hairBitmap = null;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	
	public void moveDelta(float x, float y)
	{
		// Offset from the press point, not from the last move, so drawHair can add it to the
		// unchanged hairRect.
		dragX = x - touchStart.x;
		dragY = y - touchStart.y;
	}
	
	public void updateRotation(MotionEvent event)
	{
		try{
			// The first finger's move is kept as a drag offset too, so rotating also moves the
			// hair.
			dragX = event.getX(0) - touchStart.x;
			dragY = event.getY(0) - touchStart.y;
			
			float newAngle = AppUtil.calcDegree(event);
			// Angle from the two-finger event, relative to the angle taken at ACTION_POINTER_DOWN.
			deltaRotation = newAngle - startAngle;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	public void drawHair(Canvas canvas)
	{
		if(hairBitmap == null) return;
		try{
			displayRect.set(hairRect);
			// The live drag offset is only shown here; hairRect itself changes in endDrag.
			if(dragging) displayRect.offset(dragX, dragY);

			float centerX = displayRect.left + displayRect.width()/2;
			float centerY = displayRect.top + displayRect.height()/2;
			
			canvas.save();
			// Rotation turns about the displayed rect's centre.
			canvas.rotate(baseRotation + deltaRotation, centerX, centerY);
			
			destRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			canvas.drawBitmap(hairBitmap, destRect, displayRect, hairPaint);

			canvas.restore();

			// Outline and grid are drawn after restore, so they stay axis-aligned while the hair
			// rotates.
			if(editing) {
				canvas.drawRect(displayRect, dashedPaint);
				drawGrid(canvas, displayRect, dashedPaint);
			}
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}
	

	public void drawHairRaw(Canvas canvas)
	{
		try{
			if(hairBitmap == null) return;

			// Draws on a canvas in image coordinates, so the rect is taken out of view coordinates
			// first; any drag or rotation still in progress is left out.
			RectF imgRect = new RectF(hairRect);
			Matrix matrix = new Matrix();
			view.getViewMatrix().invert(matrix);
			matrix.mapRect(imgRect);
			
			destRect.set(0, 0, hairBitmap.getWidth(), hairBitmap.getHeight());
			canvas.save();
			// Same rotation about the rect centre as drawHair shows on screen.
			canvas.rotate(baseRotation, imgRect.centerX(), imgRect.centerY());
			canvas.drawBitmap(hairBitmap, destRect, imgRect, hairPaint);			
			canvas.restore();
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	public Bitmap getHairBitmap() { return hairBitmap; }
	
    public void onTouch(MotionEvent event)
    {
    	// Touches are ignored outside editing, and then no view update happens either.
    	if(!editing) return;
    	try{
	    	int action = event.getAction();
	    	switch(action & MotionEvent.ACTION_MASK)
	    	{
		    	case MotionEvent.ACTION_DOWN:
		    		touchState = 1;
					beginDrag(event.getX(), event.getY());
		    		break;
	
		    	case MotionEvent.ACTION_UP:
		    		if(touchState==1 && !dragging) // warp brush without dragging
		    		{
						// A stroke shorter than 5 dp counts as a tap and does nothing.
						float threshold = AppUtil.dp2Px(5);
						float dist = AppUtil.spacing(touchStart.x, touchStart.y, event.getX(), event.getY());
						
						if(dist >= threshold)
						{
							PointF startPt = new PointF(touchStart.x, touchStart.y);
							PointF endPt = new PointF(event.getX(), event.getY());
							
							if(baseRotation != 0)
							{
								// fix wrong touch point if rotated
								float cx = hairRect.left + hairRect.width()/2;
								float cy = hairRect.top + hairRect.height()/2;
		
								AppUtil.rotatePoint(startPt, cx, cy, -baseRotation);
								AppUtil.rotatePoint(endPt, cx, cy, -baseRotation);
							}
	
							// Both ends, in the rect's unrotated frame, must lie inside hairRect
							// or the warp is skipped.
							if(hairRect.contains(startPt.x, startPt.y) && hairRect.contains(endPt.x, endPt.y)){
								warpHairAsync(startPt.x, startPt.y, endPt.x, endPt.y);
							}
						}
		    		}
		    		// Release always commits any drag and rotation and resets touchState.
		    		endDrag();
		    		touchState = 0;				
		    		break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
		    		touchState = 2;  // rotate
		    		// A second finger switches to rotation and records the starting angle; it
		    		// takes effect only if the first press hit the handle, since ACTION_MOVE acts
		    		// only while dragging.
		    		startAngle = AppUtil.calcDegree(event);
		    		break;

		    	case MotionEvent.ACTION_MOVE:
		    		if(dragging)
		    		{
		    			if(touchState==1) moveDelta(event.getX(), event.getY());
		    			else if(touchState==2) updateRotation(event);
		    		}
		    		break;
		    }
    	}
    	catch(Exception ex){ AppUtil.handleException(ex); }
		// Runs after every handled event, even when one threw.
		view.updateView();
    }	
	
	//=============================================================
	// paints
	//=============================================================
	
	public void initPaints()
	{
		touchState = 0;

		float outlineWidth = AppUtil.dp2Px(1.5f);
		
		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStrokeWidth(outlineWidth);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);

		dashedPaint = new Paint();
		dashedPaint.setAntiAlias(true);
		dashedPaint.setStrokeWidth(outlineWidth);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setColor(Color.LTGRAY);
		float interval = AppUtil.dp2Px(6);
		// Dashes of 6 dp followed by gaps of 3 dp.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{interval, interval/2}, 0));
	
		// Used only to render the picture into hairBitmap; hairPaint carries the color filter for
		// display.
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);
	
		hairPaint = new Paint();
		hairPaint.setAntiAlias(true);
		hairPaint.setDither(true);
		hairPaint.setFilterBitmap(true);
	}

	public boolean isTouchOnHair()
	{
		if(!editing) return false;
		// True when the press hit the handle or lies inside the unrotated hairRect; touchStart is
		// the last ACTION_DOWN position.
		return dragging || hairRect.contains(touchStart.x, touchStart.y);
	}

	public boolean applyWarp(Bitmap bitmap, int[] args)
	{
		try{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Pixels are copied out as ARGB ints, edited in place by NativeFunc.procWarpHair with
			// the start and end points in args, and written back, so args hold positions in bitmap
			// pixels.
			int[] pixels = new int[width*height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			NativeFunc.procWarpHair(pixels, width, height, args);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return true;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
		// False only when an exception was raised.
		return false;
	}

	public void onOptionChanged(MakeupStudio.ToolEvent e)
	{
		// In mode 1 index 0 removes the hair and any other index loads the named hair; in mode 2
		// the index picks a palette color, warning when no hair is on.
		if(mode == 1)
		{
			if(e.index == 0){  // none
				if(hairBitmap!=null) hairBitmap.recycle();
				hairBitmap = null;
				hairAmount = 0;
			}
			else
			{
				hairAmount = e.index;
				loadHair(e.name);
			}
		}
		else if(mode == 2)
		{
			colorIndex = e.index;
			colorValue = Helpers.hairColors[colorIndex];
			updateColorFilter();
			
			if(hairAmount<=0)
				view.showMessage(MessageIds.noHair);
		}
		
		view.invalidate();
	}

	public void flipHorizontal(int action)
	{
		// Only action 0 flips; any action still triggers a redraw.
		if(action == 0){
			if(hairBitmap == null) view.showMessage(MessageIds.noHair);
			else BitmapHelper.flipH(hairBitmap);
		}
		view.invalidate();
	}

	public void onToggle(boolean enabled) {}

	public void updateLandmarks(int faceId, float[] curLandmarks, boolean flag)
	{
		// A true flag leaves the landmarks untouched.
		if(flag) return;
		try
		{
			// Four x,y pairs are picked from the face's block in curLandmarks, starting at the
			// offset for faceId.
			int offset = AppHelper.getLandmarkOffset(faceId);
			
			landmarkPoints[0] = curLandmarks[offset];
			landmarkPoints[1] = curLandmarks[offset + 1];
			landmarkPoints[2] = curLandmarks[offset + 54];
			landmarkPoints[3] = curLandmarks[offset + 55];
			landmarkPoints[4] = curLandmarks[offset + 32];
			landmarkPoints[5] = curLandmarks[offset + 33];
			landmarkPoints[6] = curLandmarks[offset + 124];
			landmarkPoints[7] = curLandmarks[offset + 125];
			
			// The handle sits above the second point by the distance between the second and fourth
			// points, with its x taken on the line through those two points.
			float length = AppUtil.spacing(landmarkPoints[2], landmarkPoints[3], landmarkPoints[6], landmarkPoints[7]);
			float topY = landmarkPoints[3] - length;
			float topX = AppUtil.getXPos(topY, landmarkPoints[2], landmarkPoints[3], landmarkPoints[6], landmarkPoints[7]);
	
			landmarkPoints[8] = topX;
			landmarkPoints[9] = topY;
	
			// Tilt from the first and third points, applied later when loadHair draws.
			rotation = AppUtil.calcDegree(landmarkPoints[0], landmarkPoints[1], landmarkPoints[4], landmarkPoints[5]);
			
			// Picked points are in image coordinates; all five move into view coordinates
			// together.
			view.getViewMatrix().mapPoints(landmarkPoints);
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	public boolean setActive(boolean active)
	{
		try{
			// Activation is refused with a message when no hair is chosen; the return value is the
			// state actually set.
			if(active && hairAmount<=0){
				view.showMessage(MessageIds.noHair);
				active = false;
			}
	
			if(active && hairAmount>0 && !helpShown){
				// The first activation after each start shows a hint one eighth into the rect's
				// width, at mid-height.
				float x = hairRect.left + hairRect.width()/8;
				float y = hairRect.top + hairRect.height()/2;
				view.showHint(x, y, GuideIds.hairTouch);
				helpShown = true;
			}
		}
		catch(Exception ex){ AppUtil.handleException(ex); }

		editing = active;
		view.invalidate();
		return active;
	}

	public void revert(boolean cancel) {
		try{   			
			// Cancel keeps the current edits and frees the snapshot's bitmap; otherwise the
			// snapshot taken in start is restored.
			if(cancel){
				if(backup.hairBitmap != null) backup.hairBitmap.recycle();
				backup.hairBitmap = null;
			}
			else restoreFrom(backup);
			editing = false;
			mode = -1;
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	public void showHelp()
	{
		String helpTitle = view.getResString(MessageIds.helpTitle);
		String helpContent = view.getResString(MessageIds.helpContent);
		view.showHelpDialog(helpTitle, helpContent, null, GuideIds.hairHelp);
	}

	public void onSliderChanged(int id, int prog, int value)
	{
		// Sliders do nothing with no hair; in mode 1 the value is intensity, in mode 2 a 0..100
		// hue.
		if(hairAmount<=0) return;

		if(mode == 1) setIntensity(value);
		else if(mode == 2) setHue(value);
	}

	public void onSliderTouch(int id, int prog, int value)
	{
		if(hairAmount<=0)
			view.showMessage(MessageIds.noHair);
	}

	public void start() {
		try{
			helpShown = false;
			editing = false;
			touchState = 0;
			mode = 1;

			// The help dialog opens only while the stored flag is 0, and the flag is then set so
			// it shows once.
			if(PrefSave.getInt("Show_Help_Hair", 0)==0) {
				String helpTitle = view.getResString(MessageIds.helpTitle);
				String helpContent = view.getResString(MessageIds.helpContent);
				view.showHelpDialog(helpTitle, helpContent, null, GuideIds.hairHelp);
				PrefSave.setInt("Show_Help_Hair", 1);
			}
	
			// The backup is created once and refilled on each start; it has no view of its own,
			// and copying uses this instance's view.
			if(backup == null){
				backup = new HairTune(null);
			}
			copyTo(backup);
			updateColorFilter();
		}
		catch(Exception ex){ AppUtil.handleException(ex); }
	}

	//=====================================================================

	private static final String TAG = "HairTune";
}
