/*
 * Models an editable capsule, a rectangle with half-ellipse caps on its left and right ends, that
 * can be rotated, resized by corner or cap handles, drawn and hit-tested. Geometry lives in two
 * spaces: an editing space of centerX, centerY, width, capLength, height, rotation and six
 * handles, and a bitmap space held in bounds, savedBounds and boundHandles. Edits change the size
 * fields and then call updateHandles or move handles directly; updateBounds and then
 * updateBoundHandles carry the result into bitmap space, which drawWithColors, distanceTo and
 * containsBoundPoint read. Angles are counterclockwise radians in a y-up sense, so y offsets are
 * subtracted from screen coordinates. Each method catches any exception, prints it and falls back
 * to its default result.
 */
package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

public class CapsuleShape implements Serializable {
	/**
	 * Six handles in editing space. Indices 0 to 3 are the rectangle corners in the order
	 * top-left, top-right, bottom-right, bottom-left before rotation, 4 is the right cap tip and 5
	 * the left cap tip. dragHandle and hitTest depend on this order.
	 */
	public ControlPoint[]				handles;
	/**
	 * The same six handles mapped into bitmap space by updateBoundHandles. The constructor only
	 * allocates the array, so readers such as drawWithColors need updateBoundHandles to have run
	 * first.
	 */
	public ControlPoint[]				boundHandles;
	/**
	 * Bitmap-space box as left, top, right, bottom, then a quarter-turn flag at index 4 that
	 * rotateBounds toggles between 0 and 1, then the stroke width at index 5. After mirrorBounds
	 * or rotateBounds, left may exceed right or top may exceed bottom, and later code reads that
	 * negative span as a flip.
	 */
	public float[]						bounds;
	/**
	 * Snapshot taken by saveBounds. scaleBounds and the bitmap branch of translateBounds rebuild
	 * bounds from it, so it is null until saveBounds is called and again after clearSavedBounds.
	 */
	public float[]						savedBounds;
	public float						centerX, centerY;
	/**
	 * width is the straight middle section, capLength the half-axis of each cap along the shape,
	 * and height the full height, so the total length along the axis is width plus twice
	 * capLength.
	 */
	public float						width, capLength, height;
	/**
	 * Counterclockwise radians; setRotation keeps it between minus pi and pi.
	 */
	public double						rotation;
	public int							strokeColor, fillColor;
	public float						strokeWidth;
	public int							dashStyle;
	/**
	 * drawMode 1 fills only, 2 strokes only and 3 does both; draw, the hit tests and updateRadius
	 * all branch on these values.
	 */
	public int							labelEnabled, drawMode;
	public Annotation					label;
	/**
	 * Inset computed by updateRadius; draw subtracts twice this from the width it gives the label.
	 */
	public float						radius;
	/**
	 * When set, dragHandle treats a drag as drawing out a new capsule from startX, startY instead
	 * of moving one handle. The constructor sets it for a zero width.
	 */
	public boolean						isLine;
	/**
	 * Fixed anchor for the line-mode drag, first set to the starting center.
	 */
	public float						startX, startY;
	public ArrayList<Integer>			pointIndices;
	public int							version;

	
	/**
	 * Builds an unrotated capsule. For center (50,50), width 40, capLength 10 and height 20, the
	 * corners land at (30,40), (70,40), (70,60) and (30,60), and the cap tips at (80,50) and
	 * (20,50). bounds and boundHandles stay unset until updateBounds and updateBoundHandles run.
	 */
	public CapsuleShape(float centerX, float centerY, float width, float capLength, 
			float height, int labelEnabled) {
		try {
			this.centerX = centerX;
			this.centerY = centerY;
			this.width = width;
			this.capLength = capLength;
			this.height = height;
			this.rotation = 0;
			this.labelEnabled = labelEnabled;
			handles = new ControlPoint[6];
			handles[0] = new ControlPoint(this.centerX - width/2, this.centerY - height/2, 
					5, null);
			handles[1] = new ControlPoint(this.centerX + width/2, this.centerY - height/2, 
					5, null);
			handles[2] = new ControlPoint(this.centerX + width/2, this.centerY + height/2, 
					5, null);
			handles[3] = new ControlPoint(this.centerX - width/2, this.centerY + height/2, 
					5, null);
			handles[4] = new ControlPoint(this.centerX + width/2 + capLength, this.centerY, 
					5, null);
			handles[5] = new ControlPoint(this.centerX - width/2 - capLength, this.centerY,
					5, null);
			// A zero width marks a capsule that is still being drawn out, which sends dragHandle
			// into its line branch.
			isLine = width == 0;
			startX = centerX;
			startY = centerY;
			boundHandles = new ControlPoint[6];
			updateRadius();
			pointIndices = new ArrayList<Integer>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the index of the closest point in the given list, or -1 for an empty list. Only a
	 * strictly shorter distance replaces the current best, so on a tie the earlier index wins.
	 */
	public int nearestHandleIndex(ArrayList<ControlPoint> handles, float x, float y) {
		int index = -1;
		try {
			if (handles.size() > 0) {
				double shortestDistance = handles.get(0).distanceTo(x, y);
				index = 0;
				for (int i=1; i < handles.size(); i++) {
					double distance = handles.get(i).distanceTo(x, y);
					if (distance < shortestDistance) {
						shortestDistance = distance;
						index = i;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return index;
	}
	
	
	/**
	 * Returns a new list holding the same handle objects, so moving an element moves this
	 * capsule's handle.
	 */
	public ArrayList<ControlPoint> getHandleList(Context context) {
		ArrayList<ControlPoint> handlesList = new ArrayList<ControlPoint>();
		
		try {
			for (int i=0; i < handles.length; i++) {
				handlesList.add(handles[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return handlesList;
	}
	
	
	/**
	 * Samples an ellipse arc with semi-axes a and b, rotated by angle and centered at center. It
	 * walks from start to end through mid in fixed steps and then appends the exact end point.
	 * Angles are y-up, so each sample's y is subtracted from center.y.
	 */
	public ArrayList<ControlPoint> sampleArc(PointF center, double angle, double start, 
			double mid, double end, float a, float b) {
		ArrayList<ControlPoint> pathPoints = new ArrayList<ControlPoint>();
		
		try {			
			// Negative angles are moved into 0 to 2pi so that the comparisons below work on a
			// single range.
			if (start < 0) start += 2*Math.PI;
			if (end < 0) end += 2*Math.PI;
			if (mid < 0) mid += 2*Math.PI;
			
			// when the middle angle does not lie between start and end, go the other way around
			if ((int)Math.signum((mid - start) * (end - mid)) < 0) {
				// Example with the arguments hitTest uses: start pi/2, mid 0 and end -pi/2 become
				// pi/2, 0 and 3pi/2. Mid is not between them and start is below end, so end drops
				// back to -pi/2 and the walk runs downward through 0.
				if (start < end) {
					if (mid > end) {
						mid -= 2*Math.PI;
					}
					end -= 2*Math.PI;
				} else if (start > end) {
					if (mid < end) {
						mid += 2*Math.PI;
					}
					end += 2*Math.PI;
				}
			}

			// The step is pi/20, which is 9 degrees. A half turn from pi/2 to -pi/2 therefore
			// yields about 21 samples before the end point is added.
			double theta = Math.PI/20.0;
			// The step takes the sign of end minus start. The loop continues while i stays between
			// start and end inclusive, which is when the product of the two offsets is not
			// negative.
			for (double i=start; (int)Math.signum((i - start) * (end - i)) >= 0; i += ((int)Math.signum(end - start) * theta)) {
				// sample ellipse centered at origin
				double x1 = (float) (a * Math.cos(i));
				double y1 = (float) (b * Math.sin(i));

				// rotate ellipse by the given angle
				double x2 = x1 * Math.cos(angle) - y1 * Math.sin(angle);
				double y2 = x1 * Math.sin(angle) + y1 * Math.cos(angle);

				// move ellipse so that it is centered at given point
				float alpha = (float) Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
				double beta = Math.atan2(y2, x2);
				double x = alpha * Math.cos(beta);
				double y = alpha * Math.sin(beta);

				// return sample point
				pathPoints.add(new ControlPoint(center.x + (float) x, center.y - (float) y, 5, null));
			} 

			// add end point
			double x1 = (float) (a * Math.cos(end));
			double y1 = (float) (b * Math.sin(end));
			double x2 = x1 * Math.cos(angle) - y1 * Math.sin(angle);
			double y2 = x1 * Math.sin(angle) + y1 * Math.cos(angle);
			float alpha = (float) Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
			double beta = Math.atan2(y2, x2);
			double x = alpha * Math.cos(beta);
			double y = alpha * Math.sin(beta);
			pathPoints.add(new ControlPoint(center.x + (float) x, center.y - (float) y, 5, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pathPoints;
	}
	
	
	/**
	 * Chooses the label inset from the usable length: the total length, minus the stroke width
	 * unless the capsule is fill-only. A length of 16 or more gives 4, a length from 4 up to 16
	 * gives a quarter of it rounded down, and anything shorter gives 0. For width 10, capLength 2
	 * and stroke 2, the length is 12 and the radius is 3.
	 */
	public void updateRadius() {
		try {
			float strokeSub = drawMode == 1 ? 0 : strokeWidth;
			float area = Math.max(((width + 2*capLength) - strokeSub), 0);
			if (area >= 16) {
				radius = 4;
			} else if (area >= 4 && area < 16) {
				radius = (float) Math.floor(area*.25);
			} else if (area < 4) {
				radius = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Wraps by one turn at most, so only inputs between -3pi and 3pi end up in range; 4 radians
	 * becomes about -2.28. The label receives the same rotation.
	 */
	public void setRotation(double rotation) {
		try {
			this.rotation = rotation;
			if (this.rotation > Math.PI) {
				this.rotation -= 2*Math.PI;
			} else if (this.rotation < -Math.PI) {
				this.rotation += 2*Math.PI;
			}
			if (label != null) label.setRotation(this.rotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebuilds the box and stroke width as the saved snapshot times ratio, leaving the
	 * quarter-turn flag at index 4 unchanged. Without a prior saveBounds, the array access fails
	 * and only a stack trace results.
	 */
	public void scaleBounds(float ratio) {
		try {
			bounds[0] = savedBounds[0]*ratio;
			bounds[1] = savedBounds[1]*ratio;
			bounds[2] = savedBounds[2]*ratio;
			bounds[3] = savedBounds[3]*ratio;
			bounds[5] = savedBounds[5]*ratio;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Center coordinates scale per axis, while every size uses the single sizeRatio, which keeps
	 * the shape's proportions. The three updates run in this order because bounds are measured
	 * from the handles and bound handles are mapped from bounds. updateBounds(1) also refreshes
	 * the label coordinates.
	 */
	public void scale(float ratioX, float ratioY, float sizeRatio) {
		try {
			centerX *= ratioX;
			centerY *= ratioY;
			width *= sizeRatio;
			capLength *= sizeRatio;
			height *= sizeRatio;
			strokeWidth *= sizeRatio;
			updateHandles();
			updateBounds(1);
			updateBoundHandles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets the whole geometry at once, then recomputes the handles and the radius. The label is
	 * recentered, and its bounds are collapsed to the center point before its handles are
	 * refreshed.
	 */
	public void setGeometry(float x, float y, float width, 
			float capLength, float height, double rotation) {
		try {
			centerX = x;
			centerY = y;
			this.width = width;
			this.capLength = capLength;
			this.height = height;
			this.rotation = rotation;
			updateHandles();
			updateRadius();
			if (label != null) {
				label.setCenter(x, y);
				label.bounds.set(x, y, x, y);
				label.updateHandlePositions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Recomputes bounds as the axis-aligned box around all six handles, so rotation or long caps
	 * widen it. The quarter-turn flag resets to 0, and index 5 takes the current stroke width.
	 */
	public void updateBounds(int bitmapMode) {
		try {
			bounds = new float[6];
			bounds[0] = handles[0].centerX;
			bounds[1] = handles[0].centerY;
			bounds[2] = handles[0].centerX;
			bounds[3] = handles[0].centerY;
			for (int i=1; i < handles.length; i++) {
				if (handles[i].centerX < bounds[0]) {
					bounds[0] = handles[i].centerX;
				}
				if (handles[i].centerX > bounds[2]) {
					bounds[2] = handles[i].centerX;
				}
				if (handles[i].centerY < bounds[1]) {
					bounds[1] = handles[i].centerY;
				}
				if (handles[i].centerY > bounds[3]) {
					bounds[3] = handles[i].centerY;
				}
			}
			bounds[4] = 0;
			bounds[5] = strokeWidth;
			if (bitmapMode == 1 && label != null) label.updateCoords();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resizes the capsule from a touch at dragX, dragY. In line mode the drag defines a fresh box.
	 * Otherwise, index 0 to 3 moves a corner while the opposite corner stays fixed, and any other
	 * index changes the length of both caps at once.
	 */
	public void dragHandle(int index, float dragX, float dragY) {
		try {
			// Example: start (0,0) and a drag to (100,40) give a 100 by 40 box, center (50,20),
			// width 60, capLength 20 and height 40. The straight section takes 60 percent of the
			// box width and each cap 20 percent.
			if (isLine) {
				float left = Math.min(startX, dragX);
				float right = Math.max(startX, dragX);
				float top = Math.min(startY, dragY);
				float bottom = Math.max(startY, dragY);
				float newWidth = right - left;
				centerX = (left + right)/2;
				centerY = (top + bottom)/2;
				width = newWidth * 0.6f;
				capLength = (newWidth - this.width)/2;
				height = bottom - top;
				updateHandles();
				updateRadius();
				if (label != null) {
		            label.setCenter(centerX, centerY);
		            label.bounds.set(centerX, centerY, centerX, centerY);
		            label.updateHandlePositions();
				}
			} else {
				// baseIndex is the fixed opposite corner, widthIndex is its neighbor along the
				// straight edge, and heightIndex is its neighbor across the height. widthAngle and
				// heightAngle point from the base toward those neighbors and are then wrapped into
				// minus pi to pi.
				if (index >= 0 && index <= 3) {
					int baseIndex = (index+2)%4;
					int widthIndex = (baseIndex%2 == 0) ? baseIndex+1 : baseIndex-1;
					int heightIndex = (baseIndex%2 == 0) ? (baseIndex+3)%4 : (baseIndex+1)%4;
					double widthAngle = (baseIndex%2 == 0) ? ((baseIndex == 0) ? rotation : 
							((Math.PI + rotation))) : ((baseIndex == 1) ? (rotation + Math.PI) : rotation);
					double heightAngle = (baseIndex%2 == 0) ? ((baseIndex == 0) ? (rotation - Math.PI/2) : 
							((rotation + Math.PI/2))) : ((baseIndex == 1) ? (rotation - Math.PI/2) : (rotation + Math.PI/2));
					widthAngle = (widthAngle >= Math.PI) ? widthAngle - 2*Math.PI : ((widthAngle < -Math.PI) ? 
							widthAngle + 2*Math.PI : widthAngle);
					heightAngle = (heightAngle >= Math.PI) ? heightAngle - 2*Math.PI : ((heightAngle < -Math.PI) ? 
							heightAngle + 2*Math.PI : heightAngle);
					// beta is the angle from the fixed corner to the touch, with y flipped to
					// y-up. Projecting the distance onto the width direction gives the new width,
					// and the perpendicular part gives the new height. Example at rotation 0,
					// dragging handle 2 with handle 0 at (0,0) to (30,20): beta is about -0.59,
					// width 30 and height 20. Handle 1 goes to (30,0), handle 3 to (0,20) and the
					// center to (15,10).
					double beta = Math.atan2(-(dragY - handles[baseIndex].centerY), dragX - handles[baseIndex].centerX);
					double distance = Math.sqrt(Math.pow(dragX - handles[baseIndex].centerX, 2) + 
							Math.pow(dragY - handles[baseIndex].centerY, 2));
					// Absolute values keep both sizes positive, so dragging past the fixed corner
					// folds the shape back instead of flipping it. Width is held at 5 or more;
					// height has no lower limit.
					double alpha = Math.abs(beta - widthAngle);
					width = (float) Math.abs(distance*Math.cos(alpha));
					width = Math.max(5, width);
					height = (float)Math.abs(distance*Math.sin(alpha));
					handles[widthIndex].setPosition(handles[baseIndex].centerX + (float) (width*Math.cos(widthAngle)), 
							handles[baseIndex].centerY - (float)(width * Math.sin(widthAngle)), 5);
					handles[heightIndex].setPosition(handles[baseIndex].centerX + (float) (height*Math.cos(heightAngle)), 
							handles[baseIndex].centerY - (float)(height * Math.sin(heightAngle)), 5);
					// Handles widthIndex and heightIndex are diagonal to each other, so their
					// midpoint is the new center. The dragged corner is then placed as the base
					// corner reflected through that center.
					centerX = (handles[widthIndex].centerX + handles[heightIndex].centerX)/2;
					centerY = (handles[widthIndex].centerY + handles[heightIndex].centerY)/2;
					handles[index].setPosition(2*centerX - handles[baseIndex].centerX, 
							2*centerY - handles[baseIndex].centerY, 5);
				} else {
					// For a cap drag, the touch is projected onto the axis through the center, and
					// the part beyond half the width becomes capLength, never below 10. Because of
					// the absolute value, a touch on either side sets both caps.
					double beta = Math.atan2(-(dragY - centerY), dragX - centerX);
					double distance = Math.sqrt(Math.pow(dragX - centerX, 2) + Math.pow(dragY - centerY, 2));
					double alpha = Math.abs(beta - rotation);
					capLength = Math.max(10, (float) Math.abs(distance*Math.cos(alpha)) - width/2);
				}
				// Both cap tips are rebuilt for corner and cap drags alike, since the center,
				// width or capLength may have changed. Handle 5 points in the direction opposite
				// to handle 4.
				handles[4].setPosition(centerX + (float)(((width/2) + capLength)*Math.cos(rotation)), 
						centerY - (float)(((width/2) + capLength)*Math.sin(rotation)), 5);
				handles[5].setPosition(centerX + (float)(((width/2) + capLength)*Math.cos(rotation + Math.PI)), 
						centerY - (float)(((width/2) + capLength)*Math.sin(rotation + Math.PI)), 5);
				updateRadius();
				if (label != null) label.setCenter(centerX, centerY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * radius depends on strokeWidth and drawMode, so it is recomputed after they change.
	 */
	public void setStyle(int strokeColor, int fillColor, float strokeWidth, int dashStyle, int drawMode) {
		try {
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.strokeWidth = strokeWidth;
			this.dashStyle = dashStyle;
			this.drawMode = drawMode;
			updateRadius();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Axis 1 replaces each x with center[0] minus itself, and axis 2 does the same for y. This
	 * reverses the order within the pair, which later code reads as a flip. Example: with
	 * center[0] at 200, left 20 and right 80 become 180 and 120.
	 */
	public void mirrorBounds(int axis, int[] center) {
		try {
			if (axis == 1) {
				bounds[0] = center[0] - bounds[0];
				bounds[2] = center[0] - bounds[2];
			} else if (axis == 2) {
				bounds[1] = center[1] - bounds[1];
				bounds[3] = center[1] - bounds[3];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Wraps the bitmap in a Canvas, which Android permits only for a mutable bitmap, and draws
	 * with renderLabels passed on as bitmapMode.
	 */
	public void drawOnBitmap(Bitmap bitmap, int renderLabels) {
		try {
			Canvas myCanvas = new Canvas(bitmap);
			draw(myCanvas, renderLabels);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Draws in editing space. The canvas is rotated by the negated angle in degrees about the
	 * center, because Canvas.rotate turns clockwise on screen while rotation is counterclockwise.
	 */
	public void draw(Canvas canvas, int bitmapMode) {
		try {
			Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (drawMode == 1 || drawMode == 3) {
				fillPaint.setColor(fillColor);
				fillPaint.setStyle(Paint.Style.FILL);
			}
			if (drawMode == 2 || drawMode == 3) {
				strokePaint.setColor(strokeColor);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(strokeWidth);
				// Style 2 draws 20-unit dashes with 20-unit gaps. Style 3 uses dashes as long as
				// the stroke is wide, with a gap of 2 plus 13/9 for each extra unit of width, so
				// width 1 gives a gap of 2 and width 10 a gap of 15. Any other value draws solid.
				switch(dashStyle) {
				case 2:
					strokePaint.setPathEffect(new DashPathEffect(new float[] {20, 20}, 0));
					break;
				case 3:
					strokePaint.setPathEffect(new DashPathEffect(new float[] {
							strokeWidth, 2 + 13*(strokeWidth - 1)/9}, 0));
					break;
				case 1:
				default:
					break;
				}
			}
			
			canvas.save();
			canvas.rotate(-(float)Math.toDegrees(rotation), centerX, centerY);
			// The outline runs along the top edge, then down the right cap as a 180-degree arc
			// starting at 270 degrees inside an oval 2 capLength wide and height tall. It then
			// runs back along the bottom edge and up the left cap from 90 degrees. With
			// forceMoveTo false, each arc joins the preceding line.
			Path path = new Path();
			path.moveTo(centerX - width/2, centerY - height/2);
			path.lineTo(centerX + width/2, centerY - height/2);
			path.arcTo(new RectF(centerX + width/2 - capLength, 
					centerY - height/2, centerX + width/2 + capLength, 
					centerY + height/2), 270, 180, false);
			path.lineTo(centerX - width/2, centerY + height/2);
			path.arcTo(new RectF(centerX - width/2 - capLength, 
					centerY - height/2, centerX - width/2 + capLength, 
					centerY + height/2), 90, 180, false);
			path.close();
			if (drawMode == 1 || drawMode == 3) 
				canvas.drawPath(path, fillPaint);
			if (drawMode == 2 || drawMode == 3) 
				canvas.drawPath(path, strokePaint);
			// The label is drawn after the restore, so the canvas rotation does not apply to it;
			// the label carries its own rotation, set in setRotation.
			canvas.restore();
			
			if (bitmapMode == 1 && label != null) {
				// The label width is the same usable length that updateRadius measures, less twice
				// the inset.
				float subSize = drawMode == 1 ? 0 : strokeWidth;
				float labelWidth = Math.max(((2*capLength + width) - subSize), 0);
				label.renderText(canvas, labelWidth - 2*radius);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Draws the capsule in bitmap space from boundHandles and bounds. bounds[5] serves as the
	 * stroke width, and dash lengths are scaled by bounds[5]/strokeWidth so the pattern matches
	 * draw at the bitmap's scale.
	 */
	public void drawWithColors(Canvas canvas, int backgroundColor, int strokeColor, int fillColor) {
		try {
			Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (drawMode == 1 || drawMode == 3) 
				fillPaint.setStyle(Paint.Style.FILL);
			if (drawMode == 2 || drawMode == 3) {
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(bounds[5]);
				switch(dashStyle) {
				case 2:
					strokePaint.setPathEffect(new DashPathEffect(
							new float[] {20*bounds[5]/strokeWidth, 20*bounds[5]/strokeWidth}, 0));
					break;
				case 3:
					strokePaint.setPathEffect(new DashPathEffect(
							new float[] {bounds[5], (2 + 13*(strokeWidth - 1)/9)*bounds[5]/strokeWidth}, 0));
					break;
				case 1:
				default:
					break;
				}
			}
			
			// assign colors
			boolean isTransparent = strokeColor == this.strokeColor && fillColor == this.fillColor;
			// When both given colors equal the shape's own colors, stroke and fill are painted in
			// backgroundColor instead, covering the shape's area; otherwise the given colors are
			// used.
			if (isTransparent) {
		    	strokePaint.setColor(backgroundColor);
				fillPaint.setColor(backgroundColor);
			} else {
				strokePaint.setColor(strokeColor);
				fillPaint.setColor(fillColor);
			}
			
			float ratio = bounds[5]/strokeWidth;
			// The center is the mean of the four corners. Width and height are the lengths of
			// edges 0 to 1 and 1 to 2, so they hold at any rotation. The cap length is how far
			// handle 4 reaches beyond half the width.
			float boundingCenterX = (boundHandles[0].centerX + boundHandles[1].centerX + 
					boundHandles[2].centerX + boundHandles[3].centerX)/4;
			float boundingCenterY = (boundHandles[0].centerY + boundHandles[1].centerY + 
					boundHandles[2].centerY + boundHandles[3].centerY)/4;
			float boundingWidth = (float)Math.sqrt(Math.pow(boundHandles[1].centerX - 
					boundHandles[0].centerX,2) + Math.pow(boundHandles[1].centerY - boundHandles[0].centerY,2));
			float boundingHeight = (float)Math.sqrt(Math.pow(boundHandles[2].centerX - 
					boundHandles[1].centerX,2) + Math.pow(boundHandles[2].centerY - boundHandles[1].centerY,2));
			float capHandleDistance = (float)Math.sqrt(Math.pow(boundHandles[4].centerX - 
					boundingCenterX,2) + Math.pow(boundHandles[4].centerY - boundingCenterY,2));
			float drawCapLength = capHandleDistance - boundingWidth/2;
			
			// horizontalFlipped is negative when exactly one axis of bounds is reversed. Example
			// after one rotateBounds on an unmirrored box: right minus left turns negative and
			// bottom minus top positive, so horizontalFlipped is -1 and the flag is 1, which keeps
			// horizontalScale at 1. degrees start at -90 minus the rotation and gain 180 because
			// bounds[2] is below bounds[0], giving 90 for rotation 0.
			int horizontalFlipped = (int) Math.signum((bounds[2] - bounds[0])*(bounds[3] - bounds[1]));
			float horizontalScale = (horizontalFlipped >= 0) ? (bounds[4] == 1 ? -1 : 1) : 
				(bounds[4] == 0 ? -1 : 1);
				
			int verticalFlipped = (int)Math.signum(bounds[2] - bounds[0]);
			float degrees = (horizontalFlipped >= 0) ? -(float)Math.toDegrees(rotation) : 
				(-90 - (float)Math.toDegrees(rotation));
			degrees = (verticalFlipped < 0) ? (degrees + 180) : degrees;
			degrees = (horizontalScale < 0) ? (degrees + 90*horizontalFlipped) : degrees;
			
		    // render on canvas
			canvas.save();
			// Translating to the center first makes the mirror scale and the rotation both act
			// about the shape's center. The path below is then built around the origin in the same
			// order as in draw.
			canvas.translate(boundingCenterX, boundingCenterY);
			canvas.scale(horizontalScale, 1, 0, 0);
			canvas.rotate(degrees, 0, 0);
			Path path = new Path();
			path.moveTo(-boundingWidth/2, -boundingHeight/2);
			path.lineTo(boundingWidth/2, -boundingHeight/2);
			path.arcTo(new RectF(boundingWidth/2 - drawCapLength, -boundingHeight/2, 
					boundingWidth/2 + drawCapLength, boundingHeight/2), 270, 180, false);
			path.lineTo(-boundingWidth/2, boundingHeight/2);
			path.arcTo(new RectF(-boundingWidth/2 - drawCapLength, -boundingHeight/2, 
					-boundingWidth/2 + drawCapLength, boundingHeight/2), 90, 180, false);
			path.close();
			if (drawMode == 1 || drawMode == 3) 
				canvas.drawPath(path, fillPaint);
			if (drawMode == 2 || drawMode == 3) 
				canvas.drawPath(path, strokePaint);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Only a capsule created with labelEnabled 1 gets a label; otherwise any existing label is
	 * dropped. A new label starts as a zero-size box at the center with four handles.
	 */
	public void createLabel(String text, int fontFamily, float textSize, int textColor, int fontStyle) {
		try {
			if (labelEnabled == 1) {
				label = new Annotation(text, fontFamily, textSize, textColor, fontStyle);
				label.setMode(0);
				label.bounds = new RectF(centerX, centerY, centerX, centerY);
				label.setCenter(centerX, centerY);
				label.handles = new ControlPoint[4];
				label.createHandles();
			} else {
				label = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only the flag changes; width and handles stay as they are.
	 */
	public void setLine(boolean isLine) {
		try {
			this.isLine = isLine;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Turns the box a quarter turn: each corner (x, y) becomes (center[1] minus y, x), and the
	 * flag at index 4 toggles between 0 and 1. Example with center[1] at 100 and bounds 10, 20,
	 * 30, 60: the result is 80, 10, 40, 30, with the flag now 1.
	 */
	public void rotateBounds(int[] center) {
		try {
			float left = bounds[0];
			float top = bounds[1];
			float right = bounds[2];
			float bottom = bounds[3];
			bounds[0] = center[1] - top;
			bounds[1] =left;
			bounds[2] = center[1] - bottom;
			bounds[3] = right;
			bounds[4] = (bounds[4] != 0) ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * In bitmap mode, the current scale is the current width over the saved width. The saved box
	 * itself is shifted by center, and bounds are rebuilt from it at that scale, so the shift is
	 * given in unscaled units. Example: saved 0,0,100,50 and bounds 0,0,200,100 give ratio 2;
	 * shifting by (10,5) makes the saved box -10,-5,90,45 and bounds -20,-10,180,90. Otherwise
	 * bounds shift directly.
	 */
	public void translateBounds(int[] center, int bitmapMode) {
		try {
			if (bitmapMode == 1) {
				float ratioX = (bounds[2] - bounds[0])/(savedBounds[2] - savedBounds[0]);
				savedBounds[0] -= center[0];
				savedBounds[1] -= center[1];
				savedBounds[2] -= center[0];
				savedBounds[3] -= center[1];
				bounds[0] = savedBounds[0] * ratioX;
				bounds[1] = savedBounds[1] * ratioX;
				bounds[2] = savedBounds[2] * ratioX;
				bounds[3] = savedBounds[3] * ratioX;
				bounds[5] = savedBounds[5] * ratioX;
			} else {
				bounds[0] -= center[0];
				bounds[1] -= center[1];
				bounds[2] -= center[0];
				bounds[3] -= center[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Tests the point against the quadrilateral of the four corner handles only, so points inside
	 * the caps count as outside.
	 */
	public boolean containsPoint(float x, float y) {
		boolean includesPoint = false;
		try {
			PointF[] points = new PointF[4];
			for (int i=0; i < 4; i++) {
				points[i] = new PointF(handles[i].centerX, handles[i].centerY);
			}
			CurvePath curveTools = new CurvePath(null);
			includesPoint = curveTools.isInsidePolygon(points, points.length, new PointF(x, y));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return includesPoint;
	}
	
	
	/**
	 * Tests in editing space in this order: the top edge, the right cap, the bottom edge, then the
	 * left cap, each as segments carrying the stroke width (0 for fill-only). Filled shapes then
	 * test the interior, and the label comes last. Each step runs only while nothing has been hit
	 * yet.
	 */
	public boolean hitTest(int x, int y) {
		boolean hit = false;
		try {
			EditableLine lineTools1 = new EditableLine(null, handles[0].centerX, handles[0].centerY, 
					handles[1].centerX, handles[1].centerY);
			lineTools1.setStyle(strokeColor, drawMode == 1 ? 0 : strokeWidth, dashStyle);
			hit = lineTools1.intersectsRect(x, y);
			float arcRadius = capLength;
			float arcRadius2 = height/2;
			if (!hit) {
				// The right cap is sampled around the midpoint of edge 1 to 2, with its axis
				// pointing at handle 4. Start pi/2, mid 0 and end -pi/2 select the outward half,
				// with capLength along the axis and half the height across it.
				double angle = Math.atan2(-((handles[4].centerY - (handles[1].centerY + handles[2].centerY)/2)),
						handles[4].centerX - (handles[1].centerX + handles[2].centerX)/2);
				ArrayList<ControlPoint> vertices = sampleArc(new PointF((handles[1].centerX + handles[2].centerX)/2,
						(handles[1].centerY + handles[2].centerY)/2), angle, Math.PI/2, 0,
						-Math.PI/2, arcRadius, arcRadius2);
				for (int i=0; i < vertices.size() - 1; i++) {
					EditableLine lineTools = new EditableLine(null, vertices.get(i).centerX, vertices.get(i).centerY, 
							vertices.get(i+1).centerX, vertices.get(i+1).centerY);
					lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : strokeWidth, dashStyle);
					if (lineTools.intersectsRect(x, y)) {
						hit = true;
						break;
					}
				}
			}
			if (!hit) {
				EditableLine lineTools2 = new EditableLine(null, handles[2].centerX, handles[2].centerY, 
						handles[3].centerX, handles[3].centerY);
				lineTools2.setStyle(strokeColor, drawMode == 1 ? 0 : strokeWidth, dashStyle);
				hit = lineTools2.intersectsRect(x, y);
			}
			if (!hit) {
				// The left cap is sampled the same way around the midpoint of edge 3 to 0, with
				// its axis toward handle 5.
				double angle = Math.atan2(-((handles[5].centerY - (handles[3].centerY + handles[0].centerY)/2)),
						handles[5].centerX - (handles[3].centerX + handles[0].centerX)/2);
				ArrayList<ControlPoint> vertices = sampleArc(new PointF((handles[3].centerX + handles[0].centerX)/2,
						(handles[3].centerY + handles[0].centerY)/2), angle, Math.PI/2, 0,
						-Math.PI/2, arcRadius, arcRadius2);
				for (int i=0; i < vertices.size() - 1; i++) {
					EditableLine lineTools = new EditableLine(null, vertices.get(i).centerX, vertices.get(i).centerY, 
							vertices.get(i+1).centerX, vertices.get(i+1).centerY);
					lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : strokeWidth, dashStyle);
					if (lineTools.intersectsRect(x, y)) {
						hit = true;
						break;
					}
				}
			}
			if (!hit) {
				if (drawMode == 1 || drawMode == 3) {
					// The polygon visits corners 0 and 1, the right cap from top to tip to bottom,
					// corners 2 and 3, then the left cap from bottom to tip to top. It therefore
					// traces the outline in one direction without crossing itself.
					CurvePath path = new CurvePath(null);
					path.points.add(handles[0]);
					path.points.add(handles[1]);
					double angle = Math.atan2(-((handles[4].centerY - (handles[1].centerY + handles[2].centerY)/2)),
							handles[4].centerX - (handles[1].centerX + handles[2].centerX)/2);
					ArrayList<ControlPoint> vertices = sampleArc(new PointF((handles[1].centerX + handles[2].centerX)/2,
							(handles[1].centerY + handles[2].centerY)/2), angle, Math.PI/2, 0,
							-Math.PI/2, arcRadius, arcRadius2);
					for (int i=0; i < vertices.size(); i++) {
						path.points.add(vertices.get(i));
					}
					path.points.add(handles[2]);
					path.points.add(handles[3]);
					double angle2 = Math.atan2(-((handles[5].centerY - (handles[3].centerY + handles[0].centerY)/2)),
							handles[5].centerX - (handles[3].centerX + handles[0].centerX)/2);
					ArrayList<ControlPoint> vertices2 = sampleArc(new PointF((handles[3].centerX + handles[0].centerX)/2,
							(handles[3].centerY + handles[0].centerY)/2), angle2, Math.PI/2, 0,
							-Math.PI/2, arcRadius, arcRadius2);
					for (int i=0; i < vertices2.size(); i++) {
						path.points.add(vertices2.get(i));
					}
					hit = path.containsInPolygon(x/2f, y/2f);
				}
			}
			if (!hit && label != null) {
				hit = label.containsPoint(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return hit;
	}
	
	
	/**
	 * Corners are placed in polar form around the center: half the diagonal, at the corner's own
	 * angle plus rotation, with y subtracted for the screen. Example: width 6, height 8, rotation
	 * 0 and center (0,0) give a half-diagonal of 5 and an angle0 with cosine -0.6 and sine 0.8,
	 * putting handle 0 at (-3,-4), the top-left.
	 */
	public void updateHandles() {
		try {
			double diagonal = Math.sqrt(Math.pow(this.width, 2) + Math.pow(this.height, 2))/2;
			double angle0 = Math.atan2(height, -width);
			handles[0].setPosition(centerX + (float) (diagonal*Math.cos(angle0 + rotation)), 
					centerY - (float) (diagonal*Math.sin(angle0 + rotation)), 5);
			double angle1 = Math.atan2(height, width);
			handles[1].setPosition(centerX + (float) (diagonal*Math.cos(angle1 + rotation)), 
					centerY - (float) (diagonal*Math.sin(angle1 + rotation)), 5);
			double angle2 = Math.atan2(-height, width);
			handles[2].setPosition(centerX+ (float) (diagonal*Math.cos(angle2 + rotation)), 
					centerY - (float) (diagonal*Math.sin(angle2 + rotation)), 5);
			double angle3 = Math.atan2(-height, -width);
			handles[3].setPosition(centerX+ (float) (diagonal*Math.cos(angle3 + rotation)), 
					centerY - (float) (diagonal*Math.sin(angle3 + rotation)), 5);
			// The cap tips sit at half the width plus capLength along the axis, in opposite
			// directions.
			handles[4].setPosition(centerX + (float)(((width/2) + capLength)*Math.cos(rotation)), 
					centerY - (float)(((width/2) + capLength)*Math.sin(rotation)), 5);
			handles[5].setPosition(centerX + (float)(((width/2) + capLength)*Math.cos(rotation + Math.PI)), 
					centerY - (float)(((width/2) + capLength)*Math.sin(rotation + Math.PI)), 5);
			if (label != null) label.updateHandlePositions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Moves the center, the handles and the label by the same offset; bounds and boundHandles are
	 * left unchanged.
	 */
	public void translate(float deltaX, float deltaY) {
		try {
			centerX += deltaX;
			centerY += deltaY;
			for (int i=0; i < handles.length; i++) {
				handles[i].setPosition(handles[i].centerX + deltaX, 
						handles[i].centerY + deltaY, 5);
			}
			if (label != null) label.moveBy(deltaX, deltaY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns the shortest distance from the point to the outline in bitmap space, built from
	 * boundHandles with cap radii scaled by bounds[5]/strokeWidth. It returns 0 when a filled
	 * shape contains the point, and stays at Integer.MAX_VALUE if the first segment cannot be
	 * built.
	 */
	public double distanceTo(float x, float y) {
		double distance = Integer.MAX_VALUE;
		try {
			EditableLine lineTools1 = new EditableLine(null, boundHandles[0].centerX, boundHandles[0].centerY, 
					boundHandles[1].centerX, boundHandles[1].centerY);
			lineTools1.setStyle(strokeColor, drawMode == 1 ? 0 : (bounds[5]), dashStyle);
			double distance1 = lineTools1.distanceToSegment(x, y);
			distance = distance1 < distance ? distance1 : distance;
			
			float ratio = bounds[5]/strokeWidth;
			float arcRadius = ratio*capLength;
			float arcRadius2 = ratio*(height/2);
			// orientation is -1 when the mapped box is mirrored relative to its quarter-turn flag,
			// and it swaps start and end. With -1, the angles -pi/2, 0 and pi/2 become 3pi/2, 2pi
			// and 5pi/2 inside sampleArc, so the same outward half comes out in reverse order.
			// This fixes the vertex order of the fill polygon below.
			int horizontalFlipped = (int) Math.signum((bounds[2] - bounds[0])*(bounds[3] - bounds[1]));
			int orientation = (horizontalFlipped >= 0) ? (bounds[4] == 1 ? -1 : 1) : 
				(bounds[4] == 0 ? -1 : 1);
			double angle = Math.atan2(-((boundHandles[4].centerY - (boundHandles[1].centerY + boundHandles[2].centerY)/2)),
					boundHandles[4].centerX - (boundHandles[1].centerX + boundHandles[2].centerX)/2);
			ArrayList<ControlPoint> vertices = sampleArc(new PointF((boundHandles[1].centerX + boundHandles[2].centerX)/2,
					(boundHandles[1].centerY + boundHandles[2].centerY)/2), angle, orientation*Math.PI/2, 0,
					-orientation*Math.PI/2, arcRadius, arcRadius2);
			for (int i=0; i < vertices.size() - 1; i++) {
				EditableLine lineTools = new EditableLine(null, vertices.get(i).centerX, vertices.get(i).centerY, 
						vertices.get(i+1).centerX, vertices.get(i+1).centerY);
				lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
				double distance2 = lineTools.distanceToSegment(x, y);
				distance = distance2 < distance ? distance2 : distance;
			}
			EditableLine lineTools2 = new EditableLine(null, boundHandles[2].centerX, boundHandles[2].centerY, 
					boundHandles[3].centerX, boundHandles[3].centerY);
			lineTools2.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
			double distance3 = lineTools2.distanceToSegment(x, y);
			distance = distance3 < distance ? distance3 : distance;
			
			double angle2 = Math.atan2(-((boundHandles[5].centerY - (boundHandles[3].centerY + boundHandles[0].centerY)/2)),
					boundHandles[5].centerX - (boundHandles[3].centerX + boundHandles[0].centerX)/2);
			ArrayList<ControlPoint> vertices2 = sampleArc(new PointF((boundHandles[3].centerX + boundHandles[0].centerX)/2,
					(boundHandles[3].centerY + boundHandles[0].centerY)/2), angle2, orientation*Math.PI/2, 0,
					-orientation*Math.PI/2, arcRadius, arcRadius2);
			for (int i=0; i < vertices2.size() - 1; i++) {
				EditableLine lineTools = new EditableLine(null, vertices2.get(i).centerX, vertices2.get(i).centerY, 
						vertices2.get(i+1).centerX, vertices2.get(i+1).centerY);
				lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
				double distance4 = lineTools.distanceToSegment(x, y);
				distance = distance4 < distance ? distance4 : distance;
			}
			// The fill polygon uses the same vertex sequence as in hitTest: two corners, the first
			// cap, two corners, the second cap.
			if (drawMode == 1 || drawMode == 3) {
				PointF[] points = new PointF[2 + vertices.size() + 2 + vertices2.size()];
				points[0] = new PointF(boundHandles[0].centerX, boundHandles[0].centerY);
				points[1] = new PointF(boundHandles[1].centerX, boundHandles[1].centerY);
				for (int i=0; i < vertices.size(); i++) {
					points[2 + i] = new PointF(vertices.get(i).centerX, vertices.get(i).centerY);
				}
				points[2 + vertices.size()] = new PointF(boundHandles[2].centerX, boundHandles[2].centerY);
				points[2 + vertices.size() + 1] = new PointF(boundHandles[3].centerX, boundHandles[3].centerY);
				for (int i=0; i < vertices2.size(); i++) {
					points[2 + vertices.size() + 2 + i] = new PointF(vertices2.get(i).centerX, vertices2.get(i).centerY);
				}
				CurvePath curveTools = new CurvePath(null);
				boolean includesPoint = curveTools.isInsidePolygon(points, points.length, new PointF(x, y));
				if (includesPoint) distance = 0;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return distance;
	}
	
	
	/**
	 * Maps editing-space handles into bitmap space. Each handle is taken relative to the top-left
	 * of the handles' bounding box, scaled by the bitmap box size over the bounding box width,
	 * signed by the direction of each bounds span, and placed from bounds[0], bounds[1]. When the
	 * quarter-turn flag is set, local x and y are swapped. Example: a bounding box 100 wide,
	 * bounds 0,0,50,25 and flag 0 give ratio 0.5, so a handle at local (40,10) maps to (20,5).
	 */
	public void updateBoundHandles() {
		try {
			float minX = handles[0].centerX;
			float minY = handles[0].centerY;
			float maxX = handles[0].centerX;
			float maxY = handles[0].centerY;
			RectF bounding = new RectF(minX, minY, maxX, maxY);
			for (int i=1; i < handles.length; i++) {
				if (handles[i].centerX < bounding.left) {
					bounding.left = handles[i].centerX;
				}
				if (handles[i].centerX > bounding.right) {
					bounding.right = handles[i].centerX;
				}
				if (handles[i].centerY < bounding.top) {
					bounding.top = handles[i].centerY;
				}
				if (handles[i].centerY > bounding.bottom) {
					bounding.bottom = handles[i].centerY;
				}
			}
		
			PointF[] localPoints = new PointF[6];
			for (int i=0; i < handles.length; i++) {
				float localX = handles[i].centerX - bounding.left;
				float localY = handles[i].centerY - bounding.top;
				localPoints[i] = new PointF(localX, localY);
			}
			// With the flag set, the bitmap's vertical span corresponds to the shape's width,
			// because rotateBounds swapped the axes.
			float bitmapBoundingWidth = bounds[4] == 0 ? (bounds[2] - bounds[0]) : (bounds[3] - bounds[1]);
			float size = Math.abs(bitmapBoundingWidth);
			float scale = Math.abs(bounding.width());
			float ratio = size/scale;
			int horizontalFlipped = (int) Math.signum(bounds[2] - bounds[0]);
			int verticalFlipped = (int) Math.signum(bounds[3] - bounds[1]);
			for (int i=0; i < localPoints.length; i++) {
				PointF point = localPoints[i];
				boundHandles[i] = new ControlPoint(bounds[0] + (bounds[4] == 0 ? point.x : point.y)*(ratio*horizontalFlipped), 
						bounds[1] + (bounds[4] == 0 ? point.y : point.x)*(ratio*verticalFlipped), 5, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns four new points in bitmap space: the midpoint of the top edge, the right cap tip,
	 * the midpoint of the bottom edge and the left cap tip. The local list hides the handles
	 * field.
	 */
	public ArrayList<ControlPoint> getEdgeHandles() {
		ArrayList<ControlPoint> handles = new ArrayList<ControlPoint>();
		try {
			handles.add(new ControlPoint((boundHandles[0].centerX + boundHandles[1].centerX)/2, 
					(boundHandles[0].centerY + boundHandles[1].centerY)/2, 5, null));
			handles.add(new ControlPoint(boundHandles[4].centerX, boundHandles[4].centerY, 5, null));
			handles.add(new ControlPoint((boundHandles[2].centerX + boundHandles[3].centerX)/2, 
					(boundHandles[2].centerY + boundHandles[3].centerY)/2, 5, null));
			handles.add(new ControlPoint(boundHandles[5].centerX, boundHandles[5].centerY, 5, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handles;
	}
	
	
	/**
	 * Bitmap-space counterpart of hitTest: a segment near the point counts as a hit through
	 * isNearSegment, and filled shapes also accept points inside the outline polygon. A drawMode
	 * other than 1, 2 or 3, or any exception, gives false.
	 */
	public boolean containsBoundPoint(float x, float y) {
		try {
			boolean hit = false;
			EditableLine lineTools1 = new EditableLine(null, boundHandles[0].centerX, boundHandles[0].centerY, 
					boundHandles[1].centerX, boundHandles[1].centerY);
			lineTools1.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
			hit = lineTools1.isNearSegment(x, y);
			float ratio = bounds[5]/strokeWidth;
			float arcRadius = ratio*capLength;
			float arcRadius2 = ratio*(height/2);
			if (!hit) {
				int horizontalFlipped = (int) Math.signum((bounds[2] - bounds[0])*(bounds[3] - bounds[1]));
				int orientation = (horizontalFlipped >= 0) ? (bounds[4] == 1 ? -1 : 1) : 
					(bounds[4] == 0 ? -1 : 1);
				double angle = Math.atan2(-((boundHandles[4].centerY - (boundHandles[1].centerY + boundHandles[2].centerY)/2)),
						boundHandles[4].centerX - (boundHandles[1].centerX + boundHandles[2].centerX)/2);
				ArrayList<ControlPoint> vertices = sampleArc(new PointF((boundHandles[1].centerX + boundHandles[2].centerX)/2,
						(boundHandles[1].centerY + boundHandles[2].centerY)/2), angle, orientation*Math.PI/2, 0,
						-orientation*Math.PI/2, arcRadius, arcRadius2);
				for (int i=0; i < vertices.size() - 1; i++) {
					EditableLine lineTools = new EditableLine(null, vertices.get(i).centerX, vertices.get(i).centerY, 
							vertices.get(i+1).centerX, vertices.get(i+1).centerY);
					lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
					if (lineTools.isNearSegment(x, y)) {
						hit = true;
						break;
					}
				}
			}
			if (!hit) {
				EditableLine lineTools2 = new EditableLine(null, boundHandles[2].centerX, boundHandles[2].centerY, 
						boundHandles[3].centerX, boundHandles[3].centerY);
				lineTools2.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
				hit = lineTools2.isNearSegment(x, y);
			}
			if (!hit) {
				int horizontalFlipped = (int) Math.signum((bounds[2] - bounds[0])*(bounds[3] - bounds[1]));
				int orientation = (horizontalFlipped >= 0) ? (bounds[4] == 1 ? -1 : 1) : 
					(bounds[4] == 0 ? -1 : 1);
				double angle = Math.atan2(-((boundHandles[5].centerY - (boundHandles[3].centerY + boundHandles[0].centerY)/2)),
						boundHandles[5].centerX - (boundHandles[3].centerX + boundHandles[0].centerX)/2);
				ArrayList<ControlPoint> vertices = sampleArc(new PointF((boundHandles[3].centerX + boundHandles[0].centerX)/2,
						(boundHandles[3].centerY + boundHandles[0].centerY)/2), angle, orientation*Math.PI/2, 0,
						-orientation*Math.PI/2, arcRadius, arcRadius2);
				for (int i=0; i < vertices.size() - 1; i++) {
					EditableLine lineTools = new EditableLine(null, vertices.get(i).centerX, vertices.get(i).centerY, 
							vertices.get(i+1).centerX, vertices.get(i+1).centerY);
					lineTools.setStyle(strokeColor, drawMode == 1 ? 0 : bounds[5], dashStyle);
					if (lineTools.isNearSegment(x, y)) {
						hit = true;
						break;
					}
				}
			}
			boolean exact = false;
			if (!hit && (drawMode == 1 || drawMode == 3)) {
				int horizontalFlipped = (int) Math.signum((bounds[2] - bounds[0])*(bounds[3] - bounds[1]));
				int orientation = (horizontalFlipped >= 0) ? (bounds[4] == 1 ? -1 : 1) : 
					(bounds[4] == 0 ? -1 : 1);
				double angle = Math.atan2(-((boundHandles[4].centerY - (boundHandles[1].centerY + boundHandles[2].centerY)/2)),
						boundHandles[4].centerX - (boundHandles[1].centerX + boundHandles[2].centerX)/2);
				ArrayList<ControlPoint> vertices = sampleArc(new PointF((boundHandles[1].centerX + boundHandles[2].centerX)/2,
						(boundHandles[1].centerY + boundHandles[2].centerY)/2), angle, orientation*Math.PI/2, 0,
						-orientation*Math.PI/2, arcRadius, arcRadius2);
				double angle2 = Math.atan2(-((boundHandles[5].centerY - (boundHandles[3].centerY + boundHandles[0].centerY)/2)),
						boundHandles[5].centerX - (boundHandles[3].centerX + boundHandles[0].centerX)/2);
				ArrayList<ControlPoint> vertices2 = sampleArc(new PointF((boundHandles[3].centerX + boundHandles[0].centerX)/2,
						(boundHandles[3].centerY + boundHandles[0].centerY)/2), angle2, orientation*Math.PI/2, 0,
						-orientation*Math.PI/2, arcRadius, arcRadius2);
				PointF[] points = new PointF[2 + vertices.size() + 2 + vertices2.size()];
				points[0] = new PointF(boundHandles[0].centerX, boundHandles[0].centerY);
				points[1] = new PointF(boundHandles[1].centerX, boundHandles[1].centerY);
				for (int i=0; i < vertices.size(); i++) {
					points[2 + i] = new PointF(vertices.get(i).centerX, vertices.get(i).centerY);
				}
				points[2 + vertices.size()] = new PointF(boundHandles[2].centerX, boundHandles[2].centerY);
				points[2 + vertices.size() + 1] = new PointF(boundHandles[3].centerX, boundHandles[3].centerY);
				for (int i=0; i < vertices2.size(); i++) {
					points[2 + vertices.size() + 2 + i] = new PointF(vertices2.get(i).centerX, vertices2.get(i).centerY);
				}
				CurvePath curveTools = new CurvePath(null);
				exact = curveTools.isInsidePolygon(points, points.length, new PointF(x, y));
			}
			
			if (drawMode == 1 || drawMode == 3) {
				return exact || hit;
			} else if (drawMode == 2) {
				return hit;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Copies all six values into a new array, so later changes to bounds leave the snapshot
	 * intact.
	 */
	public void saveBounds() {
		try {
			float[] newSavedBounds = new float[6];
			newSavedBounds[0] = bounds[0];
			newSavedBounds[1] = bounds[1];
			newSavedBounds[2] = bounds[2];
			newSavedBounds[3] = bounds[3];
			newSavedBounds[4] = bounds[4];
			newSavedBounds[5] = bounds[5];
			savedBounds = newSavedBounds;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reports whether the point lies more than 40 units outside the bitmap box on any side; min
	 * and max make mirrored bounds work too. Example: with bounds 100,100,200,150, the point
	 * (70,120) is not outside, since 70 is not below 60.
	 */
	public boolean isOutsideBox(float testX, float testY) {
		boolean outside = false;
		try {
			float padding = 40;
			if (testX < Math.min(bounds[0], bounds[2]) - padding ||
					testX > Math.max(bounds[0], bounds[2]) + padding ||
					testY < Math.min(bounds[1], bounds[3]) - padding ||
					testY > Math.max(bounds[1], bounds[3]) + padding) {
				outside = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outside;
	}
	
	
	/**
	 * After this call, scaleBounds and the bitmap branch of translateBounds fail until saveBounds
	 * runs again.
	 */
	public void clearSavedBounds() {
		try {
			savedBounds = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
