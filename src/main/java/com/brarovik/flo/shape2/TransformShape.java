/*
 * Models a bitmap-backed rectangle that can be moved, resized by dragging corners, rotated,
 * flipped and serialized. Two descriptions of it coexist. The first is bounds, an unrotated box
 * around centerX/centerY, with handles holding its corners turned by angle. The second is points,
 * two opposite corners plus a quarter-turn flag, from which computeHandles derives fresh corners
 * for hit tests and distances. Bitmaps, context and bounds are transient: saveBounds copies bounds
 * into a serialized array that setContext reads back. draw uses scaledBitmap, which scaleBitmap
 * builds from sourceBitmap, and createArrowBitmap in turn scales scaledBitmap.
 */
package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

public class TransformShape implements Serializable {

	/**
	 * Center of bounds in view coordinates; the pivot for draw's canvas rotation and for corner
	 * placement in updateHandles.
	 */
	public float centerX, centerY;
	/**
	 * Copy of points made by savePoints; the baseline that scaleSavedPoints and translate with
	 * temp 1 read, and null after clearSavedPoints.
	 */
	public float[] savedPoints;
	/**
	 * Rotation in radians. Corner math adds it to polar angles measured with y pointing up, and
	 * draw rotates by its negative, so a positive value turns the shape counter-clockwise on
	 * screen.
	 */
	public double angle;
	/**
	 * Multiplied by zoom in scaleBy; no other method here reads it.
	 */
	public float scale;
	/**
	 * Ratio of bounds width to source bitmap width, set by scaleBitmap.
	 */
	public float scaleX;
	public float scaleY;
	// left, top, right, bottom and a flag for a quarter turn
	public float[] points;
	/**
	 * Upper limits on the two side lengths that moveHandle enforces; the constructor caps them at
	 * the source bitmap's size.
	 */
	public float maxWidth;
	public float maxHeight;
	/**
	 * Passed as width and tolerance to the CurvePath and EditableLine objects used in hit testing
	 * and distance checks.
	 */
	public int tolerance;
	public float savedBounds[];
	/**
	 * Drawable resource that loadBitmap decodes.
	 */
	public int resId;
	
	public transient Bitmap sourceBitmap;
	public transient Bitmap scaledBitmap;
	public transient Bitmap arrowBitmap;
	public transient Context context;
	/**
	 * Unrotated box of the shape; transient, so after deserialization it exists only once
	 * setContext rebuilds it.
	 */
	public transient RectF bounds;

	/**
	 * Corners in the order of updateHandles: at angle 0 these are top-left, top-right,
	 * bottom-right, bottom-left, so handle i is opposite handle (i + 2) % 4.
	 */
	public ControlPoint[] handles;

