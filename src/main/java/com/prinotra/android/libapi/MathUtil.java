/*
 * Static helpers for plane geometry: distance and angle between two points, the same for the first
 * two pointers of a multi-touch MotionEvent, clamping, and moving a rectangle's centre around a
 * pivot.
 */
package com.prinotra.android.libapi;

import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Plane geometry for touch and landmark points. Angles are in degrees.
 */
public class MathUtil {
	public	static	float		distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public	static	float		calcDegree(float x1, float y1, float x2, float y2) {
		// atan2 gives -180..180 from point 1 to point 2; (0,0) to (0,1) is 90, which on screen,
		// where y grows downward, points straight down.
		return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	public	static	float		calcDegree(MotionEvent event) {
		// Pointer index 1 must exist, so the event needs two fingers down.
		return calcDegree(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	public	static	float		spacing(MotionEvent event) {
		return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	public	static	float		clamp(float value, float min, float max) {
		// If min > max the result is min.
		return Math.max(min, Math.min(max, value));
	}

	public	static	int			clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public	static	void		rotateRect(RectF rect, float cx, float cy, float degree) {
		// Moves the centre of rect around (cx, cy); the size stays the same.
		double	rad = Math.toRadians(degree);
		float	dx = rect.centerX() - cx, dy = rect.centerY() - cy;
		// Standard rotation; centre (cx+10, cy) turned 90 degrees gives x = cx and y = cy+10.
		float	x = (float) (cx + dx * Math.cos(rad) - dy * Math.sin(rad));
		float	y = (float) (cy + dx * Math.sin(rad) + dy * Math.cos(rad));
		// Shifts by the gap between new and old centre.
		rect.offset(x - rect.centerX(), y - rect.centerY());
	}
}
