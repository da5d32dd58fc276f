/*
 * Holds one overlay picture drawn over a detected face and works out where to draw it. A path of
 * the form 'key/name' is mapped to a type code through the static suffix table, which initCfgTypes
 * can replace for every instance. The picture comes from the passed bitmap, a file under
 * MediaHelper.rootDir, or ResMgr. On each draw, computeBounds turns a display rectangle and an
 * optional array of face key points into the shared dstRect and a rotation, using a placement rule
 * chosen by type. draw then paints the whole bitmap into that rectangle, turned about a pivot
 * given as fractions of it, and recycle frees the bitmap and marks the item empty.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.libapi.AppUtil;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.MathUtil;
import com.prinotra.android.libapi.MediaHelper;
import com.prinotra.android.libapi.ResMgr;

public class FacyLive {
	   private static String logTag = "FacyItem";

	   // facy item types
	   public  static int TYPE_INVALID = 0;
	   public  static int TYPE_FILE    = 1;
	   public  static int TYPE_EGLASS  = 2;
	   public  static int TYPE_HATBOW  = 4;
	   public  static int TYPE_NECKLE  = 5;
	   public  static int TYPE_FMASK   = 7;
	   /**
	    * Not listed in the default suffix table, so an item gets this type only through a
	    * constructor argument or by setting the public type field.
	    */
	   public  static int TYPE_EXTRA   = 8;
	   
	   // [1] type codes matched by path suffix
	   private static int[]    typeCodes = new int[] { TYPE_FILE,   TYPE_EGLASS,  TYPE_FMASK, 
		                                               TYPE_HATBOW, TYPE_NECKLE,  6
	   };       
	   /**
	    * Parallel to typeCodes: the suffix at index i selects typeCodes[i], so both arrays must
	    * keep the same length and order. The sixth entry maps to code 6, for which computeBounds
	    * has no placement branch and leaves dstRect all zeros.
	    */
	   private static String[] suffixes  = new String[] { "_catfun", "_eglass", "_fmask", 
		                                                  "_hatbow", "_neckle", "_earing"
	   };   
	   
	   // [2] facy fields for holding facy resource
	   public String      itemName;      // item name, "NONE" for no item
	   /**
	    * Set by loadItem even when the path is later rejected; recycle does not clear it.
	    */
	   public String      path;          // the path of the item image
	   /**
	    * When a constructor is given a bitmap, this holds the caller's object itself, so recycle
	    * frees the caller's bitmap too.
	    */
	   public Bitmap      bitmap;
	    
	   // [3] facy fields for drawing facy
	   public int     type = TYPE_INVALID;
	   /**
	    * 0 to 255, applied to the paint on every draw; setAlphaPercent writes it without clamping.
	    */
	   public int     alpha               = 255;
	   /**
	    * Degrees, as passed to Canvas.rotate; computeBounds only overwrites it when key points are
	    * present, so without them the last value is kept.
	    */
	   public float   rotation            = 0;
	   /**
	    * Pivot as fractions of dstRect's width and height; computeBounds sets pivotY to 0.9 for
	    * TYPE_FILE and 0.375 for TYPE_EXTRA and never resets it, so the value outlives a later
	    * type change.
	    */
	   public float   pivotX              = 0.5f;
	   public float   pivotY              = 0.5f;
	   
	   private Paint  paint;
	   /**
	    * Reused on every draw: srcRect always spans the whole bitmap and dstRect is the rectangle
	    * draw asks computeBounds to fill.
	    */
	   private Rect   srcRect             = new Rect() ;
	   private RectF  dstRect             = new RectF();	   
	   
	   // [4] sub methods
	   private void init() {
		   // [4.1] initialize canvas paint
		   try {
			   // The alpha of 250 set here is replaced by the alpha field at the start of every
			   // draw.
			   paint = new Paint();
			   paint.setAntiAlias(true);
	           paint.setDither(true);
	           paint.setFilterBitmap(true);
	           paint.setAlpha(250);			   
		   } catch (Exception err) {
			   AppUtil.handleException(err);
		   }
	   } // End of init
	   
	   /**
	    * Example with the default table: 'x_eglass/red' gives key 'x_eglass' and type 2; 'x_fmask'
	    * with no slash is matched whole and gives 7; a path matching no suffix gives TYPE_INVALID.
	    */
	   public static int getFacyType(String path) {
		   int facyType = FacyLive.TYPE_INVALID;
		   try {		   
			   // Files under MediaHelper.rootDir are always TYPE_FILE, checked before any suffix. For
			   // other paths only the part before the first '/' is matched, and the first suffix
			   // in array order wins. A null path ends in the catch and gives TYPE_INVALID.
			   if (path.startsWith(MediaHelper.rootDir)) {
				   return FacyLive.TYPE_FILE;
			   }
		       String[] arr = path.split("/");
		       String key = path;
		       // split never returns null; a path with no '/' yields one element, so the whole
		       // path is matched.
		       if (arr!=null && arr.length>1) {
		           key = arr[0];
		       }
		
		       for (int i=0; i<suffixes.length; i++) {
		          if (key.endsWith(suffixes[i])) {
		              return typeCodes[i];
		          }
		       }
		   } catch (Exception err) {
			   AppUtil.handleException(err);
		   }
		       
		   return facyType;
		   
	   } // End of getFacyType
	   
	   // Facy Operations	   
	   private boolean loadItem(String path, Bitmap bmp) {
		   // Parses 'key/name[/...]': name goes to itemName and key picks the type. The bitmap
		   // comes from, in order, the bmp argument, nothing when the name is 'NONE' in any case,
		   // or a load. Returns false on a path with fewer than two parts, an unknown type, a
		   // failed load or any exception; fields set before the failure keep their new values.
		   Log.d(logTag, "# loadItem... " + path);
		   boolean success = false;

		   try {		   
			   this.path = path;
			   String[] arr = path.split("/");
			   if (arr==null || arr.length<2) {
				   Log.d(logTag, " Invalid facy path!");
		           return false;		   
			   }
		       String key  = path;
		       // 'keyword/itemname'
		       key  = arr[0];
		       itemName     = arr[1];		       
		       if (path.startsWith(MediaHelper.rootDir)) {
		   	       type       = TYPE_FILE;
		       } else {
			       // type is given by the suffix of the first path part
			       type       = TYPE_INVALID;
	               // The first matching suffix in array order wins, as in getFacyType.
	               for (int i=0; i<suffixes.length; i++) {
			          if (key.endsWith(suffixes[i])) {
			              type = typeCodes[i];
			              break;
			           }
	               }
		       }
      	       if (type==TYPE_INVALID) {
		           Log.d(logTag, " Invalid facy type! " + itemName);
		           return false;
		       }
		       
		       // Now generate the real bitmap
		       if (bmp != null) {
		    	   this.bitmap = bmp;
		    	   success = true;
		       }
		       
		       else if (itemName.toUpperCase().equals("NONE")) {
		   	       // Succeeds with no bitmap, so isValid reports false for a 'NONE' item.
		   	       success = true;
		       } else {
		          if (path.startsWith(MediaHelper.rootDir) && type==TYPE_FILE) {
		              bitmap = BitmapHelper.decodeBitmapFromFile(path, 1);
		          } else {
		        	  // Keys ending in '_catfun' also give TYPE_FILE, but being outside rootDir
		        	  // they are looked up through ResMgr here.
		        	  bitmap = ResMgr.getBitmapPath(path, 1);
		          }
		            
		          if (bitmap == null) {
		    	      Log.d(logTag, " Facy item not found!");
		   	          return false;
		          }
		          success = true;
		       }
			   
		   } catch (Exception err) {
			   AppUtil.handleException(err);
		       success = false;
		   }
		   
		   return success;
		   
	   } // End of loadItem
	   
	   /**
	    * Replaces the static tables for all instances and for getFacyType; the arrays are kept by
	    * reference, so later writes to them by the caller take effect. Null or mismatched arrays
	    * are ignored with a log line and the current tables stay.
	    */
	   public static void initCfgTypes(int[] _typeCodes, String[] _suffixes ) {
		   
		   if (_typeCodes==null || _suffixes==null || _typeCodes.length != _suffixes.length) {
			   Log.d(logTag, "Invalid facy config!");
			   return;
		   }
		   
		   typeCodes  = _typeCodes;
		   suffixes   = _suffixes;
	   }

	   /**
	    * Returns the live suffix array, so writes to it change matching.
	    */
	   public static String[] getCfgDirs() {
		   return suffixes;
	   }
			   
	    // Calculate the facy bound to draw
	    // bounds: rect to display or capture
	    // faces:  facial key points
	    // dstRect: the result rect
	    // returns the rotation to draw with
	    public float computeBounds(RectF bounds, float[] faces, RectF dstRect) {	    	
	    	float  boundW = 0;
	    	float  boundH = 0;

	    	try {
	            // A null bitmap throws here; the catch then returns the current rotation and
	            // dstRect keeps whatever it held before.
	            float   facyW       = bitmap.getWidth();
	            float   facyH       = bitmap.getHeight();
	            // Key points are read as two points (faces[0],faces[1]) and (faces[2],faces[3]);
	            // both x values must be positive for them to count, and the array needs at least
	            // four values.
	            boolean hasKeyPts   = faces != null && faces[0]>0 && faces[2]>0;
	            
                // default data
                // assume eye distance is 60% of overall bounds width
                float faceDistance   = bounds.width() * 0.6f;                
                // Fallback center: horizontally centered, 15% of the height below the top of
                // bounds.
                float faceCenterX    = bounds.centerX();
                float faceCenterY    = bounds.top + bounds.height()*0.15f;
                
                if (hasKeyPts) {
                	rotation     = MathUtil.calcDegree(faces[0], faces[1], faces[2], faces[3]);
                	faceDistance = MathUtil.distance(faces[0], faces[1], faces[2], faces[3]);
                	faceCenterX  = (faces[0]+faces[2])/2;
                	faceCenterY  = (faces[1]+faces[3])/2;	            
                }	            

	            // Types with no branch below leave this all-zero rectangle.
	            dstRect.set(0, 0, 0, 0);
	            float ratio = 0.0f;
	            
	            // final check the frame type
	            if (type==TYPE_FILE) {
	            	// Example: bounds 700 wide gives pad 100 and a 900-wide rect with the bitmap's
	            	// aspect ratio, whose bottom sits 87.5 below the bounds center.
	            	this.pivotY = 0.9f;
	            	boundW = bounds.width();
	            	float pad = boundW/7.0f;
	            	dstRect.left  = bounds.left - pad;
	            	dstRect.right = bounds.right + pad;
	            	boundW = dstRect.right - dstRect.left;
	            	boundH = boundW * facyH / facyW;
	            	dstRect.bottom = bounds.centerY() + bounds.width()/8.0f;
	            	dstRect.top    = dstRect.bottom - boundH;
	            }
	            else if (type==TYPE_NECKLE) {
	            	float pad = bounds.width()*0.01f;
	            	dstRect.left = bounds.left - pad;
	            	dstRect.right = bounds.right + pad;
	            	boundW = dstRect.right - dstRect.left;
	            	boundH = boundW * facyH/facyW;
	            	// Starts 1% of the bounds height above its bottom edge and extends downward by
	            	// the scaled height before being passed to rotateRect about the bounds center.
	            	dstRect.top = bounds.bottom - bounds.height()*0.01f;
	            	dstRect.bottom = dstRect.top + boundH;
	            	MathUtil.rotateRect(dstRect, bounds.centerX(), bounds.centerY(), rotation);	            	
	            }
	            // EGLASS: scaled to the eye distance
	            else if (type==TYPE_EGLASS) {	            			           	       
                    // ratio works out to faceDistance / (0.45 * width), so the drawn width is
                    // about 2.22 times faceDistance: a distance of 90 gives 200.
                    ratio = bitmap.getWidth()/4.0f;
                    ratio *= 1.8f;
                    ratio = faceDistance/ratio;
	            	boundW = facyW * ratio;
		            boundH = facyH * boundW/facyW;
	            	dstRect.left = faceCenterX - boundW/2;
	            	dstRect.right = faceCenterX + boundW/2;
	            	dstRect.top = faceCenterY - boundH/2;
	            	dstRect.bottom = faceCenterY + boundH/2;	            		            	
	            }
	            else if (type==TYPE_HATBOW) {
	        		// With at least 20 values, the angle between (faces[18],faces[19]) and
	        		// (faces[14],faces[15]) plus 90 replaces the rotation from the first pair.
	        		if (faces!=null && faces.length>=20) {
	        			rotation = MathUtil.calcDegree(faces[18], faces[19], faces[14], faces[15]) + 90;
		            }
		            float pad = bounds.width()*0.05f;
		            dstRect.left  = bounds.left - pad;
		            dstRect.right = bounds.right + pad;
		            boundW = dstRect.right - dstRect.left;
			        boundH = boundW * facyH / facyW;
			        // The rect is 10% wider than bounds and vertically centered on its top edge
			        // before being passed to rotateRect about the face center.
			        dstRect.top    = bounds.top - boundH*0.5f;
			        dstRect.bottom = bounds.top + boundH*0.5f;
			        MathUtil.rotateRect(dstRect, faceCenterX, faceCenterY, rotation);
	            }
	            else if (type==TYPE_FMASK) {
                    // Drawn width is three times faceDistance, so 80 gives 240, centered on the
                    // face center as with TYPE_EGLASS.
                    ratio = facyW/6*2;
                    ratio = faceDistance/ratio;
	            	boundW = facyW * ratio;
		            boundH = facyH * boundW/facyW;
	            	dstRect.left = faceCenterX - boundW/2;
	            	dstRect.right = faceCenterX + boundW/2;
	            	dstRect.top = faceCenterY - boundH/2;
	            	dstRect.bottom = faceCenterY + boundH/2;	            		            	
	            }   
	            else if (type == TYPE_EXTRA) {
	    	        this.pivotY = 0.375f;
	            	// unitW is 3/8 of the bitmap width, so the drawn width is faceDistance * 8/3,
	            	// e.g. 75 gives 200.
	            	float unitW = facyW/8*3;
	            	ratio = faceDistance/unitW; 

	            	// height ratio, 0 when there are no key points
	            	float heightRatio;
	            	// With 20 or more values the rotation is averaged with the angle of points
	            	// 18/19 to 14/15 (plus 90) and their distance sets the height. With no key
	            	// points heightRatio stays 0 and the bitmap's aspect ratio is used. Otherwise
	            	// the distance from the midpoint of points 6/7 and 8/9 to the face center is
	            	// used.
	            	if (faces!=null && faces.length>=20) {
	            		float faceRotation = MathUtil.calcDegree(faces[18], faces[19], faces[14], faces[15]) + 90;
	            		rotation = (rotation + faceRotation)/2;
	            		heightRatio = MathUtil.distance(faces[14], faces[15], faces[18], faces[19]) / unitW;
        		    }	else if (!hasKeyPts) {
	            		heightRatio = 0;
	            	}  else {
	            		// no rotation
                	    heightRatio = MathUtil.distance((faces[6]+faces[8])/2, (faces[7]+faces[9])/2, faceCenterX, faceCenterY) / unitW; 
        			} 	
            			            		
	            	boundW = facyW * ratio;
        			float boundH2;
        			boundH2  = boundW * facyH/facyW;
	            	if (heightRatio>0) {	
	            		boundH2  = facyH * heightRatio;
	            	}
	            	
	            	dstRect.left = faceCenterX - boundW/2;
	            	dstRect.right = faceCenterX + boundW/2;
	            	// 3/8 of the height lies above the face center and 5/8 below, matching pivotY
	            	// 0.375, so with the default pivotX of 0.5 draw rotates about the face center.
	            	dstRect.top = faceCenterY - boundH2*3/8;
	            	dstRect.bottom = faceCenterY + boundH2*5/8;
	            } // End of EXTRA
	            
	    	} catch (Exception err) {
	    		AppUtil.handleException(err);	    		
	    	}            
            
            // Returns the rotation field, which may be left from an earlier call when this call
            // set none.
            return rotation;
            
        } // End of computeBounds
	    
        // Operations for Facy
	    public void recycle() {
	    	// Leaves the item like a 'NONE' item, with no bitmap and TYPE_INVALID; path, alpha,
	    	// rotation and pivots are kept.
	    	try {	    		
	            if (bitmap!=null) {
	            	bitmap.recycle();
	            }
	            bitmap    = null;
	            type      = TYPE_INVALID;	    		
	            itemName  = "NONE";
	    	} catch (Exception err) {
	    		err.printStackTrace();
	    	}
	    	
	    } // End of recycle

	    // draw facy on given canvas in its own rect
	    public void draw(Canvas canvas, RectF boundRect, float[] faceCenters) {
	    	
	    	// computeBounds fills this item's own dstRect and sets the rotation field, so its
	    	// return value is not needed.
	    	try {

	    		// [2] Calculate the facy draw-rect
	    		computeBounds(boundRect, faceCenters, dstRect);      
	               	            
	    		// [3] draw facy
	            paint.setAlpha(alpha);
	            // A null bitmap throws here and the catch skips drawing.
	            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	            // Exactly zero skips the canvas transform; otherwise save and restore confine the
	            // rotation about the pivot to this one bitmap.
	            if (rotation==0) {
	                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	            } else {
	                // Converts the fraction fields to canvas coordinates; e.g. pivotY 0.9 on a
	                // rect from 100 to 300 gives 280.
	                float pivotX = this.dstRect.left + dstRect.width()*this.pivotX;
	                float pivotY = this.dstRect.top + dstRect.height()*this.pivotY;
	                canvas.save();
	                canvas.rotate(rotation, pivotX, pivotY);	
	                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	                canvas.restore();	                
	            }
	            
	    	} catch (Exception err) {
	    		AppUtil.handleException(err);
	    	}
            
	    } // End of draw
	     
	    // Interface Method
	    public int getAlphaPercent() {
	    	// Example: alpha 128 gives round(50.2) = 50.
	    	return Math.round((float)alpha/255 * 100);
	    }	    
	    
	    /**
	     * Checks only the bitmap, not the type.
	     */
	    public boolean isBitmapReady() {
	    	 if (bitmap==null || bitmap.isRecycled()) {
	    		 return false;
	    	 }
	    	 return true;
	    }
	    /**
	     * Unlike isBitmapReady, does not check whether the bitmap was recycled.
	     */
	    public boolean isValid() {
	    	 return type != TYPE_INVALID && bitmap != null;
	    }
	    
	    /**
	     * 50 gives round(127.5) = 128; values outside 0 to 100 are not clamped.
	     */
	    public void setAlphaPercent(float alphaPercent) {
	    	alpha = Math.round(alphaPercent/100 * 255);
	    }
		    
	    public void copyFrom(FacyLive facyItem) {
	        // The bitmap is copied, so recycling either item leaves the other's intact. alpha,
	        // rotation and the pivots are not copied.
	        this.recycle();
	        path       = facyItem.path;
	        itemName   = facyItem.itemName;
	        type       = facyItem.type;
	        bitmap     = facyItem.bitmap == null ? null : facyItem.bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    }
	    
	    /**
	     * Bitmap stays null, so isValid is false until the public bitmap field is set.
	     */
	    public FacyLive (int _type) {
	    	init();
	    	this.type = _type;
	    }
	    
	    public FacyLive (int _type, Bitmap _bitmap) {
		   	init();
	        this.type       = _type;
	        this.bitmap     = _bitmap;
	    }   
	    
        // Constructor (sub picture)
	    // path='xxx/yyy', where xxx specifies the type, yyy is the name
	    public FacyLive(String path, Bitmap _bitmap) {
	    	// The result of loadItem is dropped; callers learn of a failure through isValid or
	    	// isBitmapReady.
	    	init();
	    	loadItem(path, _bitmap);
	    } // End of FacyLive (Constructor)
	   
}
