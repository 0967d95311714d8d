/*
 * Holds one stroke as a list of raw points: addPoint records them, rebuildPath turns them into a
 * Path, and draw or drawPreview paints that Path. The bounds array (box, stroke width and first
 * point) is what gets edited. computeBounds fills it from the points, and applyScale, mirror,
 * rotate and moveBy change it, several of them relative to the copy kept by saveSnapshot.
 * rebuildTransformed then fits the raw points into the edited bounds as transformedPoints, which
 * drawWithColor, distanceTo and isTouched read. A snapshot must exist before applyScale or moveBy
 * with scale 1, and transformedPoints must be built before the three readers run; otherwise the
 * catch blocks swallow the failure.
 */
package com.brarovik.flo.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape2.EditableLine;

import java.io.Serializable;
import java.util.ArrayList;

public class PathStroke implements Serializable {

  public ArrayList<Float[]> points;
  private final String tag = "imageeditline";
  public int color;
  public float width;
  public int style;
  // left, top, right, bottom, stroke width, first point x, first point y
  public float[] bounds;
  public float[] snapshot;
  /**
   * context and path are transient, so after deserialization they are null until rebuildPath
   * supplies a context and rebuilds the Path from points.
   */
  public transient Context context;
  public transient Path path;
  public ArrayList<Float[]> transformedPoints;
  /**
   * Once set by drawPreview, it stays true for the rest of this class, and isHit then returns true
   * without testing segments.
   */
  public boolean finished;
  CrashReporter options = new CrashReporter();

  public PathStroke(Context context) {
    this.context = context;
    points = new ArrayList<Float[]>();
    path = new Path();
    bounds = new float[7];
    finished = false;
  }

