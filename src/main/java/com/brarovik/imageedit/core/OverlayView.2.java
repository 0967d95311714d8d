package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarovik.flo.errorlog.CrashReporter;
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
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

/**
 * Image view that draws the highlight, edit previews and control handles for the object being
 * edited over the image, in canvas coordinates scaled by the zoom matrix.
 */
public class OverlayView extends ImageView {

    /**
     * Every catch that reports an error calls this, so it must be set before any such failure, or
     * the catch itself throws.
     */
    CrashReporter errorLogger;

    Bitmap bitmap;
    int imageWidth, imageHeight;
    int canvasWidth;
    /**
     * Cast in drawShape by currentToolName, so the two must always be set as a matching pair.
     */
    Object currentObject = null;
    int canvasHeight;

    //for zoom and pan
    Matrix matrix;
    /**
     * Matrix.getValues writes nine entries, so this array needs at least nine slots before
     * updateLayout or drawHandles runs.
     */
    float[] matrixValues;

    float handleRadius,cornerLength;

    int gridStep;

    ControlPoint[] cropHandles;
    Context context;

    /**
     * Compared against the mode passed to updateLayout and checked in drawShape to decide when
     * handles are drawn.
     */
    EditTool currentTool;
    Annotation textTool;
    String currentToolName;
    RotatableShape boxShape;
    EllipseShape circleShape;
    EditableLine lineShape;
    TriangleShape triangleShape;
    QuadShape rhombusShape;
    CapsuleShape capsuleShape;
    RegularPolygonShape polygonTool;
    CurvePath polygonShape;
    StarShape starShape;
    CloudShape cloudShape;
    FlowArrowShape flowArrowShape;
    ControlPoint selectedHandle;
    ArrowShape arrowShape;

    /**
     * selectedIndex2 keeps the index given to setShapeList even when it is out of range for the
     * list.
     */
    int listId,color,selectedIndex2;
    ArrayList<ControlPoint> handleList;
    /**
     * Opaque colour used for every highlight outline in drawShape.
     */
    int highlightColor = Color.argb(255,241,225,35);

    /**
     * Callbacks the overlay makes to its host.
     */
    public interface OverlayListener {

        void onActionAt(int action, float x, float y);
        int hitTest(float x,float y);
        void focusPoint(float x,float y,boolean isEdit);

        void onSizeChange(int w, int h);
        void onModeChanged(EditTool newMode);
        void clearSelection();

        void onPropertyChanged(String property, Object value);

        void onModeEntered(EditTool newMode);
        void onModeExited(EditTool oldMode);

        void onShapeSelected(Annotation shape);
        void onPropertySet(String property, Object value);

        void onItemAdded(int type);
        void onFillChanged(int color);

        void editText(Annotation label,int mode);
    }



