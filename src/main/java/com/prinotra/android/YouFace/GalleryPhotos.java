/*
 * Shows a three-column grid of images, either those in the MediaStore bucket named YouFace or, in
 * beta builds, the files of a folder under the app path. Each load runs on a BackgroundTask: the
 * query or file listing fills a local list off the main thread, then the result step swaps it into
 * photos and refreshes PhotoAdapter, which draws each cell through the shared ImageLoader. A tap
 * opens ImageViewer for that index. A long press opens a menu whose delete, share and Instagram
 * actions read the same list by index, so an index stays meaningful only until the next reload or
 * delete.
 */
package com.prinotra.android.YouFace;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tasks.BackgroundTask;

public class GalleryPhotos extends AppCompatActivity {

	public static String TAG = "GalleryPhotos";

	/**
	 * Set to this in onCreate; the background tasks, dialogs and menu actions use it as their
	 * Context.
	 */
	public GalleryPhotos activity = null;
	public GridView gridView;

	/**
	 * Cell size in pixels, computed once in onCreate and applied to every grid cell the adapter
	 * inflates.
	 */
	public int itemWidth, itemHeight;

	/**
	 * Holds PhotoItem objects; the adapter indexes straight into it, so it is refilled only on
	 * the main thread, in the task result, followed by the grid's refresh.
	 */
	public List photos = new ArrayList();
	public PhotoAdapter adapter = null;

	/**
	 * Set once resumeAds has run. onPause pauses the ad container only after that, so a screen
	 * that never listed six photos never calls onAdsPause.
	 */
	private boolean adsShown = false;


