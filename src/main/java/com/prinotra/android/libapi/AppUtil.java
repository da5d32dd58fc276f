/*
 * Static helpers shared across the library: screen metrics and app version cached by init,
 * reversible bit-mixing of numbers, calendar and timestamp helpers, hashing, string and file-name
 * parsing, network and Wi-Fi checks, and exception reporting. Most methods catch their own
 * exceptions and return a fixed fallback (0, "", false or the input), so callers such as AppShare
 * get a default instead of an error. init must run before dp2Px, getScreenRatio or getScreenSize,
 * because those read fields it fills. handleException shows a rich dialog only when Log.debugMode
 * is set.
 */
package com.prinotra.android.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class AppUtil {
	public static AppUtil instance;

	/**
	 * Rotation distance and XOR key used by both the encode and decode pairs; a value encoded with
	 * one setting decodes correctly only with the same setting.
	 */
	public static int rotateBits = 9;
	public static int xorKey = 0xbcbadfe0;

	/**
	 * Pixels per dp, and screen size in pixels, cached by init; until then they stay 1.0 and 0.
	 */
	public static float density = 1.0f;
	public static int versionCode = 0;
	public static String versionName = "";
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Random random = new Random();

	//-------------------------------------
	// Public interface.

	public	static	AppUtil		getInstance() {
		if (instance == null) {
			instance = new AppUtil();
		}
		return  instance;
	}

	/**
	 * True only when the response code is 200. The connect timeout is two seconds, and any
	 * exception, such as a malformed URL or a failed connection, gives false.
	 */
	public	static	boolean		canReachURL(String url) {
		try {
			URL 		    myUrl              	= new URL(url);
			HttpURLConnection urlConn              	= (HttpURLConnection) myUrl.openConnection();
			urlConn.setRequestProperty("Connection", "close");
			urlConn.setConnectTimeout(2000);
			urlConn.connect();
			int code = urlConn.getResponseCode();
			urlConn.disconnect();
			return (code == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reverses encodeInt by undoing its steps in the opposite order: XOR first, then rotate right
	 * by rotateBits. Example with 9 bits: encodeInt(1) rotates to 512 and XORs the key; decoding
	 * XORs the key back to 512 and rotates right to 1.
	 */
	public	static	int			decodeInt(int val) {
		val = val ^ xorKey;
		return (val << (32 - rotateBits)) | (val >>> rotateBits);
	}

	/**
	 * The int key is widened to long before the XOR, the same way as in encodeLong, so the round
	 * trip holds across all 64 bits.
	 */
	public	static	long		decodeLong(long val) {
		val = val ^ xorKey;
		return (val << (64 - rotateBits)) | (val >>> rotateBits);
	}

	public	static	int			encodeInt(int val) {
		val = (val << rotateBits) | (val >>> (32-rotateBits));
		return val ^ xorKey;
	}

	public	static	long		encodeLong(long val) {
		val = (val << rotateBits) | (val >>> (64-rotateBits));
		return val ^ xorKey;
	}

	/**
	 * Rounds to the nearest pixel: with density 1.5, 10 dp gives 15 px and 2.5 dp gives 3.75,
	 * rounded to 4.
	 */
	public	static	int			dp2Px(float dp) {
		return Math.round(dp * density);
	}

	public	static	float		px2Dp(float px) {
		return px / density;
	}

	/**
	 * URL-encodes with UTF-8 and returns "" on any exception, including null input.
	 */
	public	static	String		encodeString(String js) {
		try {
			return URLEncoder.encode(js, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Builds a five-character token from digits and capital letters. The generator is seeded with
	 * the current millisecond, so calls in the same millisecond return the same token.
	 */
	public	static	String		tokenGenerator() {
		String token = "";
		String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int length = 5;
		Random rand = new Random(System.currentTimeMillis());

		for (int i=0; i<length; i++) {
			int index = rand.nextInt(characters.length());
			token += characters.charAt(index);
		}
		return token;
	}

	/**
	 * Collapses runs of whitespace and trims, then uppercases the first letter of the whole text,
	 * or of every word when isName is set. Example: "  john   smith " with isName gives "John
	 * Smith". Empty or null input throws inside and returns orgText as given.
	 */
	public	static	String		getCapitalizeText(String orgText, boolean isName) {
		try {
			String text = orgText.replaceAll("\\s+", " ").trim();
			if (!isName) {
				text = text.substring(0,1).toUpperCase() + text.substring(1);
				return text;
			}
			String[] values = text.split(" ");
			if (values != null && values.length > 0) {
				StringBuffer	sb = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					String		value = values[i];
					value = value.substring(0,1).toUpperCase() + value.substring(1);
					sb.append(value);
					if (i < values.length - 1) sb.append(" ");
				}
				return sb.toString();
			} else {
				return text;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgText;
	}

	public	static	String		getAppPackage(String appLink) {
		try {
			if (appLink.startsWith("market:") || appLink.startsWith("http:") || appLink.startsWith("https:")) {
				int idIdx = appLink.indexOf("id=");
				if (idIdx > 0)
					appLink = appLink.substring(idIdx+3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appLink;
	}

	/**
	 * Prefers the canonical path, falls back to the absolute path, and always ends the result with
	 * "/".
	 */
	public	static	String		getCachePath(Context context) {
		String	cachePath = "";
		try {
			cachePath = context.getCacheDir().getCanonicalPath();
		}
		catch (Exception e) {
			cachePath = context.getCacheDir().getAbsolutePath();
		}
		if (!cachePath.endsWith("/")) cachePath += "/";
		return cachePath;
	}

	/**
	 * Last millisecond of today in the default time zone; the Timestamp wrapper returns the same
	 * millisecond value.
	 */
	public	static	long		getEndOfDay() {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			Date date = calendar.getTime();
			Timestamp ts = new Timestamp(date.getTime());
			return ts.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	0;
	}

	/**
	 * Keeps the part after the last '/'; backslashes are searched only when there is no '/'.
	 * "a/b/c.png" gives "c.png".
	 */
	public	static	String		getFileName(String url) {
		try {
			int		sepPos = url.lastIndexOf('/');
			if (sepPos < 0) sepPos = url.lastIndexOf('\\');
			if (sepPos >= 0) url = url.substring(sepPos+1);
			return url;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Builds language, ISO3 language and country, then lowercases them: an en_US locale gives
	 * "en-eng-us". If the locale lookup throws, the fallback is lowercased to the same form.
	 */
	public	static	String		getLangFlag() {
		String str = "en-eng-US";
		try {
			Locale d = Locale.getDefault();
			String language = d.getLanguage();
			String languageISO3 = d.getISO3Language();
			String country = d.getCountry();
			str = String.format("%s-%s-%s", language, languageISO3, country);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return str.toLowerCase();
	}

	public	static	long		getLocalTime() {
		return	(new Date()).getTime();
	}

	/**
	 * Hex MD5 of the platform-default bytes. The positive BigInteger with a width of twice the
	 * digest length zero-pads to 32 characters; on failure it returns "MD5-" plus the current
	 * millis.
	 */
	public	static	String		getMD5String(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			BigInteger number = new BigInteger(1,messageDigest);
			String md5 = String.format("%0" + (messageDigest.length << 1) + "x", number);
			return md5;
		} catch (Exception e) {
		}
		return "MD5-" + System.currentTimeMillis();
	}

	/**
	 * Writes two hex digits per byte, high nibble first, so it yields the same 32 lowercase
	 * characters as getMD5String for the same input; only the fallback prefix differs.
	 */
	public static	String	getMd5hash(String password) {
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(password.getBytes());

			byte[] result = mDigest.digest();
			StringBuilder sb = new StringBuilder();

			for (byte b : result)
				sb.append(Integer.toHexString( (b>>4)&0x0F ))
					.append(Integer.toHexString( b&0x0F ));

			return sb.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "HASH-" + System.currentTimeMillis();
	}

	/**
	 * Calendar months start at 0, so the +1 gives 1 for January through 12 for December.
	 */
	public	static	int	getMonth() {
		try {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			return month;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	0;
	}

	/**
	 * Strips the directory and the last extension. A dot at index 0 is kept, so ".cfg" stays
	 * whole. With isName, a third character of '-' also drops the first three characters:
	 * "img/en-photo.jpg" gives "photo".
	 */
	public	static	String		getNameOfFile(String url, boolean isName) {
		try {
			url = getFileName(url);
			int		dotPos = url.lastIndexOf('.');
			if (dotPos > 0)
				url = url.substring(0, dotPos);
			if (isName && url.length() > 2 && url.charAt(2) == '-')
				url = url.substring(3);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Reads a static int field such as a generated resource constant by reflection. For a static
	 * field the object passed to getInt is ignored; a missing field gives 0.
	 */
	public	static	int			getResourceId(String name, Class<?> cls) {
		try {
			Field idField = cls.getDeclaredField(name);
			return idField.getInt(idField);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public	static	String		getResourceName(Context ctx, int resId) {
		try {
			return ctx.getResources().getResourceEntryName(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Unknown";
	}

	/**
	 * Short side over long side, independent of orientation: 1080x1920 gives 0.5625.
	 */
	public	static	float		getScreenRatio() {
		try {
			float w = Math.min(screenWidth, screenHeight);
			float h = Math.max(screenWidth, screenHeight);
			return w / h;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 1.0f;
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in the app's package.
	 */
	public	static	int			getResourceId(Context ctx, String name, String typeName) {
		try {
			String packageName = ctx.getPackageName();
			return ctx.getResources().getIdentifier(name, typeName, packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Activity held in AdsMgr.curActivity; both exception reporters fall back to it when no
	 * Activity is passed.
	 */
	public	static	Activity	getShower() {
		return AdsMgr.curActivity;
	}

	public	static	long		getStartOfDay() {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date date = calendar.getTime();
			Timestamp ts = new Timestamp(date.getTime());
			return ts.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	0;
	}

	public static long getSystemUpTimeMillis() {
		return SystemClock.elapsedRealtime();
	}

	public	static	String		getTimeShow(long timeStamp, boolean onlyTime) {
		String	result = "";
		try {
			DateFormat format1 = new SimpleDateFormat("h:mm a");
			DateFormat format2 = new SimpleDateFormat("dd/MM/yy");
			Timestamp ts = new Timestamp(timeStamp);
			String timeStr = format1.format(ts);
			String dateStr = format2.format(ts);
			if (onlyTime) result = timeStr;
			else result = timeStr + "\n" + dateStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Local midnight of today, reached by clearing fields instead of setting them; gives the same
	 * value as getStartOfDay.
	 */
	public static	long	getTimeToday() {
		try {
			Calendar	cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			return cal.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	0;
	}

	public	static	long		getTimestamp() {
		try {
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			Timestamp ts = new Timestamp(date.getTime());
			return ts.getTime();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return	0;
	}

	/**
	 * nextInt() % 9999 lies in -9998..9998, and abs brings it to 0..9998. Adding 1000 to anything
	 * below 1000 yields 1000..9998, always four digits: 37 becomes 1037 and 0 becomes 1000.
	 */
	public	static	String		getUniqueCode(int length, int code) {
		int uniqueCode = Math.abs(new Random().nextInt() % 9999);
		while (uniqueCode < 1000) {
			if (uniqueCode < 1000) uniqueCode += 1000;
		}
		return String.valueOf(uniqueCode);
	}

	/**
	 * Always prints the trace. In debug mode it formats up to five frames as HTML, the top one in
	 * red and the rest in navy, and shows them with the message in a dialog on the given Activity
	 * or on getShower. Errors raised while reporting are caught and printed.
	 */
	public static void	handleException(Exception e, Activity ... parms) {
		try {
			e.printStackTrace();

			StackTraceElement[] elems = e.getStackTrace();
			if (elems == null || elems.length <= 0) return;

			if (Log.debugMode) {
				String ext = e.toString();
				String msg = "";

				int num = Math.min(elems.length, 5);

				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < num; i++) {
					String source = elems[i].getFileName();
					String method = elems[i].getMethodName();
					int line = elems[i].getLineNumber();

if (i == 0) sb.append(String.format("<font color=red><b>%s()</b> [%s: <b>%d</b>]!</font><br>", method, source, line));
else		sb.append(String.format("<font color=navy><b>%s()</b> [%s: <b>%d</b>]!</font><br>", method, source, line));
				}

msg = String.format("<font color=blue><big><b>Error in:</b></big></font><p>%s</p><br><font color=blue><b>Message:</b></font><p style=color:red>%s.</p>",
		sb.toString(), ext);
				Log.showRichDlg(parms.length > 0 ? parms[0] : AppUtil.getShower(), "Error exception!", msg);
			}
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Like handleException but reports only the top frame, and shows it only when its line number
	 * is known; negative values mark unknown or native frames.
	 */
	public static void	handleExceptionOne(Exception e, Activity... parms) {
		try {
			e.printStackTrace();

			StackTraceElement[] elems = e.getStackTrace();
			if (elems == null || elems.length <= 0) return;

			if (Log.debugMode) {
				String msg = "";
				String source = elems[0].getFileName();
				String method = elems[0].getMethodName();
				int line = elems[0].getLineNumber();
				if (line >= 0) {
					String ext = e.toString();
					msg = String.format("<html><p style=color:red>Error in <b>%s()</b> [<b>%s</b>: <b>%d</b>]!</p><br>Message: <p style=color:navy>%s.</p></html>",
							method, source, line,
							ext);
					Log.showRichDlg(parms.length > 0 ? parms[0] : AppUtil.getShower(), "Error exception!", msg);
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * True only when there is an active network and it reports connected; a missing service or
	 * missing network gives false.
	 */
	public	static	boolean		hasInternet(Context context) {
		try {
			ConnectivityManager 	connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr == null) return false;

			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			if (activeInfo == null)
				return false;

			return activeInfo.isConnected();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Caches the display size, pixels per dp (the pixel size of one dp) and version data; this
	 * must run before the metric helpers are used. Failures leave the earlier values in place.
	 */
	public	static	void		init(Activity activity, String packageName) {
		try {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);

			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			}
			Log.addMsg(String.format("App version: %s - %d.", versionName, versionCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public	static	void		init(Activity activity) {
		init(activity, activity.getPackageName());
	}

	public	static	void		seedRand() {
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Returns the values cached by init; the context is not used. getScreenFullSize instead
	 * queries the real display size, including system bars.
	 */
	public	static	Size		getScreenSize(Context context) {
		return new Size(screenWidth, screenHeight);
	}

	public	static	Size		getScreenFullSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	public	static	void		makeFullScreenSize(Window window) {
		// Hides the status bar and lets the content reach into a display cutout.
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Cutout mode exists only from API 28, so older devices get only the fullscreen flag.
		if (android.os.Build.VERSION.SDK_INT >= 28)
			window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}

	/**
	 * getPackageInfo throws when the package is absent, which lands in the catch and returns
	 * false.
	 */
	public	static	boolean		isAppInstalled(Context ctx, String pkgName) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
			if (packageInfo != null && packageInfo.versionCode > 0)
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True in January and February.
	 */
	public	static	boolean		isVatinHoliday() {
		try {
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH) + 1;
			if (month == 1 || month == 2) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	false;
	}

	public	static	boolean		isWifiEnable(Context context) {
		try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int iwState = wifiMgr.getWifiState();
			if(iwState==WifiManager.WIFI_STATE_ENABLED)
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True in December and January.
	 */
	public	static	boolean		isXmasHoliday() {
		try {
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH) + 1;
			if (month == 12 || month == 1) return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return	false;
	}

	public	static	float		parseFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0f;
	}

	/**
	 * Parse helpers return 0 instead of throwing; AppShare.setShareCfg depends on this for
	 * malformed config fields.
	 */
	public	static	int			parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public	static	long		parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * An interruption ends the sleep early and is swallowed.
	 */
	public	static	void		sleep(int delay) {
		try {
			Thread.sleep(delay);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Line breaks are dropped. Reads to the end of the stream.
	 */
	public	static	String		streamToString(InputStream strm) {
		try {
			String str = "";
			StringBuilder buf = new StringBuilder();
			BufferedReader reader=new BufferedReader(new InputStreamReader(strm));
			while (true) {
				str = reader.readLine();
				if (str == null) break;
				buf.append(str);
			}
			reader.close();
			return buf.toString();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return  "";
	}

	//---------------------------------
	//
	public	static	String		getDeviceUID() {
		String	logTag = "AppUtil";
		Log.d(logTag, "# getDeviceUID...");

		String	uid = PrefSave.getStr("T3dU5iD");
		if (uid != null && uid != "") {
			return uid;
		}

		uid = UUID.randomUUID().toString();
		PrefSave.setStr("T3dU5iD", uid);
		return uid;
	}

	public	static	void		disableWifi(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public	static	void		enableWifi(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hashes the UTF-8 bytes. Adding 0x100 and dropping the first digit zero-pads each byte to two
	 * hex digits: 0x0a gives "10a", then "0a". Failure before the loop returns "".
	 */
	public	static	String		SHA256(String text) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(text.getBytes("UTF-8"));
			byte[] byteArr = md.digest();
			for (int i = 0; i < byteArr.length; i++) {
				sb.append(Integer.toString((byteArr[i] & 0xff) + 0x100, 16).substring(1));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
