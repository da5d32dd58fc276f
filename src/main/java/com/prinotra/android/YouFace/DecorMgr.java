/*
 * Keeps, for each decoration type, a list of tab folder paths and a parallel list of display
 * titles, both indexed by the type's position in dcTypes. init stores the Context, clears saved
 * tab configs after an app version change, creates one empty list pair per type and then loads
 * each type. A type loads from its saved PrefSave config string, or from the folders ResMgr
 * reports under the type's base dir when that string is missing or malformed. getTabs copies the
 * lists out as arrays.
 */
package com.prinotra.android.YouFace;

import android.content.Context;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.PrefSave;
import com.prinotra.android.libapi.ResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.common.StringIds;

public class DecorMgr {
	private static DecorMgr instance = null;
	private static Context context;
	/**
	 * dcTypes[k] pairs with dcFolders[k], and init logs a warning and loads nothing when their
	 * lengths differ.
	 */
	private static int[] dcTypes = new int[] {	// All deco types: fixed order, matching dcFolders!
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
	};
	/**
	 * Base dirs are prefixes joined straight to a tab folder name, as in "frames_" + "cute" =
	 * "frames_cute"; two types share "shapes_".
	 */
	private static String[] dcFolders = new String[] {
			"grounds",
			"frames_",
			"stickers_",
			"faces_",
			"jewels_",
			"shapes_",
			"pips_",
			"shapes_",
	};
	/**
	 * There is one inner list per type, found through getDcIdx; path k and title k describe the
	 * same tab, and both loaders add them in pairs.
	 */
	private static List<List<String>> tabPaths = new ArrayList<List<String>>();
	private static List<List<String>> tabTitles = new ArrayList<List<String>>();
	
	
	/**
	 * A linear search; an unknown type maps to index 0, so it reads the first type's tabs.
	 */
	public static int getDcIdx(int dcType) {
		for (int k=0; k<dcTypes.length; k++) {
			if (dcTypes[k]==dcType)
				return k;
		}
		return 0;
	}
		
	public static int getDcType(int dcIdx) {
		if (dcIdx>=0 && dcIdx<dcTypes.length)
			return dcTypes[dcIdx];
		return 2;
	}
	
