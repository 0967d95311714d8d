/*
 * Rebuilds an edited image by replaying a stored list of LayerItem steps onto a bitmap.
 * applyEditsWithMemoryFallback makes a fresh mutable copy of the source and hands it to
 * applyEdits. applyEdits walks the history in order and, for each step, calls resetStep, then
 * applyEdit, then adjustPriorSteps. applyEdit dispatches on layerName either to an image effect or
 * to a shape's draw call. Two bitmaps are shared across all these calls: the result being threaded
 * through the loop and canvasView.bitmap, and each method recycles the one it replaces. Around
 * resize steps and crop steps whose cropRatio is 1, applyEdits brackets earlier draw steps with
 * cleanUpStep before and finishStep after.
 */
package com.brarovik.imageedit.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.FlipEffect;
import com.brarovik.flo.imageedit.GrayscaleEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.imageedit.RotateEffect;
import com.brarovik.flo.shape.LineSet;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.PointMarker;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

public class EditReplayer {
	/**
	 * Passed with every exception that applyEditsWithMemoryFallback, applyEdits and applyEdit
	 * forward to errorReporter; adjustPriorSteps, cleanUpStep, resetStep and finishStep only print
	 * their stack traces and report nothing.
	 */
	private final String errorTag = "imageeditimageregen";
	/**
	 * One reporter instance per EditReplayer, shared by the three reporting methods; reportAsync
	 * receives the activity as well as the exception and errorTag.
	 */
	CrashReporter errorReporter = new CrashReporter();

	/**
	 * Works in three stages: it frees the bitmaps left from the previous replay, makes a mutable
	 * ARGB_8888 copy of originalBitmap and installs it in both the overlay view and the zoom view,
	 * then returns whatever applyEdits produces for steps 3 up to targetIndex (exclusive). Callers
	 * must treat workingBitmap as recycled after the call whenever it differed from
	 * originalBitmap, and must handle a null return.
	 */
	public Bitmap applyEditsWithMemoryFallback(int targetIndex, ArrayList<LayerItem> editHistory, Bitmap originalBitmap, Bitmap workingBitmap,
								ZoomImageView zoomView, OverlayView canvasView, int maxWidth, int maxHeight, Activity activity) {
		// Recycles the current bitmap, creates a fresh copy of the original bitmap, and applies
		// edits in sequence. If memory runs out, the method triggers garbage collection,
		// displays a fallback message and returns null.
		
		Bitmap newCopy = workingBitmap;
		
		try {
			// originalBitmap is the source of the copy below, so it is never recycled here; a null
			// workingBitmap skips this whole block.
			if (workingBitmap != null && workingBitmap != originalBitmap) {
		        // canvasView.bitmap is recycled on its own only when it is a different object from
		        // workingBitmap; when both refer to the same bitmap, the single recycle below
		        // covers it and a second recycle call on the same object is avoided.
		        if (canvasView.bitmap != null && canvasView.bitmap != workingBitmap) {
		        	canvasView.bitmap.recycle();
		        }
		        
		        workingBitmap.recycle();
			}
            
            try {
            	// The copy is made mutable because applyEdit paints shapes straight onto a mutable
            	// input and copies only immutable ones, so replay starts without an extra copy and
            	// originalBitmap itself is left untouched.
            	newCopy = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            	
            	// canvasView.bitmap and the result start as the same object, so the first step's
            	// checks for a canvasView.bitmap that differs from the input leave the fresh copy
            	// alone.
            	canvasView.bitmap = newCopy;
    	        // The zoom view is fitted to the unedited copy before replay; the bitmap returned
    	        // by applyEdits may be a different object with other dimensions after crop, rotate
    	        // or resize steps.
    	        zoomView.fitBitmap(newCopy, maxWidth, maxHeight);
    		    // Replay always starts at index 3, so entries 0 to 2 of editHistory are never
    		    // passed to applyEdit here; if targetIndex is 3 or less, the loop in applyEdits
    		    // does nothing and the copy itself is returned.
    		    return applyEdits(3, targetIndex, editHistory, newCopy, canvasView, activity);
    		} catch (OutOfMemoryError e) {
    			// An OutOfMemoryError from the copy, from fitBitmap or from anywhere inside
    			// applyEdits lands here, because applyEdits and applyEdit catch only Exception and
    			// let Errors pass through.
    			try {
    				// The local reference is dropped and a collection is requested before the
    				// toast, and null is returned instead of a partly edited bitmap.
    				System.gc();
    				newCopy = null;
                	Toast.makeText(activity, "Not enough memory", Toast.LENGTH_SHORT).show();
                	return newCopy;
    		    } catch (OutOfMemoryError retryError) {
    		    	// Reached only if the gc call or showing the toast itself throws
    		    	// OutOfMemoryError; the outcome is the same null return, with the error's
    		    	// stack trace printed.
    		    	System.gc();
    		    	newCopy = null;
                	Toast.makeText(activity, "Not enough memory", Toast.LENGTH_SHORT).show();
                	retryError.printStackTrace();
                	return newCopy;
                }
            }
    	    
        } catch (Exception e) {
        	// Other exceptions are printed and reported under errorTag. newCopy then still holds
        	// workingBitmap if the failure came before the copy was assigned, and the fresh copy
        	// otherwise.
        	e.printStackTrace();
        	errorReporter.reportAsync(activity, e, errorTag);
        	return newCopy;
        }
	}
	