    /**
     * Imports the image size for every mode; the layout only changes for CROP and the listed
     * drawing modes, and any other mode leaves it as it was.
     */
    public void updateLayout(int width, int height,float scaleFactor,int viewWidth,int viewHeight,EditTool mode) {
        imageWidth = width;
        imageHeight = height;
        try{
            // Crop mode shrinks the view to the scaled image so the crop rectangle cannot leave
            // the picture.
            if (mode == EditTool.CROP) {
                // A new matrix is identity, so the values read next give a scale of 1 and no
                // translation.
                matrix = new Matrix();
                matrix.getValues(matrixValues); // Get initial matrix values for use in zoom/pan
                // Only shrinks, never grows: width 800 at scale 0.5 gives 400, which replaces a
                // 1080 view width; at scale 2 the 1080 width is kept.
                if ((float)width * scaleFactor < viewWidth)
                    viewWidth = Math.round((float)width * scaleFactor);
                if ((float)height * scaleFactor < viewHeight)
                    viewHeight = Math.round((float)height * scaleFactor);
                // Set the layout parameters to match the image size and scale factor
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) viewWidth,(int) viewHeight);

                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(params);
                // Called after the layout params are set, with the final clamped size rather than
                // the size passed in.
                onSizeChanged(viewWidth, viewHeight);

                // Only re-center when the current tool is crop
                if (currentTool == EditTool.CROP) {
                    centerView();
                }

                // Crop mode never updates canvasWidth and canvasHeight; they keep the values from
                // the last drawing mode.
                invalidate(); // Request a re-draw to show the new image and crop rect
            }
            else if(mode == EditTool.ZOOMSELECT||mode == EditTool.TEXT||mode == EditTool.BOX||mode == EditTool.OVAL||mode == EditTool.LINE||mode == EditTool.SKETCH||
                    mode == EditTool.POLYLINE||mode == EditTool.IMAGE||mode == EditTool.ERASE||mode == EditTool.PICK||mode == EditTool.SPRAY||mode == EditTool.POINT||
                    mode == EditTool.FILL||mode == EditTool.SELECTCROPAREA||mode == EditTool.ARROW||mode == EditTool.TRIANGLE||mode == EditTool.RHOMBUS||
                    mode == EditTool.CAPSULE||mode == EditTool.REGULARPOLYGON||mode == EditTool.STAR||mode == EditTool.CLOUD||mode == EditTool.FLOWARROW||mode == EditTool.LINEWITHARROW) {

                // Set the layout parameters to match the view size
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) viewWidth,(int) viewHeight);
                // Drawing modes fill the whole view size, centred, and record that size as the
                // canvas size.
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                setLayoutParams(params);
                canvasWidth = viewWidth;
                canvasHeight = viewHeight;
            }
        }catch(Exception e){
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    /**
     * Stores the list and index even when the index is out of range; selectedHandle is null for a
     * null list, a negative index or one at or past the end.
     */
    public void setShapeList(int objId,ArrayList<ControlPoint> list,int index){
        try {
            listId = objId;
            handleList = list;
            selectedIndex2 = index;
            if (handleList != null && index >= 0 && index < handleList.size())
                selectedHandle = handleList.get(index);
            else selectedHandle = null;
        }catch(Exception e){
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    /**
     * Takes ownership of the bitmap: a mutable one is kept by reference and recycled when a
     * different bitmap replaces it, so callers must not draw with it after that.
     */
    public void setBitmap(Bitmap bmp) {
        try{
            // Passing the same instance again skips the recycle, which would otherwise destroy the
            // bitmap being stored.
            if (bitmap != null && bitmap != bmp)
                bitmap.recycle();
            // Cleared first so that a null argument or a failed copy leaves no bitmap rather than
            // a recycled one.
            bitmap = null;
            // 1. If it's already mutable, we are done! No copy needed.
            if (bmp.isMutable()) {
                bitmap = bmp;
                return;
            }

            // 2. If it's NOT mutable, we must make a copy to get an editable bitmap.
            try {
                // The copy is ARGB_8888 whatever the source format, so it can be drawn onto.
                bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                // 3. If OOM, try to free memory; the bitmap stays unset.
                try {
                    // After an OutOfMemoryError the bitmap stays null; later drawing has to cope
                    // with that.
                    System.gc(); // Suggest GC
                } catch (OutOfMemoryError e2) {
                    System.gc(); // One last suggestion
                    e2.printStackTrace();
                }
            }
        }catch(Exception err){
            err.printStackTrace();
            errorLogger.reportAsync(context, err, "imageeditoverlayview");
        }
    }

    // Draws the current object highlighted, and redraws the edited shape when its properties differ
    public void drawShape(Canvas canvas){
        // Each case draws the selected object in the highlight colour, then compares it with the
        // edited copy held in the matching field and draws that copy on top when it differs.
        try{
            if(currentObject == null || currentToolName == null) return;

            // A tool name that does not match the real type of currentObject throws
            // ClassCastException, which the catch swallows, so nothing is drawn for that frame.
            switch(currentToolName){
                case "drawbox":
                    RotatableShape box = (RotatableShape)currentObject;
                    box.drawPolygon(canvas,highlightColor,highlightColor,highlightColor);
                    if(box.label != null) box.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(boxShape != null){
                        // A style change redraws the whole edited shape; only when the style
                        // matches is the label alone re-rendered below. Float fields are compared
                        // exactly, so any tiny change counts.
                        if(boxShape.strokeColor != box.strokeColor || boxShape.fillColor != box.fillColor || boxShape.strokeWidth != box.strokeWidth || boxShape.dashStyle != box.dashStyle || boxShape.fillMode != box.fillMode){
                            boxShape.draw(canvas,1);
                        }else if(boxShape.label != null && box.label != null
                                && (!boxShape.label.text.equals(box.label.text) || boxShape.label.fontFamily != box.label.fontFamily || boxShape.label.textSize != box.label.textSize || boxShape.label.fontStyle != box.label.fontStyle
                                || boxShape.label.textColor != box.label.textColor)){
                            // Text wraps inside the shape minus its stroke, unless fill mode is 1:
                            // width 200, stroke 4, padding 10 gives 200 - 4 - 20 = 176. The clamp
                            // at zero comes before the padding is taken off, so a narrow shape can
                            // still pass a negative width.
                            float width = Math.max(boxShape.width - (boxShape.fillMode == 1 ? 0f:boxShape.strokeWidth),0);
                            boxShape.label.renderText(canvas,width - (boxShape.labelPadding * 2));
                        }
                    }
                    break;
                case "drawcircle":
                    EllipseShape circle = (EllipseShape)currentObject;
                    circle.drawWithColors(canvas, highlightColor,highlightColor,highlightColor);
                    if(circle.label != null) circle.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(circleShape != null){
                        if(circleShape.strokeColor != circle.strokeColor || circleShape.fillColor != circle.fillColor || circleShape.strokeWidth != circle.strokeWidth || circleShape.dashStyle != circle.dashStyle || circleShape.paintMode != circle.paintMode){
                            circleShape.draw(canvas,1);
                        }else if(circleShape.label != null && circle.label != null
                                && (!circleShape.label.text.equals(circle.label.text) || circleShape.label.fontFamily != circle.label.fontFamily || circleShape.label.textSize != circle.label.textSize || circleShape.label.fontStyle != circle.label.fontStyle
                                || circleShape.label.textColor != circle.label.textColor)){
                            // An ellipse uses its full horizontal diameter: radiusX 60, stroke 2,
                            // padding 5 gives 120 - 2 - 10 = 108.
                            float width = Math.max(circleShape.radiusX*2f - (circleShape.paintMode == 1 ? 0f:circleShape.strokeWidth),0);
                            circleShape.label.renderText(canvas,width - (circleShape.padding * 2));
                        }
                    }
                    break;
                case "drawline":
                    EditableLine line = (EditableLine)currentObject;
                    line.drawCoords(canvas, highlightColor,highlightColor,highlightColor);
                    // Segments are highlighted the same way as the main line.
                    if(line.segments != null && line.segments.size() > 0){
                        for(int index = 0;index < line.segments.size();index++){
                            EditableLine engline = line.segments.get(index);
                            engline.drawCoords(canvas, highlightColor,highlightColor,highlightColor);
                        }
                    }
                    // Coordinate handles appear only in ZOOMSELECT; -1 means no point is marked as
                    // selected.
                    if(currentTool == EditTool.ZOOMSELECT){
                        ArrayList<ControlPoint> driverList = line.getCoordHandleList();
                        drawHandles(canvas,driverList,-1);
                    }
                    if(lineShape != null){
                        // State 0 compares the whole line; a state of k above zero redraws edited
                        // segment k - 1, so states are one-based. A state past the last segment
                        // draws nothing.
                        if(line.state == 0){
                            if(lineShape.strokeColor != line.strokeColor || lineShape.strokeWidth != line.strokeWidth
                                    || lineShape.lineStyle != line.lineStyle)
                                lineShape.drawEndpoints(canvas,0);

                        }else if(line.state > 0 && line.state <= lineShape.segments.size()){
                            EditableLine engline = lineShape.segments.get(line.state - 1);
                            engline.draw(canvas);
                        }
                    }
                    break;
                case "arrow":
                    ArrowShape arrow = (ArrowShape)currentObject;
                    arrow.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);

                    if(arrowShape != null){
                        // The angle uses a 0.1 tolerance instead of exact comparison, so small
                        // float drift does not trigger a redraw. Arrows have no label branch.
                        if(arrowShape.strokeColor != arrow.strokeColor || arrowShape.fillColor != arrow.fillColor || arrowShape.strokeWidth != arrow.strokeWidth || arrowShape.fillMode != arrow.fillMode || arrowShape.height != arrow.height
                                || Math.abs(arrowShape.angle - arrow.angle) > 0.1){
                            arrowShape.draw(canvas);
                        }
                    }
                    break;
                case "triangle":
                    TriangleShape triangle = (TriangleShape)currentObject;
                    triangle.drawWithColors(canvas,highlightColor,highlightColor,highlightColor);
                    if(triangle.label != null) triangle.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(triangleShape != null){

                        if(triangleShape.strokeColor != triangle.strokeColor || triangleShape.fillColor != triangle.fillColor || triangleShape.strokeWidth != triangle.strokeWidth
                                || triangleShape.dashStyle != triangle.dashStyle || triangleShape.paintStyle != triangle.paintStyle || triangleShape.shapeType != triangle.shapeType){
                            triangleShape.draw(canvas,1);
                        }else if(triangleShape.label != null && triangle.label != null
                                && (!triangleShape.label.text.equals(triangle.label.text) || triangleShape.label.fontFamily != triangle.label.fontFamily || triangleShape.label.textSize != triangle.label.textSize || triangleShape.label.fontStyle != triangle.label.fontStyle
                                || triangleShape.label.textColor != triangle.label.textColor)){
                            // Triangles take their corner radius, not a padding, off both sides of
                            // the wrap width.
                            float width = Math.max(triangleShape.width - (triangleShape.paintStyle == 1 ? 0f:triangleShape.strokeWidth),0);
                            triangleShape.label.renderText(canvas,width - (triangleShape.cornerRadius * 2));
                        }
                    }
                    break;
                case "rhombus":
                    QuadShape rhombus = (QuadShape)currentObject;
                    rhombus.drawFilled(canvas,highlightColor,highlightColor,highlightColor);
                    if(rhombus.label != null) rhombus.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(rhombusShape != null){
                        if(rhombusShape.strokeColor != rhombus.strokeColor || rhombusShape.fillColor != rhombus.fillColor || rhombusShape.strokeWidth != rhombus.strokeWidth
                                || rhombusShape.dashType != rhombus.dashType || rhombusShape.styleMode != rhombus.styleMode){
                            rhombusShape.draw(canvas,1);
                        }else if(rhombusShape.label != null && rhombus.label != null
                                && (!rhombusShape.label.text.equals(rhombus.label.text) || rhombusShape.label.fontFamily != rhombus.label.fontFamily || rhombusShape.label.textSize != rhombus.label.textSize
                                || rhombusShape.label.fontStyle != rhombus.label.fontStyle || rhombusShape.label.textColor != rhombus.label.textColor)){
                            float width = Math.max(rhombusShape.width - (rhombusShape.styleMode == 1 ? 0f:rhombusShape.strokeWidth),0);
                            rhombusShape.label.renderText(canvas,width - (rhombusShape.padding * 2));
                        }
                    }
                    break;
                case "capsule":
                    CapsuleShape capsule = (CapsuleShape)currentObject;
                    capsule.drawWithColors(canvas,highlightColor,highlightColor,highlightColor);
                    if(capsule.label != null) capsule.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(capsuleShape != null){
                        if(capsuleShape.strokeColor != capsule.strokeColor || capsuleShape.fillColor != capsule.fillColor || capsuleShape.strokeWidth != capsule.strokeWidth
                                || capsuleShape.dashStyle != capsule.dashStyle || capsuleShape.fillMode != capsule.fillMode){
                            capsuleShape.draw(canvas,1);
                        }else if(capsuleShape.label != null && capsule.label != null
                                && (!capsuleShape.label.text.equals(capsule.label.text) || capsuleShape.label.fontFamily != capsule.label.fontFamily || capsuleShape.label.textSize != capsule.label.textSize
                                || capsuleShape.label.fontStyle != capsule.label.fontStyle || capsuleShape.label.textColor != capsule.label.textColor)){
                            // Wrap width is width plus twice the height: width 100, height 30,
                            // stroke 4, padding 8 gives 160 - 4 - 16 = 140.
                            float height = Math.max((capsuleShape.width + capsuleShape.height*2f) - (capsuleShape.fillMode == 1 ? 0f:capsuleShape.strokeWidth),0);
                            capsuleShape.label.renderText(canvas,height - (capsuleShape.padding * 2));
                        }
                    }
                    break;
                case "regularpolygon":
                    RegularPolygonShape polygon = (RegularPolygonShape)currentObject;
                    polygon.drawWithColors(canvas,highlightColor,highlightColor,highlightColor);
                    if(polygon.label != null) polygon.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(polygonTool != null){
                        // Rotation angle and side count are compared exactly, so any change in
                        // either redraws the polygon.
                        if(polygonTool.strokeColor != polygon.strokeColor || polygonTool.fillColor != polygon.fillColor || polygonTool.strokeWidth != polygon.strokeWidth
                                || polygonTool.angle != polygon.angle || polygonTool.styleMode != polygon.styleMode || polygonTool.sideCount != polygon.sideCount){
                            polygonTool.draw(canvas,1);
                        }else if(polygonTool.label != null && polygon.label != null
                                && (!polygonTool.label.text.equals(polygon.label.text) || polygonTool.label.fontFamily != polygon.label.fontFamily || polygonTool.label.textSize != polygon.label.textSize
                                || polygonTool.label.fontStyle != polygon.label.fontStyle || polygonTool.label.textColor != polygon.label.textColor)){
                            float size = Math.max(polygonTool.getSize() - (polygonTool.styleMode == 1 ? 0f:polygonTool.strokeWidth),0);
                            polygonTool.label.renderText(canvas,size - (polygonTool.padding * 2));
                        }
                    }
                    break;
                case "star":
                    StarShape star = (StarShape)currentObject;
                    star.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(star.label != null) star.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(starShape != null){
                        if(starShape.strokeColor != star.strokeColor || starShape.fillColor != star.fillColor || starShape.strokeWidth != star.strokeWidth
                                || starShape.dashStyle != star.dashStyle || starShape.fillMode != star.fillMode || starShape.spikeCount != star.spikeCount){
                            starShape.draw(canvas,1);
                        }else if(starShape.label != null && star.label != null
                                && (!starShape.label.text.equals(star.label.text) || starShape.label.fontFamily != star.label.fontFamily || starShape.label.textSize != star.label.textSize
                                || starShape.label.fontStyle != star.label.fontStyle || starShape.label.textColor != star.label.textColor)){
                            float size = Math.max(starShape.getSize() - (starShape.fillMode == 1 ? 0f:starShape.strokeWidth),0);
                            starShape.label.renderText(canvas,size - (starShape.padding * 2));
                        }
                    }
                    break;
                case "cloud":
                    CloudShape cloud = (CloudShape)currentObject;
                    cloud.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(cloud.label != null) cloud.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(cloudShape != null){
                        if(cloudShape.strokeColor != cloud.strokeColor || cloudShape.fillColor != cloud.fillColor || cloudShape.strokeWidth != cloud.strokeWidth
                                || cloudShape.dashStyle != cloud.dashStyle || cloudShape.fillMode != cloud.fillMode || cloudShape.bumpCount != cloud.bumpCount){
                            cloudShape.draw(canvas,1);
                        }else if(cloudShape.label != null && cloud.label != null
                                && (!cloudShape.label.text.equals(cloud.label.text) || cloudShape.label.fontFamily != cloud.label.fontFamily || cloudShape.label.textSize != cloud.label.textSize
                                || cloudShape.label.fontStyle != cloud.label.fontStyle || cloudShape.label.textColor != cloud.label.textColor)){
                            // Clouds wrap to the radius, not the diameter: radius 80, stroke 2,
                            // padding 6 gives 80 - 2 - 12 = 66.
                            float size = Math.max(cloudShape.radius - (cloudShape.fillMode == 1 ? 0f:cloudShape.strokeWidth),0);
                            cloudShape.label.renderText(canvas,size - (cloudShape.padding * 2));
                        }
                    }

                    break;
                case "flowarrow":
                    FlowArrowShape flowArrow = (FlowArrowShape)currentObject;
                    flowArrow.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(flowArrow.label != null) flowArrow.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(flowArrowShape != null){
                        if(flowArrowShape.strokeColor != flowArrow.strokeColor || flowArrowShape.fillColor != flowArrow.fillColor || flowArrowShape.strokeWidth != flowArrow.strokeWidth
                                || flowArrowShape.fillMode != flowArrow.fillMode){
                            flowArrowShape.draw(canvas,1);
                        }else if(flowArrowShape.label != null && flowArrow.label != null
                                && (!flowArrowShape.label.text.equals(flowArrow.label.text) || flowArrowShape.label.fontFamily != flowArrow.label.fontFamily || flowArrowShape.label.textSize != flowArrow.label.textSize
                                || flowArrowShape.label.fontStyle != flowArrow.label.fontStyle || flowArrowShape.label.textColor != flowArrow.label.textColor)){
                            // Wrap width is shaft offset plus head length: 70 + 30, stroke 4,
                            // padding 5 gives 100 - 4 - 10 = 86.
                            float size = Math.max((flowArrowShape.shaftOffset + flowArrowShape.headLength) - (flowArrowShape.fillMode == 1 ? 0f:flowArrowShape.strokeWidth),0);
                            flowArrowShape.label.renderText(canvas,size - (flowArrowShape.padding * 2));
                        }
                    }

                    break;
                case "drawsketch":
                    PathStroke objStroke = (PathStroke)currentObject;
                    // Freehand and the other simple objects get the highlight plus the current
                    // colour field, with no edited-copy comparison.
                    objStroke.drawWithColor(canvas,highlightColor, color);
                    break;
                case "drawpolygon":
                    CurvePath objShape = (CurvePath)currentObject;
                    objShape.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(objShape.segments != null && objShape.segments.size() > 0){
                        for(int index = 0;index < objShape.segments.size();index++){
                            CurvePath engshape = objShape.segments.get(index);
                            engshape.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                        }
                    }
                    if(currentTool == EditTool.ZOOMSELECT){
                        ArrayList<ControlPoint> driverList = objShape.getRenderedPoints();
                        drawHandles(canvas,driverList,-1);
                    }
                    if(polygonShape != null){
                        // Same one-based segment scheme as lines: offset 0 compares the whole
                        // path, offset k redraws edited segment k - 1.
                        if(objShape.offset == 0){
                            if(polygonShape.strokeColor != objShape.strokeColor || polygonShape.fillColor != objShape.fillColor || polygonShape.strokeWidth != objShape.strokeWidth
                                    || polygonShape.dashStyle != objShape.dashStyle || polygonShape.paintMode != objShape.paintMode)
                                polygonShape.draw(canvas,0);

                        }else if(objShape.offset > 0 && objShape.offset <= polygonShape.segments.size()){
                            CurvePath engshape = polygonShape.segments.get(objShape.offset - 1);
                            engshape.draw(canvas);
                        }
                    }
                    break;
                case "text":
                    Annotation obj = (Annotation)currentObject;
                    obj.drawOutline(canvas, highlightColor, highlightColor);
                    // Text is compared with its edited copy only when its mode is not 0; in mode 0
                    // only the outline is drawn.
                    if(obj.mode != 0 && textTool != null){
                        if(!textTool.text.equals(obj.text) || textTool.fontFamily != obj.fontFamily || textTool.textSize != obj.textSize || textTool.fontStyle != obj.fontStyle
                                || textTool.textColor != obj.textColor){
                            textTool.drawTextLayer(canvas,false);
                        }
                    }
                    break;
                case "insertimage":
                    TransformShape objImg = (TransformShape)currentObject;
                    objImg.draw(canvas, highlightColor, color);
                    break;
                case "spray":
                    SprayObject objSpray = (SprayObject)currentObject;
                    objSpray.draw(canvas, highlightColor, color);
                    break;
                case "point":
                    SelectionRect objPoint = (SelectionRect)currentObject;
                    objPoint.draw(canvas, highlightColor, color);
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * selectedIndex refers to polygonShape.points, not to list; -1 or an index past the end draws
     * no selection ring.
     */
    public void drawHandles(Canvas canvas,ArrayList<ControlPoint> list,int selectedIndex){
        try{
            // Sizes are divided by the current zoom so handles keep the same on-screen size: a 5
            // radius at scale 2 becomes 2.5 canvas units, still 5 pixels on screen.
            matrix.getValues(matrixValues);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if(polygonShape != null && selectedIndex != -1 && polygonShape.points != null){
                if(selectedIndex < polygonShape.points.size()){
                    paint.setColor(Color.parseColor("#32cd32"));
                    paint.setStyle(Paint.Style.FILL);
                    // The ring is a translucent fill (alpha 96 of 255) with an opaque outline
                    // drawn over it in the same colour.
                    paint.setAlpha(96);
                    canvas.drawCircle(polygonShape.points.get(selectedIndex).centerX,polygonShape.points.get(selectedIndex).centerY,15f/matrixValues[Matrix.MSCALE_X],paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(255);
                    canvas.drawCircle(polygonShape.points.get(selectedIndex).centerX,polygonShape.points.get(selectedIndex).centerY,15f/matrixValues[Matrix.MSCALE_X],paint);
                }
            }
            for (int index = 0; index < list.size(); index++) {
                // Colour and style are reset on every pass because the outline step below leaves
                // the paint dark and in stroke mode.
                paint.setColor(Color.LTGRAY);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(list.get(index).centerX, list.get(index).centerY, 5f/matrixValues[Matrix.MSCALE_X], paint);
                paint.setStyle(Paint.Style.STROKE);
                // Keeps the outline one screen pixel wide at any zoom.
                paint.setStrokeWidth(1/matrixValues[Matrix.MSCALE_X]);
                paint.setColor(Color.parseColor("#1c1c1c"));
                canvas.drawCircle(list.get(index).centerX, list.get(index).centerY, 5f/matrixValues[Matrix.MSCALE_X], paint);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares two rectangles with one pixel of slack, so off-by-one rounding does not count as
     * extending.
     */
    class BoundsPair{
        int index;
        Rect bounds;
        Rect bounds2;

        public boolean extendsLeft(){
            // True only when more than one pixel further left: 10 against 12 is true, 11 against
            // 12 is false.
            if(bounds.left < bounds2.left - 1)
                return true;
            else
                return false;
        }

        public boolean extendsRight(){
            // True only when more than one pixel further right: 14 against 12 is true, 13 against
            // 12 is false.
            if(bounds.right > bounds2.right + 1)
                return true;
            else
                return false;
        }
    }
}
