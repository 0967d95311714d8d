package com.brarovik.imageedit.core;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.data.ItemEntry;
import com.brarovik.flo.data.ItemLoader;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;
import java.util.ArrayList;

/**
 * Editing screen: a zoomable image with an overlay of layer items. Each shape is followed in the
 * list by its attached items (blendMode 0), a text label or arrows.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, ImagePanel.OnItemSelectedListener, ItemLoader.Listener {

    /**
     * Comma-separated key=value pairs read by parseOptions.
     */
    String defaultOptions = "withtext=1,imagemultiplier=1.0";
    String featureTitle = "Feature";
    EditTool currentMode;

    RelativeLayout container;
    LinearLayout bottomBar;
    View bottomPanel, sidePanel;

    RelativeLayout canvasContainer;
    ZoomImageView zoomView;
    OverlayView overlayView;

    Bitmap currentBitmap;
    boolean dirty;

    View headerView;
    ImageView undoButton, redoButton, applyButton, deleteButton, centerButton;

    String sourcePath, outputPath;
    boolean clearTempArt;
    String artFileName;
    ArrayList<ItemEntry> loadedItems;

    /**
     * -1 means no item is selected.
     */
    int selectedIndex = -1;

    int viewWidth, viewHeight;

    boolean autoSave = true;

    boolean arrowSelectionPending = false;
    int currentStep = 0;

    ArrayList<LayerItem> items;

    int textEnabled, drawEnabled, imageEnabled;

    int withText;
    float baseScale;

    boolean featureSelected;

    /**
     * Places the canvas above the bottom bar, then sizes both views from the measured container
     * after a delay.
     */
    public void layoutCanvas() {
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ABOVE, bottomBar.getId());

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            canvasContainer.setLayoutParams(params);

            canvasContainer.setGravity(Gravity.CENTER);

            onRenderComplete();

            // Wait for the layout pass so the canvas container has its final size
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        viewWidth = canvasContainer.getWidth();
                        viewHeight = canvasContainer.getHeight();

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                        zoomView.setLayoutParams(params);

                        params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                        overlayView.setLayoutParams(params);

                        overlayView.setViewSize(viewWidth, viewHeight);

                        if (autoSave) {
                            reset();
                            if (clearTempArt) {
                                ProcessTask task = new ProcessTask();
                                task.execute(artFileName);
                            } else
                                loadSourceImage();
                            // Cleared after the first load, so later layout passes only re-fit the
                            // bitmap already loaded.
                            autoSave = false;
                        } else {
                            if (currentBitmap != null) {
                                // In RESIZE mode the view shows the overlay's bitmap, and the
                                // canvas is sized from that bitmap, not from currentBitmap.
                                if (currentMode == EditTool.RESIZE) {
                                    zoomView.setImage(overlayView.bitmap, viewWidth, viewHeight);
                                    zoomView.centerImage(viewWidth, viewHeight);
                                    zoomView.matrix.getValues(zoomView.matrixValues);

                                    overlayView.setCanvasParameters(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, overlayView.currentTool);
                                } else {
                                    zoomView.setImage(currentBitmap, viewWidth, viewHeight);
                                    zoomView.centerImage(viewWidth, viewHeight);
                                    zoomView.matrix.getValues(zoomView.matrixValues);

                                    overlayView.setCanvasParameters(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, overlayView.currentTool);
                                }

                                // An open text editor is committed and reopened with action 1
                                // after the canvas is re-fitted.
                                if (overlayView.textTool != null && overlayView.textTool.editor != null) {
                                    commitText(overlayView.textTool);
                                    showTextEditor(overlayView.textTool, 1);
                                }
                                if (overlayView.currentTool == EditTool.CROP) {
                                    overlayView.centerView();
                                } else if (overlayView.currentTool == EditTool.TEXT) {
                                    overlayView.setMatrix(zoomView.matrix);

                                    if (overlayView.textTool != null && overlayView.textTool.editor != null && overlayView.textTool.editor.getParent() != null) {
                                        // Maps bitmap coordinates to view pixels as coordinate *
                                        // scale + translation. Example: left 100, scale 0.5,
                                        // MTRANS_X 20 gives a left margin of 70.
                                        float relativeLeft = (overlayView.textTool.bounds.left * zoomView.matrixValues[Matrix.MSCALE_X]) + zoomView.matrixValues[Matrix.MTRANS_X];
                                        float relativeTop = (overlayView.textTool.bounds.top * zoomView.matrixValues[Matrix.MSCALE_Y]) + zoomView.matrixValues[Matrix.MTRANS_Y];

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.textTool.editor.getLayoutParams();
                                        layoutParams.setMargins(Math.round(relativeLeft), Math.round(relativeTop), 0, 0);
                                        overlayView.textTool.editor.setLayoutParams(layoutParams);
                                    }

                                    overlayView.invalidate();
                                } else if (overlayView.currentTool.ordinal() >= EditTool.BOX.ordinal()) {
                                    overlayView.setMatrix(zoomView.matrix);
                                    overlayView.invalidate();

                                    // The pick marker uses the same bitmap-to-view mapping. The
                                    // int cast truncates toward zero.
                                    if (overlayView.currentTool == EditTool.PICK)
                                        showPickedColor(overlayView.pickTool.color, (int) (overlayView.pickTool.x * zoomView.matrixValues[Matrix.MSCALE_X] + zoomView.matrixValues[Matrix.MTRANS_X]), (int) (overlayView.pickTool.y * zoomView.matrixValues[Matrix.MSCALE_Y] + zoomView.matrixValues[Matrix.MTRANS_Y]));
                                }
                            }

                            // Reset only on the re-fit path, not after the first load.
                            zoomView.setOnOrientationChange(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFillEnabled(int index) {
        try {
            if (index != -1) {
                // Second tap on the selected item. Standalone text (blendMode 1) opens its editor.
                // A line or polygon with a segment selected goes back to the whole object.
                if (index == selectedIndex) {
                    if (items.get(index).layerName.equals("text") && items.get(index).blendMode == 1) {
                        Annotation shape = (Annotation) items.get(index).content;
                        if (shape.editor == null)
                            showTextEditor(shape, 1);
                    } else if (items.get(index).layerName.equals("drawline")) {
                        EditableLine shape = (EditableLine) items.get(index).content;
                        // state > 0 means one attached arrow segment is selected. Resetting to 0
                        // selects the line itself and re-enters LINE mode.
                        if (shape.state > 0) {
                            shape.setState(0);

                            overlayView.setParametersToSelectedObjectParameters(items.get(index));

                            overlayView.selectObject(items.get(index).layerName, items.get(index).content);
                            selectedIndex = index;
                            currentStep = 1;
                            arrowSelectionPending = true;
                            onModeEntered(EditTool.LINE);

                            overlayView.invalidate();
                        }
                    } else if (items.get(index).layerName.equals("drawpolygon")) {
                        CurvePath shape = (CurvePath) items.get(index).content;
                        // offset > 0 means an attached segment is selected. Resetting to 0 selects
                        // the polygon itself.
                        if (shape.offset > 0) {
                            shape.setOffset(0);

                            overlayView.setParametersToSelectedObjectParameters(items.get(index));

                            overlayView.selectObject(items.get(index).layerName, items.get(index).content);
                            selectedIndex = index;
                            currentStep = 1;
                            arrowSelectionPending = true;
                            onModeEntered(EditTool.POLYLINE);

                            overlayView.invalidate();
                        }
                    }
                } else {
                    // The selected item is an attached label: its text is committed and the step
                    // is undone instead of selecting something new.
                    if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                        commitText(overlayView.textTool);
                        undoStep();
                    } else if (arrowSelectionPending && items.get(index).layerName.equals("text") && items.get(index).blendMode == 0 && index == selectedIndex + 1) {
                        commitText(overlayView.textTool);
                        selectedIndex = index;

                        Annotation shape = (Annotation) items.get(index).content;

                        zoomView.matrix.getValues(zoomView.matrixValues);
                        overlayView.setCanvasParameters(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, EditTool.BOX);

                        overlayView.setMatrix(zoomView.matrix);

                        showFeature(shapeTypeName(EditTool.TEXT), false);

                        showTextEditor(shape, 1);

                        overlayView.invalidate();
                    } else {
                        commitText(overlayView.textTool);

                        // Clears the hint on the previously selected label before the selection
                        // moves.
                        if (selectedIndex != -1 && (selectedIndex + 1) < items.size() && items.get(selectedIndex + 1).layerName.equals("text") && items.get(selectedIndex + 1).blendMode == 0) {
                            Annotation shape = (Annotation) items.get(selectedIndex + 1).content;
                            shape.setHint("");
                        } else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                            Annotation shape = (Annotation) items.get(selectedIndex).content;
                            shape.setHint("");
                        }

                        resetToDefaultMode();

                        showMainMenu();

                        int selectedItem = -1;
                        if (items.get(index).layerName.equals("text") && items.get(index).blendMode == 0) {
                            // An attached label belongs to the item just before it, so the owner
                            // is selected instead. This needs labels to sit directly after their
                            // shape.
                            selectedItem = index - 1;
                        } else if (items.get(index).layerName.equals("arrow") && items.get(index).blendMode == 0) {
                            // Walk back to the object that owns the attached arrows
                            selectedItem = index;
                            // Walks back over every attached item (blendMode 0) to the owning
                            // shape. It needs an item with nonzero blendMode somewhere before the
                            // tap. Otherwise the index goes below 0 and the exception handler
                            // below ends the whole tap.
                            while (items.get(selectedItem).blendMode == 0)
                                selectedItem--;
                        } else {
                            selectedItem = index;
                        }

                        if (items.get(selectedItem).layerName.equals("text")) {
                            Annotation shape = (Annotation) items.get(selectedItem).content;
                            shape.setHint(shape.text);
                        } else if (items.get(selectedItem).layerName.equals("drawbox") || items.get(selectedItem).layerName.equals("drawcircle") || items.get(selectedItem).layerName.equals("triangle") || items.get(selectedItem).layerName.equals("rhombus") || items.get(selectedItem).layerName.equals("capsule") || items.get(selectedItem).layerName.equals("regularpolygon") || items.get(selectedItem).layerName.equals("star") || items.get(selectedItem).layerName.equals("cloud") || items.get(selectedItem).layerName.equals("flowarrow")) {
                            // The item after a framed shape counts as its label only when its
                            // blendMode is 0. It is cast to Annotation, so nothing else with
                            // blendMode 0 may follow these shapes.
                            if ((selectedItem + 1) < items.size() && items.get(selectedItem + 1).blendMode == 0) {
                                Annotation shape = (Annotation) items.get(selectedItem + 1).content;
                                shape.setHint(shape.text);

                                overlayView.setTextColor(shape.textColor);

                                switch (items.get(selectedItem).layerName) {
                                    case "drawbox":
                                        RotatableShape shape2 = (RotatableShape) items.get(selectedItem).content;
                                        shape2.label = shape;
                                        break;
                                    case "triangle":
                                        TriangleShape shape2a = (TriangleShape) items.get(selectedItem).content;
                                        shape2a.label = shape;
                                        break;
                                    case "drawcircle":
                                        EllipseShape shape2b = (EllipseShape) items.get(selectedItem).content;
                                        shape2b.label = shape;
                                        break;
                                    case "rhombus":
                                        QuadShape shape2c = (QuadShape) items.get(selectedItem).content;
                                        shape2c.label = shape;
                                        break;
                                    case "capsule":
                                        CapsuleShape shape2d = (CapsuleShape) items.get(selectedItem).content;
                                        shape2d.label = shape;
                                        break;
                                    case "regularpolygon":
                                        RegularPolygonShape shape2e = (RegularPolygonShape) items.get(selectedItem).content;
                                        shape2e.label = shape;
                                        break;
                                    case "star":
                                        StarShape shape2f = (StarShape) items.get(selectedItem).content;
                                        shape2f.label = shape;
                                        break;
                                    case "cloud":
                                        CloudShape shape2g = (CloudShape) items.get(selectedItem).content;
                                        shape2g.label = shape;
                                        break;
                                    case "flowarrow":
                                        FlowArrowShape shape2h = (FlowArrowShape) items.get(selectedItem).content;
                                        shape2h.label = shape;
                                        break;
                                }

                                // The shape's label becomes the active text tool, or none if the
                                // shape has no label.
                                overlayView.textTool = shape;
                            } else
                                overlayView.textTool = null;
                        } else if (items.get(selectedItem).layerName.equals("drawline")) {
                            EditableLine shape = (EditableLine) items.get(selectedItem).content;
                            shape.segments = new ArrayList<>();
                            shape.setState(0);
                            // Rebuilds the segment list from the run of blendMode 0 "arrow" items
                            // directly after the line. State becomes the 1-based position of the
                            // tapped arrow, or stays 0 when the line itself was tapped. Example:
                            // line at 4 with arrows at 5, 6 and 7, tap on 6, so state is 2.
                            for (int i = selectedItem; (i + 1) < items.size() && items.get(i + 1).blendMode == 0 && items.get(i + 1).layerName.equals("arrow"); i++) {
                                ArrowShape arrow = (ArrowShape) items.get(i + 1).content;
                                arrow.prepareSegment();
                                shape.segments.add(arrow);
                                if ((i + 1) == index) shape.setState(shape.segments.size());
                            }
                        } else if (items.get(selectedItem).layerName.equals("drawpolygon")) {
                            CurvePath shape = (CurvePath) items.get(selectedItem).content;
                            shape.segments = new ArrayList<>();
                            shape.setOffset(0);
                            // Same rebuild as for lines, recording the tapped arrow's 1-based
                            // position in offset instead of state.
                            for (int i = selectedItem; (i + 1) < items.size() && items.get(i + 1).blendMode == 0 && items.get(i + 1).layerName.equals("arrow"); i++) {
                                ArrowShape arrow = (ArrowShape) items.get(i + 1).content;
                                arrow.prepareSegment();
                                shape.segments.add(arrow);
                                if ((i + 1) == index) shape.setOffset(shape.segments.size());
                            }
                        }

                        overlayView.setParametersToSelectedObjectParameters(items.get(selectedItem));

                        overlayView.selectObject(items.get(selectedItem).layerName, items.get(selectedItem).content);
                        selectedIndex = selectedItem;
                        currentStep = 1;
                        arrowSelectionPending = true;
                        // The selected shape is rebuilt only after its segments, label and
                        // selection state are set above.
                        rebuildSelectedShape();
                        undoEdit();

                        String feature = toFeatureName(items.get(selectedIndex).layerName);
                        // With a segment of a line or polygon selected, the arrow options are
                        // shown instead of the owner's.
                        if (items.get(selectedIndex).layerName.equals("drawline") && ((EditableLine) items.get(selectedIndex).content).state > 0)
                            feature = toFeatureName("arrow");
                        else if (items.get(selectedIndex).layerName.equals("drawpolygon") && ((CurvePath) items.get(selectedIndex).content).offset > 0)
                            feature = toFeatureName("arrow");

                        if (feature.contentEquals("Image"))
                            showImageItems();
                        else if (feature.contentEquals("Arrow") && !items.get(selectedIndex).layerName.equals("arrow"))
                            showArrowOptions(toFeatureName(items.get(selectedIndex).layerName));
                        else
                            showFeatureItems(feature);

                        // Undo and redo stay hidden while an object is selected for editing.
                        undoButton.setVisibility(View.GONE);
                        redoButton.setVisibility(View.GONE);
                        applyButton.setImageResource(R.drawable.applybtn);

                        overlayView.invalidate();
                    }
                }
            } else {
                // A tap outside every item (index -1) commits pending text. Otherwise it cancels
                // the edit and gives touch back to the zoom view.
                if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                    commitText(overlayView.textTool);
                    undoStep();
                } else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 1 && ((Annotation) items.get(selectedIndex).content).editor != null)
                    commitText((Annotation) items.get(selectedIndex).content);
                else {
                    cancelEdit();

                    overlayView.invalidate();

                    overlayView.setTouchEnabled(false);
                    zoomView.setTouchEnabled(true);

                    showMainMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comma-separated tool names read by parseFeatureFlags.
     */
    String allowedTools = "text,draw,insertimage";

    /**
     * Every flag is reset first, so a name left out of allowedTools disables that tool. Unknown
     * names are ignored.
     */
    public void parseFeatureFlags() {
        try {
            String[] tools = allowedTools.split(",");

            textEnabled = drawEnabled = imageEnabled = 0;
            for (int i = 0; i < tools.length; i++)
                switch (tools[i]) {
                    case "text":
                        textEnabled = 1;
                        break;
                    case "draw":
                        drawEnabled = 1;
                        break;
                    case "insertimage":
                        imageEnabled = 1;
                        break;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int limit = 500;
    int boundaryIndex;

    /**
     * Action 0 enters text mode from the menu and takes touch from the zoom view. Action 1 resumes
     * editing an existing text.
     */
    public void switchToTextMode(int action) {
        try {
            if (action == 0)
                finishCurrentEdit();

            // Example with limit 500: new text is allowed while the list holds fewer than 503
            // items. It is also allowed when boundaryIndex is below the size. Action 1 always
            // passes.
            if ((items.size() - 3) < limit || boundaryIndex < items.size() || action == 1) {
                currentMode = EditTool.TEXT;

                if (action == 0) {
                    zoomView.setTouchEnabled(false);
                    overlayView.setTouchEnabled(true);
                }

                // Action 1 reopens an existing text, so the overlay takes its font, size, colour
                // and style. Action 0 starts fresh from the menu.
                if (action == 1)
                    overlayView.setTextStyle(overlayView.textTool.fontFamily, overlayView.textTool.textSize, overlayView.textTool.textColor, overlayView.textTool.fontStyle);

                if (action == 0) {
                    zoomView.matrix.getValues(zoomView.matrixValues);
                    overlayView.setCanvasParameters(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, EditTool.TEXT);
                    overlayView.setMatrix(zoomView.matrix);
                }

                overlayView.applyToBitmap(currentBitmap);
                if (overlayView.bitmap != null) {
                    // applyToBitmap may produce a new bitmap. The view lets go of the old one
                    // before it is recycled, so it never draws a recycled bitmap.
                    if (currentBitmap != overlayView.bitmap) {
                        zoomView.setImageBitmap(null);
                        currentBitmap.recycle();
                        currentBitmap = overlayView.bitmap;
                        zoomView.setImageBitmap(currentBitmap);
                    }
                    if (action == 1) {
                        overlayView.currentTool = EditTool.TEXT;
                        overlayView.invalidate();
                    } else
                        overlayView.setMode(EditTool.TEXT);
                } else
                    resetToDefaultMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads comma-separated key=value pairs over defaults of scale 1 and no text. Reads the text
     * and image flags, so it must run after parseFeatureFlags. An entry without "=" throws, and
     * any later pairs are skipped.
     */
    public void parseOptions() {
        try {
            String[] options = defaultOptions.split(",");

            baseScale = 1;

            withText = 0;

            for (int i = 0; i < options.length; i++) {
                String[] param = options[i].split("=");
                String key = param[0];
                String value = param[1];

                switch (key) {
                    case "withtext":
                        // Example: "withtext=1" gives 1 only when text is enabled, otherwise 0.
                        withText = textEnabled == 1 ? Integer.parseInt(value) : 0;
                        break;
                    case "imagemultiplier":
                        // Example: "imagemultiplier=1.0" gives 1.0 only when image insertion is
                        // enabled, otherwise 1.
                        baseScale = imageEnabled == 1 ? Float.parseFloat(value) : 1;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
