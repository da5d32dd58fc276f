package com.prinotra.android.YouFace;

import app.res.common.AnimIds;
import app.res.extra.StyleIds;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AnimLib;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tasks.BackgroundTask;

public class CameraTaker extends AppCompatActivity {
	private final int modeNone = 0;
	private final int modeOne = 1, modeTwo = 1, modeThree = 2, modeFour = 1, modeFive = 2, modeSix = 3, modeSeven = 4, modeEight = 5;
	/**
	 * Holds a Camera2Helper or a Camera1Helper, chosen in initCamera; it is null until then, so
	 * anything that reads the zoom range or preview sizes must run after initCamera.
	 */
	private CameraHelper cameraHelper;
	/**
	 * Draws the preview on the GLSurfaceView and receives the filter, lookup and effect parameters
	 * set by refreshFilter and onFilterSelected; it also supplies frames for the GL capture path
	 * in takePicture.
	 */
	private CameraRender renderer = null;
	private AdsMgr adsMgr;
	/**
	 * panelGroups holds the four quick panels (zoom, ratio, timer, quick decorations) that
	 * showQuickPanel hides together, and panelList holds the four config panels that showCfgPanel
	 * hides together. tabButtons and tabIconList are filled in the same order, beauty, effect,
	 * filter, because updateLayoutByOrientation copies backgrounds between them by index.
	 * beautyViews and filterViews are indexed by beautyLevel and filterIndex.
	 */
	private List<View> panelGroups = new ArrayList<View>(), panelList = new ArrayList<View>(), tabButtons = new ArrayList<View>(),
			beautyViews = new ArrayList<View>(), filterViews = new ArrayList<View>(), tabIconList = new ArrayList<View>();
	/**
	 * Filled together on a worker thread by loadFilterBar, so index i of filterNames,
	 * filterBitmaps and filterViews describes the same filter; filterIndex indexes all three, and
	 * the selection code treats index 0 as no filter.
	 */
	private List<String> filterNames = new ArrayList<String>();
	private List<Bitmap> filterBitmaps = new ArrayList<Bitmap>();
	private View beautyButton, filterButton, effectButton;
	private ImageButton zoomButton, ratioButton, timerButton, shutterButton, switchButton, touchButton, soundButton, flashButton, decoButton;
	private ViewGroup bottomTabBar, beautyPanel, quickPanel, zoomPanel, ratioPanel, timerPanel, ratioList, timerList, deformBarPanel, artPanel, levelBarLayout, deformPanel, filterPanel, effectPanel, subPanel, saveLayout;
	private TextView zoomText, hintText, tipText;
	private WheelView zoomWheel;
	private ViewGroup filterListContainer, decorPanel;
	private SeekBar levelSeekBar;
	private ImageView tipIcon;
	private GLSurfaceView previewView;
	private AspectLayout previewLayout;
	private TimerView timerView;
	private FaceOverlayView overlayView = null;
	private GestureDetector gestureDetector;
	private CameraTaker activity = null;
	/**
	 * The single FrameSync instance; its buffers are sized each time a preview opens and read on
	 * each native face result.
	 */
	private FrameSync frameSync = new FrameSync();
	/** Camera Params **/
	private boolean makeupMode = false, soundEnabled = true, filterEnabled = true;
	/**
	 * beautyValue is reset to defaultBeautyValue whenever a beauty level is picked, and
	 * filterStrength is reset to defaultBeautyValue + 35, which is 85, on start and whenever a
	 * filter is picked. Deform picks reset deformValue to defaultDeformValue, and art picks reset
	 * artValue to defaultDeformAlt, 65.
	 */
	private final int defaultBeautyValue = 50, defaultArtValue = 85, defaultDeformValue = 50, defaultDeformAlt = 65;
	/**
	 * beautyLevel runs from 0 to 4 and indexes beautyViews and the beauty hint strings, 0 meaning
	 * beauty off; beautyValue and filterStrength hold the level seek bar values for those two
	 * panels.
	 */
	private int beautyLevel = 0, beautyValue = 50, filterIndex = 0, filterStrength = 80;
	/**
	 * deformIndex and artIndex index the deform and art bars built in initEffectBars, with 0 as
	 * None; all four values are sent to the renderer by refreshFilter.
	 */
	private int deformIndex = 0, deformValue = 50, artIndex = 0, artValue = 85;
	/**
	 * Incremented by refreshFilter and read by each worker thread it starts; volatile so a worker
	 * sees the latest count and can drop its result once a newer refresh has begun.
	 */
	private volatile int filterSeq = 0;
	private MediaActionSound shutterSound;
	/**
	 * Written only by applyCameraParamLocal for type 3, from its three values.
	 */
	private int deformParamA = 50, deformParamB = 50, deformParamC = 50;
	/**
	 * flashMode is 0 (off) or 2 (auto) as set by the flash button; ratioIndex indexes ratioCodes
	 * and defaults to 2; timerSeconds is 0, 3, 6 or 9 from the timer bar, 0 meaning the shot is
	 * taken at once.
	 */
	private int flashMode = 0, ratioIndex = 2, timerSeconds = 0;
	/**
	 * One code per capture ratio, read through getRatioCode: 11 is 1:1, 34 is 3:4, 916 is 9:16 and
	 * 100 is full screen, as getRatioLabel and getRatioAspect map them. The order matches the
	 * ratio bar items, so the default index 2 selects 9:16.
	 */
	private static int[] ratioCodes = {11,34,916,100};
	/**
	 * Holds a Configuration orientation constant; -1 until onCreate reads the current one, then
	 * compared with each new configuration in onConfigurationChanged.
	 */
	private int orientation = -1;
	/**
	 * Set when a second pointer goes down and cleared on the next first-pointer press, so flings
	 * are ignored for the rest of a two-finger gesture.
	 */
	private boolean multiTouch = false;
	/** Action flags **/
	private String savedFileName = null, snapPath = null;
	private Bitmap savedThumb = null;
	/**
	 * Set back to 0 once onPreviewOpened has acted on it, so each action runs for one preview open
	 * only.
	 */
	private int pendingAction = 1; // 1 = overlay update, 2 = outer ratio select.
	/** DCamera **/
	private int[] faceBlock = null;
	/**
	 * Debug switches toggled from the debug bar; prepareBuffers forces them off outside beta
	 * builds, and refreshDebugFlags keeps face tracking on while any of them is set.
	 */
	private boolean mirrorDebug = false, deformDebug = false;
	private int[] debugArray = null;
	private Bitmap mirrorBitmap = null, debugBitmap = null;
	/** Quick Panel **/
	public final int tipMaxA = 3, tipMaxB = 4, quickMaxCount = 4, quickMaxItems = 15;
	/**
	 * 0 means no tip shown, 1 the filter swipe tip and 2 the beauty swipe tip; setTipState(3)
	 * hides the tip and sets this back to 0.
	 */
	private int tipState = 0;
	private ImageButton quickToggleButton;
	private Animation tipAnim = null;
	private ViewGroup tipView;
	private RecyclerView quickDecoList;
	public int cellWidth, cellHeight;
	/**
	 * The selected quick tab button; its tag is its position in the tab bar, where 0 is the
	 * overlay frame tab and the last is the more button, and code reading the tag treats 0 as the
	 * frame tab.
	 */
	private Button quickTabButton = null;
	private List<String> quickDecoItems = new ArrayList<String>();
	/**
	 * Names and folders of the face-decoration tabs kept after filtering in initQuickDecorBar;
	 * both arrays are passed whole to the decor picker.
	 */
	private String[] quickTabNames, quickTabDirs;
	private DQuickAdapter quickAdapter = null;

	/** Flags **/
	public final boolean hasCameraFeature = true;
	public final boolean hasFrontCamera = true;
	/**
	 * Set by exitCamera so that onPause skips stopping the preview a second time and the back key
	 * does not start another exit.
	 */
	protected boolean finishing = false;
	/**
	 * Set from NativeFunc.onCameraStart 200 ms after onCreate; true when that call returns a
	 * positive value.
	 */
	private boolean started = false;

	/**
	 * Moves native face results into faceHeader and faceBlock and pushes them to the overlay.
	 * prepareBuffers must run for each new preview before detectFaces, since it sets frameSize
	 * and, in beta builds, the debug buffers that deliverFaces copies into.
	 */
	protected class FrameSync implements Runnable {
		private final Object lock = new Object();
		private final int headerSize = 3;
		private boolean started = false, ready = false;
		/**
		 * frameData holds one native result: ints 0-2 go to faceHeader, the next
		 * faceBlock.length ints are the per-face block, and anything after that is debug pixels.
		 * With the 160-int faceBlock and no debug array, frameSize is 3 + 160 = 163.
		 */
		private int[] frameData = null, faceHeader = new int[headerSize];
		/**
		 * Zero until prepareBuffers runs; written there under lock.
		 */
		private int frameSize = 0;

		@Override
		public void run() {
		}

		/**
		 * Sizes the buffers for a newly opened preview. In beta builds it makes a debug pixel
		 * array of width times height plus a mirror bitmap whose sides are swapped at 90 or 270
		 * degrees. For a 1280x720 frame at 90 degrees that is a 720x1280 bitmap and 921600 debug
		 * ints, so frameSize becomes 160 + 3 + 921600 = 921763; outside beta builds it is 163.
		 */
		private void prepareBuffers(int frameWidth, int frameHeight, int frameRotation) {
		    try {
                boolean isBeta = AppMain.isBetaVersion();
                int debugArraySize;
                if (isBeta) {
                    // The previous mirror bitmap is recycled before a new one replaces it on each
                    // preview open.
                    if (mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
                        mirrorBitmap.recycle();
                    }

                    // Width times height is the same pixel count whichever way the bitmap is
                    // turned, so the array fits either shape.
                    debugArraySize = frameWidth * frameHeight;
                    debugArray = new int[debugArraySize];

                    if (frameRotation == 90 || frameRotation == 270) {
                        mirrorBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);
                    } else {
                        mirrorBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    }
                } else {
                    mirrorDebug = false;
                    mirrorBitmap = null;
                    deformDebug = false;
                    debugArray = null;
                    debugArraySize = 0;
                }

                // The overlay gets the mirror bitmap only while mirror debugging is on in a beta
                // build; otherwise it gets null.
                Bitmap mirrorImage = (AppMain.isBetaVersion() && mirrorDebug) ? mirrorBitmap : null;
                overlayView.setPreviewInfo(frameWidth, frameHeight, frameRotation, faceBlock, mirrorImage);

				// Passes the camera helper's picture size to the overlay as part of the
				// per-preview setup.
				overlayView.setPictureSize(cameraHelper.getPictureSize());

				synchronized(lock) {
					frameSize = faceBlock.length + headerSize + debugArraySize;
				}
			} catch (Exception e) {
				AppUtil.handleException(e);
			}
		}

		/**
		 * Called when the preview stops: shows zero faces and turns off decoration drawing until
		 * onPreviewOpened enables it again after the next open.
		 */
		private void stopDetection() {
			overlayView.updateFaces(0, null);
			overlayView.setEnableFacy(false);
		}

		/**
		 * Pulls the latest native face result. frameData is reallocated only when frameSize has
		 * changed since the last call, so repeated calls reuse one array.
		 */
		private void detectFaces() {
			try {
				if (frameData == null || frameData.length != frameSize) {
					frameData = new int[frameSize];
				}

				int faceCount = NativeFunc.getCameraFaces(frameData, frameData.length);

				// A negative count means the native call had nothing to deliver, and the overlay
				// keeps its previous faces.
				if (faceCount >= 0) {
					deliverFaces(faceCount);
				}
			} catch (Exception e) {
                AppUtil.handleException(e);
			}
		}

		/**
		 * Splits frameData into its parts and passes the count and header to the overlay; in beta
		 * mirror mode it first turns the debug pixels into the mirror bitmap.
		 */
		private void deliverFaces(int faceCount) {
		    try {
                if (AppMain.isBetaVersion() && mirrorDebug) {
                    int frameWidth = mirrorBitmap.getWidth(), frameHeight = mirrorBitmap.getHeight();
                    // Debug pixels start right after the 3 header ints and the faceBlock ints,
                    // which matches how frameSize was summed in prepareBuffers.
                    System.arraycopy(frameData, faceBlock.length + headerSize, debugArray, 0, debugArray.length);
                    // The stride equals the bitmap width because the debug pixels are packed row
                    // after row with no padding.
                    mirrorBitmap.setPixels(debugArray, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                }

                faceHeader[0] = frameData[0];
                faceHeader[1] = frameData[1];
                faceHeader[2] = frameData[2];
                // The copy starts at offset 3 because ints 0-2 were already taken into faceHeader
                // above.
                System.arraycopy(frameData, headerSize, faceBlock, 0, faceBlock.length);

                // Only the count and the header go to the overlay here; faceBlock itself was
                // handed over in prepareBuffers.
                overlayView.updateFaces(faceCount, faceHeader);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
		}
	}

	//======== Ratio Helpers ============
	private String getRatioLabel() {
		// Text for the current ratio, shown as a hint by updateRatio; an unmatched code would give
		// an empty string, but getRatioCode only returns values from ratioCodes.
		String ratioLabel = "";
		switch(getRatioCode()) {
		case 11:ratioLabel = "1:1"; break;
		case 34:ratioLabel = "3:4"; break;
		case 916:ratioLabel = "9:16"; break;
		case 100:ratioLabel = "FULL"; break;
		}
		return ratioLabel;
	}

	/**
	 * Puts ratioIndex back to 2 (9:16) when it is out of range, as a stale preference value of 7
	 * would be, and writes that back to the field so later reads agree.
	 */
	private int getRatioCode() {
        if (ratioIndex < 0 || ratioIndex >= ratioCodes.length) {
            ratioIndex = 2;
        }

        return ratioCodes[ratioIndex];
	}

	/**
	 * Width over height of the chosen ratio, passed to the camera helper when the preview starts,
	 * restarts or switches cameras; 3:4 gives 0.75, 9:16 gives 0.5625 and FULL gives 0.0.
	 */
	private double getRatioAspect() {
		double aspect = 0;
		switch(getRatioCode()) {
		case 11: aspect = 1; break;
		case 34: aspect = 0.75; break;
		case 916: aspect = 9.0/16; break;
		case 100: aspect = 0.0; break;
		}

		return aspect;
	}

	//======== Beauty level views ===============
    final int beautyLevelIds[] = {ViewIds.beautyLevel0, ViewIds.beautyLevel1, ViewIds.beautyLevel2, ViewIds.beautyLevel3, ViewIds.beautyLevel4
    };
    final int beautyLevelIcons[] = {ResourceIds.beautyIcon0, ResourceIds.beautyIcon1, ResourceIds.beautyIcon2, ResourceIds.beautyIcon3, ResourceIds.beautyIcon4
    };

    /**
     * Receives full camera JPEGs from cameraHelper.takePicture and passes them to
     * saveCapturedPicture.
     */
    private CameraHelper.PictureCallback pictureCallback = new PictureHandler();

	//======= Load Media Components =========
	private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
		if (uri != null) {
            try {
                previewLayout.postDelayed(() -> applyDebugBitmap(uri, 0), 1000);
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
		}
	});

