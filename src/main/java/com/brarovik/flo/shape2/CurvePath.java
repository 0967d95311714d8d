/*
 * Models a polyline or polygon of ControlPoint vertices that carries ArrowShape segments on its
 * lines, and supports editing, hit testing and drawing on an Android Canvas. Vertex edits such as
 * dragPoint, adjustNeighbors, removeSelectedPoint, slideSegment and resizeTo move the points. They
 * then re-place the segments through segmentStarts and call updateEndPoints, so the two endPoints
 * track the visible ends of an open path. A separate bounds rectangle is snapshotted by saveState
 * and changed by scale, transform, mirrorBounds and rotateQuarter. buildRenderedPoints maps the
 * vertices into that rectangle to give renderedPoints, which drawWithColors, hitsRendered and
 * distanceToRendered use. attachA and attachB hold per-vertex attachment pairs kept in step with
 * points; rotate and translate clear them, saveAttachments snapshots them, and most methods catch
 * and print any exception, so a failing step leaves state partly changed.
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
import java.util.Random;

//******************************************************************************************************************************************************
public class CurvePath implements Serializable
{
    //**************************************************************************************************************************
    public ArrayList<ControlPoint>  points;
    /**
     * Shapes placed along the path's lines. Entry i sits on line segmentStarts[i], where line k
     * joins points[k] to points[(k + 1) % points.size()], so on a closed path line points.size() -
     * 1 is the closing edge back to vertex 0.
     */
    public ArrayList<ArrowShape>    segments;
    /**
     * Parallel to segments. addSegment appends to both together, and the other methods shown only
     * rewrite entries in place, so the two lists keep equal length and matching index order.
     */
    public ArrayList<Integer>       segmentStarts;
    /**
     * Six values: [0],[1] one corner and [2],[3] the opposite corner, which mirrorBounds and
     * rotateQuarter may leave in either order. [4] is a 0/1 quarter-turn toggle and [5] is the
     * stroke width at the current scale.
     */
    public float[]                  bounds;

    /**
     * Colours and width used by draw. drawWithColors takes its width from bounds[5] instead, and
     * compares these two colours with its arguments to decide on highlighting.
     */
    public int                      fillColor;
    public int                      strokeColor;
    public float                    strokeWidth;
    /**
     * Only 2 and 3 add a DashPathEffect in draw and drawWithColors; 0, 1 and any other value draw
     * a solid line.
     */
    public int                      dashStyle;
    /**
     * Selects fill and stroke: 1 fills a closed path and strokes an open one, 2 strokes only, and
     * 3 fills when closed and always strokes. The hit tests use the same split, and containsPoint
     * and hitsRendered never report a hit for any other value.
     */
    public int                      paintMode;
    /**
     * When true, the closing line from the last vertex back to the first is drawn and hit-tested,
     * and both endPoints sit on points[0]. removeSelectedPoint may set it back to false.
     */
    public boolean                  closed = false;
    public int                      flags;

    public int                      offset;

    /**
     * Vertex chosen for removeSelectedPoint. -1 means none, and that method resets it to -1 after
     * a removal.
     */
    public int                      selectedIndex;
    /**
     * transient, so it is not serialized and is null after deserialization until setContext is
     * called. It is handed to the EditableLine helpers built in the hit tests and distance checks.
     */
    public transient Context        context;

    /**
     * Per-vertex attachment pair, index-aligned with points, where -1 means unattached. A vertex
     * counts as attached only when both its attachA and its attachB entry are not -1. rotate and
     * translate reset each vertex's entries to -1.
     */
    public ArrayList<Integer>       attachA;
    public ArrayList<Integer>       attachB;

    /**
     * Visible start and end of the path. updateEndPoints places them on the end vertices or, on an
     * open path, on the farthest segment point lying beyond an end on that end line's extension.
     * On a closed path both sit on points[0].
     */
    public ControlPoint[]           endPoints;
    /**
     * Vertices mapped into the bounds rectangle by buildRenderedPoints, which clears and refills
     * this list. Vertex edits other than resizeTo do not refresh it.
     */
    public ArrayList<ControlPoint>  renderedPoints;

    /**
     * Snapshot of attachA and attachB written by saveAttachments. attachToTargets uses it only
     * when its length equals points.size().
     */
    public ArrayList<Integer>       savedAttachA;
    public ArrayList<Integer>       savedAttachB;

    /**
     * Copy of bounds taken by saveState. scale, and transform with scaleFlag 1, compute from it,
     * so they need a saveState first; clearSnapshot sets it back to null.
     */
    public float[]                  savedBounds;

    //**************************************************************************************************************************
    public CurvePath(Context _context)
    {
        // Starts with no vertices or segments and with both endPoints at the origin. Vertices
        // added later need one attachA and one attachB entry each, because rotate, translate,
        // dragPoint and removeSelectedPoint index those lists by vertex.
        context    = _context;
        try
        {
            points         = new ArrayList<>();
            segments       = new ArrayList<>();
            segmentStarts  = new ArrayList<>();
            bounds         = new float[6];
            renderedPoints = new ArrayList<>();

            attachA        = new ArrayList<>();
            attachB        = new ArrayList<>();

            // Two separate ControlPoints, so the start and the end can move independently.
            // updateEndPoints and translate reposition them in place rather than replacing them.
            endPoints      = new ControlPoint[2];
            endPoints[0]   = new ControlPoint(0,0,5,null);
            endPoints[1]   = new ControlPoint(0,0,5,null);

            // -1 marks no selection, which removeSelectedPoint treats as nothing to remove.
            selectedIndex  = -1;

            savedAttachA   = new ArrayList<>();
            savedAttachB   = new ArrayList<>();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public int nearestPointIndex(ArrayList<ControlPoint> all, float x, float y)
    {
        // Linear scan using each ControlPoint's distanceTo. It returns -1 for an empty list. On
        // ties it keeps the lower index, because only a strictly smaller distance replaces the
        // minimum; for example, distances 5, 3, 3 give index 1.
        int index;
        index = -1;

        try
        {
            if(all.size() <= 0)
                return index;

            index = 0;
            double min = all.get(0).distanceTo(x,y);

            for(int i = 1; i < all.size(); ++i)
            {
                double dist = all.get(i).distanceTo(x,y);
                if(dist < min)
                {
                    min = dist;
                    index = i;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return index;
    }

    //**************************************************************************************************************************
    public ArrayList<ControlPoint> getPointsWithEnds()
    {
        // Returns the vertex list with its first and last entries replaced by endPoints on an open
        // path, so indices match points. A closed path gets its own vertices back. With a single
        // vertex the result still has two entries, a start and an end.
        ArrayList<ControlPoint> withEnds;
        withEnds = new ArrayList<>();

        try
        {
            ControlPoint start = closed ? points.get(0) : endPoints[0];
            withEnds.add(start);

            // Interior vertices 1 to size - 2 are added as the same objects; with two or fewer
            // vertices there are none.
            if(points.size() > 2)
            {
                for(int i = 1; i < points.size() - 1; ++i)
                {
                    withEnds.add(points.get(i));
                }
            }

            ControlPoint end = closed ? points.get(points.size() - 1) : endPoints[1];
            withEnds.add(end);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return withEnds;
    }

    //**************************************************************************************************************************
    public void rotate(double rotateAngle)
    {
        // Rotates every vertex by rotateAngle radians about the vertices' mean position. The turn
        // is counter-clockwise on screen, because y is negated inside atan2 and subtracted back
        // afterwards; a vertex 10 px right of the centre with angle π/2 ends 10 px above it.
        // Segments turn about the same centre, attachments are dropped and endPoints are
        // recomputed. bounds and renderedPoints are left as they were.
        try
        {
            float averageX = 0;
            float averageY = 0;

            for(int j = 0; j < points.size(); ++j)
            {
                averageX += points.get(j).centerX;
                averageY += points.get(j).centerY;
            }

            averageX /= points.size();
            averageY /= points.size();

            double[] angles = new double[points.size()];
            double[] radius = new double[points.size()];

            for (int i = 0; i < points.size(); ++i)
            {
                // Polar form about the centre with y flipped, so angles follow the usual
                // counter-clockwise convention in screen coordinates.
                angles[i] = Math.atan2(-(points.get(i).centerY - averageY), points.get(i).centerX - averageX);
                radius[i] = Math.sqrt(Math.pow(points.get(i).centerX - averageX, 2) + Math.pow(points.get(i).centerY - averageY, 2));

                float newX = averageX + (float) (radius[i] * Math.cos(angles[i] + rotateAngle));
                float newY = averageY - (float) (radius[i] * Math.sin(angles[i] + rotateAngle));
                points.get(i).setPosition(newX,newY,5);

                // attachA and attachB need at least points.size() entries here; otherwise set
                // throws and the remaining vertices and segments are not rotated.
                attachA.set(i,-1); //attachments are disabled when rotating
                attachB.set(i,-1);
            }

            for (int i = 0; i < segments.size(); ++i)
            {
                segments.get(i).rotateAbout(averageX,averageY,rotateAngle);
            }

            // Endpoints are derived from vertex and segment positions, so they are refreshed only
            // after both have turned.
            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void scale(float scaleFactor)
    {
        // Sets bounds to the saveState snapshot times scaleFactor, scaling about the coordinate
        // origin rather than the rectangle's centre, and scales the width in [5] too; [4] is
        // untouched. A saved corner at (100, 50) with factor 2 becomes (200, 100). Because it
        // always starts from the snapshot, repeated calls with a growing factor do not compound.
        // Without a prior saveState, savedBounds is null and nothing changes.
        try
        {
            bounds[0] = savedBounds[0]*scaleFactor;
            bounds[1] = savedBounds[1]*scaleFactor;
            bounds[2] = savedBounds[2]*scaleFactor;
            bounds[3] = savedBounds[3]*scaleFactor;

            bounds[5] = savedBounds[5]*scaleFactor;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void resizeTo(float factorX, float factorY, float factorWidth, ArrayList<ControlPoint> newPoints)
    {
        // Moves the vertices to newPoints and re-places every segment so it keeps its relative
        // spot on its line. newPoints needs one entry per vertex and is changed in place: each
        // null entry is filled with the old position scaled about the origin by factorX and
        // factorY. Stroke widths of the path and its segments are multiplied by factorWidth.
        // Finally endPoints, bounds, renderedPoints and each segment's scaled points are rebuilt.
        try
        {
            float[]  cLength = new float[segments.size()];
            int[] byStart    = new int[segments.size()];
            int[] byAngle    = new int[segments.size()];

            int lastIndex;

            // On an open path the ends here are the endPoints, so line angles and lengths and the
            // segment fractions below are measured between the visible ends, not between the end
            // vertices.
            ArrayList<ControlPoint> oldPoints = getPointsWithEnds();

            ArrayList<Double> lineAngles  = new ArrayList<>();
            ArrayList<Double> lineLengths = new ArrayList<>();

            // One entry per line: points.size() - 1 lines when open, plus the closing line when
            // closed. The modulo makes the last closed line wrap to vertex 0.
            for (int i = 0; i < (closed ? points.size() : points.size() - 1); ++i)
            {
                int i2 = (i + 1) % points.size();

                lineAngles.add(Math.atan2(-(oldPoints.get(i2).centerY - oldPoints.get(i).centerY), oldPoints.get(i2).centerX - oldPoints.get(i).centerX));
                lineLengths.add(Math.sqrt(Math.pow(oldPoints.get(i2).centerX - oldPoints.get(i).centerX, 2) + Math.pow(oldPoints.get(i2).centerY - oldPoints.get(i).centerY, 2)));
            }

            double offsetStart = 0;
            double offsetEnd = 0;

            // offsetStart and offsetEnd are the gaps between each end vertex and its endPoint.
            // After the move they are re-applied, stretched by the end line's length ratio, so
            // each end vertex keeps its place inside the visible end.
            if(!closed)
            {
                offsetStart = Math.sqrt(Math.pow(points.get(0).centerX - oldPoints.get(0).centerX,2) + Math.pow(points.get(0).centerY - oldPoints.get(0).centerY,2));
                lastIndex = points.size() - 1;
                offsetEnd = Math.sqrt(Math.pow(points.get(lastIndex).centerX - oldPoints.get(lastIndex).centerX,2) + Math.pow(points.get(lastIndex).centerY - oldPoints.get(lastIndex).centerY,2));
            }

            strokeWidth *= factorWidth;

            for (int i = 0; i < segments.size(); ++i)
            {
                ArrowShape s   = segments.get(i);
                // Reference point of the segment: points[0] for types 1 and 4, points[2]
                // otherwise. Its position along the line is what gets preserved.
                ControlPoint n = s.points[s.type == 1 || s.type == 4 ? 0 : 2];

                int intIndex = segmentStarts.get(i);
                ControlPoint p1 = oldPoints.get(intIndex);
                ControlPoint p2 = oldPoints.get((intIndex + 1) % points.size());

                // cLength is the reference point's distance from the line start, as a fraction of
                // the line length. With line (0,0)-(100,0) and the reference at (25,0) it is 0.25,
                // so on a new line of length 200 the point is re-placed 50 px from the new start.
                cLength[i] = (float)(Math.sqrt(Math.pow(n.centerX - p1.centerX, 2) + Math.pow(n.centerY - p1.centerY, 2))/lineLengths.get(intIndex));
                // byStart is 0 when the segment's rotation matches the line direction within 0.1
                // rad, else 1. The rebuilt segment then gets π added, which keeps its orientation
                // relative to the line.
                byStart[i] = Math.abs(lineAngles.get(intIndex) - s.rotation) < 0.1 ? 0 : 1;
                // byAngle is 1 when the direction from the line start to the reference point
                // differs from the line direction by 0.1 rad or more. In that case the re-placed
                // point is measured backwards from the new start.
                byAngle[i] = Math.abs(Math.atan2(-(n.centerY - p1.centerY), n.centerX - p1.centerX) - lineAngles.get(intIndex)) < 0.1 ? 0 : 1;

                s.strokeWidth *= factorWidth;
            }

            // Only missing positions are derived here; supplied entries are used as given.
            for(int i = 0; i < newPoints.size(); ++i)
            {
                if(newPoints.get(i) == null)
                {
                    newPoints.set(i,new ControlPoint(oldPoints.get(i).centerX*factorX,oldPoints.get(i).centerY*factorY,5,null));
                }
            }

            double[] newLineLengths = new double[lineLengths.size()];
            double[] newLineAngles  = new double[lineLengths.size()];
            float[]  newLineAlphas  = new float[lineLengths.size()];

            for (int i = 0; i < newLineLengths.length; ++i)
            {
                int i2 = (i + 1) % points.size();

                newLineLengths[i] = Math.sqrt(Math.pow(newPoints.get(i2).centerX - newPoints.get(i).centerX, 2) + Math.pow(newPoints.get(i2).centerY - newPoints.get(i).centerY, 2));
                // Stretch ratio of each line, used to scale segment width and height and the end
                // gaps. A line growing from 100 to 150 px gives 1.5.
                newLineAlphas[i] = (float)(newLineLengths[i]/lineLengths.get(i));

                newLineAngles[i] = Math.atan2(-(newPoints.get(i2).centerY - newPoints.get(i).centerY), newPoints.get(i2).centerX - newPoints.get(i).centerX);
            }

            // Vertices take the new positions first; on an open path the two end vertices are then
            // pushed inward by their stored gaps.
            for(int i=0; i < points.size(); ++i)
            {
                points.get(i).setPosition(newPoints.get(i).centerX,newPoints.get(i).centerY,5);
            }

            if(!closed)
            {
                // Moves vertex 0 from the new visible start along the first new line, toward
                // vertex 1, by offsetStart times that line's stretch. A 10 px gap on a line
                // stretched by 1.5 becomes 15 px.
                points.get(0).setPosition((float)(offsetStart*newLineAlphas[0]*Math.cos(newLineAngles[0])) + newPoints.get(0).centerX,
                        newPoints.get(0).centerY - (float)(offsetStart*newLineAlphas[0]*Math.sin(newLineAngles[0])), 5);

                lastIndex = points.size() - 1;

                // Same for the last vertex, walking back along the last line (its angle plus π)
                // from the new visible end.
                points.get(lastIndex).setPosition((float)(offsetEnd*newLineAlphas[lastIndex - 1]*Math.cos(newLineAngles[lastIndex - 1] + Math.PI)) + newPoints.get(lastIndex).centerX,
                        newPoints.get(lastIndex).centerY - (float)(offsetEnd*newLineAlphas[lastIndex - 1]*Math.sin(newLineAngles[lastIndex - 1] + Math.PI)), 5);
            }

            for (int i = 0; i < segments.size(); ++i)
            {
                ArrowShape s = segments.get(i);
                int next     = segmentStarts.get(i);

                ControlPoint n1 = newPoints.get(next);

                // Re-placed reference point: the stored fraction of the new line length, measured
                // from the new line start and walked backwards when byAngle is 1.
                float px = n1.centerX + (float)(cLength[i]*newLineLengths[next]*Math.cos(newLineAngles[next] + byAngle[i]*Math.PI));
                float py = n1.centerY - (float)(cLength[i]*newLineLengths[next]*Math.sin(newLineAngles[next] + byAngle[i]*Math.PI));

                // Segment size follows only its own line's stretch, so segments on a line whose
                // length did not change keep their size.
                s.width *= newLineAlphas[next];
                s.height *= newLineAlphas[next];

                // buildPoints is passed s.rotation, so setRotation has to run first for the new
                // angle to take effect.
                s.setRotation(newLineAngles[next] + byStart[i]*Math.PI);
                s.buildPoints(px,py,s.width,s.height,s.rotation);
            }

            // Order matters here. updateEndPoints needs the re-placed segments, updateBounds(1)
            // rebuilds bounds from the new vertices and clears the quarter-turn flag, and
            // buildRenderedPoints then maps into those bounds.
            updateEndPoints();
            updateBounds(1);

            buildRenderedPoints();

            for (int i = 0; i < segments.size(); ++i)
            {
                segments.get(i).computeScaledPoints();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void addSegment(float aw, float ah, int segStrokeColor, int segFillColor, float segStrokeWidth, int segPaintMode, int arrowType)
    {
        try
        {
            int i1 = closed ? 0 : points.size() - 2;
            int i2 = closed ? 1 : points.size() - 1;

            double angle = Math.atan2(-(points.get(i2).centerY - points.get(i1).centerY), points.get(i2).centerX - points.get(i1).centerX);

            float x1 = closed ? points.get(0).centerX : points.get(i2).centerX;
            float y1 = closed ? points.get(0).centerY : points.get(i2).centerY;

            if (!closed)
            {
                // The end counts as attached only with both attachment entries set. arrowType 1 is
                // excluded and keeps the plain anchor at the last vertex.
                if(attachA.get(i2) != -1 && attachB.get(i2) != -1 && arrowType != 1)
                {
                    double distToEnd = Math.sqrt(Math.pow(endPoints[1].centerX - points.get(i2).centerX, 2) + Math.pow(endPoints[1].centerY - points.get(i2).centerY, 2));

                    // An endPoint still on the last vertex means updateEndPoints found no segment
                    // point beyond that end. The vertex itself is pulled back toward the previous
                    // vertex by aw and becomes the anchor: with last line (0,0)-(100,0) and aw 20,
                    // the vertex moves to (80,0).
                    if (distToEnd < 0.1)
                    {
                        double distToSplit = Math.sqrt(Math.pow(points.get(i2).centerX - points.get(i1).centerX, 2) + Math.pow(points.get(i2).centerY - points.get(i1).centerY, 2)) - aw;

                        // Clamped to the smallest positive float, so when aw is at least the line
                        // length the vertex lands effectively on the previous vertex instead of
                        // passing it.
                        distToSplit = Math.max(Float.MIN_VALUE, distToSplit);

                        points.get(i2).setPosition(points.get(i1).centerX + (float) (distToSplit * Math.cos(angle)),
                                                   points.get(i1).centerY - (float) (distToSplit * Math.sin(angle)), 5);

                        x1 = points.get(i2).centerX;
                        y1 = points.get(i2).centerY;
                    }
                    else
                    {
                        // Otherwise the vertex stays put, and the anchor is aw back from the
                        // current endPoint along the line.
                        x1 = endPoints[1].centerX + (float) (aw * Math.cos(angle + Math.PI));
                        y1 = endPoints[1].centerY - (float) (aw * Math.sin(angle + Math.PI));
                    }
                }
            }

            // Type 4 uses aw for both dimensions; every other type uses ah as its height.
            float ah1 = arrowType != 4 ? ah : aw;

            ArrowShape sh1 = new ArrowShape(x1,y1,aw,ah1,arrowType,angle);
            sh1.setStyle(segStrokeColor,segFillColor,segStrokeWidth,segPaintMode,arrowType);
            sh1.setMode(0);

            segments.add(sh1);
            // Recorded as the same line used for the angle above, keeping segmentStarts parallel
            // to segments.
            segmentStarts.add(closed ? 0 : points.size() - 2);

            // The new segment can reach past an end, so endPoints are recomputed.
            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void updateBounds(int scale)
    {
        // Rebuilds bounds as a new array holding the vertices' axis-aligned minimum and maximum,
        // with [4] reset to 0 and [5] set to strokeWidth; with no vertices all four corners are 0.
        // Because the array is replaced, any earlier reference to it keeps the old values. A scale
        // of 1 also asks each segment to update its own bounds.
        try
        {
            bounds = new float[6];
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;

            if (points.size() > 0)
            {
                bounds[0] = points.get(0).centerX;
                bounds[1] = points.get(0).centerY;
                bounds[2] = points.get(0).centerX;
                bounds[3] = points.get(0).centerY;

                for (int i = 1; i < points.size(); ++i)
                {
                    if (points.get(i).centerX < bounds[0])
                    {
                        bounds[0] = points.get(i).centerX;
                    }
                    if (points.get(i).centerX > bounds[2])
                    {
                        bounds[2] = points.get(i).centerX;
                    }
                    if (points.get(i).centerY < bounds[1])
                    {
                        bounds[1] = points.get(i).centerY;
                    }
                    if (points.get(i).centerY > bounds[3])
                    {
                        bounds[3] = points.get(i).centerY;
                    }
                }
            }

            // Clearing [4] drops any quarter-turn toggle, since the rectangle now comes straight
            // from the vertices.
            bounds[4] = 0;
            bounds[5] = strokeWidth;

            if(scale == 1)
            {
                for (int i = 0; i < segments.size(); ++i)
                {
                    segments.get(i).updateBounds();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void slideSegment(int segIndex, float dx, float dy)
    {
        try
        {
            // Slides a segment along its line by the part of the drag that lies along that line.
            // When it runs past either end, it moves onto the neighbouring line. hitDistance stays
            // within -startDistance to endDistance.
            ArrowShape s = segments.get(segIndex);

            // The segment's current line runs from points[next] to the following vertex, wrapping
            // to vertex 0 on a closed path.
            int next     = segmentStarts.get(segIndex);

            ControlPoint p1 = points.get(next);
            ControlPoint p2 = points.get((next + 1) % points.size());

            double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            double dragAngle = Math.atan2(-dy,dx);
            double segAngle = Math.atan2(-(p2.centerY - p1.centerY),p2.centerX - p1.centerX);

            // Projects the drag onto the line as its length times the cosine of the angle between
            // them. With a horizontal line, a drag of (10, 0) gives 10, a drag of (0, 10) gives 0,
            // and a drag against the line gives a negative value. Taking abs does not change the
            // cosine.
            double onSegment = distance*Math.cos(Math.abs(dragAngle - segAngle));

            // 0 when the segment points along its line within 0.1 rad, 1 when it is reversed. It
            // adds π to the new line's angle and chooses the anchor offsets below.
            double sameDirection = Math.abs(s.rotation - segAngle) < 0.1 ? 0 : 1;

            int moveType  = 0;
            int newSegIndex   = next;

            if(s.hitDistance + onSegment <= -s.startDistance) //slid past the start of its line
            {
               // Clamps the move so hitDistance lands exactly on -startDistance rather than past
               // it.
               onSegment = -s.startDistance - s.hitDistance;

               if(next > 0)
               {
                   newSegIndex--;
               }
               else if(next == 0)
               {
                   if (closed)
                   {
                       newSegIndex = points.size() - 1;
                   }
               }

               if(newSegIndex != next)
               {
                   p2 = points.get(newSegIndex); //start of the previous line, p1 becomes its end
                   moveType = -1;
               }
            }
            else if(s.hitDistance + onSegment >= s.endDistance) //slid past the end of its line
            {
                // Clamped so hitDistance lands exactly on endDistance.
                onSegment = s.endDistance - s.hitDistance;

                if(!closed)
                {
                    newSegIndex = next < (points.size() - 2) ? (next + 1) : next;
                }
                else
                {
                    newSegIndex = (next + 1) % points.size();
                }

                if(newSegIndex != next)
                {
                    p1 = points.get((newSegIndex + 1) % points.size()); //end of the next line
                    p2 = points.get(newSegIndex); //start of the next line

                    moveType = 1;
                }
            }

            // The translation uses the current line's angle; the clamp above keeps it within what
            // remains of the current line before any switch.
            float dxSeg = (float)(onSegment*Math.cos(segAngle));
            float dySeg = -(float)(onSegment*Math.sin(segAngle));

            s.hitDistance += onSegment;
            s.translate(dxSeg,dySeg);

            // moveType is nonzero only when one of the clamps picked a different line, so this
            // runs only on a crossing.
            if(newSegIndex != next && p1 != null && p2 != null && moveType != 0) //move the segment onto the neighbouring line
            {
                double newAngle;

                // Direction from p2 to p1. In both branches that is the new line's own direction,
                // because p2 is its start and p1 its end.
                newAngle = Math.atan2(-(p1.centerY - p2.centerY),
                        p1.centerX - p2.centerX);
                newAngle += Math.PI * sameDirection;

                s.setRotation(newAngle);

                // Moving backwards, the anchor starts at the shared vertex, which is the new
                // line's end, and is shifted against the segment's new angle.
                if(moveType == -1)
                {
                    float startX = p1.centerX;
                    float startY = p1.centerY;

                    if(s.type == 4) //offset the anchor from the vertex by half the segment's width
                    {
                        startX += (float) (s.width / 2 * Math.cos(Math.PI + newAngle));
                        startY -= (float) (s.width / 2 * Math.sin((Math.PI + newAngle)));
                    }
                    else if (s.type == 2 || s.type == 3)
                    {
                        // Types 2 and 3 are set back by a full width only when they point along
                        // the line; reversed ones are anchored on the vertex itself.
                        if(sameDirection == 0)
                        {
                            startX += (float) (s.width * Math.cos(Math.PI + newAngle));
                            startY -= (float) (s.width * Math.sin((Math.PI + newAngle)));
                        }
                    }

                    s.buildPoints(startX,startY,s.width,s.height,s.rotation);

                    // segmentStarts changes only after the rebuild, and then measure is given the
                    // new line's start and end points.
                    segmentStarts.set(segIndex,newSegIndex);
                    s.measure(new PointF(p2.centerX,p2.centerY),new PointF(p1.centerX,p1.centerY));
                }
                else if(moveType == 1)
                {
                    // Moving forwards, the anchor is the shared vertex at the new line's start. It
                    // is shifted along the segment's new angle, by half the width for type 4 and
                    // by the full width for reversed types 2 and 3.
                    float endX = p2.centerX;
                    float endY = p2.centerY;

                    if(s.type == 4) //same as above, for the next line
                    {
                        endX += (float) (s.width / 2 * Math.cos(newAngle));
                        endY -= (float) (s.width / 2*Math.sin(newAngle));
                    }
                    else if (s.type == 2 || s.type == 3)
                    {
                        if(sameDirection == 1)
                        {
                            endX += (float) (s.width * Math.cos(newAngle));
                            endY -= (float) (s.width * Math.sin(newAngle));
                        }
                    }

                    s.buildPoints(endX,endY,s.width,s.height,s.rotation);

                    segmentStarts.set(segIndex,newSegIndex);
                    s.measure(new PointF(p2.centerX,p2.centerY),new PointF(p1.centerX,p1.centerY));
                }
            }

            // Segments can define the visible ends, so endPoints follow the slide.
            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void adjustNeighbors(int index, float x, float y, int constrain)
    {
        // Moves vertex index to (x, y) by handing each line that meets it to an EditableLine along
        // with that line's segments. adjustSegments moves the chosen handle and the segments, and
        // the resulting endpoints are copied back into points. The first line gets the target and
        // constrain; the second line is then moved to the first line's new shared end with
        // constrain 0, so both lines still meet. Open paths branch on size and position because
        // their end lines have only one neighbour.
        try
        {
            if(!closed)
            {
                if(points.size() == 2) //special case
                {
                    // Two vertices form a single line, so index goes straight through as the
                    // EditableLine handle and must be 0 or 1. Both vertices are copied back
                    // because either may have moved.
                    EditableLine segment = new EditableLine(null,points.get(0).centerX,points.get(0).centerY,points.get(1).centerX,points.get(1).centerY);

                    for(int i = 0; i < segments.size(); ++i)
                    {
                        if(segmentStarts.get(i) == 0)
                        {
                            segment.segments.add(segments.get(i));
                        }
                    }

                    segment.updateHandles();
                    segment.adjustSegments(index,x,y,constrain);

                    points.get(0).setPosition(segment.endpoints[0].x,segment.endpoints[0].y,5);
                    points.get(1).setPosition(segment.endpoints[1].x,segment.endpoints[1].y,5);
                }
                else //regular handling
                {
                    if (points.size() == 3 && index == 1) //special case 2
                    {
                        EditableLine segment1 = new EditableLine(null, points.get(0).centerX, points.get(0).centerY, points.get(1).centerX, points.get(1).centerY);

                        for (int i = 0; i < segments.size(); ++i)
                        {
                            if (segmentStarts.get(i) == 0)
                            {
                                segment1.segments.add(segments.get(i));
                            }
                        }

                        segment1.updateHandles();
                        segment1.adjustSegments(1, x, y, constrain);

                        EditableLine segment2 = new EditableLine(null, points.get(1).centerX, points.get(1).centerY, points.get(2).centerX, points.get(2).centerY);

                        for (int i = 0; i < segments.size(); ++i)
                        {
                            if (segmentStarts.get(i) == 1)
                            {
                                segment2.segments.add(segments.get(i));
                            }
                        }

                        segment2.updateHandles();
                        segment2.adjustSegments(0, segment1.endpoints[1].x, segment1.endpoints[1].y, 0);

                        points.get(0).setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                        points.get(1).setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                        points.get(2).setPosition(segment2.endpoints[1].x, segment2.endpoints[1].y, 5);
                    }
                    else if (points.size() > 3 && (index == 1 || index == points.size() - 2))
                    {
                        if (index == 1)
                        {
                            EditableLine segment1 = new EditableLine(null, points.get(0).centerX, points.get(0).centerY, points.get(1).centerX, points.get(1).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == 0)
                                {
                                    segment1.segments.add(segments.get(i));
                                }
                            }

                            segment1.updateHandles();
                            segment1.adjustSegments(1, x, y, constrain);

                            EditableLine segment2 = new EditableLine(null, points.get(1).centerX, points.get(1).centerY, points.get(2).centerX, points.get(2).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == 1)
                                {
                                    segment2.segments.add(segments.get(i));
                                }
                            }

                            segment2.updateHandles();
                            segment2.handles[1].setPosition(segment2.endpoints[1].x, segment2.endpoints[1].y, 5);
                            segment2.adjustSegments(0, segment1.endpoints[1].x, segment1.endpoints[1].y, 0);

                            points.get(0).setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                            points.get(1).setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                        }
                        else if (index == points.size() - 2)
                        {
                            // Mirror of the index 1 case at the other end. The last line moves its
                            // start handle, the line before it follows with its far handle set
                            // first, and the last two vertices are copied back.
                            EditableLine segment1 = new EditableLine(null, points.get(points.size() - 2).centerX, points.get(points.size() - 2).centerY, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == points.size() - 2)
                                {
                                    segment1.segments.add(segments.get(i));
                                }
                            }

                            segment1.updateHandles();
                            segment1.adjustSegments(0, x, y, constrain);

                            EditableLine segment2 = new EditableLine(null, points.get(points.size() - 3).centerX, points.get(points.size() - 3).centerY, points.get(points.size() - 2).centerX, points.get(points.size() - 2).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == points.size() - 3)
                                {
                                    segment2.segments.add(segments.get(i));
                                }
                            }

                            segment2.updateHandles();
                            segment2.handles[0].setPosition(segment2.endpoints[0].x, segment2.endpoints[0].y, 5);
                            segment2.adjustSegments(1, segment1.endpoints[0].x, segment1.endpoints[0].y, 0);

                            points.get(points.size() - 2).setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                            points.get(points.size() - 1).setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                        }
                    }
                    else
                    {
                        // Remaining cases: an end vertex, which touches one line, or an interior
                        // vertex away from the ends, which touches two.
                        if (index == 0)
                        {
                            EditableLine segment1 = new EditableLine(null, points.get(0).centerX, points.get(0).centerY, points.get(1).centerX, points.get(1).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == 0)
                                {
                                    segment1.segments.add(segments.get(i));
                                }
                            }

                            segment1.updateHandles();
                            segment1.handles[1].setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                            segment1.adjustSegments(0, x, y, constrain);

                            points.get(0).setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                        }
                        else if (index == points.size() - 1)
                        {
                            EditableLine segment1 = new EditableLine(null, points.get(points.size() - 2).centerX, points.get(points.size() - 2).centerY, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == points.size() - 2)
                                {
                                    segment1.segments.add(segments.get(i));
                                }
                            }

                            segment1.updateHandles();
                            segment1.handles[0].setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                            segment1.adjustSegments(1, x, y, constrain);

                            points.get(points.size() - 1).setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                        }
                        else
                        {
                            // Interior vertex: line index - 1 ends at it and line index starts at
                            // it. Only the vertex itself is written back.
                            EditableLine segment1 = new EditableLine(null, points.get(index - 1).centerX, points.get(index - 1).centerY, points.get(index).centerX, points.get(index).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == index - 1)
                                {
                                    segment1.segments.add(segments.get(i));
                                }
                            }

                            segment1.updateHandles();
                            segment1.handles[0].setPosition(segment1.endpoints[0].x, segment1.endpoints[0].y, 5);
                            segment1.adjustSegments(1, x, y, constrain);

                            EditableLine segment2 = new EditableLine(null, points.get(index).centerX, points.get(index).centerY, points.get(index + 1).centerX, points.get(index + 1).centerY);

                            for (int i = 0; i < segments.size(); ++i)
                            {
                                if (segmentStarts.get(i) == index)
                                {
                                    segment2.segments.add(segments.get(i));
                                }
                            }

                            segment2.updateHandles();
                            segment2.handles[1].setPosition(segment2.endpoints[1].x, segment2.endpoints[1].y, 5);
                            segment2.adjustSegments(0, segment1.endpoints[1].x, segment1.endpoints[1].y, 0);

                            points.get(index).setPosition(segment1.endpoints[1].x, segment1.endpoints[1].y, 5);
                        }
                    }
                }
            }
            else
            {
                int index1 = (index - 1 + points.size()) % points.size();
                int index3 = (index + 1) % points.size();

                EditableLine segment1 = new EditableLine(null,points.get(index1).centerX,points.get(index1).centerY,points.get(index).centerX,points.get(index).centerY);

                for(int j = 0; j < segments.size(); ++j)
                {
                    if(segmentStarts.get(j) == index1)
                    {
                        segment1.segments.add(segments.get(j));
                    }
                }

                segment1.updateHandles();
                segment1.handles[0].setPosition(segment1.endpoints[0].x,segment1.endpoints[0].y, 5);
                segment1.adjustSegments(1,x,y,constrain);

                EditableLine segment2 = new EditableLine(null,points.get(index).centerX,points.get(index).centerY,points.get(index3).centerX,points.get(index3).centerY);

                for(int k = 0; k < segments.size(); ++k)
                {
                    if(segmentStarts.get(k) == index)
                    {
                        segment2.segments.add(segments.get(k));
                    }
                }

                segment2.updateHandles();
                segment2.handles[1].setPosition(segment2.endpoints[1].x, segment2.endpoints[1].y, 5);
                segment2.adjustSegments(0,segment1.endpoints[1].x,segment1.endpoints[1].y, 0);

                points.get(index).setPosition(segment1.endpoints[1].x,segment1.endpoints[1].y, 5);
            }

            // Segments may have moved with the lines, so the visible ends are recomputed.
            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void dragPoint(ControlPoint newPoint, int attA, int attB, int action, int index, int intConstrained, int intShift)
    {
        // Handles a vertex drag for action 1 only; actions 0 and 2 and any other value leave the
        // path unchanged. When intConstrained is -1, newPoint's hit area decides whether the drag
        // still covers the vertex's current spot; 1 forces the move and 0 refuses it. A moved
        // vertex takes attA and attB as its attachment pair, and a refused one loses its
        // attachment.
        try
        {
            // endPoints are refreshed first, so withEnds reflects the current segment layout.
            updateEndPoints();
            ArrayList<ControlPoint> withEnds = getPointsWithEnds();

            switch (action)
            {
                case 0:
                case 2:
                    break;
                case 1:
                {
                    boolean constrained = intConstrained == -1 ? newPoint.contains(withEnds.get(index).centerX, withEnds.get(index).centerY) : intConstrained == 1;
                    if (constrained)
                    {
                        if(!closed)
                        {
                            // Interior vertex of an open path: the drag position is used directly.
                            if (index > 0 && index < points.size() - 1)
                            {
                                adjustNeighbors(index, newPoint.centerX, newPoint.centerY, 0);
                            }
                            else if (index == 0)
                            {
                                // For vertex 0 the drag position stands for the visible start, so
                                // the vertex is placed d1, the current gap to endPoints[0], back
                                // toward the next point. With a gap of 15, the drag at (200,100)
                                // and the next point at (100,100), the angle is 0 and the vertex
                                // goes to (185,100).
                                double d1 = Math.sqrt(Math.pow(points.get(0).centerX - endPoints[0].centerX, 2) +
                                        Math.pow(points.get(0).centerY - endPoints[0].centerY, 2));

                                double angle1 = Math.atan2(-(newPoint.centerY - withEnds.get(1).centerY), newPoint.centerX - withEnds.get(1).centerX);
                                float targetX1 = newPoint.centerX + (float) (d1 * Math.cos(Math.PI + angle1));
                                float targetY1 = newPoint.centerY - (float) (d1 * Math.sin(angle1 + Math.PI));

                                adjustNeighbors(0, targetX1, targetY1, 0);
                            }
                            else if (index == points.size() - 1)
                            {
                                // Same for the last vertex, using the gap to endPoints[1] and the
                                // direction from the point before it.
                                double d2 = Math.sqrt(Math.pow(points.get(points.size() - 1).centerX - endPoints[1].centerX, 2) +
                                        Math.pow(points.get(points.size() - 1).centerY - endPoints[1].centerY, 2));

                                double angle2 = Math.atan2(-(newPoint.centerY - withEnds.get(points.size() - 2).centerY),
                                        newPoint.centerX - withEnds.get(points.size() - 2).centerX);
                                float targetX2 = newPoint.centerX + (float) (d2 * Math.cos(Math.PI + angle2));
                                float targetY2 = newPoint.centerY - (float) (d2 * Math.sin(angle2 + Math.PI));

                                adjustNeighbors(points.size() - 1, targetX2, targetY2, 0);
                            }
                        }
                        else
                        {
                            adjustNeighbors(index, newPoint.centerX, newPoint.centerY, 0);
                        }

                        // Attachments are recorded only after a move.
                        attachA.set(index, attA);
                        attachB.set(index, attB);

                        // allSet becomes true when at least two different vertices each have both
                        // attachment entries set; only then is the attachment state snapshotted.
                        boolean allSet = false;

                        for(int i = 0; i < points.size(); ++i)
                        {
                            for(int j = 0; j < points.size(); ++j)
                            {
                                if (j != i)
                                {
                                    if (attachA.get(i) != -1 && attachB.get(i) != -1 && attachA.get(j) != -1 && attachB.get(j) != -1)
                                    {
                                        allSet = true;
                                        break;
                                    }
                                }
                            }
                            if(allSet)
                            {
                                break;
                            }
                        }

                        if(allSet)
                        {
                            saveAttachments();
                        }
                    }
                    else
                    {
                        // A drag that no longer covers the vertex detaches it.
                        attachA.set(index, -1);
                        attachB.set(index, -1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void setClosed(boolean flag)
    {
        // Only the flag changes; endPoints keep their positions until updateEndPoints runs.
        this.closed = flag;
    }

    //**************************************************************************************************************************
    public void rotateQuarter(int[] point)
    {
        // Turns the bounds rectangle a quarter turn by mapping each corner (x, y) to (point[1] -
        // y, x), and flips the [4] toggle that buildRenderedPoints reads to swap axes. Bounds (10,
        // 20, 50, 80) with point[1] = 100 become (80, 10, 20, 50), so the first x can end up
        // larger than the second. Vertices and savedBounds are not changed.
        try
        {
            float saveX1 = bounds[0];
            float saveY1 = bounds[1];

            float saveX2 = bounds[2];
            float saveY2 = bounds[3];

            bounds[0] = point[1] - saveY1;
            bounds[1] = saveX1;
            bounds[2] = point[1] - saveY2;
            bounds[3] = saveX2;

            // Two quarter turns bring the toggle back to 0, matching the axis swap in
            // buildRenderedPoints.
            bounds[4] = bounds[4] != 0 ? 0 : 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void transform(int[] point, int scaleFlag)
    {
        // With scaleFlag 1, shifts the saved snapshot by -point and rebuilds bounds from it,
        // keeping the current horizontal scale relative to the snapshot; otherwise it only shifts
        // bounds by -point. scaleX is measured before the snapshot moves and is reused for y and
        // for the width in [5]. Saved x 100..200, current x 100..300 and point (50, 0) give scaleX
        // 2, saved x 50..150 and bounds x 100..300.
        try
        {
            if(scaleFlag == 1)
            {
                float scaleX = (bounds[2] - bounds[0])/(savedBounds[2] - savedBounds[0]);

                // savedBounds itself changes, so later scale and transform calls work from the
                // shifted snapshot.
                savedBounds[0] -= point[0];
                savedBounds[1] -= point[1];
                savedBounds[2] -= point[0];
                savedBounds[3] -= point[1];

                bounds[0] = savedBounds[0]*scaleX;
                bounds[1] = savedBounds[1]*scaleX;
                bounds[2] = savedBounds[2]*scaleX;
                bounds[3] = savedBounds[3]*scaleX;

                bounds[5] = savedBounds[5]*scaleX;
            }
            else
            {
                bounds[0] -= point[0];
                bounds[1] -= point[1];
                bounds[2] -= point[0];
                bounds[3] -= point[1];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void setContext(Context cx)
    {
        context = cx;
    }

    //**************************************************************************************************************************
    public void drawOnBitmap(Bitmap toDrawOn, int drawSegments)
    {
        // Canvas(Bitmap) needs a mutable bitmap. Otherwise it throws, the exception is caught
        // here, and nothing is drawn.
        try
        {
            draw(new Canvas(toDrawOn),drawSegments);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void draw(Canvas canvas, int drawSegments)
    {
        // Draws the vertex path with the shape's own colours and strokeWidth: fill first, then
        // stroke, then the segments when drawSegments is 1. A closed path adds an explicit line
        // back to vertex 0 before close(). With no vertices, points.get(0) throws and nothing is
        // drawn.
        try
        {
            // paint strokes the outline and paint1 fills it. Each is set up only when its
            // paintMode test passes, and is drawn under the same test below.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

            if((paintMode == 1 || paintMode == 3) && closed)
            {
                paint1.setColor(fillColor);
                paint1.setStyle(Paint.Style.FILL);
            }

            if((paintMode == 1 && !closed) || paintMode == 2 || paintMode == 3)
            {
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                switch (dashStyle)
                {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        // Fixed 20 px dashes and gaps, independent of stroke width.
                        float[] dashPattern2 = {20, 20};
                        paint.setPathEffect(new DashPathEffect(dashPattern2, 0));
                        break;
                    case 3:
                        // The dash equals the stroke width and the gap grows with it: width 1
                        // gives {1, 2} and width 10 gives {10, 15}.
                        float[] dashPattern3 = {strokeWidth, 2 + 13 * (strokeWidth - 1)/9};
                        paint.setPathEffect(new DashPathEffect(dashPattern3, 0));
                        break;
                }
            }

            Path path = new Path();
            path.moveTo(points.get(0).centerX, points.get(0).centerY);

            for (int i = 1; i < points.size(); ++i)
            {
                path.lineTo(points.get(i).centerX,points.get(i).centerY);
            }

            if(closed)
            {
                path.lineTo(points.get(0).centerX,points.get(0).centerY);
                path.close();
            }

            // Fill is drawn before the stroke, so the outline stays visible over it.
            if((paintMode == 1 || paintMode == 3) && closed)
            {
                canvas.drawPath(path,paint1);
            }

            if((paintMode == 1 && !closed) || paintMode == 2 || paintMode == 3)
            {
                canvas.drawPath(path,paint);
            }

            // Segments come last, so they are drawn over the path.
            if(drawSegments == 1)
            {
                for (int i = 0; i < segments.size(); ++i)
                {
                    segments.get(i).draw(canvas);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void drawWithColors(Canvas canvas, int highlightColor, int colorStroke, int colorFill)
    {
        try
        {
            // Draws renderedPoints rather than the vertices, with stroke width bounds[5] and dash
            // lengths scaled by bounds[5] / strokeWidth, so the pattern grows with the shape.
            // Segments are not drawn.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

            if((paintMode == 1 || paintMode == 3) && closed)
            {
                paint1.setStyle(Paint.Style.FILL);
            }

            if((paintMode == 1 && !closed) || paintMode == 2 || paintMode == 3)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(bounds[5]);

                switch (dashStyle)
                {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        // With strokeWidth 4 and bounds[5] 8, dashes and gaps are 40 px.
                        float[] dashPattern2 = {20*bounds[5]/strokeWidth, 20*bounds[5]/strokeWidth};
                        paint.setPathEffect(new DashPathEffect(dashPattern2, 0));
                        break;
                    case 3:
                        // The same pattern as in draw for strokeWidth, scaled by bounds[5] /
                        // strokeWidth to match the rendered width.
                        float[] dashPattern3 = {bounds[5],
                                                (2f + 13f * (strokeWidth - 1f)/9f)*bounds[5]/strokeWidth};

                        paint.setPathEffect(new DashPathEffect(dashPattern3, 0));
                        break;
                }
            }

            // When both arguments match the shape's own colours, both paints use highlightColor;
            // any difference uses the arguments as given.
            if(colorStroke == strokeColor && colorFill == fillColor)
            {
                paint.setColor(highlightColor);
                paint1.setColor(highlightColor);
            }
            else
            {
                paint.setColor(colorStroke);
                paint1.setColor(colorFill);
            }

            Path path = new Path();
            path.moveTo(renderedPoints.get(0).centerX, renderedPoints.get(0).centerY);

            for (int i = 1; i < renderedPoints.size(); ++i)
            {
                path.lineTo(renderedPoints.get(i).centerX,renderedPoints.get(i).centerY);
            }

            if(closed)
            {
                path.lineTo(renderedPoints.get(0).centerX,renderedPoints.get(0).centerY);
                path.close();
            }

            if((paintMode == 1 || paintMode == 3) && closed)
            {
                canvas.drawPath(path,paint1);
            }

            if((paintMode == 1 && !closed) || paintMode == 2 || paintMode == 3)
            {
                canvas.drawPath(path,paint);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    //**************************************************************************************************************************
    public void setStyle(int outline, int fill, float width, int dash, int mode)
    {
        // Plain assignment: nothing is redrawn or recomputed here, and the segments keep their own
        // style.
        try
        {
            strokeColor = outline;
            fillColor   = fill;
            strokeWidth = width;
            dashStyle   = dash;
            paintMode    = mode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void setSegmentControl(int sIndex, int index, float x, float y)
    {
        try
        {
            // adjustPoint receives the control index, the target, and the start and end of the
            // segment's line taken from segmentStarts. endPoints are refreshed afterwards because
            // the segment's points may now lie beyond an end.
            int next = segmentStarts.get(sIndex);

            ControlPoint p1 = points.get(next);
            ControlPoint p2 = points.get((next + 1) % points.size());

            PointF  p1P = new PointF(p1.centerX,p1.centerY);
            PointF  p2P = new PointF(p2.centerX,p2.centerY);

            segments.get(sIndex).adjustPoint(index,x,y,p1P,p2P);
            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void setSegmentStyle(int index, int segStrokeColor, int segFillColor, float strokeWidth, int segPaintMode, int type)
    {
        try
        {
            // A type change calls the segment's dragPoint with its line's start and end plus the
            // new style; the same type only restyles the segment. The strokeWidth parameter
            // shadows the field, so the path's own width is untouched.
            if (segments.get(index).type != type)
            {
                int next = segmentStarts.get(index);

                ControlPoint p1 = points.get(next);
                ControlPoint p2 = points.get((next + 1) % points.size());

                PointF p1P = new PointF(p1.centerX, p1.centerY);
                PointF p2P = new PointF(p2.centerX, p2.centerY);

                segments.get(index).dragPoint(p1P, p2P, segStrokeColor, segFillColor, strokeWidth, segPaintMode, type);

            }
            else
            {
                segments.get(index).setStyle(segStrokeColor,segFillColor,strokeWidth,segPaintMode,type);
            }

            updateEndPoints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void mirrorBounds(int horizontal, int[] center)
    {
        try
        {
            // horizontal 1 reflects x as center[0] - x, and 2 reflects y as center[1] - y; other
            // values change nothing. With center[0] 100, x 10..40 becomes 90..60, leaving the
            // corners reversed, which buildRenderedPoints reads as a sign flip.
            if(horizontal == 1)
            {
                bounds[0] = center[0] - bounds[0];
                bounds[2] = center[0] - bounds[2];
            }
            else if(horizontal == 2)
            {
                bounds[1] = center[1] - bounds[1];
                bounds[3] = center[1] - bounds[3];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void attachToTargets(int[] attachments,
                                ArrayList<ControlPoint> thisPoints,
                                ArrayList<Integer> othersA,
                                ArrayList<Integer> othersB,
                                ArrayList<ControlPoint> targetPoints)
    {
        try
        {
            // Snaps this path onto one nearby attachment. attachments[i] names a vertex of this
            // path, which is also its entry in targetPoints, that should meet thisPoints[i], while
            // othersA[i] and othersB[i] are the pair to record there. thisPoints, othersA and
            // othersB run in parallel, and attachments needs at least as many entries. If no
            // candidate covers its target, every attachment is cleared.
            boolean specific = false;
            boolean intersecting = false;

            // A candidate counts when its entry is set, its point is not null, and its hit area
            // contains the named target point.
            for (int i = 0; i < thisPoints.size(); ++i)
            {
                if(attachments[i] != -1 && thisPoints.get(i) != null)
                {
                    if (thisPoints.get(i).contains(targetPoints.get(attachments[i]).centerX, targetPoints.get(attachments[i]).centerY))
                    {
                        specific = true;
                        break;
                    }
                }
            }

            if(specific)
            {
                int nearestIndex = -1;
                ControlPoint nearest = null;
                // min starts very large, so the first covering candidate always takes it.
                double min = Integer.MAX_VALUE;

                for (int i = 0; i < attachments.length; ++i)
                {
                    if (attachments[i] != -1 && thisPoints.get(i) != null)
                    {
                        if (thisPoints.get(i).contains(targetPoints.get(attachments[i]).centerX, targetPoints.get(attachments[i]).centerY))
                        {
                            double dist = targetPoints.get(attachments[i]).distanceTo(thisPoints.get(i).centerX, thisPoints.get(i).centerY);

                            if (dist < min)
                            {
                                min = dist;
                                nearest = thisPoints.get(i);
                                nearestIndex = i;
                            }

                            // Used only when the snapshot has one entry per vertex. If candidate i
                            // and another candidate j both name vertices whose saved attachA
                            // equals their own othersA, the candidates are intersecting and
                            // candidate i is chosen outright.
                            if (savedAttachA.size() == points.size())
                            {
                                for (int j = 0; j < attachments.length; ++j)
                                {
                                    if (j != i)
                                    {
                                        if (othersA.get(i) != -1 && savedAttachA.get(attachments[i]).equals(othersA.get(i)))
                                        {
                                            if(attachments[j] != -1 && othersA.get(j) != -1 && savedAttachA.get(attachments[j]).equals(othersA.get(j)))
                                            {
                                                intersecting = true;
                                                nearest = thisPoints.get(i);
                                                nearestIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // An intersection ends the search at once, overriding the
                            // nearest-distance choice.
                            if(intersecting)
                            {
                                break;
                            }
                        }
                    }
                }

                if (nearestIndex != -1 && nearest != null)
                {
                    int vertexIndex = attachments[nearestIndex];
                    // Shifts the whole path by the vector from the chosen vertex's target point to
                    // the candidate. translate clears every attachment, so the pairs below must be
                    // set after it.
                    translate(nearest.centerX - targetPoints.get(vertexIndex).centerX,
                              nearest.centerY - targetPoints.get(vertexIndex).centerY);

                    for(int i = 0; i < points.size(); ++i)
                    {
                        if(i == vertexIndex)
                        {
                            attachA.set(i,othersA.get(nearestIndex)); //snap to only the nearest target
                            attachB.set(i,othersB.get(nearestIndex));
                        }
                        else
                        {
                            if(intersecting)
                            {
                                attachA.set(i,savedAttachA.get(i)); //retain crossing attachments if intersection detected
                                attachB.set(i,savedAttachB.get(i));
                            }
                            else
                            {
                                attachA.set(i, -1); //reset all other attachments to this shape
                                attachB.set(i, -1);
                            }
                        }
                    }
                }
                else
                {
                    // Fallback when no candidate was chosen: nothing moves and every attachment is
                    // cleared.
                    for(int i = 0; i < points.size(); ++i)
                    {
                        attachA.set(i,-1);
                        attachB.set(i,-1);
                    }
                }

                // The same two-vertex rule as in dragPoint decides whether to snapshot the
                // attachments.
                boolean allSet = false;

                for(int i = 0; i < points.size(); ++i)
                {
                    for(int j = 0; j < points.size(); ++j)
                    {
                        if (j != i)
                        {
                            if (attachA.get(i) != -1 && attachB.get(i) != -1 && attachA.get(j) != -1 && attachB.get(j) != -1)
                            {
                                allSet = true;
                                break;
                            }
                        }
                    }
                    if(allSet)
                    {
                        break;
                    }
                }

                if(allSet)
                {
                    saveAttachments();
                }

            }
            else
            {
                // Nothing covers its target, so the path stays where it is and all its attachments
                // are cleared.
                for(int i = 0; i < points.size(); ++i)
                {
                    attachA.set(i,-1);
                    attachB.set(i,-1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public boolean containsPoint(float x, float y)
    {
        try
        {
            // Hit test on the vertices. A hit is a vertex hit area, a line within EditableLine's
            // nearness test, or, for a closed path, the polygon interior. Which of these count
            // depends on paintMode, as decided at the end, and a vertex hit skips the other tests.
            boolean contHandle = false;

            for (int i = 0; i < points.size(); ++i)
            {
                if (points.get(i).contains(x, y))
                {
                    contHandle = true;
                    break;
                }
            }

            boolean contSegment = false;
            boolean insidePolygon = false;

            if (contHandle == false)
            {
                if (points.size() > 1)
                {
                    for (int i = 0; i < points.size() - 1; ++i)
                    {
                        EditableLine line = new EditableLine(context, points.get(i).centerX, points.get(i).centerY,
                                points.get(i + 1).centerX, points.get(i + 1).centerY);

                        // Tolerance width passed to the line: 0 for paintMode 1, strokeWidth
                        // otherwise.
                        line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                        if (line.isNearSegment(x, y))
                        {
                            contSegment = true;
                            break;
                        }
                    }

                    // The closing line is tested only for a closed path with at least three
                    // vertices.
                    if (!contSegment && points.size() > 2 && closed)
                    {
                        EditableLine line = new EditableLine(context, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY,
                                points.get(0).centerX, points.get(0).centerY);

                        line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                        if (line.isNearSegment(x, y))
                        {
                            contSegment = true;
                        }
                    }
                }

                // The interior test runs on open paths as well, but its result counts only when
                // the path is closed.
                if (points.size() > 2)
                {
                    PointF[] pnts = new PointF[points.size()];

                    for (int i = 0; i < points.size(); ++i)
                    {
                        pnts[i] = new PointF(points.get(i).centerX,points.get(i).centerY);
                    }

                    insidePolygon = isInsidePolygon(pnts,points.size(),new PointF(x,y));
                }
            }

            boolean contains = false;

            // Filled modes also count the interior of a closed path, paintMode 2 counts only
            // outline and vertices, and any other mode is never hit.
            if(paintMode == 1 || paintMode == 3)
            {
                contains = (closed && insidePolygon) || contSegment || contHandle;
            }
            else if(paintMode == 2)
            {
                contains = contSegment || contHandle;
            }

            return contains;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //**************************************************************************************************************************
    public boolean touchesPath(int x, int y)
    {
        // Tests the integer point against each line's intersectsRect, and against the closing line
        // when closed. For paintMode 1 or 3 on a closed path it also runs the polygon interior
        // test at half of x and half of y. Returns false when nothing matches, including after a
        // caught exception.
        boolean touch = false;
        try
        {
            for (int i = 0; i < points.size() - 1; ++i)
            {
                int j = i + 1;
                EditableLine line = new EditableLine(context, points.get(i).centerX, points.get(i).centerY,
                        points.get(j).centerX, points.get(j).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                if (line.intersectsRect(x, y))
                {
                    touch = true;
                    break;
                }
            }

            if (!touch && points.size() > 2 && closed)
            {
                EditableLine line = new EditableLine(context, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY,
                        points.get(0).centerX, points.get(0).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                if (line.intersectsRect(x, y))
                {
                    touch = true;
                }
            }

            if (!touch && (paintMode == 1 || paintMode == 3))
            {
                if (closed)
                {
                    if (containsInPolygon(x / 2f, y / 2f))
                    {
                        touch = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return touch;
        }
        return touch;
    }

    //**************************************************************************************************************************
    boolean onSegment(PointF p, PointF q, PointF r)
    {
        // Checks only that q lies inside the bounding box of p and r. Callers use it after
        // orientation found the three points collinear, where the box test means q is on segment
        // pr.
        if (q.x <= Math.max(p.x, r.x) &&
                q.x >= Math.min(p.x, r.x) &&
                q.y <= Math.max(p.y, r.y) &&
                q.y >= Math.min(p.y, r.y))
        {
            return true;
        }

        return false;
    }

    //**************************************************************************************************************************
    boolean segmentsIntersect(PointF p1, PointF q1,PointF p2,PointF q2)
    {
        // Orientation test: the segments cross when each one's end points lie on opposite sides of
        // the other. The four collinear cases catch touching or overlapping segments by checking
        // whether the collinear end point lies within the other segment's box.
        int o1 = orientation(p1,q1,p2);
        int o2 = orientation(p1,q1,q2);
        int o3 = orientation(p2,q2,p1);
        int o4 = orientation(p2,q2,q1);

        if (o1 != o2 && o3 != o4)
        {
            return true;
        }

        if (o1 == 0 && onSegment(p1, p2, q1))
        {
            return true;
        }

        if (o2 == 0 && onSegment(p1, q2, q1))
        {
            return true;
        }

        if (o3 == 0 && onSegment(p2, p1, q2))
        {
            return true;
        }

        if (o4 == 0 && onSegment(p2, q1, q2))
        {
            return true;
        }

        return false;
    }

    //**************************************************************************************************************************
    boolean isInsidePolygon(PointF[] polygon, int n, PointF ctrl)
    {
        // Ray-casting test that counts the polygon edges crossed by a horizontal segment from ctrl
        // to x = 10000; an odd count means inside. Only the first n entries are used, fewer than
        // three vertices are never inside, and a point on an edge is reported inside. For the
        // square (0,0)-(10,10) with ctrl (5,5), only the right edge is crossed, so the count is 1.
        if (n < 3)
        {
            return false;
        }

        // The ray is a finite segment ending at x = 10000, so only edges between ctrl and that x
        // can be counted.
        PointF extreme = new PointF(10000, ctrl.y);

        int count = 0, i = 0;
        do
        {
            int next = (i + 1) % n;
            if (segmentsIntersect(polygon[i], polygon[next], ctrl, extreme))
            {
                // ctrl is collinear with this edge, so the answer is whether it lies on the edge,
                // without finishing the count.
                if (orientation(polygon[i], ctrl, polygon[next]) == 0)
                {
                    return onSegment(polygon[i], ctrl, polygon[next]);
                }
                // An edge counts only when its ends lie on opposite sides of the ray (one end
                // level with it counts as below), so a ray through a vertex is not counted twice.
                if ((polygon[i].y > ctrl.y) != (polygon[next].y > ctrl.y))
                    count++;
            }
            // The do-while visits each edge once, starting with edge 0 and stopping when next
            // wraps back to 0.
            i = next;

        } while (i != 0);

        return count % 2 == 1;
    }

    //**************************************************************************************************************************
    public double distanceTo(float x, float y)
    {
        // Smallest distance from (x, y) to any line of the vertex path, using
        // EditableLine.distanceToSegment with the same width rule as containsPoint; it is 0 inside
        // a filled closed path. No vertices gives Integer.MAX_VALUE, and one vertex gives the
        // plain Euclidean distance.
        double d = Integer.MAX_VALUE;
        try
        {
            if(points.size() <= 1)
            {
                if(points.size() == 1)
                {
                    d = Math.sqrt(Math.pow(x-points.get(0).centerX,2) + Math.pow(y - points.get(0).centerY, 2));
                }
                return d;
            }

            d = Integer.MAX_VALUE;

            for (int i = 0; i < points.size() - 1; ++i)
            {
                EditableLine line = new EditableLine(context, points.get(i).centerX, points.get(i).centerY,
                        points.get(i + 1).centerX,points.get(i + 1).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                double newD = line.distanceToSegment(x, y);
                d = newD < d ? newD : d;
            }

            if (points.size() > 2 && closed)
            {
                EditableLine line = new EditableLine(context, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY,
                        points.get(0).centerX,points.get(0).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : strokeWidth, dashStyle);

                double newD = line.distanceToSegment(x, y);
                d = newD < d ? newD : d;
            }

            if((paintMode == 1 || paintMode == 3)
                    && points.size() > 2 && closed)
            {
                PointF[] pnts = new PointF[points.size()];

                for (int i = 0; i < points.size(); ++i)
                {
                    pnts[i] = new PointF(points.get(i).centerX, points.get(i).centerY);
                }

                if (isInsidePolygon(pnts, points.size(), new PointF(x, y)))
                {
                    d = 0;
                }
            }

            return d;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return d;
    }

    //**************************************************************************************************************************
    int orientation(PointF p1, PointF p2, PointF p3)
    {
        // Sign of the cross product of p1→p2 and p2→p3: 0 for collinear, 1 and 2 for the two turn
        // directions. For (0,0), (1,0), (1,1), val is -1, giving 2. The comparison with 0 is
        // exact, so nearly collinear float points count as turning.
        float val = (p2.y - p1.y) * (p3.x - p2.x) -
                (p2.x - p1.x) * (p3.y - p2.y);

        if (val == 0)
        {
            return 0;
        }

        return (val > 0)? 1: 2;
    }

    //**************************************************************************************************************************
    public ArrayList<ControlPoint> getAllPoints(Context cx)
    {
        // Returns the vertices followed by endPoints[0] and endPoints[1], giving points.size() + 2
        // entries. They are the path's own objects, so repositioning an entry repositions the
        // path's point.
        ArrayList<ControlPoint> all = new ArrayList<>();

        try
        {
            for(int i = 0; i < points.size(); ++i)
            {
                all.add(points.get(i));
            }

            all.add(endPoints[0]);
            all.add(endPoints[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return all;
    }

    //**************************************************************************************************************************
    public void updateEndPoints()
    {
        try
        {
            // A closed path puts both ends on vertex 0. An open path starts from its end vertices,
            // then checks the segments on the first and last lines (the same line when there are
            // two vertices). Any tested segment point that lies on an end line's extension beyond
            // the end vertex is a candidate, and the farthest candidate becomes that endPoint. An
            // open path needs at least two vertices.
            if(closed)
            {
                endPoints[0].setPosition(points.get(0).centerX, points.get(0).centerY,5);
                endPoints[1].setPosition(points.get(0).centerX, points.get(0).centerY,5);
            }
            else
            {
                // Lengths of the first and last lines, used to test whether a point is collinear
                // with a line and outside its end.
                double segmentLength1 = Math.sqrt(Math.pow(points.get(0).centerX - points.get(1).centerX, 2) +
                        Math.pow(points.get(0).centerY - points.get(1).centerY, 2));

                double segmentLength2 = Math.sqrt(Math.pow(points.get(points.size() - 1).centerX - points.get(points.size() - 2).centerX, 2) +
                        Math.pow(points.get(points.size() - 1).centerY - points.get(points.size() - 2).centerY, 2));

                // candidateSegment holds the segment index plus 1, so 0 means none was found;
                // intAttached records which of that segment's points won.
                int candidateSegment1 = 0;
                int candidateSegment2 = 0;

                int intAttached1 = 0;
                int intAttached2 = 0;

                double intClosest1 = 0;
                double intClosest2 = 0;

                for(int i = 0; i < segments.size(); ++i)
                {
                    if(segmentStarts.get(i) == 0 || segmentStarts.get(i) == points.size() - 2)
                    {
                        // The tested points are 0 and 2 for most types, and 1 and 3 for type 4.
                        int seg = segments.get(i).type == 4 ? 1 : 0;

                        int k = 2 + seg;

                        ControlPoint n1 = segments.get(i).points[seg];
                        ControlPoint n2 = segments.get(i).points[k];

                        double n1Start = n1.distanceTo(points.get(0).centerX, points.get(0).centerY);
                        double n1Next = n1.distanceTo(points.get(1).centerX,points.get(1).centerY);
                        double n1EndFirst = n1.distanceTo(points.get(points.size() - 2).centerX,points.get(points.size() - 2).centerY);
                        double n1End = n1.distanceTo(points.get(points.size() - 1).centerX,points.get(points.size() - 1).centerY);

                        double n2Start = n2.distanceTo(points.get(0).centerX, points.get(0).centerY);
                        double n2Next = n2.distanceTo(points.get(1).centerX,points.get(1).centerY);
                        double n2EndFirst = n2.distanceTo(points.get(points.size() - 2).centerX,points.get(points.size() - 2).centerY);
                        double n2End = n2.distanceTo(points.get(points.size() - 1).centerX,points.get(points.size() - 1).centerY);

                        // A point is beyond the start when its distances to vertices 0 and 1
                        // differ by the first line's length within 0.1 and it is nearer vertex 0.
                        // With line (100,0)-(200,0) and a point at (80,0), the distances 20 and
                        // 120 differ by 100, so it qualifies at distance 20. A point on vertex 0
                        // has distance 0 and never beats the initial 0.
                        if((Math.abs(Math.abs(n1Start - n1Next) - segmentLength1) < 0.1) && n1Start < n1Next)
                        {
                            if(n1Start > intClosest1)
                            {
                                intClosest1 = n1Start;
                                candidateSegment1 = i + 1;
                                intAttached1 = seg;
                            }
                        }
                        else if((Math.abs(Math.abs(n1EndFirst - n1End) - segmentLength2) < 0.1) && n1End < n1EndFirst)
                        {
                            // The far end is tested only when the point is not beyond the start,
                            // using the last line's length and its two vertices.
                            if(n1End > intClosest2)
                            {
                                intClosest2 = n1End;
                                candidateSegment2 = i + 1;
                                intAttached2 = seg;
                            }
                        }

                        if((Math.abs(Math.abs(n2Start - n2Next) - segmentLength1) < 0.1) && n2Start < n2Next)
                        {
                            if(n2Start > intClosest1)
                            {
                                intClosest1 = n2Start;
                                candidateSegment1 = i + 1;
                                intAttached1 = k;
                            }
                        }
                        else if((Math.abs(Math.abs(n2EndFirst - n2End) - segmentLength2) < 0.1) && n2End < n2EndFirst)
                        {
                            if(n2End > intClosest2)
                            {
                                intClosest2 = n2End;
                                candidateSegment2 = i + 1;
                                intAttached2 = k;
                            }
                        }
                    }
                }

            // Without a candidate, each endPoint sits on its end vertex.
            endPoints[0].setPosition(candidateSegment1 > 0 ? segments.get(candidateSegment1 - 1).points[intAttached1].centerX : points.get(0).centerX,
                    candidateSegment1 > 0 ? segments.get(candidateSegment1 - 1).points[intAttached1].centerY : points.get(0).centerY,5);

            endPoints[1].setPosition(candidateSegment2 > 0 ? segments.get(candidateSegment2 - 1).points[intAttached2].centerX : points.get(points.size() - 1).centerX,
                    candidateSegment2 > 0 ? segments.get(candidateSegment2 - 1).points[intAttached2].centerY : points.get(points.size() - 1).centerY,5);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //**************************************************************************************************************************
    public void setSelectedIndex(int index)
    {
        // No range check here; removeSelectedPoint checks the value before using it.
        this.selectedIndex = index;
    }

    //**************************************************************************************************************************
    public void removeSelectedPoint()
    {
        try
        {
            // Removes the selected vertex when there are more than two and the selection is in
            // range. It first re-places the segments on the affected lines and renumbers
            // segmentStarts so they refer to the same lines after the removal. Then it drops the
            // vertex and its attachments, clears the selection and refreshes endPoints.
            if(points.size() > 2 && selectedIndex != -1 && selectedIndex < points.size() )
            {
                if(!closed) //open shape
                {
                    if(selectedIndex > 0 && selectedIndex < points.size() - 1)
                    {
                        // nodes uses endPoints at the ends, so for selectedIndex 1 the previous
                        // neighbour is the visible start rather than vertex 0.
                        ArrayList<ControlPoint> nodes = getPointsWithEnds();

                        int index1 = selectedIndex - 1;
                        int index3 = selectedIndex + 1;

                        double leg1 = Math.sqrt(Math.pow(points.get(selectedIndex).centerX - nodes.get(index1).centerX,2) +
                                Math.pow(points.get(selectedIndex).centerY - nodes.get(index1).centerY,2));

                        double leg2 = Math.sqrt(Math.pow(points.get(selectedIndex).centerX - nodes.get(index3).centerX,2) +
                                Math.pow(points.get(selectedIndex).centerY - nodes.get(index3).centerY,2));

                        double newDist = Math.sqrt(Math.pow(nodes.get(index3).centerX - nodes.get(index1).centerX,2) +
                                Math.pow(nodes.get(index3).centerY - nodes.get(index1).centerY,2));

                        // The target lies on the straight line between the neighbours, split in
                        // the ratio of the two legs. Neighbours at x 0 and 100 with legs 30 and 10
                        // give x = (0·10 + 100·30)/40 = 75. adjustNeighbors then moves the vertex
                        // there together with its segments.
                        float targetX = (float) ((nodes.get(index1).centerX*leg2  + nodes.get(index3).centerX*leg1 )/(leg1  + leg2 ));
                        float targetY = (float) ((nodes.get(index1).centerY*leg2  + nodes.get(index3).centerY*leg1 )/(leg1  + leg2 ));

                        adjustNeighbors(selectedIndex,targetX,targetY,0);

                        for(int i  = 0; i < segments.size(); ++i)
                        {
                            // Segments on the line starting at the removed vertex now sit on the
                            // merged line index - 1, and every later line shifts down by one.
                            if(segmentStarts.get(i) >= selectedIndex)
                            {
                                segmentStarts.set(i,segmentStarts.get(i) - 1);
                            }
                        }
                    }
                    else if(selectedIndex == 0)
                    {
                        double oldAngle = Math.atan2(-(points.get(1).centerY - points.get(0).centerY),
                                points.get(1).centerX - points.get(0).centerX);

                        double newAngle = Math.atan2(-(points.get(2).centerY - points.get(1).centerY),
                                points.get(2).centerX - points.get(1).centerX);

                        for(int i  = 0; i < segments.size(); ++i)
                        {
                            ArrowShape s = segments.get(i);
                            if(segmentStarts.get(i) == 0)
                            {
                                // seg records whether the segment was reversed on its old line; it
                                // is carried to the new line as π added to the angle.
                                int seg = Math.abs(s.rotation - oldAngle) < 0.1 ? 0 : 1;

                                float startX = points.get(1).centerX;
                                float startY = points.get(1).centerY;

                                if(s.type == 4) //recalculate position and angle based on new starting point
                                {
                                    startX += (float) (s.width / 2 * Math.cos(newAngle));
                                    startY -= (float) (s.width / 2 * Math.sin(newAngle));
                                }
                                else if(s.type == 2 || s.type == 3)
                                {
                                    if(seg == 1)
                                    {
                                        startX += (float) (s.width * Math.cos(newAngle));
                                        startY -= (float) (s.width * Math.sin(newAngle));
                                    }
                                }

                                s.setRotation(newAngle + seg*Math.PI);
                                s.buildPoints(startX,startY,s.width,s.height,s.rotation);
                            }
                            else if(segmentStarts.get(i) > 0)
                            {
                                segmentStarts.set(i,segmentStarts.get(i) - 1);
                            }
                        }
                    }
                    else if(selectedIndex == points.size() - 1)
                    {
                        // Removing the last vertex: segments on the last line move to the end of
                        // the line before it and are renumbered to that line. They are shifted
                        // back along it for type 4 and for types 2 and 3 that are not reversed.
                        double oldAngle = Math.atan2(-(points.get(points.size() - 1).centerY - points.get(points.size() - 2).centerY),
                                points.get(points.size() - 1).centerX - points.get(points.size() - 2).centerX);

                        double newAngle = Math.atan2(-(points.get(points.size() - 2).centerY - points.get(points.size() - 3).centerY),
                                points.get(points.size() - 2).centerX - points.get(points.size() - 3).centerX);

                        for(int i  = 0; i < segments.size(); ++i)
                        {
                            ArrowShape s = segments.get(i);
                            if(segmentStarts.get(i) == points.size() - 2)
                            {
                                int seg = Math.abs(s.rotation - oldAngle) < 0.1 ? 0 : 1;

                                float endX = points.get(points.size() - 2).centerX;
                                float endY = points.get(points.size() - 2).centerY;

                                if(s.type == 4) //recalculate position and angle based on new end point
                                {
                                    endX += (float) (s.width / 2 * Math.cos(Math.PI + newAngle));
                                    endY -= (float) (s.width / 2 * Math.sin(Math.PI + newAngle));
                                }
                                else if(s.type == 2 || s.type == 3)
                                {
                                    if(seg == 0)
                                    {
                                        endX += (float) (s.width * Math.cos(Math.PI + newAngle));
                                        endY -= (float) (s.width * Math.sin(Math.PI + newAngle));
                                    }
                                }

                                s.setRotation(newAngle + seg*Math.PI);
                                s.buildPoints(endX,endY,s.width,s.height,s.rotation);

                                // points.size() - 3 is the new last line once the vertex is
                                // removed.
                                segmentStarts.set(i,points.size() - 3);
                            }
                        }
                    }
                }
                else //closed shape
                {
                    if(selectedIndex > 0)
                    {
                        ArrayList<ControlPoint> nodes = getPointsWithEnds();

                        int index1 = selectedIndex - 1;
                        // On a closed path the next neighbour wraps to vertex 0 when the last
                        // vertex is removed.
                        int index3 = (selectedIndex + 1) % points.size();

                        double leg1 = Math.sqrt(Math.pow(points.get(selectedIndex).centerX - nodes.get(index1).centerX,2) +
                                Math.pow(points.get(selectedIndex).centerY - nodes.get(index1).centerY,2));

                        double leg2 = Math.sqrt(Math.pow(points.get(selectedIndex).centerX - nodes.get(index3).centerX,2) +
                                Math.pow(points.get(selectedIndex).centerY - nodes.get(index3).centerY,2));

                        double newDist = Math.sqrt(Math.pow(nodes.get(index3).centerX - nodes.get(index1).centerX,2) +
                                Math.pow(nodes.get(index3).centerY - nodes.get(index1).centerY,2));

                        float targetX = (float) ((nodes.get(index1).centerX*leg2  + nodes.get(index3).centerX*leg1 )/(leg1  + leg2 ));
                        float targetY = (float) ((nodes.get(index1).centerY*leg2  + nodes.get(index3).centerY*leg1 )/(leg1  + leg2 ));

                        adjustNeighbors(selectedIndex,targetX,targetY,0);

                        for(int i  = 0; i < segments.size(); ++i)
                        {
                            if(segmentStarts.get(i) >= selectedIndex)
                            {
                                segmentStarts.set(i,segmentStarts.get(i) - 1);
                            }
                        }
                    }
                    else if(selectedIndex == 0)
                    {
                        double oldAngle1 = Math.atan2(-(points.get(1).centerY - points.get(0).centerY),
                                points.get(1).centerX - points.get(0).centerX);

                        double newAngle1 = Math.atan2(-(points.get(2).centerY - points.get(1).centerY),
                                points.get(2).centerX - points.get(1).centerX);

                        double oldAngle2 = Math.atan2(-(points.get(0).centerY - points.get(points.size() - 1).centerY),
                                points.get(0).centerX - points.get(points.size() - 1).centerX);

                        double newAngle2 = Math.atan2(-(points.get(points.size() - 1).centerY - points.get(points.size() - 2).centerY),
                                points.get(points.size() - 1).centerX - points.get(points.size() - 2).centerX);

                        for(int i  = 0; i < segments.size(); ++i)
                        {
                            ArrowShape s = segments.get(i);
                            if(segmentStarts.get(i) == 0)
                            {
                                int seg = Math.abs(s.rotation - oldAngle1) < 0.1 ? 0 : 1;

                                float startX = points.get(1).centerX;
                                float startY = points.get(1).centerY;

                                if(s.type == 4) //recalculate position and angle based on new starting point
                                {
                                    startX += (float) (s.width / 2 * Math.cos(newAngle1));
                                    startY -= (float) (s.width / 2 * Math.sin(newAngle1));
                                }
                                else if(s.type == 2 || s.type == 3)
                                {
                                    if(seg == 1)
                                    {
                                        startX += (float) (s.width * Math.cos(newAngle1));
                                        startY -= (float) (s.width * Math.sin(newAngle1));
                                    }
                                }

                                s.setRotation(newAngle1 + seg*Math.PI);
                                s.buildPoints(startX,startY,s.width,s.height,s.rotation);
                            }
                            else if(segmentStarts.get(i) == points.size() - 1)
                            {
                                int seg = Math.abs(s.rotation - oldAngle2) < 0.1 ? 0 : 1;

                                float endX = points.get(points.size() - 1).centerX;
                                float endY = points.get(points.size() - 1).centerY;

                                if(s.type == 4) //recalculate position and angle based on new end point
                                {
                                    endX += (float) (s.width / 2 * Math.cos(Math.PI + newAngle2));
                                    endY -= (float) (s.width / 2 * Math.sin(Math.PI + newAngle2));
                                }
                                else if(s.type == 2 || s.type == 3)
                                {
                                    if(seg == 0)
                                    {
                                        endX += (float) (s.width * Math.cos(Math.PI + newAngle2));
                                        endY -= (float) (s.width * Math.sin(Math.PI + newAngle2));
                                    }
                                }

                                s.setRotation(newAngle2 + seg*Math.PI);
                                s.buildPoints(endX,endY,s.width,s.height,s.rotation);

                                // This becomes the last line of the path, which is opened below.
                                segmentStarts.set(i,points.size() - 3);
                            }
                            else
                            {
                                segmentStarts.set(i,segmentStarts.get(i) - 1);
                            }
                        }
                    }
                }

                if(closed)
                {
                    // A three-vertex closed path, or any closed path losing vertex 0, becomes
                    // open, so endPoints are computed the open way afterwards.
                    if(selectedIndex == 0 || points.size() == 3)
                    {
                        setClosed(false);
                    }
                }

                // The removal comes after the segment updates, which read the old vertex positions
                // and indices.
                points.remove(selectedIndex);

                attachA.remove(selectedIndex);
                attachB.remove(selectedIndex);

                setSelectedIndex(-1);

                updateEndPoints();
            }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void translate(float dx, float dy)
    {
        // Moves every vertex, segment and both endPoints by (dx, dy) and clears every attachment.
        // endPoints are shifted directly instead of recomputed, and bounds and renderedPoints are
        // left unchanged.
        try
        {
            for (int i = 0; i < points.size(); ++i)
            {
                points.get(i).setPosition(points.get(i).centerX + dx, points.get(i).centerY + dy, 5);
                attachA.set(i,-1);
                attachB.set(i,-1);
            }

            for (int i = 0; i < segments.size(); ++i)
            {
                segments.get(i).translate(dx,dy);
            }

            endPoints[0].setPosition(endPoints[0].centerX + dx, endPoints[0].centerY + dy, 5);
            endPoints[1].setPosition(endPoints[1].centerX + dx, endPoints[1].centerY + dy, 5);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void setOffset(int value)
    {
        this.offset = value;
    }

    //**************************************************************************************************************************
    public int randomOtherIndex(int index)
    {
        // Picks a random interior vertex index, from 1 to size - 2, other than index, or returns
        // -1 when there is none. With four vertices and index 1, only 2 is left.
        try
        {
            ArrayList<Integer> others = new ArrayList<>();

            for (int i = 1; i < points.size() - 1; ++i)
            {
                if (i != index)
                {
                    others.add(i);
                }
            }

            if (others.size() > 0)
            {
                return others.get(new Random().nextInt(others.size()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    //**************************************************************************************************************************
    public void alignToNearestAxis()
    {
        try
        {
            // Rotates the path by the smallest angle that makes one of its lines horizontal or
            // vertical; a closed path's closing line is not considered. Each line's correction
            // takes it to the nearest of 0, ±π/2 and ±π. Lines at 0.2 and 1.4 rad need -0.2 and
            // about 0.171, so the path turns by about 0.171. With fewer than two vertices the
            // angle stays 2π, a full turn that still clears attachments.
            double alignAngle = Math.PI*2;

            for(int i = 0; i < points.size() - 1; ++i)
            {
                double lineAngle = Math.atan2(-(points.get(i + 1).centerY - points.get(i).centerY),
                        points.get(i + 1).centerX - points.get(i).centerX);

                double newAngle = Math.PI*2;

                if (lineAngle >= -Math.PI / 4 && lineAngle < Math.PI / 4)
                {
                    newAngle = -lineAngle;
                }
                else if (lineAngle >= Math.PI / 4 && lineAngle < 3 * Math.PI / 4)
                {
                    newAngle = Math.PI / 2 - lineAngle;
                }
                else if (lineAngle >= -3 * Math.PI / 4 && lineAngle < -Math.PI / 4)
                {
                    newAngle = -Math.PI / 2 - lineAngle;
                }
                else if (lineAngle >= 3 * Math.PI / 4 || lineAngle < -3 * Math.PI / 4)
                {
                    if (lineAngle >= 3 * Math.PI / 4)
                    {
                        newAngle = Math.PI - lineAngle;
                    }
                    else
                    {
                        newAngle = -Math.PI - lineAngle;
                    }
                }

                if(Math.abs(newAngle) < Math.abs(alignAngle))
                {
                    alignAngle = newAngle;
                }
            }

            rotate(alignAngle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public boolean hitsPoint(float x, float y)
    {
        // True as soon as any vertex's hit area contains the point; lines and segments are not
        // tested.
        try
        {
            for(int i = 0; i < points.size(); ++i)
            {
                if(points.get(i).contains(x,y))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //**************************************************************************************************************************
    public ArrayList<ControlPoint> copyRenderedPoints()
    {
        // Unlike getRenderedPoints, each entry is a new ControlPoint at the same centre, so
        // changing the copies leaves renderedPoints alone.
        ArrayList<ControlPoint> copies = new ArrayList<>();
        try
        {
            for(int i = 0; i < renderedPoints.size(); ++i)
            {
                copies.add(new ControlPoint(renderedPoints.get(i).centerX,renderedPoints.get(i).centerY, 5, null));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return copies;
    }

    //**************************************************************************************************************************
    public boolean hitsOutline(float x, float y)
    {
        // Outline-only test that always uses strokeWidth as the tolerance, whatever the paintMode,
        // and ignores vertices and interior.
        boolean touches = false;
        try
        {
            if(points.size() > 1)
            {
                for (int i = 0; i < points.size() - 1; ++i)
                {
                    EditableLine line = new EditableLine(context, points.get(i).centerX, points.get(i).centerY,
                            points.get(i + 1).centerX,points.get(i + 1).centerY);

                    line.setStyle(strokeColor, strokeWidth, dashStyle);

                    if(line.isNearSegment(x,y))
                    {
                        touches = true;
                        break;
                    }
                }

                if (points.size() > 2 && closed)
                {
                    EditableLine line = new EditableLine(context, points.get(points.size() - 1).centerX, points.get(points.size() - 1).centerY,
                            points.get(0).centerX,points.get(0).centerY);

                    line.setStyle(strokeColor, strokeWidth, dashStyle);

                    if(line.isNearSegment(x,y))
                    {
                        return true;
                    }
                }
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return touches;
    }
    //**************************************************************************************************************************

    public void saveAttachments()
    {
        try
        {
            // Replaces the whole snapshot with the current pair for each vertex; attachA and
            // attachB need at least points.size() entries.
            savedAttachA.clear();
            savedAttachB.clear();

            for(int i = 0; i < points.size(); ++i)
            {
                savedAttachA.add(attachA.get(i)); //remember the current attachments
                savedAttachB.add(attachB.get(i));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public boolean containsInPolygon(float x, float y)
    {
        // Interior test on the vertices regardless of the closed flag; fewer than three vertices
        // are never inside.
        try
        {
            if (points.size() > 2)
            {
                PointF[] pnts = new PointF[points.size()];

                for (int i = 0; i < points.size(); ++i)
                {
                    pnts[i] = new PointF(points.get(i).centerX, points.get(i).centerY);
                }

                return isInsidePolygon(pnts, points.size(), new PointF(x, y));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    //**************************************************************************************************************************
    public double distanceToRendered(float x, float y)
    {
        // Same as distanceTo but over renderedPoints, with bounds[5] as the line width, so the
        // tolerance follows the rendered scale.
        double d = Integer.MAX_VALUE;
        try
        {
            if(renderedPoints.size() <= 1)
            {
                if(renderedPoints.size() == 1)
                {
                    d = Math.sqrt(Math.pow(x-renderedPoints.get(0).centerX,2) + Math.pow(y - renderedPoints.get(0).centerY, 2));
                }
                return d;
            }

            d = Integer.MAX_VALUE;

            for (int i = 0; i < renderedPoints.size() - 1; ++i)
            {
                EditableLine line = new EditableLine(context, renderedPoints.get(i).centerX, renderedPoints.get(i).centerY,
                        renderedPoints.get(i + 1).centerX,renderedPoints.get(i + 1).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : bounds[5], dashStyle);

                double newD = line.distanceToSegment(x, y);
                d = newD < d ? newD : d;
            }

            if (renderedPoints.size() > 2 && closed)
            {
                EditableLine line = new EditableLine(context, renderedPoints.get(renderedPoints.size() - 1).centerX, renderedPoints.get(renderedPoints.size() - 1).centerY,
                        renderedPoints.get(0).centerX,renderedPoints.get(0).centerY);

                line.setStyle(strokeColor, paintMode == 1 ? 0 : bounds[5], dashStyle);

                double newD = line.distanceToSegment(x, y);
                d = newD < d ? newD : d;
            }

            if((paintMode == 1 || paintMode == 3)
                    && renderedPoints.size() > 2 && closed)
            {
                PointF[] pnts = new PointF[renderedPoints.size()];

                for (int i = 0; i < renderedPoints.size(); ++i)
                {
                    pnts[i] = new PointF(renderedPoints.get(i).centerX, renderedPoints.get(i).centerY);
                }

                if (isInsidePolygon(pnts, renderedPoints.size(), new PointF(x, y)))
                {
                    d = 0;
                }
            }
            return d;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return d;
    }

    //**************************************************************************************************************************
    public void buildRenderedPoints()
    {
        try
        {
            // Maps the vertices into the bounds rectangle with one uniform factor, which keeps
            // their shape, and needs at least one vertex. The factor is the bounds extent along
            // the chosen axis divided by the vertices' bounding width. With vertices spanning x
            // 0..50 and y 0..20 and bounds (100, 100, 200, 140), the factor is 2 and the vertex at
            // (50, 20) maps to (200, 140).
            RectF r = new RectF(points.get(0).centerX, points.get(0).centerY,points.get(0).centerX, points.get(0).centerY);

            for(int i = 1; i < points.size(); ++i)
            {
                if(points.get(i).centerX < r.left){ r.left = points.get(i).centerX;}
                if(points.get(i).centerX > r.right) {r.right = points.get(i).centerX;}
                if(points.get(i).centerY < r.top) {r.top = points.get(i).centerY;}
                if(points.get(i).centerY > r.bottom) {r.bottom = points.get(i).centerY;}
            }

            // Offsets from the top-left corner of the vertices' bounding box.
            ArrayList<PointF> relative = new ArrayList<>();

            for(int i = 0; i < points.size(); ++i)
            {
                float relX = points.get(i).centerX - r.left;
                float relY = points.get(i).centerY - r.top;

                relative.add(new PointF(relX,relY));
            }

            // Cleared only after the offsets are ready, so an exception on an empty vertex list
            // leaves the old list in place.
            renderedPoints.clear();

            //a quarter turn swaps the axes, so the rotated height maps to the original width
            float relSize = Math.abs((bounds[4] == 0 ? bounds[2] - bounds[0] : bounds[3] - bounds[1]))/r.width();
            // Signs come from the corner order, so bounds reversed by mirrorBounds or
            // rotateQuarter lay the points out in the other direction from bounds[0] and
            // bounds[1].
            int xSign = (int)Math.signum(bounds[2] - bounds[0]);
            int ySign = (int)Math.signum(bounds[3] - bounds[1]);

            for(int i = 0; i < relative.size(); ++i)
            {
                PointF p = relative.get(i);

                // With [4] set, the x offset feeds y and the y offset feeds x, matching the axis
                // swap of rotateQuarter.
                renderedPoints.add(new ControlPoint(bounds[0] + (bounds[4] == 0 ? p.x : p.y)*(xSign*relSize),
                        bounds[1] + (bounds[4] == 0 ? p.y : p.x)*(ySign*relSize),5,null));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public void saveState()
    {
        try
        {
            // Stores a copy, so later changes to bounds leave the snapshot alone until the next
            // saveState.
            savedBounds = new float[] {bounds[0],bounds[1],bounds[2],bounds[3],bounds[4],bounds[5]};
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //**************************************************************************************************************************
    public boolean hitsRendered(float x, float y)
    {
        // Same rules as containsPoint, but on renderedPoints with bounds[5] as the width, and all
        // three tests always run.
        boolean contains = false;
        try
        {
            boolean contHandle = false;

            for (int i = 0; i < renderedPoints.size(); ++i)
            {
                if (renderedPoints.get(i).contains(x, y))
                {
                    contHandle = true;
                    break;
                }
            }

            boolean contSegment = false;

            if(renderedPoints.size() > 1)
            {
                for (int i = 0; i < renderedPoints.size() - 1; ++i)
                {
                    EditableLine line = new EditableLine(context, renderedPoints.get(i).centerX, renderedPoints.get(i).centerY,
                            renderedPoints.get(i + 1).centerX, renderedPoints.get(i + 1).centerY);

                    line.setStyle(strokeColor, paintMode == 1 ? 0 : bounds[5], dashStyle);

                    if (line.isNearSegment(x, y))
                    {
                        contSegment = true;
                        break;
                    }
                }

                if (renderedPoints.size() > 2 && closed)
                {
                    EditableLine line = new EditableLine(context, renderedPoints.get(renderedPoints.size() - 1).centerX, renderedPoints.get(renderedPoints.size() - 1).centerY,
                            renderedPoints.get(0).centerX, renderedPoints.get(0).centerY);

                    line.setStyle(strokeColor, paintMode == 1 ? 0 : bounds[5], dashStyle);

                    if (line.isNearSegment(x, y))
                    {
                        contSegment = true;
                    }
                }
            }

            boolean insidePolygon = false;

            if (renderedPoints.size() > 2)
            {
                PointF[] pnts = new PointF[renderedPoints.size()];

                for (int i = 0; i < renderedPoints.size(); ++i)
                {
                    pnts[i] = new PointF(renderedPoints.get(i).centerX,renderedPoints.get(i).centerY);
                }

                insidePolygon = isInsidePolygon(pnts,renderedPoints.size(),new PointF(x,y));
            }

            if(paintMode == 1 || paintMode == 3)
            {
                contains = (closed && insidePolygon) || contSegment || contHandle;
            }
            else if(paintMode == 2)
            {
                contains = contSegment || contHandle;
            }

            return contains;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //**************************************************************************************************************************
    public void clearSnapshot()
    {
        // After this, scale and transform with scaleFlag 1 throw on the null snapshot and change
        // nothing until saveState runs again.
        savedBounds = null;
    }

    //**************************************************************************************************************************
    public boolean isOutsideBounds(float x, float y)
    {
        boolean outside = false;
        try
        {
            // Outside means beyond the bounds rectangle grown by 40 on every side; min and max
            // make the test work with reversed corners. For x bounds from 100 to 200, x values
            // from 60 to 240 are inside.
            outside = (x < Math.min(bounds[0], bounds[2]) - 40)||
                      (x > Math.max(bounds[0], bounds[2]) + 40)||
                      (y < Math.min(bounds[1], bounds[3]) - 40)||
                      (y > Math.max(bounds[1], bounds[3]) + 40);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return outside;
    }

    //**************************************************************************************************************************
    public ArrayList<ControlPoint> getRenderedPoints()
    {
        // A new list holding the same ControlPoint objects, so the list can change freely while
        // edits to its entries reach renderedPoints.
        ArrayList<ControlPoint> pointsCopy = new ArrayList<>();
        try
        {
            for(int i = 0; i < renderedPoints.size(); ++i)
            {
                pointsCopy.add(renderedPoints.get(i));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return pointsCopy;
    }


    //**************************************************************************************************************************
    }
