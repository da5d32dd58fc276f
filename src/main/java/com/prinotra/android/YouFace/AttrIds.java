package com.prinotra.android.YouFace;

/**
 * Holds only static attribute ids; abstract, so it cannot be instantiated directly.
 */
public abstract class AttrIds {

	static public int attrIdFirst = 2130771994;
	static public int attrIdSecond = 2130771995;
	static public int attrIdThird = 2130771998;
}