    /**
     * Receives the decor picker's choice. DecoType 4 marks a face-decoration item, which goes to
     * selectFacyItem; any other type is treated as a whole-image overlay frame.
     */
    ActivityResultLauncher<Intent> decorPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
        public void onActivityResult(ActivityResult result) {
			handleResult(result);
		}

        public void handleResult(ActivityResult result) {
			// A cancelled picker returns another result code and changes nothing.
			if (result.getResultCode() == RESULT_OK) {
                try {
                    Intent intent = result.getData();
                    int type = intent.getIntExtra("DecoType", -1);
                    int idx = intent.getIntExtra("DecoIdx", -1);
                    String itemPath = intent.getStringExtra("DecoPath");
                    if (type == 4) {
                        selectFacyItem(itemPath);
                    } else {
                        applyOverlayItem(itemPath);
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
			}
		}
	});

	/**
	 * Callback used by initConfigBar; idx is the position of the picked item in the names array
	 * passed there.
	 */
	public interface OnItemPickListener{
		public void onItemSelected(View v, int idx);
	}

	/**
	 * Inflates the layout first because every init step looks up views in it; exceptions from any
	 * step are handled once here, so a failed step leaves later steps unrun.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.cameraTaker);

		activity = this;
		try {
			AppUtil.makeFullScreenSize(getWindow());

			orientation = getResources().getConfiguration().orientation;
			Log.d("CameraTaker", "Screen Orientation = "+orientation);

			finishing = false;
			// The order matters. initApi reads snapPath, sound and faceBlock, which initCamera
			// uses; initCamera creates cameraHelper, whose zoom range initViews reads.
			initApi();
			initCamera();
			initViews();

            Handler handler = new Handler();
            handler.postDelayed(() -> started = NativeFunc.onCameraStart(false, 10) > 0, 200);
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * While exiting, the preview was already stopped by exitCamera with a finish callback, so it
	 * is not stopped again here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
            adsMgr.pause();
            if (!finishing) {
                cameraHelper.stopPreview(null);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Starts the preview on every resume, the first one included, using the current ratio's
	 * aspect; adsMgr is null if initApi failed before creating it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
            if (adsMgr != null)
                adsMgr.resume(-1);

            cameraHelper.startPreview(getRatioAspect());
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Recycles and drops the filter thumbnails and the quick adapter's bitmaps, then saves the
	 * current face and glass decoration paths so initCamera can restore them on the next start.
	 */
	public void releaseResources() {
		try {
			for (int i = 0; i < filterBitmaps.size(); i++)
				filterBitmaps.get(i).recycle();

			filterBitmaps.clear();
			filterNames.clear();

            if (quickAdapter != null)
                quickAdapter.recycleBitmaps();

			FacyLive catFace = overlayView.getCatfunItem();
			if (catFace != null)
				PrefSave.setStr("Camera_Deco_Facy", catFace.path);

			FacyLive glsItem = overlayView.getGlassItem();
			if (glsItem != null)
				PrefSave.setStr("Camera_Deco_Glass", glsItem.path);

			System.gc();
		} catch(Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Tells native code the camera is closing before releasing the helper, then frees the shutter
	 * sound and the bitmaps.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			Log.d("CameraTaker", "# onDestroy...");

            NativeFunc.onCameraExit();

            cameraHelper.release();
            if (shutterSound != null)
                shutterSound.release();

            releaseResources();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	//======== Life method ===============
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Acts only when the orientation value really changes: swaps between the portrait config
		// panel and the landscape tab bar, then restarts the preview so its size is worked out
		// again for the new shape.
		super.onConfigurationChanged(newConfig);

		try {
			int lastOrientation = orientation;
			if (newConfig.orientation != lastOrientation) {
				orientation = newConfig.orientation;
				Log.d("CameraTaker", "# onConfigurationChanged! New orientation = "+orientation);

				updateLayoutByOrientation();
				// Re-calc preview/picture workspace.
				runSafe(() -> { cameraHelper.restartPreview(getRatioAspect()); });
			}
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * With the save panel hidden, back closes an open config panel first, then an open quick
	 * panel, and only then exits, consuming the key each time. With the save panel shown, back
	 * hides it and the event still goes on to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				Log.d("CameraTaker", "# onKeyDown KEYCODE_BACK...");

                if (!saveLayout.isShown()) {
                    // decorPanel's tag holds the selected config panel button, so a non-null tag
                    // means a config panel is open; showCfgPanel with a null panel closes it.
                    if (decorPanel.getTag() != null) {
                        showCfgPanel(null, null, -1);
                        return true;
                    }
                    // subPanel's tag holds the open quick panel, as set by showQuickPanel.
                    if (subPanel.getTag() != null) {
                        showQuickPanel(null, false);
                        return true;
                    }
                    // Once exiting has begun, further back presses are consumed without starting
                    // another exit.
                    if (!finishing) {
                        exitCamera();
                    }
                    return true;
                }

                saveLayout.setVisibility(View.GONE);
            } catch(Exception e) {
                AppUtil.handleException(e);
            }
		}
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();
            // Volume keys act as a shutter on key down only, not on its repeats. The event still
            // goes to the default dispatch.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    takePicture();
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
        return super.dispatchKeyEvent(event);
    }

