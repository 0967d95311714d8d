/*
 * Holds an axis-aligned rectangle in rect as left, top, right, bottom, plus baseRect, a saved copy
 * that scaleRect and moveRect use as their unscaled reference. baseRect is null until saveBaseRect
 * runs. drawPoint stamps a square point on a bitmap and records its integer bounds, which
 * resetRect then copies into rect. The rect can be flipped, rotated, moved, hit-tested and drawn
 * with a dashed center marker. createHandles gives one ControlPoint at its center, and
 * nearestIndex picks the closest handle.
 */
package com.brarovik.flo.shape2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;

public class SelectionRect implements Serializable {
	
	public float centerX;
	public float centerY;
	public float rect[];
	public float baseRect[];
	public int color;
	public float size;
	public int strokeWidth;
	public int top;
	public int bottom;
	public int left;
	public int right;
	public boolean selected;
	
	public SelectionRect(int color, int width) {
		this.color = color;
		this.size = width;
		this.strokeWidth = width;		
		centerX = -100;
		centerY = -100;
		selected = false;
		rect = new float[4];
	}

	/**
	 * Returns -1 for an empty list; ties keep the lower index because the comparison is strict.
	 */
	public int nearestIndex(ArrayList<ControlPoint> handles, float x, float y) {
		int index = -1;
		try {
		if (handles.size() > 0) {
			double distance = handles.get(0).distanceTo(x, y);
			index = 0;
			for (int i=1; i<handles.size(); i++) {
				double d = handles.get(i).distanceTo(x, y);
				if (d < distance) {
					index = i;
					distance = d;
				}
			}
		}
		} catch (Exception e) {e.printStackTrace();}
		return index;
	}

