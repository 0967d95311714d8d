/*
 * Models a cloud outline made of circular bumps and supports drawing, hit testing and reshaping
 * it. Each bump's rectangle is stored as fractions of a unit box, and its angles are in radians.
 * Live geometry (centerX, centerY, width, height, rotation and the four corner handles) drives
 * drawArcs, dragHandle, translate, containsPoint and hitTest. A separate six-entry bounds array,
 * copied into savedBounds, is changed by mirror, rotateBounds, translateBounds and scaleBounds,
 * and is read by drawWithColors, computeCorners, containsInside, isFarOutside and
 * distanceToOutline. The arcs list is empty until refreshArcs or setStyle runs generateArcs, and
 * bounds stays null until updateBounds runs. Except setCenter and clearSavedBounds, each public
 * method catches any exception and prints its stack trace instead of throwing.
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

/**
 * Implements Serializable, so Java serialization of an instance also needs every non-transient
 * field's type to be serializable. Callers read and write the public fields directly as well as
 * through the methods.
 */
public class CloudShape implements Serializable {
    /**
     * Center of the unrotated box; drawArcs maps bump fractions into the span from centerX -
     * width/2 to centerX + width/2.
     */
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    /**
     * Bump rectangles are fractions of the box in the range 0 to 1, with start and sweep angles in
     * radians measured counter-clockwise with y pointing up, as built by generateArcs.
     */
    public ArrayList<CloudBump> arcs;
    /**
     * Radians, counter-clockwise with y up; drawArcs turns it into a negative canvas angle because
     * Android's canvas rotates clockwise for positive degrees.
     */
    public double rotation;
    public int sides;
    /**
     * Number of bumps, kept at sides + 2 by updatePointCount.
     */
    public int pointCount;
    /**
     * While true, each refreshArcs call regenerates the arcs even when the count already matches;
     * generateArcs never clears it, only setDirty does.
     */
    public boolean needsRebuild;
    public int strokeColor;
    public int fillColor;
    public float strokeWidth;
    /**
     * Value 2 gives fixed 20-unit dashes, 3 gives dots sized from the stroke width, and any other
     * value gives a solid line.
     */
    public int dashType;
    /**
     * Value 1 fills only, 2 strokes only and 3 does both; any other value draws no outline.
     */
    public int paintMode;

    public float innerMargin;
    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left of the unrotated box in
     * screen coordinates, where y points down.
     */
    public ControlPoint[] handles;
    public ArrayList<Integer> extraIds;

    /**
     * Null unless createLabel ran with labelEnabled equal to 1.
     */
    public Annotation label;
    public int extraCount;
    public int labelEnabled;
    /**
     * Entries 0 to 3 are left, top, right and bottom, which mirror and rotateBounds may leave
     * reversed. Entry 4 is a 0/1 flag toggled by each quarter turn, and entry 5 is the scaled
     * stroke width.
     */
    public float[] bounds;
    /**
     * Snapshot taken by saveBounds; scaleBounds and the scaled branch of translateBounds compute
     * from it, so they need it to be non-null.
     */
    public float[] savedBounds;

