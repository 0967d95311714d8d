package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape.LineSet;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.PointMarker;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.Annotation;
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

/**
 * Image view that owns one tool object per drawing mode and keeps the crop box state (centerX,
 * centerY, w, h, scale, cropRect, cropHandles). Tool objects are rebuilt from the current colors
 * and string settings each time setMode runs.
 */
public class OverlayView extends ImageView {
    PathStroke sketchStroke;
    OverlayListener listener;
    int imageWidth;
    int imageHeight;
    float w;
    float h;
    float x;
    float aspectRatio;
    float arrowWidth = 40.0F;
    float arrowHeight = 40.0F;
    float defaultTextWidth = 150.0F;
    int pickedColor = 0;
    int eraseAntiAlias = 0;
    CrashReporter errorLogger;
    Context context;
    int viewWidth;
    int viewHeight;
    Matrix matrix;
    float[] matrixBuffer;
    float centerX;
    float centerY;
    RectF cropRect;
    float scale;
    float handleSize;
    float guideLength;
    int activePointerId;
    ControlPoint[] cropHandles;
    DrawMode currentMode;
    DrawMode vector;
    int arrowMode;
    int selectedIndex;
    int editMode;
    int cropEnabled;
    int boxAspectRatio;
    int croppableFlag;
    boolean cropResizable;
    int strokeColor;
    int hitState;
    Annotation textTool;
    EditableLine lineShape;
    CloudShape cloudShape;
    TransformShape imageShape;
    PointMarker eraseTool;
    SprayObject sprayTool;
    ColorPickerOverlay pickTool;
    SelectionRect pointTool;
    CurvePath polygonShape;
    LineSet fillTool;
    ArrowShape arrowShape;
    boolean consumed;
    int color;
    int fillColor;
    int textColor;
    int arrowStyle;
    int guideEnabled;
    int ortho;

    public void setAntiAliasForErase(int antiAlias) {
        this.eraseAntiAlias = antiAlias;

    }

    public void setArrowMode(int mode) {
        this.arrowMode = mode;
    }

    public void setBoxAspectRatio(int ratio) {
        this.boxAspectRatio = ratio;

    }

