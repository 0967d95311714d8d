/*
 * Rotates a bitmap by any angle by passing a rotation Matrix to createBitmap. The source is
 * recycled when a new bitmap is made, and exceptions are reported through CrashReporter.
 */
package com.brarovik.flo.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class RotateEffect implements Serializable {

	private final String rotateTag = "imageeditrotator";

	CrashReporter errorReporter = new CrashReporter();

	public RotateEffect(){		
		
				
	}

	public Bitmap rotate(Context context, Bitmap bm, float angle){

		Bitmap result = null;

		try{

			Matrix customMatrix = new Matrix();

			// Rotate the lyaer (Matrix)
			customMatrix.postRotate(angle);

			try{           	

				// createBitmap sizes the output to hold the rotated bounds, so rotating a 400x300
				// bitmap by 90 degrees gives 300x400.
				result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), customMatrix, true);
				// createBitmap may return the source itself, for example at angle 0, and in that
				// case the source must not be recycled.
				if (result != bm) {
					bm.recycle();
				}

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

			errorReporter.reportAsync(context, ex, rotateTag);

		}
		return result;
	}

}
