/*
 * Keeps a straight line between two endpoints, with arrow-style segments attached along it, and
 * lets the line be moved, rotated, stretched, reshaped, hit-tested and drawn. Endpoints and
 * segments live in one coordinate space. coords holds x1, y1, x2, y2 and a width in a second
 * space: updateCoords copies the endpoints into it, scale, transformCoords, mirrorCoords and
 * rotateCoords change it, and drawCoords, distanceToCoords, isNearLine and isOutsideBounds read
 * it. The two handles mark the line's outer extent, either an endpoint or the farthest segment
 * point past it on the line's extension; methods that move segments finish with updateHandles,
 * while translate shifts the handles itself. Because endpoints and context are transient,
 * saveEndpoints must copy the endpoints into savedCoords before serialization, and
 * restoreEndpoints must rebuild them afterwards. Nearly every method catches Exception, prints it
 * and keeps whatever state it had reached.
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

import com.brarovik.flo.errorlog.CrashReporter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Angles throughout are computed as atan2(-dy, dx), so they grow counterclockwise on a screen
 * whose y axis points down, and points are placed at x + r·cos and y − r·sin to match.
 */
public class EditableLine implements Serializable{
    public int strokeColor;
    /**
     * Starts at -1; within this class only setState changes it.
     */
    public int state;
    /**
     * 2 draws dashes of 20 on and 20 off, 3 draws dots sized by the stroke width, and any other
     * value draws a solid line.
     */
    public int lineStyle;
    /**
     * Stays 0 until setStyle; stretchBetween multiplies it by its scale, and updateCoords copies
     * it into coords[4].
     */
    public float strokeWidth;
    /**
     * Transient, so it is null after deserialization until restoreEndpoints rebuilds it from
     * savedCoords.
     */
    public transient PointF[] endpoints;
    /**
     * handles[0] and handles[1] mark the outer ends of the line as a whole: each sits on its
     * endpoint, or on the farthest segment point lying past that endpoint on the line's extension.
     */
    public ControlPoint[] handles;
    /**
     * Segments attached along the line; their positions decide the handles, and translate, rotate,
     * stretchBetween and adjustSegments move them with the line.
     */
    public ArrayList<ArrowShape> segments;
    /**
     * Holds x1, y1, x2, y2 and a width in the second coordinate space; updateCoords fills it from
     * endpoints and strokeWidth.
     */
    public float[] coords;
    /**
     * Snapshot of coords taken by saveOriginal; scale and transformCoords with save 1 compute from
     * it and fall into their catch while it is null.
     */
    public float[] originalCoords;
    /**
     * Endpoint copy that survives serialization, written by saveEndpoints and read by
     * restoreEndpoints.
     */
    public float[] savedCoords;
    /**
     * Two pairs of segment id and point index, start end first, then the other end, holding a
     * two-ended attachment; all four are -1 when none is kept.
     */
    public int[] handleLinks;
    /**
     * Transient; restoreEndpoints sets it again, and the crash reports use it.
     */
    public transient Context context;
    /**
     * A -1 in handleIds or handleIndexes for an end means that end is not attached.
     */
    public Integer[] handleIds;//stores id of segment linked
    public Integer[] handleIndexes;//Stores index of 1 of 4 points in segment

    //Errors
    private final String tag = "imageeditline";
    /**
     * Receives the exceptions from setEndpoints and from the distance and hit tests, along with
     * context and tag.
     */
    CrashReporter error = new CrashReporter();