  /**
   * Scans the raw points for their extent. Points (3,5) and (1,8) give bounds 1,5,3,8 with first
   * point 3,5. An empty list leaves the box and first point at zero, and the stroke width is
   * copied in either way.
   */
  public void computeBounds() {
    try {
      bounds = new float[7];
      bounds[0] = 0;
      bounds[1] = 0;
      bounds[2] = 0;
      bounds[3] = 0;
      if (points.size() > 0) {
        bounds[0] = points.get(0)[0];
        bounds[1] = points.get(0)[1];
        bounds[2] = points.get(0)[0];
        bounds[3] = points.get(0)[1];
        for (int i = 1; i < points.size(); i++) {
          if (points.get(i)[0] < bounds[0]) {
            bounds[0] = points.get(i)[0];
          }
          if (points.get(i)[0] > bounds[2]) {
            bounds[2] = points.get(i)[0];
          }
          if (points.get(i)[1] < bounds[1]) {
            bounds[1] = points.get(i)[1];
          }
          if (points.get(i)[1] > bounds[3]) {
            bounds[3] = points.get(i)[1];
          }
        }
      }
      bounds[4] = width;
      bounds[5] = points.size() > 0 ? points.get(0)[0] : 0;
      bounds[6] = points.size() > 0 ? points.get(0)[1] : 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Scales all seven values from snapshot rather than from bounds, so repeated calls do not
   * compound. Scale 2 on a snapshot left of 10 gives 20, and the stroke width is scaled too.
   */
  public void applyScale(float scale) {
    try {
      bounds[0] = snapshot[0] * scale;
      bounds[1] = snapshot[1] * scale;
      bounds[2] = snapshot[2] * scale;
      bounds[3] = snapshot[3] * scale;
      bounds[4] = snapshot[4] * scale;
      bounds[5] = snapshot[5] * scale;
      bounds[6] = snapshot[6] * scale;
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

  public void setStyle(int color, float width, int style) {
    try {
      this.color = color;
      this.width = width;
      this.style = style;
      // Keeps the width slot of bounds in step with width, since the transformed drawing and hit
      // tests read the width from bounds.
      bounds[4] = width;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Axis 1 reflects across the width boundsArr[0], axis 2 across the height boundsArr[1], and any
   * other value changes nothing. Swapping through tmp keeps left at or below right: with width
   * 100, a box from 10 to 30 becomes 70 to 90. The first-point coordinate is reflected as well.
   */
  public void mirror(int axis, int[] boundsArr) {
    try {
      float tmp;
      if (axis == 1) {
        tmp = bounds[0];
        bounds[0] = boundsArr[0] - bounds[2];
        bounds[2] = boundsArr[0] - tmp;
        bounds[5] = boundsArr[0] - bounds[5];
      } else if (axis == 2) {
        tmp = bounds[1];
        bounds[1] = boundsArr[1] - bounds[3];
        bounds[3] = boundsArr[1] - tmp;
        bounds[6] = boundsArr[1] - bounds[6];
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A null or empty list leaves an empty Path. Otherwise the first point starts the path and each
   * later point adds a straight segment.
   */
  public void rebuildPath(Context context) {
    this.context = context;
    try {
      path = new Path();
      if (points != null) {
        if (points.size() > 0) {
          path.moveTo(points.get(0)[0], points.get(0)[1]);
          for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
              path.lineTo(points.get(i)[0], points.get(i)[1]);
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void draw(Bitmap bitmap) {
    try {
      Canvas canvas = new Canvas(bitmap);
      Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      rectPaint.setStyle(Paint.Style.STROKE);
      rectPaint.setStrokeWidth(width);
      // Style 2 uses fixed 20/20 dashes and style 3 uses dots one width long. The gap 2 +
      // 13*(width-1)/9 is 2 at width 1 and 15 at width 10. Any other style draws a solid line.
      switch (style) {
        case 2:
          rectPaint.setPathEffect(new DashPathEffect(new float[] {20, 20}, 0));
          break;
        case 3:
          rectPaint.setPathEffect(
              new DashPathEffect(
                  new float[] {
                    width, 2 + 13 * (width - 1) / 9
                  }, 0));
          break;
      }
      rectPaint.setColor(color);

      // Paints the raw-coordinate path, not transformedPoints.
      canvas.drawPath(path, rectPaint);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void drawPreview(Bitmap bitmap, float x2, float y2) {
    int ptIndex;
    EditableLine seg;
    try {
      Canvas canvas = new Canvas(bitmap);
      Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      rectPaint.setStyle(Paint.Style.STROKE);
      rectPaint.setStrokeWidth(width);
      switch (style) {
        case 2:
          rectPaint.setPathEffect(new DashPathEffect(new float[] {20, 20}, 0));
          break;
        case 3:
          rectPaint.setPathEffect(
              new DashPathEffect(
                  new float[] {
                    width, 2 + 13 * (width - 1) / 9
                  }, 0));
          break;
      }
      rectPaint.setColor(color);
      if (points.size() > 0) {
        // The preview segment is appended to the stored path itself, so every call adds a segment
        // that stays until rebuildPath replaces the path.
        path.lineTo(x2, y2);
        if (!finished) {
          ptIndex = points.size();
          seg =
              new EditableLine(
                  context, points.get(ptIndex - 1)[0], points.get(ptIndex - 1)[1], x2, y2);
          seg.setStyle(color, width, style);

          if (seg.intersectsRect(bitmap.getWidth(), bitmap.getHeight())) {
            finished = true;
          }
        }
      }
      canvas.drawPath(path, rectPaint);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void drawWithColor(Canvas canvas, int highlighColor, int selColor) {
    try {
      Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Uses highlighColor when selColor equals this stroke's own colour, and selColor otherwise.
      pathPaint.setColor(selColor == color ? highlighColor : selColor);
      pathPaint.setStyle(Paint.Style.STROKE);
      pathPaint.setStrokeWidth(bounds[4]);
      switch (style) {
        case 2:
          pathPaint.setPathEffect(
              new DashPathEffect(
                  new float[] {bounds[4] * 20 / width, bounds[4] * 20 / width}, 0));
          break;
        case 3:
          pathPaint.setPathEffect(
              new DashPathEffect(
                  new float[] {
                    bounds[4], (2 + 13 * (width - 1) / 9) * bounds[4] / width
                  }, 0));
          break;
      }
      Path pathDraw = new Path();
      // Reads the first transformed point unguarded, so at least one transformed point is needed
      // for anything to be drawn.
      pathDraw.moveTo(transformedPoints.get(0)[0], transformedPoints.get(0)[1]);
      for (int i = 0; i < transformedPoints.size() - 1; i++) {
        pathDraw.lineTo(transformedPoints.get(i + 1)[0], transformedPoints.get(i + 1)[1]);
      }
      canvas.drawPath(pathDraw, pathPaint);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Rotates the box a quarter turn inside an image whose height is size[1], mapping each (x, y) to
   * (size[1] - y, x). With height 100, the box 10,20,30,60 becomes 40,10,80,30. The stroke width
   * is left unchanged.
   */
  public void rotate(int[] size) {
    try {
      float xTmp = bounds[0];
      float yTmp = bounds[1];
      float x2Tmp = bounds[2];
      float y2Tmp = bounds[3];
      float gxTmp = bounds[5];
      float gyTmp = bounds[6];
      bounds[0] = size[1] - y2Tmp;
      bounds[1] = xTmp;
      bounds[2] = size[1] - yTmp;
      bounds[3] = x2Tmp;
      bounds[5] = size[1] - gyTmp;
      bounds[6] = gxTmp;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void moveBy(int[] lineMoveDelta, int scale) {
    try {
      // With scale 1, the current zoom sx is worked out as the ratio of the bounds width to the
      // snapshot width, falling back to heights and then to stroke widths when the box is flat.
      // The delta is applied to snapshot, and bounds is rebuilt from it. For example, with
      // snapshot 10 to 30 and bounds 20 to 60, sx is 2; a delta of 5 moves the snapshot to 5 to 25
      // and bounds to 10 to 50.
      if (scale == 1) {
        float sw = snapshot[2] - snapshot[0];
        float sh = snapshot[3] - snapshot[1];
        float sx =
            sw != 0
                ? (bounds[2] - bounds[0]) / sw
                : sh != 0 ? (bounds[3] - bounds[1]) / sh : bounds[4] / snapshot[4];
        snapshot[0] -= lineMoveDelta[0];
        snapshot[1] -= lineMoveDelta[1];
        snapshot[2] -= lineMoveDelta[0];
        snapshot[3] -= lineMoveDelta[1];
        snapshot[5] -= lineMoveDelta[0];
        snapshot[6] -= lineMoveDelta[1];
        bounds[0] = sx * snapshot[0];
        bounds[1] = sx * snapshot[1];
        bounds[2] = sx * snapshot[2];
        bounds[3] = sx * snapshot[3];
        bounds[4] = sx * snapshot[4];
        bounds[5] = sx * snapshot[5];
        bounds[6] = sx * snapshot[6];
      } else {
        // Here the delta is taken off bounds directly and the stroke width is left alone. In both
        // branches a positive delta moves the stroke left or up.
        bounds[0] -= lineMoveDelta[0];
        bounds[1] -= lineMoveDelta[1];
        bounds[2] -= lineMoveDelta[0];
        bounds[3] -= lineMoveDelta[1];
        bounds[5] -= lineMoveDelta[0];
        bounds[6] -= lineMoveDelta[1];
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean isNearPoint(float px, float py, float x2, float y2) {
    double dist;
    boolean result = false;
    try {
      // Touch radius in pixels. A point exactly 40 away still counts as near.
      int delta = 40;
      dist = Math.sqrt(Math.pow(x2 - px, 2) + Math.pow(y2 - py, 2));
      if (dist <= delta) {
        result = true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  public boolean isHit(int clickX, int clickY) {
    // Starts from finished, so with fewer than two points an unfinished stroke returns false.
    // Otherwise each consecutive pair of raw points is tested via intersectsRect with the click
    // coordinates, stopping at the first true result.
    boolean chk = finished;
    EditableLine seg;
    if (!finished) {
      try {
        if (points.size() > 1) {
          for (int j = 0; j < points.size() - 1; j++) {
            seg =
                new EditableLine(
                    context,
                    points.get(j)[0],
                    points.get(j)[1],
                    points.get(j + 1)[0],
                    points.get(j + 1)[1]);
            seg.setStyle(color, width, style);
            chk = seg.intersectsRect(clickX, clickY);
            if (chk == true) {
              break;
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return chk;
  }

  public double distanceTo(float x, float y) {
    // Integer.MAX_VALUE stays as the result when there are no transformed points or when the catch
    // block runs.
    double minDiff = Integer.MAX_VALUE;
    double distance;
    EditableLine segment;
    try {
      if (transformedPoints.size() > 1) {
        for (int i = 0; i < transformedPoints.size() - 1; i++) {
          segment =
              new EditableLine(
                  context,
                  transformedPoints.get(i)[0],
                  transformedPoints.get(i)[1],
                  transformedPoints.get(i + 1)[0],
                  transformedPoints.get(i + 1)[1]);
          segment.setStyle(color, bounds[4], style);
          distance = segment.distanceToSegment(x, y);
          if (distance < minDiff) {
            minDiff = distance;
          }
        }
      } else if (transformedPoints.size() == 1) {
        // A one-point stroke has no segment, so plain Euclidean distance to that point is used.
        minDiff =
            Math.sqrt(
                Math.pow(x - transformedPoints.get(0)[0], 2)
                    + Math.pow(y - transformedPoints.get(0)[1], 2));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return minDiff;
  }

  // Fits the recorded points into the current bounds, applying the rotation, scale and mirroring
  // that the bounds have gone through.
  public void rebuildTransformed() {
    try {
      // The crop box is the extent of the raw points, and each point is then made relative to its
      // top-left corner.
      RectF cropBox = new RectF(0, 0, 0, 0);
      if (points.size() > 0) {
        cropBox.set(
            points.get(0)[0],
            points.get(0)[1],
            points.get(0)[0],
            points.get(0)[1]);
        for (int n = 1; n < points.size(); n++) {
          if (points.get(n)[0] < cropBox.left) {
            cropBox.left = points.get(n)[0];
          }
          if (points.get(n)[0] > cropBox.right) {
            cropBox.right = points.get(n)[0];
          }
          if (points.get(n)[1] < cropBox.top) {
            cropBox.top = points.get(n)[1];
          }
          if (points.get(n)[1] > cropBox.bottom) {
            cropBox.bottom = points.get(n)[1];
          }
        }
      }
      PointF[] transform = new PointF[points.size()];
      for (int n = 0; n < points.size(); n++) {
        transform[n] =
            new PointF(
                points.get(n)[0] - cropBox.left,
                points.get(n)[1] - cropBox.top);
      }

      float r = cropBox.width() / cropBox.height();
      float sr = (bounds[2] - bounds[0]) / (bounds[3] - bounds[1]);
      // If the bounds' aspect ratio is the reciprocal of the raw one within 0.01, the box is taken
      // as rotated a quarter turn and each point is mapped to (height - y, x). A raw 40 by 20
      // shape (r 2) in a 20 by 40 box (sr 0.5) takes this branch.
      if (Math.abs(sr - 1 / r) < 0.01f) {
        for (int n = 0; n < transform.length; n++) {
          transform[n].set(cropBox.height() - transform[n].y, transform[n].x);
        }
      }

      // One factor from the longer sides keeps the shape's proportions. For example, a longer
      // bounds side of 40 over a longer crop side of 20 gives 2.
      float scale =
          Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1])
              / Math.max(cropBox.width(), cropBox.height());
      if (scale != 1) {
        for (int n = 0; n < transform.length; n++) {
          transform[n].set(transform[n].x * scale, transform[n].y * scale);
        }
      }

      float width = (bounds[2] - bounds[0]);
      float height = (bounds[3] - bounds[1]);
      PointF gDistance =
          new PointF(
              bounds[5] - bounds[0],
              bounds[6] - bounds[1]);

      // A horizontal flip is inferred when the stored first-point offset matches where the
      // transformed first point would land after flipping across the box width, within 0.01. The
      // vertical test below works the same way with the height.
      if (Math.abs(gDistance.x - (width - transform[0].x)) < 0.01f) {
        for (int n = 0; n < transform.length; n++) {
          transform[n].set(width - transform[n].x, transform[n].y);
        }
      }

      if (Math.abs(gDistance.y - (height - transform[0].y)) < 0.01f) {
        for (int n = 0; n < transform.length; n++) {
          transform[n].set(transform[n].x, height - transform[n].y);
        }
      }

      transformedPoints = new ArrayList<Float[]>();
      // Translates the fitted points to the box's top-left corner.
      for (int i = 0; i < transform.length; i++) {
        transformedPoints.add(
            new Float[] {transform[i].x + bounds[0], bounds[1] + transform[i].y});
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void saveSnapshot() {
    try {
      // Copies the seven values into a new array, so later edits to bounds leave the snapshot
      // unchanged.
      snapshot = new float[] {bounds[0]
,bounds[1]
,bounds[2]
,bounds[3]
,bounds[4]
,bounds[5]
, bounds[6]};
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean isTouched(float x, float y) {
    try {
      boolean pointNear = false;
      boolean segNear = false;
      EditableLine seg;
      // Uses transformed points and the transformed stroke width, so hits follow the stroke as
      // displayed. A vertex within 40 or any segment reported near by isNearSegment counts as a
      // touch.
      for (int i = 0; i < transformedPoints.size(); i++) {
        if (isNearPoint(transformedPoints.get(i)[0], transformedPoints.get(i)[1], x, y) == true) {
          pointNear = true;
          break;
        }
      }
      if (transformedPoints.size() > 1) {
        for (int j = 0; j < transformedPoints.size() - 1; j++) {
          seg =
              new EditableLine(
                  context,
                  transformedPoints.get(j)[0],
                  transformedPoints.get(j)[1],
                  transformedPoints.get(j + 1)[0],
                  transformedPoints.get(j + 1)[1]);
          seg.setStyle(color, bounds[4], style);
          if (seg.isNearSegment(x, y) == true) {
            segNear = true;
            break;
          }
        }
      }
      return segNear || pointNear;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public void clearSnapshot() {
    // After this, applyScale and moveBy with scale 1 fail inside their catch blocks until
    // saveSnapshot runs again.
    snapshot = null;
  }

  public boolean isOutsideBounds(float x, float y) {
    boolean result = false;
    try {
      float threshold = 40.0f;
      // Adds a 40-pixel margin on every side. With left at 100, x of 59 is outside and x of 60 is
      // not.
      if (x < bounds[0] - threshold
          || x > bounds[2] + threshold
          || y < bounds[1] - threshold
          || y > bounds[3] + threshold) {
        result = true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }
}
