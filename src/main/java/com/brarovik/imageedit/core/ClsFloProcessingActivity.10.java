package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import java.util.ArrayList;

public class ClsFloProcessingActivity extends android.support.v4.a.k
        implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, ToolListenerHost.ToolListener, ImagePanel.OnItemSelectedListener{

    String sub1FeatureKey = "Sub1Feature";

    int limit = 500;
    int boundaryIndex;

    Bitmap originalBitmap;
    Bitmap currentBitmap;

    int currentStep = 0;

    //Main
    RelativeLayout canvasContainer;
    ZoomImageView zoomView;
    OverlayView overlayView;
    ImagePanel imageEditor;
    ProgressDialog progressDialog;
    //Side
    LinearLayout arrowPanel;
    View sidePanel;
    ImageView undoButton, redoButton, applyButton, backButton, deleteButton;
    //Menu
    ArrayList<ActionRecord> items;
    ArrayList<ImageItem> arrowOptions;
    ArrayList<ImageItem> clipboardList;

    String cachedPath;
    boolean dirty;
    boolean featureSelected;
    boolean hasResult;
    boolean freezeEnabled;
    /**
     * −1 means no item is selected; every items.get on it checks this first.
     */
    int selectedIndex = -1;
    DrawMode currentMode;
    boolean arrowMenuOpen;
    //Art
    String currentFeature;
    String artTitle;

    View headerView;

    int viewWidth, viewHeight;
    float baseScale;

    public void applyMode(DrawMode mode, int stage) {
        try {
            if (stage == 0) {
                undoEdit();
            }
            // Blocks a new tool once items.size() − 3 reaches limit and boundaryIndex is at or
            // past the end; 503 items with limit 500 is blocked. Stage 1 is exempt. At stage 0,
            // undoEdit has already run before this return.
            if (items.size() - 3 >= limit && boundaryIndex >= items.size() && stage != 1) { return; }

            // currentMode is set before the switch. A parse failure below is caught at the bottom
            // with currentMode already changed.
            currentMode = mode;
            if (stage == 0){
                zoomView.setTouchEnabled(false);
                overlayView.setTouchEnabled(true);
            }
            switch (mode) {
                case BOX:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.boxShape.strokeColor,overlayView.boxShape.fillColor,overlayView.boxShape.strokeWidth,overlayView.boxShape.dashType,overlayView.boxShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case OVAL:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.circleShape.strokeColor,overlayView.circleShape.fillColor,overlayView.circleShape.strokeWidth,overlayView.circleShape.dashType,overlayView.circleShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case LINE:
                    // && binds tighter than ||, so stage 0 alone resets the arrow style. Stage 1
                    // resets it only when the current line is in state 0.
                    if (stage == 0 ||  stage == 1 && overlayView.currentObject != null && overlayView.currentObject instanceof EditableLine && ((EditableLine) overlayView.currentObject).state == 0){
                        overlayView.arrowStyle = overlayView.defaultArrowStyle;
                    }
                    break;
                case TRIANGLE:
                    // At stage 0 this shape takes its style from the overlay attributes, which
                    // must parse as numbers. At stage 1 it takes the style stored on the existing
                    // shape.
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.triangleShape.strokeColor : overlayView.color, stage == 1 ? overlayView.triangleShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.triangleShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.triangleShape.dashType : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.triangleShape.styleMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.triangleShape.shapeType : overlayView.triangleDefaultStyle));
                    break;
                case RHOMBUS:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.rhombusShape.strokeColor,overlayView.rhombusShape.fillColor,overlayView.rhombusShape.strokeWidth,overlayView.rhombusShape.dashType,overlayView.rhombusShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case CAPSULE:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.capsuleShape.strokeColor,overlayView.capsuleShape.fillColor,overlayView.capsuleShape.strokeWidth,overlayView.capsuleShape.dashType,overlayView.capsuleShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case REGULARPOLYGON:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.polygonTool.strokeColor : overlayView.color, stage == 1 ? overlayView.polygonTool.fillColor : overlayView.fillColor,
                            (stage == 1 ? overlayView.polygonTool.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.polygonTool.dashType : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.polygonTool.styleMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.polygonTool.textMode : overlayView.polygonDefaultStyle));
                    break;
                case STAR:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.starShape.strokeColor : overlayView.color, stage == 1 ? overlayView.starShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.starShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.starShape.dashType : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.starShape.styleMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.starShape.labelEnabled : overlayView.starDefaultStyle));
                    break;
                case CLOUD:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.cloudShape.strokeColor : overlayView.color,stage == 1 ? overlayView.cloudShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.cloudShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.cloudShape.dashType : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.cloudShape.styleMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.cloudShape.labelEnabled : overlayView.cloudDefaultStyle));
                    break;
                case FLOWARROW:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.flowArrowShape.strokeColor,overlayView.flowArrowShape.fillColor,overlayView.flowArrowShape.strokeWidth,overlayView.flowArrowShape.dashType,overlayView.flowArrowShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case ARROW:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.arrowShape.strokeColor : overlayView.color,stage == 1 ? overlayView.arrowShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.arrowShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),Integer.parseInt(overlayView.getAttribute("linestyle")),(stage == 1 ? overlayView.arrowShape.styleMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.arrowShape.side : overlayView.defaultArrowStyle));
                    break;
                case LINEWITHARROW:
                    // Always uses the overlay defaults, whatever the stage.
                    overlayView.applyToolStyle(mode, overlayView.color, overlayView.fillColor,Float.parseFloat(overlayView.getAttribute("linewidth")),Integer.parseInt(overlayView.getAttribute("linestyle")),Integer.parseInt(overlayView.getAttribute("shapestyle")),overlayView.defaultArrowStyle);
                    break;
                case POLYLINE:
                    if (stage == 0 || stage == 1 && overlayView.currentObject != null && overlayView.currentObject instanceof CurvePath && ((CurvePath) overlayView.currentObject).offset == 0){
                        overlayView.arrowStyle = overlayView.defaultArrowStyle;
                    }
                    break;
                default:
                    break;
            }
            if (stage == 0){
                // The overlay is laid out with the zoom view's current scale and matrix, so both
                // views draw the bitmap at the same place.
                zoomView.matrix.getValues(zoomView.matrixValues);
                overlayView.updateLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, mode);
                overlayView.setMatrix(zoomView.matrix);
            }
            overlayView.setBitmap(currentBitmap);
            if (overlayView.bitmap != null){
                // When the overlay hands back a different bitmap, the zoom view is detached first
                // so it never draws the recycled one. The overlay's bitmap then becomes current.
                if (currentBitmap != overlayView.bitmap){
                    zoomView.setImageBitmap(null);
                    currentBitmap.recycle();
                    currentBitmap = overlayView.bitmap;
                    zoomView.setImageBitmap(currentBitmap);
                }
                // Stage 1 changes only the active tool and edit mode. Stage 0 goes through
                // setMode.
                if (stage == 1) {
                    overlayView.currentTool = mode;
                    overlayView.editMode = 0;
                    overlayView.invalidate();
                } else {
                    overlayView.setMode(mode);
                }
            }else{
                // A null overlay bitmap abandons the mode and falls back to the default.
                resetToDefaultMode();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onItemSelected(ImageItem item) {
        if (dirty){
            String title = item.getTitle();
            if (title.contentEquals("About")){ //About
                try{
                    android.support.v4.a.o manager = e();
                    AboutFragment dialog = new AboutFragment();
                    dialog.b(true);
                    dialog.a(manager, "AboutArtistFragment");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if (title.contentEquals("Settings")){ //Settings
                try{
                    Intent intentSetting = new Intent(this,ClsSettingsActivity.class);
                    // 201 is the request code this launch is tagged with.
                    startActivityForResult(intentSetting, 201);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }else if (title.contentEquals("Canvas")){
                showPaletteView();
                backButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }else{
                undoButton.setVisibility(View.GONE);
                redoButton.setVisibility(View.GONE);
                applyButton.setImageResource(R.drawable.applybtn);
                showFeatureItems(item.getTitle());
            }

        }else if (arrowMenuOpen){
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            applyButton.setImageResource(R.drawable.applybtn);

            if (cachedPath.contentEquals("Image")){
                // The overlay moves only on step 0. The delete button shows only on step 1.
                if (currentStep == 0){
                    moveOverlay(iconForName(item.getTitle()));
                }
                arrowOptions = buildZoomItems();
                if (arrowOptions != null) {
                    showSubFeaturePanel(arrowOptions);
                    arrowPanel.setVisibility(View.VISIBLE);
                }
                applyButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility((currentStep == 1 ? View.VISIBLE : View.GONE));
            }else{
                String title = item.getTitle();
                if (title.contentEquals("Ortho")){
                    applyOrtho(item);
                }else if (title.contentEquals("Snap")){
                    applySnap(item);
                }else if (title.contentEquals("Follow")){
                    applyFollow(item);
                }else if (title.contentEquals("Flip Arrow")){
                    flipSelected(item);
                }else if (title.contentEquals("Text")) {
                    applyTextSelection();
                }else{
                    // A null list skips every visibility change below. An empty list still runs
                    // the Arrow handling and button updates, but shows no panel.
                    arrowOptions = elementsForOption(title);
                    if (arrowOptions != null) {
                        if (arrowOptions.size() > 0) {
                            currentFeature = title;
                            setFeatureIcon(title); //set current Icon
                            showSubFeaturePanel(arrowOptions);
                            arrowPanel.setVisibility(View.VISIBLE);
                        }
                        // Arrow applies to whichever line or path is active: one picked with the
                        // selection tool, or one being drawn with LINE or POLYLINE. The last
                        // segment gets the arrow, and an empty segment list yields index −1.
                        if (title.contentEquals("Arrow")) {
                            if (overlayView.currentTool == DrawMode.ZOOMSELECT && overlayView.currentToolName != null && overlayView.currentObject != null) {
                                if (overlayView.currentToolName.equals("drawline") && overlayView.currentObject instanceof EditableLine && overlayView.lineShape != null) {
                                    onPropertyChanged(overlayView.currentToolName, overlayView.currentObject);
                                    overlayView.setArrowMode(1);
                                    overlayView.applyLineStyle();
                                    overlayView.setSelectedArrowIndex(overlayView.lineShape.segments.size() - 1);
                                    overlayView.invalidate();
                                } else if (overlayView.currentToolName.equals("drawpolygon") && overlayView.currentObject instanceof CurvePath && overlayView.polygonShape != null) {
                                    onPropertyChanged(overlayView.currentToolName, overlayView.currentObject);
                                    overlayView.setArrowMode(1);
                                    overlayView.applyLineStyle();
                                    overlayView.setSelectedArrowIndex(overlayView.polygonShape.segments.size() - 1);
                                    overlayView.polygonShape.setSelectedIndex(-1);
                                    overlayView.invalidate();
                                }
                            } else if (overlayView.currentTool == DrawMode.LINE && overlayView.lineShape != null) {
                                overlayView.setArrowMode(1);
                                overlayView.applyLineStyle();
                                overlayView.setSelectedArrowIndex(overlayView.lineShape.segments.size() - 1);
                                overlayView.invalidate();
                            } else if (overlayView.currentTool == DrawMode.POLYLINE && overlayView.polygonShape != null) {
                                overlayView.setArrowMode(1);
                                overlayView.applyLineStyle();
                                overlayView.setSelectedArrowIndex(overlayView.polygonShape.segments.size() - 1);
                                overlayView.polygonShape.setSelectedIndex(-1);
                                overlayView.invalidate();
                            }
                            // Only the last "Freeze" entry is cleared. The panel is refreshed only
                            // while a feature is selected.
                            for (int i = arrowOptions.size() - 1; i >= 0; i--) {
                                if (arrowOptions.get(i).getTitle().equals("Freeze")) {
                                    freezeEnabled = false;
                                    arrowOptions.get(i).setBordered(freezeEnabled);
                                    if (featureSelected){
                                        if (arrowOptions != null) {
                                            imageEditor.refresh();
                                        }
                                    }
                                    break;
                                }
                            }
                            applyButton.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            deleteButton.setVisibility(View.VISIBLE);
                            // Returns so the generic visibility below does not hide apply and
                            // delete for Arrow.
                            return;
                        }
                        applyButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        }else if(featureSelected){
            String title = item.getTitle();
            if (title.contentEquals("Zoom")){
                applyZoomTransform(item);
            }else if (title.contentEquals("Freeze")) {
                applyLineState(item);
            }  else{
                undoButton.setVisibility(View.GONE);
                redoButton.setVisibility(View.GONE);
                applyButton.setImageResource(R.drawable.applybtn);

                artTitle = title;
                clipboardList = getItemsFor(title);
                if (clipboardList != null) {
                    if (clipboardList.size() > 0) {
                        setFeatureIcon(title);
                        showSub1FeaturePanel(clipboardList);
                        arrowPanel.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
                // Runs even when the sub-list is null or empty, using the currentFeature left by
                // an earlier selection.
                handleMenuItem(currentFeature,item);
                if (title.contentEquals("Flip Arrow")){
                    applyButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        }else if (hasResult){
            undoButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            applyButton.setImageResource(R.drawable.applybtn);
            applyPropertyChange(artTitle,item);
        }
    }

    @Override
    public void editText(Annotation shape, int state) {
        try{
            zoomView.matrix.getValues(zoomView.matrixValues);
            overlayView.matrix.getValues(overlayView.matrixValues);
            int w = (state == 1 ? Math.round(shape.textLength) : Math.round(shape.bounds.width()));
            int h = Math.max(Math.max(originalBitmap.getWidth(), originalBitmap.getHeight()),Math.max(viewWidth, viewHeight));
            // Height rule: state 1 and mode 1 use the largest of the bitmap and view sides, capped
            // at 700, so a 1080x1920 view gives 700. Otherwise it is max(300, 3 × bounds height)
            // capped at 700: height 40 gives 300, 150 gives 450, 300 gives 700.
            h = Math.min(700, (state == 1 || shape.mode == 1 ? h : Math.max(300, Math.round(shape.bounds.height()) * 3)));
            float tx = 0f; float ty = 0f;
            if (state == 0) {
                if (shape.mode == 1) {
                    // Image-to-screen mapping is x·scale + trans; with scale 2 and trans 10, x =
                    // 50 lands at 110. State 0 maps through the overlay matrix, state 1 through
                    // the zoom matrix.
                    tx = shape.handles[0].centerX * overlayView.matrixValues[Matrix.MSCALE_X] + overlayView.matrixValues[Matrix.MTRANS_X];
                    ty = shape.handles[0].centerY * overlayView.matrixValues[Matrix.MSCALE_Y] + overlayView.matrixValues[Matrix.MTRANS_Y];
                } else if (shape.mode == 0) {
                    tx = shape.centerX * overlayView.matrixValues[Matrix.MSCALE_X] + overlayView.matrixValues[Matrix.MTRANS_X];
                    ty = shape.centerY * overlayView.matrixValues[Matrix.MSCALE_Y] + overlayView.matrixValues[Matrix.MTRANS_Y];
                    // The EditText pivots at (0,0), so it must be translated to the top-left
                    // corner of the rotated box, not its centre. theta is the angle of the box
                    // diagonal and hypotenuse is half its length. With rotation 0, cos(π−θ)·hyp =
                    // −w/2 and sin(π−θ)·hyp = h/2, so the centre moves left by w/2 and up by h/2
                    // in screen units. w/2 and h/2 are integer divisions, so w = 101 gives 50.
                    double theta = Math.atan2(h, w);
                    double hypotenuse = Math.sqrt(Math.pow(w / 2, 2) + Math.pow(h / 2, 2));
                    tx += (float) (overlayView.matrixValues[Matrix.MSCALE_X] * hypotenuse * Math.cos(shape.rotation + Math.PI - theta));
                    ty -= (float) (Math.sin(shape.rotation + Math.PI - theta) * (hypotenuse * overlayView.matrixValues[Matrix.MSCALE_X]));
                }
            }else if (state == 1){
                ControlPoint[] range = shape.getCorners();
                if (shape.mode == 1) {
                    tx = range[0].centerX * zoomView.matrixValues[Matrix.MSCALE_X] + zoomView.matrixValues[Matrix.MTRANS_X];
                    ty = range[0].centerY * zoomView.matrixValues[Matrix.MSCALE_Y] + zoomView.matrixValues[Matrix.MTRANS_Y];
                } else if (shape.mode == 0) {
                    tx = (shape.coords[0] + shape.coords[2]) / 2 * zoomView.matrixValues[Matrix.MSCALE_X] + zoomView.matrixValues[Matrix.MTRANS_X];
                    ty = (shape.coords[1] + shape.coords[3]) / 2 * zoomView.matrixValues[Matrix.MSCALE_Y] + zoomView.matrixValues[Matrix.MTRANS_Y];
                    double theta = Math.atan2(h, w);
                    double hypotenuse = Math.sqrt(Math.pow(w / 2, 2) + Math.pow(h / 2, 2));
                    // index is −1 when the coords box is flipped along exactly one axis. Together
                    // with coords[5] it chooses between the θ and π−θ corners. textRotation is in
                    // degrees and is negated before it is added.
                    int index = (int) Math.signum((shape.coords[2] - shape.coords[0]) * (shape.coords[3] - shape.coords[1]));
                    int shape_is_base_text = (shape.coords[5] == 0 ? 1 : -1);
                    if (index < 0) { shape_is_base_text = -shape_is_base_text; }
                    tx += (float) (Math.cos((shape_is_base_text > 0 ? Math.PI - theta : theta) + Math.toRadians(-shape.textRotation)) * (hypotenuse * zoomView.matrixValues[Matrix.MSCALE_X]));
                    ty -= (float) (Math.sin((shape_is_base_text > 0 ? Math.PI - theta : theta) + Math.toRadians(-shape.textRotation)) * (hypotenuse * zoomView.matrixValues[Matrix.MSCALE_X]));
                }
            }
            // dragging farther than 20 pixels ends the text editing
            shape.editor = new EditText(this) {
                // distance sums the whole path since ACTION_DOWN, not the straight-line offset.
                // Moving 15 px right and 15 px back totals 30 and ends editing.
                double distance;
                float oldX, oldY;
                boolean available = true;
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    int action = event.getActionMasked();
                    PointF position = new PointF(event.getX(event.getActionIndex()),event.getY(event.getActionIndex()));
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:{
                            distance = 0;
                            oldX = position.x; oldY = position.y;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:{
                            distance += Math.sqrt(Math.pow(position.x - oldX, 2) + Math.pow(position.y - oldY, 2));
                            if (distance > 20) {
                                // available is never set back to true, so after one long drag this
                                // editor returns false for every later event.
                                available = false;
                                onShapeSelected(shape);
                                // selectedIndex is checked against −1 before items.get, so "no
                                // selection" never indexes the list.
                                if (state == 1 && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                                    commitTextLayer();
                                }
                            }
                            oldX = position.x; oldY = position.y;
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            if (distance > 20) {
                                available = false;
                                onShapeSelected(shape);
                                if (state == 1 && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                                    commitTextLayer();
                                }
                            } else {
                                // Only an ACTION_UP under the threshold is forwarded to super, so
                                // short taps still place the cursor.
                                super.onTouchEvent(event);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return available;
                }
            };
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            shape.editor.setLayoutParams(params);
            canvasContainer.addView(shape.editor, params);
            // A (0,0) pivot makes scale and rotation turn about the corner that tx/ty point at.
            // The offsets above are computed for this pivot.
            shape.editor.setPivotX(0); shape.editor.setPivotY(0);
            shape.editor.setTranslationX(tx); shape.editor.setTranslationY(ty);
            // Both axes use MSCALE_X, so the matrix is treated as uniformly scaled. In state 1,
            // textFlip mirrors the box horizontally.
            shape.editor.setScaleX((state == 1 ? shape.textFlip * zoomView.matrixValues[Matrix.MSCALE_X] : zoomView.matrixValues[Matrix.MSCALE_X] ));
            shape.editor.setScaleY(zoomView.matrixValues[Matrix.MSCALE_X]);
            // State 1 rotation is already in degrees. shape.rotation is in radians and is applied
            // in the opposite sense, hence the negated conversion.
            shape.editor.setRotation((state == 1 ? shape.textRotation : -(float) Math.toDegrees(shape.rotation)));

            // Paired with setEditing(true) in onShapeSelected, which runs when the editor is
            // removed.
            shape.setEditing(false);

            if (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
                overlayView.applyToolEdit(true, false, false,"",0,0,0,0);
            }
            overlayView.invalidate();
            // setTextSize(float) takes sp, while the stored size is in pixels. Dividing by
            // scaledDensity converts: 42 px at density 3 gives 14 sp.
            shape.editor.setTextSize((state == 1 ? Float.parseFloat(overlayView.getAttribute("textsize")) : shape.textSize) / getResources().getDisplayMetrics().scaledDensity);
            shape.editor.setBackgroundColor(0);
            shape.editor.setTextColor(state == 1 ? (shape.mode == 0 ? overlayView.textColor : overlayView.color) : shape.textColor);
            shape.editor.setTypeface(state == 1 ? overlayView.getCurrEditedTypeface() : shape.getTypeface());

            // Mode 1 is anchored at a corner, so its text starts top-left. Mode 0 is centred.
            shape.editor.setGravity(shape.mode == 1 ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER);
            shape.editor.setPadding(0, 0, 0, 0);
            shape.editor.setSingleLine(false);
            // Multi-line input with no enter action, so Enter inserts a newline.
            shape.editor.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

            shape.editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            shape.editor.setText(state == 1 ? shape.placeholder : shape.text);
            shape.editor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Every keystroke updates the shape and redraws. State 1 also pushes the text
                    // to the overlay, but only for a text layer with blendMode 0.
                    if (state == 1) {
                        shape.setHint(text.toString());
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                            overlayView.applyToolEdit(false,false,true, text.toString(), 0,0,0,0);
                        }
                    } else {
                        shape.setTextStyle(text.toString(), shape.fontFamily, shape.textSize, shape.textColor, shape.fontStyle);
                    }
                    shape.setEditing(false);
                    overlayView.invalidate();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Focus is requested before showing the keyboard, because SHOW_IMPLICIT acts on the
            // focused view.
            shape.editor.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(shape.editor, InputMethodManager.SHOW_IMPLICIT);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onShapeSelected(Annotation shape) {

        try{
            if (shape != null){
                if (shape.editor != null) {
                    InputMethodManager imm = (InputMethodManager) shape.editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(shape.editor.getWindowToken(), 0);
                    }
                }
                canvasContainer.removeView(shape.editor);
                shape.editor = null;
                shape.setEditing(true);
                if (overlayView.currentTool == DrawMode.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
                    overlayView.applyToolEdit(true, true, false,  "",0,0,0,0);
                }

            }
            overlayView.invalidate();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ResizeEffect is set to keep aspect and CropEffect is marked changed. Any other type, or
     * null, fails both instanceof checks and is ignored.
     */
    public void setEffectFlag(Object var) {
        try {
            if (var instanceof ResizeEffect) {
                ((ResizeEffect) var).setKeepAspect(true);
            } else if (var instanceof CropEffect) {
                ((CropEffect) var).setChanged(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
