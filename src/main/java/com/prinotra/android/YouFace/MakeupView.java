/*
 * Provides an abstract photo-editing view that keeps one set of makeup tools per detected face and
 * sends every user action to the tool that matches the integer mode. setFaces must run first: it
 * builds face icons, the draw order and the per-face tool arrays. selectFace then picks the face,
 * setMode picks the tool and zooms onto the face, and slider, touch and item calls are dispatched
 * by mode. endEditing commits or reverts and returns mode to 0. Shared state (faceCnt, facePoints,
 * faceId, mode) drives both dispatch and drawContent, which stacks every face's overlays on top of
 * the base-class content.
 */
package com.prinotra.android.YouFace;

import app.res.common.StringIds;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply loadPhoto and onEditFinished; photoBitmap, renderBitmap, photoMatrix and the
 * srcRect/dstRect scratch rects come from BaseEditView.
 */
public abstract class  MakeupView extends BaseEditView
{
	/**
	 * Host screen used for the loading indicator, editor titles, screen size and debug toasts.
	 */
	protected MakeupStudio editor=null;
	
	/**
	 * Selects the active tool: 0 none, 1 brows, 2 eyes, 3 lips, 4 blush, 5 hair, 10 skin, 11 dart,
	 * 20 feature; any other value matches no branch, so dispatch methods do nothing.
	 */
	public int mode=0;
	/**
	 * Supplied through setHintView; hideHint returns early while it is null.
	 */
	public ImageView hintView=null;
	private Animation hintAnimation=null;
	
	/**
	 * Animated particle overlay; drawContent keeps redrawing while it reports not finished.
	 */
	public FlareOverlay flareOverlay=null;
	
	public String pendingTitle=null;
	/**
	 * Changes only when setOverlayPath accepts a path, so a failed decode keeps the previous
	 * value.
	 */
	public String currentPath=null;
	
	//decorated flare image
	public Bitmap decoFlareBitmap=null;
	/**
	 * Paint alpha in 0..255 applied to screenPaint when the decorated flare is drawn; 128 blends
	 * it at about half strength.
	 */
	public int flareAlpha=128;
	
	//for tune
	public int faceCnt=0;	
	/**
	 * Flat landmark array read as consecutive x,y pairs; each face's block starts at
	 * FaceUtil.getLandmarkOffset(faceId).
	 */
	public float[] facePoints=null;
	/**
	 * -1 means no face is selected; every per-face getter returns null unless 0 <= faceId <
	 * faceCnt.
	 */
	private int faceId=-1;
	/**
	 * Oval thumbnails indexed by face number, rebuilt only when the face count changes.
	 */
	private List faceIcons=new ArrayList();
	/**
	 * Integer face indices in drawing order; the last entry is drawn on top, and selectFace moves
	 * the chosen face to the end.
	 */
	private List drawOrder=new ArrayList();
	
	private Object objLock=new Object();
	/**
	 * When true, drawContent returns at once, so nothing is drawn, not even the base-class
	 * content.
	 */
	public boolean skipDraw=false;
	/**
	 * Hides the eye overlays in drawContent; endEditing resets it to false.
	 */
	public boolean hideEyes=false;

	//for tune
	private LipMakeupTool[] lipsTunes=null;
	private BlushController[] blushTunes=null;
	private BrowTune[] browsTunes=null;
	private EyeTuneController[] eyesTunes=null;
	private HairDyeController[] hairTunes=null;
	public DArtTune[] dArtTunes=null;
	/**
	 * Skin and feature tools exist once for all faces and are repointed at the selected face
	 * through setFaceData.
	 */
	private BeautyTool skinTune=null;
	private FeatureTune featureTune=null;

	//for photo & layers
	public Paint bitmapPaint;
	public Paint screenPaint;
	/**
	 * Sized to photoBitmap on demand by getAlphaMask; recycled by endEditing and release.
	 */
	private Bitmap alphaMask=null;
	
	/**
	 * Reused square thumbnail; every getMakeupThumb call returns this same bitmap object.
	 */
	private Bitmap makeupThumb=null;
	private int thumbSize=AppUtil.dp2Px(200);

