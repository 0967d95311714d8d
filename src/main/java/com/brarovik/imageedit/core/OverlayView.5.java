package com.brarovik.imageedit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.ImageView;

import com.brarovik.flo.errorlog.CrashReporter;
import com.brarovik.flo.shape.PointMarker;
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
import com.brarovik.flo.shape2.RotatableRect;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.StickerShape;
import com.brarovik.flo.shape2.TextShape;
import com.brarovik.flo.shape2.TriangleShape;

import java.util.ArrayList;

/**
 * ImageView that draws the working bitmap and the shape currently being edited under the view
 * matrix. There is one field per tool, and the switches dispatch on currentTool.
 */
public class OverlayView extends ImageView {
    CrashReporter errorLogger;
    Context context;
    Matrix matrix;
    DrawMode currentTool;
    OverlayListener listener;
    float[] matrixValues;
    Object currentObject = null;
    Bitmap bitmap;
    /**
     * -1 means no segment is selected. onDraw also checks it against the segment count before use.
     */
    int selectedIndex;
    TextShape textTool;
    RotatableRect boxShape;
    ArrowShape arrowShape;
    StickerShape imageShape;
    CurvePath polygonShape;
    RegularPolygonShape polygonTool;
    CapsuleShape capsuleShape;
    EllipseShape circleShape;
    StarShape starShape;
    CloudShape cloudShape;
    FlowArrowShape flowArrowShape;
    TriangleShape triangleShape;
    QuadShape rhombusShape;
    EditableLine lineShape;
    ColorPickerOverlay pickTool;
    boolean showGuides = false;
    boolean cropDragging;
    ControlPoint[] cropHandles;
    RectF cropRect;
    int handleIndex;
    /**
     * While this is 1, the text tool draws handleIndex as highlighted.
     */
    int hitState;
    float cornerLength, handleRadius;
    PointMarker eraseTool;
    int activePointer;
    String currentToolName;

    /**
     * Callbacks the overlay uses to report selection, committed shapes and mode changes.
     */
    public interface OverlayListener {
        int hitTest(float x, float y);
        void onActionAt(int action, float x, float y);
        void focusPoint(float x, float y, boolean isTouchMove);
        void onPropertySet(String property, Object value);
        void onShapeSelected(TextShape shape);
        void onModeEntered(DrawMode mode);
        void editText(TextShape shape, int index);
        void onModeExited(DrawMode mode);
        void onPropertyChanged(String property, Object value);
        void onItemAdded(int id);
        void clearSelection();
        void onSizeChange(int width, int height);
        void onModeChanged(DrawMode mode);
        void onFillChanged(int color);
    }

    /**
     * Holds two rectangles and an index for comparing one bound against another.
     */
    class BoundsPair {
        Rect bounds;
        Rect bounds2;
        int index;

        /**
         * True only when bounds reaches more than one pixel past bounds2 on the left. For example,
         * with bounds2.left at 10, a left of 9 gives false and 8 gives true.
         */
        public boolean extendsLeft() {
            return bounds.left < bounds2.left - 1;
        }

        /**
         * Mirrors extendsLeft: right must exceed bounds2.right by more than one pixel.
         */
        public boolean extendsRight() {
            return bounds.right > bounds2.right + 1;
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
                            arrowShape.draw(bitmap);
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
                            polygonTool.draw(bitmap, 1);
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
                            capsuleShape.draw(bitmap, 1);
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
                            starShape.draw(bitmap, 1);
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
                            cloudShape.draw(bitmap, 1);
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
                        ArrayList<ActionRecord> handless = new ArrayList<>();
                        ArrayList<ActionRecord> inner = lineShape.collectHandles(context);
                        for (int i = 0; i < inner.size(); i++) {
                            handless.add(inner.get(i));
                        }
                        // The selected segment's handles are appended after the line's own
                        // handles, and only when selectedIndex names an existing segment.
                        if (selectedIndex != -1 && selectedIndex < lineShape.segments.size()) {
                            ArrayList<ActionRecord> list = lineShape.segments.get(selectedIndex).getHandles(context);
                            for (int i = 0; i < list.size(); i++) {
                                handless.add(list.get(i));
                            }
                        }
                        drawHandles(canvas, handless, -1);
                        drawLineOverlay(canvas);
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
                        ArrayList<ActionRecord> handless = new ArrayList<ActionRecord>();
                        ArrayList<ActionRecord> inner = polygonShape.getAllPoints(context);
                        for (int i = 0; i < inner.size(); i++) {
                            handless.add(inner.get(i));
                        }
                        if (selectedIndex != -1 && selectedIndex < polygonShape.segments.size()) {
                            ArrayList<ActionRecord> list = polygonShape.segments.get(selectedIndex).getHandles(context);
                            for (int i = 0; i < list.size(); i++) {
                                handless.add(list.get(i));
                            }
                        }
                        // POLYLINE is the only case that passes the shape's own selectedIndex to
                        // drawHandles; all other cases pass -1.
                        drawHandles(canvas, handless, polygonShape.selectedIndex);
                        drawLineOverlay(canvas);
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
                        ArrayList<ActionRecord> handless = new ArrayList<ActionRecord>();
                        ArrayList<ActionRecord> inner = lineShape.collectHandles(context);
                        // LINEWITHARROW always shows the handles of the first segment, independent
                        // of selectedIndex.
                        ArrayList<ActionRecord> list = lineShape.segments.get(0).getHandles(context);
                        for (int i = 0; i < inner.size(); i++) {
                            handless.add(inner.get(i));
                        }
                        for (int i = 0; i < list.size(); i++) {
                            handless.add(list.get(i));
                        }
                        drawHandles(canvas, handless, -1);
                        drawLineOverlay(canvas);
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
                        drawHandles(canvas, arrowShape.getHandles(context), -1);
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
                        drawHandles(canvas, polygonTool.getHandles(context), -1);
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
                        drawHandles(canvas, capsuleShape.getHandles(context), -1);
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
                        starShape.draw(canvas, 1);
                        drawHandles(canvas, starShape.getHandles(context), -1);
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
                        cloudShape.draw(canvas, 1);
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
                    Paint paint = new Paint(1);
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
}
