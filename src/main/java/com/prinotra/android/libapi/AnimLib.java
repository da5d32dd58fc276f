/*
 * Shows and hides views with short fade and slide animations. Each public method builds one
 * Animation and hands it to start, which sets the duration. When the animation ends, start hides
 * the view with GONE for the out variants and then runs the optional end action.
 */
package com.prinotra.android.libapi;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Show and hide panels with view animations.
 */
public class AnimLib {
	public enum Direction { BOTTOM }

	public	static	void		fadeIn(View view, int duration) {
		view.setVisibility(View.VISIBLE);
		start(view, new AlphaAnimation(0.0f, 1.0f), duration, false, null);
	}

	public	static	void		fadeOut(View view, int duration) {
		// Made visible first, so a view that was hidden still shows while it fades out.
		view.setVisibility(View.VISIBLE);
		start(view, new AlphaAnimation(1.0f, 0.0f), duration, true, null);
	}

	public	static	void		flyIn(View view, int duration, Direction dir) {
		flyIn(view, duration, dir, null);
	}

	public	static	void		flyIn(View view, int duration, Direction dir, Runnable endAction) {
		view.setVisibility(View.VISIBLE);
		start(view, fly(true), duration, false, endAction);
	}

	public	static	void		flyOut(View view, int duration, Direction dir, Runnable endAction) {
		start(view, fly(false), duration, true, endAction);
	}

	// Slides by the view's own height, up from the bottom in or down to it out.
	private	static	Animation	fly(boolean in) {
		int		rel = Animation.RELATIVE_TO_SELF;
		// Relative to self, a y of 1 is one full view height below the view's place; in slides
		// from there to 0, out slides from 0 to there.
		return in ? new TranslateAnimation(rel, 0, rel, 0, rel, 1, rel, 0)
				: new TranslateAnimation(rel, 0, rel, 0, rel, 0, rel, 1);
	}

	private	static	void		start(final View view, Animation anim, int duration, final boolean hide, final Runnable endAction) {
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				// The view is hidden before endAction runs, so the action already sees it gone.
				if (hide) view.setVisibility(View.GONE);
				if (endAction != null) endAction.run();
			}
		});
		view.startAnimation(anim);
	}
}