	/**
	 * Any failure during setup is handed to AppUtil.handleException, so construction completes
	 * even if later fields stay unset.
	 */
	public MakeupView(MakeupStudio context)
	{
		super(context);		
		try
		{
			editor=context;
			mode=0;			

			//init paints
			bitmapPaint=new Paint();
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);		
			
			screenPaint=new Paint();
			screenPaint.setAntiAlias(true);
			screenPaint.setDither(true);
			screenPaint.setFilterBitmap(true);		
			screenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));	//for decorated flare image.
			
			// Loaded once and replayed by every showHintAt call.
			hintAnimation=AnimationUtils.loadAnimation(context,AttrIds.hintLoop);
			

			//init flares
			Bitmap bFlare1=BitmapFactory.decodeResource(getResources(), ResourceIds.flare1);
			Bitmap bFlare2=BitmapFactory.decodeResource(getResources(),ResourceIds.flare2);
			Bitmap bFlare3=BitmapFactory.decodeResource(getResources(),ResourceIds.flare3);
			
			
			//create flare particles.
			flareOverlay=new FlareOverlay();
			flareOverlay.setFlares(bFlare1,bFlare2,bFlare3);			

			//create skin tunes
			skinTune=new BeautyTool(this);					
						
			//create feature tune
			featureTune=new FeatureTune(this);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}			
	}
	
	public abstract void loadPhoto(String path);
	
	/**
	 * A path ending in "NONE" in any letter case clears the preview: "x/overlay_none" upper-cases
	 * to "X/OVERLAY_NONE". Other paths are decoded; refresh true passes TUNE_SKIP, false passes
	 * TUNE_COLOR. A failed decode changes neither the preview nor currentPath, yet the view still
	 * refreshes.
	 */
	public void setOverlayPath(String path, boolean refresh) {
		try {
			if (path.toUpperCase().endsWith("NONE")) {
				currentPath=path;
				setPreviewBitmap(null,0);
			} else {
				Bitmap flareBitmap = AppHelper.loadBitmapPath(path, 1);
				if (flareBitmap != null) {
					currentPath = path;
					setPreviewBitmap(flareBitmap, refresh ? TUNE_SKIP : TUNE_COLOR);
				}
			}

			refreshView();
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	public void refreshEditor(){
		editor.showLoading();
	}
	
	public void finishEditing(){
		editor.hideLoading();
	}
	
	/**
	 * Null text arguments and a zero image id leave the layout's own content in place; both
	 * buttons only dismiss the dialog.
	 */
	public void showTipsDialog(String title, String desc, String btnOk, int resImgId) {
		Log.d("MakeupView", "# showTipsDialog ... ");
		
		try{
			final Dialog dlg=new Dialog(getContext(),ResourceIds.popupStyle);
			dlg.setContentView(LayoutIds.tipsDialog);
			
			if(title!=null){
				TextView tvTitle=dlg.findViewById(ViewIds.tipsTitle);
				tvTitle.setText(title);
			}
			
			if(desc!=null){
				TextView tvDesc=dlg.findViewById(ViewIds.tipsDesc);
				tvDesc.setText(desc);
			}
			
			if(resImgId!=0){
				ImageView ivThumb=dlg.findViewById(ViewIds.tipsImage);
				ivThumb.setImageResource(resImgId);
			}
			
			if(btnOk!=null){
				TextView btnOkay=dlg.findViewById(ViewIds.tipsButton);
				btnOkay.setText(btnOk);
			}
			
			//close ok dialog
			Button btnOk2=dlg.findViewById(ViewIds.tipsOk);
			btnOk2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			
			//close cancel dialog
			Button btnClose=dlg.findViewById(ViewIds.tipsClose);
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			
			dlg.show();
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}		
	}
	
	public void showNoticeDialog(String name) {
		// The message is the name, a space, then the notice description string.
		showTipsDialog(getResString(StringIds.noticeTitle), name+" "+getResString(StringIds.noticeDesc), null, 0);
	}
	
	//update flare region.
	public void updateFlareRegion(int flareMode){
		try{
			RectF rectBound=getShowRect();
			flareOverlay.updateRegion(flareMode,rectBound);
			invalidate();
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	//tune param. not effect param but get param only.
	public MakeupStudio.ToolParams getTuneParams(int subMode, int itemIndex){
		// Falls back to this fresh, empty ToolParams when no face is selected, no mode matches, or
		// the tool call throws.
		MakeupStudio.ToolParams param=new MakeupStudio.ToolParams();
		
		if(faceId<0 || faceId>=faceCnt) return param;
		
		try{
			if(isLipsMode()){
				param=getLipsTune().prepareMode(subMode);
			}			
			else if(isBlushMode()){
				param=getBlushTune().getSnapshot(subMode);
			}
			else if(isEyesMode()){
				param=getEyesTune().selectType(subMode);
			}
			else if(isBrowsMode()){
				param=getBrowsTune().createSaveState(subMode);
			}
			else if(isHairMode()){
				param=getHairTune().buildOptions(subMode);
			}
			else if(isDArtMode()){
				param=getDArtTune().prepareMode(subMode);
			}
			else if(isSkinMode()){
				// Only the skin and feature tools receive itemIndex.
				param=skinTune.prepareMode(subMode,itemIndex);
			}
			else if(isFeatureMode()){
				param=featureTune.getMenuInfo(subMode,itemIndex);
			}
		}
		catch (Exception e) {
			AppUtil.handleException(e);
		}
		
		return param;
	}
	
	//for free mem
	public void release(){
		try{
			//release tunes.
			for(int i=0;i<faceCnt;i++){
				lipsTunes[i].resetSelection();
				blushTunes[i].resetBlush();
				eyesTunes[i].resetLayers();
				browsTunes[i].resetLayers();
				hairTunes[i].onEditStart();
				dArtTunes[i].clearLayers();
			}
			
			if(renderBitmap!=null) renderBitmap.recycle();
			renderBitmap=null;
			
			if(decoFlareBitmap!=null)decoFlareBitmap.recycle();
			decoFlareBitmap=null;
			
			//release alpha mask
			if(alphaMask!=null)alphaMask.recycle();
			alphaMask=null;
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Acts only on the selected face's tools; with no face selected the first getter returns null,
	 * the call throws, and the catch skips every reset.
	 */
	public void resetTunes()
	{
		try{
			//lips
			getLipsTune().resetSelection();
			
			//blush
			getBlushTune().resetBlush();
			
			//eyes
			getEyesTune().resetLayers();
			
			//eyebrows
			getBrowsTune().resetLayers();
			
			//dart
			getDArtTune().clearLayers();
			
			//hair
			getHairTune().onEditStart();
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * Writes straight into photoBitmap: dart layers of every face first, then renderBitmap
	 * stretched over the whole photo so the rendered makeup lies on top.
	 */
	public void renderMakeup()
	{
		try {
			//draw dart into the photo.
			Canvas canvas=new Canvas(photoBitmap);		
								
			for(int i=0; i<faceCnt; i++){
				dArtTunes[i].drawLayersInverted(canvas);
			}
			
			//overlay the makeup rendered photo.
			if(renderBitmap!=null){
				dstRect.set(0,0,photoBitmap.getWidth(), photoBitmap.getHeight());
				srcRect.set(0,0,renderBitmap.getWidth(), renderBitmap.getHeight());
				canvas.drawBitmap(renderBitmap, srcRect, dstRect, bitmapPaint);
			}
		} 
		catch (Exception e) {
			AppUtil.handleException(e);
		}		
	}	

	/**
	 * A negative argument asks for the selected face's icon. Example: faceId 1 and three icons,
	 * getFaceIcon(-1) gives icon 1, while getFaceIcon(5) gives null.
	 */
	public Bitmap getFaceIcon(int curFaceId){
		if(curFaceId<0 && faceId>=0 && faceId<faceIcons.size()){
			return (Bitmap)faceIcons.get(faceId);
		}
		else if(curFaceId>=0 && curFaceId<faceIcons.size()){		
			return (Bitmap)faceIcons.get(curFaceId);
		}
		
		return null;
	}	

	//helper
	public String getResString(int resId){
		try{
			return getContext().getString(resId);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		// Reached only when the lookup throws.
		return "Noname";
	}
	
	public void hideHint(){
		if(hintView==null) return;
		
		hintView.setAnimation(null);
		hintView.setVisibility(View.GONE);		
	}
	
	public abstract void onEditFinished();
	
	public boolean isSkinMode(){	return mode==10;	}
	public boolean isBlushMode(){	return mode==4;	}
	public boolean isBrowsMode(){	return mode==1;	}
	public boolean isDArtMode(){	return mode==11;	}
	public boolean isEyesMode(){	return mode==2;	}
	public boolean isFeatureMode(){	return mode==20;	}
	public boolean isHairMode(){	return mode==5;	}
	public boolean isLipsMode(){	return mode==3;	}
	public boolean isNoneMode(){	return mode==0;	}
		
	public void revertSkin()
	{
		if(isSkinMode()) {
			skinTune.showHelp();			
		} 
	}
	
	/**
	 * Only the dart and feature modes act here; other modes leave everything unchanged.
	 */
	public void resetCurrentTune()
	{
		if(isDArtMode()){									
			getDArtTune().openEditor();				
		}
		else if(isFeatureMode()){
			featureTune.openEditor();
		}
	}
	
	/**
	 * The flag goes to whichever of the skin or feature tools is active; the view refreshes in
	 * every mode.
	 */
	public void setSkinOrFeaturePreview(boolean initFlag)
	{
		if(isSkinMode()) {
			skinTune.setEditorEnabled(initFlag);
		}
		else if(isFeatureMode()){
			featureTune.setEditorVisible(initFlag);
		}
		refreshView();
	}
	
	/**
	 * Only the lips, brows and feature modes take the preview flag; the refresh runs even if the
	 * tool throws.
	 */
	public void setPreviewState(final boolean bPreview){				
		try{
			if(isLipsMode()){									
				getLipsTune().setMouthOpen(bPreview);
			}
			else if(isBrowsMode()){						
				getBrowsTune().setUseAlt(bPreview); 		
			}
			else if(isFeatureMode()){									
				featureTune.setLipsEnabled(bPreview);
			}
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		
		refreshView();
	}
	
	@Override
	protected boolean isTuneFinished(boolean b){
		
		if(isNoneMode()) b=true;
		else if(isLipsMode() && !hasLips()) b=true;
		else if(isBlushMode() && !hasBlush()) b=true;
		else if(isEyesMode() && !hasEyes()) b=true;
		else if(isBrowsMode() && !hasBrows()) b=true;
		else if(isHairMode() && !hasHair()) b=true;
		else if(isDArtMode() && !hasDArt()) b=true;
		else if(isSkinMode() && !skinTune.isDrawing()) b=true;
		else if(isFeatureMode() && !featureTune.isTuneActive()) b=true;
		
		return b;
	}
	
	public void applySkin(){
		if(isSkinMode()) {
			skinTune.commitPreview();
		}
	}
	
	//tunes. start here
	public void selectFace(int curFaceId)
	{
		if(curFaceId<0 || curFaceId>=faceCnt) return;
		
		try{
			faceId=curFaceId;
			// The boxed Integer makes this remove(Object), deleting the face by value; a plain int
			// would remove by position. Removing and then appending keeps each face listed once,
			// with this face last so it draws on top.
			drawOrder.remove(new Integer(faceId));
			drawOrder.add(new Integer(faceId));
							
			// Skin and feature tools are single instances, so they must be repointed on every face
			// change.
			skinTune.setFaceData(faceId, faceCnt, facePoints);			
			featureTune.setFaceData(faceId, faceCnt, facePoints);
			
			//set align center.
			alignFaceCenter(faceId,false);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	//moves the face center to the screen center; optionally scales so the face width fits the screen.
	private void alignFaceCenter(int curFaceId, boolean fitScale)
	{
		try{
			int offset=FaceUtil.getLandmarkOffset(curFaceId);
			Size screenSize=AppUtil.getScreenSize(editor);
			
			if(fitScale){
				// Face width is the distance between landmark pairs at offset+2/3 and
				// offset+34/35, padded by 20%. mapRadius converts it to screen length, and scale
				// fits it to the screen width: a 1080-pixel screen and a 540-pixel mapped width
				// give scale 2.
				float faceWidth=MathUtil.distance(facePoints[offset+2], facePoints[offset+3], facePoints[offset+34], facePoints[offset+35])*1.2f;
				float mappedWidth=photoMatrix.mapRadius(faceWidth);
				float scale=screenSize.getWidth()/mappedWidth;
				photoMatrix.postScale(scale, scale);
			}
			
			// The anchor is the landmark pair at offset+172/173; it is mapped after any scaling so
			// the translation uses the current screen position.
			float[] center={facePoints[offset+172], facePoints[offset+173]};
			photoMatrix.mapPoints(center);
			
			float screenX=screenSize.getWidth()/2;
			float screenY=screenSize.getHeight()/2;
			// The translation moves the mapped anchor onto the screen center, e.g. screen
			// 1080x1920 and anchor (300,700) shift by (240,260).
			photoMatrix.postTranslate(screenX-center[0], screenY-center[1]);
			
			setImageMatrix(photoMatrix);
			center(true, true);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	//moves the lips center to the screen center; optionally scales so the lips width fits the screen.
	private void alignLipsCenter(int curFaceId, boolean fitScale)
	{
		try{
			int offset=FaceUtil.getLandmarkOffset(curFaceId);
			Size screenSize=AppUtil.getScreenSize(editor);
			
			if(fitScale){
				// Lips width runs between landmark pairs offset+104/105 and offset+122/123, padded
				// by 20%; the midpoint of the same two points becomes the anchor.
				float lipsWidth=MathUtil.distance(facePoints[offset+104], facePoints[offset+105], facePoints[offset+122], facePoints[offset+123])*1.2f;
				float mappedWidth=photoMatrix.mapRadius(lipsWidth);
				float scale=screenSize.getWidth()/mappedWidth;
				photoMatrix.postScale(scale, scale);
			}
			
			float[] center={(facePoints[offset+104]+facePoints[offset+122])/2.0f, (facePoints[offset+105]+facePoints[offset+123])/2.0f};
			photoMatrix.mapPoints(center);
			
			float screenX=screenSize.getWidth()/2;
			float screenY=screenSize.getHeight()/2;
			photoMatrix.postTranslate(screenX-center[0], screenY-center[1]);
			
			setImageMatrix(photoMatrix);
			center(true, true);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	// Called after each refit of the whole photo; a tool that zooms on the face keeps that zoom when
	// its panel resizes the view.
	@Override
	protected void onCleared(){
		if((isLipsMode() || isBlushMode() || isBrowsMode() || isEyesMode()) && faceId>=0 && faceId<faceCnt) alignFaceCenter(faceId,true);
	}

	/**
	 * ALPHA_8 stores one byte per pixel. The mask is recreated only when the photo size changes,
	 * so callers share one buffer, and null is returned if allocation fails.
	 */
	public Bitmap getAlphaMask() {
		try{
			int ww=photoBitmap.getWidth();
			int hh=photoBitmap.getHeight();
			
			if(alphaMask==null){
				alphaMask=Bitmap.createBitmap(ww, hh, Bitmap.Config.ALPHA_8);
			}
			else if(alphaMask.getWidth()!=ww || alphaMask.getHeight()!=hh){
				alphaMask.recycle();
				alphaMask=Bitmap.createBitmap(ww, hh, Bitmap.Config.ALPHA_8);			
			}
			
			return alphaMask;
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		
		return null;
	}

	/**
	 * Each per-face getter returns null when no face is selected; dispatch methods rely on their
	 * try/catch when that happens.
	 */
	public BlushController getBlushTune() {
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return blushTunes[faceId];
	}

	public BrowTune getBrowsTune() {
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return browsTunes[faceId];
	}

	public DArtTune getDArtTune(){
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return dArtTunes[faceId];
	}
	
	public MakeupStudio getEditor() {
		return editor;
	}	
	
	public EyeTuneController getEyesTune() {
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return eyesTunes[faceId];
	}

	public int getFaceCnt() {
		return faceCnt;
	}

	public int getFaceId() {
		return faceId;
	}	

	public Bitmap getFaceOriginal()
	{
		if(faceId<0 || faceId>=faceCnt) return null;
		
		try{
			Rect faceRect=FaceUtil.getFaceRect(faceId, facePoints);
			// The crop radius is 70% of the face rect width, e.g. width 200 gives radius 140.
			int faceRadius=Math.round(faceRect.width()*0.7f);
    		return BitmapHelper.getRoundIcon(photoBitmap, faceRect.centerX(), faceRect.centerY(), faceRadius, 100, 107, 4, 2.0f, 0xFFFFFFFF, 10f);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}		
		
		return null;
	}
	
	public FeatureTune getFeatureTune(){
		return featureTune;
	}
	
	public HairDyeController getHairTune() {		
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return hairTunes[faceId];
	}
	
	public LipMakeupTool getLipsTune() {
		if(faceId<0 || faceId>=faceCnt) return null;
		
		return lipsTunes[faceId];
	}

	/**
	 * The thumbnail is cleared to transparent on each call and returned blank when no face is
	 * selected. An oval drawn with a plain fill paint becomes a mask; SRC_IN then keeps photo
	 * pixels only inside that oval.
	 */
	public Bitmap getMakeupThumb() {
		try{
			//init bitmap
			if (makeupThumb==null) {
				makeupThumb=Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
			}
			makeupThumb.eraseColor(0);
			
			//return if invalid.
			if(faceId<0 || faceId>=faceCnt) return makeupThumb;
			
			//set canvas
			Canvas canvas=new Canvas(makeupThumb);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
						
			RectF thumbRect=new RectF(0,0,thumbSize,thumbSize);
			canvas.drawOval(thumbRect, paint);
			
			Rect faceRect=FaceUtil.getFaceRect(faceId, facePoints);
			int faceX=faceRect.centerX();
			int faceY=faceRect.centerY();
			int faceS=Math.round(faceRect.width()*0.7f);
			
			// This local rect hides the inherited srcRect. The source square has side 2*faceS
			// around the face center: width 200 gives faceS 140 and a 280x280 square scaled to
			// thumbSize.
			Rect srcRect=new Rect(faceX-faceS,faceY-faceS,faceX+faceS,faceY+faceS);
			
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			//draw photo
			renderMakeup(); //render makeup.
			canvas.drawBitmap(photoBitmap, srcRect, thumbRect, paint);
			
			NativeHelper.nativeGetPhoto(photoBitmap, 1);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		
		return makeupThumb;
	}

	public Object getObjLock() {
		return objLock;
	}

	/**
	 * Does nothing without an item or a selected face; debug builds toast the item index plus its
	 * color or file path before dispatch.
	 */
	public void applyItem(MakeupStudio.StyleItem params)
	{
		if(params==null || faceId<0 || faceId>=faceCnt) return;				
		
			try{
				if(Log.debugToast){
					if(params.label.equals("Color")){
						Log.toast(editor, "Item: "+params.index+". Color: "+colorToString(params.colorValue));
					}
					else{
						Log.toast(editor, "Item: "+params.index+". File: "+params.path);
					}
				}
				
				if (isLipsMode()) {
					getLipsTune().setMakeupItem(params);
				} else if(isBlushMode()){
					getBlushTune().applySelection(params);
				} else if(isBrowsMode()){
					getBrowsTune().onBrowOptionChanged(params);
				} else if (isEyesMode()) {
						getEyesTune().onStudioEvent(params);
				}
				else if(isHairMode()){
					getHairTune().onOptionChanged(params);
				}
				else if(isDArtMode()){
					getDArtTune().applyHairColor(params);
				}
				else if(isSkinMode()){
					skinTune.onUndo(params);
				}
				else if(isFeatureMode()){
					featureTune.onSelectStyle(params);
				}
			}
			catch(Exception e){
				AppUtil.handleException(e);
			}
	}

	private String colorToString(int value) {
		// Example: 0xFF102030 formats as "ARGB=[255][16,32,48]".
		return String.format("ARGB=[%d][%d,%d,%d]", Color.alpha(value), Color.red(value),Color.green(value), Color.blue(value));
	}
	
	/**
	 * The tool for the current mode commits when bCommit is true and reverts otherwise. Mode reset
	 * and hint hiding sit outside the try, so they happen even if the tool throws.
	 */
	public void endEditing(boolean bCommit) {
		try {	
			if (isLipsMode()) {					
				getLipsTune().commitOrRevert(bCommit);
			} 
			else if(isBlushMode()){
				getBlushTune().commitBlush(bCommit);
			}
			else if(isBrowsMode()) {
				getBrowsTune().finishEditing(bCommit);
			} 
			else if (isEyesMode()) {				
				getEyesTune().finish(bCommit);
			}
			else if (isHairMode()) {				
				getHairTune().restoreSavedState(bCommit);
			}
			else if(isDArtMode()){								
				getDArtTune().commitMode(bCommit);
			}
			else if(isSkinMode()){
				skinTune.onFocusChanged(bCommit);
			}
			else if(isFeatureMode()){
				featureTune.exitTune(bCommit);
			}	
			
			//set defaults.
			hideEyes=false;
			
			//remove alpha mask
			if(alphaMask!=null) alphaMask.recycle();
			alphaMask=null;
		} 
		catch (Exception e) {
			AppUtil.handleException(e);
		}			
		
		mode=0;
		hideHint();
	}

	/**
	 * Mode changes even without a selected face; the zoom and the per-tool preparation need one.
	 * Lips, blush, brows and eyes first zoom so the face fits the screen width.
	 */
	public void setMode(int targetMode){
		mode=targetMode;

		if(faceId<0 || faceId>=faceCnt) return;

		try {
			//set align
			if(isLipsMode() || isBlushMode() || isBrowsMode() || isEyesMode()){
				alignFaceCenter(faceId,true);
			}

			if(isLipsMode()){
				// In beta compare mode the lips fit runs after the face fit, so its scale is
				// applied on top of the face zoom.
				if(AppMain.isBetaVersion()&&LipMakeupTool.compareMode) alignLipsCenter(faceId, true);

				getLipsTune().refreshPoints();
			}
			else if(isBlushMode()){
				getBlushTune().prepareBlush();
			}
			else if(isEyesMode()){
				getEyesTune().resetState();
			}
			else if(isBrowsMode()){
				getBrowsTune().resetSession();
			}
			else if(isHairMode()){
				getHairTune().saveState();
			}
			else if(isDArtMode()){
				getDArtTune().resetMode();
			}		
			else if(isSkinMode()){
				skinTune.clearMode();
			}
			else if(isFeatureMode()){
				featureTune.reset();
			}
		} 
		catch (Exception e) {
			AppUtil.handleException(e);
		}
		
		refreshView();
	}
	
	public void showEditorMessage(String title, String name){
		editor.setTitles(title,name);				
	}
	
	public void showTip(String msg){
		DlgUtil.showToast(getContext(), msg);
	}
	
	//beta panel: file and command debug buttons do nothing here.
	public void debugFile(){	}
	
	public void debugCommand(){	}
	
	public void dismissHint(boolean b)
	{
		// Hides only while a valid face is selected.
		if(faceId<0 || faceId>=faceCnt) return;
		
		hideHint();
	}
	
	/**
	 * The hint sits at the given offsets from the parent's top-left corner, truncated to whole
	 * pixels.
	 */
	public void showHintAt(float posX, float posY, int imageResId)
	{
		try{			
			RelativeLayout.LayoutParams paramsHint=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsHint.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsHint.setMargins((int)posX,(int)posY,0,0);		
			
			hintView.setLayoutParams(paramsHint);
			hintView.setImageResource(imageResId);
			hintView.setVisibility(View.VISIBLE);
			
			//start loop animation.
			hintView.startAnimation(hintAnimation);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}

	/**
	 * ACTION_MASK strips the pointer-index bits, so bDown is true only for the first finger down.
	 * After a tool takes the event, a reported active state on any later event calls
	 * onEditFinished and returns, which skips base pan and zoom; otherwise the event falls through
	 * to super.handleTouch.
	 */
	@Override
	public void handleTouch(MotionEvent ev)
	{
		try {
			hideHint();			
			
			boolean bDown=(ev.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN;
			
			if(isLipsMode()){		
				getLipsTune().onTouchEvent(ev);
				
				if(getLipsTune().hasSelection() && !bDown){
					onEditFinished();
					return;
				}
			}
			else if(isBlushMode()){
				getBlushTune().handleTouch(ev);
				
				if(getBlushTune().hasSelectedBlush() && !bDown){
					onEditFinished();
					return;
				}
			}
			else if(isEyesMode()){
				getEyesTune().onTouchEvent(ev);
				
				if(getEyesTune().isDragging() && !bDown){
					onEditFinished();
					return;
				}				
			}
			else if(isBrowsMode()){
				getBrowsTune().onTouchEvent(ev);
				
				if(getBrowsTune().isEditing() && !bDown){
					onEditFinished();
					return;
				}									
			} 
			else if(isHairMode()){
				getHairTune().onTouchEvent(ev);
				
				if(getHairTune().isHairDyeActive() && !bDown){
					onEditFinished();
					return;
				}
			}
			else if(isDArtMode()){
				getDArtTune().onTouchEvent(ev);
				
				if(getDArtTune().isLayerEditable() && !bDown){
					onEditFinished();
					return;
				}
			}			
			else if(isSkinMode()){
				skinTune.onTouchEvent(ev);
				
				if(skinTune.isDrawing() && !bDown){
					onEditFinished();
					return;
				}
			}
			else if(isFeatureMode()){
				featureTune.onTouchEvent(ev);
				
				if(featureTune.isTuneActive() && !bDown){
					onEditFinished();
					return;
				}
			}					
			
			super.handleTouch(ev);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	/**
	 * A change in face count rebuilds everything: icons are recycled and recreated, drawOrder
	 * refilled and new tools made for each face. The same count keeps the tools and feeds them the
	 * new points. faceId is not reset, so after a shrink it may fall outside the range and the
	 * getters return null.
	 */
	public void setFaces(int faceCnt, float[] facePoints, boolean init)
	{
		try {
			boolean reset=this.faceCnt!=faceCnt;	
			
			this.faceCnt=faceCnt;
			this.facePoints=facePoints;			
	
			if(reset){
				for(Bitmap b: (List<Bitmap>)faceIcons){
					if(b!=null && !b.isRecycled()) b.recycle();
				}
				faceIcons.clear();
				drawOrder.clear();
				
				//set or update face point
				for(int i=0;i<faceCnt;i++){
					Rect faceRect=FaceUtil.getFaceRect(i, facePoints);
					int faceRadius=Math.round(faceRect.width()*0.7f);
					// Icon size is the smaller of 60dp and the crop radius; a face 100 wide gives
					// radius 70, so on a 3x screen (180px) the size is 70.
					int size=Math.min(AppUtil.dp2Px(60), faceRadius);
					
					Bitmap faceIcon=BitmapHelper.getOvalIcon(photoBitmap,faceRect.centerX(),faceRect.centerY(),faceRadius,size,0,0.0f,-1);
					faceIcons.add(faceIcon);
					drawOrder.add(new Integer(faceCnt-i-1));		//reverse order.
				}
				
				//lip
				lipsTunes=new LipMakeupTool[faceCnt];
				blushTunes=new BlushController[faceCnt];
				eyesTunes=new EyeTuneController[faceCnt];
				browsTunes=new BrowTune[faceCnt];
				hairTunes=new HairDyeController[faceCnt];
				dArtTunes=new DArtTune[faceCnt];
				
				for(int i=0;i<faceCnt;i++){
					lipsTunes[i]=new LipMakeupTool(this);
					lipsTunes[i].setFaceData(i, faceCnt, facePoints, init);
					
					blushTunes[i]=new BlushController(this);
					blushTunes[i].updateFace(i, faceCnt, facePoints, init);
					
					eyesTunes[i]=new EyeTuneController(this);
					eyesTunes[i].setFacePoints(i, faceCnt, facePoints, init);
					
					browsTunes[i]=new BrowTune(this);
					browsTunes[i].initFacePoints(i, faceCnt, facePoints, init);					
					
					hairTunes[i]=new HairDyeController(this);
					hairTunes[i].onFaceDetected(i, faceCnt, facePoints,init);
					
					dArtTunes[i]=new DArtTune(this);
					dArtTunes[i].updateFaceData(i, faceCnt, facePoints);
				}
				
				// Skin and feature tools follow only an already selected face; otherwise
				// selectFace sets them later.
				if(faceId>=0 && faceId<faceCnt){
					skinTune.setFaceData(faceId,faceCnt,facePoints);			
					featureTune.setFaceData(faceId,faceCnt,facePoints);
				}
			}
			else{
				for(int i=0;i<faceCnt;i++){
					lipsTunes[i].setFaceData(i, faceCnt, facePoints, init);
					blushTunes[i].updateFace(i, faceCnt, facePoints, init);
					eyesTunes[i].setFacePoints(i, faceCnt, facePoints, init);
					browsTunes[i].initFacePoints(i, faceCnt, facePoints, init);
					hairTunes[i].onFaceDetected(i, faceCnt, facePoints,init);
					dArtTunes[i].updateFaceData(i, faceCnt, facePoints);
				}
				
				if(faceId>=0 && faceId<faceCnt){
					skinTune.setFaceData(faceId,faceCnt,facePoints);
					featureTune.setFaceData(faceId,faceCnt,facePoints);
				}
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}										
	}	
	
	/**
	 * Returns false without a selected face and true when no mode branch runs; otherwise returns
	 * the tool's answer.
	 */
	public boolean toggleTune(boolean onOff)
	{
		if(faceId<0 || faceId>=faceCnt) return false;
		
		boolean b=true;
		
		try{
			if(isLipsMode()){
				b=getLipsTune().setActive(onOff);
			}
			else if(isBlushMode()){
				b=getBlushTune().setActive(onOff);
			}						
			else if(isBrowsMode()){
				b=getBrowsTune().setTuneEnabled(onOff);
			}
			else if(isEyesMode()){
				b=getEyesTune().setTuning(onOff);
			}					
			else if(isHairMode()){
				b=getHairTune().setActive(onOff);
			}					
			else if(isDArtMode()){
				b=getDArtTune().setActive(onOff);
			}						
			else if(isSkinMode()){
				b=skinTune.setActive(onOff);
			}
			else if(isFeatureMode()){
				b=featureTune.setTuneActive(onOff);
			}						
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}		
		
		refreshView();
		
		return b;
	}
	
	/**
	 * Each has-helper is false before the arrays exist or without a selected face, and otherwise
	 * reports the selected face's in-progress state.
	 */
	private boolean hasLips() {
		if(lipsTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return lipsTunes[faceId].hasSelection();
	}

	private boolean hasBlush(){
		if(blushTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return blushTunes[faceId].hasSelectedBlush();
	}
	
	private boolean hasEyes() {
		if(eyesTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return eyesTunes[faceId].isDragging();
	}

	private boolean hasBrows() {
		if(browsTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return browsTunes[faceId].isEditing();
	}

	private boolean hasHair(){
		if(hairTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return hairTunes[faceId].isHairDyeActive();
	}

	private boolean hasDArt() {
		if(dArtTunes==null || faceId<0 || faceId>=faceCnt) return false;
		
		return dArtTunes[faceId].isLayerEditable();
	}

	/**
	 * Only the skin and feature tools take the palette.
	 */
	public void setPalette(final int[] palette) {
		if(isSkinMode()){
			skinTune.onTuneStart(palette);
		} 
		else if(isFeatureMode()){
			featureTune.setTuneParams(palette);
		}			
		
		refreshView();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(editor.isLoadingShown()){
			return super.onTouchEvent(event);
		}
		
		handleTouch(event);
		return true;
	}

	public void setSwatches(final int[] values) {
		if(isSkinMode()){
			skinTune.applyTune(values);
		}
		else if(isFeatureMode()){
			featureTune.applyAutoLookParams(values);
		}
		
		refreshView();
	}

	/**
	 * Forwards the raw slider values; setTuneIntensity is the clamped variant.
	 */
	public void setTuneParam(int row, int startValue, int progress){
		if(faceId<0 || faceId>=faceCnt) return;
		
		try{
			if(isLipsMode()){
				 getLipsTune().setLipStrength(row,startValue,progress);
			}
			else if(isBlushMode()){
				getBlushTune().setOpacity(row, startValue, progress);
			}
			else if(isBrowsMode()){
				getBrowsTune().onOpacityChanged(row, startValue, progress);	
			}
			else if(isEyesMode()){
				getEyesTune().setCurrentStrength(row, startValue, progress);				
			}						
			else if(isHairMode()){
				getHairTune().onProgressStart(row, startValue, progress);
			}
			else if(isDArtMode()){
				getDArtTune().setIntensity(row, startValue, progress);
			}			
			else if(isSkinMode()){
				skinTune.onValueChanging(row, startValue, progress);
			}
			else if(isFeatureMode()){
				featureTune.onValuePreview(row, startValue, progress);
			}
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}		
		
		refreshView();
	}
	
	@Override
	protected void drawContent(Canvas canvas) {
		// Overlays stack in a fixed order: flare particles, each face's lips, blush, eyes and
		// brows in drawOrder, then hair in a second pass so it covers every face's makeup, dart
		// layers, skin or feature overlay, the screen-blended decorated flare, beta landmarks and
		// finally base content.
		if(skipDraw) return;		//for skipping content drawn.
		
		try{
			if(flareOverlay!=null && !flareOverlay.isFinished()){
				flareOverlay.draw(canvas);
				
				// Requesting another frame while the particles run keeps the animation going until
				// the overlay reports finished.
				invalidate();
			}
			
			//draw tunes
			for(int i=0;i<faceCnt;i++){
				// drawOrder holds exactly faceCnt entries once setFaces has rebuilt it.
				int pos=(Integer)drawOrder.get(i); 
				lipsTunes[pos].onDraw(canvas);
				blushTunes[pos].drawBlush(canvas);
				if(!hideEyes) eyesTunes[pos].draw(canvas);
				browsTunes[pos].drawOverlay(canvas);
			}
			
			for(int i=0;i<faceCnt;i++){
				int pos=(Integer)drawOrder.get(i);
				hairTunes[pos].drawOverlay(canvas);	
			}
			
			//draw dart.
			if(!isEyesMode()){
				for(int i=0;i<faceCnt;i++){
					dArtTunes[i].drawLayers(canvas);
				}
			}
			
			//show skin
			if(isSkinMode()) {
				skinTune.drawOverlay(canvas);
			} 
			else if(isFeatureMode()){
				featureTune.onDraw(canvas);
			}
			
			//overlay decoFlareBitmap
			if(decoFlareBitmap!=null){
				fillViewRect(dstRect);

				srcRect.set(0,0,decoFlareBitmap.getWidth(),decoFlareBitmap.getHeight());
				// SCREEN blending only lightens, so the flare brightens the photo without
				// darkening it.
				screenPaint.setAlpha(flareAlpha);
				canvas.drawBitmap(decoFlareBitmap, srcRect, dstRect, screenPaint);				
			}
			
			if(AppMain.isBetaVersion() && Log.debugFace && faceCnt>0){
				if(AppHelper.showLandmarks) AppHelper.drawDLandmarksOnView(canvas, getViewMatrix(),facePoints, faceCnt, Log.debugLandmarks);
				else AppHelper.drawDFacesOnView(canvas, getViewMatrix(),facePoints, faceCnt);
			}
			
			super.drawContent(canvas);		
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}
	
	public void setTuneIntensity(int row, int startValue, int progress){
		if(faceId<0 || faceId>=faceCnt) return;
		
		// Clamps to 1..99: a slider value of 0 becomes 1 and 100 becomes 99.
		progress=MathUtil.clamp(progress, 1, 99);
		
		try{
			if(isLipsMode()){				
				getLipsTune().onStrengthChanged(row, startValue, progress);				
			}
			else if(isBlushMode()){
				getBlushTune().showHint(row, startValue, progress);
			}			
			else if(isBrowsMode()){
				getBrowsTune().onStrengthChanged(row, startValue, progress);	
			}
			else if(isEyesMode()){
				getEyesTune().onUnused(row, startValue, progress);
			}						
			else if(isHairMode()){
				getHairTune().onSliderChanged(row, startValue, progress);
			}						
			else if(isDArtMode()){
				getDArtTune().refreshView(row, startValue, progress);
			}			
			else if(isSkinMode()){
				skinTune.setValue(row, startValue, progress);
			}
			else if(isFeatureMode()){
				featureTune.onStrengthChanged(row, startValue, progress);
			}
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}	
		
		refreshView();
	}

	public void setDArtTexture(int decoType,int decoIndex, final String path)
	{		
		try {
			if(isDArtMode()){
				getDArtTune().onItemSelected(decoType,decoIndex, path);			
			}
		}		
		catch (Exception e) {			
			AppUtil.handleException(e);
		}		
	}

	/**
	 * Takes effect on the next draw; no refresh is requested.
	 */
	public void setAlphaFlare(int flareAlpha) {
		this.flareAlpha=flareAlpha;
	}
	
	/**
	 * The view owns the passed bitmap and recycles the previous one, so a caller must not keep
	 * using a bitmap it replaced.
	 */
	public void setDecoFlare(Bitmap b) {
		try{
			if(decoFlareBitmap != null)decoFlareBitmap.recycle();
			decoFlareBitmap = b;
			refreshView();
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
	}

	public void setHintView(ImageView newView) {
		hintView=newView;		
	}
	
	public void setSkipDraw(boolean b){
		skipDraw=b;
		invalidate();		
	}

	@Override
	protected void transformTunes(Matrix previous, Matrix matrix) {
		try{
			for(int i=0;i<faceCnt;i++){
				lipsTunes[i].onViewMatrixChanged(previous, matrix);
				blushTunes[i].transformLayers(previous, matrix);
				eyesTunes[i].onMatrixChanged(previous, matrix);
				browsTunes[i].onViewMatrixChanged(previous, matrix);
				dArtTunes[i].transformLayers(previous, matrix);
				hairTunes[i].updateMatrix(previous, matrix);		
			}
			
			if(isSkinMode()) skinTune.onMatrixChanged(previous, matrix);
			else if(isFeatureMode()) featureTune.onMatrixChanged(previous, matrix);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		
		refreshView();
	}

	public void setFeatureImage(String path, Bitmap fImage)
	{
		try{
			if(isFeatureMode()){
				featureTune.onSelectIdolStyle(path, fImage);
			}
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}		
	}	
	
	/**
	 * The selected face's tools are reset before the photo goes through the NativeHelper get and
	 * set calls.
	 */
	public void refreshNative(){
		try{
			resetTunes(); //reset makeup tune.
			NativeHelper.nativeGetPhoto(photoBitmap, 0);
			NativeHelper.nativeSetPhoto(photoBitmap, 1);
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		
		refreshView(); //refresh UI.		
	}

	@Override
	protected boolean hasPendingDArt() {
		try{
			if(isDArtMode() && getDArtTune().isLayerActive()) return true;
		}
		catch(Exception e){
			AppUtil.handleException(e);
		}
		return super.hasPendingDArt();
	}
}