	/**
	 * Threads one bitmap through the steps: each applyEdit call receives the bitmap returned by
	 * the one before it, while canvasView.bitmap is kept alongside as the second bitmap that
	 * resize and crop steps write into. For every step it calls resetStep, then applyEdit, then
	 * adjustPriorSteps, passing the size measured before the step and the width ratio measured
	 * after it. Resize steps and crop steps with cropRatio 1 get extra handling before and after,
	 * described at those blocks.
	 */
	public Bitmap applyEdits(int startIndex, int endIndex, ArrayList<LayerItem> editHistory,
			Bitmap originalBitmap, OverlayView canvasView, Activity activity) {
		// Re-applies a sequence of edits from the edit history onto the given bitmap.
		// This method will only execute edit actions between startIndex (inclusive) and endIndex (exclusive).
		//
		// Parameters:
		// - startIndex: index in editHistory to start applying edits from
		// - endIndex: exclusive end index for the edit range
		// - editHistory: list of user modifications (crop, draw, resize, etc.)
		// - originalBitmap: bitmap to apply edits onto
		// - canvasView: rendering surface for draw operations
		//
		// Returns:
		// - Updated bitmap with edits applied from startIndex to endIndex.
		
		Bitmap resultBitmap = originalBitmap;
		
		try {
			int currentWidth;
			int currentHeight;
			float scaleFactor;
			String type;
			int i;
			int j;
			
			// i runs from startIndex to endIndex - 1; an index past the end of editHistory ends
			// the loop through the break below rather than throwing.
			for (i = startIndex; i < endIndex; i++) {
				if (i < editHistory.size()) {
					type = editHistory.get(i).layerName;
					
					// Resize steps and crop steps with cropRatio 1 are the steps that can leave
					// the result and canvasView.bitmap as two different bitmaps. Before such a
					// step, canvasView.bitmap is set to the current result (recycling the old one)
					// and cleanUpStep opens a bracket on steps 3 to i - 1. The exception is when
					// the previous step was of the same kind and did not close its bracket. For i
					// below 3 nothing is done here.
					if (type.equals("resize")
							|| (type.equals("crop")
									&& ((CropEffect) editHistory.get(i).content).cropRatio == 1)) {
						// At index 3 there are no earlier steps from index 3 on, so this branch
						// only makes canvasView.bitmap and the result the same bitmap; the
						// cleanUpStep loop runs zero times.
						if (i == 3) {
					        if (canvasView.bitmap != resultBitmap) {
					        	if (canvasView.bitmap != null) {
					        		canvasView.bitmap.recycle();
					        	}
					        	canvasView.bitmap = resultBitmap;
					        }
					        
					        for (j = 3; j < i; j++) {
					        	cleanUpStep(editHistory.get(j));
					        }
					    } else if (i > 3) {
					    	// When step i - 1 was also a resize or ratio-1 crop, the bracket is
					    	// reopened only if that step closed it. This condition is the same one
					    	// that triggers finishStep after a step that is not the last, so every
					    	// cleanUpStep round is followed by exactly one finishStep round.
					    	if (editHistory.get(i - 1).layerName.equals("resize")
									|| (editHistory.get(i - 1).layerName.equals("crop")
											&& ((CropEffect) editHistory.get(i - 1).content).cropRatio == 1)) {
					    		if ((editHistory.get(i - 1).layerName.equals("resize")
							    		&& ((ResizeEffect) editHistory.get(i - 1).content).keepAspect)
							    		|| (editHistory.get(i - 1).layerName.equals("crop")
											&& ((CropEffect) editHistory.get(i - 1).content).cropRatio == 1
									    	&& ((CropEffect) editHistory.get(i - 1).content).changed)) {
							    	if (canvasView.bitmap != resultBitmap) {
							        	if (canvasView.bitmap != null) {
							        		canvasView.bitmap.recycle();
							        	}
							        	canvasView.bitmap = resultBitmap;
							        }
							        
							        for (j = 3; j < i; j++) {
							        	cleanUpStep(editHistory.get(j));
							        }
					    		}
					    	} else {
						    	// The previous step was neither a resize nor a ratio-1 crop, so no
						    	// bracket is open and a new one is always started here.
						    	if (canvasView.bitmap != resultBitmap) {
						        	if (canvasView.bitmap != null) {
						        		canvasView.bitmap.recycle();
						        	}
						        	canvasView.bitmap = resultBitmap;
						        }
						        
						        for (j = 3; j < i; j++) {
						        	cleanUpStep(editHistory.get(j));
						        }
					    	}
					    }
					}

					// resetStep runs on the step itself immediately before applyEdit applies or
					// draws it, for effect steps as well as draw steps.
					resetStep(editHistory.get(i));
					
					// The size is taken before applyEdit because the rotate and flip branches of
					// adjustPriorSteps are given the dimensions the image had before the step.
					currentWidth = resultBitmap.getWidth();
					currentHeight = resultBitmap.getHeight();
					resultBitmap = applyEdit(editHistory.get(i).layerName, editHistory.get(i).content, resultBitmap,
							canvasView, activity);
					
					// scaleFactor is the width of canvasView.bitmap divided by the width of the
					// result, or 1 when canvasView.bitmap is null, as after rotate, flip and
					// greyscale. Example: a 2000-pixel-wide result resized into a 1000-pixel-wide
					// canvasView.bitmap gives 1000 / 2000 = 0.5. After a draw step both are the
					// same bitmap and the factor is 1.
					scaleFactor = 1f;
					if (canvasView.bitmap != null) {
						scaleFactor = ((float) canvasView.bitmap.getWidth()) / resultBitmap.getWidth();
					}
					// Only steps before i are adjusted; a draw or greyscale step at i matches no
					// branch in adjustPriorSteps and changes nothing.
					adjustPriorSteps(i, editHistory, currentWidth, currentHeight, scaleFactor);
					
					// After a resize or ratio-1 crop, the result may still be the pre-step bitmap
					// while canvasView.bitmap holds the new one. The two are merged by recycling
					// the result and adopting canvasView.bitmap, followed by finishStep on steps 3
					// to i - 1. This happens at the last step of the range, or after a resize with
					// keepAspect or a crop whose changed flag is set.
					if (editHistory.get(i).layerName.equals("resize")
							|| (editHistory.get(i).layerName.equals("crop")
									&& ((CropEffect) editHistory.get(i).content).cropRatio == 1)) {
						// At the last step of the range the merge is unconditional, so after a
						// trailing resize or ratio-1 crop the returned bitmap is always
						// canvasView.bitmap.
						if (i == endIndex - 1) {
					    	if (resultBitmap != canvasView.bitmap) {
					        	if (resultBitmap != null) {
					        		resultBitmap.recycle();
					        	}
					        	resultBitmap = canvasView.bitmap;
					        }
					        
					        for (j = 3; j < i; j++) {
					        	finishStep(editHistory.get(j));
					        }
					    } else if (i < endIndex - 1) {
				    		if ((editHistory.get(i).layerName.equals("resize")
						    		&& ((ResizeEffect) editHistory.get(i).content).keepAspect)
						    		|| (editHistory.get(i).layerName.equals("crop")
										&& ((CropEffect) editHistory.get(i).content).cropRatio == 1
								    	&& ((CropEffect) editHistory.get(i).content).changed)) {
						    	if (resultBitmap != canvasView.bitmap) {
						        	if (resultBitmap != null) {
						        		resultBitmap.recycle();
						        	}
						        	resultBitmap = canvasView.bitmap;
						        }
						        
						        for (j = 3; j < i; j++) {
						        	finishStep(editHistory.get(j));
						        }
						    }
					    }
					}
					
				} else {
					// Reached once i passes the end of editHistory; every later index would also
					// be out of range, so the loop ends.
					break;
				}
			}
			
			// With an empty range (startIndex >= endIndex) this is the originalBitmap argument
			// itself.
			return resultBitmap;
		} catch (Exception e) {
			// A failure stops the loop at step i; later steps are not applied, and the bitmap
			// returned is the last one assigned to resultBitmap.
			e.printStackTrace();
			errorReporter.reportAsync(activity, e, errorTag);
        	return resultBitmap;
        }
	}
	
