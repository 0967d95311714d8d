/*
 * Models a seven-point block arrow whose centre, four lengths and rotation are the source of
 * truth; updateHandles turns them into the handle positions that drawing, hit tests and editing
 * read. Edits go through moveHandle, which either fits the arrow to a drag box while it is being
 * placed or reads the pointer in the arrow's own frame and writes the lengths back. A second copy
 * of the outline lives in screen space: updateBounds and saveBounds record a box, the scale,
 * translate, mirror and rotate steps change that box, and updateOutline maps the handles into it
 * for drawWithColors, distanceTo and isInside. Every method prints and swallows its own
 * exceptions, so a failure leaves the fields as far as they got.
 */
package com.brarovik.flo.shape2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * A block arrow (the Flow Arrow tool), built like RotatableShape and QuadShape.
 *
 * The arrow lies around its centre and points along rotation (0 = to the right, counter-clockwise
 * positive). Its seven handles run: 0 tip, 1 head corner top, 2 head base top, 3 tail top,
 * 4 tail bottom, 5 head base bottom, 6 head corner bottom. shaftOffset is the shaft length (2 to 3),
 * shaftWidth the shaft width (3 to 4), headLength the tip to the head base, headWidth 1 to 6.
 * The centre lies halfway between the tip and the middle of the tail.
 */
public class FlowArrowShape implements Serializable {
    /**
     * The centre in canvas pixels; the lengths below are measured from it along and across the
     * heading, so after any of these change, updateHandles must run before the handles agree with
     * them.
     */
    public float centerX, centerY;
    public float shaftOffset, shaftWidth, headLength, headWidth;
    /**
     * Radians, counter-clockwise on screen; setRotation keeps it between minus pi and pi, but
     * setGeometry stores it as given.
     */
    public double rotation;
    /**
     * Inset on each side of the label's width, recomputed by updatePadding from the lengths, the
     * stroke width and fillMode.
     */
    public float padding;
    /**
     * Always seven points in the order given above; draw, containsPoint and hitTest walk them as a
     * closed polygon.
     */
    public ControlPoint[] handles;
    public int strokeColor, fillColor;
    public float strokeWidth;
    // 1 = fill only, 2 = stroke only, 3 = fill and stroke
    public int fillMode;
    // The flow arrow is always drawn solid; setStyle takes no dash.
    public int dashStyle;
    /**
     * While true, moveHandle treats the pointer as the far corner of a box opened from the anchor;
     * the constructor starts it true, with the anchor on the centre.
     */
    public boolean axisAligned;
    public float anchorX, anchorY;

    public Annotation label;
    public int labelEnabled;
    public ArrayList<Integer> unusedIndices;
    public int unusedInt;

    /**
     * The same seven points mapped into bounds by updateOutline; the entries stay null until that
     * first runs, so anything that reads the outline needs it called first.
     */
    public ControlPoint[] outline;
    // left, top, right, bottom, quarter-turn flag, scaled stroke width; savedBounds from saveBounds
    public float[] savedBounds, bounds;

