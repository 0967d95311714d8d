/*
 * Models a rotatable ellipse for an Android canvas in two parallel forms. A center, two radii and
 * a rotation in radians drive drawing, hit tests, the four axis-end handles and the label. A
 * separate six-entry points box can be mirrored, quarter-turned, shifted and rescaled, and is read
 * back to draw and hit-test the same ellipse in that other frame; updatePoints rebuilds the box
 * from the geometry. savePoints must run before scalePoints or the resizing branch of
 * transformPoints, because both compute from that snapshot. Angles follow screen coordinates with
 * y growing downward, so y offsets are taken as centerY minus y. All public methods except
 * clearSavedPoints catch and print their own exceptions, and those that return values then return
 * their initial or partly built result.
 */
package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Default Java serialization stores every non-transient field, so the geometry, style, handles,
 * points box and label are saved together; only anchor has to be rebuilt on load.
 */
public class EllipseShape implements Serializable {

    /**
     * Not serialized (PointF is not Serializable); readObject sets it to handles[0] after loading.
     */
    public transient PointF anchor;
    public int labelMode;   // 1 enables a text label
    public boolean visible;
    public ArrayList<Integer> selectionIndices;

    /**
     * centerX, centerY, radiusX, radiusY and rotation are the working geometry read by draw,
     * containsPoint, intersectsRect, isNearBorder and the handle methods. The points box is kept
     * separately and is only rebuilt from them by updatePoints.
     */
    public float centerX;
    public float centerY;
    public float radiusX;
    public float radiusY;
    /**
     * Radians, counterclockwise on screen: because y grows downward, a positive angle turns the
     * radiusX axis toward smaller y.
     */
    public double rotation;

    // left, top, right, bottom, axes-swapped flag, stroke width
    public float[] points;
    /**
     * Snapshot taken by savePoints and cleared by clearSavedPoints; scalePoints and the resizing
     * branch of transformPoints compute points from it.
     */
    public float[] savedPoints;
    public int strokeColor;
    public int fillColor;
    /**
     * Stays 0 until setStyle runs, so until then padding and the drawn stroke ignore it; scale
     * multiplies it by the uniform factor.
     */
    public float strokeWidth;
    /**
     * 2 gives 20-pixel dashes with 20-pixel gaps, 3 gives dashes as long as the stroke width with
     * a gap that grows with width; any other value draws a solid stroke.
     */
    public int dashStyle;
    /**
     * 1 fills only, 2 strokes only, 3 fills and then strokes; for other values draw and
     * drawWithColors paint no ellipse and isInHitArea returns false.
     */
    public int paintMode;
    public int flags;
    /**
     * Inset applied on each side of the label's width, set by updatePadding from the inner
     * horizontal diameter.
     */
    public float padding;
    /**
     * Axis-end handles: 0 along rotation at radiusX, 1 at rotation + π/2 at radiusY, 2 opposite 0
     * and 3 opposite 1. dragHandle moves them in opposite pairs.
     */
    public ControlPoint[] handles;
    /**
     * Null unless setLabel ran with labelMode 1; every method here that touches it checks for null
     * first.
     */
    public Annotation label;

