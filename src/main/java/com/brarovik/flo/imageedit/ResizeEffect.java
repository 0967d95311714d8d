/*
 * Scales bitmaps in two ways: to the fixed targetWidth and targetHeight set by the caller, or down
 * to fit within a limit on both sides. computeScaledSize does the arithmetic for the second way,
 * and exceptions are reported through CrashReporter.
 */
package com.brarovik.flo.imageedit;

import android.content.Context;
import android.graphics.Bitmap;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class ResizeEffect implements Serializable {

	public boolean keepAspect = false;
	public int targetWidth, targetHeight;
	private final String resizeTag = "imageeditresize";
	CrashReporter errorReporter = new CrashReporter();
	
	
	public ResizeEffect(){		
		
				
	}

	/**
	 * Uses the targetWidth and targetHeight fields as they are; keepAspect is not consulted. The
	 * source bitmap is left for the caller to recycle.
	 */
	public Bitmap resize(Context context, Bitmap bm){

		Bitmap result = null;
		
		try{				
			
			result = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
			
		}catch(OutOfMemoryError oom){
			
			try{
				System.gc();//garbage Collect
	      	 }
	      	 catch(OutOfMemoryError ome){
	      		System.gc(); 
	        	ome.printStackTrace(); 
	      	}
			
    	}catch(Exception ex){
			
			ex.printStackTrace();
			
			errorReporter.reportAsync(context, ex, resizeTag);
			
		}
		return result;
	}


	/**
	 * Only Exception is caught here, so an OutOfMemoryError from scaling reaches the caller.
	 */
	public Bitmap resizeToLimit(Bitmap bitmap, int maxDimension, Context context){

		Bitmap result = null;

		try{

			int[] newSize;

			int originalWidth = bitmap.getWidth();
			int originalHeight = bitmap.getHeight();

			newSize = computeScaledSize(maxDimension, originalWidth, originalHeight);		

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newSize[0], newSize[1], true);			

			result = scaledBitmap;

		}catch(Exception ex){

			ex.printStackTrace();

			errorReporter.reportAsync(context, ex, resizeTag);

		}
		return result;
	}


	public void setKeepAspect(boolean value){

		keepAspect = value;

	}


	/**
	 * Shrinks the size so both sides fit within maxDimension and never enlarges it. For example,
	 * 4000x3000 with a limit of 1000 gives fx 0.25 and fy 0.333, so the factor is 0.25 and the
	 * result is 1000x750. 800x600 with a limit of 1000 gives a factor of 1 and stays 800x600.
	 */
	public int[] computeScaledSize(int maxDimension, int originalWidth, int originalHeight){

		int new_x = originalWidth, new_y = originalHeight;	
		int[] ret = {new_x, new_y};

		float fx, fy, fw, fh;

		int cropX = 0, cropY = 0;
		int cropWidth = originalWidth;
		int cropHeight = originalHeight;	       
		int newImgWidth = cropX + cropWidth;
		int newImgHeight = cropY + cropHeight;	

		fx = maxDimension / (float) newImgWidth;
		fy = maxDimension / (float) newImgHeight;	

		try{	        
			boolean keepAspectRatio = true;

			if (keepAspectRatio){
				// Capping the factor at 1 keeps images already within the limit at their own size.
				float factor = Math.min(1, Math.min(fx, fy));	          

				fx = factor;
				fy = factor;	
			}   

			fw = newImgWidth * fx;
			fh = newImgHeight * fy;

			// Rounds to the nearest pixel, so 333.5 becomes 334.
			new_x = Math.round(fw);
			new_y = Math.round(fh);

			ret[0] = new_x;
			ret[1] = new_y; 

		}catch(Exception ex){
			ex.printStackTrace();
		}


		return ret;
	}



}
