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
import android.util.AttributeSet;
import android.widget.ImageView;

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
import com.brarovik.flo.shape2.PointShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;
import java.util.Arrays;

public class OverlayView extends ImageView {

    OverlayListener listener;

    /**
     * These are unscaled sizes, and multiplying them by scale gives the on-screen size of the crop
     * rect.
     */
    float baseWidth, baseHeight;
    ArrayList<BoundsPair> edgePairs;

    float [] matrixValues;
    Matrix matrix;
    Bitmap bitmap;
    int arrowMode;

    int secondaryPointer = -1;
    double dragDistance;

    Object currentObject = null;

    int hitState;
    int imageWidth, imageHeight;

    TransformShape imageShape;
    TriangleShape triangleShape;
    RegularPolygonShape polygonTool;
    Annotation textTool;
    RotatableShape boxShape;
    CurvePath polygonShape;
    int selectedIndex;
    EditableLine lineShape;
    int editMode;
    EllipseShape circleShape;
    PointMarker eraseTool;
    StarShape starShape;
    CloudShape cloudShape;
    CapsuleShape capsuleShape;
    CrashReporter errorLogger;
    QuadShape rhombusShape;
    FlowArrowShape flowArrowShape;
    SprayObject sprayTool;
    PickTool pickTool;
    PointShape pointTool;
    ArrowShape arrowShape;
    public interface OverlayListener {
        int hitTest(float x, float y);
        void focusPoint(float x, float y, boolean zoom);
        void onActionAt(int x, float y, float dx);
        void onSizeChange(int w, int h);
        void onShapeSelected(Annotation shape);
        void editText(Annotation tool, int editMode);
        void onPropertyChanged(String sProperty, Object newValue);
        void onModeEntered(EditTool newMode);
        void onPropertySet(String sProperty, Object newValue);
        void onModeExited(EditTool currentMode);
        void onModeChanged(EditTool currentMode);
        void onItemAdded(int size);
        void onFillChanged(int fillColor);
        void clearSelection();
    }
    private final String logTag;
    int strokeColor;
    LineSet fillTool;
    float[] cornerOffsets;

    boolean cropDragging;
    /**
     * The crop rect is in view pixels. Its size equals baseWidth and baseHeight times scale.
     */
    RectF cropRect;
    EditTool currentTool;
    EditTool cropMode;
    String currentToolName;
    PathStroke pathStroke;
    float cornerLength;
    float scale;
    boolean pendingSave = false;
    String[][] attributeTable;
    int activePointer2 = -1;
    float lastTouchX, lastTouchY;

