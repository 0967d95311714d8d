package com.brarovik.imageedit.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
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
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that hosts the zoom view and the drawing overlay and answers their callbacks. Every
 * callback catches and prints its own exceptions, so a failure leaves whatever state was reached
 * before it.
 */
public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener, ZoomImageView.ZoomCallback , CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
    /**
     * Position in items of the selected entry, or -1 when nothing is selected.
     */
    int selectedIndex=-1;

    ImageView undoButton;

    String currentFeature;
    LinearLayout arrowPanel;

    ArrayList<ImageItem> arrowOptions;
    /**
     * Position in items that removeEntry shifts back whenever entries before it are removed.
     */
    int boundaryIndex;
    View headerView, bottomPanel;
    View sidePanel;

    ZoomImageView zoomView;
    OverlayView overlayView;
    ImageView backButton,applyButton, deleteButton;
    Bitmap originalBitmap, currentBitmap;
    DisplayMetrics displayMetrics;
    float baseScale;
    int viewWidth,viewHeight;
    boolean dirty,arrowMenuOpen,featureSelected;
    ArrayList<ActionRecord> items;
    ArrayList<ImageItem> currentItems,featureItems;
    String cachedPath;
    boolean arrowSelectionPending=false;
    boolean clearTempArt;
    /**
     * Cap on entries in items, not counting the first three, that refreshImageView checks before
     * adding an image.
     */
    int limit=500;

    /**
     * Applies a property change for the given tool key. Null keys or values are ignored. Any
     * exception, such as a cast of currentShape that does not match the key, is printed and ends
     * that case early.
     */
    @Override
    public void onPropertyChanged(String key, Object value) {
        try {
            if(value!=null && key!=null) {
                switch (key) {
                    case "flowarrow":
                        // A level-0 text entry that is still selected is undone before a shape
                        // tool takes over.
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text")  && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((FlowArrowShape) overlayView.currentShape).pen.applySettings(((FlowArrowShape) overlayView.currentShape).pen.settings);
                        // The pen comes from the overlay's shape of the same kind when it has one.
                        // Otherwise the previous activePen is kept.
                        if(overlayView.flowArrowShape!=null){
                            overlayView.activePen=overlayView.flowArrowShape.pen;
                        }

                        // The second argument is 1 in every shape case here.
                        enterDrawMode(DrawMode.FLOWARROW, 1);
                        break;
                    case "drawbox":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((RotatableShape) overlayView.currentShape).pen.applySettings(((RotatableShape) overlayView.currentShape).pen.settings);
                        if(overlayView.boxShape!=null){
                            overlayView.activePen=overlayView.boxShape.pen;
                        }
                        enterDrawMode(DrawMode.BOX, 1);
                        break;
                    case "drawcircle":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((EllipseShape) overlayView.currentShape).pen.applySettings(((EllipseShape) overlayView.currentShape).pen.settings);

                        if(overlayView.ovalShape!=null){
                            overlayView.activePen=overlayView.ovalShape.pen;
                        }
                        enterDrawMode(DrawMode.OVAL, 1);
                        break;
                    case "triangle":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((TriangleShape) overlayView.currentShape).pen.applySettings(((TriangleShape) overlayView.currentShape).pen.settings);

                        if(overlayView.triangleShape!=null){
                            overlayView.activePen=overlayView.triangleShape.pen;
                        }
                        enterDrawMode(DrawMode.TRIANGLE, 1);
                        break;
                    case "rhombus":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((QuadShape) overlayView.currentShape).pen.applySettings(((QuadShape) overlayView.currentShape).pen.settings);
                        if(overlayView.rhombusShape!=null){
                            overlayView.activePen=overlayView.rhombusShape.pen;
                        }
                        enterDrawMode(DrawMode.RHOMBUS, 1);
                        break;
                    case "capsule":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((CapsuleShape) overlayView.currentShape).pen.applySettings(((CapsuleShape) overlayView.currentShape).pen.settings);
                        if(overlayView.capsuleShape!=null){
                            overlayView.activePen=overlayView.capsuleShape.pen;
                        }
                        enterDrawMode(DrawMode.CAPSULE, 1);
                        break;
                    case "regularpolygon":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((RegularPolygonShape) overlayView.currentShape).pen.applySettings(((RegularPolygonShape) overlayView.currentShape).pen.settings);
                        if(overlayView.regularPolygonShape!=null){
                            overlayView.activePen=overlayView.regularPolygonShape.pen;
                        }
                        enterDrawMode(DrawMode.REGULARPOLYGON, 1);
                        break;
                    case "star":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((StarShape) overlayView.currentShape).pen.applySettings(((StarShape) overlayView.currentShape).pen.settings);
                        if(overlayView.starShape!=null){
                            overlayView.activePen=overlayView.starShape.pen;
                        }
                        enterDrawMode(DrawMode.STAR, 1);
                        break;
                    case "cloud":
                        if (selectedIndex != -1 && items.get(selectedIndex).type.equals("text") && items.get(selectedIndex).level==0) {
                            undoStep();
                        }
                        ((CloudShape) overlayView.currentShape).pen.applySettings(((CloudShape) overlayView.currentShape).pen.settings);
                        if(overlayView.cloudShape!=null){
                            overlayView.activePen=overlayView.cloudShape.pen;
                        }
                        enterDrawMode(DrawMode.CLOUD, 1);
                        break;
                    case "arrow":
                        enterDrawMode(DrawMode.ARROW, 1);
                        break;
                    case "drawline":
                        EditableLine line = (EditableLine) overlayView.currentShape;
                        // selectedArrow counts from 1, and 0 means no arrow is selected. It is
                        // compared against lineShape.arrows.size() and reduced by 1 to get the
                        // overlay's index.
                        if (line.selectedArrow > 0) {
                            // Only an arrow whose mode is 0 is selected in place. Any other arrow,
                            // or an index out of range, clears the selection and reloads the line
                            // from its record.
                            if (overlayView.lineShape != null && line.selectedArrow <= overlayView.lineShape.arrows.size() && overlayView.lineShape.arrows.get(line.selectedArrow - 1).mode == 0) {
                                overlayView.setSelectedArrowIndex(line.selectedArrow - 1);
                                overlayView.setArrowMode(1);
                            } else {
                                // The second branch runs onModeEntered(LINE), which sets the arrow
                                // mode to 0. enterDrawMode then runs in both branches.
                                line.setSelectedArrow(0);
                                overlayView.setParametersToSelectedObjectParameters(items.get(selectedIndex));
                                arrowSelectionPending=true;
                                overlayView.setSelectedArrowIndex(-1);
                                onModeEntered(DrawMode.LINE);
                            }
                        }
                        enterDrawMode(DrawMode.LINE, 1);
                        break;
                    case "drawpolygon":
                        CurvePath polygon = (CurvePath) overlayView.currentShape;
                        if(polygon.selectedArrow>0){
                            if (overlayView.polylineShape != null && polygon.selectedArrow <= overlayView.polylineShape.arrows.size() && overlayView.polylineShape.arrows.get(polygon.selectedArrow - 1).mode == 0) {
                                overlayView.setSelectedArrowIndex(polygon.selectedArrow - 1);
                                overlayView.setArrowMode(1);
                            } else {
                                polygon.setSelectedArrow(0);
                                overlayView.setParametersToSelectedObjectParameters(items.get(selectedIndex));
                                arrowSelectionPending=true;
                                overlayView.setSelectedArrowIndex(-1);
                                onModeEntered(DrawMode.POLYLINE);
                            }
                        }
                        enterDrawMode(DrawMode.POLYLINE, 1);
                        break;
                    case "text":
                        prepareTextAnnotation((Annotation) overlayView.currentShape);
                        ((Annotation) overlayView.currentShape).setOverlayPenParameters(((Annotation) overlayView.currentShape).text);
                        switchToTextMode(1);
                        break;
                    case "insertimage":
                        refreshImageView(1, -1);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCanvasSizeConfirmed(String selectedOrientation, String selectedSize) {
        resizeCanvas(selectedOrientation,selectedSize);
        showMainMenu();
    }

    // Updates the lines and polylines linked to the given feature. With detachArrow == 1 they are
    // taken out together with their arrows, rebuilt around the feature's points and appended again;
    // otherwise their link to the feature is cleared.
    public void relinkArrows(ArrayList<Integer> indexList, Integer linkedFeatureIndex,ArrayList<ControlPoint> linkedFeatureLocations,int halfWidth,int detachArrow) {
        try{
            ArrayList<ArrayList<ActionRecord>> newArrows = new ArrayList<>();
            ArrayList<ActionRecord> arrowList;
            // The first three entries in items are skipped here, matching the "- 3" in the limit
            // check.
            int index = 3;
            while (index < items.size()) {
                ActionRecord item = items.get(index);
                index++;
                if (indexList.contains(item.id) && item.linkedIds.contains(linkedFeatureIndex) &&
                        ((item.type.equals("drawline")) || (item.type.equals("drawpolygon")))) {
                    if(item.type.equals("drawline")){
                        EditableLine polyline = (EditableLine) item.shape;
                        int unique_index = Arrays.asList(polyline.linkedIds).indexOf(linkedFeatureIndex);
                        if (unique_index != -1) {
                            if (detachArrow == 1) {
                                // index was already advanced past this entry. Stepping back makes
                                // index point at it, so the removals below start at the right
                                // place.
                                index--;
                                arrowList = new ArrayList<>();
                                polyline.arrows = new ArrayList<>();
                                // The arrows belonging to a line are the level-0 "arrow" entries
                                // directly after it. Each one is removed, together with its shape,
                                // until a different entry appears.
                                while (index + 1 < items.size() && items.get(index + 1).type.equals("arrow") && items.get(index + 1).level == 0) {
                                    ((ArrowShape) items.get(index + 1).shape).resetState();
                                    polyline.arrows.add(((ArrowShape) items.get(index + 1).shape));
                                    arrowList.add(items.remove(index + 1));
                                }
                                // The line itself is removed last and stored at position 0, so
                                // each group is line first, then its arrows in their original
                                // order. After these removals, index points at the next unvisited
                                // entry. For example, with the line at 5, arrows at 6 and 7 and X
                                // at 8, X ends up at 5.
                                arrowList.add(0,items.remove(index));
                                newArrows.add(arrowList);
                            } else {
                                // Without detachArrow == 1, only the link to this feature is
                                // cleared. The entry stays where it is.
                                polyline.linkedIds[unique_index] = -1;
                                polyline.linkedPointIndices[unique_index] = -1;
                            }
                        }
                    }
                    else if(item.type.equals("drawpolygon")){
                        CurvePath polyline = (CurvePath) item.shape;
                        int unique_index = polyline.linkedIds.indexOf(linkedFeatureIndex);
                        if (unique_index != -1) {
                            if (detachArrow == 1) {
                                index--;
                                arrowList = new ArrayList<>();
                                polyline.resetArrows();
                                polyline.arrows = new ArrayList<>();
                                while (index + 1 < items.size() && items.get(index + 1).type.equals("arrow") && items.get(index + 1).level == 0) {
                                    ((ArrowShape) items.get(index + 1).shape).resetState();
                                    polyline.arrows.add(((ArrowShape) items.get(index + 1).shape));
                                    arrowList.add(items.remove(index + 1));
                                }
                                arrowList.add(0,items.remove(index));
                                newArrows.add(arrowList);
                            } else {
                                polyline.linkedIds.set(unique_index, -1);
                                polyline.linkedPointIndices.set(unique_index, -1);
                            }
                        }
                    }
                }
            }


            // Second pass: each detached group is rebuilt around the feature and appended to the
            // end of items.
            for (int i = 0; i < newArrows.size(); i++) {
                arrowList=newArrows.get(i);
                ActionRecord item = arrowList.get(0);
                if(item.type.equals("drawline")) {
                    EditableLine polyline = (EditableLine) item.shape;

                    polyline.setBounds(polyline.geometry[0], polyline.geometry[1], polyline.geometry[2], polyline.geometry[3]);
                    polyline.setStyle(polyline.color,polyline.geometry[4],polyline.strokeWidth);
                    if(polyline.arrows!=null) {
                        for (int in = 0; in < polyline.arrows.size(); in++) {
                            ArrowShape arrow = polyline.arrows.get(in);

                            double angle;
                            // The y difference is negated because screen y grows downward. Type 4
                            // takes its direction from points 0 to 1, and all other types from
                            // points 2 to 0.
                            if (arrow.arrowType != 4) {
                                angle = Math.atan2(-(arrow.points[0].y - arrow.points[2].y), arrow.points[0].x - arrow.points[2].x);
                            } else {
                                angle = Math.atan2(-(arrow.points[1].y - arrow.points[0].y), arrow.points[1].x - arrow.points[0].x);
                            }

                            // The size is rescaled by params[5] / baseScale. For example, width 20
                            // with params[5] 3 and baseScale 2 gives 30.
                            float larger_width = arrow.width * arrow.params[5] / arrow.baseScale;
                            float larger_height = arrow.height * arrow.params[5] / arrow.baseScale;

                            // The new arrow is anchored at point 0 for types 1 and 4, and at point
                            // 2 for all other types.
                            int titlePoint = 2;
                            if (arrow.arrowType == 1 || arrow.arrowType == 4) {
                                titlePoint = 0;
                            }
                            ArrowShape newArrow = new ArrowShape(arrow.points[titlePoint].x, arrow.points[titlePoint].y, larger_width, larger_height, arrow.arrowType, angle);
                            newArrow.setStyle(arrow.color, arrow.strokeWidth, arrow.params[5], arrow.lineStyle, arrow.arrowType);
                            newArrow.setMode(arrow.mode);
                            newArrow.setActiveHandle(0);
                            polyline.arrows.set(in, newArrow);
                        }
                    }
                    polyline.recalibrate();
                    int j = Arrays.asList(polyline.linkedIds).indexOf(linkedFeatureIndex);
                    if (j != -1) {//-1 if it doesn't exist
                        // The stored point index is clamped into the feature's point list. For
                        // example, 7 with 5 locations becomes 4, and -1 becomes 0.
                        int pointIndex = Math.max(0, Math.min(polyline.linkedPointIndices[j], linkedFeatureLocations.size() - 1));
                        polyline.moveHandle(linkedFeatureLocations.get(pointIndex), halfWidth, pointIndex, 1, 0, j, 1);
                    }
                    // Arrow record in of the group gets shape in - 1, because record 0 is the line
                    // itself.
                    for(int in=1;in<arrowList.size();in++){
                        (arrowList.get(in)).setShape(polyline.arrows.get(in-1));
                    }
                    // The arrows list is only needed while rebuilding, so it is dropped here. From
                    // now on the arrow records hold the shapes.
                    polyline.arrows = null;
                    item.linkedIds.clear();
                    // A line links exactly two endpoints, so the record's link lists always have
                    // two entries.
                    item.linkedIds.add(polyline.linkedIds[0]);
                    item.linkedIds.add(polyline.linkedIds[1]);
                    item.linkedPointIndices.clear();
                    item.linkedPointIndices.add(polyline.linkedPointIndices[0]);
                    item.linkedPointIndices.add(polyline.linkedPointIndices[1]);
                }
                else if (item.type.equals("drawpolygon")){
                    CurvePath polyline = (CurvePath) item.shape;
                    polyline.setStyle(polyline.color,polyline.strokeWidth,polyline.params[5],polyline.lineStyle,polyline.curveMode);

                    // Control points are regenerated from the vertices, so there is one per
                    // vertex.
                    polyline.controlPoints.clear();
                    for (int in = 0; in < polyline.vertices.size(); in++) {
                        polyline.controlPoints.add(new ControlPoint(polyline.vertices.get(in).x,polyline.vertices.get(in).y,5f,null));
                    }
                    if (polyline.arrows != null) {
                        for (int in = 0; in < polyline.arrows.size(); in++) {
                            ArrowShape arrow = polyline.arrows.get(in);

                            double angle;
                            if (arrow.arrowType != 4) {
                                angle = Math.atan2(-(arrow.points[0].y - arrow.points[2].y), arrow.points[0].x - arrow.points[2].x);
                            } else {
                                angle = Math.atan2(-(arrow.points[1].y - arrow.points[0].y), arrow.points[1].x - arrow.points[0].x);
                            }

                            float larger_width = arrow.width * arrow.params[5] / arrow.baseScale;
                            float larger_height = arrow.height * arrow.params[5] / arrow.baseScale;

                            int titlePoint = 2;
                            if (arrow.arrowType == 1 || arrow.arrowType == 4) {
                                titlePoint = 0;
                            }
                            ArrowShape newArrow = new ArrowShape(arrow.points[titlePoint].x, arrow.points[titlePoint].y, larger_width, larger_height, arrow.arrowType, angle);
                            newArrow.setStyle(arrow.color, arrow.strokeWidth, arrow.params[5], arrow.lineStyle, arrow.arrowType);
                            newArrow.setMode(arrow.mode);
                            newArrow.setActiveHandle(0);
                            polyline.arrows.set(in, newArrow);
                        }
                    }

                    polyline.rebuildPath();
                    int j = polyline.linkedIds.indexOf((linkedFeatureIndex));
                    if (j != -1) {//-1 if it doesn't exist

                        int pointIndex = Math.max(0, Math.min(polyline.linkedPointIndices.get(j), linkedFeatureLocations.size() - 1));

                        polyline.moveHandle(linkedFeatureLocations.get(pointIndex), halfWidth, pointIndex, 1, j, 1, 0);
                    }
                    for(int in=1;in<arrowList.size();in++){
                        (arrowList.get(in)).setShape(polyline.arrows.get(in-1));
                    }
                    polyline.arrows = null;
                    item.linkedIds.clear();
                    item.linkedPointIndices.clear();
                    // A polygon's record has one link and one point index per control point.
                    for (int in = 0; in < polyline.controlPoints.size(); in++) {
                        item.linkedIds.add((polyline.linkedIds.get(in)));
                        item.linkedPointIndices.add((polyline.linkedPointIndices.get(in)));
                    }
                    polyline.finishEdit();
                }

                // The line is appended before its arrows, so the rule that arrows follow their
                // line still holds at the new position at the end of items.
                for(int in=0;in<arrowList.size();in++) {
                    items.add(arrowList.get(in));
                }
                arrowList.clear();
            }
            newArrows.clear();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the clockwise rotation in degrees given by the EXIF orientation: 0, 90, 180 or 270.
     * A file that cannot be read, a missing tag, and the flipped or transposed orientations all
     * give 0.
     */
    public int readExifRotation(String path){
        try {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                if (orientation != -1) {
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;

                        default:
                            return 0;
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * isShift 0 undoes the last edit, locks zoom touches and creates a new image shape of the
     * given mode over the current view. isShift 1 only rebinds the overlay's bitmap and tool.
     */
    public void refreshImageView(int isShift,int mode) {
        try {
            if(isShift==0){
                undoEdit();
            }
            // New images are refused once items holds limit or more entries beyond the first
            // three, unless boundaryIndex is before the end or isShift is 1. For example, with 503
            // entries and boundaryIndex at 503, nothing is added.
            if ((items.size()-3 < limit || boundaryIndex < items.size() || isShift==1) ) {
                if (isShift == 0) {
                    zoomView.setTouchEnabled(false);
                    overlayView.setTouchEnabled(true);
                }

                if (isShift == 0) {
                    // The overlay takes the zoom view's current scale and matrix so the new shape
                    // lines up with what is on screen.
                    zoomView.displayMatrix.getValues(zoomView.matrixValues);
                    // this is the actual scale factor of current bitmap
                    float actualScale = zoomView.matrixValues[Matrix.MSCALE_X];
                    overlayView.setImageBounds(currentBitmap.getWidth(), currentBitmap.getHeight(), actualScale, viewWidth, viewHeight,DrawMode.IMAGE);
                    overlayView.setMatrix(zoomView.displayMatrix);
                }

                if (isShift == 0) {
                    // The shape's extent is at least the screen size in each dimension, even for a
                    // smaller bitmap.
                    overlayView.createShape(mode, baseScale, (float) Math.max(originalBitmap.getWidth(), displayMetrics.widthPixels), (float) Math.max(originalBitmap.getHeight(), displayMetrics.heightPixels));
                }

                overlayView.setBitmap(currentBitmap);
                if (overlayView.bitmap != null) {
                    if (currentBitmap != overlayView.bitmap) {//recycle the replaced bitmap to save memory
                        // The zoom view's bitmap is cleared before recycle so that the view never
                        // holds a recycled bitmap.
                        zoomView.setImageBitmap(null);
                        currentBitmap.recycle();
                        currentBitmap = overlayView.bitmap;
                        zoomView.setImageBitmap(currentBitmap);
                    }

                    zoomView.setInImageMode(true);

                    // With isShift 1 the tool is set directly and redrawn, which skips setMode.
                    if (isShift == 1) {
                        overlayView.currentTool = DrawMode.IMAGE;
                        overlayView.invalidate();
                    } else {
                        overlayView.setMode(DrawMode.IMAGE);
                    }
                } else {
                    // A null overlay bitmap leaves the previous bitmap alone and falls back to the
                    // default mode.
                    resetToDefaultMode();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Shows the apply button for any drawing mode. Nothing here hides it again.
     */
    @Override
    public void onModeChanged(DrawMode newMode) {
        try {
            if (newMode == DrawMode.BOX || newMode == DrawMode.OVAL || newMode == DrawMode.LINE || newMode == DrawMode.POLYLINE ||
                    newMode == DrawMode.ARROW || newMode ==DrawMode.TRIANGLE || newMode ==DrawMode.RHOMBUS ||
                    newMode ==DrawMode.CAPSULE || newMode ==DrawMode.REGULARPOLYGON || newMode ==DrawMode.STAR ||
                    newMode ==DrawMode.CLOUD || newMode ==DrawMode.FLOWARROW || newMode == DrawMode.LINEWITHARROW) {
                // For LINE and POLYLINE, showFeature is also called with the matching label.
                applyButton.setVisibility(View.VISIBLE);
            }
            if (newMode == DrawMode.LINE) {
                showFeature("Line",false);
            }
            else if (newMode == DrawMode.POLYLINE) {
                showFeature("Polyline",false);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The order matters. The bitmap is taken from the overlay first, so that the viewport is sized
     * from the new bitmap and the action is recorded against it.
     */
    @Override
    public void onPropertySet(String key, Object value) {
        try{
            syncBitmapFromOverlay();
            zoomView.setImageBitmap(currentBitmap);
            // matrixValues[0] is the Matrix.MSCALE_X entry, last filled by getValues.
            onViewportChanged(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[0]);
            recordAction(key, value);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes the entry at index, together with any records that belong to it.
     */
    public void removeEntry(int index){
        try {
            int count = 1;
            // A level-0 text entry is emptied rather than removed, so the size of items and
            // boundaryIndex stay the same.
            if (items.get(index).type.equals("text") && items.get(index).level == 0) {
                ((Annotation) items.get(index).shape).text = "";
                ((Annotation) items.get(index).shape).displayText = "";
            } else if (items.get(index).type.equals("drawline") && ((EditableLine) items.get(index).shape).selectedArrow > 0 && (overlayView.currentTool == DrawMode.ZOOMSELECT)) {
                // With a line selected in ZOOMSELECT, its 1-based selectedArrow points at the
                // arrow record that many places after it. For example, a line at 10 with
                // selectedArrow 2 removes entry 12. Only that record goes, and boundaryIndex is
                // not moved.
                int arrowIndex = ((EditableLine) items.get(index).shape).selectedArrow + index;
                if (arrowIndex < items.size()) {
                    items.remove(arrowIndex);
                }

                EditableLine polyline = ((EditableLine) items.get(index).shape);
                polyline.setSelectedArrow(-1);
                polyline.arrows = null;
            } else if (items.get(index).type.equals("drawpolygon") && ((CurvePath) items.get(index).shape).selectedArrow > 0 && (overlayView.currentTool == DrawMode.ZOOMSELECT)) {
                int arrowIndex = ((CurvePath) items.get(index).shape).selectedArrow + index;
                if (arrowIndex < items.size()) {
                    items.remove(arrowIndex);
                }

                CurvePath polygon = ((CurvePath) items.get(index).shape);
                polygon.setSelectedArrow(-1);
                polygon.arrows = null;
            } else {
                // A level-1 entry takes every following level-0 entry with it. For example, level
                // 1 at 4, level 0 at 5 and 6, and level 1 at 7 give a span of 3.
                int totalSpan = count;
                if (items.get(index).level == 1) {
                    while (index + totalSpan < items.size() && items.get(index + totalSpan).level == 0) {
                        totalSpan += 1;
                    }
                }

                // Keeps boundaryIndex on the same logical entry. With the span of 3 above and
                // boundaryIndex 9, it becomes 6.
                if (index < boundaryIndex) {
                    boundaryIndex -= totalSpan;
                }

                for (int i = 0; i < totalSpan; i++) {//removes the entry together with the entries grouped after it
                    items.remove(index);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * In arrow mode, the label of featureItems entry 3 decides the action: one of the four fixed
     * toggles, or a sub-panel of options for any other label.
     */
    @Override
    public void onModeEntered(DrawMode mode) {
        try {
            if (mode==DrawMode.LINE) {
                updateFeatureButtons();
            }
            else if (mode==DrawMode.POLYLINE) {
                updateFeatureButtons();
            }
            else if (mode==DrawMode.ARROW) {
                // Only entry 3 is read, so that entry has to carry the arrow feature's current
                // label.
                ImageItem item=featureItems.get(3);
                if(arrowMenuOpen) {

                    String text = item.getLabel();
                    if (text.contentEquals("Ortho")) {
                        applyOrtho(item);
                    } else if (text.contentEquals("Snap")) {
                        applySnap(item);
                    } else if (text.contentEquals("Follow")) {
                        applyFlagU(item);
                    } else if (text.contentEquals("Flip Arrow")) {
                        flipSelected(item);
                    } else {
                        arrowOptions = elementsForOption(text);
                        if (arrowOptions != null) {
                            if(arrowOptions.size()>0) {
                                currentFeature = text;
                                setFeatureIcon(text);
                                showSubFeaturePanel(arrowOptions);
                                arrowPanel.setVisibility(View.VISIBLE);
                            }
                            if (text.contentEquals("Arrow")){
                                applyButton.setVisibility(View.VISIBLE);
                                backButton.setVisibility(View.VISIBLE);
                                deleteButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            // Arrow mode is 1 only for ARROW. Entering any other mode turns it off.
            overlayView.setArrowMode(mode==DrawMode.ARROW?1:0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