	/**
	 * Any exception is printed and swallowed, which can leave later fields unset; handles holds
	 * null entries and points is all zeros until updateHandles and resetPoints run.
	 */
	public TransformShape(Context context, int resId, float scale, int[] center, float maxWidth, float maxHeight) {
		try {
			this.context = context;
			this.resId = resId;
			loadBitmap();

			// The center is half of each passed value, so {800, 600} gives (400, 300).
			this.centerX = center[0] * 0.5f;
			this.centerY = center[1] * 0.5f;
			this.maxWidth = sourceBitmap != null ? Math.min(maxWidth, sourceBitmap.getWidth()) : maxWidth;
			this.maxHeight = sourceBitmap != null ? Math.min(maxHeight, sourceBitmap.getHeight()) : maxHeight;
			// The box is the bitmap size times scale around the center; a 200 by 100 bitmap at
			// scale 0.5 with center (400, 300) gives 350, 275, 450, 325.
			bounds = new RectF(centerX - sourceBitmap.getWidth() * 0.5f * scale, centerY
					- sourceBitmap.getHeight() * 0.5f * scale, centerX + sourceBitmap.getWidth() * 0.5f * scale,
					centerY + sourceBitmap.getHeight() * 0.5f * scale);
			angle = 0.0;
			scaleX = 1.0f;
			scaleY = 1.0f;
			handles = new ControlPoint[4];
			points = new float[5];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Equal source and target densities with inScaled off decode the resource at its stored pixel
	 * size. After an OutOfMemoryError a collection is requested and sourceBitmap keeps its
	 * previous value, which is null on first load.
	 */
	public void loadBitmap() {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inDensity = context.getResources().getDisplayMetrics().densityDpi;
			o.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			o.inJustDecodeBounds = false;
			o.inScaled = false;
			try {
				sourceBitmap = BitmapFactory.decodeResource(context.getResources(), resId, o);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
				} catch (OutOfMemoryError err) {
					System.gc();
					err.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only one step of 2π is applied, so inputs within (-3π, 3π) end in [-π, π]; for example 4.0
	 * becomes about -2.283, and exactly π stays π.
	 */
	public void setAngle(double angle) {
		try {
			this.angle = angle;
			if (this.angle > Math.PI) {
				this.angle -= Math.PI * 2.0f;
			} else if (this.angle < -Math.PI) {
				this.angle += Math.PI * 2.0f;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the four corner values from the saved baseline times zoomFactor, so a saved left of
	 * 100 at zoom 1.5 gives 150. The quarter-turn flag in points[4] is left as it is, and a null
	 * baseline is printed and changes nothing.
	 */
	public void scaleSavedPoints(float zoomFactor) {
		try {
			this.points[0] = savedPoints[0] * zoomFactor;
			this.points[1] = savedPoints[1] * zoomFactor;
			this.points[2] = savedPoints[2] * zoomFactor;
			this.points[3] = savedPoints[3] * zoomFactor;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves only the center; bounds and handles stay put until the caller runs setSize or
	 * updateHandles.
	 */
	public void setCenter(float x, float y) {
		this.centerX = x;
		this.centerY = y;
	}

	/**
	 * The center scales per axis by factorX and factorY while the size scales by zoom. Center
	 * (200, 100) with bounds 100 by 50, factors 2 and 2 and zoom 2 gives center (400, 200) and
	 * bounds 300, 150, 500, 250. Handles are then rebuilt and points reset to the unrotated box
	 * with the flag cleared.
	 */
	public void scaleBy(float factorX, float factorY, float zoom) {
		try {
			float width = bounds.width();
			width = width * zoom;
			float height = bounds.height();
			height = height * zoom;
			centerX = centerX * factorX;
			centerY = centerY * factorY;
			scale = scale * zoom;
			bounds.set(centerX - width / 2.f, centerY - height / 2.f, centerX + width / 2.f, centerY + height / 2.f);
			updateHandles();
			resetPoints();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void moveHandle(int handlerID, float x, float y) {
		try {
			float width, height;
			// The opposite corner is the fixed anchor; the new center is the midpoint between it
			// and the dragged corner.
			int oppHandlerID = (handlerID + 2) % 4;
			handles[handlerID].setPosition(x, y, 5.0f);
			setCenter((handles[handlerID].centerX + handles[oppHandlerID].centerX) / 2.0f,
					(handles[handlerID].centerY + handles[oppHandlerID].centerY) / 2.0f);
			double diag = Math.sqrt(Math.pow(handles[handlerID].centerX - centerX, 2.0)
					+ Math.pow(handles[handlerID].centerY - centerY, 2.0));
			// The minus on the y difference measures the corner's direction with y pointing up,
			// the same convention updateHandles uses.
			double objAngle = Math.atan2(-(handles[handlerID].centerY - centerY), handles[handlerID].centerX - centerX);
			double newAngle = angle - objAngle;
			int verticalHandlerID = 0;
			// Handles 0 and 3 are paired, as are 1 and 2; each pair shares a side that runs along
			// the height at angle 0.
			if (handlerID % 2 == 0) {
				verticalHandlerID = (handlerID + 3) % 4;
			} else {
				verticalHandlerID = (handlerID + 1) % 4;
			}
			// Mirror the dragged corner across the shape's rotated axis to get the adjacent corner
			handles[verticalHandlerID].setPosition(
					centerX + (float) (Math.cos(2.0 * newAngle + objAngle) * diag),
					centerY - (float) (diag * Math.sin(objAngle + newAngle * 2.0)), 5.0f);
			// The fourth corner is the point reflection of the paired corner through the center,
			// so the four corners stay a rectangle.
			int oppVerticalHandlerID = (verticalHandlerID + 2) % 4;
			handles[oppVerticalHandlerID].setPosition(2.0f * centerX - handles[verticalHandlerID].centerX, 2.0f * centerY
					- handles[verticalHandlerID].centerY, 5.0f);
			// With angle 0, fixed corner 2 at (200, 200) and corner 0 dragged to (100, 120), the
			// center is (150, 160), corner 3 lands at (100, 200) and corner 1 at (200, 120),
			// giving width 100 and height 80.
			width = (float) Math.sqrt(Math.pow(handles[handlerID].centerX - handles[oppVerticalHandlerID].centerX, 2.0)
					+ Math.pow(handles[handlerID].centerY - handles[oppVerticalHandlerID].centerY, 2.0));
			height = (float) Math.sqrt(Math.pow(handles[handlerID].centerX - handles[verticalHandlerID].centerX, 2.0)
					+ Math.pow(handles[handlerID].centerY - handles[verticalHandlerID].centerY, 2.0));
			// Clamp the size to the maximum, keeping the opposite corner fixed
			if (width > maxWidth || height > maxHeight) {
				// Each over-long side is shortened along its current direction from the fixed
				// corner. In the example with maxWidth 80, corner 3 moves to (120, 200), the
				// center becomes (160, 160), and the dragged corner is rebuilt at (120, 120).
				if (width > maxWidth) {
					double objAngle2 = Math.atan2(-(handles[verticalHandlerID].centerY - handles[oppHandlerID].centerY),
							handles[verticalHandlerID].centerX - handles[oppHandlerID].centerX);
					handles[verticalHandlerID].setPosition(
							handles[oppHandlerID].centerX + (float) (maxWidth * Math.cos(objAngle2)),
							handles[oppHandlerID].centerY - (float) (maxWidth * Math.sin(objAngle2)),
							5.0f);
					width = maxWidth;
				}
				if (height > maxHeight) {
					double objAngle1 = Math.atan2(-(handles[oppVerticalHandlerID].centerY - handles[oppHandlerID].centerY),
							handles[oppVerticalHandlerID].centerX - handles[oppHandlerID].centerX);
					handles[oppVerticalHandlerID].setPosition(
							handles[oppHandlerID].centerX + (float) (maxHeight * Math.cos(objAngle1)),
							handles[oppHandlerID].centerY - (float) (maxHeight * Math.sin(objAngle1)),
							5.0f);
					height = maxHeight;
				}
				setCenter((handles[verticalHandlerID].centerX + handles[oppVerticalHandlerID].centerX) / 2.0f,
						(handles[verticalHandlerID].centerY + handles[oppVerticalHandlerID].centerY) / 2.0f);
				handles[handlerID].setPosition(2.0f * centerX - handles[oppHandlerID].centerX, 2.0f * centerY
						- handles[oppHandlerID].centerY, 5.0f);
			}

			// Only bounds is rebuilt here; the handles were already placed above, and points is
			// not touched.
			setSize(width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 1 mirrors both x values across viewSize[0] and type 2 mirrors both y values across
	 * viewSize[1]; any other type changes nothing. With width 1000, a left of 100 becomes 900,
	 * which reverses the corner order that computeHandles and drawArrow read.
	 */
	public void flip(int type, int[] viewSize) {
		try {
			if (type == 1) {
				points[0] = viewSize[0] - points[0];
				points[2] = viewSize[0] - points[2];
			} else if (type == 2) {
				points[1] = viewSize[1] - points[1];
				points[3] = viewSize[1] - points[3];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the transient box with a zero-size box, filled from savedBounds when saveBounds was
	 * called before serialization.
	 */
	public void setContext(Context context) {
		try {
			this.context = context;
			bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
			if (savedBounds != null) {
				bounds.set(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * scaledBitmap is drawn unscaled at bounds.left and bounds.top, so it must already match the
	 * bounds size; a null bitmap is printed and nothing is drawn.
	 */
	public void draw(Canvas canvas) {
		try {
			canvas.save();
			canvas.rotate(-(float) Math.toDegrees(angle), centerX, centerY);
			canvas.drawBitmap(scaledBitmap, bounds.left, bounds.top, null);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ratio is the larger extent of points over the larger side of bounds, the same factor
	 * createArrowBitmap applies. A 300 px extent against a 150 px side gives ratio 2 and dashes of
	 * 40 on and 40 off.
	 */
	public void drawArrow(Canvas canvas, int color, int fillColor) {
		try {
			Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);

			arrow.setColor(color);
			arrow.setStyle(Paint.Style.STROKE);
			float ratio = Math.max(Math.abs(points[2] - points[0]), Math.abs(points[3] - points[1]))
					/ Math.max(bounds.width(), bounds.height());
			arrow.setStrokeWidth(5);
			arrow.setPathEffect(new DashPathEffect(new float[] { 20.f * ratio, 20.f * ratio }, 0));

			float centerX = 0.0f;
			float centerY = 0.0f;
			int sx = 1;
			int sy = 1;
			int gx = 1;
			float angle = 0.0f;
			// This center is taken from points and shadows the centerX and centerY fields.
			centerX = (points[0] + points[2]) / 2.0f;
			centerY = (points[1] + points[3]) / 2.0f;
			gx = (int) (Math.signum(points[2] - points[0]));
			// sx is 1 when both corner coordinates rise together, -1 when one rises and the other
			// falls, and 0 when either extent is zero, which the checks below treat like 1.
			sx = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));

			// sy is -1, a horizontal mirror, when sx is non-negative with the flag set, or
			// negative with the flag clear.
			if (sx >= 0) {
				if (points[4] == 1.0) {
					sy = -1;
				} else {
					sy = 1;
				}
			} else {
				if (points[4] == 0.0) {
					sy = -1;
				} else {
					sy = 1;
				}
			}

			// Example: angle π/6 after a type 1 flip gives gx -1, sx -1 and sy -1, so -90 - 30 =
			// -120, then +180 gives 60, then +sx*90 gives -30, drawn mirrored.
			if (sx >= 0)
				angle = -(float) Math.toDegrees(this.angle);
			else {
				angle = -90.0f - (float) Math.toDegrees(this.angle);
			}

			if (gx < 0)
				angle = angle + 180;

			if (sy < 0)
				angle += sx * 90;

			// The order translate, mirror, rotate makes the rotation happen inside the mirrored
			// frame around the points center.
			canvas.save();
			canvas.translate(centerX, centerY);
			canvas.scale(sy, 1.0f, 0.0f, 0.0f);
			canvas.rotate(angle, 0.0f, 0.0f);
			// The integer halves round toward zero, so a 101 px wide arrow spans -50 to 50. The
			// dashed frame is drawn first, then the bitmap at alpha 128 over it.
			canvas.drawRect(-arrowBitmap.getWidth() / 2, -arrowBitmap.getHeight() / 2, arrowBitmap.getWidth() / 2,
					arrowBitmap.getHeight() / 2, arrow);
			arrow.setAlpha(128);
			canvas.drawBitmap(arrowBitmap, -arrowBitmap.getWidth() / 2, -arrowBitmap.getHeight() / 2, arrow);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each corner (x, y) becomes (viewSize[1] - y, x), a clockwise quarter turn into a view whose
	 * width is the old height; with height 600, (100, 50) becomes (550, 100). The flag is toggled
	 * so computeHandles pairs the other two corners, and angle is unchanged.
	 */
	public void rotate90(int[] viewSize) {
		try {
			float x, y, u, v;
			x = points[0];
			y = points[1];
			u = points[2];
			v = points[3];

			points[0] = viewSize[1] - y;
			points[1] = x;
			points[2] = viewSize[1] - v;
			points[3] = u;

			if (points[4] != 0.0) {
				points[4] = 0;
			} else {
				points[4] = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void translate(int[] translation, int temp) {
		try {
			// ratio is how far points is scaled from the baseline. Saved left and right of 100 and
			// 300 against current 200 and 600 give ratio 2, so a shift of 10 moves the baseline to
			// 90..290 and the points to 180..580.
			if (temp == 1) {
				float ratio = Math.abs(points[2] - points[0]) / Math.abs(savedPoints[2] - savedPoints[0]);

				savedPoints[0] = savedPoints[0] - translation[0];
				savedPoints[1] = savedPoints[1] - translation[1];
				savedPoints[2] = savedPoints[2] - translation[0];
				savedPoints[3] = savedPoints[3] - translation[1];

				points[0] = savedPoints[0] * ratio;
				points[1] = savedPoints[1] * ratio;
				points[2] = savedPoints[2] * ratio;
				points[3] = savedPoints[3] * ratio;
			} else {
				// Without the baseline, the shift is subtracted directly from the current corners.
				points[0] = points[0] - translation[0];
				points[1] = points[1] - translation[1];
				points[2] = points[2] - translation[0];
				points[3] = points[3] - translation[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a closed CurvePath through the corners from computeHandles, styled with tolerance,
	 * and asks it whether (x, y) touches the outline.
	 */
	public boolean hitTest(int x, int y) {
		boolean result = false;
		try {
			int i;
			ControlPoint[] handles = computeHandles();
			CurvePath path = new CurvePath(null);
			path.setStyle(tolerance, tolerance, 0.0f, 1, 1);
			for (i = 0; i < handles.length; i++) {
				path.points.add(handles[i]);
			}

			path.setClosed(true);
			result = path.touchesPath(x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The list holds the same ControlPoint objects as handles, so moving an entry moves the
	 * shape's corner; entries are null until updateHandles has run.
	 */
	public ArrayList<ControlPoint> getHandleList(Context context) {
		ArrayList<ControlPoint> handles = new ArrayList<ControlPoint>();
		try {
			for (int i = 0; i < this.handles.length; i++) {
				handles.add(this.handles[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handles;
	}

	/**
	 * A new array replaces points, holding the unrotated bounds with the flag cleared, so flips
	 * and quarter turns recorded in points are discarded.
	 */
	public void resetPoints() {
		try {
			points = new float[5];

			points[0] = bounds.left;
			points[1] = bounds.top;
			points[2] = bounds.right;
			points[3] = bounds.bottom;
			points[4] = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bounds are rebuilt centered on the current centerX and centerY.
	 */
	public void setSize(float width, float height) {
		try {
			bounds.set(centerX - width / 2.f, centerY - height / 2.f, centerX + width / 2.f, centerY + height / 2.f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The four ControlPoints are created once and then repositioned, so references handed out by
	 * getHandleList stay valid.
	 */
	public void updateHandles() {
		try {
			double diag;
			double objAngle = 0.0;
			if (handles[0] == null) {
				handles[0] = new ControlPoint(0.f, 0.f, 5.0f, null);
			}
			if (handles[1] == null) {
				handles[1] = new ControlPoint(0.f, 0.f, 5.0f, null);
			}
			if (handles[2] == null) {
				handles[2] = new ControlPoint(0.f, 0.f, 5.0f, null);
			}
			if (handles[3] == null) {
				handles[3] = new ControlPoint(0.f, 0.f, 5.0f, null);
			}

			// Place the four corners around the center, rotated by the current angle
			diag = Math.sqrt(Math.pow(bounds.width(), 2.0) + Math.pow(bounds.height(), 2.0)) / 2.0;
			// Bounds 100 by 50 at center (200, 100) with angle 0 give a half diagonal of about
			// 55.9 and corners at (150, 75), (250, 75), (250, 125) and (150, 125).
			objAngle = Math.atan2(bounds.height(), -bounds.width());
			handles[0]
					.setPosition(centerX + (float) (diag * Math.cos(objAngle + angle)),
							centerY - (float) (diag * Math.sin(objAngle + angle)), 5.0f);
			objAngle = Math.atan2(bounds.height(), bounds.width());
			handles[1]
					.setPosition(centerX + (float) (diag * Math.cos(objAngle + angle)),
							centerY - (float) (diag * Math.sin(objAngle + angle)), 5.0f);
			objAngle = Math.atan2(-bounds.height(), bounds.width());
			handles[2]
					.setPosition(centerX + (float) (diag * Math.cos(objAngle + angle)),
							centerY - (float) (diag * Math.sin(objAngle + angle)), 5.0f);
			objAngle = Math.atan2(-bounds.height(), -bounds.width());
			handles[3]
					.setPosition(centerX + (float) (diag * Math.cos(objAngle + angle)),
							centerY - (float) (diag * Math.sin(objAngle + angle)), 5.0f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shifts the center, bounds and every handle by the same amount; points is not moved.
	 */
	public void offset(float xOffset, float yOffset) {
		try {
			int i;
			setCenter(centerX + xOffset, centerY + yOffset);
			setSize(bounds.width(), bounds.height());
			for (i = 0; i < handles.length; i++) {
				handles[i].setPosition(handles[i].centerX + xOffset, handles[i].centerY + yOffset, 5.0f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Integer.MAX_VALUE is the starting value and the result if building the edges fails.
	 */
	public double distanceTo(float x, float y) {
		double result = Integer.MAX_VALUE;
		int i;
		ControlPoint[] handles;
		try {
			handles = computeHandles();
			// Covers edges 0-1, 1-2 and 2-3; the closing edge 3-0 is checked after the loop.
			for (i = 0; i < handles.length - 1; i++) {
				EditableLine line = new EditableLine(context, handles[i].centerX, handles[i].centerY,
						handles[i + 1].centerX, handles[i + 1].centerY);
				line.setStyle(tolerance, 0.0f, 1);
				double distance = line.distanceToSegment(x, y);
				if (distance < result) {
					result = distance;
				}
			}
			EditableLine line = new EditableLine(context, handles[handles.length - 1].centerX,
					handles[handles.length - 1].centerY, handles[0].centerX, handles[0].centerY);
			line.setStyle(tolerance, 0.0f, 1);
			double distance = line.distanceToSegment(x, y);
			if (distance < result) {
				result = distance;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		// A point inside the shape counts as distance zero
		try {
			PointF[] el = new PointF[handles.length];
			for (int j = 0; j < handles.length; j++) {
				el[j] = new PointF(handles[j].centerX, handles[j].centerY);

			}
			if (new CurvePath(context).isInsidePolygon(el, handles.length, new PointF(x, y))) {

				result = 0.0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Each axis scales so the output matches bounds: width 100 on a 200 px bitmap gives scaleX
	 * 0.5. Sizes below 1 are raised to 1 so the output never has zero size.
	 */
	public void scaleBitmap() {
		try {
			scaleX = Math.max(1.f, bounds.width()) / sourceBitmap.getWidth();
			scaleY = Math.max(1.f, bounds.height()) / sourceBitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);

			if (scaledBitmap != null) {
				// Bitmap.createBitmap can return the source itself when nothing changes, so
				// recycling that object would destroy sourceBitmap.
				if (scaledBitmap != sourceBitmap) {
					scaledBitmap.recycle();
				}
				scaledBitmap = null;
			}
			try {
				scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
						sourceBitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
				} catch (OutOfMemoryError err) {
					System.gc();
					err.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createArrowBitmap() {
		try {
			// Uses the same ratio as drawArrow, so the arrow image grows with the extent of points
			// compared with bounds.
			float ratio = Math.max(Math.abs(points[2] - points[0]), Math.abs(points[3] - points[1]))
					/ Math.max(bounds.width(), bounds.height());
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);

			if (arrowBitmap != null) {
				if (arrowBitmap != scaledBitmap) {
					arrowBitmap.recycle();
				}
				arrowBitmap = null;
			}
			try {
				arrowBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
						scaledBitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
				} catch (OutOfMemoryError err) {
					System.gc();
					err.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as one of the three CurvePath checks accepts the point, tried in the
	 * order shown.
	 */
	public boolean containsPoint(float x, float y) {
		boolean result = false;
		try {
			ControlPoint[] handles = computeHandles();
			CurvePath path = new CurvePath(null);
			path.setStyle(tolerance, tolerance, 0.0f, 1, 1);
			for (int i = 0; i < handles.length; i++) {
				path.points.add(handles[i]);
			}

			path.setClosed(true);
			if (path.hitsPoint(x, y)) {
				result = true;
			} else if (path.hitsOutline(x, y)) {
				result = true;
			} else if (path.containsInPolygon(x, y)) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each bitmap is recycled and cleared; loadBitmap and scaleBitmap are needed before drawing
	 * again.
	 */
	public void recycleBitmaps() {
		try {
			if (sourceBitmap != null) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
			if (arrowBitmap != null) {
				arrowBitmap.recycle();
				arrowBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the axis-aligned box around the rotated corners, widened by 40 px on each side; corners
	 * spanning x 100..300 mark x below 60 or above 340 as outside.
	 */
	public boolean isOutside(float x, float y) {
		boolean result = false;
		try {
			ControlPoint[] handles = computeHandles();
			float minX = handles[0].centerX;
			float maxX = handles[0].centerX;
			float minY = handles[0].centerY;
			float maxY = handles[0].centerY;
			for (int i = 1; i < handles.length; i++) {
				if (handles[i].centerX < minX) {
					minX = handles[i].centerX;
				}
				if (handles[i].centerX > maxX) {
					maxX = handles[i].centerX;
				}
				if (handles[i].centerY < minY) {
					minY = handles[i].centerY;
				}
				if (handles[i].centerY > maxY) {
					maxY = handles[i].centerY;
				}
			}

			if (x < minX - 40 || x > maxX + 40 || y < minY - 40 || y > maxY + 40) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Always allocates a new array, left as zeros when bounds is null, for setContext to read back
	 * after deserialization.
	 */
	public void saveBounds() {
		try {
			savedBounds = new float[4];
			if (bounds != null) {
				savedBounds[0] = bounds.left;
				savedBounds[1] = bounds.top;
				savedBounds[2] = bounds.right;
				savedBounds[3] = bounds.bottom;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds new ControlPoints from points each time, independent of the handles field. Corners 0
	 * and 2 come straight from points, and the flag decides which mixed corner becomes handle 1
	 * and which becomes handle 3.
	 */
	public ControlPoint[] computeHandles() {
		ControlPoint[] handles = new ControlPoint[4];
		try {
			float centerX = (points[0] + points[2]) / 2.0f;
			float centerY = (points[1] + points[3]) / 2.0f;
			float direction = 0.0f;
			int sx = 1;
			double diag = Math.sqrt(Math.pow(points[0] - centerX, 2.0) + Math.pow(points[1] - centerY, 2.0));

			handles[0] = new ControlPoint(points[0], points[1], 5.0f, null);
			handles[2] = new ControlPoint(points[2], points[3], 5.0f, null);
			if (points[4] == 0.0f) {
				handles[1] = new ControlPoint(points[2], points[1], 5.0f, null);
				handles[3] = new ControlPoint(points[0], points[3], 5.0f, null);
			} else {
				handles[1] = new ControlPoint(points[0], points[3], 5.0f, null);
				handles[3] = new ControlPoint(points[2], points[1], 5.0f, null);
			}

			// Pick the rotation direction from the corner order and the quarter-turn flag
			direction = (points[2] - points[0]) * (points[3] - points[1]);
			if (direction > 0.0f) {
				if (points[4] == 0.0f) {
					sx = 1;
				} else {
					sx = -1;
				}
			} else if (direction < 0.0f) {
				if (points[4] == 0.0f) {
					sx = -1;
				} else {
					sx = 1;
				}
			} else if (points[2] == points[0] && points[3] == points[1]) {
				if (points[4] == 0.0f) {
					sx = 1;
				} else {
					sx = -1;
				}
			} else if (points[2] == points[0]) {
				if (points[1] < points[3]) {
					if (points[4] == 0.0f) {
						sx = 1;
					} else {
						sx = -1;
					}
				} else {
					if (points[4] == 0.0f) {
						sx = -1;
					} else {
						sx = 1;
					}
				}
			} else if (points[0] < points[2]) {
				if (points[4] == 0.0f) {
					sx = 1;
				} else {
					sx = -1;
				}
			} else {
				if (points[4] == 0.0f) {
					sx = -1;
				} else {
					sx = 1;
				}
			}

			// Each corner is turned about the points center by sx times angle, keeping its
			// distance, with y pointing up as in updateHandles; on an exception the returned array
			// may hold nulls.
			for (int i = 0; i < 4; i++) {
				double objAngle = Math.atan2(-(handles[i].centerY - centerY), handles[i].centerX - centerX);
				handles[i].setPosition(
						(float) (diag * Math.cos(objAngle + sx * angle)) + centerX,
						centerY - (float) (diag * Math.sin(objAngle + sx * angle)), 5.0f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handles;
	}

	/**
	 * Copies all five values, flag included, into a new array so later edits to points leave the
	 * baseline unchanged.
	 */
	public void savePoints() {
		try {
			savedPoints = new float[] { points[0], points[1], points[2], points[3], points[4] };
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, translate with temp 1 and scaleSavedPoints need a new savePoints call to have a
	 * baseline.
	 */
	public void clearSavedPoints() {
		savedPoints = null;
	}
}
