/*
 * Draws filled markers onto a bitmap, either one at a centre point or one at each recorded point,
 * in the colour given. Shape 1 is a circle whose diameter is size, and shape 2 is a square whose
 * side is size; other shape values draw nothing. antiAlias equal to 1 switches on anti-aliasing,
 * and any other value leaves it off. baseType is stored alongside shape, but the drawing reads
 * only shape.
 */
package com.brarovik.flo.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;

public class PointMarker implements Serializable {

  public int baseType;
  public int shape;
  public float size;
  public int color;
  public float centerX;
  public float centerY;
  public ArrayList<Float[]> points;
  public int antiAlias;

  public PointMarker(int type, float size, int color) {
    baseType = type;
    shape = type;
    this.size = size;
    this.color = color;
    // The centre stays at Integer.MIN_VALUE until setCenter is called, so drawMarker before that
    // draws far off the bitmap.
    centerX = Integer.MIN_VALUE;
    centerY = Integer.MIN_VALUE;
    points = new ArrayList<Float[]>();
    antiAlias = 0;
  }

  public void setCenter(float x, float y) {
    centerX = x;
    centerY = y;
  }

  public void setAntiAlias(int val) {
    antiAlias = val;
  }

  public void configure(int type, float size, int color) {
    baseType = type;
    shape = type;
    this.size = size;
    this.color = color;
  }

  public void drawMarker(Bitmap bitmap) {
    try {
      Canvas canvas = new Canvas(bitmap);
      Paint rectPaint;
      if (antiAlias == 1) {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      } else {
        rectPaint = new Paint();
      }
      rectPaint.setStyle(Paint.Style.FILL);
      rectPaint.setColor(color);

      // 1 = circle, 2 = square
      switch (shape) {
        case 1:
          canvas.drawCircle(centerX, centerY, size / 2, rectPaint);
          break;
        case 2:
          // Half of size on each side around the centre. Size 10 at (50,50) fills 45 to 55 on both
          // axes.
          canvas.drawRect(
              centerX - size / 2,
              centerY - size / 2,
              centerX + size / 2,
              centerY + size / 2,
              rectPaint);
          break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void addPoint(float x, float y) {
    try {
      points.add(new Float[] {x, y});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void drawPoints(Bitmap bitmap) {
    int i;
    try {
      Canvas canvas = new Canvas(bitmap);
      Paint rectPaint;
      if (antiAlias == 1) {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      } else {
        rectPaint = new Paint();
      }
      rectPaint.setStyle(Paint.Style.FILL);
      rectPaint.setColor(color);

      // Every point uses the same shape, size and paint; there is no per-point style.
      for (i = 0; i < points.size(); i++) {
        switch (shape) {
          case 1:
            canvas.drawCircle(points.get(i)[0], points.get(i)[1], size / 2, rectPaint);
            break;
          case 2:
            canvas.drawRect(
                points.get(i)[0] - size / 2,
                points.get(i)[1] - size / 2,
                points.get(i)[0] + size / 2,
                points.get(i)[1] + size / 2,
                rectPaint);
            break;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