    /**
     * Places the four handles at the axis ends for rotation 0 and anchor on handle 0. It fills the
     * points box with index 4 at 0 and index 5 at 3 while strokeWidth is still 0. With the default
     * paintMode and strokeWidth, padding comes from the full diameter: radiusX 10 gives diameter
     * 20 and padding 4. If anything in the try block throws, later fields such as visible and
     * selectionIndices keep their defaults.
     */
    public EllipseShape(float centerX, float centerY, float radiusX, float radiusY, Context context, int labelMode) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.rotation = 0.0;
        this.labelMode = labelMode;
        try {
            handles = new ControlPoint[4];
            handles[0] = new ControlPoint(centerX + radiusX, centerY, 5.0f, context);
            handles[1] = new ControlPoint(centerX, centerY - radiusY, 5.0f, context);
            handles[2] = new ControlPoint(centerX - radiusX, centerY, 5.0f, context);
            handles[3] = new ControlPoint(centerX, centerY + radiusY, 5.0f, context);
            anchor = new PointF(handles[0].centerX, handles[0].centerY);
            points = new float[]{centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY, 0.0f, 3.0f};
            updatePadding();
            visible = true;
            selectionIndices = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan for the smallest distanceTo. The strict comparison keeps the earlier index on
     * ties, so two handles at equal distance return the lower index. An empty list returns -1.
     */
    public int nearestHandleIndex(ArrayList<ControlPoint> handles, float x, float y) {
        int i = -1;
        try {
            if (handles.size() > 0) {
                double minDist = handles.get(0).distanceTo(x, y);
                i = 0;
                for (int j = 1; j < handles.size(); j++) {
                    double dist = handles.get(j).distanceTo(x, y);
                    if (dist < minDist) {
                        minDist = dist;
                        i = j;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns six entries: a new point at the center, the four objects from the handles array
     * themselves rather than copies, and a new point at anchor. Moving entries 1 to 4 therefore
     * moves this shape's handles, while moving the first or last entry does not change the shape.
     */
    public ArrayList<ControlPoint> getHandles(Context context) {
        ArrayList<ControlPoint> appHandles = new ArrayList<>();
        try {
            appHandles.add(new ControlPoint(centerX, centerY, 5.0f, context));
            for (int i = 0; i < this.handles.length; i++) {
                appHandles.add(this.handles[i]);
            }
            appHandles.add(new ControlPoint(anchor.x, anchor.y, 5.0f, context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appHandles;
    }

    /**
     * Derives the label inset from twice radiusX minus the stroke width, floored at 0. The stroke
     * width is not subtracted when paintMode is 1, which draws no stroke. At 16 or more the inset
     * is 4, from 4 up to 16 it is a quarter rounded down, and below 4 it is 0. Example: radiusX 5,
     * strokeWidth 2, paintMode 2 gives diameter 8 and padding 2.
     */
    public void updatePadding() {
        try {
            float diameterX = Math.max(2.0f * radiusX - (paintMode == 1 ? 0.0f : strokeWidth), 0.0f);
            if (diameterX >= 16.0f) {
                padding = 4.0f;
            } else if (diameterX >= 4.0f && diameterX < 16.0f) {
                padding = (float) Math.floor(diameterX * 0.25d);
            } else if (diameterX < 4.0f) {
                padding = 0.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one full turn is added or removed, so 4.0 becomes about -2.283 while 10.0 becomes about
     * 3.717 and stays above π. The label receives the folded angle.
     */
    public void setRotation(double newRotation) {
        try {
            rotation = newRotation;
            if (rotation > Math.PI) {
                rotation -= 2 * Math.PI;
            } else if (rotation < -Math.PI) {
                rotation += 2 * Math.PI;
            }
            if (label != null) {
                label.setRotation(rotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the box corners and the stroke width at index 5 from savedPoints times scale,
     * leaving the axes-swapped flag at index 4 as it is. Because each call starts from the
     * snapshot, calls do not compound: scale 2 followed by scale 3 gives three times the saved
     * values.
     */
    public void scalePoints(float scale) {
        try {
            points[0] = savedPoints[0] * scale;
            points[1] = savedPoints[1] * scale;
            points[2] = savedPoints[2] * scale;
            points[3] = savedPoints[3] * scale;
            points[5] = savedPoints[5] * scale;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The center scales per axis, but both radii and the stroke width scale by one uniform factor,
     * so the ellipse keeps its aspect ratio even when scaleX and scaleY differ. refresh then moves
     * the handles and anchor to the new geometry. updatePoints(1) rebuilds the points box and lets
     * the label update its coordinates.
     */
    public void scale(float scaleX, float scaleY, float scale) {
        try {
            centerX *= scaleX;
            centerY *= scaleY;
            radiusX *= scale;
            radiusY *= scale;
            strokeWidth *= scale;
            refresh();
            updatePoints(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole geometry and rederives handles, anchor, padding and label center from it.
     * Unlike setRotation, the angle is stored as given and is not passed to the label, and the
     * points box keeps its old values until updatePoints runs.
     */
    public void setGeometry(float centerX, float centerY, float radiusX, float radiusY, double rotation) {
        try {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.rotation = rotation;
            updateHandles();
            anchor.set(handles[0].centerX, handles[0].centerY);
            updatePadding();
            if (label != null) {
                label.setCenter(centerX, centerY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Corners are set at the center minus and plus the radii, index 4 is reset to 0 so the axes
     * count as not swapped, and index 5 takes strokeWidth. Any earlier mirror, quarter turn or
     * shift of the box is discarded. updateLabel 1 also asks the label to update its coordinates.
     */
    public void updatePoints(int updateLabel) {
        try {
            points = new float[]{centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY, 0.0f, 3.0f};
            points[0] = centerX - radiusX;
            points[1] = centerY - radiusY;
            points[2] = centerX + radiusX;
            points[3] = centerY + radiusY;
            points[4] = 0.0f;
            points[5] = strokeWidth;
            if (updateLabel == 1 && label != null) {
                label.updateCoords();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 4 resizes both radii together around a fixed center. Indices 0 to 3 move one handle
     * while its opposite handle stays put. Any other index leaves the geometry alone but still
     * recomputes padding and recenters the label.
     */
    public void dragHandle(int dragIndex, float dragX, float dragY) {
        try {
            int oppositeIndex;
            double angleToUse;
            if (dragIndex == 4) {
                float r = (float) Math.sqrt(Math.pow(dragX - centerX, 2.0d) + Math.pow(dragY - centerY, 2.0d));
                // The drag point is expressed in the ellipse's own axes: scaleBase along radiusX
                // and yComponent along radiusY, with y flipped for the screen. oldScaleFactor is
                // the square root of the ellipse equation at that point, the factor that makes the
                // scaled ellipse pass through it. Example: center (0,0), radii 10 and 5, rotation
                // 0, drag to (20,0): scaleBase 20, yComponent 0, factor sqrt(4) = 2, new radii 20
                // and 10.
                double scaleBase = ((dragX - centerX) * Math.cos(rotation)) + ((centerY - dragY) * Math.sin(rotation));
                double yComponent = ((centerY - dragY) * Math.cos(rotation)) - ((dragX - centerX) * Math.sin(rotation));
                double oldScaleFactor = Math.sqrt(Math.pow(scaleBase / radiusX, 2.0d) + Math.pow(yComponent / radiusY, 2.0d));
                // With both radii zero the factor above would come from 0/0, so the ellipse
                // instead becomes a circle whose radius is the plain distance r from the center to
                // the drag point.
                if (radiusX == 0.0f && radiusY == 0.0f) {
                    radiusX = r;
                    radiusY = r;
                } else {
                    radiusX = (float) (radiusX * oldScaleFactor);
                    radiusY = (float) (radiusY * oldScaleFactor);
                }
                // The anchor follows the drag point instead of snapping to handle 0; refresh,
                // setGeometry or readObject later put it back on handle 0.
                anchor.set(dragX, dragY);
                updateHandles();
            } else if (dragIndex >= 0 && dragIndex < 4) {
                // The opposite handle is the fixed end. angleToUse is the outward direction of the
                // dragged handle: rotation for 0, rotation + π for 2, rotation + π/2 for 1 and
                // rotation - π/2 for 3.
                oppositeIndex = (dragIndex + 2) % 4;
                if (dragIndex % 2 == 0) {
                    if (dragIndex == 0) {
                        angleToUse = rotation;
                    } else {
                        angleToUse = rotation + Math.PI;
                    }
                } else if (dragIndex == 1) {
                    angleToUse = rotation + Math.PI / 2;
                } else {
                    angleToUse = rotation - Math.PI / 2;
                }
                // The drag point is projected onto the axis through the opposite handle: its
                // distance times the cosine of the angle between its direction and angleToUse.
                // Because of the absolute value, dragging past the opposite handle never flips
                // sides. Example: rotation 0, center (50,50), radiusX 20, drag handle 0 to
                // (90,60): the opposite handle is at (30,50), the distance is about 60.83 at about
                // -0.165 rad, and the projection is 60. Handle 0 lands at (90,50), the center
                // moves to (60,50) and radiusX becomes 30.
                double pointAngle = Math.atan2(-(dragY - handles[oppositeIndex].centerY), dragX - handles[oppositeIndex].centerX);
                double pointDist = Math.sqrt(Math.pow(dragX - handles[oppositeIndex].centerX, 2.0d) + Math.pow(dragY - handles[oppositeIndex].centerY, 2.0d));
                double projectedDist = Math.abs(pointDist * Math.cos(Math.abs(pointAngle - angleToUse)));
                handles[dragIndex].setPosition(((float) (projectedDist * Math.cos(angleToUse))) + handles[oppositeIndex].centerX, handles[oppositeIndex].centerY - ((float) (projectedDist * Math.sin(angleToUse))), 5.0f);
                centerX = (handles[dragIndex].centerX + handles[oppositeIndex].centerX) / 2.0f;
                centerY = (handles[dragIndex].centerY + handles[oppositeIndex].centerY) / 2.0f;
                // Only the dragged axis changes length; the perpendicular pair is placed again
                // around the new center with its old radius, and the anchor goes back onto handle
                // 0.
                if (dragIndex % 2 == 0) {
                    radiusX = ((float) projectedDist) / 2.0f;
                    handles[1].setPosition(centerX + ((float) (radiusY * Math.cos(rotation + Math.PI / 2))), centerY - ((float) (radiusY * Math.sin(rotation + Math.PI / 2))), 5.0f);
                    handles[3].setPosition(centerX + ((float) (radiusY * Math.cos(rotation - Math.PI / 2))), centerY - ((float) (radiusY * Math.sin(rotation - Math.PI / 2))), 5.0f);
                } else {
                    radiusY = ((float) projectedDist) / 2.0f;
                    handles[0].setPosition(centerX + ((float) (radiusX * Math.cos(rotation))), centerY - ((float) (radiusX * Math.sin(rotation))), 5.0f);
                    handles[2].setPosition(centerX + ((float) (radiusX * Math.cos(rotation + Math.PI))), centerY - ((float) (radiusX * Math.sin(rotation + Math.PI))), 5.0f);
                }
                anchor.set(handles[0].centerX, handles[0].centerY);
            }
            updatePadding();
            if (label != null) {
                label.setCenter(centerX, centerY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Padding is recomputed because the stroke width and paint mode change the inner diameter;
     * index 5 of the points box is not updated here.
     */
    public void setStyle(int strokeColor, int fillColor, float strokeWidth, int dashStyle, int paintMode) {
        try {
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.strokeWidth = strokeWidth;
            this.dashStyle = dashStyle;
            this.paintMode = paintMode;
            updatePadding();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors only the points box inside a display of displaySize[0] by displaySize[1]: axis 1
     * flips x, axis 2 flips y, and other values do nothing. Example with width 100: left 10 and
     * right 30 become 90 and 70, so the box width turns negative. That sign is what drawWithColors
     * and the box-based hit tests read as a mirror.
     */
    public void mirror(int mirrorAxis, int[] displaySize) {
        try {
            if (mirrorAxis == 1) {
                points[0] = displaySize[0] - points[0];
                points[2] = displaySize[0] - points[2];
            } else if (mirrorAxis == 2) {
                points[1] = displaySize[1] - points[1];
                points[3] = displaySize[1] - points[3];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawToBitmap(Bitmap bitmap, int drawLabel) {
        try {
            // Canvas(Bitmap) requires a mutable bitmap; an immutable one throws, the exception is
            // caught and printed, and nothing is drawn.
            draw(new Canvas(bitmap), drawLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws from the working geometry, not the points box. Fill and stroke use separate paints so
     * that paintMode 3 can fill first and stroke on top.
     */
    public void draw(Canvas canvas, int drawLabel) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (paintMode == 1 || paintMode == 3) {
                fillPaint.setColor(fillColor);
                fillPaint.setStyle(Paint.Style.FILL);
            }
            if (paintMode == 2 || paintMode == 3) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(strokeWidth);
                switch (dashStyle) {
                    case 2:
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{20.0f, 20.0f}, 0.0f));
                        break;
                    case 3:
                        // The dash is as long as the stroke width, with a gap growing from 2 at
                        // width 1 to 15 at width 10.
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{strokeWidth, 2.0f + ((13.0f * (strokeWidth - 1.0f)) / 9.0f)}, 0.0f));
                        break;
                }
            }
            canvas.save();
            // Canvas.rotate takes clockwise degrees, so the counterclockwise radians are negated.
            // save and restore keep the rotation away from the label and from later drawing.
            canvas.rotate(-((float) Math.toDegrees(rotation)), centerX, centerY);
            if (paintMode == 1 || paintMode == 3) {
                canvas.drawOval(new RectF(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY), fillPaint);
            }
            if (paintMode == 2 || paintMode == 3) {
                canvas.drawOval(new RectF(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY), strokePaint);
            }
            canvas.restore();
            if (drawLabel == 1 && label != null) {
                // The label gets the inner horizontal diameter minus padding on both sides as its
                // width. Example: radiusX 20, strokeWidth 4, paintMode 3, padding 4 gives 40 - 4 -
                // 8 = 28.
                label.renderText(canvas, Math.max((radiusX * 2.0f) - (paintMode == 1 ? 0.0f : strokeWidth), 0.0f) - (padding * 2.0f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the ellipse from the points box, so it follows any mirror, quarter turn, shift or
     * rescale applied to the box. The stroke width is points[5], and dash lengths scale by
     * points[5] / strokeWidth. Example: strokeWidth 4, points[5] 8 and dash style 2 give 40-pixel
     * dashes and gaps.
     */
    public void drawWithColors(Canvas canvas, int sysSelField, int curFillColor, int surroundingColor) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (paintMode == 1 || paintMode == 3) {
                fillPaint.setStyle(Paint.Style.FILL);
            }
            if (paintMode == 2 || paintMode == 3) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(points[5]);
                switch (dashStyle) {
                    case 2:
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{(20.0f * points[5]) / strokeWidth, (20.0f * points[5]) / strokeWidth}, 0.0f));
                        break;
                    case 3:
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{points[5], ((2.0f + ((13.0f * (strokeWidth - 1.0f)) / 9.0f)) * points[5]) / strokeWidth}, 0.0f));
                        break;
                }
            }
            // When the passed colors equal this shape's stroke and fill colors, both paints use
            // sysSelField; otherwise the stroke takes curFillColor and the fill takes
            // surroundingColor.
            if (curFillColor == strokeColor && surroundingColor == fillColor) {
                strokePaint.setColor(sysSelField);
                fillPaint.setColor(sysSelField);
            } else {
                strokePaint.setColor(curFillColor);
                fillPaint.setColor(surroundingColor);
            }
            // Half extents of the box. A nonzero index 4 means rotatePoints turned the box a
            // quarter turn, so width and height trade places to match radiusX and radiusY again.
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = Math.abs(shapeCenterX - points[0]);
            float rawHeight = Math.abs(shapeCenterY - points[1]);
            if (!isNotFlipped) {
                float tmp = rawWidth;
                rawWidth = rawHeight;
                rawHeight = tmp;
            }
            // Negative when exactly one of the box width or height is negative, which means the
            // box is mirrored on one axis; a zero-size box gives 0, which counts as non-negative
            // here.
            int toHeightSign = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            // horizontal mirroring needed to map the stored box back onto the ellipse
            float finalScaleX = toHeightSign >= 0 ? isNotFlipped ? 1 : -1 : isNotFlipped ? -1 : 1;
            int toWidthSign = (int) Math.signum(points[2] - points[0]);
            // For an unmirrored box this equals draw's angle. After mirror axis 1 with index 4 at
            // 0: toHeightSign -1, toWidthSign -1 and finalScaleX -1. finalRotation is then -90 - d
            // + 180 - 90 = -d for a rotation of d degrees, so the oval is rotated as in draw and
            // then mirrored.
            float finalRotation = toHeightSign >= 0 ? -((float) Math.toDegrees(rotation)) : -90.0f - ((float) Math.toDegrees(rotation));
            if (toWidthSign < 0) {
                finalRotation += 180.0f;
            }
            if (finalScaleX < 0.0f) {
                finalRotation += (float) (toHeightSign * 90);
            }
            // Drawing coordinates pass through these transforms in reverse order, so the oval is
            // rotated first, then mirrored in x, then moved to the box center.
            canvas.save();
            canvas.translate(shapeCenterX, shapeCenterY);
            canvas.scale(finalScaleX, 1.0f, 0.0f, 0.0f);
            canvas.rotate(finalRotation, 0.0f, 0.0f);
            if (paintMode == 1 || paintMode == 3) {
                canvas.drawOval(new RectF(-rawWidth, -rawHeight, rawWidth, rawHeight), fillPaint);
            }
            if (paintMode == 2 || paintMode == 3) {
                canvas.drawOval(new RectF(-rawWidth, -rawHeight, rawWidth, rawHeight), strokePaint);
            }
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only labelMode 1 creates a label: it starts with a zero-size bounds rectangle at the ellipse
     * center and gets a four-slot handles array before createHandles runs. Any other mode sets
     * label to null, dropping an existing one.
     */
    public void setLabel(String rawText, int fontFamily, float fontSize, int textColor, int fontStyle) {
        try {
            if (labelMode == 1) {
                label = new Annotation(rawText, fontFamily, fontSize, textColor, fontStyle);
                label.setMode(0);
                label.bounds = new RectF(centerX, centerY, centerX, centerY);
                label.setCenter(centerX, centerY);
                label.handles = new ControlPoint[4];
                label.createHandles();
                return;
            }
            label = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVisible(boolean visible) {
        try {
            this.visible = visible;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the box a quarter turn in a frame of height dimensions[1]: each corner (x, y) becomes
     * (dimensions[1] - y, x), and index 4 toggles between 0 and 1 so readers swap width and
     * height. Example with height 200: corner (10,20) becomes (180,10).
     */
    public void rotatePoints(int[] dimensions) {
        try {
            float tempTopLeftX = points[0];
            float tempTopLeftY = points[1];
            float tempBottomRightX = points[2];
            float tempBottomRightY = points[3];
            points[0] = dimensions[1] - tempTopLeftY;
            points[1] = tempTopLeftX;
            points[2] = dimensions[1] - tempBottomRightY;
            points[3] = tempBottomRightX;
            points[4] = points[4] != 0.0f ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isResized 1, the snapshot is shifted by delta and the current box is rebuilt from it at
     * the ratio of current width to saved width. Example: saved x from 10 to 30, current x from 20
     * to 60, factor 2, delta x 5: saved becomes 5 to 25 and current becomes 10 to 50. Any other
     * value just subtracts delta from the current box. Index 4 is not touched in either branch.
     */
    public void transformPoints(int[] delta, int isResized) {
        try {
            if (isResized == 1) {
                float scaleFactor = (points[2] - points[0]) / (savedPoints[2] - savedPoints[0]);
                savedPoints[0] = savedPoints[0] - ((float) delta[0]);
                savedPoints[1] = savedPoints[1] - ((float) delta[1]);
                savedPoints[2] = savedPoints[2] - ((float) delta[0]);
                savedPoints[3] = savedPoints[3] - ((float) delta[1]);
                points[0] = savedPoints[0] * scaleFactor;
                points[1] = savedPoints[1] * scaleFactor;
                points[2] = savedPoints[2] * scaleFactor;
                points[3] = savedPoints[3] * scaleFactor;
                points[5] = savedPoints[5] * scaleFactor;
                return;
            }
            points[0] = points[0] - ((float) delta[0]);
            points[1] = points[1] - ((float) delta[1]);
            points[2] = points[2] - ((float) delta[0]);
            points[3] = points[3] - ((float) delta[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean containsPoint(float x, float y) {
        boolean flag = false;
        try {
            // The offset is turned into the ellipse's own axes, with y flipped, and (u/radiusX)^2
            // + (v/radiusY)^2 is compared with 1, the boundary counting as inside. Example: center
            // (0,0), radii 10 and 5, rotation 0, point (6,3): 0.36 + 0.36 = 0.72, so the point is
            // inside.
            double ellipseFuncVal = Math.pow((((x - centerX) * Math.cos(rotation)) + ((centerY - y) * Math.sin(rotation))) / radiusX, 2.0d) + Math.pow((((centerY - y) * Math.cos(rotation)) - ((x - centerX) * Math.sin(rotation))) / radiusY, 2.0d);
            if (ellipseFuncVal <= 1.0d) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reports whether the ellipse reaches into the open rectangle from (0,0) to (realWidth,
     * realHeight). The checks stop at the first hit: outline samples, the one outline point the
     * loop skips, the rectangle center inside a filled ellipse, then the label. Stroked modes
     * widen both radii by half the stroke width.
     */
    public boolean intersectsRect(int realWidth, int realHeight) {
        boolean flag = false;
        try {
            float[] p = new float[]{centerX, centerY, radiusX, radiusY};
            if (paintMode == 2 || paintMode == 3) {
                p[2] = radiusX + (strokeWidth / 2.0f);
                p[3] = radiusY + (strokeWidth / 2.0f);
            }
            // sample the outline symmetrically above and below the major axis
            for (double t = 0.0d; t < Math.PI; t += 0.01d) {
                // Steps of 0.01 from 0 up to, but not including, π give 315 angles; using t and -t
                // covers both halves of the outline.
                double x1 = p[2] * Math.cos(t);
                double y1 = p[3] * Math.sin(t);
                double x2 = p[2] * Math.cos(-t);
                double y2 = p[3] * Math.sin(-t);
                // Rotates the sample by rotation and adds it to the center with y subtracted, the
                // same screen convention updateHandles uses.
                double tempX = (Math.cos(rotation) * x1) - (Math.sin(rotation) * y1);
                double tempY = (y1 * Math.cos(rotation)) + (x1 * Math.sin(rotation));
                x1 = p[0] + tempX;
                y1 = p[1] - tempY;
                if (x1 > 0.0d && x1 < ((double) realWidth) && y1 > 0.0d && y1 < ((double) realHeight)) {
                    flag = true;
                    break;
                }
                tempX = (Math.cos(rotation) * x2) - (Math.sin(rotation) * y2);
                tempY = (Math.cos(rotation) * y2) + (x2 * Math.sin(rotation));
                x2 = p[0] + tempX;
                y2 = p[1] - tempY;
                if (x2 > 0.0d && x2 < ((double) realWidth) && y2 > 0.0d && y2 < ((double) realHeight)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                // Angle π, the far end of the radiusX axis, which the t < π loop never samples.
                double originX = p[0] - (p[2] * Math.cos(rotation));
                double originY = p[1] + (p[2] * Math.sin(rotation));
                if (originX > 0.0d && originX < ((double) realWidth) && originY > 0.0d && originY < ((double) realHeight)) {
                    flag = true;
                }
            }
            if (!flag && (paintMode == 1 || paintMode == 3)) {
                // If no outline point fell inside the rectangle, a filled ellipse can still cover
                // it completely; testing whether the rectangle center is inside catches that case.
                // cy is the ellipse center minus the point to match the flipped y axis.
                double cx = realWidth / 2.0f - p[0];
                double cy = p[1] - realHeight / 2.0f;
                double ellipseFuncVal = Math.pow(((cx * Math.cos(rotation)) + (cy * Math.sin(rotation))) / p[2], 2.0d) + Math.pow(((cy * Math.cos(rotation)) - (cx * Math.sin(rotation))) / p[3], 2.0d);
                if (ellipseFuncVal < 1.0d) {
                    flag = true;
                }
            }
            if (!flag && label != null) {
                flag = label.containsPoint(realWidth, realHeight);
            }
            // Even after a hit, the result is false when either radius is zero or negative.
            if (!flag || this.radiusX <= 0.0f || this.radiusY <= 0.0f) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Derives the handle positions and the anchor again from the geometry, and lets the label
     * reposition its own handles; scale calls this after changing the radii.
     */
    public void refresh() {
        try {
            updateHandles();
            anchor.set(handles[0].centerX, handles[0].centerY);
            if (label != null) {
                label.updateHandlePositions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True inside a ring that runs from 40 pixels inside to 40 pixels outside the outline along
     * each axis. When a radius is 40 or less, its inner divisor is clamped to Float.MIN_VALUE, so
     * almost any offset along that axis counts as outside the inner ellipse and the ring covers
     * nearly the whole outer ellipse.
     */
    public boolean isNearBorder(float x, float y) {
        boolean isWithinOuterEllipse = false;
        boolean isOutsideInnerEllipse = false;
        try {
            double inTermsOfA = ((x - centerX) * Math.cos(rotation)) + ((centerY - y) * Math.sin(rotation));
            double outerFuncVal = Math.pow(inTermsOfA / (radiusX + 40.0f), 2.0d) + Math.pow((((centerY - y) * Math.cos(rotation)) - ((x - centerX) * Math.sin(rotation))) / (radiusY + 40.0f), 2.0d);
            if (outerFuncVal <= 1.0d) {
                isWithinOuterEllipse = true;
            }
            double innerFuncVal = Math.pow(inTermsOfA / Math.max(Float.MIN_VALUE, radiusX - 40.0f), 2.0d) + Math.pow((((centerY - y) * Math.cos(rotation)) - ((x - centerX) * Math.sin(rotation))) / Math.max(Float.MIN_VALUE, radiusY - 40.0f), 2.0d);
            if (innerFuncVal >= 1.0d) {
                isOutsideInnerEllipse = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWithinOuterEllipse && isOutsideInnerEllipse;
    }

    /**
     * Puts each handle at the center plus its radius along its axis direction, subtracting the
     * sine term for the downward y axis. At rotation 0: handle 0 is at (cx + rx, cy), 1 at (cx, cy
     * - ry) above, 2 at (cx - rx, cy) and 3 at (cx, cy + ry) below.
     */
    public void updateHandles() {
        try {
            handles[0].setPosition(centerX + ((float) (radiusX * Math.cos(rotation))), centerY - ((float) (radiusX * Math.sin(rotation))), 5.0f);
            handles[1].setPosition(centerX + ((float) (radiusY * Math.cos(rotation + Math.PI / 2))), centerY - ((float) (radiusY * Math.sin(rotation + Math.PI / 2))), 5.0f);
            handles[2].setPosition(centerX + ((float) (radiusX * Math.cos(rotation + Math.PI))), centerY - ((float) (radiusX * Math.sin(rotation + Math.PI))), 5.0f);
            handles[3].setPosition(centerX + ((float) (radiusY * Math.cos(rotation - Math.PI / 2))), centerY - ((float) (radiusY * Math.sin(rotation - Math.PI / 2))), 5.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts geometry, anchor, handles and label by the same delta, so the anchor keeps any offset
     * from handle 0 left by a scale drag. The points box does not move; transformPoints shifts it
     * separately.
     */
    public void translate(float deltaX, float deltaY) {
        try {
            centerX += deltaX;
            centerY += deltaY;
            anchor.set(anchor.x + deltaX, anchor.y + deltaY);
            for (int i = 0; i < handles.length; i++) {
                handles[i].setPosition(handles[i].centerX + deltaX, handles[i].centerY + deltaY, 5.0f);
            }
            if (label != null) {
                label.moveBy(deltaX, deltaY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Approximate distance from (x, y) to the outline of the ellipse described by the points box.
     * The point is rotated about the box center into the ellipse's unrotated frame. The outline is
     * then sampled every 0.01 rad across a π-wide window centred on the point's direction, and the
     * smallest distance is kept.
     */
    public double distanceToOutline(float x, float y) {
        double minDistance = Integer.MAX_VALUE;
        try {
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = Math.abs(shapeCenterX - points[0]);
            float rawHeight = Math.abs(shapeCenterY - points[1]);
            if (!isNotFlipped) {
                float tmp = rawWidth;
                rawWidth = rawHeight;
                rawHeight = tmp;
            }
            int preRotateScaleY = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            // A box mirrored on one axis negates the angle, and a swapped box starts a quarter
            // turn off; a zero-area box (sign 0) falls into the mirrored branches here.
            double finalRotation = preRotateScaleY > 0 ? isNotFlipped ? rotation : Math.PI / 2 - rotation : isNotFlipped ? -rotation : -Math.PI / 2 + rotation;
            PointF rotatedPoint = new PointF(((float) (((x - shapeCenterX) * Math.cos(finalRotation)) + ((shapeCenterY - y) * Math.sin(finalRotation)))) + shapeCenterX, shapeCenterY - ((float) (((shapeCenterY - y) * Math.cos(finalRotation)) - (Math.sin(finalRotation) * (x - shapeCenterX)))));
            // search the half of the outline that faces the point
            double startAngle = Math.atan2(-(rotatedPoint.y - shapeCenterY), rotatedPoint.x - shapeCenterX);
            double endAngle = Math.PI / 2 + startAngle;
            double curAngle = startAngle - Math.PI / 2;
            while (curAngle < endAngle) {
                double dist = Math.sqrt(Math.pow((shapeCenterX + (rawWidth * Math.cos(curAngle))) - rotatedPoint.x, 2.0d) + Math.pow((shapeCenterY - (rawHeight * Math.sin(curAngle))) - rotatedPoint.y, 2.0d));
                if (dist <= minDistance) {
                    minDistance = dist;
                }
                curAngle += 0.01d;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minDistance;
    }

    /**
     * Axis-end positions in the points box frame, placed like updateHandles but from the box half
     * extents and the corrected angle; even indices use the half width, odd indices the half
     * height. Example: box from 0 to 40 by 0 to 20, index 4 at 0, rotation 0: (40,10), (20,0),
     * (0,10), (20,20). Each handle gets a null context.
     */
    public ArrayList<ControlPoint> computeHandles() {
        ArrayList<ControlPoint> handles = new ArrayList<>();
        try {
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = Math.abs(shapeCenterX - points[0]);
            float rawHeight = Math.abs(shapeCenterY - points[1]);
            if (!isNotFlipped) {
                float tmp = rawWidth;
                rawWidth = rawHeight;
                rawHeight = tmp;
            }
            int toHeightSign = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            // A mirrored box reverses the turning direction; swapped axes add a quarter turn.
            double finalRotation = toHeightSign >= 0 ? isNotFlipped ? rotation : Math.PI / 2 - rotation : isNotFlipped ? -rotation : -Math.PI / 2 + rotation;
            for (int i = 0; i < 4; i++) {
                double scale = i % 2 == 0 ? rawWidth : rawHeight;
                float tX = ((float) (Math.cos((i * Math.PI) / 2.0d + finalRotation) * scale)) + shapeCenterX;
                float tY = shapeCenterY - ((float) (scale * Math.sin((i * Math.PI) / 2.0d + finalRotation)));
                handles.add(new ControlPoint(tX, tY, 5.0f, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handles;
    }

    /**
     * Distance from (x, y) to the painted ellipse in the points box frame. For paintMode 2 it is
     * the outline distance less half the stroke width (points[5]), floored at 0. For 1 and 3 it is
     * zero inside, otherwise the outline distance, with mode 3 also subtracting half the stroke.
     * Other modes return Integer.MAX_VALUE.
     */
    public double distanceToShape(float x, float y) {
        double minDistance = Integer.MAX_VALUE;
        try {
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = Math.abs(shapeCenterX - points[0]);
            float rawHeight = Math.abs(shapeCenterY - points[1]);
            if (!isNotFlipped) {
                float tmp = rawWidth;
                rawWidth = rawHeight;
                rawHeight = tmp;
            }
            int preRotateScaleY = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            double postRotate = preRotateScaleY > 0 ? isNotFlipped ? rotation : Math.PI / 2 - rotation : isNotFlipped ? -rotation : -Math.PI / 2 + rotation;
            PointF rotatedPoint = new PointF(((float) (((x - shapeCenterX) * Math.cos(postRotate)) + ((shapeCenterY - y) * Math.sin(postRotate)))) + shapeCenterX, shapeCenterY - ((float) (((shapeCenterY - y) * Math.cos(postRotate)) - (Math.sin(postRotate) * (x - shapeCenterX)))));
            if (paintMode != 1 && paintMode != 3) {
                if (paintMode == 2) {
                    minDistance = distanceToOutline(x, y);
                    minDistance = Math.max(0.0d, minDistance - (points[5] / 2.0f));
                }
            } else if (Math.pow((rotatedPoint.x - shapeCenterX) / rawWidth, 2.0d) + Math.pow((rotatedPoint.y - shapeCenterY) / rawHeight, 2.0d) <= 1.0d) {
                minDistance = 0.0d;
            } else {
                minDistance = distanceToOutline(x, y);
                if (paintMode == 3) {
                    minDistance = Math.max(0.0d, minDistance - (points[5] / 2.0f));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minDistance;
    }

    public void savePoints() {
        try {
            // Copies the six values into a new array, so later edits to points leave the snapshot
            // unchanged.
            savedPoints = new float[]{points[0], points[1], points[2], points[3], points[4], points[5]};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSavedPoints() {
        // Afterwards, scalePoints and the resizing branch of transformPoints throw on the null
        // snapshot before changing anything, and print the exception.
        savedPoints = null;
    }

    /**
     * Hit test in the points box frame with a 40-pixel band around the outline. Filled modes 1 and
     * 3 accept points inside or in the band, stroke-only mode 2 accepts only the band, and any
     * other mode never hits. When index 4 is set, width and height are taken already swapped.
     */
    public boolean isInHitArea(float x, float y) {
        try {
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = isNotFlipped ? Math.abs(shapeCenterX - points[0]) : Math.abs(shapeCenterY - points[1]);
            float rawHeight = isNotFlipped ? Math.abs(shapeCenterY - points[1]) : Math.abs(shapeCenterX - points[0]);
            int preRotateScaleY = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            double postRotate = preRotateScaleY > 0 ? isNotFlipped ? rotation : Math.PI / 2 - rotation : isNotFlipped ? -rotation : -Math.PI / 2 + rotation;
            PointF rotatedPoint = new PointF(((float) (((x - shapeCenterX) * Math.cos(postRotate)) + ((shapeCenterY - y) * Math.sin(postRotate)))) + shapeCenterX, shapeCenterY - ((float) (((shapeCenterY - y) * Math.cos(postRotate)) - (Math.sin(postRotate) * (x - shapeCenterX)))));
            boolean isInside = Math.pow((rotatedPoint.x - shapeCenterX) / rawWidth, 2.0d) + Math.pow((rotatedPoint.y - shapeCenterY) / rawHeight, 2.0d) <= 1.0d;
            // The band lies between ellipses 40 larger and 40 smaller on each axis; as in
            // isNearBorder, a half extent of 40 or less shrinks the inner ellipse to almost
            // nothing.
            boolean isWithinOuterEllipse = Math.pow((rotatedPoint.x - shapeCenterX) / (40.0f + rawWidth), 2.0d) + Math.pow((rotatedPoint.y - shapeCenterY) / (40.0f + rawHeight), 2.0d) <= 1.0d;
            boolean isOutsideInnerEllipse = Math.pow((rotatedPoint.x - shapeCenterX) / Math.max(Float.MIN_VALUE, rawWidth - 40.0f), 2.0d) + Math.pow((rotatedPoint.y - shapeCenterY) / Math.max(Float.MIN_VALUE, rawHeight - 40.0f), 2.0d) >= 1.0d;
            boolean isNearOutline = isWithinOuterEllipse && isOutsideInnerEllipse;
            if (paintMode == 1 || paintMode == 3) {
                if (isInside || isNearOutline) {
                    return true;
                }
                return false;
            } else if (paintMode != 2) {
                return false;
            } else {
                if (isNearOutline) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Coarse rejection: true when the point lies more than 40 pixels outside the axis-aligned
     * bounding box of the rotated ellipse in the points box frame.
     */
    public boolean isOutsideBounds(float x, float y) {
        boolean flag = false;
        try {
            float shapeCenterX = (points[0] + points[2]) / 2.0f;
            float shapeCenterY = (points[1] + points[3]) / 2.0f;
            boolean isNotFlipped = points[4] == 0.0f;
            float rawWidth = isNotFlipped ? Math.abs(shapeCenterX - points[0]) : Math.abs(shapeCenterY - points[1]);
            float rawHeight = isNotFlipped ? Math.abs(shapeCenterY - points[1]) : Math.abs(shapeCenterX - points[0]);
            int preRotateScaleY = (int) Math.signum((points[2] - points[0]) * (points[3] - points[1]));
            double postRotate = preRotateScaleY > 0 ? isNotFlipped ? rotation : Math.PI / 2 - rotation : isNotFlipped ? -rotation : -Math.PI / 2 + rotation;
            // half extents of the rotated ellipse's bounding box
            double shapeSpecificRadX = Math.sqrt(Math.pow(rawWidth * Math.cos(postRotate), 2.0d) + Math.pow(rawHeight * Math.sin(postRotate), 2.0d));
            // Example: half extents 20 and 10 at a corrected angle of π/2 give bounding half sizes
            // of 10 across and 20 down. With the center at (0,0), the point (51,0) is outside and
            // (49,0) is not.
            double shapeSpecificRadY = Math.sqrt(Math.pow(Math.cos(postRotate) * rawHeight, 2.0d) + Math.pow(rawWidth * Math.sin(postRotate), 2.0d));
            flag = x < (shapeCenterX - shapeSpecificRadX) - 40.0d || x > shapeCenterX + shapeSpecificRadX + 40.0d || y < (shapeCenterY - shapeSpecificRadY) - 40.0d || y > shapeSpecificRadY + shapeCenterY + 40.0d;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // defaultReadObject must run first so that handles is populated before it is read; an
        // anchor that a scale drag had moved off handle 0 is not kept.
        in.defaultReadObject();
        anchor = new PointF(handles[0].centerX, handles[0].centerY);
    }
}
