package com.prinotra.android.YouFace;

public abstract class ResourceIds {
	/**
	 * Holds the string's resource id, not its text; read the text with getString.
	 */
	public static int fbAppId = R.string.fb_app_id;
    public static int popupStyle = R.style.popupStyle;
}
