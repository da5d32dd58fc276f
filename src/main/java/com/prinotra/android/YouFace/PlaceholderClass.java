/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.prinotra.android.YouFace;

public abstract class PlaceholderClass {
}
