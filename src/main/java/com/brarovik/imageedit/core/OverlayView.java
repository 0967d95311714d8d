package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape.LineSet;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.PointMarker;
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
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Image view that routes touches to the active drawing, shape, crop or pick tool. Shapes are
 * stored and hit-tested in bitmap coordinates, mapped through matrix. The crop rectangle and its
 * handles are tested against raw view coordinates.
 *
 * Image view that draws the highlight, edit previews and control handles for the object being
 * edited over the image, in canvas coordinates scaled by the zoom matrix.
 */
public class OverlayView extends ImageView {

    OverlayListener listener;

    /**
     * These are unscaled sizes, and multiplying them by scale gives the on-screen size of the crop
     * rect.
     */
    float baseWidth, baseHeight;
    ArrayList<BoundsPair> edgePairs;

    /**
     * Scratch array for Matrix.getValues. It is refilled before each use because the matrix can
     * change between events.
     */
    float [] matrixValues;
    //for zoom and pan
    Matrix matrix;
    Bitmap bitmap;
    /**
     * 1 while the line or polyline tools edit one of their arrow segments, 0 while they edit the
     * path itself.
     */
    int arrowMode;

    /**
     * Pointer indices as returned by getActionIndex, not pointer ids. -1 means no finger is
     * assigned.
     */
    int primaryPointer = -1;
    int secondaryPointer = -1;
    boolean cropResizable;
    /**
     * Path length of the current gesture in view pixels. Releases below 20, 30 or 40 of it count
     * as taps, depending on the tool.
     */
    double dragDistance;

    /**
     * Cast in drawShape by currentToolName, so the two must always be set as a matching pair.
     */
    Object currentObject = null;

    /**
     * -1: nothing grabbed; 0: dragging the whole object; 1: dragging handle handleIndex; 2:
     * two-finger rotation.
     */
    int hitState;
    int imageWidth, imageHeight;

    TransformShape imageShape;
    TriangleShape triangleShape;
    RegularPolygonShape polygonTool;
    Annotation textTool;
    RotatableShape boxShape;
    CurvePath polygonShape;
    /**
     * Index of the arrow segment being edited, or -1 for none.
     */
    int selectedIndex;
    EditableLine lineShape;
    int editMode;
    EllipseShape circleShape;
    PointMarker eraseTool;
    StarShape starShape;
    CloudShape cloudShape;
    CapsuleShape capsuleShape;
    /**
     * Every catch that reports an error calls this, so it must be set before any such failure, or
     * the catch itself throws.
     */
    CrashReporter errorLogger;
    QuadShape rhombusShape;
    FlowArrowShape flowArrowShape;
    SprayObject sprayTool;
    ColorPickerOverlay pickTool;
    SelectionRect pointTool;
    ArrowShape arrowShape;
    /**
     * Callbacks to the hosting screen. focusPoint with visible false at (-100, -100) is how this
     * view hides the guide marker.
     */
    public interface OverlayListener {
        /**
         * Returns an index that a ZOOMSELECT tap passes unchanged to onFillChanged.
         */
        int hitTest(float x, float y);
        void focusPoint(float x, float y, boolean zoom);
        /**
         * Receives the picked color together with the touch position in view coordinates, not
         * bitmap coordinates.
         */
        void onActionAt(int action, float x, float y);
        /**
         * Receives the crop size in unscaled units, baseWidth and baseHeight rounded, after every
         * crop handle move.
         */
        void onSizeChange(int width, int height);
        void onShapeSelected(Annotation shape);
        void editText(Annotation tool, int editMode);
        void onPropertyChanged(String key, Object value);
        void onModeEntered(EditTool newMode);
        void onPropertySet(String property, Object value);
        void onModeExited(EditTool currentMode);
        void onModeChanged(EditTool currentMode);
        void onItemAdded(int visibility);
        void onFillChanged(int fillColor);
        void clearSelection();
    }
    private final String logTag;
    int shapeTag;
    LineSet fillTool;
    /**
     * Holds the primary finger's x and y in slots 0 and 1, and the second finger's in slots 2 and
     * 3, in view coordinates. Rotation measures its steps against these.
     */
    float[] touchPoints;

    boolean cropDragging;
    /**
     * The crop rect is in view pixels. Its size equals baseWidth and baseHeight times scale.
     */
    RectF cropRect;
    /**
     * Compared against the mode passed to updateLayout and checked in drawShape to decide when
     * handles are drawn.
     */
    EditTool currentTool;
    EditTool cropMode;
    String currentToolName;
    PathStroke sketchTool;
    float cornerLength;
    float scale;
    /**
     * A ZOOMSELECT drag longer than 20 px sends one onPropertyChanged while this is set, and then
     * clears it.
     */
    boolean pendingDrag = false;
    // Row 0 holds the setting keys, row 1 the matching values.
    String[][] attributeTable;
    int activePointer2 = -1;
    float lastTouchX, lastTouchY;