    /**
     * 1 selects CROP; any other value selects ZOOMSELECT. The choice is kept in vector and applied
     * at once.
     */
    public void setCropBoxAuto(int mode) {
        try {
            if (mode == 1)
                vector = DrawMode.CROP;
            else
                vector = DrawMode.ZOOMSELECT;
            setMode(vector);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 0 acts: it drops the crop box back to zero size at the origin and replaces every handle
     * with a zero ControlPoint. Other values are just stored.
     */
    public void setCroppable(int mode) {
        this.croppableFlag = mode;
        if (mode == 0) {
            try {
                vector = DrawMode.ZOOMSELECT;
                // Needs cropRect and cropHandles already allocated; if they are null the
                // NullPointerException is caught and reported, and the reset is left partial.
                cropRect.set(0, 0, 0, 0);
                centerX = 0;
                centerY = 0;
                w = 0;
                h = 0;
                scale = 1;
                handleSize = 0;
                guideLength = 0;
                aspectRatio = 0;
                // The handle array keeps its length; only its elements are replaced.
                for (int i = 0; i < cropHandles.length; i++) {
                    cropHandles[i] = new ControlPoint(0, 0, 0, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorLogger.reportAsync(context, e, "imageeditoverlayview");
            }
        }
    }

    /**
     * Stores into color, the field used as the line color, not fillColor, and passes it on to the
     * fill tool when one exists.
     */
    public void setFillProperties(int color) {
        try {
            this.color = color;
            if (fillTool != null) fillTool.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    /**
     * Stores the given matrix itself and redraws.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /**
     * Switches the active drawing mode and builds a fresh tool for it from the current color,
     * fillColor, arrowStyle and the numeric string settings. A setting that does not parse throws
     * NumberFormatException, which is caught and reported, leaving the tool for that mode half set
     * up.
     */
    public void setMode(DrawMode mode) {
        // Assigned before the try, so currentMode holds the new value even when building its tool
        // fails.
        currentMode = mode;
        try {
            switch (mode) {
                case CROP:
                    // The view is centred first because the handles are laid out from cropRect.
                    centerView();
                    createHandles(cropHandles, cropRect);
                    break;
                case BOX:
                    editMode = 0;
                    break;
                case OVAL:
                    editMode = 0;
                    break;
                case LINE:
                    arrowMode = 0;
                    selectedIndex = -1;
                    break;
                case TRIANGLE:
                    editMode = 0;
                    break;
                case RHOMBUS:
                    editMode = 0;
                    break;
                case CAPSULE:
                    editMode = 0;
                    break;
                case CLOUD:
                    editMode = 0;
                    cloudShape = new CloudShape(imageWidth / 2f, imageHeight / 2f, 0,0, arrowStyle,strokeColor);
                    // The cloud gets an empty label using the current text settings, so text edits
                    // in this mode have a target from the start.
                    cloudShape.setLabel("", Integer.parseInt(getAttribute("textfont")), Float.parseFloat(getAttribute("textsize")), color, Integer.parseInt(getAttribute("textstyle")));
                    cloudShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")), Integer.parseInt(getAttribute("linestyle")), Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                    // textTool is aliased to the cloud's label rather than copied, so text changes
                    // land on the cloud itself.
                    textTool =cloudShape.label;
                    break;
                case ARROW:
                    arrowShape = new ArrowShape(imageWidth / 2f, imageHeight / 2f, arrowWidth, arrowHeight, arrowStyle, 0.0);
                    arrowShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                            Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                    break;
                case LINEWITHARROW:
                    // Default line is 300 units long, horizontal, centred on the image: for
                    // imageWidth 1000 it runs from x 350 to x 650 at imageHeight / 2.
                    lineShape = new EditableLine(context, imageWidth / 2f - 150.0F, imageHeight / 2f,
                            imageWidth / 2f + 150.0F, imageHeight / 2f);

                    lineShape.setLineStyle(color,
                            Float.parseFloat(getAttribute("linewidth")),
                            Integer.parseInt(getAttribute("linestyle")));


                    lineShape.setArrowStyle(arrowWidth, arrowHeight, color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                            Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                    lineShape.updateHandles();
                    selectedIndex = 0;
                    arrowMode = 0;
                    // Marks the first segment active, matching selectedIndex 0. This relies on the
                    // line having at least one segment once its arrow style is set; with none,
                    // get(0) throws and the exception is reported.
                    lineShape.segments.get(0).setState(1);
                    // Only this mode notifies the listener here, so listener must be set before
                    // LINEWITHARROW is chosen.
                    listener.onModeChanged(mode);
                    break;
                case POLYLINE:
                    arrowMode = 0;
                    selectedIndex = -1;
                    break;
                case SKETCH:
                    sketchStroke = new PathStroke(context);
                    sketchStroke.setStyle(color, Float.parseFloat(getAttribute("linewidth")), Integer.parseInt(getAttribute("linestyle")));
                    break;
                case POINT:
                    pointTool = new SelectionRect(color, (int) Float.parseFloat(getAttribute("drawsize")));
                    break;
                case TEXT:
                    textTool = new Annotation("", Integer.parseInt(getAttribute("textfont")),
                            Float.parseFloat(getAttribute("textsize")), color, Integer.parseInt(getAttribute("textstyle")));
                    // Starts with zero height and defaultTextWidth across, centred: for imageWidth
                    // 1000 and width 150 the box spans x 425 to 575.
                    textTool.bounds = new RectF(imageWidth / 2f - defaultTextWidth / 2, imageHeight / 2f,
                            imageWidth / 2f + defaultTextWidth / 2, imageHeight / 2f);// Default width and height
                    textTool.setCenter(imageWidth / 2f, imageHeight / 2f);
                    // Four handles, laid out from the bounds just set.
                    textTool.handles = new ControlPoint[4];
                    createHandles(textTool.handles,textTool.bounds);
                    break;
                case IMAGE:
                    // No image shape is created here; an existing one is only rescaled.
                    if (imageShape != null) {
                      imageShape.scaleBitmap();
                    }
                    break;
                case SPRAY:
                    sprayTool = new SprayObject(context, Float.parseFloat(getAttribute("dimension1")), Integer.parseInt(getAttribute("value1")), color, Float.parseFloat(getAttribute("drawsize")), Integer.parseInt(getAttribute("value2")));
                    break;
                case FLOWARROW:
                    editMode = 0;
                    break;
                case FILL:
                    fillTool = new LineSet(color);
                    break;
                case ERASE:
                    eraseTool = new PointMarker(Integer.parseInt(getAttribute("value2")), Float.parseFloat(getAttribute("drawsize")), color);
                    eraseTool.setAntiAlias(eraseAntiAlias);
                    break;
                case PICK:
                    pickTool = new ColorPickerOverlay();
                    break;
                case REGULARPOLYGON:
                    editMode = 0;
                    break;
                case STAR:
                    editMode = 0;
                    break;
                default:
                    break;
            }
            // Reached only when the switch completes, clearing any hit from the previous mode.
            hitState = -1;
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }

    }

    /**
     * Realigns the line or polyline of the current mode at once and refreshes its handles or end
     * points. Other modes only store the value.
     */
    public void setOrtho(int ortho) {
        try {
            this.ortho = ortho;
            switch (currentMode) {

                // LINE uses the same lineShape as LINEWITHARROW; nothing happens if none exists.
                case LINE:
                    if (lineShape != null) {
                        lineShape.alignToAxis();
                        lineShape.updateHandles();
                    }
                    break;
                case LINEWITHARROW:
                    if (lineShape != null) {
                        lineShape.alignToAxis();
                        lineShape.updateHandles();
                    }
                    break;
                case POLYLINE:
                    if (polygonShape != null) {
                        polygonShape.alignToNearestAxis();
                        polygonShape.updateEndPoints();
                    }
                    break;
                default:
                    break;
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the style of a recorded object into the current settings, so new drawing continues
     * with it. Each value starts from the current setting and is replaced only where the record's
     * type supplies it.
     */
    public void setParametersToSelectedObjectParameters(ActionRecord actionCursor) {
        try {
            int lineColor = color;
            int fillColor = this.fillColor;
            int textColorVal = textColor;
            float lineWidth = Float.parseFloat(getAttribute("linewidth"));
            int lineStyle = Integer.parseInt(getAttribute("linestyle"));
            int shapeStyle = Integer.parseInt(getAttribute("shapestyle"));
            int arrowType = arrowStyle;
            int textFont = Integer.parseInt(getAttribute("textfont"));
            float textSize = Float.parseFloat(getAttribute("textsize"));
            int textStyle = Integer.parseInt(getAttribute("textstyle"));

            // data is cast by the type string; a mismatch throws ClassCastException, which is
            // swallowed before any setting is written.
            switch (actionCursor.type) {
                case "drawline":
                    EditableLine line = (EditableLine) actionCursor.data;
                    // state 0 means the line itself; a positive state is a 1-based index into its
                    // arrow segments. Negative states leave the defaults.
                    if (line.state == 0) {
                        lineColor = line.strokeColor;
                        // For a line the width sits at coords[4]; the shape arrays below keep it
                        // at index 5.
                        lineWidth = line.coords[4];
                        lineStyle = line.lineStyle;
                    } else if (line.state > 0) {
                        ArrowShape arrow = line.segments.get(line.state - 1);
                        lineColor = arrow.strokeColor;
                        fillColor = arrow.fillColor;
                        lineWidth = arrow.params[5];
                        shapeStyle = arrow.shapeStyle;
                        arrowType = arrow.arrowType;

                    }
                    break;
                case "flowarrow":
                    FlowArrowShape flowArrow = (FlowArrowShape) actionCursor.data;
                    lineColor = flowArrow.strokeColor;
                    fillColor = flowArrow.fillColor;
                    lineWidth = flowArrow.params[5];
                    shapeStyle = flowArrow.shapeStyle;
                    if (flowArrow.label != null) {
                        textColorVal = flowArrow.label.textColor;
                        textFont = flowArrow.label.fontFamily;
                        textSize = flowArrow.label.textSize;
                        textStyle = flowArrow.label.fontStyle;
                    }
                    break;
                case "spray":
                    lineColor = ((SprayObject) actionCursor.data).color;
                    break;
                case "text":
                    Annotation textTool = (Annotation) actionCursor.data;
                    // In mode 0 the color goes to the text color; in any other mode it becomes the
                    // line color.
                    if (textTool.mode == 0) {
                        textColorVal = textTool.textColor;
                        textFont = textTool.fontFamily;
                        textSize = textTool.textSize;
                        textStyle = textTool.fontStyle;
                    } else {
                        lineColor = textTool.textColor;
                        textFont = textTool.fontFamily;
                        textSize = textTool.textSize;
                        textStyle = textTool.fontStyle;
                    }
                    break;
                case "drawcircle":
                    EllipseShape circle = (EllipseShape) actionCursor.data;
                    lineColor = circle.strokeColor;
                    fillColor = circle.fillColor;
                    lineWidth = circle.points[5];
                    lineStyle = circle.dashStyle;
                    shapeStyle = circle.paintMode;
                    if (circle.label != null) {
                        textColorVal = circle.label.textColor;
                        textFont = circle.label.fontFamily;
                        textSize = circle.label.textSize;
                        textStyle = circle.label.fontStyle;
                    }
                    break;
                case "triangle":
                    TriangleShape triangle = (TriangleShape) actionCursor.data;
                    lineColor = triangle.strokeColor;
                    fillColor = triangle.fillColor;
                    lineWidth = triangle.bounds[5];
                    lineStyle = triangle.dashStyle;
                    shapeStyle = triangle.paintStyle;
                    arrowType = triangle.shapeType;
                    if (triangle.label != null) {
                        textColorVal = triangle.label.textColor;
                        textFont = triangle.label.fontFamily;
                        textSize = triangle.label.textSize;
                        textStyle = triangle.label.fontStyle;
                    }
                    break;
                case "rhombus":
                    QuadShape rhombus = (QuadShape) actionCursor.data;
                    lineColor = rhombus.strokeColor;
                    fillColor = rhombus.fillColor;
                    lineWidth = rhombus.bounds[5];
                    lineStyle = rhombus.dashType;
                    shapeStyle = rhombus.styleMode;
                    if (rhombus.label != null) {
                        textColorVal = rhombus.label.textColor;
                        textFont = rhombus.label.fontFamily;
                        textSize = rhombus.label.textSize;
                        textStyle = rhombus.label.fontStyle;
                    }
                    break;
                case "capsule":
                    CapsuleShape capsule = (CapsuleShape) actionCursor.data;
                    lineColor = capsule.strokeColor;
                    fillColor = capsule.fillColor;
                    lineWidth = capsule.params[5];
                    lineStyle = capsule.lineStyle;
                    shapeStyle = capsule.shapeStyle;
                    if (capsule.label != null) {
                        textColorVal = capsule.label.textColor;
                        textFont = capsule.label.fontFamily;
                        textSize = capsule.label.textSize;
                        textStyle = capsule.label.fontStyle;
                    }
                    break;
                case "regularpolygon":
                    RegularPolygonShape polygon = (RegularPolygonShape) actionCursor.data;
                    lineColor = polygon.strokeColor;
                    fillColor = polygon.fillColor;
                    lineWidth = polygon.params[5];
                    lineStyle = polygon.lineStyle;
                    shapeStyle = polygon.shapeStyle;
                    arrowType = polygon.shapeType;
                    if (polygon.label != null) {
                        textColorVal = polygon.label.textColor;
                        textFont = polygon.label.fontFamily;
                        textSize = polygon.label.textSize;
                        textStyle = polygon.label.fontStyle;
                    }
                    break;
                case "star":
                    StarShape star = (StarShape) actionCursor.data;
                    lineColor = star.strokeColor;
                    fillColor = star.fillColor;
                    lineWidth = star.params[5];
                    lineStyle = star.lineStyle;
                    shapeStyle = star.shapeStyle;
                    arrowType = star.shapeType;
                    if (star.label != null) {
                        textColorVal = star.label.textColor;
                        textFont = star.label.fontFamily;
                        textSize = star.label.textSize;
                        textStyle = star.label.fontStyle;
                    }
                    break;
                case "cloud":
                    CloudShape cloud = (CloudShape) actionCursor.data;
                    lineColor = cloud.strokeColor;
                    fillColor = cloud.fillColor;
                    lineWidth = cloud.params[5];
                    lineStyle = cloud.lineStyle;
                    shapeStyle = cloud.shapeStyle;
                    arrowType = cloud.shapeType;
                    if (cloud.label != null) {
                        textColorVal = cloud.label.textColor;
                        textFont = cloud.label.fontFamily;
                        textSize = cloud.label.textSize;
                        textStyle = cloud.label.fontStyle;
                    }
                    break;
                case "arrow": {
                    ArrowShape arrow = (ArrowShape) actionCursor.data;
                    lineColor = arrow.strokeColor;
                    fillColor = arrow.fillColor;
                    lineWidth = arrow.params[5];
                    shapeStyle = arrow.shapeStyle;
                    arrowType = arrow.arrowType;
                    break;
                }
                case "drawbox":
                    RotatableShape squareShape = (RotatableShape) actionCursor.data;
                    lineColor = squareShape.strokeColor;
                    fillColor = squareShape.fillColor;
                    lineWidth = squareShape.bounds[5];
                    lineStyle = squareShape.dashStyle;
                    shapeStyle = squareShape.fillMode;
                    if (squareShape.label != null) {
                        textColorVal = squareShape.label.textColor;
                        textFont = squareShape.label.fontFamily;
                        textSize = squareShape.label.textSize;
                        textStyle = squareShape.label.fontStyle;
                    }
                    break;
                case "drawpolygon":
                    CurvePath curve = (CurvePath) actionCursor.data;
                    // offset works like line.state: 0 is the curve, a positive value a 1-based
                    // arrow segment.
                    if (curve.offset == 0) {
                        lineColor = curve.strokeColor;
                        fillColor = curve.fillColor;
                        lineWidth = curve.bounds[5];
                        lineStyle = curve.dashStyle;
                        shapeStyle = curve.paintMode;
                    } else if (curve.offset > 0) {
                        ArrowShape arrow = curve.segments.get(curve.offset - 1);
                        lineColor = arrow.strokeColor;
                        fillColor = arrow.fillColor;
                        lineWidth = arrow.params[5];
                        shapeStyle = arrow.shapeStyle;
                        arrowType = arrow.arrowType;
                    }
                    break;
                case "drawsketch":
                    lineColor = ((PathStroke) actionCursor.data).color;
                    break;
                // Images carry no style, so current settings pass through unchanged.
                case "insertimage":
                    break;
                case "point":
                    lineColor = ((SelectionRect) actionCursor.data).color;
                    break;
            }
            // Values are written back even when nothing was overridden. Integer settings are
            // stored as integer strings so the Integer.parseInt calls in setMode can read them
            // again.
            setColors(lineColor, fillColor);
            setTextColor(textColorVal);
            setSetting("linewidth", String.valueOf(lineWidth));
            setSetting("linestyle", String.valueOf(lineStyle));
            setSetting("shapestyle", String.valueOf(shapeStyle));
            // Arrow type is kept in a field, not in the string settings.
            arrowStyle = arrowType;
            setSetting("textfont", String.valueOf(textFont));
            setSetting("textsize", String.valueOf(textSize));
            setSetting("textstyle", String.valueOf(textStyle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPickedColor(int color) {
        this.pickedColor = color;
    }

    /**
     * Only 1 makes the crop box resizable; any other value turns it off.
     */
    public void setResizableCropBox(int mode) {
        this.cropEnabled = mode;
        cropResizable = cropEnabled == 1;
    }

    /**
     * Rebuilds the crop box around (centerX, centerY) at w and h times scale. Example: w 600, h
     * 400, scale 1.5 gives a 900 x 600 box, handleSize 600 / 24 = 25 and guideLength 600 / 6 =
     * 100.
     */
    public void setScale(float scale) {
        this.scale = scale;
        try {
            // Both sizes follow the shorter side, so handles stay in proportion in tall or wide
            // boxes. After setCroppable(0) has zeroed w and h, everything here comes out zero.
            handleSize = Math.min(w * scale, h * scale) / 24;
            guideLength = Math.min(w * scale, h * scale) / 6;
            cropRect.set(centerX - w * scale / 2, centerY - h * scale / 2, centerX + w * scale / 2, centerY + h * scale / 2);
            createHandles(cropHandles, cropRect);
            // Scale and handles are always updated, but only CROP mode redraws right away.
            if (currentMode == DrawMode.CROP) invalidate();

        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void setSelectedArrowIndex(int index) {
        this.selectedIndex = index;
    }

    public void setSnap(int ortho) {
        this.guideEnabled = ortho;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextMode(int mode) {
        editMode = mode;
    }

    public void setTouchEnabled(boolean mode) {
        this.consumed = mode;
    }

    /**
     * This value is passed as the last argument when CLOUD mode builds its CloudShape.
     */
    public void setWithText(int i) {
        strokeColor = i;
    }


    public interface OverlayListener {
        void onShapeSelected(Annotation shape);

        void onActionAt(int action, float eventX, float eventY);

        void focusPoint(float x, float y, boolean isStart);

        void onSizeChange(int width, int height);

        int hitTest(float pointX, float pointY);

        void clearSelection();

        void onPropertySet(String propertyName, Object value);

        void onModeEntered(DrawMode mode);

        void onFillChanged(int color);

        void onModeChanged(DrawMode mode);

        void onPropertyChanged(String key, Object value);

        void onItemAdded(int id);

        void onModeExited(DrawMode mode);

        void editText(Annotation textObject, int objectId);
    }

    /**
     * Compares two rectangles with a 1 pixel tolerance. Example: bounds.left 10 against
     * bounds2.left 11 is not counted as extending; 9 or less is.
     */
    class BoundsPair {
        int index;
        Rect bounds;
        Rect bounds2;

        public boolean extendsLeft() {
            return bounds.left < bounds2.left - 1;
        }

        public boolean extendsRight() {
            return bounds.right > bounds2.right + 1;
        }
    }
}
