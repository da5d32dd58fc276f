/*
 * Builds image filters from a name or a level and renders them onto bitmaps. The factories return
 * objects from the filters package. applyFilterOnImage then runs one through a BitmapComposer
 * sized to the bitmap and writes the result back into that same bitmap. init must run before
 * getAssetBitmap, which reads assets through the stored Context.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.ResMgr;

import java.io.InputStream;

import filters.BeautyFilter;
import filters.CrayonFilter;
import filters.DeformFilter;

public class TexelHelper {
    private static TexelHelper instance;

    private static Context appContext;
    private static String assetDir = "";

    /**
     * Renders in place: src is both the input and the output, so a caller that needs the original
     * must copy it first. Returns false if any step throws, and the composer is released either
     * way.
     */
    public static boolean applyFilterOnImage(filters.ImageFilter filter, Bitmap src) {
        filters.BitmapComposer composer = null;
        try {
            composer = new filters.BitmapComposer();
            composer.init(src.getWidth(), src.getHeight());

            composer.setInputBitmap(src);
            composer.setFilter(filter);

            composer.render();
            composer.readOutput(src);

            return true;
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
            return false;
        }
        finally {
            if (composer != null) composer.release();
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private static Bitmap getAssetBitmap(String file) {
        Bitmap bm = null;

        try{
            InputStream is = appContext.getResources().getAssets().open(file);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch(Exception ex) {
            AppUtil.handleException(ex);
        }

        return bm;
    }

    public static filters.ImageFilter getBeautyFilter(int level) {
        return new BeautyFilter(level);
    }

    public static TexelHelper getInstance() {
        if( instance == null )
            instance = new TexelHelper();

        return instance;
    }

    /**
     * Returns null when ResMgr yields no bitmap for name or loading throws, so callers must check
     * the result before use.
     */
    public static filters.ImageFilter getLookupFilter(String name, float alpha) {
        filters.ImageFilter filter = null;

        try{
            Bitmap lookup = ResMgr.getBitmapPath(name,1);

            if( lookup != null ) {
                filter = new filters.LookupFilter(lookup, alpha);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return filter;
    }

    public static filters.ImageFilter getSmoothFilter(int level) {
        // Treats level as a percentage, for example 75 gives alpha 0.75.
        float alpha = (float)level/100.0F;
        return new filters.SmoothFilter(alpha);
    }

    /**
     * Names must match exactly, including case. Deform ignores alpha. Any other name, including a
     * misspelled one, yields the base ImageFilter, and a null name throws.
     */
    public static filters.ImageFilter getTexelFilter(final String name, float alpha){
            if( name.equals("Deform")){
                return new DeformFilter();
            }else if(name.equals("Crayon")){
                return new CrayonFilter(alpha);
            }else if(name.equals("Sharpen")){
                return new filters.SharpenFilter(alpha);
            }else if(name.equals("Sketch")){
                return new filters.SketchFilter(alpha);
            }else if(name.equals("Whiten")){
                return new filters.WhitenFilter(alpha);
            }else{
                return new filters.ImageFilter();
            }

    }

    public static void init(Context context, String assetsName) {
        appContext = context;
        assetDir = assetsName;
    }
}