	public void resetRect() {
		try {
		// Builds a fresh array from the bounds drawPoint last computed instead of writing into the
		// old one.
		rect = new float[4];
		rect[0] = left;
		rect[1] = top;
		rect[2] = right;
		rect[3] = bottom;
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void scaleRect(float scale) {
		try {
		// Scales about the origin, e.g. baseRect (10,20,30,40) with scale 2 gives (20,40,60,80).
		rect[0] = baseRect[0] * scale;
		rect[1] = baseRect[1] * scale;
		rect[2] = baseRect[2] * scale;
		rect[3] = baseRect[3] * scale;
		}catch(Exception e) {e.printStackTrace();}
	}

	public void setCenter(float x, float y) {
		this.centerX = x;
		this.centerY = y;
	}

	public void setPaint(int color, int strokeWidth) {
		this.color = color;
		this.size = strokeWidth;
		this.strokeWidth = strokeWidth;
		
	}

	// type 1 mirrors horizontally, type 2 vertically
	public void flipRect(int type, int[] iSize) {
		try {
		if(type == 1) {
			float l = rect[0];	
			float r = rect[2];
			// Mirrors across image width iSize[0]: with width 100, left 10 and right 30 become 70
			// and 90, so left stays below right.
			rect[0] = iSize[0] - r;
			rect[2] = iSize[0] - l;
		}
		else if(type == 2){
			float t = rect[1];	
			float b = rect[3];
			rect[1] = iSize[1] - b;
			rect[3] = iSize[1] - t;
		}
		} catch (Exception e) {e.printStackTrace();}
	}

	public void drawPoint(Bitmap bitmap) {
		try {
			Canvas canvas = new Canvas(bitmap); 
			float drawX, drawY;
			// Even widths add 1 and odd widths add 0.5 to the truncated center. E.g. center 10.7
			// with width 4 gives drawX 11, left 9, right 13; with width 3 it gives drawX 10.5,
			// left 9, right 12.
			if (strokeWidth%2 == 0) {
				drawX = (int)centerX+ 1; 
				drawY = (int)centerY+ 1;
			} else {
				drawX = (int)centerX+ (float)0.5; 
				drawY = (int)centerY+ (float)0.5;
			}		
			left = (int) drawX - strokeWidth/2;
			right = left + strokeWidth;
			top = (int) drawY - strokeWidth/2;
			bottom = top + strokeWidth;
			Paint pointPaint = new Paint();
			pointPaint.setStyle(Paint.Style.STROKE);
			pointPaint.setStrokeWidth(strokeWidth);
			pointPaint.setColor(color);
			canvas.drawPoint(drawX, drawY, pointPaint);
		} catch (Exception e) {e.printStackTrace();}
	}

	public void draw(Canvas c, int color2, int color3) {
		try {
			Paint p = new Paint();
			p.setColor(color2);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(5);
		    p.setPathEffect(new DashPathEffect(new float[]{16, 16}, 0));
			// Dashed 40-by-40 square around the rect's center, drawn first so the filled rect
			// paints over it where they overlap.
			c.drawRect((rect[0]+rect[2])/2 - 20, (rect[1]+rect[3])/2 -20, (rect[0]+rect[2])/2 + 20, (rect[1]+rect[3])/2 +20, p);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(1);
			p.setColor(color3);
		    c.drawRect(rect[0] , rect[1], rect[2], rect[3], p);
		} catch (Exception e) {e.printStackTrace();}
	}

	public void setSelected(boolean sl) {
		this.selected = sl;
	}

	public void rotateRect(int[] iSize) {
		try {
		float l = rect[0];
		float t = rect[1];
		float r = rect[2];
		float b = rect[3];
		// Rotates clockwise within an image of height iSize[1]: with height 100, (10,20,30,40)
		// becomes (60,10,80,30).
		rect[0] = iSize[1] - b;
		rect[1] = l;
		rect[2] = iSize[1] - t;
		rect[3] = r;
		} catch (Exception e) {e.printStackTrace();}
	}

	public void moveRect(int dX[], int cropNoBack) {
		try {
		if (cropNoBack == 1) {
			// The ratio of current width to base width; the shift is applied in base units and
			// then multiplied back. E.g. rect width 40 over base width 20 gives 2, so dX 5 moves
			// rect by 10.
			float zoomLevel = (rect[2] - rect[0])/(baseRect[2] - baseRect[0]);
			baseRect[0] -= dX[0];
			baseRect[1] -= dX[1];
			baseRect[2] -= dX[0];
			baseRect[3] -= dX[1];
			rect[0] = zoomLevel * baseRect[0];
			rect[1] = zoomLevel * baseRect[1];
			rect[2] = zoomLevel * baseRect[2];
			rect[3] = zoomLevel * baseRect[3];		
		}
		else {
			// dX is subtracted directly, so positive values move the rect left and up.
			rect[0] -= dX[0];
			rect[1] -= dX[1];
			rect[2] -= dX[0];
			rect[3] -= dX[1];
		}
		} catch (Exception e) {e.printStackTrace();}
	}

	// Distance from the point to the rectangle's edge, 0 when inside
	public double distanceTo(float x, float y) {
		double distance = Integer.MAX_VALUE;
		try {
		// Nine regions: above, beside or below crossed with left, between or right. Corners use
		// the distance to the nearest corner, and sides use the straight gap.
		if (y < rect[1]) {
			if (x < rect[0]) {
				distance = Math.sqrt((Math.pow(x-rect[0], 2) + Math.pow(y-rect[1], 2)));
			}
			else if ((x >= rect[0]) && (x<= rect[2])) {
				distance = rect[1] - y;
			}
			else {
				distance = Math.sqrt((Math.pow(x-rect[2], 2) + Math.pow(y-rect[1], 2)));
			}
		}
		else if ((y >= rect[1]) && (y<= rect[3])) {
			if (x < rect[0]) {
				distance = rect[0] - x;
			}
			else if ((x >= rect[0]) && (x<= rect[2])) {
				distance = 0;
			}
			else {
				distance = x - rect[2];
			}
		}
		else {
			if (x < rect[0]) {
				distance = Math.sqrt((Math.pow(x-rect[0], 2) + Math.pow(y-rect[3], 2)));
			}
			else if ((x >= rect[0]) && (x<= rect[2])) {
				distance = y - rect[3];
			}
			else {
				distance = Math.sqrt((Math.pow(x-rect[2], 2) + Math.pow(y-rect[3], 2)));
			}
		}
		} catch (Exception e) {e.printStackTrace();}
		return distance;
	}

	public ArrayList<ControlPoint> createHandles() {
		ArrayList<ControlPoint> list = new ArrayList<ControlPoint>();
		try {
		// One handle at the rect's center with size 5.
		list.add(new ControlPoint((rect[0]+rect[2])/2, (rect[1]+rect[3])/2, 5, null));
		} catch (Exception e) {e.printStackTrace();}
		return list;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isInside(float x, float y) {
		boolean isIn = true;
		try {
		// Edges of the 40-unit margin count as inside. If reading rect throws, this returns false,
		// as isOver also does.
		if(!(x>=(rect[0]-40) && x<=(rect[2]+40) && y>=(rect[1]-40) && y<=(rect[3]+40)))
			isIn = false;
		} catch (Exception e) {e.printStackTrace(); isIn = false;}
		return isIn;
	}

	public void saveBaseRect() {
		try {
		// Copies the values rather than the array, so later changes to rect leave baseRect as it
		// was.
		baseRect = new float[] {rect[0], rect[1], rect[2], rect[3]};
		} catch (Exception e) {e.printStackTrace();}
	}

	// True when the point lies outside the rectangle grown by 40 on each side
	public boolean isOver(float x, float y) {
		boolean isOutside = false;
		try {
		if(x<(rect[0]-40) || x>(rect[2]+40) || y<(rect[1]-40) || y>(rect[3]+40) )
			isOutside = true;
		} catch (Exception e) {e.printStackTrace();}
		return isOutside;
	}

	public void clearBaseRect() {
		// Until saveBaseRect runs again, scaleRect and the cropNoBack 1 branch of moveRect leave
		// rect unchanged.
		baseRect = null;
	}
}
