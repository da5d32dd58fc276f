/*
 * Empty abstract class that declares no fields, constructors or methods.
 */
package com.prinotra.android.YouFace;

public abstract class AbstractMarkerO {
}
