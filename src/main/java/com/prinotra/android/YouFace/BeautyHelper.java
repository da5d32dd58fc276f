/*
 * Static helpers that copy bitmap pixels into and out of the NativeFunc layer one row at a time,
 * pass it tone curves parsed from JSON resources, draw a round magnifier at a touch point, test
 * colors for skin tone and hold fixed palettes. nativeInitPhoto sizes the native photo and loads
 * it as photo type 0, while nativeSetPhoto and nativeGetPhoto copy whole bitmaps under a given
 * photo type. Most methods report exceptions through AppUtil.handleException instead of throwing.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.ResMgr;

import org.json.JSONObject;

public class BeautyHelper {
	public static BeautyHelper instance = null;
	
	public static BeautyHelper Instance() {
		if (instance==null) 
			instance = new BeautyHelper();
		return instance;
	}
	
	
	/**
	 * Packs the master, red, green and blue curve points from the JSON at jsonPath into one float
	 * array for NativeFunc.procCurveFilter, and returns false if reading, parsing or the native
	 * call throws.
	 */
	public static boolean nativeCurveFilter(String jsonPath, int filterMode) {
		try {
			byte[] bytes = ResMgr.getDataPath(jsonPath);
			String str = new String(bytes);
			JSONObject jobj = new JSONObject(str);
			jobj.optString("name");
			String valArr = jobj.optString("value");
			String redArr = jobj.optString("red");
			String greenArr = jobj.optString("green");
			String blueArr = jobj.optString("blue");
			
			// Each curve is read in groups of four space-separated tokens, and only the first two
			// of each group are kept.
			String[] values = valArr.split(" ");
			String[] reds = redArr.split(" ");
			String[] greens = greenArr.split(" ");
			String[] blues = blueArr.split(" ");

			// 4 values per point if the master curve has a positive entry and no negative one, else 3
			int itemSize = 3;
			boolean hasPositive = false;
			boolean hasNegative = false;
			// Only the first token of each group is tested, so a master curve whose groups all
			// start at zero also leaves itemSize at 3.
			for (int k=0; k<values.length-1; k+=4) {
				float val = Float.parseFloat(values[k]);
				if (val>0) {
					hasPositive = true;
				} else if (val<0) {
					hasNegative = true;
					break;
				}
			}
			if (hasPositive && !hasNegative) {
				itemSize = 4;
			}

			// Capacity follows the red token count: eight red tokens with itemSize 4 give (8/2 +
			// 1) * 4 = 20 floats.
			float[] pFltArr = new float[(reds.length/2 + 1)*itemSize];
			int i = 0, j;
			if (itemSize==4) {
				// Master pairs come first, then red, green and blue pairs; the bound length-1
				// keeps j+1 in range when a trailing group is short.
				for (j=0; j<values.length-1; j+=4) {
					pFltArr[i++] = Float.parseFloat(values[j]);
					pFltArr[i++] = Float.parseFloat(values[j+1]);
				}
			}
			for (j=0; j<reds.length-1; j+=4) {
				pFltArr[i++] = Float.parseFloat(reds[j]);
				pFltArr[i++] = Float.parseFloat(reds[j+1]);
			}
			for (j=0; j<greens.length-1; j+=4) {
				pFltArr[i++] = Float.parseFloat(greens[j]);
				pFltArr[i++] = Float.parseFloat(greens[j+1]);
			}
			for (j=0; j<blues.length-1; j+=4) {
				pFltArr[i++] = Float.parseFloat(blues[j]);
				pFltArr[i++] = Float.parseFloat(blues[j+1]);
			}
			
			// With two groups per curve, itemSize 4 packs 16 floats and itemSize 3 packs 12, so
			// numPts is 4 either way.
			int numPts = i/itemSize;
			
			NativeFunc.procCurveFilter(pFltArr, numPts, itemSize, filterMode);
				
			return true;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return false;
	}
	
	public static void nativeInitPhoto(Bitmap bmp) {
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			
			NativeFunc.initPhoto(w, h);
			
			// One reused row buffer keeps memory at w ints.
			int[] pixArr = new int[w];
			for (int i = 0; i < h; i++) {
				bmp.getPixels(pixArr, 0, w, 0, i, w, 1);
				NativeFunc.setRowPixels(0, i, pixArr);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * bmp sets the row count and width, and it must be mutable: Bitmap.setPixels throws on an
	 * immutable bitmap, and that failure is only reported.
	 */
	public static void nativeGetPhoto(Bitmap bmp, int photoType) {
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			
			int[] pixArr = new int[w];
			for (int i = 0; i < h; i++) {
				NativeFunc.getRowPixels(photoType, i, pixArr);
				bmp.setPixels(pixArr, 0, w, 0, i, w, 1);
			}

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	public static void nativeSetPhoto(Bitmap bmp, int photoType) {
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			
			int[] pixArr = new int[w];
			for (int i = 0; i < h; i++) {
				bmp.getPixels(pixArr, 0, w, 0, i, w, 1);
				NativeFunc.setRowPixels(photoType, i, pixArr);
			}

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	
	public static final float thinSize = AppUtil.dp2Px(3);
	public static final float largeSize = AppUtil.dp2Px(12);
	public static final float mediumSize = AppUtil.dp2Px(7);
	public static int viewPtsSize = AppUtil.dp2Px(100);
	private static Bitmap viewPtsCache = null;
	/**
	 * Recycles and replaces the cache only when the size changes, so all callers share one bitmap
	 * that holds whatever was drawn last.
	 */
	public static Bitmap getViewPtsBitmap(int w, int h) {
		if (viewPtsCache==null) {
			viewPtsCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} else {
			if (viewPtsCache.getWidth()!=w || viewPtsCache.getHeight()!=h) {
				viewPtsCache.recycle();
				viewPtsCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		}
		return viewPtsCache;
	}
	// Draws a round zoomed view of the source bitmap around the point (x, y)
	public static void drawViewPts(Canvas canvas, float x, float y, Bitmap bitmap, Matrix matrix) {
		try {
			Paint lpnt = new Paint();
			lpnt.setAntiAlias(true);
			lpnt.setDither(true);
			lpnt.setFilterBitmap(true);
			
			int fragWidth = viewPtsSize;
			float offset = fragWidth;
			Bitmap vb = BeautyHelper.getViewPtsBitmap(fragWidth, fragWidth);
			Canvas vcanvas = new Canvas(vb);
			// Clearing removes the previous loupe; the filled oval, opaque in the default black
			// paint, is the mask that SRC_IN later keeps the photo inside.
			vb.eraseColor(0);
			RectF rectF = new RectF(0, 0, vb.getWidth(), vb.getHeight());
			lpnt.setStyle(Paint.Style.FILL);
			vcanvas.drawOval(rectF, lpnt);
			
			Matrix imat = new Matrix();
			matrix.invert(imat);
			float x_src = x, y_src = y;
			float[] pts = { x_src, y_src };
			imat.mapPoints(pts);
			x_src = pts[0];
			y_src = pts[1];
			// With viewPtsSize 100 px and a matrix scaling by 2, the radius is 50 view px or 25
			// source px, so a 50 px source square fills the 100 px loupe.
			float radius = imat.mapRadius(fragWidth/2.0f);
			int l = Math.round(x_src - radius);
			int t = Math.round(y_src - radius);
			int r = Math.round(x_src + radius);
			int b = Math.round(y_src + radius);
			Rect viewRect = new Rect(l, t, r, b);
			lpnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			vcanvas.drawBitmap(bitmap, viewRect, rectF, lpnt);
			
			lpnt.setXfermode(null);
			lpnt.setColor(Color.WHITE);
			lpnt.setStyle(Paint.Style.STROKE);
			lpnt.setStrokeWidth(4);
			// Insetting by half the 4 px stroke keeps the white ring inside the bitmap, and the
			// small circle marks the point itself.
			rectF.inset(2, 2);
			vcanvas.drawOval(rectF, lpnt);
			vcanvas.drawCircle(fragWidth/2.0f, fragWidth/2.0f, 2, lpnt);
			
			// Because the offset is the full loupe width, the loupe's bottom-right corner lands on
			// (x, y), which places the loupe above and to the left of the point.
			canvas.drawBitmap(vb, x-offset, y-offset, null);
			
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	
	public static final int[] lipColors = new int[] {
		Color.rgb(252, 25, 25),
		Color.rgb(230, 0, 43),
		Color.rgb(225, 27, 88),
		Color.rgb(227, 28, 120),
		Color.rgb(212, 66, 89),
		
		Color.rgb(239, 165, 178),
		Color.rgb(172, 82, 118),
		Color.rgb(191, 50, 100),
		Color.rgb(221, 54, 97),
		Color.rgb(255, 81, 81),
		
		Color.rgb(255, 53, 154),
		Color.rgb(121, 21, 85),
		Color.rgb(142, 18, 86),
		Color.rgb(176, 10, 116),
		Color.rgb(103, 35, 34),
		
		Color.rgb(175, 0, 12),
		Color.rgb(148, 0, 2),
		Color.rgb(171, 69, 83),
		Color.rgb(227, 33, 83),
		Color.rgb(227, 93, 106),
		
		Color.rgb(201, 130, 118),
		Color.rgb(210, 153, 133),
		Color.rgb(219, 172, 152),
		Color.rgb(238, 193, 173),
	};
	
	
	public static final int[] hairColors = new int[] {
		Color.rgb(0, 0, 0),
		Color.rgb(28, 13, 2),
		Color.rgb(72, 33, 74),
		Color.rgb(79, 15, 22),
		Color.rgb(66, 37, 19),
		
		Color.rgb(99, 47, 23),
		Color.rgb(166, 28, 60),
	};
	
	
	public static final int[] browColors = new int[] {
		Color.rgb(0, 0, 0),
		Color.rgb(0, 2, 30),
		Color.rgb(10, 5, 50),
		Color.rgb(44, 34, 43),
		Color.rgb(59, 48, 36),
		
		Color.rgb(83, 61, 50),
		Color.rgb(106, 78, 66),
		Color.rgb(165, 107, 70),
		Color.rgb(181, 82, 57),
		Color.rgb(141, 74, 67),
		
		Color.rgb(147, 100, 69),
		Color.rgb(184, 151, 120),
		Color.rgb(183, 166, 158),
	};
	
	
	/**
	 * Uses the BT.601 Cb and Cr coefficients and ignores alpha: rgb(255, 223, 196) gives cb about
	 * 111.4 and cr about 144.0, both inside their ranges, so it returns true.
	 */
	public static boolean isSkinColor(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		
		double cb = -0.148 * r - 0.291 * g + 0.439 * b + 128;
		double cr = 0.439 * r - 0.368 * g - 0.071 * b + 128;
		
		return (cb > 77 && cb < 127 && cr > 133 && cr < 173);
	}
	
	public static final int[] skinColors = new int[] {
		Color.rgb(255, 223, 196),
    	Color.rgb(240, 213, 190),
    	Color.rgb(238, 206, 179),
    	Color.rgb(225, 184, 153),
    	Color.rgb(229, 194, 152),
    	
    	Color.rgb(255, 220, 178),
    	Color.rgb(229, 184, 143),
    	Color.rgb(229, 160, 115),
    	Color.rgb(231, 158, 109),
    	Color.rgb(219, 144, 101),
    	
    	Color.rgb(206, 150, 124),
    	Color.rgb(198, 120, 86),
    	Color.rgb(186, 108, 73),
    	Color.rgb(165, 114, 87),
    	Color.rgb(240, 200, 201),
    	
    	Color.rgb(221, 168, 160),
    	Color.rgb(203, 132, 66),
    	Color.rgb(189, 114, 60),
    	Color.rgb(112, 65, 57),
    	Color.rgb(163, 134, 106),
	};
}
