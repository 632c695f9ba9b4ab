package com.ixrazo.commons.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * This is not just limited to nine patch images as some images may or may not have the standard padding, but we gather
 * the rectangular regions for you to help scale a bitmap to be stretched or shrunk to the specific size you want.
 */
public final class NinePatchChunks {
    /**
     * The 9-patch image file into memory as a bitmap.
     */
	private Bitmap bitmap;
	
	/**
	 * The 9-patch calculated lines dividing the bitmap into sections.
	 */
	private Rect[] sections;

    /**
     * The 9-patch sections represented as line numbers referenced as offsets
     * from the left and top of the bitmap.
     */
	private int splitLeft, splitTop, splitRight, splitBottom;
	
	/**
	 * Loads a 9-patch image from a raw resource.
	 * 
	 * @param context app context to reference during bitmap decoding.
	 * @param resourceId drawable resource id.
	 */
	public NinePatchChunks(Context context, int resourceId) {
	    // A failed decode or lack of memory leaves the object without a bitmap or sections.
	    InputStream inputStream = context.getResources().openRawResource(resourceId);        
	    try{
	          Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	          computeSplits(bitmap);
	    } catch(OutOfMemoryError err){
	    } finally {
	        try {
	            inputStream.close();
	        } catch (Exception e) {
	        }
	    }      
	}
	
	/**
	 * Loads a 9-patch image from a file.
	 * @param fileName path of the image file.
	 */
	public NinePatchChunks(String fileName) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(fileName);
			BufferedInputStream bis = new BufferedInputStream(is);
			
		    Bitmap bitmap = BitmapFactory.decodeStream(bis);
		    computeSplits(bitmap);
	    } catch (OutOfMemoryError e) {
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Crops out a piece of a nine patch image.
	 * @param section [0-8] number of the section to retrieve.
	 * @return the cropped bitmap, or null if it could not be created.
	 */
	private Bitmap cropSection(int section) {
		Bitmap bmp = null;
		Rect rect = sections[section];
		int x = rect.left;
		int y = rect.top;
		int w = rect.right-rect.left;
		int h = rect.bottom-rect.top;
		try {
			// Section rects hold inclusive right and bottom edges, hence the +1. Returns null if
			// the crop fails.
			bmp = Bitmap.createBitmap(bitmap, x, y, w+1, h+1, null, false);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return bmp;
	}
	
	/**
	 * Provides a consistent file name for cropped 9-path images.
     * <appName>_9_<#>.png
	 * 
	 * @param appName
	 * @param section
	 * @return
	 */
	public static String pieceFileName(String appName, int section) {
		return appName+"_9_"+ Integer.toString(section) + ".png";
	}
	
	/**
	 * Finds the splits from the existing 9-patch border data and
     * divides the image without its border into nine sections.
	 * 
	 * @param bitmap
	 */
	private void computeSplits(Bitmap bitmap) {
	    // Left and right are the first and last non-transparent pixels of row 0; top and bottom
	    // are those of column 0. The reverse scans stop before pixel 0.
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();

	    int left, top, right, bottom;
	    left = top = right = bottom = 0;

	    // Scan top.
	    for (int i = 0; i < w; i++) {
	      if (bitmap.getPixel(i, 0) != Color.TRANSPARENT) {
	        left = i;
	        break;
	      }
	    }
	    for (int i = w-1; i > 0; i--) {
	      if (bitmap.getPixel(i, 0) != Color.TRANSPARENT) {
	   	    right = i;
	    	break;
	      }
	    }
	    for (int i = 0; i < h; i++) {
	      if (bitmap.getPixel(0, i) != Color.TRANSPARENT) {
	        top = i;
	        break;
	      }
	    }
	    for (int i = h-1; i > 0; i--) {
	      if (bitmap.getPixel(0, i) != Color.TRANSPARENT) {
	    	bottom = i;
	        break;
	      }
	    }

	    try {
			// Drops the one-pixel marker border, so every split moves by -1. A 20 px image marked
			// from x 6 to 13 crops to 18 px wide, with columns 0-4, 5-12 and 13-17.
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 1, 1, w-2, h-2, null, false);
			this.bitmap = croppedBitmap;
		    this.splitLeft = left-1;
		    this.splitRight = right-1;
		    this.splitTop = top-1;
		    this.splitBottom = bottom-1;
	
		    sections = new Rect[9];
		    int imgWidth = croppedBitmap.getWidth();
			int imgHeight = croppedBitmap.getHeight();
			 
		    sections[0] = new Rect(0, 0, splitLeft-1, splitTop-1);
		    sections[1] = new Rect(splitLeft, 0, splitRight, splitTop-1);
		    sections[2] = new Rect(splitRight+1, 0, imgWidth-1, splitTop-1);
		    
		    sections[3] = new Rect(0, splitTop, splitLeft-1, splitBottom);
		    sections[4] = new Rect(splitLeft, splitTop, splitRight, splitBottom);
		    sections[5] = new Rect(splitRight+1, splitTop, imgWidth-1, splitBottom);
	
		    sections[6] = new Rect(0, splitBottom+1, splitLeft-1, imgHeight-1);
		    sections[7] = new Rect(splitLeft, splitBottom+1, splitRight, imgHeight-1);
		    sections[8] = new Rect(splitRight+1, splitBottom+1, imgWidth-1, imgHeight-1);
		    
	    } catch (Exception e) {
	    	// we must be some extra small image
	    }
	    // The passed bitmap is always recycled here; only the cropped copy is kept.
	    bitmap.recycle();
	}
	
	/**
	 * Saves all the cropped images to files.
     * These images files are saved to the applications private file space.
	 * @param context
	 * @param appName
	 */
	public final void savePieces(Context context, String appName) {
		FileOutputStream out = null;
	    // Writes the nine sections as PNG files named by pieceFileName, recycling each piece once
	    // written.
	    for (int i=0; i< 9; i++) {
	    	Bitmap cropped = cropSection(i);
	    	try {
				out = context.openFileOutput(pieceFileName(appName, i), Context.MODE_WORLD_READABLE);
		        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		    } catch (Exception e) {
		    } finally {
	    		if (out != null) {
	                try {
	                    out.close();
	                } catch (Exception e) {
	                }
	    		}
	    	}
		    if (cropped != null) {
		        cropped.recycle();
		    }
	    }
	    System.gc();
	}
}
