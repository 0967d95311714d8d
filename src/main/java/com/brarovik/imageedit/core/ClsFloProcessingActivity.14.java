package com.brarovik.imageedit.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudBump;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;
import com.brarovik.flo.imageviewer.ImagePanel;
import java.util.ArrayList;

/**
 * Editing screen that turns a stored layer back into a live shape on the overlay. Each case in
 * rebuildSelectedShape stores its copy into one overlay field.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, ToolListenerHost.ToolListener, ImagePanel.OnItemSelectedListener {
    Bitmap originalBitmap;
    Bitmap currentBitmap;
    ArrayList<ActionRecord> items;
    /**
     * -1 means no layer is selected, and rebuildSelectedShape then does nothing.
     */
    int selectedIndex =-1;
    boolean dirty;
    DisplayMetrics displayMetrics;
    OverlayView overlayView;
    View headerView;

    View bottomPanel;
    View sidePanel;

    // Rebuilds an editable copy of the selected layer's shape and hands it to the overlay.
    public void rebuildSelectedShape()
    {
        // Any failure inside a case is printed and swallowed, such as a cast that does not match
        // layerName or an index past the end of a point list. Each case stores its new shape into
        // the overlay last, so a throw part-way leaves that overlay field as it was.
        try {
            if(selectedIndex !=-1) {
                // layerName picks both the cast of content and the overlay field that receives the
                // copy. A name with no case is ignored.
                switch (items.get(selectedIndex).layerName) {

                    case "drawbox": {
                        float signum = 1;
                        RotatableShape shape, ob = (RotatableShape) items.get(selectedIndex).content;
                        // Mirroring depends on two things: the sign of the bounds' width times
                        // height, and the flag in bounds[4]. With a non-negative product, flag 1
                        // means mirrored; with a negative product, flag 0 does. Example: bounds
                        // 10,10 to 0,30 give -10 × 20 = -200, so flag 0 yields signum -1. A
                        // zero-area box counts as non-negative.
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        // The centre is the bounds midpoint. Width and height are rescaled by
                        // bounds[5] / strokeWidth, so width 100 with bounds[5] 4 and strokeWidth 2
                        // gives 200.
                        shape = new RotatableShape((ob.bounds[0] + ob.bounds[2]) / 2, (ob.bounds[1] + ob.bounds[3]) / 2, ((ob.width * ob.bounds[5]) / ob.strokeWidth), ((ob.height * ob.bounds[5]) / ob.strokeWidth), ob.hasLabel);
                        // Colours come from the overlay's current settings. Stroke, dash and fill
                        // mode come from the stored shape.
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.hasLabel == 1) {

                            if (ob.label != null) {

                                // Text size is rescaled by the same bounds[5] / strokeWidth ratio
                                // as the box dimensions.
                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                // After the label is copied, the stored label gets its saved
                                // colour back.
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }

                        double angle;
                        // The heading runs from the midpoint of corners 0 and 3 to the midpoint of
                        // corners 1 and 2. y is negated because screen y grows downward, so the
                        // angle is counter-clockwise. A mirrored box measures it the other way,
                        // which adds π.
                        float AA1 = (ob.corners[0].x + ob.corners[3].x) / 2;
                        float BB1 = (ob.corners[0].y + ob.corners[3].y) / 2;
                        float AA2 = (ob.corners[1].x + ob.corners[2].x) / 2;
                        float BB2 = (ob.corners[1].y + ob.corners[2].y) / 2;
                        if (signum >= 0) angle = Math.atan2(-(BB2 - BB1), (AA2 - AA1));
                        else
                            angle = Math.atan2(-(BB1 - BB2), (AA1 - AA2));
                        shape.setRotation(angle);
                        // a mirrored box swaps the corners of each pair
                        for (int q = 0; q < 4; q++) {
                            if (signum >= 0)
                                shape.handles[q].setPosition(ob.corners[q].x, ob.corners[q].y, 5f);
                            else {
                                // Corner pairs swap 0↔1 and 2↔3.
                                int dd = (q % 2 == 0) ? q + 1 : q - 1;
                                shape.handles[q].setPosition(ob.corners[dd].x, ob.corners[dd].y, 5f);
                            }
                        }

                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.boxShape=shape;

                    }
                    break;

                    case "drawcircle": {
                        EllipseShape shape, ob = (EllipseShape) items.get(selectedIndex).content;
                        float cx = (ob.points[0] + ob.points[2]) / 2, cy = (ob.points[1] + ob.points[3]) / 2, gx, gy;
                        // When points[4] is 0, the x half-extent becomes radX. Any other value
                        // swaps the two radii.
                        boolean longmode = (ob.points[4] == 0) ? true : false;
                        float radX, radY;
                        int sig;
                        if (longmode) radX = Math.abs(cx - ob.points[0]);
                        else radX = Math.abs(cy - ob.points[1]);

                        if (longmode) radY = Math.abs(cy - ob.points[1]);
                        else radY = Math.abs(cx - ob.points[0]);

                        // sig is the sign of the stored width times height, and signX the sign of
                        // the width alone. Both are 0 for a flat ellipse, and 0 is treated like a
                        // positive value below.
                        sig = (int) Math.signum((float) (ob.points[2] - ob.points[0]) * (ob.points[3] - ob.points[1]));
                        int signX = (int) Math.signum((float) (ob.points[2] - ob.points[0]));
                        double d1;
                        double Q1 = 0;
                        if (longmode) {
                            // The base angle is 0 or π in long mode, depending on whether the
                            // signs agree, and π/2 otherwise.
                            if (sig * signX >= 0) Q1 = 0;
                            else Q1 = Math.PI;
                        } else Q1 = Math.PI / 2;
                        // The stored rotation is negated when exactly one of "negative area" and
                        // "not long mode" holds. Example: sig 1, long mode, signX 1 and rotation
                        // 0.3 give RQ 0.3, Q1 0 and QQ1 0.3.
                        double RQ = (float) ((sig >= 0) ? ((longmode) ? 1 : -1) : ((longmode) ? -1 : 1)) * ob.rotation;
                        // Q1 is added or subtracted according to signX, so π/2 with signX -1
                        // becomes -π/2.
                        double QQ1 = RQ + Q1 * ((signX >= 0) ? 1 : -1);

                        shape = new EllipseShape(cx, cy, radX, radY, null, ob.labelMode);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.points[5], ob.dashStyle, ob.paintMode);
                        if (shape.labelMode == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.points[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }

                        shape.setRotation(QQ1);
                        // handles sit on the ellipse axes, a quarter turn apart
                        for (int h = 0; h < 4; h++) {
                            // Even handles lie on the radX axis, odd handles on the radY axis.
                            d1 = (h % 2 == 0) ? radX : radY;
                            gx = (float) ((float) (d1 * 1d * Math.cos((h * Math.PI / 2) + QQ1))) + cx;
                            // y is subtracted because screen y points down. Example: centre
                            // 100,100, radX 50, radY 30 and QQ1 0 put handle 0 at 150,100 and
                            // handle 1 at 100,70.
                            gy = cy - (float) (1d * d1 * Math.sin((h * Math.PI / 2) + QQ1));
                            shape.handles[h].setPosition(gx, gy, 5f);

                        }
                        // The anchor is set to handle 0 before updateGeometry runs on the new
                        // handles.
                        shape.anchor.set(shape.handles[0].x, shape.handles[0].y);
                        shape.updateGeometry();
                        for(int s=0;s<ob.selectionIndices.size();s++)
                            shape.selectionIndices.add(ob.selectionIndices.get(s));

                        shape.flags=ob.flags;

                        overlayView.circleShape=shape;

                    }
                    break;
                    case "triangle": {
                        float signum = 1;

                        double angle;
                        float sid1, sid2;
                        TriangleShape shape, ob = (TriangleShape) items.get(selectedIndex).content;

                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        ControlPoint p0 = ob.vertices[0], p1 = ob.vertices[1], p2 = ob.vertices[2];
                        // A mirrored triangle swaps its first two vertices when shapeType is 3,
                        // and its last two otherwise.
                        if (signum < 0) {
                            if (ob.shapeType == 3) {
                                p0 = ob.vertices[1];
                                p1 = ob.vertices[0];
                            } else {
                                p1 = ob.vertices[2];
                                p2 = ob.vertices[1];

                            }
                        }
                        // The heading runs from p0 to p1, with y negated for screen coordinates.
                        // sid1 and sid2 are the lengths of the two sides leaving p0.
                        angle = Math.atan2(-(p1.y - p0.y), (p1.x - p0.x));

                        sid1 = (float) Math.sqrt(Math.pow(p1.x - p0.x, 2) + Math.pow(p1.y - p0.y, 2));
                        sid2 = (float) Math.sqrt(Math.pow(p2.x - p0.x, 2) + Math.pow(p2.y - p0.y, 2));

                        shape = new TriangleShape(p0.x, p0.y, sid1, sid2, ob.angle, ob.textMode);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.paintStyle, ob.shapeType);
                        // The handles take the vertices after any swap above.
                        shape.handles[0].setPosition(p0.x, p0.y, 5f);
                        shape.handles[1].setPosition(p1.x, p1.y, 5f);
                        shape.handles[2].setPosition(p2.x, p2.y, 5f);
                        shape.updateGeometry();
                        shape.setAxisAligned(false);
                        if (shape.textMode == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }

                        shape.setRotation(angle);
                        for(int s=0;s<ob.indices.size();s++)
                            shape.indices.add(ob.indices.get(s));

                        shape.flags=ob.flags;
                        overlayView.triangleShape=shape;

                    }
                    break;
                    case "rhombus": {
                        float signum = 1;

                        QuadShape shape, ob = (QuadShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // The heading runs from corner 2 to corner 0, and is reversed for a
                        // mirrored shape.
                        ControlPoint p0 = ob.corners[0], p1 = ob.corners[2];
                        if (signum >= 0) angle = Math.atan2(-(p0.y - p1.y), (p0.x - p1.x));
                        else angle = Math.atan2(-(p1.y - p0.y), (p1.x - p0.x));
                        float cx = (ob.bounds[0] + ob.bounds[2]) / 2,
                                cy = (ob.bounds[1] + ob.bounds[3]) / 2,
                                w = ob.width * ob.bounds[5] / ob.strokeWidth,
                                h = ob.height * ob.bounds[5] / ob.strokeWidth;
                        shape = new QuadShape(cx, cy, w, h, ob.labelEnabled);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateGeometry();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.rhombusShape=shape;

                    }
                    break;

                    case "capsule": {
                        float signum = 1;

                        CapsuleShape shape, ob = (CapsuleShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // Handles 4 and 5 give the heading. Handles 0 to 3 are averaged for the
                        // centre.
                        ControlPoint p1 = ob.handles[4], p2 = ob.handles[5];
                        if (signum >= 0) angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));
                        else angle = Math.atan2(-(p2.y - p1.y), (p2.x - p1.x));
                        float cx, cy, t1 = ob.handles[0].x, t2 = ob.handles[0].y, sid1;

                        for (int j = 1; j < 4; j++) {
                            t1 += ob.handles[j].x;
                            t2 += ob.handles[j].y;

                        }
                        cx = t1 / 4;
                        cy = t2 / 4;
                        // sid1 is the 0–1 side and sid2 the 1–2 side.
                        sid1 = (float) Math.sqrt(Math.pow(ob.handles[1].x - ob.handles[0].x, 2) + Math.pow(ob.handles[1].y - ob.handles[0].y, 2));
                        float sid2 = (float) Math.sqrt(Math.pow(ob.handles[2].x - ob.handles[1].x, 2) + Math.pow(ob.handles[2].y - ob.handles[1].y, 2));
                        // rad is the distance from the centre to handle 4, less half of sid1. A
                        // distance of 40 with sid1 20 gives 30.
                        float rad = (float) Math.sqrt(Math.pow(ob.handles[4].x - cx, 2) + Math.pow(ob.handles[4].y - cy, 2)) - (sid1 / 2);

                        shape = new CapsuleShape(cx, cy, sid1, rad, sid2, ob.labelEnabled);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateGeometry();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.capsuleShape=shape;

                    }
                    break;
                    case "regularpolygon": {
                        float signum = 1;

                        RegularPolygonShape shape, ob = (RegularPolygonShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // An empty vertex list throws here and is caught below. At least two
                        // vertices are needed for the heading and the side length.
                        ControlPoint p1 = ob.vertices.get(0), p2 = ob.vertices.get(1);
                        if (signum >= 0) angle = Math.atan2(-(p2.y - p1.y), (p2.x - p1.x));
                        else angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));
                        float cx, cy, t1 = ob.vertices.get(0).x, t2 = ob.vertices.get(0).y, sid1;

                        for (int j = 1; j < ob.vertices.size(); j++) {
                            t1 += ob.vertices.get(j).x;
                            t2 += ob.vertices.get(j).y;

                        }
                        cx = t1 / ob.vertices.size();
                        cy = t2 / ob.vertices.size();

                        // sid1 is the length of the first edge. The centre is the mean of all
                        // vertices.
                        sid1 = (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));

                        shape = new RegularPolygonShape(cx, cy, sid1, ob.sideCount, ob.labelEnabled);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode, ob.sideCount);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateGeometry();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.polygonTool=shape;

                    }
                    break;

                    case "star": {
                        StarShape shape, ob = (StarShape) items.get(selectedIndex).content;


                        // The centre is the mean of all marks. Mark 0 sets one radius and the
                        // heading, and mark 1 sets the other radius.
                        float cx, cy, t1 = ob.marks.get(0).x, t2 = ob.marks.get(0).y;
                        double substance;

                        for (int j = 1; j < ob.marks.size(); j++) {
                            t1 += ob.marks.get(j).x;
                            t2 += ob.marks.get(j).y;

                        }
                        cx = t1 / ob.marks.size();
                        cy = t2 / ob.marks.size();
                        // Subtracting π/2 makes a first mark straight above the centre give
                        // rotation 0, since atan2(r, 0) is π/2.
                        substance = Math.atan2(-(ob.marks.get(0).y - cy), (ob.marks.get(0).x - cx)) - Math.PI / 2;
                        double rad1 = (float) Math.sqrt(Math.pow(ob.marks.get(0).x - cx, 2) + Math.pow(ob.marks.get(0).y - cy, 2));
                        double rad2 = (float) Math.sqrt(Math.pow(ob.marks.get(1).x - cx, 2) + Math.pow(ob.marks.get(1).y - cy, 2));
                        shape = new StarShape(cx, cy, (float) rad1, (float) rad2, ob.pointCount, ob.labelEnabled);
                        // The star reads its stroke from points[5], not bounds[5].
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.points[5], ob.dashStyle, ob.fillMode, ob.pointCount);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.points[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }
                        shape.setRotation(substance);
                        shape.updateGeometry();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.starShape=shape;

                    }
                    break;
                    case "cloud": {
                        float signum = 1;
                        CloudShape shape, ob = (CloudShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;
                        // The heading runs from corner 0 to corner 1, and is reversed when
                        // mirrored.
                        ControlPoint[] pp1 = ob.getCorners();
                        ControlPoint p1 = pp1[0], p2 = pp1[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.y - p1.y), (p2.x - p1.x));
                        else angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));
                        float cx = (ob.bounds[0] + ob.bounds[2]) / 2,
                                cy = (ob.bounds[1] + ob.bounds[3]) / 2,
                                w = ob.width * ob.bounds[5] / ob.strokeWidth,
                                h = ob.height * ob.bounds[5] / ob.strokeWidth;


                        shape = new CloudShape(cx, cy, w, h, ob.variant, ob.labelEnabled);
                        // The list is cleared so it holds only the bumps copied from the stored
                        // cloud.
                        shape.bumps.clear();
                        for (int h2 = 0; h2 < ob.bumps.size(); h2++) {
                            if (signum >= 0) {


                                shape.bumps.add(new CloudBump(ob.bumps.get(h2).left, ob.bumps.get(h2).top, ob.bumps.get(h2).right, ob.bumps.get(h2).bottom, ob.bumps.get(h2).startAngle, ob.bumps.get(h2).sweepAngle));
                            } else {
                                // mirror the bump horizontally
                                float rX, rY, rW, rH;
                                double r3, r4;
                                // Mirroring about x = 0.5 swaps the edges, so a bump from 0.1 to
                                // 0.3 becomes 0.7 to 0.9.
                                rX = 1 - ob.bumps.get(h2).right;
                                rY = ob.bumps.get(h2).top;
                                rW = 1 - ob.bumps.get(h2).left;
                                rH = ob.bumps.get(h2).bottom;
                                // The start angle is reflected to π minus itself and kept below π,
                                // so start 0 becomes π and wraps to -π. The sweep is negated so
                                // the arc runs the other way.
                                r3 = Math.PI - ob.bumps.get(h2).startAngle;
                                if (r3 >= Math.PI) r3 -= Math.PI * 2;
                                r4 = -ob.bumps.get(h2).sweepAngle;
                                shape.bumps.add(new CloudBump(rX, rY, rW, rH, r3, r4));
                            }
                        }
                        shape.setAxisAligned(false);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode, ob.variant);

                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateGeometry();

                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.cloudShape=shape;

                    }
                    break;
                    case "flowarrow": {
                        FlowArrowShape shape, ob = (FlowArrowShape) items.get(selectedIndex).content;
                        // p2 is the midpoint of outline points 2 and 5, and the heading runs from
                        // p2 to p1.
                        ControlPoint p1 = ob.outline[0],
                                p2 = new ControlPoint((ob.outline[2].x + ob.outline[5].x) / 2, (ob.outline[2].y + ob.outline[5].y) / 2, 5f, null),
                                p3 = ob.outline[2];
                        double angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));
                        // vertical is outline 2 to 3, pointWidth is 3 to 4, horizontal is p1 to
                        // p2, and length is 1 to 6.
                        float vertical = (float) Math.sqrt(Math.pow(p3.x - ob.outline[3].x, 2) + Math.pow(p3.y - ob.outline[3].y, 2));
                        float pointWidth = (float) Math.sqrt(Math.pow(ob.outline[4].x - ob.outline[3].x, 2) + Math.pow(ob.outline[4].y - ob.outline[3].y, 2));
                        float horizontal = (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                        float length = (float) Math.sqrt(Math.pow(ob.outline[1].x - ob.outline[6].x, 2) + Math.pow(ob.outline[1].y - ob.outline[6].y, 2));

                        // p lies halfway between p1 and the midpoint of outline points 3 and 4.
                        ControlPoint p = new ControlPoint(
                                (p1.x + ((ob.outline[3].x + ob.outline[4].x) / 2)) / 2,
                                (p1.y + ((ob.outline[3].y + ob.outline[4].y) / 2)) / 2,
                                5f, null);
                        // The x centre is moved by half of horizontal plus vertical before the
                        // rotation is applied, so the shift is along x whatever the heading.
                        // Example: p.x 100, horizontal 60 and vertical 20 give 140.
                        shape = new FlowArrowShape(p.x + (horizontal + vertical) / 2,
                                p.y,
                                vertical, pointWidth,
                                horizontal, length, ob.labelEnabled);
                        // Unlike the other shapes, no dash style is passed here.
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.typeface, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.textStyle);
                                ob.label.setColor(ob.label.savedColor);
                            }
                        }

                        shape.setRotation(angle);
                        shape.updateGeometry();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.flowArrowShape=shape;

                    }
                    break;

                    case "drawline": {

                        EditableLine line, ob = (EditableLine) items.get(selectedIndex).content;
                        line = new EditableLine(this, ob.coords[0], ob.coords[1], ob.coords[2], ob.coords[3]);
                        // The line keeps its own stroke width rather than a bounds-based one.
                        line.setStyle(overlayView.color, ob.coords[4], ob.strokeWidth);
                        ArrowShape shape, ob1;
                        if (ob.segments != null) {
                            for (int d = 0; d < ob.segments.size(); d++) {

                                ob1 = ob.segments.get(d);
                                // Arrow types 1 and 4 anchor at point 0, and other types at point
                                // 2. Type 4 heads from point 0 toward point 1, and other types
                                // from point 2 toward point 0, with y negated for the screen. The
                                // lengths are rescaled by bounds[5] / strokeWidth.
                                shape = new ArrowShape(ob1.points[(ob1.arrowType == 1 || ob1.arrowType == 4) ? 0 : 2].x,
                                        ob1.points[(ob1.arrowType == 1 || ob1.arrowType == 4) ? 0 : 2].y, (ob1.length * ob1.bounds[5]) / ob1.strokeWidth, (ob1.headLength * ob1.bounds[5]) / ob1.strokeWidth,

                                        ob1.arrowType, (ob1.arrowType != 4) ? Math.atan2(-(ob1.points[0].y - ob1.points[2].y), (ob1.points[0].x - ob1.points[2].x)) :
                                        Math.atan2(-(ob1.points[1].y - ob1.points[0].y), (ob1.points[1].x - ob1.points[0].x)));

                                // Segment arrows keep their own colours, not the overlay's.
                                shape.setStyle(ob1.color, ob1.fillColor, ob1.bounds[5], ob1.dashStyle, ob1.arrowType);
                                shape.setHeadStyle(ob1.headStyle);
                                shape.setMode(0);

                                line.segments.add(shape);
                            }


                            // This is called once, after all segments are in the list.
                            line.attachArrows();
                        }

                        line.startLink[0] = ob.startLink[0];
                        line.startLink[1] = ob.startLink[1];
                        line.endLink[0] = ob.endLink[0];
                        line.endLink[1] = ob.endLink[1];
                        // The loop runs over the stored array's length, so the new line's
                        // linkFlags must be at least as long.
                        for (int d = 0; d < ob.linkFlags.length; d++)
                            line.linkFlags[d] = ob.linkFlags[d];

                        overlayView.lineShape = line;
                    }
                    break;

                    case "arrow": {

                        ArrowShape shape, ob = (ArrowShape) items.get(selectedIndex).content;
                        // Types 1, 2 and 3 use points 0 and 2 as the shaft ends, and other types
                        // use points 1 and 3. Points d+1 and k+1 give the head length.
                        int d = 1;
                        if (ob.arrowType == 1 || ob.arrowType == 2 || ob.arrowType == 3) d = 0;
                        int k = d + 2;

                        ControlPoint p1 = ob.points[d], p2 = ob.points[k];
                        double angle = Math.atan2(-(p1.y - p2.y), p1.x - p2.x);
                        float medx = (p1.x + p2.x) / 2,
                                medy = (p1.y + p2.y) / 2,
                                totalLen = (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)),
                                headLength = (float) Math.sqrt(Math.pow(ob.points[d + 1].x - ob.points[k + 1].x, 2) + Math.pow(ob.points[d + 1].y - ob.points[k + 1].y, 2));

                        // The shape is built at angle 0 and rotated afterwards, so the centre
                        // shift is along x. Types 2 and 3 move left by half the length, and type 1
                        // moves right. Example: medx 200, length 80 and type 2 give 160.
                        if (ob.arrowType == 2 || ob.arrowType == 3) medx -= totalLen / 2;
                        else if (ob.arrowType == 1) medx += totalLen / 2;

                        shape = new ArrowShape(medx, medy, totalLen, headLength, ob.arrowType, 0d);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.arrowType);
                        shape.setRotation(angle);
                        shape.updateGeometry();

                        overlayView.arrowShape = shape;
                    }
                    break;

                    case "drawpolygon": {
                        ArrowShape mm, bb;
                        CurvePath shape, ob = (CurvePath) items.get(selectedIndex).content;

                        shape = new CurvePath(this);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.paintMode);
                        for (int j = 0; j < ob.renderedPoints.size(); j++) {
                            // Vertices are new ControlPoint objects built from the rendered
                            // points. The four attachment lists are read at the same index, so
                            // each must hold at least as many entries as renderedPoints.
                            ControlPoint mp = new ControlPoint(ob.renderedPoints.get(j).x, ob.renderedPoints.get(j).y, 5f, null);
                            shape.vertices.add(mp);


                            shape.attachA.add(ob.attachA.get(j));
                            shape.attachB.add(ob.attachB.get(j));
                            shape.savedAttachA.add(ob.savedAttachA.get(j));
                            shape.savedAttachB.add(ob.savedAttachB.get(j));
                        }
                        shape.setClosed(ob.closed);
                        if (ob.segments != null) {

                            for (int j = 0; j < ob.segments.size(); j++) {
                                bb = ob.segments.get(j);
                                int k = (bb.arrowType == 1 || bb.arrowType == 4) ? 0 : 2;
                                mm = new ArrowShape(bb.points[k].x, bb.points[k].y,
                                        (bb.length * bb.bounds[5]) / bb.strokeWidth, (bb.headLength * bb.bounds[5]) / bb.strokeWidth,
                                        bb.arrowType, (bb.arrowType != 4) ?
                                        Math.atan2(-(bb.points[0].y - bb.points[2].y), (bb.points[0].x - bb.points[2].x)) :
                                        Math.atan2(-(bb.points[1].y - bb.points[0].y), (bb.points[1].x - bb.points[0].x)));
                                mm.setStyle(bb.color, bb.fillColor, bb.bounds[5], bb.dashStyle, bb.arrowType);
                                mm.setHeadStyle(bb.headStyle);
                                mm.setMode(0);
                                shape.segments.add(mm);
                                // segmentAnchors is read in step with segments, so it needs an
                                // entry for every segment.
                                shape.segmentAnchors.add(ob.segmentAnchors.get(j));
                            }
                            shape.attachArrows();
                        }


                        shape.flags = ob.flags;


                        overlayView.polygonShape = shape;


                    }
                    break;

                    case "text": {
                        // The overlay's current text is committed before textTool is replaced at
                        // the end of this case.
                        commitText(overlayView.textTool);
                        Annotation ann, ob = (Annotation) items.get(selectedIndex).content;
                        float signum, sid1, sid2, cx, cy, t1, t2;
                        double angle;
                        // Text keeps its bounds in params, with the mirror flag in params[5]
                        // rather than [4].
                        if ((int) Math.signum((float) (ob.params[2] - ob.params[0]) * (ob.params[3] - ob.params[1])) >= 0)
                            signum = (ob.params[5] == 1) ? -1 : 1;
                        else
                            signum = (ob.params[5] == 0) ? -1 : 1;

                        ControlPoint[] ff = ob.getCorners();
                        ControlPoint p1 = ff[0], p2 = ff[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.y - p1.y), (p2.x - p1.x));
                        else angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));

                        // sid1 is the corner 0–1 edge and sid2 the 0–3 edge. The centre is the
                        // mean of the four corners.
                        sid1 = (float) Math.sqrt(Math.pow(ff[0].x - ff[1].x, 2) + Math.pow(ff[0].y - ff[1].y, 2));
                        sid2 = (float) Math.sqrt(Math.pow(ff[0].x - ff[3].x, 2) + Math.pow(ff[0].y - ff[3].y, 2));

                        t1 = ff[0].x;
                        t2 = ff[0].y;
                        for (int j = 1; j < 4; j++) {
                            t1 += ff[j].x;
                            t2 += ff[j].y;

                        }
                        cx = t1 / 4;
                        cy = t2 / 4;

                        ann = new Annotation(ob.text, ob.typeface, ob.params[4], overlayView.color, ob.textStyle);
                        ann.setCenter(cx, cy);
                        // The unrotated box is centred on cx, cy, and the rotation is applied
                        // after.
                        ann.bounds = new RectF(cx - sid1 / 2, cy - sid2 / 2, sid1 / 2 + cx, sid2 / 2 + cy);
                        ann.setRotation(angle);
                        // Corners are replaced with a new four-slot array before updateGeometry.
                        ann.corners = new ControlPoint[4];
                        ann.updateGeometry();

                        // The stored annotation gets its saved colour back.
                        ob.setColor(ob.savedColor);


                        overlayView.textTool = ann;

                    }
                    break;

                    case "insertimage": {
                        TransformShape shape, ob = (TransformShape) items.get(selectedIndex).content;
                        float signum, sid1, sid2, cx, cy;
                        double angle;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        ControlPoint[] ff = ob.getCorners();
                        ControlPoint p1 = ff[0], p2 = ff[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.y - p1.y), (p2.x - p1.x));
                        else angle = Math.atan2(-(p1.y - p2.y), (p1.x - p2.x));

                        sid1 = (float) Math.sqrt(Math.pow(ff[0].x - ff[1].x, 2) + Math.pow(ff[0].y - ff[1].y, 2));
                        sid2 = (float) Math.sqrt(Math.pow(ff[0].x - ff[3].x, 2) + Math.pow(ff[0].y - ff[3].y, 2));

                        // The centre here is the bounds midpoint, not the mean of the corners.
                        cx = (ob.bounds[0] + ob.bounds[2]) / 2;
                        cy = (ob.bounds[1] + ob.bounds[3]) / 2;
                        // Each size limit is the larger of the original bitmap and the screen. The
                        // current bitmap's size is passed separately.
                        shape = new TransformShape(ClsFloProcessingActivity.this, ob.source, 0.5f, new int[]{currentBitmap.getWidth(), currentBitmap.getHeight()},
                                Math.max(originalBitmap.getWidth(), displayMetrics.widthPixels),
                                Math.max(originalBitmap.getHeight(), displayMetrics.heightPixels)
                        );
                        shape.setCenter(cx, cy);
                        // The rect is set unrotated around the centre, and then rotated.
                        shape.rect.set(cx - sid1 / 2, cy - sid2 / 2, cx + sid1 / 2, cy + sid2 / 2);
                        shape.setRotation(angle);

                        shape.updateGeometry();
                        shape.updateBounds();

                        overlayView.imageShape = shape;

                    }
                    break;


                }
            }
        }catch(Exception wr)
        {wr.printStackTrace();}

    }
}
