package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Decodes, turns and saves bitmaps. Decoded bitmaps are mutable ARGB_8888; a max size of 0,0 keeps
 * the full size.
 */
public class BitmapHelper {
	private static Context appContext;

	public	static	void		init(Activity activity) {
		appContext = activity.getApplicationContext();
	}

	private	static	BitmapFactory.Options	getOptions(int sample) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Math.max(1, sample);
		opts.inMutable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return opts;
	}

	// Largest power of two that keeps the decoded size at least maxW x maxH.
	private	static	int			getSample(BitmapFactory.Options bounds, int maxW, int maxH) {
		int sample = 1;
		if (maxW <= 0 || maxH <= 0) return sample;
		while (bounds.outWidth / (sample * 2) >= maxW && bounds.outHeight / (sample * 2) >= maxH) sample *= 2;
		return sample;
	}

	// Scales down to fit within maxW x maxH, keeping the aspect ratio.
	private	static	Bitmap		fitSize(Bitmap bitmap, int maxW, int maxH) {
		if (bitmap == null || maxW <= 0 || maxH <= 0) return bitmap;
		float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
		if (scale >= 1.0f) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	public	static	Bitmap		decodeBitmapFromFile(String path, int sample) {
		return BitmapFactory.decodeFile(path, getOptions(sample));
	}

	public	static	Bitmap		decodeBitmapFromFile(String path, int maxW, int maxH) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return fitSize(BitmapFactory.decodeFile(path, getOptions(getSample(bounds, maxW, maxH))), maxW, maxH);
	}

	public	static	Bitmap		decodeBitmapFromURI(Uri uri, int maxW, int maxH) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = appContext.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			in = appContext.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, getOptions(getSample(bounds, maxW, maxH)));
			in.close();
			return fitSize(bitmap, maxW, maxH);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return null;
	}

	public	static	Bitmap		decodeBitmapFromData(byte[] data, int maxW, int maxH) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		return fitSize(BitmapFactory.decodeByteArray(data, 0, data.length, getOptions(getSample(bounds, maxW, maxH))), maxW, maxH);
	}

	/** Turns the bitmap upright by the EXIF orientation of path, or of uri when path is null. */
	public	static	Bitmap		modifyImageExif(Bitmap bitmap, Uri uri, String path) {
		try {
			ExifInterface exif;
			if (path != null) {
				exif = new ExifInterface(path);
			} else {
				InputStream in = appContext.getContentResolver().openInputStream(uri);
				exif = new ExifInterface(in);
				in.close();
			}
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return getRotate(bitmap, 90);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return getRotate(bitmap, 180);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return getRotate(bitmap, 270);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public	static	Bitmap		getRotate(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Mirrors left to right in place. */
	public	static	void		flipH(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int i = 0, j = w - 1; i < j; i++, j--) {
				int t = row[i]; row[i] = row[j]; row[j] = t;
			}
			bitmap.setPixels(row, 0, w, 0, y, w, 1);
		}
	}

	/** Mirrors top to bottom in place. */
	public	static	void		flipV(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int[] top = new int[w], bottom = new int[w];
		for (int i = 0, j = bitmap.getHeight() - 1; i < j; i++, j--) {
			bitmap.getPixels(top, 0, w, 0, i, w, 1);
			bitmap.getPixels(bottom, 0, w, 0, j, w, 1);
			bitmap.setPixels(bottom, 0, w, 0, i, w, 1);
			bitmap.setPixels(top, 0, w, 0, j, w, 1);
		}
	}

	/** A copy mirrored left to right (mode 1, the only one callers pass). */
	public	static	Bitmap		getFlipBitmap(Bitmap bitmap, int mode) {
		Bitmap flipped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		flipH(flipped);
		return flipped;
	}

	public	static	Bitmap		getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public	static	boolean		saveBitmapJPG(Bitmap bitmap, String path) {
		return saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
	}

	public	static	boolean		saveBitmapPNG(Bitmap bitmap, String path) {
		return saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	private	static	boolean		saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			boolean saved = bitmap.compress(format, 100, out);
			out.close();
			return saved;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return false;
	}

	/** A width x height icon of src around (cx,cy), in a rounded rect with the given corner radius. */
	public	static	Bitmap		getRoundIcon(Bitmap src, int cx, int cy, int radius, int width, int height, int border, float stroke, int color, float corner) {
		return getIcon(src, cx, cy, radius, width, height, border, stroke, color, corner);
	}

	/** A size x size icon of src around (cx,cy), in an oval. */
	public	static	Bitmap		getOvalIcon(Bitmap src, int cx, int cy, int radius, int size, int border, float stroke, int color) {
		return getIcon(src, cx, cy, radius, size, size, border, stroke, color, -1);
	}

	// The crop is radius wide on each side of cx and keeps the icon's aspect ratio. A negative
	// corner clips an oval; stroke > 0 draws a ring in color.
	private	static	Bitmap		getIcon(Bitmap src, int cx, int cy, int radius, int width, int height, int border, float stroke, int color, float corner) {
		Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		RectF dst = new RectF(border, border, width - border, height - border);
		Path clip = new Path();
		if (corner < 0) clip.addOval(dst, Path.Direction.CW);
		else clip.addRoundRect(dst, corner, corner, Path.Direction.CW);
		int ry = radius * height / width;
		canvas.save();
		canvas.clipPath(clip);
		canvas.drawBitmap(src, new Rect(cx - radius, cy - ry, cx + radius, cy + ry), dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.restore();
		if (stroke > 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			paint.setColor(color);
			canvas.drawPath(clip, paint);
		}
		return icon;
	}
}