    /**
     * Both handles start on their endpoints and both ends start unattached. coords begins with the
     * given endpoints and a width of 3, while strokeWidth stays 0 until setStyle.
     */
    public EditableLine(Context c, float startX, float startY, float endX, float endY){
        try{
            endpoints = new PointF[2];
            endpoints[0] = new PointF(startX,startY);
            endpoints[1] = new PointF(endX,endY);
            segments = new ArrayList<>();
            handles = new ControlPoint[2];
            handles[0] = new ControlPoint(endpoints[0].x, endpoints[0].y, 5, null);
            handles[1] = new ControlPoint(endpoints[1].x, endpoints[1].y, 5, null);
            handleIds = new Integer[]{-1, -1};
            handleIndexes = new Integer[]{-1,-1};
            handleLinks = new int[]{-1, -1, -1, -1};
            context = c;
            coords = new float[]{startX, startY, endX, endY, 3f};
            state = -1;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the point in c closest to (x, y), or -1 when c is empty. On equal
     * distances the earlier index wins, because only a strictly smaller distance replaces the
     * current best.
     */
    public int nearestHandleIndex(ArrayList<ControlPoint> c, float x, float y){
        int nearestIndex = -1;
        try{
            if(c.size() > 0){
                nearestIndex = 0;
                // The first point seeds the minimum, so the loop starts at index 1.
                double minDistance = c.get(nearestIndex).distanceTo(x,y);
                double distance;
                for(int i=1; i<c.size(); i++){
                    distance = c.get(i).distanceTo(x,y);
                    if(distance < minDistance){
                        nearestIndex = i;
                        minDistance = distance;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return nearestIndex;
    }

    /**
     * Places a point distance away from c in the axis direction nearest to angle. The four ranges
     * cover every angle from -π to π: 0.5 rad is under π/4 and snaps to 0, giving (c.x + distance,
     * c.y), while 2.0 rad snaps to π/2, giving (c.x, c.y − distance).
     */
    public ControlPoint projectHandle(ControlPoint c, double distance, double angle){
        ControlPoint projectedPoint = new ControlPoint(c.centerX, c.centerY, 5, null);
        double fixedAngle = 0;
        try{
            if(angle >= -Math.PI/4 && angle < Math.PI/4) fixedAngle = 0;
            else if(angle >= Math.PI/4 && angle < 3*Math.PI/4) fixedAngle = Math.PI/2;
            else if(angle >= -3*Math.PI/4 && angle < -Math.PI/4) fixedAngle = -Math.PI/2;
            else if((angle >= 3*Math.PI/4 || angle < -3*Math.PI/4)) fixedAngle = Math.PI;
            projectedPoint.setPosition(c.centerX+(float)(distance*Math.cos(fixedAngle)),
                    c.centerY-(float)(distance*Math.sin(fixedAngle)),5);
        }catch(Exception e){
            e.printStackTrace();
        }
        return projectedPoint;
    }

    /**
     * Tests two opposite points of each segment, 0 and 2, or 1 and 3 for type 4. A point lies on
     * the line's extension outside the endpoints when its distances to the two endpoints differ by
     * the line length, within 0.1. With endpoints (0,0) and (100,0), a point at (-20,0) has
     * distances 20 and 120, a difference of 100. Points closer to the start compete for handle 0,
     * the rest for handle 1, and the farthest one wins.
     */
    public void updateHandles(){
        try{
            double lineLength = Math.sqrt(Math.pow(
                    endpoints[0].x-endpoints[1].x,2)+Math.pow(endpoints[0].y-endpoints[1].y,2));
            double lastDistanceA = 0;
            double lastDistanceB = 0;
            // indexA and indexB hold the winning segment index plus one, so 0 means no segment
            // extends past that end.
            int indexA = 0;
            int indexB = 0;
            int lastIndexA = 0;
            int lastIndexB = 1;
            double distanceAStart;
            double distanceAEnd;
            double distanceBStart;
            double distanceBEnd;
            ControlPoint handleA;
            ControlPoint handleB;
            int pointIndexA;
            int pointIndexB;
            for(int i=0; i<segments.size(); i++){
                pointIndexA = segments.get(i).type == 4? 1 : 0;
                pointIndexB = pointIndexA+2;
                handleA = segments.get(i).points[pointIndexA];
                handleB = segments.get(i).points[pointIndexB];
                distanceAStart = handleA.distanceTo(endpoints[0].x, endpoints[0].y);
                distanceAEnd = handleA.distanceTo(endpoints[1].x, endpoints[1].y);
                distanceBStart = handleB.distanceTo(endpoints[0].x, endpoints[0].y);
                distanceBEnd = handleB.distanceTo(endpoints[1].x, endpoints[1].y);
                // lastDistanceA starts at 0 and must be strictly exceeded, so a point sitting
                // exactly on an endpoint, at distance 0, never wins.
                if(Math.abs(Math.abs(distanceAStart-distanceAEnd)-lineLength) < .1){
                    if(distanceAStart < distanceAEnd){
                        if(distanceAStart > lastDistanceA){
                            indexA = i+1;
                            lastIndexA = pointIndexA;
                            lastDistanceA = distanceAStart;
                        }
                    }else{
                        if(distanceAEnd > lastDistanceB){
                            indexB = i+1;
                            lastIndexB = pointIndexA;
                            lastDistanceB = distanceAEnd;
                        }
                    }
                }
                // The second point of the pair is tested the same way; it replaces an earlier
                // winner only when it lies farther out.
                if(Math.abs(Math.abs(distanceBStart - distanceBEnd) - lineLength) < .1){
                    if(distanceBStart < distanceBEnd){
                        if(distanceBStart > lastDistanceA){
                            indexA = i+1;
                            lastIndexA = pointIndexB;
                            lastDistanceA = distanceBStart;
                        }
                    }else{
                        if(distanceBEnd > lastDistanceB){
                            indexB = i+1;
                            lastIndexB = pointIndexB;
                            lastDistanceB = distanceBEnd;
                        }
                    }
                }
            }
            // With no winner, a handle falls back to its own endpoint.
            handles[0].setPosition(indexA > 0? segments.get(indexA-1).points[lastIndexA].centerX: endpoints[0].x,
                    indexA > 0? segments.get(indexA-1).points[lastIndexA].centerY:endpoints[0].y, 5);
            handles[1].setPosition(indexB > 0? segments.get(indexB-1).points[lastIndexB].centerX:endpoints[1].x,
                    indexB > 0? segments.get(indexB-1).points[lastIndexB].centerY:endpoints[1].y, 5);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the line by angle radians about its midpoint, counterclockwise on screen for positive
     * angles. The endpoints go back on a circle of half the line's length at their old angles plus
     * angle, with the end's angle kept at the start's plus π so the two stay opposite. Each
     * segment turns about the same midpoint through rotateAbout.
     */
    public void rotate(double angle){
        try{
            float midPointX = (endpoints[0].x+endpoints[1].x)/2;
            float midPointY = (endpoints[0].y+endpoints[1].y)/2;
            double curveAngleA;
            double curveAngleB;
            double radius;
            radius = Math.sqrt(Math.pow(endpoints[0].x - endpoints[1].x, 2) +
                    Math.pow(endpoints[0].y - endpoints[1].y, 2))/2;
            // curveAngleA is the start's angle around the midpoint.
            curveAngleA = Math.atan2(-(endpoints[0].y - midPointY), endpoints[0].x - midPointX);
            curveAngleB = Math.PI+curveAngleA;
            endpoints[0].set(midPointX+(float)(radius*Math.cos(curveAngleA+angle)),
                    midPointY-(float)(radius*Math.sin(curveAngleA+angle)));
            endpoints[1].set(midPointX+(float)(radius*Math.cos(curveAngleB+angle)),
                    midPointY-(float)(radius*Math.sin(curveAngleB+angle)));
            for(int i=0; i<segments.size(); i++){
                segments.get(i).rotateAbout(midPointX,midPointY,angle);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets coords to originalCoords times factor, width included, so repeated calls do not
     * compound: factor 2 after factor 3 gives twice the snapshot, not six times. If saveOriginal
     * has not run, the first read throws and coords stays as it was.
     */
    public void scale(float factor){
        try{
            coords[0] = originalCoords[0]*factor;
            coords[1] = originalCoords[1]*factor;
            coords[2] = originalCoords[2]*factor;
            coords[3] = originalCoords[3]*factor;
            coords[4] = originalCoords[4]*factor;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shifts the endpoints, every segment and both handles by the same amount, so the handles need
     * no recomputation.
     */
    public void translate(float dx, float dy){
        try{
            endpoints[0].set(endpoints[0].x + dx, endpoints[0].y + dy);
            endpoints[1].set(endpoints[1].x + dx, endpoints[1].y + dy);
            for(int i=0; i<segments.size(); i++){
                segments.get(i).translate(dx,dy);
            }
            handles[0].setPosition(handles[0].centerX+dx,handles[0].centerY+dy,5);
            handles[1].setPosition(handles[1].centerX+dx,handles[1].centerY+dy,5);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves only the endpoints; handles, segments and coords are left as they are. Failures are
     * also sent to the crash reporter.
     */
    public void setEndpoints(float startX, float startY, float endX, float endY){
        try{
            endpoints[0].set(startX, startY);
            endpoints[1].set(endX, endY);
        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
    }

    /**
     * Refits the line between a new start and end; when either is null, it defaults to the current
     * handle scaled by hScale and vScale. Each segment keeps its position as a fraction of the
     * handle-to-handle length: a reference point 25 along a span of 100 gives 0.25, and on a new
     * span of 200 it is rebuilt 50 from the new start. Stroke widths are multiplied by scale.
     */
    public void stretchBetween(float hScale, float vScale, float scale,
                               ControlPoint startPoint, ControlPoint endPoint){
        try{
            float[] sizeRatio = new float[segments.size()];
            int[] reverseRotationFlags = new int[segments.size()];
            ArrowShape tempSegment;
            ControlPoint handle;
            double handleDistance;
            double fixedOrienation = Math.atan2(-(handles[1].centerY-handles[0].centerY),
                    handles[1].centerX-handles[0].centerX);
            double lineLength = Math.sqrt(Math.pow(handles[1].centerX-handles[0].centerX, 2)+
                    Math.pow(handles[1].centerY-handles[0].centerY,2));
            double distanceFromEdgeOne = Math.sqrt(Math.pow(endpoints[0].x-handles[0].centerX, 2)+
                    Math.pow(endpoints[0].y-handles[0].centerY,2));
            double distanceFromEdgeTwo = Math.sqrt(Math.pow(endpoints[1].x-handles[1].centerX, 2)+
                    Math.pow(endpoints[1].y-handles[1].centerY,2));
            strokeWidth *= scale;
            for(int i=0; i<segments.size(); i++){
                tempSegment = segments.get(i);
                // Types other than 1 and 4 are measured from point 2, and types 1 and 4 from point
                // 0.
                handle = tempSegment.points[tempSegment.type != 1 && tempSegment.type != 4 ? 2 : 0];
                handleDistance = Math.sqrt(Math.pow(handle.centerX-handles[0].centerX, 2)+
                        Math.pow(handle.centerY-handles[0].centerY,2));
                // Dividing by the handle span, not the endpoint span, lets segments lying outside
                // the endpoints keep their place too.
                sizeRatio[i] = (float)(handleDistance/lineLength);
                // 0 marks a segment turned along the handle-to-handle direction, within 0.1 rad; 1
                // marks any other, which is rebuilt facing the opposite way, with π added.
                reverseRotationFlags[i] = Math.abs(fixedOrienation-tempSegment.rotation) < .1 ? 0:1;
                tempSegment.strokeWidth *= scale;
            }
            if(startPoint == null) startPoint = new ControlPoint(handles[0].centerX*hScale,
                    handles[0].centerY*vScale, 5, null);
            if(endPoint == null) endPoint = new ControlPoint(handles[1].centerX*hScale,
                    handles[1].centerY*vScale,5, null);
            double newLength = Math.sqrt(Math.pow(endPoint.centerX - startPoint.centerX, 2) +
                    Math.pow(endPoint.centerY - startPoint.centerY, 2));
            // This ratio scales both the endpoint insets and each segment's width and height. For
            // example, a span going from 100 to 150 makes it 1.5.
            float changeInLength = (float)(newLength/lineLength);
            double newOrientation = Math.atan2(-(endPoint.centerY-startPoint.centerY),endPoint.centerX-startPoint.centerX);
            // Each endpoint is put back inside its new handle position by its old inset times
            // changeInLength. The end's inset is measured back toward the start, with π added to
            // the direction.
            endpoints[0].set(startPoint.centerX+(float)(changeInLength*distanceFromEdgeOne*Math.cos(newOrientation)),
                    startPoint.centerY-(float)(changeInLength*distanceFromEdgeOne*Math.sin(newOrientation)));
            endpoints[1].set(endPoint.centerX+(float)(changeInLength*distanceFromEdgeTwo*Math.cos(Math.PI+newOrientation)),
                    endPoint.centerY-(float)(changeInLength*distanceFromEdgeTwo*Math.sin(Math.PI+newOrientation)));
            float centerX;
            float centerY;
            for(int i=0; i<segments.size(); i++){
                tempSegment = segments.get(i);
                // Centres are laid along the new direction from the new start, at the saved
                // fraction of the new length.
                centerX = startPoint.centerX+(float)(sizeRatio[i]*newLength*Math.cos(newOrientation));
                centerY = startPoint.centerY-(float)(sizeRatio[i]*newLength*Math.sin(newOrientation));
                tempSegment.width *= changeInLength;
                tempSegment.height *= changeInLength;
                tempSegment.setRotation((reverseRotationFlags[i] * Math.PI)+newOrientation);
                tempSegment.buildPoints(centerX,centerY,tempSegment.width,tempSegment.height, tempSegment.rotation);
            }
            // Handles are recomputed from the rebuilt segments first, then coords and the segment
            // bounds are refreshed from the new endpoints, then each segment's scaled points.
            updateHandles();
            updateCoords(1);
            for(int i=0;i<segments.size(); i++) segments.get(i).computeScaledPoints();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a segment facing along the line, start to end, normally centred on the end point. When
     * the end is attached and its handle still sits on the endpoint, the line is shortened by
     * sizeX and the segment goes at the new end: a length of 100 with sizeX 20 moves the end to 80
     * from the start. When a segment already reaches past the end, the new one is placed sizeX
     * back from the end handle instead.
     */
    public void addSegment(float sizeX, float sizeY, int segStrokeColor, int segFillColor,
                           float segStrokeWidth, int segPaintMode, int arrowType){
        try{
            double orientation = Math.atan2(-(endpoints[1].y-endpoints[0].y),endpoints[1].x-endpoints[0].x);
            float fromPointX = endpoints[1].x;
            float fromPointY = endpoints[1].y;
            ArrowShape newSegment;
            // Only when the end is attached (both link values set) and arrowType is not 1 is room
            // made for the new segment.
            if(handleIds[1] != -1 && handleIndexes[1] != -1 && arrowType != 1) {
                // A handle within 0.1 of the endpoint means no segment currently extends beyond
                // the end.
                if(Math.sqrt(Math.pow(handles[1].centerX - endpoints[1].x, 2) +
                            Math.pow(handles[1].centerY - endpoints[1].y, 2)) < .1){

                    double origLength = Math.sqrt(Math.pow(endpoints[1].x-endpoints[0].x,2)+
                            Math.pow(endpoints[1].y-endpoints[0].y,2));
                    // The remaining length floors at Float.MIN_VALUE, so a sizeX longer than the
                    // line leaves the end on top of the start rather than past it.
                    double secondPortion = Math.max(Float.MIN_VALUE, origLength-sizeX);
                    endpoints[1].set(endpoints[0].x + (float)(secondPortion*Math.cos(orientation)),
                            endpoints[0].y - (float)(secondPortion*Math.sin(orientation)));
                    fromPointX = endpoints[1].x;
                    fromPointY = endpoints[1].y;
                }else{
                    fromPointX = handles[1].centerX+(float)(sizeX*Math.cos(Math.PI+orientation));
                    fromPointY = handles[1].centerY-(float)(sizeX*Math.sin(Math.PI+orientation));
                }
            }
            // arrowType 4 gets a square size, sizeX by sizeX; sizeY is ignored.
            if(arrowType == 4) newSegment = new ArrowShape(fromPointX, fromPointY, sizeX, sizeX, arrowType, orientation);
            else newSegment = new ArrowShape(fromPointX, fromPointY, sizeX, sizeY, arrowType, orientation);
            newSegment.setStyle(segStrokeColor, segFillColor, segStrokeWidth, segPaintMode, arrowType);
            newSegment.setMode(0);
            segments.add(newSegment);
            // Handles are recomputed so that a new segment reaching past an end moves that end's
            // handle.
            updateHandles();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds coords as a new array from the endpoints and strokeWidth, so references to the old
     * array stop following this line. With updateShapes equal to 1, each segment also refreshes
     * its bounds.
     */
    public void updateCoords(int updateShapes){
        try{
            coords = new float[]{endpoints[0].x, endpoints[0].y, endpoints[1].x, endpoints[1].y, 3};
            coords[0] = endpoints[0].x;
            coords[1] = endpoints[0].y;
            coords[2] = endpoints[1].x;
            coords[3] = endpoints[1].y;
            coords[4] = strokeWidth;
            // Segment bounds are refreshed only on request, so callers that only need coords skip
            // that work.
            if(updateShapes == 1) for(int i=0; i<segments.size(); i++) segments.get(i).updateBounds();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Slides one segment along the line by the part of the drag that lies along the line's
     * direction. For a line pointing right and a drag of (3, 4), the drag is 5 long at about −0.93
     * rad, and cos 0.93 is 0.6, so the segment moves 3 along x and none along y. hitDistance
     * accumulates the offset, so later drags keep to the clamp.
     */
    public void moveSegment(int indexToMove, float dx, float dy){
        try{
            ArrowShape reference = segments.get(indexToMove);
            double distance = Math.sqrt(Math.pow(dx, 2)+Math.pow(dy, 2));
            double dragAngle = Math.atan2(-dy, dx);
            double newAngle = Math.atan2(-(endpoints[1].y-endpoints[0].y),endpoints[1].x-endpoints[0].x);
            // The absolute angle difference gives the same cosine on either side of the line
            // direction; a drag against the line gives a negative move.
            double distanceOfMovement = distance * Math.cos(Math.abs(dragAngle-newAngle));
            // The move is clamped so that hitDistance stays within [-startDistance, endDistance]. For
            // example, with hitDistance 5 and endDistance 8, a move of 10 becomes 3.
            if(reference.hitDistance+distanceOfMovement < -reference.startDistance) distanceOfMovement = -reference.startDistance-reference.hitDistance;
            else if(reference.hitDistance+distanceOfMovement > reference.endDistance) distanceOfMovement = reference.endDistance-reference.hitDistance;
            // The clamped move is turned back into x and y steps along the line.
            float dxRef = (float)(distanceOfMovement*Math.cos(newAngle));
            float dyRef = -(float)(distanceOfMovement*Math.sin(newAngle));
            reference.hitDistance += distanceOfMovement;
            reference.translate(dxRef,dyRef);
            updateHandles();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drags endpoint indexToAdjust to (x, y) while the handle of the other end, element, stays
     * put, then rebuilds every segment and pushes overhanging ones back. pin45 equal to 1 snaps
     * the line to the nearest axis. The order matters: segment offsets are measured against the
     * old endpoints, then the endpoints move, then the segments are rebuilt from the saved
     * offsets.
     */
    public void adjustSegments(int indexToAdjust, float x, float y, int pin45){
        try{
            double distance[] = new double[segments.size()];
            double oneNegativesRA[] = new double[segments.size()];
            double twoNegativesRA[] = new double[segments.size()];
            double distance1;
            double distance2;
            double distance1B;
            double distance2B;
            int indexA = 0;
            int indexB = 0;
            int lastIndexA = 0;
            int lastIndexB = 1;
            // element is the end opposite the dragged one; its handle position is the fixed pivot
            // for the whole drag.
            int element = indexToAdjust == 0 ? 1:0;
            float elementX = handles[element].centerX;
            float elementY = handles[element].centerY;
            double fixedOrientation;
            // Both branches give the line's direction from the start side toward the end side.
            if(element == 0)
                fixedOrientation = Math.atan2(-(endpoints[indexToAdjust].y
                        - elementY),endpoints[indexToAdjust].x-elementX);
            else
                fixedOrientation = Math.atan2(-(elementY-endpoints[indexToAdjust].y),
                        elementX-endpoints[indexToAdjust].x);
            ArrowShape tempSegment;
            PointF tempPoint;
            ControlPoint handle;
            double lengthOfCurve = Math.sqrt(Math.pow(endpoints[0].x - endpoints[1].x, 2) +
                    Math.pow(endpoints[0].y - endpoints[1].y, 2));
            double distancePointToLineA = 0;
            double distancePointToLineB = 0;
            // Runs the same outer-point scan as updateHandles, but keeps the results locally so
            // the winning segment and point for each end are known.
            for(int i=0; i<segments.size(); i++){
                int place = segments.get(i).type == 4? 1:0;
                int opposite = place+2;
                ControlPoint p1= segments.get(i).points[place];
                ControlPoint p2 = segments.get(i).points[opposite];
                distance1 = p1.distanceTo(endpoints[0].x, endpoints[0].y);
                distance2 = p1.distanceTo(endpoints[1].x, endpoints[1].y);
                distance1B = p2.distanceTo(endpoints[0].x, endpoints[0].y);
                distance2B = p2.distanceTo(endpoints[1].x, endpoints[1].y);
                if(Math.abs(Math.abs(distance1-distance2)-lengthOfCurve) < .1){
                    if(distance1 < distance2){
                        if(distance1 > distancePointToLineA){
                            indexA = i+1;
                            lastIndexA = place;
                            distancePointToLineA = distance1;
                        }
                    }else{
                        if(distance2 > distancePointToLineB){
                            indexB = i+1;
                            lastIndexB = place;
                            distancePointToLineB = distance2;
                        }
                    }
                }
                if(Math.abs(Math.abs(distance1B-distance2B)-lengthOfCurve) < .1){
                    if(distance1B < distance2B){
                        if(distance1B > distancePointToLineA){
                            indexA = i+1;
                            lastIndexA = opposite;
                            distancePointToLineA = distance1B;
                        }
                    }else{
                        if(distance2B > distancePointToLineB){
                            indexB = i+1;
                            lastIndexB = opposite;
                            distancePointToLineB = distance2B;
                        }
                    }
                }
            }
            int adjustedIndex = indexToAdjust == 0? indexA:indexB;
            int fixedIndex = element == 0? indexA:indexB;
            int adjustedPoint = indexToAdjust == 0? lastIndexA:lastIndexB;
            for(int i=0; i<segments.size(); i++) {
                tempSegment = segments.get(i);
                // A segment that owns the dragged end's outer handle, and not the fixed end's, is
                // anchored to the dragged endpoint. Every other segment is anchored to the fixed
                // endpoint, so it keeps its distance from that end.
                if(i+1 != fixedIndex && i+1 == adjustedIndex)
                    tempPoint = endpoints[indexToAdjust];
                else
                    tempPoint = endpoints[element];
                // Types 2 and 3 are measured from point 2, and all others from point 0.
                if(tempSegment.type != 2 && tempSegment.type != 3)
                    handle = tempSegment.points[0];
                else{
                    handle = tempSegment.points[2];
                }
                distance[i] = Math.sqrt(Math.pow(tempPoint.x-handle.centerX,2)+Math.pow(tempPoint.y-handle.centerY,2));
                // 0 when the anchor-to-point direction runs with the line and 1 when it runs
                // against it, so the point can be put back on the same side after the line turns.
                oneNegativesRA[i] = Math.abs(fixedOrientation -
                        Math.atan2(-(handle.centerY-tempPoint.y),
                                handle.centerX-tempPoint.x))<.1? 0:1;
                // 0 when the segment faces along the line, and 1 when it faces the other way.
                twoNegativesRA[i] = Math.abs(fixedOrientation - tempSegment.rotation) < .1? 0:1;
            }
            // elementDistance is the fixed end's inset from its handle, kept unchanged while the
            // line turns to newOrientation.
            double elementDistance = Math.sqrt(Math.pow(endpoints[element].x-elementX, 2)+
                    Math.pow(endpoints[element].y-elementY,2));
            double distanceFromElement = Math.sqrt(Math.pow(x-elementX,2)+Math.pow(y-elementY,2));
            double newOrientation = Math.atan2(-(y-elementY), x-elementX);
            double newLength;
            // Snapping projects the pointer onto the nearest axis: at 100 from the pivot and 0.3
            // rad, the length becomes 100·cos 0.3, about 95.5, along angle 0.
            if(pin45 == 1){
                double snappedDistance = 0;
                if(newOrientation>=-Math.PI/4 && newOrientation<Math.PI/4){
                    snappedDistance = distanceFromElement*Math.abs(Math.cos(Math.abs(newOrientation)));
                    newOrientation = 0;
                }else if(newOrientation>=Math.PI/4 && newOrientation<3*Math.PI/4){
                    snappedDistance = distanceFromElement*Math.abs(Math.cos(Math.abs(newOrientation-Math.PI/2)));
                    newOrientation = Math.PI/2;
                }else if(newOrientation>=-3*Math.PI/4 && newOrientation<-Math.PI/4){
                    snappedDistance = distanceFromElement*Math.abs(Math.cos(Math.abs(Math.PI/2+newOrientation)));
                    newOrientation = -Math.PI/2;
                }else if((newOrientation>=3*Math.PI/4 || newOrientation<-3*Math.PI/4)){
                    snappedDistance = distanceFromElement*Math.abs(Math.cos(Math.abs(newOrientation-Math.PI)));
                    newOrientation = Math.PI;
                }
                // The length never drops below the fixed endpoint's inset, so the dragged endpoint
                // is never placed closer to the pivot than the fixed endpoint.
                newLength = Math.max(Float.MIN_VALUE+elementDistance, snappedDistance);
                endpoints[element].set(elementX + (float)(elementDistance *Math.cos(newOrientation)),
                        elementY - (float)(elementDistance *Math.sin(newOrientation)));
                endpoints[indexToAdjust].set(elementX+(float)(newLength*Math.cos(newOrientation)),
                        elementY-(float)(newLength*Math.sin(newOrientation)));
            }else{
                // Without snapping, the pointer's own direction and distance are used.
                newLength = Math.max(Float.MIN_VALUE+elementDistance, distanceFromElement);
                endpoints[element].set(elementX + (float)(elementDistance *Math.cos(newOrientation)),
                        elementY - (float)(elementDistance *Math.sin(newOrientation)));
                endpoints[indexToAdjust].set(elementX+(float)(newLength*Math.cos(newOrientation)),
                        elementY-(float)(newLength*Math.sin(newOrientation)));
            }
            float centerX;
            float centerY;
            double angleOfSegment;
            double angleBack;
            // Recomputed because the endpoints have moved; the segments below are rebuilt along
            // this new direction.
            if(element == 0)
                fixedOrientation = Math.atan2(-(endpoints[indexToAdjust].y
                        - elementY),endpoints[indexToAdjust].x-elementX);
            else
                fixedOrientation = Math.atan2(-(elementY-endpoints[indexToAdjust].y),
                        elementX-endpoints[indexToAdjust].x);
            for(int i=0; i<segments.size(); i++){
                tempSegment = segments.get(i);
                if(oneNegativesRA[i] == 0) angleBack = fixedOrientation;
                else angleBack = Math.PI + fixedOrientation;
                if(twoNegativesRA[i] == 0) angleOfSegment = fixedOrientation;
                else angleOfSegment = Math.PI + fixedOrientation;
                if(i+1 != fixedIndex && i+1 == adjustedIndex)
                    tempPoint = endpoints[indexToAdjust];
                else
                    tempPoint = endpoints[element];
                // Each segment centre goes back at its saved distance from its anchor, on the
                // saved side.
                centerX = tempPoint.x+(float)(distance[i]*Math.cos(angleBack));
                centerY = tempPoint.y-(float)(distance[i]*Math.sin(angleBack));
                tempSegment.setRotation(angleOfSegment);
                tempSegment.buildPoints(centerX,centerY,tempSegment.width,tempSegment.height,tempSegment.rotation);
            }
            // deltaOfN is the direction from the pivot toward the dragged end's outer handle,
            // which is either the segment point that won the scan or the new endpoint.
            if(adjustedIndex > 0) handle = segments.get(adjustedIndex-1).points[adjustedPoint];
            else handle = new ControlPoint(endpoints[indexToAdjust].x, endpoints[indexToAdjust].y, 5, null);
            double deltaOfN = Math.atan2(-(handle.centerY-elementY), handle.centerX-elementX);
            //Pushes segments that extend past the line end back onto the line
            for(int i=0; i<segments.size(); i++) {
                tempSegment = segments.get(i);
                // Type 1 segments are checked by point 0 alone.
                if (tempSegment.type == 1) {
                    ControlPoint mPoint = tempSegment.points[0];
                    double angle = Math.atan2(-(mPoint.centerY - endpoints[element].y),
                            mPoint.centerX - endpoints[element].x);
                    double currentLength = Math.sqrt(Math.pow(endpoints[0].x - endpoints[1].x, 2) +
                            Math.pow(endpoints[0].y - endpoints[1].y, 2));
                    // This is the projection of point 0 onto that direction, measured from the
                    // fixed endpoint. Beyond the line length, the segment is moved back by the
                    // excess: a projection of 110 against a length of 100 moves it 10 toward the
                    // pivot.
                    double outboundDist = Math.sqrt(Math.pow(mPoint.centerX - endpoints[element].x, 2) +
                            Math.pow(mPoint.centerY - endpoints[element].y, 2)) * Math.cos(angle - deltaOfN);
                    double exceededDistance = 0;
                    if (outboundDist > currentLength)
                        exceededDistance = currentLength - outboundDist;
                    if(exceededDistance != 0){
                        float dxA = (float) (exceededDistance * Math.cos(deltaOfN));
                        float dyA = -(float) (exceededDistance * Math.sin(deltaOfN));
                        tempSegment.translate(dxA,dyA);
                    }
                } else {
                    int newIndex;
                    // Point 2 is taken as the near point when the segment faces along deltaOfN and
                    // point 0 otherwise, each shifted by one for type 4. The opposite point, two
                    // further round modulo 4, is the one tested against the outer handle.
                    if (Math.abs(tempSegment.rotation - deltaOfN) < .1) newIndex = 2;
                    else newIndex = 0;
                    if(tempSegment.type == 4) newIndex += 1;
                    int aidedIndex = newIndex+2;
                    aidedIndex %= 4;
                    ControlPoint newPoint = tempSegment.points[newIndex];
                    ControlPoint aidedPoint = tempSegment.points[aidedIndex];
                    double penLength = Math.sqrt(Math.pow(elementX-handle.centerX,2)+
                            Math.pow(elementY-handle.centerY,2));
                    double segmentOrientationSE1 = Math.atan2(-(newPoint.centerY-elementY), newPoint.centerX - elementX);
                    double newPointDist = Math.cos(segmentOrientationSE1 - deltaOfN) *
                            Math.sqrt(Math.pow(newPoint.centerX-elementX,2)+Math.pow(newPoint.centerY-elementY,2));
                    double segmentOrientationSE2 = Math.atan2(-(aidedPoint.centerY-elementY), aidedPoint.centerX-elementX);
                    double aidedPointDist = Math.cos(segmentOrientationSE2 - deltaOfN) *
                            Math.sqrt(Math.pow(aidedPoint.centerY-elementY,2)+Math.pow(aidedPoint.centerX-elementX,2));
                    double exceededDist = 0;
                    // When the far point projects past penLength, the segment is pulled back by
                    // the overshoot, but never by more than the near point's projection, so the
                    // near point cannot go behind the pivot. With penLength 100, a far point at
                    // 115 and a near point at 90, the shift is max(−90, −15), that is, 15 back.
                    if(aidedPointDist > penLength) exceededDist = Math.max(-newPointDist,penLength-aidedPointDist);
                    if(exceededDist != 0){
                        float aidedPointDx = (float) (exceededDist * Math.cos(deltaOfN));
                        float aidedPointDy = -(float) (exceededDist * Math.sin(deltaOfN));
                        tempSegment.translate(aidedPointDx,aidedPointDy);
                    }
                }
            }
            // Handles follow the moved segments.
            updateHandles();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first argument is stored as strokeColor. drawEndpoints uses all three values, and
     * strokeWidth also feeds the hit tests and coords.
     */
    public void setStyle(int shapeStyle, float strokeWidth, int lineStyle){
        try{
            this.strokeColor = shapeStyle;
            this.strokeWidth = strokeWidth;
            this.lineStyle = lineStyle;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets the segment move one of its own points, with the line's endpoints as reference, then
     * refreshes the handles, since that point may now be the farthest one past an end.
     */
    public void dragSegmentHandle(int index, int place, float x, float y){
        try{
            segments.get(index).adjustPoint(place, x, y, endpoints[0], endpoints[1]);
            updateHandles();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A segment already of type segType is only restyled. Otherwise it is rebuilt against the current
     * endpoints.
     */
    public void reshapeSegment(int index, int segStrokeColor, int segFillColor, float segStrokeWidth, int segPaintMode, int segType){
        try{
            if(segments.get(index).type != segType)
                segments.get(index).dragPoint(endpoints[0], endpoints[1], segStrokeColor, segFillColor, segStrokeWidth, segPaintMode, segType);
            else
                segments.get(index).setStyle(segStrokeColor, segFillColor, segStrokeWidth, segPaintMode, segType);
            // Handles are recomputed after either branch, because the changed segment's points may
            // shift where they sit.
            updateHandles();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reflects the coords endpoints across a width or height. Orientation 1 maps each x to
     * reference[0] − x, so 30 becomes 70 when reference[0] is 100; orientation 2 does the same to
     * y with reference[1]; any other value changes nothing. The width in coords[4] is unchanged.
     */
    public void mirrorCoords(int orientation, int[] reference){
        try{
            if(orientation == 1){
                coords[0] = reference[0]-coords[0];
                coords[2] = reference[0]-coords[2];
            }else if(orientation == 2){
                coords[1] = reference[1]-coords[1];
                coords[3] = reference[1]-coords[3];
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the transient endpoints and context after deserialization. Without savedCoords,
     * both endpoints are left at (0, 0). Handles and coords are not touched.
     */
    public void restoreEndpoints(Context c){
        try{
            context = c;
            endpoints = new PointF[2];
            endpoints[0] = new PointF(0,0);
            endpoints[1] = new PointF(0,0);
            if(savedCoords != null){
                endpoints[0].set(savedCoords[0], savedCoords[1]);
                endpoints[1].set(savedCoords[2], savedCoords[3]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the line into b through a new Canvas; Android's Canvas needs a mutable bitmap, and any
     * failure is caught here.
     */
    public void drawOnBitmap(Bitmap b, int mode){
        try{
            Canvas c = new Canvas(b);
            drawEndpoints(c,mode);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the line in endpoint space with strokeColor and strokeWidth, dashed according to
     * lineStyle. Segments are drawn on top only when mode is 1.
     */
    public void drawEndpoints(Canvas c, int mode){
        try{
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(strokeWidth);
            p.setColor(strokeColor);
            switch(lineStyle){
                case 2:
                    p.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
                    break;
                case 3:
                    // Style 3 uses dashes as long as the stroke width, with a gap that grows from
                    // 2 at width 1 to 15 at width 10.
                    p.setPathEffect(new DashPathEffect(new float[]{strokeWidth, 2 + 13*(strokeWidth-1)/9}, 0));
                    break;
            }
            Path linePath = new Path();
            linePath.moveTo(endpoints[0].x, endpoints[0].y);
            linePath.lineTo(endpoints[1].x, endpoints[1].y);
            c.drawPath(linePath,p);
            if(mode == 1)for(int i=0; i<segments.size(); i++) segments.get(i).draw(c);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws the line in the coords space, with coords[4] as its width. The colour is newBackColor
     * unless it equals strokeColor, in which case defaultBackColor is used.
     */
    public void drawCoords(Canvas c, int defaultBackColor, int newBackColor, int backColor){
        try{
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(coords[4]);
            p.setColor(newBackColor == strokeColor ? defaultBackColor : newBackColor);
            switch(lineStyle){
                case 2:
                    // Dash lengths are scaled by coords[4] over strokeWidth, so the pattern keeps
                    // its proportion to the line width: with strokeWidth 5 drawn at coords[4] 10,
                    // the 20 and 20 dashes become 40 and 40.
                    p.setPathEffect(new DashPathEffect(new float[]{20*coords[4]/strokeWidth,20*coords[4]/strokeWidth}, 0));
                    break;
                case 3:
                    p.setPathEffect(new DashPathEffect(new float[]{coords[4],
                            (2 + 13*(strokeWidth-1)/9)*coords[4]/strokeWidth}, 0));
                    break;
            }
            Path linePath = new Path();
            linePath.moveTo(coords[0], coords[1]);
            linePath.lineTo(coords[2], coords[3]);
            c.drawPath(linePath,p);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a drag of one end, by point, onto a target given by segmentId and segmentIndex. It
     * first finds each end's outer reference with the same scan as updateHandles. It then picks
     * the end, where settingIndex −1 means the nearer one, and decides whether the drag attaches.
     * Mode 0 or 2 moves the whole line so that end's reference lands on point; mode 1 stretches
     * the line by moving just that end through adjustSegments. The attachment fields are updated
     * last.
     */
    public void dragHandle(ControlPoint point, int segmentId, int segmentIndex, int mode, int snap, int settingIndex, int overridedFindIndex){
        try{
            double lineLength = Math.sqrt(Math.pow(
                    endpoints[0].x-endpoints[1].x,2)+Math.pow(endpoints[0].y-endpoints[1].y,2));
            double lastDistanceA = 0;
            double lastDistanceB = 0;
            int indexA = 0;
            int indexB = 0;
            int lastIndexA = 0;
            int lastIndexB = 1;
            double distanceAStart;
            double distanceAEnd;
            double distanceBStart;
            double distanceBEnd;
            ControlPoint handleA;
            ControlPoint handleB;
            int pointIndexA;
            int pointIndexB;
            for(int i=0; i<segments.size(); i++){
                pointIndexA = segments.get(i).type == 4? 1 : 0;
                pointIndexB = pointIndexA+2;
                handleA = segments.get(i).points[pointIndexA];
                handleB = segments.get(i).points[pointIndexB];
                distanceAStart = handleA.distanceTo(endpoints[0].x, endpoints[0].y);
                distanceAEnd = handleA.distanceTo(endpoints[1].x, endpoints[1].y);
                distanceBStart = handleB.distanceTo(endpoints[0].x, endpoints[0].y);
                distanceBEnd = handleB.distanceTo(endpoints[1].x, endpoints[1].y);
                if(Math.abs(Math.abs(distanceAStart-distanceAEnd)-lineLength) < .1){
                    if(distanceAStart < distanceAEnd){
                        if(distanceAStart > lastDistanceA){
                            indexA = i+1;
                            lastIndexA = pointIndexA;
                            lastDistanceA = distanceAStart;
                        }
                    }else{
                        if(distanceAEnd > lastDistanceB){
                            indexB = i+1;
                            lastIndexB = pointIndexA;
                            lastDistanceB = distanceAEnd;
                        }
                    }
                }
                if(Math.abs(Math.abs(distanceBStart - distanceBEnd) - lineLength) < .1){
                    if(distanceBStart < distanceBEnd){
                        if(distanceBStart > lastDistanceA){
                            indexA = i+1;
                            lastIndexA = pointIndexB;
                            lastDistanceA = distanceBStart;
                        }
                    }else{
                        if(distanceBEnd > lastDistanceB){
                            indexB = i+1;
                            lastIndexB = pointIndexB;
                            lastDistanceB = distanceBEnd;
                        }
                    }
                }
            }
            ControlPoint startRef;
            ControlPoint endRef;
            // Without a segment past an end, that end's reference is a fresh point at the
            // endpoint.
            if(indexA > 0) startRef = segments.get(indexA-1).points[lastIndexA];
            else startRef = new ControlPoint(endpoints[0].x, endpoints[0].y, 5, null);
            if(indexB > 0) endRef = segments.get(indexB-1).points[lastIndexB];
            else endRef = new ControlPoint(endpoints[1].x, endpoints[1].y, 5, null);
            double minDistanceElementOne = point.distanceTo(startRef.centerX, startRef.centerY);
            double minDistanceElementTwo = point.distanceTo(endRef.centerX, endRef.centerY);
            if(settingIndex == -1)
                settingIndex = minDistanceElementOne < minDistanceElementTwo? 0:1;
            // With overridedFindIndex −1, the end attaches only when point lies within 40 of that
            // end's reference. Otherwise, overridedFindIndex equal to 1 forces attachment, and any
            // other value refuses it.
            boolean findElement = overridedFindIndex == -1 ?
                    (settingIndex == 0)? minDistanceElementOne <= 40 : minDistanceElementTwo <= 40 : overridedFindIndex == 1;
            if(findElement){
                if(mode == 0 || mode == 2){
                    // Shifting by the offset from the chosen reference to point puts that
                    // reference exactly on point.
                    float reflectDX = point.centerX-(settingIndex == 0? startRef.centerX:endRef.centerX);
                    float reflectDY = point.centerY-(settingIndex == 0? startRef.centerY:endRef.centerY);
                    translate(reflectDX, reflectDY);
                    // In mode 0, returning to the target remembered in handleLinks for this end
                    // also brings back the other end's remembered attachment. Any other target
                    // attaches this end alone and detaches the other.
                    if(mode == 0 && handleLinks[settingIndex*2] == segmentId &&
                            handleLinks[settingIndex*2+1] == segmentIndex) {
                        handleIds[settingIndex] = segmentId;
                        handleIndexes[settingIndex] = segmentIndex;
                        int aidedIndex = (settingIndex + 1) % 2;
                        handleIds[aidedIndex] = handleLinks[aidedIndex * 2];
                        handleIndexes[aidedIndex] = handleLinks[aidedIndex * 2 + 1];
                    }else{
                        handleIds[settingIndex] = segmentId;
                        handleIndexes[settingIndex] = segmentIndex;
                        handleIds[(settingIndex+1)%2] = -1;
                        handleIndexes[(settingIndex+1)%2] = -1;
                    }
                }else if(mode == 1){
                    ControlPoint c;
                    if(settingIndex == 0){
                        // With no segment past the start and snap on, the far end is first moved
                        // by projectHandle to the axis-aligned spot at its current distance from
                        // point; then the start is dragged to point.
                        if(indexA == 0){
                            if(snap == 1){
                                double adjustedDistance = Math.sqrt(Math.pow(point.centerX-endpoints[1].x,2)+
                                        Math.pow(point.centerY-endpoints[1].y,2));
                                double adjustedAngle = Math.atan2(-(endpoints[1].y- point.centerY),
                                        endpoints[1].x- point.centerX);
                                c = projectHandle(point,adjustedDistance,adjustedAngle);
                                adjustSegments(1, c.centerX, c.centerY, 0);
                            }
                            adjustSegments(0, point.centerX, point.centerY, 0);
                        }else if(indexA > 0){
                            int oppositeHandleIndexA = (lastIndexA+2)%4;
                            double distanceElementTwo = Math.sqrt(Math.pow(point.centerX-endpoints[1].x,2)+
                                    Math.pow(point.centerY-endpoints[1].y,2));
                            if(snap == 1){
                                c = projectHandle(point, distanceElementTwo,
                                        Math.atan2(-(endpoints[1].y-point.centerY), endpoints[1].x-point.centerX));
                                adjustSegments(1, c.centerX, c.centerY, 0);
                            }
                            double currentLength = Math.sqrt(Math.pow(endpoints[0].x - endpoints[1].x,2)+
                                    Math.pow(endpoints[0].y - endpoints[1].y, 2));
                            // ratio is the distance from endpoint 0 to the opposite point of the
                            // start's outer segment, as a fraction of the line length. The start
                            // is then placed along the direction from endpoint 1 toward point, at
                            // (distance to endpoint 1 − segment width) / (1 − ratio): 120 and 20
                            // with ratio 0.2 give 125.
                            float ratio = (float)(Math.sqrt(Math.pow(segments.get(indexA-1).points[oppositeHandleIndexA].centerX-endpoints[0].x,2)+
                                    Math.pow(segments.get(indexA-1).points[oppositeHandleIndexA].centerY-endpoints[0].y, 2))/currentLength);
                            double distanceElementOne = (distanceElementTwo-segments.get(indexA-1).width)/(1-ratio);
                            double adjustedAngle = Math.atan2(-(point.centerY-endpoints[1].y),point.centerX-endpoints[1].x);
                            adjustSegments(0, endpoints[1].x+(float)(distanceElementOne*Math.cos(adjustedAngle)),
                                    endpoints[1].y-(float)(distanceElementOne*Math.sin(adjustedAngle)), 0);
                        }
                    }else{
                        if(indexB == 0){
                            if(snap == 1){
                                double adjustedDistance = Math.sqrt(Math.pow(point.centerX-endpoints[0].x,2)+
                                        Math.pow(point.centerY-endpoints[0].y,2));
                                double adjustedAngle = Math.atan2(-(endpoints[0].y- point.centerY),
                                        endpoints[0].x- point.centerX);
                                c = projectHandle(point, adjustedDistance, adjustedAngle);
                                adjustSegments(0, c.centerX, c.centerY, 0);
                            }
                            adjustSegments(1, point.centerX, point.centerY, 0);
                        }else if(indexB > 0){
                            int oppositeHandleIndexB = (lastIndexB+2)%4;
                            double distanceElementOne = Math.sqrt(Math.pow(point.centerX-endpoints[0].x,2)+
                                    Math.pow(point.centerY-endpoints[0].y,2));
                            if(snap == 1){
                                c = projectHandle(point, distanceElementOne,
                                        Math.atan2(-(endpoints[0].y-point.centerY), endpoints[0].x-point.centerX));
                                adjustSegments(0, c.centerX, c.centerY, 0);
                            }
                            double currentLength = Math.sqrt(Math.pow(endpoints[0].x - endpoints[1].x,2)+
                                    Math.pow(endpoints[0].y - endpoints[1].y, 2));
                            float ratio = (float)(Math.sqrt(Math.pow(segments.get(indexB-1).points[oppositeHandleIndexB].centerX-endpoints[0].x,2)+
                                    Math.pow(segments.get(indexB-1).points[oppositeHandleIndexB].centerY-endpoints[0].y, 2))/currentLength);
                            // ratio is measured from endpoint 0, and the end is placed from
                            // endpoint 0 toward point at |distance to endpoint 0 − segment width|
                            // / ratio: 120 and 20 with ratio 0.8 give 125.
                            double distanceElementTwo = Math.abs(distanceElementOne-segments.get(indexB-1).width)/ratio;
                            double adjustedAngle = Math.atan2(-(point.centerY-endpoints[0].y),point.centerX-endpoints[0].x);
                            adjustSegments(1, endpoints[0].x+(float)(distanceElementTwo*Math.cos(adjustedAngle)),
                                    endpoints[0].y-(float)(distanceElementTwo*Math.sin(adjustedAngle)), 0);
                        }
                    }
                    // After a mode 1 drag, the dragged end is attached to the target.
                    handleIds[settingIndex] = segmentId;
                    handleIndexes[settingIndex] = segmentIndex;
                }
                int aidedIndex = (settingIndex+1)%2;
                // handleLinks copies both ends' attachments only when both are set and is cleared
                // otherwise, so it holds a full pair or nothing.
                if(handleIds[aidedIndex] != -1 && handleIndexes[aidedIndex] != -1 &&
                        handleIds[settingIndex] != -1 && handleIndexes[settingIndex] != -1){
                    handleLinks[0] = handleIds[0];
                    handleLinks[1] = handleIndexes[0];
                    handleLinks[2] = handleIds[1];
                    handleLinks[3] = handleIndexes[1];
                }else{
                    handleLinks[0] = -1;
                    handleLinks[1] = -1;
                    handleLinks[2] = -1;
                    handleLinks[3] = -1;
                }
            }else{
                // When point is out of reach, mode 0 and 2 detach both ends and mode 1 detaches
                // only the dragged one. Mode 0 keeps handleLinks, which lets a later mode 0 attach
                // to the same target restore the pair.
                if(mode == 0 || mode == 2){
                    handleIds[settingIndex] = -1;
                    handleIndexes[settingIndex] = -1;
                    handleIds[(settingIndex+1)%2] = -1;
                    handleIndexes[(settingIndex+1)%2] = -1;
                }else if(mode == 1){
                    handleIds[settingIndex] = -1;
                    handleIndexes[settingIndex] = -1;
                }
                if(mode == 1 || mode == 2){
                    handleLinks[0] = -1;
                    handleLinks[1] = -1;
                    handleLinks[2] = -1;
                    handleLinks[3] = -1;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns coords a quarter turn clockwise on screen, mapping (x, y) to (reference[1] − y, x).
     * With reference[1] 200, (30, 50) becomes (150, 30), and the top-left corner (0, 0) goes to
     * (200, 0). The width is unchanged.
     */
    public void rotateCoords(int[] reference){
        try{
            float tempX1 = coords[0];
            float tempY1 = coords[1];
            float tempX2 = coords[2];
            float tempY2 = coords[3];
            coords[0] = reference[1]-tempY1;
            coords[1] = tempX1;
            coords[2] = reference[1]-tempY2;
            coords[3] = tempX2;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With save equal to 1, the shift is applied to originalCoords and coords are rebuilt at the
     * current scale. The scale is taken from the x extents, or from the y extents when the
     * original x extents are equal. For example, originals 10..110 shown
     * at 20..220 give 2; an offset of 10 makes the originals 0..100 and coords 0..200.
     */
    public void transformCoords(int[] offset, int save){
        try{
            if(save == 1){
                float differential = originalCoords[2] != originalCoords[0] ?
                        (coords[2]-coords[0])/(originalCoords[2]-originalCoords[0]) :
                        (coords[3]-coords[1])/(originalCoords[3]-originalCoords[1]);
                originalCoords[0] = originalCoords[0]-offset[0];
                originalCoords[1] = originalCoords[1]-offset[1];
                originalCoords[2] = originalCoords[2]-offset[0];
                originalCoords[3] = originalCoords[3]-offset[1];
                coords[0] = originalCoords[0]*differential;
                coords[1] = originalCoords[1]*differential;
                coords[2] = originalCoords[2]*differential;
                coords[3] = originalCoords[3]*differential;
                coords[4] = originalCoords[4]*differential;
            }else{
                // Without save, only the current coords shift, and originalCoords keeps its old
                // position.
                coords[0] = coords[0]-offset[0];
                coords[1] = coords[1]-offset[1];
                coords[2] = coords[2]-offset[0];
                coords[3] = coords[3]-offset[1];
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tells whether the line, with its stroke width, shows inside a width by height area. It is
     * true when an endpoint lies inside the area, or when either long edge of the stroke rectangle
     * crosses one of the four borders, and never for a zero-length line.
     */
    public boolean intersectsRect(int width, int height){
        boolean valid = false;
        try{
            PointF[] line = new PointF[4];
            double segmentOrientation = Math.atan2(-(endpoints[1].y-endpoints[0].y),endpoints[1].x-endpoints[0].x);
            // line[0] to line[1] and line[3] to line[2] are the two long edges of the stroke, each
            // half the stroke width off the centre line, on opposite sides.
            line[0] = new PointF(endpoints[0].x+(float)(strokeWidth/2.0f*Math.cos(Math.PI/2+segmentOrientation)),
                    endpoints[0].y-(float)(strokeWidth/2.0f*Math.sin(Math.PI/2+segmentOrientation)));
            line[3] = new PointF(endpoints[0].x+(float)(strokeWidth/2.0f*Math.cos(segmentOrientation-Math.PI/2)),
                    endpoints[0].y-(float)(strokeWidth/2.0f*Math.sin(segmentOrientation-Math.PI/2)));
            line[1] = new PointF(endpoints[1].x+(float)(strokeWidth/2.0f*Math.cos(segmentOrientation+Math.PI-Math.PI/2)),
                    endpoints[1].y-(float)(strokeWidth/2.0f*Math.sin(segmentOrientation+Math.PI-Math.PI/2)));
            line[2] = new PointF(endpoints[1].x+(float)(strokeWidth/2.0f*Math.cos(Math.PI/2+(segmentOrientation+Math.PI))),
                    endpoints[1].y-(float)(strokeWidth/2.0f*Math.sin(Math.PI/2+(segmentOrientation+Math.PI))));
            RectF r;
            boolean contains = false;
            boolean intersects = false;
            // RectF.contains counts the left and top edges and excludes the right and bottom ones.
            r = new RectF(Float.MIN_VALUE,Float.MIN_VALUE, (float)width,(float)height);
            contains = (r.contains(endpoints[0].x, endpoints[0].y) ||
                    r.contains(endpoints[1].x, endpoints[1].y)) ? true : false;
            CurvePath curve = new CurvePath(null);
            ArrayList<PointF[]> lineIntersectableSegments = new ArrayList<>();
            // The four borders lie half a unit inside the area and run clockwise from the top
            // edge.
            lineIntersectableSegments.add(new PointF[]{new PointF(.5f,.5f), new PointF(width-.5f,.5f)});
            lineIntersectableSegments.add(new PointF[]{new PointF(width-.5f,.5f), new PointF(width-.5f,height-.5f)});
            lineIntersectableSegments.add(new PointF[]{new PointF(width-.5f,height-.5f), new PointF(.5f,height-.5f)});
            lineIntersectableSegments.add(new PointF[]{new PointF(.5f, height-.5f), new PointF(.5f, .5f)});
            PointF[] lineBoundsA = new PointF[]{line[0], line[1]};
            PointF[] lineBoundaryB = new PointF[]{line[3], line[2]};
            PointF[] boundary;
            for(int i=0; i<lineIntersectableSegments.size(); i++){
                boundary = lineIntersectableSegments.get(i);
                intersects = curve.segmentsIntersect(lineBoundsA[0], lineBoundsA[1],
                        boundary[0], boundary[1]) || curve.segmentsIntersect(lineBoundaryB[0], lineBoundaryB[1],
                        boundary[0], boundary[1]) ? true : false;
                // One crossing is enough, so the scan stops there.
                if(intersects) break;
            }
            double distance = Math.sqrt(Math.pow(endpoints[0].x-endpoints[1].x,2)+
                    Math.pow(endpoints[0].y-endpoints[1].y,2));
            valid = (contains || intersects) && distance > 0 ? true:false;
        }catch(Exception e){
            e.printStackTrace();
        }
        return valid;
    }

    //Distance to a line
    public double distanceTo(float x, float y){
        // Gives the perpendicular distance from (x, y) to the infinite line through the endpoints,
        // or the distance to the start when the endpoints coincide. For endpoints (0,0) and
        // (10,0), the point (5, 3) gives |−30| / 10 = 3. On failure, Integer.MAX_VALUE is
        // returned.
        double minimumDistance = Integer.MAX_VALUE;
        try{
            double distance;
            double magnitude = Math.sqrt(Math.pow(endpoints[0].x-endpoints[1].x,2)+Math.pow(endpoints[0].y-endpoints[1].y,2));
            if(magnitude > 0){
                distance = Math.abs((endpoints[1].y-endpoints[0].y)*x - (endpoints[1].x-endpoints[0].x)*y
                        + endpoints[1].x*endpoints[0].y - endpoints[1].y*endpoints[0].x)/magnitude;
            }else{
                distance = Math.sqrt(Math.pow(x-endpoints[0].x,2)+Math.pow(y-endpoints[0].y,2));
            }
            minimumDistance = distance;
        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return minimumDistance;
    }

    /**
     * Returns four points: new ones at the two endpoints carrying c, followed by this line's own
     * handle objects, so repositioning the last two repositions the handles.
     */
    public ArrayList<ControlPoint> collectHandles(Context c){
        ArrayList<ControlPoint> points = new ArrayList<>();
        try{
            points.add(new ControlPoint(endpoints[0].x, endpoints[0].y, 5, c));
            points.add(new ControlPoint(endpoints[1].x, endpoints[1].y, 5, c));
            points.add(handles[0]);
            points.add(handles[1]);
        }catch(Exception e){
            e.printStackTrace();
        }
        return points;
    }

    /**
     * Snaps the line to the nearest axis direction by rotating it about its midpoint through the
     * difference; a line at 0.2 rad is turned by −0.2.
     */
    public void alignToAxis(){
        try{
            double angle = Math.atan2(-(endpoints[1].y-endpoints[0].y), endpoints[1].x-endpoints[0].x);
            double cleanAngle = 0;
            if(angle>=-Math.PI/4 && angle<Math.PI/4) cleanAngle = 0;
            else if(angle>=Math.PI/4 && angle<3*Math.PI/4) cleanAngle = Math.PI/2;
            else if(angle>=-3*Math.PI/4 && angle<-Math.PI/4) cleanAngle = -Math.PI/2;
            else if(angle>=3*Math.PI/4 || angle<-3*Math.PI/4) cleanAngle = Math.PI;
            double displacementAngle = cleanAngle - angle;
            if(displacementAngle != 0) rotate(displacementAngle);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setState(int s){
        state = s;
    }

    /**
     * True within 40 of endpoint index. An index other than 0 or 1 throws, which is caught and
     * reported, and the result is false.
     */
    public boolean isNearHandle(int index, float x, float y){
        boolean isNear = false;
        try{
            double distance = Math.sqrt(Math.pow(endpoints[index].x-x,2)+Math.pow(endpoints[index].y-y,2));
            isNear = distance <= 40;
        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return isNear;
    }

    /**
     * Returns new points at the two ends held in coords, start first.
     */
    public ArrayList<ControlPoint> getCoordHandles(){
        ArrayList<ControlPoint> points = new ArrayList<>();
        try{
            points.add(new ControlPoint(coords[0], coords[1], 5, null));
            points.add(new ControlPoint(coords[2],coords[3], 5, null));
        }catch(Exception e){
            e.printStackTrace();
        }
        return points;
    }

    /**
     * True when (x, y) is within 40 of the line through the endpoints and its projection falls
     * between them. The dot product is taken from the nearer endpoint toward the other, so a
     * non-negative value puts the projection on the inner side of that nearer end; being nearer,
     * it then lies inside the segment.
     */
    public boolean isNearSegment(float x, float y){
        boolean isNear = false;
        float dotProduct = -1;
        double distance = 41;
        try{
            distance = distanceTo(x, y);
            double distanceElementOne = Math.sqrt(Math.pow(x-endpoints[0].x,2)+Math.pow(y-endpoints[0].y,2));
            double distanceElementTwo = Math.sqrt(Math.pow(x-endpoints[1].x,2)+Math.pow(y-endpoints[1].y,2));
            int selectedIndex = distanceElementOne <= distanceElementTwo? 0:1;
            float meetingPointX = selectedIndex == 0? endpoints[0].x:endpoints[1].x;
            float meetingPointY = selectedIndex == 0? endpoints[0].y:endpoints[1].y;
            float aidedPointX = selectedIndex == 0? endpoints[1].x:endpoints[0].x;
            float aidedPointY = selectedIndex == 0? endpoints[1].y:endpoints[0].y;
            float commonVector1X = x-meetingPointX;
            float commonVector1Y = y-meetingPointY;
            float commonVector2X = aidedPointX-meetingPointX;
            float commonVector2Y = aidedPointY-meetingPointY;
            dotProduct = (commonVector1X*commonVector2X) + (commonVector1Y*commonVector2Y);
            isNear = dotProduct >= 0 && distance <= 40;

        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return isNear;
    }

    /**
     * Gives the distance from (x, y) to the stroked line: perpendicular when the projection falls
     * between the endpoints, otherwise to the nearer endpoint. Half the stroke width is then
     * subtracted, floored at 0, so a perpendicular distance of 10 with strokeWidth 6 gives 7.
     */
    public double distanceToSegment(float x, float y){
        double distance = Integer.MAX_VALUE;
        try{
            double distanceElementOne = Math.sqrt(Math.pow(x-endpoints[0].x,2)+Math.pow(y-endpoints[0].y,2));
            double distanceElementTwo = Math.sqrt(Math.pow(x-endpoints[1].x,2)+Math.pow(y-endpoints[1].y,2));
            int selectedIndex = distanceElementOne <= distanceElementTwo? 0:1;
            float meetingPointX = selectedIndex == 0? endpoints[0].x:endpoints[1].x;
            float meetingPointY = selectedIndex == 0? endpoints[0].y:endpoints[1].y;
            float aidedPointX = selectedIndex == 0? endpoints[1].x:endpoints[0].x;
            float aidedPointY = selectedIndex == 0? endpoints[1].y:endpoints[0].y;
            float commonVector1X = x-meetingPointX;
            float commonVector1Y = y-meetingPointY;
            float commonVector2X = aidedPointX-meetingPointX;
            float commonVector2Y = aidedPointY-meetingPointY;
            float dotProduct = (commonVector1X*commonVector2X) + (commonVector1Y*commonVector2Y);
            distance = dotProduct >= 0? distanceTo(x,y) : selectedIndex == 0? distanceElementOne:distanceElementTwo;
            distance = Math.max(0, distance-strokeWidth/2);
        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return distance;
    }

    /**
     * Returns the start and end held in coords as new points, in that order.
     */
    public ArrayList<ControlPoint> getCoordHandleList(){
        ArrayList<ControlPoint> handleList = new ArrayList<>();
        try{
            handleList.add(new ControlPoint(coords[0], coords[1], 5, null));
            handleList.add(new ControlPoint(coords[2], coords[3], 5, null));

        }catch(Exception e){
            e.printStackTrace();
        }
        return handleList;
    }

    /**
     * Copies the endpoints into a fresh savedCoords so they survive serialization. When the
     * endpoints are missing, the new array is left at its initial values, and restoreEndpoints
     * then places both ends at (0, 0).
     */
    public void saveEndpoints(){
        try{
            savedCoords = new float[4];
            if(endpoints != null && endpoints[0] != null && endpoints[1] != null){
                savedCoords[0] = endpoints[0].x;
                savedCoords[1] = endpoints[0].y;
                savedCoords[2] = endpoints[1].x;
                savedCoords[3] = endpoints[1].y;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when (x, y) is near the line body or within 40 of either endpoint, all in endpoint
     * space.
     */
    public boolean hitTest(float x, float y){
        return isNearSegment(x,y) || isNearHandle(0,x,y) || isNearHandle(1,x,y);
    }

    /**
     * Follows the same rule as distanceToSegment, but in the coords space, with coords[4] as the
     * width.
     */
    public double distanceToCoords(float x, float y){
        double distance = Integer.MAX_VALUE;
        try{
            double distanceElementOne = Math.sqrt(Math.pow(x-coords[0],2)+Math.pow(y-coords[1],2));
            double distanceElementTwo = Math.sqrt(Math.pow(x-coords[2],2)+Math.pow(y-coords[3],2));
            int selectedIndex = distanceElementOne <= distanceElementTwo? 0:1;
            float meetingPointX = selectedIndex == 0? coords[0]:coords[2];
            float meetingPointY = selectedIndex == 0? coords[1]:coords[3];
            float aidedPointX = selectedIndex == 0? coords[2]:coords[0];
            float aidedPointY = selectedIndex == 0? coords[3]:coords[1];
            float commonVector1X = x-meetingPointX;
            float commonVector1Y = y-meetingPointY;
            float commonVector2X = aidedPointX-meetingPointX;
            float commonVector2Y = aidedPointY-meetingPointY;
            float dotProduct = (commonVector1X*commonVector2X) + (commonVector1Y*commonVector2Y);
            double magnitude = Math.sqrt(Math.pow(coords[0] - coords[2],2)+Math.pow(coords[1] - coords[3], 2));
            if(magnitude > 0){
                distance = Math.abs((coords[3]-coords[1])*x - (coords[2]-coords[0])*y
                        + coords[2]*coords[1] - coords[3]*coords[0])/magnitude;
            }else{
                distance = Math.sqrt(Math.pow(x-coords[0],2)+Math.pow(y-coords[1],2));
            }
            distance = dotProduct >= 0? distance : selectedIndex == 0? distanceElementOne:distanceElementTwo;
            distance = Math.max(0, distance-coords[4]/2);
        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return distance;
    }

    /**
     * Snapshots coords, width included, for scale and transformCoords to compute from.
     */
    public void saveOriginal(){
        try{
            originalCoords = new float[]{coords[0], coords[1], coords[2], coords[3], coords[4]};
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * After this, scale and transformCoords with save 1 fall into their catch until saveOriginal
     * runs again.
     */
    public void clearOriginal(){
        try{
            originalCoords = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hit test in coords space: true within 40 of either end, or within 40 of the line with the
     * projection between the ends, using the same nearer-end dot product test as isNearSegment.
     * Unlike distanceToCoords, the width is not subtracted.
     */
    public boolean isNearLine(float x, float y){
        boolean nearEndPoint = false;
        boolean nearLine = false;
        try{
            nearEndPoint = (Math.sqrt(Math.pow(x - coords[0], 2) + Math.pow(y - coords[1], 2)) <= 40) ||
                    (Math.sqrt(Math.pow(x - coords[2], 2) + Math.pow(y - coords[3], 2)) <= 40) ? true : false;
            double distance;
            double magnitude = Math.sqrt(Math.pow(coords[0]-coords[2],2)+
                    Math.pow(coords[1]-coords[3],2));
            if(magnitude > 0){
                distance = Math.abs((coords[3]-coords[1])*x - (coords[2]-coords[0])*y
                        + coords[2]*coords[1] - coords[3]*coords[0])/magnitude;
            }else{
                distance = Math.sqrt(Math.pow(x-coords[0],2)+Math.pow(y-coords[1],2));
            }
            double distanceEndpointOne = Math.sqrt(Math.pow(x-coords[0],2)+Math.pow(y-coords[1],2));
            double distanceEndpointTwo = Math.sqrt(Math.pow(x-coords[2],2)+Math.pow(y-coords[3],2));
            boolean closerToEndPointTwo = !(distanceEndpointOne <= distanceEndpointTwo);
            float dotProduct;
            PointF originPoint, otherPoint;
            if(closerToEndPointTwo){
                originPoint = new PointF(coords[2], coords[3]);
                otherPoint = new PointF(coords[0], coords[1]);
            }else{
                originPoint = new PointF(coords[0], coords[1]);
                otherPoint = new PointF(coords[2], coords[3]);
            }
            dotProduct = (otherPoint.y-originPoint.y)*(y-originPoint.y) +
                    (otherPoint.x-originPoint.x)*(x-originPoint.x);
            nearLine = dotProduct >= 0 && distance <= 40;

        }catch(Exception e){
            e.printStackTrace();
            error.reportAsync(context, e, tag);
        }
        return nearLine || nearEndPoint;
    }

    /**
     * Cheap rejection: true when (x, y) lies outside the box around the coords ends grown by 40 on
     * each side, and also true when the check itself throws. False only says the point is inside
     * that box, not that it is near the line.
     */
    public boolean isOutsideBounds(float x, float y){
        boolean possiblyOutside = false;
        try{
            if(x < Math.min(coords[0], coords[2])-40 ||
                    x > Math.max(coords[0],coords[2])+40 ||
                    y < Math.min(coords[1], coords[3])-40 ||
                    y > Math.max(coords[1], coords[3])+40)
                        possiblyOutside = true;
        }catch(Exception e){
            e.printStackTrace();
            possiblyOutside = true;
        }
        return possiblyOutside;
    }
}