	/**
	 * Returns "None" only when the index falls outside dcFolders, which can happen after the
	 * five-argument init supplies a shorter folders array.
	 */
	public static String getDecoBaseDir(int dcType) {
		try {
			int dcIdx = getDcIdx(dcType);
			if (dcIdx>=0 && dcIdx < dcFolders.length)
				return dcFolders[dcIdx];
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		
		return "None";
	}
	
	public static String getTabCfgKey(int dcType) {
		return String.format("%s-%d", "DcMgr-TabCfg", dcType);
	}
	
	/**
	 * Returns the saved string as PrefSave gives it, or null if reading throws.
	 */
	public static String getTabCfgValue(int dcType) {
		try {
			String key = getTabCfgKey(dcType);
			return PrefSave.getStr(key);
		} catch (Exception e) {
			AppUtil.handleException(e);
			return null;
		}
	}
	
	private static String lsToStr(List<String> ls) {
		StringBuilder sb = new StringBuilder("[");
		try {
			for (String s : ls) {
				sb.append(s+", ");
			}
			sb.append("]");
		} catch(Exception e) {
			AppUtil.handleException(e);
		}
		return sb.toString();
	}
	
	/**
	 * Expects "count|folders|titles" with dash-joined lists, e.g. "2|basic-cute|basic-cute"; with
	 * base dir "frames_" this yields paths "frames_basic" and "frames_cute" with the localized
	 * basic and cute titles.
	 */
	private static void loadDecoTabConfig(int dcType) {
		Log.d("DecosMgr", "# loadDecoTabConfig dcType = "+ dcType);
		try {
			String cfgStr = getTabCfgValue(dcType);
			// An empty value, as written by reset, means there is no config, so the tabs come from
			// the folder scan.
			if (cfgStr==null || cfgStr.isEmpty()) {
				loadDecoTabsInData(dcType);
				return;
			}
			
			// The pipe is bracketed because split takes a regex, and fewer than three parts falls
			// back to the folder scan.
			String[] parts = cfgStr.split("[|]");
			if (parts==null || parts.length<3) {
				loadDecoTabsInData(dcType);
				return;
			}
			
			int num = AppUtil.parseInt(parts[0].trim());
			String[] folders = parts[1].split("-");
			String[] titles = parts[2].split("-");
			if (folders==null || titles==null || folders.length!=titles.length) {
				loadDecoTabsInData(dcType);
				return;
			}
			
			// count is capped at the folder count, so "5|a-b|x-y" loads at most two tabs.
			if (num > folders.length) num = folders.length;
			int dcIdx = getDcIdx(dcType);
			List<String> pathLs = tabPaths.get(dcIdx);
			List<String> titleLs = tabTitles.get(dcIdx);
			pathLs.clear();
			titleLs.clear();
			
			String baseDir = DecorMgr.getDecoBaseDir(dcType);
			for (int k=0; k<num; k++) {
				String p = baseDir + folders[k].trim();
				String t = getDefaultTabName(titles[k].trim());
				// A configured folder with no files is skipped together with its title, which
				// keeps the two lists parallel.
				if (ResMgr.getNumFiles(p)>0) {
					pathLs.add(p);
					titleLs.add(t);
				}
			}
			
			if (Log.enabled) Log.d("DecosMgr", String.format("Cfg set (%d, %s): %d: %s, %s", dcType, baseDir, titleLs.size(), lsToStr(titleLs), lsToStr(pathLs)));
			
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Rebuilds the tabs from the folder paths ResMgr.getFolderNames puts into pathLs, and titles
	 * each path with the base dir removed, so "stickers_cute" becomes "cute" and then gets the
	 * localized cute title.
	 */
	private static void loadDecoTabsInData(int dcType) {
		try {
			String baseDir = DecorMgr.getDecoBaseDir(dcType);
			int dcIdx = getDcIdx(dcType);
			List<String> pathLs = tabPaths.get(dcIdx);
			List<String> titleLs = tabTitles.get(dcIdx);
			pathLs.clear();
			titleLs.clear();
			
			ResMgr.getFolderNames(baseDir, pathLs);
			for (int k=0; k<pathLs.size(); k++){
				String p = pathLs.get(k);
				String t = p.replace(baseDir, "");
				// If removing the base dir leaves nothing, the raw path is kept as the title.
				if (t==null || t.isEmpty()) {
					t = p;
				} else {
					t = getDefaultTabName(t);
				}
				titleLs.add(t);
			}
			
			if (Log.enabled) Log.d("DecosMgr", String.format("Cfg data (%d, %s): %d: %s, %s", dcType, baseDir, titleLs.size(), lsToStr(titleLs), lsToStr(pathLs)));
			
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * The first matching prefix wins, so "cute2" gets the cute title, and names matching none are
	 * capitalized by AppUtil. Before init sets context, getString throws and the name comes back
	 * unchanged.
	 */
	private static String getDefaultTabName(String defName) {
		try {
			if (defName.startsWith("basic")) 
				defName = context.getString(StringIds.tab_basic);
			else if (defName.startsWith("popu")) 
				defName = context.getString(StringIds.tab_popu);
			else if (defName.startsWith("comm")) 
				defName = context.getString(StringIds.tab_comm);
			else if (defName.startsWith("style")) 
				defName = context.getString(StringIds.tab_style);
			else if (defName.startsWith("family")) 
				defName = context.getString(StringIds.tab_family);
			else if (defName.startsWith("prom")) 
				defName = context.getString(StringIds.tab_prom);
			else if (defName.startsWith("pretty")) 
				defName = context.getString(StringIds.tab_pretty);
			else if (defName.startsWith("beauty")) 
				defName = context.getString(StringIds.tab_beauty);
			else if (defName.startsWith("delic")) 
				defName = context.getString(StringIds.tab_delic);
			else if (defName.startsWith("cute")) 
				defName = context.getString(StringIds.tab_cute);
			else if (defName.startsWith("love")) 
				defName = context.getString(StringIds.tab_love);
			else if (defName.startsWith("glit")) 
				defName = context.getString(StringIds.tab_glit);
			else if (defName.startsWith("roma")) 
				defName = context.getString(StringIds.tab_roma);
			else if (defName.startsWith("natu")) 
				defName = context.getString(StringIds.tab_natu);
			else if (defName.startsWith("novel")) 
				defName = context.getString(StringIds.tab_novel);
			else if (defName.startsWith("sketch")) 
				defName = context.getString(StringIds.tab_sketch);
			else if (defName.startsWith("spec")) 
				defName = context.getString(StringIds.tab_spec);
			else if (defName.startsWith("magz")) 
				defName = context.getString(StringIds.tab_magz);
			else if (defName.startsWith("cine")) 
				defName = context.getString(StringIds.tab_cine);
			else if (defName.startsWith("crys")) 
				defName = context.getString(StringIds.tab_crys);
			else if (defName.startsWith("halo")) 
				defName = context.getString(StringIds.tab_halo);
			else if (defName.startsWith("days")) 
				defName = context.getString(StringIds.tab_days);
			else if (defName.startsWith("dress")) 
				defName = context.getString(StringIds.tab_dress);
			else if (defName.startsWith("flower")) 
				defName = context.getString(StringIds.tab_flower);
			else if (defName.startsWith("garden")) 
				defName = context.getString(StringIds.tab_garden);
			else if (defName.startsWith("note")) 
				defName = context.getString(StringIds.tab_note);
			else if (defName.startsWith("fun")) 
				defName = context.getString(StringIds.tab_fun);
			else if (defName.startsWith("vinta")) 
				defName = context.getString(StringIds.tab_vinta);
			else if (defName.startsWith("xmas")) 
				defName = context.getString(StringIds.tab_xmas);
			else if (defName.startsWith("wder")) 
				defName = context.getString(StringIds.tab_wder);
			else if (defName.startsWith("facy")) 
				defName = context.getString(StringIds.tab_facy);
			else if (defName.startsWith("caty")) 
				defName = context.getString(StringIds.tab_caty);
			else if (defName.startsWith("glass")) 
				defName = context.getString(StringIds.tab_glass);
			else if (defName.startsWith("tato")) 
				defName = context.getString(StringIds.tab_tato);
			else if (defName.startsWith("acce")) 
				defName = context.getString(StringIds.tab_acce);
			else
				defName = AppUtil.getCapitalizeText(defName, false);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return defName;
	}
	
	
	/**
	 * Empties the outer lists themselves, so getTabs returns null until init creates the lists
	 * again.
	 */
	public static void cleanUp() {
		try {
			tabPaths.clear();
			tabTitles.clear();
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	public static DecorMgr getInstance() {
		if (instance==null)
			instance = new DecorMgr();
		return instance;
	}
	
	public static void init(Context ctx) {
		Log.d("DecosMgr", "# DecosMgr::init ...");
		// The Context must be stored before loading, because tab titles are read through it.
		context = ctx;
		try {
			// On a length mismatch this call creates no lists and loads nothing.
			if (dcTypes.length != dcFolders.length) {
				Log.addMsg("Waring! Wrong defines in DecoMgr. Review: DcTypes-DcFolders!");
				return;
			}
			
			// Runs before loading so that, after a version change, every type reads an empty
			// config and rescans its folders; all list pairs are then created before any type
			// loads, since the loaders fetch their lists by index.
			checkResetCfg();
			
			for (int k=0; k<dcTypes.length; k++) {
				List<String> pathLs = new ArrayList<String>();
				List<String> titleLs = new ArrayList<String>();
				tabPaths.add(pathLs);
				tabTitles.add(titleLs);
			}
			
			for (int k=0; k<dcTypes.length; k++) {
				int dcType = getDcType(k);
				loadDecoTabConfig(dcType);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Sets the deco types and their base folders, then runs init. arg3 and arg4 are not used.
	 */
	public static void init(Context ctx, int[] types, String[] folders, int[] arg3, String[] arg4) {
		// The arrays are stored by reference and replace the defaults, and they must have equal
		// lengths for init to load anything.
		dcTypes = types;
		dcFolders = folders;
		init(ctx);
	}
	
	/**
	 * No server to download from, so nothing is checked.
	 */
	public static void checkDownloadDecorOnline() {
	}
	
	/**
	 * Downloaded item files under MediaHelper.rootDir/tabDir, sorted by name; empty if none.
	 */
	public static List<String> loadOnlineDldDecorItems(String tabDir) {
		List<String> items = new ArrayList<String>();
		try {
			// listFiles gives null for a missing or unreadable folder, which leaves the list
			// empty, and subfolders are skipped.
			File[] files = new File(MediaHelper.rootDir, tabDir).listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					if (f.isFile()) items.add(f.getPath());
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return items;
	}
	
	public static boolean isDcPoolEnabled() {
		return true;
	}
	
	/**
	 * A stored version of -1 means none was saved; for example, stored 12 against versionCode 13
	 * resets all tab configs and stores 13.
	 */
	private static void checkResetCfg() {
		try {
			int cfgVersion = PrefSave.getInt("DcMgr-Version-Config", -1);
			int codeVersion = AppUtil.versionCode;
			if (cfgVersion<0 || cfgVersion!=codeVersion) {
				reset();
				PrefSave.setInt("DcMgr-Version-Config", codeVersion);
				if (Log.enabled) Log.addMsg(String.format("DecosMgr reset: Oldver %d - Newver %d", cfgVersion, codeVersion));
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Writes an empty string for each type, which loadDecoTabConfig treats as no config; the
	 * loaded lists stay as they are until the next load.
	 */
	public static void reset() {
		for (int k=0; k<dcTypes.length; k++) {
			int dcType = getDcType(k);
			String key = getTabCfgKey(dcType);
			PrefSave.setStr(key, "");
		}
	}
	
	public static void setDecoTabConfig(int dcType, String cfgValue) {
		try {
			// Null or empty values are ignored, so this method cannot clear a config; reset does
			// that. After saving, the type is reloaded at once.
			if (cfgValue==null || cfgValue.isEmpty()) return;
			
			String key = getTabCfgKey(dcType);
			PrefSave.setStr(key, cfgValue);
			
			loadDecoTabConfig(dcType);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}
	
	
	/**
	 * Copies the type's paths or titles into a new array, or returns null if the lists do not
	 * exist yet.
	 */
	public static String[] getTabs(int dcType, boolean isPath) {
		String[] tabs = null;
		try {
			int dcIdx = getDcIdx(dcType);
			List<String> ls = isPath ? tabPaths.get(dcIdx) : tabTitles.get(dcIdx);
			tabs = new String[ls.size()];
			for (int i=0; i<tabs.length; i++) {
				tabs[i] = ls.get(i);
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return tabs;
	}
	
	/**
	 * Keeps only the tabs whose path ends with pathSuffix, in their original order: paths
	 * "stickers_cute" and "stickers_love" with suffix "cute" give just the first. A null suffix
	 * means no filter.
	 */
	public static String[] getTabs(int dcType, String pathSuffix, boolean isPath) {
		if (pathSuffix==null)
			return getTabs(dcType, isPath);
		
		String[] tabs = null;
		try {
			int dcIdx = getDcIdx(dcType);
			List<String> lsPaths = tabPaths.get(dcIdx);
			List<String> lsTitles = tabTitles.get(dcIdx);
			List<String> dstLs = new ArrayList<String>();
			for (int k=0; k<lsPaths.size(); k++) {
				String path = lsPaths.get(k);
				String title = lsTitles.get(k);
				if (path.endsWith(pathSuffix))
					dstLs.add(isPath ? path : title);
			}
			tabs = dstLs.toArray(new String[]{});
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
		return tabs;
	}
}
