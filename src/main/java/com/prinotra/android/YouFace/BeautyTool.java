/*
 * Drives the face-beauty tools of a MakeupView and runs their edits through NativeFunc and
 * NativeHelper. prepareMode sets the integer toolMode, which then decides how slider values
 * (applyTune, setValue) and touch gestures (onTouchEvent to startStroke, moveStroke and endStroke)
 * are handled. Most apply methods run their native calls in a BackgroundTask while holding the
 * view's object lock. Each one ends by calling nativeGetPhoto on the view's photoBitmap, and the
 * task's onFinished refreshes the view. setFaceData must run before prepareMode opens modes 5, 6
 * or 7, because those read faceRect, and before face-dependent edits, because those read faceRgn
 * and the landmarks.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import tasks.BackgroundTask;

public class BeautyTool {
	/**
	 * Supplies the lock, photoBitmap, editor, view matrix and dialogs that every tool here uses.
	 */
	private MakeupView view;

	/**
	 * Face bounds in image coordinates, taken from the landmarks of faceRgn; prepareMode maps them
	 * through the view matrix to place hints.
	 */
	private Rect faceRect;
	/**
	 * Solid white ring drawn at the heal source point.
	 */
	private Paint outlinePaint;

	// Face tuning mode:
	// NONE 0, RETOUCH 1, WBALANCE 2
	// TUNE 4, SLIMFACE 5, HEAL 6, BLEMISH 7, STRENGTH 8
	private int toolMode = 0;
	/**
	 * -1 means no face is selected. computeScaleAt acts only when 0 <= faceRgn < faceCount, and
	 * applyFaceReshape passes this value on as it is.
	 */
	private int faceRgn = -1;
	private int faceCount = 0;
	/**
	 * Flat array covering all faces; FaceUtil.getLandmarkOffset(i) gives the index where face i
	 * starts.
	 */
	private float[] landmarks = null;

	// filter strength
	private int level;
	/**
	 * Strength restored when mode 8 is opened and after a beauty filter is applied.
	 */
	private int defaultStrength = 70;
	/**
	 * Set when retouch is opened from row 1. It arms a single AI smoothing pass, and smoothApplied
	 * records whether that pass succeeded.
	 */
	private boolean smoothEnabled = false;
	private boolean smoothApplied = false;

	// Variables for brush and heal strokes
	private Path strokePath;
	/**
	 * Slider values from 0 to 100 scale linearly to these pixel maxima, and both sizes start at
	 * half.
	 */
	private static final float healRadiusMax = AppUtil.dp2Px(60);
	private static final float blemishWidthMax = AppUtil.dp2Px(40);
	private float healRadius = healRadiusMax / 2;
	private float blemishWidth = blemishWidthMax / 2;
	/**
	 * White outline dashed 10 px on and 5 px off, used for the heal target circle and its
	 * connecting line.
	 */
	private Paint dashedPaint;

	/**
	 * Stroke used to preview the blemish path; applyInpaint copies it to rasterize the mask.
	 */
	private Paint brushPaint;
	private boolean active = false;

	/**
	 * Both points are in view coordinates. For heal and slim, startPoint stays at the touch-down
	 * point. For blemish it moves forward as path segments are added.
	 */
	private PointF currentPoint = new PointF();
	private PointF startPoint = new PointF();
	/**
	 * 1 during a single-finger gesture, 2 once a second finger lands, 0 after lifting. endStroke
	 * acts only at 1, so a gesture that turned multi-touch applies nothing.
	 */
	private int pointerCount = 0;

	public BeautyTool(MakeupView view) {
		this.view = view;
		strokePath = new Path();
		level = 50;
		initPaints();
	}

	/**
	 * Returns, in image coordinates, the mean of two distances between landmark pairs of the face
	 * whose rect contains the point (face 0 when none does), rounded. For example d1 = 40 and d2 =
	 * 50 give 45. Returns 0 when there is no valid face region or landmarks, or when a lookup throws.
	 */
	private int computeScaleAt(int px, int py) {
		// Stays 0 if the guard fails or a lookup throws.
		int r = 0;
		try {
			if (faceRgn >= 0 && faceRgn < faceCount && landmarks != null) {
				// Walks every face, not only faceRgn. Face 0 always sets r as the fallback. A
				// later face that contains the point replaces r and ends the loop. With two faces
				// and a point only in face 1, r comes from face 1. With the point only in face 0,
				// face 0's value is kept.
				for (int i = 0; i < faceCount; i++) {
					int index = FaceUtil.getLandmarkOffset(i);
					Rect rect = FaceUtil.getFaceRect(i, landmarks);
					if (rect.contains(px, py) || i == 0) {
						float d1 = MathUtil.distance(landmarks[index + 70], landmarks[index + 71], landmarks[index + 78], landmarks[index + 79]);
						float d2 = MathUtil.distance(landmarks[index + 178], landmarks[index + 179], landmarks[index + 186], landmarks[index + 187]);
						r = Math.round((d1 + d2) / 2);
						if (i > 0)
							break;
					}
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return r;
	}

	public void onTuneStart(int[] arrParms) {

	}

	/**
	 * Apply the change of setting value on the preview bar or setting bar
	 */
	public void applyTune(int[] arrParams) {
		// Only modes 1, 2 and 4 react here. Each of those starts a background task, so this
		// returns before the edit is done.
		try {
			if (toolMode == 1)
				applyRetouch(arrParams);
			else if (toolMode == 2)
				applyWhitenBalance(arrParams);
			else if (toolMode == 4)
				applyFaceReshape(arrParams);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void onValueChanging(int param1, int param2, int param3) {
	}

	public void setValue(int param1, int param2, int param3) {
		// param3 is a 0 to 100 slider value.
		try {
			if (toolMode == 7) {
				// Example: param3 = 50 gives blemishWidth = 0.5 * blemishWidthMax. The paint width
				// is updated too, so the preview matches.
				blemishWidth = param3 / 100.0f * blemishWidthMax;
				brushPaint.setStrokeWidth(blemishWidth);
			} else if (toolMode == 6) {
				healRadius = param3 / 100.0f * healRadiusMax;
			} else if (toolMode == 8) {
				// Strength mode runs its native calls on the calling thread, under the view's
				// lock.
				level = param3;
				synchronized (view.getObjLock()) {
					NativeFunc.procMergeInPixels(1, level, new byte[] { 0 }, 0, -1);
					NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
				}
			}
		} catch (Exception sError) {
			AppUtil.handleException(sError);
		}
		// Runs even when the update threw.
		view.refreshView();
	}

	public void clearMode() {
		try {
			toolMode = 0;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public MakeupStudio.ToolParams prepareMode(int mode, int row) {
		// By default there is no selection, selectedIndex is -1 and leftValue is -1. A mode that
		// sets nothing keeps these, with titles left unset.
		MakeupStudio.ToolParams params = new MakeupStudio.ToolParams();
		try {
			toolMode = mode;
			params.hasSelection = false;
			params.selectedIndex = -1;
			params.leftValue = -1;
			if (toolMode == 1) {	// Clear Skin
				params.titleText = view.getResString(StringRes.retouch_title);
				params.subtitleText = view.getResString(StringRes.retouch_desc);
				params.presetValues = new int[] { 40, 0, 20 };
				params.hasSelection = true;
				// Opening from row 1 arms smoothing and clears smoothApplied, so the next
				// applyRetouch runs the smoothing pass again.
				if (row == 1) {
					smoothEnabled = true;
					smoothApplied = false;
				}
			} else if (toolMode == 2) {	// Skin Tone
				params.titleText = view.getResString(StringRes.skin_tone_title);
				params.subtitleText = view.getResString(StringRes.skin_tone_desc);
				params.presetValues = new int[] { 20, 0, 30 };
				params.hasSelection = true;
			} else if (toolMode == 4) { // Face Tune
				params.titleText = view.getResString(StringRes.reshape_title);
				params.subtitleText = view.getResString(StringRes.reshape_desc);
				params.presetValues = new int[] { 20, 0, 30 };
				params.hasSelection = true;
			} else if (toolMode == 5) {	// Slim / Enlarge
				params.titleText = view.getResString(StringRes.slim_title);
				params.subtitleText = view.getResString(StringRes.slim_desc);
				// Maps the face's left edge at its vertical centre into view coordinates for the
				// hint. If faceRect is null, this throws; the catch returns params with only the
				// titles filled in.
				float[] loc = new float[] { faceRect.left, faceRect.centerY() };
				view.getViewMatrix().mapPoints(loc);
				view.showHintAt(loc[0], loc[1], ResourceIds.hint_slim);

				// show help tip the first time
				if (PrefSave.getInt("Show_Help_Slim", 0) == 0) {
					String title = view.getResString(StringRes.slim_help_title);
					String msg = view.getResString(StringRes.slim_help_msg);
					view.showTipsDialog(title, msg, null, ResourceIds.help_slim);
					PrefSave.setInt("Show_Help_Slim", 1);
				}
			} else if (toolMode == 7) {	// Remove Spot
				params.titleText = view.getResString(StringRes.blemish_title);
				params.subtitleText = view.getResString(StringRes.blemish_desc);
				// Inverse of setValue's scaling. Example: blemishWidth at half of blemishWidthMax
				// reports 50.
				params.leftValue = Math.round((blemishWidth * 100f / blemishWidthMax));
				float[] loc = new float[] { faceRect.left, faceRect.centerY() };
				view.getViewMatrix().mapPoints(loc);
				view.showHintAt(loc[0], loc[1], ResourceIds.hint_blemish);
				if (PrefSave.getInt("Show_Help_Blemish", 0) == 0) {
					String title = view.getResString(StringRes.blemish_help_title);
					String msg = view.getResString(StringRes.blemish_help_msg);
					view.showTipsDialog(title, msg, null, ResourceIds.help_brush);
					PrefSave.setInt("Show_Help_Blemish", 1);
				}
				brushPaint.setStrokeWidth(blemishWidth);
				// The blemish preview is translucent red without blur. This replaces the white
				// colour and alpha 150 set in initPaints.
				AppHelper.setPaintBlur(brushPaint, 0.0f);
				brushPaint.setColor(Color.RED);
				brushPaint.setAlpha(90);
				view.getEditor().setFaceAdjust(0, blemishWidthMax);
			} else if (toolMode == 6) {	// Remove Acne
				params.titleText = view.getResString(StringRes.heal_title);
				params.subtitleText = view.getResString(StringRes.heal_desc);
				params.leftValue = Math.round((healRadius * 100f / healRadiusMax));
				float[] loc = new float[] { faceRect.left, faceRect.centerY() };
				view.getViewMatrix().mapPoints(loc);
				view.showHintAt(loc[0], loc[1], ResourceIds.hint_heal);
				if (PrefSave.getInt("Show_Help_HelAcne", 0) == 0) {
					String title = view.getResString(StringRes.heal_help_title);
					String msg = view.getResString(StringRes.heal_help_msg);
					view.showTipsDialog(title, msg, null, ResourceIds.help_brush);
					PrefSave.setInt("Show_Help_HelAcne", 1);
				}
				view.getEditor().setFaceAdjust(0, healRadiusMax);
			} else if (toolMode == 8) {
				// Each time strength mode opens, the level goes back to the default, and the mode
				// reports it with row 1 selected.
				level = defaultStrength;
				params.leftValue = level;
				params.selectedIndex = 1;
				params.hasSelection = true;
			}
		} catch (Exception sError) {
			AppUtil.handleException(sError);
		}
		return params;
	}

	public void onMatrixChanged(Matrix viewMatrix, Matrix viewInvert) {
	}

	/**
	 * Apply white balance and skin tone
	 */
	public void applyWhitenBalance(final int[] arrParams) {
		// Packs the three slider values into the 12-int layout the native lookup call takes.
		Log.d("BeautyTune", "# procBeautyBalWhiten...");
		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground() {
				// Shares the view's lock with every other native step here, so edits do not
				// overlap.
				synchronized (albView.getObjLock()) {
					try {
						int[] arrParams2 = new int[12];
						arrParams2[0] = 1;
						arrParams2[1] = 2;
						arrParams2[2] = 0;
						arrParams2[3] = 0;
						arrParams2[4] = 0;
						arrParams2[5] = 0;
						arrParams2[6] = 0;
						arrParams2[7] = 0;
						arrParams2[8] = 0;
						// Integer division. Example: arrParams[0] = 40 gives 30, and 41 also gives
						// 30 (50 - 20).
						arrParams2[9] = 50 - arrParams[0] / 2;
						arrParams2[10] = arrParams[1];
						arrParams2[11] = arrParams[2];
						NativeFunc.procGLBeautyLookupAdj(arrParams2, arrParams2.length, null);
						// Reads the result into photoBitmap before releasing the lock.
						NativeHelper.nativeGetPhoto(view.photoBitmap, 2);

					} catch (Exception e) {
						AppUtil.handleException(e);
						return false;
					}
				}

				return true;
			}

			protected void onFinished(Boolean result) {
				albView.refreshView();
			}
		}.execute(view.getEditor());

	}

	/**
	 * Apply the beauty filter
	 */
	public void applyBeautyFilter(final String filterName) {
		Log.d("BeautyTune", "# procBeautyFilter...");

		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground() {
				synchronized (albView.getObjLock()) {
					try {
						// Example: filterName "pink" loads "bfilter_sweet/pink.jpg".
						String fltPath = String.format("%s/%s.jpg", "bfilter_sweet", filterName);
						Bitmap srcBmp = ResMgr.getBitmapPath(fltPath, 1);
						// The early false still reaches onFinished, which finishes editing and
						// refreshes.
						if (srcBmp == null)
							return false;

						int[] arrParams2 = new int[9];
						arrParams2[0] = 1;
						arrParams2[1] = 3;
						arrParams2[2] = 0;
						arrParams2[3] = 0;
						arrParams2[4] = 0;
						arrParams2[5] = 0;
						arrParams2[6] = srcBmp.getWidth();
						arrParams2[7] = srcBmp.getHeight();
						arrParams2[8] = 100;
						int ret = NativeFunc.procGLBeautyLookupAdj(arrParams2, arrParams2.length, srcBmp);
						// The lookup bitmap is recycled as soon as the native call returns; the
						// bitmap is not needed after that.
						if (!srcBmp.isRecycled())
							srcBmp.recycle();
						
						// reset strength
						if (ret > 0) {
							level = defaultStrength;
							albView.getEditor().setSeekProgress(1, level);
							NativeFunc.procMergeInPixels(1, level, new byte[] { 0 }, 0, -1);
							NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
						}					

					} catch (Exception e) {
						AppUtil.handleException(e);
					}
				}

				// Returns true even when a step above threw.
				return true;
			}

			protected void onFinished(Boolean result) {
				// Also called through onUndo, which reapplies a filter by its label.
				albView.finishEditing();
				albView.getEditor().showInterstitialAd();
				albView.refreshView();
			}
		}.execute(view.getEditor());
	}

	/**
	 * Apply skin smoothing and retouch
	 */
	public void applyRetouch(final int[] arrParams) {
		Log.d("BeautyTune", "# procBeautyRetouch...");
		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				// Refreshes the editor before work starts.
				albView.refreshEditor();
			}

			@Override
			protected Boolean doInBackground() {
				synchronized (albView.getObjLock()) {
					try {
						// run the AI smoothing once before the first retouch
						if (smoothEnabled && !smoothApplied) {
							int ret = NativeFunc.procImageAISmooth(1, 3, 0);
							// On a return of 0 or less, smoothApplied stays false, so the next
							// retouch tries again.
							smoothApplied = ret > 0;
						}
						int[] arrParams2 = new int[6];
						// Chooses 3 only when smoothing succeeded and the first slider is above 0.
						// Example: smoothing applied with arrParams[0] = 40 gives 3; arrParams[0]
						// = 0 gives 1.
						arrParams2[0] = (smoothEnabled && smoothApplied && arrParams[0] > 0) ? 3 : 1;
						arrParams2[1] = 2;
						arrParams2[2] = 0;
						arrParams2[3] = arrParams[0];
						arrParams2[4] = arrParams[1];
						arrParams2[5] = arrParams[2];
						NativeFunc.procGLBeautyLookupAdj(arrParams2, arrParams2.length, null);
						NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
					} catch (Exception e) {
						AppUtil.handleException(e);
					}
				}

				return true;
			}

			protected void onFinished(Boolean result) {
				albView.finishEditing();
				albView.refreshView();
			}
		}.execute(view.getEditor());
	}

	/**
	 * Apply reshaping of facial parts
	 */
	public void applyFaceReshape(final int[] arrParams) {
		Log.d("BeautyTune", "# procFaceReshape... ");
		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {}

			@Override
			protected Boolean doInBackground() {
				synchronized (albView.getObjLock()) {
					try {
						int[] arrParams2 = new int[6];
						arrParams2[0] = 1;
						arrParams2[1] = 2;
						// Targets the selected face; this is -1 when setFaceData has not supplied
						// one.
						arrParams2[2] = faceRgn;
						arrParams2[3] = arrParams[0];
						arrParams2[4] = arrParams[1];
						arrParams2[5] = arrParams[2];

						NativeFunc.procGLFaceTune(arrParams2, arrParams2.length);
						NativeHelper.nativeGetPhoto(view.photoBitmap, 2);

					} catch (Exception e) {
						AppUtil.handleException(e);
						return false;
					}
				}

				return true;
			}

			protected void onFinished(Boolean result) {
				albView.refreshView();
			}
		}.execute(view.getEditor());
	}

	/**
	 * Inpaint the area covered by the stroke path
	 */
	public void applyInpaint(final Path tmpPath, final float strokeWidth) {
		// Runs on the caller's thread; applyBrushBlemish calls it from its background task while
		// holding the lock. tmpPath and strokeWidth must already be in image coordinates.
		try {
			// Works on a copy so the preview paint keeps its alpha and width. Full alpha makes the
			// mask fully opaque along the stroke.
			Paint fillPaint = new Paint(brushPaint);
			fillPaint.setStrokeWidth(strokeWidth);
			fillPaint.setAlpha(255);
			AppHelper.setPaintBlur(fillPaint, 0.0f);

			Bitmap srcBmp = view.getAlphaMask();
			// Clears the old mask first, so earlier strokes are not inpainted again.
			srcBmp.eraseColor(0);

			Canvas dstCanvas = new Canvas(srcBmp);
			dstCanvas.drawPath(tmpPath, fillPaint);
			// Detaches the canvas from the mask before the native inpaint reads it.
			dstCanvas.setBitmap(null);
			NativeFunc.procImageInpaint(1, srcBmp, 1, 3);
			NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void startStroke(float x, float y) {
		try {
			// Both points start at the touch-down position, so a tap without movement has start
			// equal to current.
			startPoint.set(x, y);
			currentPoint.set(x, y);
			if (toolMode == 7) {
				// Clears the previous preview path and starts a new one at the touch point.
				strokePath.reset();
				strokePath.moveTo(startPoint.x, startPoint.y);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void moveStroke(float x, float y) {
		try {
			currentPoint.set(x, y);
			// For heal and slim, only currentPoint changes; startPoint stays at the touch-down
			// point.
			float dx = Math.abs(currentPoint.x - startPoint.x);
			float dy = Math.abs(currentPoint.y - startPoint.y);
			// Adds a segment only after moving at least 5 px in x or y from the last anchor. The
			// curve uses the old anchor as control point and ends at the midpoint. Example: from
			// (0,0), a move to (6,2) adds a curve ending at (3,1) and sets the anchor to (6,2). A
			// following move to (8,3) adds nothing.
			if (toolMode == 7 && (Math.abs(dx) >= 5 || Math.abs(dy) >= 5)) {
				strokePath.quadTo(startPoint.x, startPoint.y, (currentPoint.x + startPoint.x) / 2,
						(currentPoint.y + startPoint.y) / 2);
				startPoint.set(x, y);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void endStroke() {
		try {
			// Multi-touch gestures end with pointerCount at 2 or already 0, so no tool is applied.
			if (pointerCount == 1) {
				if (toolMode == 5) {
					applySlimEnlarge(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
				} else if (toolMode == 6) {
					applyHealAcne(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
				} else if (toolMode == 7) {
					// Extends the path from the last midpoint to the lift point, so the end of the
					// stroke is also inpainted.
					strokePath.lineTo(currentPoint.x, currentPoint.y);
					applyBrushBlemish();
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Draw the blemish brush stroke or the heal source and target circles
	 */
	public void drawOverlay(Canvas canvas) {
		try {
			// Draws in view coordinates over the photo.
			if (toolMode == 7) {
				if (!strokePath.isEmpty())
					canvas.drawPath(strokePath, brushPaint);
			} else if (toolMode == 6 && pointerCount == 1) {
				// Heal preview: a solid ring at the source, a dashed ring at the current finger
				// position, and a dashed line between them, each ring with a radius of half of
				// healRadius.
				canvas.drawCircle(startPoint.x, startPoint.y, healRadius / 2, outlinePaint);
				canvas.drawCircle(currentPoint.x, currentPoint.y, healRadius / 2, dashedPaint);
				canvas.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y, dashedPaint);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Touch event handler
	 */
	public void onTouchEvent(MotionEvent ev) {
		try {
			// ACTION_MASK removes the pointer index, so secondary-pointer events match the POINTER
			// cases.
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startStroke(ev.getX(), ev.getY());
				// pointerCount is set after startStroke; startStroke does not read it.
				pointerCount = 1;
				view.hideHint();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerCount = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				currentPoint.set(ev.getX(), ev.getY());
				if (pointerCount == 1)
					moveStroke(currentPoint.x, currentPoint.y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Runs endStroke while pointerCount is still 2, so nothing is applied. Resetting
				// to 0 also makes the final ACTION_UP apply nothing.
				endStroke();
				pointerCount = 0;
				break;
			case MotionEvent.ACTION_UP:
				endStroke();
				pointerCount = 0;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		// Redraws after every event, including ones that threw.
		view.refreshView();
	}

	public void initPaints() {
		try {
			outlinePaint = new Paint();
			outlinePaint.setAntiAlias(true);
			outlinePaint.setColor(Color.WHITE);
			outlinePaint.setStrokeWidth(2);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeJoin(Paint.Join.ROUND);
			outlinePaint.setStrokeCap(Paint.Cap.ROUND);

			dashedPaint = new Paint();
			dashedPaint.setStrokeWidth(2);
			dashedPaint.setStyle(Style.STROKE);
			dashedPaint.setAntiAlias(true);
			dashedPaint.setColor(Color.WHITE);
			PathEffect effects = new DashPathEffect(new float[] { 10, 5 }, 0);
			dashedPaint.setPathEffect(effects);

			brushPaint = new Paint();
			brushPaint.setAntiAlias(true);
			brushPaint.setDither(true);
			brushPaint.setStyle(Paint.Style.STROKE);
			brushPaint.setStrokeJoin(Paint.Join.ROUND);
			brushPaint.setStrokeCap(Paint.Cap.ROUND);
			brushPaint.setColor(Color.WHITE);
			brushPaint.setAlpha(150);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public boolean isDrawing() {
		// True only while a drawing mode has a single finger down.
		if (toolMode == 5 || toolMode == 7 || toolMode == 6)
			return pointerCount == 1;
		else
			return false;
	}

	public void showHelp() {
		// Shows the same tips as prepareMode, but does not check or update the stored flags.
		if (toolMode == 5) { // Slim
			String title = view.getResString(StringRes.slim_help_title);
			String msg = view.getResString(StringRes.slim_help_msg);
			view.showTipsDialog(title, msg, null, ResourceIds.help_slim);
		} else if (toolMode == 7) { // Brush
			String title = view.getResString(StringRes.blemish_help_title);
			String msg = view.getResString(StringRes.blemish_help_msg);
			view.showTipsDialog(title, msg, null, ResourceIds.help_brush);
		} else if (toolMode == 6) { // Acne
			String title = view.getResString(StringRes.heal_help_title);
			String msg = view.getResString(StringRes.heal_help_msg);
			view.showTipsDialog(title, msg, null, ResourceIds.help_brush);
		}
	}

	public void setEditorEnabled(boolean flag) {
		// Only the slider-driven modes (retouch, skin tone and face tune) have a slider panel to
		// toggle.
		if (toolMode == 1 || toolMode == 2 || toolMode == 4) {
			view.getEditor().setSliderPanelVisible(flag);
		}
	}

	public void commitPreview() {
		try {
			// For the brush and face tune modes, calls nativeGetPhoto with slot 3 into
			// photoBitmap, stores that bitmap back with nativeSetPhoto as slot 2, then clears the
			// editor lock that the stroke tasks turn on.
			if (toolMode == 7 || toolMode == 6 || toolMode == 5 || toolMode == 4) {
				NativeHelper.nativeGetPhoto(view.photoBitmap, 3);
				NativeHelper.nativeSetPhoto(view.photoBitmap, 2);
				view.getEditor().setLockEnabled(false);
			}
		} catch (Exception e1) {
			AppUtil.handleException(e1, view.getEditor());
		}
		view.refreshView();
	}

	public void applyBrushBlemish() {
		Log.d("BeautyTune", "# procBrushBlemish... ");
		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				albView.refreshEditor();
			}

			@Override
			protected Boolean doInBackground() {
				synchronized (view.getObjLock()) {
					// Inverts the view matrix to bring the path and width from view coordinates
					// into image coordinates. Example: a view scale of 2 turns a blemishWidth of
					// 100 px into 50 image px.
					Matrix invert = new Matrix();
					view.getViewMatrix().invert(invert);
					// Transforms a copy, so strokePath keeps view coordinates for the preview
					// until onFinished resets it.
					Path tmpPath = new Path(strokePath);
					tmpPath.transform(invert);
					float mappedWidth = invert.mapRadius(blemishWidth);
					applyInpaint(tmpPath, mappedWidth);
				}
				return true;
			}

			protected void onFinished(Boolean result) {
				view.finishEditing();
				view.getEditor().showInterstitialAd();
				// Clears the preview only after the inpaint is done.
				strokePath.reset();
				albView.getEditor().setLockEnabled(true);
				albView.refreshView();
			}
		}.execute(view.getEditor());
	}

	public void applyHealAcne(final float px1, final float py1, final float px2, final float py2) {
		Log.d("BeautyTune", "# procHealAcne...");
		final MakeupView albView = view;
		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				albView.refreshEditor();
			}

			@Override
			protected Boolean doInBackground() {
				synchronized (view.getObjLock()) {
					try {
						Matrix invert = new Matrix();
						// Maps the source and target centres and the radius into image
						// coordinates, then rounds them to whole pixels for the native heal.
						view.getViewMatrix().invert(invert);
						float[] pts = new float[] { px1, py1, px2, py2 };
						invert.mapPoints(pts);
						int radius = Math.round(invert.mapRadius(healRadius));
						NativeFunc.procImageHealAcne(Math.round(pts[0]), Math.round(pts[1]), Math.round(pts[2]),
								Math.round(pts[3]), radius);
						NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
						return true;
					} catch (Exception sError) {
						AppUtil.handleException(sError);
					}
				}
				// Reached only when the heal threw; onFinished still runs the same way.
				return false;
			}

			protected void onFinished(Boolean result) {
				view.finishEditing();
				view.getEditor().showInterstitialAd();
				albView.getEditor().setLockEnabled(true);
				view.refreshView();
			}
		}.execute(view.getEditor());
	}

	public void applySlimEnlarge(float px1, float py1, float px2, float py2) {
		Log.d("BeautyTune", "# procSlimEnlarge...");
		final MakeupView albView = view;
		final float ostx = px1;
		final float osty = py1;
		final float oetx = px2;
		final float oety = py2;

		new BackgroundTask() {
			@Override
			protected void onPostExecute(Object result) {
				onFinished((Boolean) result);
			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Boolean doInBackground() {
				synchronized (view.getObjLock()) {
					try {
						// A drag shorter than 5 view pixels counts as a tap and enlarges at the
						// touch point. A longer drag slims, from the start point toward the lift
						// point. Example: down at (100,100) and up at (102,103) is about 3.6 px,
						// so it enlarges. Up at (130,100) is 30 px, so it slims.
						boolean doEnlarging = MathUtil.distance(ostx, osty, oetx, oety) < 5;
						float tx = (doEnlarging) ? ostx : oetx;
						float ty = (doEnlarging) ? osty : oety;

						Matrix invert = new Matrix();
						view.getViewMatrix().invert(invert);
						float[] pts = new float[] { ostx, osty, tx, ty };
						invert.mapPoints(pts);
						int[] arrParams = new int[7];
						arrParams[0] = 2;
						arrParams[1] = 2;
						arrParams[2] = Math.round(pts[0]);
						arrParams[3] = Math.round(pts[1]);
						arrParams[4] = Math.round(pts[2]);
						arrParams[5] = Math.round(pts[3]);
						// For enlarging, scale comes from the landmarks at the mapped image point,
						// where computeScaleAt expects image coordinates. For slimming it is 0.
						arrParams[6] = (doEnlarging) ? computeScaleAt(arrParams[2], arrParams[3]) : 0;
						NativeFunc.procGLSlimEnlarge(arrParams, arrParams.length);
						NativeHelper.nativeGetPhoto(view.photoBitmap, 2);
						return true;
					} catch (Exception sError) {
						AppUtil.handleException(sError);
					}
				}
				return false;
			}

			protected void onFinished(Boolean result) {
				// Unlike heal and blemish, this does not call finishEditing.
				albView.getEditor().showInterstitialAd();
				albView.getEditor().setLockEnabled(true);
				albView.refreshView();
			}
		}.execute(view.getEditor());
	}

	public void onUndo(MakeupStudio.StyleItem item) {
		try {
			if (toolMode == 8) {
				// Undoing to item 0 hides the strength row and restores the photo. Any other item
				// shows the row and applies that item's filter again by its label.
				if (item.index == 0) {
					// Reads slot 1 into photoBitmap, then copies native pixels from 1 to 2.
					view.getEditor().setRowVisible(1, false);
					NativeHelper.nativeGetPhoto(view.photoBitmap, 1);
					NativeFunc.copyPixels(1, 2);
				} else {
					view.getEditor().setRowVisible(1, true);
					applyBeautyFilter(item.label);
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void onFocusChanged(boolean hasFocus) {
		try {
			// init landmarks when focus
			if (hasFocus) {
				// Entering face tune or slim asks the editor to detect landmarks, which are
				// expected to come back through setFaceData.
				if (toolMode == 4 || toolMode == 5)
					view.getEditor().detectLandmarks(true);
				else if (toolMode == 1 && smoothEnabled && smoothApplied) {
					smoothEnabled = false;
				}
			} else {
				// Losing focus clears smoothApplied and leaves smoothEnabled set. The next focus
				// gain then keeps smoothing armed, and the next retouch runs it again.
				if (toolMode == 1 && smoothEnabled && smoothApplied) {
					smoothApplied = false;
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public void setFaceData(int faceRegion, int faceCount, float[] landmarks) {
		try {
			this.faceRgn = faceRegion;
			this.faceCount = faceCount;
			this.landmarks = landmarks;
			// If this throws, the region, count and landmarks are already updated while faceRect
			// keeps its old value.
			this.faceRect = FaceUtil.getFaceRect(faceRegion, landmarks);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public boolean setActive(boolean active) {
		this.active = active;
		return active;
	}
}
