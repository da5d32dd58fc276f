package com.prinotra.android.YouFace;

/**
 * Holds only static animation ids; abstract, so it cannot be instantiated directly.
 */
public abstract class AttrIds {

	static public int flipperIn = 2130771994;
	static public int flipperOut = 2130771995;
	static public int hintLoop = 2130771998;
}
