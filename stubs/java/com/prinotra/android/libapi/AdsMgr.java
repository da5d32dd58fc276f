package com.prinotra.android.libapi;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it shows no ads. It only remembers the last Activity it was given,
 * which AppUtil.getShower uses as the owner of debug dialogs.
 */
public class AdsMgr {
	public static Activity curActivity;

	public AdsMgr(Activity activity, ViewGroup container) {
		curActivity = activity;
	}

	public	void	requestAds(Object listener) { }
	public	void	showBanner(ViewGroup container) { }
	public	void	pause() { }
	public	void	resume(int mode) { }
	public	void	destroy() { }

	public	static	void	init(Activity activity, Object config) { curActivity = activity; }
	public	static	void	onExitApp() { }
	public	static	void	onAdsCreate(Activity activity) { curActivity = activity; }
	public	static	void	onAdsResume(Activity activity, ViewGroup container, Object listener) { curActivity = activity; }
	public	static	void	onAdsPause(Activity activity, ViewGroup container) { curActivity = activity; }
	public	static	void	showAdsBanner(Activity activity, ViewGroup container) { curActivity = activity; }
	public	static	void	showAdsInsters() { }
	public	static	void	showClickAdsInsters(Activity activity) { curActivity = activity; }
}
