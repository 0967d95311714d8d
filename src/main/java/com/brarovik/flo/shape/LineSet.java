/*
 * Keeps a list of line segments, each stored as the four integers left, top, right and bottom
 * copied from a Rect, and strokes all of them in one colour, one pixel wide, onto a bitmap.
 */
package com.brarovik.flo.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

public class LineSet implements Serializable {

  public int color;
  public ArrayList<Integer[]> lines;
  /**
   * Only set and stored here. Nothing in this class reads it, so drawLines draws whether or not it
   * is set.
   */
  public boolean enabled = false;

  public LineSet(int color) {
    this.color = color;
    lines = new ArrayList<Integer[]>();
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void drawLines(Bitmap bitmap) {
    try {
      Canvas canvas = new Canvas(bitmap);
      Paint rectPaint;
      rectPaint = new Paint();
      rectPaint.setStyle(Paint.Style.STROKE);
      rectPaint.setStrokeWidth(1);
      rectPaint.setColor(color);

      for (int i = 0; i < lines.size(); i++) {
        // The 0.5 added to both y values centres the one-pixel stroke on pixel row top, so it does
        // not straddle two rows. The +1 on right makes the end pixel inclusive: a Rect from x 10
        // to 20 is drawn through x 21.
        canvas.drawLine(
            lines.get(i)[0],
            lines.get(i)[1] + 0.5f,
            lines.get(i)[2] + 1,
            lines.get(i)[3] + 0.5f,
            rectPaint);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void addLine(Rect rect) {
    try {
      // Only the corner values are copied, so later changes to the Rect do not affect the stored
      // line.
      lines.add(
          new Integer[] {rect.left, rect.top, rect.right, rect.bottom});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void setEnabled(boolean val) {
    enabled = val;
  }
}