	//======= Initalize API/Camera/Views =========
	private void initApi() {
		// Sets up the state the rest of startup reads: the face buffer, ads, snap mode, saved
		// settings and the swipe gesture detector.
		Log.d("CameraTaker", "# initApi...");
		try {
			faceBlock = new int[160];

			adsMgr = new AdsMgr(this, null);
            // Ads are requested only when adsMode is positive.
            if (AppHelper.adsMode > 0) {
                adsMgr.requestAds(null);
            }

            /** Read params from Intent. **/
            Intent intent = getIntent();
            String coMode = intent.getStringExtra("CoMode");
			if (coMode != null && coMode.equals("SNAPCAP")) {
				snapPath = MediaHelper.appPath + "CamImg";
			}

			/** Read configs from Shared Prefer. **/
			beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
			// The saved beauty level defaults to 2 on first run, but its strength always starts at
			// the default 50 rather than a saved value.
			beautyValue = defaultBeautyValue;
            // The saved filter index defaults to 0, no filter, and its strength always starts at
            // 85.
            filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
            filterStrength = defaultBeautyValue + 35;

			timerSeconds = PrefSave.getInt("Camera_Timer_Value", 0);
			ratioIndex = PrefSave.getInt("Camera_Capture_Ratio", 2);

            soundEnabled = PrefSave.getInt("Camera_Sound_Active", 1) == 1;

            // Horizontal flings cycle filters and vertical flings change the beauty level. A fling
            // counts only along its larger axis and only when it travels more than 100 px and is
            // faster than 100 px per second on that axis.
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){
				final int swipeThresholdX = 100, swipeThresholdY = 100;
				// Steps the beauty level one up or down. At either end it shows a hint instead, so
				// swiping up at level 4 only shows the level-4 text. It also moves the tips on
				// from the beauty tip to done. Returns false only when filterEnabled is off.
				private boolean changeBeautyLevel(boolean increase) {
					try {
                        if (tipState == 2) {
                            setTipState(3);
                        }

                        if (!filterEnabled) {
                            return false;
                        }

                        if (increase) {
                            if (beautyLevel < beautyViews.size()-1) {
                                onBeautyLevelSelected(beautyLevel+1, null);
                            } else {
                                hintText.setText(StringRes.beautyLevel4);
                                AnimLib.fadeOut(hintText, 2000);
                            }
                        } else {
                            if (beautyLevel > 0) {
                                onBeautyLevelSelected(beautyLevel-1, null);
                            } else {
                                hintText.setText(StringRes.beautyLevel0);
                                AnimLib.fadeOut(hintText, 2000);
                            }
                        }
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
					return true;
				}

                // Steps to the next or previous filter and wraps at both ends: with 12 filters,
                // increasing from index 11 goes to 0 and decreasing from 0 goes to 11. It also
                // moves the tips on from the filter tip to the beauty tip.
                private boolean changeFilter(boolean increase) {
                    try {
                        if (tipState == 1) {
                            setTipState(2);
                        }

                        if (!filterEnabled) {
                            return false;
                        }

                        if (increase) {
                            int nextIdx = filterIndex+1;
                            if (nextIdx >= filterViews.size()) {
                                nextIdx = 0;
                            }

                            onFilterSelected(nextIdx, null);
                        } else {
                            int nextIdx = filterIndex-1;
                            if (nextIdx < 0) {
                                nextIdx = filterViews.size()-1;
                            }

                            onFilterSelected(nextIdx, null);
                        }

                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }

                    return true;
                }

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
					try {
						// Swiping left (negative x) selects the next filter; swiping up (negative
						// y) raises the beauty level.
						float diffX = e2.getX() - e1.getX();
						float diffY = e2.getY() - e1.getY();
						if (Math.abs(diffX) > Math.abs(diffY)) {
							if (Math.abs(diffX) > swipeThresholdX && Math.abs(velX) > 100) {
								return changeFilter(diffX < 0);
							}

						} else {
							if (Math.abs(diffY) > swipeThresholdY && Math.abs(velY) > 100) {
								return changeBeautyLevel(diffY < 0);
							}
						}
					} catch (Exception e) {
                        AppUtil.handleException(e);
					}
					return false;
				}

                // A tap closes an open quick panel and consumes the tap; otherwise the default
                // handling applies.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    try {
                        if (subPanel.getTag() != null) {
                            showQuickPanel(null, false);
                            return true;
                        }
                    } catch (Exception ex) {
                        AppUtil.handleException(ex);
                    }
                    return super.onSingleTapUp(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return super.onDoubleTap(e);
                }
			});

		} catch(Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Builds the GL preview and overlay, picks and configures the camera helper, and wires its
	 * preview and focus callbacks. Needs snapPath, soundEnabled and faceBlock from initApi.
	 */
	private void initCamera() {
		Log.d("CameraTaker", "# initCamera...");
		try {
            CameraHelper.enableFeatures(true, true, false);

            /** Create renderer **/
            renderer = new CameraRender();
            // Any renderer error closes the activity.
            renderer.setListener(new CameraRender.RenderListener() {
                @Override
                public void onError(Exception e) {
                    finish();
                }

                @Override
                public void onSurfaceChanged(int frameWidth, int frameHeight) {

                }
            });

            /** Init views for GL Preview **/
            previewView = new GLSurfaceView(this);
            // The GLES 2 context version must be set before setRenderer, as GLSurfaceView
            // requires; continuous mode redraws every frame without further requests.
            previewView.setEGLContextClientVersion(2);
            previewView.setRenderer(renderer);
            previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            previewView.requestRender();

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			previewLayout = findViewById(ViewIds.previewLayout);
			// The overlay is added after the GL view, so it is drawn on top of the preview.
			previewLayout.addView(previewView, params);

			/** Overlay view for drawing face decorations **/
			overlayView = new FaceOverlayView(this);
            previewLayout.addView(overlayView, params);

            // Restores decorations saved by releaseResources; empty or missing preferences leave
            // the overlay without items.
            final String savedFacy = PrefSave.getStr("Camera_Deco_Facy");
            if (savedFacy != null && !savedFacy.isEmpty())
                overlayView.setFacyItem(savedFacy);

            String savedGlass = PrefSave.getStr("Camera_Deco_Glass");
            if (savedGlass != null && !savedGlass.isEmpty())
                overlayView.setFacyItem(savedGlass);

			// Returning true makes the layout receive the rest of each touch gesture, so every
			// event reaches onPreviewTouch.
			previewLayout.setOnTouchListener((v, event) -> {
                onPreviewTouch(v, event);
                return true;
            });

            // onPreviewOpened stores 0 here when the back camera was used and 1 otherwise, so the
            // helper gets true unless the back camera was used last; first run defaults to 1.
            int defaultCameraId = PrefSave.getInt("Camera_Type_Font", 1);
            boolean legacyCamera;
            // Camera2 is used when useCamera2Api is set and the hardware supports it; otherwise
            // the Camera1 helper is used, and init is told which through legacyCamera.
            if (useCamera2Api && Camera2Helper.isHardwareSupport(this)) {
                cameraHelper = new Camera2Helper(activity, defaultCameraId > 0);
                legacyCamera = false;
            } else {
                cameraHelper = new Camera1Helper(activity, defaultCameraId > 0);
                legacyCamera = true;
            }

            cameraHelper.init(renderer, legacyCamera);
            // The helper is told whether snap mode is on, which is when snapPath is set.
            cameraHelper.setSnapMode(snapPath != null);
            cameraHelper.setEmbedFaceApi(false);
            cameraHelper.setShutterSound(soundEnabled);

            flashMode = PrefSave.getInt("Camera_Flash_Mode", 0);
            cameraHelper.setFlashMode(flashMode);

            // Must follow creation of both overlayView and cameraHelper, because it reads the
            // overlay's items and sets tracking on the helper.
            refreshDebugFlags();

            cameraHelper.setPreviewListener(new CameraHelper.PreviewListener() {
                @Override
                public void onFrameNv21(byte[] nv21Data) {
					// Native detection returns the face count for this NV21 frame; only when at
					// least one face is found is the result pulled through FrameSync.
					int faceCount = NativeFunc.onPreviewFrameNv21(nv21Data);
					if (faceCount > 0)
						updateFaces();
                }

                // Used when the platform face API supplies faces: the whole faceBlock is cleared,
                // then each face is written into its own slot. For the second face the slot is
                // ints 16 to 31, with its points at 22 to 31.
                @Override
                public void onFaces(List<CameraHelper.FaceInfo> faces) {
                    try {
                        Arrays.fill(faceBlock, 0);
                        int cnt = faces != null? faces.size() : 0;
                        for (int i = 0; i < cnt; i++) {
                            // Each face takes a 16-int slot: 4 box edges, the face id, the
                            // constant 4, and then 5 (x,y) points (10 values) from offset 6. The
                            // 160-int faceBlock therefore has room for ten slots.
                            int bufOffset = i * 16;
                            CameraHelper.FaceInfo currentFace = faces.get(i);

                            faceBlock[bufOffset] = currentFace.left;
                            faceBlock[bufOffset + 1] = currentFace.top;
                            faceBlock[bufOffset + 2] = currentFace.right;
                            faceBlock[bufOffset + 3] = currentFace.bottom;
                            faceBlock[bufOffset + 4] = currentFace.faceId;
                            faceBlock[bufOffset + 5] = 4;

                            // Points are copied only when all ten values are present;
                            // otherwise those slot entries stay 0 from the fill above.
                            boolean validPoints = currentFace.points.length >= 10;
                            if (validPoints) {
                                for (int p = 0; p < 10; p++) { /// Control Points data for current face
                                    faceBlock[bufOffset + 6 + p] = Math.round(currentFace.points[p]);
                                }
                            }
                        }

                        // No header is passed on this path; only the count and the faceBlock
                        // contents change.
                        overlayView.updateFaces(cnt, null);
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }

                @Override
                public void onFrameYuv420(int frameWidth, int frameHeight, ByteBuffer yBuf, ByteBuffer uBuf, ByteBuffer vBuf, int yRowStride, int uvPixelStride, int uvRowStride,
                        int yuvRotation) {
                    // Plane buffers and strides go straight to native detection; as with NV21,
                    // FrameSync pulls the result only when at least one face is found.
                    int faceCount = NativeFunc.onPreviewFrameYuv420(frameWidth, frameHeight, yBuf, uBuf, vBuf, yRowStride, uvPixelStride, uvRowStride, yuvRotation);
                    if (faceCount > 0)
                        updateFaces();
                }

                @Override
                public void onCapture() {
                    // start captured indicator
                    overlayView.flash("#A5F2F2F2", 200);
                }

                // Stops showing faces and tells native code the preview ended; the next
                // onPreviewOpened sets things up again.
                @Override
                public void onPreviewStopped() {
                    try {
                        frameSync.stopDetection();
                        NativeFunc.onPreviewStop();
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }

                @Override
                public void onPreviewOpened(int frameWidth, int frameHeight, int orientationDegrees, boolean isFront) {
                    CameraTaker.this.onPreviewOpened(frameWidth, frameHeight, orientationDegrees, isFront);
                }
            });

            cameraHelper.setFocusListener(new CameraHelper.FocusListener() {
                @Override
                public void onFocusArea(Rect area) {
                    // The focus area is shown for 2000 ms.
                    overlayView.showFocusArea(area, 2000);
                }

                @Override
                public void onZoomChanged(float normalizedZoom, Rect zoomArea, Rect targetArea) {
                    onFocusUpdate(normalizedZoom, zoomArea, targetArea);
                }

                @Override
                public void onFocusCleared() {
                    overlayView.showFocusArea(null, 0);
                }
            });

        } catch(Exception e) {
            AppUtil.handleException(e);
		}
	}

    /**
     * Shows the zoom panel, forced open, and moves the wheel to match. The index is round(zoom *
     * 10 - minZoom * 10): with minZoom 1.0 and zoom 2.35 it is round(13.5) = 14, which is the
     * label 2.4.
     */
    public void onFocusUpdate(final float zoomLevel, final Rect zoomArea, final Rect targetArea) {
        try {

            showQuickPanel(zoomPanel, true);

            int newValue = Math.round(zoomLevel * 10 - cameraHelper.getMinZoom() * 10);
            zoomWheel.setSelectedIndex(newValue);
            zoomText.setText(String.format("%.1f", zoomLevel));
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Fills sctBar with one item per name and icon. The bar's tag holds the selected item:
	 * clicking it again does nothing, and clicking another moves the highlight and then calls
	 * listener with its index. Unequal array lengths show an alert and leave the bar as it was; a
	 * selIndex outside the arrays starts with nothing selected.
	 */
	private void initConfigBar(final ViewGroup sctBar, final String[] names, final int[] resIds, final int selIndex, final OnItemPickListener listener) {
		final int bkColorSelect = ResourceIds.barItemSelected, bkColorNormal = ResourceIds.barItemNormal;
        try {
            if (names.length != resIds.length) {
                Log.alertDlg(activity, "Failed initCfgBar!", "Bar names and icon not same size!");
                return;
            }
            int iconSize = AppUtil.dp2Px(40);
            int padding = AppUtil.dp2Px(12);
            int hGap=AppUtil.dp2Px(2);
            int vGap=AppUtil.dp2Px(1);
            int minWidth = AppUtil.dp2Px(50);

            // One LayoutParams object is shared by all items of the bar.
            ViewGroup.MarginLayoutParams lpItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpItem.setMargins(hGap, 0, hGap, 0);
            sctBar.removeAllViews();
            for (int i = 0; i < names.length; i++) {
                final String itemName = names[i];
                final int index = i;
                final View itemView = AppHelper.createBarItemView(activity, resIds[i], iconSize, itemName, padding, Color.WHITE);
                itemView.setLayoutParams(lpItem);
                itemView.setPadding(vGap, 0, vGap, 0);
                itemView.setMinimumWidth(minWidth);
                itemView.setBackgroundResource(bkColorNormal);
                itemView.setOnClickListener(v -> {
                    try {
                        ViewGroup lastView = (ViewGroup) sctBar.getTag();
                        if(lastView != null){
                            if (lastView == itemView) {
                                return;
                            }
                            lastView.setBackgroundResource(bkColorNormal);
                        }

                        sctBar.setTag(itemView);
                        itemView.setBackgroundResource(bkColorSelect);
                        listener.onItemSelected(itemView, index);

                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                });

                if (selIndex == i) {
                    sctBar.setTag(itemView);
                    itemView.setBackgroundResource(bkColorSelect);
                }

                sctBar.addView(itemView);
            }
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Finds views and wires controls. The order matters: effectPanel is looked up before
	 * initQuickDecorBar may show it, initCaptureControls then reads that visibility and
	 * quickTabButton, and updateLayoutByOrientation needs decorPanel and bottomTabBar from the
	 * init steps before it. loadFilterBar finishes later by itself, building the filter list once
	 * the thumbnails are loaded.
	 */
	public void initViews() {
		try {
            hintText = findViewById(ViewIds.hintText);
            effectPanel = findViewById(ViewIds.effectPanel);
            saveLayout = findViewById(ViewIds.saveLayout);
            levelBarLayout = findViewById(ViewIds.levelBarLayout);

            tipView = findViewById(ViewIds.tipView);
            tipIcon = findViewById(ViewIds.tipIcon);
            tipText = findViewById(ViewIds.tipText);

            switchButton = findViewById(ViewIds.switchButton);
            // Switching cameras reopens the preview with the current ratio's aspect.
            switchButton.setOnClickListener(v -> runSafe(() -> cameraHelper.switchCamera(getRatioAspect())));

            soundButton = findViewById(ViewIds.soundButton);
            soundButton.setOnClickListener(v -> {
                try {
                    // Toggling sound saves the choice, updates the helper, the icon and a 2 s
                    // hint, and closes any quick panel.
                    soundEnabled = !soundEnabled;

                    PrefSave.setInt("Camera_Sound_Active", soundEnabled ? 1 : 0);
                    cameraHelper.setShutterSound(soundEnabled);

                    if (soundEnabled) {
                        soundButton.setImageResource(ResourceIds.soundOn);
                    } else {
                        soundButton.setImageResource(ResourceIds.soundOff);
                    }

                    hintText.setText(soundEnabled ? StringRes.soundOn : StringRes.soundOff);
                    AnimLib.fadeOut(hintText, 2000);

                    showQuickPanel(null, false);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            if (soundEnabled) {
                soundButton.setImageResource(ResourceIds.soundOn);
            } else {
                soundButton.setImageResource(ResourceIds.soundOff);
            }

            flashButton = findViewById(ViewIds.flashButton);
            flashButton.setOnClickListener(v -> {
                try {
                    // Flash only moves between 0 (off) and 2 (auto); pressing from any value other
                    // than 2 goes to auto.
                    if (flashMode == 2) {
                        flashMode = 0;
                        flashButton.setImageResource(ResourceIds.flashOff);
                    } else {
                        flashMode = 2;
                        flashButton.setImageResource(ResourceIds.flashAuto);
                    }

                    hintText.setText("Flash: " + (flashMode == 2 ? "Auto" : "OFF"));
                    AnimLib.fadeOut(hintText, 2000);

					cameraHelper.setFlashMode(flashMode);
					PrefSave.setInt("Camera_Flash_Mode", flashMode);

                    showQuickPanel(null, false);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            // Any stored mode other than 0 shows the auto icon.
            if (flashMode == 0) {
                flashButton.setImageResource(ResourceIds.flashOff);
            } else {
                flashButton.setImageResource(ResourceIds.flashAuto);
            }

            touchButton = findViewById(ViewIds.touchButton);
            // While the button is held, the filter and decorations are turned off to show the
            // original image; release or cancel turns both on again.
            touchButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int act = event.getAction();
                    switch (act) {
						case MotionEvent.ACTION_DOWN:
							hintText.setText(StringRes.showOriginal);
							AnimLib.fadeOut(hintText, 1000);
							renderer.setFilterEnabled(false);
							overlayView.setEnableFacy(false);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							renderer.setFilterEnabled(true);
							overlayView.setEnableFacy(true);
							break;
					}

                    return true;
                }
            });

            timerView = findViewById(ViewIds.timerView);
            // When the countdown started by the shutter button ends, the picture is taken.
            timerView.setTimerListener(new TimerView.TimerListener(){
                @Override
                public void onTimerFinished() {
                    takePicture();
                }
                @Override
                public void onTick(int seconds) {}
            });

            /** Quick decor bar. */
            initQuickDecorBar();

            /** Init Capture bar */
            initCaptureControls();

            /** Init bottom tab buttons */
            initFilterButtons();

            /** Init Beauty panel buttons */
            initBeautyLevels();

            /* Load filter items from assets! */
            loadFilterBar();

            /** Init Zoom, ratio and timer controls */
            initZoomControls();

            updateLayoutByOrientation();

            /** Init Tip icon in project. **/
            tipState = 0;
            tipAnim = AnimationUtils.loadAnimation(activity, AnimIds.tipBlink);
            // The first guide tip appears only until setTipState(3) records that tips were shown.
            if (PrefSave.getInt("Camera_Tips_Shown", 0) == 0) { // Show first time only!
                setTipState(1);
            }

            if (AppMain.isBetaVersion() && Log.debugTools) {
                initDebugTools();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

    /**
     * Builds the quick decoration tabs and item list. View 0 is the overlay frame tab, views 1 to
     * viewCnt - 2 are the first face-decoration tabs, and the last is a more button, with viewCnt
     * = min(tabCnt + 2, 4). Five kept tabs give frame, tab 0, tab 1, more; one kept tab gives
     * frame, tab 0, more. The bar is hidden when fewer than two face-decoration tabs are shown,
     * and the saved tab is loaded at once if the list was left open.
     */
    public void initQuickDecorBar() {
        Log.d("CameraTaker", "# initQckDecorBar... ");
        try {
            final int tabID = PrefSave.getInt("Camera_QuickDeco_TabId", 0);
            final int QuickSt = PrefSave.getInt("Camera_QuickDeco_Show", 1);

            ViewGroup decorParentBar = findViewById(ViewIds.quickDecoBarParent);
            final ViewGroup decorBar = findViewById(ViewIds.quickDecoTabs);
            quickDecoList = findViewById(ViewIds.quickDecoList);
            quickAdapter = new DQuickAdapter(activity, new DQuickAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int pos, View v) {
                    try {
                        // The last adapter position is treated as the more item. View n for n > 0
                        // shows quickTabDirs[n - 1], so the picker opens at selTabId - 1; the
                        // frame tab opens the picker for type 1 instead.
                        final int selTabId = (int) quickTabButton.getTag();
                        if (pos >= quickDecoItems.size() - 1) { /// More decor!
                            if (selTabId == 0) {
                                openDecorPickerFor(1, -1, true);
                            } else {
                                openDecorPicker(selTabId - 1, quickTabNames, quickTabDirs);
                            }
                        } else { /// Select decor item
                            // Items from the frame tab become whole-image overlays; items from the
                            // other tabs become face decorations.
                            String pattern = quickDecoItems.get(pos);
                            if (selTabId == 0) {
                                applyOverlayItem(pattern);
                            } else {
                                selectFacyItem(pattern);
                            }

                            showInterstitialAd();
                        }
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }
                }

                @Override
                public void onItemLongClick(final int pos, View v) {
                    // Only in beta verbose builds: a long press shows the cell size and the
                    // thumbnail's path, size and format.
                    if (AppMain.isBetaVersion() && Log.verbose) {
                        String szInfo = String.format("Cell Sz: %dx%d", cellWidth, cellHeight);
                        Object holder = v.getTag();
                        if (holder != null && holder instanceof DQuickAdapter.ItemHolder) {
                            DQuickAdapter.ItemHolder hlder = (DQuickAdapter.ItemHolder) holder;
                            Drawable imgDwb;
                            imgDwb = hlder.imageView.getDrawable();
                            BitmapDrawable drwImg = (BitmapDrawable) imgDwb;
                            Bitmap bmpImg = drwImg.getBitmap();

                            szInfo += "\nItemPath: " + quickDecoItems.get(pos);
                            szInfo += "\n Sampler: 3";
                            szInfo += "\n ThumbSz: " + new Size(bmpImg.getWidth(), bmpImg.getHeight());
                            szInfo += "\n Format: " + bmpImg.getConfig();
                        }

                        Log.alertDlg(activity, "Decor Item", szInfo);
                    }
                }
            });

            // Cells are square, 80 dp each way.
            cellWidth = cellHeight = AppUtil.dp2Px(80);

            quickAdapter.setItemSize(cellWidth, cellHeight);
            DQuickAdapter.setQckViewLayoutMgr(quickDecoList, 2);
            quickDecoList.setAdapter(quickAdapter);

            /** Quick bar control button. */
            quickToggleButton = findViewById(ViewIds.quickToggleButton);
            quickToggleButton.setOnClickListener(view -> toggleBottomBar(!isViewShow(quickDecoList), true));

            /* Load quick decor tabs */
            String[] names = DecorMgr.getTabs(4, false);
            String[] dirs = DecorMgr.getTabs(4, true);
            int tabCnt = (names != null) ? names.length : 0;

            if (Log.verbose) {
                Log.d("CameraTaker", " DcTab names: " + Arrays.toString(names));
                Log.d("CameraTaker", " DcTab dirs: " + Arrays.toString(dirs));
            }

            List<String> rawNames = new ArrayList<String>(), rawDirs = new ArrayList<String>();
            String[] cfgDirs = FacyLive.getCfgDirs();

            for (int i = 0; i < tabCnt; i++) {
                // A tab is kept when its folder ends with one of the config folder names; when
                // there are no config folders, every tab is kept.
                if (cfgDirs != null && cfgDirs.length != 0) { /// Keep only tabs with a face config dir.
                    for (int j = 0; j < cfgDirs.length; j++) {
                        if (dirs[i].endsWith(cfgDirs[j])) {
                            rawNames.add(names[i]);
                            rawDirs.add(dirs[i]);
                            break;
                        }
                    }
                } else {
                    rawNames.add(names[i]);
                    rawDirs.add(dirs[i]);
                }
            }

            tabCnt = rawNames.size();
            Log.d("CameraTaker", " Valid Facy tabCnt = " + tabCnt);

            quickTabNames = new String[tabCnt];
            quickTabDirs = new String[tabCnt];

            int viewCnt = Math.min(tabCnt + 2, 4);
            String[] tShowNames = new String[viewCnt];
            String[] tShowTabs = new String[viewCnt];

            // Runs to the larger of the two counts so that both the pick arrays and the shown
            // arrays are filled.
            for (int i = 0; i < Math.max(tabCnt, viewCnt); i++) {
                if (i < tabCnt) {
                    quickTabNames[i] = rawNames.get(i);
                    quickTabDirs[i] = rawDirs.get(i);
                }

                if (i == 0) {
                    String[] tmpNames = DecorMgr.getTabs(1, false);
                    String[] tmpDirs = DecorMgr.getTabs(1, true);

                    tShowNames[i] = (tmpNames != null && tmpNames.length > 0) ? tmpNames[0] : "Reserved";
                    tShowTabs[i] = (tmpDirs != null && tmpDirs.length > 0) ? tmpDirs[0] : "None";
                } else if (i == viewCnt - 1) { /// viewIdx = viewCnt - 1: More button!
                    tShowNames[i] = "...";
                    tShowTabs[i] = "None";
                } else if (i < viewCnt) {
                    tShowNames[i] = rawNames.get(i - 1);
                    tShowTabs[i] = rawDirs.get(i - 1);
                }
            }

            if (Log.verbose) {
                Log.d("CameraTaker", " Pick tabs: " + Arrays.toString(quickTabNames));
                Log.d("CameraTaker", " Pick dirs: " + Arrays.toString(quickTabDirs));
            }

            final int normalColor = Color.rgb(91, 91, 91);
            for (int i = 0; i < viewCnt; i++) {
                final int viewIdx = i;
                final String selTabDir = tShowTabs[i];
                // The frame tab's grid uses four columns and the other tabs three.
                final int spanCnt = (i == 0) ? 4 : 3;

                Button tabButton = AppHelper.addQuickTabButton(decorBar, tShowNames[i], normalColor, (v) -> {
                    // The more button opens the picker over all kept tabs and collapses the item
                    // list 500 ms later instead of selecting a tab.
                    if (viewIdx == viewCnt - 1) {
                        openDecorPicker(-1, quickTabNames, quickTabDirs);
                        // Hide module
                        decorBar.postDelayed(() -> toggleBottomBar(false, false), 500);
                        return;
                    }

                    selectQuickTab((Button) v, selTabDir, true, spanCnt);
                    PrefSave.setInt("Camera_QuickDeco_TabId", viewIdx);
                });

                tabButton.setTag(i);
                // quickTabButton is set to the saved tab even when the list was closed, because
                // later code reads its tag; QuickSt > 0 means the list was left open.
                if (i == tabID) {
                    if (QuickSt > 0) {
                        selectQuickTab(tabButton, selTabDir, true, spanCnt);
                        effectPanel.setVisibility(View.VISIBLE);
                    }
                    quickTabButton = tabButton;
                } else if (i == viewCnt - 1) { /// viewIdx = viewCnt-1: is More button!
                    // The more button is drawn narrower, 30 dp wide, with its own background.
                    ViewGroup.LayoutParams mrpms = tabButton.getLayoutParams();
                    mrpms.width = AppUtil.dp2Px(30);
                    tabButton.setLayoutParams(mrpms);
                    tabButton.setBackgroundResource(ResourceIds.moreTabBackground);
                }
            }

            /* Hide the tab bar when there are too few tabs */
            if (viewCnt - 2 <= 1)
                decorParentBar.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Looks up the quick panels and builds the zoom wheel and the ratio, timer and decoration
	 * buttons. Each panel's tag is set to its button, which showQuickPanel uses to highlight it.
	 * The ratio and timer bars are built only the first time their panel opens.
	 */
	private void initZoomControls() {
		try {
            subPanel = findViewById(ViewIds.subPanel);
            zoomPanel = findViewById(ViewIds.zoomPanel);
            ratioPanel = findViewById(ViewIds.ratioPanel);
            timerPanel = findViewById(ViewIds.timerPanel);
            quickPanel = findViewById(ViewIds.quickPanel);

            /** List group for control mutex **/
            panelGroups.add(zoomPanel);
            panelGroups.add(ratioPanel);
            panelGroups.add(timerPanel);
            panelGroups.add(quickPanel);

            /** Hint text to show zoom level **/
            zoomText = findViewById(ViewIds.zoomText);

            /** Wheel view for select zoom level **/
            zoomWheel = findViewById(ViewIds.zoomWheel);
            final float minZoom = cameraHelper.getMinZoom();
            final float maxZoom = cameraHelper.getMaxZoom();
            // One wheel label per 0.1 step: with zoom from 1.0 to 8.0 there are 71 labels, 1.0 to
            // 8.0, and label i is (minZoom * 10 + i) / 10.
            final int zoomCount = Math.round((maxZoom - minZoom) * 10);
            final List<String> zoomLabels = new ArrayList<String>();
            for (int i = 0; i <= zoomCount; i++)
                zoomLabels.add(String.format("%.1f", (minZoom * 10 + i) / 10.00f));

            zoomWheel.setItems(zoomLabels, "x", 1.5f, true);
            zoomWheel.setWheelItemListener(new WheelView.WheelItemListener() {
                @Override
                public void onItemSelected(int selPos) {
                    try {
                        Log.d("CameraTaker", "Wheel zoom select: " + zoomLabels.get(selPos));
                        // The inverse of the label formula, so wheel position 14 with minZoom 1.0
                        // sets zoom 2.4.
                        float zoomRatio = (minZoom * 10 + selPos) / 10.00f;
                        cameraHelper.setZoom(zoomRatio);

                        zoomText.setText(String.format("%.1f", zoomRatio));
                    } catch (Exception e) {
                        AppUtil.handleException(e);
                    }

                }
            });

            /** Zoom 1x button **/
            zoomButton = findViewById(ViewIds.zoomButton);
            zoomButton.setOnClickListener(v -> {
                showQuickPanel(zoomPanel, false);
            });

            zoomPanel.setTag(zoomButton);

            /** Ratio button & panel **/
            ratioButton = findViewById(ViewIds.ratioButton);
            int ratioCode = getRatioCode();
            if (ratioCode == 11)
                ratioButton.setImageResource(ResourceIds.ratio11);
            else if (ratioCode == 34)
                ratioButton.setImageResource(ResourceIds.ratio34);
            else if (ratioCode == 916)
                ratioButton.setImageResource(ResourceIds.ratio916);
            else
                ratioButton.setImageResource(ResourceIds.ratioFull);

            ratioButton.setOnClickListener(v -> {
                showQuickPanel(ratioPanel, false);
                // showQuickPanel toggles, so the bar is built only when this click left the panel
                // open.
                if (isViewShow(ratioPanel)) {
                    if (ratioList == null) {
                        try {
                            Log.d("CameraTaker", "# First goto Ratio, init on-demand...");
                            ratioList = findViewById(ViewIds.ratioList);
                            initConfigBar(ratioList,
                                    new String[]{"1:1", "3:4", "9:16", "FULL"},
                                    new int[]{ResourceIds.ratio11, ResourceIds.ratio34, ResourceIds.ratio916, ResourceIds.ratioFull},
                                    ratioIndex,
                                    (view, idx) -> {
                                        showQuickPanel(null, false);
                                        // A new ratio is saved and pendingAction set to 2, so the
                                        // next onPreviewOpened resets the overlay view mode after
                                        // updateRatio restarts the preview.
                                        if (ratioIndex != idx) {
                                            ratioIndex = idx;
                                            PrefSave.setInt("Camera_Capture_Ratio", idx);
                                            pendingAction = 2;
                                            updateRatio(getRatioCode());
                                        }
                                    });
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                    }
                }
            });

            ratioPanel.setTag(ratioButton);

            /** Timer based shutter button & panel **/
            timerButton = findViewById(ViewIds.timerButton);
            // A positive value other than 3, 6 or 9 keeps the icon from the layout.
            if (timerSeconds <= 0) {
                timerButton.setImageResource(ResourceIds.timerOff);
            } else if (timerSeconds == 3) {
                timerButton.setImageResource(ResourceIds.timer3);
            } else if (timerSeconds == 6) {
                timerButton.setImageResource(ResourceIds.timer6);
            } else if (timerSeconds == 9) {
                timerButton.setImageResource(ResourceIds.timer9);
            }

            timerButton.setOnClickListener(v -> {
                showQuickPanel(timerPanel, false);
                if (isViewShow(timerPanel)) {
                    if (timerList == null) {
                        try {
                            Log.d("CameraTaker", "# First goto Timer, init on-demand...");
                            timerList = findViewById(ViewIds.timerList);
                            String[] timerNames = new String[]{getString(StringRes.timerOff), getString(StringRes.timer3s), getString(StringRes.timer6s), getString(StringRes.timer9s)};
                            int[] timerIcons = new int[]{
                                    ResourceIds.timerOff, ResourceIds.timer3, ResourceIds.timer6, ResourceIds.timer9};
                            final int[] timerValues = new int[]{
                                    0, 3, 6, 9};

                            // Finds the bar index of the current timer; an unmatched value leaves
                            // Off highlighted.
                            int defVal = 0;
                            for (int i = 0; i < timerValues.length; i++) {
                                if (timerSeconds == timerValues[i])
                                    defVal = i;
                            }

                            initConfigBar(timerList, timerNames, timerIcons, defVal,
                                    (timerView, idx) -> {
                                        showQuickPanel(null, false);
                                        setTimerSeconds(timerValues[idx]);
                                    });
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                    }
                }
            });

            timerPanel.setTag(timerButton);

            /** Quick Decorations panel **/
            decoButton = findViewById(ViewIds.decoButton);
            decoButton.setOnClickListener(v -> {
                try {
                    showQuickPanel(quickPanel, false);
                    // The deform and art bars are built the first time the panel opens;
                    // initEffectBars checks that itself.
                    if (isViewShow(quickPanel)) {
                        initEffectBars();
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });
            quickPanel.setTag(decoButton);
        } catch(Exception e) {
            AppUtil.handleException(e);
        }
	}

    /**
     * Wires the config panels, the shared level seek bar, the beauty, filter and effect buttons
     * and the shutter.
     */
    private void initCaptureControls() {
		try {
            decorPanel = findViewById(ViewIds.decorPanel);
            beautyPanel = findViewById(ViewIds.beautyPanel);
            deformPanel = findViewById(ViewIds.deformPanel);
            filterPanel = findViewById(ViewIds.filterPanel);
            filterListContainer = findViewById(ViewIds.filterList);

            panelList.add(beautyPanel);
            panelList.add(filterPanel);
            panelList.add(deformPanel);
            panelList.add(effectPanel);
            levelSeekBar = findViewById(ViewIds.levelSeekBar);
            levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags are applied, so setProgress calls from code never send
                    // values. A drag goes to whichever config panel is showing: beauty as type 1,
                    // filter as type 2, or the effect panel's decoration if it has a seek value.
                    if (fromUser) {
                        try {
                            hintText.setText(progress + "");
                            hintText.setVisibility(View.VISIBLE);
                            if (isViewShow(beautyPanel)) {
                                applyCameraParamLocal(1, progress, beautyLevel, 0);
                            } else if (isViewShow(filterPanel)) {
                                applyCameraParamLocal(2, progress, 0, 0);
                            } else if (isViewShow(effectPanel)) {
                                if (overlayView.hasSeekFacy())
                                    overlayView.setSeekFacyValue(progress);
                            }
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
					}
				}

				@Override
                public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
                public void onStopTrackingTouch(SeekBar seekBar) {
					hintText.setVisibility(View.GONE);
				}

            });

            beautyButton = findViewById(ViewIds.beautyButton);
            beautyButton.setOnClickListener(v -> {
                try {
                    // -1 tells showCfgPanel to keep the level bar hidden, which happens at beauty
                    // level 0 and likewise at filter 0 below.
                    int seekVal = beautyLevel > 0 ? beautyValue : -1;
                    showCfgPanel(beautyPanel, beautyButton, seekVal);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            filterButton = findViewById(ViewIds.filterButton);
            filterButton.setOnClickListener(v -> {
                try {
                    int seekVal = filterIndex > 0 ? filterStrength : -1;
                    showCfgPanel(filterPanel, filterButton, seekVal);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            effectButton = findViewById(ViewIds.effectButton);
            effectButton.setOnClickListener(v -> {
                try {
                    toggleBottomBar(true, false);
                    // The overlay frame tab has no seek value, so its level bar stays hidden.
                    int seekVal = (int) quickTabButton.getTag() == 0 ? -1 : overlayView.getSeekFacy();
                    showCfgPanel(effectPanel, effectButton, seekVal);
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });
            // initQuickDecorBar may already have shown the effect panel; marking the button and
            // recording it in decorPanel's tag lets the back key close the panel.
            if (isViewShow(effectPanel)) {
                effectButton.setBackgroundResource(ResourceIds.barItemSelected);
                decorPanel.setTag(effectButton);
            }

            /** Make shutter icon in bar. **/
            shutterButton = findViewById(ViewIds.shutterButton);
            shutterButton.setOnClickListener(v -> {
                try {
                    // Any shot dismisses the tips for good.
                    if (tipState > 0)
                        setTipState(3);

                    // With a timer set the countdown starts and onTimerFinished takes the picture;
                    // otherwise it is taken now.
                    if (timerSeconds > 0 && timerView != null) {
                        timerView.start(timerSeconds);
                    } else {
                        takePicture();
                    }
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            tabIconList.add(beautyButton);
            tabIconList.add(effectButton);
            tabIconList.add(filterButton);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Wires the landscape tab bar. Each tab resets all tab backgrounds, clicks the matching
	 * portrait button and then copies that button's new background, so the tab shows whether the
	 * panel ended up open.
	 */
	private void initFilterButtons() {
		bottomTabBar = findViewById(ViewIds.bottomTabBar);
		try {
            View shutterView = findViewById(ViewIds.shutterTab);
            // The shutter tab just clicks the shutter button, so both share one path.
            shutterView.setOnClickListener(v -> shutterButton.performClick());

            final View effectTabView = findViewById(ViewIds.effectTab);
            effectTabView.setOnClickListener(v -> {
                try {
                    for (View tabView : tabButtons) {
                        tabView.setBackgroundResource(ResourceIds.tabNormal);
                    }

                    effectButton.performClick();
                    v.setBackground(effectButton.getBackground());
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            View beautyTabView = findViewById(ViewIds.beautyTab);
            beautyTabView.setOnClickListener(v -> {
                try {
                    for (View tabView : tabButtons) {
                        tabView.setBackgroundResource(ResourceIds.tabNormal);
                    }

                    beautyButton.performClick();
                    v.setBackground(beautyButton.getBackground());
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            View filterTabView = findViewById(ViewIds.filterTab);
            filterTabView.setOnClickListener(v -> {
                try {
                    for (View tabView : tabButtons) {
                        tabView.setBackgroundResource(ResourceIds.tabNormal);
                    }

                    filterButton.performClick();
                    v.setBackground(filterButton.getBackground());
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });

            tabButtons.add(beautyTabView);
            tabButtons.add(effectTabView);
            tabButtons.add(filterTabView);
        } catch (Exception e) {
		    AppUtil.handleException(e);
        }
	}

    /**
     * Beta-only debug bar with buttons for camera info, the choice of face API and the native
     * debug modes. Each toggle button's tag holds its new boolean state when its listener runs.
     */
    private void initDebugTools() {
		try {
            ViewGroup debugBar = findViewById(ViewIds.debugBar);
            debugBar.setVisibility(View.VISIBLE);

            AppHelper.addNewToolButton(debugBar, ResourceIds.iconInfo, null, false, v -> {
                String info = "Type: " + ((cameraHelper instanceof Camera1Helper) ? "Legacy Camera1." : "New Camera2.");
                info += "\nPreview size: " + cameraHelper.getPreviewSize();
                info += "\nPicture size: " + cameraHelper.getPictureSize();
                info += "\nRotation " + cameraHelper.getRotation();
                info += "\n";
                info += "\nScreen fullSz: " + AppUtil.getScreenFullSize(activity);
                info += "\nOverlay size: " + new Size(overlayView.getWidth(), overlayView.getHeight());
                RectF rectPrv = new RectF(), rectPic = new RectF();
                overlayView.getDisplayRect(rectPrv, 0);
                info += "\nOverlay preview: " + rectPrv;
                overlayView.getDisplayRect(rectPic, 1);
                info += "\nOverlay visible: " + rectPic;

                Log.alertDlg(activity, "Camera Info", info);
            });

            final List<View> apiViews = new ArrayList<View>();
            // Only the Camera2 helper offers the switch. Choosing the native library shows the
            // native-only buttons, and the preview restarts so the change takes effect.
            if (cameraHelper instanceof Camera2Helper) {
                /* Camera API Toggle! */
                AppHelper.addNewToolButton(debugBar, 0, "C++|Jav", !cameraHelper.isEmbedFaceApi(), v -> {
                    boolean useDefaultAPI = (boolean) v.getTag();
                    Log.toast(activity, "Change Facial API to: " + (useDefaultAPI ? "LibC++" : "EmbedAPI"));

                    cameraHelper.setEmbedFaceApi(!useDefaultAPI);
                    for (View view : apiViews) {
                        view.setVisibility(useDefaultAPI ? View.VISIBLE : View.INVISIBLE);
                    }

                    refreshDebugFlags(); /// Update debug flags status for cameraHelper.
                    runSafe(() -> cameraHelper.restartPreview(getRatioAspect()));
                });
            }

            apiViews.add(AppHelper.addNewToolButton(debugBar, 0, "Mir|Mir", false, v -> {
                boolean drawOn = (boolean) v.getTag();
                // Mirror drawing needs the native face path; with the embedded API it does
                // nothing.
                if (cameraHelper.isEmbedFaceApi()) {
                    if (drawOn) {
                        Log.toast(activity, "DrawOn only works LibC++!");
                    }

                    return;
                }

                // A zero return means the native build has no debug support, and the flag stays as
                // it was.
                if (NativeFunc.setCameraDebug(drawOn, deformDebug, debugBitmap) == 0) { /// Enable debug information!
                    Log.toast(activity, "DrawOn not enable in native! Please re-build!");
                } else {
                    Log.toast(activity, "Turn DrawOn = " + drawOn);
                    mirrorDebug = drawOn;
                    overlayView.setMirrorImage(drawOn ? mirrorBitmap : null);

                    refreshDebugFlags();
                }
            }));

            apiViews.add(AppHelper.addNewToolButton(debugBar, 0, "Dfm|Dfm", false, v -> {
                boolean deformOn = (boolean) v.getTag();
                if (cameraHelper.isEmbedFaceApi()) {
                    Log.toast(activity, "Deform preview only work for Native C++!");
                    return;
                }

                if (NativeFunc.setCameraDebug(mirrorDebug, deformOn, debugBitmap) == 0) { /// Enable debug information!
                    Log.toast(activity, "Deform not enable in native! Please re-build!");
                } else {
                    Log.toast(activity, "Turn Deform = " + deformOn);
                    deformDebug = deformOn;
                    refreshDebugFlags();
                }
            }));

            apiViews.add(AppHelper.addNewToolButton(debugBar, ResourceIds.iconImage, "IMG|IMG", false, v -> {
                boolean debugPic = (boolean) v.getTag();
                if (cameraHelper.isEmbedFaceApi()) {
                    Log.toast(activity, "Photo Camera frame only works LibC++ FaceAPI!");
                    return;
                }

                // Turning it on picks a photo to use as the camera frame; turning it off frees
                // that bitmap and clears it in native code.
                if (debugPic) {
                    openPhotoPicker();
                } else {
					if (debugBitmap != null && !debugBitmap.isRecycled())
						debugBitmap.recycle();

                    debugBitmap = null;
                    NativeFunc.setCameraDebug(mirrorDebug, deformDebug, null);
                }
            }));

			AppHelper.addNewToolButton(debugBar, ResourceIds.iconMakeup, "MKP|MKP", false, v -> {
				boolean makeup = (boolean) v.getTag();
				Log.toast(activity, "Turn Makeup mode = " + makeup);

				makeupMode = makeup;
				NativeFunc.setCameraMakeup(makeup);
			});

            AppHelper.addNewToolButton(debugBar, ResourceIds.iconDebugFace, "ON|OFF", Log.debugFace, v -> {
                boolean debugFacy = (boolean) v.getTag();
                Log.toast(activity, "Turn Dbg-Face = " + debugFacy);
                Log.debugFace = debugFacy;
                refreshDebugFlags();
            });

            AppHelper.addNewToolButton(debugBar, ResourceIds.iconDebugArea, "ON|OFF", Log.debugArea, v -> {
                boolean debugArea = (boolean) v.getTag();
                Log.toast(activity, "Turn Dbg-Area = " + debugArea);
                Log.debugArea = debugArea;
                refreshDebugFlags();
            });

            AppHelper.addNewToolButton(debugBar, 0, "Tst|Tst", Log.debugToast, v -> {
                boolean debugToast = (boolean) v.getTag();
                Log.toast(activity, "Turn Dbg-Toast = " + debugToast);
                Log.debugToast = debugToast;
            });

            AppHelper.addNewToolButton(debugBar, 0, "Tip", false, v -> {
                Log.toast(activity, "Check showing tip-guide!");
                if (tipState == 0) {
                    setTipState(1);
                }
            });

            // Saves a picture of the whole camera view to the gallery.
            AppHelper.addNewToolButton(debugBar, ResourceIds.iconSave, null, false, v -> {
                Log.toast(activity, "Saved Camera-View to DCIM!");
                Bitmap viewBmp = BitmapHelper.getBitmapFromView(findViewById(ViewIds.cameraView));
                MediaHelper.saveImageGallery(viewBmp, "Camera_View.png", 100);
            });

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	//======= Load/Release Resource =========
	public void showSaveLayout() {
		// Shows the save result panel with the file name. When ads are on, it also opens a modal
		// dialog with a thumbnail, an OK button and, when the gallery URI is found, an edit
		// button; the dialog's close button appears and the dialog becomes cancelable only after
		// 2000 ms. It touches views, so saveOrShowPicture posts it to the UI thread.
		Log.d("CameraTaker", "# showSaveLayout "+savedFileName);
		try {
            saveLayout.setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(ViewIds.saveCloseButton)).setOnClickListener((view) -> {
                saveLayout.setVisibility(View.GONE);
            });

            ((TextView)findViewById(ViewIds.savePathText)).setText("Saved in: /DCIM/YouFace");
            ((TextView)findViewById(ViewIds.saveFileText)).setText("File: " + savedFileName);

            ((ImageButton)findViewById(ViewIds.saveExitButton)).setOnClickListener((view) -> {
                exitCamera();
            });

            ((ImageButton)findViewById(ViewIds.saveBackButton)).setOnClickListener((view) -> {
                saveLayout.setVisibility(View.GONE);
            });

            if (AppHelper.adsMode > 0) {
                final Dialog dialog = new Dialog(CameraTaker.this, StyleIds.dialogTheme);
                dialog.setContentView(LayoutIds.saveDialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                ImageView bmpImgV = dialog.findViewById(ViewIds.dialogImage);
                bmpImgV.setVisibility(View.VISIBLE);
                bmpImgV.setImageBitmap(savedThumb);

                TextView dlgTxtView = dialog.findViewById(ViewIds.hintText);
                dlgTxtView.setText(StringRes.savedMessage);

                // Edit is offered only when the saved file has a gallery URI; it leaves the camera
                // and opens MakeupStudio with that image.
                final Uri savedUri = MediaHelper.getImageUriGallery(savedFileName);
                if (savedUri != null) {
                    Button editBtn = dialog.findViewById(ViewIds.dialogEditButton);
                    editBtn.setText(StringRes.editPhoto);
                    editBtn.setVisibility(View.VISIBLE);
                    editBtn.setOnClickListener(v -> {
                        try {
                            dialog.dismiss();
                            saveLayout.setVisibility(View.GONE);
                            exitCamera();

                            Intent peBeauty = new Intent(activity, MakeupStudio.class);
                            peBeauty.putExtra("CoMode", "Makeup");
                            peBeauty.putExtra("GoCrop", "Skip");
                            peBeauty.setData(savedUri);
                            startActivity(peBeauty);
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                    });
                }

                Button okBtn = dialog.findViewById(ViewIds.dialogOkButton);
                okBtn.setText(StringRes.dialogOk);
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setOnClickListener(v -> {
                    dialog.dismiss();
                    saveLayout.setVisibility(View.GONE);
                    // New ads are requested for the next save.
                    adsMgr.requestAds(null);
                });

                View closeBtn = dialog.findViewById(ViewIds.dialogCloseButton);
                closeBtn.setVisibility(View.GONE);
                closeBtn.postDelayed(() -> {
                    dialog.setCancelable(true);
                    closeBtn.setVisibility(View.VISIBLE);
                }, 2000);

                ViewGroup adsLayout = dialog.findViewById(ViewIds.adsLayout);
                adsMgr.showBanner(adsLayout);

                dialog.show();
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Marks the activity as finishing, then finishes only after the helper reports the preview
	 * stopped, moving that step to the UI thread.
	 */
	public void exitCamera() {
		try {
			finishing = true;
            cameraHelper.stopPreview(() -> { runOnUiThread(() -> finish()); });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//======== Bar Pick Callback ============
	private void showQuickPanel(View panel, boolean forceShowHide) {
		// Hides every quick panel and clears its button highlight, then shows the given one unless
		// it was already open and forceShowHide is false, so a second click closes it.
		// forceShowHide keeps it open, as the zoom callback needs. A null panel just closes all.
		// subPanel's tag ends up holding the open panel or null.
		try {
			boolean hideOnly = isViewShow(panel);
			for (View group : panelGroups) {
				group.setVisibility(View.GONE);
				View tab = (View) group.getTag();
				if (tab != null) {
					tab.setBackgroundResource(ResourceIds.barItemNormal);
				}

				subPanel.setTag(null);
			}

			if (panel != null) {
				if (hideOnly && !forceShowHide) {
				} else {
					panel.setVisibility(View.VISIBLE);
					View subBar = (View) panel.getTag();
					if (subBar != null)
						subBar.setBackgroundResource(ResourceIds.barItemSelected);

					subPanel.setTag(panel);
                }
			}
		} catch(Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Works like showQuickPanel for the config panels: hides them and the level bar, unmarks the
	 * last button and shows the given panel unless it was open. A negative progress keeps the
	 * level bar hidden; otherwise the bar gets the value and appears when the fly-in animation
	 * ends.
	 */
	private void showCfgPanel(View panel, View panelButton, int progress) {
		try {
			boolean hideOnly = isViewShow(panel);
			for (View group : panelList) {
				group.setVisibility(View.GONE);
			}
			levelBarLayout.setVisibility(View.GONE);

            View lastButton = (View) decorPanel.getTag();
            if (lastButton != null)
                lastButton.setBackgroundResource(ResourceIds.barItemNormal);

            decorPanel.setTag(null);
			if (panel != null && !hideOnly) {
				panel.setVisibility(View.VISIBLE);
				if (panelButton != null)
					panelButton.setBackgroundResource(ResourceIds.barItemSelected);

				decorPanel.setTag(panelButton);

				if (progress < 0) {
					levelBarLayout.setVisibility(View.GONE);
                    AnimLib.flyIn(panel, 500, AnimLib.Direction.BOTTOM);
				} else {
					levelSeekBar.setProgress(progress);
                    AnimLib.flyIn(panel, 500, AnimLib.Direction.BOTTOM, () -> levelBarLayout.setVisibility(View.VISIBLE));
				}
			}
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Selects a beauty level, with v defaulting to that level's view. Picking the level already
	 * selected does nothing. The value resets to 50 and appears on the level bar only while the
	 * beauty panel is open.
	 */
	private void onBeautyLevelSelected(int itemIdx, View v) {
		try {
			if (itemIdx < 0 || itemIdx >= beautyViews.size())
				return;

			if (v == null) {
				v = beautyViews.get(itemIdx);
			}

			View lastView = (View) beautyButton.getTag();
			if (lastView != v) {
				if (lastView != null)
					lastView.setBackground(null);

				beautyButton.setTag(v);
				v.setBackgroundResource(ResourceIds.beautyItemSelected);

                int oldLevel = beautyLevel;
                // onlyParam is true only when going from a level above 0 to level 0, beauty off;
                // then refreshFilter rebuilds the whole effect set. Any other change, such as 0 to
                // 3 or 2 to 3, sends the new level straight to native code. So 2 to 0 refreshes
                // and 0 to 2 does not.
                boolean onlyParam = (oldLevel == 0 || (oldLevel > 0 && itemIdx != 0)) ? false : true;
				beautyLevel = itemIdx;
				PrefSave.setInt("Camera_Beauty_Level", beautyLevel);

                beautyValue = defaultBeautyValue;
				if (beautyLevel > 0 && isViewShow(beautyPanel)) {
					levelBarLayout.setVisibility(View.VISIBLE);
					levelSeekBar.setProgress(beautyValue);
				} else {
					levelBarLayout.setVisibility(View.GONE);
				}

                final int[] BtyItemsText = {
                        StringRes.beautyLevel0, StringRes.beautyLevel1, StringRes.beautyLevel2,
                        StringRes.beautyLevel3, StringRes.beautyLevel4
                };
                // The five strings follow the levels, so beautyViews must have at most five items.
                hintText.setText(BtyItemsText[beautyLevel]);
                AnimLib.fadeOut(hintText, 2000);

				if (onlyParam) {
					refreshFilter();
				} else {
					Log.d("CameraTaker"," Update beauty level...");

					applyCameraParamLocal(1, beautyValue, beautyLevel, 0);
				}

                // Each actual level change may show an interstitial ad.
                showInterstitialAd();
			}
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Selects a filter the same way as a beauty level, highlighting v and keeping it in
	 * filterPanel's tag. Strength resets to 85. Going to 0 from another filter calls
	 * refreshFilter; any other change loads the lookup texture now and gives it to the renderer.
	 */
	private void onFilterSelected(int itemIdx, View v) {
		try {
			if (itemIdx < 0 || itemIdx >= filterViews.size())
				return;

			if (v == null) {
				v = filterViews.get(itemIdx);
			}

			ViewGroup lastView = (ViewGroup) filterPanel.getTag();
			if (lastView != null) {
				if (lastView == v)
					return;

				lastView.setBackground(null);
			}

			filterPanel.setTag(v);
			v.setBackgroundResource(ResourceIds.barItemSelected);

            int oldFilter = filterIndex;
            boolean onlyParam = (oldFilter == 0 || (oldFilter > 0 && itemIdx != 0)) ? false : true;
			filterIndex = itemIdx;
			PrefSave.setInt("Camera_Beauty_Filter", filterIndex);

            filterStrength = defaultBeautyValue + 35;
			if (filterIndex > 0) {
				// isShown also requires every parent view to be visible.
				if (filterPanel.isShown()) {
					levelBarLayout.setVisibility(View.VISIBLE);
					levelSeekBar.setProgress(filterStrength);
				}

			} else {
				levelBarLayout.setVisibility(View.GONE);
			}

            // Index 0 shows the no-filter text instead of its file name.
            String filterText = (itemIdx == 0) ? getString(StringRes.filterNone) : filterNames.get(filterIndex);

            hintText.setText(filterText);
            AnimLib.fadeOut(hintText, 2000);

            if (onlyParam) {
                refreshFilter();
            } else {
                if (filterIndex > 0) {
                    Log.d("CameraTaker"," Update lookup texture...");
                    Bitmap bitmap = loadFilterBitmap();
                    // When the lookup load returns null, no renderer call is made.
                    if (bitmap != null)
                        renderer.setLookupTexture(bitmap);
                }
            }
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

    /*
    * stage == 1: First guide.
    * stage == 2: Second guide.
    * stage == 3: Stop showing tips guide.
    * */
    private void setTipState(int stage) {
        // Stage 1 shows the filter tip with the arrow upright, stage 2 the beauty tip with the
        // arrow turned 90 degrees, both blinking; stage 3 hides the tip and saves that tips were
        // shown. Any other value only clears the animation.
        try {
            tipState = stage;
            tipView.clearAnimation();
            tipIcon.setImageResource(ResourceIds.tipArrow);

            if (tipState == 1) {
                tipText.setText(StringRes.tipFilters);
                tipIcon.setRotation(0);

                tipView.setVisibility(View.VISIBLE);
                tipView.startAnimation(tipAnim);
            } else if (tipState == 2) {
                tipText.setText(StringRes.tipBeauty);
                tipIcon.setRotation(90);

                tipView.setVisibility(View.VISIBLE);
                tipView.startAnimation(tipAnim);
            } else if (tipState == 3) {
                tipView.setAnimation(null);
                tipView.setVisibility(View.GONE);

                tipState = 0;
                PrefSave.setInt("Camera_Tips_Shown", 1); // Saved tips shown!
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Null counts as hidden, and only VISIBLE counts as shown; INVISIBLE and GONE both give false.
	 */
	private static boolean isViewShow(View v) {
		return v == null ? false : v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Portrait shows the config panel buttons; landscape shows the bottom tab bar instead and
	 * copies each button's background to its tab by index, so selection states match.
	 */
	private void updateLayoutByOrientation() {
		try {
            if (isPortrait()) {
				decorPanel.setVisibility(View.VISIBLE);
				bottomTabBar.setVisibility(View.GONE);
			} else {
				decorPanel.setVisibility(View.GONE);
				bottomTabBar.setVisibility(View.VISIBLE);
                for (int i = 0; i < tabButtons.size(); i++) {
                    tabButtons.get(i).setBackground(tabIconList.get(i).getBackground());
                }
            }
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Face tracking stays on while the overlay has decoration items; in beta builds any debug flag
	 * keeps it on as well.
	 */
	private void refreshDebugFlags() {
		try {
            if (AppMain.isBetaVersion()) {
                boolean debugOn = deformDebug || mirrorDebug || Log.debugArea || Log.debugFace;
                cameraHelper.setFaceTracking(debugOn || overlayView.hasFacyItems());
            } else {
                cameraHelper.setFaceTracking(overlayView.hasFacyItems());
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }

	}

	//======= Init List Fragments =========
	private void setTimerSeconds(int timerSec) {
		// A running countdown is cancelled before the value changes, so a new choice never fires
		// an old timer. The choice is saved and shown as a 2 s hint.
		try {
            if (timerSeconds > 0 && timerView != null)
                timerView.cancel();

            timerSeconds = timerSec;
            if (timerSeconds <= 0) {
                timerButton.setImageResource(ResourceIds.timerOff);
            } else if (timerSeconds == 3) {
                timerButton.setImageResource(ResourceIds.timer3);
            } else if (timerSeconds == 6) {
                timerButton.setImageResource(ResourceIds.timer6);
            } else if (timerSeconds == 9) {
                timerButton.setImageResource(ResourceIds.timer9);
            }

            PrefSave.setInt("Camera_Timer_Value", timerSeconds);

            if (timerSeconds > 0)
                hintText.setText("Timer: " + timerSeconds +"s");
            else
                hintText.setText(StringRes.timerOff);

            AnimLib.fadeOut(hintText, 2000);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Updates the ratio icon and hint, then restarts the preview with the new aspect.
	 */
	private void updateRatio(final int toCode) {
		try {
			if (toCode == 11) {
				ratioButton.setImageResource(ResourceIds.ratio11);
	    	} else if (toCode == 34) {
				ratioButton.setImageResource(ResourceIds.ratio34);
	    	}else if (toCode == 916) {
				ratioButton.setImageResource(ResourceIds.ratio916);
	    	}else {
				ratioButton.setImageResource(ResourceIds.ratioFull);
	    	}

			hintText.setText(getRatioLabel());
			AnimLib.fadeOut(hintText, 2000);

			runSafe(() -> cameraHelper.restartPreview(getRatioAspect()));
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Calls the runnable on the current thread with no handling of its own, so an exception goes
	 * to the caller's catch.
	 */
	private void runSafe(Runnable runnable) {
		runnable.run();
	}

    /**
     * The sound object is created on first use and kept for later shots; onDestroy releases it.
     */
    private void playShutterSound() {
        try {
            if (shutterSound == null)
                shutterSound = new MediaActionSound();
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * When art, deform or decoration items are active, the rendered GL frame is captured, since it
	 * already holds those effects; the flash and sound happen here because the camera helper is
	 * not used. Otherwise the helper takes a full picture and pictureCallback saves it.
	 */
	public void takePicture() {
		Log.d("CameraTaker", "# takePicture...");
		if (artIndex > 0 || deformIndex > 0 || overlayView.hasFacyItems()) {
			overlayView.flash("#A5F2F2F2", 200);

			if (soundEnabled)
                playShutterSound();

            Size frameSz = renderer.getFrameSize();
            // Faces are read at the moment of the shot and mapped to the renderer's frame size,
            // then kept for the capture callback.
            final List<CameraHelper.FaceInfo> retFaces = overlayView.getFacesForSize(frameSz);
			renderer.captureFrame(new CameraRender.CaptureCallback() {
				@Override
				public void onCaptured(Bitmap bitmap) {
					saveOrShowPicture(bitmap, retFaces);
				}
			});
		} else {
            cameraHelper.takePicture(pictureCallback);
		}
	}

	private void updateFaces() {
		frameSync.detectFaces();
	}

	/**
	 * Decodes the camera JPEG, turns and flips it, applies beauty and filter natively, then draws
	 * decorations and saves. Returns false only when an exception is caught.
	 */
	public boolean saveCapturedPicture(byte[] jpegData, int frameDegree, boolean flipIt) {
		Log.d("CameraTaker", "# saveCameraImage angle= "+frameDegree+", lensb = "+flipIt);
		try {
            /** Capture current face items **/
            List<CameraHelper.FaceInfo> faces = overlayView.getPictureFaces();

            /** Decode captured picture **/
            Bitmap bitmap = BitmapHelper.decodeBitmapFromData(jpegData, 0, 0);

            /** Adjust capture image orientation. **/
            boolean flipX = false, flipY = false;

            // At 0 or 180 degrees the image is flipped vertically unless flipIt is set; at 90 or
            // 270 it is flipped horizontally unless flipIt is set. So 90 degrees with flipIt false
            // rotates by 90 and mirrors left to right, while 0 degrees with flipIt true skips the
            // matrix step.
            switch (frameDegree) {
                case 0:
                case 180:
                    flipY = !flipIt;
                    break;
                case 90:
                case 270:
                    flipX = !flipIt;
                    break;
            }

            if (frameDegree != 0 || flipX || flipY) {
                Log.d("CameraTaker", String.format(" Do matrix rotate/flip [%d][%b-%b]... ", frameDegree, flipX, flipY));

                Matrix m = new Matrix();
                // Rotation comes first and the flip is applied to the rotated image.
                m.postRotate(frameDegree);
                m.postScale(flipX ? -1 : 1, flipY ? -1 : 1);
                Bitmap fixBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

                // createBitmap can hand back the source itself, which must not then be recycled.
                if (bitmap != fixBmp)
                    bitmap.recycle();

                bitmap = fixBmp;
            }

            /** Apply filters with NativeFunc.procGLCameraFilterOnCapture. **/
            if (beautyLevel > 0 || filterIndex > 0) {
                // Native filtering runs only when beauty or a filter is on; the lookup is loaded
                // only for a filter.
                Bitmap lookup = (filterIndex > 0) ? loadFilterBitmap() : null;
                int filterWidth = (lookup != null) ? lookup.getWidth() : 0;
                int filterHeight = (lookup != null) ? lookup.getHeight() : 0;
                // Seven ints in a fixed order: image size, beauty level and value, lookup size (0
                // by 0 without a filter) and filter strength; the 7 passed next is this count.
                int[] intParams = {bitmap.getWidth(), bitmap.getHeight(), beautyLevel, beautyValue, filterWidth, filterHeight, filterStrength};
                NativeFunc.procGLCameraFilterOnCapture(intParams, 7, bitmap, lookup);

                // The lookup bitmap was loaded only for this capture and is freed after the native
                // call.
                if (lookup != null && !lookup.isRecycled())
                    lookup.recycle();
            }

            /** Draw deform and decoration items **/
            saveOrShowPicture(bitmap, faces);

        } catch (Exception e) {
            AppUtil.handleException(e);
            return false;
		}

		return true;
	}

    /**
     * Draws decorations onto the bitmap, then stores it. In snap mode it writes a JPEG to snapPath
     * and returns that path as the result before finishing; otherwise it saves to the gallery and
     * shows the save panel. UI steps go through runOnUiThread so they run on the UI thread
     * whichever thread calls this.
     */
    private void saveOrShowPicture(Bitmap bitmap, List<CameraHelper.FaceInfo> faces) {
        try {
            /** Draw deform and decoration items **/
            applyDecorOnImage(bitmap, faces, true);

            /** Save captured picture or indicate to editor. */
            if (snapPath != null) {
                BitmapHelper.saveBitmapJPG(bitmap, snapPath);
                bitmap.recycle();
                runOnUiThread(() -> {
                    Intent data = new Intent();
                    data.putExtra("SnapPath", snapPath);
                    setResult(RESULT_OK, data);
                    finish();
                });
            } else {
                // The quoted '.jpg' is literal text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'.jpg'");
                // The name is the prefix, twelve digits giving two each for year, month, day,
                // hour, minute and second, and the .jpg ending.
                savedFileName = "YFCam_" + sdf.format(new Date());

                MediaHelper.saveImageGallery(bitmap, savedFileName, 100);
                // The thumbnail is made before the bitmap is recycled below; the save panel shows
                // the thumbnail, not the bitmap.
                if (AppHelper.adsMode > 0)
                    savedThumb = AppHelper.getSaveThumbBitmap(bitmap, true);

                runOnUiThread(() -> showSaveLayout());

                bitmap.recycle();
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Draws onto bitmap in place. For each face, every valid decoration item is drawn into the
	 * face box with its points; beta face debugging adds a green box and the five yellow points.
	 * With finalize set, the overlay frame is stretched over the whole image, so a frame of
	 * another aspect ratio is scaled unevenly to fit.
	 */
	private void applyDecorOnImage(Bitmap bitmap, List<CameraHelper.FaceInfo> faces, boolean finalize) {
		Log.d("CameraTaker", "# applyDecorOnImage... ");
		try {
			/** Draw face decorations. **/
            boolean debugOn = AppMain.isBetaVersion() && Log.debugFace;
            Paint paint = debugOn ? new Paint() : null;
			if(debugOn) {
				paint.setStrokeWidth(3);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
			}

			Canvas finalCanvas  = new Canvas(bitmap);
            RectF rect = new RectF();
            for (CameraHelper.FaceInfo item : faces) {
                rect.set(item.left, item.top, item.right, item.bottom);
                for (FacyLive fcyItem : overlayView.getFacyItems()) {
					if (fcyItem.isValid())
						fcyItem.draw(finalCanvas, rect, item.points);
				}

                if(debugOn) {
                    paint.setColor(Color.GREEN);
                    finalCanvas.drawRect(item.left, item.top, item.right, item.bottom, paint);

                    paint.setColor(Color.YELLOW);
                    for (int i = 0; i < 5; i++)
                        finalCanvas.drawCircle(item.points[2 * i], item.points[2 * i + 1], 3f, paint);
                }
            }

			/** Draw whole image decoration. **/
			if (finalize) {
				Bitmap overSurface = overlayView.getDecoFrame();
				if (overSurface != null) {
                    Paint paintBitmap = new Paint();
					paintBitmap.setAntiAlias(true);
					paintBitmap.setDither(true);
					paintBitmap.setFilterBitmap(true);

                    Rect src = new Rect();
                    RectF dst = new RectF();
					src.set(0, 0, overSurface.getWidth(), overSurface.getHeight());
					dst.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					finalCanvas.drawBitmap(overSurface, src, dst, paintBitmap);
				}
			}
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Loads a quick tab's items on a worker thread and shows them. Loading happens when a
	 * different tab is picked or the list is empty; picking the shown tab again only opens the
	 * list. The worker builds the list as an optional None entry, then downloaded items, then
	 * files from the tab folder, passing quickMaxItems as the count.
	 */
	public void selectQuickTab(final Button tabBtn, final String tabDir, final boolean hasNone, final int spanCnt) {
		Log.d("CameraTaker", "# doSelectQuickTab tabDir = " + tabDir);
		try {
            if (quickTabButton != tabBtn || quickDecoItems.size() <= 0) {
                if (quickTabButton != null)
                    quickTabButton.setBackgroundResource(ResourceIds.quickTabNormal);

                quickTabButton = tabBtn;
                tabBtn.setBackgroundResource(ResourceIds.quickTabSelected);

                // Filled on the worker, then swapped into quickDecoItems on the UI thread.
                final List<String> items = new ArrayList<String>();
                new BackgroundTask() {
                    @Override
                    protected Boolean doInBackground() {
                        try {
                            /** Add none item for overlay pattern. */
                            if (hasNone)
                                items.add(tabDir + "/None");

                            /** Update pattern items for online tabs. */
                            List<String> onlineItems = DecorMgr.loadOnlineDldDecorItems(tabDir);
                            items.addAll(onlineItems);

                            ResMgr.getFilePaths(tabDir, items, quickMaxItems);
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                        return Boolean.TRUE;
                    }

                    protected void onResult(Boolean rslt) {
                        try {
                            // The tab index decides the cell style: frames fill the cell, face
                            // decorations keep their shape.
                            int tabIdx = (int) quickTabButton.getTag();
                            if (tabIdx == 0) { // Overlay frames, fill-in the area!
                                quickAdapter.setImageStyle(ImageView.ScaleType.FIT_XY, ResourceIds.placeholderFrame);
                            } else {
                                quickAdapter.setImageStyle(ImageView.ScaleType.FIT_CENTER, ResourceIds.placeholderFacy);
                            }

                            quickDecoItems.clear();
                            quickDecoItems.addAll(items);
                            quickAdapter.setItems(quickDecoItems, spanCnt);
                            if (!isViewShow(quickDecoList))
                                toggleBottomBar(true, true);

                            overlayView.setFacyTab(tabDir);
                            // The frame tab has no seek value; for face tabs the level bar shows
                            // the overlay's current value.
                            if (tabIdx == 0) {
                                setSeekValue(1, -1);
                            } else {
                                int progress = overlayView.getSeekFacy();
                                setSeekValue(1, progress);
                            }
                        } catch (Exception e) {
                            AppUtil.handleException(e);
                        }
                    }

                    @Override protected void onPostExecute(Object obj) { onResult((Boolean) obj); }
                    @Override protected void onPreExecute() {}
                }.execute(activity);

            } else {
                if (!isViewShow(quickDecoList)) {
                    toggleBottomBar(true, true);
                }
            }
		} catch (Exception e) {
            AppUtil.handleException(e);
		}
	}

	/**
	 * Showing flies the effect panel in when animate is set and opens the item list. Hiding with
	 * animation flies the panel out, then hides the list and makes the panel visible again, so
	 * only the list stays collapsed. The toggle icon follows the list state.
	 */
	private void toggleBottomBar(boolean isShow, boolean animate) {
		try {
			if (isShow) {
	            if (animate)
	                AnimLib.flyIn(effectPanel, 600, AnimLib.Direction.BOTTOM);

	            quickDecoList.setVisibility(View.VISIBLE);
				quickToggleButton.setImageResource(ResourceIds.quickCollapse);
			} else {
	            if (animate) {
	                AnimLib.flyOut(effectPanel, 600, AnimLib.Direction.BOTTOM,
	                        () -> {
	                            quickDecoList.setVisibility(View.GONE);
	                            effectPanel.setVisibility(View.VISIBLE);
	                        });
	            } else {
	                quickDecoList.setVisibility(View.GONE);
	            }

				quickToggleButton.setImageResource(ResourceIds.quickExpand);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public float getZoomValue() {
		return renderer.getZoom();
	}

	//======== Universal API ================
	public boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Rebuilds the beauty level items from beautyLevelIds, binding item i to level i. The saved
	 * level's view is highlighted and kept in beautyButton's tag, which onBeautyLevelSelected
	 * compares against.
	 */
	public void initBeautyLevels() {
		try {
            beautyButton.setTag(null);
            beautyViews.clear();
            for (int i = 0; i < beautyLevelIds.length; i++) {
                View beautyView = findViewById(beautyLevelIds[i]);
                final int level = i;
                beautyView.setOnClickListener(v -> onBeautyLevelSelected(level, beautyView));
                beautyViews.add(beautyView);

                if (beautyLevel == i) {
                    beautyButton.setTag(beautyView);
                    beautyView.setBackgroundResource(ResourceIds.beautyItemSelected);
                }
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Builds one 65 dp item per loaded filter, with a 45 dp thumbnail and its name, in list order.
	 * Item i selects filter i and may show an ad first. The saved filter's item is highlighted and
	 * kept in filterPanel's tag. Must run after loadFilterBar has filled the lists.
	 */
	public void initFilterList() {
        try {
            int size = AppUtil.dp2Px(45);
            int padding = AppUtil.dp2Px(2);
            int lpWidth = AppUtil.dp2Px(65);
            int lpHeight = AppUtil.dp2Px(65);
            float fontSize = getResources().getDimension(DimenResIds.filterTextSize);
            final int fgColor = getResources().getColor(StringRes.filterTextColor);

            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(lpWidth, lpHeight);

            filterViews.clear();
            for (int i = 0; i < filterNames.size(); i++) {
                final LinearLayout filterView = new LinearLayout(activity);
                filterView.setOrientation(LinearLayout.VERTICAL);
                filterView.setGravity(Gravity.CENTER);
                filterView.setLayoutParams(btnParams);
                filterView.setPadding(0, padding, 0, padding);

                filterView.setClickable(true);
                final int itemIdx = i;
                filterView.setOnClickListener(v -> {
                    showInterstitialAd();
                    onFilterSelected(itemIdx, filterView);
                });

                filterViews.add(filterView);
                if (filterIndex == i) {
                    filterPanel.setTag(filterView);
                    filterView.setBackgroundResource(ResourceIds.barItemSelected);
                }

                LinearLayout.LayoutParams lpThumb = new LinearLayout.LayoutParams(size, size);
                ImageView thumb = new ImageView(activity);
                thumb.setLayoutParams(lpThumb);
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumb.setPadding(padding, padding, padding, padding);
                thumb.setImageBitmap(filterBitmaps.get(i));
                filterView.addView(thumb);

                LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView nameLabel = new TextView(activity);
                nameLabel.setLayoutParams(lpText);
                nameLabel.setMaxLines(1);
                nameLabel.setTextColor(fgColor);
                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                nameLabel.setText(filterNames.get(i));
                filterView.addView(nameLabel);

                filterListContainer.addView(filterView);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Reads the filter thumbnail files on a worker thread, filling filterBitmaps and filterNames
	 * from each file's bitmap and name, then builds the list and shows the saved filter's name.
	 * loadFilterBitmap looks up a full lookup image with the same name in another folder, so the
	 * two folders must hold matching names.
	 */
	public void loadFilterBar() {
		Log.d("CameraTaker", "# doInitFilterBar... ");
		new BackgroundTask() {
			@Override
			protected Boolean doInBackground() {
				try {
					List<String> paths = new ArrayList<String>();
					ResMgr.getFilePaths("bfilter_sweet_ics", paths);
					filterNames.clear();
					filterBitmaps.clear();
					for (int i = 0; i < paths.size(); i++) {
						String curPath = paths.get(i);
						Bitmap bitmap = ResMgr.getBitmapPath(curPath, 1);
						filterBitmaps.add(bitmap);

						String itemName = AppUtil.getNameOfFile(curPath, true);
						filterNames.add(itemName);
					}
				} catch (Exception e) {
                    AppUtil.handleException(e);
				}

                return Boolean.TRUE;
			}

			@Override
            protected void onPostExecute(Object obj) { onResult((Boolean) obj); }

			protected void onResult(Boolean result) {
				try {
					initFilterList();
					if (filterIndex > 0) {
                        String text = filterNames.get(filterIndex);
                        hintText.setText(text);
                        AnimLib.fadeOut(hintText, 2000);
                    }

				} catch (Exception e) {
                    AppUtil.handleException(e);
				}
			}

            @Override protected void onPreExecute() {
            }
		}.execute(activity);
	}

    /**
     * Builds the deform and art bars the first time the decoration panel opens; the null checks
     * keep each from being built twice. In both bars a new pick resets its value, shows its seek
     * bar only for an index above 0 and refreshes the renderer.
     */
    private void initEffectBars() {
		try {
            if (deformBarPanel == null) {
                try {
                    deformBarPanel = findViewById(ViewIds.deformBarPanel);
                    Log.d("CameraTaker", "# First goto deform filter, init on-demand...");
                    ViewGroup hidePanel = findViewById(ViewIds.deformGroup);
                    hidePanel.setVisibility(View.VISIBLE);

                    SeekBar deformBar = findViewById(ViewIds.deformSeekBar);
                    deformBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            if (fromUser) {
                                applyCameraParamLocal(4, progress, 0, 0);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    // The deform seek bar shows only while a deform is active.
                    deformBar.setVisibility(deformIndex > 0 ? View.VISIBLE : View.GONE);

                    String[] deformNames = getDeformNames();
                    final int deformCount = deformNames.length;
                    int[] deformIcons = new int[deformCount];
                    // Item 0 is None and gets its own icon; every other item shares one icon.
                    deformIcons[0] = ResourceIds.iconNone;
                    for (int i = 1; i < deformCount; i++) {
                        deformIcons[i] = ResourceIds.iconDeform;
                    }

                    initConfigBar(deformBarPanel, deformNames, deformIcons, deformIndex,
                            (view, idx) -> {
                                try {
                                    if (deformIndex != idx) {
                                        deformIndex = idx;
                                        deformValue = defaultDeformValue;
                                        deformBar.setProgress(deformValue);
                                        deformBar.setVisibility(deformIndex > 0 ? View.VISIBLE : View.GONE);

                                        refreshFilter();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }

            if (artPanel == null) {
                try {
                    artPanel = findViewById(ViewIds.artBarPanel);
                    Log.d("CameraTaker", "# First goto art effect, init on-demand...");
                    ViewGroup hidePanel = findViewById(ViewIds.artGroup);
                    hidePanel.setVisibility(View.VISIBLE);

                    SeekBar artBar = findViewById(ViewIds.artSeekBar);
                    artBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            if (fromUser) {
                                applyCameraParamLocal(5, progress, 0, 0);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    artBar.setVisibility(artIndex > 0 ? View.VISIBLE : View.GONE);

                    String[] artNames = getArtNames();
                    final int artCount = artNames.length;
                    int[] artIcons = new int[artCount];
                    artIcons[0] = ResourceIds.iconNone;
                    for (int i = 1; i < artCount; i++) {
                        artIcons[i] = ResourceIds.iconArt;
                    }

                    initConfigBar(artPanel, artNames, artIcons, artIndex,
                            (view, idx) -> {
                                try {
                                    if (artIndex != idx) {
                                        artIndex = idx;
                                        // After a pick the art value is 65, while the field starts
                                        // at 85.
                                        artValue = defaultDeformAlt;
                                        artBar.setProgress(artValue);
                                        artBar.setVisibility(artIndex > 0 ? View.VISIBLE : View.GONE);

                                        refreshFilter();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            }

        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Only key 1, the shared level bar, is handled. Values outside 0 to 100 hide the bar; others
     * are scaled from percent to the bar's max, so with a max of 200, 40 becomes 80.
     */
    public void setSeekValue(final int key, final int progress) {
        if (key == 1) {
            try {
                if (progress < 0 || progress > 100) {
                    levelBarLayout.setVisibility(View.GONE);
                } else {
                    /* Map the percent value to the seek bar range. */
                    int mapValue = Math.round(progress * levelSeekBar.getMax() / 100.0f);
                    levelSeekBar.setProgress(mapValue);
                    levelBarLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        }
    }

    /**
     * The index here is artIndex; refreshFilter loads textures for 1 and 4 and sends beauty level
     * 0 for 1 and 2.
     */
    private String[] getArtNames() {
        return new String[]{
                "None", "Cartoon", "Sketch", "Pencil", "Comic", "Blurry", "Lichts", "Thermal", "Emboss", "Posterized"};
    }

    /**
     * Index 0 is None; the rest come from string resources.
     */
    private String[] getDeformNames() {
        return new String[]{
                "None", getString(StringRes.deformName1), getString(StringRes.deformName2), getString(StringRes.deformName3), getString(StringRes.deformName4), getString(StringRes.deformName5)};
    }

    /**
     * Records a seek bar value by type, then always forwards it to native code. Types: 1 beauty
     * value (value2 is replaced by the current level), 2 filter strength, 3 three deform params, 4
     * deform value, 5 art value. Other types are forwarded without being stored.
     */
    private void applyCameraParamLocal(int type, int value, int value2, int value3) {
		try {
            if (type == 1) {
                beautyValue = value;
                value2 = beautyLevel;
            } else if (type == 2) {
                filterStrength = value;
            } else if (type == 4) {
                deformValue = value;
            } else if (type == 5) {
                artValue = value;
            } else if (type == 3) {
                deformParamA = value;
                deformParamB = value2;
                deformParamC = value3;
            }

            NativeFunc.onCameraGLSeekbarChanged(type, value, value2, value3);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	//======== Renderer related call! ==============

    private void onPreviewOpened(int frameWidth, int frameHeight, int orientation, boolean isFrontCamera) {
        // Called by the camera helper when a preview opens. Buffer sizing and the native notice
        // happen at once; layout, overlay mode, zoom label, flash button and tracking are updated
        // on the UI thread. Decoration drawing and the filter refresh wait a further 500 ms.
        Log.d("CameraTaker", String.format("# onCameraPreviewOpen: [%dx%d], [angle=%d][lensb=%b]...", frameWidth, frameHeight, orientation, isFrontCamera));
        try {
            frameSync.prepareBuffers(frameWidth, frameHeight, orientation);

            NativeFunc.onPreviewOpened(frameWidth, frameHeight, orientation, isFrontCamera);

            runOnUiThread(() -> {
                try {
                    // FULL (code 100) is passed as true.
                    previewLayout.setFrameSize(cameraHelper.getFrameSize(), getRatioCode() == 100);
                    previewLayout.postDelayed(() -> {
                        overlayView.setEnableFacy(true);
                        overlayView.resetItems(null, 0);

                        refreshFilter();
                    }, 500);

                    // Show the decoration of current preview.
                    if (pendingAction == 1) {
                        // pendingAction 1, the start value, refreshes the overlay layout; 2, set
                        // by a ratio change, resets the view mode for the current orientation.
                        overlayView.refreshLayout();
                    } else if (pendingAction == 2) {
                        int viewMode = (isPortrait()) ? FaceOverlayView.MODE_PORTRAIT : FaceOverlayView.MODE_LANDSCAPE;
                        overlayView.setViewMode(viewMode, null);
                    }

                    pendingAction = 0;
                    cameraHelper.onPreviewReady();
                    updateZoomLabel();
                    flashButton.setVisibility(cameraHelper.hasFlash() ? View.VISIBLE : View.GONE);

                    // Saves which camera is in use so the next start opens the same one.
                    PrefSave.setInt("Camera_Type_Font", cameraHelper.isBackCamera() ? 0 : 1);
                    refreshDebugFlags();
                } catch (Exception e) {
                    AppUtil.handleException(e);
                }
            });
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

	/**
	 * Same mapping as onFocusUpdate, using the helper's current zoom.
	 */
	private void updateZoomLabel() {
		try {
            float value = cameraHelper.getZoom();
            int newValue = Math.round(value * 10 - cameraHelper.getMinZoom() * 10);
            zoomWheel.setSelectedIndex(newValue);
            zoomText.setText(String.format("%.1f", value));
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
	}

	/**
	 * Loads the full lookup image for the current filter by its name; returns null when loading
	 * throws. Callers use it only when filterIndex is above 0, and the capture path recycles what
	 * it gets.
	 */
	private Bitmap loadFilterBitmap() {
		try {
			String filePath = String.format("%s/%s.jpg", "bfilter_sweet", filterNames.get(filterIndex));
			Bitmap bitmap = ResMgr.getBitmapPath(filePath, 1);
			return bitmap;
		} catch(Exception e) {
            AppUtil.handleException(e);
		}

		return null;
	}

	//======= Support Camera my self =========
	private void onPreviewTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index, so a second finger gives ACTION_POINTER_DOWN.
		// After that, flings are skipped until the next first-finger press, while the camera
		// helper still gets every event.
		try {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                multiTouch = false;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
            }

            if (!multiTouch && gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

            if (cameraHelper != null) {
                cameraHelper.onTouch(v, event);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Opens the decor picker for the given type; the result arrives in decorPickerLauncher.
     */
    public void openDecorPickerFor(int decoType, int decoIdx, boolean hasNone) {
        try {
            Intent intent = new Intent(activity, DecorPicker.class);
            intent.putExtra("DecoType", decoType);
            intent.putExtra("HasNone", hasNone);
            intent.putExtra("TabIdx", decoIdx);
            decorPickerLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Always asks for type 4, so the pick comes back as a face-decoration item. selTab -1 comes
     * from the more button; the tab arrays are sent only when both are given.
     */
    public void openDecorPicker(int selTab, String[] tabNames, String[] tabDirs) {
        try {
            Intent intent = new Intent(activity, DecorPicker.class);
            intent.putExtra("DecoType", 4);
            intent.putExtra("HasNone", true);
            intent.putExtra("TabIdx", selTab);

            if (tabNames != null && tabDirs != null) {
			    intent.putExtra("TabCnt", tabNames.length);
                intent.putExtra("TabNames", tabNames);
                intent.putExtra("TabDirs", tabDirs);
            }

            decorPickerLauncher.launch(intent);
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Lets the user pick images only; the result arrives in pickMediaLauncher.
     */
    public void openPhotoPicker() {
        try {
            pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Decodes the picked image, or the resource when uri is null, keeps it as debugBitmap and
     * passes it to native code; a zero return means native debug is not built in.
     */
    private void applyDebugBitmap(Uri uri, int resId) {
        try {
            Bitmap bitmap;
            if (uri != null) {
                bitmap = BitmapHelper.decodeBitmapFromURI(uri, 0, 0);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            }

            debugBitmap = bitmap;
            if (NativeFunc.setCameraDebug(mirrorDebug, deformDebug, bitmap) == 0) {
                Log.toast(activity, "Debug not enable in native! Please re-build!");
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Adds the decoration to the overlay, shows its seek value on the level bar (hidden when
     * outside 0 to 100) and refreshes tracking, since decoration items keep face tracking on.
     */
    private void selectFacyItem(String itemPath) {
        try {
            overlayView.setFacyItem(itemPath);

            // Update progress to control panel.
            int seekValue = overlayView.getSeekFacy();
            setSeekValue(1, seekValue);
            refreshDebugFlags();
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * A path containing NONE in any case clears the frame, as with the None entry added by
     * selectQuickTab. Files under the app folder are decoded from storage and others through
     * ResMgr; a failed decode leaves the current frame.
     */
    private void applyOverlayItem(String itemPath) {
        try {
            if (itemPath.toUpperCase().indexOf("NONE") >= 0) {
                overlayView.setDecoFrame(null, 0);
                return;
            }

            Bitmap bmpItem = null;
            if (itemPath.startsWith(MediaHelper.appPath)) {
                bmpItem = BitmapHelper.decodeBitmapFromFile(itemPath, 1);
            } else {
                bmpItem = ResMgr.getBitmapPath(itemPath, 1);
            }

            if (bmpItem != null) {
                overlayView.setDecoFrame(bmpItem, FaceOverlayView.MODE_FRAME);
            }
        } catch (Exception e) {
            AppUtil.handleException(e);
        }
    }

    /**
     * Called on item picks, filter clicks and beauty level changes.
     */
    public void showInterstitialAd() {
        AdsMgr.showClickAdsInsters(activity);
    }

	/**
	 * Sends the full effect state to the renderer. Textures are loaded on a new thread, and the
	 * sequence number taken before it starts lets only the newest refresh apply: if two refreshes
	 * take 5 and 6 and thread 5 ends after 6 was taken, it drops its result.
	 */
	private void refreshFilter() {
		Log.d("CameraTaker", "# onCameraFilterChanged...");
		try {
			final int seq = ++filterSeq;
			new Thread(() -> {
				Bitmap lookupTexture = null;
				if (filterIndex > 0)
					lookupTexture = loadFilterBitmap();

				Bitmap artTexture = null;
				// Art 1 and 4 need an extra texture; other art values pass null.
				if(artIndex == 1) {
					artTexture = ResMgr.getBitmapPath("bfilter_sweet/Candy.jpg", 1);
				} else if (artIndex == 4) {
					artTexture = ResMgr.getBitmapPath("store_data/cart_artistic.jpg", 1);
				}

				// Art 1 and 2 send beauty level 0; others send the current level.
				int beauty = (artIndex == 1 || artIndex == 2) ? 0 : beautyLevel;
				// A thread overtaken by a newer refresh leaves the renderer to that one.
				if (seq == filterSeq)
					renderer.setFilterParams(beauty, beautyValue, lookupTexture, filterStrength, deformIndex, deformValue, artIndex, artValue, artTexture);
			}).start();

		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

    /** Saves the picture delivered by the camera helper. */
    private class PictureHandler implements CameraHelper.PictureCallback {
        /**
         * Hands the helper's JPEG to saveCapturedPicture and returns its success flag.
         */
        @Override
        public boolean onPictureTaken(byte[] jpegData, int frameDegree, boolean flipIt) {
            return saveCapturedPicture(jpegData, frameDegree, flipIt);
        }
    }

    /**
     * Read in initCamera; as a public static field it can be set before the activity starts, and
     * false forces the Camera1 helper.
     */
    public static boolean useCamera2Api = true;
}
