/*
 * Holds layout resource ids as public static int fields that other code reads by name. The class
 * is abstract and has only static members, so fields are read as LayoutIds.name without an
 * instance. Values come from two sources: fixed integer literals, and copies of R.layout constants
 * made when the class initializes.
 */
package com.prinotra.android.YouFace;

// Layout resource ids, each field named after its id in hex.
public abstract class LayoutIds {
	/**
	 * Literal values stay fixed in source, so they do not change if the generated resources are
	 * renumbered. For example, 0x7f0c001c equals 2131492892, so a field's name and its value must
	 * be edited together to stay matched. The names skip some values, such as 001d, so the set is
	 * not contiguous. None of the fields are final, so any code may reassign them.
	 */
	public static int layout_7f0c001c = 2131492892;
    public static int layout_7f0c001e = 2131492894;
    public static int layout_7f0c001f = 2131492895;
    public static int layout_7f0c0020 = 2131492896;
    public static int layout_7f0c0021 = 2131492897;
    public static int layout_7f0c0022 = 2131492898;
    public static int layout_7f0c0023 = 2131492899;
    public static int layout_7f0c0024 = 2131492900;
    public static int layout_7f0c0027 = 2131492903;
    public static int layout_7f0c0028 = 2131492904;
    public static int layout_7f0c002b = 2131492907;
    public static int layout_7f0c002d = 2131492909;
    public static int layout_7f0c002e = 2131492910;
    public static int layout_7f0c002f = 2131492911;
    public static int layout_7f0c0030 = 2131492912;
    public static int layout_7f0c0033 = 2131492915;
    public static int layout_7f0c0034 = 2131492916;
    public static int layout_7f0c0037 = 2131492919;
    public static int layout_7f0c0038 = 2131492920;
    public static int layout_7f0c0039 = 2131492921;
    public static int layout_7f0c003b = 2131492923;
    public static int layout_7f0c003c = 2131492924;
    public static int layout_7f0c003d = 2131492925;
    public static int layout_7f0c0047 = 2131492935;
    public static int layout_7f0c0048 = 2131492936;
    public static int layout_7f0c0049 = 2131492937;
    public static int layout_7f0c004a = 2131492938;
    public static int layout_7f0c0050 = 2131492944;
    /**
     * Each field below copies its R.layout constant once, when LayoutIds is first initialized, so
     * these follow any renumbering on rebuild. Reassigning one of them later changes neither R nor
     * any other field.
     */
    public static int activityMakeupStudio = R.layout.activity_makeup_studio;
    public static int appMain = R.layout.app_main;
    public static int beauty_camera = R.layout.beauty_camera;
    public static int cameraTaker = R.layout.camera_taker;
    public static int decos_item = R.layout.decos_item;
    public static int decos_picker = R.layout.decos_picker;
    public static int dialogChooseFaces = R.layout.dialog_choose_faces;
    public static int dialogConfirm = R.layout.dialog_confirm;
    public static int dialogNoFace = R.layout.dialog_no_face;
    public static int dialogPhotoMenu = R.layout.dialog_photo_menu;
    public static int dialogShareSaved = R.layout.dialog_share_saved;
    public static int dialog_camera_settings = R.layout.dialog_camera_settings;
    public static int galleryPhotos = R.layout.gallery_photos;
    public static int infoDialog = R.layout.info_dialog;
    public static int itemGalleryPhoto = R.layout.item_gallery_photo;
    public static int newsPopup = R.layout.news_popup;
    public static int moreAppsItem = R.layout.more_apps_item;
    public static int saveDialog = R.layout.save_dialog;
    public static int tipsDialog = R.layout.tips_dialog;
    public static int moreApps = R.layout.more_apps;
    public static int appOptions = R.layout.app_options;
    public static int imageViewer = R.layout.image_viewer;
}
