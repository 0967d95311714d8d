/*
 * Makes a grayscale copy of a bitmap by painting it onto a new bitmap through a zero-saturation
 * color filter. The source is recycled only after drawing, and exceptions go to CrashReporter
 * under this class's tag.
 */
package com.brarovik.flo.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;

public class GrayscaleEffect implements Serializable {

	private final String grayscaleTag = "imageeditcolorfilterer";
	
	CrashReporter errorReporter = new CrashReporter();
	
	public GrayscaleEffect(){
		
		
	}

	
	public Bitmap toGrayscale(Context context, Bitmap bmpOriginal){
		
		Bitmap bmpGrayscale = null;
		
		try {
	    int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();
	    
	    try{
	    // RGB_565 stores 16 bits per pixel and has no alpha channel, so the copy keeps no
	    // transparency. If this allocation fails with OutOfMemoryError, the result stays null and
	    // the original is not recycled.
	    bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    // Saturation 0 makes each output pixel's red, green and blue the same weighted mix of its
	    // input channels.
	    cm.setSaturation(0);
	    paint.setColorFilter(new ColorMatrixColorFilter(cm));
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    // The original is recycled only after drawBitmap, because the canvas reads its pixels
	    // during the draw.
	    bmpOriginal.recycle();
	    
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
			
			errorReporter.reportAsync(context, ex, grayscaleTag);
			
		}
		return bmpGrayscale;
	}

}
