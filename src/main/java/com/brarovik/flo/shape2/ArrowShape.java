/*
 * Models one arrow head or end marker (an open two-line head, a triangle, a head with parabolic
 * sides, or a circle) as five control points plus size, rotation and paint settings. Geometry
 * edits rewrite the points from width, height, rotation and one anchor point. updateBounds and
 * then computeScaledPoints map those points into a bounds rectangle that may be scaled, mirrored
 * or turned a quarter, giving scaledPoints. backupBounds must run before scaleBounds or moveBounds
 * mode 1, which rescale from that snapshot. Drawing, point containment and distance each come in a
 * plain form over points and a scaled form over scaledPoints and bounds.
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

public class ArrowShape implements Serializable {
    /**
     * For types 1 to 3, the distance from the tip handle to the base handle. For type 4, the
     * circle's diameter, drawn with radius width / 2.
     */
    public float width;
    /**
     * For types 1 to 3, the span between the two wing handles across the base. syncSize forces it
     * equal to width for type 4.
     */
    public float height;
    public int layer;
    // 1: open head, 2: triangle head, 3: curved head, 4: circle
    public int type;
    /**
     * Mode 0 turns on clamping against a reference segment in adjustPoint and re-anchoring in
     * dragPoint. Any other value lets drawScaled use the highlight color. The constructor sets 1.
     */
    public int mode;
    /**
     * Five handles. For types 1 to 3: 0 is the tip, 2 the base centre, 1 and 3 the wing ends
     * either side of the base, and 4 a separate copy of the tip. For type 4: 0 is the centre and 1
     * to 4 sit a quarter turn apart on the rim, starting at rotation.
     */
    public ControlPoint[] points;
    /**
     * The same five handles expressed in the bounds rectangle. Only computeScaledPoints fills it;
     * drawScaled, distanceToScaled and containsScaledPoint read it.
     */
    public ControlPoint[] scaledPoints;
    /**
     * Six values. Entries 0 to 3 are left, top, right and bottom, which can come out reversed
     * after shiftBounds or rotateBounds. Entry 4 is 0 or 1 and is toggled by each rotateBounds.
     * Entry 5 is the stroke width at this scale.
     */
    public float[] bounds;
    /**
     * Snapshot of bounds made by backupBounds. scaleBounds and moveBounds mode 1 rebuild bounds
     * from it, and clearBackup drops it.
     */
    public float[] savedBounds;
    public int strokeColor;
    public int fillColor;
    /**
     * The unscaled stroke width. The scaled methods divide bounds[5] by it to get their size
     * factor, and resize multiplies it by the same factor as width and height.
     */
    public float strokeWidth;
    // 1: fill only, 2: stroke only, 3: stroke and fill
    public int paintMode;
    /**
     * 1 draws solid, 2 draws fixed 20-unit dashes and gaps, and 3 draws dashes one stroke wide
     * with a gap that grows with the stroke width. Any other value leaves the stroke solid.
     */
    public int dashStyle;
    /**
     * Set by measure to the distance from a chosen handle to the reference start point;
     * endDistance holds the matching distance from the opposite handle to the end point.
     */
    public double startDistance;
    public double endDistance;
    public double hitDistance;
    /**
     * Heading in radians, counterclockwise on screen because the code negates y offsets.
     * setRotation keeps it in [-π, π), though the constructor stores its argument as given.
     */
    public double rotation;

    /**
     * For types 1 and 4, (x, y) is the tip or centre; for types 2 and 3 it is the base centre, as
     * buildPoints reads it. Bounds are not created here, so updateBounds has to run before any
     * bounds-based method.
     */
    public ArrowShape(float x, float y, float width, float height, int type, double rotation) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.rotation = rotation;
        // Like most methods here, failures are printed and swallowed, so a bad state leaves the
        // shape partly built rather than stopping the caller.
        try {
            // Runs before buildPoints so a type 4 circle is laid out with width and height already
            // set to min(width, height).
            syncSize();
            points = new ControlPoint[5];
            buildPoints(x, y, this.width, this.height, this.rotation);
            // Allocated empty; its entries stay null until computeScaledPoints fills them.
            scaledPoints = new ControlPoint[5];
            mode = 1;
            layer = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list holding the same ControlPoint objects as points, so moving an entry from
     * the list moves the shape's own handle.
     */
    public ArrayList<ControlPoint> getPointList(Context context) {
        ArrayList<ControlPoint> pointList = new ArrayList<>();
        try {
            for (int i = 0; i < points.length; i++) {
                pointList.add(points[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pointList;
    }

    /**
     * Recreates bounds as the axis-aligned box around all five handles and resets the quarter-turn
     * flag and scaled stroke width. Any earlier rotateBounds, shift or scaling of bounds is
     * discarded.
     */
    public void updateBounds() {
        try {
            bounds = new float[6];
            // Handle 4 is included although for types 1 to 3 it duplicates the tip; for type 4 it
            // is the fourth rim handle.
            bounds[0] = Math.min(points[0].centerX, Math.min(points[1].centerX, Math.min(points[2].centerX, Math.min(points[3].centerX, points[4].centerX))));
            bounds[1] = Math.min(points[0].centerY, Math.min(points[1].centerY, Math.min(points[2].centerY, Math.min(points[3].centerY, points[4].centerY))));
            bounds[2] = Math.max(points[0].centerX, Math.max(points[1].centerX, Math.max(points[2].centerX, Math.max(points[3].centerX, points[4].centerX))));
            bounds[3] = Math.max(points[0].centerY, Math.max(points[1].centerY, Math.max(points[2].centerY, Math.max(points[3].centerY, points[4].centerY))));
            bounds[4] = 0;
            bounds[5] = strokeWidth;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or subtracts one full turn when the angle lies outside [-π, π). A single correction
     * covers only inputs from -3π up to 3π. For example, 3.5 becomes about -2.78, and π itself
     * maps to -π.
     */
    public void setRotation(double rotation) {
        try {
            this.rotation = rotation;
            if (rotation >= Math.PI) this.rotation = rotation - (Math.PI * 2);
            else if (rotation < -Math.PI) this.rotation = rotation + (Math.PI * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets bounds to savedBounds times s, so repeated calls during a gesture scale from the
     * snapshot instead of compounding; with s = 2 a saved left of 15 becomes 30. backupBounds must
     * run first, otherwise the null snapshot throws and the exception is only printed.
     */
    public void scaleBounds(float s) {
        try {
            bounds[0] = savedBounds[0] * s;
            bounds[1] = savedBounds[1] * s;
            bounds[2] = savedBounds[2] * s;
            bounds[3] = savedBounds[3] * s;
            // bounds[4] is left alone, so the quarter-turn flag survives scaling.
            bounds[5] = savedBounds[5] * s;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every handle by the same offset. Width, height, rotation and bounds are untouched, so
     * bounds stay stale until updateBounds runs.
     */
    public void translate(float dX, float dY) {
        try {
            for (int i = 0; i < points.length; i++) {
                points[i].setPosition(points[i].centerX + dX, points[i].centerY + dY, 5.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates the shape by angle radians about (cX, cY). Only the anchor handle is actually
     * rotated; then rotation is advanced and every other handle is rebuilt from that anchor using
     * width and height.
     */
    public void rotateAbout(float cX, float cY, double angle) {
        try {
            int index;
            // The anchor is the base centre for types 1 to 3 and the centre for type 4; any other
            // type also uses index 0.
            if (type == 1 || type == 2 || type == 3) index = 2;
            else index = 0;
            // Polar angle of the anchor around the pivot, with y negated to match the
            // counterclockwise convention. For an anchor 10 to the right of the pivot, an angle of
            // π/2 moves it to 10 above the pivot on screen.
            double initAngle = Math.atan2(-(points[index].centerY - cY), points[index].centerX - cX);
                double r = Math.sqrt(Math.pow(points[index].centerX - cX, 2) + Math.pow(points[index].centerY - cY, 2));
                double refinedAngle = initAngle + angle;
                points[index].setPosition((float) (r * Math.cos(refinedAngle)) + cX, cY - (float) (r * Math.sin(refinedAngle)), 5.0F);
                // Normalised through setRotation so that the handles rebuilt below use the new
                // heading.
                setRotation(rotation + angle);
                if (type == 1 || type == 2 || type == 3) {
                    // The tip lies width ahead of the base along rotation, and the wings lie
                    // height / 2 to either side of the base.
                    points[0].setPosition(points[2].centerX + (float) (width * Math.cos(rotation)), points[2].centerY - (float) (width * Math.sin(rotation)), 5.0F);
                    points[1].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation + Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation + Math.PI / 2)), 5.0F);
                    points[3].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation - Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation - Math.PI / 2)), 5.0F);
                    // Handle 4 follows the tip.
                    points[4].setPosition(points[0].centerX, points[0].centerY, 5.0F);
                } else if (type == 4) {
                    // Rim handles go a quarter turn apart, odd ones at width / 2 and even ones at
                    // height / 2; the two are equal after syncSize.
                    for (int i = 1; i <= 4; i++) {
                        double dist;
                        if (i % 2 == 0) dist = height / 2f;
                        else dist = width / 2f;
                        points[i].setPosition(points[0].centerX + (float) (dist * Math.cos(rotation + (i - 1) * Math.PI / 2)), points[0].centerY - (float) (dist * Math.sin((i - 1) * Math.PI / 2 + rotation)), 5.0F);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the anchor position by sX and sY and the size and stroke by f. It then rebuilds
     * handles, bounds and scaled handles in that order, because computeScaledPoints reads the
     * fresh bounds.
     */
    public void resize(float sX, float sY, float f) {
        try {
            float xBase, yBase;
            // Picks the anchor buildPoints expects: the tip for type 1, the centre for type 4, and
            // the base centre for types 2 and 3.
            if (type == 1 || type == 4) {
                xBase = points[0].centerX * sX;
                yBase = points[0].centerY * sY;
            } else {
                xBase = points[2].centerX * sX;
                yBase = points[2].centerY * sY;
            }
            width *= f;
            height *= f;
            strokeWidth *= f;
            buildPoints(xBase, yBase, width, height, rotation);
            // With bounds taken straight from the handles, computeScaledPoints finds a factor of
            // 1, and scaledPoints match points whenever the box has non-zero width and height.
            updateBounds();
            computeScaledPoints();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates five new handles from an anchor (x, y), size and heading; for an unlisted type no
     * handle is replaced. Example for type 2 at (100, 100), width 40, height 20, angle 0: tip
     * (140, 100), base (100, 100), wings (100, 90) and (100, 110), and handle 4 at (140, 100).
     */
    public void buildPoints(float x, float y, float width, float height, double angle) {
        try {
            // Types 1 and 4 put handle 0 on the anchor itself; types 2 and 3 place the tip width
            // ahead of the given base point.
            if (type == 1 || type == 4) points[0] = new ControlPoint(x, y, 5.0F, null);
            else if (type == 2 || type == 3) points[0] = new ControlPoint(x + (float) (width * Math.cos(angle)), y - (float) (width * Math.sin(angle)), 5.0F, null);
            if (type == 1 || type == 2 || type == 3) {
                // For type 1 the base is placed width behind the given tip, and x and y are reused
                // as that base for the wings below.
                if (type == 1) x = points[0].centerX + (float) (width * Math.cos(Math.PI + angle));
                if (type == 1) y = points[0].centerY - (float) (width * Math.sin(Math.PI + angle));
                // Wing 1 sits height / 2 away at angle + π/2, which is above the axis on screen
                // when angle is 0.
                points[1] = new ControlPoint(x + (float) (height / 2 * Math.cos(Math.PI / 2 + angle)), y - (float) (height / 2 * Math.sin(Math.PI / 2 + angle)), 5.0F, null);
                points[2] = new ControlPoint(x, y, 5.0F, null);
                // Wing 3 mirrors wing 1 at angle - π/2.
                points[3] = new ControlPoint(x + (float) (height / 2 * Math.cos(angle - Math.PI / 2)), y - (float) (height / 2 * Math.sin(angle - Math.PI / 2)), 5.0F, null);
                // Handle 4 is a separate object placed at the tip's position, not the same
                // ControlPoint.
                points[4] = new ControlPoint(points[0].centerX, points[0].centerY, 5.0F, null);
            } else if (type == 4) {
                // Example: centre (50, 50), width and height 20, angle 0 gives handles 1 to 4 at
                // (60, 50), (50, 40), (40, 50) and (50, 60).
                for (int i = 1; i <= 4; i++) {
                    double dist;
                    if (i % 2 == 0) dist = height / 2f;
                    else dist = width / 2f;
                    points[i] = new ControlPoint(points[0].centerX + (float) (dist * Math.cos((i - 1) * Math.PI / 2 + angle)), points[0].centerY - (float) (dist * Math.sin((i - 1) * Math.PI / 2 + angle)), 5.0F, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Moves handle index toward (x, y) while keeping the shape rigid on its axes. Only the
     * component of the drag along the handle's own direction from a fixed lead handle is used, and
     * width or height is updated to match. p1 and p2 form a reference segment that is consulted
     * only in mode 0.
     */
    public void adjustPoint(int index, float x, float y, PointF p1, PointF p2) {
        try {
            int leadIndex;
            float xBase, yBase;
            double refinedAngle, r;
            if (type == 1 || type == 2 || type == 3) {
                // The tip and base lead from each other, because (index + 2) % 4 turns 0 into 2
                // and 2 into 0; wing drags measure from the base.
                if (index % 2 == 0) leadIndex = ((index + 2) % 4);
                else leadIndex = 2;
                xBase = points[leadIndex].centerX;
                yBase = points[leadIndex].centerY;
                if (index % 2 == 0) {
                    // The tip lies along rotation from the base, and the base lies along rotation
                    // + π from the tip.
                    if (index == 0) refinedAngle = rotation;
                    else refinedAngle = rotation + Math.PI;
                    // Projects the drag onto that direction, keeping at least 5 units. Example:
                    // base (100, 100), rotation 0, tip dragged to (150, 130). The distance is
                    // about 58.3, the direction is off by about 0.54 rad with cosine 0.857, so r =
                    // 50 and the tip lands at (150, 100).
                    r = Math.max(5, Math.sqrt(Math.pow(x - xBase, 2) + Math.pow(y - yBase, 2)) * Math.abs(Math.cos(Math.abs(refinedAngle - Math.atan2(-(y - yBase), x - xBase)))));
                    // In mode 0, r is clamped against segment p1 to p2 using the lead handle's
                    // distances s1 and s2 to its ends and the segment length hyp.
                    if (mode == 0) {
                        // Heading of p1 to p2 in the same y-negated convention. It is compared
                        // with rotation below using a 0.1 rad tolerance.
                        double angle = Math.atan2(-(p2.y - p1.y), p2.x - p1.x);
                        double s1 = Math.sqrt(Math.pow(xBase - p1.x, 2) + Math.pow(yBase - p1.y, 2));
                        double s2 = Math.sqrt(Math.pow(xBase - p2.x, 2) + Math.pow(yBase - p2.y, 2));
                        double hyp = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                        if (type == 1) {
                            if (index == 0) {
                                if (Math.abs(rotation - angle) < 0.1) {
                                    // s1 + s2 equal to hyp within 0.01 means the lead handle lies
                                    // on the segment. In that case the tip may reach no further
                                    // than p2; otherwise r is held between s1 and s2.
                                    if (Math.abs(Math.abs(s1 + s2) - hyp) < 0.01) r = Math.min(r, s2);
                                    else r = Math.max(s1, Math.min(r, s2));
                                } else {
                                    // When the head is not aligned with p1 to p2, the same clamp
                                    // works from the other end: at most s1 on the segment,
                                    // otherwise between s2 and s1.
                                    if (Math.abs(Math.abs(s1 + s2) - hyp) < 0.01) r = Math.min(r, s1);
                                    else r = Math.max(s2, Math.min(r, s1));
                                }
                            }
                        } else {
                            // For types other than 1, |s1 - s2| equal to hyp within 0.1 means the
                            // lead handle lies on the segment's line beyond one end; r is then
                            // raised to at least the distance to the nearer end. Type 1 base drags
                            // get no clamp.
                            if (Math.abs(Math.abs(s1 - s2) - hyp) < 0.1) r = Math.max(r, Math.min(s1, s2));
                        }
                    }
                    // The moved handle is placed exactly on the axis at distance r, whatever the
                    // sideways part of the drag was.
                    points[index].setPosition(xBase + (float) (r * Math.cos(refinedAngle)), yBase - (float) (r * Math.sin(refinedAngle)), 5.0F);
                    // width becomes the new axis length whether the tip or the base was moved.
                    width = (float) r;
                    // Moving the base carries the wings with it. Moving the tip leaves them in
                    // place because they hang off the base.
                    if (index == 2) {
                        points[1].setPosition(points[2].centerX + (float) (height / 2f * Math.cos(rotation + Math.PI / 2)), points[2].centerY - (float) (height / 2f * Math.sin(rotation + Math.PI / 2)), 5.0F);
                        points[3].setPosition(points[2].centerX + (float) (height / 2f * Math.cos(rotation - Math.PI / 2)), points[2].centerY - (float) (height / 2f * Math.sin(rotation - Math.PI / 2)), 5.0F);
                    }
                    // Keeps handle 4 on the tip in every axis case.
                    points[4].setPosition(points[0].centerX, points[0].centerY, 5.0F);
                } else {
                    // The opposite wing: 1 pairs with 3, and 3 with 1.
                    leadIndex = (index + 2) % 4;
                    if (index == 1) refinedAngle = rotation + Math.PI / 2;
                    else refinedAngle = rotation - Math.PI / 2;
                    // Wing drags are projected onto the perpendicular with at least 2.5 units, so
                    // height stays at least 5. Example: base (100, 100), rotation 0, wing 1
                    // dragged to (110, 80) gives r = 20 and moves wing 1 to (100, 80).
                    r = Math.max(2.5, Math.sqrt(Math.pow(x - xBase, 2) + Math.pow(y - yBase, 2)) * Math.abs(Math.cos(Math.abs(refinedAngle - Math.atan2(-(y - yBase), x - xBase)))));
                    points[index].setPosition(xBase + (float) (r * Math.cos(refinedAngle)), yBase - (float) (r * Math.sin(refinedAngle)), 5.0F);
                    // The other wing is mirrored through the base, (100, 120) in that example, so
                    // the head stays symmetric.
                    points[leadIndex].setPosition(2 * xBase - points[index].centerX, 2 * yBase - points[index].centerY, 5.0F);
                    height = 2 * (float) r;
                }
            } else if (type == 4) {
                // A circle resizes uniformly around its fixed centre. The drag is projected onto
                // the direction of handle index, which lies rotation plus (index - 1) quarter
                // turns from the centre.
                xBase = points[0].centerX;
                yBase = points[0].centerY;
                refinedAngle = rotation + ((index - 1) * Math.PI / 2);
                r = Math.sqrt(Math.pow(x - xBase, 2) + Math.pow(y - yBase, 2));
                r = Math.max(2.5, r * Math.abs(Math.cos(Math.abs(refinedAngle - Math.atan2(-(y - yBase), x - xBase)))));
                if (mode == 0) {
                    double s1 = Math.sqrt(Math.pow(xBase - p1.x, 2) + Math.pow(yBase - p1.y, 2));
                    double s2 = Math.sqrt(Math.pow(xBase - p2.x, 2) + Math.pow(yBase - p2.y, 2));
                    double hyp = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                    // Same beyond-the-end test as for the heads: the radius stays at least the
                    // distance to the nearer segment end.
                    if (Math.abs(Math.abs(s1 - s2) - hyp) < 0.1) r = Math.max(r, Math.min(s1, s2));
                }
                // Width and height both become the diameter, so the circle stays round.
                width = 2 * (float) r;
                height = 2 * (float) r;
                // All four rim handles are re-placed at the new radius, not just the one being
                // dragged.
                for (int i = 1; i <= 4; i++) {
                    points[i].setPosition(xBase + (float) (r * Math.cos(rotation + ((i - 1) * Math.PI / 2))), yBase - (float) (r * Math.sin(rotation + ((i - 1) * Math.PI / 2))), 5.0F);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all paint settings and the type in one call, then reapplies the square rule for
     * type 4. The handles are not rebuilt here, so a caller that changes type lays them out
     * itself, as dragPoint does.
     */
    public void setStyle(int strokeColor, int fillColor, float strokeWidth, int paintMode, int type) {
        try {
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.strokeWidth = strokeWidth;
            this.paintMode = paintMode;
            // Changing type here only relabels the shape; the handle layout still follows the old
            // type until it is rebuilt.
            this.type = type;
            syncSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors bounds within the view size svDim: margin 1 reflects the x values against svDim[0],
     * margin 2 reflects the y values against svDim[1], and other values do nothing. Example: with
     * svDim[0] = 300, left 10 and right 110 become 290 and 190, which the sign checks in
     * computeScaledPoints and drawScaled read as a mirror.
     */
    public void shiftBounds(int margin, int[] svDim) {
        try {
            if (margin == 1) {
                bounds[0] = svDim[0] - bounds[0];
                bounds[2] = svDim[0] - bounds[2];
            } else if (margin == 2) {
                bounds[1] = svDim[1] - bounds[1];
                bounds[3] = svDim[1] - bounds[3];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canvas needs a mutable bitmap; an immutable one makes the Canvas constructor throw, and the
     * exception is caught and printed.
     */
    public void drawOnBitmap(Bitmap bm) {
        try {
            Canvas c = new Canvas(bm);
            draw(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws in the head's own frame: the canvas is turned about handle 0 so the shape can be laid
     * out pointing along +x, with its base width to the left. Of the handles, only handle 0 is
     * read; the rest comes from width, height and rotation.
     */
    public void draw(Canvas c) {
        try {
            Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The fill paint is set up for paintMode 1 and 3, and the stroke paint for 2 and 3.
            if (paintMode == 1 || paintMode == 3) {
                pFill.setColor(fillColor);
                pFill.setStyle(Paint.Style.FILL);
            }
            if (paintMode == 2 || paintMode == 3) {
                pStroke.setColor(strokeColor);
                pStroke.setStyle(Paint.Style.STROKE);
                pStroke.setStrokeWidth(strokeWidth);
                // The dash style is applied only when a stroke paint is configured.
                switch (dashStyle) {
                    case 1:
                        break;
                    case 2:
                        pStroke.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
                        break;
                    case 3:
                        // The dash is as long as the stroke is wide, and the gap grows linearly:
                        // stroke width 1 gives a gap of 2, and stroke width 10 gives 15.
                        pStroke.setPathEffect(new DashPathEffect(new float[]{strokeWidth, 2 + (13 * (strokeWidth - 1) / 9)}, 0));
                        break;
                }
            }
            // Saved and restored so the rotation does not carry over to later drawing on the same
            // canvas.
            c.save();
            // Negative degrees because Canvas.rotate turns clockwise on screen while rotation is
            // counterclockwise.
            c.rotate(-(float) Math.toDegrees(rotation), points[0].centerX, points[0].centerY);
            switch (type) {
                case 1:
                    // Type 1 is two separate lines from the tip back to the two base corners,
                    // drawn with the stroke paint whatever paintMode is.
                    c.drawLine(points[0].centerX, points[0].centerY, points[0].centerX - width, points[0].centerY - height / 2, pStroke);
                    c.drawLine(points[0].centerX, points[0].centerY, points[0].centerX - width, points[0].centerY + height / 2, pStroke);
                    break;
                case 2:
                    // Closed triangle running tip, upper base corner, lower base corner.
                    Path pL = new Path();
                    pL.moveTo(points[0].centerX, points[0].centerY);
                    pL.lineTo(points[0].centerX - width, points[0].centerY - height / 2);
                    pL.lineTo(points[0].centerX - width, points[0].centerY + height / 2);
                    pL.lineTo(points[0].centerX, points[0].centerY);
                    pL.close();
                    if (paintMode == 1 || paintMode == 3) {
                        c.drawPath(pL, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawPath(pL, pStroke);
                    }
                    break;
                case 3:
                    // Each side is a parabola sampled in 100 steps, offset sideways by height / 2
                    // times the square of the fraction back from the tip. Halfway back, at 50 % of
                    // width, the offset is height / 8.
                    Path rA = new Path();
                    rA.moveTo(points[0].centerX, points[0].centerY);
                    for (int i = 1; i <= 100; i++) {
                        float eX = points[0].centerX - (float) i / 100f * width;
                        float eY = points[0].centerY - (height / 2) * (float) Math.pow((eX - points[0].centerX) / width, 2);
                        rA.lineTo(eX, eY);
                    }
                    // A straight base edge runs to the lower corner, then the mirrored parabola
                    // walks back toward the tip.
                    rA.lineTo(points[0].centerX - width, points[0].centerY + height / 2);
                    // Samples run from i = 1, the point just before the base, down to the tip at i
                    // = 100, so the path ends where it started.
                    for (int i = 1; i <= 100; i++) {
                        float sX = points[0].centerX - (float) (100 - i) / 100f * width;
                        float sY = points[0].centerY + (height / 2) * (float) Math.pow((sX - points[0].centerX) / width, 2);
                        rA.lineTo(sX, sY);
                    }
                    rA.close();
                    if (paintMode == 1 || paintMode == 3) {
                        c.drawPath(rA, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawPath(rA, pStroke);
                    }
                    break;
                case 4:
                    if (paintMode == 1 || paintMode == 3) {
                        // Circle of radius width / 2 around handle 0; rotation has no visible
                        // effect on it.
                        c.drawCircle(points[0].centerX, points[0].centerY, width / 2, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawCircle(points[0].centerX, points[0].centerY, width / 2, pStroke);
                    }
                    break;
            }
            c.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the head at its place in the bounds rectangle, with scaledPoints[0] as origin,
     * bounds[5] as stroke width and bounds[5] / strokeWidth scaling width and height. Mirroring
     * and quarter turns recorded in bounds are undone by a canvas flip and extra rotation. The
     * passed colors are used unless mode is nonzero and they equal the shape's own colors; then
     * highlightColor replaces both.
     */
    public void drawScaled(Canvas c, int highlightColor, int drawStrokeColor, int drawFillColor) {
        try {
            Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (paintMode == 1 || paintMode == 3) {
                pFill.setStyle(Paint.Style.FILL);
            }
            if (paintMode == 2 || paintMode == 3) {
                pStroke.setStyle(Paint.Style.STROKE);
                pStroke.setStrokeWidth(bounds[5]);
                switch (dashStyle) {
                    case 1:
                        break;
                    case 2:
                        // Dash lengths scale by the same ratio: a 20-unit dash at strokeWidth 4
                        // drawn with bounds[5] = 8 becomes 40.
                        pStroke.setPathEffect(new DashPathEffect(new float[]{20 * bounds[5] / strokeWidth, 20 * bounds[5] / strokeWidth}, 0));
                        break;
                    case 3:
                        // The dash equals the scaled stroke width; the gap is the formula from
                        // draw multiplied by the ratio.
                        pStroke.setPathEffect(new DashPathEffect(new float[]{bounds[5], (2 + (13 * (strokeWidth - 1) / 9)) * bounds[5] / strokeWidth}, 0));
                        break;
                }
            }
            if (mode != 0 && drawStrokeColor == strokeColor && drawFillColor == fillColor) {
                pStroke.setColor(highlightColor);
                pFill.setColor(highlightColor);
            } else {
                pStroke.setColor(drawStrokeColor);
                pFill.setColor(drawFillColor);
            }
            // Size factor: with strokeWidth 4 and bounds[5] = 6, s = 1.5, so a width of 40 is
            // drawn as 60.
            float s = bounds[5] / strokeWidth;
            float adjWidth = s * width;
            float adjHeight = s * height;
            // The scaled tip or centre handle becomes the drawing origin.
            float rX = scaledPoints[0].centerX;
            float rY = scaledPoints[0].centerY;
            // d is negative when exactly one bounds axis is reversed, which means the box is
            // mirrored.
            int d = (int) Math.signum((bounds[2] - bounds[0]) * (bounds[3] - bounds[1]));
            float flipH;
            // flipH mirrors the drawing when the mirror state and the quarter-turn flag bounds[4]
            // disagree, that is, turned but unmirrored, or mirrored but not turned.
            if (d >= 0) {
                if (bounds[4] == 1) flipH = -1;
                else flipH = 1;
            } else {
                if (bounds[4] == 0) flipH = -1;
                else flipH = 1;
            }
            // e records whether left and right are reversed.
            int e = (int) Math.signum(bounds[2] - bounds[0]);
            float rotationAngle;
            // Worked cases. After one rotateBounds of a plain box (d = -1, e = -1, bounds[4] = 1),
            // the angle is -90 + 180 - deg(rotation) = 90 - deg(rotation) with no flip. For a box
            // mirrored only left to right (d = -1, e = -1, bounds[4] = 0), it is -90 + 180 - 90 -
            // deg(rotation) = -deg(rotation) with the flip.
            if (d >= 0) rotationAngle = -(float) Math.toDegrees(rotation);
            else rotationAngle = -90 - (float) Math.toDegrees(rotation);
            if (e < 0) rotationAngle += 180;
            if (flipH < 0) rotationAngle += d * 90;
            c.save();
            // The order matters: translate to the origin handle, then flip, then rotate, so that
            // both the flip and the rotation act about that handle and the shapes below are drawn
            // around (0, 0).
            c.translate(rX, rY);
            c.scale(flipH, 1, 0, 0);
            c.rotate(rotationAngle, 0, 0);
            switch (type) {
                case 1:
                    // Same shapes as draw, but with the tip at the origin and the scaled sizes.
                    c.drawLine(0, 0, -adjWidth, -adjHeight / 2, pStroke);
                    c.drawLine(0, 0, -adjWidth, adjHeight / 2, pStroke);
                    break;
                case 2:
                    Path pL = new Path();
                    pL.moveTo(0, 0);
                    pL.lineTo(-adjWidth, -adjHeight / 2);
                    pL.lineTo(-adjWidth, adjHeight / 2);
                    pL.lineTo(0, 0);
                    pL.close();
                    if (paintMode == 1 || paintMode == 3) {
                        c.drawPath(pL, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawPath(pL, pStroke);
                    }
                    break;
                case 3:
                    Path rA = new Path();
                    rA.moveTo(0, 0);
                    for (int i = 1; i <= 100; i++) {
                        float eX = -((float) i / 100f * adjWidth);
                        float eY = -((adjHeight / 2) * (float) Math.pow(eX / adjWidth, 2));
                        rA.lineTo(eX, eY);
                    }
                    rA.lineTo(-adjWidth, adjHeight / 2);
                    for (int i = 1; i <= 100; i++) {
                        float sX = -((float) (100 - i) / 100f * adjWidth);
                        float sY = (adjHeight / 2) * (float) Math.pow(sX / adjWidth, 2);
                        rA.lineTo(sX, sY);
                    }
                    rA.close();
                    if (paintMode == 1 || paintMode == 3) {
                        c.drawPath(rA, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawPath(rA, pStroke);
                    }
                    break;
                case 4:
                    if (paintMode == 1 || paintMode == 3) {
                        // The circle radius is the scaled diameter divided by 2.
                        c.drawCircle(0, 0, adjWidth / 2, pFill);
                    }
                    if (paintMode == 2 || paintMode == 3) {
                        c.drawCircle(0, 0, adjWidth / 2, pStroke);
                    }
                    break;
            }
            c.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records how far the shape's relevant handles are from the ends a and b of a reference
     * segment, and clears hitDistance.
     */
    public void measure(PointF a, PointF b) {
        try {
            int index;
            if (type == 1) {
                // An open head measures both distances from its tip.
                startDistance = Math.sqrt(Math.pow(points[0].centerX - a.x, 2) + Math.pow(points[0].centerY - a.y, 2));
                endDistance = Math.sqrt(Math.pow(points[0].centerX - b.x, 2) + Math.pow(points[0].centerY - b.y, 2));
            } else if (type == 2 || type == 3 || type == 4) {
                // Direction a to b in the y-negated convention. Being within 0.1 rad of rotation
                // counts as pointing the same way.
                double angle = Math.atan2(-(b.y - a.y), b.x - a.x);
                if (Math.abs(rotation - angle) < 0.1) index = 0;
                else index = 2;
                // For a circle the indices shift to handles 1 and 3, which sit at rotation and
                // rotation + π from the centre.
                if (type == 4) index++;
                // Pairs opposite handles: 0 with 2, 2 with 0, 1 with 3 and 3 with 1. startDistance
                // uses the first handle against a, and endDistance the second against b.
                int cornerIndex = (index + 2) % 4;
                startDistance = Math.sqrt(Math.pow(points[index].centerX - a.x, 2) + Math.pow(points[index].centerY - a.y, 2));
                endDistance = Math.sqrt(Math.pow(points[cornerIndex].centerX - b.x, 2) + Math.pow(points[cornerIndex].centerY - b.y, 2));
            }
            hitDistance = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In mode 0, re-anchors the shape on segment a to b: it finds the fraction of the way along
     * the segment the shape currently sits, applies the new style and type, and rebuilds the
     * handles at that fraction of the new segment. In other modes it only restyles, converting the
     * handle layout when the type switches to or from the circle.
     */
    public void dragPoint(PointF a, PointF b, int strokeColor, int fillColor, float strokeWidth, int paintMode, int type) {
        try {
            if (mode == 0) {
                float d;
                double refinedAngle;
                float side;
                if (this.type == 1) {
                    // In this branch refinedAngle holds the tip's distance to a, not an angle.
                    refinedAngle = Math.sqrt(Math.pow(points[0].centerX - a.x, 2) + Math.pow(points[0].centerY - a.y, 2));
                    // Fraction along a to b: a tip 30 from a and 70 from b gives d = 0.3.
                    d = (float) (refinedAngle / (refinedAngle + Math.sqrt(Math.pow(points[0].centerX - b.x, 2) + Math.pow(points[0].centerY - b.y, 2))));
                    side = 0;
                } else if (this.type == 2 || this.type == 3 || this.type == 4) {
                    // sideA and sideB are the handles checked against the segment: tip and base
                    // for types 2 and 3, and axis handles 1 and 3 for type 4.
                    int sideA;
                    if (this.type == 4) sideA = 1;
                    else sideA = 0;
                    int sideB;
                    if (this.type == 4) sideB = 3;
                    else sideB = 2;
                    double s1 = Math.sqrt(Math.pow(points[sideA].centerX - a.x, 2) + Math.pow(points[sideA].centerY - a.y, 2));
                    double s2 = Math.sqrt(Math.pow(points[sideA].centerX - b.x, 2) + Math.pow(points[sideA].centerY - b.y, 2));
                    double hyp = Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
                    double s3 = Math.sqrt(Math.pow(points[sideB].centerX - a.x, 2) + Math.pow(points[sideB].centerY - a.y, 2));
                    double s4 = Math.sqrt(Math.pow(points[sideB].centerX - b.x, 2) + Math.pow(points[sideB].centerY - b.y, 2));
                    // flag1 is true when sideA lies on the segment, meaning s1 + s2 is within 0.01
                    // of its length.
                    boolean flag1 = Math.abs((s1 + s2) - hyp) < 0.01;
                    // sideB on the segment takes priority over sideA. If neither lies on it, the
                    // base side is assumed and placed at the segment midpoint, d = 0.5.
                    if (Math.abs((s3 + s4) - hyp) < 0.01) {
                        side = 2;
                        d = (float) (s3 / (s3 + s4));
                    } else if (flag1) {
                        side = 0;
                        d = (float) (s1 / (s1 + s2));
                    } else {
                        side = 2;
                        d = 0.5f;
                    }
                } else {
                    d = 0;
                    side = 0;
                }
                // Linear interpolation: with a at (0, 0), b at (100, 0) and d = 0.3, the anchor
                // becomes (30, 0).
                float x = (1 - d) * a.x + d * b.x;
                float y = (1 - d) * a.y + d * b.y;
                // Style and type are replaced before the layout step, so the branches below and
                // buildPoints follow the new type.
                setStyle(strokeColor, fillColor, strokeWidth, paintMode, type);
                // The anchor marks where the tip (side 0) or base (side 2) was. Types 2 and 3 need
                // the base, so a tip anchor is stepped back by width.
                if (type == 2 || type == 3) {
                    if (side == 0) {
                        x += (float) (width * Math.cos(rotation + Math.PI));
                        y -= (float) (width * Math.sin(rotation + Math.PI));
                    }
                } else if (type == 4) {
                    // For a circle the anchor is treated as a rim handle, so the centre lies width
                    // / 2 away: toward rotation + π for side 0, or toward rotation for side 2.
                    if (side == 0) refinedAngle = Math.PI;
                    else refinedAngle = 0;
                    x += (float) (width / 2 * Math.cos(rotation + refinedAngle));
                    y -= (float) (width / 2 * Math.sin(rotation + refinedAngle));
                }
                // Type 1 uses the anchor directly as its tip.
                buildPoints(x, y, width, height, rotation);
            } else {
                // Outside mode 0 the handles are kept, and they are only remapped when the type
                // changes between a head and the circle.
                if (type != this.type) {
                    if (type == 4) {
                        // The centre goes midway between tip and base, and height is set to width
                        // so that syncSize keeps the full width as the diameter.
                        float x = (points[0].centerX + points[2].centerX) / 2;
                        float y = (points[0].centerY + points[2].centerY) / 2;
                        points[0].setPosition(x, y, 5.0F);
                        height = width;
                        setStyle(strokeColor, fillColor, strokeWidth, paintMode, type);
                        // recenter then places the four rim handles around the new centre.
                        recenter();
                    } else if (this.type == 4) {
                        // pSide and pCorner are the circle's handles 1 and 3, which lie on the
                        // axis. Their coordinates are copied into handles 0 and 2 before handles 1
                        // and 3 are overwritten below, so this order has to stay.
                        ControlPoint pSide = points[1];
                        ControlPoint pCorner = points[3];
                        points[0].setPosition(pSide.centerX, pSide.centerY, 5.0F);
                        points[2].setPosition(pCorner.centerX, pCorner.centerY, 5.0F);
                        points[4].setPosition(points[0].centerX, points[0].centerY, 5.0F);
                        // The wings are rebuilt from the new base using the current height.
                        points[1].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation + Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation + Math.PI / 2)), 5.0F);
                        points[3].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation - Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation - Math.PI / 2)), 5.0F);
                        setStyle(strokeColor, fillColor, strokeWidth, paintMode, type);
                    } else setStyle(strokeColor, fillColor, strokeWidth, paintMode, type);
                } else setStyle(strokeColor, fillColor, strokeWidth, paintMode, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the bounds a quarter turn within a view whose height is svDim[1]: each x becomes
     * svDim[1] - y, and each y becomes the old x. Example with svDim[1] = 500: bounds 10, 20, 110,
     * 70 become 480, 10, 430, 110, so left now exceeds right.
     */
    public void rotateBounds(int[] svDim) {
        try {
            float left = bounds[0];
            float top = bounds[1];
            float right = bounds[2];
            float bottom = bounds[3];
            bounds[0] = svDim[1] - top;
            bounds[1] = left;
            bounds[2] = svDim[1] - bottom;
            bounds[3] = right;
            // Toggles the quarter-turn flag, so two calls leave it as it was. computeScaledPoints
            // then swaps the x and y offsets.
            bounds[4] = (bounds[4] == 0) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts bounds by svDim. In mode 1 the shift is applied to the snapshot, and bounds are
     * rebuilt at the current scale, taken as the ratio of current width to saved width; otherwise
     * bounds move directly.
     */
    public void moveBounds(int[] svDim, int mode) {
        try {
            if (mode == 1) {
                // Example: saved left 10 and right 110, current left 20 and right 220 give s = 2.
                // An offset of 5 makes the saved left 5 and the current left 10, so the offset
                // counts in saved units. backupBounds must have run first.
                float s = (bounds[2] - bounds[0]) / (savedBounds[2] - savedBounds[0]);
                savedBounds[0] = savedBounds[0] - svDim[0];
                savedBounds[1] = savedBounds[1] - svDim[1];
                savedBounds[2] = savedBounds[2] - svDim[0];
                savedBounds[3] = savedBounds[3] - svDim[1];
                bounds[0] = savedBounds[0] * s;
                bounds[1] = savedBounds[1] * s;
                bounds[2] = savedBounds[2] * s;
                bounds[3] = savedBounds[3] * s;
                bounds[5] = savedBounds[5] * s;
            } else {
                bounds[0] = bounds[0] - svDim[0];
                bounds[1] = bounds[1] - svDim[1];
                bounds[2] = bounds[2] - svDim[0];
                bounds[3] = bounds[3] - svDim[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests whether the shape's outline or, for filled modes, its interior meets a point given in
     * int coordinates, using EditableLine.intersectsRect on straight pieces.
     */
    public boolean hitTest(int x, int y) {
        boolean inLayer = false;
        try {
            if (type == 1 || type == 2 || type == 3) {
                if (type == 1) {
                    EditableLine l1 = new EditableLine(null, points[0].centerX, points[0].centerY, points[1].centerX, points[1].centerY);
                    // A fill-only shape tests its edges with zero stroke width.
                    l1.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                    boolean intersectsSegment1 = l1.intersectsRect(x, y);
                    if (!intersectsSegment1) {
                        EditableLine l2 = new EditableLine(null, points[0].centerX, points[0].centerY, points[3].centerX, points[3].centerY);
                        l2.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        intersectsSegment1 = l2.intersectsRect(x, y);
                    }
                    // open arrow heads have no fill area to test
                    return intersectsSegment1;
                } else if (type == 2) {
                    // The triangle's edges run from the tip to wing 1, to wing 3 and back to the
                    // tip; the modulo closes the loop.
                    int[] leads = new int[]{0, 1, 3};
                    boolean intersectsSegment2 = false;
                    for (int i = 0; i < leads.length; i++) {
                        EditableLine l = new EditableLine(null, points[leads[i]].centerX, points[leads[i]].centerY, points[leads[(i + 1) % leads.length]].centerX, points[leads[(i + 1) % leads.length]].centerY);
                        l.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        if (l.intersectsRect(x, y)) {
                            intersectsSegment2 = true;
                            break;
                        }
                    }
                    inLayer = intersectsSegment2;
                } else {
                    boolean intersectsSegment2 = false;
                    // A curved side is approximated by 10 chords at every tenth of the width, with
                    // each chord end computed as in draw and turned by rotation.
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) i * width / 100;
                        double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        // Converts the local offset to polar form and adds rotation. With rotation
                        // 0 the point is simply tip + (x1, y1); for example, width 40, height 20
                        // and i = 50 give tip + (-20, -2.5).
                        double initAngle = Math.atan2(-y1, x1);
                        float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        double x2 = -(float) (i + 10) * width / 100;
                        double y2 = -(height / 2) * Math.pow((i + 10) / 100.0, 2);
                        r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                        initAngle = Math.atan2(-y2, x2);
                        float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                        k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        if (k.intersectsRect(x, y)) {
                            intersectsSegment2 = true;
                            break;
                        }
                    }
                    if (!intersectsSegment2) {
                        // If no chord was hit, the straight base between the wings is tested next.
                        EditableLine l1 = new EditableLine(null, points[3].centerX, points[3].centerY, points[1].centerX, points[1].centerY);
                        l1.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        intersectsSegment2 = l1.intersectsRect(x, y);
                    }
                    if (!intersectsSegment2) {
                        // Then comes the mirrored side, with positive y offsets.
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) i * width / 100;
                            double y1 = (height / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            double x2 = -(float) (i + 10) * width / 100;
                            double y2 = (height / 2) * Math.pow((i + 10) / 100.0, 2);
                            r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                            initAngle = Math.atan2(-y2, x2);
                            float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                            k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                            if (k.intersectsRect(x, y)) {
                                intersectsSegment2 = true;
                                break;
                            }
                        }
                    }
                    inLayer = intersectsSegment2;
                }
                // The interior is tested only for filled modes, and only when no edge was hit.
                if (!inLayer && (paintMode == 1 || paintMode == 3)) {
                    PointF[] ds;
                    if (type == 2) {
                        int[] leads = new int[]{0, 1, 3};
                        ds = new PointF[leads.length];
                        for (int i = 0; i < leads.length; i++) {
                            ds[i] = new PointF(points[leads[i]].centerX, points[leads[i]].centerY);
                        }
                    } else {
                        // 21 vertices: 11 along one curve from the tip to its base corner (i = 0
                        // to 100), then 10 along the other curve from its base corner back toward
                        // the tip, stopping before the tip.
                        ds = new PointF[21];
                        for (int i = 0; i <= 100; i += 10) {
                            double x1 = -(float) i * width / 100;
                            double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float ptsX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float ptsY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            ds[i / 10] = new PointF(ptsX, ptsY);
                        }
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) (100 - i) * width / 100;
                            double y1 = (height / 2) * Math.pow((100 - i) / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float ptsX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float ptsY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            ds[i / 10 + 11] = new PointF(ptsX, ptsY);
                        }
                    }
                    CurvePath cp = new CurvePath(null);
                    boolean isInPolygon = cp.isInsidePolygon(ds, ds.length, new PointF((float) x / 2, (float) y / 2));
                    if (isInPolygon) inLayer = true;
                }
            } else if (type == 4) {
                inLayer = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inLayer;
    }

    /**
     * Returns the distance from (x, y) to the nearest drawn edge, 0 inside a filled shape, and
     * Integer.MAX_VALUE when no case applies, such as an unlisted type or a circle with a
     * paintMode other than 1 to 3.
     */
    public double distanceTo(float x, float y) {
        double minDist = Integer.MAX_VALUE;
        try {
            if (type == 1 || type == 2 || type == 3) {
                if (type == 1) {
                    EditableLine l1 = new EditableLine(null, points[0].centerX, points[0].centerY, points[1].centerX, points[1].centerY);
                    l1.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                    double d = l1.distanceToSegment(x, y);
                    // The first segment is compared against the starting sentinel.
                    if (d < Integer.MAX_VALUE) minDist = d;
                    EditableLine l2 = new EditableLine(null, points[0].centerX, points[0].centerY, points[3].centerX, points[3].centerY);
                    l2.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                    d = l2.distanceToSegment(x, y);
                    if (d < minDist) minDist = d;
                } else if (type == 2) {
                    // Three triangle edges, with the modulo closing the loop.
                    int[] leads = new int[]{0, 1, 3};
                    for (int i = 0; i < leads.length; i++) {
                        EditableLine l = new EditableLine(null, points[leads[i]].centerX, points[leads[i]].centerY, points[leads[(i + 1) % leads.length]].centerX, points[leads[(i + 1) % leads.length]].centerY);
                        l.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        double d = l.distanceToSegment(x, y);
                        if (d < minDist) minDist = d;
                    }
                } else {
                    // The curved sides use the same 10-chord approximation as hitTest, plus the
                    // base line between the wings.
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) i * width / 100;
                        double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        double x2 = -(float) (i + 10) * width / 100;
                        double y2 = -(height / 2) * Math.pow((i + 10) / 100.0, 2);
                        r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                        initAngle = Math.atan2(-y2, x2);
                        float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                        k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        double d = k.distanceToSegment(x, y);
                        if (d < minDist) minDist = d;
                    }
                    EditableLine l1 = new EditableLine(null, points[3].centerX, points[3].centerY, points[1].centerX, points[1].centerY);
                    l1.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                    double d = l1.distanceToSegment(x, y);
                    if (d < minDist) minDist = d;
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) i * width / 100;
                        double y1 = (height / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        double x2 = -(float) (i + 10) * width / 100;
                        double y2 = (height / 2) * Math.pow((i + 10) / 100.0, 2);
                        r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                        initAngle = Math.atan2(-y2, x2);
                        float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                        float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                        EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                        k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        d = k.distanceToSegment(x, y);
                        if (d < minDist) minDist = d;
                    }
                }
                // Filled heads other than the open one report 0 anywhere inside their outline
                // polygon.
                if (type != 1 && (paintMode == 1 || paintMode == 3)) {
                    PointF[] ds;
                    if (type == 2) {
                        int[] leads = new int[]{0, 1, 3};
                        ds = new PointF[leads.length];
                        for (int i = 0; i < leads.length; i++) {
                            ds[i] = new PointF(points[leads[i]].centerX, points[leads[i]].centerY);
                        }
                    } else {
                        // Same 21-vertex outline as in hitTest.
                        ds = new PointF[21];
                        for (int i = 0; i <= 100; i += 10) {
                            double x1 = -(float) i * width / 100;
                            double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            ds[i / 10] = new PointF(tX, tY);
                        }
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) (100 - i) * width / 100;
                            double y1 = (height / 2) * Math.pow((100 - i) / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            ds[i / 10 + 11] = new PointF(tX, tY);
                        }
                    }
                    CurvePath cp = new CurvePath(null);
                    boolean isInPolygon = cp.isInsidePolygon(ds, ds.length, new PointF(x, y));
                    if (isInPolygon) minDist = 0;
                }
            } else if (type == 4) {
                // Circle: the distance from the centre is compared with the radius width / 2.
                double dist = Math.sqrt(Math.pow(x - points[0].centerX, 2) + Math.pow(y - points[0].centerY, 2));
                if (paintMode == 1 || paintMode == 3) {
                    if (dist <= width / 2) minDist = 0;
                    else {
                        minDist = dist - width / 2;
                        // With a stroke, half the stroke width also counts as inside. Example:
                        // width 40, stroke 4, point 30 from the centre gives 30 - 20 - 2 = 8.
                        if (paintMode == 3) minDist = Math.max(0, minDist - strokeWidth / 2);
                    }
                } else if (paintMode == 2) {
                    // A stroke-only circle measures to the ring from either side: a point 15 from
                    // the centre is |15 - 20| - 2 = 3 away.
                    minDist = Math.abs(dist - width / 2);
                    minDist = Math.max(0, minDist - strokeWidth / 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minDist;
    }

    /**
     * Keeps a circle round by shrinking the larger of width and height to the smaller, so 40 by 30
     * becomes 30 by 30. Other types keep their proportions.
     */
    public void syncSize() {
        try {
            if (type == 4) {
                width = Math.min(width, height);
                height = width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Turns the head to face the other way, using handle 0 as buildPoints' anchor; handle 0 is
     * read before buildPoints replaces the handles. For types 1 and 4 the tip or centre stays put.
     * For types 2 and 3 the old tip is taken as the base, so the new tip lands on the old base.
     */
    public void reverse() {
        try {
            setRotation(rotation + Math.PI);
            buildPoints(points[0].centerX, points[0].centerY, width, height, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a touch at (x, y) selects the shape: on a handle, near an edge or, for
     * filled modes, inside. Unlike hitTest, it uses EditableLine.isNearSegment and counts handle
     * hits.
     */
    public boolean containsPoint(float x, float y) {
        boolean handleFound = false;
        try {
            if (type == 1 || type == 2 || type == 3) {
                // Handles 0, 1 and 3 are the grab points for the heads; the base centre 2 and the
                // tip copy 4 are not checked.
                int[] leads = new int[]{0, 1, 3};
                for (int i = 0; i < leads.length; i++) {
                    if (points[leads[i]].contains(x, y)) {
                        handleFound = true;
                        break;
                    }
                }
                if (type == 1) {
                    EditableLine l1 = new EditableLine(null, points[0].centerX, points[0].centerY, points[1].centerX, points[1].centerY);
                    // The open head tests with the full stroke width even when paintMode is 1.
                    l1.setStyle(strokeColor, strokeWidth, 1);
                    boolean found = l1.isNearSegment(x, y);
                    if (!found) {
                        EditableLine l2 = new EditableLine(null, points[0].centerX, points[0].centerY, points[3].centerX, points[3].centerY);
                        l2.setStyle(strokeColor, strokeWidth, 1);
                        found = l2.isNearSegment(x, y);
                    }
                    return handleFound || found;
                } else if (type == 2) {
                    // Edge proximity is folded into handleFound, so in the triangle branch
                    // handleFound means either a handle hit or an edge hit.
                    for (int i = 0; i < leads.length; i++) {
                        EditableLine l = new EditableLine(null, points[leads[i]].centerX, points[leads[i]].centerY, points[leads[(i + 1) % leads.length]].centerX, points[leads[(i + 1) % leads.length]].centerY);
                        l.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                        if (l.isNearSegment(x, y)) {
                            handleFound = true;
                            break;
                        }
                    }
                    PointF[] ds = new PointF[leads.length];
                    for (int i = 0; i < leads.length; i++) {
                        ds[i] = new PointF(points[leads[i]].centerX, points[leads[i]].centerY);
                    }
                    CurvePath cp = new CurvePath(null);
                    boolean isInPolygon = cp.isInsidePolygon(ds, leads.length, new PointF(x, y));
                    // For the triangle, an edge or handle hit always counts, the interior counts
                    // only for filled modes, and other modes give false.
                    if (paintMode == 1 || paintMode == 3) return handleFound || isInPolygon;
                    else if (paintMode == 2) return handleFound;
                    return false;
                } else {
                    // Curved head: the base line is tested first, then each curve's 10 chords,
                    // stopping at the first piece that is near.
                    EditableLine l1 = new EditableLine(null, points[3].centerX, points[3].centerY, points[1].centerX, points[1].centerY);
                    l1.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                    if (l1.isNearSegment(x, y)) handleFound = true;
                    if (!handleFound) {
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) i * width / 100;
                            double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            double x2 = -(float) (i + 10) * width / 100;
                            double y2 = -(height / 2) * Math.pow((i + 10) / 100.0, 2);
                            r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                            initAngle = Math.atan2(-y2, x2);
                            float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                            k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                            if (k.isNearSegment(x, y)) {
                                handleFound = true;
                                break;
                            }
                        }
                    }
                    if (!handleFound) {
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) i * width / 100;
                            double y1 = (height / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float tY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            double x2 = -(float) (i + 10) * width / 100;
                            double y2 = (height / 2) * Math.pow((i + 10) / 100.0, 2);
                            r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                            initAngle = Math.atan2(-y2, x2);
                            float hX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                            float hY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                            EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                            k.setStyle(strokeColor, (paintMode != 1) ? strokeWidth : 0, 1);
                            if (k.isNearSegment(x, y)) {
                                handleFound = true;
                                break;
                            }
                        }
                    }
                }
                // Only the curved head reaches this point, since the open and triangle branches
                // return above. The polygon matches the one built in hitTest.
                PointF[] d = new PointF[21];
                for (int i = 0; i <= 100; i += 10) {
                    double x1 = -(float) i * width / 100;
                    double y1 = -(height / 2) * Math.pow(i / 100.0, 2);
                    double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                    double initAngle = Math.atan2(-y1, x1);
                    float sX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                    float sY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                    d[i / 10] = new PointF(sX, sY);
                }
                for (int i = 0; i < 100; i += 10) {
                    double x1 = -(float) (100 - i) * width / 100;
                    double y1 = (height / 2) * Math.pow((100 - i) / 100.0, 2);
                    double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                    double initAngle = Math.atan2(-y1, x1);
                    float sX = points[0].centerX + (float) (r * Math.cos(rotation + initAngle));
                    float sY = points[0].centerY - (float) (r * Math.sin(initAngle + rotation));
                    d[i / 10 + 11] = new PointF(sX, sY);
                }
                CurvePath cp = new CurvePath(null);
                boolean isInPolygon = cp.isInsidePolygon(d, d.length, new PointF(x, y));
                if (paintMode == 1 || paintMode == 3) {
                    if (handleFound || isInPolygon) return true;
                } else if (paintMode == 2) {
                    if (handleFound) return true;
                }
                return false;
            } else if (type == 4) {
                double distF = Math.sqrt(Math.pow(x - points[0].centerX, 2) + Math.pow(y - points[0].centerY, 2));
                // A circle counts as touched within 40 units on either side of its rim, and
                // anywhere inside it when filled.
                boolean isNearPerimeter = distF >= width / 2 - 40.0F && distF <= width / 2 + 40.0F;
                boolean isInsideBounds = distF <= width / 2;
                if (paintMode == 1 || paintMode == 3) return isNearPerimeter || isInsideBounds;
                else if (paintMode == 2) return isNearPerimeter;
                else return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scaled counterpart of distanceTo: the same pieces are built from scaledPoints, with
     * bounds[5] as the stroke width and bounds[5] / strokeWidth for sizes.
     */
    public double distanceToScaled(float x, float y) {
        double minDist = Integer.MAX_VALUE;
        try {
            if (type == 1 || type == 2 || type == 3) {
                if (type == 1) {
                    EditableLine l1 = new EditableLine(null, scaledPoints[0].centerX, scaledPoints[0].centerY, scaledPoints[1].centerX, scaledPoints[1].centerY);
                    // A fill-only shape tests its edges at zero width; other modes use the scaled
                    // stroke width bounds[5].
                    l1.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                    double d = l1.distanceToSegment(x, y);
                    if (d < Integer.MAX_VALUE) minDist = d;
                    EditableLine l2 = new EditableLine(null, scaledPoints[0].centerX, scaledPoints[0].centerY, scaledPoints[3].centerX, scaledPoints[3].centerY);
                    l2.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                    d = l2.distanceToSegment(x, y);
                    if (d < minDist) minDist = d;
                } else if (type == 2) {
                    int[] leads = new int[]{0, 1, 3};
                    for (int i = 0; i < leads.length; i++) {
                        EditableLine l = new EditableLine(null, scaledPoints[leads[i]].centerX, scaledPoints[leads[i]].centerY, scaledPoints[leads[(i + 1) % leads.length]].centerX, scaledPoints[leads[(i + 1) % leads.length]].centerY);
                        l.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                        double d = l.distanceToSegment(x, y);
                        if (d < minDist) minDist = d;
                    }
                    if (paintMode == 1 || paintMode == 3) {
                        PointF[] ds = new PointF[leads.length];
                        for (int i = 0; i < leads.length; i++) {
                            ds[i] = new PointF(scaledPoints[leads[i]].centerX, scaledPoints[leads[i]].centerY);
                        }
                        CurvePath cp = new CurvePath(null);
                        boolean isInPolygon = cp.isInsidePolygon(ds, ds.length, new PointF(x, y));
                        if (isInPolygon) minDist = 0;
                    }
                } else {
                    // The curved sides are regenerated here rather than read from scaledPoints, so
                    // the mirror state is recovered from bounds as in drawScaled.
                    int d = (int) Math.signum((bounds[2] - bounds[0]) * (bounds[3] - bounds[1]));
                    float flipF;
                    if (d >= 0) {
                        if (bounds[4] == 1) flipF = -1;
                        else flipF = 1;
                    } else {
                        if (bounds[4] == 0) flipF = -1;
                        else flipF = 1;
                    }
                    float s = bounds[5] / strokeWidth;
                    float adjWidth = s * width;
                    float adjHeight = s * height;
                    // When flipF is -1, mirroring is expressed by negating rotation.
                    double rotationAngle = flipF * rotation;
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) i * adjWidth / 100;
                        double y1 = -(adjHeight / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float tX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float tY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        double x2 = -(float) (i + 10) * adjWidth / 100;
                        double y2 = -(adjHeight / 2) * Math.pow((i + 10) / 100.0, 2);
                        r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                        initAngle = Math.atan2(-y2, x2);
                        float hX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float hY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                        k.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                        double dist = k.distanceToSegment(x, y);
                        if (dist < minDist) minDist = dist;
                    }
                    EditableLine l1 = new EditableLine(null, scaledPoints[3].centerX, scaledPoints[3].centerY, scaledPoints[1].centerX, scaledPoints[1].centerY);
                    l1.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                    double dist = l1.distanceToSegment(x, y);
                    if (dist < minDist) minDist = dist;
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) i * adjWidth / 100;
                        double y1 = (adjHeight / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float tX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float tY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        double x2 = -(float) (i + 10) * adjWidth / 100;
                        double y2 = (adjHeight / 2) * Math.pow((i + 10) / 100.0, 2);
                        r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                        initAngle = Math.atan2(-y2, x2);
                        float hX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float hY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                        k.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                        dist = k.distanceToSegment(x, y);
                        if (dist < minDist) minDist = dist;
                    }
                    // Same 21-vertex outline as distanceTo, built at the scaled size around the
                    // scaled tip.
                    if (paintMode == 1 || paintMode == 3) {
                        PointF[] ds = new PointF[21];
                        for (int i = 0; i <= 100; i += 10) {
                            double x1 = -(float) i * adjWidth / 100;
                            double y1 = -(adjHeight / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float sX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float sY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            ds[i / 10] = new PointF(sX, sY);
                        }
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) (100 - i) * adjWidth / 100;
                            double y1 = (adjHeight / 2) * Math.pow((100 - i) / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float sX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float sY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            ds[i / 10 + 11] = new PointF(sX, sY);
                        }
                        CurvePath cp = new CurvePath(null);
                        boolean isInPolygon = cp.isInsidePolygon(ds, ds.length, new PointF(x, y));
                        if (isInPolygon) minDist = 0;
                    }
                }
            } else if (type == 4) {
                double dist = Math.sqrt(Math.pow(x - scaledPoints[0].centerX, 2) + Math.pow(y - scaledPoints[0].centerY, 2));
                if (paintMode == 1 || paintMode == 3) {
                    // The circle radius is scaled by bounds[5] / strokeWidth: width 40,
                    // strokeWidth 4 and bounds[5] = 2 give a radius of 10.
                    if (dist <= bounds[5] / strokeWidth * width / 2) minDist = 0;
                    else {
                        minDist = dist - bounds[5] / strokeWidth * width / 2;
                        if (paintMode == 3) minDist = Math.max(0, minDist - bounds[5] / 2);
                    }
                } else if (paintMode == 2) {
                    minDist = Math.abs(dist - bounds[5] / strokeWidth * width / 2);
                    minDist = Math.max(0, minDist - bounds[5] / 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minDist;
    }

    // Rebuilds the points around the midpoint between the current base and tip points.
    public void recenter() {
        // For the heads, keeps the axis centre fixed and re-spaces tip and base to match the
        // current width. Example: tip (140, 100), base (100, 100), rotation 0, and width changed
        // to 20 give tip (130, 100) and base (110, 100).
        try {
            int first = 0;
            if (type != 1 && type != 2 && type != 3) first = 1;
            int second = first + 2;
            float midX = (points[first].centerX + points[second].centerX) / 2;
            float midY = (points[first].centerY + points[second].centerY) / 2;
            if (type == 1 || type == 2 || type == 3) {
                points[0].setPosition((float) (width / 2 * Math.cos(rotation)) + midX, midY - (float) (width / 2 * Math.sin(rotation)), 5.0F);
                points[2].setPosition((float) (width / 2 * Math.cos(rotation + Math.PI)) + midX, midY - (float) (width / 2 * Math.sin(rotation + Math.PI)), 5.0F);
                points[1].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation + Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation + Math.PI / 2)), 5.0F);
                points[3].setPosition(points[2].centerX + (float) (height / 2 * Math.cos(rotation - Math.PI / 2)), points[2].centerY - (float) (height / 2 * Math.sin(rotation - Math.PI / 2)), 5.0F);
                points[4].setPosition(points[0].centerX, points[0].centerY, 5.0F);
            } else if (type == 4) {
                for (int i = 1; i <= 4; i++) {
                    double dist;
                    if (i % 2 == 0) dist = height / 2f;
                    else dist = width / 2f;
                    points[i].setPosition(points[0].centerX + (float) (Math.cos(rotation + (i - 1) * Math.PI / 2) * dist), points[0].centerY - (float) (dist * Math.sin(rotation + (i - 1) * Math.PI / 2)), 5.0F);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the handles into the bounds rectangle. Each handle's offset from the top-left of the
     * handles' own box is scaled so that the box width fills the bounds width, then added to
     * bounds[0] and bounds[1] following the sign of each bounds axis. When bounds[4] is 1, the x
     * and y offsets swap and the scale follows the bounds height.
     */
    public void computeScaledPoints() {
        try {
            // The box starts at handle 0 and grows to take in the other handles.
            RectF rBase = new RectF(points[0].centerX, points[0].centerY, points[0].centerX, points[0].centerY);
            for (int i = 1; i < points.length; i++) {
                if (points[i].centerX < rBase.left) rBase.left = points[i].centerX;
                if (points[i].centerX > rBase.right) rBase.right = points[i].centerX;
                if (points[i].centerY < rBase.top) rBase.top = points[i].centerY;
                if (points[i].centerY > rBase.bottom) rBase.bottom = points[i].centerY;
            }
            PointF[] d = new PointF[points.length];
            for (int i = 0; i < points.length; i++) {
                float x = points[i].centerX - rBase.left;
                float y = points[i].centerY - rBase.top;
                d[i] = new PointF(x, y);
            }
            float baseW;
            // After a quarter turn, the width of the handles' box maps onto the bounds height.
            if (bounds[4] == 0) baseW = Math.abs(bounds[2] - bounds[0]);
            else baseW = Math.abs(bounds[3] - bounds[1]);
            // Example: handles 40 wide and bounds 80 wide give s = 2, so an offset of (10, 5)
            // lands at bounds[0] + 20, bounds[1] + 10. One factor serves both axes, so proportions
            // are kept.
            float s = baseW / rBase.width();
            // A reversed axis gives -1 and lays the offsets out leftward or upward from bounds[0]
            // or bounds[1].
            int sx = (int) Math.signum(bounds[2] - bounds[0]);
            int sy = (int) Math.signum(bounds[3] - bounds[1]);
            for (int i = 0; i < d.length; i++) {
                PointF p = d[i];
                // With the rotateBounds example bounds 480, 10, 430, 110 and handles 100 wide, s =
                // 1, and an offset of (20, 5) maps to (480 - 5, 10 + 20) = (475, 30).
                scaledPoints[i] = new ControlPoint(bounds[0] + ((bounds[4] == 0) ? p.x : p.y) * (sx * s), bounds[1] + ((bounds[4] == 0) ? p.y : p.x) * (sy * s), 5.0F, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scaled counterpart of containsPoint: it works on scaledPoints with bounds[5] as the stroke
     * width, and the curved head is regenerated in the mirrored frame as in distanceToScaled.
     */
    public boolean containsScaledPoint(float x, float y) {
        boolean handleFound = false;
        try {
            if (type == 1 || type == 2 || type == 3) {
                int[] leads = new int[]{0, 1, 3};
                for (int i = 0; i < leads.length; i++) {
                    if (scaledPoints[leads[i]].contains(x, y)) {
                        handleFound = true;
                        break;
                    }
                }
                if (type == 1) {
                    EditableLine l1 = new EditableLine(null, scaledPoints[0].centerX, scaledPoints[0].centerY, scaledPoints[1].centerX, scaledPoints[1].centerY);
                    // As in containsPoint, the open head uses the full scaled stroke width
                    // whatever the paintMode.
                    l1.setStyle(strokeColor, bounds[5], 1);
                    boolean found = l1.isNearSegment(x, y);
                    if (!found) {
                        EditableLine l2 = new EditableLine(null, scaledPoints[0].centerX, scaledPoints[0].centerY, scaledPoints[3].centerX, scaledPoints[3].centerY);
                        l2.setStyle(strokeColor, bounds[5], 1);
                        found = l2.isNearSegment(x, y);
                    }
                    // An open head that misses falls through to the final false.
                    if (handleFound || found) return true;
                } else if (type == 2) {
                    for (int i = 0; i < leads.length; i++) {
                        EditableLine l = new EditableLine(null, scaledPoints[leads[i]].centerX, scaledPoints[leads[i]].centerY, scaledPoints[leads[(i + 1) % leads.length]].centerX, scaledPoints[leads[(i + 1) % leads.length]].centerY);
                        l.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                        if (l.isNearSegment(x, y)) {
                            handleFound = true;
                            break;
                        }
                    }
                    PointF[] ds = new PointF[leads.length];
                    for (int i = 0; i < leads.length; i++) {
                        ds[i] = new PointF(scaledPoints[leads[i]].centerX, scaledPoints[leads[i]].centerY);
                    }
                    CurvePath cp = new CurvePath(null);
                    boolean isInPolygon = cp.isInsidePolygon(ds, leads.length, new PointF(x, y));
                    if (paintMode == 1 || paintMode == 3) return handleFound || isInPolygon;
                    else if (paintMode == 2) return handleFound;
                    return false;
                } else {
                    // Sizes are scaled by the same ratio drawScaled uses.
                    float s = bounds[5] / strokeWidth;
                    float adjWidth = s * width;
                    float adjHeight = s * height;
                    int f = (int) Math.signum((bounds[2] - bounds[0]) * (bounds[3] - bounds[1]));
                    float flipF;
                    if (f >= 0) {
                        if (bounds[4] == 1) flipF = -1;
                        else flipF = 1;
                    } else {
                        if (bounds[4] == 0) flipF = -1;
                        else flipF = 1;
                    }
                    double rotationAngle = flipF * rotation;
                    EditableLine l1 = new EditableLine(null, scaledPoints[3].centerX, scaledPoints[3].centerY, scaledPoints[1].centerX, scaledPoints[1].centerY);
                    l1.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                    if (l1.isNearSegment(x, y)) handleFound = true;
                    if (!handleFound) {
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) i * adjWidth / 100;
                            double y1 = -(adjHeight / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float tY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            double x2 = -(float) (i + 10) * adjWidth / 100;
                            double y2 = -(adjHeight / 2) * Math.pow((i + 10) / 100.0, 2);
                            r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                            initAngle = Math.atan2(-y2, x2);
                            float hX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float hY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                            k.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                            if (k.isNearSegment(x, y)) {
                                handleFound = true;
                                break;
                            }
                        }
                    }
                    if (!handleFound) {
                        for (int i = 0; i < 100; i += 10) {
                            double x1 = -(float) i * adjWidth / 100;
                            double y1 = (adjHeight / 2) * Math.pow(i / 100.0, 2);
                            double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                            double initAngle = Math.atan2(-y1, x1);
                            float tX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float tY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            double x2 = -(float) (i + 10) * adjWidth / 100;
                            double y2 = (adjHeight / 2) * Math.pow((i + 10) / 100.0, 2);
                            r = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));
                            initAngle = Math.atan2(-y2, x2);
                            float hX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                            float hY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                            EditableLine k = new EditableLine(null, tX, tY, hX, hY);
                            k.setStyle(strokeColor, (paintMode != 1) ? bounds[5] : 0, 1);
                            if (k.isNearSegment(x, y)) {
                                handleFound = true;
                                break;
                            }
                        }
                    }
                    // Same 21-vertex outline as containsPoint, at the scaled size.
                    PointF[] d = new PointF[21];
                    for (int i = 0; i <= 100; i += 10) {
                        double x1 = -(float) i * adjWidth / 100;
                        double y1 = -(adjHeight / 2) * Math.pow(i / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float sX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float sY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        d[i / 10] = new PointF(sX, sY);
                    }
                    for (int i = 0; i < 100; i += 10) {
                        double x1 = -(float) (100 - i) * adjWidth / 100;
                        double y1 = (adjHeight / 2) * Math.pow((100 - i) / 100.0, 2);
                        double r = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                        double initAngle = Math.atan2(-y1, x1);
                        float sX = scaledPoints[0].centerX + (float) (r * Math.cos(initAngle + rotationAngle));
                        float sY = scaledPoints[0].centerY - (float) (r * Math.sin(initAngle + rotationAngle));
                        d[i / 10 + 11] = new PointF(sX, sY);
                    }
                    CurvePath cp = new CurvePath(null);
                    boolean isInPolygon = cp.isInsidePolygon(d, d.length, new PointF(x, y));
                    if (paintMode == 1 || paintMode == 3) {
                        if (handleFound || isInPolygon) return true;
                    } else if (paintMode == 2) {
                        if (handleFound) return true;
                    }
                    return false;
                }
            } else if (type == 4) {
                double distF = Math.sqrt(Math.pow(x - scaledPoints[0].centerX, 2) + Math.pow(y - scaledPoints[0].centerY, 2));
                float sW = bounds[5] / strokeWidth * width;
                // Same 40-unit band around the scaled rim as containsPoint.
                boolean isNearPerimeter = distF >= sW / 2 - 40.0F && distF <= sW / 2 + 40.0F;
                boolean isInsideBounds = distF <= sW / 2;
                if (paintMode == 1 || paintMode == 3) return isNearPerimeter || isInsideBounds;
                else if (paintMode == 2) return isNearPerimeter;
                else return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes a copy of bounds as the snapshot for scaleBounds and moveBounds, so later edits to
     * bounds leave the snapshot unchanged.
     */
    public void backupBounds() {
        try {
            savedBounds = new float[]{bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags points more than 40 units outside the bounds box, using min and max so that reversed
     * bounds work too. Example with left 100 and right 200: x = 60 is still inside, and x = 59 is
     * outside.
     */
    public boolean isOutsideBounds(float x, float y) {
        boolean isOutside = false;
        try {
            if (x < Math.min(bounds[0], bounds[2]) - 40.0F || x > Math.max(bounds[0], bounds[2]) + 40.0F ||
                    y < Math.min(bounds[1], bounds[3]) - 40.0F || y > Math.max(bounds[1], bounds[3]) + 40.0F)
                isOutside = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOutside;
    }

    /**
     * Without a snapshot, scaleBounds and moveBounds mode 1 throw, with the exception printed,
     * until backupBounds runs again.
     */
    public void clearBackup() {
        savedBounds = null;
    }
}
