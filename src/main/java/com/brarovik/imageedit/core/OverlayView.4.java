package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EditorComponent;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadrilateralShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.shape2.TriangleShape;
import com.brarovik.flo.shape.LineSet;
import com.brarovik.flo.tools.PathSynth;
import com.brarovik.flo.shape.PointMarker;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.errorlog.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ImageView that holds the state of the active editing tool and its crop box. Each tool's shape
 * lives in its own field, and resetting or switching tools clears that field.
 */
public class OverlayView extends ImageView {
    Context context;
    Matrix matrix;
    CrashReporter errorLogger;
    int canvasHeight;
    int canvasWidth;

    float scale, baseWidth, baseHeight, aspectRatio, centerX, centerY, handleRadius, cornerLength;
    RectF cropRect;
    ControlPoint[] cropHandles;
    float[] matrixValues;
    int imageWidth, imageHeight, boxAspectRatio, selectedIndex, arrowMode;
    int color, fillColor, arrowStyle, editMode;
    int viewState;
    PathSynth sketchTool;
    EditorComponent boxShape;
    EllipseShape circleShape;
    EditableLine lineShape;
    TriangleShape triangleShape;
    QuadrilateralShape rhombusShape;
    CapsuleShape capsuleShape;
    RegularPolygonShape polygonTool;
    StarShape starShape;
    CloudShape cloudShape;
    FlowArrowShape flowArrowShape;
    TransformShape imageShape;
    Bitmap bitmap;
    EditTool currentTool;
    String currentToolName;
    PointMarker eraseTool;
    SprayObject sprayTool;
    ColorPickerOverlay pickTool;
    SelectionRect pointTool;
    int hitState;
    CurvePath polygonShape;
    LineSet fillTool;
    Canvas canvas;
    Paint fillPaint;
    ArrowShape arrowShape;
    Object currentObject = null;
    boolean showGuides = false;
    ControlPoint selectedHandle;
    ArrayList<ControlPoint> handleList;
    Annotation textTool;
    // Row 0 holds the setting keys, row 1 the matching values.
    String[][] attributeTable;

    /**
     * Callbacks from the overlay to its host.
     */
    public interface OverlayListener {
        void onActionAt(int action, float x, float y);

        void onPropertyChanged(String key, Object value);

        void onPropertySet(String key, Object value);

        void focusPoint(float x, float y, boolean zoom);

        void onSizeChange(int width, int height);

        void onModeEntered(EditTool tool);

        void onModeExited(EditTool tool);

        void onModeChanged(EditTool tool);

        void onShapeSelected(Annotation shape);

        int hitTest(float x, float y);

        void onItemAdded(int code);

        void editText(Annotation shape, int action);

        void clearSelection();

        void onFillChanged(int fillColor);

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
                        starShape.setStyle(strokeColor, fillColor, lineWidth, lineStyle, pathStyle, arrowLineStyle);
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
                        arrowShape.setStyle(null, null, strokeColor, fillColor, lineWidth, pathStyle, arrowLineStyle);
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
                            arrowShape.setStyle(null, null, strokeColor, fillColor, lineWidth,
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
                        if (((EditorComponent) currentObject).label != null) {
                            ((EditorComponent) currentObject).label.setHint("");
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
                        if (((QuadrilateralShape) currentObject).label != null) {
                            ((QuadrilateralShape) currentObject).label.setHint("");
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
                                boxShape.label.setProperties(text, boxShape.label.font, boxShape.label.size,
                                        boxShape.label.color, boxShape.label.style);
                            } else {
                                boxShape.label.setProperties(boxShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "drawcircle":
                        if (circleShape != null && circleShape.label != null) {
                            if (deselect) {
                                circleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                circleShape.label.setProperties(text, circleShape.label.font, circleShape.label.size,
                                        circleShape.label.color, circleShape.label.style);
                            } else {
                                circleShape.label.setProperties(circleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "triangle":
                        if (triangleShape != null && triangleShape.label != null) {
                            if (deselect) {
                                triangleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                triangleShape.label.setProperties(text, triangleShape.label.font,
                                        triangleShape.label.size, triangleShape.label.color,
                                        triangleShape.label.style);
                            } else {
                                triangleShape.label.setProperties(triangleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "rhombus":
                        if (rhombusShape != null && rhombusShape.label != null) {
                            if (deselect) {
                                rhombusShape.label.setEditing(reselect);
                            } else if (rerender) {
                                rhombusShape.label.setProperties(text, rhombusShape.label.font,
                                        rhombusShape.label.size, rhombusShape.label.color, rhombusShape.label.style);
                            } else {
                                rhombusShape.label.setProperties(rhombusShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "capsule":
                        if (capsuleShape != null && capsuleShape.label != null) {
                            if (deselect) {
                                capsuleShape.label.setEditing(reselect);
                            } else if (rerender) {
                                capsuleShape.label.setProperties(text, capsuleShape.label.font,
                                        capsuleShape.label.size, capsuleShape.label.color, capsuleShape.label.style);
                            } else {
                                capsuleShape.label.setProperties(capsuleShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "regularpolygon":
                        if (polygonTool != null && polygonTool.label != null) {
                            if (deselect) {
                                polygonTool.label.setEditing(reselect);
                            } else if (rerender) {
                                polygonTool.label.setProperties(text, polygonTool.label.font, polygonTool.label.size,
                                        polygonTool.label.color, polygonTool.label.style);
                            } else {
                                polygonTool.label.setProperties(polygonTool.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "star":
                        if (starShape != null && starShape.label != null) {
                            if (deselect) {
                                starShape.label.setEditing(reselect);
                            } else if (rerender) {
                                starShape.label.setProperties(text, starShape.label.font, starShape.label.size,
                                        starShape.label.color, starShape.label.style);
                            } else {
                                starShape.label.setProperties(starShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "cloud":
                        if (cloudShape != null && cloudShape.label != null) {
                            if (deselect) {
                                cloudShape.label.setEditing(reselect);
                            } else if (rerender) {
                                cloudShape.label.setProperties(text, cloudShape.label.font, cloudShape.label.size,
                                        cloudShape.label.color, cloudShape.label.style);
                            } else {
                                cloudShape.label.setProperties(cloudShape.label.text, font, textSize, textColor,
                                        textStyle);
                            }
                        }
                        break;
                    case "flowarrow":
                        if (flowArrowShape != null && flowArrowShape.label != null) {
                            if (deselect) {
                                flowArrowShape.label.setEditing(reselect);
                            } else if (rerender) {
                                flowArrowShape.label.setProperties(text, flowArrowShape.label.font,
                                        flowArrowShape.label.size, flowArrowShape.label.color,
                                        flowArrowShape.label.style);
                            } else {
                                flowArrowShape.label.setProperties(flowArrowShape.label.text, font, textSize,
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

    class BoundsPair {
        int index;
        Rect bounds;
        Rect bounds2;

        /**
         * Needs a margin of more than one pixel. A left of 10 against 12 counts as extending,
         * while 11 against 12 does not.
         */
        public boolean extendsLeft() {
            return bounds.left < bounds2.left - 1;
        }

        public boolean extendsRight() {
            return bounds.right > bounds2.right + 1;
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

}