    // Angle between the line a->b and the line given by c as {x0, y0, x1, y1}
    public double computeRotation(PointF a, PointF b, float[] c) {
        double angle1 = 0;
        try {
            double rotation1, rotation2;
            // Screen y grows downward, so the y differences are negated to get counterclockwise
            // angles. The result is in radians and is not normalized, so it falls between -2π and
            // 2π.
            rotation1 = Math.atan2(-(c[3] - c[1]), (c[2] - c[0]));
            rotation2 = Math.atan2(-(b.y - a.y), (b.x - a.x));
            angle1 = rotation2 - rotation1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return angle1;
    }

    public void applyLineStyle() {
        try {
            // lineShape takes precedence, and polygonShape gets the segment only when no line is
            // active. If linewidth or shapestyle do not parse as numbers, no segment is added.
            if (lineShape != null) {
                lineShape.addSegment(arrowWidth, arrowHeight, color, fillColor, Float.parseFloat(getAttribute("linewidth")), Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
            } else {
                if (polygonShape != null) {
                    polygonShape.addSegment(arrowWidth, arrowHeight, color, fillColor, Float.parseFloat(getAttribute("linewidth")), Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                }
            }
        } catch (Exception ex) {ex.printStackTrace();}
    }

    float handleRadius;
    int gridStep;
    float aspectRatio;
    int handleIndex;
    float centerX, centerY;
    ControlPoint[] cropHandles;
    ArrayList<ControlPoint> handleList;
    ControlPoint selectedHandle;
    int secondHandleIndex;
    int snapPointIndex;
    int snapShapeIndex;
    ArrayList<Rect> fillRects;
    Paint fillPaint;
    int arrowStyle, guideEnabled, boxAspectRatio, canvasWidth, canvasHeight, ortho, snapToPoints, croppableFlag, cropEnabled;
    int color, fillColor, textColor;
    /**
     * Opaque colour used for every highlight outline in drawShape.
     */
    int highlightColor = Color.argb(255, 241, 225, 35);
    Context context;
    boolean showGuides = false;
    /**
     * Returned from onTouchEvent without being changed there.
     */
    boolean consumed;

    Canvas canvas;

    // Flood-fills the bitmap from the tapped pixel with the fill tool's color
    public void pickColorAt(float x, float y) {
        try {
            // The coordinates are cut to whole pixels. getPixel throws for a point outside the
            // bitmap, and that failure ends up in the reporter below.
            Point pt = new Point((int) x, (int) y);
            int oldColor = bitmap.getPixel(pt.x, pt.y);
            canvas = new Canvas(bitmap);
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1);
            fillPaint.setColor(fillTool.color);
            // The fill is skipped when the tapped pixel already has the fill color, since filling
            // would change nothing. The tool is only enabled when a fill actually runs.
            if (oldColor != fillTool.color) {
                fillTool.setEnabled(true);
                floodFill(pt, oldColor, fillTool.color);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    /**
     * Sets the unscaled crop size and the scale, then derives the sizes shown on screen. With base
     * 480 x 360 and scale 2, the smaller scaled side is 720, handleRadius is 30, cornerLength is
     * 120 and aspectRatio is 1.333. cropRect is moved back to the origin. A zero baseHeight gives
     * an infinite aspectRatio, since float division does not throw.
     */
    void setZoom(float baseWidth, float baseHeight, float scale) {
        try {
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            this.scale = scale;
            handleRadius = (Math.min(this.baseWidth * scale, this.baseHeight * scale) / 24f);
            cornerLength = (Math.min(this.baseWidth * scale, this.baseHeight * scale) / 6f);
            cropRect.set(0f, 0f, this.baseWidth * scale, this.baseHeight * scale);
            this.aspectRatio = this.baseWidth / this.baseHeight;
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    public void setShapeParams(float radius, int density, int color, float drawSize, int shapeStyle, boolean prefTouch) {
        try {
            this.color = color;
            // The values are stored as strings under these keys: radius under "dimension1" and
            // density under "value1". getAttribute reads them back from the same places.
            setSetting("dimension1", String.valueOf(radius));
            setSetting("value1", String.valueOf(density));
            setSetting("drawsize", String.valueOf(drawSize));
            setSetting("value2", String.valueOf(shapeStyle));
            if (sprayTool != null) sprayTool.resetProperties(radius, density, color, drawSize, shapeStyle, prefTouch);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    int pickedColor = 0;
    float defaultLineWidth = 3f;
    int defaultLineStyle = 1;
    int secondaryLineStyle = 2;
    int tertiaryLineStyle = 3;
    int defaultShapeStyle = 2;
    int alternateShapeStyle = 3;
    float defaultTextSize = 20f;
    int defaultTextStyle = 1;
    int alternateTextStyle = 2;
    int thirdTextStyle = 3;
    int fourthTextStyle = 4;
    float defaultDrawSize = 5f;
    float defaultDimension1 = 80f;
    int defaultValue1 = 5;
    int defaultValue2 = 1;
    int alternateValue2 = 2;
    int defaultFillStyle = 2;
    int defaultBorderStyle = 1;
    int alternateFillStyle = 3;
    int alternateBorderStyle = 3;
    int defaultCornerStyle = 3;
    // Sub-types the editor restores when a tool starts again: arrow head type and the first entry
    // of each "Shape Type" list (the polygon list starts at 2).
    int defaultArrowStyle = 1;
    int triangleDefaultStyle = 1, polygonDefaultStyle = 2, starDefaultStyle = 1, cloudDefaultStyle = 1;
    int eraseAntiAlias = 0;
    int touchSlop = 8;
    int handleSize = 96;
    float arrowWidth = 40;
    float arrowHeight = 40;
    int defaultColor = Color.parseColor("#ff69b4");
    /**
     * Size handed to setBounds when a new shape is released after less than 40 px of drag. Most
     * shapes use a fraction or combination of these two values.
     */
    float defaultWidth = 150.0F;
    float defaultHeight = 150;

    // Returns the requested handle of the last matching shape layer, skipping the first three layers
    public ControlPoint findShapeHandle(ArrayList<LayerItem> objectList, int layerType, int handleIndex) {
        ControlPoint handle = null;
        try {
            // Later matches overwrite earlier ones, so the last matching layer wins. A handleIndex
            // out of range throws and ends the loop, and the method then returns whatever an
            // earlier layer matched, or null. Layer names not listed leave the result unchanged.
            for (int j = 3; j < objectList.size(); j++) {
                LayerItem item = objectList.get(j);
                if (item.layerType == layerType) {
                    switch (item.layerName) {
                        case "drawbox":
                            handle = ((RotatableShape) item.content).getCornersAndMidpoints().get(handleIndex);
                            break;
                        case "drawcircle":
                            handle = ((EllipseShape) item.content).computeHandles().get(handleIndex);
                            break;
                        case "triangle":
                            handle = ((TriangleShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "rhombus":
                            handle = ((QuadShape) item.content).getOutlineHandles().get(handleIndex);
                            break;
                        case "capsule":
                            handle = ((CapsuleShape) item.content).getEdgeHandles().get(handleIndex);
                            break;
                        case "regularpolygon":
                            handle = ((RegularPolygonShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "star":
                            handle = ((StarShape) item.content).copyOutline().get(handleIndex);
                            break;
                        case "cloud":
                            handle = ((CloudShape) item.content).getEdgeMidpoints().get(handleIndex);
                            break;
                        case "flowarrow":
                            handle = ((FlowArrowShape) item.content).getHandles().get(handleIndex);
                            break;
                        default:
                            break;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handle;
    }

    public OverlayView(Context context) {
        super(context);
        // logTag and errorLogger are assigned outside the try so that both are set even when the
        // rest of the setup throws. logTag is final and has to be assigned in every constructor.
        logTag = "imageeditoverlayview";
        errorLogger = new CrashReporter();
        try {
            this.context = context;
            // canvasWidth and canvasHeight hold the view width and height. They stay 0 until
            // onSizeChanged runs.
            canvasWidth = 0;
            canvasHeight = 0;
            matrix = new Matrix();
            matrixValues = new float[9];
            setScaleType(ScaleType.MATRIX);
            centerX = 0;
            centerY = 0;
            cropRect = new RectF(0, 0, 0, 0);
            scale = 1f;
            // baseWidth and baseHeight are still 0 here, so handleRadius and cornerLength start at
            // 0 until setZoom sets them.
            handleRadius = Math.min(baseWidth, baseHeight) / 24;
            cornerLength = Math.min(baseWidth, baseHeight) / 6f;
            gridStep = 20;
            cropHandles = new ControlPoint[4];
            createHandles(cropHandles, cropRect);
            handleIndex = -1;
            secondHandleIndex = -1;
            currentTool = EditTool.ZOOMSELECT;
            cropMode = EditTool.ZOOMSELECT;
            arrowMode = 0;
            selectedIndex = -1;
            editMode = 0;
            cropEnabled = 1;
            boxAspectRatio = 0;
            croppableFlag = 1;
            cropDragging = true;
            shapeTag = 1;
            touchPoints = new float[]{0, 0, 0, 0};
            hitState = -1;
            currentToolName = null;
            textTool = null;
            boxShape = null;
            circleShape = null;
            lineShape = null;
            triangleShape = null;
            rhombusShape = null;
            capsuleShape = null;
            polygonTool = null;
            starShape = null;
            cloudShape = null;
            flowArrowShape = null;
            dragDistance = 0;
            imageShape = null;
            eraseTool = null;
            sprayTool = null;
            pickTool = null;
            pointTool = null;
            polygonShape = null;
            fillTool = null;
            arrowShape = null;
            selectedHandle = null;
            handleList = null;
            snapPointIndex = -1;
            snapShapeIndex = -1;
            consumed = true;
            color = defaultColor;
            fillColor = defaultColor;
            textColor = defaultColor;
            // Row 0 holds the keys and row 1 the default values, matched by index, so both rows
            // must keep the same order and length. getAttribute depends on this.
            attributeTable =
                    new String[][]{{"linewidth", "linestyle", "textfont", "textsize", "textstyle", "shapestyle", "drawsize", "dimension1", "dimension2", "value1", "value2"},
                            {String.valueOf(defaultLineWidth), String.valueOf(defaultLineStyle), "1", String.valueOf(defaultTextSize),
                                    String.valueOf(defaultTextStyle), String.valueOf(defaultShapeStyle), String.valueOf(defaultDrawSize), String.valueOf(defaultDimension1), "0", String.valueOf(defaultValue1), String.valueOf(defaultValue2)}};

            arrowStyle = defaultArrowStyle;
            guideEnabled = 1;
            ortho = 0;
            snapToPoints = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the setup of the single-argument constructor line for line. A change to one must be
     * made in both.
     */
    public OverlayView(Context context, AttributeSet attr) {
        super(context,attr);
        logTag = "imageeditoverlayview";
        errorLogger = new CrashReporter();
        try {
            this.context = context;
            canvasWidth = 0;
            canvasHeight = 0;
            matrix = new Matrix();
            matrixValues = new float[9];
            setScaleType(ScaleType.MATRIX);
            centerX = 0;
            centerY = 0;
            cropRect = new RectF(0, 0, 0, 0);
            scale = 1f;
            handleRadius = Math.min(baseWidth, baseHeight) / 24;
            cornerLength = Math.min(baseWidth, baseHeight) / 6f;
            gridStep = 20;
            cropHandles = new ControlPoint[4];
            createHandles(cropHandles, cropRect);
            handleIndex = -1;
            secondHandleIndex = -1;
            currentTool = EditTool.ZOOMSELECT;
            cropMode = EditTool.ZOOMSELECT;
            arrowMode = 0;
            selectedIndex = -1;
            editMode = 0;
            cropEnabled = 1;
            boxAspectRatio = 0;
            croppableFlag = 1;
            cropDragging = true;
            shapeTag = 1;
            touchPoints = new float[]{0, 0, 0, 0};
            hitState = -1;
            currentToolName = null;
            textTool = null;
            boxShape = null;
            circleShape = null;
            lineShape = null;
            triangleShape = null;
            rhombusShape = null;
            capsuleShape = null;
            polygonTool = null;
            starShape = null;
            cloudShape = null;
            flowArrowShape = null;
            dragDistance = 0;
            imageShape = null;
            eraseTool = null;
            sprayTool = null;
            pickTool = null;
            pointTool = null;
            polygonShape = null;
            fillTool = null;
            arrowShape = null;
            selectedHandle = null;
            handleList = null;
            snapPointIndex = -1;
            snapShapeIndex = -1;
            consumed = true;
            color = defaultColor;
            fillColor = defaultColor;
            textColor = defaultColor;
            attributeTable =
                    new String[][]{{"linewidth", "linestyle", "textfont", "textsize", "textstyle", "shapestyle", "drawsize", "dimension1", "dimension2", "value1", "value2"},
                            {String.valueOf(defaultLineWidth), String.valueOf(defaultLineStyle), "1", String.valueOf(defaultTextSize),
                                    String.valueOf(defaultTextStyle), String.valueOf(defaultShapeStyle), String.valueOf(defaultDrawSize), String.valueOf(defaultDimension1), "0", String.valueOf(defaultValue1), String.valueOf(defaultValue2)}};

            arrowStyle = defaultArrowStyle;
            guideEnabled = 1;
            ortho = 0;
            snapToPoints = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One horizontal run of matching pixels. In bounds, top and bottom are both the row, and left
     * and right are inclusive pixel columns.
     */
    class BoundsPair {
        // bounds: span of matching pixels in one row; bounds2: parent span, null for the seed
        // span; index: row step from the parent span.
        Rect bounds;
        Rect bounds2;
        int index;

        public boolean extendsLeft() {
            // True only when the child reaches at least two columns past the parent's left end, so
            // the back scan range ending at bounds2.left - 2 is never empty. The right side works
            // the same way. Call this only on child spans, because bounds2 is null on the seed
            // span.
            return bounds.left < bounds2.left - 1;
        }

        public boolean extendsRight() {
            return bounds.right > bounds2.right + 1;
        }
    }

    public void createShape(int shapeType, float lineWidth, float width, float height) {
        try {
            imageShape = new TransformShape(context, shapeType, lineWidth, new int[]{imageWidth, imageHeight}, width, height);
            // The handles are placed from the new shape's bounds, so they exist as soon as the
            // shape does.
            createHandles(imageShape.handles, imageShape.bounds);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    public void setStrokeParams(int eraserType, float width, int color) {
        try {
            this.color = color;
            setSetting("value2", String.valueOf(eraserType));
            setSetting("drawsize", String.valueOf(width));
            // The view is redrawn only when an erase tool exists. Otherwise only the settings are
            // stored.
            if (eraseTool != null) {
                eraseTool.configure(eraserType, width, color);
                invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    public void setTextStyle(int font, float size, int labelColor, int textStyle) {
        try {
            // While a shape other than an Annotation is selected in ZOOMSELECT, the color goes to
            // textColor and leaves the shape color unchanged.
            if ((currentTool==EditTool.ZOOMSELECT) && (currentObject != null) && (currentToolName != null) && !(currentObject instanceof Annotation)) {
                textColor = labelColor;
            } else {
                this.color = labelColor;
            }
            setSetting("textfont", String.valueOf(font));
            setSetting("textsize", String.valueOf(size));
            setSetting("textstyle", String.valueOf(textStyle));
            // Apply the text style to the label of the shape being edited
            switch (currentTool) {

                case RHOMBUS: {
                    // Labels are restyled only while editMode is 1 and the shape already has a
                    // label. In any other state only the stored settings change.
                    if (rhombusShape != null && editMode == 1) {
                            if (rhombusShape.label != null){
                                rhombusShape.label.setTextStyle(rhombusShape.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case TRIANGLE: {
                    if (triangleShape != null && editMode == 1) {
                        if (triangleShape.label != null){
                            triangleShape.label.setTextStyle(triangleShape.label.text, font, size, labelColor, textStyle);
                        }
                    }
                    break;
                }
                case CAPSULE: {
                    if (capsuleShape != null && editMode == 1) {
                            if (capsuleShape.label != null){
                                capsuleShape.label.setTextStyle(capsuleShape.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case REGULARPOLYGON: {
                    if (polygonTool != null && editMode == 1) {
                            if (polygonTool.label != null){
                                polygonTool.label.setTextStyle(polygonTool.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case OVAL: {
                    if (circleShape != null && editMode == 1) {
                            if (circleShape.label != null){
                                circleShape.label.setTextStyle(circleShape.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case FLOWARROW: {
                    if (flowArrowShape != null && editMode == 1) {
                        if (flowArrowShape.label != null){
                            flowArrowShape.label.setTextStyle(flowArrowShape.label.text, font, size, labelColor, textStyle);
                        }
                    }
                    break;
                }
                case CLOUD: {
                    if (cloudShape != null && editMode == 1) {
                        if (cloudShape.label != null){
                            cloudShape.label.setTextStyle(cloudShape.label.text, font, size, labelColor, textStyle);
                        }
                    }
                    break;
                }
                case STAR: {
                    if (starShape != null && editMode == 1) {
                            if (starShape.label != null){
                                starShape.label.setTextStyle(starShape.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case BOX: {
                    if (boxShape != null && editMode == 1) {
                            if (boxShape.label != null){
                                boxShape.label.setTextStyle(boxShape.label.text, font, size, labelColor, textStyle);
                            }
                    }
                    break;
                }
                case TEXT: {
                    if (textTool != null) {
                        textTool.setTextStyle(textTool.text, font, size, labelColor, textStyle);
                    }
                    break;
                }
                case ZOOMSELECT: {
                    if (textTool != null) {
                        if (currentObject!=null)
                            if (currentObject instanceof Annotation)
                                textTool.setTextStyle(textTool.text, font, size, labelColor, textStyle);
                    }
                    // applyToolEdit runs in ZOOMSELECT even when nothing is selected. The text
                    // tool itself is restyled only when the selection is an Annotation.
                    applyToolEdit(false, false, false, "", font, size, labelColor, textStyle);
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSizeChanged(int w, int h) {
        try {
            // The relative crop center is measured against the old size before canvasWidth and
            // canvasHeight are replaced, so these two lines must stay above the assignments. The
            // sum over twice the size is the center over the size: a center of 300 in a 600-wide
            // view gives 0.5, which puts centerX at 400 after a resize to 800. Before the first
            // size change both fields are 0, and float division by 0 yields NaN or Infinity
            // instead of throwing.
            float proportionX = (cropRect.left + cropRect.right) / (canvasWidth * 2);
            float proportionY = (cropRect.top + cropRect.bottom) / (canvasHeight * 2);
            canvasWidth = w;
            canvasHeight = h;
            // keep the crop rect at the same relative position in the resized view
            if (croppableFlag == 1) {
                centerX = proportionX * w;
                centerY = h * proportionY;
                cropRect.set(
                        centerX - (baseWidth * scale / 2),
                        centerY - (baseHeight * scale / 2),
                        centerX + (baseWidth * scale / 2),
                        centerY + (baseHeight * scale / 2)
                );
                updateCropHandles(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, logTag);
        }

    }

    /**
     * Fits cropRect to the size limits and the view. cornerId 0 to 3 names the dragged corner (top
     * left, top right, bottom right, bottom left), and that corner stays fixed while the opposite
     * edges move. Any other value, such as the -1 from onSizeChanged, skips the corner step. The
     * method always ends by shifting the rect inside the view, recentering and rebuilding the crop
     * handles.
     */
    public void updateCropHandles(int cornerId) {
        try {

            if (cropEnabled == 1) {
                if (boxAspectRatio == 1) {
                    // The unscaled size is forced back to aspectRatio before the size limits run,
                    // because each limit below sets one side and derives the other from
                    // aspectRatio.
                    if (baseWidth / baseHeight > aspectRatio) {
                        baseWidth = aspectRatio * baseHeight;
                    } else if (baseWidth / baseHeight < aspectRatio) {
                        baseHeight = baseWidth / aspectRatio;
                    }
                    // keep width and height within the minimum size and the view size
                    if (cropRect.right - cropRect.left < gridStep) {
                        baseWidth = gridStep / scale;
                        baseHeight = baseWidth / aspectRatio;
                    } else if (cropRect.right - cropRect.left > canvasWidth) {
                        baseWidth = canvasWidth / scale;
                        baseHeight = baseWidth / aspectRatio;
                    }

                    if (cropRect.bottom - cropRect.top < gridStep) {
                        baseHeight = gridStep / scale;
                        baseWidth = aspectRatio * baseHeight;
                    } else if (cropRect.bottom - cropRect.top > canvasHeight) {
                        baseHeight = canvasHeight / scale;
                        baseWidth = aspectRatio * baseHeight;
                    }

                    switch (cornerId) {
                        case 0: {
                            // top left drag adjust bottom and right to keep ar fixed
                            cropRect.right = cropRect.left + (baseWidth * scale);
                            cropRect.bottom = cropRect.top + (baseHeight * scale);
                            break;
                        }
                        case 1: {
                            // top right drag adjust bottom and left to keep ar fixed
                            cropRect.left = cropRect.right - (baseWidth * scale);
                            cropRect.bottom = cropRect.top + (baseHeight * scale);
                            break;
                        }
                        case 2: {
                            // bottom right drag adjust top and left to keep ar fixed
                            cropRect.left = cropRect.right - (baseWidth * scale);
                            cropRect.top = cropRect.bottom - (baseHeight * scale);
                            break;
                        }
                        case 3: {
                            // bottom left drag adjust top and right to keep ar fixed
                            cropRect.right = cropRect.left + (baseWidth * scale);
                            cropRect.top = cropRect.bottom - (baseHeight * scale);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // Without a fixed ratio, a rect below gridStep grows from its left or top
                    // edge. A rect wider or taller than the view is reset to span the whole view
                    // on that axis.
                    if (cropRect.right - cropRect.left < gridStep) {
                        cropRect.right = cropRect.left + gridStep;
                        baseWidth = gridStep / scale;
                    } else if (cropRect.right - cropRect.left > canvasWidth) {
                        cropRect.left = 0;
                        cropRect.right = canvasWidth;
                        baseWidth = canvasWidth / scale;
                    }
                    if (cropRect.bottom - cropRect.top < gridStep) {
                        cropRect.bottom = cropRect.top + gridStep;
                        baseHeight = gridStep / scale;
                    } else if (cropRect.bottom - cropRect.top > canvasHeight) {
                        cropRect.top = 0;
                        cropRect.bottom = canvasHeight;
                        baseHeight = canvasHeight / scale;
                    }
                }

            }
            // Moves the rect back inside the view while keeping its scaled size. Left and top are
            // checked first, so a rect larger than the view ends up aligned to the left or top
            // edge.
            if (cropRect.left < 0) {
                cropRect.left = 0;
                cropRect.right = baseWidth * scale;
            } else if (cropRect.right > canvasWidth) {
                cropRect.right = canvasWidth;
                cropRect.left = canvasWidth - baseWidth * scale;
            }
            if (cropRect.top < 0) {
                cropRect.top = 0;
                cropRect.bottom = baseHeight * scale;
            } else if (cropRect.bottom > canvasHeight) {
                cropRect.bottom = canvasHeight;
                cropRect.top = canvasHeight - baseHeight * scale;
            }

            // Adjust centerX, centerY
            centerX = (cropRect.left + cropRect.right) / 2f;
            centerY = (cropRect.top + cropRect.bottom) / 2f;

            // The handles are rebuilt only after cropRect reaches its final position; built
            // earlier, they would point at the unclamped rect.
            createHandles(cropHandles, cropRect);
            invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    public String getAttribute(String key) {
        String value = "1";
        try {
            // indexOf gives -1 for an unknown key, and the array access then throws. The exception
            // is caught, so any unknown key returns "1".
            value = attributeTable[1][Arrays.asList(attributeTable[0]).indexOf(key)];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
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
                if (width * scaleFactor < viewWidth)
                    viewWidth = Math.round(width * scaleFactor);
                if (height * scaleFactor < viewHeight)
                    viewHeight = Math.round(height * scaleFactor);
                // Set the layout parameters to match the image size and scale factor
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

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
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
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
            snapShapeIndex = objId;
            handleList = list;
            snapPointIndex = index;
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
                            ArrowShape segment = line.segments.get(index);
                            segment.drawScaled(canvas, highlightColor,highlightColor,highlightColor);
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
                            ArrowShape segment = lineShape.segments.get(line.state - 1);
                            segment.draw(canvas);
                        }
                    }
                    break;
                case "arrow":
                    ArrowShape arrow = (ArrowShape)currentObject;
                    arrow.drawScaled(canvas, highlightColor, highlightColor, highlightColor);

                    if(arrowShape != null){
                        // The angle uses a 0.1 tolerance instead of exact comparison, so small
                        // float drift does not trigger a redraw. Arrows have no label branch.
                        if(arrowShape.strokeColor != arrow.strokeColor || arrowShape.fillColor != arrow.fillColor || arrowShape.strokeWidth != arrow.strokeWidth || arrowShape.paintMode != arrow.paintMode || arrowShape.height != arrow.height
                                || Math.abs(arrowShape.rotation - arrow.rotation) > 0.1){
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
                                || capsuleShape.dashStyle != capsule.dashStyle || capsuleShape.drawMode != capsule.drawMode){
                            capsuleShape.draw(canvas,1);
                        }else if(capsuleShape.label != null && capsule.label != null
                                && (!capsuleShape.label.text.equals(capsule.label.text) || capsuleShape.label.fontFamily != capsule.label.fontFamily || capsuleShape.label.textSize != capsule.label.textSize
                                || capsuleShape.label.fontStyle != capsule.label.fontStyle || capsuleShape.label.textColor != capsule.label.textColor)){
                            // Wrap width is width plus twice the height: width 100, height 30,
                            // stroke 4, padding 8 gives 160 - 4 - 16 = 140.
                            float width = Math.max((capsuleShape.width + capsuleShape.height*2f) - (capsuleShape.drawMode == 1 ? 0f:capsuleShape.strokeWidth),0);
                            capsuleShape.label.renderText(canvas,width - (capsuleShape.radius * 2));
                        }
                    }
                    break;
                case "regularpolygon":
                    RegularPolygonShape polygon = (RegularPolygonShape)currentObject;
                    polygon.drawInner(canvas,highlightColor,highlightColor,highlightColor);
                    if(polygon.label != null) polygon.label.drawOutline(canvas,highlightColor,highlightColor);
                    if(polygonTool != null){
                        // Rotation angle and side count are compared exactly, so any change in
                        // either redraws the polygon.
                        if(polygonTool.strokeColor != polygon.strokeColor || polygonTool.fillColor != polygon.fillColor || polygonTool.strokeWidth != polygon.strokeWidth
                                || polygonTool.angle != polygon.angle || polygonTool.paintMode != polygon.paintMode || polygonTool.sideCount != polygon.sideCount){
                            polygonTool.draw(canvas,1);
                        }else if(polygonTool.label != null && polygon.label != null
                                && (!polygonTool.label.text.equals(polygon.label.text) || polygonTool.label.fontFamily != polygon.label.fontFamily || polygonTool.label.textSize != polygon.label.textSize
                                || polygonTool.label.fontStyle != polygon.label.fontStyle || polygonTool.label.textColor != polygon.label.textColor)){
                            float size = Math.max(polygonTool.sideLength() - (polygonTool.paintMode == 1 ? 0f:polygonTool.strokeWidth),0);
                            polygonTool.label.renderText(canvas,size - (polygonTool.inset * 2));
                        }
                    }
                    break;
                case "star":
                    StarShape star = (StarShape)currentObject;
                    star.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(star.label != null) star.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(starShape != null){
                        if(starShape.strokeColor != star.strokeColor || starShape.fillColor != star.fillColor || starShape.strokeWidth != star.strokeWidth
                                || starShape.dashStyle != star.dashStyle || starShape.drawMode != star.drawMode || starShape.sideCount != star.sideCount){
                            starShape.drawShape(canvas,1);
                        }else if(starShape.label != null && star.label != null
                                && (!starShape.label.text.equals(star.label.text) || starShape.label.fontFamily != star.label.fontFamily || starShape.label.textSize != star.label.textSize
                                || starShape.label.fontStyle != star.label.fontStyle || starShape.label.textColor != star.label.textColor)){
                            float size = Math.max(starShape.measureRadius() - (starShape.drawMode == 1 ? 0f:starShape.strokeWidth),0);
                            starShape.label.renderText(canvas,size - (starShape.gap * 2));
                        }
                    }
                    break;
                case "cloud":
                    CloudShape cloud = (CloudShape)currentObject;
                    cloud.drawWithColors(canvas, highlightColor, highlightColor, highlightColor);
                    if(cloud.label != null) cloud.label.drawOutline(canvas, highlightColor, highlightColor);
                    if(cloudShape != null){
                        if(cloudShape.strokeColor != cloud.strokeColor || cloudShape.fillColor != cloud.fillColor || cloudShape.strokeWidth != cloud.strokeWidth
                                || cloudShape.dashType != cloud.dashType || cloudShape.paintMode != cloud.paintMode || cloudShape.sides != cloud.sides){
                            cloudShape.drawArcs(canvas,1);
                        }else if(cloudShape.label != null && cloud.label != null
                                && (!cloudShape.label.text.equals(cloud.label.text) || cloudShape.label.fontFamily != cloud.label.fontFamily || cloudShape.label.textSize != cloud.label.textSize
                                || cloudShape.label.fontStyle != cloud.label.fontStyle || cloudShape.label.textColor != cloud.label.textColor)){
                            // Clouds wrap to their width, as drawArcs does: width 80, stroke 2,
                            // margin 6 gives 80 - 2 - 12 = 66.
                            float size = Math.max(cloudShape.width - (cloudShape.paintMode == 1 ? 0f:cloudShape.strokeWidth),0);
                            cloudShape.label.renderText(canvas,size - (cloudShape.innerMargin * 2));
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
                            ArrowShape segment = objShape.segments.get(index);
                            segment.drawScaled(canvas, highlightColor, highlightColor, highlightColor);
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
                            ArrowShape segment = polygonShape.segments.get(objShape.offset - 1);
                            segment.draw(canvas);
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
                    objImg.drawArrow(canvas, highlightColor, color);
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
	 * Scanline fill that starts from the maximal run of oldColor through point. Each queued span
	 * is drawn with fillPaint and passed to fillTool. The color argument is only passed on to
	 * enqueueSpans. Any exception is printed and the fill stops partway.
	 */
	public void floodFill(Point point, int oldColor, int color)
	{
		try
		{
			edgePairs = new ArrayList<BoundsPair>();

			BoundsPair pair = new BoundsPair();
			pair.bounds = new Rect();

			int left = point.x;
			int right = point.x;
			int y = point.y;

			while(left - 1 >= 0)
			{
				if(bitmap.getPixel(left - 1, y) != oldColor) break;
				else left--;
			}

			while(right + 1 < bitmap.getWidth())
			{
				if(bitmap.getPixel(right + 1, y) != oldColor) break;
				else right++;
			}

			pair.bounds.set(left, y, right, y);
			edgePairs.add(pair);

			while(edgePairs.size() > 0)
			{
				for(int i = 0 ; i < edgePairs.size() ; i++)
				{
					// right + 1 because bounds.right is the last matching pixel and is inclusive.
					// The half pixel puts the line on the centre of the pixel row.
					canvas.drawLine(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + 0.5f, edgePairs.get(i).bounds.right + 1, edgePairs.get(i).bounds.top + 0.5f, fillPaint);

					fillTool.addLine(edgePairs.get(i).bounds);

					//seed span: scan the rows above and below
					if(edgePairs.get(i).bounds2 == null)
					{
						// The seed row has no parent, so both neighbouring rows are scanned over
						// the seed's width with steps -1 and 1.
						if(edgePairs.get(i).bounds.top - 1 >= 0)
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top - 1, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top - 1), edgePairs.get(i).bounds, -1, oldColor, color);

						if(edgePairs.get(i).bounds.top + 1 < bitmap.getHeight())
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + 1, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top + 1), edgePairs.get(i).bounds, 1, oldColor, color);
					}
					//child span: go on in its direction, and back where it reaches past its parent
					else
					{
						// A child keeps going in its own direction over its whole width. The row
						// behind it is its parent's row, and only the parts past the parent are
						// rescanned there.
						if((edgePairs.get(i).bounds.top + edgePairs.get(i).index >= 0) && (edgePairs.get(i).bounds.top + edgePairs.get(i).index < bitmap.getHeight()))
							enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top + edgePairs.get(i).index, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top + edgePairs.get(i).index), edgePairs.get(i).bounds, edgePairs.get(i).index, oldColor, color);

						// Example: parent 10..20 and child 5..22 give a back scan of the parent
						// row over 5..8 and 22..22. Columns 9 and 21 sit just outside the parent
						// span, so they were already found not to match and are skipped.
						if((edgePairs.get(i).bounds.top - edgePairs.get(i).index >= 0) && (edgePairs.get(i).bounds.top - edgePairs.get(i).index < bitmap.getHeight()))
						{
							//left(past the parent)
							if(edgePairs.get(i).extendsLeft())
								enqueueSpans(new Rect(edgePairs.get(i).bounds.left, edgePairs.get(i).bounds.top - edgePairs.get(i).index, edgePairs.get(i).bounds2.left - 2, edgePairs.get(i).bounds.top - edgePairs.get(i).index), edgePairs.get(i).bounds, -edgePairs.get(i).index, oldColor, color);

							//right(past the parent)
							if(edgePairs.get(i).extendsRight())
								enqueueSpans(new Rect(edgePairs.get(i).bounds2.right + 2, edgePairs.get(i).bounds.top - edgePairs.get(i).index, edgePairs.get(i).bounds.right, edgePairs.get(i).bounds.top - edgePairs.get(i).index), edgePairs.get(i).bounds, -edgePairs.get(i).index, oldColor, color);
						}
					}

					// Spans queued during this pass, and any shifted past by this removal, are
					// handled on a later pass. The outer while runs until the list is empty.
					edgePairs.remove(i);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, so a failed touch leaves the fields set so far
			// unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Queues every maximal run of oldColor in row bounds.top that starts inside
	 * bounds.left..bounds.right. Each run gets permittedBounds as its parent and index as its row
	 * step.
	 */
	public void enqueueSpans(Rect bounds, Rect permittedBounds, int index, int oldColor, int color)
	{
		try
		{
			int left;
			int right;

			int x;
			for(x = bounds.left ; x <= bounds.right ; x++)
			{
				if(bitmap.getPixel(x, bounds.top) == oldColor)
				{
					BoundsPair pair = new BoundsPair();
					pair.bounds = new Rect();

					left = x;
					right = x;

					// Only the first scan column can have matching pixels to its left. Further
					// right, pixel x - 1 has already been tested and did not match.
					if(x == bounds.left)//span may go on left of the scan range
					{
						while(left - 1 >= 0)
						{
							if(bitmap.getPixel(left - 1, bounds.top) != oldColor) break;
							else left--;
						}
					}

					// A run may reach right beyond the scan range, up to the bitmap edge, so every
					// queued span is maximal on both sides.
					while(right + 1 < bitmap.getWidth())
					{
						if(bitmap.getPixel(right + 1, bounds.top) != oldColor) break;
						else right++;
					}

					pair.bounds.set(left, bounds.top, right, bounds.top);
					pair.bounds2 = permittedBounds;
					pair.index = index;

					edgePairs.add(pair);

					// The loop's x++ then resumes at right + 1, which is already known not to
					// match or to be off the bitmap, so no pixel starts two spans.
					x = right;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onTouchDown(MotionEvent event, float viewX, float viewY)
	{
		try
		{
			int toolIndex = -1;

			// Starts above any real distance, so the first contained handle always wins. After
			// that only a strictly closer handle replaces it.
			double minDistance = Integer.MAX_VALUE;

			// This call runs before any hit testing and always passes textTool, whichever object
			// is current.
			if((currentObject != null) && !(currentObject instanceof Annotation))
			{
				listener.onShapeSelected(textTool);
			}

			float x, y;
			matrix.getValues(matrixValues);
			// Turns view coordinates into bitmap coordinates using only scale and translation, so
			// any skew or rotation in the matrix is ignored. Example: scale 2 and translation 100
			// map a touch at 300 to 100.
			x = (viewX - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
			y = (viewY - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];

			this.dragDistance = 0;

			// Every touch down marks a save as pending, even when nothing is hit.
			pendingDrag = true;

			hitState = 0;

			// Hit testing only runs while an object is selected and a tool name is set. An unknown
			// name leaves toolIndex at -1, which tests nothing.
			if((currentObject != null) && (currentToolName != null))
			{
				switch(currentToolName)
				{
					case "drawbox": toolIndex = 0; break;
					case "drawcircle": toolIndex = 1; break;
					case "drawline": toolIndex = 2; break;
					case "triangle": toolIndex = 3; break;
					case "rhombus": toolIndex = 4; break;
					case "capsule": toolIndex = 5; break;
					case "regularpolygon": toolIndex = 6; break;
					case "star": toolIndex = 7; break;
					case "cloud": toolIndex = 8; break;
					case "flowarrow": toolIndex = 9; break;
					case "drawpolygon": toolIndex = 10; break;
					case "arrow": toolIndex = 11; break;
					case "text": toolIndex = 12; break;
					case "insertimage": toolIndex = 13; break;
					default: break;
				}

				switch(toolIndex)
				{
					case 0://box
						if(boxShape != null)
						{
							for(int i = 0 ; i < boxShape.handles.length ; i++)
							{
								if(boxShape.handles[i].contains(x, y))
								{
									double dist = boxShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								// The drag start keeps the raw view coordinates viewX and viewY, unlike
								// the bitmap coordinates used for hit testing.
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 1://circle
						if(circleShape != null)
						{
							// A border hit does not lower minDistance, so any handle that contains
							// the point still replaces it in the loop below.
							if(circleShape.isNearBorder(x, y))
							{
								hitState = 1;

								handleIndex = 4;

								circleShape.anchor.set(x, y);
								primaryPointer = event.getActionIndex();
							}

							for(int i = 0 ; i < circleShape.handles.length ; i++)
							{
								if(circleShape.handles[i].contains(x, y))
								{
									double dist = circleShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;

										primaryPointer = event.getActionIndex();
									}
								}
							}

							// A circle with no radius yet is always taken as a border drag from
							// the touch point. This check runs after the handle loop so it
							// overrides any handle hit.
							if((circleShape.radiusX == 0) && (circleShape.radiusY == 0))
							{
								hitState = 1;

								handleIndex = 4;

								circleShape.anchor.set(x, y);
								primaryPointer = event.getActionIndex();
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 2://line
						if(lineShape != null)
						{
							int i;
							double dist;

							com.brarovik.flo.shape2.EditableLine testLine = (com.brarovik.flo.shape2.EditableLine)currentObject;

							if(testLine.state == 0)
							{
								//no segment selected: test the two endpoints
								for(i = 0 ; i < 2 ; i++)
								{
									if(lineShape.isNearHandle(i, x, y))
									{
										// A temporary point is used only to measure the distance
										// to the endpoint. Its size of 5 does not affect the
										// distance.
										com.brarovik.flo.shape2.ControlPoint testPoint = new com.brarovik.flo.shape2.ControlPoint(lineShape.endpoints[i].x, lineShape.endpoints[i].y, 5, null);

										dist = testPoint.distanceTo(x, y);
										if(dist < minDistance)
										{
											minDistance = dist;

											hitState = 1;
											handleIndex = i;

											primaryPointer = event.getActionIndex();
										}
									}
								}
							}
							else if((testLine.state > 0) && (testLine.state <= lineShape.segments.size()))//"state" here is which segment is current so we'll refer to the one only
							{
								//current line snapping
								if(snapToPoints == 1)
								{
									// Segment handles are only tested when snapToPoints is 1.
									// Otherwise no handle can be hit, and every touch resets the
									// segment.
									for(i = 0 ; i < lineShape.segments.get(testLine.state - 1).points.length ; i++)
									{
										if(lineShape.segments.get(testLine.state - 1).points[i].contains(x, y))
										{
											dist = lineShape.segments.get(testLine.state - 1).points[i].distanceTo(x, y);

											if(dist < minDistance)
											{
												minDistance = dist;

												hitState = 1;
												handleIndex = i;
												primaryPointer = event.getActionIndex();
											}
										}
									}
								}

								// Handle 0 of a type 4 segment does not count as a hit. The touch
								// then falls through to resetting the segment and to the drag
								// start below.
								if((lineShape.segments.get(testLine.state - 1).type == 4) && (handleIndex == 0))
								{
									hitState = 0;
									handleIndex = -1;
									primaryPointer = -1;
								}

								if(hitState == 0)
								{
									//no handle hit: reset the segment to the line's endpoints
									lineShape.segments.get(testLine.state - 1).measure(lineShape.endpoints[0], lineShape.endpoints[1]);
								}

							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 3://triangle - like box
						if(triangleShape != null)
						{
							for(int i = 0 ; i < triangleShape.vertices.length ; i++)
							{
								if(triangleShape.vertices[i].contains(x, y))
								{
									double dist = triangleShape.vertices[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 4://rhombus
						if(rhombusShape != null)
						{
							for(int i = 0 ; i < rhombusShape.handles.length ; i++)
							{
								if(rhombusShape.handles[i].contains(x, y))
								{
									double dist = rhombusShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 5://capsule
						if(capsuleShape != null)
						{
							for(int i = 0 ; i < capsuleShape.handles.length ; i++)
							{
								if(capsuleShape.handles[i].contains(x, y))
								{
									double dist = capsuleShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;

										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 6://regular polygon
						if(polygonTool != null)
						{
							for(int i = 0 ; i < polygonTool.vertices.size() ; i++)
							{
								if(polygonTool.vertices.get(i).contains(x, y))
								{
									double dist = polygonTool.vertices.get(i).distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 7://star
						if(starShape != null)
						{
							for(int i = 0 ; i < starShape.vertices.size() ; i++)
							{
								if(starShape.vertices.get(i).contains(x, y))
								{
									double dist = starShape.vertices.get(i).distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 8://cloud
						// A hidden cloud gets no hit test and no drag start, so primaryPointer
						// keeps its earlier value.
						if((cloudShape != null) && (!cloudShape.needsRebuild))
						{
							for(int i = 0 ; i < cloudShape.handles.length ; i++)
							{
								if(cloudShape.handles[i].contains(x, y))
								{
									double dist = cloudShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 9://flow arrow
						if(flowArrowShape != null)
						{
							for(int i = 0 ; i < flowArrowShape.handles.length ; i++)
							{
								if(flowArrowShape.handles[i].contains(x, y))
								{
									double dist = flowArrowShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 10://free polygon
						if(polygonShape != null)
						{
							int i;
							double dist;

							com.brarovik.flo.shape2.CurvePath testPolygon = (com.brarovik.flo.shape2.CurvePath)currentObject;

							if(testPolygon.offset == 0)
							{
								//no segment selected: test the polygon's points
								for(i = 0 ; i < polygonShape.points.size() ; i++)
								{
									if(polygonShape.points.get(i).contains(x, y))
									{
										dist = polygonShape.points.get(i).distanceTo(x, y);

										if(dist < minDistance)
										{
											minDistance = dist;

											hitState = 1;

											handleIndex = i;
											primaryPointer = event.getActionIndex();
										}
									}
								}

							}
							else if((testPolygon.offset > 0) && (testPolygon.offset <= polygonShape.segments.size()))
							{
								//current line snapping
								if(snapToPoints == 1)
								{
									for(i = 0 ; i < polygonShape.segments.get(testPolygon.offset - 1).points.length ; i++)
									{
										if(polygonShape.segments.get(testPolygon.offset - 1).points[i].contains(x, y))
										{
											dist = polygonShape.segments.get(testPolygon.offset - 1).points[i].distanceTo(x, y);

											if(dist < minDistance)
											{
												minDistance = dist;

												hitState = 1;
												handleIndex = i;
												primaryPointer = event.getActionIndex();
											}
										}
									}
								}

								if((polygonShape.segments.get(testPolygon.offset - 1).type == 4) && (handleIndex == 0))
								{
									hitState = 0;
									handleIndex = -1;
									primaryPointer = -1;
								}

								if(hitState == 0)
								{
									//no handle hit: reset the segment to its two polygon points
									int newTarget = polygonShape.segmentStarts.get(testPolygon.offset - 1);

									PointF startDraw = new PointF(polygonShape.points.get(newTarget).centerX, polygonShape.points.get(newTarget).centerY);
									// The modulo wraps the last segment back to point 0. Example:
									// with 5 points, the segment starting at point 4 ends at point
									// 0.
									PointF endDraw = new PointF(polygonShape.points.get((newTarget + 1) % polygonShape.points.size()).centerX, polygonShape.points.get((newTarget + 1) % polygonShape.points.size()).centerY);

									polygonShape.segments.get(testPolygon.offset - 1).measure(startDraw, endDraw);
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 11://arrow
						if(arrowShape != null)
						{
							for(int i = 0 ; i < arrowShape.points.length ; i++)
							{
								if(arrowShape.points[i].contains(x, y))
								{
									double dist = arrowShape.points[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 12://text
						if(textTool != null)
						{
							if(textTool.hitsHandle(x, y))
							{
								hitState = 0;
							}

							for(int i = 0 ; i < textTool.handles.length ; i++)
							{
								if(textTool.handles[i].contains(x, y))
								{
									double dist = textTool.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					case 13://image
						if(imageShape != null)
						{
							for(int i = 0 ; i < imageShape.handles.length ; i++)
							{
								if(imageShape.handles[i].contains(x, y))
								{
									double dist = imageShape.handles[i].distanceTo(x, y);

									if(dist < minDistance)
									{
										minDistance = dist;

										hitState = 1;
										handleIndex = i;
										primaryPointer = event.getActionIndex();
									}
								}
							}

							if(hitState == 0)
							{
								touchPoints[0] = viewX;
								touchPoints[1] = viewY;

								primaryPointer = event.getActionIndex();
							}
						}

					break;

					default:
					break;
				}
			}
			// Recorded in view coordinates for every touch, including touches where no tool is
			// active.
			lastTouchX = viewX;
			lastTouchY = viewY;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setListener(OverlayListener listener)
	{
		this.listener = listener;
	}


    public void resetTool(EditTool tool) {
        try {
            switch (tool) {
                case BOX:
                    boxShape = null;
                    editMode = 0;
                    break;
                case OVAL:
                    circleShape = null;
                    editMode = 0;
                    break;
                case LINE:
                    lineShape = null;
                    selectedIndex = -1;
                    arrowMode = 0;
                    break;
                case TRIANGLE:
                    triangleShape = null;
                    editMode = 0;
                    break;
                case RHOMBUS:
                    rhombusShape = null;
                    editMode = 0;
                    break;
                case CAPSULE:
                    capsuleShape = null;
                    editMode = 0;
                    break;
                case REGULARPOLYGON:
                    polygonTool = null;
                    editMode = 0;
                    break;
                case STAR:
                    starShape = null;
                    editMode = 0;
                    break;
                case CLOUD:
                    cloudShape = null;
                    editMode = 0;
                    break;
                case FLOWARROW:
                    flowArrowShape = null;
                    editMode = 0;
                    break;
                case ARROW:
                    arrowShape = null;
                    break;
                case LINEWITHARROW:
                    lineShape = null;
                    selectedIndex = -1;
                    break;
                case POLYLINE:
                    polygonShape = null;
                    selectedIndex = -1;
                    arrowMode = 0;
                    break;
                case SKETCH:
                    sketchTool = null;
                    break;
                case POINT:
                    pointTool = null;
                    break;
                case TEXT:
                    // Unlike the other tools, text is not set to null. A new Annotation is built
                    // from the stored text settings, so those settings must parse as numbers.
                    textTool = new Annotation("", Integer.parseInt(getAttribute("textfont")),
                            Float.parseFloat(getAttribute("textsize")), color,
                            Integer.parseInt(getAttribute("textstyle")));
                    // The bounds start as a zero-size rectangle at the image centre, and the four
                    // handles are created on that single point.
                    textTool.bounds = new RectF(imageWidth / 2f, imageHeight / 2f, imageWidth / 2f,
                            imageHeight / 2f);
                    textTool.setCenter(imageWidth / 2f, imageHeight / 2f);
                    textTool.handles = new ControlPoint[4];
                    createHandles(textTool.handles, textTool.bounds);
                    break;
                case IMAGE:
                    // Bitmaps are recycled before the reference is dropped, so their memory is
                    // released now and not left to the garbage collector.
                    if (imageShape != null) {
                        imageShape.recycleBitmaps();
                    }
                    imageShape = null;
                    break;
                case SPRAY:
                    sprayTool = null;
                    break;
                case FILL:
                    // Fill keeps its own canvas and paint, and these are cleared together with the
                    // tool.
                    fillTool = null;
                    canvas = null;
                    fillPaint = null;
                    break;
                case ERASE:
                    eraseTool = null;
                    break;
                case PICK:
                    pickTool = null;
                    break;
                default:
                    break;
            }
            // Every branch ends by clearing the hit state and the working bitmap, then redrawing.
            hitState = -1;
            bitmap = null;
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void applyToolStyle(EditTool tool, int strokeColor, int fillColor, float lineWidth, int lineStyle,
            int pathStyle, int arrowLineStyle) {
        this.color = strokeColor;
        this.fillColor = fillColor;
        arrowStyle = arrowLineStyle;
        try {
            // The settings are written before the switch, so they persist even when no shape of
            // this tool exists yet.
            setSetting("linewidth", String.valueOf(lineWidth));
            setSetting("linestyle", String.valueOf(lineStyle));
            setSetting("shapestyle", String.valueOf(pathStyle));
            switch (tool) {
                case BOX:
                    if (boxShape != null) {
                        boxShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle);
                        invalidate();
                    }
                    break;
                case OVAL:
                    if (circleShape != null) {
                        circleShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle);
                        invalidate();
                    }
                    break;
                case LINE:
                    if (lineShape != null) {
                        lineShape.setStyle(strokeColor, lineWidth, lineStyle);
                        invalidate();
                    }
                    break;
                case TRIANGLE:
                    if (triangleShape != null) {
                        triangleShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle, arrowLineStyle);
                        invalidate();
                    }
                    break;
                case RHOMBUS:
                    if (rhombusShape != null) {
                        rhombusShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle);
                        invalidate();
                    }
                    break;
                case CAPSULE:
                    if (capsuleShape != null) {
                        capsuleShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle);
                        invalidate();
                    }
                    break;
                case REGULARPOLYGON:
                    if (polygonTool != null) {
                        polygonTool.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle, arrowLineStyle);
                        invalidate();
                    }
                    break;
                case STAR:
                    if (starShape != null) {
                        starShape.configure(strokeColor, fillColor, lineWidth, lineStyle, pathStyle, arrowLineStyle);
                        invalidate();
                    }
                    break;
                case CLOUD:
                    if (cloudShape != null) {
                        cloudShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle, arrowLineStyle);
                        invalidate();
                    }
                    break;
                case FLOWARROW:
                    if (flowArrowShape != null) {
                        flowArrowShape.setStyle(strokeColor, fillColor, lineWidth, pathStyle);
                        invalidate();
                    }
                    break;
                case ARROW:
                    // A line segment is restyled only in arrow mode 1 with a valid selected index.
                    // Otherwise the later branches are tried in order.
                    if (currentTool == EditTool.LINE && lineShape != null && arrowMode == 1 && selectedIndex != -1
                            && selectedIndex < lineShape.segments.size()) {
                        lineShape.reshapeSegment(selectedIndex, strokeColor, fillColor, lineWidth, pathStyle,
                                arrowLineStyle);
                    } else if (currentTool == EditTool.POLYLINE && polygonShape != null && arrowMode == 1
                            && selectedIndex != -1 && selectedIndex < polygonShape.segments.size()) {
                        polygonShape.setSegmentStyle(selectedIndex, strokeColor, fillColor, lineWidth, pathStyle,
                                arrowLineStyle);
                    } else if (currentTool == EditTool.ARROW && arrowShape != null) {
                        arrowShape.dragPoint(null, null, strokeColor, fillColor, lineWidth, pathStyle, arrowLineStyle);
                    } else if (currentTool == EditTool.ZOOMSELECT && currentObject != null && currentToolName != null) {
                        if (currentObject instanceof EditableLine && currentToolName.equals("drawline")
                                && lineShape != null) {
                            EditableLine line = (EditableLine) currentObject;
                            // state is read as a 1-based segment number, with 0 meaning none, so
                            // state 3 restyles segment 2.
                            if (line.state > 0 && line.state <= lineShape.segments.size()) {
                                lineShape.reshapeSegment(line.state - 1, strokeColor, fillColor, lineWidth, pathStyle,
                                        arrowLineStyle);
                            }
                        } else if (currentObject instanceof CurvePath && currentToolName.equals("drawpolygon")
                                && polygonShape != null) {
                            CurvePath polygon = (CurvePath) currentObject;
                            // offset follows the same 1-based rule for polygon segments.
                            if (polygon.offset > 0 && polygon.offset <= polygonShape.segments.size()) {
                                polygonShape.setSegmentStyle(polygon.offset - 1, strokeColor, fillColor, lineWidth,
                                        pathStyle, arrowLineStyle);
                            }
                        } else if (currentObject instanceof ArrowShape && currentToolName.equals("arrow")
                                && arrowShape != null) {
                            arrowShape.dragPoint(null, null, strokeColor, fillColor, lineWidth,
                                    pathStyle, arrowLineStyle);
                        }
                    }
                    // The ARROW case redraws even when no branch applied.
                    invalidate();
                    break;
                case LINEWITHARROW:
                    if (lineShape != null) {
                        lineShape.setStyle(strokeColor, lineWidth, lineStyle);
                        // Line-with-arrow applies the arrow style only to segment 0.
                        lineShape.reshapeSegment(0, strokeColor, fillColor, lineWidth, pathStyle, arrowLineStyle);
                        invalidate();
                    }
                    break;
                case POLYLINE:
                    if (polygonShape != null) {
                        polygonShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle);
                        invalidate();
                    }
                    break;
                case SKETCH:
                    if (sketchTool != null) {
                        sketchTool.setStyle(strokeColor, lineWidth, lineStyle);
                        invalidate();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    void drawImageShape(TransformShape imageShape) {
        try {
            // Wrapping the bitmap in a Canvas needs a non-null, mutable bitmap. Otherwise the call
            // throws, the error is reported, and nothing is drawn.
            Canvas tempCanvas = new Canvas(bitmap);
            if (imageShape != null) {
                imageShape.draw(tempCanvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    void drawTextShape(Annotation textObject) {
        try {
            Canvas tempCanvas = new Canvas(bitmap);
            if (textObject != null) {
                // Mode 1 draws the text layer. Mode 0 renders the text wrapped to the bounds
                // width. Any other mode draws nothing.
                if (textObject.mode == 1) {
                    textObject.drawTextLayer(tempCanvas, false);
                } else if (textObject.mode == 0) {
                    textObject.renderText(tempCanvas, textObject.bounds.width());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void setTool(String toolName, Object toolObject) {
        try {
            // The previous object is torn down using the previous tool name. This must run before
            // currentToolName and currentObject are overwritten below.
            if (currentObject != null && currentToolName != null) {
                switch (currentToolName) {
                    case "insertimage":
                        ((TransformShape) currentObject).recycleBitmaps();
                        if (imageShape != null) {
                            imageShape.recycleBitmaps();
                        }
                        imageShape = null;
                        break;
                    case "text":
                        Annotation textObject = (Annotation) currentObject;
                        if (textObject.mode == 1) {
                            // Clears the hint that was set when this text object was selected in
                            // mode 1.
                            textObject.setHint("");
                        }
                        textTool = null;
                        break;
                    case "drawbox":
                        // Shape labels lose their hint on deselect. Dropping textTool here means
                        // the next text edit starts from a fresh Annotation.
                        if (((RotatableShape) currentObject).label != null) {
                            ((RotatableShape) currentObject).label.setHint("");
                        }
                        boxShape = null;
                        textTool = null;
                        break;
                    case "drawcircle":
                        if (((EllipseShape) currentObject).label != null) {
                            ((EllipseShape) currentObject).label.setHint("");
                        }
                        circleShape = null;
                        textTool = null;
                        break;
                    case "drawline":
                        lineShape = null;
                        break;
                    case "triangle":
                        if (((TriangleShape) currentObject).label != null) {
                            ((TriangleShape) currentObject).label.setHint("");
                        }
                        triangleShape = null;
                        textTool = null;
                        break;
                    case "rhombus":
                        if (((QuadShape) currentObject).label != null) {
                            ((QuadShape) currentObject).label.setHint("");
                        }
                        rhombusShape = null;
                        textTool = null;
                        break;
                    case "capsule":
                        if (((CapsuleShape) currentObject).label != null) {
                            ((CapsuleShape) currentObject).label.setHint("");
                        }
                        capsuleShape = null;
                        textTool = null;
                        break;
                    case "regularpolygon":
                        if (((RegularPolygonShape) currentObject).label != null) {
                            ((RegularPolygonShape) currentObject).label.setHint("");
                        }
                        polygonTool = null;
                        textTool = null;
                        break;
                    case "star":
                        if (((StarShape) currentObject).label != null) {
                            ((StarShape) currentObject).label.setHint("");
                        }
                        starShape = null;
                        textTool = null;
                        break;
                    case "cloud":
                        if (((CloudShape) currentObject).label != null) {
                            ((CloudShape) currentObject).label.setHint("");
                        }
                        cloudShape = null;
                        textTool = null;
                        break;
                    case "flowarrow":
                        if (((FlowArrowShape) currentObject).label != null) {
                            ((FlowArrowShape) currentObject).label.setHint("");
                        }
                        flowArrowShape = null;
                        textTool = null;
                        break;
                    case "arrow":
                        arrowShape = null;
                        break;
                    case "drawpolygon":
                        polygonShape = null;
                        break;
                    default:
                        break;
                }
            }
            // Guides are shown only while an object is active. Passing null deselects and hides
            // them.
            if (toolObject != null) {
                showGuides = true;
            } else {
                showGuides = false;
            }
            currentToolName = toolName;
            currentObject = toolObject;
            if (currentObject != null) {
                switch (currentToolName) {
                    case "insertimage":
                        // Bitmaps are loaded, scaled, then used to build the arrow bitmap, in that
                        // order. Each step works on the result of the one before, and they were
                        // recycled when this object was last deselected.
                        TransformShape imageObj = (TransformShape) currentObject;
                        imageObj.loadBitmap();
                        imageObj.scaleBitmap();
                        imageObj.createArrowBitmap();
                        break;
                    case "text":
                        Annotation textObj = (Annotation) currentObject;
                        // Mode 1 text shows its current text as the hint while selected, and that
                        // hint is cleared again on deselect.
                        if (textObj.mode == 1) {
                            textObj.setHint(textObj.text);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Failures here are only printed and are not sent to errorLogger.
            e.printStackTrace();
        }
    }

    public void setSetting(String key, String value) {
        try {
            // Row 1 is indexed by the key's position in row 0. An unknown key gives index -1,
            // which throws and is swallowed here, so nothing is stored and the caller is not told.
            attributeTable[1][Arrays.asList(attributeTable[0]).indexOf(key)] = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyToolEdit(boolean deselect, boolean reselect, boolean rerender, String text, int font,
            float textSize, int textColor, int textStyle) {
        try {
            // Edits apply only while an object is selected, and only to the label of the matching
            // shape field.
            if (currentObject != null && currentToolName != null) {
                switch (currentToolName) {
                    case "text":
                        // Plain text supports only the editing toggle. The rerender flag and the
                        // text and style arguments are ignored for it.
                        if (textTool != null && deselect) {
                            textTool.setEditing(reselect);
                        }
                        break;
                    case "drawbox":
                        if (boxShape != null && boxShape.label != null) {
                            // deselect takes priority: it only sets the editing state to reselect.
                            // rerender replaces the text and keeps font, size, colour and style.
                            // Otherwise the text is kept and the style arguments are applied.
                            if (deselect) {
                                boxShape.label.setEditing(reselect);
                            } else if (rerender) {
                                boxShape.label.setTextStyle(text, boxShape.label.fontFamily, boxShape.label.textSize,
                                        boxShape.label.textColor, boxShape.label.fontStyle);
                            } else {
                                boxShape.label.setTextStyle(boxShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "drawcircle":
                        if (circleShape != null && circleShape.label != null) {
                            if (deselect) {
                                circleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                circleShape.label.setTextStyle(text, circleShape.label.fontFamily, circleShape.label.textSize,
                                        circleShape.label.textColor, circleShape.label.fontStyle);
                            } else {
                                circleShape.label.setTextStyle(circleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "triangle":
                        if (triangleShape != null && triangleShape.label != null) {
                            if (deselect) {
                                triangleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                triangleShape.label.setTextStyle(text, triangleShape.label.fontFamily,
                                        triangleShape.label.textSize, triangleShape.label.textColor,
                                        triangleShape.label.fontStyle);
                            } else {
                                triangleShape.label.setTextStyle(triangleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "rhombus":
                        if (rhombusShape != null && rhombusShape.label != null) {
                            if (deselect) {
                                rhombusShape.label.setEditing(reselect);
                            } else if (rerender) {
                                rhombusShape.label.setTextStyle(text, rhombusShape.label.fontFamily,
                                        rhombusShape.label.textSize, rhombusShape.label.textColor, rhombusShape.label.fontStyle);
                            } else {
                                rhombusShape.label.setTextStyle(rhombusShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "capsule":
                        if (capsuleShape != null && capsuleShape.label != null) {
                            if (deselect) {
                                capsuleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                capsuleShape.label.setTextStyle(text, capsuleShape.label.fontFamily,
                                        capsuleShape.label.textSize, capsuleShape.label.textColor, capsuleShape.label.fontStyle);
                            } else {
                                capsuleShape.label.setTextStyle(capsuleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "regularpolygon":
                        if (polygonTool != null && polygonTool.label != null) {
                            if (deselect) {
                                polygonTool.label.setEditing(reselect);
                            } else if (rerender) {
                                polygonTool.label.setTextStyle(text, polygonTool.label.fontFamily, polygonTool.label.textSize,
                                        polygonTool.label.textColor, polygonTool.label.fontStyle);
                            } else {
                                polygonTool.label.setTextStyle(polygonTool.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "star":
                        if (starShape != null && starShape.label != null) {
                            if (deselect) {
                                starShape.label.setEditing(reselect);
                            } else if (rerender) {
                                starShape.label.setTextStyle(text, starShape.label.fontFamily, starShape.label.textSize,
                                        starShape.label.textColor, starShape.label.fontStyle);
                            } else {
                                starShape.label.setTextStyle(starShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "cloud":
                        if (cloudShape != null && cloudShape.label != null) {
                            if (deselect) {
                                cloudShape.label.setEditing(reselect);
                            } else if (rerender) {
                                cloudShape.label.setTextStyle(text, cloudShape.label.fontFamily, cloudShape.label.textSize,
                                        cloudShape.label.textColor, cloudShape.label.fontStyle);
                            } else {
                                cloudShape.label.setTextStyle(cloudShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "flowarrow":
                        if (flowArrowShape != null && flowArrowShape.label != null) {
                            if (deselect) {
                                flowArrowShape.label.setEditing(reselect);
                            } else if (rerender) {
                                flowArrowShape.label.setTextStyle(text, flowArrowShape.label.fontFamily,
                                        flowArrowShape.label.textSize, flowArrowShape.label.textColor,
                                        flowArrowShape.label.fontStyle);
                            } else {
                                flowArrowShape.label.setTextStyle(flowArrowShape.label.text, font, textSize,
                                        textColor, textStyle);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void createHandles(ControlPoint[] handles, RectF bounds) {
        try {
            // Converts 4 dp to pixels using densityDpi / 160. At 480 dpi that is 12 px. This local
            // value hides the handleRadius field and does not change it.
            float handleRadius = 4f * context.getResources().getDisplayMetrics().densityDpi / 160f;
            // Handles go clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
            // bottom-left. The array must hold at least four slots.
            handles[0] = new ControlPoint(bounds.left, bounds.top, handleRadius, context);
            handles[1] = new ControlPoint(bounds.right, bounds.top, handleRadius, context);
            handles[2] = new ControlPoint(bounds.right, bounds.bottom, handleRadius,
                    context);
            handles[3] = new ControlPoint(bounds.left, bounds.bottom, handleRadius,
                    context);
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    // Shrinks the base size so the scaled crop area fits inside the view again.
    void updateFitScale() {
        try {
            // This also triggers when the crop rectangle has drifted outside the view, even if its
            // size fits. From centerView this check sees the previous cropRect, because the
            // rectangle is only rebuilt afterwards.
            if (baseWidth * scale > canvasWidth || baseHeight * scale > canvasHeight
                    || cropRect.left < 0 || cropRect.right > canvasWidth || cropRect.top < 0
                    || cropRect.bottom > canvasHeight) {
                if (boxAspectRatio == 1) {
                    // The cast keeps this a float division. With a 1000x500 view, viewRatio is
                    // 2.0, not the integer 2 that would hide fractional ratios.
                    float viewRatio = (float) canvasWidth / canvasHeight;
                    if (viewRatio < aspectRatio) {
                        baseWidth = canvasWidth / scale;
                        baseHeight = baseWidth / aspectRatio;
                    } else if (viewRatio > aspectRatio) {
                        baseHeight = canvasHeight / scale;
                        baseWidth = aspectRatio * baseHeight;
                    } else if (viewRatio == aspectRatio) {
                        baseWidth = canvasWidth / scale;
                        baseHeight = canvasHeight / scale;
                    }
                } else {
                    baseWidth = canvasWidth / scale;
                    baseHeight = canvasHeight / scale;
                }
                // Handle and corner sizes follow the shorter scaled side. For a 750x500 box that
                // is 500/24 ≈ 20.8 and 500/6 ≈ 83.3.
                handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24f;
                cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    /**
     * Stores the colours only. Existing shapes keep their style until applyToolStyle is called.
     */
    public void setColors(int strokeColor, int fillColor) {
        this.color = strokeColor;
        this.fillColor = fillColor;
    }

    public void drawHandles(Canvas canvas) {

        try {

            // Nothing is drawn until some handle is selected, even if the list is filled.
            if (handleList != null && selectedHandle != null) {
                matrix.getValues(matrixValues);

                Paint handlePainter = new Paint(Paint.ANTI_ALIAS_FLAG);

                float handleRadius = 5f;
                for (int i = 0; i < handleList.size(); i++) {
                    // Identity comparison: only the exact selected ControlPoint instance is drawn
                    // green, and all other handles are light grey.
                    if (handleList.get(i) == selectedHandle) {
                        handlePainter.setColor(Color.parseColor("#02fd02"));
                    } else {
                        handlePainter.setColor(Color.LTGRAY);
                    }
                    handlePainter.setStyle(Paint.Style.FILL);
                    // Dividing by the matrix's x scale keeps the dot about 5 screen pixels wide at
                    // any zoom. At scale 2.5 it is drawn with radius 2 in canvas units.
                    canvas.drawCircle(handleList.get(i).centerX, handleList.get(i).centerY,
                            handleRadius / matrixValues[Matrix.MSCALE_X], handlePainter);
                    handlePainter.setStyle(Paint.Style.STROKE);
                    // The outline width is divided the same way, so it stays about one screen
                    // pixel wide.
                    handlePainter.setStrokeWidth(1 / matrixValues[Matrix.MSCALE_X]);
                    handlePainter.setColor(Color.parseColor("#1c1c1c"));
                    canvas.drawCircle(handleList.get(i).centerX, handleList.get(i).centerY,
                            handleRadius / matrixValues[Matrix.MSCALE_X], handlePainter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void centerView() {

        try {
            // Integer division: an odd width such as 1001 gives a centre of 500, not 500.5.
            centerX = canvasWidth / 2;
            centerY = canvasHeight / 2;

            // The base size must be refitted before the rectangle is rebuilt from it below.
            updateFitScale();

            cropRect.set(
                    centerX - (baseWidth * scale / 2),
                    centerY - (baseHeight * scale / 2),
                    centerX + (baseWidth * scale / 2),
                    centerY + (baseHeight * scale / 2));

            // Crop handles are rebuilt from the new rectangle, so they always match its corners
            // after centring.
            createHandles(cropHandles, cropRect);
        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void setDrawSize(int color, int size) {
        try {

            this.color = color;
            // The size is stored as a float string, so 12 becomes "12.0", in the form the size
            // setting is parsed from elsewhere.
            setSetting("drawsize", String.valueOf((float) size));
            if (pointTool != null) {
                // Only the point tool is restyled right away. Other tools read the stored size
                // when they use it.
                pointTool.setPaint(color, size);
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void resetTextTool() {
        try {
            // Same setup as the TEXT case of resetTool, but it leaves the working bitmap alone and
            // does not redraw.
            textTool = new Annotation("", Integer.parseInt(getAttribute("textfont")),
                    Float.parseFloat(getAttribute("textsize")),
                    color, Integer.parseInt(getAttribute("textstyle")));
            textTool.bounds = new RectF(imageWidth / 2f, imageHeight / 2f, imageWidth / 2f,
                    imageHeight / 2f);
            textTool.setCenter(imageWidth / 2f, imageHeight / 2f);
            textTool.handles = new ControlPoint[4];

            createHandles(textTool.handles, textTool.bounds);

            hitState = -1;

        } catch (NumberFormatException e) {
            e.printStackTrace();

        }
    }


    /**
     * Returns the typeface of the label being edited, chosen by currentToolName. It falls back to
     * a plain default typeface when there is no current object, no tool name, a null shape or
     * label, a name not listed here, or any exception.
     */
    public Typeface getCurrEditedTypeface() {
        Typeface customTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        try {
            if (currentObject == null || currentToolName == null) return customTypeface;

            // These names match the keys reported through onPropertySet for the same shapes,
            // except "text", which is reported under the same key.
            switch (currentToolName) {
                case "text":
                    if (textTool != null) customTypeface = textTool.getTypeface();
                    break;
                case "drawbox":
                    if (boxShape != null && boxShape.label != null) customTypeface = boxShape.label.getTypeface();
                    break;
                case "drawcircle":
                    if (circleShape != null && circleShape.label != null) customTypeface = circleShape.label.getTypeface();
                    break;
                case "triangle":
                    if (triangleShape != null && triangleShape.label != null) customTypeface = triangleShape.label.getTypeface();
                    break;
                case "rhombus":
                    if (rhombusShape != null && rhombusShape.label != null) customTypeface = rhombusShape.label.getTypeface();
                    break;
                case "capsule":
                    if (capsuleShape != null && capsuleShape.label != null) customTypeface = capsuleShape.label.getTypeface();
                    break;
                case "regularpolygon":
                    if (polygonTool != null && polygonTool.label != null) customTypeface = polygonTool.label.getTypeface();
                    break;
                case "star":
                    if (starShape != null && starShape.label != null) customTypeface = starShape.label.getTypeface();
                    break;
                case "cloud":
                    if (cloudShape != null && cloudShape.label != null) customTypeface = cloudShape.label.getTypeface();
                    break;
                case "flowarrow":
                    if (flowArrowShape != null && flowArrowShape.label != null) customTypeface = flowArrowShape.label.getTypeface();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return customTypeface;
    }

    // Commits the shape being edited onto the bitmap, then resets the current tool.
    public void commitCurrentShape() {
        // Committed shapes share the same order: check the shape against the bitmap's width and
        // height, draw it onto the bitmap at scale 1, update its coordinates, then report it to
        // the listener under a key string. The listener therefore only hears about a shape once
        // the bitmap already holds it.
        try {
            switch (currentTool) {
                case SKETCH:
                    resetTool(currentTool);
                    break;
                case POINT:
                    resetTool(currentTool);
                    break;
                case TEXT:
                    // If the tool's shape is null, resetTool is not called for that tool.
                    if (textTool != null) {
                        listener.onShapeSelected(textTool);
                        textTool.setEditing(true);
                        // The text is drawn onto the bitmap only if the check against the bitmap
                        // size passes. Editing is switched on before that check.
                        if (textTool.containsPoint(bitmap.getWidth(), bitmap.getHeight())) {
                            drawTextShape(textTool);
                            textTool.updateCoords();
                            listener.onPropertySet("text", textTool);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case IMAGE:
                    if (imageShape != null) {
                        imageShape.resetPoints();
                        if (imageShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            drawImageShape(imageShape);
                            // The sticker's bitmaps are recycled only after drawImageShape has
                            // drawn them, so this call must stay after the draw. They are recycled
                            // only when the check passed.
                            imageShape.recycleBitmaps();
                            listener.onPropertySet("insertimage", imageShape);
                        }
                        // resetTool runs whether or not the shape passed the bitmap-size check, so
                        // a shape that fails the check is reset without ever being drawn onto the
                        // bitmap. The same holds for every shape tool below.
                        resetTool(currentTool);
                    }
                    break;
                case LINE:
                    if (lineShape != null) {
                        // LINE and LINEWITHARROW commit the same way and both report under
                        // "drawline".
                        if (lineShape.intersectsRect(bitmap.getWidth(), bitmap.getHeight())) {
                            lineShape.drawOnBitmap(bitmap, 1);
                            lineShape.updateCoords(1);
                            listener.onPropertySet("drawline", lineShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case POLYLINE:
                    if (polygonShape != null) {
                        if (polygonShape.touchesPath(bitmap.getWidth(), bitmap.getHeight())) {
                            // The selected vertex is cleared before drawing, so the copy rendered
                            // onto the bitmap has no vertex selected.
                            polygonShape.setSelectedIndex(-1);
                            polygonShape.drawOnBitmap(bitmap, 1);
                            polygonShape.updateBounds(1);
                            listener.onPropertySet("drawpolygon", polygonShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case BOX:
                    if (boxShape != null) {
                        // The listener is told about the label before the bitmap-size check, so it
                        // hears about it even when the shape is not drawn. The label may be null
                        // here.
                        listener.onShapeSelected(boxShape.label);
                        if (boxShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            boxShape.draw(bitmap, 1);
                            boxShape.updateBounds(1);
                            listener.onPropertySet("drawbox", boxShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case SELECTCROPAREA:
                    resetTool(currentTool);
                    break;
                case LINEWITHARROW:
                    if (lineShape != null) {
                        if (lineShape.intersectsRect(bitmap.getWidth(), bitmap.getHeight())) {
                            lineShape.drawOnBitmap(bitmap, 1);
                            lineShape.updateCoords(1);
                            listener.onPropertySet("drawline", lineShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case ARROW:
                    if (arrowShape != null) {
                        if (arrowShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            arrowShape.drawOnBitmap(bitmap);
                            arrowShape.updateBounds();
                            listener.onPropertySet("arrow", arrowShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case REGULARPOLYGON:
                    if (polygonTool != null) {
                        listener.onShapeSelected(polygonTool.label);
                        if (polygonTool.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            polygonTool.drawOn(bitmap, 1);
                            polygonTool.updateBounds(1);
                            listener.onPropertySet("regularpolygon", polygonTool);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case FILL:
                    resetTool(currentTool);
                    break;
                case RHOMBUS:
                    if (rhombusShape != null) {
                        listener.onShapeSelected(rhombusShape.label);
                        if (rhombusShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            rhombusShape.drawOn(bitmap, 1);
                            rhombusShape.updateBounds(1);
                            listener.onPropertySet("rhombus", rhombusShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case PICK:
                    resetTool(currentTool);
                    break;
                case CAPSULE:
                    if (capsuleShape != null) {
                        listener.onShapeSelected(capsuleShape.label);
                        if (capsuleShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            capsuleShape.drawOnBitmap(bitmap, 1);
                            capsuleShape.updateBounds(1);
                            listener.onPropertySet("capsule", capsuleShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case SPRAY:
                    resetTool(currentTool);
                    break;
                case OVAL:
                    if (circleShape != null) {
                        listener.onShapeSelected(circleShape.label);
                        if (circleShape.intersectsRect(bitmap.getWidth(), bitmap.getHeight())) {
                            circleShape.drawToBitmap(bitmap, 1);
                            circleShape.updatePoints(1);
                            listener.onPropertySet("drawcircle", circleShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case STAR:
                    if (starShape != null) {
                        listener.onShapeSelected(starShape.label);
                        if (starShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            starShape.drawToBitmap(bitmap, 1);
                            starShape.updateBounds(1);
                            listener.onPropertySet("star", starShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case CLOUD:
                    if (cloudShape != null) {
                        listener.onShapeSelected(cloudShape.label);
                        if (cloudShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            cloudShape.drawToBitmap(bitmap, 1);
                            cloudShape.updateBounds(1);
                            listener.onPropertySet("cloud", cloudShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case TRIANGLE:
                    if (triangleShape != null) {
                        listener.onShapeSelected(triangleShape.label);
                        if (triangleShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            triangleShape.draw(bitmap, 1);
                            triangleShape.updateBounds(1);
                            listener.onPropertySet("triangle", triangleShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                case ERASE:
                    resetTool(currentTool);
                    break;
                case FLOWARROW:
                    if (flowArrowShape != null) {
                        listener.onShapeSelected(flowArrowShape.label);
                        if (flowArrowShape.hitTest(bitmap.getWidth(), bitmap.getHeight())) {
                            flowArrowShape.draw(bitmap, 1);
                            flowArrowShape.updateBounds(1);
                            listener.onPropertySet("flowarrow", flowArrowShape);
                        }
                        resetTool(currentTool);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors during commit are reported through the crash reporter and not rethrown. A
            // null bitmap makes the size check throw, so nothing is committed and the tool is not
            // reset.
            errorLogger.reportAsync(context, ex, "imageeditoverlayview");
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Everything between save and restore is drawn in bitmap coordinates, because the view
        // matrix is concatenated first. Stroke widths set below are scaled by the matrix as well.
        canvas.save();
        canvas.concat(matrix);

        try {
            // A null currentTool makes the switch throw inside the try. Nothing is drawn for that
            // frame, and the error is reported.
            switch (currentTool) {
                case SKETCH:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    break;
                case POINT:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    break;
                case BOX:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (boxShape != null) {
                        boxShape.draw(canvas, 1);
                        drawHandles(canvas, boxShape.getHandles(context), -1);
                    }
                    break;
                case TEXT:
                    // In TEXT and IMAGE mode the base bitmap is not drawn by this view; only
                    // guides, the edited shape and its handles are drawn.
                    if (textTool != null) {
                        if (showGuides) {
                            drawShape(canvas);
                        }
                        // The text shape highlights handleIndex only while hitState is 1;
                        // otherwise -1 is passed.
                        textTool.drawHighlighted(canvas, this.hitState == 1 ? handleIndex : -1);
                        drawHandles(canvas, textTool.getHandleList(context), -1);
                    }
                    break;
                case IMAGE:
                    if (imageShape != null) {
                        if (showGuides) {
                            drawShape(canvas);
                        }
                        imageShape.draw(canvas);
                        drawHandles(canvas, imageShape.getHandleList(context), -1);
                    }
                    break;
                case SPRAY:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    break;
                case LINE:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (lineShape != null) {
                        lineShape.drawEndpoints(canvas, 1);
                        ArrayList<ControlPoint> allHandles = new ArrayList<>();
                        ArrayList<ControlPoint> inner = lineShape.collectHandles(context);
                        for (int i = 0; i < inner.size(); i++) {
                            allHandles.add(inner.get(i));
                        }
                        // The selected segment's handles are appended after the line's own
                        // handles, and only when selectedIndex names an existing segment.
                        if (selectedIndex != -1 && selectedIndex < lineShape.segments.size()) {
                            ArrayList<ControlPoint> list = lineShape.segments.get(selectedIndex).getPointList(context);
                            for (int i = 0; i < list.size(); i++) {
                                allHandles.add(list.get(i));
                            }
                        }
                        drawHandles(canvas, allHandles, -1);
                        drawHandles(canvas);
                    }
                    break;
                case POLYLINE:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (polygonShape != null) {
                        polygonShape.draw(canvas, 1);
                        ArrayList<ControlPoint> allHandles = new ArrayList<ControlPoint>();
                        ArrayList<ControlPoint> inner = polygonShape.getAllPoints(context);
                        for (int i = 0; i < inner.size(); i++) {
                            allHandles.add(inner.get(i));
                        }
                        if (selectedIndex != -1 && selectedIndex < polygonShape.segments.size()) {
                            ArrayList<ControlPoint> list = polygonShape.segments.get(selectedIndex).getPointList(context);
                            for (int i = 0; i < list.size(); i++) {
                                allHandles.add(list.get(i));
                            }
                        }
                        // POLYLINE is the only case that passes the shape's own selectedIndex to
                        // drawHandles; all other cases pass -1.
                        drawHandles(canvas, allHandles, polygonShape.selectedIndex);
                        drawHandles(canvas);
                    }
                    break;
                case LINEWITHARROW:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (lineShape != null) {
                        lineShape.drawEndpoints(canvas, 1);
                        ArrayList<ControlPoint> allHandles = new ArrayList<ControlPoint>();
                        ArrayList<ControlPoint> inner = lineShape.collectHandles(context);
                        // LINEWITHARROW always shows the handles of the first segment, independent
                        // of selectedIndex.
                        ArrayList<ControlPoint> list = lineShape.segments.get(0).getPointList(context);
                        for (int i = 0; i < inner.size(); i++) {
                            allHandles.add(inner.get(i));
                        }
                        for (int i = 0; i < list.size(); i++) {
                            allHandles.add(list.get(i));
                        }
                        drawHandles(canvas, allHandles, -1);
                        drawHandles(canvas);
                    }
                    break;
                case ARROW:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (arrowShape != null) {
                        arrowShape.draw(canvas);
                        drawHandles(canvas, arrowShape.getPointList(context), -1);
                    }
                    break;
                case REGULARPOLYGON:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (polygonTool != null) {
                        polygonTool.draw(canvas, 1);
                        drawHandles(canvas, polygonTool.getVertices(context), -1);
                    }
                    break;
                case RHOMBUS:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (rhombusShape != null) {
                        rhombusShape.draw(canvas, 1);
                        drawHandles(canvas, rhombusShape.getHandles(context), -1);
                    }
                    break;
                case PICK:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    // PICK draws no guides, even when showGuides is set.
                    if (pickTool != null) {
                        pickTool.drawCrosshair(canvas);
                    }
                    break;
                case CAPSULE:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (capsuleShape != null) {
                        capsuleShape.draw(canvas, 1);
                        drawHandles(canvas, capsuleShape.getHandleList(context), -1);
                    }
                    break;
                case ERASE:
                    // In ERASE mode the bitmap is drawn only when eraseTool is set. size is the
                    // full width of the eraser. For example, size 40 gives a circle of radius 20,
                    // or a square from centerX - 20 to centerX + 20. Shape values other than 1 and
                    // 2 draw no outline.
                    if (eraseTool != null) {
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, 0, 0, null);
                        }
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(2);
                        p.setColor(Color.parseColor("#1c1c1c"));
                        switch (eraseTool.shape) {
                            case 1:
                                canvas.drawCircle(eraseTool.centerX, eraseTool.centerY, (eraseTool.size / 2.0f), p);
                                break;
                            case 2:
                                canvas.drawRect(eraseTool.centerX - (eraseTool.size / 2.0f), eraseTool.centerY - (eraseTool.size / 2.0f), eraseTool.centerX + (eraseTool.size / 2.0f), eraseTool.centerY + (eraseTool.size / 2.0f), p);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case OVAL:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (circleShape != null) {
                        circleShape.draw(canvas, 1);
                        drawHandles(canvas, circleShape.getHandles(context), -1);
                    }
                    break;
                case STAR:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (starShape != null) {
                        starShape.drawShape(canvas, 1);
                        drawHandles(canvas, starShape.copyVertices(context), -1);
                    }
                    break;
                case CLOUD:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (cloudShape != null) {
                        cloudShape.drawArcs(canvas, 1);
                        drawHandles(canvas, cloudShape.getHandles(context), -1);
                    }
                    break;
                case FLOWARROW:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (flowArrowShape != null) {
                        flowArrowShape.draw(canvas, 1);
                        drawHandles(canvas, flowArrowShape.getHandles(context), -1);
                    }
                    break;
                case TRIANGLE:
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    if (triangleShape != null) {
                        triangleShape.draw(canvas, 1);
                        drawHandles(canvas, triangleShape.getVertices(context), -1);
                    }
                    break;
                // CROP draws only the frame, corner brackets and, while dragging, the handles; the
                // bitmap is not drawn here.
                case CROP:
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    // A stroke of 2.75 units converted to pixels with densityDpi / 160. For
                    // example, at 480 dpi this gives 2.75 * 3 = 8.25 pixels, before the matrix
                    // scale is applied.
                    paint.setStrokeWidth(2.75F * (float) context.getResources().getDisplayMetrics().densityDpi / 160.0F);
                    paint.setColor(Color.parseColor("#d20c0c"));
                    paint.setAlpha(220);
                    canvas.drawRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, paint);
                    paint.setStrokeWidth(1.0F * (float) context.getResources().getDisplayMetrics().densityDpi / 160.0F);
                    paint.setColor(Color.WHITE);
                    // corner brackets inside the crop rectangle
                    canvas.drawLine(cropRect.left + handleRadius, cropRect.top + cornerLength, cropRect.left + handleRadius, cropRect.top + handleRadius, paint);
                    canvas.drawLine(cropRect.left + handleRadius, cropRect.top + handleRadius, cropRect.left + cornerLength, cropRect.top + handleRadius, paint);
                    canvas.drawLine(cropRect.right - cornerLength, cropRect.top + handleRadius, cropRect.right - handleRadius, cropRect.top + handleRadius, paint);
                    canvas.drawLine(cropRect.right - handleRadius, cropRect.top + handleRadius, cropRect.right - handleRadius, cropRect.top + cornerLength, paint);
                    canvas.drawLine(cropRect.right - handleRadius, cropRect.bottom - cornerLength, cropRect.right - handleRadius, cropRect.bottom - handleRadius, paint);
                    canvas.drawLine(cropRect.right - handleRadius, cropRect.bottom - handleRadius, cropRect.right - cornerLength, cropRect.bottom - handleRadius, paint);
                    canvas.drawLine(cropRect.left + cornerLength, cropRect.bottom - handleRadius, cropRect.left + handleRadius, cropRect.bottom - handleRadius, paint);
                    canvas.drawLine(cropRect.left + handleRadius, cropRect.bottom - handleRadius, cropRect.left + handleRadius, cropRect.bottom - cornerLength, paint);
                    if (cropDragging) {

                        // The handle outline width is a fixed 1.0, not density-scaled like the
                        // crop frame lines above.
                        for (int i = 0; i < cropHandles.length; ++i) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(1.0F);
                            paint.setColor(Color.parseColor("#1c1c1c"));
                            // The dark stroke is drawn first and the light-gray fill second at the
                            // same radius. The fill covers the inner half of the 1-unit stroke,
                            // leaving a thin dark rim.
                            canvas.drawCircle(cropHandles[i].centerX, cropHandles[i].centerY, cropHandles[i].touchRadius, paint);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.LTGRAY);
                            canvas.drawCircle(cropHandles[i].centerX, cropHandles[i].centerY, cropHandles[i].touchRadius, paint);
                        }
                    }
                    break;
                // ZOOMSELECT draws guides only, with no bitmap.
                case ZOOMSELECT:
                    if (showGuides) {
                        drawShape(canvas);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, "imageeditoverlayview");
        }

        // The restore sits outside the try so it always pairs with the save above, even when a
        // tool throws part way through drawing.
        canvas.restore();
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    listener.onModeExited(EditTool.BOX);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            if (circleShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                // anchor starts at handle 0 and moves to the touch only for a
                                // border grab or a zero-size ellipse. Both of those use
                                // handleIndex 4.
                                circleShape.anchor.set(circleShape.handles[0].centerX, circleShape.handles[0].centerY);
                                // The border is tested first. A handle that contains the touch
                                // replaces a border hit because the handle loop runs afterwards.
                                if (circleShape.isNearBorder(imgX, imgY)) {
                                    hitState = 1;
                                    handleIndex = 4;
                                    circleShape.anchor.set(imgX, imgY);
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
                                    circleShape.anchor.set(imgX, imgY);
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
                                    setSetting("shapestyle", String.valueOf(circleShape.paintMode));
                                    listener.onModeExited(EditTool.OVAL);
                                }
                            } else {
                                // The new ellipse is grown through handleIndex 4, with anchor
                                // at the touch point.
                                circleShape = new EllipseShape(imgX, imgY, 0.0F, 0.0F, context, shapeTag);
                                circleShape.setLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                circleShape.setStyle(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")));
                                textTool = circleShape.label;
                                hitState = 1;
                                handleIndex = 4;
                                circleShape.anchor.set(imgX, imgY);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    // Only segments with mode 0 are candidates on touch down.
                                    if (lineShape.segments.get(i).mode == 0
                                            && lineShape.segments.get(i).containsPoint(imgX, imgY)) {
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
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        // hitState -1 makes the following MOVE events change
                                        // nothing; this touch only selects.
                                        hitState = -1;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(EditTool.ARROW);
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
                                    // tested, but only when snapToPoints is 1.
                                    if (nearestArrow != selectedIndex) {
                                        ArrowShape arrow = lineShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(EditTool.ARROW);
                                    }
                                    hitState = 0;
                                    if (snapToPoints == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < lineShape.segments.get(selectedIndex).points.length; i++) {
                                            if (lineShape.segments.get(selectedIndex).points[i].contains(imgX, imgY)) {
                                                double dist = lineShape.segments.get(selectedIndex).points[i]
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
                                    // Handle 0 of an arrow of type 4 is never draggable.
                                    // The grab is cancelled and primaryPointer cleared, and the
                                    // touch becomes a body drag.
                                    if (lineShape.segments.get(selectedIndex).type == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    // With no handle grabbed, the selected arrow is given the
                                    // line's current end points before the drag moves it.
                                    if (hitState == 0) {
                                        lineShape.segments.get(selectedIndex).measure(lineShape.endpoints[0],
                                                lineShape.endpoints[1]);
                                    }
                                } else if (onLine) {
                                    setColors(lineShape.strokeColor, fillColor);
                                    setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                    selectedIndex = -1;
                                    listener.onModeEntered(EditTool.LINE);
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
                                        lineShape.segments.get(selectedIndex).measure(lineShape.endpoints[0],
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
                                    startX = selectedHandle.centerX;
                                    startY = selectedHandle.centerY;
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
                                    lineShape.handleIds[0] = snapShapeIndex;
                                    lineShape.handleIndexes[0] = snapPointIndex;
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            if (triangleShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < triangleShape.vertices.length; i++) {
                                    if (triangleShape.vertices[i].contains(imgX, imgY)) {
                                        double dist = triangleShape.vertices[i].distanceTo(imgX, imgY);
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
                                    setSetting("shapestyle", String.valueOf(triangleShape.paintStyle));
                                    listener.onModeExited(EditTool.TRIANGLE);
                                }
                            } else {
                                // The angle argument is π/3 radians, 60 degrees. The triangle
                                // starts with zero size and handle 1 grabbed.
                                triangleShape = new TriangleShape(imgX, imgY, 0.0F, 0.0F, Math.PI / 3, shapeTag);
                                triangleShape.setLabel("", Integer.parseInt(getAttribute("textfont")),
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    setSetting("linestyle", String.valueOf(rhombusShape.dashType));
                                    setSetting("shapestyle", String.valueOf(rhombusShape.styleMode));
                                    listener.onModeExited(EditTool.RHOMBUS);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    setSetting("shapestyle", String.valueOf(capsuleShape.drawMode));
                                    listener.onModeExited(EditTool.CAPSULE);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            if (polygonTool != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                // This shape keeps its handles in a list, so size() and get() are
                                // used instead of length and indexing.
                                for (int i = 0; i < polygonTool.vertices.size(); i++) {
                                    if (polygonTool.vertices.get(i).contains(imgX, imgY)) {
                                        double dist = polygonTool.vertices.get(i).distanceTo(imgX, imgY);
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
                                    setColors(polygonTool.strokeColor, polygonTool.fillColor);
                                    setSetting("linewidth", String.valueOf(polygonTool.strokeWidth));
                                    setSetting("linestyle", String.valueOf(polygonTool.dashStyle));
                                    setSetting("shapestyle", String.valueOf(polygonTool.paintMode));
                                    listener.onModeExited(EditTool.REGULARPOLYGON);
                                }
                            } else {
                                // arrowStyle goes to both the constructor and setStyle. The
                                // constructor takes a single zero size rather than a width and
                                // height.
                                polygonTool = new RegularPolygonShape(imgX, imgY, 0.0F, arrowStyle, shapeTag);
                                polygonTool.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                polygonTool.setStyle(color, fillColor,
                                        Float.parseFloat(getAttribute("linewidth")),
                                        Integer.parseInt(getAttribute("linestyle")),
                                        Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                                textTool = polygonTool.label;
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            if (starShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < starShape.vertices.size(); i++) {
                                    if (starShape.vertices.get(i).contains(imgX, imgY)) {
                                        double dist = starShape.vertices.get(i).distanceTo(imgX, imgY);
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
                                    setSetting("shapestyle", String.valueOf(starShape.drawMode));
                                    listener.onModeExited(EditTool.STAR);
                                }
                            } else {
                                // The star also receives arrowStyle in its constructor and style.
                                starShape = new StarShape(imgX, imgY, 0.0F, 0.0F, arrowStyle, shapeTag);
                                starShape.createLabel("", Integer.parseInt(getAttribute("textfont")),
                                        Float.parseFloat(getAttribute("textsize")), color,
                                        Integer.parseInt(getAttribute("textstyle")));
                                starShape.configure(color, fillColor, Float.parseFloat(getAttribute("linewidth")),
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            // Precondition: cloudShape is not null. While its placing flag is set,
                            // each touch adds an outline point instead of hit testing.
                            if (!cloudShape.needsRebuild) {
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
                                    setSetting("linestyle", String.valueOf(cloudShape.dashType));
                                    setSetting("shapestyle", String.valueOf(cloudShape.paintMode));
                                    listener.onModeExited(EditTool.CLOUD);
                                }
                            } else {
                                // Each point added during placement grabs handle 2 for the drag
                                // that follows.
                                cloudShape.setCenter(imgX, imgY);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    listener.onModeExited(EditTool.FLOWARROW);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // A null arrowShape is never created here; the touch only records
                            // lastTouchX and lastTouchY. This tool also leaves dragDistance as it
                            // is.
                            if (arrowShape != null) {
                                hitState = 0;
                                double minDist = Integer.MAX_VALUE;
                                for (int i = 0; i < arrowShape.points.length; i++) {
                                    if (arrowShape.points[i].contains(imgX, imgY)) {
                                        double dist = arrowShape.points[i].distanceTo(imgX, imgY);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                    // Unlike LINE, segments are not filtered by mode here.
                                    if (lineShape.segments.get(i).containsPoint(imgX, imgY)) {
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
                                    if (snapToPoints == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < lineShape.segments.get(selectedIndex).points.length; i++) {
                                            if (lineShape.segments.get(selectedIndex).points[i].contains(imgX, imgY)) {
                                                double dist = lineShape.segments.get(selectedIndex).points[i]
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
                                    if (lineShape.segments.get(selectedIndex).type == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    if (hitState == 0) {
                                        lineShape.segments.get(selectedIndex).measure(lineShape.endpoints[0],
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            dragDistance = 0.0;
                            if (guideEnabled == 1) {
                                listener.focusPoint(imgX, imgY, true);
                            }
                            if (polygonShape != null) {
                                hitState = 0;
                                boolean onLine = false;
                                double minDist = Integer.MAX_VALUE;
                                if (polygonShape.containsPoint(imgX, imgY)) {
                                    double lineDist = polygonShape.distanceTo(imgX, imgY);
                                    if (lineDist < minDist) {
                                        onLine = true;
                                        minDist = lineDist;
                                    }
                                }
                                int nearestArrow = -1;
                                // Only segments with mode 0 are candidates, as for LINE.
                                for (int i = 0; i < polygonShape.segments.size(); i++) {
                                    if (polygonShape.segments.get(i).mode == 0
                                            && polygonShape.segments.get(i).containsPoint(imgX, imgY)) {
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
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        hitState = -1;
                                        selectedIndex = nearestArrow;
                                        // While an arrow is selected, no vertex stays selected.
                                        polygonShape.setSelectedIndex(-1);
                                        listener.onModeEntered(EditTool.ARROW);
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
                                        if (!polygonShape.closed && (handleIndex == 0 && polygonShape.selectedIndex == 0
                                                || handleIndex == polygonShape.points.size() - 1
                                                && polygonShape.selectedIndex == polygonShape.points.size() - 1)) {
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
                                            if (handleIndex == 0 && polygonShape.selectedIndex == 0) {
                                                // attachA and attachB stay index-aligned
                                                // with points, so every insertion or removal is made
                                                // in all three lists. An entry of -1 means the
                                                // vertex is not linked to anything.
                                                polygonShape.points.add(0, newPoint);
                                                polygonShape.attachA.add(0, Integer.valueOf(-1));
                                                polygonShape.attachB.add(0, Integer.valueOf(-1));
                                                handleIndex = 0;
                                                primaryPointer = event.getActionIndex();
                                                polygonShape.setSelectedIndex(0);
                                            } else if (handleIndex == polygonShape.points.size() - 1
                                                    && polygonShape.selectedIndex == polygonShape.points.size() - 1) {
                                                polygonShape.points.add(newPoint);
                                                polygonShape.attachA.add(Integer.valueOf(-1));
                                                polygonShape.attachB.add(Integer.valueOf(-1));
                                                // The new vertex becomes both the grabbed and the
                                                // selected one. The drag moves it, and a further
                                                // touch on it extends the path again.
                                                handleIndex = polygonShape.points.size() - 1;
                                                primaryPointer = event.getActionIndex();
                                                polygonShape.setSelectedIndex(polygonShape.points.size() - 1);
                                            }
                                            polygonShape.updateEndPoints();
                                        }
                                    }
                                } else if (nearestArrow != -1) {
                                    if (nearestArrow != selectedIndex) {
                                        ArrowShape arrow = polygonShape.segments.get(nearestArrow);
                                        setColors(arrow.strokeColor, arrow.fillColor);
                                        setSetting("linewidth", String.valueOf(arrow.strokeWidth));
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        selectedIndex = nearestArrow;
                                        polygonShape.setSelectedIndex(-1);
                                        listener.onModeEntered(EditTool.ARROW);
                                    }
                                    hitState = 0;
                                    if (snapToPoints == 1) {
                                        double minHandleDist = Integer.MAX_VALUE;
                                        for (int i = 0; i < polygonShape.segments.get(selectedIndex).points.length; i++) {
                                            if (polygonShape.segments.get(selectedIndex).points[i].contains(imgX, imgY)) {
                                                double dist = polygonShape.segments.get(selectedIndex).points[i]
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
                                    if (polygonShape.segments.get(selectedIndex).type == 4 && handleIndex == 0) {
                                        hitState = 0;
                                        handleIndex = -1;
                                        primaryPointer = -1;
                                    }
                                    if (hitState == 0) {
                                        // segmentStarts maps an arrow segment to its start vertex.
                                        // The end vertex is the next one, wrapping to 0, so with 4
                                        // points a segment starting at 3 ends at 0.
                                        int start = polygonShape.segmentStarts.get(selectedIndex).intValue();
                                        PointF from = new PointF(polygonShape.points.get(start).centerX,
                                                polygonShape.points.get(start).centerY);
                                        PointF to = new PointF(
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).centerX,
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).centerY);
                                        polygonShape.segments.get(selectedIndex).measure(from, to);
                                    }
                                } else if (onLine) {
                                    // A touch on the polyline body loads its style and leaves
                                    // arrow editing before the vertices are tested. The
                                    // extend-at-the-end rule applies here too.
                                    setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                    setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                    setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                    setSetting("shapestyle", String.valueOf(polygonShape.paintMode));
                                    selectedIndex = -1;
                                    listener.onModeEntered(EditTool.POLYLINE);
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
                                    if (!polygonShape.closed && (handleIndex == 0 && polygonShape.selectedIndex == 0
                                            || handleIndex == polygonShape.points.size() - 1
                                            && polygonShape.selectedIndex == polygonShape.points.size() - 1)) {
                                        hitState = 1;
                                        ControlPoint newPoint = new ControlPoint(imgX, imgY,
                                                4.0F * context.getResources().getDisplayMetrics().densityDpi / 160.0F,
                                                context);
                                        if (handleIndex == 0 && polygonShape.selectedIndex == 0) {
                                            polygonShape.points.add(0, newPoint);
                                            polygonShape.attachA.add(0, Integer.valueOf(-1));
                                            polygonShape.attachB.add(0, Integer.valueOf(-1));
                                            handleIndex = 0;
                                            primaryPointer = event.getActionIndex();
                                            polygonShape.setSelectedIndex(0);
                                        } else if (handleIndex == polygonShape.points.size() - 1
                                                && polygonShape.selectedIndex == polygonShape.points.size() - 1) {
                                            polygonShape.points.add(newPoint);
                                            polygonShape.attachA.add(Integer.valueOf(-1));
                                            polygonShape.attachB.add(Integer.valueOf(-1));
                                            handleIndex = polygonShape.points.size() - 1;
                                            primaryPointer = event.getActionIndex();
                                            polygonShape.setSelectedIndex(polygonShape.points.size() - 1);
                                        }
                                        polygonShape.updateEndPoints();
                                    }
                                } else {
                                    hitState = 0;
                                    // selectedIndex is checked against the current segment count
                                    // before segmentStarts is read.
                                    if (selectedIndex != -1 && selectedIndex < polygonShape.segments.size()) {
                                        int start = polygonShape.segmentStarts.get(selectedIndex).intValue();
                                        PointF from = new PointF(polygonShape.points.get(start).centerX,
                                                polygonShape.points.get(start).centerY);
                                        PointF to = new PointF(
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).centerX,
                                                polygonShape.points.get((start + 1) % polygonShape.points.size()).centerY);
                                        polygonShape.segments.get(selectedIndex).measure(from, to);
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
                                    startX = selectedHandle.centerX;
                                    startY = selectedHandle.centerY;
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
                                polygonShape.setSelectedIndex(1);
                                polygonShape.updateEndPoints();
                                // Only vertex 0 can carry the snap link. Each link list gets one
                                // entry per vertex, keeping it aligned with points.
                                polygonShape.attachA.add(Integer.valueOf(snapped ? snapShapeIndex : -1));
                                polygonShape.attachA.add(Integer.valueOf(-1));
                                polygonShape.attachB.add(Integer.valueOf(snapped ? snapPointIndex : -1));
                                polygonShape.attachB.add(Integer.valueOf(-1));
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // moveTo starts a new subpath at the touch. Each point goes to both
                            // drawTo, with the bitmap, and addPoint, and the stroke is committed
                            // on ACTION_UP.
                            sketchTool.path.moveTo(imgX, imgY);
                            sketchTool.drawPreview(bitmap, imgX, imgY);
                            sketchTool.addPoint(imgX, imgY);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case POINT: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // Only touches inside the bitmap stamp a point: x in [0, width) and y
                            // in [0, height).
                            if (imgX >= 0.0F && imgX < bitmap.getWidth() && imgY >= 0.0F && imgY < bitmap.getHeight()) {
                                pointTool.setCenter(imgX, imgY);
                                pointTool.drawPoint(bitmap);
                                pointTool.setSelected(true);
                            }
                            invalidate();
                            break touch;
                        }
                        case TEXT: {
                            listener.onShapeSelected(textTool);
                            dragDistance = 0.0;
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            if (textTool != null) {
                                double minDist = Integer.MAX_VALUE;
                                // A touch inside the text sets 0, for a drag. A handle that
                                // contains the touch sets 1 and overrides it.
                                if (textTool.hitsHandle(imgX, imgY)) {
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
                                        textTool.setCenter(imgX, imgY);
                                        textTool.setRotation(0.0);
                                        createHandles(textTool.handles, textTool.bounds);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // The spray emits at the touch point, refreshes its bounds and paints
                            // on the bitmap, all on touch down.
                            sprayTool.setCenter(imgX, imgY);
                            sprayTool.generateDots();
                            sprayTool.updateBounds();
                            sprayTool.drawTo(bitmap);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case FILL: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // The fill starts only inside the bitmap, and pickColorAt receives
                            // bitmap coordinates.
                            if (imgX >= 0.0F && imgX < bitmap.getWidth() && imgY >= 0.0F && imgY < bitmap.getHeight()) {
                                pickColorAt(imgX, imgY);
                            }
                            invalidate();
                            break touch;
                        }
                        case ERASE: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // Each eraser point is positioned, drawn on the bitmap and then
                            // recorded, in that order.
                            eraseTool.setCenter(imgX, imgY);
                            eraseTool.drawMarker(bitmap);
                            eraseTool.addPoint(imgX, imgY);
                            lastTouchX = pt.x;
                            lastTouchY = pt.y;
                            invalidate();
                            break touch;
                        }
                        case PICK: {
                            matrix.getValues(matrixValues);
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            if (imgX >= 0.0F && imgX <= bitmap.getWidth() && imgY >= 0.0F && imgY <= bitmap.getHeight()) {
                                int picked = pickTool.sampleColorAt(bitmap, imgX, imgY);
                                // The listener gets the view position, which it can use to place a
                                // marker on screen.
                                listener.onActionAt(picked, pt.x, pt.y);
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
                                listener.onFillChanged(hit);
                            }
                            break;
                        case BOX:
                            if (boxShape != null) {
                                // The first release after creating a shape ends placement. With
                                // under 40 px of drag it counts as a tap, and the shape gets
                                // setBounds with the release point and the default 150 by 150
                                // size.
                                if (boxShape.axisAligned) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        boxShape.setBounds(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    boxShape.setAxisAligned(false);
                                    // This break leaves only the tool switch, so the reset after
                                    // it still runs. Placement never opens the text editor.
                                    break;
                                }
                                // A body tap (hitState 0, under 20 px) opens the label editor.
                                // While the label is empty the whole shape counts; once it has
                                // text, only the label's own area does.
                                if (boxShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (boxShape.label.text.equals("") && boxShape.contains(imgX, imgY)
                                            || !boxShape.label.text.equals("") && boxShape.label.hitsHandle(imgX, imgY))) {
                                        // Text color, font, size and style are loaded from the
                                        // label before editText, so the editor starts with them.
                                        setColors(boxShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(boxShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(boxShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(boxShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(boxShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case OVAL:
                            if (circleShape != null) {
                                if (circleShape.visible) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The ellipse tap size is half the defaults, 75 and 75.
                                        circleShape.setGeometry(imgX, imgY, defaultWidth / 2.0F, defaultHeight / 2.0F, 0.0);
                                    }
                                    circleShape.setVisible(false);
                                    break;
                                }
                                if (circleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (circleShape.label.text.equals("") && circleShape.containsPoint(imgX, imgY)
                                            || !circleShape.label.text.equals("")
                                            && circleShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(circleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(circleShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(circleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(circleShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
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
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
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
                                        if (lineShape.segments.get(i).containsPoint(imgX, imgY)) {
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
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        selectedIndex = nearestArrow;
                                        listener.onModeEntered(EditTool.ARROW);
                                    } else if (onLine) {
                                        setColors(lineShape.strokeColor, fillColor);
                                        setSetting("linewidth", String.valueOf(lineShape.strokeWidth));
                                        selectedIndex = -1;
                                        listener.onModeEntered(EditTool.LINE);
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
                                        listener.focusPoint(lineShape.handles[end].centerX, lineShape.handles[end].centerY, true);
                                        if (selectedHandle == null) {
                                            int other;
                                            if (end == 0) {
                                                other = 1;
                                            } else {
                                                other = 0;
                                            }
                                            listener.focusPoint(lineShape.handles[other].centerX, lineShape.handles[other].centerY,
                                                    true);
                                        }
                                    }
                                    // With a snap target, dragHandle receives the target, its shape
                                    // and point indices, hitState and ortho.
                                    if (selectedHandle != null) {
                                        lineShape.dragHandle(selectedHandle, snapShapeIndex, snapPointIndex, hitState, ortho,
                                                -1, -1);
                                    }
                                }
                                // ortho 1 straightens the line after any snapping, so
                                // straightening has the last word before handles are refreshed.
                                if (ortho == 1) {
                                    lineShape.alignToAxis();
                                }
                                lineShape.updateHandles();
                                // The guide marker is hidden at the end of every line gesture.
                                listener.focusPoint(-100.0F, -100.0F, false);
                            }
                            break;
                        case TRIANGLE:
                            if (triangleShape != null) {
                                if (triangleShape.creating) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The triangle tap size is 150 by 150, with both values
                                        // taken from defaultWidth.
                                        triangleShape.setGeometry(imgX, imgY, defaultWidth, defaultWidth, 0.0);
                                    }
                                    triangleShape.setCreating(false);
                                    break;
                                }
                                if (triangleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (triangleShape.label.text.equals("")
                                            && triangleShape.contains(imgX, imgY)
                                            || !triangleShape.label.text.equals("")
                                            && triangleShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(triangleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(triangleShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(triangleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(triangleShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(triangleShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case RHOMBUS:
                            if (rhombusShape != null) {
                                if (rhombusShape.axisAligned) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        rhombusShape.set(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    rhombusShape.setAxisAligned(false);
                                    break;
                                }
                                if (rhombusShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (rhombusShape.label.text.equals("") && rhombusShape.containsPoint(imgX, imgY)
                                            || !rhombusShape.label.text.equals("")
                                            && rhombusShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(rhombusShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(rhombusShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(rhombusShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(rhombusShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(rhombusShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case CAPSULE:
                            if (capsuleShape != null) {
                                if (capsuleShape.isLine) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The capsule tap size is 75, 37.5 and 150, taken from the
                                        // defaults of 150.
                                        capsuleShape.setGeometry(imgX, imgY, defaultWidth / 2.0F, defaultWidth / 4.0F,
                                                defaultHeight, 0.0);
                                    }
                                    capsuleShape.setLine(false);
                                    break;
                                }
                                if (capsuleShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (capsuleShape.label.text.equals("") && capsuleShape.containsPoint(imgX, imgY)
                                            || !capsuleShape.label.text.equals("")
                                            && capsuleShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(capsuleShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(capsuleShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(capsuleShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(capsuleShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(capsuleShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case REGULARPOLYGON:
                            if (polygonTool != null) {
                                if (polygonTool.active) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The regular polygon takes a single tap size of 75.
                                        polygonTool.setPose(imgX, imgY, defaultWidth / 2.0F, 0.0);
                                    }
                                    polygonTool.setActive(false);
                                    break;
                                }
                                if (polygonTool.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (polygonTool.label.text.equals("")
                                            && polygonTool.containsPoint(imgX, imgY)
                                            || !polygonTool.label.text.equals("")
                                            && polygonTool.label.hitsHandle(imgX, imgY))) {
                                        setColors(polygonTool.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(polygonTool.label.fontFamily));
                                        setSetting("textsize", String.valueOf(polygonTool.label.textSize));
                                        setSetting("textstyle", String.valueOf(polygonTool.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(polygonTool.label, 0);
                                    }
                                }
                            }
                            break;
                        case STAR:
                            if (starShape != null) {
                                if (starShape.initialized) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The star tap size is 150 and 75.
                                        starShape.reshape(imgX, imgY, defaultWidth, defaultWidth / 2.0F, 0.0);
                                    }
                                    starShape.setInitialized(false);
                                    break;
                                }
                                if (starShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (starShape.label.text.equals("") && starShape.isInsidePolygon(imgX, imgY)
                                            || !starShape.label.text.equals("")
                                            && starShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(starShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(starShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(starShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(starShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(starShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case CLOUD:
                            if (cloudShape != null) {
                                if (cloudShape.needsRebuild) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The cloud tap size is the full 150 by 150.
                                        cloudShape.setGeometry(imgX, imgY, defaultWidth, defaultHeight, 0.0);
                                    }
                                    cloudShape.setDirty(false);
                                    break;
                                }
                                if (cloudShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (cloudShape.label.text.equals("") && cloudShape.containsPoint(imgX, imgY)
                                            || !cloudShape.label.text.equals("")
                                            && cloudShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(cloudShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(cloudShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(cloudShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(cloudShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
                                        listener.editText(cloudShape.label, 0);
                                    }
                                }
                            }
                            break;
                        case FLOWARROW:
                            if (flowArrowShape != null) {
                                if (flowArrowShape.axisAligned) {
                                    if (dragDistance < 40.0) {
                                        matrix.getValues(matrixValues);
                                        float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                        float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                        // The flow arrow tap size is 75, 75, 75 and 150.
                                        flowArrowShape.setGeometry(imgX, imgY, defaultWidth / 2.0F, defaultHeight / 2.0F,
                                                defaultWidth / 2.0F, defaultHeight, 0.0);
                                    }
                                    flowArrowShape.setAxisAligned(false);
                                    break;
                                }
                                if (flowArrowShape.label != null) {
                                    matrix.getValues(matrixValues);
                                    float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                    if (hitState == 0 && dragDistance < 20.0
                                            && (flowArrowShape.label.text.equals("")
                                            && flowArrowShape.containsPoint(imgX, imgY)
                                            || !flowArrowShape.label.text.equals("")
                                            && flowArrowShape.label.hitsHandle(imgX, imgY))) {
                                        setColors(flowArrowShape.label.textColor, fillColor);
                                        setSetting("textfont", String.valueOf(flowArrowShape.label.fontFamily));
                                        setSetting("textsize", String.valueOf(flowArrowShape.label.textSize));
                                        setSetting("textstyle", String.valueOf(flowArrowShape.label.fontStyle));
                                        listener.onModeExited(EditTool.TEXT);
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
                                    lineShape.dragHandle(selectedHandle, snapShapeIndex, snapPointIndex, hitState, ortho, -1,
                                            -1);
                                }
                                if (ortho == 1) {
                                    lineShape.alignToAxis();
                                }
                                lineShape.updateHandles();
                                listener.focusPoint(-100.0F, -100.0F, false);
                            }
                            break;
                        case POLYLINE:
                            if (polygonShape != null) {
                                matrix.getValues(matrixValues);
                                float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                                // Under 40 px the release counts as a tap and updates the arrow or
                                // vertex selection.
                                if (dragDistance < 40.0) {
                                    boolean onLine = false;
                                    double minDist = Integer.MAX_VALUE;
                                    if (polygonShape.containsPoint(imgX, imgY)) {
                                        double lineDist = polygonShape.distanceTo(imgX, imgY);
                                        if (lineDist < minDist) {
                                            onLine = true;
                                            minDist = lineDist;
                                        }
                                    }
                                    int nearestArrow = -1;
                                    for (int i = 0; i < polygonShape.segments.size(); i++) {
                                        if (polygonShape.segments.get(i).containsPoint(imgX, imgY)) {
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
                                        setSetting("shapestyle", String.valueOf(arrow.paintMode));
                                        arrowStyle = arrow.type;
                                        selectedIndex = nearestArrow;
                                        polygonShape.setSelectedIndex(-1);
                                        listener.onModeEntered(EditTool.ARROW);
                                    } else if (onLine) {
                                        // Style is reloaded only when leaving arrow mode. A tap on
                                        // the path in path mode keeps the current settings.
                                        if (arrowMode == 1) {
                                            setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                            setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                            setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                            setSetting("shapestyle", String.valueOf(polygonShape.paintMode));
                                            selectedIndex = -1;
                                            listener.onModeEntered(EditTool.POLYLINE);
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
                                        if (nearestPoint == polygonShape.selectedIndex) {
                                            // Only the first or last vertex of an open path is
                                            // removed. A tap on any other selected vertex just
                                            // clears the selection. A tap that hits no vertex
                                            // while none is selected also lands here, with both
                                            // values at -1.
                                            if ((polygonShape.selectedIndex == 0
                                                    || polygonShape.selectedIndex == polygonShape.points.size() - 1)
                                                    && !polygonShape.closed) {
                                                // The same index is removed from all three parallel
                                                // lists.
                                                polygonShape.points.remove(polygonShape.selectedIndex);
                                                polygonShape.attachA.remove(polygonShape.selectedIndex);
                                                polygonShape.attachB.remove(polygonShape.selectedIndex);
                                            }
                                            nearestPoint = -1;
                                        }
                                        polygonShape.setSelectedIndex(nearestPoint);
                                    }
                                }
                                // Dropping one end onto the other closes the polyline.
                                if (!polygonShape.closed && hitState == 1
                                        && polygonShape.points.get(0).contains(
                                        polygonShape.points.get(polygonShape.points.size() - 1).centerX,
                                        polygonShape.points.get(polygonShape.points.size() - 1).centerY)
                                        && polygonShape.points.size() > 3) {
                                    // Closing needs an open path, a handle drag, the first vertex
                                    // covering the last one, and more than 3 vertices, so at least
                                    // 3 remain once the duplicate end is removed. If vertex 0 was
                                    // dragged, it moves onto the last vertex and takes over that
                                    // vertex's links before the last one is dropped.
                                    if (handleIndex == 0) {
                                        polygonShape.adjustNeighbors(0,
                                                polygonShape.points.get(polygonShape.points.size() - 1).centerX,
                                                polygonShape.points.get(polygonShape.points.size() - 1).centerY, 0);
                                        polygonShape.attachA.set(0,
                                                polygonShape.attachA.get(polygonShape.attachA.size() - 1));
                                        polygonShape.attachB.set(0,
                                                polygonShape.attachB.get(polygonShape.attachB.size() - 1));
                                    } else if (handleIndex == polygonShape.points.size() - 1) {
                                        // If the last vertex was dragged, it moves onto vertex 0.
                                        // Either way it is removed below.
                                        polygonShape.adjustNeighbors(polygonShape.points.size() - 1,
                                                polygonShape.points.get(0).centerX, polygonShape.points.get(0).centerY, 0);
                                    }
                                    // The selection moves to vertex 0 before the last index
                                    // disappears.
                                    if (polygonShape.selectedIndex == polygonShape.points.size() - 1) {
                                        polygonShape.setSelectedIndex(0);
                                    }
                                    // Removing the last entry of each list keeps the three lists
                                    // aligned.
                                    polygonShape.points.remove(polygonShape.points.size() - 1);
                                    polygonShape.attachA.remove(polygonShape.attachA.size() - 1);
                                    polygonShape.attachB.remove(polygonShape.attachB.size() - 1);
                                    polygonShape.setClosed(true);
                                }
                                polygonShape.updateEndPoints();
                                if (guideEnabled == 1) {
                                    // After a vertex drag, the vertex links to the snap target.
                                    // Without a target it loses any link it had.
                                    if (hitState != 0 && hitState != 2) {
                                        if (hitState == 1) {
                                            if (selectedHandle != null) {
                                                polygonShape.dragPoint(selectedHandle, snapShapeIndex, snapPointIndex,
                                                        hitState, handleIndex, -1, ortho);
                                            } else if (handleIndex != -1) {
                                                polygonShape.attachA.set(handleIndex, -1);
                                                polygonShape.attachB.set(handleIndex, -1);
                                            }
                                        }
                                    } else if (arrowMode == 0 && selectedIndex == -1) {
                                        // After a body drag or rotation of the path, the two ends
                                        // and the first vertices returned by randomOtherIndex are
                                        // offered to attachToTargets. -1 marks an unused slot, and the
                                        // three lists passed along stay parallel to candidates.
                                        ArrayList<ControlPoint> snapPoints = polygonShape.getPointsWithEnds();
                                        int[] candidates = new int[4];
                                        candidates[0] = 0;
                                        candidates[3] = polygonShape.points.size() - 1;
                                        candidates[1] = polygonShape.randomOtherIndex(-1);
                                        candidates[2] = polygonShape.randomOtherIndex(candidates[1]);
                                        ArrayList<ControlPoint> snapHandles = new ArrayList<>();
                                        ArrayList<Integer> shapeIndices = new ArrayList<>();
                                        ArrayList<Integer> pointIndices = new ArrayList<>();
                                        for (int i = 0; i < candidates.length; i++) {
                                            if (candidates[i] != -1) {
                                                listener.focusPoint(snapPoints.get(candidates[i]).centerX,
                                                        snapPoints.get(candidates[i]).centerY, true);
                                                snapHandles.add(selectedHandle);
                                                shapeIndices.add(Integer.valueOf(snapShapeIndex));
                                                pointIndices.add(Integer.valueOf(snapPointIndex));
                                            } else {
                                                snapHandles.add(null);
                                                shapeIndices.add(Integer.valueOf(-1));
                                                pointIndices.add(Integer.valueOf(-1));
                                            }
                                        }
                                        polygonShape.attachToTargets(candidates, snapHandles, shapeIndices, pointIndices,
                                                snapPoints);
                                    } else {
                                        listener.focusPoint(-100.0F, -100.0F, false);
                                    }
                                }
                                if (ortho == 1) {
                                    polygonShape.alignToNearestAxis();
                                }
                                polygonShape.updateEndPoints();
                                listener.focusPoint(-100.0F, -100.0F, false);
                                // Because && binds tighter than ||, the result is visible when there
                                // are more than two vertices and one is selected, or when an arrow is
                                // selected in arrow mode.
                                listener.onItemAdded(polygonShape.points.size() > 2
                                        && polygonShape.selectedIndex != -1 || arrowMode == 1 && selectedIndex != -1
                                        ? VISIBLE : GONE);
                                invalidate();
                            }
                            break;
                        case SKETCH:
                            // The stroke is committed only if isHit reports content for the
                            // bitmap size. A fresh PathStroke with the current settings is made
                            // either way, so each gesture is its own stroke.
                            if (sketchTool.isHit(bitmap.getWidth(), bitmap.getHeight())) {
                                sketchTool.computeBounds();
                                listener.onPropertySet("drawsketch", sketchTool);
                            }
                            sketchTool = new PathStroke(context);
                            sketchTool.setStyle(color, Float.parseFloat(getAttribute("linewidth")),
                                    Integer.parseInt(getAttribute("linestyle")));
                            break;
                        case POINT:
                            if (pointTool.isSelected()) {
                                pointTool.resetRect();
                                listener.onPropertySet("point", pointTool);
                            }
                            // drawsize is parsed as a float and truncated to an int for the stamp.
                            pointTool = new SelectionRect(color, (int) Float.parseFloat(getAttribute("drawsize")));
                            break;
                        case TEXT:
                            if (textTool != null) {
                                matrix.getValues(matrixValues);
                                float screenX = textTool.handles[0].centerX * matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MTRANS_X];
                                float screenY = textTool.handles[0].centerY * matrixValues[Matrix.MSCALE_Y] + matrixValues[Matrix.MTRANS_Y];
                                // After a body grab, only a tap of under 20 px on the text opens
                                // the editor; a drag opens nothing.
                                if (hitState == 0) {
                                    if (dragDistance < 20.0 && textTool.hitsHandle(
                                            (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y])) {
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
                            if (sprayTool.overlapsArea(bitmap.getWidth(), bitmap.getHeight())) {
                                sprayTool.updateBounds();
                                listener.onPropertySet("spray", sprayTool);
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
                            if (fillTool.enabled) {
                                listener.onPropertySet("fill", fillTool);
                            }
                            fillTool = new LineSet(color);
                            canvas = null;
                            fillPaint = null;
                            fillRects = null;
                            break;
                        case ERASE:
                            // The erase stroke is committed without a content check, then replaced
                            // by a new eraser built from the current settings.
                            listener.onPropertySet("erase", eraseTool);
                            eraseTool = new PointMarker(Integer.parseInt(getAttribute("value2")),
                                    Float.parseFloat(getAttribute("drawsize")), color);
                            // The new eraser keeps the current eraseAntiAlias.
                            eraseTool.setAntiAlias(eraseAntiAlias);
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
                                createHandles(cropHandles, cropRect);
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
                                        && event.getPointerCount() > secondaryPointer && boxAspectRatio == 0) {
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
                                        createHandles(cropHandles, cropRect);
                                        updateCropHandles(-1);
                                        invalidate();
                                    } else {
                                        // With adjacent corners, each finger is applied against
                                        // its own opposite corner in turn. The second pass uses
                                        // the handles laid out by the first, and its rectangle is
                                        // the one kept.
                                        int opposite = (handleIndex + 2) % cropHandles.length;
                                        float min = Math.min(event.getX(primaryPointer), cropHandles[opposite].centerX);
                                        float max = Math.max(event.getX(primaryPointer), cropHandles[opposite].centerX);
                                        float min1 = Math.min(event.getY(primaryPointer), cropHandles[opposite].centerY);
                                        float max1 = Math.max(event.getY(primaryPointer), cropHandles[opposite].centerY);
                                        cropRect.set(min, min1, max, max1);
                                        baseWidth = Math.abs(max - min) / scale;
                                        baseHeight = Math.abs(max1 - min1) / scale;
                                        createHandles(cropHandles, cropRect);
                                        int secondOpposite = (secondHandleIndex + 2) % cropHandles.length;
                                        float min2 = Math.min(event.getX(secondaryPointer), cropHandles[secondOpposite].centerX);
                                        float max2 = Math.max(event.getX(secondaryPointer), cropHandles[secondOpposite].centerX);
                                        float min3 = Math.min(event.getY(secondaryPointer), cropHandles[secondOpposite].centerY);
                                        float max3 = Math.max(event.getY(secondaryPointer), cropHandles[secondOpposite].centerY);
                                        cropRect.set(min2, min3, max2, max3);
                                        baseWidth = Math.abs(max2 - min2) / scale;
                                        baseHeight = Math.abs(max3 - min3) / scale;
                                        handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                        cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                        createHandles(cropHandles, cropRect);
                                        updateCropHandles(-1);
                                        invalidate();
                                    }
                                } else if (boxAspectRatio == 1) {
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
                                                cropHandles[opposite].centerY + (x - cropHandles[opposite].centerX) / aspectRatio);
                                        byY = new PointF(cropHandles[opposite].centerX
                                                + (y - cropHandles[opposite].centerY) * aspectRatio, y);
                                        byX = candidate;
                                    } else {
                                        PointF candidate = new PointF(x,
                                                cropHandles[opposite].centerY - (x - cropHandles[opposite].centerX) / aspectRatio);
                                        byY = new PointF(cropHandles[opposite].centerX
                                                - (y - cropHandles[opposite].centerY) * aspectRatio, y);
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
                                    if (Math.sqrt(Math.pow(byX.x - cropHandles[opposite].centerX, 2.0)
                                            + Math.pow(byX.y - cropHandles[opposite].centerY, 2.0))
                                            <= Math.sqrt(Math.pow(byY.x - cropHandles[opposite].centerX, 2.0)
                                            + Math.pow(byY.y - cropHandles[opposite].centerY, 2.0))) {
                                        min = Math.min(cropHandles[opposite].centerX, byX.x);
                                        max = Math.max(cropHandles[opposite].centerX, byX.x);
                                        min1 = Math.min(cropHandles[opposite].centerY, byX.y);
                                        max1 = Math.max(cropHandles[opposite].centerY, byX.y);
                                    } else {
                                        min = Math.min(cropHandles[opposite].centerX, byY.x);
                                        max = Math.max(cropHandles[opposite].centerX, byY.x);
                                        min1 = Math.min(cropHandles[opposite].centerY, byY.y);
                                        max1 = Math.max(cropHandles[opposite].centerY, byY.y);
                                    }
                                    cropRect.set(min, min1, max, max1);
                                    baseWidth = Math.abs(max - min) / scale;
                                    baseHeight = Math.abs(max1 - min1) / scale;
                                    handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                    cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                    createHandles(cropHandles, cropRect);
                                    // updateCropHandles gets the dragged index in the fixed-ratio
                                    // case and -1 everywhere else.
                                    updateCropHandles(handleIndex);
                                    invalidate();
                                } else {
                                    int opposite = (handleIndex + 2) % cropHandles.length;
                                    float min = Math.min(event.getX(primaryPointer), cropHandles[opposite].centerX);
                                    float max = Math.max(event.getX(primaryPointer), cropHandles[opposite].centerX);
                                    float min1 = Math.min(event.getY(primaryPointer), cropHandles[opposite].centerY);
                                    float max1 = Math.max(event.getY(primaryPointer), cropHandles[opposite].centerY);
                                    cropRect.set(min, min1, max, max1);
                                    baseWidth = Math.abs(max - min) / scale;
                                    baseHeight = Math.abs(max1 - min1) / scale;
                                    handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24.0F;
                                    cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6.0F;
                                    createHandles(cropHandles, cropRect);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                boxShape.move(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            // A grabbed handle follows the primary finger, mapped into bitmap
                            // coordinates.
                            if (boxShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                boxShape.resizeHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                circleShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (circleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                circleShape.dragHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                // A body drag moves the whole line in path mode, or only the
                                // selected arrow in arrow mode, and only when that arrow's mode
                                // is 0.
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    lineShape.translate(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].centerX, lineShape.handles[end].centerY, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).mode == 0) {
                                    lineShape.moveSegment(selectedIndex, dx, dy);
                                    listener.focusPoint(-100.0F, -100.0F, false);
                                }
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            // In path mode, adjustSegments also receives ortho.
                            if (lineShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    lineShape.adjustSegments(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y], ortho);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        listener.focusPoint(lineShape.handles[handleIndex].centerX,
                                                lineShape.handles[handleIndex].centerY, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).mode == 0) {
                                    lineShape.dragSegmentHandle(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                        listener.focusPoint(lineShape.handles[end].centerX, lineShape.handles[end].centerY, true);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                triangleShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (triangleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                triangleShape.moveVertex(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                                invalidate();
                            }
                            if (triangleShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                triangleShape.setRotation(angle + triangleShape.rotation);
                                triangleShape.updateLayout();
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                rhombusShape.move(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (rhombusShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                rhombusShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                                invalidate();
                            }
                            if (rhombusShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                rhombusShape.setAngle(angle + rhombusShape.angle);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                capsuleShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (capsuleShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                capsuleShape.dragHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                            if (polygonTool != null && hitState == 0) {
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                polygonTool.move(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (polygonTool != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                polygonTool.dragVertex(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                                invalidate();
                            }
                            if (polygonTool != null && hitState == 2 && primaryPointer != -1
                                    && secondaryPointer != -1 && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                polygonTool.setRotation(angle + polygonTool.angle);
                                polygonTool.updateVertices();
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                starShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (starShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                starShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                                invalidate();
                            }
                            if (starShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                starShape.setAngle(angle + starShape.angle);
                                starShape.repositionVertices();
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                cloudShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (cloudShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                cloudShape.dragHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                flowArrowShape.move(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                invalidate();
                            }
                            if (flowArrowShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                flowArrowShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                arrowShape.translate(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (arrowShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                arrowShape.adjustPoint(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y], null, null);
                                invalidate();
                            }
                            if (arrowShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                arrowShape.setRotation(angle + arrowShape.rotation);
                                arrowShape.recenter();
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                if (arrowMode == 0) {
                                    lineShape.translate(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(lineShape.handles[end].centerX, lineShape.handles[end].centerY, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).mode == 0) {
                                    lineShape.moveSegment(selectedIndex, dx, dy);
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
                                    lineShape.adjustSegments(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y], ortho);
                                    lineShape.updateHandles();
                                    if (guideEnabled == 1) {
                                        listener.focusPoint(lineShape.handles[handleIndex].centerX,
                                                lineShape.handles[handleIndex].centerY, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1 && selectedIndex < lineShape.segments.size()
                                        && lineShape.segments.get(selectedIndex).mode == 0) {
                                    lineShape.dragSegmentHandle(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                        listener.focusPoint(lineShape.handles[end].centerX, lineShape.handles[end].centerY, true);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                if (arrowMode == 0 && selectedIndex == -1) {
                                    polygonShape.translate(dx, dy);
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(polygonShape.endPoints[end].centerX,
                                                polygonShape.endPoints[end].centerY, true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1
                                        && selectedIndex < polygonShape.segments.size()
                                        && polygonShape.segments.get(selectedIndex).mode == 0) {
                                    polygonShape.slideSegment(selectedIndex, dx, dy);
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
                                    polygonShape.adjustNeighbors(handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y], ortho);
                                    polygonShape.updateEndPoints();
                                    if (guideEnabled == 1) {
                                        // With the guide on, the marker follows the dragged vertex
                                        // through the snap point at handleIndex.
                                        ArrayList<ControlPoint> snapPoints = polygonShape.getPointsWithEnds();
                                        listener.focusPoint(snapPoints.get(handleIndex).centerX, snapPoints.get(handleIndex).centerY,
                                                true);
                                    }
                                } else if (arrowMode == 1 && selectedIndex != -1
                                        && selectedIndex < polygonShape.segments.size()
                                        && polygonShape.segments.get(selectedIndex).mode == 0) {
                                    polygonShape.setSegmentControl(selectedIndex, handleIndex,
                                            (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                            (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                    polygonShape.updateEndPoints();
                                    if (guideEnabled == 1) {
                                        int end;
                                        if (Math.random() < 0.5) {
                                            end = 0;
                                        } else {
                                            end = 1;
                                        }
                                        listener.focusPoint(polygonShape.endPoints[end].centerX,
                                                polygonShape.endPoints[end].centerY, true);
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
                            PointF imgPoint = new PointF((pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                    (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                            // Each move point is drawn and recorded; the commit happens on
                            // ACTION_UP.
                            sketchTool.drawPreview(bitmap, imgPoint.x, imgPoint.y);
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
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
                                textTool.stretchHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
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
                                textTool.updateHandlePositions();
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
                                float dx = (pt.x - lastTouchX) / matrixValues[Matrix.MSCALE_X];
                                float dy = (pt.y - lastTouchY) / matrixValues[Matrix.MSCALE_Y];
                                imageShape.offset(dx, dy);
                                touchPoints[0] = pt.x;
                                touchPoints[1] = pt.y;
                                lastTouchX = pt.x;
                                lastTouchY = pt.y;
                                invalidate();
                            }
                            if (imageShape != null && hitState == 1 && handleIndex != -1 && primaryPointer != -1
                                    && event.getPointerCount() > primaryPointer) {
                                imageShape.moveHandle(handleIndex,
                                        (event.getX(primaryPointer) - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X],
                                        (event.getY(primaryPointer) - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);
                                // The image shape recomputes itself from its handles after each
                                // handle move.
                                imageShape.scaleBitmap();
                                invalidate();
                            }
                            if (imageShape != null && hitState == 2 && primaryPointer != -1 && secondaryPointer != -1
                                    && event.getPointerCount() > primaryPointer
                                    && event.getPointerCount() > secondaryPointer) {
                                PointF first = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                                PointF second = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));
                                double angle = computeRotation(first, second, touchPoints);
                                imageShape.setAngle(angle + imageShape.angle);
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
                            float imgX = (pt.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                            float imgY = (pt.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
                            // Eraser moves repeat the ACTION_DOWN steps in the same order.
                            eraseTool.setCenter(imgX, imgY);
                            eraseTool.drawMarker(bitmap);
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
                                        listener.onModeEntered(EditTool.LINE);
                                    } else if (currentToolName != null && currentToolName.equals("drawpolygon")
                                            && polygonShape != null && arrowMode == 1 && selectedIndex != -1) {
                                        setColors(polygonShape.strokeColor, polygonShape.fillColor);
                                        setSetting("linewidth", String.valueOf(polygonShape.strokeWidth));
                                        setSetting("linestyle", String.valueOf(polygonShape.dashStyle));
                                        setSetting("shapestyle", String.valueOf(polygonShape.paintMode));
                                        selectedIndex = -1;
                                        listener.onModeEntered(EditTool.POLYLINE);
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
                                        if (boxAspectRatio == 0) {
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
                            if (boxShape != null && !boxShape.axisAligned && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case OVAL:
                            if (circleShape != null && !circleShape.visible && hitState == 0) {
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
                                    listener.onModeEntered(EditTool.LINE);
                                }
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case TRIANGLE:
                            if (triangleShape != null && !triangleShape.creating && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case RHOMBUS:
                            if (rhombusShape != null && !rhombusShape.axisAligned && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case CAPSULE:
                            if (capsuleShape != null && !capsuleShape.isLine && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case REGULARPOLYGON:
                            if (polygonTool != null && !polygonTool.active && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case STAR:
                            if (starShape != null && !starShape.initialized && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case CLOUD:
                            if (cloudShape != null && !cloudShape.needsRebuild && hitState == 0) {
                                touchPoints[2] = pt.x;
                                touchPoints[3] = pt.y;
                                secondaryPointer = event.getActionIndex();
                                hitState = 2;
                            }
                            break touch;
                        case FLOWARROW:
                            if (flowArrowShape != null && !flowArrowShape.axisAligned && hitState == 0) {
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
                                    setSetting("shapestyle", String.valueOf(polygonShape.paintMode));
                                    selectedIndex = -1;
                                    listener.onModeEntered(EditTool.POLYLINE);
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
                    if (currentTool == EditTool.CROP) {
                        // Lifting the second crop finger releases only the second handle, and the
                        // first keeps dragging.
                        if (cropEnabled == 1 && secondHandleIndex != -1 && event.getActionIndex() == secondaryPointer) {
                            secondHandleIndex = -1;
                            secondaryPointer = -1;
                            createHandles(cropHandles, cropRect);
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
     * 1 selects CROP; any other value selects ZOOMSELECT. The choice is kept in cropMode and applied
     * at once.
     */
    public void setCropBoxAuto(int mode) {
        try {
            if (mode == 1)
                cropMode = EditTool.CROP;
            else
                cropMode = EditTool.ZOOMSELECT;
            setMode(cropMode);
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
                cropMode = EditTool.ZOOMSELECT;
                // Needs cropRect and cropHandles already allocated; if they are null the
                // NullPointerException is caught and reported, and the reset is left partial.
                cropRect.set(0, 0, 0, 0);
                centerX = 0;
                centerY = 0;
                baseWidth = 0;
                baseHeight = 0;
                scale = 1;
                handleRadius = 0;
                cornerLength = 0;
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
    public void setMode(EditTool mode) {
        // Assigned before the try, so currentTool holds the new value even when building its tool
        // fails.
        currentTool = mode;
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
                    cloudShape = new CloudShape(imageWidth / 2f, imageHeight / 2f, 0,0, arrowStyle,shapeTag);
                    // The cloud gets an empty label using the current text settings, so text edits
                    // in this mode have a target from the start.
                    cloudShape.createLabel("", Integer.parseInt(getAttribute("textfont")), Float.parseFloat(getAttribute("textsize")), color, Integer.parseInt(getAttribute("textstyle")));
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

                    lineShape.setStyle(color,
                            Float.parseFloat(getAttribute("linewidth")),
                            Integer.parseInt(getAttribute("linestyle")));


                    lineShape.addSegment(arrowWidth, arrowHeight, color, fillColor, Float.parseFloat(getAttribute("linewidth")),
                            Integer.parseInt(getAttribute("shapestyle")), arrowStyle);
                    lineShape.updateHandles();
                    selectedIndex = 0;
                    arrowMode = 0;
                    // Marks the first segment active, matching selectedIndex 0. This relies on the
                    // line having at least one segment once its arrow style is set; with none,
                    // get(0) throws and the exception is reported.
                    lineShape.segments.get(0).setMode(1);
                    // Only this mode notifies the listener here, so listener must be set before
                    // LINEWITHARROW is chosen.
                    listener.onModeChanged(mode);
                    break;
                case POLYLINE:
                    arrowMode = 0;
                    selectedIndex = -1;
                    break;
                case SKETCH:
                    sketchTool = new PathStroke(context);
                    sketchTool.setStyle(color, Float.parseFloat(getAttribute("linewidth")), Integer.parseInt(getAttribute("linestyle")));
                    break;
                case POINT:
                    pointTool = new SelectionRect(color, (int) Float.parseFloat(getAttribute("drawsize")));
                    break;
                case TEXT:
                    textTool = new Annotation("", Integer.parseInt(getAttribute("textfont")),
                            Float.parseFloat(getAttribute("textsize")), color, Integer.parseInt(getAttribute("textstyle")));
                    // Starts with zero height and defaultWidth across, centred: for imageWidth
                    // 1000 and width 150 the box spans x 425 to 575.
                    textTool.bounds = new RectF(imageWidth / 2f - defaultWidth / 2, imageHeight / 2f,
                            imageWidth / 2f + defaultWidth / 2, imageHeight / 2f);// Default width and height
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
            switch (currentTool) {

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
    public void setParametersToSelectedObjectParameters(LayerItem actionCursor) {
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
            switch (actionCursor.layerName) {
                case "drawline":
                    EditableLine line = (EditableLine) actionCursor.content;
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
                        lineWidth = arrow.bounds[5];
                        shapeStyle = arrow.paintMode;
                        arrowType = arrow.type;

                    }
                    break;
                case "flowarrow":
                    FlowArrowShape flowArrow = (FlowArrowShape) actionCursor.content;
                    lineColor = flowArrow.strokeColor;
                    fillColor = flowArrow.fillColor;
                    lineWidth = flowArrow.bounds[5];
                    shapeStyle = flowArrow.fillMode;
                    if (flowArrow.label != null) {
                        textColorVal = flowArrow.label.textColor;
                        textFont = flowArrow.label.fontFamily;
                        textSize = flowArrow.label.textSize;
                        textStyle = flowArrow.label.fontStyle;
                    }
                    break;
                case "spray":
                    lineColor = ((SprayObject) actionCursor.content).color;
                    break;
                case "text":
                    Annotation textTool = (Annotation) actionCursor.content;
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
                    EllipseShape circle = (EllipseShape) actionCursor.content;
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
                    TriangleShape triangle = (TriangleShape) actionCursor.content;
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
                    QuadShape rhombus = (QuadShape) actionCursor.content;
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
                    CapsuleShape capsule = (CapsuleShape) actionCursor.content;
                    lineColor = capsule.strokeColor;
                    fillColor = capsule.fillColor;
                    lineWidth = capsule.bounds[5];
                    lineStyle = capsule.dashStyle;
                    shapeStyle = capsule.drawMode;
                    if (capsule.label != null) {
                        textColorVal = capsule.label.textColor;
                        textFont = capsule.label.fontFamily;
                        textSize = capsule.label.textSize;
                        textStyle = capsule.label.fontStyle;
                    }
                    break;
                case "regularpolygon":
                    RegularPolygonShape polygon = (RegularPolygonShape) actionCursor.content;
                    lineColor = polygon.strokeColor;
                    fillColor = polygon.fillColor;
                    lineWidth = polygon.bounds[5];
                    lineStyle = polygon.dashStyle;
                    shapeStyle = polygon.paintMode;
                    arrowType = polygon.sideCode;
                    if (polygon.label != null) {
                        textColorVal = polygon.label.textColor;
                        textFont = polygon.label.fontFamily;
                        textSize = polygon.label.textSize;
                        textStyle = polygon.label.fontStyle;
                    }
                    break;
                case "star":
                    StarShape star = (StarShape) actionCursor.content;
                    lineColor = star.strokeColor;
                    fillColor = star.fillColor;
                    lineWidth = star.bounds[5];
                    lineStyle = star.dashStyle;
                    shapeStyle = star.drawMode;
                    arrowType = star.shapeType;
                    if (star.label != null) {
                        textColorVal = star.label.textColor;
                        textFont = star.label.fontFamily;
                        textSize = star.label.textSize;
                        textStyle = star.label.fontStyle;
                    }
                    break;
                case "cloud":
                    CloudShape cloud = (CloudShape) actionCursor.content;
                    lineColor = cloud.strokeColor;
                    fillColor = cloud.fillColor;
                    lineWidth = cloud.bounds[5];
                    lineStyle = cloud.dashType;
                    shapeStyle = cloud.paintMode;
                    arrowType = cloud.sides;
                    if (cloud.label != null) {
                        textColorVal = cloud.label.textColor;
                        textFont = cloud.label.fontFamily;
                        textSize = cloud.label.textSize;
                        textStyle = cloud.label.fontStyle;
                    }
                    break;
                case "arrow": {
                    ArrowShape arrow = (ArrowShape) actionCursor.content;
                    lineColor = arrow.strokeColor;
                    fillColor = arrow.fillColor;
                    lineWidth = arrow.bounds[5];
                    shapeStyle = arrow.paintMode;
                    arrowType = arrow.type;
                    break;
                }
                case "drawbox":
                    RotatableShape squareShape = (RotatableShape) actionCursor.content;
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
                    CurvePath curve = (CurvePath) actionCursor.content;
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
                        lineWidth = arrow.bounds[5];
                        shapeStyle = arrow.paintMode;
                        arrowType = arrow.type;
                    }
                    break;
                case "drawsketch":
                    lineColor = ((PathStroke) actionCursor.content).color;
                    break;
                // Images carry no style, so current settings pass through unchanged.
                case "insertimage":
                    break;
                case "point":
                    lineColor = ((SelectionRect) actionCursor.content).color;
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
     * Rebuilds the crop box around (centerX, centerY) at baseWidth and baseHeight times scale.
     * Example: baseWidth 600, baseHeight 400, scale 1.5 gives a 900 x 600 box, handleRadius
     * 600 / 24 = 25 and cornerLength 600 / 6 = 100.
     */
    public void setScale(float scale) {
        this.scale = scale;
        try {
            // Both sizes follow the shorter side, so handles stay in proportion in tall or wide
            // boxes. After setCroppable(0) has zeroed baseWidth and baseHeight, everything here
            // comes out zero.
            handleRadius = Math.min(baseWidth * scale, baseHeight * scale) / 24;
            cornerLength = Math.min(baseWidth * scale, baseHeight * scale) / 6;
            cropRect.set(centerX - baseWidth * scale / 2, centerY - baseHeight * scale / 2, centerX + baseWidth * scale / 2, centerY + baseHeight * scale / 2);
            createHandles(cropHandles, cropRect);
            // Scale and handles are always updated, but only CROP mode redraws right away.
            if (currentTool == EditTool.CROP) invalidate();

        } catch (Exception e) {
            e.printStackTrace();
            errorLogger.reportAsync(context, e, "imageeditoverlayview");
        }
    }

    public void setSelectedArrowIndex(int index) {
        this.selectedIndex = index;
    }

    public void setSnap(int enabled) {
        this.guideEnabled = enabled;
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
    public void setWithText(int withText) {
        shapeTag = withText;
    }
}
