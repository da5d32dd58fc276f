/*
 * Keeps a per-feature lock that asks the user to share before using three features, driven by a
 * dash-separated config string that is stored in PrefSave. init must run first: it reapplies the
 * last saved config (or a built-in default) through setShareCfg and records the install time and
 * reset time once. isFeaLock then combines the config counts, the stored per-feature share
 * counters and the days since install. setShareCfg also starts a new cycle, zeroing every counter,
 * once more days than the config's cycle length have passed since the last reset.
 */
package com.prinotra.android.libapi;

import java.util.Arrays;

public class AppShare {
	public static String logTag = "AppShare";
	public	static	AppShare	instance;

	public static int shareMode		= 1;
	/**
	 * Required share count per feature, filled from the last three config values. Index 0..2 pairs
	 * with sharedKeys, and 0 means the feature is never locked.
	 */
	public static int[] sharedCounts= {0,0,0};
	/**
	 * Days after install during which no feature is locked; overwritten by the first config value.
	 */
	public static int lockDays 		= 10;
	public static boolean fiveStarEnabled = true;		// Allow 5 stars.
	public static int resetLimitDays = 50;

	private static String configKey	 = "AppShare_Config";
	/**
	 * PrefSave keys of the persisted per-feature share counters, in the same order as
	 * sharedCounts.
	 */
	public static String[] sharedKeys= {"Shared_Makeup", "Shared_Cosplay", "Shared_Effect"};
	public static int sharedTotal = 0;
	private static String installTimeKey = "AppShare_InstallTime";
	private static String resetTimeKey = "AppShare_ResetTime";

	//---------------------------------
	//
	public	static	AppShare	getInstance() {
		if (instance == null)
			instance = new AppShare();
		return instance;
	}

	/**
	 * Whole days since the stored install time, truncated by integer division: 36 hours gives 1.
	 * Returns 0 before init has stored a time.
	 */
	public static	int	getInstallDays() {
		try {
			long	installTime = PrefSave.getLong(installTimeKey, 0);
			if (installTime <= 0) return 0;

			long	curTime = System.currentTimeMillis();
			long	diff = curTime - installTime;
			return (int)(diff / (24*3600*1000));
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return 0;
	}

	/**
	 * Whole days since the last cycle reset, computed the same way as getInstallDays. setShareCfg
	 * compares this with the config's cycle length.
	 */
	public	static	int		getResetDays() {
		try {
			long	resetTime = PrefSave.getLong(resetTimeKey, 0);
			if (resetTime <= 0) return 0;

			long	curTime = System.currentTimeMillis();
			long	diff = curTime - resetTime;
			return (int)(diff / (24*3600*1000));
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return 0;
	}

	/**
	 * Reads the stored share counter for one feature; an out-of-range index gives 0 without
	 * touching PrefSave.
	 */
	public	static	int		getShared(int index) {
		if (index < 0 || index >= sharedCounts.length) return 0;

		return PrefSave.getInt(sharedKeys[index], 0);
	}

	public	static	boolean	has5Star() {
		return fiveStarEnabled;
	}

	/**
	 * Restores the config and records timestamps; exceptions are reported through
	 * AppUtil.handleException rather than thrown.
	 */
	public	static	void	init() {
		Log.d(logTag, "# AppShare::init ...");

		try {
			String	lastCfg = PrefSave.getStr(configKey);
			// First-run default: lock after 100 days, 60-day cycle, five stars off, limit 50, and
			// all three feature counts 0, so nothing locks.
			if (lastCfg == null) lastCfg = "100-60-0-50-0-0-0";
			Log.d(logTag, "# Load last app share config: " + lastCfg);
			// On first launch this runs before any reset time is stored, so getResetDays returns 0
			// and no reset is triggered.
			setShareCfg(lastCfg);

			long	installTime = PrefSave.getLong(installTimeKey, 0);
			if (installTime == 0) {
				installTime = System.currentTimeMillis();
				PrefSave.setLong(installTimeKey, installTime);
			}

			// Current share time.
			long	resetTime = PrefSave.getLong(resetTimeKey, 0);
			// Seeding the reset time from the install time makes the first cycle count from
			// install.
			if (resetTime == 0) {
				resetTime = installTime;
				if (resetTime <= 0) resetTime = System.currentTimeMillis();
				PrefSave.setLong(resetTimeKey, resetTime);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	//
	//---------------------------------
	public	static	boolean	isFeaLock(int index) {
		try {
			if (index < 0 || index >= sharedCounts.length) return false;

			int		sharedCount = getShared(index);
			if (sharedCount > 0) {
				return false;
			}

			if (sharedCounts[index] == 0) {
				return false;
			}

			// Check install day.
			long	curTime = System.currentTimeMillis();
			long	installTime = PrefSave.getLong(installTimeKey, 0);
			long	diff = curTime - installTime;
			long	installDays = diff / (24*3600*1000);

			if (installDays < lockDays) {
				return false;
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}

		return true;
	}

	/** True when the config gives the feature a share count, so it can lock. */
	public	static	boolean	isFeatureCfgLock(int index) {
		return index >= 0 && index < sharedCounts.length && sharedCounts[index] > 0;
	}

	/**
	 * Zeroes all three stored counters, so every feature with a nonzero config count can lock
	 * again.
	 */
	public	static	void	resetShared() {
		for (int i = 0; i < sharedCounts.length; i++) {
			PrefSave.setInt(sharedKeys[i], 0);
		}
	}

	/**
	 * Expects seven dash-separated integers: lock days, cycle length in days, five-star flag (1
	 * means on), reset limit days, then the three feature counts. Values that fail to parse become
	 * 0 through AppUtil.parseInt.
	 */
	public	static	void	setShareCfg(String cfg) {
		Log.d(logTag, "# setShareConfig cfg = "+cfg);
		try {
			String[] values = cfg.split("-");
			// Fewer than seven parts leaves every setting and the saved config unchanged; extra
			// parts are ignored.
			if (values == null || values.length < 7) return;

			lockDays = AppUtil.parseInt(values[0]);
			// Reset to new cycle.
			int resetCycle = AppUtil.parseInt(values[1]);
			int curDays = getResetDays();
			// Example: cycle 60 and 61 days since the last reset zeroes the counters and restarts
			// the cycle from now; exactly 60 days does not.
			if (curDays > resetCycle) {
				// Reset.
				resetShared();
				// Current share time.
				long	curTime = System.currentTimeMillis();
				PrefSave.setLong(resetTimeKey, curTime);
			}
			// Check enable 5*
			fiveStarEnabled = AppUtil.parseInt(values[2]) == 1;
			resetLimitDays = AppUtil.parseInt(values[3]);
			sharedCounts[0] = AppUtil.parseInt(values[4]);
			sharedCounts[1] = AppUtil.parseInt(values[5]);
			sharedCounts[2] = AppUtil.parseInt(values[6]);
			// The string is saved only after every field has been applied, so init reapplies it on
			// the next launch.
			PrefSave.setStr(configKey, cfg);

			if (Log.debugMode) Log.addMsg(String.format("Set Shared: %s. [5*:%b, %d]. %s",
					cfg, fiveStarEnabled, resetLimitDays, Arrays.toString(sharedCounts)));
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	/**
	 * Updates the stored counter for the feature through PrefSave.getUpdateInt; a counter above 0
	 * makes isFeaLock return false.
	 */
	public	static	void	setShared(int index) {
		if (index < 0 || index >= sharedCounts.length) return;

		PrefSave.getUpdateInt(sharedKeys[index]);
	}
}
