package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape.EraserStroke;
import com.brarovik.flo.shape.FillAction;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.PointStamp;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

/**
 * Image view that routes touches to the active drawing, shape, crop or pick tool. Shapes are
 * stored and hit-tested in bitmap coordinates, mapped through matrix. The crop rectangle and its
 * handles are tested against raw view coordinates.
 */
public class OverlayView extends ImageView {
    Bitmap bitmap;
    PathStroke sketchTool;
    OverlayListener listener;
    Canvas fillCanvas;
    Paint fillPaint;
    ArrayList<Rect> fillRects;
    float baseWidth;
    float baseHeight;
    float lastTouchX;
    float lastTouchY;
    float aspectRatio;
    /**
     * Pointer indices as returned by getActionIndex, not pointer ids. -1 means no finger is
     * assigned.
     */
    int primaryPointer = -1;
    int secondaryPointer = -1;
    /**
     * Size handed to setBounds when a new shape is released after less than 40 px of drag. Most
     * shapes use a fraction or combination of these two values.
     */
    float defaultWidth = 150.0F;
    float defaultHeight = 150.0F;
    int eraseMode = 0;
    Object currentObject = null;
    /**
     * A ZOOMSELECT drag longer than 20 px sends one onPropertyChanged while this is set, and then
     * clears it.
     */
    boolean pendingDrag = false;
    CrashReporter errorLogger;
    Context context;
    int toolState;
    Matrix matrix;
    /**
     * Scratch array for Matrix.getValues. It is refilled before each use because the matrix can
     * change between events.
     */
    float[] matrixValues;
    float centerX;
    float centerY;
    RectF cropRect;
    float scale;
    float handleRadius;
    float cornerLength;
    ControlPoint[] cropHandles;
    int handleIndex;
    int secondHandleIndex;
    DrawMode currentTool;
    /**
     * 1 while the line or polyline tools edit one of their arrow segments, 0 while they edit the
     * path itself.
     */
    int arrowMode;
    /**
     * Index of the arrow segment being edited, or -1 for none.
     */
    int selectedIndex;
    int editMode;
    int cropEnabled;
    int fixedAspect;
    boolean cropDragging;
    int shapeTag;
    /**
     * Holds the primary finger's x and y in slots 0 and 1, and the second finger's in slots 2 and
     * 3, in view coordinates. Rotation measures its steps against these.
     */
    float[] touchPoints;
    /**
     * -1: nothing grabbed; 0: dragging the whole object; 1: dragging handle handleIndex; 2:
     * two-finger rotation.
     */
    int hitState;
    String currentToolName;
    Annotation textTool;
    RotatableShape boxShape;
    EllipseShape circleShape;
    EditableLine lineShape;
    TriangleShape triangleShape;
    QuadShape rhombusShape;
    CapsuleShape capsuleShape;
    RegularPolygonShape regularPolygonShape;
    StarShape starShape;
    CloudShape cloudShape;
    FlowArrowShape flowArrowShape;
    /**
     * Path length of the current gesture in view pixels. Releases below 20, 30 or 40 of it count
     * as taps, depending on the tool.
     */
    double dragDistance;
    TransformShape imageShape;
    EraserStroke eraseTool;
    SprayObject sprayTool;
    ColorPickerOverlay pickTool;
    PointStamp pointTool;
    CurvePath polygonShape;
    FillAction fillTool;
    ArrowShape arrowShape;
    ControlPoint selectedHandle;
    int snapPointIndex;
    int snapShapeIndex;
    /**
     * Returned from onTouchEvent without being changed there.
     */
    boolean consumed;
    int color;
    int fillColor;
    int arrowStyle;
    int guideEnabled;
    int ortho;
    int arrowHandlesEnabled;

    /**
     * Pairs two rectangles with an index. The edge checks allow one pixel of slack, so a left edge
     * at 10 extends past one at 12, while 11 does not.
     */
    class BoundsPair {
        Rect bounds;
        Rect bounds2;
        int index;

        public boolean extendsLeft() {
            return bounds.left < bounds2.left - 1;
        }

        /**
         * The same one-pixel slack applies on the right: 13 against 12 does not count, 14 does.
         */
        public boolean extendsRight() {
            return bounds.right > bounds2.right + 1;
        }
    }

    /**
     * Callbacks to the hosting screen. focusPoint with visible false at (-100, -100) is how this
     * view hides the guide marker.
     */
    public interface OverlayListener {
        /**
         * Returns an index that a ZOOMSELECT tap passes unchanged to onItemSelected.
         */
        int hitTest(float x, float y);

        void focusPoint(float x, float y, boolean visible);

        /**
         * Receives the picked color together with the touch position in view coordinates, not
         * bitmap coordinates.
         */
        void onColorPicked(int pickedColor, float x, float y);

        /**
         * Receives the crop size in unscaled units, baseWidth and baseHeight rounded, after every
         * crop handle move.
         */
        void onSizeChange(int width, int height);

        void onShapeSelected(Annotation annotation);

        void editText(Annotation annotation, int tool);

        void onPropertyChanged(String key, Object value);

        void onModeChanged(DrawMode mode);

        void onDrawCommitted(String type, Object item);

        void onModeEntered(DrawMode mode);

        void onModeExited(DrawMode mode);

        void onVisibilityChanged(int visibility);

        void onItemSelected(int index);

        void clearSelection();
    }