	/**
	 * Wires the back controls, the optional folder loader and the grid listeners, then attaches an
	 * empty adapter. onCreate calls this before any load starts, so adapter is non-null when a
	 * task result refreshes it. An exception is handed to AppUtil and leaves the remaining views
	 * unwired.
	 */
	private void initViews() {
		try {
			final GalleryPhotos activity = this;

			ViewGroup vgBack = findViewById(ViewIds.layoutBack);
			vgBack.setOnClickListener(v -> activity.finish());
			Button btnBack = findViewById(ViewIds.btnBack);
			btnBack.setOnClickListener(v -> activity.finish());

			// The folder-loading button stays hidden unless AppMain reports a beta build.
			if( AppMain.isBetaVersion() ) {
				Button btnLoadFolder = findViewById(ViewIds.btnLoadFolder);
				btnLoadFolder.setOnClickListener(v -> activity.loadFolderImages(MediaHelper.appPath + "items"));
				btnLoadFolder.setVisibility(View.VISIBLE);
			}

			gridView = findViewById(ViewIds.gridPhotos);
			gridView.setFastScrollEnabled(true);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView av, View view, int index, long id) {
					openImageViewer(index);
				}
			});

			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView av, View view, int index, long id) {
					showPhotoMenu(view, index);
					// Returning true consumes the long press so it is not also delivered as a tap.
					return true;
				}
			});

			adapter = new PhotoAdapter(activity);
			gridView.setAdapter(adapter);
		}
		catch(Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Called from the gallery task result whenever at least six photos are listed, and that result
	 * follows every resume, so onAdsResume can run many times.
	 */
	private void resumeAds() {
		ViewGroup adsContainer = findViewById(ViewIds.layoutAds);

		AdsMgr.onAdsResume(this, adsContainer, null);
		adsShown = true;
	}

	/**
	 * Lists every entry of the folder at path as a type-1 PhotoItem named by its absolute path,
	 * with a file Uri. When path is not a directory the task result is false, so the list and grid
	 * keep their previous contents and no message is shown.
	 */
	public void loadFolderImages(final String path) {
		Log.d(TAG, "## doLoadFolderImages().....");

		BackgroundTask task = new BackgroundTask() {
			// Filled only by doInBackground and read only in onResult, after the background work
			// has finished.
			List found = new ArrayList();

			@Override
			protected void onPostExecute(Object result) {
				onResult((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				DlgUtil.showLoading(activity);
			}

			@Override
			protected Boolean doInBackground() {
				try {
					File[] files;
					File folder = new File(path);

					if( !folder.isDirectory() )
						return false;

					files = folder.listFiles();

					for (File f : files) {
						String name = f.getAbsolutePath();
						Uri uri = Uri.fromFile(f);
						found.add(new PhotoItem(name, uri,1));
					}

					return true;
				}
				catch(Exception ex) {
					AppUtil.handleException(ex);
					return false;
				}
			}

			protected void onResult(Boolean result) {
				DlgUtil.hideLoading();

				if( result ) {
					photos.clear();
					photos.addAll(found);
					// Shows the folder path followed by the new photo count.
					Log.showMsg(activity, path+" - "+photos.size());
					adapter.notifyDataSetChanged();
				}
			}
		};
		task.execute(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.galleryPhotos);
		activity = this;

		// Splits the screen width, less 60dp of margins, into three columns, and keeps a 3:4 cell
		// ratio. For example, a 1080px screen where dp2Px(60) is 180 gives (1080-180)/3 = 300 and
		// 300*4/3 = 400. Integer division drops any remainder.
		itemWidth = (AppUtil.screenWidth-AppUtil.dp2Px(60))/3;
		itemHeight = (itemWidth*4)/3;

		initViews();

		AdsMgr.onAdsCreate(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Back always closes the screen directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if( adsShown ) {
			ViewGroup adsContainer = findViewById(ViewIds.layoutAds);
			AdsMgr.onAdsPause(this, adsContainer);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume so photos saved or deleted elsewhere appear when the user
		// returns. This also replaces any folder listing loaded in a beta build.
		loadBucketGallery("YouFace");
	}

    /**
     * Queries MediaStore for images whose bucket display name equals bucket, newest modification
     * first. Each row becomes a type-0 PhotoItem holding its display name and a content Uri made
     * by appending the row id to the images Uri.
     */
    public void loadBucketGallery(final String bucket) {
        Log.d(TAG, "# loadBucketGallery()....." + bucket);

        BackgroundTask task = new BackgroundTask() {
        	String errorMessage = "";
			List found = new ArrayList();

			@Override
			protected void onPostExecute(Object result) {
				onResult((Boolean) result);
			}

			@Override
			protected void onPreExecute() {
				DlgUtil.showLoading(activity);
			}

            @Override
            protected Boolean doInBackground() {
				Cursor cursor = null;
                try {
					Uri uri = MediaHelper.imagesUri;
					String[] projection = new String[] {
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
							MediaStore.Images.Media.DISPLAY_NAME
					};
					cursor = getContentResolver().query(uri, projection,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" = ?",
							new String[] {String.valueOf(bucket)},
							MediaStore.Images.Media.DATE_MODIFIED+ " DESC");

					// A null cursor or zero rows still returns true, so the result step empties
					// the grid.
					if( cursor!=null && cursor.getCount()>0 ) {
						int idxId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
						int idxName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

						while (cursor.moveToNext()) {
							int id = cursor.getInt(idxId);
							String name = cursor.getString(idxName);
							Uri toUri = ContentUris.withAppendedId(uri, id);
							PhotoItem item = new PhotoItem(name, toUri, 0);
							found.add(item);
						}
					}

                    return true;
                }
                catch(Exception ex) {
					AppUtil.handleException(ex);
                    errorMessage = ex.toString();
                    return false;
                }
				finally {
					// The cursor is closed in every outcome, including when reading a row throws.
					if( cursor!=null )
						cursor.close();
				}
            }

            protected void onResult(Boolean result) {
				DlgUtil.hideLoading();

                if( result ) {
					photos.clear();
					photos.addAll(found);
					adapter.notifyDataSetChanged();
                }

				// The ad check uses whatever list is current, so after a failed query the previous
				// list's size decides. Six or more photos starts the ads.
				if( photos.size()>=6 )
					resumeAds();
            }
        };
        task.execute(activity);
    }

	public void openImageViewer(int index) {
		// An out-of-range index throws and is handed to AppUtil, so nothing opens. Position
		// travels as a string, not an int.
		try {
			String photoName = ((PhotoItem)photos.get(index)).name;
			Uri photoUri = ((PhotoItem)photos.get(index)).uri;
			int photoType = ((PhotoItem)photos.get(index)).type;

			Intent intent = new Intent(activity, ImageViewer.class);

			intent.putExtra("Position", String.valueOf(index));
			intent.putExtra("PhotoUri", photoUri.toString());
			intent.putExtra("CoType", photoType);
			intent.putExtra("CoName", photoName);
			startActivity(intent);
		}
		catch(Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Asks for confirmation and, on yes, deletes through MediaHelper using the item's name field.
	 * That field holds the display name for gallery items and the absolute path for folder items.
	 * The entry is removed and the grid refreshed only when the delete reports success; otherwise
	 * a failure toast shows and the grid is left unchanged.
	 */
	public void showDeleteDialog(View v, final int index) {
		Log.d(TAG, "## showDeleteDialog().....");

		try {
			final Dialog dialog = new Dialog(this, app.res.extra.StyleIds.dialogTheme);
			dialog.setContentView(LayoutIds.dialogConfirm);
			dialog.setCanceledOnTouchOutside(true);

			TextView titleText = dialog.findViewById(ViewIds.txtTitle);
			titleText.setText("Delete this photo?");

			Button btnYes = dialog.findViewById(ViewIds.btnYes);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					try {
						// index is resolved when yes is pressed, not when the dialog opened, so it
						// points at whatever item holds that position at that moment.
						String path = ((PhotoItem) photos.get(index)).name;

						if (MediaHelper.deleteImageGallery(path, null)) {
							photos.remove(index);
							adapter.notifyDataSetChanged();
						}
						else {
							DlgUtil.showToast(activity, getString(app.res.common.StringIds.msgDeleteFailed));
						}
					} catch (Exception ex) {
						AppUtil.handleException(ex);
					}
				}
			});

			Button btnNo = dialog.findViewById(ViewIds.btnNo);
			btnNo.setOnClickListener(v1 -> dialog.dismiss());

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

			// With no anchor view the dialog sits 10dp from the right and 45dp from the top.
			// Otherwise its top-left corner is placed at the anchor's screen position.
			if(v==null) {
				lp.gravity = Gravity.TOP|Gravity.RIGHT;
				lp.x = AppUtil.dp2Px(10);
				lp.y = AppUtil.dp2Px(45);
			}
			else {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				lp.gravity = Gravity.TOP|Gravity.LEFT;
				lp.x = location[0];
				lp.y = location[1];
			}

			dialog.show();
		}
		catch(Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * Builds the long-press menu for one photo, capturing its name and Uri when the menu opens.
	 * Delete passes the pressed cell on, so the confirmation opens over the same spot. Save is
	 * hidden, Instagram receives the Uri string, and the share chooser receives the name.
	 */
	protected void showPhotoMenu(View v, final int index) {
		try {
			final Dialog menu = new Dialog(this, app.res.extra.StyleIds.dialogTheme);
			menu.setContentView(LayoutIds.dialogPhotoMenu);
			menu.setCanceledOnTouchOutside(true);
			WindowManager.LayoutParams lp = menu.getWindow().getAttributes();

			final String photoName = ((PhotoItem)photos.get(index)).name;
			final Uri photoUri = ((PhotoItem)photos.get(index)).uri;

			View btnDel = menu.findViewById(ViewIds.menuDelete);
			btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GalleryPhotos.this.showDeleteDialog(v, index);
					menu.dismiss();
				}
			});

			btnDel.setVisibility(View.VISIBLE);

			View btnSave = menu.findViewById(ViewIds.menuSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menu.dismiss();
				}
			});

			btnSave.setVisibility(View.GONE);

			View btnInstagram = menu.findViewById(ViewIds.menuInstagram);
			btnInstagram.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.dismiss();
					AppHelper.shareToInstagram(activity, photoUri.toString());
				}
			});

			View btnShare = menu.findViewById(ViewIds.menuShare);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppHelper.sharePhotoChooser(activity, photoName);
					menu.dismiss();
				}
			});

			Button btnDone = menu.findViewById(ViewIds.btnBack);
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.dismiss();
				}
			});

			// Same placement rule as the delete dialog.
			if( v==null ) {
				lp.gravity = Gravity.TOP|Gravity.RIGHT;
				lp.x = AppUtil.dp2Px(10);
				lp.y = AppUtil.dp2Px(45);
			}
			else {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				lp.gravity = Gravity.TOP|Gravity.LEFT;
				lp.x = location[0];
				lp.y = location[1];
			}

			menu.show();
		}
		catch(Exception ex) {
			AppUtil.handleException(ex);
		}
	}

	/**
	 * getCount and getView index the live photos list, so each grid position maps straight to a
	 * list index.
	 */
	public class PhotoAdapter extends BaseAdapter {
		/**
		 * Applies to all cells at once; the adapter keeps no per-item selection.
		 */
		public boolean showSelection = false;

		/**
		 * Decoded bitmaps are cached in memory only, never on disk, and use RGB_565, which has no
		 * alpha and takes two bytes per pixel.
		 */
		private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		public PhotoAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public String getItem(int position) {
			return ((PhotoItem)photos.get(position)).name;
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so the ids after a deleted item shift down by one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New cells get the fixed item size and a ViewHolder stored in their tag. Recycled
			// cells reuse that holder, so the view lookups happen once per cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(LayoutIds.itemGalleryPhoto, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

				holder = new ViewHolder();
				holder.image = convertView.findViewById(ViewIds.imgPhoto);
				holder.overlay = convertView.findViewById(ViewIds.imgSelected);
				holder.progress = convertView.findViewById(ViewIds.progressLoading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Retagged on every bind, so recycled cells carry their current position.
			holder.image.setTag(position);

			if( showSelection )
				holder.overlay.setVisibility(View.VISIBLE);
			else
				holder.overlay.setVisibility(View.GONE);

			Uri imgUri = ((PhotoItem)photos.get(position)).uri;
			final ViewHolder captured = holder;

			// Clearing the drawable when loading starts keeps a recycled cell from showing its
			// previous photo while the new one loads. The spinner hides once loading completes.
			ImageLoader.getInstance().displayImage(imgUri.toString(), holder.image, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					captured.progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
					captured.progress.setVisibility(View.VISIBLE);
					captured.image.setImageDrawable(null);
				}
			});

			return convertView;
		}
	}

	/**
	 * type is 0 for MediaStore results and 1 for folder files, and is forwarded to ImageViewer as
	 * CoType.
	 */
	class PhotoItem {
		Uri uri;
		String name;
		int type;

		public PhotoItem(String coName, Uri coUri, int type) {
			this.name = coName;
			this.uri = coUri;
			this.type = type;
		}
	}

	public class ViewHolder {
		ImageView image;
		ImageView overlay;
		ProgressBar progress;
	}
}
