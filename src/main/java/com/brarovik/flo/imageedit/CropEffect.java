package com.brarovik.flo.imageedit;

import android.graphics.Bitmap;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class CropEffect implements Serializable {

	public boolean changed = false;
	
	public int[] cropBounds;
	
	public int cropRatio;
	private final String cropTag = "imageeditcrop";

	CrashReporter errorReporter = new CrashReporter();
	
	public CropEffect(){		
		
				
	}


	/**
	 * bounds is {left, top, right, bottom}, so {10, 20, 110, 70} cuts a 100x50 region.
	 */
	public Bitmap crop(Bitmap bm, int[] bounds){
		
		Bitmap result = null;
		
		try{
			
			result = Bitmap.createBitmap(bm, bounds[0], bounds[1], (bounds[2] - bounds[0]), (bounds[3] - bounds[1]));
			// On success the source is recycled unless it is itself the result; on any failure it is kept and null is returned.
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
    	}catch(Exception ex){
			
			ex.printStackTrace();
			
		}
		return result;
	}
	
	public void setChanged(boolean value){
		changed = value;
	}
	
	
	
}