    // Angle between the line a->b and the line given by c as {x0, y0, x1, y1}
    public double angleBetween(PointF a, PointF b, float[] c) {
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
    int selectedHandleIndex;
    int selectedShapeIndex;
    ArrayList<Rect> fillRects;
    Paint fillPaint;
    int arrowStyle, guideEnabled, boxAspectRatio, activePointer, canvasHeight, ortho, snapToPoints, croppableFlag, cropEnabled;
    int color, fillColor, textColor;
    int highlightColor = Color.argb(255, 241, 225, 35);
    Context context;
    boolean showGuides = false;
    boolean touchEnabled;

    Canvas canvas;

    // Flood-fills the bitmap from the tapped pixel with the fill tool's color
    public void pickColorAt(float x, float y) {
        try {
            // The coordinates are cut to whole pixels. getPixel throws for a point outside the
            // bitmap, and that failure ends up in the reporter below.
            Point pt = new Point((int) x, (int) y);
            int fillMarker = bitmap.getPixel(pt.x, pt.y);
            canvas = new Canvas(bitmap);
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1);
            fillPaint.setColor(fillTool.color);
            // The fill is skipped when the tapped pixel already has the fill color, since filling
            // would change nothing. The tool is only enabled when a fill actually runs.
            if (fillMarker != fillTool.color) {
                fillTool.setEnabled(true);
                floodFill(pt, fillMarker, fillTool.color);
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

    public void setShapeParams(float sl, int dimension2, int color, float drawSize, int shapeStyle, boolean prefTouch) {
        try {
            this.color = color;
            // The values are stored as strings under these keys: sl under "dimension1" and
            // dimension2 under "value1". getAttribute reads them back from the same places.
            setSetting("dimension1", String.valueOf(sl));
            setSetting("value1", String.valueOf(dimension2));
            setSetting("drawsize", String.valueOf(drawSize));
            setSetting("value2", String.valueOf(shapeStyle));
            if (sprayTool != null) sprayTool.resetProperties(sl, dimension2, color, drawSize, shapeStyle, prefTouch);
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
    int antiAliasForErase = 0;
    int touchSlop = 8;
    int handleSize = 96;
    float arrowWidth = 40;
    float arrowHeight = 40;
    int defaultColor = Color.parseColor("#ff69b4");
    float defaultTextWidth = 150;
    float defaultHeight = 150;

    // Returns the requested handle of the last matching shape layer, skipping the first three layers
    public ControlPoint findShapeHandle(ArrayList<LayerItem> objectList, int i, int handleIndex) {
        ControlPoint handle = null;
        try {
            // Later matches overwrite earlier ones, so the last matching layer wins. A handleIndex
            // out of range throws and ends the loop, and the method then returns whatever an
            // earlier layer matched, or null. Layer names not listed leave the result unchanged.
            for (int j = 3; j < objectList.size(); j++) {
                LayerItem item = objectList.get(j);
                if (item.layerType == i) {
                    switch (item.layerName) {
                        case "drawbox":
                            handle = (ControlPoint) ((RotatableShape) item.content).getCornersAndMidpoints().get(handleIndex);
                            break;
                        case "drawcircle":
                            handle = (ControlPoint) ((EllipseShape) item.content).computeHandles().get(handleIndex);
                            break;
                        case "triangle":
                            handle = (ControlPoint) ((TriangleShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "rhombus":
                            handle = (ControlPoint) ((QuadShape) item.content).getOutlineHandles().get(handleIndex);
                            break;
                        case "capsule":
                            handle = (ControlPoint) ((CapsuleShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "regularpolygon":
                            handle = (ControlPoint) ((RegularPolygonShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "star":
                            handle = (ControlPoint) ((StarShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "cloud":
                            handle = (ControlPoint) ((CloudShape) item.content).getHandles().get(handleIndex);
                            break;
                        case "flowarrow":
                            handle = (ControlPoint) ((FlowArrowShape) item.content).getHandles().get(handleIndex);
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
            // activePointer and canvasHeight hold the view width and height. They stay 0 until
            // onSizeChanged runs.
            activePointer = 0;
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
            strokeColor = 1;
            cornerOffsets = new float[]{0, 0, 0, 0};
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
            selectedHandleIndex = -1;
            selectedShapeIndex = -1;
            touchEnabled = true;
            color = defaultColor;
            fillColor = defaultColor;
            textColor = defaultColor;
            // Row 0 holds the keys and row 1 the default values, matched by index, so both rows
            // must keep the same order and length. getAttribute depends on this.
            attributeTable =
                    new String[][]{{"linewidth", "linestyle", "textfont", "textsize", "textstyle", "shapestyle", "drawsize", "dimension1", "dimension2", "value1", "value2"},
                            {String.valueOf(defaultLineWidth), String.valueOf(defaultLineStyle), "1", String.valueOf(defaultTextSize),
                                    String.valueOf(defaultTextStyle), String.valueOf(defaultShapeStyle), String.valueOf(defaultDrawSize), String.valueOf(defaultDimension1), "0", String.valueOf(defaultValue1), String.valueOf(defaultValue2)}};

            arrowStyle = 1;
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
            activePointer = 0;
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
            strokeColor = 1;
            cornerOffsets = new float[]{0, 0, 0, 0};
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
            selectedHandleIndex = -1;
            selectedShapeIndex = -1;
            touchEnabled = true;
            color = defaultColor;
            fillColor = defaultColor;
            textColor = defaultColor;
            attributeTable =
                    new String[][]{{"linewidth", "linestyle", "textfont", "textsize", "textstyle", "shapestyle", "drawsize", "dimension1", "dimension2", "value1", "value2"},
                            {String.valueOf(defaultLineWidth), String.valueOf(defaultLineStyle), "1", String.valueOf(defaultTextSize),
                                    String.valueOf(defaultTextStyle), String.valueOf(defaultShapeStyle), String.valueOf(defaultDrawSize), String.valueOf(defaultDimension1), "0", String.valueOf(defaultValue1), String.valueOf(defaultValue2)}};

            arrowStyle = 1;
            guideEnabled = 1;
            ortho = 0;
            snapToPoints = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs two rects for edge comparison. Each check allows 1 px of slack before x counts as
     * extending past y.
     */
    class BoundsPair {
        Rect x;
        Rect y;
        int index;

        // check whether rect x extends beyond the left or right edge of rect y
        public boolean extendsLeft() {
            // x must lie at least 2 px beyond the edge of y to count.
            return this.x.left < this.y.left - 1;
        }

        public boolean extendsRight() {
            return this.x.right > this.y.right + 1;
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

    public void setStrokeParams(int arrowStyle, float width, int color) {
        try {
            this.color = color;
            setSetting("value2", String.valueOf(arrowStyle));
            setSetting("drawsize", String.valueOf(width));
            // The view is redrawn only when an erase tool exists. Otherwise only the settings are
            // stored.
            if (eraseTool != null) {
                eraseTool.configure(arrowStyle, width, color);
                invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLogger.reportAsync(context, ex, logTag);
        }
    }

    public void setTextStyle(int font, float size, int backColor, int border) {
        try {
            // While a shape other than an Annotation is selected in ZOOMSELECT, the color goes to
            // textColor and leaves the shape color unchanged.
            if ((currentTool==EditTool.ZOOMSELECT) && (currentObject != null) && (currentToolName != null) && !(currentObject instanceof Annotation)) {
                textColor = backColor;
            } else {
                this.color = backColor;
            }
            setSetting("textfont", String.valueOf(font));
            setSetting("textsize", String.valueOf(size));
            setSetting("textstyle", String.valueOf(border));
            // Apply the text style to the label of the shape being edited
            switch (currentTool) {

                case RHOMBUS: {
                    // Labels are restyled only while editMode is 1 and the shape already has a
                    // label. In any other state only the stored settings change.
                    if (rhombusShape != null && editMode == 1) {
                            if (rhombusShape.label != null){
                                rhombusShape.label.setTextStyle(rhombusShape.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case TRIANGLE: {
                    if (triangleShape != null && editMode == 1) {
                        if (triangleShape.label != null){
                            triangleShape.label.setTextStyle(triangleShape.label.text, font, size, backColor, border);
                        }
                    }
                    break;
                }
                case CAPSULE: {
                    if (capsuleShape != null && editMode == 1) {
                            if (capsuleShape.label != null){
                                capsuleShape.label.setTextStyle(capsuleShape.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case REGULARPOLYGON: {
                    if (polygonTool != null && editMode == 1) {
                            if (polygonTool.label != null){
                                polygonTool.label.setTextStyle(polygonTool.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case OVAL: {
                    if (circleShape != null && editMode == 1) {
                            if (circleShape.label != null){
                                circleShape.label.setTextStyle(circleShape.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case FLOWARROW: {
                    if (flowArrowShape != null && editMode == 1) {
                        if (flowArrowShape.label != null){
                            flowArrowShape.label.setTextStyle(flowArrowShape.label.text, font, size, backColor, border);
                        }
                    }
                    break;
                }
                case CLOUD: {
                    if (cloudShape != null && editMode == 1) {
                        if (cloudShape.label != null){
                            cloudShape.label.setTextStyle(cloudShape.label.text, font, size, backColor, border);
                        }
                    }
                    break;
                }
                case STAR: {
                    if (starShape != null && editMode == 1) {
                            if (starShape.label != null){
                                starShape.label.setTextStyle(starShape.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case BOX: {
                    if (boxShape != null && editMode == 1) {
                            if (boxShape.label != null){
                                boxShape.label.setTextStyle(boxShape.label.text, font, size, backColor, border);
                            }
                    }
                    break;
                }
                case TEXT: {
                    if (textTool != null) {
                        textTool.setTextStyle(textTool.text, font, size, backColor, border);
                    }
                    break;
                }
                case ZOOMSELECT: {
                    if (textTool != null) {
                        if (currentObject!=null)
                            if (currentObject instanceof Annotation)
                                textTool.setTextStyle(textTool.text, font, size, backColor, border);
                    }
                    // applyToolEdit runs in ZOOMSELECT even when nothing is selected. The text
                    // tool itself is restyled only when the selection is an Annotation.
                    applyToolEdit(false, false, false, "", font, size, backColor, border);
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
            // The relative crop center is measured against the old size before activePointer and
            // canvasHeight are replaced, so these two lines must stay above the assignments. The
            // sum over twice the size is the center over the size: a center of 300 in a 600-wide
            // view gives 0.5, which puts centerX at 400 after a resize to 800. Before the first
            // size change both fields are 0, and float division by 0 yields NaN or Infinity
            // instead of throwing.
            float proportionX = (cropRect.left + cropRect.right) / (activePointer * 2);
            float proportionY = (cropRect.top + cropRect.bottom) / (canvasHeight * 2);
            activePointer = w;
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
                constrainCropRect(-1);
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
    public void constrainCropRect(int cornerId) {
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
                    } else if (cropRect.right - cropRect.left > activePointer) {
                        baseWidth = activePointer / scale;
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
                    } else if (cropRect.right - cropRect.left > activePointer) {
                        cropRect.left = 0;
                        cropRect.right = activePointer;
                        baseWidth = activePointer / scale;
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
            } else if (cropRect.right > activePointer) {
                cropRect.right = activePointer;
                cropRect.left = activePointer - baseWidth * scale;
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

}
