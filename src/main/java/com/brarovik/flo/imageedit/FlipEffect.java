/*
 * Mirrors a bitmap across one axis by drawing it through a scaling Matrix. The source is recycled
 * when the copy succeeds, and exceptions are reported through CrashReporter under this class's
 * tag.
 */
package com.brarovik.flo.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class FlipEffect implements Serializable {
	
	
	/**
	 * These are the accepted axis codes: 1 for horizontal and 2 for vertical.
	 */
	public int flipHorizontal = 1;
	public int flipVertical = 2;
	
	private final String flipTag = "imageeditflipper";

	CrashReporter errorReporter = new CrashReporter();
	
	public FlipEffect(){		
		
				
	}


	public Bitmap flip(Context context, Bitmap bm, int axis){
		
		Bitmap result = null;
		
		try{
			
			Matrix customMatrix = new Matrix();
			
	
			if (axis == flipHorizontal){
				// Flip the lyaer horizontally (Matrix)
				customMatrix.preScale(-1.0f, 1.0f);
			}else if (axis == flipVertical){
				// Flip the lyaer vertically (Matrix)
				customMatrix.preScale(1.0f, -1.0f);
			}else{
				// An unknown axis code returns the input bitmap itself, neither copied nor
				// recycled.
				return bm;
			}

			try{           	

				// A scale of -1 on one axis mirrors the image, and createBitmap keeps the same
				// width and height. On OutOfMemoryError the result stays null and the source is
				// kept.
				result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), customMatrix, true);
				bm.recycle();

			}catch(OutOfMemoryError oom){
				try{
					System.gc();//garbage Collect
				}
				catch(OutOfMemoryError ome){
					System.gc(); 
					ome.printStackTrace();
				}
			}      
		}catch(Exception ex){

			ex.printStackTrace();

			errorReporter.reportAsync(context, ex, flipTag);

		}
		return result;
	}

}