    /**
     * Starts unrotated. All handles are created at (x, y) and only then placed, because
     * updateHandles moves existing objects rather than creating them; fillMode and strokeWidth are
     * still zero here, so the first padding counts the whole length.
     */
    public FlowArrowShape(float x, float y, float shaftOffset, float shaftWidth, float headLength, float headWidth, int labelEnabled) {
        this.centerX = x;
        this.centerY = y;
        this.shaftOffset = shaftOffset;
        this.shaftWidth = shaftWidth;
        this.headLength = headLength;
        this.headWidth = headWidth;
        this.labelEnabled = labelEnabled;
        this.rotation = 0;
        try {
            handles = new ControlPoint[7];
            for (int i = 0; i < handles.length; i++)
                handles[i] = new ControlPoint(x, y, 5.0F, null);
            updateHandles();
            updatePadding();

            axisAligned = true;
            anchorX = x;
            anchorY = y;

            // Filled by updateOutline once bounds are set.
            outline = new ControlPoint[7];
            unusedIndices = new ArrayList<>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the index of the point in the given list that is closest to (posX, posY), or -1 for
     * an empty list; only a strictly smaller distance replaces the best, so on a tie the earlier
     * index wins, e.g. distances 5, 3, 3 give 1.
     */
    public int nearestHandleIndex(ArrayList<ControlPoint> handles, float posX, float posY) {
        int index = -1;
        try {
            if (handles.size() > 0) {
                double minDistance = handles.get(0).distanceTo(posX, posY);
                index = 0;
                for (int i = 1; i < handles.size(); i++) {
                    double currentDistance = handles.get(i).distanceTo(posX, posY);
                    if (currentDistance < minDistance) {
                        minDistance = currentDistance;
                        index = i;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return index;
    }

    /**
     * Returns the shape's own handle objects in a new list, so moving an entry reshapes the arrow,
     * while adding to or removing from the list does not.
     */
    public ArrayList<ControlPoint> getHandles(Context context) {
        ArrayList<ControlPoint> cpList = new ArrayList<>();
        try {
            // The shape's own handle objects, so moving them reshapes this shape.
            for (int i = 0; i < handles.length; i++)
                cpList.add(handles[i]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cpList;
    }

    /**
     * Padding follows the usable length: 4 pixels from 16 up, a quarter rounded down from 4 to
     * under 16, else 0. Example: shaft 20, head 20 and a drawn stroke of 4 give 36 and padding 4;
     * a length of 10 gives floor(2.5) = 2.
     */
    public void updatePadding() {
        try {
            // The label runs along the whole arrow.
            float innerWidth = shaftOffset + headLength;
            if (fillMode != 1)
                innerWidth -= strokeWidth;
            // A stroke wider than the arrow would make the length negative; the clamp keeps
            // padding at 0 then.
            innerWidth = Math.max(innerWidth, 0);
            if (innerWidth >= 16.0F)
                padding = 4;
            else if (innerWidth >= 4.0F && innerWidth < 16.0F)
                padding = (float) Math.floor(innerWidth * 0.25);
            else if (innerWidth < 4.0F)
                padding = 0.0F;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps by a single turn, so 4 becomes about -2.28 and -4 about 2.28, then turns the label to
     * match; the handles do not move until updateHandles runs.
     */
    public void setRotation(double rotation) {
        try {
            this.rotation = rotation;
            if (this.rotation > Math.PI)
                this.rotation -= 2 * Math.PI;
            else if (this.rotation < -Math.PI)
                this.rotation += 2 * Math.PI;
            if (label != null)
                label.setRotation(this.rotation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the working box to the saved box times scale, e.g. a saved left of 10 and scale 2 give
     * 20; it needs saveBounds first and leaves the quarter-turn flag at index 4 as it is.
     */
    public void scaleBounds(float scale) {
        try {
            bounds[0] = savedBounds[0] * scale;
            bounds[1] = savedBounds[1] * scale;
            bounds[2] = savedBounds[2] * scale;
            bounds[3] = savedBounds[3] * scale;
            bounds[5] = savedBounds[5] * scale;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the centre by separate x and y factors but grows every length and the stroke by the
     * single scaleFactor, so the arrow keeps its proportions. Handles, then bounds from the
     * handles, then the outline from bounds must be rebuilt in that order, since each reads the
     * one before.
     */
    public void scale(float scaleX, float scaleY, float scaleFactor) {
        try {
            centerX *= scaleX;
            centerY *= scaleY;
            shaftOffset *= scaleFactor;
            shaftWidth *= scaleFactor;
            headLength *= scaleFactor;
            headWidth *= scaleFactor;
            strokeWidth *= scaleFactor;

            updateHandles();
            // Passing 1 also refreshes the label; the new bounds reset the quarter-turn flag to 0.
            updateBounds(1);
            updateOutline();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the whole geometry at once, then recentres the label as a zero-size box on the new
     * centre and rebuilds the label's handles.
     */
    public void setGeometry(float x, float y, float shaftOffset, float shaftWidth, float headLength, float headWidth, double rotation) {
        try {
            centerX = x;
            centerY = y;
            this.shaftOffset = shaftOffset;
            this.shaftWidth = shaftWidth;
            this.headLength = headLength;
            this.headWidth = headWidth;
            this.rotation = rotation;

            updateHandles();
            updatePadding();
            if (label != null) {
                label.setCenter(x, y);
                label.bounds.set(x, y, x, y);
                label.updateHandlePositions();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new array rather than writing into the old one, so an earlier reference to bounds
     * keeps its old values. The box spans the handle centres only; the stroke width is kept apart
     * at index 5, and the quarter-turn flag starts at 0.
     */
    public void updateBounds(int withLabel) {
        try {
            bounds = new float[6];
            bounds[0] = bounds[2] = handles[0].centerX;
            bounds[1] = bounds[3] = handles[0].centerY;
            for (int i = 1; i < handles.length; i++) {
                bounds[0] = Math.min(bounds[0], handles[i].centerX);
                bounds[1] = Math.min(bounds[1], handles[i].centerY);
                bounds[2] = Math.max(bounds[2], handles[i].centerX);
                bounds[3] = Math.max(bounds[3], handles[i].centerY);
            }
            bounds[4] = 0;
            bounds[5] = strokeWidth;
            if (withLabel == 1 && label != null)
                label.updateCoords();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While placing, the whole arrow follows the box from the anchor; afterwards only the dragged
     * handle's measure changes and the other ends stay where they were.
     */
    public void moveHandle(int index, float newX, float newY) {
        try {
            if (axisAligned) {
                // While placing, the arrow fills the box from the anchor to the pointer and points
                // right: shaft and head each take half the length, the shaft half the height.
                float minX = Math.min(anchorX, newX), maxX = Math.max(anchorX, newX);
                float minY = Math.min(anchorY, newY), maxY = Math.max(anchorY, newY);
                centerX = (maxX + minX) / 2;
                centerY = (maxY + minY) / 2;
                // Example: anchor (10, 20) and pointer (110, 80) give centre (60, 50), shaft and
                // head 50 each, head width 60 and shaft width 30.
                shaftOffset = headLength = (maxX - minX) / 2;
                headWidth = maxY - minY;
                shaftWidth = headWidth / 2;
                rotation = 0;
                updateHandles();
                updatePadding();
                if (label != null) {
                    label.setCenter(centerX, centerY);
                    label.bounds.set(centerX, centerY, centerX, centerY);
                    label.updateHandlePositions();
                }
            } else {
                // The pointer in the arrow's own frame: a along the heading, s across it (top
                // positive). y is negated because screen y grows downward.
                double dx = newX - centerX, dy = newY - centerY;
                float a = (float) (dx * Math.cos(rotation) - dy * Math.sin(rotation));
                // Only the distance from the axis counts, so dragging a side handle across to the
                // other side keeps the arrow the same way up.
                float s = (float) Math.abs(dx * Math.sin(rotation) + dy * Math.cos(rotation));
                // front is the tip, back the tail and base the head base, all as distances along
                // the heading from the current centre.
                float front = (shaftOffset + headLength) / 2, back = -front, base = front - headLength;
                // Each end is clamped at the head base, so neither length goes negative: with
                // centre 100, shaft 40 and head 20 the base is at 10, and a tip dragged to a = 0
                // leaves a head length of 0.
                if (index == 0) {
                    // The tip sets the head length; the tail stays.
                    front = Math.max(a, base);
                } else if (index == 3 || index == 4) {
                    // The tail sets the shaft length and width; the tip stays.
                    back = Math.min(a, base);
                    // Both tail corners set the same width, twice the pointer's distance from the
                    // axis.
                    shaftWidth = 2 * s;
                } else {
                    // The head corners move the head base along the arrow and set the head or
                    // shaft width.
                    base = Math.max(back, Math.min(a, front));
                    if (index == 1 || index == 6)
                        headWidth = 2 * s;
                    else
                        shaftWidth = 2 * s;
                }
                // The lengths come from the new ends, and the centre then moves to their midpoint
                // so it stays halfway between tip and tail. Example: rotation 0, centre x 100,
                // shaft 40, head 20, tip dragged to a = 50 give head 40, shaft 40 and mid 10, so
                // centre x becomes 110 and the rebuilt tip lands at 150.
                headLength = front - base;
                shaftOffset = base - back;
                float mid = (front + back) / 2;
                centerX += (float) (mid * Math.cos(rotation));
                // Minus, because a positive step along the heading at rotation pi/2 points up the
                // screen.
                centerY -= (float) (mid * Math.sin(rotation));
                updateHandles();
                updatePadding();
                if (label != null)
                    label.setCenter(centerX, centerY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Padding depends on both the stroke width and fillMode, so it is recomputed here.
     */
    public void setStyle(int strokeColor, int fillColor, float strokeWidth, int fillMode) {
        try {
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.strokeWidth = strokeWidth;
            this.fillMode = fillMode;
            updatePadding();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reflects the box's x or y ends through center, so each end becomes c minus its value; axis 1
     * is x, 2 is y, and any other value does nothing. Example: center[0] 200 with left 30 and
     * right 80 gives 170 and 120, and that left-over-right order is what makes updateOutline draw
     * the arrow mirrored.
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws straight onto the bitmap's pixels through a temporary Canvas.
     */
    public void draw(Bitmap bitmap, int withLabel) {
        try {
            draw(new Canvas(bitmap), withLabel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Traces the handles in order into one closed path. fillMode 1 fills, 2 strokes, and 3 does
     * both with the fill first so the stroke sits on top; any other value draws no body.
     */
    public void draw(Canvas canvas, int withLabel) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);

            Path path = new Path();
            path.moveTo(handles[0].centerX, handles[0].centerY);
            for (int i = 1; i < handles.length; i++)
                path.lineTo(handles[i].centerX, handles[i].centerY);
            path.close();

            if (fillMode == 1 || fillMode == 3)
                canvas.drawPath(path, fillPaint);
            if (fillMode == 2 || fillMode == 3)
                canvas.drawPath(path, strokePaint);
            // The label width is the distance from tail to tip, less the stroke unless the arrow
            // is fill only, floored at 0, less padding on both sides: with the numbers from
            // updatePadding, 36 - 8 = 28.
            if (withLabel == 1 && label != null)
                label.renderText(canvas, Math.max(shaftOffset + headLength - (fillMode == 1 ? 0 : strokeWidth), 0) - (padding * 2));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the screen-space outline rather than the handles, with the scaled stroke width from
     * bounds, so bounds and updateOutline must be current.
     */
    public void drawWithColors(Canvas canvas, int defaultColor, int selectedStrokeColor, int selectedFillColor) {
        try {
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(bounds[5]);
            // When the passed colours equal the shape's own colours, both paints use defaultColor.
            if (selectedStrokeColor == strokeColor && selectedFillColor == fillColor) {
                strokePaint.setColor(defaultColor);
                fillPaint.setColor(defaultColor);
            } else {
                strokePaint.setColor(selectedStrokeColor);
                fillPaint.setColor(selectedFillColor);
            }

            Path path = new Path();
            path.moveTo(outline[0].centerX, outline[0].centerY);
            for (int i = 1; i < outline.length; i++)
                path.lineTo(outline[i].centerX, outline[i].centerY);
            path.close();

            if (fillMode == 1 || fillMode == 3)
                canvas.drawPath(path, fillPaint);
            if (fillMode == 2 || fillMode == 3)
                canvas.drawPath(path, strokePaint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a shape built with labelEnabled 1 gets a label; otherwise any old label is dropped. The
     * new label starts as a zero-size box on the centre, with four handle slots for createHandles
     * to fill.
     */
    public void createLabel(String text, int fontFamilyIndex, float textSize, int textColor, int textStyle) {
        try {
            if (labelEnabled == 1) {
                label = new Annotation(text, fontFamilyIndex, textSize, textColor, textStyle);
                label.setMode(0);
                label.bounds = new RectF(centerX, centerY, centerX, centerY);
                label.setCenter(centerX, centerY);
                label.handles = new ControlPoint[4];
                label.createHandles();
            } else {
                label = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turning this off makes later handle drags edit one measure instead of refitting the arrow to
     * a box.
     */
    public void setAxisAligned(boolean aligned) {
        try {
            axisAligned = aligned;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns the box a quarter turn: x becomes dimensions[1] minus the old y, y becomes the old x,
     * and the flag that tells updateOutline to swap axes is toggled. Example: dimensions[1] 500
     * and box (10, 20, 60, 90) give (480, 10, 410, 60), with left past right, so x runs mirrored.
     */
    public void rotateBounds(int[] dimensions) {
        try {
            float left = bounds[0], top = bounds[1], right = bounds[2], bottom = bounds[3];
            bounds[0] = dimensions[1] - top;
            bounds[1] = left;
            bounds[2] = dimensions[1] - bottom;
            bounds[3] = right;
            bounds[4] = (bounds[4] == 0) ? 1 : 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With withLabel 1 the zoom is recovered from the width ratio, the saved box is shifted by the
     * unscaled offset, and the zoom is applied again: a saved 100 to 200 shown as 200 to 400 gives
     * a factor of 2, and an offset of 10 then gives 180 to 380. Otherwise the working box is
     * shifted directly.
     */
    public void translateBounds(int[] offset, int withLabel) {
        try {
            if (withLabel == 1) {
                // The saved rectangle is shifted and the current zoom reapplied.
                float scaleFactor = (bounds[2] - bounds[0]) / (savedBounds[2] - savedBounds[0]);
                savedBounds[0] -= offset[0];
                savedBounds[1] -= offset[1];
                savedBounds[2] -= offset[0];
                savedBounds[3] -= offset[1];
                bounds[0] = savedBounds[0] * scaleFactor;
                bounds[1] = savedBounds[1] * scaleFactor;
                bounds[2] = savedBounds[2] * scaleFactor;
                bounds[3] = savedBounds[3] * scaleFactor;
                bounds[5] = savedBounds[5] * scaleFactor;
            } else {
                bounds[0] -= offset[0];
                bounds[1] -= offset[1];
                bounds[2] -= offset[0];
                bounds[3] -= offset[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A plain point-in-polygon test over the seven handles, ignoring stroke width, fillMode and
     * the label.
     */
    public boolean containsPoint(float x, float y) {
        boolean result = false;
        try {
            PointF[] points = new PointF[handles.length];
            for (int i = 0; i < handles.length; i++)
                points[i] = new PointF(handles[i].centerX, handles[i].centerY);
            CurvePath path = new CurvePath(null);
            result = path.isInsidePolygon(points, handles.length, new PointF(x, y));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Checks in turn whether the point is within stroke reach of any edge (a reach of 0 when fill
     * only), then, for filled modes, the CurvePath polygon test on the handles, then the label;
     * the first hit skips the rest.
     */
    public boolean hitTest(int x, int y) {
        boolean hit = false;
        try {
            for (int i = 0; i < handles.length; i++) {
                EditableLine e = new EditableLine(null, handles[i].centerX, handles[i].centerY, handles[(i + 1) % handles.length].centerX, handles[(i + 1) % handles.length].centerY);
                e.setStyle(strokeColor, (fillMode == 1) ? 0 : strokeWidth, dashStyle);
                if (e.intersectsRect(x, y)) {
                    hit = true;
                    break;
                }
            }
            if (!hit && (fillMode == 1 || fillMode == 3)) {
                CurvePath path = new CurvePath(null);
                for (int i = 0; i < handles.length; i++)
                    path.points.add(handles[i]);
                hit = path.containsInPolygon(x / 2.0F, y / 2.0F);
            }
            if (!hit && label != null)
                hit = label.containsPoint(x, y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hit;
    }

    /**
     * Example: centre (100, 100), rotation 0, shaft 40, head 20, head width 30 and shaft width 10
     * give front 30 and base 10, so the tip is at (130, 100), the head corners at (110, 85) and
     * (110, 115), and the tail ends at (70, 95) and (70, 105). At rotation pi/2 the tip lands at
     * (100, 70), above the centre.
     */
    public void updateHandles() {
        try {
            // Each handle as (along, across) from the centre, across positive to the top; y is
            // subtracted because screen y grows downward.
            float front = (shaftOffset + headLength) / 2, base = front - headLength;
            float[][] local = {{front, 0}, {base, headWidth / 2}, {base, shaftWidth / 2}, {-front, shaftWidth / 2},
                    {-front, -shaftWidth / 2}, {base, -shaftWidth / 2}, {base, -headWidth / 2}};
            double cos = Math.cos(rotation), sin = Math.sin(rotation);
            for (int i = 0; i < handles.length; i++)
                handles[i].setPosition(centerX + (float) (local[i][0] * cos - local[i][1] * sin),
                        centerY - (float) (local[i][0] * sin + local[i][1] * cos), 5.0F);
            if (label != null)
                label.updateHandlePositions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shifts the centre and every handle by the same amount instead of recomputing them, so the
     * two stay in step; bounds and outline are left as they are.
     */
    public void move(float deltaX, float deltaY) {
        try {
            centerX += deltaX;
            centerY += deltaY;
            for (int i = 0; i < handles.length; i++)
                handles[i].setPosition(handles[i].centerX + deltaX, handles[i].centerY + deltaY, 5.0F);
            if (label != null)
                label.moveBy(deltaX, deltaY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts from Integer.MAX_VALUE and keeps the nearest outline edge, each measured with the
     * scaled stroke width; a point inside a filled outline scores 0. It works on the screen-space
     * outline, so updateOutline must have run.
     */
    public double distanceTo(float x, float y) {
        double minDistance = Integer.MAX_VALUE;
        try {
            for (int i = 0; i < outline.length; i++) {
                EditableLine e = new EditableLine(null, outline[i].centerX, outline[i].centerY, outline[(i + 1) % outline.length].centerX, outline[(i + 1) % outline.length].centerY);
                e.setStyle(strokeColor, (fillMode == 1) ? 0 : bounds[5], dashStyle);
                double distance = e.distanceToSegment(x, y);
                if (distance < minDistance)
                    minDistance = distance;
            }
            if (fillMode == 1 || fillMode == 3) {
                PointF[] points = new PointF[outline.length];
                for (int i = 0; i < outline.length; i++)
                    points[i] = new PointF(outline[i].centerX, outline[i].centerY);
                CurvePath path = new CurvePath(null);
                if (path.isInsidePolygon(points, outline.length, new PointF(x, y)))
                    minDistance = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return minDistance;
    }

    /**
     * The handles' box r gives each handle's offset from r's top-left corner; those offsets are
     * scaled by F and laid out from bounds[0], bounds[1] in the directions of the signs a and d.
     */
    public void updateOutline() {
        try {
            RectF r = new RectF(handles[0].centerX, handles[0].centerY, handles[0].centerX, handles[0].centerY);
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
            // The handles' box is mapped onto bounds with one factor; bounds[4] swaps the axes and
            // reversed bounds mirror the outline.
            float F = Math.abs((bounds[4] == 0) ? bounds[2] - bounds[0] : bounds[3] - bounds[1]) / r.width();
            int a = (int) Math.signum(bounds[2] - bounds[0]), d = (int) Math.signum(bounds[3] - bounds[1]);
            for (int i = 0; i < handles.length; i++) {
                float x = handles[i].centerX - r.left;
                float y = handles[i].centerY - r.top;
                // With the flag set, a handle's y offset drives the outline's x and its x offset
                // the outline's y, which produces the quarter turn set by rotateBounds.
                outline[i] = new ControlPoint(bounds[0] + a * F * ((bounds[4] == 0) ? x : y),
                        bounds[1] + d * F * ((bounds[4] == 0) ? y : x), 5.0F, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns fourteen new points, so changing them moves nothing on the shape; the last midpoint
     * wraps round to the first vertex.
     */
    public ArrayList<ControlPoint> getHandles() {
        ArrayList<ControlPoint> cpList = new ArrayList<>();
        try {
            // Copies: each outline point followed by the midpoint of the edge to the next.
            for (int i = 0; i < outline.length; i++) {
                cpList.add(new ControlPoint(outline[i].centerX, outline[i].centerY, 5.0F, null));
                float midX = (outline[i].centerX + outline[(i + 1) % outline.length].centerX) / 2;
                float midY = (outline[i].centerY + outline[(i + 1) % outline.length].centerY) / 2;
                cpList.add(new ControlPoint(midX, midY, 5.0F, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cpList;
    }

    /**
     * Runs three tests on the screen-space outline: on a vertex's touch area, within stroke reach
     * of an edge, or inside the polygon. Filled modes accept any of them, stroke only ignores the
     * interior, and any other fillMode returns false.
     */
    public boolean isInside(float x, float y) {
        boolean result = false;
        try {
            boolean isNearPoint = false;
            for (int i = 0; i < outline.length; i++) {
                if (outline[i].contains(x, y)) {
                    isNearPoint = true;
                    break;
                }
            }
            boolean isNearSegment = false;
            for (int i = 0; i < outline.length; i++) {
                EditableLine e = new EditableLine(null, outline[i].centerX, outline[i].centerY, outline[(i + 1) % outline.length].centerX, outline[(i + 1) % outline.length].centerY);
                e.setStyle(strokeColor, (fillMode == 1) ? 0 : bounds[5], dashStyle);
                if (e.isNearSegment(x, y)) {
                    isNearSegment = true;
                    break;
                }
            }
            PointF[] points = new PointF[outline.length];
            for (int i = 0; i < outline.length; i++)
                points[i] = new PointF(outline[i].centerX, outline[i].centerY);
            CurvePath path = new CurvePath(null);
            boolean b = path.isInsidePolygon(points, outline.length, new PointF(x, y));
            if (fillMode == 1 || fillMode == 3)
                result = b || isNearSegment || isNearPoint;
            else if (fillMode == 2)
                result = isNearSegment || isNearPoint;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * True when the point lies more than 40 pixels beyond the box on any side; min and max make a
     * mirrored or turned box work the same way. A failure, such as bounds not yet being built,
     * also counts as outside.
     */
    public boolean isOutsideBounds(float x, float y) {
        boolean isOutside = false;
        try {
            if (x < (Math.min(bounds[0], bounds[2]) - 40.0F) || x > (Math.max(bounds[0], bounds[2]) + 40.0F)
                    || y < (Math.min(bounds[1], bounds[3]) - 40.0F) || y > (Math.max(bounds[1], bounds[3]) + 40.0F))
                isOutside = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            isOutside = true;
        }
        return isOutside;
    }

    /**
     * Copies the six values into a new array, so later changes to bounds leave the saved box fixed
     * for scaleBounds and translateBounds to read.
     */
    public void saveBounds() {
        try {
            savedBounds = new float[]{bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]};
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After this, scaleBounds, and translateBounds with withLabel 1, have no saved box to read
     * until saveBounds runs again.
     */
    public void clearSavedBounds() {
        savedBounds = null;
    }
}
