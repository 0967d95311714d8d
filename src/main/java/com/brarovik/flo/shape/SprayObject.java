package com.brarovik.flo.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;
import java.util.ArrayList;

// Randomly placed spray dots inside a circular brush area.
// The dot density is picked from a table of density levels.
// Dot shape 1 is a circle, dot shape 2 is a square.
public class SprayObject implements Serializable {

    // for error logging
    private final String tag = "imageeditsprayobject";
    CrashReporter logger = new CrashReporter();

    public float centerX;
    public float centerY;
    public float radius;
    public float originalRadius;
    public int shape;
    public int initialShape;
    public float[] bounds;
    public float[] savedBounds;
    public int count;
    public int densityLevel;
    public double density;
    public int color;
    public float dotSize;
    /**
     * In unscaled brush units, set by generateDots().
     */
    public ArrayList<Float[]> points; // relative to center
    // the context is only for error logging
    public transient Context context;
    /**
     * Indexed by density level − 1.
     */
    public double[] densityTable = new double[]{
            .05, .1, .2, .3, .4, .5, .6, 0.6666666666666666, .75, .8
    };

    public SprayObject(Context con, float rad, int density_level, int col, float dot_size, int dot_shape) {

        radius = rad;
        originalRadius = rad;
        color = col;
        dotSize = dot_size;
        shape = dot_shape;
        initialShape = dot_shape;

        densityLevel = density_level;

        try {

            density = lookupDensity(density_level);
            // Starts off the canvas until setCenter() is called.
            centerX = -500;
            centerY = -500;

            context = con;

            // initialize bounds
            bounds = new float[]{
                    0, 0,
                    0, 0,
                    0, 0
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // assumes valid density level 1 - 10
    double lookupDensity(int level) {
        // Levels outside 1..10 throw ArrayIndexOutOfBoundsException. The constructor catches it,
        // leaving density 0 and the center, context and bounds unset. resetProperties() does not
        // catch it.
        return densityTable[level - 1];
    }

    public void updateCount() {

        try {
            // count is based upon the area, total dot area, and density preference
            double area = Math.PI * Math.pow(radius, 2);
            double dotArea;

            switch (shape) {
                case 1:
                    // A circle of diameter dotSize covers π·d²/4. Any shape other than 1 is
                    // counted as a square.
                    dotArea = Math.PI * Math.pow(dotSize, 2) / 4.0;
                    break;
                default:
                    dotArea = Math.pow(dotSize, 2);
                    break;
            }

            // Count is density times the brush area over one dot's area, capped at 500. For
            // example, radius 50, level 1 (0.05) and a circular dot of size 10 give 7854 / 78.54 ×
            // 0.05 = 5 dots. A square dot of the same size gives round(3.93) = 4.
            count = Math.min(500, Math.round((float) (density * area / (dotArea))));
        } catch (Exception e) {
            e.printStackTrace();
            logger.reportAsync(context, e, tag);
        }
    }

    public void scaleBounds(float scale) {
        try {
            // Scales about the canvas origin from the copy made by saveState(). The first dot in
            // [4], [5] scales too, so it stays comparable with the scaled points in draw(). With
            // null savedBounds nothing changes.
            bounds[0] = savedBounds[0] * scale;
            bounds[1] = savedBounds[1] * scale;
            bounds[2] = savedBounds[2] * scale;
            bounds[3] = savedBounds[3] * scale;
            bounds[4] = savedBounds[4] * scale;
            bounds[5] = savedBounds[5] * scale;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // center in absolute canvas coordinates
    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void resetProperties(float rad, int density_level, int col, float dot_size, int dot_shape, boolean regenerate) {
        radius = rad;
        originalRadius = rad;
        color = col;
        dotSize = dot_size;
        shape = dot_shape;
        initialShape = dot_shape;

        densityLevel = density_level;
        density = lookupDensity(density_level);

        if (regenerate) {
            updateCount();
            generateDots();
            updateBounds();
        }
    }

    // mirrors the bounds
    // across the Y axis (direction 1) or across the X axis (direction 2)
    public void mirror(int direction, int[] dimensions) {
        try {
            // Any direction other than 1 or 2 leaves the bounds unchanged.
            if (direction == 1) {
                // mirror across Y axis
                float temp = bounds[0];
                float temp2 = bounds[2];
                // swap the bounds left/right sides
                bounds[0] = dimensions[0] - temp2;
                bounds[2] = dimensions[0] - temp;
                bounds[4] *= -1;
            } else if (direction == 2) {
                // mirror across X axis
                float temp = bounds[1];
                float temp2 = bounds[3];
                bounds[1] = dimensions[1] - temp2;
                bounds[3] = dimensions[1] - temp;
                bounds[5] *= -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the context is transient and is not serialized
    public void setContext(Context con) {
        context = con;
    }

    // draws the dots onto the given bitmap
    public void drawTo(Bitmap bm) {

        try {
            // Draws at the absolute center with unscaled offsets and dot size, ignoring bounds.
            // Android's Canvas needs a mutable bitmap here.
            Canvas canvas = new Canvas(bm);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            for (int i = 0; i < points.size(); i++) {
                // Only shapes 1 and 2 are drawn; any other value draws nothing.
                switch (shape) {
                    case 2:
                        canvas.drawRect(centerX + points.get(i)[0] - dotSize / 2, centerY + points.get(i)[1] - dotSize / 2, centerX + points.get(i)[0] + dotSize / 2, centerY + points.get(i)[1] + dotSize / 2, paint);
                        break;
                    case 1:
                        canvas.drawCircle(centerX + points.get(i)[0], centerY + points.get(i)[1], dotSize / 2, paint);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // draws the dots scaled to the current bounds
    public void draw(Canvas canvas, int selColor, int maskColor) {
        // since it is just for display, don't use a bitmap, just draw to canvas
        try {
            // stroke settings for an outline, which is not drawn
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(selColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            // Ratio of the on-screen diameter to the stored diameter. For example, bounds 200 wide
            // with radius 50 give a scale of 2, which doubles dot offsets and dot sizes.
            float scale = Math.abs(bounds[2] - bounds[0]) / (2 * radius);
            // dash effect
            DashPathEffect effect = new DashPathEffect(new float[]{20 * scale, 20 * scale}, 0F);
            paint.setPathEffect(effect);

            // A dot color equal to the mask color would be invisible against the mask, so the
            // selection color is used instead.
            if (maskColor == color) {
                paint.setColor(selColor);
            } else {
                paint.setColor(maskColor);
            }

            paint.setStyle(Paint.Style.FILL);

            ArrayList<Float[]> scaledPoints = new ArrayList<>();

            for (int i = 0; i < points.size(); i++) {
                scaledPoints.add(new Float[]{
                        points.get(i)[0] * scale,
                        points.get(i)[1] * scale
                });
            }

            // calculate rotation/reflection necessary to draw scaled points
            // by comparing the first point with the stored bounds[4], bounds[5]
            if (Math.abs(scaledPoints.get(0)[0] + bounds[4]) < .01 && Math.abs(bounds[5] - scaledPoints.get(0)[1]) < .01) {
                // x negated
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = -t;
                    scaledPoints.get(i)[1] = t2;
                }
            } else if (Math.abs(scaledPoints.get(0)[1] + bounds[4]) < .01 && Math.abs(bounds[5] - scaledPoints.get(0)[0]) < .01) {
                // 90 degree rotation
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = -t2;
                    scaledPoints.get(i)[1] = t;
                }
            } else if (Math.abs(bounds[4] - scaledPoints.get(0)[1]) < .01 && Math.abs(bounds[5] - scaledPoints.get(0)[0]) < .01) {
                // x and y swapped
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = t2;
                    scaledPoints.get(i)[1] = t;
                }
            } else if (Math.abs(scaledPoints.get(0)[0] + bounds[4]) < .01 && Math.abs(scaledPoints.get(0)[1] + bounds[5]) < .01) {
                // reflected over both axes, 180 degree rotation
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = -t;
                    scaledPoints.get(i)[1] = -t2;
                }
            } else if (Math.abs(bounds[4] - scaledPoints.get(0)[0]) < .01 && Math.abs(scaledPoints.get(0)[1] + bounds[5]) < .01) {
                // y negated
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = t;
                    scaledPoints.get(i)[1] = -t2;
                }
            } else if (Math.abs(bounds[4] - scaledPoints.get(0)[1]) < .01 && Math.abs(scaledPoints.get(0)[0] + bounds[5]) < .01) {
                // 270 degree rotation
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = t2;
                    scaledPoints.get(i)[1] = -t;
                }
            } else if (Math.abs(scaledPoints.get(0)[1] + bounds[4]) < .01 && Math.abs(scaledPoints.get(0)[0] + bounds[5]) < .01) {
                // x and y swapped and negated
                for (int i = 0; i < points.size(); i++) {
                    float t = scaledPoints.get(i)[0];
                    float t2 = scaledPoints.get(i)[1];
                    scaledPoints.get(i)[0] = -t2;
                    scaledPoints.get(i)[1] = -t;
                }
            }

            for (int i = 0; i < scaledPoints.size(); i++) {
                switch (shape) {
                    case 2:
                        canvas.drawRect((bounds[0] + bounds[2]) / 2 + scaledPoints.get(i)[0] - dotSize * scale / 2, (bounds[1] + bounds[3]) / 2 + scaledPoints.get(i)[1] - dotSize * scale / 2, (bounds[0] + bounds[2]) / 2 + scaledPoints.get(i)[0] + dotSize * scale / 2, (bounds[1] + bounds[3]) / 2 + scaledPoints.get(i)[1] + dotSize * scale / 2, paint);
                        break;
                    case 1:
                        canvas.drawCircle((bounds[0] + bounds[2]) / 2 + scaledPoints.get(i)[0], (bounds[1] + bounds[3]) / 2 + scaledPoints.get(i)[1], dotSize * scale / 2, paint);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // rotate by 90 degrees clockwise
    // bounds
    public void rotate(int[] dimensions) {
        try {
            // bounds 0,1 and 2,3 just need to be swapped
            // with dimensions[1] - horizontal values
            float t = bounds[0], t2 = bounds[1], t3 = bounds[2], t4 = bounds[3], t5 = bounds[4], t6 = bounds[5];

            // A point (x, y) goes to (height − y, x), so the new left edge comes from the old
            // bottom edge. For example, height 800 and bounds (100, 200, 300, 400) become (400,
            // 100, 600, 300). The stored first dot (x, y) becomes (−y, x).
            bounds[0] = dimensions[1] - t4;
            bounds[1] = t;
            bounds[2] = dimensions[1] - t2;
            bounds[3] = t3;

            // and the rotation
            bounds[4] = -t6;
            bounds[5] = t5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // move the location
    // subtracts the given vector from the bounds;
    // action 1 works from the saved bounds and keeps the current scale
    public void transform(int[] vector, int action) {

        try {
            if (action == 1) {
                // Ratio of current to saved width, so the saved bounds move by the raw vector and
                // the on-screen bounds move by vector × scale. This needs saveState() first; with
                // null savedBounds the exception is caught and nothing moves.
                float scale = (bounds[2] - bounds[0]) / (savedBounds[2] - savedBounds[0]);

                savedBounds[0] -= vector[0];
                savedBounds[1] -= vector[1];
                savedBounds[2] -= vector[0];
                savedBounds[3] -= vector[1];

                bounds[0] = savedBounds[0] * scale;
                bounds[1] = savedBounds[1] * scale;
                bounds[2] = savedBounds[2] * scale;
                bounds[3] = savedBounds[3] * scale;
                bounds[4] = savedBounds[4] * scale;
                bounds[5] = savedBounds[5] * scale;
            } else {
                bounds[0] -= vector[0];
                bounds[1] -= vector[1];
                bounds[2] -= vector[0];
                bounds[3] -= vector[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns true or false if it overlaps the given canvas area
    // which is just assumed 0-canvasWidth for x and 0-canvasHeight for y coordinates
    public boolean overlapsArea(int canvasWidth, int canvasHeight) {

        boolean pointsInBounds = false;
        try {
            // Uses the absolute center and radius, not the display bounds. The starting center of
            // (−500, −500) stays off the canvas unless the radius exceeds about 707.
            float[] vectors = new float[]{centerX, centerY, radius};

            // check the circle against the canvas edges and corners

            if (vectors[0] >= 0 && vectors[0] <= canvasWidth) {
                // translate vertically only
                pointsInBounds = (vectors[1] + vectors[2] > 0 && vectors[1] - vectors[2] < canvasHeight) ;
            } else if (vectors[1] >= 0 && vectors[1] <= canvasHeight) {
                // translate horizontally only
                pointsInBounds = (vectors[0] + vectors[2] > 0 && vectors[0] - vectors[2] < canvasWidth) ;
            } else if (vectors[0] < 0 && vectors[1] < 0) {
                // When the circle center is beyond a corner, the circle overlaps only if the
                // corner is closer than the radius. For example, center (−30, −40) with radius 60
                // gives 0.25 + 0.44 = 0.69 < 1. A zero radius divides to NaN or Infinity, and the
                // test then fails.
                pointsInBounds = Math.pow(vectors[0] / vectors[2], 2) + Math.pow(vectors[1] / vectors[2], 2) < 1 ;
            } else if(vectors[0] > canvasWidth && vectors[1] < 0) {
                pointsInBounds = Math.pow((vectors[0] - canvasWidth) / vectors[2], 2) + Math.pow(vectors[1] / vectors[2], 2) < 1 ;
            } else if(vectors[0] < 0 && vectors[1] > canvasHeight) {
                pointsInBounds = Math.pow(vectors[0] / vectors[2], 2) + Math.pow((vectors[1] - canvasHeight) / vectors[2], 2) < 1 ;
            } else if(vectors[0] > canvasWidth && vectors[1] > canvasHeight) {
                pointsInBounds = Math.pow((vectors[0] - canvasWidth) / vectors[2], 2) + Math.pow((vectors[1] - canvasHeight) / vectors[2], 2) < 1 ;
            }
            if (!pointsInBounds) {
                return false;
            }

            return (radius > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pointsInBounds;
    }

    // returns the distance from the given vector to the circle of the bounds
    public double distanceTo(float vectorX, float vectorY) {

        // Returned unchanged when bounds are null.
        double distance = Integer.MAX_VALUE;

        try {
            float centerX = (bounds[0] + bounds[2]) / 2;
            float centerY = (bounds[1] + bounds[3]) / 2;
            // The radius is taken from the half-width of the bounds, so it follows scaling and
            // rotation.
            float radius = Math.abs(centerX - bounds[0]);

            distance = Math.sqrt(Math.pow(vectorX - centerX, 2) + Math.pow(vectorY - centerY, 2));
            if (distance <= radius) {
                // we are inside the circle, no distance away
                distance = 0;
            } else {
                distance -= radius;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return distance;
    }


    public void generateDots() {
        try {
            // points are spread uniformly over the disc, keeping
            // half a dot size away from the edge
            double size = dotSize / 2;

            points = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                // which results in an entire circle, 0-360 degrees for now
                double usableArea = Math.pow(radius - size, 2);
                // random area in usable radius^2, scaled to usableArea
                double rRand = Math.random() * usableArea;
                // rRand represents square of radius
                double theta = Math.random() * 2 * Math.PI;
                // Taking the square root of a uniform value in [0, usableArea) spreads dots evenly
                // by area instead of crowding the center. For example, radius 50 and dotSize 10
                // give usableArea 45² = 2025, so no dot center lies farther than 45 and no dot
                // edge passes 50.
                double radius = Math.sqrt(rRand);
                double dotX = radius * Math.cos(theta);
                double dotY = radius * Math.sin(theta);
                points.add(new Float[]{(float) dotX, (float) dotY});

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.reportAsync(context, e, tag);
        }
    }

    public void updateBounds() {
        try {
            // updates the min/max bounds
            bounds = new float[6];
            bounds[0] = centerX - radius;
            bounds[1] = centerY - radius;
            bounds[2] = centerX + radius;
            bounds[3] = centerY + radius;
            bounds[4] = 0;
            bounds[5] = 0;

            // the first point is kept to detect later rotation or mirroring
            if (points.size() > 0) {
                bounds[4] = points.get(0)[0];
                bounds[5] = points.get(0)[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // checks to see if user touch coordinates are inside the circle or near its edge
    public boolean containsPoint(float x, float y) {
        boolean touchOnPoint = false;
        try {
            float centerX = (bounds[0] + bounds[2]) / 2;
            float centerY = (bounds[1] + bounds[3]) / 2;
            float radius = Math.abs(centerX - bounds[0]);
            float margin = 40;

            double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

            // Combined with the inside test below, this is true for any distance up to radius +
            // 40. For example, a radius of 100 accepts touches up to 140 from the center.
            touchOnPoint = (distance >= Math.max(0, radius - margin) && distance <= radius + margin);

            // also true anywhere inside the circle
            if (distance <= radius) {
                touchOnPoint = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return touchOnPoint;
    }

    public void saveState() {
        try {
            // really only need to store the bounds
            savedBounds = new float[]{
                    bounds[0],
                    bounds[1],
                    bounds[2],
                    bounds[3],
                    bounds[4],
                    bounds[5]
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns true when the point lies outside the bounds grown by 40 on each side
    public boolean isNearBounds(float x, float y) {
        boolean isNear = false;
        try {
            if (x < bounds[0] - 40 || x > bounds[2] + 40 || y < bounds[1] - 40 || y > bounds[3] + 40) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNear;
    }

    public void clearState() {
        // After this, scaleBounds() and transform() action 1 leave the bounds untouched until
        // saveState() runs again.
        savedBounds = null;
    }
}
