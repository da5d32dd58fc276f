package com.prinotra.android.libapi;

import java.util.List;

/**
 * Stand-in for the maker's server, which is offline here: it sends nothing, so the app's own
 * offline paths run (MoreApps shows its built-in entries).
 */
public class LibNet {
	public	static	void	init(String appName, boolean beta) { }

	public	static	List	doGetMoreApps() {
		return null;
	}
}
