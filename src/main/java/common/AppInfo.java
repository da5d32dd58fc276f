package common;

import android.graphics.Bitmap;

/**
 * One entry of the more-apps list.
 */
public class AppInfo {
	public String title;
	public String category;
	public String packageName;
	public String versionCode;
	public String marketUrl;
	public String iconUrl;
	public String bannerUrl;
	public String subtitle;
	/** Drawable shown as the icon; -1 = none. */
	public int defaultIconRes = -1;
	public Bitmap iconBitmap;
	public Bitmap bannerBitmap;
}
