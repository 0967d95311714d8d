/*
 * Decodes image files into bitmaps sized to fit both requested bounds and a memory budget derived
 * from the heap limit, and writes bitmaps out as JPEG files. decodeBitmapSafely takes bounds
 * already read into Options and picks a target size: it caps sides at 4096, shrinks the pixel
 * count to a budget, and checks the result against computeMemoryBoundSize through fitWithinMemory.
 * It then hands that size to decodeScaledBitmap, which subsamples with calculateSampleSize and
 * draws into a bitmap of the exact size. Out-of-memory errors get one retry at three quarters of
 * the size, bounded by the screen size. computeScaledDimensions repeats the sizing math without
 * decoding, and the shared logger reports caught exceptions.
 */
package com.brarovik.imageedit.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Debug;
import android.widget.Toast;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {
	/**
	 * Tag sent with every crash report from this class.
	 */
	private final String libraryName = "imageeditlibrary";
	CrashReporter logger;
	public BitmapUtils() {
		logger=new CrashReporter();
	}

	
	
	/**
	 * Picks an integer divisor, not necessarily a power of two, from the smaller rounded side
	 * ratio, then raises it until the sampled pixel count is at most twice the requested one. Null
	 * options treat the source as already at the requested size, giving 1. Example: 4000x3000 to
	 * 1000x1000 gives ratios 3 and 4, so 3; 12M/9 is about 1.33M, under the 2M cap, so 3 is
	 * returned.
	 */
	public int calculateSampleSize(Options options, int reqWidth, int reqHeight) {
		
		int height = (options!=null)? options.outHeight:reqHeight;
		int width = (options!=null)? options.outWidth:reqWidth;
	    int inSampleSize = 1;
	  
	    // When both sides are within bounds the pixel count is too, so the loop below leaves the
	    // result at 1.
	    if (height > reqHeight || width > reqWidth) {

	    	try {

	    		final int heightRatio = Math.round((float) height / (float) reqHeight);
	    		final int widthRatio = Math.round((float) width / (float) reqWidth);

	    		inSampleSize = Math.min(heightRatio, widthRatio) ;
	    	  } catch (Exception e) {
	    		  e.printStackTrace();
	    		  return inSampleSize;
	    	  }
	    }

	    // This offers some additional logic in case the image has a strange
	    // aspect ratio. For example, a panorama may have a much larger
	    // width than height. In these cases the total pixels might still
	    // end up being too large to fit into memory. So we need to surge the
	    // sample size until the bitmap fits into a buffer of reasonable size.
	    float totalPixels = width * height;

	    // Anything more than 2x the requested pixels we'll sample down further

	    final float totalReqPixelsCap = reqWidth * reqHeight * 2;

	    // Increments by one, so the result is the smallest divisor that meets the cap at or above
	    // the ratio-based value.
	    while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	        inSampleSize++;
	    }

	    return inSampleSize;
	}

	
	/**
	 * Returns null for non-positive bounds. The retry flag decides whether an out-of-memory error
	 * triggers a second, smaller attempt or just a toast.
	 */
	public Bitmap decodeScaledBitmap(Activity source,String imagePath, int maxWidth,int maxHeight, boolean retry) {
	    Bitmap bitmap = null;
	    
	   
	    
	    if(maxWidth<=0 || maxHeight<=0){
	    	return bitmap;
	    }
	    try {
	    	 
	 	   // Decode at the density of the device screen
			Options bmOptions = new Options();
			// Equal source and target densities keep the decoder from applying any density
			// scaling.
			bmOptions.inDensity = source.getResources().getDisplayMetrics().densityDpi;
			bmOptions.inTargetDensity = source.getResources().getDisplayMetrics().densityDpi;
	    	// First decode with inJustDecodeBounds=true to check dimensions
	        bmOptions.inJustDecodeBounds = true;
	        
	        BitmapFactory.decodeFile(imagePath, bmOptions);
				       
	        int height = bmOptions.outHeight;
	        int width = bmOptions.outWidth;
	        
	        
	        // Unreadable bounds yield a white placeholder of the requested size rather than null.
	        if(width<=0||height<=0){
	        	try {
	        		bitmap = Bitmap.createBitmap(maxWidth,maxHeight, Bitmap.Config.ARGB_8888);
	        		Canvas newImage = new Canvas(bitmap);
	                newImage.drawColor(Color.WHITE); 
	    	        
	        	} catch (OutOfMemoryError e) {
	        		try {
		                System.gc();
		                if(retry){

		                    // Example: maxWidth 2000 gives 1500, then capped by the screen width.
		                    int imageWidth = Math.min((int)(maxWidth * 0.75f) , source.getResources().getDisplayMetrics().widthPixels);
		                    int imageHeight = Math.min((int)(maxHeight * 0.75f), source.getResources().getDisplayMetrics().heightPixels); 

		                    bitmap = Bitmap.createBitmap(imageWidth,imageHeight, Bitmap.Config.ARGB_8888);
		                    Canvas newImage = new Canvas(bitmap);
		                    newImage.drawColor(Color.WHITE); 

		                }else{
		                    Toast.makeText(source,"Not enough memory",Toast.LENGTH_SHORT ).show();
		                }
	        		} catch (OutOfMemoryError ex) {
		                System.gc();
		                bitmap = null;

		                Toast.makeText(source,"Not enough memory",Toast.LENGTH_SHORT ).show();
		                ex.printStackTrace();
		            }
	        	}
	        	
	        }else{
	        	
	        	// Only shrinks, keeping the aspect ratio; smaller images keep their size. Example:
	        	// 3000x2000 into 1000x1000 has srcRatio 1.5 above 1, so height becomes
	        	// 2000*1000/3000=666 and width 1000.
	        	float srcRatio = (float) width / height;
		        float tarRatio = (float) maxWidth / maxHeight;
		        
		        // Fit the image into the requested bounds, keeping its aspect ratio
		        if(height>maxHeight || width>maxWidth){

	    	        if (srcRatio < tarRatio) {

		                width= (int) (width * ((float) maxHeight / (float) height));
		                height=maxHeight;
		            } else if (srcRatio > tarRatio) {

		                 height =(int) (((float)maxWidth/ (float)width)*height) ;
		                 width=maxWidth;
		            } else {
		                 width=maxWidth;
		                 height=maxHeight;
		            }
		        }
		            
	            try {
	        		// Decode a sampled copy and draw it scaled into a bitmap of the target size
	        		 bmOptions.inTempStorage = new byte[16 * 1024];
	      	         // outWidth and outHeight still hold the full bounds here, so the divisor is
	      	         // taken against the fitted size; 3000x2000 to 1000x666 gives 3.
	      	         bmOptions.inSampleSize = calculateSampleSize(bmOptions,width, height);
	        	     bmOptions.inJustDecodeBounds = false;
	        	     bmOptions.inPurgeable = true;
	        	     bmOptions.inInputShareable = true;
	        	     
	        	    
	        	     Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath,bmOptions);
	        	  
	        	     bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
	        		 // After the full decode, outWidth and outHeight hold the sampled size, so
	        		 // these factors map the sampled bitmap onto the exact target. The source is
	        		 // drawn centred on the pivot, so scaling about the centre makes it cover the
	        		 // whole target.
	        		 float scaleX = (float)width/(float)bmOptions.outWidth;
	        		 float scaleY = (float)height/(float)bmOptions.outHeight;
	     	         float px = width/2f;
	     	         float py = height/2f;
	        
	     	         Matrix resizeMatrix=new Matrix();
	     	         resizeMatrix.setScale(scaleX, scaleY,px,py);
	     	       

	     	         Canvas resizedCanvas=new Canvas(bitmap);  
	     	         resizedCanvas.setMatrix(resizeMatrix);
	                 resizedCanvas.drawBitmap(sourceBitmap, px-sourceBitmap.getWidth()/2, 
	                		 py-sourceBitmap.getHeight()/2, 
	                 new Paint(Paint.FILTER_BITMAP_FLAG));
	            	 
	     	         // Frees the intermediate decode; only the target-sized bitmap is kept.
	     	         sourceBitmap.recycle();
	            } catch (OutOfMemoryError e) {
	            	 
	            	 try {
	                     System.gc();
	                     if(retry){
	                         int targetWidth = Math.min((int)(maxWidth * 0.75f), source.getResources().getDisplayMetrics().widthPixels);
	                         int targetHeight = Math.min((int)(maxHeight * 0.75f),source.getResources().getDisplayMetrics().heightPixels);

	                         // Fits the size from the first attempt into the reduced bounds; if it
	                         // already fits, it is kept. Example: 1000x666 with bounds 750x750 has
	                         // ratio 1.5 above 1, so height becomes 750/1000*666=499, giving
	                         // 750x499.
	                         float scaledRatio = (float) width / height;
	                         float limitRatio = (float) targetWidth / targetHeight;

	                         // Fit the scaled image into the reduced bounds
	                         if (height <= targetHeight && width <= targetWidth) {
	                             targetWidth = width;
	                             targetHeight = height;
	                         } else if (scaledRatio < limitRatio) {
	                             targetWidth = (int) (width * ((float) targetHeight / height));
	                         } else if (scaledRatio > limitRatio) {
	                             targetHeight = (int) ((float) targetWidth / width * height);
	                         }
	        	        
	        				bmOptions.inTempStorage = new byte[16 * 1024];
	        				// Read the original bounds again, since the earlier decode left the
	        				// sampled size in outWidth and outHeight.
	        				bmOptions.inSampleSize = 1;
	        				bmOptions.inJustDecodeBounds = true;
	        				BitmapFactory.decodeFile(imagePath, bmOptions);
	        				bmOptions.inSampleSize = calculateSampleSize(bmOptions,targetWidth, targetHeight);
	        				bmOptions.inJustDecodeBounds = false;
	        				bmOptions.inPurgeable = true;
	        				bmOptions.inInputShareable = true;
	        
	        				Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath,bmOptions);
	        	            bitmap = Bitmap.createBitmap(targetWidth,targetHeight,Bitmap.Config.ARGB_8888);

	     					float scaleX = (float)targetWidth/(float)bmOptions.outWidth;
	     					float scaleY = (float)targetHeight/(float)bmOptions.outHeight;
	     	         
	     					float px = targetWidth/2f;
	     					float py = targetHeight/2f;
	        
	     					Matrix resizeMatrix=new Matrix();
	     					resizeMatrix.setScale(scaleX, scaleY,px,py);
	        
	     					Canvas canvas=new Canvas(bitmap);  
	     					canvas.setMatrix(resizeMatrix);
	                    	canvas.drawBitmap(sourceBitmap, px-sourceBitmap.getWidth()/2, 
	     							py-sourceBitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));

	                    	// The drawing into the new bitmap is done, so the sampled source is no
	                    	// longer needed.
	                    	sourceBitmap.recycle();
	                    	sourceBitmap = null;
	     				
	                         
	                     }else{
	                         Toast.makeText(source,"Not enough memory",Toast.LENGTH_SHORT ).show();
	                     }
	                 } catch (OutOfMemoryError ex) {
	                     System.gc();
	                     bitmap = null;

	                     Toast.makeText(source,"Not enough memory",Toast.LENGTH_SHORT ).show();
	                     ex.printStackTrace();
	                 }

	             }
	        }
	       

	    
	    } catch (Exception e) {
	    	// Any other failure leaves the bitmap as it stood, which may be null.
	    	e.printStackTrace();
	    }
	    

	    return bitmap;
	}
	
	
	/**
	 * Expects options to already hold outWidth and outHeight from a bounds-only decode; it
	 * switches them to a full decode and reuses them when no scaling is needed.
	 */
	@SuppressWarnings("deprecation") public Bitmap decodeBitmapSafely(Options options,
            String imagePath, Activity source) {
        Bitmap tempBitmap = null;

        try {
            // Budget: heap limit in MB capped at 96, five sixths of that, divided by 6.6666,
            // turned into bytes and divided by 4 bytes per ARGB pixel. At 96 MB this gives 80 MB,
            // about 12 MB, or about 3.1 million pixels.
            long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            int memoryLimit = (int) (Math.min(96, maxMemory));
            int bitmapMemory  = memoryLimit - memoryLimit/6;

            int desirePixels = (int) (bitmapMemory / 6.6666 * 1024 * 1024 / 4);

            options.inJustDecodeBounds = false;
            int width, height;
            // Example: 8000x6000 scales by 0.512 to 4096x3072, which is about 12.6M pixels. The
            // square-root factor, about 0.5, then brings it to 2048x1536 under the budget.
            if(options.outWidth > 4096||options.outHeight > 4096){
        
            	// Images larger than 4096 pixels on a side are scaled down first
            	
                final float maxSize = 4096;
				// Determine how much to scale down the image
                float scale = Math.min(maxSize / options.outWidth, maxSize / options.outHeight);

	            width = Math.round(options.outWidth * scale);
	            height = Math.round(options.outHeight * scale); 
                
                // Scale down the image as strategy to fit current memory resource
	            if (width * height > desirePixels) {
		            // Multiplying both sides by the square root of budget over area brings the
		            // area to the budget and keeps the aspect ratio.
		            double ratio = width*height;
		            		ratio = Math.sqrt(desirePixels / ratio);
		            
		            width = (int) (width * ratio);
		            height = (int) (height * ratio);

	            }
	            
	            int[] newSize = fitWithinMemory((float) options.outWidth
	                    / (float) options.outHeight, width, height);

	            tempBitmap =decodeScaledBitmap(source,imagePath,
	                    newSize[0], newSize[1], true);
            }else if (options.outWidth * options.outHeight > desirePixels) {
	
				// Scale down the image as strategy to fit current memory resource
	            double ratio = options.outWidth*options.outHeight;
	            		ratio = Math.sqrt(desirePixels / ratio);

	            width = (int) (options.outWidth * ratio);
	            height = (int) (options.outHeight * ratio);
	            
	            int[] newSize = fitWithinMemory((float) options.outWidth
	                    / (float) options.outHeight, width, height);
	            
	            tempBitmap = decodeScaledBitmap(source,imagePath, newSize[0],
	                    newSize[1], true);
            }else{
            	
            	width = options.outWidth;
				height = options.outHeight;
            	try {
            		// Scale the image down if app cannot create Bitmap object safely
					int[] newSize = fitWithinMemory((float) options.outWidth / (float) options.outHeight, width,
							height);
					// Downscaled only when the memory bound is smaller on both sides; otherwise
					// the file is decoded at full size with the caller's options.
					if (newSize[0] < width && newSize[1] < height) {
						width = newSize[0];
						height = newSize[1];
						tempBitmap = decodeScaledBitmap(source, imagePath, newSize[0], newSize[1], true);
					} else {
						tempBitmap = BitmapFactory.decodeFile(imagePath, options);
					}
				} catch (OutOfMemoryError e) {
					// Retries at three quarters of the size, bounded by the screen size; a second
					// failure leaves null.
					try {
						System.gc();
						tempBitmap = decodeScaledBitmap(source, imagePath,
								Math.min((int) (width * 0.75f), source.getResources().getDisplayMetrics().widthPixels),
								Math.min((int) (height * 0.75f), source.getResources().getDisplayMetrics().heightPixels),
								true);
					} catch (OutOfMemoryError ex) {
						System.gc();
						ex.printStackTrace();
					}
				}
            }


        } catch (Exception e) {
	     	    e.printStackTrace();
	     	   	// Reported with the library tag so failures in decoding reach the crash log as
	     	   	// well as the console.
	     	   	logger.reportAsync(source, e, libraryName);
        }
        return tempBitmap;
    }

	/**
	 * Writes JPEG at the given quality. An empty string means 100, and other values are clamped to
	 * 0..100. A non-numeric string throws NumberFormatException to the caller, since it is parsed
	 * outside the try. The File is returned even when bitmap is null and nothing is written, or
	 * when the write fails.
	 */
	public File saveBitmapToFile(Context source,
			Bitmap bitmap, String outputDir, String outputFileName,String quality) {
		int compressionRatio = 100;
		if(!quality.equals("")){
			
			compressionRatio =Integer.parseInt(quality);
			compressionRatio = Math.max(0, Math.min(100, compressionRatio));
		
		}
		
		File f=null;
		try {
			 f = new File(outputDir + "/" + outputFileName);
			
			if (null != bitmap) {
				f.createNewFile();
				
				FileOutputStream fos = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG,
						compressionRatio, fos);
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.reportAsync(source, e, libraryName);
		}	
	
		return f;
	}
	
    /**
     * Estimates free heap as the heap limit in MB minus the process total PSS. It keeps the larger
     * of five sixths of that or that minus 10, then subtracts 30. A fifth of that in MB is turned
     * into pixels at 4 bytes each and split by the aspect ratio. Example: 256 MB limit, 100000 KB
     * PSS gives 156, then 146, then 116, then about 6.08M pixels; ratio 1.5 gives about 3020x2014.
     * Returns at least 1x1, and {1,1} on exception.
     */
    public int[] computeMemoryBoundSize(float ratio) {
		int[] memorySize = { 1, 1 };
    	try{
			long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
			 // Check memory by process
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            
            float heapSize = maxMemory-memInfo.getTotalPss()/1000f; // Memory left in heap space
			
			float bitmapRam = 5*heapSize/6;		// Use maximum of 5/6 memory heap for rendering bitmap
														
			float desirePixels = Math.max(bitmapRam, Math.max(Float.MIN_VALUE, heapSize-10));
				  desirePixels = Math.max(Float.MIN_VALUE, desirePixels - 30);
				  
				  desirePixels = desirePixels/5f*1024*1024/4f;
				  desirePixels = desirePixels/(ratio);
				  
			// Height is the square root of pixels over ratio, and width is height times ratio, so
			// their product equals the pixel budget.
			float boundHeight = (float) Math.sqrt(desirePixels);
			float boundWidth = boundHeight * ratio;

			memorySize[0] = Math.max(1 , Math.round(boundWidth));
			memorySize[1] = Math.max(1 , Math.round(boundHeight));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return memorySize;
	}
 
    /**
     * The bound replaces the size only when it is smaller on both sides, so the result then takes
     * the bound's aspect ratio; otherwise the input is returned unchanged.
     */
    public int[] fitWithinMemory(float ratio, int width, int height) {
    	int[] size = { width, height };
    	try {
	    	int[] maxSize = computeMemoryBoundSize(ratio);
			
			if (maxSize[0] < width && maxSize[1] < height) {
				width = maxSize[0];
				height = maxSize[1];
			}
			
			size[0] = width;
			size[1] = height;
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    	
		return size;
    }
    
    /**
     * Uses the same budget and 4096 cap as decodeBitmapSafely, but only when the stack exceeds the
     * screen in either dimension, and without the fitWithinMemory step. Sides are kept at 1 or
     * more.
     */
    @SuppressWarnings("deprecation") 
    public int[] computeScaledDimensions(Context source,int stackWidth, int stackHeight,
            int screenWidth, int screenHeight) {
		// Compute largest display bound can render
		int result[] = new int[2];
		stackWidth = Math.max(1, stackWidth);
		stackHeight = Math.max(1, stackHeight);
		
		result[0] = stackWidth;
		result[1] = stackHeight;
	
		try {
			if (stackWidth > screenWidth || stackHeight > screenHeight) {
				
			    long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
	            int memoryLimit = (int) (Math.min(96, maxMemory));
	            int bitmapMemory  = memoryLimit - memoryLimit/6;

	            int desirePixels = (int) (bitmapMemory / 6.6666 * 1024 * 1024 / 4);
	            
	            // Oversized sides are capped at 4096 first; the capped size is returned as is if
	            // it fits the budget.
	            if (stackWidth > 4096 || stackHeight > 4096) {

					final float maxSize = 4096;
					// Determine how much to scale down the image
					float scale = Math.min(maxSize / stackWidth, maxSize / stackHeight);

					int width = Math.round(stackWidth * scale);
					int height = Math.round(stackHeight * scale);

					if (width * height > desirePixels) {
						double ratio = width * height;
								ratio = Math.sqrt(desirePixels / ratio);
								
		            	stackWidth = (int) (width * ratio);
		            	stackHeight = (int) (height * ratio);
		            	
		            	stackWidth = Math.max(1, stackWidth);
		            	stackHeight = Math.max(1, stackHeight);
		            	
		                result[0] = stackWidth;
		                result[1] = stackHeight;
	            	} else {
	            		result[0] = Math.max(1, width);
	            		result[1] = Math.max(1, height);
	            	}

		        }  else if (stackWidth * stackHeight > desirePixels) {		        
		            double ratio = stackWidth*stackHeight;
		            		ratio = Math.sqrt(desirePixels / ratio);
	
					stackWidth = (int) (stackWidth * ratio);
					stackHeight = (int) (stackHeight * ratio);
	            	
	            	stackWidth = Math.max(1, stackWidth);
	            	stackHeight = Math.max(1, stackHeight);
	            	
	                result[0] = stackWidth;
	                result[1] = stackHeight; 
				}
            
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
}