    /**
     * ACTION_DOWN decides what is grabbed by setting hitState, handleIndex and primaryPointer.
     * MOVE applies it, POINTER_DOWN may start a two-finger rotation, and POINTER_UP turns a
     * rotation back into a drag. ACTION_UP finalises or commits the object and clears the gesture
     * state. ACTION_CANCEL and other actions reach the default branch and change nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // pt is the pointer that caused the action: the new finger for POINTER_DOWN and
        // POINTER_UP, and index 0 for MOVE, because getActionIndex returns 0 there. The tool
        // branches need pointer indices, not pt, to follow a particular finger during MOVE.
        PointF pt = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
        // The label lets each tool switch leave the action switch with break touch. A plain break
        // inside a tool switch only leaves that tool switch. ACTION_DOWN, MOVE and POINTER_DOWN
        // use break touch, while ACTION_UP uses plain breaks so its shared reset still runs.
        touch: switch (action) {
            case MotionEvent.ACTION_DOWN:
                try {
                    switch (currentTool) {
                        case ZOOMSELECT:
                            onTouchDown(event, pt.x, pt.y);
                            break touch;
                        case CROP:
                            // The raw touch is tested because the crop rectangle is in view
                            // coordinates. A touch inside starts a move with hitState 0. A touch
                            // on a handle overrides that, and when handles overlap the last
                            // matching one in the array wins. A touch on neither leaves hitState
                            // at -1, so MOVE does nothing.
                            if (cropRect.contains(pt.x, pt.y)) {
                                hitState = 0;
                            }
                            if (cropEnabled == 1) {
                                for (int i = 0; i < cropHandles.length; i++) {
                                    if (cropHandles[i].contains(pt.x, pt.y)) {
                                        hitState = 1;
                                        handleIndex = i;
                                        // primaryPointer stores the pointer index from
                                        // getActionIndex, not a pointer id. MOVE passes it to getX
                                        // and getY as an index. The getPointerCount() checks in
                                        // MOVE keep it inside the current event.
                                        primaryPointer = event.getActionIndex();
                                    }
                                }
                            }
                            // The last position is the base for the translation delta in MOVE.
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        case BOX: {
                            // This reports the label that is current before the touch. A newly
                            // created shape replaces textTool only further down.
                            listener.onShapeSelected(textTool);
                            // matrixValues holds MSCALE_X at 0, MTRANS_X at 2, MSCALE_Y at 4 and
                            // MTRANS_Y at 5. The mapping below ignores skew and rotation, so it
                            // only inverts a scale-and-translate matrix. With scale 2 and
                            // translation 100, view x 300 maps to bitmap x 100.
                            matrix.getValues(matrixValues);
                            // Map the touch point into bitmap coordinates.
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (boxShape != null) {
                                hitState = 0;
                                // Among the handles that contain the touch, the nearest wins.
                                // minDist starts at Integer.MAX_VALUE, so the first hit always
                                // counts.
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < boxShape.handles.length; i++) {
                                    if (boxShape.handles[i].contains(imgX, imgY)) {
                                        double dist = boxShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                // Missing every handle means the body is dragged. touchPoints
                                // records the first finger in case a second one starts a rotation.
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(boxShape.strokeColor, boxShape.fillColor);
                                    setSetting("linewidth", String.valueOf(boxShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(boxShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(boxShape.fillMode));
                                    listener.onModeExited(DrawMode.BOX);
                                }
                            } else {
                                // The new box starts with zero size at the touch. Handle 2 is
                                // grabbed so the same drag gives it size, and placement ends on
                                // ACTION_UP.
                                boxShape = new RotatableShape(imgX, imgY, 0.0F, 0.0F, shapeTag);
                                // The label and style come from the current settings strings. A
                                // non-numeric value throws here and is handled by the catch below.
                                boxShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                boxShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                // textTool now refers to the new shape's label, so later text
                                // editing acts on it.
                                textTool = boxShape.label;
                                hitState = 1;
                                handleIndex = 2;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case OVAL: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (circleShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                // dragAnchor starts at handle 0 and moves to the touch only for a
                                // border grab or a zero-size ellipse. Both of those use
                                // handleIndex 4.
                                circleShape.dragAnchor.set(circleShape.handles[0].x, circleShape.handles[0].y);
                                // The border is tested first. A handle that contains the touch
                                // replaces a border hit because the handle loop runs afterwards.
                                if (circleShape.isNearBorder(imgX, imgY)) {
                                    hitState = 1;
                                    handleIndex = 4;
                                    circleShape.dragAnchor.set(imgX, imgY);
                                    primaryPointer = event.getActionIndex();
                                }
                                for (int i = 0; i < circleShape.handles.length; i++) {
                                    if (circleShape.handles[i].contains(imgX, imgY)) {
                                        double dist = circleShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                // An ellipse with both radii at 0 is always grown from the touch,
                                // whatever the tests above found.
                                if (circleShape.radiusX == 0.0F && circleShape.radiusY == 0.0F) {
                                    hitState = 1;
                                    handleIndex = 4;
                                    circleShape.dragAnchor.set(imgX, imgY);
                                    primaryPointer = event.getActionIndex();
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(circleShape.strokeColor, circleShape.fillColor);
                                    setSetting("linewidth", String.valueOf(circleShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(circleShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(circleShape.fillMode));
                                    listener.onModeExited(DrawMode.OVAL);
                                }
                            } else {
                                // The new ellipse is grown through handleIndex 4, with dragAnchor
                                // at the touch point.
                                circleShape = new EllipseShape(imgX, imgY, 0.0F, 0.0F, context, shapeTag);
                                circleShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                circleShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                textTool = circleShape.label;
                                hitState = 1;
                                handleIndex = 4;
                                circleShape.dragAnchor.set(imgX, imgY);
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case LINE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            // With the guide on, the touch is shown through focusPoint in bitmap
                            // coordinates.
                            if (guideEnabled == 1) {
                                listener.focusPoint(imgX, imgY, true);
                            }
                            if (lineShape != null) {
                                hitState = 0;
                                // The line body and its arrow segments compete on distance. An
                                // arrow segment wins only when it is closer than the line itself.
                                boolean onLine = false;
                                double minDist = Integer.MAX_VALUE;
                                if (lineShape.hitTest(imgX, imgY)) {
                                    double lineDist = lineShape.distanceTo(imgX, imgY);
                                    if (lineDist < minDist) {
                                        onLine = true;
                                        minDist = lineDist;
                                    }
                                }
                                int nearestArrow = -1;
                                for (int i = 0; i < lineShape.segments.size(); i++) {
                                    // Only segments with state 0 are candidates on touch down.
                                    if (lineShape.segments.get(i).state == 0
                                            && lineShape.segments.get(i).isNear(imgX, imgY)) {
                                        double dist = lineShape.segments.get(i).distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            onLine = false;
                                            minDist = dist;
                                            nearestArrow = i;
                                        }
                                    }
                                }
                                // In path mode, a touch nearest an arrow selects that arrow and
                                // loads its style. Otherwise only the two end points can be
                                // grabbed.
                                if (arrowMode == 0) {
                                    if (nearestArrow != -1) {
                                        ArrowShape arrow = lineShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        // hitState -1 makes the following MOVE events change
                                        // nothing; this touch only selects.
                                        hitState = -1;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(DrawMode.ARROW);
                                    } else {
                                        hitState = 0;
                                        double minHandleDist = Integer.MAX_VALUE;
                                        // A line has exactly two end points, 0 and 1. A
                                        // ControlPoint of radius 5 is built here only to measure
                                        // the distance to each.
                                        for (int i = 0; i < 2; i++) {
                                            if (lineShape.isNearHandle(i, imgX, imgY)) {
                                                double dist = new ControlPoint(lineShape.endpoints[i].x,
                                                        lineShape.endpoints[i].y, 5.0F, null).distanceTo(imgX, imgY);
                                                if (dist < minHandleDist) {
                                                    hitState = 1;
                                                    minHandleDist = dist;
                                                    handleIndex = i;
                                                    primaryPointer = event.getActionIndex();
                                                }
                                            }
                                        }
                                    }
                                } else if (nearestArrow != -1) {
                                    // In arrow mode, touching a different arrow first makes it
                                    // current and loads its style. Its own handles are then
                                    // tested, but only when arrowHandlesEnabled is 1.
                                    if (nearestArrow != selectedIndex) {
                                        ArrowShape arrow = lineShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(DrawMode.ARROW);
                                    }
                                    hitState = 0;
                                    if (arrowHandlesEnabled == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < lineShape.segments.get(selectedIndex).handles.length; i++) {
                                            if (lineShape.segments.get(selectedIndex).handles[i].contains(imgX, imgY)) {
                                                double dist = lineShape.segments.get(selectedIndex).handles[i]
                                                        .distanceTo(imgX, imgY);
                                                if (dist < minHandleDist) {
                                                    hitState = 1;
                                                    minHandleDist = dist;
                                                    handleIndex = i;
                                                    primaryPointer = event.getActionIndex();
                                                }
                                            }
                                        }
                                    }
                                    // Handle 0 of an arrow with arrowStyle 4 is never draggable.
                                    // The grab is cancelled and primaryPointer cleared, and the
                                    // touch becomes a body drag.
                                    if (lineShape.segments.get(selectedIndex).arrowStyle == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    // With no handle grabbed, the selected arrow is given the
                                    // line's current end points before the drag moves it.
                                    if (hitState == 0) {
                                        lineShape.segments.get(selectedIndex).setEndpoints(lineShape.endpoints[0],
                                                lineShape.endpoints[1]);
                                    }
                                } else if (onLine) {
                                    setColors(lineShape.strokeColor, fillColor);
                                    setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                    selectedIndex = -1;
                                    listener.onModeEntered(DrawMode.LINE);
                                    hitState = 0;
                                    double minHandleDist = Integer.MAX_VALUE;
                                    for (int i = 0; i < 2; i++) {
                                        if (lineShape.isNearHandle(i, imgX, imgY)) {
                                            double dist = new ControlPoint(lineShape.endpoints[i].x,
                                                    lineShape.endpoints[i].y, 5.0F, null).distanceTo(imgX, imgY);
                                            if (dist < minHandleDist) {
                                                hitState = 1;
                                                minHandleDist = dist;
                                                handleIndex = i;
                                                primaryPointer = event.getActionIndex();
                                            }
                                        }
                                    }
                                } else {
                                    // Missing everything still starts a body drag. The last
                                    // selected arrow gets the line's end points only if its index
                                    // is still below the segment count.
                                    hitState = 0;
                                    if (selectedIndex != -1 && selectedIndex < lineShape.segments.size()) {
                                        lineShape.segments.get(selectedIndex).setEndpoints(lineShape.endpoints[0],
                                                lineShape.endpoints[1]);
                                    }
                                }
                                // hitState 0 covers both a path drag and an arrow drag. MOVE tells
                                // them apart by arrowMode and selectedIndex.
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                                invalidate();
                            } else {
                                // Start the new line on the snap handle when the touch is on it.
                                float startX;
                                float startY;
                                boolean snapped;
                                if (selectedHandle != null && selectedHandle.contains(imgX, imgY)) {
                                    startX = selectedHandle.x;
                                    startY = selectedHandle.y;
                                    snapped = true;
                                } else {
                                    snapped = false;
                                    startY = imgY;
                                    startX = imgX;
                                }
                                // Both ends start at the same point. End 1 is grabbed, so the drag
                                // pulls the line out from end 0.
                                lineShape = new EditableLine(context, startX, startY, startX, startY);
                                lineShape.setStyle(color, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")));
                                // A start on the snap handle stores that handle's shape and point
                                // index on end 0.
                                if (snapped) {
                                    lineShape.linkedShapes[0] = snapShapeIndex;
                                    lineShape.linkedPoints[0] = snapPointIndex;
                                }
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case TRIANGLE: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (triangleShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < triangleShape.handles.length; i++) {
                                    if (triangleShape.handles[i].contains(imgX, imgY)) {
                                        double dist = triangleShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(triangleShape.strokeColor, triangleShape.fillColor);
                                    setSetting("linewidth", String.valueOf(triangleShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(triangleShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(triangleShape.fillMode));
                                    listener.onModeExited(DrawMode.TRIANGLE);
                                }
                            } else {
                                // The angle argument is π/3 radians, 60 degrees. The triangle
                                // starts with zero size and handle 1 grabbed.
                                triangleShape = new TriangleShape(imgX, imgY, 0.0F, 0.0F, 1.0471975511965976, shapeTag);
                                triangleShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                // Unlike the box, the triangle's style also receives arrowStyle.
                                triangleShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                                textTool = triangleShape.label;
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case RHOMBUS: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (rhombusShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < rhombusShape.handles.length; i++) {
                                    if (rhombusShape.handles[i].contains(imgX, imgY)) {
                                        double dist = rhombusShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(rhombusShape.strokeColor, rhombusShape.fillColor);
                                    setSetting("linewidth", String.valueOf(rhombusShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(rhombusShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(rhombusShape.fillMode));
                                    listener.onModeExited(DrawMode.RHOMBUS);
                                }
                            } else {
                                // The rhombus starts as a zero-size QuadShape with handle 1
                                // grabbed.
                                rhombusShape = new QuadShape(imgX, imgY, 0.0F, 0.0F, shapeTag);
                                rhombusShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                rhombusShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                textTool = rhombusShape.label;
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case CAPSULE: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (capsuleShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < capsuleShape.handles.length; i++) {
                                    if (capsuleShape.handles[i].contains(imgX, imgY)) {
                                        double dist = capsuleShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(capsuleShape.strokeColor, capsuleShape.fillColor);
                                    setSetting("linewidth", String.valueOf(capsuleShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(capsuleShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(capsuleShape.fillMode));
                                    listener.onModeExited(DrawMode.CAPSULE);
                                }
                            } else {
                                // The capsule starts with zero size and grows from handle 2, as
                                // the box does.
                                capsuleShape = new CapsuleShape(imgX, imgY, 0.0F, 0.0F, 0.0F, shapeTag);
                                capsuleShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                capsuleShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                textTool = capsuleShape.label;
                                hitState = 1;
                                handleIndex = 2;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case REGULARPOLYGON: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (regularPolygonShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                // This shape keeps its handles in a list, so size() and get() are
                                // used instead of length and indexing.
                                for (int i = 0; i < regularPolygonShape.handles.size(); i++) {
                                    if (regularPolygonShape.handles.get(i).contains(imgX, imgY)) {
                                        double dist = regularPolygonShape.handles.get(i).distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(regularPolygonShape.strokeColor, regularPolygonShape.fillColor);
                                    setSetting("linewidth", String.valueOf(regularPolygonShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(regularPolygonShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(regularPolygonShape.fillMode));
                                    listener.onModeExited(DrawMode.REGULARPOLYGON);
                                }
                            } else {
                                // arrowStyle goes to both the constructor and setStyle. The
                                // constructor takes a single zero size rather than a width and
                                // height.
                                regularPolygonShape = new RegularPolygonShape(imgX, imgY, 0.0F, arrowStyle, shapeTag);
                                regularPolygonShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                regularPolygonShape.setStyle(color, fillColor,
                                        Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                                textTool = regularPolygonShape.label;
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case STAR: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (starShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < starShape.handles.size(); i++) {
                                    if (starShape.handles.get(i).contains(imgX, imgY)) {
                                        double dist = starShape.handles.get(i).distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(starShape.strokeColor, starShape.fillColor);
                                    setSetting("linewidth", String.valueOf(starShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(starShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(starShape.fillMode));
                                    listener.onModeExited(DrawMode.STAR);
                                }
                            } else {
                                // The star also receives arrowStyle in its constructor and style.
                                starShape = new StarShape(imgX, imgY, 0.0F, 0.0F, arrowStyle, shapeTag);
                                starShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                starShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                                textTool = starShape.label;
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case CLOUD: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            // Precondition: cloudShape is not null. While its placing flag is set,
                            // each touch adds an outline point instead of hit testing.
                            if (!cloudShape.placing) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < cloudShape.handles.length; i++) {
                                    if (cloudShape.handles[i].contains(imgX, imgY)) {
                                        double dist = cloudShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(cloudShape.strokeColor, cloudShape.fillColor);
                                    setSetting("linewidth", String.valueOf(cloudShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(cloudShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(cloudShape.fillMode));
                                    listener.onModeExited(DrawMode.CLOUD);
                                }
                            } else {
                                // Each point added during placement grabs handle 2 for the drag
                                // that follows.
                                cloudShape.addPoint(imgX, imgY);
                                hitState = 1;
                                handleIndex = 2;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case FLOWARROW: {
                            listener.onShapeSelected(textTool);
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (flowArrowShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < flowArrowShape.handles.length; i++) {
                                    if (flowArrowShape.handles[i].contains(imgX, imgY)) {
                                        double dist = flowArrowShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                } else if (hitState == 1 && editMode == 1) {
                                    setColors(flowArrowShape.strokeColor, flowArrowShape.fillColor);
                                    setSetting("linewidth", String.valueOf(flowArrowShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(flowArrowShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(flowArrowShape.fillMode));
                                    listener.onModeExited(DrawMode.FLOWARROW);
                                }
                            } else {
                                flowArrowShape = new FlowArrowShape(imgX, imgY, 0.0F, 0.0F, 0.0F, 0.0F, shapeTag);
                                flowArrowShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                // The flow arrow's style takes no dash setting.
                                flowArrowShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                textTool = flowArrowShape.label;
                                hitState = 1;
                                handleIndex = 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case ARROW: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // A null arrowShape is never created here; the touch only records
                            // lastTouchX and lastTouchY. This tool also leaves dragDistance as it
                            // is.
                            if (arrowShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < arrowShape.handles.length; i++) {
                                    if (arrowShape.handles[i].contains(imgX, imgY)) {
                                        double dist = arrowShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                                // onModeChanged fires on every touch of an existing arrow, whether
                                // or not a handle was hit.
                                listener.onModeChanged(currentTool);
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case LINEWITHARROW: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            if (guideEnabled == 1) {
                                listener.focusPoint(imgX, imgY, true);
                            }
                            if (lineShape != null) {
                                // selectedIndex defaults to 0 before testing. arrowMode is set
                                // below from what the touch hits, while LINE keeps the current
                                // arrowMode.
                                selectedIndex = 0;
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                if (lineShape.hitTest(imgX, imgY)) {
                                    double lineDist = lineShape.distanceTo(imgX, imgY);
                                    if (lineDist < minDist) {
                                        minDist = lineDist;
                                    }
                                }
                                int nearestArrow = -1;
                                for (int i = 0; i < lineShape.segments.size(); i++) {
                                    // Unlike LINE, segments are not filtered by state here.
                                    if (lineShape.segments.get(i).isNear(imgX, imgY)) {
                                        double dist = lineShape.segments.get(i).distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            nearestArrow = i;
                                            minDist = dist;
                                        }
                                    }
                                }
                                // An arrow closer than the line switches to arrow mode, and its
                                // handles may be grabbed. Otherwise arrowMode goes back to 0 and
                                // only the end points can be grabbed.
                                if (nearestArrow != -1) {
                                    selectedIndex = nearestArrow;
                                    arrowMode = 1;
                                    hitState = 0;
                                    if (arrowHandlesEnabled == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < lineShape.segments.get(selectedIndex).handles.length; i++) {
                                            if (lineShape.segments.get(selectedIndex).handles[i].contains(imgX, imgY)) {
                                                double dist = lineShape.segments.get(selectedIndex).handles[i]
                                                        .distanceTo(imgX, imgY);
                                                if (dist < minHandleDist) {
                                                    hitState = 1;
                                                    minHandleDist = dist;
                                                    handleIndex = i;
                                                    primaryPointer = event.getActionIndex();
                                                }
                                            }
                                        }
                                    }
                                    if (lineShape.segments.get(selectedIndex).arrowStyle == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    if (hitState == 0) {
                                        lineShape.segments.get(selectedIndex).setEndpoints(lineShape.endpoints[0],
                                                lineShape.endpoints[1]);
                                    }
                                } else {
                                    arrowMode = 0;
                                    hitState = 0;
                                    double minHandleDist = Integer.MAX_VALUE;
                                    for (int i = 0; i < 2; i++) {
                                        if (lineShape.isNearHandle(i, imgX, imgY)) {
                                            double dist = new ControlPoint(lineShape.endpoints[i].x,
                                                    lineShape.endpoints[i].y, 5.0F, null).distanceTo(imgX, imgY);
                                            if (dist < minHandleDist) {
                                                hitState = 1;
                                                minHandleDist = dist;
                                                handleIndex = i;
                                                primaryPointer = event.getActionIndex();
                                            }
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case POLYLINE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            dragDistance = 0.0;
                            if (guideEnabled == 1) {
                                listener.focusPoint(imgX, imgY, true);
                            }
                            if (polygonShape != null) {
                                hitState = 0;
                                boolean onLine = false;
                                double minDist = Integer.MAX_VALUE;
                                if (polygonShape.hitTest(imgX, imgY)) {
                                    double lineDist = polygonShape.distanceTo(imgX, imgY);
                                    if (lineDist < minDist) {
                                        onLine = true;
                                        minDist = lineDist;
                                    }
                                }
                                int nearestArrow = -1;
                                // Only segments with state 0 are candidates, as for LINE.
                                for (int i = 0; i < polygonShape.segments.size(); i++) {
                                    if (polygonShape.segments.get(i).state == 0
                                            && polygonShape.segments.get(i).isNear(imgX, imgY)) {
                                        double dist = polygonShape.segments.get(i).distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            onLine = false;
                                            minDist = dist;
                                            nearestArrow = i;
                                        }
                                    }
                                }
                                if (arrowMode == 0) {
                                    if (nearestArrow != -1) {
                                        ArrowShape arrow = polygonShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        hitState = -1;
                                        selectedIndex = nearestArrow;
                                        // While an arrow is selected, no vertex stays selected.
                                        polygonShape.selectPoint(-1);
                                        listener.onModeEntered(DrawMode.ARROW);
                                    } else {
                                        hitState = 0;
                                        double minPointDist = Integer.MAX_VALUE;
                                        // The polyline's grabbable handles are its vertices.
                                        for (int i = 0; i < polygonShape.points.size(); i++) {
                                            if (polygonShape.points.get(i).contains(imgX, imgY)) {
                                                double dist = polygonShape.points.get(i).distanceTo(imgX, imgY);
                                                if (dist < minPointDist) {
                                                    hitState = 1;
                                                    minPointDist = dist;
                                                    handleIndex = i;
                                                    primaryPointer = event.getActionIndex();
                                                }
                                            }
                                        }
                                        // Touching the selected end of an open polyline adds a new vertex there.
                                        if (!polygonShape.closed && (handleIndex == 0 && polygonShape.selectedPoint == 0
                                                || handleIndex == polygonShape.points.size() - 1
                                                && polygonShape.selectedPoint == polygonShape.points.size() - 1)) {
                                            // Reached when the path is open and the grabbed vertex
                                            // is the first or last one and already selected; &&
                                            // binds tighter than || in the test. The touch then
                                            // adds a vertex beyond that end instead of moving it.
                                            hitState = 1;
                                            // The vertex radius is 4 dp: 4 × densityDpi / 160,
                                            // which gives 12 px at 480 dpi.
                                            ControlPoint newPoint = new ControlPoint(imgX, imgY,
                                                    4.0F * context.getResources().getDisplayMetrics().densityDpi / 160.0F,
                                                    context);
                                            if (handleIndex == 0 && polygonShape.selectedPoint == 0) {
                                                // linkedShapes and linkedPoints stay index-aligned
                                                // with points, so every insertion or removal is made
                                                // in all three lists. An entry of -1 means the
                                                // vertex is not linked to anything.
                                                polygonShape.points.add(0, newPoint);
                                                polygonShape.linkedShapes.add(0, Integer.valueOf(-1));
                                                polygonShape.linkedPoints.add(0, Integer.valueOf(-1));
                                                handleIndex = 0;
                                                primaryPointer = event.getActionIndex();
                                                polygonShape.selectPoint(0);
                                            } else if (handleIndex == polygonShape.points.size() - 1
                                                    && polygonShape.selectedPoint == polygonShape.points.size() - 1) {
                                                polygonShape.points.add(newPoint);
                                                polygonShape.linkedShapes.add(Integer.valueOf(-1));
                                                polygonShape.linkedPoints.add(Integer.valueOf(-1));
                                                // The new vertex becomes both the grabbed and the
                                                // selected one. The drag moves it, and a further
                                                // touch on it extends the path again.
                                                handleIndex = polygonShape.points.size() - 1;
                                                primaryPointer = event.getActionIndex();
                                                polygonShape.selectPoint(polygonShape.points.size() - 1);
                                            }
                                            polygonShape.updateHandles();
                                        }
                                    }
                                } else if (nearestArrow != -1) {
                                    if (nearestArrow != selectedIndex) {
                                        ArrowShape arrow = polygonShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        selectedIndex = nearestArrow;
                                        polygonShape.selectPoint(-1);
                                        listener.onModeEntered(DrawMode.ARROW);
                                    }
                                    hitState = 0;
                                    if (arrowHandlesEnabled == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < polygonShape.segments.get(selectedIndex).handles.length; i++) {
                                            if (polygonShape.segments.get(selectedIndex).handles[i].contains(imgX, imgY)) {
                                                double dist = polygonShape.segments.get(selectedIndex).handles[i]
                                                        .distanceTo(imgX, imgY);
                                                if (dist < minHandleDist) {
                                                    hitState = 1;
                                                    minHandleDist = dist;
                                                    handleIndex = i;
                                                    primaryPointer = event.getActionIndex();
                                                }
                                            }
                                        }
                                    }
                                    if (polygonShape.segments.get(selectedIndex).arrowStyle == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    if (hitState == 0) {
                                        // segmentStarts maps an arrow segment to its start vertex.
                                        // The end vertex is the next one, wrapping to 0, so with 4
                                        // points a segment starting at 3 ends at 0.
                                        int start = polygonShape.segmentStarts.get(selectedIndex).intValue();
                                        PointF from = new PointF(polygonShape.points.get(start).x,
                                                polygonShape.points.get(start).y);
                                        PointF to = new PointF(
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).x,
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).y);
                                        polygonShape.segments.get(selectedIndex).setEndpoints(from, to);
                                    }
                                } else if (onLine) {
                                    // A touch on the polyline body loads its style and leaves
                                    // arrow editing before the vertices are tested. The
                                    // extend-at-the-end rule applies here too.
                                    setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                    setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(polygonShape.fillMode));
                                    selectedIndex = -1;
                                    listener.onModeEntered(DrawMode.POLYLINE);
                                    hitState = 0;
                                    double minPointDist = Integer.MAX_VALUE;
                                    for (int i = 0; i < polygonShape.points.size(); i++) {
                                        if (polygonShape.points.get(i).contains(imgX, imgY)) {
                                            double dist = polygonShape.points.get(i).distanceTo(imgX, imgY);
                                            if (dist < minPointDist) {
                                                hitState = 1;
                                                minPointDist = dist;
                                                handleIndex = i;
                                                primaryPointer = event.getActionIndex();
                                            }
                                        }
                                    }
                                    if (!polygonShape.closed && (handleIndex == 0 && polygonShape.selectedPoint == 0
                                            || handleIndex == polygonShape.points.size() - 1
                                            && polygonShape.selectedPoint == polygonShape.points.size() - 1)) {
                                        hitState = 1;
                                        ControlPoint newPoint = new ControlPoint(imgX, imgY,
                                                4.0F * context.getResources().getDisplayMetrics().densityDpi / 160.0F,
                                                context);
                                        if (handleIndex == 0 && polygonShape.selectedPoint == 0) {
                                            polygonShape.points.add(0, newPoint);
                                            polygonShape.linkedShapes.add(0, Integer.valueOf(-1));
                                            polygonShape.linkedPoints.add(0, Integer.valueOf(-1));
                                            handleIndex = 0;
                                            primaryPointer = event.getActionIndex();
                                            polygonShape.selectPoint(0);
                                        } else if (handleIndex == polygonShape.points.size() - 1
                                                && polygonShape.selectedPoint == polygonShape.points.size() - 1) {
                                            polygonShape.points.add(newPoint);
                                            polygonShape.linkedShapes.add(Integer.valueOf(-1));
                                            polygonShape.linkedPoints.add(Integer.valueOf(-1));
                                            handleIndex = polygonShape.points.size() - 1;
                                            primaryPointer = event.getActionIndex();
                                            polygonShape.selectPoint(polygonShape.points.size() - 1);
                                        }
                                        polygonShape.updateHandles();
                                    }
                                } else {
                                    hitState = 0;
                                    // selectedIndex is checked against the current segment count
                                    // before segmentStarts is read.
                                    if (selectedIndex != -1 && selectedIndex < polygonShape.segments.size()) {
                                        int start = polygonShape.segmentStarts.get(selectedIndex).intValue();
                                        PointF from = new PointF(polygonShape.points.get(start).x,
                                                polygonShape.points.get(start).y);
                                        PointF to = new PointF(
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).x,
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).y);
                                        polygonShape.segments.get(selectedIndex).setEndpoints(from, to);
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                            } else {
                                boolean snapped;
                                float startY;
                                float startX;
                                if (selectedHandle != null && selectedHandle.contains(imgX, imgY)) {
                                    startX = selectedHandle.x;
                                    startY = selectedHandle.y;
                                    snapped = true;
                                } else {
                                    snapped = false;
                                    startY = imgY;
                                    startX = imgX;
                                }
                                // A new polyline starts as two coincident vertices. The second is
                                // selected and grabbed, so the drag draws the first segment.
                                polygonShape = new CurvePath(context);
                                polygonShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                ControlPoint firstPoint = new ControlPoint(startX, startY,
                                        4.0F * context.getResources().getDisplayMetrics().densityDpi / 160.0F, context);
                                polygonShape.points.add(firstPoint);
                                ControlPoint secondPoint = new ControlPoint(startX, startY,
                                        4.0F * context.getResources().getDisplayMetrics().densityDpi / 160.0F, context);
                                polygonShape.points.add(secondPoint);
                                polygonShape.selectPoint(1);
                                polygonShape.updateHandles();
                                // Only vertex 0 can carry the snap link. Each link list gets one
                                // entry per vertex, keeping it aligned with points.
                                polygonShape.linkedShapes.add(Integer.valueOf(snapped ? snapShapeIndex : -1));
                                polygonShape.linkedShapes.add(Integer.valueOf(-1));
                                polygonShape.linkedPoints.add(Integer.valueOf(snapped ? snapPointIndex : -1));
                                polygonShape.linkedPoints.add(Integer.valueOf(-1));
                                hitState = 1;
                                handleIndex = polygonShape.points.size() - 1;
                                primaryPointer = event.getActionIndex();
                                listener.onModeChanged(currentTool);
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case SKETCH: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // moveTo starts a new subpath at the touch. Each point goes to both
                            // drawTo, with the bitmap, and addPoint, and the stroke is committed
                            // on ACTION_UP.
                            sketchTool.path.moveTo(imgX, imgY);
                            sketchTool.drawTo(bitmap, imgX, imgY);
                            sketchTool.addPoint(imgX, imgY);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case POINT: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // Only touches inside the bitmap stamp a point: x in [0, width) and y
                            // in [0, height).
                            if (imgX >= 0.0F && imgX < bitmap.getWidth() && imgY >= 0.0F && imgY < bitmap.getHeight()) {
                                pointTool.setPosition(imgX, imgY);
                                pointTool.drawOn(bitmap);
                                pointTool.setDrawn(true);
                            }
                            invalidate();
                            break touch;
                        }
                        case TEXT: {
                            listener.onShapeSelected(textTool);
                            dragDistance = 0.0;
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            if (textTool != null) {
                                double minDist = Integer.MAX_VALUE;
                                // A touch inside the text sets 0, for a drag. A handle that
                                // contains the touch sets 1 and overrides it.
                                if (textTool.containsPoint(imgX, imgY)) {
                                    hitState = 0;
                                }
                                for (int i = 0; i < textTool.handles.length; i++) {
                                    if (textTool.handles[i].contains(imgX, imgY)) {
                                        double dist = textTool.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                // This test depends on hitState still being -1 from the reset at
                                // the end of the previous gesture. The body test sets 0 and a
                                // handle sets 1, so -1 here means the touch missed the text
                                // entirely. An empty label is then moved to the touch and grown
                                // from handle 2. A label that has text is dragged instead.
                                if (hitState == -1) {
                                    if (textTool.text.equals("")) {
                                        textTool.bounds.set(imgX, imgY, imgX, imgY);
                                        textTool.setPosition(imgX, imgY);
                                        textTool.setRotation(0.0);
                                        layoutHandles(textTool.handles, textTool.bounds);
                                        hitState = 1;
                                        // Handle 2 is grabbed so the drag sizes the label from the
                                        // touch point, with rotation reset to 0.
                                        handleIndex = 2;
                                        primaryPointer = event.getActionIndex();
                                        invalidate();
                                    } else {
                                        hitState = 0;
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case IMAGE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // With no imageShape, the touch only records lastTouchX and
                            // lastTouchY.
                            if (imageShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < imageShape.handles.length; i++) {
                                    if (imageShape.handles[i].contains(imgX, imgY)) {
                                        double dist = imageShape.handles[i].distanceTo(imgX, imgY);
                                        if (dist < minDist) {
                                            hitState = 1;
                                            minDist = dist;
                                            handleIndex = i;
                                            primaryPointer = event.getActionIndex();
                                        }
                                    }
                                }
                                if (hitState == 0) {
                                    touchPoints[0] = pt.x;
                                    touchPoints[1] = pt.y;
                                    primaryPointer = event.getActionIndex();
                                }
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        }
                        case SPRAY: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // The spray emits at the touch point, refreshes its bounds and paints
                            // on the bitmap, all on touch down.
                            sprayTool.setPosition(imgX, imgY);
                            sprayTool.emitParticles();
                            sprayTool.updateBounds();
                            sprayTool.drawOn(bitmap);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case FILL: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // The fill starts only inside the bitmap, and floodFill receives
                            // bitmap coordinates.
                            if (imgX >= 0.0F && imgX < bitmap.getWidth() && imgY >= 0.0F && imgY < bitmap.getHeight()) {
                                floodFill(imgX, imgY);
                            }
                            invalidate();
                            break touch;
                        }
                        case ERASE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // Each eraser point is positioned, drawn on the bitmap and then
                            // recorded, in that order.
                            eraseTool.setPosition(imgX, imgY);
                            eraseTool.drawOn(bitmap);
                            eraseTool.addPoint(imgX, imgY);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case PICK: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            if (imgX >= 0.0F && imgX <= bitmap.getWidth() && imgY >= 0.0F && imgY <= bitmap.getHeight()) {
                                int picked = pickTool.pickColor(bitmap, imgX, imgY);
                                // The listener gets the view position, which it can use to place a
                                // marker on screen.
                                listener.onColorPicked(picked, pt.x, pt.y);
                                invalidate();
                            }
                            break touch;
                        }
                        default:
                            break touch;
                    }
                } catch (Exception e) {
                    // Exceptions from any tool are printed and reported under the tag
                    // "imageeditoverlayview", and the rest of this event is dropped. That includes
                    // NumberFormatException from a non-numeric setting passed to Integer.parseInt
                    // or Float.parseFloat.
                    e.printStackTrace();
                    errorLogger.reportAsync(context, e, "imageeditoverlayview");
                    break;
                }
            // Every ACTION_DOWN branch ends in break touch, or in the catch's break, so control
            // never falls through into this case.
            case MotionEvent.ACTION_UP:
                try {
                    switch (currentTool) {
                        case ZOOMSELECT:
                            matrix.getValues(matrixValues);
                            // A ZOOMSELECT gesture shorter than 20 px counts as a tap and selects
                            // whatever hitTest reports at the view position.
                            if (dragDistance < 20.0) {
                                int hit = listener.hitTest(pt.x, pt.y);
                                listener.onItemSelected(hit);
                            }
                            break;
                        case BOX:
                            if (boxShape != null) {
                                // The first release after creating a shape ends placement. With
                                // under 40 px of drag it counts as a tap, and the shape gets
                                // setBounds with the release point and the default 150 by 150
                                // size.
                                if (boxShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        boxShape.setBounds(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    boxShape.setPlacing(false);
                                    // This break leaves only the tool switch, so the reset after
                                    // it still runs. Placement never opens the text editor.
                                    break;
                                }
                                // A body tap (hitState 0, under 20 px) opens the label editor.
                                // While the label is empty the whole shape counts; once it has
                                // text, only the label's own area does.
                                if (boxShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = boxShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = boxShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (boxShape.label.text.equals("") && boxShape.containsPoint(imgX, imgY)
                                            || !boxShape.label.text.equals("") && boxShape.label.containsPoint(imgX, imgY))) {
                                        // Text color, font, size and style are loaded from the
                                        // label before editText, so the editor starts with them.
                                        setColors(boxShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(boxShape.label.font));
                                        setSetting("textsize", String.valueOf(boxShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(boxShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(boxShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case OVAL:
                            if (circleShape != null) {
                                if (circleShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The ellipse tap size is half the defaults, 75 and 75.
                                        circleShape.setBounds(imgX, imgY, defaultWidth / 2.0F, defaultHeight / 2.0F, 0.0);
                                    }
                                    circleShape.setPlacing(false);
                                    break;
                                }
                                if (circleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = circleShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = circleShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (circleShape.label.text.equals("") && circleShape.containsPoint(imgX, imgY)
                                            || !circleShape.label.text.equals("")
                                            && circleShape.label.containsPoint(imgX, imgY))) {
                                        setColors(circleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(circleShape.label.font));
                                        setSetting("textsize", String.valueOf(circleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(circleShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(circleShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case LINE:
                            if (lineShape != null) {
                                // Under 30 px the release counts as a tap and re-decides between
                                // the line and its arrow segments. Unlike ACTION_DOWN, segments of
                                // any state are considered.
                                if (dragDistance < 30.0) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    boolean onLine = false;
                                    double minDist = Integer.MAX_VALUE;
                                    if (lineShape.hitTest(imgX, imgY)) {
                                        double lineDist = lineShape.distanceTo(imgX, imgY);
                                        if (lineDist < minDist) {
                                            onLine = true;
                                            minDist = lineDist;
                                        }
                                    }
                                    int nearestArrow = -1;
                                    for (int i = 0; i < lineShape.segments.size(); i++) {
                                        if (lineShape.segments.get(i).isNear(imgX, imgY)) {
                                            double dist = lineShape.segments.get(i).distanceTo(imgX, imgY);
                                            if (dist < minDist) {
                                                onLine = false;
                                                minDist = dist;
                                                nearestArrow = i;
                                            }
                                        }
                                    }
                                    // A tap on the arrow that is already selected changes nothing.
                                    if (nearestArrow != -1 && nearestArrow != selectedIndex) {
                                        ArrowShape arrow = lineShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(DrawMode.ARROW);
                                    } else if (onLine) {
                                        setColors(lineShape.strokeColor, fillColor);
                                        setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                        selectedIndex = -1;
                                        listener.onModeEntered(DrawMode.LINE);
                                    }
                                }
                                if (guideEnabled == 1) {
                                    // After a body drag or rotation with no snap target, both ends
                                    // are reported to focusPoint, and which end goes first is
                                    // random.
                                    if ((hitState == 0 || hitState == 2) && selectedHandle == null) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].x, lineShape.handles[end].y, true);
                                        if (selectedHandle == null) {
                                            int other;
                                            if (end == 0) {
                                                other = 1;
                                            } else {
                                                other = 0;
                                            }
                                            listener.focusPoint(lineShape.handles[other].x, lineShape.handles[other].y,
                                                    true);
                                        }
                                    }
                                    // With a snap target, snapTo receives the target, its shape
                                    // and point indices, hitState and ortho.
                                    if (selectedHandle != null) {
                                        lineShape.snapTo(selectedHandle, snapShapeIndex, snapPointIndex, hitState, ortho,
                                                -1, -1);
                                    }
                                }
                                // ortho 1 straightens the line after any snapping, so
                                // straightening has the last word before handles are refreshed.
                                if (ortho == 1) {
                                    lineShape.straighten();
                                }
                                lineShape.updateHandles();
                                // The guide marker is hidden at the end of every line gesture.
                                listener.focusPoint(-100.0F, -100.0F, false);
                            }
                            break;
                        case TRIANGLE:
                            if (triangleShape != null) {
                                if (triangleShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The triangle tap size is 150 by 150, with both values
                                        // taken from defaultWidth.
                                        triangleShape.setBounds(imgX, imgY, defaultWidth, defaultWidth, 0.0);
                                    }
                                    triangleShape.setPlacing(false);
                                    break;
                                }
                                if (triangleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (triangleShape.label.text.equals("")
                                            && triangleShape.containsPoint(imgX, imgY)
                                            || !triangleShape.label.text.equals("")
                                            && triangleShape.label.containsPoint(imgX, imgY))) {
                                        setColors(triangleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(triangleShape.label.font));
                                        setSetting("textsize", String.valueOf(triangleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(triangleShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(triangleShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case RHOMBUS:
                            if (rhombusShape != null) {
                                if (rhombusShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        rhombusShape.setBounds(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    rhombusShape.setPlacing(false);
                                    break;
                                }
                                if (rhombusShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = rhombusShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = rhombusShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (rhombusShape.label.text.equals("") && rhombusShape.containsPoint(imgX, imgY)
                                            || !rhombusShape.label.text.equals("")
                                            && rhombusShape.label.containsPoint(imgX, imgY))) {
                                        setColors(rhombusShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(rhombusShape.label.font));
                                        setSetting("textsize", String.valueOf(rhombusShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(rhombusShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(rhombusShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case CAPSULE:
                            if (capsuleShape != null) {
                                if (capsuleShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The capsule tap size is 75, 37.5 and 150, taken from the
                                        // defaults of 150.
                                        capsuleShape.setBounds(imgX, imgY, defaultWidth / 2.0F, defaultWidth / 4.0F,
                                                defaultHeight, 0.0);
                                    }
                                    capsuleShape.setPlacing(false);
                                    break;
                                }
                                if (capsuleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = capsuleShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = capsuleShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (capsuleShape.label.text.equals("") && capsuleShape.containsPoint(imgX, imgY)
                                            || !capsuleShape.label.text.equals("")
                                            && capsuleShape.label.containsPoint(imgX, imgY))) {
                                        setColors(capsuleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(capsuleShape.label.font));
                                        setSetting("textsize", String.valueOf(capsuleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(capsuleShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(capsuleShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case REGULARPOLYGON:
                            if (regularPolygonShape != null) {
                                if (regularPolygonShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The regular polygon takes a single tap size of 75.
                                        regularPolygonShape.setBounds(imgX, imgY, defaultWidth / 2.0F, 0.0);
                                    }
                                    regularPolygonShape.setPlacing(false);
                                    break;
                                }
                                if (regularPolygonShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = regularPolygonShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = regularPolygonShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (regularPolygonShape.label.text.equals("")
                                            && regularPolygonShape.containsPoint(imgX, imgY)
                                            || !regularPolygonShape.label.text.equals("")
                                            && regularPolygonShape.label.containsPoint(imgX, imgY))) {
                                        setColors(regularPolygonShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(regularPolygonShape.label.font));
                                        setSetting("textsize", String.valueOf(regularPolygonShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(regularPolygonShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(regularPolygonShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case STAR:
                            if (starShape != null) {
                                if (starShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The star tap size is 150 and 75.
                                        starShape.setBounds(imgX, imgY, defaultWidth, defaultWidth / 2.0F, 0.0);
                                    }
                                    starShape.setPlacing(false);
                                    break;
                                }
                                if (starShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = starShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = starShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (starShape.label.text.equals("") && starShape.containsPoint(imgX, imgY)
                                            || !starShape.label.text.equals("")
                                            && starShape.label.containsPoint(imgX, imgY))) {
                                        setColors(starShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(starShape.label.font));
                                        setSetting("textsize", String.valueOf(starShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(starShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(starShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case CLOUD:
                            if (cloudShape != null) {
                                if (cloudShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The cloud tap size is the full 150 by 150.
                                        cloudShape.setBounds(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    cloudShape.setPlacing(false);
                                    break;
                                }
                                if (cloudShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float screenX = cloudShape.originX * matrixValues[0] + matrixValues[2];
                                    float screenY = cloudShape.originY * matrixValues[4] + matrixValues[5];
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (cloudShape.label.text.equals("") && cloudShape.containsPoint(imgX, imgY)
                                            || !cloudShape.label.text.equals("")
                                            && cloudShape.label.containsPoint(imgX, imgY))) {
                                        setColors(cloudShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(cloudShape.label.font));
                                        setSetting("textsize", String.valueOf(cloudShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(cloudShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(cloudShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case FLOWARROW:
                            if (flowArrowShape != null) {
                                if (flowArrowShape.placing) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                        float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                        // The flow arrow tap size is 75, 75, 75 and 150.
                                        flowArrowShape.setBounds(imgX, imgY, defaultWidth / 2.0F, defaultHeight / 2.0F,
                                                defaultWidth / 2.0F, defaultHeight, 0.0);
                                    }
                                    flowArrowShape.setPlacing(false);
                                    break;
                                }
                                if (flowArrowShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                    float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (flowArrowShape.label.text.equals("")
                                            && flowArrowShape.containsPoint(imgX, imgY)
                                            || !flowArrowShape.label.text.equals("")
                                            && flowArrowShape.label.containsPoint(imgX, imgY))) {
                                        setColors(flowArrowShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(flowArrowShape.label.font));
                                        setSetting("textsize", String.valueOf(flowArrowShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(flowArrowShape.label.textStyle));
                                        listener.onModeExited(DrawMode.TEXT);
                                        listener.editText(flowArrowShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case LINEWITHARROW:
                            if (lineShape != null) {
                                // The finishing order matches LINE: snap, then straighten, then
                                // refresh the handles and hide the guide.
                                if (guideEnabled == 1 && selectedHandle != null) {
                                    lineShape.snapTo(selectedHandle, snapShapeIndex, snapPointIndex, hitState, ortho, -1,
                                            -1);
                                }
                                if (ortho == 1) {
                                    lineShape.straighten();
                                }
                                lineShape.updateHandles();
                                listener.focusPoint(-100.0F, -100.0F, false);
                            }
                            break;
                        case POLYLINE:
                            if (polygonShape != null) {
                                matrix.getValues(matrixValues);
                                float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                                float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                                // Under 40 px the release counts as a tap and updates the arrow or
                                // vertex selection.
                                if (dragDistance < 40.0) {
                                    boolean onLine = false;
                                    double minDist = Integer.MAX_VALUE;
                                    if (polygonShape.hitTest(imgX, imgY)) {
                                        double lineDist = polygonShape.distanceTo(imgX, imgY);
                                        if (lineDist < minDist) {
                                            onLine = true;
                                            minDist = lineDist;
                                        }
                                    }
                                    int nearestArrow = -1;
                                    for (int i = 0; i < polygonShape.segments.size(); i++) {
                                        if (polygonShape.segments.get(i).isNear(imgX, imgY)) {
                                            double dist = polygonShape.segments.get(i).distanceTo(imgX, imgY);
                                            if (dist < minDist) {
                                                onLine = false;
                                                minDist = dist;
                                                nearestArrow = i;
                                            }
                                        }
                                    }
                                    if (nearestArrow != -1 && nearestArrow != selectedIndex) {
                                        ArrowShape arrow = polygonShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.fillMode));
                                        arrowStyle = arrow.arrowStyle;
                                        selectedIndex = nearestArrow;
                                        polygonShape.selectPoint(-1);
                                        listener.onModeEntered(DrawMode.ARROW);
                                    } else if (onLine) {
                                        // Style is reloaded only when leaving arrow mode. A tap on
                                        // the path in path mode keeps the current settings.
                                        if (arrowMode == 1) {
                                            setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                            setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                            setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                            setSetting("shapestyle", String.valueOf(polygonShape.fillMode));
                                            selectedIndex = -1;
                                            listener.onModeEntered(DrawMode.POLYLINE);
                                        }
                                        double minPointDist = Integer.MAX_VALUE;
                                        int nearestPoint = -1;
                                        for (int i = 0; i < polygonShape.points.size(); i++) {
                                            if (polygonShape.points.get(i).contains(imgX, imgY)) {
                                                double dist = polygonShape.points.get(i).distanceTo(imgX, imgY);
                                                if (dist < minPointDist) {
                                                    nearestPoint = i;
                                                    minPointDist = dist;
                                                }
                                            }
                                        }
                                        // A tap on the already selected vertex deselects it; an unused open end is dropped.
                                        if (nearestPoint == polygonShape.selectedPoint) {
                                            // Only the first or last vertex of an open path is
                                            // removed. A tap on any other selected vertex just
                                            // clears the selection. A tap that hits no vertex
                                            // while none is selected also lands here, with both
                                            // values at -1.
                                            if ((polygonShape.selectedPoint == 0
                                                    || polygonShape.selectedPoint == polygonShape.points.size() - 1)
                                                    && !polygonShape.closed) {
                                                // The same index is removed from all three parallel
                                                // lists.
                                                polygonShape.points.remove(polygonShape.selectedPoint);
                                                polygonShape.linkedShapes.remove(polygonShape.selectedPoint);
                                                polygonShape.linkedPoints.remove(polygonShape.selectedPoint);
                                            }
                                            nearestPoint = -1;
                                        }
                                        polygonShape.selectPoint(nearestPoint);
                                    }
                                }
                                // Dropping one end onto the other closes the polyline.
                                if (!polygonShape.closed && hitState == 1
                                        && polygonShape.points.get(0).contains(
                                        polygonShape.points.get(polygonShape.points.size() - 1).x,
                                        polygonShape.points.get(polygonShape.points.size() - 1).y)
                                        && polygonShape.points.size() > 3) {
                                    // Closing needs an open path, a handle drag, the first vertex
                                    // covering the last one, and more than 3 vertices, so at least
                                    // 3 remain once the duplicate end is removed. If vertex 0 was
                                    // dragged, it moves onto the last vertex and takes over that
                                    // vertex's links before the last one is dropped.
                                    if (handleIndex == 0) {
                                        polygonShape.moveHandle(0,
                                                polygonShape.points.get(polygonShape.points.size() - 1).x,
                                                polygonShape.points.get(polygonShape.points.size() - 1).y, 0);
                                        polygonShape.linkedShapes.set(0,
                                                polygonShape.linkedShapes.get(polygonShape.linkedShapes.size() - 1));
                                        polygonShape.linkedPoints.set(0,
                                                polygonShape.linkedPoints.get(polygonShape.linkedPoints.size() - 1));
                                    } else if (handleIndex == polygonShape.points.size() - 1) {
                                        // If the last vertex was dragged, it moves onto vertex 0.
                                        // Either way it is removed below.
                                        polygonShape.moveHandle(polygonShape.points.size() - 1,
                                                polygonShape.points.get(0).x, polygonShape.points.get(0).y, 0);
                                    }
                                    // The selection moves to vertex 0 before the last index
                                    // disappears.
                                    if (polygonShape.selectedPoint == polygonShape.points.size() - 1) {
                                        polygonShape.selectPoint(0);
                                    }
                                    // Removing the last entry of each list keeps the three lists
                                    // aligned.
                                    polygonShape.points.remove(polygonShape.points.size() - 1);
                                    polygonShape.linkedShapes.remove(polygonShape.linkedShapes.size() - 1);
                                    polygonShape.linkedPoints.remove(polygonShape.linkedPoints.size() - 1);
                                    polygonShape.setClosed(true);
                                }
                                polygonShape.updateHandles();
                                if (guideEnabled == 1) {
                                    // After a vertex drag, the vertex links to the snap target.
                                    // Without a target it loses any link it had.
                                    if (hitState != 0 && hitState != 2) {
                                        if (hitState == 1) {
                                            if (selectedHandle != null) {
                                                polygonShape.snapTo(selectedHandle, snapShapeIndex, snapPointIndex,
                                                        hitState, handleIndex, -1, ortho);
                                            } else if (handleIndex != -1) {
                                                polygonShape.linkedShapes.set(handleIndex, -1);
                                                polygonShape.linkedPoints.set(handleIndex, -1);
                                            }
                                        }
                                    } else if (arrowMode == 0 && selectedIndex == -1) {
                                        // After a body drag or rotation of the path, the two ends
                                        // and the first vertices returned by nextVertex are
                                        // offered to snapEnds. -1 marks an unused slot, and the
                                        // three lists passed along stay parallel to candidates.
                                        ArrayList<ControlPoint> snapPoints = polygonShape.getSnapPoints();
                                        int[] candidates = new int[4];
                                        candidates[0] = 0;
                                        candidates[3] = polygonShape.points.size() - 1;
                                        candidates[1] = polygonShape.nextVertex(-1);
                                        candidates[2] = polygonShape.nextVertex(candidates[1]);
                                        ArrayList<ControlPoint> snapHandles = new ArrayList<>();
                                        ArrayList<Integer> shapeIndices = new ArrayList<>();
                                        ArrayList<Integer> pointIndices = new ArrayList<>();
                                        for (int i = 0; i < candidates.length; i++) {
                                            if (candidates[i] != -1) {
                                                listener.focusPoint(snapPoints.get(candidates[i]).x,
                                                        snapPoints.get(candidates[i]).y, true);
                                                snapHandles.add(selectedHandle);
                                                shapeIndices.add(Integer.valueOf(snapShapeIndex));
                                                pointIndices.add(Integer.valueOf(snapPointIndex));
                                            } else {
                                                snapHandles.add(null);
                                                shapeIndices.add(Integer.valueOf(-1));
                                                pointIndices.add(Integer.valueOf(-1));
                                            }
                                        }
                                        polygonShape.snapEnds(candidates, snapHandles, shapeIndices, pointIndices,
                                                snapPoints);
                                    } else {
                                        listener.focusPoint(-100.0F, -100.0F, false);
                                    }
                                }
                                if (ortho == 1) {
                                    polygonShape.straighten();
                                }
                                polygonShape.updateHandles();
                                listener.focusPoint(-100.0F, -100.0F, false);
                                // 0 and 8 are View.VISIBLE and View.GONE. Because && binds tighter
                                // than ||, the result is visible when there are more than two
                                // vertices and one is selected, or when an arrow is selected in
                                // arrow mode.
                                listener.onVisibilityChanged(polygonShape.points.size() > 2
                                        && polygonShape.selectedPoint != -1 || arrowMode == 1 && selectedIndex != -1
                                        ? 0 : 8);
                                invalidate();
                            }
                            break;
                        case SKETCH:
                            // The stroke is committed only if hasContent reports content for the
                            // bitmap size. A fresh PathStroke with the current settings is made
                            // either way, so each gesture is its own stroke.
                            if (sketchTool.hasContent(bitmap.getWidth(), bitmap.getHeight())) {
                                sketchTool.finish();
                                listener.onDrawCommitted("drawsketch", sketchTool);
                            }
                            sketchTool = new PathStroke(context);
                            sketchTool.setStyle(color, Float.parseFloat(getAttribute("linewidth")),
                                    Integer.parseInt(getAttribute("linestyle")));
                            break;
                        case POINT:
                            if (pointTool.isDrawn()) {
                                pointTool.finish();
                                listener.onDrawCommitted("point", pointTool);
                            }
                            // drawsize is parsed as a float and truncated to an int for the stamp.
                            pointTool = new PointStamp(color, (int) Float.parseFloat(getAttribute("drawsize")));
                            break;
                        case TEXT:
                            if (textTool != null) {
                                matrix.getValues(matrixValues);
                                float screenX = textTool.handles[0].x * matrixValues[0] + matrixValues[2];
                                float screenY = textTool.handles[0].y * matrixValues[4] + matrixValues[5];
                                // After a body grab, only a tap of under 20 px on the text opens
                                // the editor; a drag opens nothing.
                                if (hitState == 0) {
                                    if (dragDistance < 20.0 && textTool.containsPoint(
                                            (pt.x - matrixValues[2]) / matrixValues[0],
                                            (pt.y - matrixValues[5]) / matrixValues[4])) {
                                        listener.clearSelection();
                                        listener.editText(textTool, 0);
                                    }
                                    break;
                                }
                                // Releasing a handle of a label with no text opens the editor, as
                                // after creating one.
                                if (hitState == 1 && textTool.text.equals("")) {
                                    listener.clearSelection();
                                    listener.editText(textTool, 0);
                                }
                            }
                            break;
                        case SPRAY:
                            if (sprayTool.hasContent(bitmap.getWidth(), bitmap.getHeight())) {
                                sprayTool.finish();
                                listener.onDrawCommitted("spray", sprayTool);
                            }
                            sprayTool = new SprayObject(context, Float.parseFloat(getAttribute("dimension1")),
                                    Integer.parseInt(getAttribute("value1")), color,
                                    Float.parseFloat(getAttribute("drawsize")),
                                    Integer.parseInt(getAttribute("value2")));
                            break;
                        case FILL:
                            // A fill is committed only when it changed something. The canvas,
                            // paint and rectangle list are dropped so the next fill starts without
                            // them.
                            if (fillTool.changed) {
                                listener.onDrawCommitted("fill", fillTool);
                            }
                            fillTool = new FillAction(color);
                            fillCanvas = null;
                            fillPaint = null;
                            fillRects = null;
                            break;
                        case ERASE:
                            // The erase stroke is committed without a content check, then replaced
                            // by a new eraser built from the current settings.
                            listener.onDrawCommitted("erase", eraseTool);
                            eraseTool = new EraserStroke(Integer.parseInt(getAttribute("value2")),
                                    Float.parseFloat(getAttribute("drawsize")), color);
                            // The new eraser keeps the current eraseMode.
                            eraseTool.setMode(eraseMode);
                            break;
                        default:
                            break;
                    }
                    // This reset runs after every tool's ACTION_UP branch. The plain breaks in the
                    // tool switch above lead here, not out of the method. hitState -1 means
                    // nothing is grabbed, and the TEXT case of ACTION_DOWN relies on that. An
                    // exception in a tool branch skips the reset, so the old hitState and pointer
                    // indices stay in place until the next release.
                    hitState = -1;
                    handleIndex = -1;
                    secondHandleIndex = -1;
                    primaryPointer = -1;
                    secondaryPointer = -1;
                    dragDistance = 0.0;
                    pendingDrag = false;
                    invalidate();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLogger.reportAsync(context, e, "imageeditoverlayview");
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                try {
                    switch (currentTool) {
                        case ZOOMSELECT:
                            matrix.getValues(matrixValues);
                            // Adds the step length since the last event: a step of (3, 4) adds 5.
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            // Once a drag passes 20 px, a pending selection is reported once
                            // through onPropertyChanged.
                            if (dragDistance > 20.0 && pendingDrag) {
                                listener.onPropertyChanged(currentToolName, currentObject);
                                pendingDrag = false;
                            }
                            touchPoints[0] = pt.x;
                            touchPoints[1] = pt.y;
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        case CROP:
                            // Moving the crop rectangle keeps its size at baseWidth × scale by
                            // baseHeight × scale and recentres centerX and centerY.
                            if (hitState == 0) {
                                float dx = pt.x - lastTouchX;
                                float dy = pt.y - lastTouchY;
                                float left = dx + cropRect.left;
                                float top = dy + cropRect.top;
                                centerX = baseWidth * scale / 2.0F + left;
                                centerY = baseHeight * scale / 2.0F + top;
                                cropRect.set(left, top, baseWidth * scale + left, baseHeight * scale + top);
                                layoutHandles(cropHandles, cropRect);
                                updateCropHandles(-1);
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                            }
                            // A crop handle moves only when handles are enabled, a handle is held,
                            // and the primary index is still inside the event's pointer count.
                            if (cropEnabled == 1 && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                // Two handles move together only when the aspect ratio is free.
                                if (secondHandleIndex != -1 && secondaryPointer != -1
                                        && event.getPointerCount() > secondaryPointer && fixedAspect == 0) {
                                    // Opposite corners are two indices apart, so with four handles
                                    // 0 pairs with 2 and 1 with 3.
                                    if ((secondHandleIndex + 2) % cropHandles.length == handleIndex) {
                                        // Two opposite corners are held: both fingers span the rectangle.
                                        float x = event.getX(primaryPointer);
                                        float y = event.getY(primaryPointer);
                                        float x1 = event.getX(secondaryPointer);
                                        float y1 = event.getY(secondaryPointer);
                                        float min = Math.min(x, x1);
                                        float max = Math.max(x, x1);
                                        float min1 = Math.min(y, y1);
                                        float max1 = Math.max(y, y1);
                                        cropRect.set(min, min1, max, max1);
                                        // baseWidth and baseHeight hold the on-screen size divided
                                        // by scale.
                                        baseWidth = Math.abs(max - min) / scale;
                                        baseHeight = Math.abs(max1 - min1) / scale;
                                        // The handle radius is a 24th and the corner length a 6th
                                        // of the shorter side, so a 240 by 480 rectangle gives 10
                                        // and 40.
                                        handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                        cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                        layoutHandles(cropHandles, cropRect);
                                        updateCropHandles(-1);
                                        invalidate();
                                    } else {
                                        // With adjacent corners, each finger is applied against
                                        // its own opposite corner in turn. The second pass uses
                                        // the handles laid out by the first, and its rectangle is
                                        // the one kept.
                                        int opposite = (handleIndex + 2) % cropHandles.length;
                                        float min = Math.min(event.getX(primaryPointer), cropHandles[opposite].x);
                                        float max = Math.max(event.getX(primaryPointer), cropHandles[opposite].x);
                                        float min1 = Math.min(event.getY(primaryPointer), cropHandles[opposite].y);
                                        float max1 = Math.max(event.getY(primaryPointer), cropHandles[opposite].y);
                                        cropRect.set(min, min1, max, max1);
                                        baseWidth = Math.abs(max - min) / scale;
                                        baseHeight = Math.abs(max1 - min1) / scale;
                                        layoutHandles(cropHandles, cropRect);
                                        int secondOpposite = (secondHandleIndex + 2) % cropHandles.length;
                                        float min2 = Math.min(event.getX(secondaryPointer), cropHandles[secondOpposite].x);
                                        float max2 = Math.max(event.getX(secondaryPointer), cropHandles[secondOpposite].x);
                                        float min3 = Math.min(event.getY(secondaryPointer), cropHandles[secondOpposite].y);
                                        float max3 = Math.max(event.getY(secondaryPointer), cropHandles[secondOpposite].y);
                                        cropRect.set(min2, min3, max2, max3);
                                        baseWidth = Math.abs(max2 - min2) / scale;
                                        baseHeight = Math.abs(max3 - min3) / scale;
                                        handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                        cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                        layoutHandles(cropHandles, cropRect);
                                        updateCropHandles(-1);
                                        invalidate();
                                    }
                                } else if (fixedAspect == 1) {
                                    // Keep the aspect ratio: pick the nearer of the two corners on the ratio line.
                                    int opposite = (handleIndex + 2) % cropHandles.length;
                                    float x = event.getX(primaryPointer);
                                    float y = event.getY(primaryPointer);
                                    PointF byY;
                                    PointF byX;
                                    // Even handle indices use the diagonal along which x and y
                                    // grow together. Odd indices use the mirrored diagonal, so the
                                    // signs flip. byX keeps the finger's x and derives y, and byY
                                    // keeps the finger's y and derives x, with aspectRatio taken
                                    // as width over height.
                                    if (handleIndex % 2 == 0) {
                                        PointF candidate = new PointF(x,
                                                cropHandles[opposite].y + (x - cropHandles[opposite].x) / aspectRatio);
                                        byY = new PointF(cropHandles[opposite].x
                                                + (y - cropHandles[opposite].y) * aspectRatio, y);
                                        byX = candidate;
                                    } else {
                                        PointF candidate = new PointF(x,
                                                cropHandles[opposite].y - (x - cropHandles[opposite].x) / aspectRatio);
                                        byY = new PointF(cropHandles[opposite].x
                                                - (y - cropHandles[opposite].y) * aspectRatio, y);
                                        byX = candidate;
                                    }
                                    float min;
                                    float max;
                                    float min1;
                                    float max1;
                                    // Example with aspectRatio 2, opposite corner (0, 0) and
                                    // finger at (100, 80). byX is (100, 50) at distance 111.8, and
                                    // byY is (160, 80) at 178.9. The nearer one wins, so the
                                    // rectangle becomes 100 by 50 and the ratio holds.
                                    if (Math.sqrt(Math.pow(byX.x - cropHandles[opposite].x, 2.0)
                                            + Math.pow(byX.y - cropHandles[opposite].y, 2.0))
                                            <= Math.sqrt(Math.pow(byY.x - cropHandles[opposite].x, 2.0)
                                            + Math.pow(byY.y - cropHandles[opposite].y, 2.0))) {
                                        min = Math.min(cropHandles[opposite].x, byX.x);
                                        max = Math.max(cropHandles[opposite].x, byX.x);
                                        min1 = Math.min(cropHandles[opposite].y, byX.y);
                                        max1 = Math.max(cropHandles[opposite].y, byX.y);
                                    } else {
                                        min = Math.min(cropHandles[opposite].x, byY.x);
                                        max = Math.max(cropHandles[opposite].x, byY.x);
                                        min1 = Math.min(cropHandles[opposite].y, byY.y);
                                        max1 = Math.max(cropHandles[opposite].y, byY.y);
                                    }
                                    cropRect.set(min, min1, max, max1);
                                    baseWidth = Math.abs(max - min) / scale;
                                    baseHeight = Math.abs(max1 - min1) / scale;
                                    handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                    cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                    layoutHandles(cropHandles, cropRect);
                                    // updateCropHandles gets the dragged index in the fixed-ratio
                                    // case and -1 everywhere else.
                                    updateCropHandles(handleIndex);
                                    invalidate();
                                } else {
                                    int opposite = (handleIndex + 2) % cropHandles.length;
                                    float min = Math.min(event.getX(primaryPointer), cropHandles[opposite].x);
                                    float max = Math.max(event.getX(primaryPointer), cropHandles[opposite].x);
                                    float min1 = Math.min(event.getY(primaryPointer), cropHandles[opposite].y);
                                    float max1 = Math.max(event.getY(primaryPointer), cropHandles[opposite].y);
                                    cropRect.set(min, min1, max, max1);
                                    baseWidth = Math.abs(max - min) / scale;
                                    baseHeight = Math.abs(max1 - min1) / scale;
                                    handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                    cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                    layoutHandles(cropHandles, cropRect);
                                    updateCropHandles(-1);
                                    invalidate();
                                }
                                // Sent after every handle move, in unscaled units.
                                listener.onSizeChange(Math.round(baseWidth), Math.round(baseHeight));
                            }
                            break touch;
                        case BOX:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            // A body drag converts the view delta to bitmap units by the scale: 10
                            // view px at scale 2 moves the shape 5.
                            if (boxShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                boxShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            // A grabbed handle follows the primary finger, mapped into bitmap
                            // coordinates.
                            if (boxShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                boxShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (boxShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                // computeRotation measures the turn since the pair stored in
                                // touchPoints. Storing the new pair afterwards keeps each step
                                // incremental, and the shape adds the step to its current
                                // rotation.
                                double angle = computeRotation(first, second, touchPoints);
                                boxShape.setRotation(angle + boxShape.rotation);
                                boxShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            // Every hitState updates the last position here, so the next delta
                            // starts from this event.
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case OVAL:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (circleShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                circleShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (circleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                circleShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (circleShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                circleShape.setRotation(angle + circleShape.rotation);
                                circleShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case LINE:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (lineShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                // A body drag moves the whole line in path mode, or only the
                                // selected arrow in arrow mode, and only when that arrow's state
                                // is 0.
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    lineShape.moveBy(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].x, lineShape.handles[end].y, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).state == 0) {
                                    lineShape.moveArrow(selectedIndex, dx, dy);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            // In path mode, moveHandle also receives ortho.
                            if (lineShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    lineShape.moveHandle(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4], ortho);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        listener.focusPoint(lineShape.handles[handleIndex].x,
                                                lineShape.handles[handleIndex].y, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).state == 0) {
                                    lineShape.moveArrowHandle(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                invalidate();
                            }
                            if (lineShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    // The line's rotate takes the step angle itself, while the
                                    // other shapes are set to step plus their rotation.
                                    lineShape.rotate(angle);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].x, lineShape.handles[end].y, true);
                                    }
                                }
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case TRIANGLE:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (triangleShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                triangleShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (triangleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                triangleShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (triangleShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                triangleShape.setRotation(angle + triangleShape.rotation);
                                triangleShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case RHOMBUS:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (rhombusShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                rhombusShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (rhombusShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                rhombusShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (rhombusShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                rhombusShape.setRotation(angle + rhombusShape.rotation);
                                rhombusShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case CAPSULE:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (capsuleShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                capsuleShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (capsuleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                capsuleShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (capsuleShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                capsuleShape.setRotation(angle + capsuleShape.rotation);
                                capsuleShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case REGULARPOLYGON:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (regularPolygonShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                regularPolygonShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (regularPolygonShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                regularPolygonShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (regularPolygonShape != null && hitState == 2 && primaryPointer != -1
                                    && secondaryPointer != -1 && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                regularPolygonShape.setRotation(angle + regularPolygonShape.rotation);
                                regularPolygonShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case STAR:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (starShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                starShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (starShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                starShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (starShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                starShape.setRotation(angle + starShape.rotation);
                                starShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case CLOUD:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (cloudShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                cloudShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (cloudShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                cloudShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (cloudShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                cloudShape.setRotation(angle + cloudShape.rotation);
                                cloudShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case FLOWARROW:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (flowArrowShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                flowArrowShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (flowArrowShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                flowArrowShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                invalidate();
                            }
                            if (flowArrowShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                flowArrowShape.setRotation(angle + flowArrowShape.rotation);
                                flowArrowShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case ARROW:
                            matrix.getValues(matrixValues);
                            // For ARROW the last position advances only during a body drag, and
                            // dragDistance is not accumulated.
                            if (arrowShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                arrowShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (arrowShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                arrowShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4], null, null);
                                invalidate();
                            }
                            if (arrowShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                arrowShape.setRotation(angle + arrowShape.rotation);
                                arrowShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            break touch;
                        case LINEWITHARROW:
                            matrix.getValues(matrixValues);
                            // LINEWITHARROW accumulates no dragDistance, and it checks only
                            // arrowMode, not selectedIndex, to pick a path move.
                            if (lineShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                if (arrowMode == 0) {
                                    lineShape.moveBy(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].x, lineShape.handles[end].y, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).state == 0) {
                                    lineShape.moveArrow(selectedIndex, dx, dy);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (lineShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                if (arrowMode == 0) {
                                    lineShape.moveHandle(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4], ortho);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        listener.focusPoint(lineShape.handles[handleIndex].x,
                                                lineShape.handles[handleIndex].y, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).state == 0) {
                                    lineShape.moveArrowHandle(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                invalidate();
                            }
                            if (lineShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                if (arrowMode == 0) {
                                    lineShape.rotate(angle);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].x, lineShape.handles[end].y, true);
                                    }
                                }
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            break touch;
                        case POLYLINE:
                            matrix.getValues(matrixValues);
                            dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                    + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                            if (polygonShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    polygonShape.moveBy(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(polygonShape.endHandles[end].x,
                                                polygonShape.endHandles[end].y, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1
                                        && selectedIndex < polygonShape.segments.size()
                                        && polygonShape.segments.get(selectedIndex).state == 0) {
                                    polygonShape.moveArrow(selectedIndex, dx, dy);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (polygonShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    polygonShape.moveHandle(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4], ortho);
                                    polygonShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        // With the guide on, the marker follows the dragged vertex
                                        // through the snap point at handleIndex.
                                        ArrayList<ControlPoint> snapPoints = polygonShape.getSnapPoints();
                                        listener.focusPoint(snapPoints.get(handleIndex).x, snapPoints.get(handleIndex).y,
                                                true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1
                                        && selectedIndex < polygonShape.segments.size()
                                        && polygonShape.segments.get(selectedIndex).state == 0) {
                                    polygonShape.moveArrowHandle(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                            (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                invalidate();
                            }
                            if (polygonShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    polygonShape.rotate(angle);
                                    polygonShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(polygonShape.endHandles[end].x,
                                                polygonShape.endHandles[end].y, true);
                                    }
                                }
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            break touch;
                        case SKETCH: {
                            matrix.getValues(matrixValues);
                            PointF imgPoint = new PointF((pt.x - matrixValues[2]) / matrixValues[0],
                                    (pt.y - matrixValues[5]) / matrixValues[4]);
                            // Each move point is drawn and recorded; the commit happens on
                            // ACTION_UP.
                            sketchTool.drawTo(bitmap, imgPoint.x, imgPoint.y);
                            sketchTool.addPoint(imgPoint.x, imgPoint.y);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case TEXT:
                            matrix.getValues(matrixValues);
                            // Only a body drag of the text counts toward dragDistance, which the
                            // tap test on ACTION_UP reads.
                            if (textTool != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                textTool.moveBy(dx, dy);
                                dragDistance += Math.sqrt(Math.pow(Math.abs(pt.x - lastTouchX), 2.0)
                                        + Math.pow(Math.abs(pt.y - lastTouchY), 2.0));
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (textTool != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                textTool.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                // A handle resize marks the label's size as set by hand.
                                textTool.setManualSize(true);
                                invalidate();
                            }
                            if (textTool != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                textTool.setRotation(angle + textTool.rotation);
                                textTool.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            break touch;
                        case IMAGE:
                            matrix.getValues(matrixValues);
                            if (imageShape != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[0];
                                float dy = (pt.y - lastTouchY) / matrixValues[4];
                                imageShape.moveBy(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (imageShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                imageShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[2]) / matrixValues[0],
                                        (event.getY(primaryPointer) - matrixValues[5]) / matrixValues[4]);
                                // The image shape recomputes itself from its handles after each
                                // handle move.
                                imageShape.updateFromHandles();
                                invalidate();
                            }
                            if (imageShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                imageShape.setRotation(angle + imageShape.rotation);
                                imageShape.updateHandles();
                                touchPoints[0] = first.x;
                                touchPoints[1] = first.y;
                                touchPoints[2] = second.x;
                                touchPoints[3] = second.y;
                                invalidate();
                            }
                            break touch;
                        case ERASE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[2]) / matrixValues[0];
                            float imgY = (pt.y - matrixValues[5]) / matrixValues[4];
                            // Eraser moves repeat the ACTION_DOWN steps in the same order.
                            eraseTool.setPosition(imgX, imgY);
                            eraseTool.drawOn(bitmap);
                            eraseTool.addPoint(imgX, imgY);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        default:
                            break touch;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLogger.reportAsync(context, e, "imageeditoverlayview");
                    break;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                try {
                    switch (currentTool) {
                        case ZOOMSELECT:
                            // In ZOOMSELECT a second finger starts a rotation of the current
                            // object. If the body is held while a line or polygon arrow is
                            // selected, editing first goes back to the path.
                            if (currentObject != null) {
                                if (hitState == 0) {
                                    // "drawline" and "drawpolygon" are the two tool names checked
                                    // for arrow segments.
                                    if (currentToolName != null && currentToolName.equals("drawline") && lineShape != null
                                            && arrowMode == 1 && selectedIndex != -1) {
                                        setColors(lineShape.strokeColor, fillColor);
                                        setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                        selectedIndex = -1;
                                        listener.onModeEntered(DrawMode.LINE);
                                    } else if (currentToolName != null && currentToolName.equals("drawpolygon")
                                            && polygonShape != null && arrowMode == 1 && selectedIndex != -1) {
                                        setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                        setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                        setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                        setSetting("shapestyle", String.valueOf(polygonShape.fillMode));
                                        selectedIndex = -1;
                                        listener.onModeEntered(DrawMode.POLYLINE);
                                    }
                                }
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case CROP:
                            // With handles enabled, a second finger on a handle becomes the second
                            // handle when one is already held and the aspect ratio is free.
                            // Otherwise it becomes the primary handle.
                            if (cropEnabled == 1) {
                                int touched = -1;
                                // When handles overlap, the last matching one wins.
                                for (int i = 0; i < cropHandles.length; i++) {
                                    if (cropHandles[i].contains(pt.x, pt.y)) {
                                        touched = i;
                                    }
                                }
                                if (touched != -1) {
                                    if (hitState == 1 && handleIndex != -1) {
                                        if (fixedAspect == 0) {
                                            secondHandleIndex = touched;
                                            secondaryPointer = event.getActionIndex();
                                        }
                                    } else {
                                        hitState = 1;
                                        handleIndex = touched;
                                        primaryPointer = event.getActionIndex();
                                    }
                                }
                                // cropDragging is set whenever a handle is held after this touch.
                                if (hitState == 1) {
                                    cropDragging = true;
                                    invalidate();
                                }
                            }
                            break touch;
                        case BOX:
                            // Rotation starts only when the first finger is dragging the body of a
                            // shape whose placement has ended.
                            if (boxShape != null && !boxShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case OVAL:
                            if (circleShape != null && !circleShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case LINE:
                            if (lineShape != null && hitState == 0) {
                                // In arrow mode a second finger first returns editing to the line,
                                // then rotates it.
                                if (arrowMode == 1 && selectedIndex != -1) {
                                    setColors(lineShape.strokeColor, fillColor);
                                    setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                    selectedIndex = -1;
                                    listener.onModeEntered(DrawMode.LINE);
                                }
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case TRIANGLE:
                            if (triangleShape != null && !triangleShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case RHOMBUS:
                            if (rhombusShape != null && !rhombusShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case CAPSULE:
                            if (capsuleShape != null && !capsuleShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case REGULARPOLYGON:
                            if (regularPolygonShape != null && !regularPolygonShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case STAR:
                            if (starShape != null && !starShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case CLOUD:
                            if (cloudShape != null && !cloudShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case FLOWARROW:
                            if (flowArrowShape != null && !flowArrowShape.placing && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case ARROW:
                            if (arrowShape != null && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case LINEWITHARROW:
                            // LINEWITHARROW rotates only in path mode.
                            if (lineShape != null && arrowMode == 0 && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case POLYLINE:
                            if (polygonShape != null && hitState == 0) {
                                // In arrow mode a second finger first returns editing to the
                                // polyline and reloads its style, then rotates it.
                                if (arrowMode == 1 && selectedIndex != -1) {
                                    setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                    setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(polygonShape.fillMode));
                                    selectedIndex = -1;
                                    listener.onModeEntered(DrawMode.POLYLINE);
                                }
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case TEXT:
                            if (textTool != null && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case IMAGE:
                            if (imageShape != null && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        default:
                            break touch;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLogger.reportAsync(context, e, "imageeditoverlayview");
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                try {
                    if (currentTool == DrawMode.CROP) {
                        // Lifting the second crop finger releases only the second handle, and the
                        // first keeps dragging.
                        if (cropEnabled == 1 && secondHandleIndex != -1 && event.getActionIndex() == secondaryPointer) {
                            secondHandleIndex = -1;
                            secondaryPointer = -1;
                            layoutHandles(cropHandles, cropRect);
                        }
                        // CROP never reaches the rotation hand-off below.
                        break;
                    }
                    if (hitState == 2 && (event.getActionIndex() == primaryPointer
                            || event.getActionIndex() == secondaryPointer)) {
                        // Continue with the finger that is still down as a plain drag.
                        int remaining;
                        if (event.getActionIndex() == primaryPointer) {
                            remaining = secondaryPointer;
                        } else {
                            remaining = primaryPointer;
                        }
                        if (remaining != -1) {
                            // During ACTION_POINTER_UP the lifting finger is still part of the
                            // event, so both stored indices still address pointers for this one
                            // read.
                            touchPoints[0] = event.getX(remaining);
                            touchPoints[1] = event.getY(remaining);
                            lastTouchX = touchPoints[0];
                            lastTouchY = touchPoints[1];
                            // Zeroing the second pair records that no rotation is running. With
                            // hitState 0, the next MOVE drags the object with the remaining finger
                            // from its current position, so it does not jump.
                            touchPoints[2] = 0.0F;
                            touchPoints[3] = 0.0F;
                            hitState = 0;
                            break;
                        }
                        // If no second pointer was recorded, the gesture state is cleared the same
                        // way ACTION_UP clears it.
                        hitState = -1;
                        handleIndex = -1;
                        secondHandleIndex = -1;
                        primaryPointer = -1;
                        secondaryPointer = -1;
                        dragDistance = 0.0;
                        pendingDrag = false;
                        invalidate();
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLogger.reportAsync(context, e, "imageeditoverlayview");
                    break;
                }
            default:
                break;
        }
        // The return value is consumed, which this method leaves unchanged. If it is false for
        // ACTION_DOWN, Android delivers no further events of that gesture to this view.
        return consumed;
    }
}
