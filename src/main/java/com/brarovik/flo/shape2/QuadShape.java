/*
 * Holds a four-point shape whose handles sit right, above, left and below a center, rotated by an
 * angle, and keeps two views of it. The handles hold the on-screen geometry and are rebuilt from
 * center, size and angle by updateHandles or dragged by moveHandle. The bounds array and the
 * outline points hold a mapped copy: updateBounds takes the handles' box, rotateBounds90,
 * mirrorBounds and the scale and shift methods transform it, and updateOutline fits the handle
 * shape into it. draw paints the handles and drawFilled paints the outline. Every method catches
 * and prints its own exceptions, so a failure part way leaves fields partly updated.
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

public class QuadShape implements Serializable {
	public float centerX;
	public float centerY;
	public float width;
	public float height;
	public float strokeWidth;
	public int strokeColor;
	public int fillColor;
	/**
	 * Four points; index 0 is along the angle, 1 at angle+π/2, 2 opposite 0 and 3 opposite 1, and
	 * the drawn polygon joins them in index order.
	 */
	public ControlPoint[] handles;
	/**
	 * Filled only by updateOutline; the constructor allocates the array with null slots.
	 */
	public ControlPoint[] outline;
	// 1 = fill only, 2 = stroke only, 3 = fill and stroke
	public int styleMode;
	// 2 = dashed, 3 = dotted, anything else = solid line
	public int dashType;
	/**
	 * Six values: min x, min y, max x, max y, a flag that rotateBounds90 toggles between 0 and 1
	 * to swap axes, and the stroke width in this mapped space.
	 */
	public float[] bounds;
	public Annotation label;
	public double angle;
	public int labelEnabled;
	/**
	 * Snapshot taken by saveBounds that scaleBounds and shiftBounds(1) work from.
	 */
	public float[] savedBounds;
	public ArrayList<Integer> marks;
	public float padding;
	/**
	 * Fixed corner that axis-aligned dragging measures the rectangle from; only the constructor
	 * sets it.
	 */
	public float anchorX;
	public float anchorY;
	public boolean axisAligned;
	public int kind;

	/**
	 * Example: x=100, y=50, w=40, h=20 gives handles (120,50), (100,40), (80,50), (100,60). bounds
	 * is not created here, so updateBounds must run before anything reads it.
	 */
	public QuadShape(float x, float y, float w, float h, int ll) {
		this.centerX = x;
		this.centerY = y;
		this.width = w;
		this.height = h;
		this.angle = 0;
		this.labelEnabled = ll;
		try {
			handles = new ControlPoint[4];
			handles[0] = new ControlPoint(centerX + w / 2, centerY, 5, null);
			handles[1] = new ControlPoint(centerX, centerY - h / 2, 5, null);
			handles[2] = new ControlPoint(centerX - w / 2, centerY, 5, null);
			handles[3] = new ControlPoint(centerX, centerY + h / 2, 5, null);

			axisAligned = true;

			this.anchorX = x;
			this.anchorY = y;

			outline = new ControlPoint[4];
			// styleMode and strokeWidth are still 0 here, so the padding comes from the width
			// alone.
			updateMargin();

			marks = new ArrayList<Integer>();


		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns -1 for an empty list; because the comparison is strict, a tie keeps the earlier
	 * index.
	 */
	public int nearestIndex(ArrayList<ControlPoint> points, float _x, float _y) {
		int result = -1;
		try {
			if (points.size() > 0) {
				double min = points.get(0).distanceTo(_x, _y);
				result = 0;
				for (int i = 1; i < points.size(); i++) {
					double dist = points.get(i).distanceTo(_x, _y);
					if (dist < min) {
						min = dist;
						result = i;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * The list holds the same ControlPoint objects as the shape, so moving them moves the shape.
	 */
	public ArrayList<ControlPoint> getHandles(Context mContext) {
		ArrayList<ControlPoint> points = new ArrayList<ControlPoint>();
		try {
			for (int i = 0; i < handles.length; i++) {
				points.add(handles[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return points;
	}

	/**
	 * W is the width left inside the stroke, clamped at 0 (fill-only ignores the stroke). Example:
	 * width 30, stroke 6, styleMode 2 gives W=24 and padding 4; W=10 gives floor(2.5)=2; W below 4
	 * gives 0.
	 */
	public void updateMargin() {
		try {
			float W = (styleMode == 1) ? Math
					.max(width, 0) : Math.max(width - strokeWidth, 0);
			if (W >= 16)
				padding = 4f;
			else if (W >= 4 && W < 16)
				padding = (float) Math.floor(W / 4);
			else if (W < 4)
				padding = 0f;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wraps the angle by one turn at most; 4.0 becomes 4.0-2π≈-2.28. Handles are not moved here,
	 * so updateHandles must follow for them to reflect the new angle.
	 */
	public void setAngle(double a) {
		try {
			this.angle = a;
			if (this.angle > Math.PI)
				this.angle -= 2.0 * Math.PI;
			else if (this.angle < -Math.PI)
				this.angle += 2.0 * Math.PI;

			if (label != null)
				label.setRotation(this.angle);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs savedBounds from saveBounds. Index 4 is skipped because it is the axis-swap flag, not
	 * a length.
	 */
	public void scaleBounds(float f) {
		try {
			bounds[0] = savedBounds[0] * f;
			bounds[1] = savedBounds[1] * f;
			bounds[2] = savedBounds[2] * f;
			bounds[3] = savedBounds[3] * f;
			bounds[5] = savedBounds[5] * f;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Center scales per axis, size and stroke by the single factor f; handles are then rebuilt,
	 * bounds are taken from them (with label coordinates), and the outline is fitted to those
	 * bounds, in that order since each step reads the one before.
	 */
	public void scale(float sx, float sy, float f) {
		try {
			centerX *= sx;
			centerY *= sy;
			width *= f;
			height *= f;
			strokeWidth *= f;

			updateHandles();
			updateBounds(1);
			updateOutline();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets geometry and rebuilds handles but not bounds or outline; the label is collapsed to a
	 * zero-size box at the new center.
	 */
	public void set(float x, float y, float w, float h, double a) {
		try {
			centerX = x;
			centerY = y;
			width = w;
			height = h;
			angle = a;
			updateMargin();

			if (label != null) {
				label.setCenter(x, y);
				label.bounds.set(x, y, x, y);
				label.updateHandlePositions();
			}
			updateHandles();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Allocates a fresh array each call, so earlier references to bounds stop seeing changes, and
	 * the swap flag at index 4 resets to 0.
	 */
	public void updateBounds(int _id) {
		try{
			bounds = new float[6];
			bounds[0] = Math.min(handles[0].centerX, Math.min(handles[1].centerX, Math.min(handles[2].centerX, handles[3].centerX)));
			bounds[1] = Math.min(handles[0].centerY, Math.min(handles[1].centerY, Math.min(handles[2].centerY, handles[3].centerY)));
			bounds[2] = Math.max(handles[0].centerX, Math.max(handles[1].centerX, Math.max(handles[2].centerX, handles[3].centerX)));
			bounds[3] = Math.max(handles[0].centerY, Math.max(handles[1].centerY, Math.max(handles[2].centerY, handles[3].centerY)));
			bounds[4] = 0;
			bounds[5] = strokeWidth;
			if (_id == 1)
				if (label != null)
					label.updateCoords();
		}catch(Exception ex){ex.printStackTrace();}
	}

	public void moveHandle(int num, float x, float y) {
		try {
			// Axis-aligned mode ignores which handle is dragged: the shape spans the box between
			// the anchor and the drag point. Example: anchor (10,10), drag (50,30) gives width 40,
			// height 20, center (30,20).
			if (axisAligned){
				float x1 = Math.min(anchorX, x), x2 = Math.max(anchorX, x);
				float y1 = Math.min(anchorY, y), y2 = Math.max(anchorY, y);
				width = x2 - x1;
				height = y2 - y1;
				centerX = (x1 + x2) / 2;
				centerY = (y1 + y2) / 2;
				angle = 0;

				handles[0].setPosition(centerX + width / 2, centerY, 5f);
				handles[1].setPosition(centerX, centerY - height / 2, 5f);
				handles[2].setPosition(centerX - width / 2, centerY, 5f);
				handles[3].setPosition(centerX, centerY + height / 2, 5f);

				updateMargin();

				if (label != null) {
					label.setCenter(centerX, centerY);
					label.bounds.set(centerX, centerY, centerX, centerY);
					label.updateHandlePositions();
				}
			}else{
				// Rotated mode keeps the opposite handle fixed and slides handle num along its own
				// axis; oldangle is the direction from the opposite handle to handle num.
				int oppositeIndex =  (num+2) % 4;
				double oldangle;
				if ((num % 2) == 0) {
					oldangle = (num == 0) ? angle : angle + Math.PI;
				} else {
					oldangle = (num == 1) ? angle + Math.PI / 2 : angle - Math.PI
							/ 2;
				}
				// The y difference is negated because screen y grows downward while the angle is
				// measured counter-clockwise.
				double tha = Math
						.atan2(-(y - handles[oppositeIndex].centerY),
								(x - handles[oppositeIndex].centerX));

				double hyp = Math.sqrt(Math.pow(x - handles[oppositeIndex].centerX, 2)
						+ Math.pow(y - handles[oppositeIndex].centerY, 2));
				// L is the drag vector projected onto the handle's axis. Example: angle 0, num 0,
				// opposite at (0,0), drag to (30,40): hyp=50, cos of the angle gap is 0.6, so L=30
				// and handle 0 lands at (30,0). The absolute value keeps L positive even when
				// dragged past the opposite handle.
				double L = hyp * Math.abs(Math.cos(Math.abs(tha - oldangle)));
				handles[num].setPosition(
					handles[oppositeIndex].centerX + (float) (L * Math.cos(oldangle)),
					handles[oppositeIndex].centerY	- (float) (L * Math.sin(oldangle)),	5);

				centerX = (handles[num].centerX + handles[oppositeIndex].centerX) / 2;
				centerY = (handles[num].centerY + handles[oppositeIndex].centerY) / 2;
				// Opposite handles are a full width or height apart, so L becomes that dimension
				// directly, and the cross pair is re-placed around the new center.
				if ((num % 2) == 0) {
					width = (float) L;
					handles[1].setPosition(centerX + (float) (height / 2
							* Math.cos(angle + Math.PI / 2)), centerY
							- (float) (height / 2
									* Math.sin(angle + Math.PI / 2)), 5);
					handles[3].setPosition(centerX + (float) (height / 2
							* Math.cos(angle - Math.PI / 2)), centerY
							- (float) (height / 2
									* Math.sin(angle - Math.PI / 2)), 5);
				} else {
					height = (float) L;
					handles[0].setPosition(centerX + (float) (width / 2
							* Math.cos(angle)), centerY - (float) (width / 2
							* Math.sin(angle)), 5);
					handles[2].setPosition(centerX + (float) (width / 2
							* Math.cos(angle + Math.PI)), centerY
							- (float) (width / 2 * Math.sin(angle + Math.PI)), 5);
				}
				updateMargin();
				if (label != null)
					label.setCenter(centerX, centerY);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Padding depends on stroke width and styleMode, so it is recomputed after they change.
	 */
	public void setStyle(int sc, int fc, float sw, int dt, int st) {
		try {
			strokeColor = sc;
			fillColor = fc;
			strokeWidth = sw;
			dashType = dt;
			styleMode = st;
			updateMargin();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each mirrored x becomes c[0]-x (or y becomes c[1]-y for id 2), which can leave min above
	 * max; updateOutline's sign factors accept that. Other ids change nothing.
	 */
	public void mirrorBounds(int id, int[] c) {
		try {
			if (id == 1) {
				bounds[0] = c[0] - bounds[0];
				bounds[2] = c[0] - bounds[2];
			} else if (id == 2) {
				bounds[1] = c[1] - bounds[1];
				bounds[3] = c[1] - bounds[3];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Canvas on a Bitmap needs a mutable bitmap; otherwise the exception is caught and nothing is
	 * drawn.
	 */
	public void drawOn(Bitmap bmp, int ll) {
		try {
			draw(new Canvas(bmp), ll);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void draw(Canvas canvas, int ll) {
		try {
			Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			if ((styleMode == 1)
					|| (styleMode == 3)) {
				fillPaint.setColor(fillColor);
				fillPaint.setStyle(Paint.Style.FILL);
			}
			if ((styleMode == 2)
					|| (styleMode == 3)) {
				blackPaint.setColor(strokeColor);
				blackPaint.setStyle(Paint.Style.STROKE);
				blackPaint.setStrokeWidth(strokeWidth);
				// Dotted example: stroke 10 gives 10 on, 2+13·9/9=15 off; stroke 1 gives 1 on, 2
				// off. Any other dashType draws solid.
				switch (dashType) {
				case 2:
					blackPaint.setPathEffect(new DashPathEffect(new float[] {
							20, 20 }, 0));
					break;
				case 3:
					blackPaint
							.setPathEffect(new DashPathEffect(new float[] {
									strokeWidth,
									2
											+ (13 * (strokeWidth - 1))
											/ 9 }, 0));
					break;
				}
			}
			Path path = new Path();
			path.moveTo(handles[0].centerX, handles[0].centerY);
			// The loop ends by drawing back to handle 0 before close, joining all four edges.
			for (int i = 0; i < 4; i++) {
				path.lineTo(handles[(i + 1) % 4].centerX,
						handles[(i + 1) % 4].centerY);
			}
			path.close();

			if ((styleMode == 1)
					|| (styleMode == 3))
				canvas.drawPath(path, fillPaint);
			if ((styleMode == 2)
					|| (styleMode == 3))
				canvas.drawPath(path, blackPaint);
			if (ll == 1)
				if (label != null) {
					// The label text is given the inner width minus padding on both sides.
					float W = (styleMode == 1) ? Math
							.max(width, 0) : Math.max(width - strokeWidth, 0);
					label.renderText(canvas, W - 2 * padding);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the outline, not the handles, using the mapped stroke width bounds[5].
	 */
	public void drawFilled(Canvas canvas, int ll, int c, int fc) {
		try {
			Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			if ((styleMode == 1)
					|| (styleMode == 3)) {
				fillPaint.setStyle(Paint.Style.FILL);
			}
			if ((styleMode == 2)
					|| (styleMode == 3)) {
				blackPaint.setStyle(Paint.Style.STROKE);
				blackPaint.setStrokeWidth(bounds[5]);
				// Dash lengths are multiplied by bounds[5]/strokeWidth so the pattern keeps its
				// proportion; dashed with stroke 4 and bounds[5] 2 gives 10 on, 10 off.
				switch (dashType) {
				case 2:
					blackPaint
							.setPathEffect(new DashPathEffect(new float[] {
									20 * bounds[5] / strokeWidth,
									20 * bounds[5] / strokeWidth }, 0));
					break;
				case 3:
					blackPaint
							.setPathEffect(new DashPathEffect(
									new float[] {
											bounds[5],
											(2
													+ (13 * (strokeWidth - 1))
													/ 9)
													* bounds[5] / strokeWidth },
											0));
					break;
				}
			}
			// If either passed color differs from the shape's own, c and fc are used; otherwise
			// both paints take ll as one color.
			if ((c != strokeColor) || (fc != fillColor)) {
				blackPaint.setColor(c);
				fillPaint.setColor(fc);
			} else {
				blackPaint.setColor(ll);
				fillPaint.setColor(ll);
			}
			Path path = new Path();
			path.moveTo(outline[0].centerX, outline[0].centerY);
			for (int i = 0; i < outline.length; i++) {
				path.lineTo(outline[(i + 1) % outline.length].centerX,
						outline[(i + 1) % outline.length].centerY);
			}
			path.close();

			if ((styleMode == 1)
					|| (styleMode == 3))
				canvas.drawPath(path, fillPaint);
			if ((styleMode == 2)
					|| (styleMode == 3))
				canvas.drawPath(path, blackPaint);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a label at the center only when labelEnabled is 1; otherwise any existing label is
	 * dropped.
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
			} else
				label = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setAxisAligned(boolean b) {
		try{
			axisAligned = b;
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Maps each corner (x,y) to (c[1]-y, x) and toggles the swap flag. Example: c[1]=100 and
	 * bounds (10,20,30,60) become (80,10,40,30). The stroke at index 5 is kept.
	 */
	public void rotateBounds90(int[] c) {
		try{
			float x1, y1, x2, y2;
			x1 = bounds[0]; y1 = bounds[1];
			x2 = bounds[2]; y2 = bounds[3];
			bounds[0] = c[1] - y1;
			bounds[1] = x1;
			bounds[2] = c[1] - y2;
			bounds[3] = x2;
			bounds[4] = (bounds[4] == 0) ? 1 : 0;
		}catch(Exception ex){ex.printStackTrace();}
	}

	public void shiftBounds(int[] c, int _id) {
		try{
			if (_id == 1){
				// F is the current x span over the saved one. Example: saved 0..100, current 0..50
				// gives F=0.5; with c[0]=20 saved becomes -20..80 and bounds -10..40, so the shift
				// is applied at the saved scale.
				float F = (bounds[2] - bounds[0]) / (savedBounds[2] - savedBounds[0]);
				savedBounds[0] -= c[0];
				savedBounds[1] -= c[1];
				savedBounds[2] -= c[0];
				savedBounds[3] -= c[1];
				bounds[0] = savedBounds[0] * F;
				bounds[1] = savedBounds[1] * F;
				bounds[2] = savedBounds[2] * F;
				bounds[3] = savedBounds[3] * F;
				bounds[5] = F * savedBounds[5];
			}else{
				// Any id other than 1 translates bounds directly and leaves savedBounds alone.
				bounds[0] -= c[0];
				bounds[1] -= c[1];
				bounds[2] -= c[0];
				bounds[3] -= c[1];
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Tests only the polygon's area through the handles, with no stroke tolerance.
	 */
	public boolean containsPoint(float _x, float _y) {
		boolean result = false;
		try{
			PointF[] points = new PointF[4];
			for (int i = 0; i < points.length; i++)
				points[i] = new PointF(handles[i].centerX,
						handles[i].centerY);
			CurvePath path = new CurvePath(null);
			result = path.isInsidePolygon(points, points.length, new PointF(_x, _y));
		}catch(Exception ex){ex.printStackTrace();}
		return result;
	}

	/**
	 * Checks edges first with the stroke width as tolerance (0 for fill-only), then the filled
	 * area for fill styles using halved coordinates, then the label, stopping at the first hit.
	 */
	public boolean hitTest(int X, int Y) {
		boolean result = false;
		try {
			for (int i = 0; i < handles.length; i++) {
				EditableLine line = new EditableLine(
						null,
						handles[i].centerX,
						handles[i].centerY,
						handles[(i + 1) % handles.length].centerX,
						handles[(i + 1) % handles.length].centerY);
				line.setStyle(strokeColor, ((styleMode == 1) ? 0 : strokeWidth),dashType);
				if (line.intersectsRect(X, Y)) {
					result = true;
					break;
				}
			}
			if ((!result)
					&& ((styleMode == 1) || (styleMode == 3))) {
				CurvePath path = new CurvePath(null);
				for (int i = 0; i < handles.length; i++) {
					path.points.add(handles[i]);
				}
				result = path.containsInPolygon(X / 2f, Y / 2f);
			}
			if ((!result) && (label != null))
				result = label.containsPoint(X, Y);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Same layout as the constructor but rotated; y is subtracted for screen coordinates. Example:
	 * center (100,50), width 40, angle π/2 puts handle 0 at (100,30).
	 */
	public void updateHandles() {
		try{
			handles[0].setPosition(centerX + (float) (width / 2
					* Math.cos(angle)), centerY	- (float) (width / 2
					* Math.sin(angle)), 5);
			handles[1].setPosition(centerX + (float) (height / 2
					* Math.cos(angle + Math.PI / 2)), centerY
					- (float) (height / 2
							* Math.sin(angle + Math.PI / 2)), 5);
			handles[2].setPosition(centerX
					+ (float) (width / 2 * Math.cos(angle + Math.PI)),
					centerY
							- (float) (width / 2 * Math.sin(angle + Math.PI)),
					5);
			handles[3].setPosition(centerX + (float) (height / 2
					* Math.cos(angle - Math.PI / 2)), centerY
					- (float) (height / 2
							* Math.sin(angle - Math.PI / 2)), 5);
			if (label != null)
				label.updateHandlePositions();
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Moves center, handles and label; bounds and outline are not changed.
	 */
	public void move(float T_X, float T_Y) {
		try{
			centerX += T_X;
			centerY += T_Y;
			for (int i = 0; i < handles.length; i++) {
				handles[i].setPosition(handles[i].centerX + T_X,
						handles[i].centerY + T_Y, 5);
			}
			if (label != null)
				label.moveBy(T_X, T_Y);
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Smallest distance to any outline edge, replaced by 0 when a filled shape contains the point.
	 * If outline is not built, the initial Integer.MAX_VALUE is returned.
	 */
	public double distanceTo(float X, float Y) {
		double result = Integer.MAX_VALUE;
		try {
			for (int i = 0; i < outline.length; i++) {
				EditableLine line = new EditableLine(
						null,
						outline[i].centerX,
						outline[i].centerY,
						outline[(i + 1) % outline.length].centerX,
						outline[(i + 1) % outline.length].centerY);
				line.setStyle(strokeColor,
						((styleMode == 1) ? 0 : bounds[5]), dashType);
				double dist = line.distanceToSegment(X, Y);
				if (dist < result)
					result = dist;
			}
			if ((styleMode == 1) || (styleMode == 3)) {
				PointF[] points = new PointF[outline.length];
				for (int i = 0; i < points.length; i++)
					points[i] = new PointF(outline[i].centerX,outline[i].centerY);
				CurvePath path = new CurvePath(null);
				result = (path.isInsidePolygon(points,points.length, new PointF(X, Y)) ? 0 : result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void updateOutline() {
		try {
			RectF r = new RectF(handles[0].centerX,
					handles[0].centerY, handles[0].centerX,
					handles[0].centerY);
			for (int i = 1; i < handles.length; i++) {
				if (handles[i].centerX < r.left)
					r.left = handles[i].centerX;
				if (handles[i].centerX > r.right)
					r.right = handles[i].centerX;
				if (handles[i].centerY < r.top)
					r.top = handles[i].centerY;
				if (handles[i].centerY > r.bottom)
					r.bottom = handles[i].centerY;
			}
			PointF[] P = new PointF[4];
			for (int i = 0; i < handles.length; i++) {
				float x = (handles[i].centerX - r.left);
				float y = (handles[i].centerY - r.top);
				P[i] = new PointF(x, y);
			}
			// F is the mapped span (x span, or y span when the swap flag is set) over the handles'
			// box width. Example: box width 40, bounds x span 20 gives F=0.5, so a handle at
			// relative (40,10) lands at (bounds[0]+20, bounds[1]+5).
			float F = Math.abs((bounds[4] == 0) ? bounds[2] - bounds[0] : bounds[3]- bounds[1]) / r.width();
			// Signs of the spans let mirrored bounds, where min exceeds max, flip the shape
			// instead of shrinking it.
			int a = (int) Math.signum(bounds[2] - bounds[0]), d = (int) Math.signum(bounds[3] - bounds[1]);
			for (int i = 0; i < P.length; i++) {
				outline[i] = new ControlPoint(
						bounds[0]
								+ (a * F * ((bounds[4] == 0) ? P[i].x
										: P[i].y)),
						bounds[1]
								+ (d * F * ((bounds[4] == 0) ? P[i].y
										: P[i].x)), 5, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Eight new points: each outline corner followed by the midpoint of its edge to the next; they
	 * are copies, so changing them leaves the outline untouched.
	 */
	public ArrayList<ControlPoint> getOutlineHandles() {
		ArrayList<ControlPoint> points = new ArrayList<ControlPoint>();
		try {
			for (int i = 0; i < outline.length; i++) {
				points.add(new ControlPoint(outline[i].centerX,outline[i].centerY, 5, null));
				float X = (outline[i].centerX + outline[(i + 1)% outline.length].centerX) / 2;
				float Y = (outline[i].centerY + outline[(i + 1)% outline.length].centerY) / 2;
				points.add(new ControlPoint(X, Y, 5, null));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return points;
	}

	public boolean isInside(float _x, float _y) {
		boolean result = false;
		try {
			boolean isNearPoint = false;
			for (int i = 0; i < outline.length; i++) {
				if (outline[i].contains(_x, _y)) {
					isNearPoint = true;
					break;
				}
			}
			boolean isNearSegment = false;
			for (int i = 0; i < outline.length; i++) {
				EditableLine line = new EditableLine(null, outline[i].centerX,
						outline[i].centerY, outline[(i + 1) % outline.length].centerX,
						outline[(i + 1) % outline.length].centerY);
				line.setStyle(strokeColor, ((styleMode == 1) ? 0 : bounds[5]), dashType);
				if (line.isNearSegment(_x, _y)) {
					isNearSegment = true;
					break;
				}
			}
			PointF[] points = new PointF[outline.length];
			for (int i = 0; i < points.length; i++)
				points[i] = new PointF(outline[i].centerX,outline[i].centerY);
			CurvePath path = new CurvePath(null);
			boolean b = path.isInsidePolygon(points, outline.length, new PointF(_x, _y));
			// Filled styles accept the interior or a point near an edge or corner; stroke-only
			// accepts only near edges or corners; any other styleMode returns false.
			if ((styleMode == 1) || (styleMode == 3))
				result = (b || isNearSegment || isNearPoint);
			else if (styleMode == 2)
				result = (isNearSegment || isNearPoint);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public boolean isNear(float _x, float _y) {
		boolean result = false;
		try {
			// True when the point lies more than 40 units beyond the bounds box on any side, false
			// inside that margin.
			result = ((_x < (Math.min(bounds[0], bounds[2]) - 40)) ? true : ((_x > Math.max(bounds[0], bounds[2]) + 40))? true: ((_y < (Math.min(bounds[1], bounds[3]) - 40)) ? true :((_y > Math.max(bounds[1], bounds[3]) + 40)) ? true : false));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void saveBounds() {
		try{
			// Copies the values, so later changes to bounds leave the snapshot as it was.
			savedBounds = new float[] { bounds[0], bounds[1], bounds[2],
					bounds[3], bounds[4], bounds[5] };
		}catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * After this, scaleBounds and shiftBounds(1) fail until saveBounds runs again; the exception
	 * is caught and printed.
	 */
	public void resetSavedBounds() {
		savedBounds = null;
	}
}