    /**
     * Builds the handles around an axis-aligned box but leaves arcs empty and bounds null. Because
     * strokeWidth and paintMode are still 0 when updateInnerMargin runs, the margin comes from the
     * full width: w = 100 gives a margin of 4.
     */
    public CloudShape(float cx, float cy, float w, float h, int sides, int textEnabled) {
        this.centerX = cx;
        this.centerY = cy;
        this.width = w;
        this.height = h;
        this.sides = sides;
        this.labelEnabled = textEnabled;

        try {
            rotation = 0.0;
            // Runs before any arc work because refreshArcs compares the arc count with pointCount.
            updatePointCount();
            // Set so that the first refreshArcs call builds arcs even if the counts happen to
            // match.
            needsRebuild = true;
            arcs = new ArrayList<>();

            handles = new ControlPoint[4];
            handles[0] = new ControlPoint(cx - w / 2f, cy - h / 2f, 5.0f, null);
            handles[1] = new ControlPoint(cx + w / 2f, cy - h / 2f, 5.0f, null);
            handles[2] = new ControlPoint(cx + w / 2f, cy + h / 2f, 5.0f, null);
            handles[3] = new ControlPoint(cx - w / 2f, cy + h / 2f, 5.0f, null);

            updateInnerMargin();
            extraIds = new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the list passed in, not on the handles field. It returns -1 for an empty list, and
     * because the comparison is a strict less-than, a tie keeps the earlier index.
     */
    public int nearestHandleIndex(ArrayList<ControlPoint> handles, float x, float y) {
        int closestIdx = -1;
        try {
            if (handles.size() > 0) {
                double minDist = handles.get(0).distanceTo(x, y);
                closestIdx = 0;
                for (int i = 1; i < handles.size(); i++) {
                    double d = handles.get(i).distanceTo(x, y);
                    if (d < minDist) {
                        minDist = d;
                        closestIdx = i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return closestIdx;
    }

    /**
     * Returns a new list that holds the same ControlPoint objects, so moving an entry moves this
     * shape's own handle.
     */
    public ArrayList<ControlPoint> getHandles(Context ctx) {
        ArrayList<ControlPoint> handleList = new ArrayList<>();
        try {
            for (int i = 0; i < handles.length; i++) {
                handleList.add(handles[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handleList;
    }

    /**
     * For example, sides = 3 gives 5 bumps.
     */
    public void updatePointCount() {
        try {
            pointCount = sides + 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the angle with a single correction: 4.0 becomes about -2.283, while a value beyond 3π
     * in magnitude stays outside the range from -π to π. Handles are not moved here, so
     * updateHandles has to follow for them to match the new angle.
     */
    public void setRotation(double angle) {
        try {
            rotation = angle;
            if (rotation > Math.PI) {
                rotation -= 2 * Math.PI;
            } else if (rotation < -Math.PI) {
                rotation += 2 * Math.PI;
            }
            if (label != null) label.setRotation(rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes from savedBounds rather than from the current bounds, so repeated calls with the
     * same factor do not compound. With a factor of 2, a saved left of 10 becomes 20. Entry 4, the
     * orientation flag, is left alone.
     */
    public void scaleBounds(float factor) {
        try {
            bounds[0] = savedBounds[0] * factor;
            bounds[1] = savedBounds[1] * factor;
            bounds[2] = savedBounds[2] * factor;
            bounds[3] = savedBounds[3] * factor;
            bounds[5] = savedBounds[5] * factor;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the center separately on each axis but sizes the box and stroke by the single factor
     * scaleXY. It then rebuilds the handles and the bounds; the fresh bounds reset the orientation
     * flag to 0, and scaleMode 1 lets the label update its coordinates.
     */
    public void scale(float scaleX, float scaleY, float scaleXY) {
        try {
            centerX *= scaleX;
            centerY *= scaleY;
            width *= scaleXY;
            height *= scaleXY;
            strokeWidth *= scaleXY;
            updateHandles();
            updateBounds(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the angle as given, without the wrapping that setRotation applies, and passes only
     * the new center to the label, not the angle.
     */
    public void setGeometry(float cx, float cy, float w, float h, double angle) {
        try {
            centerX = cx;
            centerY = cy;
            width = w;
            height = h;
            rotation = angle;
            updateHandles();
            updateInnerMargin();
            if (label != null) label.setCenter(cx, cy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocates a new array each time, so an earlier savedBounds snapshot is unaffected. For a
     * center of (100, 50), width 40 and height 20, it gives [80, 40, 120, 60, 0, strokeWidth].
     */
    public void updateBounds(int scaleMode) {
        try {
            bounds = new float[6];
            bounds[0] = centerX - width / 2f;
            bounds[1] = centerY - height / 2f;
            bounds[2] = centerX + width / 2f;
            bounds[3] = centerY + height / 2f;
            bounds[4] = 0.0f;
            bounds[5] = strokeWidth;
            if (scaleMode == 1) {
                if (label != null) label.updateCoords();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the corner opposite the dragged one fixed and resizes the box along its current
     * rotated axes; rotation itself never changes.
     */
    public void dragHandle(int handleIdx, float x, float y) {
        try {
            // prevIdx is the fixed corner's neighbour along the width edge and nextIdx its
            // neighbour along the height edge. A fixed corner of 0 gives prev 1 and next 3; a
            // fixed corner of 1 gives prev 0 and next 2.
            int oppIdx = (handleIdx + 2) % 4;
            int prevIdx = (oppIdx % 2 == 0) ? oppIdx + 1 : oppIdx - 1;
            int nextIdx = (oppIdx % 2 == 0) ? (oppIdx + 3) % 4 : (oppIdx + 1) % 4;

            double angle1, angle2;
            // angle1 points from the fixed corner along the width edge and angle2 along the height
            // edge, both measured with y up. For a fixed top-left corner these are rotation and
            // rotation - π/2.
            if (oppIdx % 2 == 0) {
                angle1 = (oppIdx == 0) ? rotation : rotation + Math.PI;
                angle2 = (oppIdx == 0) ? rotation - Math.PI / 2 : rotation + Math.PI / 2;
            } else {
                angle1 = (oppIdx == 1) ? rotation + Math.PI : rotation;
                angle2 = (oppIdx == 1) ? rotation - Math.PI / 2 : rotation + Math.PI / 2;
            }

            if (angle1 >= Math.PI) angle1 -= 2 * Math.PI;
            else if (angle1 < -Math.PI) angle1 += 2 * Math.PI;
            if (angle2 >= Math.PI) angle2 -= 2 * Math.PI;
            else if (angle2 < -Math.PI) angle2 += 2 * Math.PI;

            // Direction from the fixed corner to the pointer, with the y difference negated to
            // match the y-up angles above.
            double altAngle = Math.atan2(-(y - handles[oppIdx].centerY), x - handles[oppIdx].centerX);
            double dist = Math.sqrt(Math.pow(x - handles[oppIdx].centerX, 2) + Math.pow(y - handles[oppIdx].centerY, 2));

            // Width and height are the pointer offset projected onto the two box axes. With
            // rotation 0, the fixed corner at (0, 0) and the pointer at (30, 40), the angle
            // difference is about 0.927, giving width 30 and height 40.
            double diff1 = Math.abs(altAngle - angle1);
            // The absolute values keep both sizes non-negative, so the box stays on its original
            // side of the fixed corner even when the pointer crosses it.
            width = (float) (Math.abs(Math.cos(diff1)) * dist);
            height = (float) (Math.abs(Math.sin(diff1)) * dist);

            // In the example above, the width neighbour goes to (30, 0) and the height neighbour
            // to (0, 40).
            handles[prevIdx].setPosition(
                handles[oppIdx].centerX + (float) (width * Math.cos(angle1)),
                handles[oppIdx].centerY - (float) (width * Math.sin(angle1)),
                5.0f
            );

            handles[nextIdx].setPosition(
                handles[oppIdx].centerX + (float) (height * Math.cos(angle2)),
                handles[oppIdx].centerY - (float) (height * Math.sin(angle2)),
                5.0f
            );

            // The center is the midpoint of the two neighbours, which lie on opposite corners of
            // the box; the example gives (15, 20).
            centerX = (handles[prevIdx].centerX + handles[nextIdx].centerX) / 2f;
            centerY = (handles[prevIdx].centerY + handles[nextIdx].centerY) / 2f;

            // Places the dragged handle diagonally opposite the fixed corner, at (30, 40) in the
            // example, so it can differ from the pointer after the projection.
            handles[handleIdx].setPosition(
                2 * centerX - handles[oppIdx].centerX,
                2 * centerY - handles[oppIdx].centerY,
                5.0f
            );

            updateInnerMargin();
            if (label != null) label.setCenter(centerX, centerY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arc count is stored in sides, so the bumps become arcCount + 2. updatePointCount has to
     * run before refreshArcs, which regenerates when that count changed or needsRebuild is set.
     * The margin is recomputed last because it depends on the new stroke width and paint mode.
     */
    public void setStyle(int strokeClr, int fillClr, float strokeW, int dash, int mode, int arcCount) {
        try {
            strokeColor = strokeClr;
            fillColor = fillClr;
            strokeWidth = strokeW;
            dashType = dash;
            paintMode = mode;
            sides = arcCount;
            updatePointCount();
            refreshArcs();
            updateInnerMargin();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the bounds across the canvas width for axis 1 or the canvas height for axis 2;
     * other axis values change nothing. Left and right are not swapped afterwards: with a width of
     * 1000, left 100 and right 300 become 900 and 700, and readers of bounds detect the reversal
     * from the coordinate signs.
     */
    public void mirror(int axis, int[] canvasSize) {
        try {
            if (axis == 1) {
                bounds[0] = canvasSize[0] - bounds[0];
                bounds[2] = canvasSize[0] - bounds[2];
            } else if (axis == 2) {
                bounds[1] = canvasSize[1] - bounds[1];
                bounds[3] = canvasSize[1] - bounds[3];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android's Canvas constructor rejects an immutable bitmap with an exception, which is caught
     * and printed here, so nothing is drawn.
     */
    public void drawToBitmap(Bitmap bitmap, int textMode) {
        try {
            Canvas c = new Canvas(bitmap);
            drawArcs(c, textMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws from the live geometry, not from bounds. A paint is configured only when paintMode
     * uses it.
     */
    public void drawArcs(Canvas canvas, int textMode) {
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

                if (dashType == 2) {
                    float[] dashArr = {20, 20};
                    DashPathEffect dashEffect = new DashPathEffect(dashArr, 0);
                    strokePaint.setPathEffect(dashEffect);
                } else if (dashType == 3) {
                    // Dots as long as the stroke is wide, with a gap that grows with width: a
                    // stroke of 1 gives a gap of 2, and a stroke of 10 gives 15.
                    float[] dashArr = {strokeWidth, 2 + 13 * (strokeWidth - 1) / 9};
                    strokePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                }
            }

            canvas.save();
            // Rotates about the box center; the sign is negated because rotation is
            // counter-clockwise with y up while the canvas rotates clockwise for positive degrees.
            canvas.rotate(-(float) Math.toDegrees(rotation), centerX, centerY);

            Path cloudPath = new Path();
            // Each bump's fractional rectangle is stretched onto the width by height box, so
            // unequal sides turn circular bumps into elliptical ones.
            for (int i = 0; i < arcs.size(); i++) {
                float left = centerX - width / 2f + arcs.get(i).left * width;
                float top = centerY - height / 2f + arcs.get(i).top * height;
                float right = centerX - width / 2f + arcs.get(i).right * width;
                float bottom = centerY - height / 2f + arcs.get(i).bottom * height;

                RectF rect = new RectF(left, top, right, bottom);
                // With forceMoveTo false, arcTo joins each arc to the previous end point with a
                // straight segment when they differ, and close joins the last arc back to the
                // first.
                cloudPath.arcTo(rect, -(float) Math.toDegrees(arcs.get(i).startAngle), -(float) Math.toDegrees(arcs.get(i).sweepAngle), false);
            }
            cloudPath.close();

            if (paintMode == 1 || paintMode == 3) canvas.drawPath(cloudPath, fillPaint);
            if (paintMode == 2 || paintMode == 3) canvas.drawPath(cloudPath, strokePaint);

            canvas.restore();

            // Drawn after restore, so the label is not turned by this canvas transform. The text
            // width is the inner width less the margins on both sides: a width of 100, stroke 4
            // and margin 4 give 88.
            if (textMode == 1 && label != null) {
                float textWidth;
                float innerW = width;
                if (paintMode != 1) innerW -= strokeWidth;
                innerW = Math.max(innerW, 0);
                textWidth = innerW - innerMargin * 2;
                label.renderText(canvas, textWidth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws from bounds instead of live geometry, so it shows the mirrored, rotated or scaled
     * copy.
     */
    public void drawWithColors(Canvas canvas, int highlightColor, int strokeClr, int fillClr) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            if (paintMode == 1 || paintMode == 3) {
                fillPaint.setStyle(Paint.Style.FILL);
            }

            if (paintMode == 2 || paintMode == 3) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(bounds[5]);

                if (dashType == 2) {
                    // Dash lengths scale by bounds[5] / strokeWidth so the pattern follows the
                    // transformed size: a stroke of 4 with bounds[5] of 8 gives 40-unit dashes.
                    float[] dashArr = {20f * bounds[5] / strokeWidth, 20f * bounds[5] / strokeWidth};
                    strokePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                } else if (dashType == 3) {
                    float[] dashArr = {bounds[5], (2f + 13f * (strokeWidth - 1f) / 9f) * bounds[5] / strokeWidth};
                    strokePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                }
            }

            // When the requested colors equal the shape's own, both paints use highlightColor
            // instead.
            if (strokeClr == strokeColor && fillClr == fillColor) {
                strokePaint.setColor(highlightColor);
                fillPaint.setColor(highlightColor);
            } else {
                strokePaint.setColor(strokeClr);
                fillPaint.setColor(fillClr);
            }

            // Local values that shadow the fields, taken from the bounds midpoint.
            float centerX = (bounds[0] + bounds[2]) / 2f;
            float centerY = (bounds[1] + bounds[3]) / 2f;
            float flippedW, flippedH;

            // When the quarter-turn flag is set, the box's width and height swap.
            if (bounds[4] == 0.0f) {
                flippedW = Math.abs(bounds[2] - bounds[0]);
                flippedH = Math.abs(bounds[3] - bounds[1]);
            } else {
                flippedW = Math.abs(bounds[3] - bounds[1]);
                flippedH = Math.abs(bounds[2] - bounds[0]);
            }

            // The product of the two spans is negative when exactly one axis is reversed. A zero
            // product counts as non-negative.
            int signWidth = (int) Math.signum((bounds[2] - bounds[0]) * (bounds[3] - bounds[1]));
            // For example, a horizontal mirror with flag 0 reverses x only: signWidth is -1, so
            // scaleX is -1 and signDir is -1. The offset then works out to -90 - deg + 180 - 90,
            // which equals -deg, the same angle with the path flipped.
            float scaleX = (signWidth >= 0) ? ((bounds[4] == 1.0f) ? -1 : 1) : ((bounds[4] == 0.0f) ? -1 : 1);
            int signDir = (int) Math.signum(bounds[2] - bounds[0]);

            float angleOffset = (signWidth >= 0) ? -(float) Math.toDegrees(rotation) : -90f - (float) Math.toDegrees(rotation);
            if (signDir < 0) angleOffset += 180f;
            if (scaleX < 0) angleOffset += signWidth * 90;

            // Canvas operations concatenate, so the path built around the origin is rotated first,
            // then flipped, then moved to the center.
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.scale(scaleX, 1.0f, 0, 0);
            canvas.rotate(angleOffset, 0, 0);

            Path cloudPath = new Path();
            for (int i = 0; i < arcs.size(); i++) {
                float left = -(flippedW / 2f) + arcs.get(i).left * flippedW;
                float top = -(flippedH / 2f) + arcs.get(i).top * flippedH;
                float right = -(flippedW / 2f) + arcs.get(i).right * flippedW;
                float bottom = -(flippedH / 2f) + arcs.get(i).bottom * flippedH;

                RectF rect = new RectF(left, top, right, bottom);
                cloudPath.arcTo(rect, -(float) Math.toDegrees(arcs.get(i).startAngle), -(float) Math.toDegrees(arcs.get(i).sweepAngle), false);
            }
            cloudPath.close();

            if (paintMode == 1 || paintMode == 3) canvas.drawPath(cloudPath, fillPaint);
            if (paintMode == 2 || paintMode == 3) canvas.drawPath(cloudPath, strokePaint);

            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label starts with a zero-size rectangle at the shape's center, and its four-slot handles
     * array is allocated before createHandles runs. When labelEnabled is not 1, any existing label
     * is dropped.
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
     * Passing true makes every later refreshArcs call regenerate until it is set back to false.
     */
    public void setDirty(boolean dirty) {
        try {
            needsRebuild = dirty;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a quarter turn that reads only centerPt[1]. Bounds [10, 20, 110, 70] with
     * centerPt[1] = 500 become [480, 10, 430, 110], leaving x reversed, and entry 4 toggles
     * between 0 and 1.
     */
    public void rotateBounds(int[] centerPt) {
        try {
            float left = bounds[0];
            float top = bounds[1];
            float right = bounds[2];
            float bottom = bounds[3];

            bounds[0] = centerPt[1] - top;
            bounds[1] = left;
            bounds[2] = centerPt[1] - bottom;
            bounds[3] = right;
            bounds[4] = (bounds[4] != 0.0f) ? 0 : 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In scaleMode 1 this permanently shifts savedBounds by centerPt and rescales by the ratio of
     * current to saved width. A current width of 200 over a saved width of 100 gives a factor of
     * 2, so a saved left of 60 with centerPt[0] of 50 ends at 20. A zero saved width makes the
     * float factor infinite or NaN rather than throwing. Entries 4 and 5 are not shifted.
     */
    public void translateBounds(int[] centerPt, int scaleMode) {
        try {
            if (scaleMode == 1) {
                float currentWidth = bounds[2] - bounds[0];
                float savedWidth = savedBounds[2] - savedBounds[0];
                float scaleFactor = currentWidth / savedWidth;

                savedBounds[0] -= centerPt[0];
                savedBounds[1] -= centerPt[1];
                savedBounds[2] -= centerPt[0];
                savedBounds[3] -= centerPt[1];

                bounds[0] = savedBounds[0] * scaleFactor;
                bounds[1] = savedBounds[1] * scaleFactor;
                bounds[2] = savedBounds[2] * scaleFactor;
                bounds[3] = savedBounds[3] * scaleFactor;
                bounds[5] = savedBounds[5] * scaleFactor;
            } else {
                bounds[0] -= centerPt[0];
                bounds[1] -= centerPt[1];
                bounds[2] -= centerPt[0];
                bounds[3] -= centerPt[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests the point against the polygon of the live handles; any exception leads to false.
     */
    public boolean containsPoint(float x, float y) {
        boolean result = false;
        try {
            PointF[] corners = new PointF[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new PointF(handles[i].centerX, handles[i].centerY);
            }
            CurvePath path = new CurvePath(null);
            result = path.isInsidePolygon(corners, corners.length, new PointF(x, y));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works in integer coordinates on a closed path that holds the shape's own handle objects, and
     * falls back to the label's area when the outline test misses.
     */
    public boolean hitTest(int x, int y) {
        boolean result = false;
        try {
            CurvePath path = new CurvePath(null);
            path.setStyle(strokeColor, strokeColor, 0.0f, 1, 1);
            for (int i = 0; i < handles.length; i++) {
                path.points.add(handles[i]);
            }
            path.setClosed(true);
            result = path.touchesPath(x, y);

            if (!result && label != null) {
                result = label.containsPoint(x, y);
            }
            // a collapsed shape is never hit
            result = result && width > 0 && height > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new random outline each time it is called, because Math.random is not seeded here.
     */
    public void generateArcs() {
        try {
            double minSize = 25;
            double maxSize = 50;

            double[] sizes = new double[pointCount];
            for (int i = 0; i < pointCount; i++) {
                // Bump radii are uniform in the range from 25 to 50.
                sizes[i] = minSize + Math.random() * (maxSize - minSize);
            }

            double[] lengths = new double[pointCount];
            double totalLen = 0;
            for (int i = 0; i < pointCount; i++) {
                // Each center distance lies between the larger radius and the sum of both radii.
                // Neither center is then inside its neighbour's circle, while neighbouring circles
                // still overlap.
                lengths[i] = Math.max(sizes[(i + 1) % pointCount], sizes[i]) +
                        Math.random() * (sizes[(i + 1) % pointCount] + sizes[i] -
                                Math.max(sizes[(i + 1) % pointCount], sizes[i]));
                totalLen += lengths[i];
            }

            // A random start angle, so the bumps begin at a different place on each call.
            double offsetAngle = -Math.PI + Math.random() * 2 * Math.PI;
            // The circumscribed radius makes the first chord exactly equal to lengths[0], since a
            // chord equals 2R sin(θ/2). The other chords only approximate their lengths, because
            // their angles are proportional to length rather than chord.
            double circRadius = (lengths[0] / 2.0) / Math.sin(lengths[0] * Math.PI / totalLen);

            PointF[] tempPoints = new PointF[pointCount];
            double currentAngle = 0;
            for (int i = 0; i < pointCount; i++) {
                tempPoints[i] = new PointF(
                    (float) (Math.cos(offsetAngle + currentAngle) * circRadius),
                    -(float) (Math.sin(offsetAngle + currentAngle) * circRadius)
                );
                currentAngle += lengths[i] * 2 * Math.PI / totalLen;
            }

            double[] arcEndAngles = new double[pointCount];
            double[] arcStartAngles = new double[pointCount];

            for (int i = 0; i < pointCount; i++) {
                int prevIdx = (i == 0) ? pointCount - 1 : i - 1;
                int nextIdx = (i + 1) % pointCount;

                // The direction toward the previous center. The asin term equals 4 times the
                // triangle's area divided by (2 · distance · radius), which is the sine of the
                // angle at this center between the center line and a crossing point of the two
                // circles.
                double angle1 = Math.atan2(-(tempPoints[prevIdx].y - tempPoints[i].y), tempPoints[prevIdx].x - tempPoints[i].x);
                double interAngle = Math.asin(Math.sqrt((
                    sizes[i] + sizes[prevIdx] + lengths[prevIdx]) *
                    (sizes[i] + sizes[prevIdx] - lengths[prevIdx]) *
                    (lengths[prevIdx] + sizes[i] - sizes[prevIdx]) *
                    (lengths[prevIdx] - sizes[i] + sizes[prevIdx])) /
                    (2 * lengths[prevIdx]) / sizes[i]
                );

                // When this circle is the smaller one and the centers are closer than sqrt(R² -
                // r²), the law of cosines makes that angle obtuse, so the asin result is replaced
                // by π minus it.
                if (sizes[i] < sizes[prevIdx]) {
                    double distTo = Math.sqrt(Math.pow(sizes[prevIdx], 2) - Math.pow(sizes[i], 2));
                    if (lengths[prevIdx] < distTo) interAngle = Math.PI - interAngle;
                }

                PointF arcPt1 = new PointF(
                    tempPoints[i].x + (float) (sizes[i] * Math.cos(angle1 + interAngle)),
                    tempPoints[i].y - (float) (sizes[i] * Math.sin(angle1 + interAngle))
                );
                PointF arcPt2 = new PointF(
                    tempPoints[i].x + (float) (sizes[i] * Math.cos(angle1 - interAngle)),
                    tempPoints[i].y - (float) (sizes[i] * Math.sin(angle1 - interAngle))
                );

                // Of the two crossing points, this keeps the one farther from the origin, which is
                // the ring's center: if the first point is nearer, the second angle is used. The
                // bump therefore spans between outer crossings.
                if (Math.sqrt(Math.pow(arcPt1.x, 2) + Math.pow(arcPt1.y, 2)) <
                    Math.sqrt(Math.pow(arcPt2.x, 2) + Math.pow(arcPt2.y, 2))) {
                    arcStartAngles[i] = angle1 - interAngle;
                } else {
                    arcStartAngles[i] = angle1 + interAngle;
                }

                // Wraps into the range from -π (inclusive) to π (exclusive).
                if (arcStartAngles[i] >= Math.PI) {
                    arcStartAngles[i] -= 2 * Math.PI;
                } else if (arcStartAngles[i] < -Math.PI) {
                    arcStartAngles[i] += 2 * Math.PI;
                }

                // Repeats the same construction toward the next center to find where the bump
                // ends.
                angle1 = Math.atan2(-(tempPoints[nextIdx].y - tempPoints[i].y), tempPoints[nextIdx].x - tempPoints[i].x);
                interAngle = Math.asin(Math.sqrt((
                    sizes[i] + sizes[nextIdx] + lengths[i]) *
                    (sizes[i] + sizes[nextIdx] - lengths[i]) *
                    (lengths[i] + sizes[i] - sizes[nextIdx]) *
                    (lengths[i] - sizes[i] + sizes[nextIdx])) /
                    (2 * lengths[i]) / sizes[i]
                );

                if (sizes[i] < sizes[nextIdx]) {
                    double distTo = Math.sqrt(Math.pow(sizes[nextIdx], 2) - Math.pow(sizes[i], 2));
                    if (lengths[i] < distTo) interAngle = Math.PI - interAngle;
                }

                arcPt1 = new PointF(
                    tempPoints[i].x + (float) (sizes[i] * Math.cos(angle1 + interAngle)),
                    tempPoints[i].y - (float) (sizes[i] * Math.sin(angle1 + interAngle))
                );
                arcPt2 = new PointF(
                    tempPoints[i].x + (float) (sizes[i] * Math.cos(angle1 - interAngle)),
                    tempPoints[i].y - (float) (sizes[i] * Math.sin(angle1 - interAngle))
                );

                if (Math.sqrt(Math.pow(arcPt1.x, 2) + Math.pow(arcPt1.y, 2)) <
                    Math.sqrt(Math.pow(arcPt2.x, 2) + Math.pow(arcPt2.y, 2))) {
                    arcEndAngles[i] = angle1 - interAngle;
                } else {
                    arcEndAngles[i] = angle1 + interAngle;
                }

                if (arcEndAngles[i] >= Math.PI) {
                    arcEndAngles[i] -= 2 * Math.PI;
                } else if (arcEndAngles[i] < -Math.PI) {
                    arcEndAngles[i] += 2 * Math.PI;
                }
            }

            // The bounding box covers every full circle, not just the drawn arcs.
            float minX = tempPoints[0].x - (float) sizes[0];
            float minY = tempPoints[0].y - (float) sizes[0];
            float maxX = tempPoints[0].x + (float) sizes[0];
            float maxY = tempPoints[0].y + (float) sizes[0];

            for (int i = 1; i < pointCount; i++) {
                double left = tempPoints[i].x - sizes[i];
                double top = tempPoints[i].y - sizes[i];
                double right = tempPoints[i].x + sizes[i];
                double bottom = tempPoints[i].y + sizes[i];

                if (left < minX) minX = (float) left;
                if (top < minY) minY = (float) top;
                if (right > maxX) maxX = (float) right;
                if (bottom > maxY) maxY = (float) bottom;
            }

            float boundingW = maxX - minX;
            float boundingH = maxY - minY;

            // Shifting by the minimum corner puts every circle into the positive quadrant, so the
            // division below yields fractions from 0 to 1.
            for (int i = 0; i < pointCount; i++) {
                tempPoints[i].set(tempPoints[i].x - minX, tempPoints[i].y - minY);
            }

            // Cleared only after every step above succeeded. With pointCount 0, lengths[0] throws
            // first and the old arcs stay.
            arcs.clear();
            for (int i = 0; i < pointCount; i++) {
                float left = (tempPoints[i].x - (float) sizes[i]) / boundingW;
                float top = (tempPoints[i].y - (float) sizes[i]) / boundingH;
                float right = (tempPoints[i].x + (float) sizes[i]) / boundingW;
                float bottom = (tempPoints[i].y + (float) sizes[i]) / boundingH;

                double angle1 = arcEndAngles[i];
                double angle2 = arcStartAngles[i];
                // The sweep is taken as positive: a start of 2.5 and an end of -2.0 give -4.5 +
                // 2π, about 1.783.
                double spanAngle = angle1 - angle2;
                if (spanAngle < 0) spanAngle += 2 * Math.PI;

                double startAng = angle2;
                arcs.add(new CloudBump(left, top, right, bottom, startAng, spanAngle));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no exception guard, unlike its neighbours. The handles are rebuilt from rotation, but
     * the label stays where it is; translate moves the label too.
     */
    public void setCenter(float cx, float cy) {
        centerX = cx;
        centerY = cy;
        updateHandles();
    }

    public void refreshArcs() {
        try {
            if (arcs.size() != pointCount || needsRebuild) {
                generateArcs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts each existing handle by the offset instead of recomputing them, and leaves bounds
     * unchanged.
     */
    public void translate(float dx, float dy) {
        try {
            centerX += dx;
            centerY += dy;

            for (int i = 0; i < handles.length; i++) {
                handles[i].setPosition(handles[i].centerX + dx, handles[i].centerY + dy, 5.0f);
            }
            if (label != null) label.moveBy(dx, dy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer.MAX_VALUE works as a starting sentinel. The result is the smallest distance to the
     * four edges of the bounds-based corners, or 0 when the point lies inside them.
     */
    public double distanceToOutline(float x, float y) {
        double minDist = Integer.MAX_VALUE;
        try {
            ControlPoint[] corners = computeCorners();

            for (int i = 0; i < corners.length; i++) {
                EditableLine edge = new EditableLine(null, corners[i].centerX, corners[i].centerY,
                        corners[(i + 1) % corners.length].centerX, corners[(i + 1) % corners.length].centerY);
                edge.setStyle(strokeColor, 0.0f, 1);
                double dist = edge.distanceToSegment(x, y);
                if (dist < minDist) minDist = dist;
            }

            PointF[] polyCorners = new PointF[corners.length];
            for (int i = 0; i < corners.length; i++) {
                polyCorners[i] = new PointF(corners[i].centerX, corners[i].centerY);
            }

            CurvePath path = new CurvePath(null);
            if (path.isInsidePolygon(polyCorners, corners.length, new PointF(x, y))) {
                minDist = 0.0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return minDist;
    }

    /**
     * The stroke is excluded only in fill-only mode. Inner widths of 20, 10 and 3 give margins of
     * 4, floor(2.5) = 2 and 0.
     */
    public void updateInnerMargin() {
        try {
            float innerW = width;
            if (paintMode != 1) innerW -= strokeWidth;
            innerW = Math.max(innerW, 0);

            if (innerW >= 16) {
                innerMargin = 4;
            } else if (innerW >= 4 && innerW < 16) {
                innerMargin = (float) Math.floor(innerW * 0.25);
            } else if (innerW < 4) {
                innerMargin = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each corner sits at half the diagonal from the center, at its offset angle plus rotation.
     * With width 40, height 30 and rotation 0, handle 1 lands at (cx + 20, cy - 15).
     */
    public void updateHandles() {
        try {
            double halfDiag = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) / 2.0;

            double angle1 = Math.atan2(height, -width);
            handles[0].setPosition(
                centerX + (float) (Math.cos(rotation + angle1) * halfDiag),
                centerY - (float) (Math.sin(rotation + angle1) * halfDiag),
                5.0f
            );

            double angle2 = Math.atan2(height, width);
            handles[1].setPosition(
                centerX + (float) (Math.cos(rotation + angle2) * halfDiag),
                centerY - (float) (Math.sin(rotation + angle2) * halfDiag),
                5.0f
            );

            double angle3 = Math.atan2(-height, width);
            handles[2].setPosition(
                centerX + (float) (Math.cos(rotation + angle3) * halfDiag),
                centerY - (float) (Math.sin(rotation + angle3) * halfDiag),
                5.0f
            );

            double angle4 = Math.atan2(-height, -width);
            handles[3].setPosition(
                centerX + (float) (Math.cos(rotation + angle4) * halfDiag),
                centerY - (float) (Math.sin(rotation + angle4) * halfDiag),
                5.0f
            );

            if (label != null) label.updateHandlePositions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike containsPoint, this uses the corners derived from bounds, and any of the three path
     * tests is enough for a hit.
     */
    public boolean containsInside(float x, float y) {
        boolean result = false;
        try {
            ControlPoint[] corners = computeCorners();
            CurvePath path = new CurvePath(null);
            path.setStyle(strokeColor, strokeColor, 0.0f, 1, 1);
            for (int i = 0; i < corners.length; i++) {
                path.points.add(corners[i]);
            }
            path.setClosed(true);

            if (path.hitsPoint(x, y) || path.hitsOutline(x, y) || path.containsInPolygon(x, y)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses a 40-unit margin around the axis-aligned extent of the rotated corners: with x from 100
     * to 200, x = 241 is far and x = 239 is not.
     */
    public boolean isFarOutside(float x, float y) {
        boolean farAway = false;
        try {
            ControlPoint[] corners = computeCorners();
            float minX = corners[0].centerX;
            float maxX = corners[0].centerX;
            float minY = corners[0].centerY;
            float maxY = corners[0].centerY;

            for (int i = 1; i < corners.length; i++) {
                if (corners[i].centerX < minX) minX = corners[i].centerX;
                if (corners[i].centerX > maxX) maxX = corners[i].centerX;
                if (corners[i].centerY < minY) minY = corners[i].centerY;
                if (corners[i].centerY > maxY) maxY = corners[i].centerY;
            }

            farAway = (x < minX - 40 || x > maxX + 40 || y < minY - 40 || y > maxY + 40);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return farAway;
    }

    /**
     * Corners 0 and 2 are the diagonal bounds points, and the flag chooses which way 1 and 3 go so
     * the four keep running around the box. dir reverses the turn when exactly one of a reversed
     * axis or the quarter-turn flag holds, and zero-area boxes are resolved by comparing
     * coordinates. Bounds [0, 0, 100, 50, 0] with rotation 0 give (0, 0), (100, 0), (100, 50) and
     * (0, 50). On an exception the array may hold nulls.
     */
    public ControlPoint[] computeCorners() {
        ControlPoint[] corners = new ControlPoint[4];
        try {
            float centerX = (bounds[0] + bounds[2]) / 2f;
            float centerY = (bounds[1] + bounds[3]) / 2f;
            double radius = Math.sqrt(Math.pow(bounds[0] - centerX, 2) + Math.pow(bounds[1] - centerY, 2));

            corners[0] = new ControlPoint(bounds[0], bounds[1], 5.0f, null);
            corners[2] = new ControlPoint(bounds[2], bounds[3], 5.0f, null);

            if (bounds[4] == 0.0f) {
                corners[1] = new ControlPoint(bounds[2], bounds[1], 5.0f, null);
                corners[3] = new ControlPoint(bounds[0], bounds[3], 5.0f, null);
            } else {
                corners[1] = new ControlPoint(bounds[0], bounds[3], 5.0f, null);
                corners[3] = new ControlPoint(bounds[2], bounds[1], 5.0f, null);
            }

            int dir;
            float diff = (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
            if (diff > 0) {
                dir = (bounds[4] == 0.0f) ? 1 : -1;
            } else if (diff < 0) {
                dir = (bounds[4] == 0.0f) ? -1 : 1;
            } else {
                if (bounds[2] == bounds[0] && bounds[3] == bounds[1]) {
                    dir = (bounds[4] == 0.0f) ? 1 : -1;
                } else if (bounds[2] == bounds[0]) {
                    if (bounds[1] < bounds[3]) {
                        dir = (bounds[4] == 0.0f) ? 1 : -1;
                    } else {
                        dir = (bounds[4] == 0.0f) ? -1 : 1;
                    }
                } else {
                    if (bounds[0] < bounds[2]) {
                        dir = (bounds[4] == 0.0f) ? 1 : -1;
                    } else {
                        dir = (bounds[4] == 0.0f) ? -1 : 1;
                    }
                }
            }

            for (int i = 0; i < 4; i++) {
                double rawAngle = Math.atan2(-(corners[i].centerY - centerY), corners[i].centerX - centerX);
                corners[i].setPosition(
                    centerX + (float) (Math.cos(rawAngle + dir * rotation) * radius),
                    centerY - (float) (Math.sin(rawAngle + dir * rotation) * radius),
                    5.0f
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return corners;
    }

    /**
     * Midpoints of the edges 0-1, 1-2, 2-3 and 3-0 of the bounds-based corners.
     */
    public ArrayList<ControlPoint> getEdgeMidpoints() {
        ArrayList<ControlPoint> midpoints = new ArrayList<>();
        try {
            ControlPoint[] corners = computeCorners();
            for (int i = 0; i < corners.length; i++) {
                float midX = (corners[i].centerX + corners[(i + 1) % corners.length].centerX) / 2f;
                float midY = (corners[i].centerY + corners[(i + 1) % corners.length].centerY) / 2f;
                midpoints.add(new ControlPoint(midX, midY, 5.0f, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return midpoints;
    }

    /**
     * Copies the values into a new array, so later changes to bounds do not reach the snapshot.
     */
    public void saveBounds() {
        try {
            savedBounds = new float[]{
                bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, scaleBounds and scaleMode 1 of translateBounds throw a NullPointerException,
     * which is caught and printed.
     */
    public void clearSavedBounds() {
        savedBounds = null;
    }
}