	/**
	 * Applies one step and returns the new result. Effect cases (resize, crop, rotate, flips,
	 * greyscale) hand the input to the effect object and take what it returns. Draw cases paint
	 * onto a mutable bitmap that ends up both as the result and as canvasView.bitmap. Each case
	 * first recycles canvasView.bitmap when it is a different object from the input, because that
	 * field is about to be replaced.
	 */
	public Bitmap applyEdit(String type, Object content, Bitmap inputBitmap, OverlayView canvasView, Activity activity) {
		Bitmap resultBitmap = inputBitmap;
		
		try {
			switch (type) {
		        // The resized bitmap goes only into canvasView.bitmap; the returned result is
		        // still the input, and applyEdits decides afterwards whether to swap them. Because
		        // the input is kept, a later resize in the same open bracket starts again from it.
		        case "resize":
		        	if (canvasView.bitmap != resultBitmap) {
		        		if (canvasView.bitmap != null) {
		        			canvasView.bitmap.recycle();
		        		}
		        	}
        			
		        	canvasView.bitmap = ((ResizeEffect) content).resize(activity, resultBitmap);
		        	break;
		        case "crop":
		        	// Ratio-1 crops keep canvasView.bitmap at its current scale relative to the
		        	// result, while other ratios give it the crop's own size.
		        	if (((CropEffect) content).cropRatio == 1) {
		        		// Requires canvasView.bitmap to be non-null here. Example: input 2000 wide
		        		// with canvasView.bitmap 1000 wide after an unmerged resize gives 0.5, so
		        		// an 800 x 600 crop then yields a 400 x 300 canvasView.bitmap.
		        		float scaleFactor = ((float) canvasView.bitmap.getWidth()) / inputBitmap.getWidth();
		        		
		        		if (canvasView.bitmap != resultBitmap) {
		            		if (canvasView.bitmap != null) {
		            			canvasView.bitmap.recycle();
		            		}
        	        	}
		            	
		        		// The field is cleared before cropping so it holds no stale reference
		        		// while crop runs.
		        		canvasView.bitmap = null;
		        		resultBitmap = ((CropEffect) content).crop(inputBitmap, ((CropEffect) content).cropBounds);
		        		// Math.round turns the scaled sizes into whole pixels; for example, 0.5 x
		        		// 801 = 400.5 becomes 401.
		        		canvasView.bitmap = Bitmap.createScaledBitmap(resultBitmap,
		        				Math.round(scaleFactor * resultBitmap.getWidth()),
		        				Math.round(scaleFactor * resultBitmap.getHeight()), true);
		        	} else {
		        		// createScaledBitmap is given the crop's own width and height, so in
		        		// applyEdits the scale factor after this step is 1.
		        		if (canvasView.bitmap != resultBitmap) {
		            		if (canvasView.bitmap != null) {
		            			canvasView.bitmap.recycle();
		            		}
        	        	}
		            	
		        		canvasView.bitmap = null;
		        		resultBitmap = ((CropEffect) content).crop(inputBitmap, ((CropEffect) content).cropBounds);
		        		canvasView.bitmap = Bitmap.createScaledBitmap(resultBitmap,
		        				resultBitmap.getWidth(),
		        				resultBitmap.getHeight(), true);
		        	}
		        	break;
		        // Rotate, the flips and greyscale leave canvasView.bitmap null and return the
		        // effect's output as the result; the null field makes applyEdits use a scale
		        // factor of 1.
		        case "rotate":
		        	if (canvasView.bitmap != resultBitmap) {
		        		if (canvasView.bitmap != null) {
		        			canvasView.bitmap.recycle();
		        		}
		        	}
		        	
		        	canvasView.bitmap = null;
		        	// Every rotate step passes a fixed 90f to rotate, whatever else its content
		        	// holds.
		        	resultBitmap = ((RotateEffect) content).rotate(activity, resultBitmap, 90f);
	        		break;
		        case "fliph":
		        	if (canvasView.bitmap != resultBitmap) {
	            		if (canvasView.bitmap != null) {
	            			canvasView.bitmap.recycle();
	            		}
    	        	}
	        		
	        		canvasView.bitmap = null;
		        	FlipEffect flipHor = (FlipEffect) content;
	                // Both flip cases call the same flip method; the direction comes from the
	                // content's flipHorizontal or flipVertical value, not from the case label.
	                resultBitmap = flipHor.flip(activity, resultBitmap, flipHor.flipHorizontal);
		            break;
		        case "flipv":
		        	if (canvasView.bitmap != resultBitmap) {
	            		if (canvasView.bitmap != null) {
	            			canvasView.bitmap.recycle();
	            		}
    	        	}
	        		
	        		canvasView.bitmap = null;
		        	FlipEffect flipVer = (FlipEffect) content;
	                resultBitmap = flipVer.flip(activity, resultBitmap, flipVer.flipVertical);
		            break;
		        case "greyscale":
		        	if (canvasView.bitmap != resultBitmap) {
	            		if (canvasView.bitmap != null) {
	            			canvasView.bitmap.recycle();
	            		}
    	        	}
	        		
		        	canvasView.bitmap = null;
		        	resultBitmap = ((GrayscaleEffect) content).toGrayscale(activity, resultBitmap);
            		break;
		        // Every draw case follows the same pattern: release a canvasView.bitmap that is
		        // not the input, make sure the target is mutable, point canvasView.bitmap at it,
		        // draw, and return canvasView.bitmap. Afterwards the result and canvasView.bitmap
		        // are the same object, which lets the next step skip its recycle.
		        case "drawbox":
		        	RotatableShape rotatableShape = (RotatableShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		// Drawing needs a mutable bitmap, so an immutable input is copied to ARGB_8888
	        		// and then recycled; callers must not use the input bitmap after a draw step.
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		// The 0 is passed through unchanged, as in most shape cases below; arrow,
	        		// sketch, spray, point, erase and fill calls take the bitmap alone.
	        		rotatableShape.draw(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "drawcircle":
		        	EllipseShape ellipseShape = (EllipseShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		ellipseShape.drawToBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "drawline":
		        	EditableLine editableLine = (EditableLine) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		editableLine.drawOnBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "arrow":
		        	ArrowShape arrowShape = (ArrowShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		arrowShape.drawOnBitmap(canvasView.bitmap);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "triangle":
		        	TriangleShape triangleShape = (TriangleShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		triangleShape.draw(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "rhombus":
		        	QuadShape rhombus = (QuadShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		rhombus.drawOn(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "capsule":
		        	CapsuleShape capsuleShape = (CapsuleShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		capsuleShape.drawOnBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "regularpolygon":
		        	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		regularPolygonShape.drawOn(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "star":
		        	StarShape starShape = (StarShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		starShape.drawToBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "cloud":
		        	CloudShape cloudShape = (CloudShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		cloudShape.drawToBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "flowarrow":
		        	FlowArrowShape flowArrowShape = (FlowArrowShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		flowArrowShape.draw(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "drawsketch":
		        	PathStroke pathStroke = (PathStroke) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		pathStroke.draw(canvasView.bitmap);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "drawpolygon":
		        	CurvePath curvePath = (CurvePath) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		curvePath.drawOnBitmap(canvasView.bitmap, 0);
		        	resultBitmap = canvasView.bitmap;
		            break;
		        case "text":
		        	Annotation annotation = (Annotation) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		// Text and inserted images are drawn through canvasView rather than onto a
	        		// bitmap argument, so canvasView.bitmap is pointed at the mutable target first
	        		// and read back as the result afterwards.
	        		canvasView.drawTextShape(annotation);
		        	resultBitmap = canvasView.bitmap;
		        	break;
		        case "insertimage":
		        	TransformShape imageShape = (TransformShape) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		// The inserted image is loaded and scaled before drawing and released with
	        		// recycleBitmaps straight after, so every replay of this step loads it again.
	        		imageShape.loadBitmap();
			    	imageShape.scaleBitmap();
			    	canvasView.drawImageShape(imageShape);
			    	imageShape.recycleBitmaps();
		        	resultBitmap = canvasView.bitmap;
		        	break;
		        case "spray":
		        	SprayObject spray = (SprayObject) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		spray.drawTo(canvasView.bitmap);
		        	resultBitmap = canvasView.bitmap;
		        	break;
		        case "point":
		        	SelectionRect selectionRect = (SelectionRect) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		selectionRect.drawPoint(canvasView.bitmap);
		        	resultBitmap = canvasView.bitmap;
		        	break;
		        // Erase and fill are replayed like shapes, by drawing their stored data onto the
		        // mutable bitmap, but no other method in this class has a case for them.
		        case "erase":
		        	PointMarker pointMarker = (PointMarker) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		pointMarker.drawPoints(canvasView.bitmap);
	        		resultBitmap = canvasView.bitmap;
	        		break;
		        case "fill":
		        	LineSet regionFill = (LineSet) content;
		        	
		        	if (canvasView.bitmap != inputBitmap) {
            			if (canvasView.bitmap != null) {
            				canvasView.bitmap.recycle();
            			}
            		}
	        		
	        		if (!inputBitmap.isMutable()) {
	        			canvasView.bitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
	        			inputBitmap.recycle();
	        			resultBitmap = canvasView.bitmap;
	        		} else {
	        			canvasView.bitmap = inputBitmap;
	        		}
	        		
	        		regionFill.drawLines(canvasView.bitmap);
	        		resultBitmap = canvasView.bitmap;
	        		break;
		    }
        } catch (Exception e) {
        	// A failure inside a case is reported, and the method returns whatever result was
        	// assigned before it; by then canvasView.bitmap may already be null or replaced.
        	e.printStackTrace();
        	errorReporter.reportAsync(activity, e, errorTag);
        }
		
		// An unknown type matches no case and returns the input unchanged, leaving
		// canvasView.bitmap as it was.
		return resultBitmap;
	}
	
	/**
	 * Dispatches on the type of the step at index and calls a matching transform on the content of
	 * each earlier draw step from index 3 to index - 1. Rotate and flip pass the pre-step size,
	 * resize passes drawScale, and crop passes the crop's first two bounds values and its ratio.
	 * Any other target type changes nothing.
	 */
	public void adjustPriorSteps(int index, ArrayList<LayerItem> editHistory, int width, int height,
			float drawScale) {
		// Rotates, flips, scales or shifts the draw objects of all prior steps so that they
		// match the image after the step at index has been applied.
		//
		// Parameters:
		// - index: index of the selected edit step in editHistory
		// - editHistory: master list of user actions (draw, crop, etc.)
		// - width / height: dimensions before selected operation was applied
		// - drawScale: width of the overlay bitmap divided by the width of the edited bitmap
		
		try {
			String type;
			int i;
			
			// The same array object is handed to every shape in the loops below.
			int[] dimensions = new int[]{width, height};
			LayerItem targetEntry = editHistory.get(index);
			
			if (targetEntry.layerName.equals("rotate")) {
	        	// Only draw types have cases, so earlier effect entries such as resize or crop
	        	// fall through the switch untouched; erase and fill entries are skipped as well.
	        	for (i = 3; i < index; i++) {
	        		LayerItem strokeOp = editHistory.get(i);
		        	type = strokeOp.layerName;
		        	
		            switch (type) {
		                case "drawbox":
		                	RotatableShape rotatableShape = (RotatableShape) strokeOp.content;
		                    rotatableShape.rotateBounds(dimensions);
		                    break;
		                case "drawcircle":
		                	EllipseShape ellipseShape = (EllipseShape) strokeOp.content;
		                	ellipseShape.rotatePoints(dimensions);
		                    break;
		                case "drawline":
		                	EditableLine editableLine = (EditableLine) strokeOp.content;
		                	editableLine.rotateCoords(dimensions);
		                    break;
		                case "arrow":
		                	ArrowShape arrowShape = (ArrowShape) strokeOp.content;
		                    arrowShape.rotateBounds(dimensions);
		                    break;
		                case "triangle":
		                	TriangleShape triangleShape = (TriangleShape) strokeOp.content;
		                    triangleShape.rotateBounds(dimensions);
		                    break;
		                case "rhombus":
		                	QuadShape rhombus = (QuadShape) strokeOp.content;
		                    rhombus.rotateBounds90(dimensions);
		                    break;
		                case "capsule":
		                	CapsuleShape capsuleShape = (CapsuleShape) strokeOp.content;
		                    capsuleShape.rotateBounds(dimensions);
		                    break;
		                case "regularpolygon":
		                	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) strokeOp.content;
		                    regularPolygonShape.rotateBounds(dimensions);
		                    break;
		                case "star":
		                	StarShape starShape = (StarShape) strokeOp.content;
		                    starShape.rotateBounds(dimensions);
		                    break;
		                case "cloud":
		                	CloudShape cloudShape = (CloudShape) strokeOp.content;
		                    cloudShape.rotateBounds(dimensions);
		                    break;
		                case "flowarrow":
		                	FlowArrowShape flowArrowShape = (FlowArrowShape) strokeOp.content;
		                    flowArrowShape.rotateBounds(dimensions);
		                    break;
		                case "drawpolygon":
		                	CurvePath curvePath = (CurvePath) strokeOp.content;
		                	curvePath.rotateQuarter(dimensions);
		                    break;
		                case "point":
		                	SelectionRect selectionRect = (SelectionRect) strokeOp.content;
		                	selectionRect.rotateRect(dimensions);
		                    break;
		                case "text":
		                	Annotation annotation = (Annotation) strokeOp.content;
		                	annotation.rotateCoords(dimensions);
		                    break;
		                case "insertimage":
		            	    TransformShape imageShape = (TransformShape) strokeOp.content;
		            		imageShape.rotate90(dimensions);
		            		break;
		                case "spray":
		                	SprayObject spray = (SprayObject) strokeOp.content;
		                	spray.rotate(dimensions);
		                	break;
		                case "drawsketch":
		                	PathStroke pathStroke = (PathStroke) strokeOp.content;
		            		pathStroke.rotate(dimensions);
		            		break;
		            }
	        	}
			} else if (targetEntry.layerName.equals("fliph") || targetEntry.layerName.equals("flipv")) {
				// 1 for a horizontal flip, 2 for a vertical one
				int axis = 2;
				if (targetEntry.layerName.equals("fliph")) {
					axis = 1;
				}
	        	for (i = 3; i < index; i++) {
	        		LayerItem strokeOp = editHistory.get(i);
		        	type = strokeOp.layerName;
		        	
		            switch (type) {
		                case "drawbox":
		                	RotatableShape rotatableShape = (RotatableShape) strokeOp.content;
		                    rotatableShape.flipAxis(axis, dimensions);
		                    break;
		                case "drawcircle":
		                	EllipseShape ellipseShape = (EllipseShape) strokeOp.content;
		                	ellipseShape.mirror(axis, dimensions);
		                    break;
		                case "drawline":
		                	EditableLine editableLine = (EditableLine) strokeOp.content;
		                	editableLine.mirrorCoords(axis, dimensions);
		                    break;
		                case "arrow":
		                	ArrowShape arrowShape = (ArrowShape) strokeOp.content;
		                    arrowShape.shiftBounds(axis, dimensions);
		                    break;
		                case "triangle":
		                	TriangleShape triangleShape = (TriangleShape) strokeOp.content;
		                    triangleShape.mirrorBounds(axis, dimensions);
		                    break;
		                case "rhombus":
		                	QuadShape rhombus = (QuadShape) strokeOp.content;
		                    rhombus.mirrorBounds(axis, dimensions);
		                    break;
		                case "capsule":
		                	CapsuleShape capsuleShape = (CapsuleShape) strokeOp.content;
		                    capsuleShape.mirrorBounds(axis, dimensions);
		                    break;
		                case "regularpolygon":
		                	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) strokeOp.content;
		                    regularPolygonShape.mirrorBounds(axis, dimensions);
		                    break;
		                case "star":
		                	StarShape starShape = (StarShape) strokeOp.content;
		                    starShape.mirrorBounds(axis, dimensions);
		                    break;
		                case "cloud":
		                	CloudShape cloudShape = (CloudShape) strokeOp.content;
		                    cloudShape.mirror(axis, dimensions);
		                    break;
		                case "flowarrow":
		                	FlowArrowShape flowArrowShape = (FlowArrowShape) strokeOp.content;
		                    flowArrowShape.mirrorBounds(axis, dimensions);
		                    break;
		                case "drawpolygon":
		                	CurvePath curvePath = (CurvePath) strokeOp.content;
		                	curvePath.mirrorBounds(axis, dimensions);
		                    break;
		                case "point":
		                	SelectionRect selectionRect = (SelectionRect) strokeOp.content;
		                	selectionRect.flipRect(axis, dimensions);
		                    break;
		                case "text":
		                	Annotation annotation = (Annotation) strokeOp.content;
		                	annotation.flip(axis, dimensions);
		                    break;
		                case "insertimage":
		            	    TransformShape imageShape = (TransformShape) strokeOp.content;
		            		imageShape.flip(axis, dimensions);
		            		break;
		                case "spray":
		                	SprayObject spray = (SprayObject) strokeOp.content;
		                	spray.mirror(axis, dimensions);
		                	break;
		                case "drawsketch":
		                	PathStroke pathStroke = (PathStroke) strokeOp.content;
		            		pathStroke.mirror(axis, dimensions);
		            		break;
		            }
	        	}
			} else if (targetEntry.layerName.equals("resize")) {
				for (i = 3; i < index; i++) {
					LayerItem strokeOp = editHistory.get(i);
					type = strokeOp.layerName;
					
					switch (type) {
			            case "drawbox":
			            	RotatableShape rotatableShape = (RotatableShape) strokeOp.content;
			                rotatableShape.scaleBounds(drawScale);
			                break;
			            case "drawcircle":
			            	EllipseShape ellipseShape = (EllipseShape) strokeOp.content;
			            	ellipseShape.scalePoints(drawScale);
			                break;
			            case "drawline":
			            	EditableLine editableLine = (EditableLine) strokeOp.content;
			            	editableLine.scale(drawScale);
			                break;
			            case "arrow":
			            	ArrowShape arrowShape = (ArrowShape) strokeOp.content;
			            	arrowShape.scaleBounds(drawScale);
			                break;
			            case "triangle":
			            	TriangleShape triangleShape = (TriangleShape) strokeOp.content;
			                triangleShape.scaleSavedBounds(drawScale);
			                break;
			            case "rhombus":
			            	QuadShape rhombus = (QuadShape) strokeOp.content;
			                rhombus.scaleBounds(drawScale);
			                break;
			            case "capsule":
			            	CapsuleShape capsuleShape = (CapsuleShape) strokeOp.content;
			                capsuleShape.scaleBounds(drawScale);
			                break;
			            case "regularpolygon":
			            	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) strokeOp.content;
			                regularPolygonShape.scaleBounds(drawScale);
			                break;
			            case "star":
			            	StarShape starShape = (StarShape) strokeOp.content;
			                starShape.scaleBounds(drawScale);
			                break;
			            case "cloud":
			            	CloudShape cloudShape = (CloudShape) strokeOp.content;
			                cloudShape.scaleBounds(drawScale);
			                break;
			            case "flowarrow":
			            	FlowArrowShape flowArrowShape = (FlowArrowShape) strokeOp.content;
			                flowArrowShape.scaleBounds(drawScale);
			                break;
			            case "drawpolygon":
			            	CurvePath curvePath = (CurvePath) strokeOp.content;
			            	curvePath.scale(drawScale);
			                break;
			            case "point":
			            	SelectionRect selectionRect = (SelectionRect) strokeOp.content;
			            	selectionRect.scaleRect(drawScale);
			                break;
			            case "text":
			            	Annotation annotation = (Annotation) strokeOp.content;
			            	annotation.scaleOriginal(drawScale);
			                break;
			            case "insertimage":
			        	    TransformShape imageShape = (TransformShape) strokeOp.content;
			        	    imageShape.scaleSavedPoints(drawScale);
		                	break;
			            case "spray":
		                	SprayObject spray = (SprayObject) strokeOp.content;
		                	spray.scaleBounds(drawScale);
		                	break;
			            case "drawsketch":
		                	PathStroke pathStroke = (PathStroke) strokeOp.content;
		                	pathStroke.applyScale(drawScale);
		            		break;
			        }
				}
	        } else if (targetEntry.layerName.equals("crop")) {
				CropEffect cropObject = (CropEffect) targetEntry.content;

				// Only the first two entries of cropBounds are passed, in a fresh array, so a
				// shape method cannot alter the CropEffect's own cropBounds through this argument.
				int[] cropBounds = new int[]{cropObject.cropBounds[0], cropObject.cropBounds[1]};
				int cropRatio = cropObject.cropRatio;
				
				for (i = 3; i < index; i++) {
					type = editHistory.get(i).layerName;
					
					switch (type) {
			            case "drawbox":
			            	RotatableShape rotatableShape = (RotatableShape) editHistory.get(i).content;
			                rotatableShape.translateBounds(cropBounds, cropRatio);
			                break;
			            case "drawcircle":
			            	EllipseShape ellipseShape = (EllipseShape) editHistory.get(i).content;
			            	ellipseShape.transformPoints(cropBounds, cropRatio);
			                break;
			            case "drawline":
			            	EditableLine editableLine = (EditableLine) editHistory.get(i).content;
			            	editableLine.transformCoords(cropBounds, cropRatio);
			                break;
			            case "arrow":
			            	ArrowShape arrowShape = (ArrowShape) editHistory.get(i).content;
			            	arrowShape.moveBounds(cropBounds, cropRatio);
			                break;
			            case "triangle":
			            	TriangleShape triangleShape = (TriangleShape) editHistory.get(i).content;
			                triangleShape.resizeBounds(cropBounds, cropRatio);
			                break;
			            case "rhombus":
			            	QuadShape rhombus = (QuadShape) editHistory.get(i).content;
			                rhombus.shiftBounds(cropBounds, cropRatio);
			                break;
			            case "capsule":
			            	CapsuleShape capsuleShape = (CapsuleShape) editHistory.get(i).content;
			                capsuleShape.translateBounds(cropBounds, cropRatio);
			                break;
			            case "regularpolygon":
			            	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) editHistory.get(i).content;
			                regularPolygonShape.translateBounds(cropBounds, cropRatio);
			                break;
			            case "star":
			            	StarShape starShape = (StarShape) editHistory.get(i).content;
			                starShape.moveBounds(cropBounds, cropRatio);
			                break;
			            case "cloud":
			            	CloudShape cloudShape = (CloudShape) editHistory.get(i).content;
			                cloudShape.translateBounds(cropBounds, cropRatio);
			                break;
			            case "flowarrow":
			            	FlowArrowShape flowArrowShape = (FlowArrowShape) editHistory.get(i).content;
			                flowArrowShape.translateBounds(cropBounds, cropRatio);
			                break;
			            case "drawpolygon":
			            	CurvePath curvePath = (CurvePath) editHistory.get(i).content;
			            	curvePath.transform(cropBounds, cropRatio);
			                break;
			            case "point":
			            	SelectionRect selectionRect = (SelectionRect) editHistory.get(i).content;
			            	selectionRect.moveRect(cropBounds, cropRatio);
			                break;
			            case "text":
			            	Annotation annotation = (Annotation) editHistory.get(i).content;
			            	annotation.translate(cropBounds, cropRatio);
			                break;
			            case "insertimage":
			        	    TransformShape imageShape = (TransformShape) editHistory.get(i).content;
			        	    imageShape.translate(cropBounds, cropRatio);
			            	break;
			            case "spray":
		                	SprayObject spray = (SprayObject) editHistory.get(i).content;
		                	spray.transform(cropBounds, cropRatio);
		                	break;
			            case "drawsketch":
		                	PathStroke pathStroke = (PathStroke) editHistory.get(i).content;
		                	pathStroke.moveBy(cropBounds, cropRatio);
		            		break;
			        }
				}
	        }
		} catch (Exception e) {
	    	// Exceptions are printed but not reported; a failure partway through leaves the shapes
	    	// before it adjusted and the ones after it unchanged.
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Called from applyEdits on steps 3 to i - 1 just before a resize or ratio-1 crop at i that
	 * opens a bracket; finishStep later runs the matching call on the same steps.
	 */
	public void cleanUpStep(LayerItem editStep) {
		// Prepares a prior draw step before a resize or crop step is replayed.
		
		try {
			// Entries that are not draw types, including earlier resize and crop steps and erase
			// or fill steps, match no case and are skipped.
			switch (editStep.layerName) {
		        case "drawbox":
		        	RotatableShape rotatableShape = (RotatableShape) editStep.content;
		            rotatableShape.saveBounds();
		            break;
		        case "drawcircle":
		        	EllipseShape ellipseShape = (EllipseShape) editStep.content;
	        		ellipseShape.savePoints();
		            break;
		        case "drawline":
		        	EditableLine editableLine = (EditableLine) editStep.content;
		            editableLine.saveOriginal();
		            break;
		        case "arrow":
		        	ArrowShape arrowShape = (ArrowShape) editStep.content;
	        		arrowShape.backupBounds();
		            break;
		        case "triangle":
		        	TriangleShape triangleShape = (TriangleShape) editStep.content;
	        		triangleShape.saveBounds();
		            break;
		        case "rhombus":
		        	QuadShape rhombus = (QuadShape) editStep.content;
	        		rhombus.saveBounds();
		            break;
		        case "capsule":
		        	CapsuleShape capsuleShape = (CapsuleShape) editStep.content;
	        		capsuleShape.saveBounds();
		            break;
		        case "regularpolygon":
		        	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) editStep.content;
	        		regularPolygonShape.saveBounds();
		            break;
		        case "star":
		        	StarShape starShape = (StarShape) editStep.content;
	        		starShape.saveBounds();
		            break;
		        case "cloud":
		        	CloudShape cloudShape = (CloudShape) editStep.content;
	        		cloudShape.saveBounds();
		            break;
		        case "flowarrow":
		        	FlowArrowShape flowArrowShape = (FlowArrowShape) editStep.content;
	        		flowArrowShape.saveBounds();
		            break;
		        case "drawpolygon":
		        	CurvePath curvePath = (CurvePath) editStep.content;
	        		curvePath.saveState();
		            break;
		        case "point":
		        	SelectionRect selectionRect = (SelectionRect) editStep.content;
	        		selectionRect.saveBaseRect();
		            break;
		        case "text":
		        	Annotation annotation = (Annotation) editStep.content;
	        		annotation.saveOriginal();
		            break;
		        case "insertimage":
		    	    TransformShape imageShape = (TransformShape) editStep.content;
		    	    imageShape.savePoints();
		            break;
        		case "spray":
                	SprayObject spray = (SprayObject) editStep.content;
                	spray.saveState();
                	break;
        		case "drawsketch":
                	PathStroke pathStroke = (PathStroke) editStep.content;
        			pathStroke.saveSnapshot();
        			break;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by applyEdits on step i immediately before applyEdit, for every step in the range;
	 * effect steps simply match no case.
	 */
	public void resetStep(LayerItem editStep) {
		// Resets the stored values of an edit step before it is applied again.
		
		try {
			String type = editStep.layerName;
        	
            // Most shape types receive 0; arrow, text, spray, point, image and sketch steps use
            // calls without an argument.
            switch (type) {
                case "drawbox":
                	RotatableShape rotatableShape = (RotatableShape) editStep.content;
                    rotatableShape.updateBounds(0);
                    break;
                case "drawcircle":
                	EllipseShape ellipseShape = (EllipseShape) editStep.content;
                	ellipseShape.updatePoints(0);
                    break;
                case "drawline":
                	EditableLine editableLine = (EditableLine) editStep.content;
                	editableLine.updateCoords(0);
                    break;
                case "arrow":
                	ArrowShape arrowShape = (ArrowShape) editStep.content;
                    arrowShape.updateBounds();
                    break;
                case "triangle":
                	TriangleShape triangleShape = (TriangleShape) editStep.content;
                    triangleShape.updateBounds(0);
                    break;
                case "rhombus":
                	QuadShape rhombus = (QuadShape) editStep.content;
                    rhombus.updateBounds(0);
                    break;
                case "capsule":
                	CapsuleShape capsuleShape = (CapsuleShape) editStep.content;
                    capsuleShape.updateBounds(0);
                    break;
                case "regularpolygon":
                	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) editStep.content;
                    regularPolygonShape.updateBounds(0);
                    break;
                case "star":
                	StarShape starShape = (StarShape) editStep.content;
                    starShape.updateBounds(0);
                    break;
                case "cloud":
                	CloudShape cloudShape = (CloudShape) editStep.content;
                    cloudShape.updateBounds(0);
                    break;
                case "flowarrow":
                	FlowArrowShape flowArrowShape = (FlowArrowShape) editStep.content;
                    flowArrowShape.updateBounds(0);
                    break;
                case "drawpolygon":
                	CurvePath curvePath = (CurvePath) editStep.content;
                	curvePath.updateBounds(0);
                    break;
                case "point":
                	SelectionRect selectionRect = (SelectionRect) editStep.content;
                	selectionRect.resetRect();
                    break;
                case "text":
                	Annotation annotation = (Annotation) editStep.content;
                	annotation.updateCoords();
                    break;
                case "insertimage":
            	    TransformShape imageShape = (TransformShape) editStep.content;
            	    imageShape.resetPoints();
            		break;
            	case "spray":
                	SprayObject spray = (SprayObject) editStep.content;
                	spray.updateBounds();
                	break;
                case "drawsketch":
                	PathStroke pathStroke = (PathStroke) editStep.content;
                	pathStroke.computeBounds();
            		break;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the bracket opened by cleanUpStep: applyEdits calls it on steps 3 to i - 1 after the
	 * resize or ratio-1 crop at i, either at the end of the range or when that step has keepAspect
	 * or changed set.
	 */
	public void finishStep(LayerItem editStep) {
		// Called on each prior draw step after a resize or crop step has been replayed.
		
		try {
			// The cases here pair with the cases of the same type in cleanUpStep; both switches
			// cover the same 17 draw types.
			switch (editStep.layerName) {
	            case "drawbox":
	            	RotatableShape rotatableShape = (RotatableShape) editStep.content;
	                rotatableShape.clearSavedBounds();
	                break;
	            case "drawcircle":
	            	EllipseShape ellipseShape = (EllipseShape) editStep.content;
	            	ellipseShape.clearSavedPoints();
	                break;
	            case "drawline":
	            	EditableLine editableLine = (EditableLine) editStep.content;
	            	editableLine.clearOriginal();
	                break;
	            case "arrow":
	            	ArrowShape arrowShape = (ArrowShape) editStep.content;
	                arrowShape.clearBackup();
	                break;
	            case "triangle":
	            	TriangleShape triangleShape = (TriangleShape) editStep.content;
	                triangleShape.clearSavedBounds();
	                break;
	            case "rhombus":
	            	QuadShape rhombus = (QuadShape) editStep.content;
	                rhombus.resetSavedBounds();
	                break;
	            case "capsule":
	            	CapsuleShape capsuleShape = (CapsuleShape) editStep.content;
	                capsuleShape.clearSavedBounds();
	                break;
	            case "regularpolygon":
	            	RegularPolygonShape regularPolygonShape = (RegularPolygonShape) editStep.content;
	                regularPolygonShape.clearSavedBounds();
	                break;
	            case "star":
	            	StarShape starShape = (StarShape) editStep.content;
	                starShape.clearSavedBounds();
	                break;
	            case "cloud":
	            	CloudShape cloudShape = (CloudShape) editStep.content;
	                cloudShape.clearSavedBounds();
	                break;
	            case "flowarrow":
	            	FlowArrowShape flowArrowShape = (FlowArrowShape) editStep.content;
	                flowArrowShape.clearSavedBounds();
	                break;
	            case "drawpolygon":
	            	CurvePath curvePath = (CurvePath) editStep.content;
	            	curvePath.clearSnapshot();
	                break;
	            case "point":
	            	SelectionRect selectionRect = (SelectionRect) editStep.content;
	            	selectionRect.clearBaseRect();
	                break;
	            case "text":
	            	Annotation annotation = (Annotation) editStep.content;
	            	annotation.clearOriginal();
	                break;
	            case "insertimage":
	        	    TransformShape imageShape = (TransformShape) editStep.content;
	        	    imageShape.clearSavedPoints();
	        		break;
	        	case "spray":
	            	SprayObject spray = (SprayObject) editStep.content;
	            	spray.clearState();
	            	break;
	            case "drawsketch":
	            	PathStroke pathStroke = (PathStroke) editStep.content;
	            	pathStroke.clearSnapshot();
	        		break;
	        }
		} catch (Exception e) {
			// As in the other step helpers, a failure is printed only, and the step keeps whatever
			// state it had.
			e.printStackTrace();
		}
	}
}
