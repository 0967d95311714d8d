package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.graphics.RectF;
import android.support.v4.app.FragmentManager;

import com.brarovik.flo.R;
import com.brarovik.flo.shape.PathStroke;
import com.brarovik.flo.shape.SprayObject;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.shape2.TransformShape;
import com.brarovik.flo.util.AppHelper;
import com.brarovik.flo.startup.ClsFloMainActivity;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.imageedit.CropEffect;
import com.brarovik.flo.imageedit.ResizeEffect;
import com.brarovik.flo.shape2.CapsuleShape;
import com.brarovik.flo.shape2.CloudShape;
import com.brarovik.flo.shape2.EllipseShape;
import com.brarovik.flo.shape2.FlowArrowShape;
import com.brarovik.flo.shape2.QuadShape;
import com.brarovik.flo.shape2.RegularPolygonShape;
import com.brarovik.flo.shape2.RotatableShape;
import com.brarovik.flo.shape2.StarShape;
import com.brarovik.flo.shape2.TriangleShape;
import com.brarovik.flo.imageviewer.GridMetrics;
import com.brarovik.flo.imageviewer.ItemStyle;
import com.brarovik.flo.shape2.SelectionRect;
import com.brarovik.flo.shape2.ControlPoint;
import com.brarovik.flo.shape2.CloudBump;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Arrays;

/**
 * Editing screen that loads or creates a bitmap, shows it in zoomView with overlayView drawn on
 * top, and keeps the project as a list of LayerItem entries. The first three entries are always
 * built by buildSectionList.
 * <p>
 * Editing screen that walks a menu of Function, Feature, SubFeature and Sub1Feature levels, and
 * routes overlay, zoom, canvas-size and panel callbacks.
 * <p>
 * Activity behind the editing screen. Touch is handed between overlayView and zoomView, and the
 * bottom bar is rebuilt from ImageItem lists by the build methods below. Menu handlers catch and
 * print every exception, so a failure leaves the screen as it was.
 * <p>
 * Editor screen that builds option menus for the selected shape or text and applies menu choices
 * to overlayView.
 * <p>
 * Activity that turns picks from the image grids into style changes on the overlay's current tool
 * or its selected object.
 * <p>
 * Editing screen: a zoomable image with an overlay of layer items. Each shape is followed in the
 * list by its attached items (blendMode 0), a text label or arrows.
 * <p>
 * Editing screen that turns a stored layer back into a live shape on the overlay. Each case in
 * rebuildSelectedShape stores its copy into one overlay field.
 */
public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener,
		ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
	View sidePanel, bottomPanel, headerView;

	OverlayView overlayView;
	ZoomImageView zoomView;
	EditTool currentMode;
	RelativeLayout container;// parent
	boolean arrowMenuOpen;
	LinearLayout arrowPanel, bottomBar;
	ImageView backButton, applyButton,  deleteButton, undoButton, redoButton;
	boolean hasResult, featureSelected;
	boolean autoSave = true;
	String artFileName;
	String artName;
	ArrayList<LayerItem> items;
	RelativeLayout canvasContainer;
	String defaultTitle = "Function";
	boolean clearTempArt;
	ImageView centerButton;

	String fileName;
	String sourcePath;
	String outputPath;
	String artDirectory, baseName;

	DisplayMetrics displayMetrics;
	/**
	 * Comma-separated key=value pairs.
	 */
	String defaultOptions = "withtext=1," + "imagemultiplier=" + "1.0";

	boolean isPaused = false;
	/**
	 * selectedIndex of -1 means no entry is selected. actionCounter and boundaryIndex both become
	 * 3 in buildSectionList, which is the count of its fixed header entries.
	 */
	int boundaryIndex, actionCounter = 0, selectedIndex = -1;
	Bitmap currentBitmap, originalBitmap;
	boolean drawPending;
	ArrayList<ImageItem> currentItems;
	int viewWidth, viewHeight;
	int jpegQuality = 80;
	String cachedPath;
	Timer autoSaveTimer;
	ArtExporter autoSaver;
	ProgressDialog progressDialog;
	/**
	 * Static, so every instance of this screen shares it. When isLocked() is true, the periodic
	 * auto-save is started.
	 */
	public static LayerFlags sToolbox;
	int cropWidth;
	int cropHeight;
	boolean orthoEnabled;
	int antiAliasForErase;
	int croppable;
	int boxAspectRatio;
	int cropBoxAuto;
	int resizableCropBox;
	boolean flagV;
	boolean flagW;
	boolean snapEnabled;
	int withText;

	/**
	 * These are comma-separated lists read as a single string.
	 */
	String allowedTools = "text,draw,insertimage";
	String sub1FeatureKey = "Sub1Feature";
	String currentFeature;
	/**
	 * 1 marks committing in the middle of history, which wraps the commit in reapplyHistory and
	 * applyHistoryStep. 0 is the normal path.
	 */
	int currentStep = 0;
	ImagePanel imageEditor;
	ImagePanel featureGrid;
	ArrayList<ImageItem> clipboardList;
	ArrayList<ImageItem> arrowOptions;
	ArrayList<ImageItem> featureItems;
	float baseScale;
	boolean dirty;
	int textEnabled;
	boolean zoomSelected;
	boolean arrowEnabled;
	View cachedMenuView;
	int drawEnabled, imageEnabled;

	// Default values
	String featureLabel = "Feature", subFeatureKey = "SubFeature";
	String artTitle;
	ImagePanel sub1FeatureGrid;
	int thumbnailMaxSize = 200;

	boolean isLocked = false;

	int limit = 500;
	boolean arrowSelectionPending=false;
	int pendingMode;

    // Steps back one menu level; at the top level asks before leaving without saving.
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the top level in ZOOMSELECT mode offers to leave. In any other mode the chain
            // goes on to the deeper level flags.
            if (ClsFloProcessingActivity.this.dirty
                    && ClsFloProcessingActivity.this.overlayView.currentTool == EditTool.ZOOMSELECT) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ClsFloProcessingActivity.this);
                    // Not cancelable, so the back key or a touch outside cannot dismiss it; the
                    // user must pick Yes or No.
                    builder.setCancelable(false);
                    builder.setMessage("Do you want to exit without saving?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // finish() sits in finally, so the activity closes even when
                                // releaseResources throws; the return in the catch does not skip
                                // it.
                                ClsFloProcessingActivity.this.releaseResources(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            } finally {
                                ClsFloProcessingActivity.this.finish();
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    builder.create().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (ClsFloProcessingActivity.this.arrowMenuOpen) {
                // The -1 test must stay before items.get, because short-circuit evaluation is
                // what keeps a -1 index from being read.
                if (ClsFloProcessingActivity.this.overlayView.currentTool == EditTool.ZOOMSELECT
                        && ClsFloProcessingActivity.this.selectedIndex != -1
                        && ClsFloProcessingActivity.this.items.get(ClsFloProcessingActivity.this.selectedIndex).layerName.equals("text")
                        && ClsFloProcessingActivity.this.items.get(ClsFloProcessingActivity.this.selectedIndex).blendMode == 0) {
                    ClsFloProcessingActivity.this.onShapeSelected(ClsFloProcessingActivity.this.overlayView.textTool);
                    ClsFloProcessingActivity.this.undoStep();
                } else if (ClsFloProcessingActivity.this.overlayView.currentTool.ordinal() >= EditTool.BOX.ordinal()
                        && ClsFloProcessingActivity.this.overlayView.currentTool.ordinal() <= EditTool.FLOWARROW.ordinal()
                        && ClsFloProcessingActivity.this.overlayView.editMode == 1
                        && ClsFloProcessingActivity.this.cachedPath.contentEquals("Text")) {
                    // Leaves text entry for a shape and returns to that shape's own feature menu
                    // instead of the main menu.
                    String shapeName = ClsFloProcessingActivity.this.shapeTypeName(ClsFloProcessingActivity.this.overlayView.currentTool);
                    ClsFloProcessingActivity.this.showFeature(shapeName, false);
                    ClsFloProcessingActivity.this.overlayView.setTextMode(0);
                } else {
                    // Panel items and any pending edit are committed before the mode is applied
                    // and reset to cropMode, so the work is not lost by the switch.
                    ClsFloProcessingActivity.this.onShapeSelected(ClsFloProcessingActivity.this.overlayView.textTool);
                    if (ClsFloProcessingActivity.this.currentStep == 1) {
                        ClsFloProcessingActivity.this.applyHistoryStep();
                    }
                    ClsFloProcessingActivity.this.overlayView.resetTool(ClsFloProcessingActivity.this.overlayView.currentTool);
                    ClsFloProcessingActivity.this.overlayView.setMode(ClsFloProcessingActivity.this.overlayView.cropMode);
                    // Touch moves from the overlay back to the zoom view, so gestures pan and zoom
                    // again.
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    ClsFloProcessingActivity.this.currentMode = ClsFloProcessingActivity.this.overlayView.cropMode;
                    ClsFloProcessingActivity.this.showMainMenu();
                }
            } else if (ClsFloProcessingActivity.this.featureSelected) {
                // Before leaving the Arrow sub-feature, the line properties of the overlay's
                // current shape are copied back into the overlay settings.
                if (ClsFloProcessingActivity.this.currentFeature != null && ClsFloProcessingActivity.this.currentFeature.contentEquals("Arrow")) {
                    if (ClsFloProcessingActivity.this.overlayView.currentTool == EditTool.LINE
                            && ClsFloProcessingActivity.this.overlayView.lineShape != null) {
                        ClsFloProcessingActivity.this.overlayView.setSetting("linewidth",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.lineShape.strokeWidth));
                        ClsFloProcessingActivity.this.overlayView.setSetting("linestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.lineShape.lineStyle));
                    } else if (ClsFloProcessingActivity.this.overlayView.currentTool == EditTool.POLYLINE
                            && ClsFloProcessingActivity.this.overlayView.polygonShape != null) {
                        ClsFloProcessingActivity.this.overlayView.setSetting("linewidth",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polygonShape.strokeWidth));
                        ClsFloProcessingActivity.this.overlayView.setSetting("linestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polygonShape.dashStyle));
                        ClsFloProcessingActivity.this.overlayView.setSetting("shapestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polygonShape.paintMode));
                    }
                    // Clears the arrow selection and leaves arrow mode, so the next visit starts
                    // with no arrow picked.
                    ClsFloProcessingActivity.this.overlayView.selectedIndex = -1;
                    ClsFloProcessingActivity.this.overlayView.setArrowMode(0);
                    // The apply button stays visible only while an edit is pending.
                    ClsFloProcessingActivity.this.applyButton.setVisibility(ClsFloProcessingActivity.this.currentStep == 1 ? View.VISIBLE : View.GONE);
                }
                // Read before the Image branch calls applyHistoryStep, so the checks below use the
                // state as it was on entry even if that call changes it.
                int savedEditState = ClsFloProcessingActivity.this.currentStep;
                if (ClsFloProcessingActivity.this.cachedPath != null && ClsFloProcessingActivity.this.cachedPath.contentEquals("Image")) {
                    if (ClsFloProcessingActivity.this.currentStep == 1) {
                        ClsFloProcessingActivity.this.applyHistoryStep();
                    }
                    ClsFloProcessingActivity.this.overlayView.resetTool(ClsFloProcessingActivity.this.toShapeMode(ClsFloProcessingActivity.this.cachedPath));
                    ClsFloProcessingActivity.this.overlayView.setMode(ClsFloProcessingActivity.this.overlayView.cropMode);
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    // The zoom view leaves image mode along with the touch hand-off, since the
                    // Image feature is being closed.
                    ClsFloProcessingActivity.this.zoomView.setInImageMode(false);
                    ClsFloProcessingActivity.this.currentMode = ClsFloProcessingActivity.this.overlayView.cropMode;
                }
                ClsFloProcessingActivity.this.applyButton.setVisibility(View.VISIBLE);
                // With a pending edit on entry, Image returns straight to the main menu. Line or
                // Polyline arrows in ZOOMSELECT commit first and then do the same. Every other
                // case steps up only one level.
                if (ClsFloProcessingActivity.this.cachedPath != null && ClsFloProcessingActivity.this.cachedPath.contentEquals("Image")
                        && savedEditState == 1) {
                    ClsFloProcessingActivity.this.showMainMenu();
                } else if (ClsFloProcessingActivity.this.cachedPath != null && ClsFloProcessingActivity.this.currentFeature != null
                        && (ClsFloProcessingActivity.this.cachedPath.contentEquals("Line")
                        || ClsFloProcessingActivity.this.cachedPath.contentEquals("Polyline"))
                        && ClsFloProcessingActivity.this.currentFeature.contentEquals("Arrow") && savedEditState == 1
                        && ClsFloProcessingActivity.this.overlayView.currentTool == EditTool.ZOOMSELECT) {
                    ClsFloProcessingActivity.this.applyHistoryStep();
                    // Redraws the overlay so the committed arrow shows before the menu changes.
                    ClsFloProcessingActivity.this.overlayView.invalidate();
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    ClsFloProcessingActivity.this.showMainMenu();
                } else {
                    ClsFloProcessingActivity.this.updateFeatureButtons();
                }
            } else if (ClsFloProcessingActivity.this.hasResult) {
                // The done button is hidden inside deeper levels and shown again on the way back
                // up.
                ClsFloProcessingActivity.this.applyButton.setVisibility(View.VISIBLE);
                ClsFloProcessingActivity.this.showFeatureOptions();
            }
        }
    };

    // Confirms the current tool: saves, applies edits to a selected item, or commits the drawn item
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any exception in a branch is printed and the click ends. Steps already run are not
            // undone, so a failure can leave the overlay half reset.
            try {
                // The pending save with ZOOMSELECT is checked first, so it takes precedence over
                // applying edits to a selected item.
                if (dirty && overlayView.currentTool == EditTool.ZOOMSELECT) {
                    // The quality is handed over as a string. The default of 80 comes from
                    // jpegQuality.
                    loadImage(outputPath, String.valueOf(jpegQuality), false);
                    releaseResources(true);

                } else if ((arrowMenuOpen || featureSelected) && overlayView.currentTool == EditTool.ZOOMSELECT) {
                    onShapeSelected(overlayView.textTool);
                    // A selected text opened for editing holds the editor itself, not the copy in textTool.
                    onShapeSelected(getToolShape(overlayView.currentTool));
                    // selectedIndex must be a valid index into items here. It is reset to -1
                    // further down, so this branch cannot run twice for one selection.
                    int targetIndex = selectedIndex;

                    // a text record without its own shape edits the record before it
                    if (items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
                        targetIndex = selectedIndex - 1;
                    }

                    // The seven settings are passed by position, in the order line width, line
                    // style, shape style, arrow style, text font, text size, text style. Keep this
                    // order in step with what applyShapeParams expects.
                    applyShapeParams(targetIndex, overlayView.color, overlayView.fillColor,
                            overlayView.textColor, new String[]{
                                    overlayView.getAttribute("linewidth"),
                                    overlayView.getAttribute("linestyle"),
                                    overlayView.getAttribute("shapestyle"),
                                    String.valueOf(overlayView.arrowStyle),
                                    overlayView.getAttribute("textfont"),
                                    overlayView.getAttribute("textsize"),
                                    overlayView.getAttribute("textstyle")});

                    // The selection and step are cleared before the overlay is redrawn, so the
                    // redraw shows no selected item.
                    selectedIndex = -1;
                    currentStep = 0;
                    overlayView.setTool((String) null, (Object) null);
                    overlayView.invalidate();
                    overlayView.setTouchEnabled(false);
                    // Touch input goes back to the zoom view once the overlay stops taking it.
                    zoomView.setTouchEnabled(true);
                    zoomView.setInImageMode(false);
                    refreshPreview(boundaryIndex);

                    // The activity's mode follows the overlay's crop mode again after editing.
                    currentMode = overlayView.cropMode;
                    deleteButton.setVisibility(View.GONE);
                    showMainMenu();

                } else if (overlayView.currentTool == EditTool.TEXT) {
                    // When currentStep is 1, the history is reapplied before the commit and
                    // applyHistoryStep runs after it. The two calls always come as a pair around
                    // the new entry.
                    if (currentStep == 1) {
                        reapplyHistory();
                    }

                    onShapeSelected(overlayView.textTool);
                    overlayView.textTool.setEditing(true);
                    // Text is committed and recorded only when it lies within the base image size.
                    // Text outside those bounds is dropped without a history entry, but the tool
                    // is still reset below.
                    boolean inBounds = overlayView.textTool.containsPoint(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                    if (inBounds) {
                        overlayView.drawTextShape(overlayView.textTool);
                        overlayView.textTool.updateCoords();
                        // The history entry is added after drawTextShape and updateCoords, so the record
                        // reflects the finished text.
                        addHistoryEntry("text", overlayView.textTool);
                    }

                    overlayView.resetTextTool();
                    overlayView.resetTool(overlayView.currentTool);
                    // The zoom view draws through a cached software layer, so it is redrawn to show the text just drawn into its bitmap.
                    zoomView.invalidate();

                    if (currentStep == 1) {
                        applyHistoryStep();
                        showMainMenu();
                    } else {
                        overlayView.setMode(overlayView.cropMode);
                        overlayView.setTouchEnabled(false);
                        zoomView.setTouchEnabled(true);
                        currentMode = overlayView.cropMode;
                        showMainMenu();
                    }

                } else if (overlayView.currentTool == EditTool.IMAGE) {
                    if (currentStep == 1) {
                        reapplyHistory();
                    }

                    // The image shape is prepared before the bounds check, so the check sees its
                    // final placement.
                    overlayView.imageShape.resetPoints();
                    boolean drawn = overlayView.imageShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                    if (drawn) {
                        overlayView.drawImageShape(overlayView.imageShape);
                        overlayView.imageShape.recycleBitmaps();
                        addHistoryEntry("insertimage", overlayView.imageShape);
                    }
                    // The zoom view draws through a cached software layer, so it is redrawn to show the picture just drawn into its bitmap.
                    zoomView.invalidate();

                    if (currentStep == 1) {
                        applyHistoryStep();
                        showMainMenu();
                    } else {
                        // The image tool is reset only on the non-step path. The step-1 path
                        // leaves it to applyHistoryStep and showMainMenu.
                        overlayView.resetTool(EditTool.IMAGE);
                        overlayView.setMode(overlayView.cropMode);
                        overlayView.setTouchEnabled(false);
                        zoomView.setTouchEnabled(true);
                        zoomView.setInImageMode(false);
                        currentMode = overlayView.cropMode;
                        showMainMenu();
                    }

                } else if (overlayView.currentTool.ordinal() >= EditTool.BOX.ordinal() && overlayView.currentTool.ordinal() <= EditTool.POLYLINE.ordinal()) {
                    if (currentStep == 1) {
                        reapplyHistory();
                    }

                    switch (overlayView.currentTool) {
                        case CAPSULE:
                            if (overlayView.capsuleShape != null) {
                                // The label is loaded even when the shape turns out to be out of
                                // bounds and is discarded.
                                onShapeSelected(overlayView.capsuleShape.label);
                                boolean capsDrawn = overlayView.capsuleShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (capsDrawn) {
                                    // Each shape is drawn into bitmap first and then marked
                                    // with updateBounds(1), and only after that is it recorded. A shape
                                    // outside the image leaves no pixels and no history entry.
                                    overlayView.capsuleShape.drawOnBitmap(overlayView.bitmap, 1);
                                    overlayView.capsuleShape.updateBounds(1);
                                    addHistoryEntry("capsule", overlayView.capsuleShape);
                                }
                                // Single-use shapes are cleared after committing. textTool is
                                // cleared too because it pointed at that shape's label.
                                overlayView.capsuleShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case CLOUD:
                            if (overlayView.cloudShape != null) {
                                onShapeSelected(overlayView.cloudShape.label);
                                boolean cloudDrawn = overlayView.cloudShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (cloudDrawn) {
                                    overlayView.cloudShape.drawToBitmap(overlayView.bitmap, 1);
                                    overlayView.cloudShape.updateBounds(1);
                                    addHistoryEntry("cloud", overlayView.cloudShape);
                                }
                                // a fresh cloud is prepared for the next placement
                                overlayView.cloudShape = new com.brarovik.flo.shape2.CloudShape(
                                        (float) overlayView.bitmap.getWidth() / 2.0F,
                                        (float) overlayView.bitmap.getWidth() / 2.0F, 0.0F, 0.0F,
                                        overlayView.arrowStyle, overlayView.shapeTag);
                                // These parseInt and parseFloat calls throw on a non-numeric
                                // setting. The outer catch then leaves the new cloud unstyled and
                                // skips the mode reset below.
                                overlayView.cloudShape.createLabel("", Integer.parseInt(overlayView.getAttribute("textfont")),
                                        Float.parseFloat(overlayView.getAttribute("textsize")),
                                        overlayView.color, Integer.parseInt(overlayView.getAttribute("textstyle")));
                                overlayView.cloudShape.setStyle(overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getAttribute("linewidth")),
                                        Integer.parseInt(overlayView.getAttribute("linestyle")),
                                        Integer.parseInt(overlayView.getAttribute("shapestyle")),
                                        overlayView.arrowStyle);
                                // Text edits now go to the replacement cloud's label, not the
                                // committed one.
                                overlayView.textTool = overlayView.cloudShape.label;
                            }
                            break;

                        case FLOWARROW:
                            if (overlayView.flowArrowShape != null) {
                                onShapeSelected(overlayView.flowArrowShape.label);
                                boolean flowDrawn = overlayView.flowArrowShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (flowDrawn) {
                                    overlayView.flowArrowShape.draw(overlayView.bitmap, 1);
                                    overlayView.flowArrowShape.updateBounds(1);
                                    addHistoryEntry("flowarrow", overlayView.flowArrowShape);
                                }
                                overlayView.flowArrowShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case ARROW:
                            if (overlayView.arrowShape != null) {
                                boolean ok = overlayView.arrowShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (ok) {
                                    overlayView.arrowShape.drawOnBitmap(overlayView.bitmap);
                                    overlayView.arrowShape.updateBounds();
                                    addHistoryEntry("arrow", overlayView.arrowShape);
                                }
                                // a fresh arrow is prepared at the view centre
                                overlayView.arrowShape = new com.brarovik.flo.shape2.ArrowShape(
                                        overlayView.imageWidth / 2.0f, overlayView.imageHeight / 2.0f,
                                        overlayView.arrowWidth, overlayView.arrowHeight,
                                        overlayView.arrowStyle, 0.0D);
                                overlayView.arrowShape.setStyle(overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getAttribute("linewidth")),
                                        Integer.parseInt(overlayView.getAttribute("shapestyle")),
                                        overlayView.arrowStyle);
                            }
                            break;

                        case BOX:
                            if (overlayView.boxShape != null) {
                                onShapeSelected(overlayView.boxShape.label);
                                boolean boxDrawn = overlayView.boxShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (boxDrawn) {
                                    overlayView.boxShape.draw(overlayView.bitmap, 1);
                                    overlayView.boxShape.updateBounds(1);
                                    addHistoryEntry("drawbox", overlayView.boxShape);
                                }
                                overlayView.boxShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case TRIANGLE:
                            if (overlayView.triangleShape != null) {
                                onShapeSelected(overlayView.triangleShape.label);
                                boolean triangleDrawn = overlayView.triangleShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (triangleDrawn) {
                                    overlayView.triangleShape.draw(overlayView.bitmap, 1);
                                    overlayView.triangleShape.updateBounds(1);
                                    addHistoryEntry("triangle", overlayView.triangleShape);
                                }
                                overlayView.triangleShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case LINEWITHARROW:
                            if (overlayView.lineShape != null) {
                                boolean lineDrawn = overlayView.lineShape.intersectsRect(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (lineDrawn) {
                                    overlayView.lineShape.drawOnBitmap(overlayView.bitmap, 1);
                                    overlayView.lineShape.updateCoords(1);
                                    // LINE and LINEWITHARROW both record the same "drawline" layer
                                    // name.
                                    addHistoryEntry("drawline", overlayView.lineShape);
                                }
                                // a fresh arrowed line is prepared across the view centre
                                overlayView.lineShape = new com.brarovik.flo.shape2.EditableLine(
                                        overlayView.context, (overlayView.imageWidth / 2.0f) - 150.0f,
                                        overlayView.imageHeight / 2.0f, (overlayView.imageWidth / 2.0f) + 150.0f,
                                        overlayView.imageHeight / 2.0f);
                                overlayView.lineShape.setStyle(overlayView.color,
                                        Float.parseFloat(overlayView.getAttribute("linewidth")),
                                        Integer.parseInt(overlayView.getAttribute("linestyle")));
                                overlayView.lineShape.addSegment(overlayView.arrowWidth, overlayView.arrowHeight,
                                        overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getAttribute("linewidth")),
                                        Integer.parseInt(overlayView.getAttribute("shapestyle")),
                                        overlayView.arrowStyle);
                                overlayView.lineShape.updateHandles();
                                // The overlay's selection and arrow mode are reset so the fresh
                                // line starts unselected.
                                overlayView.selectedIndex = 0;
                                overlayView.arrowMode = 0;
                            }
                            break;

                        case LINE:
                            if (overlayView.lineShape != null) {
                                boolean plainDrawn = overlayView.lineShape.intersectsRect(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (plainDrawn) {
                                    overlayView.lineShape.drawOnBitmap(overlayView.bitmap, 1);
                                    overlayView.lineShape.updateCoords(1);
                                    addHistoryEntry("drawline", overlayView.lineShape);
                                }
                                overlayView.lineShape = null;
                                // Plain lines and polylines put arrowStyle back to its default
                                // after committing.
                                overlayView.arrowStyle = overlayView.defaultArrowStyle;
                            }
                            break;

                        case OVAL:
                            if (overlayView.circleShape != null) {
                                onShapeSelected(overlayView.circleShape.label);
                                boolean ovalDrawn = overlayView.circleShape.intersectsRect(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (ovalDrawn) {
                                    overlayView.circleShape.drawToBitmap(overlayView.bitmap, 1);
                                    overlayView.circleShape.updatePoints(1);
                                    addHistoryEntry("drawcircle", overlayView.circleShape);
                                }
                                overlayView.circleShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case POLYLINE:
                            if (overlayView.polygonShape != null) {
                                boolean polyDrawn = overlayView.polygonShape.touchesPath(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (polyDrawn) {
                                    // The selected vertex is cleared (-1) before the polygon is
                                    // rendered and recorded.
                                    overlayView.polygonShape.setSelectedIndex(-1);
                                    overlayView.polygonShape.drawOnBitmap(overlayView.bitmap, 1);
                                    overlayView.polygonShape.updateBounds(1);
                                    addHistoryEntry("drawpolygon", overlayView.polygonShape);
                                }
                                overlayView.polygonShape = null;
                                overlayView.arrowStyle = overlayView.defaultArrowStyle;
                            }
                            break;

                        case RHOMBUS:
                            if (overlayView.rhombusShape != null) {
                                onShapeSelected(overlayView.rhombusShape.label);
                                boolean rhombusDrawn = overlayView.rhombusShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (rhombusDrawn) {
                                    overlayView.rhombusShape.drawOn(overlayView.bitmap, 1);
                                    overlayView.rhombusShape.updateBounds(1);
                                    addHistoryEntry("rhombus", overlayView.rhombusShape);
                                }
                                overlayView.rhombusShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case REGULARPOLYGON:
                            if (overlayView.polygonTool != null) {
                                onShapeSelected(overlayView.polygonTool.label);
                                boolean polyStampDrawn = overlayView.polygonTool.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (polyStampDrawn) {
                                    overlayView.polygonTool.drawOn(overlayView.bitmap, 1);
                                    overlayView.polygonTool.updateBounds(1);
                                    addHistoryEntry("regularpolygon", overlayView.polygonTool);
                                }
                                overlayView.polygonTool = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case STAR:
                            if (overlayView.starShape != null) {
                                onShapeSelected(overlayView.starShape.label);
                                boolean starDrawn = overlayView.starShape.hitTest(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight());
                                if (starDrawn) {
                                    overlayView.starShape.drawToBitmap(overlayView.bitmap, 1);
                                    overlayView.starShape.updateBounds(1);
                                    addHistoryEntry("star", overlayView.starShape);
                                }
                                overlayView.starShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        default:
                            break;
                    }

                    // resetTool runs for every shape tool, including when its shape field was
                    // already null.
                    overlayView.resetTool(overlayView.currentTool);
                    overlayView.invalidate();
                    // The zoom view draws through a cached software layer, so it is redrawn to show the shape just drawn into its bitmap.
                    zoomView.invalidate();

                    // This is the same step-1 pairing as for text and images. Otherwise the
                    // overlay goes back to crop mode and touch passes back to the zoom view.
                    if (currentStep == 1) {
                        applyHistoryStep();
                        showMainMenu();
                    } else {
                        overlayView.setMode(overlayView.cropMode);
                        overlayView.setTouchEnabled(false);
                        zoomView.setTouchEnabled(true);
                        currentMode = overlayView.cropMode;
                        showMainMenu();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                if(overlayView.currentTool == EditTool.ZOOMSELECT) {
                    // The text tool's art is loaded before the entry is removed. selectedIndex and
                    // currentStep are reset only after removeEntry has used selectedIndex.
                    onShapeSelected(overlayView.textTool);
                    removeEntry(selectedIndex);
                    selectedIndex = -1;
                    currentStep = 0;
                    overlayView.setTool((String)null,(Object)null);
                    overlayView.invalidate();
                    // Touch moves from the overlay back to the zoom view. Only then is the preview
                    // redrawn up to boundaryIndex.
                    overlayView.setTouchEnabled(false);
                    zoomView.setTouchEnabled(true);
                    zoomView.setInImageMode(false);
                    refreshPreview(boundaryIndex);
                    showMainMenu();
                }
                else if(overlayView.currentTool == EditTool.TEXT) {
                    // The TEXT, IMAGE and plain shape branches act only at step 1 with an entry
                    // selected. Otherwise the click changes nothing here.
                    if(currentStep == 1 && selectedIndex!=-1) {
                        onShapeSelected(overlayView.textTool);
                        reapplyHistory();
                        applyHistoryStep();
                        showMainMenu();
                    }
                }
                else if(overlayView.currentTool == EditTool.IMAGE) {
                    if(currentStep == 1 && selectedIndex!=-1) {
                        onShapeSelected(overlayView.textTool);
                        reapplyHistory();
                        applyHistoryStep();
                        showMainMenu();
                    }
                }
                else if((overlayView.currentTool.ordinal() >= EditTool.BOX.ordinal()) && (overlayView.currentTool.ordinal() <= EditTool.POLYLINE.ordinal())) {
                    // With arrowMode 1, only the selected segment is removed, not the whole shape.
                    // The size check keeps a stale selectedIndex from throwing after earlier
                    // removals.
                    if(overlayView.currentTool == EditTool.LINE && overlayView.lineShape != null && overlayView.arrowMode == 1 && overlayView.selectedIndex != -1 && overlayView.selectedIndex < overlayView.lineShape.segments.size()) {
                        overlayView.lineShape.segments.remove(overlayView.selectedIndex);
                        overlayView.lineShape.updateHandles();
                        overlayView.setColors(overlayView.lineShape.strokeColor, overlayView.fillColor);
                        overlayView.setSetting("linewidth", String.valueOf(overlayView.lineShape.strokeWidth));
                        overlayView.selectedIndex = -1;
                        onModeEntered(EditTool.LINE);
                        deleteButton.setVisibility(View.GONE);
                    }
                    else if(overlayView.currentTool == EditTool.POLYLINE && overlayView.polygonShape != null && overlayView.arrowMode == 1 && overlayView.selectedIndex != -1 && overlayView.selectedIndex < overlayView.polygonShape.segments.size()) {
                        overlayView.polygonShape.segments.remove(overlayView.selectedIndex);
                        // segments and segmentStarts are removed at the same index to keep the two
                        // lists parallel. Removing from only one would pair later segments with
                        // the wrong start.
                        overlayView.polygonShape.segmentStarts.remove(overlayView.selectedIndex);
                        overlayView.polygonShape.updateEndPoints();
                        overlayView.setColors(overlayView.polygonShape.strokeColor, overlayView.polygonShape.fillColor);
                        overlayView.setSetting("linewidth", String.valueOf(overlayView.polygonShape.strokeWidth));
                        overlayView.setSetting("linestyle", String.valueOf(overlayView.polygonShape.dashStyle));
                        overlayView.setSetting("shapestyle", String.valueOf(overlayView.polygonShape.paintMode));
                        overlayView.selectedIndex = -1;
                        onModeEntered(EditTool.POLYLINE);
                        deleteButton.setVisibility(View.GONE);
                    }
                    else if(overlayView.currentTool == EditTool.POLYLINE && overlayView.polygonShape != null && overlayView.polygonShape.selectedIndex != -1) {
                        overlayView.polygonShape.removeSelectedPoint();
                        overlayView.invalidate();
                        deleteButton.setVisibility(View.GONE);
                    }
                    else if(currentStep == 1 && selectedIndex!=-1) {
                        onShapeSelected(overlayView.textTool);
                        reapplyHistory();
                        applyHistoryStep();
                        showMainMenu();
                    }
                }
                // With three or fewer entries, only back is offered. With more entries but
                // boundaryIndex still at 3 or below, redo is added. Above both, visibility is left
                // as the branch above set it.
                if((items.size()<=3)) {
                    undoButton.setVisibility(View.GONE);
                    redoButton.setVisibility(View.GONE);
                    applyButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
                else if((items.size()>3) && (boundaryIndex <=3)){
                    undoButton.setVisibility(View.GONE);
                    redoButton.setVisibility(View.VISIBLE);
                    applyButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    View.OnClickListener prevClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View param1View)
        {
            refreshShapeSelection();
            // Undo shows only while boundaryIndex is above 3. Redo shows while boundaryIndex is
            // below items.size(), for example boundaryIndex 5 with 7 entries.
            undoButton.setVisibility(boundaryIndex>3? View.VISIBLE: View.GONE);
            applyButton.setVisibility(((items.size()>3) && (boundaryIndex >3))? View.VISIBLE: View.GONE);
            redoButton.setVisibility(boundaryIndex < items.size()? View.VISIBLE: View.GONE);
        }
    };
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View param1View) {
            // redo() runs first so the visibility checks read the updated boundaryIndex.
            redo();
            redoButton.setVisibility(boundaryIndex < items.size()? View.VISIBLE: View.GONE);
            applyButton.setVisibility((boundaryIndex >3)? View.VISIBLE: View.GONE);
            undoButton.setVisibility(boundaryIndex>3? View.VISIBLE: View.GONE);
        }
    };

    /**
     * Restores the main tool grid in the bottom bar. The grid view is built once and reused from
     * cachedMenuView afterwards.
     */
    private void showMainMenu() {
        try {
            deleteButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.GONE);
            // Resource id 0 clears the center button's image.
            centerButton.setImageResource(0);
            applyButton.setImageResource(R.drawable.savebtn);

            cachedPath = "";
            if (cachedMenuView != null) {
                this.bottomBar.removeAllViews();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                this.bottomBar.addView(cachedMenuView, params);

                this.featureSelected = false;
                this.arrowMenuOpen = false;
                this.hasResult = false;
                this.dirty = true;
            }
            else
            {
                currentItems = buildMainMenuItems();
                if((currentItems != null) && (currentItems.size()>0)){
                    this.bottomBar.removeAllViews();
                    this.cachedMenuView = createGrid(currentItems, defaultTitle);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    this.bottomBar.addView(cachedMenuView, params);

                    this.featureSelected = false;
                    this.arrowMenuOpen = false;
                    this.hasResult = false;
                    this.dirty = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * images and titles are parallel lists, so every add to one needs a matching add to the other.
     * Settings and About appear only when drawEnabled is 1.
     */
    private ArrayList<ImageItem> buildMainMenuItems()
    {
        ArrayList<Integer> images = null;
        ArrayList<String> titles = null;
        ArrayList<ImageItem> Options = new ArrayList<ImageItem>();
        try
        {
            images = new ArrayList<Integer>();
            titles = new ArrayList<String>();
            try
            {
                if(imageEnabled==1)
                {
                    images.add(R.mipmap.insertimage);
                    titles.add("Image");
                }
                if(textEnabled==1)
                {
                    images.add(R.mipmap.text);
                    titles.add("Text");
                }
                if(drawEnabled==1)
                {
                    images.add(R.mipmap.box);
                    images.add(R.mipmap.circle);
                    images.add(R.mipmap.polyline);
                    images.add(R.mipmap.line);
                    titles.add("Box");
                    titles.add("Circle");
                    titles.add("Polyline");
                    titles.add("Line");

                    images.add(R.mipmap.rhombus);
                    titles.add("Rhombus");
                    images.add(R.mipmap.capsule);
                    titles.add("Capsule");

                    images.add(R.mipmap.flowarrow);
                    titles.add("Flow Arrow");

                    images.add(R.mipmap.triangle);
                    titles.add("Triangle");
                    images.add(R.mipmap.regularpolygon);
                    titles.add("Polygon");
                    images.add(R.mipmap.star);
                    titles.add("Star");
                    images.add(R.mipmap.cloud);
                    titles.add("Cloud");

                    images.add(R.mipmap.arrow);
                    titles.add("Arrow");

                    images.add(R.mipmap.canvas);
                    titles.add("Canvas");



                    images.add(R.mipmap.settings);
                    titles.add("Settings");

                    images.add(R.mipmap.flo_appicon);
                    titles.add("About");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            Options = new ArrayList<ImageItem>();
            if (Options.size() <= 0) {
                // Each item's index is its position here, so it shifts with the enabled flags.
                // With all three flags set, Box is index 2. With only drawEnabled set, Box is
                // index 0.
                for (int i = 0; i < titles.size(); i++){
                    ImageItem localImageItem = new ImageItem();
                    localImageItem.setTitle(titles.get(i));
                    localImageItem.setSortOrder(i);
                    localImageItem.setImageResId(images.get(i));
                    localImageItem.setHighlighted(false);
                    // If images is shorter than titles, get throws. The outer catch then returns
                    // the items added so far.
                    Options.add(i, localImageItem);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return Options;
    }

    // True when the segment currently selected (in zoom-select or line/polyline mode) is marked as filled.
    private boolean isSelectedFilled()
    {
        boolean bFilled = false;
        try
        {
            // In zoom-select, EditableLine.state and CurvePath.offset are 1-based segment numbers.
            // A value of 3 reads segments.get(2), while 0 or anything above segments.size() leaves
            // the result false.
            if((overlayView.currentTool == EditTool.ZOOMSELECT) && (selectedIndex!=-1) && items.get(selectedIndex).layerName.equals("drawline") && (items.get(selectedIndex).content instanceof EditableLine) && (overlayView.lineShape != null) && (overlayView.lineShape.segments != null) && (((EditableLine)items.get(selectedIndex).content).state > 0) && (((EditableLine)items.get(selectedIndex).content).state <= overlayView.lineShape.segments.size()))
            {
                bFilled = overlayView.lineShape.segments.get(((EditableLine)items.get(selectedIndex).content).state - 1).layer == 1;
            }
            else if((overlayView.currentTool == EditTool.ZOOMSELECT) && (selectedIndex!=-1) && items.get(selectedIndex).layerName.equals("drawpolygon") && (items.get(selectedIndex).content instanceof CurvePath) && (overlayView.polygonShape != null) && (overlayView.polygonShape.segments != null) && (((CurvePath)items.get(selectedIndex).content).offset > 0) && (((CurvePath)items.get(selectedIndex).content).offset <= overlayView.polygonShape.segments.size()))
            {
                bFilled = overlayView.polygonShape.segments.get(((CurvePath)items.get(selectedIndex).content).offset - 1).layer == 1;
            }
            else if((overlayView.currentTool == EditTool.LINE) && (overlayView.lineShape != null) && (overlayView.selectedIndex!=-1) && (overlayView.selectedIndex < overlayView.lineShape.segments.size()))
            {
                bFilled = overlayView.lineShape.segments.get(overlayView.selectedIndex).layer == 1;
            }
            else if((overlayView.currentTool == EditTool.POLYLINE) && (overlayView.polygonShape != null) && (overlayView.selectedIndex!=-1) && (overlayView.selectedIndex < overlayView.polygonShape.segments.size()))
            {
                bFilled = overlayView.polygonShape.segments.get(overlayView.selectedIndex).layer == 1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bFilled;
    }

    private ArrayList<ImageItem> buildZoomItems()
    {
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        ImageItem item = new ImageItem();
        item.setTitle("Zoom");
        item.setSortOrder(0);
        item.setImageResId( R.mipmap.zoom);
        item.setHighlighted(false);
        // The single zoom item mirrors zoomSelected at the moment the list is built. It is not
        // updated afterwards.
        item.setBordered(zoomSelected);
        items.add(0, item);
        return items;
    }

    /**
     * Shape style "3" adds Color, Color Fill and Line Width; "1" adds only Color Fill; "2" adds
     * Color and Line Width. Any other value adds none of them. The four fixed entries follow, so
     * Freeze is index 6 under style "3" and index 4 under style "1".
     */
    private ArrayList<ImageItem> buildArrowItems()
    {
        ArrayList<Integer> images    = new ArrayList<Integer>();
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<ImageItem> options = new ArrayList<ImageItem>();
        try
        {
            // A null setting throws before any item is built, and an empty list is returned.
            if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                titles.add("Color");
                images.add(R.mipmap.color);
                titles.add("Color Fill");
                images.add(R.mipmap.colorfill);

                titles.add("Line Width");
                images.add(R.mipmap.linewidth);
            }
            else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                titles.add("Color Fill");
                images.add(R.mipmap.colorfill);
            }
            else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                titles.add("Color");
                images.add(R.mipmap.color);

                titles.add("Line Width");
                images.add(R.mipmap.linewidth);
            }
            titles.add("Shape Style");
            images.add(R.mipmap.shapestyle);

            titles.add("Shape Type");
            images.add(R.mipmap.shapetype);
            titles.add("Flip Arrow");
            images.add(R.mipmap.fliparrow);

            titles.add("Freeze");
            images.add(R.mipmap.freeze);

            if (options.size() <= 0)
                for (int i = 0; i < images.size(); i++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(i));
                    item.setSortOrder(i);
                    item.setImageResId(images.get(i));
                    // Freeze is matched by title, so its selected state survives the index shift
                    // caused by the shape style.
                    if(titles.get(i).contentEquals("Freeze")) {
                        item.setBordered(arrowEnabled);
                    }
                    item.setHighlighted(false);
                    options.add(i, item);
                }

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return options;
    }

    private ArrayList<ImageItem> buildLineWidthItems()
    {
        ArrayList<ImageItem> options = new ArrayList<ImageItem>();
        ArrayList<String> titles = new ArrayList<String>();
        try
        {
            ArrayList<Integer> lineWidthImages = getResourceIdList(R.array.linewidth_images);
            // strokewidths must line up index for index with linewidth_images. A shorter array
            // throws midway, and only the earlier items are returned.
            ArrayList<String> strokeWidths = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.strokewidths)));

            for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++)
                titles.add("");


            if (options.size() <= 0)
                for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(widthIndex));
                    item.setSortOrder(widthIndex);
                    item.setImageResId(lineWidthImages.get(widthIndex));
                    // Values are compared as floats, so a setting of "2.0" selects a stroke width
                    // written as "2".
                    item.setBordered(Float.parseFloat(strokeWidths.get(widthIndex)) == Float.parseFloat(overlayView.getAttribute("linewidth")));
                    item.setHighlighted(false);
                    item.setTextHidden(true);
                    options.add(widthIndex, item);
                }

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return options;
    }

    private ArrayList<ImageItem> buildLineStyleItems()
    {
        ArrayList<ImageItem> options = new ArrayList<ImageItem>();
        ArrayList<String> titles = new ArrayList<String>();
        try
        {
            ArrayList<Integer> lineStyleImages = getResourceIdList(R.array.linestyle_images);
            for (int styleIndex = 0; styleIndex < lineStyleImages.size(); styleIndex++)
                titles.add("");
            if (options.size() <= 0)
                for (int styleIndex = 0; styleIndex < lineStyleImages.size(); styleIndex++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(styleIndex));
                    item.setSortOrder(styleIndex);
                    item.setImageResId(lineStyleImages.get(styleIndex));
                    // The linestyle setting is 1-based, so "1" selects position 0. A non-numeric
                    // setting throws at the first item and leaves the list empty.
                    item.setBordered(styleIndex + 1 == Integer.parseInt(overlayView.getAttribute("linestyle")));
                    item.setHighlighted(false);
                    item.setTextHidden(true);
                    options.add(styleIndex, item);
                }

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return options;
    }
    private ArrayList<ImageItem> buildShapeStyleItems()
    {
        ArrayList<ImageItem> options = new ArrayList<ImageItem>();
        ArrayList<String> titles = new ArrayList<String>();
        try
        {
            ArrayList<Integer> shapeStyleImages = getResourceIdList(R.array.shapestyle_images);
            for (int styleIndex = 0; styleIndex < shapeStyleImages.size(); styleIndex++)
                titles.add("");
            if (options.size() <= 0)
                for (int styleIndex = 0; styleIndex < shapeStyleImages.size(); styleIndex++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(styleIndex));
                    item.setSortOrder(styleIndex);
                    item.setImageResId(shapeStyleImages.get(styleIndex));
                    // The shapestyle setting is 1-based here too: "2" selects position 1. These
                    // are the same values buildShapeItems tests.
                    item.setBordered(styleIndex + 1 == Integer.parseInt(overlayView.getAttribute("shapestyle")));
                    item.setHighlighted(false);
                    item.setTextHidden(true);
                    options.add(styleIndex, item);
                }

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return options;
    }

    /**
     * Builds one font entry per image in textfont_images, with empty names, preselecting the entry
     * that matches the stored textfont setting.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildTextFontItems() {
        ArrayList<com.brarovik.flo.imageviewer.ImageItem> list = new ArrayList<>();
        ArrayList<Integer> resIds;
        ArrayList<String> labels = new ArrayList<>();

        try {
            resIds = getResourceIdList(R.array.textfont_images);

            for (int i = 0; i < resIds.size(); i++) {
                labels.add("");
            }

            if (list.size() <= 0) {
                for (int i = 0; i < resIds.size(); i++) {
                    com.brarovik.flo.imageviewer.ImageItem item = new com.brarovik.flo.imageviewer.ImageItem();
                    item.setTitle(labels.get(i));
                    item.setSortOrder(i);
                    item.setImageResId(resIds.get(i));
                    // The stored textfont setting counts from 1 while positions count from 0, so
                    // setting "1" selects position 0. If the setting is not an integer, parseInt
                    // throws and an empty list is returned.
                    item.setBordered(i + 1 == Integer.parseInt(overlayView.getAttribute("textfont")));
                    item.setHighlighted(false);
                    item.setTinted(false);
                    list.add(i, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds one style entry per image in textstyle_images, with empty names, preselecting the
     * stored textstyle.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildTextStyleItems() {
        ArrayList<com.brarovik.flo.imageviewer.ImageItem> list = new ArrayList<>();
        ArrayList<Integer> resIds;
        ArrayList<String> labels = new ArrayList<>();

        try {
            resIds = getResourceIdList(R.array.textstyle_images);

            for (int i = 0; i < resIds.size(); i++) {
                labels.add("");
            }

            if (list.size() <= 0) {
                for (int i = 0; i < resIds.size(); i++) {
                    com.brarovik.flo.imageviewer.ImageItem item = new com.brarovik.flo.imageviewer.ImageItem();
                    item.setTitle(labels.get(i));
                    item.setSortOrder(i);
                    item.setImageResId(resIds.get(i));
                    // Same 1-based rule as textfont: setting "n" selects position n - 1.
                    item.setBordered(i + 1 == Integer.parseInt(overlayView.getAttribute("textstyle")));
                    item.setHighlighted(false);
                    item.setTinted(false);
                    list.add(i, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds one entry per label in textSizes_array. The labels serve as names and every image id
     * is 0, so the entries are text-only.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildTextSizeItems() {
        ArrayList<com.brarovik.flo.imageviewer.ImageItem> list = new ArrayList<>();
        ArrayList<String> sizeLabels;
        ArrayList<Integer> resIds = new ArrayList<>();

        try {
            sizeLabels = getStringArrayList(R.array.textSizes_array);

            for (int i = 0; i < sizeLabels.size(); i++) {
                // Image id 0 is filled in for every size, so the loop below can read resIds in
                // step with sizeLabels.
                resIds.add(0);
            }

            if (list.size() <= 0) {
                for (int i = 0; i < sizeLabels.size(); i++) {
                    com.brarovik.flo.imageviewer.ImageItem item = new com.brarovik.flo.imageviewer.ImageItem();
                    item.setTitle(sizeLabels.get(i));
                    item.setSortOrder(i);
                    item.setImageResId(resIds.get(i));
                    // The sizes are compared as floats, not strings, so a stored "12" and a label
                    // "12.0" count as the same size. A label or setting that is not a number
                    // throws, and the catch returns only the items built so far.
                    item.setBordered(Float.parseFloat(sizeLabels.get(i)) == Float.parseFloat(overlayView.getAttribute("textsize")));
                    item.setHighlighted(false);
                    item.setTinted(false);
                    list.add(i, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private void applyTextSelection() {
        try {
            // This branch runs only in ZOOMSELECT mode with a selected entry whose next entry is
            // text with state 0. If selectedIndex is the last entry, get(selectedIndex + 1)
            // throws, and the catch below ends the call with nothing changed.
            if (overlayView.currentTool == EditTool.ZOOMSELECT &&
                    selectedIndex != -1 &&
                    items.get(selectedIndex + 1).layerName.equals("text") &&
                    items.get(selectedIndex + 1).blendMode == 0) {

                // The current text is saved before selectedIndex moves on, so the save applies to
                // the shape being left.
                onShapeSelected(overlayView.textTool);
                selectedIndex++;
                Annotation lay = (Annotation) items.get(selectedIndex).content;

                // matrixValues is refreshed from zoomMatrix here so that index 0 passed to
                // updateLayout reflects the current zoom.
                zoomView.matrix.getValues(zoomView.matrixValues);
                overlayView.updateLayout(
                        currentBitmap.getWidth(),
                        currentBitmap.getHeight(),
                        zoomView.matrixValues[0],
                        viewWidth,
                        viewHeight,
                        EditTool.BOX
                );
                overlayView.setMatrix(zoomView.matrix);
                showFeature(shapeTypeName(EditTool.TEXT), false);
                // The next text shape is loaded with flag 1, after layout and matrix are set and
                // the Text feature is shown. The else branch below uses flag 0.
                editText(lay, 1);
                overlayView.invalidate();

            } else if (overlayView.currentTool.ordinal() >= EditTool.BOX.ordinal() &&
                    overlayView.currentTool.ordinal() <= EditTool.POLYLINE.ordinal()) {

                // Reached when the mode lies between BOX and POLYLINE inclusive, by declaration
                // order in EditTool, so reordering that enum changes which modes land here. The
                // active text's color, font, size and style are stored as settings before the mode
                // is left; buildText*Items read them back to preselect menu entries.
                overlayView.setColors(overlayView.textTool.textColor, overlayView.fillColor);
                overlayView.setSetting("textfont", String.valueOf(overlayView.textTool.fontFamily));
                overlayView.setSetting("textsize", String.valueOf(overlayView.textTool.textSize));
                overlayView.setSetting("textstyle", String.valueOf(overlayView.textTool.fontStyle));

                onModeExited(EditTool.TEXT);
                editText(overlayView.textTool, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resets the temp folder and copies the current .art file and its .jpg into it
    private void copyArtFilesToTemp() {
        // The temp folder is wiped and refilled only while clearTempArt is set. Otherwise this
        // method leaves the file system untouched.
        if (clearTempArt) {
            File dir = new File(Environment.getExternalStorageDirectory(), "/FLO/TempArtData");
            // The whole folder is removed first so that files left from an earlier drawing do not
            // stay next to the new copies.
            if (dir.exists()) {
                AppHelper helper = new AppHelper();
                helper.deleteRecursively(dir);
            }

            // mkdir creates only the last folder level, so FLO must already exist under external
            // storage. If it does not, the copies below fail and their exceptions are caught and
            // printed.
            dir.mkdir();

            if (artDirectory != null && artFileName != null && !artFileName.equals("")) {
                // The .art file is read from artFilePath, while the matching .jpg below is read
                // from currentFileName used as a folder. Both are named by artFileName.
                File src = new File(artDirectory + "/" + artFileName + ".art");

                if (src != null && src.exists()) {
                    File dst = new File(dir.getAbsolutePath() + "/" + artFileName + ".art");
                    if (dst.exists()) {
                        dst.delete();
                    }
                    // Creating and copying are caught separately, so the copy is still tried when
                    // createNewFile fails.
                    try {
                        dst.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        AppHelper helper = new AppHelper();
                        helper.copyFile(src, dst);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The .jpg copy does not depend on the .art copy and runs even when no .art file was
            // found.
            if (baseName != null && artFileName != null && !artFileName.equals("")) {
                File src = new File(baseName + "/" + artFileName + ".jpg");

                if (src != null && src.exists()) {
                    File dst = new File(dir.getAbsolutePath() + "/" + artFileName + ".jpg");
                    if (dst.exists()) {
                        dst.delete();
                    }
                    try {
                        dst.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        AppHelper helper = new AppHelper();
                        helper.copyFile(src, dst);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showImageItems() {
        try {
            // cachedPath is cleared whenever the Image menu is shown.
            currentFeature = "Image";
            cachedPath = "";
            arrowOptions = buildZoomItems();
            // The sub-feature panel and arrow panel are shown only when buildZoomItems returns a
            // list.
            if (arrowOptions != null) {
                showSubFeaturePanel(arrowOptions);
                arrowPanel.setVisibility(View.VISIBLE);
            }

            applyButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            // The delete button is visible only at step 1.
            deleteButton.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSelectionMenu() {
        try {
            // Switches to text mode only when text is enabled with the exact value 1 and a bitmap
            // is loaded. It is skipped when either the overlay or the tracked mode is already
            // TEXT, so text mode is not entered twice.
            if (textEnabled == 1 && currentBitmap != null &&
                    overlayView.currentTool != EditTool.TEXT &&
                    currentMode != EditTool.TEXT) {

                switchToTextMode(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the option items for the named shape; the result is empty on an unknown name or on
     * any exception, for example a null name or a null shapestyle setting.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildMenuItems(String shapeName, boolean includeFollow) {
        ArrayList<com.brarovik.flo.imageviewer.ImageItem> menuItems = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        try {
            // Box, Circle, Rhombus and Capsule all fall through to the same else branches below
            // and get the same menu. Any name not matched anywhere leaves both lists empty, so an
            // empty menu is returned. Matching is exact and case-sensitive.
            if (!shapeName.contentEquals("Box")) {
                if (!shapeName.contentEquals("Circle")) {
                    if (!shapeName.contentEquals("Rhombus")) {
                        if (!shapeName.contentEquals("Capsule")) {
                            if (shapeName.contentEquals("Polyline")) {
                                // shapestyle "3" adds Color, Color Fill and the line options, "1"
                                // adds only Color Fill, and "2" adds Color and the line options.
                                // Any other value adds none of these, and the fixed entries after
                                // it still follow.
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                // Arrow is offered only while a polyline is selected.
                                if (overlayView.polygonShape != null) {
                                    labels.add("Arrow");
                                    icons.add(R.mipmap.arrow1);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Ortho");
                                icons.add(R.mipmap.ortho);
                                labels.add("Snap");
                                icons.add(R.mipmap.snap);

                            } else if (shapeName.contentEquals("Flow Arrow")) {
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Text");
                                icons.add(R.mipmap.text);

                            } else if (shapeName.contentEquals("Triangle")) {
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Shape Type");
                                icons.add(R.mipmap.shapetype);
                                labels.add("Text");
                                icons.add(R.mipmap.text);

                            } else if (shapeName.contentEquals("Polygon")) {
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Shape Type");
                                icons.add(R.mipmap.shapetype);
                                labels.add("Text");
                                icons.add(R.mipmap.text);

                            } else if (shapeName.contentEquals("Star")) {
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Shape Type");
                                icons.add(R.mipmap.shapetype);
                                labels.add("Text");
                                icons.add(R.mipmap.text);

                            } else if (shapeName.contentEquals("Cloud")) {
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Shape Type");
                                icons.add(R.mipmap.shapetype);
                                labels.add("Text");
                                icons.add(R.mipmap.text);

                            } else if (shapeName.contentEquals("Line")) {
                                labels.add("Color");
                                icons.add(R.mipmap.color);
                                labels.add("Line Width");
                                icons.add(R.mipmap.linewidth);
                                labels.add("Line Style");
                                icons.add(R.mipmap.linestyle);

                                // Arrow is offered only while a line is selected.
                                if (overlayView.lineShape != null) {
                                    labels.add("Arrow");
                                    icons.add(R.mipmap.arrow1);
                                }

                                labels.add("Ortho");
                                icons.add(R.mipmap.ortho);
                                labels.add("Snap");
                                icons.add(R.mipmap.snap);

                            } else if (shapeName.contentEquals("Arrow")) {
                                // Arrow shapes, like Flow Arrow, get no Line Style entry in any
                                // style.
                                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                }

                                labels.add("Shape Style");
                                icons.add(R.mipmap.shapestyle);
                                labels.add("Shape Type");
                                icons.add(R.mipmap.shapetype);
                                labels.add("Flip Arrow");
                                icons.add(R.mipmap.fliparrow);

                            } else if (shapeName.contentEquals("Text")) {
                                labels.add("Color");
                                icons.add(R.mipmap.color);
                                labels.add("Text Font");
                                icons.add(R.mipmap.textfont);
                                labels.add("Text Size");
                                icons.add(R.mipmap.textsize);
                                labels.add("Text Style");
                                icons.add(R.mipmap.textstyle);

                            } else if (shapeName.contentEquals("Image")) {
                                labels.add("User");
                                icons.add(R.mipmap.user_64x64);
                                labels.add("Male User");
                                icons.add(R.mipmap.muser_64x64);
                                labels.add("Female User");
                                icons.add(R.mipmap.wuser_64x64);
                                labels.add("Admin");
                                icons.add(R.mipmap.admin_64x64);
                                labels.add("Computer");
                                icons.add(R.mipmap.computer_64x64);
                                labels.add("Laptop");
                                icons.add(R.mipmap.laptop_64x64);
                                labels.add("Server 1");
                                icons.add(R.mipmap.server1_64x64);
                                labels.add("Server 2");
                                icons.add(R.mipmap.server2_64x64);
                                labels.add("Database");
                                icons.add(R.mipmap.database_64x64);
                                labels.add("Cloud Image");
                                icons.add(R.mipmap.cloud_image_64x64);
                                labels.add("Flag");
                                icons.add(R.mipmap.flag_64x64);
                            }
                        } else {
                            if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                                labels.add("Color");
                                icons.add(R.mipmap.color);
                                labels.add("Color Fill");
                                icons.add(R.mipmap.colorfill);
                                labels.add("Line Width");
                                icons.add(R.mipmap.linewidth);
                                labels.add("Line Style");
                                icons.add(R.mipmap.linestyle);
                            } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                                labels.add("Color Fill");
                                icons.add(R.mipmap.colorfill);
                            } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                                labels.add("Color");
                                icons.add(R.mipmap.color);
                                labels.add("Line Width");
                                icons.add(R.mipmap.linewidth);
                                labels.add("Line Style");
                                icons.add(R.mipmap.linestyle);
                            }

                            labels.add("Shape Style");
                            icons.add(R.mipmap.shapestyle);
                            labels.add("Text");
                            icons.add(R.mipmap.text);
                        }
                    } else {
                        if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                            labels.add("Color");
                            icons.add(R.mipmap.color);
                            labels.add("Color Fill");
                            icons.add(R.mipmap.colorfill);
                            labels.add("Line Width");
                            icons.add(R.mipmap.linewidth);
                            labels.add("Line Style");
                            icons.add(R.mipmap.linestyle);
                        } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                            labels.add("Color Fill");
                            icons.add(R.mipmap.colorfill);
                        } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                            labels.add("Color");
                            icons.add(R.mipmap.color);
                            labels.add("Line Width");
                            icons.add(R.mipmap.linewidth);
                            labels.add("Line Style");
                            icons.add(R.mipmap.linestyle);
                        }

                        labels.add("Shape Style");
                        icons.add(R.mipmap.shapestyle);
                        labels.add("Text");
                        icons.add(R.mipmap.text);
                    }
                } else {
                    if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                        labels.add("Color");
                        icons.add(R.mipmap.color);
                        labels.add("Color Fill");
                        icons.add(R.mipmap.colorfill);
                        labels.add("Line Width");
                        icons.add(R.mipmap.linewidth);
                        labels.add("Line Style");
                        icons.add(R.mipmap.linestyle);
                    } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                        labels.add("Color Fill");
                        icons.add(R.mipmap.colorfill);
                    } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                        labels.add("Color");
                        icons.add(R.mipmap.color);
                        labels.add("Line Width");
                        icons.add(R.mipmap.linewidth);
                        labels.add("Line Style");
                        icons.add(R.mipmap.linestyle);
                    }

                    labels.add("Shape Style");
                    icons.add(R.mipmap.shapestyle);
                    labels.add("Text");
                    icons.add(R.mipmap.text);
                }
            } else {
                if (overlayView.getAttribute("shapestyle").contentEquals("3")) {
                    labels.add("Color");
                    icons.add(R.mipmap.color);
                    labels.add("Color Fill");
                    icons.add(R.mipmap.colorfill);
                    labels.add("Line Width");
                    icons.add(R.mipmap.linewidth);
                    labels.add("Line Style");
                    icons.add(R.mipmap.linestyle);
                } else if (overlayView.getAttribute("shapestyle").contentEquals("1")) {
                    labels.add("Color Fill");
                    icons.add(R.mipmap.colorfill);
                } else if (overlayView.getAttribute("shapestyle").contentEquals("2")) {
                    labels.add("Color");
                    icons.add(R.mipmap.color);
                    labels.add("Line Width");
                    icons.add(R.mipmap.linewidth);
                    labels.add("Line Style");
                    icons.add(R.mipmap.linestyle);
                }

                labels.add("Shape Style");
                icons.add(R.mipmap.shapestyle);
                labels.add("Text");
                icons.add(R.mipmap.text);
            }

            // Follow is always appended last and only for the outlined shapes listed. Line, Arrow,
            // Text and Image never get it, even when includeFollow is true.
            if (includeFollow && (shapeName.contentEquals("Box") ||
                    shapeName.contentEquals("Circle") ||
                    shapeName.contentEquals("Rhombus") ||
                    shapeName.contentEquals("Capsule") ||
                    shapeName.contentEquals("Polyline") ||
                    shapeName.contentEquals("Flow Arrow") ||
                    shapeName.contentEquals("Triangle") ||
                    shapeName.contentEquals("Polygon") ||
                    shapeName.contentEquals("Star") ||
                    shapeName.contentEquals("Cloud"))) {
                labels.add("Follow");
                icons.add(R.mipmap.follow);
            }

            // Always true for the freshly created list, so one item is built per icon.
            if (menuItems.size() <= 0) {
                // labels and icons are filled in pairs, and index i of one must match index i of
                // the other. The loop runs over icons.size() and reads labels.get(i), so a label
                // added without its icon shifts every later pairing or throws.
                for (int i = 0; i < icons.size(); i++) {
                    com.brarovik.flo.imageviewer.ImageItem item = new com.brarovik.flo.imageviewer.ImageItem();
                    item.setTitle(labels.get(i));
                    // Ortho, Snap and Follow are toggles, so they start selected from the current
                    // flags. Every other item is left with the default selection of ImageItem.
                    if (labels.get(i).contentEquals("Ortho")) {
                        item.setBordered(orthoEnabled);
                    }
                    if (labels.get(i).contentEquals("Snap")) {
                        item.setBordered(snapEnabled);
                    }
                    if (labels.get(i).contentEquals("Follow")) {
                        item.setBordered(drawPending);
                    }
                    // Every item in the Image menu is marked as an image entry.
                    if (shapeName.contentEquals("Image")) {
                        item.setIsImage(true);
                    }
                    item.setSortOrder(i);
                    item.setImageResId(icons.get(i));
                    item.setHighlighted(false);
                    menuItems.add(i, item);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return menuItems;
    }

    private void handleMenuItem(String labelText, com.brarovik.flo.imageviewer.ImageItem item) {
        // Cases must match the labels from buildMenuItems exactly. Labels with no case here, such
        // as Ortho, Snap, Follow, Flip Arrow, Text and the Image entries, do nothing in this
        // method. A null label throws NullPointerException from the string switch.
        switch (labelText) {
            case "Color":
                applyColor(item);
                updateFeatureButtons();
                break;

            case "Color Fill":
                applyFillColor(item);
                updateFeatureButtons();
                break;

            case "Line Width":
                applyStrokeWidth(item);
                updateFeatureButtons();
                break;

            case "Line Style":
                applyLineStyle(item);
                updateFeatureButtons();
                break;

            case "Shape Style":
                applyShapeStyle(item);
                updateFeatureButtons();
                break;

            case "Shape Type":
                applyShapeId(item);
                updateFeatureButtons();
                break;

            case "Text Font":
                applyTextFont(item);
                updateFeatureButtons();
                break;

            case "Text Size":
                applyTextSize(item);
                updateFeatureButtons();
                break;

            case "Text Style":
                applyTextStyle(item);
                updateFeatureButtons();
                break;

            case "Arrow":
                // Arrow changes no style here, so updateFeatureButtons is not called. It leaves
                // only the back button visible.
                applyButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private void loadImage(String path, String quality, boolean finishAfterSave) {
        try {
            this.outputPath = path;
            // The overlay bitmap is spared when it is the same object as currentBitmap, since
            // currentBitmap is handed to SaveImageTask below.
            if (this.overlayView.bitmap != null && this.overlayView.bitmap != this.currentBitmap) {
                this.overlayView.bitmap.recycle();
            }
            this.overlayView.bitmap = null;
            // originalBitmap is spared under the same rule as the overlay bitmap above.
            if (!(this.originalBitmap == null || this.originalBitmap == this.currentBitmap)) {
                this.originalBitmap.recycle();
            }
            this.originalBitmap = null;
            updateObjectsEntry();
            System.gc();
            // The task receives currentBitmap and items. Both are left unrecycled and uncleared
            // here.
            new SaveImageTask(this, this.currentBitmap, this.sourcePath, this.outputPath, this.items, this.artDirectory, this.baseName, this.artFileName, this.thumbnailMaxSize, quality, finishAfterSave).execute(new String[0]);

            // The temp art folder is removed only when clearTempArt is set. A failure there is
            // logged and does not stop the save task already started.
            if (this.clearTempArt) {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "/FLO/TempArtData");
                    if (file.exists()) {
                        new AppHelper().deleteRecursively(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The panel methods each set all four flags. Here only arrowMenuOpen ends up true.
     * showSubFeaturePanel leaves only featureSelected true, and showSub1FeaturePanel only
     * hasResult.
     */
    private void showFeaturePanel(ArrayList<ImageItem> arrayList) {
        try {
            this.currentFeature = "";
            this.bottomBar.removeAllViews();
            this.headerView = createGrid(arrayList, this.featureLabel);
            this.bottomBar.addView(this.headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.dirty = false;
            this.featureSelected = false;
            this.hasResult = false;
            this.arrowMenuOpen = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPaletteView() {
        int i = 0;
        this.currentFeature = "";
        this.bottomBar.removeAllViews();
        View view = null;
        int featuresGridItemSize = new AppHelper().getFeaturesGridItemSize(getApplicationContext());
        try {
            // With no bitmap, the dialog starts from a 0x0 size.
            CanvasSizeDialog canvasSizeDialog = new CanvasSizeDialog(getApplicationContext(), featuresGridItemSize, this.currentBitmap != null ? this.currentBitmap.getWidth() : 0, this.currentBitmap != null ? this.currentBitmap.getHeight() : i);
            canvasSizeDialog.setListener(this);
            view = canvasSizeDialog.createView();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        this.bottomBar.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void refreshShapeSelection() {
        try {
            // Nothing is removed unless there is a bitmap and boundaryIndex is above 3.
            if (this.currentBitmap != null && this.boundaryIndex > 3) {
                EditTool editTool = this.overlayView.currentTool;
                EditTool editTool2 = EditTool.BOX;
                // This relies on EditTool declaration order, with BOX..POLYLINE and TEXT..IMAGE
                // each contiguous. Reordering or inserting enum constants changes which tools get
                // committed or cancelled here.
                if ((editTool.ordinal() >= editTool2.ordinal() && this.overlayView.currentTool.ordinal() <= EditTool.POLYLINE.ordinal()) || (this.overlayView.currentTool.ordinal() >= EditTool.TEXT.ordinal() && this.overlayView.currentTool.ordinal() <= EditTool.IMAGE.ordinal())) {
                    // Step 0 commits the shape being drawn. Any other step cancels the edit and
                    // re-arms the same tool.
                    if (this.currentStep == 0) {
                        this.overlayView.commitCurrentShape();
                    } else {
                        cancelEdit();
                        this.overlayView.resetTool(this.overlayView.currentTool);
                    }
                }
                removeLastItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void redo() {
        try {
            // Redo runs only while boundaryIndex is below the number of items.
            if (this.currentBitmap != null && this.boundaryIndex < this.items.size()) {
                renderNextStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFeatureButtons() {
        int i = View.GONE;
        if (this.featureSelected) {
            // "Text" with a shape tool from BOX..POLYLINE leaves Text mode. Every other
            // combination redraws the feature menu.
            if (!this.cachedPath.contentEquals("Text") || this.overlayView.currentTool.ordinal() < EditTool.BOX.ordinal() || this.overlayView.currentTool.ordinal() > EditTool.POLYLINE.ordinal()) {
                showFeatureItems(this.cachedPath);
            } else {
                onModeExited(EditTool.TEXT);
            }
            // Apply is hidden for "Image", and delete is shown only at step 1.
            this.applyButton.setVisibility(this.cachedPath.contentEquals("Image") ? View.GONE : View.VISIBLE);
            ImageView imageView = this.deleteButton;
            if (this.currentStep == 1) {
                i = View.VISIBLE;
            }
            imageView.setVisibility(i);
            this.featureSelected = false;
            this.dirty = false;
            this.hasResult = false;
            this.arrowMenuOpen = true;
        }
    }

    private void showFeatureOptions() {
        // hasResult is only true after showSub1FeaturePanel, so the option grid is rebuilt only
        // from that panel.
        if (this.hasResult) {
            this.arrowOptions = elementsForOption(this.currentFeature);
            if (this.arrowOptions != null && this.arrowOptions.size() > 0) {
                setFeatureIcon(this.currentFeature);
                showSubFeaturePanel(this.arrowOptions);
                this.arrowPanel.setVisibility(View.VISIBLE);
            }
        }
        this.applyButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        this.dirty = false;
        this.hasResult = false;
        this.arrowMenuOpen = false;
        this.featureSelected = true;
    }

    private void toggleTimer() {
        // Auto-save runs only while sToolbox exists and is locked. Otherwise the timer is stopped.
        if (sToolbox == null || !sToolbox.isLocked()) {
            cancelTimer();
        } else {
            // The running timer is stopped first, or startAutoSave would leave it running unreferenced.
            cancelTimer();
            startAutoSave();
        }
    }

    private void arrangePanels() {
        // The rules 11, 9 and 2 are ALIGN_PARENT_RIGHT, ALIGN_PARENT_LEFT and ABOVE. A visible
        // toolbox puts the center button right and the arrow panel left, and a hidden one swaps
        // them. A null sToolbox leaves the layout unchanged.
        if (sToolbox != null && sToolbox.isVisible()) {
            try {
                int dimension = (int) getResources().getDimension(R.dimen.imageview_margin);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.imageview_size), (int) getResources().getDimension(R.dimen.imageview_size));
                layoutParams.setMargins(dimension, dimension, dimension, dimension);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.add_panel_linearlayout);
                this.centerButton.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams2.addRule(RelativeLayout.ABOVE, R.id.add_panel_linearlayout);
                this.arrowPanel.setLayoutParams(layoutParams2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (sToolbox != null && !sToolbox.isVisible()) {
            try {
                int dimension2 = (int) getResources().getDimension(R.dimen.imageview_margin);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.imageview_size), (int) getResources().getDimension(R.dimen.imageview_size));
                layoutParams3.setMargins(dimension2, dimension2, dimension2, dimension2);
                layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams3.addRule(RelativeLayout.ABOVE, R.id.add_panel_linearlayout);
                this.centerButton.setLayoutParams(layoutParams3);
                RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams4.addRule(RelativeLayout.ABOVE, R.id.add_panel_linearlayout);
                this.arrowPanel.setLayoutParams(layoutParams4);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private void cancelTimer() {
        if (this.autoSaveTimer != null) {
            this.autoSaveTimer.cancel();
        }
    }

    private void applyOrtho(ImageItem imageItem) {
        toggleItem(imageItem);
        try {
            this.orthoEnabled = imageItem.isBordered();
            // toggleItem runs first, so isBordered already reflects the new state. The overlay
            // takes 1 or 0, not a boolean.
            this.overlayView.setOrtho(this.orthoEnabled ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only these five keys change a property and refresh the options. Any other key is ignored.
     */
    private void applyPropertyChange(String option, ImageItem imageItem) {
        switch (option) {
            case "Color":
                applyColor(imageItem);
                showFeatureOptions();
                break;
            case "Color Fill":
                applyFillColor(imageItem);
                showFeatureOptions();
                break;
            case "Line Width":
                applyStrokeWidth(imageItem);
                showFeatureOptions();
                break;
            case "Shape Style":
                applyShapeStyle(imageItem);
                showFeatureOptions();
                break;
            case "Shape Type":
                applyShapeId(imageItem);
                showFeatureOptions();
                break;
            default:
                break;
        }
    }

    private void resizeCanvas(String str, String str2) {
        try {
            // The old size is captured before recycling, because rescaleShapes needs it.
            int width = this.currentBitmap.getWidth();
            int height = this.currentBitmap.getHeight();
            // Both sizes are parsed before any bitmap is released, so a non-numeric entry throws
            // into the outer catch and leaves the existing canvas intact. An empty string keeps
            // that dimension unchanged.
            int width2 = !str.equals("") ? Integer.parseInt(str) : this.currentBitmap.getWidth();
            int height2 = !str2.equals("") ? Integer.parseInt(str2) : this.currentBitmap.getHeight();
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            // The zoom state is reset before the bitmap it describes is replaced.
            this.zoomView.reset();
            if (this.originalBitmap != null) {
                this.originalBitmap.recycle();
                this.originalBitmap = null;
            }
            if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                this.currentBitmap.recycle();
            }
            this.currentBitmap = null;
            if (this.overlayView.bitmap != null && !this.overlayView.bitmap.isRecycled()) {
                this.overlayView.bitmap.recycle();
            }
            this.overlayView.bitmap = null;
            System.gc();
            BitmapUtils bitmapUtils = new BitmapUtils();
            int[] scaledSize = bitmapUtils.computeScaledDimensions(this, width2, height2, this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);
            // The aspect ratio is width over height, so 1200x800 gives 1.5.
            int[] fitWithinMemory = bitmapUtils.fitWithinMemory(((float) scaledSize[0]) / ((float) scaledSize[1]), scaledSize[0], scaledSize[1]);
            // Shapes are only rescaled when the canvas shrinks in at least one dimension. Argument
            // order is new width, old width, new height, old height.
            if (fitWithinMemory[0] < width || fitWithinMemory[1] < height) {
                rescaleShapes(fitWithinMemory[0], width, fitWithinMemory[1], height);
            }
            // Fall back to smaller canvases when memory runs out
            try {
                // Worked example on a 1080x1920 screen with fitWithinMemory 2000x3000: the first
                // attempt is 2000x3000. The second is min(1080, 1500) x min(1920, 2250) =
                // 1080x1920. The third is min(810, 1000) x min(1440, 1500) = 810x1440.
                this.originalBitmap = Bitmap.createBitmap(fitWithinMemory[0], fitWithinMemory[1], Bitmap.Config.ARGB_8888);
                new Canvas(this.originalBitmap).drawColor(Color.WHITE);
                // originalBitmap stays as the blank white base. currentBitmap is a mutable copy of
                // the same size that gets drawn on.
                this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // The toast appears only when the requested size could not be met.
                if (fitWithinMemory[0] < width2 || fitWithinMemory[1] < height2) {
                    Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf(fitWithinMemory[0]) + " x " + String.valueOf(fitWithinMemory[1]), Toast.LENGTH_SHORT).show();
                }
                refreshDisplay();
            } catch (OutOfMemoryError e) {
                try {
                    System.gc();
                    this.originalBitmap = Bitmap.createBitmap(Math.min(this.displayMetrics.widthPixels, (int) (((double) 0.75f) * ((double) fitWithinMemory[0]))), Math.min(this.displayMetrics.heightPixels, (int) (((double) 0.75f) * ((double) fitWithinMemory[1]))), Bitmap.Config.ARGB_8888);
                    new Canvas(this.originalBitmap).drawColor(Color.WHITE);
                    this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (((double) fitWithinMemory[0]) * 0.75d < ((double) width2) || ((double) fitWithinMemory[1]) * 0.75d < ((double) height2)) {
                        Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf((int) (((double) 0.75f) * ((double) fitWithinMemory[0]))) + " x " + String.valueOf((int) (((double) 0.75f) * ((double) fitWithinMemory[1]))), Toast.LENGTH_SHORT).show();
                    }
                    refreshDisplay();
                } catch (OutOfMemoryError e2) {
                    try {
                        System.gc();
                        this.originalBitmap = Bitmap.createBitmap(Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.widthPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[0]))), Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.heightPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[1]))), Bitmap.Config.ARGB_8888);
                        new Canvas(this.originalBitmap).drawColor(Color.WHITE);
                        this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        // The third size is always reported, because it is capped by both the
                        // screen and half the fitted size.
                        Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf(Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.widthPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[0])))) + " x " + String.valueOf(Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.heightPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[1])))), Toast.LENGTH_SHORT).show();
                        refreshDisplay();
                    } catch (OutOfMemoryError e3) {
                        System.gc();
                        e3.printStackTrace();
                    }
                }
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    private void showFeature(String shapeName, boolean hideApply) {
        int i = View.VISIBLE;
        // Step 1 is passed on as a flag to buildMenuItems.
        this.featureItems = buildMenuItems(shapeName, this.currentStep == 1);
        if (this.featureItems != null && this.featureItems.size() > 0) {
            this.cachedPath = shapeName;
            showShapeIcon(this.cachedPath);
            showFeaturePanel(this.featureItems);
            this.arrowPanel.setVisibility(View.VISIBLE);
            this.centerButton.setVisibility(View.VISIBLE);
        }
        // Apply is shown for Text, at step 1, or when hideApply is false. The feature button is shown even
        // when no items were built.
        this.applyButton.setVisibility((shapeName.contentEquals("Text") || this.currentStep == 1 || !hideApply) ? View.VISIBLE : View.GONE);
        this.centerButton.setVisibility(View.VISIBLE);
        ImageView imageView = this.deleteButton;
        if (this.currentStep != 1) {
            i = View.GONE;
        }
        imageView.setVisibility(i);
    }

    private void showSubFeaturePanel(ArrayList<ImageItem> arrayList) {
        try {
            this.bottomBar.removeAllViews();
            this.artTitle = "";
            this.bottomPanel = createGrid(arrayList, this.subFeatureKey);
            this.bottomBar.addView(this.bottomPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.dirty = false;
            this.arrowMenuOpen = false;
            this.hasResult = false;
            this.featureSelected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With stayOpen true, currentBitmap and items are kept and the activity stays. With stayOpen false,
     * everything is released and the app returns to ClsFloMainActivity.
     */
    private void releaseResources(boolean stayOpen) {
        // The timer is cancelled and the pending shape committed before any bitmap is released.
        cancelTimer();
        this.overlayView.commitCurrentShape();
        resetToDefaultMode();
        // The view is detached first, so it never draws a recycled bitmap.
        this.zoomView.setImageBitmap(null);
        if (this.originalBitmap != null) {
            this.originalBitmap.recycle();
            this.originalBitmap = null;
        }
        // The overlay bitmap is left alone when it is currentBitmap. That one is handled by the stayOpen
        // branch below.
        if (!(this.overlayView.bitmap == null || this.overlayView.bitmap == this.currentBitmap || this.overlayView.bitmap.isRecycled())) {
            this.overlayView.bitmap.recycle();
        }
        this.overlayView.bitmap = null;
        if (!stayOpen) {
            if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                this.currentBitmap.recycle();
            }
            this.currentBitmap = null;
            if (this.items != null) {
                this.items.clear();
            }
            this.items = null;
        }
        if (!stayOpen) {
            startActivity(new Intent(this, ClsFloMainActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }
        System.gc();
    }

    private void applySnap(ImageItem imageItem) {
        toggleItem(imageItem);
        try {
            this.snapEnabled = imageItem.isBordered();
            // snapEnabled follows the same toggle-then-read order as ortho.
            this.overlayView.setSnap(this.snapEnabled ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSub1FeaturePanel(ArrayList<ImageItem> arrayList) {
        try {
            this.bottomBar.removeAllViews();
            this.sidePanel = createGrid(arrayList, this.sub1FeatureKey);
            this.bottomBar.addView(this.sidePanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.dirty = false;
            this.arrowMenuOpen = false;
            this.featureSelected = false;
            this.hasResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyDrawPending(ImageItem imageItem) {
        toggleItem(imageItem);
        try {
            this.drawPending = imageItem.isBordered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFeatureItems(String shapeName) {
        int i = View.VISIBLE;
        this.featureItems = buildMenuItems(shapeName, this.currentStep == 1);
        // A null list skips all button updates. An empty list still selects the shape mode and
        // updates the buttons.
        if (this.featureItems != null) {
            if (this.featureItems.size() > 0) {
                this.cachedPath = shapeName;
                showShapeIcon(this.cachedPath);
                showFeaturePanel(this.featureItems);
                this.arrowPanel.setVisibility(View.VISIBLE);
                this.centerButton.setVisibility(View.VISIBLE);
            }
            selectShapeMode(shapeName);
            this.applyButton.setVisibility((shapeName.contentEquals("Text") || this.currentStep == 1) ? View.VISIBLE : View.GONE);
            this.centerButton.setVisibility(View.VISIBLE);
            ImageView imageView = this.deleteButton;
            if (this.currentStep != 1) {
                i = View.GONE;
            }
            imageView.setVisibility(i);
        }
    }

    /**
     * Unknown names return -1, which is no valid resource id, so callers must check it before use.
     */
    private int iconForName(String name) {
        switch (name) {
            case "User":
                return R.mipmap.user_256x256;
            case "Male User":
                return R.mipmap.muser_256x256;
            case "Female User":
                return R.mipmap.wuser_256x256;
            case "Admin":
                return R.mipmap.admin_256x256;
            case "Computer":
                return R.mipmap.computer_256x256;
            case "Laptop":
                return R.mipmap.laptop_256x256;
            case "Server 1":
                return R.mipmap.server1_256x256;
            case "Server 2":
                return R.mipmap.server2_256x256;
            case "Database":
                return R.mipmap.database_256x256;
            case "Cloud Image":
                return R.mipmap.cloud_image_256x256;
            case "Flag":
                return R.mipmap.flag_256x256;
            default:
                return -1;
        }
    }

    private void selectShapeType(EditTool editTool) {
        try {
            // The tool is switched only when drawing is enabled and the tool differs from both the
            // overlay's tool and currentMode, so re-selecting the active tool does nothing.
            if (this.drawEnabled == 1 && this.currentBitmap != null && this.overlayView.currentTool != editTool && this.currentMode != editTool) {
                enterDrawMode(editTool, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyLineState(ImageItem imageItem) {
        toggleItem(imageItem);
        try {
            this.arrowEnabled = imageItem.isBordered();
            int i = this.arrowEnabled ? 1 : 0;
            // LayerItem state (line) and offset (polygon) count segments from 1: 0 means none and
            // N means segments.get(N - 1), hence the "> 0" and "<= size()" checks. The overlay's
            // own selectedIndex in the branches below counts from 0 and is checked with "<
            // size()".
            if (this.overlayView.currentTool == EditTool.ZOOMSELECT && this.selectedIndex != -1 && this.items.get(this.selectedIndex).layerName.equals("drawline") && (this.items.get(this.selectedIndex).content instanceof EditableLine) && this.overlayView.lineShape != null && this.overlayView.lineShape.segments != null && ((EditableLine) this.items.get(this.selectedIndex).content).state > 0 && ((EditableLine) this.items.get(this.selectedIndex).content).state <= this.overlayView.lineShape.segments.size()) {
                this.overlayView.lineShape.segments.get(((EditableLine) this.items.get(this.selectedIndex).content).state - 1).setLayer(i);
            } else if (this.overlayView.currentTool == EditTool.ZOOMSELECT && this.selectedIndex != -1 && this.items.get(this.selectedIndex).layerName.equals("drawpolygon") && (this.items.get(this.selectedIndex).content instanceof CurvePath) && this.overlayView.polygonShape != null && this.overlayView.polygonShape.segments != null && ((CurvePath) this.items.get(this.selectedIndex).content).offset > 0 && ((CurvePath) this.items.get(this.selectedIndex).content).offset <= this.overlayView.polygonShape.segments.size()) {
                this.overlayView.polygonShape.segments.get(((CurvePath) this.items.get(this.selectedIndex).content).offset - 1).setLayer(i);
            } else if (this.overlayView.currentTool == EditTool.LINE && this.overlayView.lineShape != null && this.overlayView.selectedIndex != -1 && this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size()) {
                this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).setLayer(i);
            } else if (this.overlayView.currentTool == EditTool.POLYLINE && this.overlayView.polygonShape != null && this.overlayView.selectedIndex != -1 && this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size()) {
                this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).setLayer(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tools without a case map to an empty name.
     */
    private String shapeTypeName(EditTool editTool) {
        String str = "";
        switch (editTool) {
            case BOX:
                return "Box";
            case OVAL:
                return "Circle";
            case LINE:
                return "Line";
            case TRIANGLE:
                return "Triangle";
            case RHOMBUS:
                return "Rhombus";
            case CAPSULE:
                return "Capsule";
            case REGULARPOLYGON:
                return "Polygon";
            case STAR:
                return "Star";
            case CLOUD:
                return "Cloud";
            case FLOWARROW:
                return "Flow Arrow";
            case ARROW:
                return "Arrow";
            case POLYLINE:
                return "Polyline";
            case TEXT:
                return "Text";
            case IMAGE:
                return "Image";
            default:
                return str;
        }
    }

    private ArrayList<ImageItem> elementsForOption(String option) {
        switch (option) {
            case "Color":
                return buildColorItems("Color");
            case "Color Fill":
                return buildColorItems("Color Fill");
            case "Line Width":
                return buildLineWidthItems();
            case "Line Style":
                return buildLineStyleItems();
            case "Shape Style":
                return buildShapeStyleItems();
            case "Shape Type":
                return buildShapeItems(this.cachedPath);
            case "Text Font":
                return buildTextFontItems();
            case "Text Size":
                return buildTextSizeItems();
            case "Text Style":
                return buildTextStyleItems();
            case "Arrow":
                // arrowEnabled is refreshed from the selection before the arrow items are built,
                // so their state matches.
                this.arrowEnabled = isSelectedFilled();
                return buildArrowItems();
            case "Flip Arrow":
            // "Flip Arrow" and unknown options return null. showFeatureOptions checks for null
            // before use.
            default:
                return null;
        }
    }

    private void applyZoomTransform(ImageItem imageItem) {
        try {
            toggleItem(imageItem);
            // When the overlay has consumed the gesture, touch goes back to the zoom view and the
            // overlay keeps its layout.
            if (this.overlayView.consumed) {
                this.overlayView.setTouchEnabled(false);
                this.zoomView.setTouchEnabled(true);
                return;
            }
            this.zoomView.setTouchEnabled(false);
            this.overlayView.setTouchEnabled(true);
            this.zoomView.matrix.getValues(this.zoomView.matrixValues);
            // Index 0 of the matrix values is the horizontal scale, which sizes the overlay to the
            // zoomed image.
            this.overlayView.updateLayout(this.currentBitmap.getWidth(), this.currentBitmap.getHeight(), this.zoomView.matrixValues[0], this.viewWidth, this.viewHeight, EditTool.IMAGE);
            this.overlayView.setMatrix(this.zoomView.matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps a menu path to the grid items it shows. Any path not listed returns null. "Flip Arrow"
     * builds no items: it flips the selected arrow or segment in place and then returns null. The
     * flip logic matches flipSelected, but here an exception is not caught.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> getItemsFor(String path) {
        switch (path) {
            case "Color":
                return buildColorItems("Color");
            case "Arrow":
                return buildArrowItems();
            case "Shape Type":
                return buildShapeItems("Arrow");
            case "Color Fill":
                return buildColorItems("Color Fill");
            case "Shape Style":
                return buildShapeStyleItems();
            case "Text Font":
                return buildTextFontItems();
            case "Text Style":
                return buildTextStyleItems();
            case "Line Style":
                return buildLineStyleItems();
            case "Line Width":
                return buildLineWidthItems();
            case "Text Size":
                return buildTextSizeItems();

            case "Flip Arrow":
                if ((this.overlayView.currentTool == EditTool.ZOOMSELECT) && (this.overlayView.currentObject != null) && (this.overlayView.currentToolName != null)) {
                    if ((this.overlayView.currentObject instanceof EditableLine) && (this.overlayView.currentToolName.equals("drawline"))) {
                        if (this.overlayView.lineShape != null) {
                            EditableLine line = (EditableLine) this.overlayView.currentObject;
                            // state is a 1-based segment number, so state 2 flips segments.get(1).
                            // A state of 0 or one past the end flips nothing, but the view is
                            // still invalidated.
                            if ((line.state > 0) && (line.state <= this.overlayView.lineShape.segments.size())) {
                                this.overlayView.lineShape.segments.get(line.state - 1).reverse();
                            }
                            this.overlayView.invalidate();
                        }

                    }
                    else if ((this.overlayView.currentObject instanceof CurvePath) && (this.overlayView.currentToolName.equals("drawpolygon"))) {
                        if (this.overlayView.polygonShape != null) {
                            CurvePath polyline = (CurvePath) this.overlayView.currentObject;
                            // offset is 1-based like EditableLine.state: offset 1 flips segment 0,
                            // and 0 flips nothing.
                            if ((polyline.offset > 0) && (polyline.offset <= this.overlayView.polygonShape.segments.size())) {
                                this.overlayView.polygonShape.segments.get(polyline.offset - 1).reverse();
                            }
                            this.overlayView.invalidate();
                        }

                    }
                    else if ((this.overlayView.currentObject instanceof ArrowShape) && (this.overlayView.currentToolName.equals("arrow"))) {
                        if (this.overlayView.arrowShape != null) {
                            // reverse turns the arrow 180° before invalidate, so the redraw uses
                            // the new angle; keep that order.
                            this.overlayView.arrowShape.reverse();
                            this.overlayView.invalidate();
                        }

                    }

                }
                else if (this.overlayView.currentTool == EditTool.LINE) {
                    // Here selectedIndex is a 0-based segment index. It is only honoured in
                    // arrowMode 1 and must be below the segment count.
                    if ((this.overlayView.lineShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size())) {
                        this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).reverse();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.POLYLINE) {
                    if ((this.overlayView.polygonShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size())) {
                        this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).reverse();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                    // Only segment 0 is ever flipped in this mode, whatever selectedIndex holds,
                    // as long as it is not -1.
                    if (this.overlayView.selectedIndex != -1) {
                        this.overlayView.lineShape.segments.get(0).reverse();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.ARROW) {
                    if (this.overlayView.arrowShape != null) {
                        this.overlayView.arrowShape.reverse();
                        this.overlayView.invalidate();
                    }
                }
                break;
        }
        return null;
    }
    /**
     * Reverses the direction of the selected arrow or segment for the current tool. Any exception
     * is printed and swallowed, so a failed flip leaves the drawing unchanged without telling the
     * caller.
     */
    private void flipSelected(com.brarovik.flo.imageviewer.ImageItem item) {
        try {
            if ((this.overlayView.currentTool == EditTool.ZOOMSELECT)
                    && (this.overlayView.currentObject != null)
                    && (this.overlayView.currentToolName != null)) {
                if ((this.overlayView.currentObject instanceof EditableLine)
                        && (this.overlayView.currentToolName.equals("drawline"))) {
                    if (this.overlayView.lineShape != null) {
                        EditableLine line = (EditableLine) this.overlayView.currentObject;
                        if ((line.state > 0) && (line.state <= this.overlayView.lineShape.segments.size())) {
                            this.overlayView.lineShape.segments.get(line.state - 1).reverse();
                        }
                        this.overlayView.invalidate();
                    }
                } else if ((this.overlayView.currentObject instanceof CurvePath)
                        && (this.overlayView.currentToolName.equals("drawpolygon"))) {
                    if (this.overlayView.polygonShape != null) {
                        CurvePath polyline = (CurvePath) this.overlayView.currentObject;
                        if ((polyline.offset > 0) && (polyline.offset <= this.overlayView.polygonShape.segments.size())) {
                            this.overlayView.polygonShape.segments.get(polyline.offset - 1).reverse();
                        }
                        this.overlayView.invalidate();
                    }
                } else if ((this.overlayView.currentObject instanceof ArrowShape)
                        && (this.overlayView.currentToolName.equals("arrow"))) {
                    if (this.overlayView.arrowShape != null) {
                        this.overlayView.arrowShape.reverse();
                        this.overlayView.invalidate();
                    }
                }
            } else if (this.overlayView.currentTool == EditTool.LINE) {
                if ((this.overlayView.lineShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size())) {
                    this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).reverse();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.POLYLINE) {
                if ((this.overlayView.polygonShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size())) {
                    this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).reverse();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                if (this.overlayView.selectedIndex != -1) {
                    this.overlayView.lineShape.segments.get(0).reverse();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.ARROW) {
                if (this.overlayView.arrowShape != null) {
                    this.overlayView.arrowShape.reverse();
                    this.overlayView.invalidate();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * A missing resource gives an empty list instead of an exception; callers then build no items.
     */
    private ArrayList<Integer> getIntArrayList(int resID) {
        ArrayList<Integer> dimentionList = new ArrayList<Integer>();
        try {
            int[] mArray = getResources().getIntArray(resID);
            for (int i = 0; i < mArray.length; i++)
                dimentionList.add(mArray[i]);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        return dimentionList;
    }

    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildColorItems(String name)
    {
        ArrayList<com.brarovik.flo.imageviewer.ImageItem> imageInfos = new ArrayList<com.brarovik.flo.imageviewer.ImageItem>();
        ArrayList<String> imageTexts = new ArrayList<String>();
        try
        {
            int index = 0;
            int colorID;
            ArrayList<Integer> importedList = getIntArrayList(com.brarovik.flo.R.array.colors_array);
            for (int i=0;i<importedList.size();i++){
                imageTexts.add("");
            }
            if(imageInfos.size() <= 0)
            {
                for(index=0; index < importedList.size(); index++)
                {
                    //create ImageInfo object from image id and text
                    com.brarovik.flo.imageviewer.ImageItem entry = new com.brarovik.flo.imageviewer.ImageItem();
                    entry.setTitle(imageTexts.get(index));
                    entry.setSortOrder(index);
                    // The color int itself is stored as the image resource id; applyColor and
                    // applyFillColor read it back with getImageResId() and use it directly as the
                    // color, so this field does not hold a drawable id for color items.
                    entry.setImageResId(importedList.get(index));
                    if(name.contentEquals("Color")){
                        // While a text layer with blendMode 0 is selected in ZOOMSELECT, the
                        // border marks the text color instead of the stroke color. selectedIndex
                        // must be a valid index into items whenever it is not -1.
                        if(this.overlayView.currentTool == EditTool.ZOOMSELECT && this.selectedIndex != -1 && this.items.get(this.selectedIndex).layerName.equals("text") && this.items.get(this.selectedIndex).blendMode == 0) {
                            colorID = this.overlayView.textColor;
                        }
                        else{
                            colorID = this.overlayView.color;
                        }
                        // Exact int equality: only a palette entry whose value is identical to the
                        // current color, alpha included, gets the border.
                        entry.setBordered(importedList.get(index) == colorID);
                    }
                    else if(name.contentEquals("Color Fill")){
                        // For any name other than "Color" and "Color Fill", bordered is left at
                        // its default.
                        entry.setBordered(importedList.get(index) == this.overlayView.fillColor);
                    }

                    entry.setHighlighted(false);
                    // Color swatches are tinted; shape thumbnails in buildShapeItems are not.
                    entry.setTinted(true);
                    imageInfos.add(index, entry);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return imageInfos;
    }
    private void toggleItem(com.brarovik.flo.imageviewer.ImageItem item)
    {
        try
        {
            // In feature mode only the "Zoom" and "Freeze" items toggle; every other item is
            // ignored. Items are matched by reference, so the item must be the same instance held
            // in the list.
            if(this.featureSelected){
                // in feature mode only the Zoom and Freeze toggles are handled
                if((item.getTitle().contentEquals("Zoom") || item.getTitle().contentEquals("Freeze")) && this.arrowOptions != null){
                    int index=0;
                    for(index=0; index < this.arrowOptions.size(); index++){
                        if(arrowOptions.get(index) == item){
                            if(item.isBordered()){
                                arrowOptions.get(index).setBordered(false);
                            }
                            else{
                                arrowOptions.get(index).setBordered(true);
                            }
                            break;
                        }
                    }

                    if((this.featureSelected == true) && (this.arrowOptions != null)){
                        this.imageEditor.refresh();
                    }
                    return;
                }
            }
            else if(this.featureItems != null){
                int index=0;
                for(index=0; index < this.featureItems.size(); index++){
                    if(featureItems.get(index) == item){
                        if(item.isBordered()){
                            featureItems.get(index).setBordered(false);
                        }
                        else{
                            featureItems.get(index).setBordered(true);
                        }
                        break;
                    }
                }

                // The grid is redrawn only while the arrow menu is open; otherwise the new border
                // state shows up at the next refresh.
                if(this.arrowMenuOpen == true && this.featureGrid != null){
                    this.featureGrid.refresh();
                }
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * A missing resource gives an empty list, as in getIntArrayList.
     */
    private ArrayList<String> getStringArrayList(int resID) {
        ArrayList<String> dimentionList = new ArrayList<String>();
        try {
            String[] mArray = getResources().getStringArray(resID);
            for (int i = 0; i < mArray.length; i++)
                dimentionList.add(mArray[i]);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        return dimentionList;
    }
    /**
     * Builds numbered style thumbnails for a shape family. For a name not listed, resourceID stays
     * 0.
     */
    private ArrayList<com.brarovik.flo.imageviewer.ImageItem> buildShapeItems(String shape)
    {
        int resourceID=0;
        int sortOrder=1;
        switch (shape){
            case "Arrow":
                resourceID=com.brarovik.flo.R.array.arrow_shapesType_images;
                sortOrder=1;
                break;
            case "Cloud":
                resourceID=com.brarovik.flo.R.array.cloud_shapesType_images;
                sortOrder=1;
                break;
            case "Star":
                resourceID=com.brarovik.flo.R.array.star_shapesType_images;
                sortOrder=1;
                break;
            case "Polygon":
                resourceID=com.brarovik.flo.R.array.regPolygon_shapesType_images;
                sortOrder=2;
                break;
            case "Triangle":
                resourceID=com.brarovik.flo.R.array.triangle_shapesType_images;
                sortOrder=1;
                break;
        }

        ArrayList<com.brarovik.flo.imageviewer.ImageItem> imageInfos = new ArrayList<com.brarovik.flo.imageviewer.ImageItem>();
        ArrayList<String> imageTexts = new ArrayList<String>();
        try
        {
            int index = 0;
            ArrayList<Integer> importedList = getResourceIdList(resourceID);
            for (int i=0;i<importedList.size();i++){
                // Titles count up from the family's start value, e.g. "1", "2", "3" for Arrow and
                // "2", "3", "4" for Polygon, while sortOrder below stays 0-based.
                imageTexts.add(""+String.valueOf(sortOrder));
                sortOrder++;
            }
            if(imageInfos.size() <= 0)
            {
                for(index=0; index < importedList.size(); index++)
                {
                    //create ImageInfo object from image id and text
                    com.brarovik.flo.imageviewer.ImageItem entry = new com.brarovik.flo.imageviewer.ImageItem();
                    entry.setTitle(imageTexts.get(index));
                    entry.setSortOrder(index);
                    entry.setImageResId(importedList.get(index));
                    // The numeric title is compared with arrowStyle, so style numbers are 1-based
                    // for most shapes and start at 2 for "Polygon". For example, the third polygon
                    // image gets title "4" and is bordered when arrowStyle is 4.
                    entry.setBordered(Integer.parseInt(imageTexts.get(index)) == this.overlayView.arrowStyle);
                    entry.setHighlighted(false);
                    entry.setTinted(false);
                    // The number is needed only for matching arrowStyle, so it is not shown.
                    entry.setTextHidden(true);
                    imageInfos.add(index, entry);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return imageInfos;
    }
    /**
     * Applies a picked color as the stroke or text color of whatever the current tool affects.
     * Attributes are stored as strings and parsed on every call; a value that does not parse
     * throws, the exception is caught, and nothing is applied. Tools not handled below are left
     * untouched.
     */
    private void applyColor(com.brarovik.flo.imageviewer.ImageItem item) {
        int color = item.getImageResId();

        try {
            if (this.overlayView.currentTool == EditTool.ZOOMSELECT) {
                // In ZOOMSELECT the target is chosen by cachedPath, the kind of object selected,
                // and not by currentTool.
                if (this.cachedPath.contentEquals("Text")) {
                    Annotation annotationObject = getToolShape(this.overlayView.currentTool);
                    overlayView.setTextStyle(Integer.parseInt(overlayView.getAttribute("textfont")), Float.parseFloat(overlayView.getAttribute("textsize")), color, Integer.parseInt(overlayView.getAttribute("textstyle")));
                    if (annotationObject != null) {
                        if (annotationObject.editor != null) {
                            annotationObject.editor.setTextColor(color);
                            // With an active editor the color is applied to it and editing ends.
                            // Without one, the annotation is put back into editing.
                            annotationObject.setEditing(false);
                        } else {
                            annotationObject.setEditing(true);
                        }

                    }
                }
                else{
                    // A Line or Polyline under the "Arrow" feature is styled as ARROW, so arrow
                    // styling applies to it instead of the plain line style.
                    EditTool currentTool=toShapeMode(this.cachedPath);
                    if((this.cachedPath.contentEquals("Line")||this.cachedPath.contentEquals("Polyline"))&&this.currentFeature.contentEquals("Arrow")){//Line/Polyline with Arrow
                        currentTool = EditTool.ARROW;//With Arrow
                    }
                    this.overlayView.applyToolStyle(currentTool, color, this.overlayView.fillColor, Float.parseFloat(overlayView.getAttribute("linewidth")), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
                }

                overlayView.invalidate();
            } else if (this.overlayView.currentTool == EditTool.BOX
                    || this.overlayView.currentTool == EditTool.OVAL
                    || this.overlayView.currentTool == EditTool.LINE
                    || this.overlayView.currentTool == EditTool.POLYLINE
                    || this.overlayView.currentTool == EditTool.SKETCH
                    || this.overlayView.currentTool == EditTool.ARROW
                    || this.overlayView.currentTool == EditTool.TRIANGLE
                    || this.overlayView.currentTool == EditTool.RHOMBUS
                    || this.overlayView.currentTool == EditTool.CAPSULE
                    || this.overlayView.currentTool == EditTool.REGULARPOLYGON
                    || this.overlayView.currentTool == EditTool.STAR
                    || this.overlayView.currentTool == EditTool.CLOUD
                    || this.overlayView.currentTool == EditTool.FLOWARROW
                    || this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                if (this.cachedPath.contentEquals("Text")) {
                    Annotation annotationObject = getToolShape(this.overlayView.currentTool);
                    overlayView.setTextStyle(Integer.parseInt(overlayView.getAttribute("textfont")), Float.parseFloat(overlayView.getAttribute("textsize")), color, Integer.parseInt(overlayView.getAttribute("textstyle")));
                    if (annotationObject != null) {
                        if (annotationObject.editor != null) {
                            annotationObject.editor.setTextColor(color);
                            annotationObject.setEditing(false);
                        } else {
                            annotationObject.setEditing(true);
                        }

                    }
                }
                else{
                    EditTool currentTool=this.overlayView.currentTool;
                    // Outside ZOOMSELECT the ARROW substitution needs both the tool and cachedPath
                    // to agree; a LINE tool with cachedPath "Polyline" keeps LINE.
                    if(this.overlayView.currentTool == EditTool.LINE&&this.cachedPath.contentEquals("Line")&&this.currentFeature.contentEquals("Arrow")){//Line with Arrow
                        currentTool = EditTool.ARROW;//With Arrow
                    }
                    else if(this.overlayView.currentTool == EditTool.POLYLINE&&this.cachedPath.contentEquals("Polyline")&&this.currentFeature.contentEquals("Arrow")) {//Polyline with Arrow
                        currentTool = EditTool.ARROW;//With Arrow
                    }
                    this.overlayView.applyToolStyle(currentTool, color, this.overlayView.fillColor, Float.parseFloat(overlayView.getAttribute("linewidth")), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
                }
                overlayView.invalidate();
            } else if (this.overlayView.currentTool == EditTool.TEXT) {

                Annotation annotationObject = getToolShape(this.overlayView.currentTool);
                overlayView.setTextStyle(Integer.parseInt(overlayView.getAttribute("textfont")), Float.parseFloat(overlayView.getAttribute("textsize")), color, Integer.parseInt(overlayView.getAttribute("textstyle")));
                if (annotationObject != null) {
                    if (annotationObject.editor != null) {
                        annotationObject.editor.setTextColor(color);
                        annotationObject.setEditing(false);
                    } else {
                        annotationObject.setEditing(true);
                    }

                }
                overlayView.invalidate();

            }
            else if (this.overlayView.currentTool == EditTool.SPRAY) {

                overlayView.setShapeParams(Float.parseFloat(overlayView.getAttribute("dimension1")), Integer.parseInt(overlayView.getAttribute("value1")), color, Float.parseFloat(overlayView.getAttribute("drawsize")), Integer.parseInt(overlayView.getAttribute("value2")), false);

            }

            else if (this.overlayView.currentTool == EditTool.POINT) {
                // The cast truncates the size, e.g. "12.7" becomes 12.
                overlayView.setDrawSize(color,(int) Float.parseFloat(overlayView.getAttribute("drawsize")));
            }
            else if (this.overlayView.currentTool == EditTool.FILL) {
                overlayView.setFillProperties(color);
            }

            else if (this.overlayView.currentTool == EditTool.ERASE) {
                overlayView.setStrokeParams(Integer.parseInt(overlayView.getAttribute("value2")), Float.parseFloat(overlayView.getAttribute("drawsize")), color);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private ArrayList<Integer> getResourceIdList(int resourceID) {
        ArrayList<Integer> imageList = new ArrayList<Integer>();
        try {

            // An entry that is not a resource reference becomes -1 in the list. The TypedArray is
            // recycled once the loop finishes.
            TypedArray mArray = getResources().obtainTypedArray(resourceID);

            for (int i = 0; i < mArray.length(); i++)
                imageList.add(mArray.getResourceId(i,-1));
            mArray.recycle();
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        return imageList;
    }
    /**
     * Replaces only the fill color; the stroke color and the other stored attributes are passed
     * through as they are. SKETCH, TEXT and the brush tools are not handled here, so a fill pick
     * has no effect for them.
     */
    private void applyFillColor(com.brarovik.flo.imageviewer.ImageItem item) {
        int color = item.getImageResId();
        try {
            if (this.overlayView.currentTool == EditTool.ZOOMSELECT) {
                EditTool currentTool=toShapeMode(this.cachedPath);
                if((this.cachedPath.contentEquals("Line")||this.cachedPath.contentEquals("Polyline"))&&this.currentFeature.contentEquals("Arrow")){//Line/Polyline with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                this.overlayView.applyToolStyle(currentTool, this.overlayView.color, color, Float.parseFloat(overlayView.getAttribute("linewidth")), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
                overlayView.invalidate();
            } else if (this.overlayView.currentTool == EditTool.BOX
                    || this.overlayView.currentTool == EditTool.OVAL
                    || this.overlayView.currentTool == EditTool.LINE
                    || this.overlayView.currentTool == EditTool.POLYLINE
                    || this.overlayView.currentTool == EditTool.ARROW
                    || this.overlayView.currentTool == EditTool.TRIANGLE
                    || this.overlayView.currentTool == EditTool.RHOMBUS
                    || this.overlayView.currentTool == EditTool.CAPSULE
                    || this.overlayView.currentTool == EditTool.REGULARPOLYGON
                    || this.overlayView.currentTool == EditTool.STAR
                    || this.overlayView.currentTool == EditTool.CLOUD
                    || this.overlayView.currentTool == EditTool.FLOWARROW
                    || this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                EditTool currentTool=this.overlayView.currentTool;
                if(this.overlayView.currentTool == EditTool.LINE&&this.cachedPath.contentEquals("Line")&&this.currentFeature.contentEquals("Arrow")){//Line with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                else if(this.overlayView.currentTool == EditTool.POLYLINE&&this.cachedPath.contentEquals("Polyline")&&this.currentFeature.contentEquals("Arrow")) {//Polyline with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                this.overlayView.applyToolStyle(currentTool, this.overlayView.color, color, Float.parseFloat(overlayView.getAttribute("linewidth")), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
                overlayView.invalidate();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The button is made visible before the title is looked up, so an unknown title leaves it
     * visible with its previous image.
     */
    private void showShapeIcon(String title)
    {
        int iconid = -1;
        this.centerButton.setVisibility(View.VISIBLE);
        switch (title) {
            case "Image":
                iconid=0;
                break;
            case "Text":
                iconid=1;
                break;
            case "Box":
                iconid=2;
                break;
            case "Circle":
                iconid=3;
                break;
            case "Polyline":
                iconid=4;
                break;
            case "Line":
                iconid=5;
                break;
            case "Rhombus":
                iconid=6;
                break;
            case "Capsule":
                iconid=7;
                break;
            case "Flow Arrow":
                iconid=8;
                break;
            case "Triangle":
                iconid=9;
                break;
            case "Polygon":
                iconid=10;
                break;
            case "Star":
                iconid=11;
                break;
            case "Cloud":
                iconid=12;
                break;
            case "Arrow":
                iconid=13;
                break;
        }
        // Keep these indices in step with the title switch above: each title number selects the
        // mipmap of the same case.
        switch (iconid){
            case 0:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.insertimage);
                break;
            case 1:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.text);
                break;
            case 2:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.box);
                break;
            case 3:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.circle);
                break;
            case 4:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.polyline);
                break;
            case 5:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.line);
                break;
            case 6:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.rhombus);
                break;
            case 7:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.capsule);
                break;
            case 8:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.flowarrow);
                break;
            case 9:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.triangle);
                break;
            case 10:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.regularpolygon);
                break;
            case 11:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.star);
                break;
            case 12:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.cloud);
                break;
            case 13:
                this.centerButton.setImageResource(com.brarovik.flo.R.mipmap.arrow);
                break;
        }
    }



    /**
     * Moves the overlay image only when an image is enabled (imageEnabled 1), a bitmap is loaded
     * and the IMAGE tool is not active. Otherwise the call does nothing.
     */
    private void moveOverlay(int direction)
    {
        try
        {
            if(this.imageEnabled == 1){
                if(this.currentBitmap != null){
                    if(this.overlayView.currentTool != EditTool.IMAGE) {
                        refreshImageView(0, direction);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    private void applyStrokeWidth(com.brarovik.flo.imageviewer.ImageItem item) {
        // sortOrder is used as an index into the strokewidths string array, so the grid items must
        // be in the same order as that array. An index out of range throws inside the try, and no
        // width is applied.
        int index = item.getSortOrder();
        try {
            ArrayList<String> strArray = new ArrayList<String>(Arrays.asList(getResources().getStringArray(com.brarovik.flo.R.array.strokewidths)));
            String value=strArray.get(index);
            if (this.overlayView.currentTool == EditTool.ZOOMSELECT) {
                EditTool currentTool=toShapeMode(this.cachedPath);
                if((this.cachedPath.contentEquals("Line")||this.cachedPath.contentEquals("Polyline"))&&this.currentFeature.contentEquals("Arrow")){//Line/Polyline with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                // The width string is parsed as a float, e.g. "2.5" becomes 2.5f. Stroke, fill,
                // line style, shape style and arrow style are passed through unchanged.
                this.overlayView.applyToolStyle(currentTool, this.overlayView.color, this.overlayView.fillColor, Float.parseFloat(value), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
            }
            else{
                EditTool currentTool=this.overlayView.currentTool;
                if(this.overlayView.currentTool == EditTool.LINE&&this.cachedPath.contentEquals("Line")&&this.currentFeature.contentEquals("Arrow")){//Line with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                else if(this.overlayView.currentTool == EditTool.POLYLINE&&this.cachedPath.contentEquals("Polyline")&&this.currentFeature.contentEquals("Arrow")) {//Polyline with Arrow
                    currentTool = EditTool.ARROW;//With Arrow
                }
                this.overlayView.applyToolStyle(currentTool, this.overlayView.color, this.overlayView.fillColor, Float.parseFloat(value), Integer.parseInt(overlayView.getAttribute("linestyle")), Integer.parseInt(overlayView.getAttribute("shapestyle")), this.overlayView.arrowStyle);
            }

            overlayView.invalidate();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * An unlisted feature leaves the button visible with whatever icon it had before.
	 */
	private void setFeatureIcon(String feature) {
		centerButton.setVisibility(View.VISIBLE);
		switch (feature) {
			case "Color":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.color);
				break;
			case "Color Fill":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.colorfill);
				break;
			case "Line Width":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.linewidth);
				break;
			case "Line Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.linestyle);
				break;
			case "Shape Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.shapestyle);
				break;
			case "Shape Type":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.shapetype);
				break;
			case "Text Font":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textfont);
				break;
			case "Text Size":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textsize);
				break;
			case "Text Style":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.textstyle);
				break;
			case "Arrow":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.arrow1);
				break;
			case "Flip Arrow":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.fliparrow);
				break;
			case "Ortho":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.ortho);
				break;
			case "Snap":
				centerButton.setImageResource(com.brarovik.flo.R.mipmap.snap);
				break;
		}
	}

	private void applyLineStyle(ImageItem item) {
		// Sort order is zero-based and the value passed is one-based: order 0 is sent as 1.
		int position = item.getSortOrder();
		try {
			if (overlayView.currentTool == EditTool.ZOOMSELECT) {
				// In ZOOMSELECT the tool is rebuilt from cachedPath. An unknown name falls back to
				// ZOOMSELECT.
				EditTool tool = toShapeMode(cachedPath);
				overlayView.applyToolStyle(
						tool,
						overlayView.color,
						overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						position + 1,
						Integer.parseInt(overlayView.getAttribute("shapestyle")),
						overlayView.arrowStyle
				);
			} else {
				overlayView.applyToolStyle(
						overlayView.currentTool,
						overlayView.color,
						overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						position + 1,
						Integer.parseInt(overlayView.getAttribute("shapestyle")),
						overlayView.arrowStyle
				);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			// A non-numeric attribute ends here with no style applied and no redraw.
			e.printStackTrace();
		}
	}

	private void showArrowOptions(String feature) {
		try {
			// Stored before the option lookup, so later style calls know the shape even when no
			// arrow options exist.
			cachedPath = feature;


			arrowOptions = elementsForOption("Arrow");
			if (arrowOptions != null && arrowOptions.size() > 0) {
				currentFeature = "Arrow";
				setFeatureIcon(currentFeature);
				showSubFeaturePanel(arrowOptions);
				arrowPanel.setVisibility(View.VISIBLE);
			}


			// These buttons are shown even when the arrow panel stays hidden.
			applyButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyShapeStyle(ImageItem item) {
		try {
			int position = item.getSortOrder();
			if (overlayView.currentTool == EditTool.ZOOMSELECT) {
				EditTool tool = toShapeMode(cachedPath);
				// A Line or Polyline edited under the Arrow feature is styled as ARROW.
				if ((cachedPath.contentEquals("Line") || cachedPath.contentEquals("Polyline")) && currentFeature.contentEquals("Arrow")) {
					tool = EditTool.ARROW;
				} else {
					tool = toShapeMode(cachedPath);
				}
				overlayView.applyToolStyle(
						tool,
						overlayView.color, overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						Integer.parseInt(overlayView.getAttribute("linestyle")),
						position + 1,
						overlayView.arrowStyle
				);
			} else {
				EditTool tool;
				// Outside ZOOMSELECT the arrow substitution needs the live tool and the cached
				// name to agree.
				if (overlayView.currentTool == EditTool.LINE && cachedPath.contentEquals("Line") && currentFeature.contentEquals("Arrow")) {
					tool = EditTool.ARROW;
				} else if (overlayView.currentTool == EditTool.POLYLINE && cachedPath.contentEquals("Polyline") && currentFeature.contentEquals("Arrow")) {
					tool = EditTool.ARROW;
				} else {
					tool = overlayView.currentTool;
				}
				overlayView.applyToolStyle(
						tool,
						overlayView.color, overlayView.fillColor,
						Float.parseFloat(overlayView.getAttribute("linewidth")),
						Integer.parseInt(overlayView.getAttribute("linestyle")),
						position + 1, overlayView.arrowStyle
				);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Choices take effect only when currentStep is 0. Names not listed, such as Image, are
	 * ignored.
	 */
	private void selectShapeMode(String option) {
		switch (option) {
			case "Box":
				if (currentStep == 0) selectShapeType(EditTool.BOX);
				break;
			case "Circle":
				if (currentStep == 0) selectShapeType(EditTool.OVAL);
				break;
			case "Line":
				if (currentStep == 0) selectShapeType(EditTool.LINE);
				break;
			case "Arrow":
				if (currentStep == 0) selectShapeType(EditTool.ARROW);
				break;

			case "Polyline":
				if (currentStep == 0) selectShapeType(EditTool.POLYLINE);
				break;
			case "Triangle":
				if (currentStep == 0) selectShapeType(EditTool.TRIANGLE);
				break;
			case "Rhombus":
				if (currentStep == 0) selectShapeType(EditTool.RHOMBUS);
				break;
			case "Polygon":
				if (currentStep == 0) selectShapeType(EditTool.REGULARPOLYGON);
				break;
			case "Capsule":
				if (currentStep == 0) selectShapeType(EditTool.CAPSULE);
				break;
			case "Star":
				if (currentStep == 0) selectShapeType(EditTool.STAR);
				break;
			case "Cloud":
				if (currentStep == 0) selectShapeType(EditTool.CLOUD);
				break;

			case "Flow Arrow":
				if (currentStep == 0) selectShapeType(EditTool.FLOWARROW);
				break;

			case "Text":
				if (currentStep == 0) refreshSelectionMenu();
				break;
		}
	}

	/**
	 * Maps a stored entry type to the feature name used by the menus. Unknown types give the empty
	 * string.
	 */
	private String toFeatureName(String key) {
		switch (key) {
			case "drawbox":
				return "Box";
			case "drawcircle":
				return "Circle";
			case "drawline":
				return "Line";
			case "arrow":
				return "Arrow";
			case "triangle":
				return "Triangle";
			case "rhombus":
				return "Rhombus";
			case "capsule":
				return "Capsule";
			case "regularpolygon":
				return "Polygon";
			case "star":
				return "Star";
			case "cloud":
				return "Cloud";
			case "flowarrow":
				return "Flow Arrow";
			case "drawpolygon":
				return "Polyline";
			case "text":
				return "Text";
			case "insertimage":
				return "Image";
		}
		return "";
	}

	private void applyShapeId(ImageItem item) {
		try {
			// The title must parse as an int. Otherwise the outer catch drops the change.
			int shapeId = Integer.parseInt(item.getTitle());
			try {
				if (overlayView.currentTool == EditTool.ZOOMSELECT) {
					EditTool tool = toShapeMode(cachedPath);
					if ((cachedPath.contentEquals("Line") || cachedPath.contentEquals("Polyline")) && currentFeature.contentEquals("Arrow")) {
						tool = EditTool.ARROW;
					} else {
						tool = toShapeMode(cachedPath);
					}
					overlayView.applyToolStyle(
							tool,
							overlayView.color,
							overlayView.fillColor,
							Float.parseFloat(overlayView.getAttribute("linewidth")),
							Integer.parseInt(overlayView.getAttribute("linestyle")),
							Integer.parseInt(overlayView.getAttribute("shapestyle")),
							shapeId
					);
				} else {
					EditTool tool;
					if (overlayView.currentTool == EditTool.LINE && cachedPath.contentEquals("Line") && currentFeature.contentEquals("Arrow")) {
						tool = EditTool.ARROW;
					} else if (overlayView.currentTool == EditTool.POLYLINE && cachedPath.contentEquals("Polyline") && currentFeature.contentEquals("Arrow")) {
						tool = EditTool.ARROW;
					} else {
						tool = overlayView.currentTool;
					}
					overlayView.applyToolStyle(tool, overlayView.color, overlayView.fillColor,
							Float.parseFloat(overlayView.getAttribute("linewidth")),
							Integer.parseInt(overlayView.getAttribute("linestyle")),
							Integer.parseInt(overlayView.getAttribute("shapestyle")),
							shapeId);
				}
				overlayView.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlisted names, including the empty string from toFeatureName, return ZOOMSELECT. A null
	 * name throws.
	 */
	private EditTool toShapeMode(String feature) {
		EditTool mode = EditTool.ZOOMSELECT;
		switch (feature) {
			case "Box":
				mode = EditTool.BOX;
				break;
			case "Circle":
				mode = EditTool.OVAL;
				break;
			case "Line":
				mode = EditTool.LINE;
				break;
			case "Arrow":
				mode = EditTool.ARROW;
				break;

			case "Polyline":
				mode = EditTool.POLYLINE;
				break;
			case "Triangle":
				mode = EditTool.TRIANGLE;
				break;
			case "Rhombus":
				mode = EditTool.RHOMBUS;
				break;
			case "Polygon":
				mode = EditTool.REGULARPOLYGON;
				break;
			case "Capsule":
				mode = EditTool.CAPSULE;
				break;
			case "Star":
				mode = EditTool.STAR;
				break;
			case "Cloud":
				mode = EditTool.CLOUD;
				break;
			case "Flow Arrow":
				mode = EditTool.FLOWARROW;
				break;
			case "Text":
				mode = EditTool.TEXT;
				break;

			case "Image":
				mode = EditTool.IMAGE;
				break;
		}
		return mode;
	}

	private void applyTextFont(ImageItem item) {
		int position = item.getSortOrder();
		try {
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			// The text colour is used only while a kind-0 text entry is selected in ZOOMSELECT.
			// Otherwise the general colour applies. The checks on selectedIndex short-circuit, so
			// items is not read when nothing is selected.
			int optionsColor = (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					position + 1,
					Float.parseFloat(overlayView.getAttribute("textsize")),
					optionsColor,
					Integer.parseInt(overlayView.getAttribute("textstyle"))
			);
			// With an open editor the typeface is pushed to it and editing ends. Without one,
			// editing starts.
			if (activeShape != null) {
				if (activeShape.editor != null) {
					Typeface currTypeface = (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) ?
							overlayView.getCurrEditedTypeface() : activeShape.getTypeface();
					activeShape.editor.setTypeface(currTypeface);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyTextStyle(ImageItem item) {
		try {
			int position = item.getSortOrder();
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			int optionsColor = (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					Integer.parseInt(overlayView.getAttribute("textfont")),
					Float.parseFloat(overlayView.getAttribute("textsize")),
					optionsColor,
					position + 1
			);
			if (activeShape != null) {
				if (activeShape.editor != null) {
					Typeface currTypeface = (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) ?
							overlayView.getCurrEditedTypeface() : activeShape.getTypeface();
					activeShape.editor.setTypeface(currTypeface);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyTextSize(ImageItem item) {
		String title = item.getTitle();
		try {
			// A title that is not a number throws here, and nothing changes.
			float size = Float.parseFloat(title);
			com.brarovik.flo.shape2.Annotation activeShape = getToolShape(overlayView.currentTool);
			int optionsColor = (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) ?
					overlayView.textColor : overlayView.color;
			overlayView.setTextStyle(
					Integer.parseInt(overlayView.getAttribute("textfont")),
					size,
					optionsColor,
					Integer.parseInt(overlayView.getAttribute("textstyle"))
			);
			if (activeShape != null) {
				if (activeShape.editor != null) {
					// The editor takes the size divided by scaledDensity. Example: 48 at
					// scaledDensity 3.0 gives 16.
					activeShape.editor.setTextSize(size / getResources().getDisplayMetrics().scaledDensity);
					activeShape.setEditing(false);
				} else activeShape.setEditing(true);
			}
			overlayView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At step 0 the shape being drawn is committed. Otherwise the edit is cancelled. Both paths
	 * end in the default mode.
	 */
	public void undoEdit() {
		try {
			if (currentStep == 0) {
				overlayView.commitCurrentShape();
			} else {
				cancelEdit();
			}
			resetToDefaultMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelEdit() {
		try {
			int index = -1;
			onShapeSelected(overlayView.textTool);
			// clear the label text and detach it from the shape that owns it
			if (selectedIndex != -1 && selectedIndex + 1 < items.size() && items.get(selectedIndex + 1).layerName.equals("text") && items.get(selectedIndex + 1).blendMode == 0) {
				((com.brarovik.flo.shape2.Annotation) items.get(selectedIndex + 1).content).setHint("");
				// Types not listed leave index at -1, so only the label's hint is cleared and the
				// owner keeps its label.
				switch (items.get(selectedIndex).layerName) {
					case "drawbox":
						index = 0;
						break;
					case "drawcircle":
						index = 1;
						break;
					case "triangle":
						index = 2;
						break;
					case "rhombus":
						index = 3;
						break;
					case "capsule":
						index = 4;
						break;
					case "regularpolygon":
						index = 5;
						break;
					case "star":
						index = 6;
						break;
					case "cloud":
						index = 7;
						break;
					case "flowarrow":
						index = 8;
						break;
				}
				switch (index) {
					case 0:
						((RotatableShape) items.get(selectedIndex).content).label = null;
						break;
					case 1:
						((EllipseShape) items.get(selectedIndex).content).label = null;
						break;
					case 2:
						((TriangleShape) items.get(selectedIndex).content).label = null;
						break;
					case 3:
						((QuadShape) items.get(selectedIndex).content).label = null;
						break;
					case 4:
						((CapsuleShape) items.get(selectedIndex).content).label = null;
						break;
					case 5:
						((RegularPolygonShape) items.get(selectedIndex).content).label = null;
						break;
					case 6:
						((StarShape) items.get(selectedIndex).content).label = null;
						break;
					case 7:
						((CloudShape) items.get(selectedIndex).content).label = null;
						break;
					case 8:
						((FlowArrowShape) items.get(selectedIndex).content).label = null;
						break;
				}
			} else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 0) {
				((com.brarovik.flo.shape2.Annotation) items.get(selectedIndex).content).setHint("");
				switch (items.get(selectedIndex - 1).layerName) {
					case "drawbox":
						((RotatableShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "drawcircle":
						((EllipseShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "triangle":
						((TriangleShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "rhombus":
						((QuadShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "capsule":
						((CapsuleShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "regularpolygon":
						((RegularPolygonShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "star":
						((StarShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "cloud":
						((CloudShape) items.get(selectedIndex - 1).content).label = null;
						break;
					case "flowarrow":
						((FlowArrowShape) items.get(selectedIndex - 1).content).label = null;
						break;
				}
			} else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("drawline")) {
				EditableLine callout = (EditableLine) items.get(selectedIndex).content;
				callout.setState(-1);
				callout.segments = null;
			} else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("drawpolygon")) {
				CurvePath curve = (CurvePath) items.get(selectedIndex).content;
				curve.setOffset(-1);
				curve.segments = null;
			}
			// Selection and step are cleared only when nothing above threw.
			selectedIndex = -1;
			currentStep = 0;
			overlayView.setTool(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		try {
			// The reset runs while the overlay and items still exist. Once items is null, later
			// calls that read it throw inside their own catch blocks.
			resetToDefaultMode();
			zoomView.reset();
			originalBitmap = null;
			currentBitmap = null;
			items = null;
			actionCounter = 0;
			boundaryIndex = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void finishImageInsert() {
		try {
			// Does nothing unless locked; the lock is cleared only after the replay, and an
			// exception leaves it set.
			if (isLocked) {
				Object shape = items.get(items.size() - 1).content;
				setEffectFlag(shape);
				if (shape instanceof ResizeEffect || shape instanceof CropEffect) {
					// Replays only entries 3 up to, but not including, the last one. With 6
					// entries that is indices 3 and 4.
					for (int i = 3; i < items.size() - 1; i++) {
						new EditReplayer().finishStep(items.get(i));
					}
				}
				isLocked = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyBitmap() {
		try {
			// The view lets go of the bitmap before it may be recycled, so it never draws a
			// recycled bitmap.
			zoomView.setImageBitmap(null);
			// Recycling is skipped when the overlay already holds the same object, since that
			// would destroy the bitmap about to be adopted.
			if (currentBitmap != null && currentBitmap != overlayView.bitmap) {
				currentBitmap.recycle();
			}
			currentBitmap = overlayView.bitmap;
			zoomView.setState(currentBitmap);
			finishImageInsert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetToDefaultMode() {
		try {
			if (overlayView.currentTool == EditTool.TEXT || currentMode == EditTool.TEXT) {
				onShapeSelected(overlayView.textTool);
				overlayView.resetTool(EditTool.TEXT);
			}
			// When the overlay is already on the crop mode and the current mode does not come
			// after it, no tool is reset and currentMode is left as it is.
			if (currentMode.ordinal() <= overlayView.cropMode.ordinal() && overlayView.currentTool == overlayView.cropMode) {
			} else {
				// Leaving resize adopts the overlay's bitmap through applyBitmap instead of
				// resetting the tool.
				if (currentMode == EditTool.RESIZE) {
					applyBitmap();
				} else {
					overlayView.resetTool(currentMode);
					if (overlayView.currentTool != overlayView.cropMode) overlayView.resetTool(overlayView.currentTool);
				}
				currentMode = overlayView.cropMode;
			}
			// A text editor can still be open after the resets above, so it is closed again here.
			if (overlayView.textTool != null && overlayView.textTool.editor != null) onShapeSelected(overlayView.textTool);
			selectedIndex = -1;
			currentStep = 0;

			// From here on touch goes to the zoom view and the overlay ignores it.
			overlayView.setTool(null, null);
			zoomView.setAlpha(1.0f);
			overlayView.setMode(overlayView.cropMode);
			overlayView.setTouchEnabled(false);
			zoomView.setTouchEnabled(true);
			zoomView.setInImageMode(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeLastItem() {
		try {
			// Resize, text, image and any tool ordered before BOX leave through a full reset.
			// Other drawing tools only drop a pick selection.
			if (currentMode == EditTool.RESIZE || overlayView.currentTool.ordinal() < EditTool.BOX.ordinal() || overlayView.currentTool == EditTool.TEXT || overlayView.currentTool == EditTool.IMAGE || currentMode == EditTool.TEXT) {
				if (overlayView.currentTool == EditTool.PICK) overlayView.resetTool(EditTool.PICK);
				resetToDefaultMode();
			} else {
				if (overlayView.currentTool == EditTool.PICK) {
					clearSelection();
				}
			}
			// step back over the entries with kind 0 before the boundary
			int i = 1;
			// Walks back from the entry just before boundaryIndex until it finds one whose kind is
			// not 0, so a shape and the kind-0 entries stored with it are removed as one step.
			// Example: boundary 5, entries 4 and 3 of kind 0, entry 2 not, so i ends at 3 and the
			// boundary becomes 2. If every earlier entry has kind 0 the index goes below zero, the
			// exception is caught and the boundary stays unchanged.
			while (items.get(boundaryIndex - i).blendMode == 0x0) {
				i += 1;
			}
			// The preview is refreshed with the new boundary before the field itself is lowered.
			refreshPreview(boundaryIndex - i);
			boundaryIndex -= i;
			updateObjectsEntry();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void renderNextStep() {
		try {
			//A resize, or a crop with ratio 1, that follows an unchanged resize or crop only moves the index on
			if (boundaryIndex > 3 && (items.get(boundaryIndex).layerName.equals("resize") || (items.get(boundaryIndex).layerName.equals("crop") && ((CropEffect) items.get(boundaryIndex).content).cropRatio == 1)) && (items.get(boundaryIndex - 1).layerName.equals("resize") && !((ResizeEffect) items.get(boundaryIndex - 1).content).keepAspect || 
					(items.get(boundaryIndex - 1).layerName.equals("crop") && ((CropEffect) items.get(boundaryIndex - 1).content).cropRatio == 1 && !((CropEffect) items.get(boundaryIndex - 1).content).changed))) {
				refreshPreview(boundaryIndex + 1);
				boundaryIndex++;
				updateObjectsEntry();
			} else {
				zoomView.setImageBitmap(null);//Clear the display
				int steps;
				//Take the following steps up to the next one with a non-zero blend mode and apply them at once
				for (steps = (boundaryIndex < items.size()) ? 1 : 0; boundaryIndex + steps < items.size() && items.get(boundaryIndex + steps).blendMode == 0; steps++) {}
				currentBitmap = new EditReplayer().applyEdits(boundaryIndex, boundaryIndex + steps, items, currentBitmap, overlayView, this);
				
				zoomView.setState(currentBitmap);
				zoomView.matrix.getValues(zoomView.matrixValues);
				onViewportChanged(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[0]);				
				if (overlayView.currentTool.ordinal() > EditTool.RESIZE.ordinal()) {
					overlayView.setBitmap(currentBitmap);
				} else {
					overlayView.bitmap = null;
				}
				overlayView.invalidate();
				boundaryIndex += steps;
				updateObjectsEntry();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onRenderComplete() {
		
	}
	
	public void showProgress() {//For Art opening
		try {
			progressDialog.setCancelable(false);
			progressDialog.setMessage("loading your Art...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void hideProgress() {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int hitTest(float x, float y) {
		int index = -1;
		try {
			index = zoomView.findShapeAt(x, y, items, boundaryIndex, 0, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}
	
	public int loadArt(String name) {
		int savedType = 1;
		try {
			items = (ArrayList<LayerItem>) new ObjectFileStore().readObjectFromFile(artDirectory + "/" + name + ".art");
			String props = (String) items.get(0).content;
			savedType = Integer.parseInt(props.substring(0, props.indexOf(',')));
			//The stored leading value is always replaced by 5
			props = String.valueOf(5) + props.substring(props.indexOf(','));
			items.get(0).setContent(props);
			artName = (String) items.get(1).content;
			String[] artProps = ((String) items.get(2).content).split(",");
			actionCounter = Integer.parseInt(artProps[0]);
			boundaryIndex = Integer.parseInt(artProps[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savedType;
	}
	
	public Bitmap rotateBitmap(int rotateIndex, Bitmap bm, boolean recyclePrev) {
		Bitmap rotatedBit = null;
		try {
			Matrix mtx = new Matrix();
			mtx.postRotate(rotateIndex);
			try {
				rotatedBit = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
			} catch (OutOfMemoryError ex) {
				System.gc();
				if (recyclePrev) {
					bm.recycle();
					bm = null;
				}
				return bm;
			}
			if (rotatedBit != bm) {
				bm.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotatedBit;
	}
	
	public View createGrid(ArrayList<ImageItem> items, String param) {
		int thumbSize = new AppHelper().getFeaturesGridItemSize(getApplicationContext()), fontSize = new AppHelper().getTextSizeForScreen(getApplicationContext()), radiusSize = new AppHelper().getFeaturesIconSize(getApplicationContext());
		int hSpace = (int) getResources().getDimension(R.dimen.featuresVp_grid_hor_spacing), vSpace = (int) getResources().getDimension(R.dimen.featuresVp_grid_ver_spacing);
		int dp5Space = (int) getResources().getDimension(R.dimen.menu_grid_padding);
		ItemStyle gridStyle = new ItemStyle(2, 
				R.drawable.sel_border, R.color.selbordercolor, R.color.textcolor, 0, thumbSize, thumbSize, fontSize, radiusSize);
		GridMetrics gridMetrics = new GridMetrics(thumbSize, vSpace, hSpace, R.color.whitecolor, dp5Space);
		switch (param) {
			case "Feature":
				try {
					featureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					featureGrid.setOnItemSelectedListener(this);
					return featureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "SubFeature":
				try {
					imageEditor = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					imageEditor.setOnItemSelectedListener(this);
					return imageEditor.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "Function":
				try {
					featureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					featureGrid.setOnItemSelectedListener(this);
					return featureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
			case "Sub1Feature":
				try {
					sub1FeatureGrid = new ImagePanel(getApplicationContext(), items, gridMetrics, gridStyle);
					sub1FeatureGrid.setOnItemSelectedListener(this);
					return sub1FeatureGrid.createView();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				break;
		}
		return null;
	}
	
	public Annotation getToolShape(EditTool tool) {
		try {
			switch (tool) {
				case BOX:
					if (overlayView.boxShape != null) {
						return overlayView.boxShape.label;
					}
					break;
				case OVAL:
					if (overlayView.circleShape != null) {
						return overlayView.circleShape.label;
					}
					break;
				case TRIANGLE:
					if (overlayView.triangleShape != null) {
						return overlayView.triangleShape.label;
					}
					break;
				case RHOMBUS:
					if (overlayView.rhombusShape != null) {
						return overlayView.rhombusShape.label;
					}
					break;
				case CAPSULE:
					if (overlayView.capsuleShape != null) {
						return overlayView.capsuleShape.label;
					}
					break;
				case REGULARPOLYGON:
					if (overlayView.polygonTool != null) {
						return overlayView.polygonTool.label;
					}
					break;
				case STAR:
					if (overlayView.starShape != null) {
						return overlayView.starShape.label;
					}
					break;
				case CLOUD:
					if (overlayView.cloudShape != null) {
						return overlayView.cloudShape.label;
					}
					break;
				case FLOWARROW:
					if (overlayView.flowArrowShape != null) {
						return overlayView.flowArrowShape.label;
					}
					break;
				case ZOOMSELECT:
					if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
						return (Annotation) items.get(selectedIndex).content;
					}
					break;
				case TEXT:
					return overlayView.textTool;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onActionAt(int index, float x, float y) {
		
	}

	@Override
	public void onZoomChanged(float scale) {
		try {
			overlayView.setScale(scale);
			if (currentMode != EditTool.RESIZE && overlayView.currentTool != EditTool.CROP) {
				overlayView.setMatrix(zoomView.matrix);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void focusPoint(float x, float y, boolean timedMovement) {	
		try {
			if (timedMovement) {			
				if (snapEnabled) {
					zoomView.matrix.getValues(zoomView.matrixValues);
					//timedMovement only triggers searching and marking of shape handles
					//Mark shape in normal view perspective
					int a = zoomView.findShapeAt((zoomView.matrixValues[0] * x) + zoomView.matrixValues[2], (zoomView.matrixValues[4] * y) + zoomView.matrixValues[5], items, boundaryIndex, 1, selectedIndex);
					int touchRegion = -1;
					ArrayList<ControlPoint> points = null;
					if (a != -1) {
						switch (items.get(a).layerName) {
							case "drawbox":
								RotatableShape box = ((RotatableShape) items.get(a).content);
								points = box.getCornersAndMidpoints();
								touchRegion = box.nearestHandleIndex(points, x, y);
								break;
							case "drawcircle":
								EllipseShape oval = ((EllipseShape) items.get(a).content);
								points = oval.computeHandles();
								touchRegion = oval.nearestHandleIndex(points, x, y);
								break;
							case "drawline":
								EditableLine line = ((EditableLine) items.get(a).content);
								points = line.getCoordHandleList();
								touchRegion = line.nearestHandleIndex(points, x, y);
								break;
							case "triangle":
								TriangleShape triangle = ((TriangleShape) items.get(a).content);
								points = triangle.getHandles();
								touchRegion = triangle.nearestVertex(points, x, y);
								break;
							case "rhombus":
								QuadShape rhombus = ((QuadShape) items.get(a).content);
								points = rhombus.getOutlineHandles();
								touchRegion = rhombus.nearestIndex(points, x, y);
								break;
							case "capsule":
								CapsuleShape capsule = ((CapsuleShape) items.get(a).content);
								points = capsule.getEdgeHandles();
								touchRegion = capsule.nearestHandleIndex(points, x, y);
								break;	
							case "regularpolygon":
								RegularPolygonShape polygon = ((RegularPolygonShape) items.get(a).content);
								points = polygon.getHandles();
								touchRegion = polygon.nearestVertexIndex(points, x, y);
								break;
							case "star":
								StarShape star = ((StarShape) items.get(a).content);
								points = star.copyOutline();
								touchRegion = star.findNearestIndex(points, x, y);
								break;	
							case "cloud":
								CloudShape cloud = ((CloudShape) items.get(a).content);
								points = cloud.getEdgeMidpoints();
								touchRegion = cloud.nearestHandleIndex(points, x, y);
								break;
							case "flowarrow":
								FlowArrowShape flowarrow = ((FlowArrowShape) items.get(a).content);
								points = flowarrow.getHandles();
								touchRegion = flowarrow.nearestHandleIndex(points, x, y);
								break;	
							case "drawpolygon":
								CurvePath path = ((CurvePath) items.get(a).content);
								points = path.copyRenderedPoints();
								touchRegion = path.nearestPointIndex(points, x, y);
								break;
							case "point":
								SelectionRect selRect = ((SelectionRect) items.get(a).content);
								points = selRect.createHandles();
								touchRegion = selRect.nearestIndex(points, x, y);
								break;	
						}
						if (points != null && touchRegion != -1) {
							overlayView.setShapeList(items.get(a).layerType, points, touchRegion);
							overlayView.invalidate();
						}
					} else {
						overlayView.setShapeList(-1, null, -1);
						overlayView.invalidate();
					}
				} else {
					overlayView.setShapeList(-1, null, -1);
					overlayView.invalidate();
				}
			} else {
				overlayView.setShapeList(-1, null, -1);
				overlayView.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSizeChange(int width, int height) {
		
	}

	@Override
	public void onViewportChanged(int w, int h, float scale) {
		
	}

    // Applies the edited style values to the layer at position and, for shapes, to the text label that directly follows it.
    public void applyShapeParams(int position, int strokeColor, int fillColor, int labelColor, String[] outCustomParams) {
        // All seven values are parsed before any layer is touched, so a malformed or missing entry
        // leaves every layer unchanged. An invalid position, a content object of the wrong type or
        // a null layerName also ends in the catch below.
        try {
            // outCustomParams needs at least seven entries, in this order: stroke width, dash
            // type, style mode, shape type, font style, font size, font type.
            float stroke_width=Float.parseFloat(outCustomParams[0]);
            int dashType=Integer.parseInt(outCustomParams[1]);
            int styleMode=Integer.parseInt(outCustomParams[2]);
            int shapeType=Integer.parseInt(outCustomParams[3]);

            int fontStyle=Integer.parseInt(outCustomParams[4]);
            float fontSize=Float.parseFloat(outCustomParams[5]);
            int fontType=Integer.parseInt(outCustomParams[6]);

            LayerItem layerItem=items.get(position);
            // A layer name not listed below is left unchanged.
            switch (layerItem.layerName)
            {
                case "drawbox":
                    RotatableShape rectShape=(RotatableShape)layerItem.content;
                    rectShape.strokeColor=strokeColor;
                    rectShape.fillColor=fillColor;
                    rectShape.strokeWidth=stroke_width;
                    rectShape.dashStyle=dashType;
                    rectShape.fillMode=styleMode;

                    // A shape's label is the very next layer, and only when it is "text" with
                    // blendMode 0. Text with any other blend mode is a separate layer and is not
                    // restyled here.
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        // Only the local index moves; the caller's position is unaffected.
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        // An attached label takes labelColor, while a standalone "text" layer
                        // takes strokeColor.
                        annotation.textColor=labelColor;
                        // The text is taken from placeholder and placeholder is then emptied. A
                        // second call without refilling placeholder therefore sets text to "".
                        annotation.text=annotation.placeholder;
                        // Entry 4 goes to fontFamily and entry 6 goes to fontStyle.
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    // The shape's label reference is cleared whether or not a text layer followed
                    // it.
                    rectShape.label=null;
                    break;

                case "drawcircle":

                    EllipseShape oval=(EllipseShape)layerItem.content;
                    oval.strokeColor=strokeColor;
                    oval.fillColor=fillColor;
                    oval.strokeWidth=stroke_width;
                    oval.dashStyle=dashType;
                    oval.paintMode=styleMode;

                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    oval.label=null;
                    break;

                case "drawline":
                    EditableLine eLine=(EditableLine)layerItem.content;
                    // state 0 means the line itself was edited, a positive state points to one of its arrows
                    if(eLine.state==0)
                    {
                        // Line edits copy their style from overlayView.lineShape, so the colour
                        // and width arguments are not used for lines.
                        eLine.strokeColor=this.overlayView.lineShape.strokeColor;
                        eLine.strokeWidth=this.overlayView.lineShape.strokeWidth;
                        eLine.lineStyle=this.overlayView.lineShape.lineStyle;
                    }
                    else if(eLine.state>0 && eLine.state+position<items.size()
                            && items.get(eLine.state+position).layerName.equals("arrow")
                            && items.get(eLine.state+position).blendMode==0)
                    {
                        // For state n the arrow is the layer n places after the line and matches
                        // overlayView.lineShape.segments entry n - 1. For example, state 2 maps to
                        // layer position + 2 and to segments index 1.
                        ArrowShape eleArrow=(ArrowShape)items.get(eLine.state+position).content;
                        ArrowShape parArrow=overlayView.lineShape.segments.get(eLine.state-1);
                        // A new head type is rebuilt on the stored line, as it was on the edited copy.
                        eLine.reshapeSegment(eLine.state-1, parArrow.strokeColor, parArrow.fillColor, parArrow.strokeWidth, parArrow.paintMode, parArrow.type);
                        eleArrow.dashStyle=parArrow.dashStyle;
                        // The arrow is rebuilt only when its angle differs from the edited copy by
                        // more than 0.1.
                        if(Math.abs(eleArrow.rotation-parArrow.rotation)>0.1)
                            eleArrow.reverse();
                    }

                    // The line is reset to state -1 and its segments are dropped on every path,
                    // even when the arrow checks above failed.
                    eLine.setState(-1);
                    eLine.segments=null;
                    break;

                case "triangle":

                    TriangleShape triShape=(TriangleShape)layerItem.content;
                    // Triangles store the shape type argument as their shapeType, and are reshaped to it.
                    triShape.setStyle(strokeColor, fillColor, stroke_width, dashType, styleMode, shapeType);
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    triShape.label=null;
                    break;

                case "drawpolygon":

                    CurvePath cPath=(CurvePath)layerItem.content;
                    // offset 0 means the polygon itself was edited, a positive offset points to one of its arrows
                    if(cPath.offset==0)
                    {
                        cPath.strokeColor=this.overlayView.polygonShape.strokeColor;
                        cPath.fillColor=this.overlayView.polygonShape.fillColor;
                        cPath.strokeWidth=this.overlayView.polygonShape.strokeWidth;
                        cPath.dashStyle=this.overlayView.polygonShape.dashStyle;
                        cPath.paintMode=this.overlayView.polygonShape.paintMode;
                    }
                    else if(cPath.offset>0 && cPath.offset+position<items.size()
                            && items.get(cPath.offset+position).layerName.equals("arrow")
                            && items.get(cPath.offset+position).blendMode==0)
                    {
                        // For offset n the arrow is the layer n places after the polygon and
                        // matches overlayView.polygonShape.segments entry n - 1.
                        ArrowShape eleArrow=(ArrowShape)items.get(cPath.offset+position).content;
                        ArrowShape parArrow=overlayView.polygonShape.segments.get(cPath.offset-1);
                        cPath.setSegmentStyle(cPath.offset-1, parArrow.strokeColor, parArrow.fillColor, parArrow.strokeWidth, parArrow.paintMode, parArrow.type);
                        eleArrow.dashStyle=parArrow.dashStyle;
                        if(Math.abs(eleArrow.rotation-parArrow.rotation)>0.1)
                            eleArrow.reverse();
                    }
                    // The polygon is reset to offset -1 and its segments are dropped on every
                    // path, even when the arrow checks above failed.
                    cPath.setOffset(-1);
                    cPath.segments=null;
                    break;

                case "arrow":

                    ArrowShape aShape=(ArrowShape)layerItem.content;
                    // For arrows the shape type argument selects the head style, and the dash type
                    // is not applied. A new head style is rebuilt in place, as on the edited copy.
                    aShape.dragPoint(null, null, strokeColor, fillColor, stroke_width, styleMode, shapeType);
                    // The angle is compared with the overlay's arrowShape, not with another layer.
                    if(Math.abs(aShape.rotation-overlayView.arrowShape.rotation)>0.1)
                        aShape.reverse();
                    break;

                case "point":
                    SelectionRect selection=(SelectionRect)layerItem.content;
                    // Selections, sprays and sketches take only the stroke colour.
                    selection.color=strokeColor;
                    break;

                case "spray":
                    SprayObject sprayObj=(SprayObject)layerItem.content;
                    sprayObj.color=strokeColor;
                    break;

                case "drawsketch":
                    PathStroke pathStroke=(PathStroke)layerItem.content;
                    pathStroke.color=strokeColor;
                    break;

                case "flowarrow":
                    FlowArrowShape fArrowShape=(FlowArrowShape)layerItem.content;
                    fArrowShape.strokeColor=strokeColor;
                    fArrowShape.fillColor=fillColor;
                    fArrowShape.strokeWidth=stroke_width;
                    fArrowShape.fillMode=styleMode;

                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    fArrowShape.label=null;
                    break;

                case "cloud":
                    CloudShape cloudShape=(CloudShape)layerItem.content;
                    // For clouds the shape type argument is the bump count. Stars use it as the
                    // point count and regular polygons as the number of sides. Each is rebuilt to it.
                    cloudShape.setStyle(strokeColor, fillColor, stroke_width, dashType, styleMode, shapeType);
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    cloudShape.label=null;
                    break;

                case "star":
                    StarShape starShape=(StarShape)layerItem.content;
                    starShape.configure(strokeColor, fillColor, stroke_width, dashType, styleMode, shapeType);
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    starShape.label=null;
                    break;

                case "regularpolygon":
                    RegularPolygonShape polyShape=(RegularPolygonShape)layerItem.content;
                    polyShape.setStyle(strokeColor, fillColor, stroke_width, dashType, styleMode, shapeType);
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    polyShape.label=null;
                    break;

                case "capsule":
                    CapsuleShape capsuleShape=(CapsuleShape)layerItem.content;
                    capsuleShape.strokeColor=strokeColor;
                    capsuleShape.fillColor=fillColor;
                    capsuleShape.strokeWidth=stroke_width;
                    capsuleShape.dashStyle=dashType;
                    capsuleShape.drawMode=styleMode;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    capsuleShape.label=null;
                    break;

                case "rhombus":
                    QuadShape quadShape=(QuadShape)layerItem.content;
                    quadShape.strokeColor=strokeColor;
                    quadShape.fillColor=fillColor;
                    quadShape.strokeWidth=stroke_width;
                    quadShape.dashType=dashType;
                    quadShape.styleMode=styleMode;
                    if(position+1<items.size() && items.get(position+1).layerName.equals("text")
                            && items.get(position+1).blendMode==0)
                    {
                        position++;
                        Annotation annotation=(Annotation)items.get(position).content;
                        annotation.textColor=labelColor;
                        annotation.text=annotation.placeholder;
                        annotation.fontFamily=fontStyle;
                        annotation.textSize=fontSize;
                        annotation.fontStyle=fontType;
                        annotation.placeholder="";
                    }
                    quadShape.label=null;
                    break;

                case "text":

                    Annotation annotation=(Annotation)layerItem.content;
                    annotation.textColor=strokeColor;
                    annotation.text=annotation.placeholder;
                    annotation.fontFamily=fontStyle;
                    annotation.textSize=fontSize;
                    annotation.fontStyle=fontType;
                    annotation.placeholder="";
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Scales every layer after the first three to the new image size. Lines and polygons are
    // refitted in a second pass, once the shapes they are attached to have been moved.
    public void rescaleShapes(int newWidth, int oldWidth, int newHeight, int oldHeight)
    {
       // Any exception stops the walk. Layers handled before it stay rescaled, and if it happens
       // in the first pass, no line or polygon is refitted.
       try{
            float scale, ratio, minScale;
            // The ratios only ever shrink layers. With newWidth 800 and oldWidth 1600, scale is
            // 0.5; with newWidth 2000 it is clamped to 1.0. A zero oldWidth gives Infinity and
            // clamps to 1.0, unless newWidth is also 0, which gives NaN.
            scale=Math.min(newWidth/(float)oldWidth, 1.0f);
            ratio=Math.min(newHeight/(float)oldHeight, 1.0f);
            // minScale is the smaller of the two axis ratios; for example, 0.5 and 0.8 give 0.5.
            minScale=Math.min(scale, ratio);
            // The first three layers are never rescaled here.
            int i=3, arrowIdx;
            while (i<items.size())
            {
               LayerItem layerItem=items.get(i);
               switch (layerItem.layerName)
               {
                   case "insertimage":
                       ((TransformShape)layerItem.content).scaleBy(scale, ratio, minScale);
                       break;

                   // Sketch and point layers keep their coordinates.
                   case "sketch":
                   case "point":
                       break;
                   case "drawbox":
                       RotatableShape rectShape=(RotatableShape)layerItem.content;
                       rectShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                             // Advancing i keeps the label from being visited again by the "text"
                             // case, which would resize it a second time around 0,0.
                             i++;
                             Annotation anotion=(Annotation)items.get(i).content;
                             // The label is resized about the shape's centre after the shape
                             // itself was scaled, so it follows the new centre.
                             anotion.resize(scale, ratio, minScale, rectShape.centerX, rectShape.centerY);
                       }
                       break;

                    case "drawcircle":
                        EllipseShape ovalShape=(EllipseShape)layerItem.content;
                        ovalShape.scale(scale, ratio, minScale);

                        if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                        {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, ovalShape.centerX, ovalShape.centerY);
                        }
                        break;

                   case "triangle":
                       TriangleShape triShape=(TriangleShape)layerItem.content;
                       triShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            // Triangle labels centre on the average of the three vertices: x
                            // values of 0, 30 and 60 give 30.
                            anotion.resize(scale, ratio, minScale,
                                (triShape.vertices[0].centerX+triShape.vertices[1].centerX+triShape.vertices[2].centerX)/3.0f,
                                (triShape.vertices[0].centerY+triShape.vertices[1].centerY+triShape.vertices[2].centerY)/3.0f);
                       }
                       break;

                   case "drawpolygon":
                       CurvePath cPath=(CurvePath)layerItem.content;
                       // The arrows that follow a polygon (the run of "arrow" layers with
                       // blendMode 0) are skipped in this pass, so they are not scaled as
                       // standalone arrows. The second pass refits them together with the polygon.
                       arrowIdx=i+1;
                       while (arrowIdx<items.size() && items.get(arrowIdx).layerName.equals("arrow")
                               && items.get(arrowIdx).blendMode==0)
                           arrowIdx++;
                       // i is set to the last skipped arrow because the loop's ++i steps past it.
                       i=arrowIdx-1;
                       break;

                    case "drawline":
                        EditableLine eLine=(EditableLine)layerItem.content;
                        // The arrows that follow a line are skipped here for the same reason, and
                        // the second pass refits them with the line.
                        arrowIdx=i+1;
                        while (arrowIdx<items.size() && items.get(arrowIdx).layerName.equals("arrow")
                                && items.get(arrowIdx).blendMode==0)
                            arrowIdx++;
                        i=arrowIdx-1;
                        break;

                    case "arrow":
                        ArrowShape aShape=(ArrowShape)layerItem.content;
                        // Only arrows not following a line or polygon reach this case.
                        aShape.resize(scale, ratio, minScale);
                        break;

                   case "rhombus":
                       QuadShape quadShape=(QuadShape)layerItem.content;
                       quadShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, quadShape.centerX, quadShape.centerY);
                       }
                       break;

                   case "capsule":
                       CapsuleShape capsuleShape=(CapsuleShape)layerItem.content;
                       capsuleShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, capsuleShape.centerX, capsuleShape.centerY);
                       }
                       break;

                   case "regularpolygon":
                       RegularPolygonShape polyShape=(RegularPolygonShape)layerItem.content;
                       polyShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, polyShape.centerX, polyShape.centerY);
                       }
                       break;

                   case "star":
                       StarShape starShape=(StarShape)layerItem.content;
                       starShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, starShape.centerX, starShape.centerY);
                       }
                       break;

                   case "cloud":
                       CloudShape cloudShape=(CloudShape)layerItem.content;
                       cloudShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                            && items.get(i+1).blendMode==0)
                       {
                            i++;
                            Annotation anotion=(Annotation)items.get(i).content;
                            anotion.resize(scale, ratio, minScale, cloudShape.centerX, cloudShape.centerY);
                       }
                       break;

                   case "flowarrow":
                       FlowArrowShape fArrowShape=(FlowArrowShape)layerItem.content;
                       fArrowShape.scale(scale, ratio, minScale);

                       if(i+1<items.size() && items.get(i+1).layerName.equals("text")
                          && items.get(i+1).blendMode==0)
                       {
                          i++;
                          Annotation anotion=(Annotation)items.get(i).content;
                          // Flow arrow labels centre halfway between point 0 and the midpoint of
                          // points 3 and 4. For example, x values of 0, 100 and 60 give (0 + 80) /
                          // 2 = 40.
                          anotion.resize(scale, ratio, minScale,
                                  (fArrowShape.handles[0].centerX+((fArrowShape.handles[3].centerX+fArrowShape.handles[4].centerX)/2.0f))/2.0f,
                                  (fArrowShape.handles[0].centerY+(fArrowShape.handles[3].centerY+fArrowShape.handles[4].centerY)/2.0f)/2.0f);
                       }
                       break;

                    case "text":
                        Annotation annotation=(Annotation)layerItem.content;
                        // Only text not attached to a shape gets here, and it is resized about
                        // 0,0.
                        annotation.resize(scale, ratio, minScale, 0.0f, 0.0f);
                        break;

                   default:
                       break;
               }
               ++i;
            }

            // The second pass runs only after every shape has been scaled, so findShapeHandle
            // returns handles at their new positions and the attached ends follow them.
            i=3;
            while (i<items.size())
            {
                LayerItem layerItem=items.get(i);
                switch (layerItem.layerName)
                {
                    case "drawpolygon":
                        CurvePath cPath=(CurvePath)layerItem.content;
                        cPath.segments=new ArrayList<ArrowShape>();

                        ArrayList<ControlPoint> arrayPoints=new ArrayList<ControlPoint>();
                        // A point is attached only when neither of its ids is -1; otherwise null
                        // is passed for it. attachA and attachB need at least points.size()
                        // entries.
                        for(int k=0;k<cPath.points.size();k++)
                            arrayPoints.add((cPath.attachA.get(k).intValue()==-1 || cPath.attachB.get(k).intValue()==-1)?
                               null:this.overlayView.findShapeHandle(items, cPath.attachA.get(k).intValue(), cPath.attachB.get(k).intValue()));

                        arrowIdx=i+1;
                        while (arrowIdx<items.size() && items.get(arrowIdx).layerName.equals("arrow")
                                && items.get(arrowIdx).blendMode==0)
                        {
                            ArrowShape eleArrow=(ArrowShape)items.get(arrowIdx).content;
                            cPath.segments.add(eleArrow);
                            arrowIdx++;
                        }
                        // resizeTo reaches the arrows through the temporary segments list, which
                        // is cleared and nulled right after the call.
                        cPath.resizeTo(scale, ratio, minScale, arrayPoints);

                        cPath.segments.clear();
                        cPath.segments=null;
                        i=arrowIdx-1;
                        break;
                    case "drawline":
                        EditableLine eLine=(EditableLine)layerItem.content;
                        eLine.segments=new ArrayList<ArrowShape>();

                        // Each end is attached only when neither its handle id nor its handle
                        // index is -1; otherwise that end is null.
                        ControlPoint attachA=(eLine.handleIds[0].intValue()==-1 || eLine.handleIndexes[0].intValue()==-1)?
                                null:this.overlayView.findShapeHandle(items, eLine.handleIds[0].intValue(), eLine.handleIndexes[0].intValue());

                        ControlPoint attachB=(eLine.handleIds[1].intValue()==-1 || eLine.handleIndexes[1].intValue()==-1)?
                                null:this.overlayView.findShapeHandle(items, eLine.handleIds[1].intValue(), eLine.handleIndexes[1].intValue());

                        arrowIdx=i+1;
                        while (arrowIdx<items.size() && items.get(arrowIdx).layerName.equals("arrow")
                                && items.get(arrowIdx).blendMode==0)
                        {
                            ArrowShape eleArrow=(ArrowShape)items.get(arrowIdx).content;
                            eLine.segments.add(eleArrow);
                            arrowIdx++;
                        }

                        // stretchBetween reaches the arrows through the temporary segments list,
                        // which is cleared and nulled right after the call.
                        eLine.stretchBetween(scale, ratio, minScale, attachA, attachB);

                        eLine.segments.clear();
                        eLine.segments=null;
                        // i is set to the last gathered arrow because the loop's ++i steps past
                        // it.
                        i=arrowIdx-1;
                        break;

                    default:
                        break;
                }
                ++i;
            }
       }catch (Exception e)
       {
           e.printStackTrace();
       }
    }

    public void enterDrawMode(EditTool mode, int stage) {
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
                        overlayView.applyToolStyle(mode, overlayView.boxShape.strokeColor,overlayView.boxShape.fillColor,overlayView.boxShape.strokeWidth,overlayView.boxShape.dashStyle,overlayView.boxShape.fillMode,overlayView.arrowStyle);
                    }
                    break;
                case OVAL:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.circleShape.strokeColor,overlayView.circleShape.fillColor,overlayView.circleShape.strokeWidth,overlayView.circleShape.dashStyle,overlayView.circleShape.paintMode,overlayView.arrowStyle);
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
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.triangleShape.strokeColor : overlayView.color, stage == 1 ? overlayView.triangleShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.triangleShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.triangleShape.dashStyle : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.triangleShape.paintStyle : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.triangleShape.shapeType : overlayView.triangleDefaultStyle));
                    break;
                case RHOMBUS:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.rhombusShape.strokeColor,overlayView.rhombusShape.fillColor,overlayView.rhombusShape.strokeWidth,overlayView.rhombusShape.dashType,overlayView.rhombusShape.styleMode,overlayView.arrowStyle);
                    }
                    break;
                case CAPSULE:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.capsuleShape.strokeColor,overlayView.capsuleShape.fillColor,overlayView.capsuleShape.strokeWidth,overlayView.capsuleShape.dashStyle,overlayView.capsuleShape.drawMode,overlayView.arrowStyle);
                    }
                    break;
                case REGULARPOLYGON:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.polygonTool.strokeColor : overlayView.color, stage == 1 ? overlayView.polygonTool.fillColor : overlayView.fillColor,
                            (stage == 1 ? overlayView.polygonTool.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.polygonTool.dashStyle : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.polygonTool.paintMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.polygonTool.sideCode : overlayView.polygonDefaultStyle));
                    break;
                case STAR:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.starShape.strokeColor : overlayView.color, stage == 1 ? overlayView.starShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.starShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.starShape.dashStyle : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.starShape.drawMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.starShape.shapeType : overlayView.starDefaultStyle));
                    break;
                case CLOUD:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.cloudShape.strokeColor : overlayView.color,stage == 1 ? overlayView.cloudShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.cloudShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),(stage == 1 ? overlayView.cloudShape.dashType : Integer.parseInt(overlayView.getAttribute("linestyle"))),(stage == 1 ? overlayView.cloudShape.paintMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.cloudShape.sides : overlayView.cloudDefaultStyle));
                    break;
                case FLOWARROW:
                    if (stage == 1){
                        overlayView.applyToolStyle(mode, overlayView.flowArrowShape.strokeColor,overlayView.flowArrowShape.fillColor,overlayView.flowArrowShape.strokeWidth,overlayView.flowArrowShape.dashStyle,overlayView.flowArrowShape.fillMode,overlayView.arrowStyle);
                    }
                    break;
                case ARROW:
                    overlayView.applyToolStyle(mode, stage == 1 ? overlayView.arrowShape.strokeColor : overlayView.color,stage == 1 ? overlayView.arrowShape.fillColor : overlayView.fillColor,(stage == 1 ? overlayView.arrowShape.strokeWidth : Float.parseFloat(overlayView.getAttribute("linewidth"))),Integer.parseInt(overlayView.getAttribute("linestyle")),(stage == 1 ? overlayView.arrowShape.paintMode : Integer.parseInt(overlayView.getAttribute("shapestyle"))),(stage == 1 ? overlayView.arrowShape.type : overlayView.defaultArrowStyle));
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
                    FragmentManager manager = getSupportFragmentManager();
                    AboutFragment dialog = new AboutFragment();
                    dialog.setCancelable(true);
                    dialog.show(manager, "AboutArtistFragment");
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
                    applyDrawPending(item);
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
                            if (overlayView.currentTool == EditTool.ZOOMSELECT && overlayView.currentToolName != null && overlayView.currentObject != null) {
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
                            } else if (overlayView.currentTool == EditTool.LINE && overlayView.lineShape != null) {
                                overlayView.setArrowMode(1);
                                overlayView.applyLineStyle();
                                overlayView.setSelectedArrowIndex(overlayView.lineShape.segments.size() - 1);
                                overlayView.invalidate();
                            } else if (overlayView.currentTool == EditTool.POLYLINE && overlayView.polygonShape != null) {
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
                                    arrowEnabled = false;
                                    arrowOptions.get(i).setBordered(arrowEnabled);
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
                                    undoStep();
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
                                    undoStep();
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

            if (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
                overlayView.applyToolEdit(true, false, false,"",0,0,0,0);
            }
            overlayView.invalidate();
            // setTextSize(float) takes sp, while the stored size is in pixels. Dividing by
            // scaledDensity converts: 42 px at density 3 gives 14 sp.
            shape.editor.setTextSize((state == 1 ? Float.parseFloat(overlayView.getAttribute("textsize")) : shape.textSize) / getResources().getDisplayMetrics().scaledDensity);
            shape.editor.setBackgroundColor(Color.TRANSPARENT);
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
                if (overlayView.currentTool == EditTool.ZOOMSELECT && selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")) {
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
    public void setEffectFlag(Object effect) {
        try {
            if (effect instanceof ResizeEffect) {
                ((ResizeEffect) effect).setKeepAspect(true);
            } else if (effect instanceof CropEffect) {
                ((CropEffect) effect).setChanged(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a property change for the given tool key. Null keys or values are ignored. Any
     * exception, such as a cast of currentObject that does not match the key, is printed and ends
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
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text")  && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        // The second argument is 1 in every shape case here.
                        enterDrawMode(EditTool.FLOWARROW, 1);
                        break;
                    case "drawbox":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.BOX, 1);
                        break;
                    case "drawcircle":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.OVAL, 1);
                        break;
                    case "triangle":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.TRIANGLE, 1);
                        break;
                    case "rhombus":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.RHOMBUS, 1);
                        break;
                    case "capsule":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.CAPSULE, 1);
                        break;
                    case "regularpolygon":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.REGULARPOLYGON, 1);
                        break;
                    case "star":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.STAR, 1);
                        break;
                    case "cloud":
                        if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode==0) {
                            undoStep();
                        }
                        enterDrawMode(EditTool.CLOUD, 1);
                        break;
                    case "arrow":
                        enterDrawMode(EditTool.ARROW, 1);
                        break;
                    case "drawline":
                        EditableLine line = (EditableLine) overlayView.currentObject;
                        // state counts from 1, and 0 means no arrow is selected. It is
                        // compared against lineShape.segments.size() and reduced by 1 to get the
                        // overlay's index.
                        if (line.state > 0) {
                            // Only an arrow whose mode is 0 is selected in place. Any other arrow,
                            // or an index out of range, clears the selection and reloads the line
                            // from its record.
                            if (overlayView.lineShape != null && line.state <= overlayView.lineShape.segments.size() && overlayView.lineShape.segments.get(line.state - 1).mode == 0) {
                                overlayView.setSelectedArrowIndex(line.state - 1);
                                overlayView.setArrowMode(1);
                            } else {
                                // The second branch runs onModeEntered(LINE), which sets the arrow
                                // mode to 0. enterDrawMode then runs in both branches.
                                line.setState(0);
                                overlayView.setParametersToSelectedObjectParameters(items.get(selectedIndex));
                                arrowSelectionPending=true;
                                overlayView.setSelectedArrowIndex(-1);
                                onModeEntered(EditTool.LINE);
                            }
                        }
                        enterDrawMode(EditTool.LINE, 1);
                        break;
                    case "drawpolygon":
                        CurvePath polygon = (CurvePath) overlayView.currentObject;
                        if(polygon.offset>0){
                            if (overlayView.polygonShape != null && polygon.offset <= overlayView.polygonShape.segments.size() && overlayView.polygonShape.segments.get(polygon.offset - 1).mode == 0) {
                                overlayView.setSelectedArrowIndex(polygon.offset - 1);
                                overlayView.setArrowMode(1);
                            } else {
                                polygon.setOffset(0);
                                overlayView.setParametersToSelectedObjectParameters(items.get(selectedIndex));
                                arrowSelectionPending=true;
                                overlayView.setSelectedArrowIndex(-1);
                                onModeEntered(EditTool.POLYLINE);
                            }
                        }
                        enterDrawMode(EditTool.POLYLINE, 1);
                        break;
                    case "text":
                        onShapeSelected((Annotation) overlayView.currentObject);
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
    public void onCanvasSizeConfirmed(String width, String height) {
        resizeCanvas(width,height);
        showMainMenu();
    }

    // Updates the lines and polylines linked to the given feature. With detachArrow == 1 they are
    // taken out together with their arrows, rebuilt around the feature's points and appended again;
    // otherwise their link to the feature is cleared.
    public void relinkArrows(ArrayList<Integer> indexList, Integer linkedFeatureIndex,ArrayList<ControlPoint> linkedFeatureLocations,int halfWidth,int detachArrow) {
        try{
            ArrayList<ArrayList<LayerItem>> newArrows = new ArrayList<>();
            ArrayList<LayerItem> arrowList;
            // The first three entries in items are skipped here, matching the "- 3" in the limit
            // check.
            int index = 3;
            while (index < items.size()) {
                LayerItem item = items.get(index);
                index++;
                if (indexList.contains(item.layerType) && item.linkedIds.contains(linkedFeatureIndex) &&
                        ((item.layerName.equals("drawline")) || (item.layerName.equals("drawpolygon")))) {
                    if(item.layerName.equals("drawline")){
                        EditableLine polyline = (EditableLine) item.content;
                        int unique_index = Arrays.asList(polyline.handleIds).indexOf(linkedFeatureIndex);
                        if (unique_index != -1) {
                            if (detachArrow == 1) {
                                // index was already advanced past this entry. Stepping back makes
                                // index point at it, so the removals below start at the right
                                // place.
                                index--;
                                arrowList = new ArrayList<>();
                                polyline.segments = new ArrayList<>();
                                // The arrows belonging to a line are the level-0 "arrow" entries
                                // directly after it. Each one is removed, together with its shape,
                                // until a different entry appears.
                                while (index + 1 < items.size() && items.get(index + 1).layerName.equals("arrow") && items.get(index + 1).blendMode == 0) {
                                    ((ArrowShape) items.get(index + 1).content).setMode(0);
                                    polyline.segments.add(((ArrowShape) items.get(index + 1).content));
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
                                polyline.handleIds[unique_index] = -1;
                                polyline.handleIndexes[unique_index] = -1;
                            }
                        }
                    }
                    else if(item.layerName.equals("drawpolygon")){
                        CurvePath polyline = (CurvePath) item.content;
                        int unique_index = polyline.attachA.indexOf(linkedFeatureIndex);
                        if (unique_index != -1) {
                            if (detachArrow == 1) {
                                index--;
                                arrowList = new ArrayList<>();
                                polyline.segments = new ArrayList<>();
                                while (index + 1 < items.size() && items.get(index + 1).layerName.equals("arrow") && items.get(index + 1).blendMode == 0) {
                                    ((ArrowShape) items.get(index + 1).content).setMode(0);
                                    polyline.segments.add(((ArrowShape) items.get(index + 1).content));
                                    arrowList.add(items.remove(index + 1));
                                }
                                arrowList.add(0,items.remove(index));
                                newArrows.add(arrowList);
                            } else {
                                polyline.attachA.set(unique_index, -1);
                                polyline.attachB.set(unique_index, -1);
                            }
                        }
                    }
                }
            }


            // Second pass: each detached group is rebuilt around the feature and appended to the
            // end of items.
            for (int i = 0; i < newArrows.size(); i++) {
                arrowList=newArrows.get(i);
                LayerItem item = arrowList.get(0);
                if(item.layerName.equals("drawline")) {
                    EditableLine polyline = (EditableLine) item.content;

                    polyline.setEndpoints(polyline.coords[0], polyline.coords[1], polyline.coords[2], polyline.coords[3]);
                    polyline.setStyle(polyline.strokeColor,polyline.coords[4],polyline.lineStyle);
                    if(polyline.segments!=null) {
                        for (int in = 0; in < polyline.segments.size(); in++) {
                            ArrowShape arrow = polyline.segments.get(in);

                            double angle;
                            // The y difference is negated because screen y grows downward. Type 4
                            // takes its direction from points 0 to 1, and all other types from
                            // points 2 to 0.
                            if (arrow.type != 4) {
                                angle = Math.atan2(-(arrow.points[0].centerY - arrow.points[2].centerY), arrow.points[0].centerX - arrow.points[2].centerX);
                            } else {
                                angle = Math.atan2(-(arrow.points[1].centerY - arrow.points[0].centerY), arrow.points[1].centerX - arrow.points[0].centerX);
                            }

                            // The size is rescaled by bounds[5] / strokeWidth. For example, width 20
                            // with bounds[5] 3 and strokeWidth 2 gives 30.
                            float larger_width = arrow.width * arrow.bounds[5] / arrow.strokeWidth;
                            float larger_height = arrow.height * arrow.bounds[5] / arrow.strokeWidth;

                            // The new arrow is anchored at point 0 for types 1 and 4, and at point
                            // 2 for all other types.
                            int titlePoint = 2;
                            if (arrow.type == 1 || arrow.type == 4) {
                                titlePoint = 0;
                            }
                            ArrowShape newArrow = new ArrowShape(arrow.points[titlePoint].centerX, arrow.points[titlePoint].centerY, larger_width, larger_height, arrow.type, angle);
                            newArrow.setStyle(arrow.strokeColor, arrow.fillColor, arrow.bounds[5], arrow.paintMode, arrow.type);
                            newArrow.setMode(arrow.mode);
                            newArrow.setMode(0);
                            polyline.segments.set(in, newArrow);
                        }
                    }
                    polyline.updateHandles();
                    int j = Arrays.asList(polyline.handleIds).indexOf(linkedFeatureIndex);
                    if (j != -1) {//-1 if it doesn't exist
                        // The stored point index is clamped into the feature's point list. For
                        // example, 7 with 5 locations becomes 4, and -1 becomes 0.
                        int pointIndex = Math.max(0, Math.min(polyline.handleIndexes[j], linkedFeatureLocations.size() - 1));
                        polyline.dragHandle(linkedFeatureLocations.get(pointIndex), halfWidth, pointIndex, 1, 0, j, 1);
                    }
                    // Arrow record in of the group gets shape in - 1, because record 0 is the line
                    // itself.
                    for(int in=1;in<arrowList.size();in++){
                        (arrowList.get(in)).setContent(polyline.segments.get(in-1));
                    }
                    // The arrows list is only needed while rebuilding, so it is dropped here. From
                    // now on the arrow records hold the shapes.
                    polyline.segments = null;
                    item.linkedIds.clear();
                    // A line links exactly two endpoints, so the record's link lists always have
                    // two entries.
                    item.linkedIds.add(polyline.handleIds[0]);
                    item.linkedIds.add(polyline.handleIds[1]);
                    item.linkedEnds.clear();
                    item.linkedEnds.add(polyline.handleIndexes[0]);
                    item.linkedEnds.add(polyline.handleIndexes[1]);
                }
                else if (item.layerName.equals("drawpolygon")){
                    CurvePath polyline = (CurvePath) item.content;
                    polyline.setStyle(polyline.strokeColor,polyline.fillColor,polyline.bounds[5],polyline.dashStyle,polyline.paintMode);

                    // Control points are regenerated from the vertices, so there is one per
                    // vertex.
                    polyline.points.clear();
                    for (int in = 0; in < polyline.renderedPoints.size(); in++) {
                        polyline.points.add(new ControlPoint(polyline.renderedPoints.get(in).centerX,polyline.renderedPoints.get(in).centerY,5f,null));
                    }
                    if (polyline.segments != null) {
                        for (int in = 0; in < polyline.segments.size(); in++) {
                            ArrowShape arrow = polyline.segments.get(in);

                            double angle;
                            if (arrow.type != 4) {
                                angle = Math.atan2(-(arrow.points[0].centerY - arrow.points[2].centerY), arrow.points[0].centerX - arrow.points[2].centerX);
                            } else {
                                angle = Math.atan2(-(arrow.points[1].centerY - arrow.points[0].centerY), arrow.points[1].centerX - arrow.points[0].centerX);
                            }

                            float larger_width = arrow.width * arrow.bounds[5] / arrow.strokeWidth;
                            float larger_height = arrow.height * arrow.bounds[5] / arrow.strokeWidth;

                            int titlePoint = 2;
                            if (arrow.type == 1 || arrow.type == 4) {
                                titlePoint = 0;
                            }
                            ArrowShape newArrow = new ArrowShape(arrow.points[titlePoint].centerX, arrow.points[titlePoint].centerY, larger_width, larger_height, arrow.type, angle);
                            newArrow.setStyle(arrow.strokeColor, arrow.fillColor, arrow.bounds[5], arrow.paintMode, arrow.type);
                            newArrow.setMode(arrow.mode);
                            newArrow.setMode(0);
                            polyline.segments.set(in, newArrow);
                        }
                    }

                    polyline.updateEndPoints();
                    int j = polyline.attachA.indexOf((linkedFeatureIndex));
                    if (j != -1) {//-1 if it doesn't exist

                        int pointIndex = Math.max(0, Math.min(polyline.attachB.get(j), linkedFeatureLocations.size() - 1));

                        polyline.dragPoint(linkedFeatureLocations.get(pointIndex), halfWidth, pointIndex, 1, j, 1, 0);
                    }
                    for(int in=1;in<arrowList.size();in++){
                        (arrowList.get(in)).setContent(polyline.segments.get(in-1));
                    }
                    polyline.segments = null;
                    item.linkedIds.clear();
                    item.linkedEnds.clear();
                    // A polygon's record has one link and one point index per control point.
                    for (int in = 0; in < polyline.points.size(); in++) {
                        item.linkedIds.add((polyline.attachA.get(in)));
                        item.linkedEnds.add((polyline.attachB.get(in)));
                    }
                    // Scale 0: the segments were handed to their own records just above.
                    polyline.updateBounds(0);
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
                    zoomView.matrix.getValues(zoomView.matrixValues);
                    // this is the actual scale factor of current bitmap
                    float actualScale = zoomView.matrixValues[Matrix.MSCALE_X];
                    overlayView.updateLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), actualScale, viewWidth, viewHeight,EditTool.IMAGE);
                    overlayView.setMatrix(zoomView.matrix);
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
                        overlayView.currentTool = EditTool.IMAGE;
                        overlayView.invalidate();
                    } else {
                        overlayView.setMode(EditTool.IMAGE);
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
    public void onModeChanged(EditTool newMode) {
        try {
            if (newMode == EditTool.BOX || newMode == EditTool.OVAL || newMode == EditTool.LINE || newMode == EditTool.POLYLINE ||
                    newMode == EditTool.ARROW || newMode ==EditTool.TRIANGLE || newMode ==EditTool.RHOMBUS ||
                    newMode ==EditTool.CAPSULE || newMode ==EditTool.REGULARPOLYGON || newMode ==EditTool.STAR ||
                    newMode ==EditTool.CLOUD || newMode ==EditTool.FLOWARROW || newMode == EditTool.LINEWITHARROW) {
                // For LINE and POLYLINE, showFeature is also called with the matching label.
                applyButton.setVisibility(View.VISIBLE);
            }
            if (newMode == EditTool.LINE) {
                showFeature("Line",false);
            }
            else if (newMode == EditTool.POLYLINE) {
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
            addHistoryEntry(key, value);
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
            if (items.get(index).layerName.equals("text") && items.get(index).blendMode == 0) {
                ((Annotation) items.get(index).content).text = "";
                ((Annotation) items.get(index).content).placeholder = "";
            } else if (items.get(index).layerName.equals("drawline") && ((EditableLine) items.get(index).content).state > 0 && (overlayView.currentTool == EditTool.ZOOMSELECT)) {
                // With a line selected in ZOOMSELECT, its 1-based state points at the
                // arrow record that many places after it. For example, a line at 10 with
                // state 2 removes entry 12. Only that record goes, and boundaryIndex is
                // not moved.
                int arrowIndex = ((EditableLine) items.get(index).content).state + index;
                if (arrowIndex < items.size()) {
                    items.remove(arrowIndex);
                }

                EditableLine polyline = ((EditableLine) items.get(index).content);
                polyline.setState(-1);
                polyline.segments = null;
            } else if (items.get(index).layerName.equals("drawpolygon") && ((CurvePath) items.get(index).content).offset > 0 && (overlayView.currentTool == EditTool.ZOOMSELECT)) {
                int arrowIndex = ((CurvePath) items.get(index).content).offset + index;
                if (arrowIndex < items.size()) {
                    items.remove(arrowIndex);
                }

                CurvePath polygon = ((CurvePath) items.get(index).content);
                polygon.setOffset(-1);
                polygon.segments = null;
            } else {
                // A level-1 entry takes every following level-0 entry with it. For example, level
                // 1 at 4, level 0 at 5 and 6, and level 1 at 7 give a span of 3.
                int totalSpan = count;
                if (items.get(index).blendMode == 1) {
                    while (index + totalSpan < items.size() && items.get(index + totalSpan).blendMode == 0) {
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
    public void onModeEntered(EditTool mode) {
        try {
            if (mode==EditTool.LINE) {
                updateFeatureButtons();
            }
            else if (mode==EditTool.POLYLINE) {
                updateFeatureButtons();
            }
            else if (mode==EditTool.ARROW) {
                // Only entry 3 is read, so that entry has to carry the arrow feature's current
                // label.
                ImageItem item=featureItems.get(3);
                if(arrowMenuOpen) {

                    String text = item.getTitle();
                    if (text.contentEquals("Ortho")) {
                        applyOrtho(item);
                    } else if (text.contentEquals("Snap")) {
                        applySnap(item);
                    } else if (text.contentEquals("Follow")) {
                        applyDrawPending(item);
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
            overlayView.setArrowMode(mode==EditTool.ARROW?1:0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Export runs only when every path, the item list, the saver and the bitmap are present and
     * thumbnailMaxSize is nonzero. Otherwise it does nothing and reports nothing. Exceptions are
     * printed, not rethrown.
     */
    public void exportTo(String quality) {
        try {
            if (autoSaver != null && currentBitmap != null && sourcePath != null && outputPath != null &&
                items != null && artDirectory != null && baseName != null && artFileName != null && 
                thumbnailMaxSize != 0 && quality != null) {
                autoSaver.saveProjectWithPreview(this, currentBitmap, sourcePath, outputPath, items, artDirectory, baseName, artFileName, thumbnailMaxSize, quality);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void addHistoryEntry(String actionType, Object metadata) {
        try {
            // Drop redo entries beyond the current position
            if (boundaryIndex < items.size()) {
                int remove = items.size() - boundaryIndex;
                for (int i = 0; i < remove; i++) items.remove(items.size() - 1);
                if (items.size() > 3) setEffectFlag(items.get(items.size() - 1).content);
            }
            actionCounter++;
            if (metadata instanceof EditableLine) {
                EditableLine line = (EditableLine) metadata;
                ArrayList<ArrowShape> arrows = line.segments;
                // Arrows are detached before the line is stored. They become separate "arrow"
                // items appended after it, each with its own fresh id. For example, a line
                // recorded as id 7 with two arrows adds items 7, 8 and 9.
                line.segments = null;
                LayerItem item = new LayerItem(actionCounter, "drawline", line);
                item.linkedIds.clear(); item.linkedIds.add(line.handleIds[0]); item.linkedIds.add(line.handleIds[1]);
                item.linkedEnds.clear(); item.linkedEnds.add(line.handleIndexes[0]); item.linkedEnds.add(line.handleIndexes[1]);
                items.add(item);
                // Index 3 onward holds the user items. Any item that is one of this line's
                // endpoints gets the new line id added as a back-reference, so links stay two-way.
                for (int i = 3; i < items.size(); i++) {
                    int s = line.handleIds[0], e = line.handleIds[1];
                    if (items.get(i).layerType == s || items.get(i).layerType == e) {
                        items.get(i).linkedIds.add(actionCounter);
                        switch (items.get(i).layerName) {
                            case "drawbox": ((RotatableShape) items.get(i).content).unusedIndices.add(actionCounter); break;
                            case "drawcircle": ((EllipseShape) items.get(i).content).selectionIndices.add(actionCounter); break;
                            case "triangle": ((TriangleShape) items.get(i).content).indices.add(actionCounter); break;
                            case "rhombus": ((QuadShape) items.get(i).content).marks.add(actionCounter); break;
                            case "capsule": ((CapsuleShape) items.get(i).content).pointIndices.add(actionCounter); break;
                            case "regularpolygon": ((RegularPolygonShape) items.get(i).content).indices.add(actionCounter); break;
                            case "star": ((StarShape) items.get(i).content).indexList.add(actionCounter); break;
                            case "cloud": ((CloudShape) items.get(i).content).extraIds.add(actionCounter); break;
                            case "flowarrow": ((FlowArrowShape) items.get(i).content).unusedIndices.add(actionCounter); break;
                            case "drawline": {
                                // idx is 0 when the item is the start endpoint and 1 otherwise. If
                                // both ends attach to the same item, only the start side is taken.
                                // j is the item's own end slot that this line occupies.
                                int idx = items.get(i).layerType == s ? 0 : 1;
                                int j = line.handleIndexes[idx];
                                EditableLine lt = (EditableLine) items.get(i).content;
                                lt.handleIds[j] = actionCounter; lt.handleIndexes[j] = idx;
                                // linkedIds and linkedEnds are rebuilt from scratch to mirror
                                // connectedIds and connectedEnds exactly, instead of being
                                // appended to.
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                items.get(i).linkedIds.add(lt.handleIds[0]); items.get(i).linkedIds.add(lt.handleIds[1]);
                                items.get(i).linkedEnds.add(lt.handleIndexes[0]); items.get(i).linkedEnds.add(lt.handleIndexes[1]);
                                break;
                            }
                            case "drawpolygon": {
                                int index = items.get(i).layerType == s ? 0 : 1;
                                int j = line.handleIndexes[index];
                                CurvePath ct = (CurvePath) items.get(i).content;
                                ct.attachA.set(j, actionCounter); ct.attachB.set(j, index);
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                // A polygon keeps one link slot per point, so the rebuilt lists
                                // have exactly points.size() entries.
                                for (int cnt = 0; cnt < ct.points.size(); cnt++) {
                                    items.get(i).linkedIds.add(ct.attachA.get(cnt)); items.get(i).linkedEnds.add(ct.attachB.get(cnt));
                                }
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < arrows.size(); i++) {
                    actionCounter++;
                    LayerItem arrow = new LayerItem(actionCounter, "arrow", arrows.get(i));
                    arrow.setBlendMode(0); items.add(arrow);
                }
            } else if (metadata instanceof RotatableShape || metadata instanceof EllipseShape ||
                       metadata instanceof TriangleShape || metadata instanceof QuadShape ||
                       metadata instanceof CapsuleShape || metadata instanceof RegularPolygonShape ||
                       metadata instanceof StarShape || metadata instanceof CloudShape ||
                       metadata instanceof FlowArrowShape) {
                // ann and refs start empty, so a shape with no label and no kept links adds one
                // item with no linked ids.
                Annotation ann = null;
                ArrayList<Integer> refs = new ArrayList<>();
                switch (actionType) {
                    case "drawbox":
                        RotatableShape rs = (RotatableShape) metadata;
                        // With hasLabel 1 the label is split off and recorded as its own "text"
                        // item. It takes the next id, right after the shape.
                        if (rs.hasLabel == 1) { ann = rs.label; rs.label = null; }
                        if (rs.unusedIndices.size() > 0) {
                            rs.updateCorners();
                            // The old itemId has to be passed before it is overwritten with
                            // actionCounter below. Otherwise the lines that point at this shape
                            // cannot be matched and re-pointed to the new id.
                            relinkArrows(rs.unusedIndices, rs.unusedInt, rs.getCornersAndMidpoints(), actionCounter, drawPending ? 1 : 0);
                            // When no draw is pending the links are dropped, so refs below ends up
                            // empty and the stored item carries no linked ids.
                            if (!drawPending) rs.unusedIndices.clear();
                        }
                        for (int i = 0; i < rs.unusedIndices.size(); i++) refs.add(rs.unusedIndices.get(i));
                        rs.unusedInt = actionCounter;
                        break;
                    case "drawcircle":
                        EllipseShape es = (EllipseShape) metadata;
                        if (es.labelMode == 1) { ann = es.label; es.label = null; }
                        if (es.selectionIndices.size() > 0) {
                            relinkArrows(es.selectionIndices, es.flags, es.computeHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) es.selectionIndices.clear();
                        }
                        for (int i = 0; i < es.selectionIndices.size(); i++) refs.add(es.selectionIndices.get(i));
                        es.flags = actionCounter;
                        break;
                    case "triangle":
                        TriangleShape ts = (TriangleShape) metadata;
                        if (ts.textMode == 1) { ann = ts.label; ts.label = null; }
                        if (ts.indices.size() > 0) {
                            ts.updateOutline();
                            relinkArrows(ts.indices, ts.flags, ts.getHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) ts.indices.clear();
                        }
                        for (int i = 0; i < ts.indices.size(); i++) refs.add(ts.indices.get(i));
                        ts.flags = actionCounter;
                        break;
                    case "rhombus":
                        QuadShape qs = (QuadShape) metadata;
                        if (qs.labelEnabled == 1) { ann = qs.label; qs.label = null; }
                        if (qs.marks.size() > 0) {
                            qs.updateOutline();
                            relinkArrows(qs.marks, qs.kind, qs.getOutlineHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) qs.marks.clear();
                        }
                        for (int i = 0; i < qs.marks.size(); i++) refs.add(qs.marks.get(i));
                        qs.kind = actionCounter;
                        break;
                    case "capsule":
                        CapsuleShape cs = (CapsuleShape) metadata;
                        if (cs.labelEnabled == 1) { ann = cs.label; cs.label = null; }
                        if (cs.pointIndices.size() > 0) {
                            cs.updateBoundHandles();
                            relinkArrows(cs.pointIndices, cs.version, cs.getEdgeHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) cs.pointIndices.clear();
                        }
                        for (int i = 0; i < cs.pointIndices.size(); i++) refs.add(cs.pointIndices.get(i));
                        cs.version = actionCounter;
                        break;
                    case "regularpolygon":
                        RegularPolygonShape rps = (RegularPolygonShape) metadata;
                        if (rps.labelMode == 1) { ann = rps.label; rps.label = null; }
                        if (rps.indices.size() > 0) {
                            rps.buildInnerPoints();
                            relinkArrows(rps.indices, rps.spare, rps.getHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) rps.indices.clear();
                        }
                        for (int i = 0; i < rps.indices.size(); i++) refs.add(rps.indices.get(i));
                        rps.spare = actionCounter;
                        break;
                    case "star":
                        StarShape ss = (StarShape) metadata;
                        if (ss.hasLabel == 1) { ann = ss.label; ss.label = null; }
                        if (ss.indexList.size() > 0) {
                            ss.buildOutline();
                            relinkArrows(ss.indexList, ss.reserved, ss.copyOutline(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) ss.indexList.clear();
                        }
                        for (int i = 0; i < ss.indexList.size(); i++) refs.add(ss.indexList.get(i));
                        ss.reserved = actionCounter;
                        break;
                    case "cloud":
                        CloudShape cls = (CloudShape) metadata;
                        if (cls.labelEnabled == 1) { ann = cls.label; cls.label = null; }
                        if (cls.extraIds.size() > 0) {
                            relinkArrows(cls.extraIds, cls.extraCount, cls.getEdgeMidpoints(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) cls.extraIds.clear();
                        }
                        for (int i = 0; i < cls.extraIds.size(); i++) refs.add(cls.extraIds.get(i));
                        cls.extraCount = actionCounter;
                        break;
                    case "flowarrow":
                        FlowArrowShape fas = (FlowArrowShape) metadata;
                        if (fas.labelEnabled == 1) { ann = fas.label; fas.label = null; }
                        if (fas.unusedIndices.size() > 0) {
                            fas.updateOutline();
                            relinkArrows(fas.unusedIndices, fas.unusedInt, fas.getHandles(), actionCounter, drawPending ? 1 : 0);
                            if (!drawPending) fas.unusedIndices.clear();
                        }
                        for (int i = 0; i < fas.unusedIndices.size(); i++) refs.add(fas.unusedIndices.get(i));
                        fas.unusedInt = actionCounter;
                        break;
                }
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                item.linkedIds = refs; items.add(item);
                if (ann != null) {
                    actionCounter++;
                    LayerItem txt = new LayerItem(actionCounter, "text", ann);
                    txt.setBlendMode(0); items.add(txt);
                }
            } else if (metadata instanceof CurvePath) {
                CurvePath curve = (CurvePath) metadata;
                ArrayList<ArrowShape> arrows = curve.segments;
                curve.segments = null;
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<Integer> indices = new ArrayList<>();
                if (curve.attachA.size() > 0) {
                    curve.buildRenderedPoints();
                    // A curve re-points existing lines only while a draw is pending. Otherwise its
                    // attachA is kept as they are.
                    if (drawPending) relinkArrows(curve.attachA, curve.flags, curve.getRenderedPoints(), actionCounter, 1);
                }
                // attachA and attachB must hold at least points.size() entries. They are copied
                // before saveAttachments runs, so the item keeps the pre-commit values.
                for (int j = 0; j < curve.points.size(); j++) { ids.add(curve.attachA.get(j)); indices.add(curve.attachB.get(j)); }
                curve.saveAttachments();
                curve.flags = actionCounter;
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                item.linkedIds = ids; item.linkedEnds = indices; items.add(item);
                for (int i = 3; i < items.size(); i++) {
                    if (curve.attachA.contains(items.get(i).layerType)) {
                        items.get(i).linkedIds.add(actionCounter);
                        switch (items.get(i).layerName) {
                            case "drawbox": ((RotatableShape) items.get(i).content).unusedIndices.add(actionCounter); break;
                            case "drawcircle": ((EllipseShape) items.get(i).content).selectionIndices.add(actionCounter); break;
                            case "triangle": ((TriangleShape) items.get(i).content).indices.add(actionCounter); break;
                            case "rhombus": ((QuadShape) items.get(i).content).marks.add(actionCounter); break;
                            case "capsule": ((CapsuleShape) items.get(i).content).pointIndices.add(actionCounter); break;
                            case "regularpolygon": ((RegularPolygonShape) items.get(i).content).indices.add(actionCounter); break;
                            case "star": ((StarShape) items.get(i).content).indexList.add(actionCounter); break;
                            case "cloud": ((CloudShape) items.get(i).content).extraIds.add(actionCounter); break;
                            case "flowarrow": ((FlowArrowShape) items.get(i).content).unusedIndices.add(actionCounter); break;
                            case "drawline": {
                                // j is this item's position in the curve's link list, and k is the
                                // end slot it uses. Both come from the curve's lists, which must
                                // already contain this id.
                                int j = curve.attachA.indexOf(items.get(i).layerType);
                                int k = curve.attachB.get(j);
                                EditableLine lt = (EditableLine) items.get(i).content;
                                lt.handleIds[k] = actionCounter; lt.handleIndexes[k] = j;
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                items.get(i).linkedIds.add(lt.handleIds[0]); items.get(i).linkedIds.add(lt.handleIds[1]);
                                items.get(i).linkedEnds.add(lt.handleIndexes[0]); items.get(i).linkedEnds.add(lt.handleIndexes[1]);
                                break;
                            }
                            case "drawpolygon": {
                                int j = curve.attachA.indexOf(items.get(i).layerType);
                                int k = curve.attachB.get(j);
                                CurvePath ct = (CurvePath) items.get(i).content;
                                ct.attachA.set(k, actionCounter); ct.attachB.set(k, j);
                                items.get(i).linkedIds.clear(); items.get(i).linkedEnds.clear();
                                for (int cnt = 0; cnt < ct.points.size(); cnt++) {
                                    items.get(i).linkedIds.add(ct.attachA.get(cnt)); items.get(i).linkedEnds.add(ct.attachB.get(cnt));
                                }
                                break;
                            }
                        }
                    }
                }
                for (int j = 0; j < arrows.size(); j++) {
                    actionCounter++;
                    LayerItem arrow = new LayerItem(actionCounter, "arrow", arrows.get(j));
                    arrow.setBlendMode(0); items.add(arrow);
                }
            } else {
                // Any other kind of action is stored as a single item with no link bookkeeping.
                LayerItem item = new LayerItem(actionCounter, actionType, metadata);
                items.add(item);
            }
            // After every append the boundary moves to the end of the list. The next call then
            // truncates nothing unless an undo has moved it back.
            boundaryIndex = items.size();
            updateObjectsEntry();
            if (metadata instanceof ResizeEffect || (metadata instanceof CropEffect && pendingMode == 1)) {
                // A resize, or a crop in pending mode 1, locks editing.
                isLocked = true;
                int last = items.size() - 1;
                // Older steps are cleaned up only when the previous entry is not an uncommitted
                // resize or mode-1 crop. A run of uncommitted resizes or crops therefore leaves
                // the earlier steps untouched until one commits. When last is 3, the loop below
                // has no range to run over.
                if (last == 3 || (last > 3 && ((!items.get(last - 1).layerName.equals("resize") && 
                    (!items.get(last - 1).layerName.equals("crop") || ((CropEffect) items.get(last - 1).content).cropRatio != 1)) || 
                    (items.get(last - 1).layerName.equals("resize") && ((ResizeEffect) items.get(last - 1).content).keepAspect) || 
                    (items.get(last - 1).layerName.equals("crop") && ((CropEffect) items.get(last - 1).content).cropRatio == 1 && 
                    ((CropEffect) items.get(last - 1).content).changed)))) {
                    for (int i = 3; i < last; i++) new EditReplayer().cleanUpStep(items.get(i));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void refreshPreview(int step) {
        try {
            // The view is cleared before the replay so it does not keep showing the previous
            // bitmap while edits are reapplied.
            zoomView.setImageBitmap(null);
            // Edits are replayed up to step, starting from originalBitmap. The result replaces
            // currentBitmap, which every later call reads from.
            currentBitmap = new EditReplayer().applyEditsWithMemoryFallback(step, items, originalBitmap, currentBitmap, zoomView, overlayView, viewWidth, viewHeight, this);
            zoomView.setState(currentBitmap);
            // The view matrix is read after setState, so scale index 0 reflects the new bitmap.
            zoomView.matrix.getValues(zoomView.matrixValues);
            onViewportChanged(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[0]);
            // Only tools ordered after RESIZE in EditTool draw over a copy of the bitmap. For
            // earlier tools the overlay bitmap is dropped.
            if (overlayView.currentTool.ordinal() > EditTool.RESIZE.ordinal()) overlayView.setBitmap(currentBitmap);
            else overlayView.bitmap = null;
            overlayView.invalidate();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onModeExited(EditTool mode) {
        try {
            showFeature(shapeTypeName(mode), false);
            // Text mode stays 1 only when the tool being exited is TEXT. Every other tool resets
            // it to 0.
            overlayView.setTextMode(mode == EditTool.TEXT ? 1 : 0);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onItemAdded(int count) {
        try {
            deleteButton.setVisibility(currentStep == 1 ? View.VISIBLE : count);
        } catch (Exception e) { e.printStackTrace(); }
    }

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

                        overlayView.onSizeChanged(viewWidth, viewHeight);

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
                                    zoomView.fitBitmap(overlayView.bitmap, viewWidth, viewHeight);
                                    zoomView.layoutContent(viewWidth, viewHeight);
                                    zoomView.matrix.getValues(zoomView.matrixValues);

                                    overlayView.updateLayout(overlayView.bitmap.getWidth(), overlayView.bitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, overlayView.currentTool);
                                } else {
                                    zoomView.fitBitmap(currentBitmap, viewWidth, viewHeight);
                                    zoomView.layoutContent(viewWidth, viewHeight);
                                    zoomView.matrix.getValues(zoomView.matrixValues);

                                    overlayView.updateLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, overlayView.currentTool);
                                }

                                // An open text editor is committed and reopened with action 1
                                // after the canvas is re-fitted.
                                if (overlayView.textTool != null && overlayView.textTool.editor != null) {
                                    onShapeSelected(overlayView.textTool);
                                    editText(overlayView.textTool, 1);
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
                                        onActionAt(overlayView.pickTool.pixelColor, (int) (overlayView.pickTool.touchX * zoomView.matrixValues[Matrix.MSCALE_X] + zoomView.matrixValues[Matrix.MTRANS_X]), (int) (overlayView.pickTool.touchY * zoomView.matrixValues[Matrix.MSCALE_Y] + zoomView.matrixValues[Matrix.MTRANS_Y]));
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
    public void onFillChanged(int index) {
        try {
            if (index != -1) {
                // Second tap on the selected item. Standalone text (blendMode 1) opens its editor.
                // A line or polygon with a segment selected goes back to the whole object.
                if (index == selectedIndex) {
                    if (items.get(index).layerName.equals("text") && items.get(index).blendMode == 1) {
                        Annotation shape = (Annotation) items.get(index).content;
                        if (shape.editor == null)
                            editText(shape, 1);
                    } else if (items.get(index).layerName.equals("drawline")) {
                        EditableLine shape = (EditableLine) items.get(index).content;
                        // state > 0 means one attached arrow segment is selected. Resetting to 0
                        // selects the line itself and re-enters LINE mode.
                        if (shape.state > 0) {
                            shape.setState(0);

                            overlayView.setParametersToSelectedObjectParameters(items.get(index));

                            overlayView.setTool(items.get(index).layerName, items.get(index).content);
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

                            overlayView.setTool(items.get(index).layerName, items.get(index).content);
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
                        onShapeSelected(overlayView.textTool);
                        undoStep();
                    } else if (arrowSelectionPending && items.get(index).layerName.equals("text") && items.get(index).blendMode == 0 && index == selectedIndex + 1) {
                        onShapeSelected(overlayView.textTool);
                        selectedIndex = index;

                        Annotation shape = (Annotation) items.get(index).content;

                        zoomView.matrix.getValues(zoomView.matrixValues);
                        overlayView.updateLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, EditTool.BOX);

                        overlayView.setMatrix(zoomView.matrix);

                        showFeature(shapeTypeName(EditTool.TEXT), false);

                        editText(shape, 1);

                        overlayView.invalidate();
                    } else {
                        onShapeSelected(overlayView.textTool);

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
                                arrow.setMode(0);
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
                                arrow.setMode(0);
                                shape.segments.add(arrow);
                                if ((i + 1) == index) shape.setOffset(shape.segments.size());
                            }
                        }

                        overlayView.setParametersToSelectedObjectParameters(items.get(selectedItem));

                        overlayView.setTool(items.get(selectedItem).layerName, items.get(selectedItem).content);
                        selectedIndex = selectedItem;
                        currentStep = 1;
                        arrowSelectionPending = true;
                        // The selected shape is rebuilt only after its segments, label and
                        // selection state are set above.
                        rebuildSelectedShape();
                        enterZoomSelectMode();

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
                    onShapeSelected(overlayView.textTool);
                    undoStep();
                } else if (selectedIndex != -1 && items.get(selectedIndex).layerName.equals("text") && items.get(selectedIndex).blendMode == 1 && ((Annotation) items.get(selectedIndex).content).editor != null)
                    onShapeSelected((Annotation) items.get(selectedIndex).content);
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

    /**
     * Action 0 enters text mode from the menu and takes touch from the zoom view. Action 1 resumes
     * editing an existing text.
     */
    public void switchToTextMode(int action) {
        try {
            if (action == 0)
                undoEdit();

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
                    overlayView.updateLayout(currentBitmap.getWidth(), currentBitmap.getHeight(), zoomView.matrixValues[Matrix.MSCALE_X], viewWidth, viewHeight, EditTool.TEXT);
                    overlayView.setMatrix(zoomView.matrix);
                }

                overlayView.setBitmap(currentBitmap);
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

    // Rebuilds an editable copy of the selected layer's shape and hands it to the overlay.
    public void rebuildSelectedShape()
    {
        // Any failure inside a case is printed and swallowed, such as a cast that does not match
        // layerName or an index past the end of a point list. Each case stores its new shape into
        // the overlay last, so a throw part-way leaves that overlay field as it was.
        try {
            if(selectedIndex !=-1) {
                // layerName picks both the cast of content and the overlay field that receives the
                // copy. A name with no case is ignored.
                switch (items.get(selectedIndex).layerName) {

                    case "drawbox": {
                        float signum = 1;
                        RotatableShape shape, ob = (RotatableShape) items.get(selectedIndex).content;
                        // Mirroring depends on two things: the sign of the bounds' width times
                        // height, and the flag in bounds[4]. With a non-negative product, flag 1
                        // means mirrored; with a negative product, flag 0 does. Example: bounds
                        // 10,10 to 0,30 give -10 × 20 = -200, so flag 0 yields signum -1. A
                        // zero-area box counts as non-negative.
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        // The centre is the bounds midpoint. Width and height are rescaled by
                        // bounds[5] / strokeWidth, so width 100 with bounds[5] 4 and strokeWidth 2
                        // gives 200.
                        shape = new RotatableShape((ob.bounds[0] + ob.bounds[2]) / 2, (ob.bounds[1] + ob.bounds[3]) / 2, ((ob.width * ob.bounds[5]) / ob.strokeWidth), ((ob.height * ob.bounds[5]) / ob.strokeWidth), ob.hasLabel);
                        // Colours come from the overlay's current settings. Stroke, dash and fill
                        // mode come from the stored shape.
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.hasLabel == 1) {

                            if (ob.label != null) {

                                // Text size is rescaled by the same bounds[5] / strokeWidth ratio
                                // as the box dimensions.
                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                                // After the label is copied, the stored label gets its saved
                                // colour back.
                            }
                        }

                        double angle;
                        // The heading runs from the midpoint of corners 0 and 3 to the midpoint of
                        // corners 1 and 2. y is negated because screen y grows downward, so the
                        // angle is counter-clockwise. A mirrored box measures it the other way,
                        // which adds π.
                        float AA1 = (ob.corners[0].centerX + ob.corners[3].centerX) / 2;
                        float BB1 = (ob.corners[0].centerY + ob.corners[3].centerY) / 2;
                        float AA2 = (ob.corners[1].centerX + ob.corners[2].centerX) / 2;
                        float BB2 = (ob.corners[1].centerY + ob.corners[2].centerY) / 2;
                        if (signum >= 0) angle = Math.atan2(-(BB2 - BB1), (AA2 - AA1));
                        else
                            angle = Math.atan2(-(BB1 - BB2), (AA1 - AA2));
                        shape.setRotation(angle);
                        // a mirrored box swaps the corners of each pair
                        for (int q = 0; q < 4; q++) {
                            if (signum >= 0)
                                shape.handles[q].setPosition(ob.corners[q].centerX, ob.corners[q].centerY, 5f);
                            else {
                                // Corner pairs swap 0↔1 and 2↔3.
                                int dd = (q % 2 == 0) ? q + 1 : q - 1;
                                shape.handles[q].setPosition(ob.corners[dd].centerX, ob.corners[dd].centerY, 5f);
                            }
                        }

                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.boxShape=shape;

                    }
                    break;

                    case "drawcircle": {
                        EllipseShape shape, ob = (EllipseShape) items.get(selectedIndex).content;
                        float cx = (ob.points[0] + ob.points[2]) / 2, cy = (ob.points[1] + ob.points[3]) / 2, gx, gy;
                        // When points[4] is 0, the x half-extent becomes radX. Any other value
                        // swaps the two radii.
                        boolean longmode = (ob.points[4] == 0) ? true : false;
                        float radX, radY;
                        int sig;
                        if (longmode) radX = Math.abs(cx - ob.points[0]);
                        else radX = Math.abs(cy - ob.points[1]);

                        if (longmode) radY = Math.abs(cy - ob.points[1]);
                        else radY = Math.abs(cx - ob.points[0]);

                        // sig is the sign of the stored width times height, and signX the sign of
                        // the width alone. Both are 0 for a flat ellipse, and 0 is treated like a
                        // positive value below.
                        sig = (int) Math.signum((float) (ob.points[2] - ob.points[0]) * (ob.points[3] - ob.points[1]));
                        int signX = (int) Math.signum((float) (ob.points[2] - ob.points[0]));
                        double d1;
                        double Q1 = 0;
                        if (longmode) {
                            // The base angle is 0 or π in long mode, depending on whether the
                            // signs agree, and π/2 otherwise.
                            if (sig * signX >= 0) Q1 = 0;
                            else Q1 = Math.PI;
                        } else Q1 = Math.PI / 2;
                        // The stored rotation is negated when exactly one of "negative area" and
                        // "not long mode" holds. Example: sig 1, long mode, signX 1 and rotation
                        // 0.3 give RQ 0.3, Q1 0 and QQ1 0.3.
                        double RQ = (float) ((sig >= 0) ? ((longmode) ? 1 : -1) : ((longmode) ? -1 : 1)) * ob.rotation;
                        // Q1 is added or subtracted according to signX, so π/2 with signX -1
                        // becomes -π/2.
                        double QQ1 = RQ + Q1 * ((signX >= 0) ? 1 : -1);

                        shape = new EllipseShape(cx, cy, radX, radY, null, ob.labelMode);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.points[5], ob.dashStyle, ob.paintMode);
                        if (shape.labelMode == 1) {
                            if (ob.label != null) {

                                shape.setLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.points[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }

                        shape.setRotation(QQ1);
                        // handles sit on the ellipse axes, a quarter turn apart
                        for (int h = 0; h < 4; h++) {
                            // Even handles lie on the radX axis, odd handles on the radY axis.
                            d1 = (h % 2 == 0) ? radX : radY;
                            gx = (float) (d1 * 1d * Math.cos((h * Math.PI / 2) + QQ1)) + cx;
                            // y is subtracted because screen y points down. Example: centre
                            // 100,100, radX 50, radY 30 and QQ1 0 put handle 0 at 150,100 and
                            // handle 1 at 100,70.
                            gy = cy - (float) (1d * d1 * Math.sin((h * Math.PI / 2) + QQ1));
                            shape.handles[h].setPosition(gx, gy, 5f);

                        }
                        // The anchor is set to handle 0 before updateHandles runs on the new
                        // handles.
                        shape.anchor.set(shape.handles[0].centerX, shape.handles[0].centerY);
                        shape.updateHandles();
                        for(int s=0;s<ob.selectionIndices.size();s++)
                            shape.selectionIndices.add(ob.selectionIndices.get(s));

                        shape.flags=ob.flags;

                        overlayView.circleShape=shape;

                    }
                    break;
                    case "triangle": {
                        float signum = 1;

                        double angle;
                        float sid1, sid2;
                        TriangleShape shape, ob = (TriangleShape) items.get(selectedIndex).content;

                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        ControlPoint p0 = ob.vertices[0], p1 = ob.vertices[1], p2 = ob.vertices[2];
                        // A mirrored triangle swaps its first two vertices when shapeType is 3,
                        // and its last two otherwise.
                        if (signum < 0) {
                            if (ob.shapeType == 3) {
                                p0 = ob.vertices[1];
                                p1 = ob.vertices[0];
                            } else {
                                p1 = ob.vertices[2];
                                p2 = ob.vertices[1];

                            }
                        }
                        // The heading runs from p0 to p1, with y negated for screen coordinates.
                        // sid1 and sid2 are the lengths of the two sides leaving p0.
                        angle = Math.atan2(-(p1.centerY - p0.centerY), (p1.centerX - p0.centerX));

                        sid1 = (float) Math.sqrt(Math.pow(p1.centerX - p0.centerX, 2) + Math.pow(p1.centerY - p0.centerY, 2));
                        sid2 = (float) Math.sqrt(Math.pow(p2.centerX - p0.centerX, 2) + Math.pow(p2.centerY - p0.centerY, 2));

                        shape = new TriangleShape(p0.centerX, p0.centerY, sid1, sid2, ob.angle, ob.textMode);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.paintStyle, ob.shapeType);
                        // The handles take the vertices after any swap above.
                        shape.vertices[0].setPosition(p0.centerX, p0.centerY, 5f);
                        shape.vertices[1].setPosition(p1.centerX, p1.centerY, 5f);
                        shape.vertices[2].setPosition(p2.centerX, p2.centerY, 5f);
                        shape.updateLayout();
                        shape.setCreating(false);
                        if (shape.textMode == 1) {
                            if (ob.label != null) {

                                shape.setLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }

                        shape.setRotation(angle);
                        for(int s=0;s<ob.indices.size();s++)
                            shape.indices.add(ob.indices.get(s));

                        shape.flags=ob.flags;
                        overlayView.triangleShape=shape;

                    }
                    break;
                    case "rhombus": {
                        float signum = 1;

                        QuadShape shape, ob = (QuadShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // The heading runs from corner 2 to corner 0, and is reversed for a
                        // mirrored shape.
                        ControlPoint p0 = ob.outline[0], p1 = ob.outline[2];
                        if (signum >= 0) angle = Math.atan2(-(p0.centerY - p1.centerY), (p0.centerX - p1.centerX));
                        else angle = Math.atan2(-(p1.centerY - p0.centerY), (p1.centerX - p0.centerX));
                        float cx = (ob.bounds[0] + ob.bounds[2]) / 2,
                                cy = (ob.bounds[1] + ob.bounds[3]) / 2,
                                w = ob.width * ob.bounds[5] / ob.strokeWidth,
                                h = ob.height * ob.bounds[5] / ob.strokeWidth;
                        shape = new QuadShape(cx, cy, w, h, ob.labelEnabled);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashType, ob.styleMode);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }
                        shape.setAngle(angle);
                        shape.updateHandles();
                        for(int s=0;s<ob.marks.size();s++)
                            shape.marks.add(ob.marks.get(s));

                        shape.kind=ob.kind;
                        overlayView.rhombusShape=shape;

                    }
                    break;

                    case "capsule": {
                        float signum = 1;

                        CapsuleShape shape, ob = (CapsuleShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // Handles 4 and 5 give the heading. Handles 0 to 3 are averaged for the
                        // centre.
                        ControlPoint p1 = ob.handles[4], p2 = ob.handles[5];
                        if (signum >= 0) angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));
                        else angle = Math.atan2(-(p2.centerY - p1.centerY), (p2.centerX - p1.centerX));
                        float cx, cy, t1 = ob.handles[0].centerX, t2 = ob.handles[0].centerY, sid1;

                        for (int j = 1; j < 4; j++) {
                            t1 += ob.handles[j].centerX;
                            t2 += ob.handles[j].centerY;

                        }
                        cx = t1 / 4;
                        cy = t2 / 4;
                        // sid1 is the 0–1 side and sid2 the 1–2 side.
                        sid1 = (float) Math.sqrt(Math.pow(ob.handles[1].centerX - ob.handles[0].centerX, 2) + Math.pow(ob.handles[1].centerY - ob.handles[0].centerY, 2));
                        float sid2 = (float) Math.sqrt(Math.pow(ob.handles[2].centerX - ob.handles[1].centerX, 2) + Math.pow(ob.handles[2].centerY - ob.handles[1].centerY, 2));
                        // rad is the distance from the centre to handle 4, less half of sid1. A
                        // distance of 40 with sid1 20 gives 30.
                        float rad = (float) Math.sqrt(Math.pow(ob.handles[4].centerX - cx, 2) + Math.pow(ob.handles[4].centerY - cy, 2)) - (sid1 / 2);

                        shape = new CapsuleShape(cx, cy, sid1, rad, sid2, ob.labelEnabled);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.drawMode);
                        shape.setLine(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateHandles();
                        for(int s=0;s<ob.pointIndices.size();s++)
                            shape.pointIndices.add(ob.pointIndices.get(s));

                        shape.version=ob.version;
                        overlayView.capsuleShape=shape;

                    }
                    break;
                    case "regularpolygon": {
                        float signum = 1;

                        RegularPolygonShape shape, ob = (RegularPolygonShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;

                        // An empty vertex list throws here and is caught below. At least two
                        // vertices are needed for the heading and the side length.
                        ControlPoint p1 = ob.vertices.get(0), p2 = ob.vertices.get(1);
                        if (signum >= 0) angle = Math.atan2(-(p2.centerY - p1.centerY), (p2.centerX - p1.centerX));
                        else angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));
                        float cx, cy, t1 = ob.vertices.get(0).centerX, t2 = ob.vertices.get(0).centerY, sid1;

                        for (int j = 1; j < ob.vertices.size(); j++) {
                            t1 += ob.vertices.get(j).centerX;
                            t2 += ob.vertices.get(j).centerY;

                        }
                        cx = t1 / ob.vertices.size();
                        cy = t2 / ob.vertices.size();

                        // sid1 is the length of the first edge. The centre is the mean of all
                        // vertices.
                        sid1 = (float) Math.sqrt(Math.pow(p2.centerX - p1.centerX, 2) + Math.pow(p2.centerY - p1.centerY, 2));

                        shape = new RegularPolygonShape(cx, cy, sid1, ob.sideCode, ob.labelMode);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.paintMode, ob.sideCode);
                        shape.setActive(false);
                        if (shape.labelMode == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateVertices();
                        for(int s=0;s<ob.indices.size();s++)
                            shape.indices.add(ob.indices.get(s));

                        shape.spare=ob.spare;
                        overlayView.polygonTool=shape;

                    }
                    break;

                    case "star": {
                        StarShape shape, ob = (StarShape) items.get(selectedIndex).content;


                        // The centre is the mean of all marks. Mark 0 sets one radius and the
                        // heading, and mark 1 sets the other radius.
                        float cx, cy, t1 = ob.outline.get(0).centerX, t2 = ob.outline.get(0).centerY;
                        double angle;

                        for (int j = 1; j < ob.outline.size(); j++) {
                            t1 += ob.outline.get(j).centerX;
                            t2 += ob.outline.get(j).centerY;

                        }
                        cx = t1 / ob.outline.size();
                        cy = t2 / ob.outline.size();
                        // Subtracting π/2 makes a first mark straight above the centre give
                        // rotation 0, since atan2(r, 0) is π/2.
                        angle = Math.atan2(-(ob.outline.get(0).centerY - cy), (ob.outline.get(0).centerX - cx)) - Math.PI / 2;
                        double rad1 = (float) Math.sqrt(Math.pow(ob.outline.get(0).centerX - cx, 2) + Math.pow(ob.outline.get(0).centerY - cy, 2));
                        double rad2 = (float) Math.sqrt(Math.pow(ob.outline.get(1).centerX - cx, 2) + Math.pow(ob.outline.get(1).centerY - cy, 2));
                        shape = new StarShape(cx, cy, (float) rad1, (float) rad2, ob.shapeType, ob.hasLabel);
                        shape.configure(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.drawMode, ob.shapeType);
                        shape.setInitialized(false);
                        if (shape.hasLabel == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }
                        shape.setAngle(angle);
                        shape.updateVertices();
                        for(int s=0;s<ob.indexList.size();s++)
                            shape.indexList.add(ob.indexList.get(s));

                        shape.reserved=ob.reserved;
                        overlayView.starShape=shape;

                    }
                    break;
                    case "cloud": {
                        float signum = 1;
                        CloudShape shape, ob = (CloudShape) items.get(selectedIndex).content;
                        if ((int) Math.signum((float) (ob.bounds[2] - ob.bounds[0]) * (ob.bounds[3] - ob.bounds[1])) >= 0)
                            signum = (ob.bounds[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.bounds[4] == 0) ? -1 : 1;

                        double angle;
                        // The heading runs from corner 0 to corner 1, and is reversed when
                        // mirrored.
                        ControlPoint[] pp1 = ob.computeCorners();
                        ControlPoint p1 = pp1[0], p2 = pp1[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.centerY - p1.centerY), (p2.centerX - p1.centerX));
                        else angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));
                        float cx = (ob.bounds[0] + ob.bounds[2]) / 2,
                                cy = (ob.bounds[1] + ob.bounds[3]) / 2,
                                w = ob.width * ob.bounds[5] / ob.strokeWidth,
                                h = ob.height * ob.bounds[5] / ob.strokeWidth;


                        shape = new CloudShape(cx, cy, w, h, ob.sides, ob.labelEnabled);
                        // The list is cleared so it holds only the bumps copied from the stored
                        // cloud.
                        shape.arcs.clear();
                        for (int h2 = 0; h2 < ob.arcs.size(); h2++) {
                            if (signum >= 0) {


                                shape.arcs.add(new CloudBump(ob.arcs.get(h2).left, ob.arcs.get(h2).top, ob.arcs.get(h2).right, ob.arcs.get(h2).bottom, ob.arcs.get(h2).startAngle, ob.arcs.get(h2).sweepAngle));
                            } else {
                                // mirror the bump horizontally
                                float rX, rY, rW, rH;
                                double r3, r4;
                                // Mirroring about x = 0.5 swaps the edges, so a bump from 0.1 to
                                // 0.3 becomes 0.7 to 0.9.
                                rX = 1 - ob.arcs.get(h2).right;
                                rY = ob.arcs.get(h2).top;
                                rW = 1 - ob.arcs.get(h2).left;
                                rH = ob.arcs.get(h2).bottom;
                                // The start angle is reflected to π minus itself and kept below π,
                                // so start 0 becomes π and wraps to -π. The sweep is negated so
                                // the arc runs the other way.
                                r3 = Math.PI - ob.arcs.get(h2).startAngle;
                                if (r3 >= Math.PI) r3 -= Math.PI * 2;
                                r4 = -ob.arcs.get(h2).sweepAngle;
                                shape.arcs.add(new CloudBump(rX, rY, rW, rH, r3, r4));
                            }
                        }
                        shape.setDirty(false);
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashType, ob.paintMode, ob.sides);

                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }
                        shape.setRotation(angle);
                        shape.updateHandles();

                        for(int s=0;s<ob.extraIds.size();s++)
                            shape.extraIds.add(ob.extraIds.get(s));

                        shape.extraCount=ob.extraCount;
                        overlayView.cloudShape=shape;

                    }
                    break;
                    case "flowarrow": {
                        FlowArrowShape shape, ob = (FlowArrowShape) items.get(selectedIndex).content;
                        // p2 is the midpoint of outline points 2 and 5, and the heading runs from
                        // p2 to p1.
                        ControlPoint p1 = ob.outline[0],
                                p2 = new ControlPoint((ob.outline[2].centerX + ob.outline[5].centerX) / 2, (ob.outline[2].centerY + ob.outline[5].centerY) / 2, 5f, null),
                                p3 = ob.outline[2];
                        double angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));
                        // vertical is outline 2 to 3, pointWidth is 3 to 4, horizontal is p1 to
                        // p2, and length is 1 to 6.
                        float vertical = (float) Math.sqrt(Math.pow(p3.centerX - ob.outline[3].centerX, 2) + Math.pow(p3.centerY - ob.outline[3].centerY, 2));
                        float pointWidth = (float) Math.sqrt(Math.pow(ob.outline[4].centerX - ob.outline[3].centerX, 2) + Math.pow(ob.outline[4].centerY - ob.outline[3].centerY, 2));
                        float horizontal = (float) Math.sqrt(Math.pow(p1.centerX - p2.centerX, 2) + Math.pow(p1.centerY - p2.centerY, 2));
                        float length = (float) Math.sqrt(Math.pow(ob.outline[1].centerX - ob.outline[6].centerX, 2) + Math.pow(ob.outline[1].centerY - ob.outline[6].centerY, 2));

                        // p lies halfway between p1 and the midpoint of outline points 3 and 4.
                        ControlPoint p = new ControlPoint(
                                (p1.centerX + ((ob.outline[3].centerX + ob.outline[4].centerX) / 2)) / 2,
                                (p1.centerY + ((ob.outline[3].centerY + ob.outline[4].centerY) / 2)) / 2,
                                5f, null);
                        // p is the centre FlowArrowShape is built around; the rotation is applied
                        // about it.
                        shape = new FlowArrowShape(p.centerX,
                                p.centerY,
                                vertical, pointWidth,
                                horizontal, length, ob.labelEnabled);
                        // Unlike the other shapes, no dash style is passed here.
                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.fillMode);
                        shape.setAxisAligned(false);
                        if (shape.labelEnabled == 1) {
                            if (ob.label != null) {

                                shape.createLabel(ob.label.text, ob.label.fontFamily, ((ob.label.textSize * ob.bounds[5]) / ob.strokeWidth), overlayView.textColor, ob.label.fontStyle);
                            }
                        }

                        shape.setRotation(angle);
                        shape.updateHandles();
                        for(int s=0;s<ob.unusedIndices.size();s++)
                            shape.unusedIndices.add(ob.unusedIndices.get(s));

                        shape.unusedInt=ob.unusedInt;
                        overlayView.flowArrowShape=shape;

                    }
                    break;

                    case "drawline": {

                        EditableLine line, ob = (EditableLine) items.get(selectedIndex).content;
                        line = new EditableLine(this, ob.coords[0], ob.coords[1], ob.coords[2], ob.coords[3]);
                        // The line keeps its own stroke width rather than a bounds-based one.
                        line.setStyle(overlayView.color, ob.coords[4], ob.lineStyle);
                        ArrowShape shape, ob1;
                        if (ob.segments != null) {
                            for (int d = 0; d < ob.segments.size(); d++) {

                                ob1 = ob.segments.get(d);
                                // Arrow types 1 and 4 anchor at point 0, and other types at point
                                // 2. Type 4 heads from point 0 toward point 1, and other types
                                // from point 2 toward point 0, with y negated for the screen. The
                                // lengths are rescaled by bounds[5] / strokeWidth.
                                shape = new ArrowShape(ob1.points[(ob1.type == 1 || ob1.type == 4) ? 0 : 2].centerX,
                                        ob1.points[(ob1.type == 1 || ob1.type == 4) ? 0 : 2].centerY, (ob1.width * ob1.bounds[5]) / ob1.strokeWidth, (ob1.height * ob1.bounds[5]) / ob1.strokeWidth,

                                        ob1.type, (ob1.type != 4) ? Math.atan2(-(ob1.points[0].centerY - ob1.points[2].centerY), (ob1.points[0].centerX - ob1.points[2].centerX)) :
                                        Math.atan2(-(ob1.points[1].centerY - ob1.points[0].centerY), (ob1.points[1].centerX - ob1.points[0].centerX)));

                                // Segment arrows keep their own colours, not the overlay's.
                                shape.setStyle(ob1.strokeColor, ob1.fillColor, ob1.bounds[5], ob1.paintMode, ob1.type);
                                shape.setMode(0);

                                line.segments.add(shape);
                            }


                            // This is called once, after all segments are in the list.
                            line.updateHandles();
                        }

                        line.handleIds[0] = ob.handleIds[0];
                        line.handleIndexes[0] = ob.handleIndexes[0];
                        line.handleIds[1] = ob.handleIds[1];
                        line.handleIndexes[1] = ob.handleIndexes[1];
                        // The loop runs over the stored array's length, so the new line's
                        // handleLinks must be at least as long.
                        for (int d = 0; d < ob.handleLinks.length; d++)
                            line.handleLinks[d] = ob.handleLinks[d];

                        overlayView.lineShape = line;
                    }
                    break;

                    case "arrow": {

                        ArrowShape shape, ob = (ArrowShape) items.get(selectedIndex).content;
                        // Types 1, 2 and 3 use points 0 and 2 as the shaft ends, and other types
                        // use points 1 and 3. Points d+1 and k+1 give the head length.
                        int d = 1;
                        if (ob.type == 1 || ob.type == 2 || ob.type == 3) d = 0;
                        int k = d + 2;

                        ControlPoint p1 = ob.points[d], p2 = ob.points[k];
                        double angle = Math.atan2(-(p1.centerY - p2.centerY), p1.centerX - p2.centerX);
                        float medx = (p1.centerX + p2.centerX) / 2,
                                medy = (p1.centerY + p2.centerY) / 2,
                                totalLen = (float) Math.sqrt(Math.pow(p1.centerX - p2.centerX, 2) + Math.pow(p1.centerY - p2.centerY, 2)),
                                headLength = (float) Math.sqrt(Math.pow(ob.points[d + 1].centerX - ob.points[k + 1].centerX, 2) + Math.pow(ob.points[d + 1].centerY - ob.points[k + 1].centerY, 2));

                        // The shape is built at angle 0 and rotated afterwards, so the centre
                        // shift is along x. Types 2 and 3 move left by half the length, and type 1
                        // moves right. Example: medx 200, length 80 and type 2 give 160.
                        if (ob.type == 2 || ob.type == 3) medx -= totalLen / 2;
                        else if (ob.type == 1) medx += totalLen / 2;

                        shape = new ArrowShape(medx, medy, totalLen, headLength, ob.type, 0d);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.paintMode, ob.type);
                        shape.setRotation(angle);
                        shape.recenter();

                        overlayView.arrowShape = shape;
                    }
                    break;

                    case "drawpolygon": {
                        ArrowShape mm, bb;
                        CurvePath shape, ob = (CurvePath) items.get(selectedIndex).content;

                        shape = new CurvePath(this);

                        shape.setStyle(overlayView.color, overlayView.fillColor, ob.bounds[5], ob.dashStyle, ob.paintMode);
                        for (int j = 0; j < ob.renderedPoints.size(); j++) {
                            // Vertices are new ControlPoint objects built from the rendered
                            // points. The four attachment lists are read at the same index, so
                            // each must hold at least as many entries as renderedPoints.
                            ControlPoint mp = new ControlPoint(ob.renderedPoints.get(j).centerX, ob.renderedPoints.get(j).centerY, 5f, null);
                            shape.points.add(mp);


                            shape.attachA.add(ob.attachA.get(j));
                            shape.attachB.add(ob.attachB.get(j));
                            shape.savedAttachA.add(ob.savedAttachA.get(j));
                            shape.savedAttachB.add(ob.savedAttachB.get(j));
                        }
                        shape.setClosed(ob.closed);
                        if (ob.segments != null) {

                            for (int j = 0; j < ob.segments.size(); j++) {
                                bb = ob.segments.get(j);
                                int k = (bb.type == 1 || bb.type == 4) ? 0 : 2;
                                mm = new ArrowShape(bb.points[k].centerX, bb.points[k].centerY,
                                        (bb.width * bb.bounds[5]) / bb.strokeWidth, (bb.height * bb.bounds[5]) / bb.strokeWidth,
                                        bb.type, (bb.type != 4) ?
                                        Math.atan2(-(bb.points[0].centerY - bb.points[2].centerY), (bb.points[0].centerX - bb.points[2].centerX)) :
                                        Math.atan2(-(bb.points[1].centerY - bb.points[0].centerY), (bb.points[1].centerX - bb.points[0].centerX)));
                                mm.setStyle(bb.strokeColor, bb.fillColor, bb.bounds[5], bb.paintMode, bb.type);
                                mm.setMode(0);
                                shape.segments.add(mm);
                                // segmentStarts is read in step with segments, so it needs an
                                // entry for every segment.
                                shape.segmentStarts.add(ob.segmentStarts.get(j));
                            }
                            shape.updateEndPoints();
                        }


                        shape.flags = ob.flags;


                        overlayView.polygonShape = shape;


                    }
                    break;

                    case "text": {
                        // The overlay's current text is committed before textTool is replaced at
                        // the end of this case.
                        onShapeSelected(overlayView.textTool);
                        Annotation ann, ob = (Annotation) items.get(selectedIndex).content;
                        float signum, sid1, sid2, cx, cy, t1, t2;
                        double angle;
                        // Text keeps its bounds in coords, with the mirror flag in coords[5]
                        // rather than [4].
                        if ((int) Math.signum((float) (ob.coords[2] - ob.coords[0]) * (ob.coords[3] - ob.coords[1])) >= 0)
                            signum = (ob.coords[5] == 1) ? -1 : 1;
                        else
                            signum = (ob.coords[5] == 0) ? -1 : 1;

                        ControlPoint[] ff = ob.getCorners();
                        ControlPoint p1 = ff[0], p2 = ff[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.centerY - p1.centerY), (p2.centerX - p1.centerX));
                        else angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));

                        // sid1 is the corner 0–1 edge and sid2 the 0–3 edge. The centre is the
                        // mean of the four corners.
                        sid1 = (float) Math.sqrt(Math.pow(ff[0].centerX - ff[1].centerX, 2) + Math.pow(ff[0].centerY - ff[1].centerY, 2));
                        sid2 = (float) Math.sqrt(Math.pow(ff[0].centerX - ff[3].centerX, 2) + Math.pow(ff[0].centerY - ff[3].centerY, 2));

                        t1 = ff[0].centerX;
                        t2 = ff[0].centerY;
                        for (int j = 1; j < 4; j++) {
                            t1 += ff[j].centerX;
                            t2 += ff[j].centerY;

                        }
                        cx = t1 / 4;
                        cy = t2 / 4;

                        ann = new Annotation(ob.text, ob.fontFamily, ob.coords[4], overlayView.color, ob.fontStyle);
                        ann.setCenter(cx, cy);
                        // The unrotated box is centred on cx, cy, and the rotation is applied
                        // after.
                        ann.bounds = new RectF(cx - sid1 / 2, cy - sid2 / 2, sid1 / 2 + cx, sid2 / 2 + cy);
                        ann.setRotation(angle);
                        // Handles are replaced with a new four-slot array before createHandles.
                        ann.handles = new ControlPoint[4];
                        ann.createHandles();



                        overlayView.textTool = ann;

                    }
                    break;

                    case "insertimage": {
                        TransformShape shape, ob = (TransformShape) items.get(selectedIndex).content;
                        float signum, sid1, sid2, cx, cy;
                        double angle;
                        if ((int) Math.signum((float) (ob.points[2] - ob.points[0]) * (ob.points[3] - ob.points[1])) >= 0)
                            signum = (ob.points[4] == 1) ? -1 : 1;
                        else
                            signum = (ob.points[4] == 0) ? -1 : 1;

                        ControlPoint[] ff = ob.computeHandles();
                        ControlPoint p1 = ff[0], p2 = ff[1];
                        if (signum >= 0) angle = Math.atan2(-(p2.centerY - p1.centerY), (p2.centerX - p1.centerX));
                        else angle = Math.atan2(-(p1.centerY - p2.centerY), (p1.centerX - p2.centerX));

                        sid1 = (float) Math.sqrt(Math.pow(ff[0].centerX - ff[1].centerX, 2) + Math.pow(ff[0].centerY - ff[1].centerY, 2));
                        sid2 = (float) Math.sqrt(Math.pow(ff[0].centerX - ff[3].centerX, 2) + Math.pow(ff[0].centerY - ff[3].centerY, 2));

                        // The centre here is the bounds midpoint, not the mean of the corners.
                        cx = (ob.points[0] + ob.points[2]) / 2;
                        cy = (ob.points[1] + ob.points[3]) / 2;
                        // Each size limit is the larger of the original bitmap and the screen. The
                        // current bitmap's size is passed separately.
                        shape = new TransformShape(ClsFloProcessingActivity.this, ob.resId, 0.5f, new int[]{currentBitmap.getWidth(), currentBitmap.getHeight()},
                                Math.max(originalBitmap.getWidth(), displayMetrics.widthPixels),
                                Math.max(originalBitmap.getHeight(), displayMetrics.heightPixels)
                        );
                        shape.setCenter(cx, cy);
                        // The rect is set unrotated around the centre, and then rotated.
                        shape.bounds.set(cx - sid1 / 2, cy - sid2 / 2, cx + sid1 / 2, cy + sid2 / 2);
                        shape.setAngle(angle);

                        shape.updateHandles();
                        shape.resetPoints();
                        shape.scaleBitmap();

                        overlayView.imageShape = shape;

                    }
                    break;


                }
            }
        }catch(Exception e)
        {e.printStackTrace();}

    }


	public void syncBitmapFromOverlay() {
		currentBitmap = overlayView.bitmap;
	}

	public void reapplyHistory() {
		try {
			if (selectedIndex != -1) {
				removeEntry(selectedIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyHistoryStep() {
		try {
			if (selectedIndex != -1) {
				refreshPreview(boundaryIndex);
				resetToDefaultMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Nothing to do here.
	public void onNoAction() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 201 toggles the timer and re-arranges the panels, whatever the result code.
		if(requestCode==201){
			toggleTimer();
			arrangePanels();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setCancelable(false);
			builder.setMessage("Do you want to exit without saving?");
			// positive button
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {

						// finish() sits in finally, so the screen closes even when
						// releaseResources throws. The return in the catch does not skip the
						// finally block.
						releaseResources(false);

					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					} finally {
						finish();
					}
				}
			});
			//negative button
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.cancel();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			// The orientation flag is set before layoutCanvas so the relayout can see it.
			zoomView.setOnOrientationChange(true);
			layoutCanvas();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

/**
 * Sets up the layout, reads the intent extras and initializes the editing views.
 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.flo_process_activity);
		container = (RelativeLayout)findViewById(R.id.flo_process_parent);
		bottomBar = (LinearLayout)findViewById(R.id.add_panel_linearlayout);
		arrowPanel = (LinearLayout)findViewById(R.id.buttons_linear_layout);
		backButton = (ImageView) this.findViewById(R.id.closeBtn);
		backButton.setOnClickListener(backClickListener);
		applyButton = (ImageView) this.findViewById(R.id.applyBtn);
		applyButton.setOnClickListener(clickListener);
		deleteButton = (ImageView) this.findViewById(R.id.deleteBtn);
		deleteButton.setOnClickListener(deleteClickListener);
		undoButton = (ImageView) this.findViewById(R.id.undoBtn);
		undoButton.setOnClickListener(prevClickListener);
		redoButton = (ImageView) this.findViewById(R.id.redoBtn);
		redoButton.setOnClickListener(nextClickListener);
		centerButton = (ImageView) this.findViewById(R.id.followUp_Img);
		centerButton.setVisibility(View.GONE);
		try{
			progressDialog = new ProgressDialog(this);
		Bundle  extras = getIntent().getExtras();
		if (extras != null) {

			outputPath = extras.getString("outputFileName");
			String[] pathArray = extras.getStringArray("strDirectioryPaths");
			// Four paths are needed: file, source, art directory and base name. With fewer than
			// four, or none, all four come from AppHelper defaults.
			if(pathArray!=null && pathArray.length>3){
			fileName = pathArray[0];
			sourcePath =pathArray[1];
			artDirectory =pathArray[2];
			baseName = pathArray[3];
			}else{
				AppHelper helper = new AppHelper();
				helper.createAppDirectories();
				fileName = helper.rootPath;
				sourcePath =helper.imagesPath;
				artDirectory =helper.artDataPath;
				baseName = helper.thumbnailPath;
			}
			// selectedFileName is read only for art intents. Otherwise artFileName is "". If there
			// are no extras at all, these fields stay null.
			clearTempArt = extras.getBoolean("isArtIntent", false);
			if(clearTempArt)
			artFileName = extras.getString("selectedFileName");
			else
				artFileName = "";

		}

		canvasContainer = (RelativeLayout) findViewById(R.id.imagelayout);
		zoomView = (ZoomImageView) findViewById(R.id.imgvtest);
		zoomView.setZoomCallback(this);
		overlayView = (OverlayView) findViewById(R.id.overlayviewtest);
		overlayView.setListener(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		System.gc();
		AppHelper helper = new AppHelper();
		Context appContext = getApplicationContext();
		helper.createAppDataDirectory(appContext);
		File tools = helper.findDocumentFile(appContext, AppHelper.settingsFolder, AppHelper.settingsFileName);
		// Without a toolbox file that can be read, the defaults are locked=true. That turns on
		// auto-save in initializeWorkspace and showBitmap.
		sToolbox = tools!=null && tools.exists() ? helper.readSerializedObject(tools) : null;
		if(sToolbox==null){
			sToolbox = new LayerFlags();
			sToolbox.setLocked(true);
			sToolbox.setVisible(false);
		}
		arrangePanels();


		}catch(Exception e){
			e.printStackTrace();
		}

		// This is a separate try block, so option parsing still runs if view or toolbox setup
		// above failed.
		try{
		parseFeatureFlags();
		parseOptions();
		showMainMenu();
		// Set after parseOptions, so this 0 is what reaches the overlay.
		antiAliasForErase = 0;
		overlayView.setResizableCropBox(resizableCropBox);
		overlayView.setBoxAspectRatio(boxAspectRatio);
		overlayView.setZoom(cropWidth, cropHeight, 1f);
		overlayView.setCropBoxAuto(cropBoxAuto);
		overlayView.setCroppable(croppable);
		overlayView.setAntiAliasForErase(antiAliasForErase);
		overlayView.setWithText(withText);
		orthoEnabled = false;
		snapEnabled = true;
		drawPending = true;
		flagV = false;
		flagW = false;
		overlayView.setOrtho(orthoEnabled?1:0);
		overlayView.setSnap(snapEnabled?1:0);
		// Read after all overlay settings are applied.
		currentMode = overlayView.currentTool;
		layoutCanvas();

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void onPause() {
		// The auto-save task checks this flag and skips exports while the activity is paused.
		isPaused = true; //indicates that app is working in background
		super.onPause();
	}

	@Override
	protected void onResume() {
		isPaused = false;
		super.onResume();
		// The canvas is relaid out on resume only when autoSave is false.
		if (!autoSave) {
			layoutCanvas();
		}
	}

	public void createWorkCanvas() {
		try {
			zoomView.setShadow(true);
			// artName must be "width,height" here; both parts go through parseInt. A
			// NumberFormatException or a short array is caught and logged, and no canvas is
			// created.
			final String[] optionsParsed = artName.split(",");

			final int width = Integer.parseInt(optionsParsed[0]);
			final int height = Integer.parseInt(optionsParsed[1]);
			try {
				originalBitmap = Bitmap.createBitmap(width,
						height, Config.ARGB_8888);
				Canvas canvas = new Canvas(originalBitmap);
				canvas.drawColor(Color.WHITE);
				initializeWorkspace();
			} catch (OutOfMemoryError e) {
				try {
					System.gc();

				} catch (OutOfMemoryError e1) {
					System.gc();
					e1.printStackTrace();
				}
			}

			zoomView.post(new Runnable() {

				@Override
				public void run() {
					zoomView.zoomToFit();
					zoomView.setTouchEnabled(true);
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initializeWorkspace() {
		try{
			zoomView.fitBitmap(originalBitmap, viewWidth, viewHeight);
			zoomView.setMatrixScale(zoomView.fitScale);
			// The brush size grows in steps of 20 per 500 px of the shorter side, with a minimum
			// of 20. For 1200x800: max(500,800)/500 = 1.6, which rounds to 2, giving "40.0". For
			// 300x200 it gives "20.0".
			overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
			refreshPreview(boundaryIndex);
			copyArtFilesToTemp();
			if(sToolbox!=null && sToolbox.isLocked())
			startAutoSave();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void startAutoSave(){
		autoSaveTimer = new Timer();
		autoSaver = new ArtExporter();
		// runs at once and then every 10 seconds
		autoSaveTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Exports happen only when not paused and when items holds more than the three
				// header entries.
				if (isPaused)
					return;
				else if (items != null && items.size() > 3) {
					exportTo(String.valueOf(jpegQuality));
				}
					
			}
		},0,10*1000);
	}

	public void loadSourceImage() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = getResources().getDisplayMetrics().densityDpi;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			// Bounds-only decode, so no pixels are allocated. A non-positive outWidth or outHeight
			// below means no readable image, and a blank white canvas the size of the view is made
			// instead.
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			BitmapFactory.decodeFile("", options);
			zoomView.setShadow(true);
			BitmapUtils utils = new BitmapUtils();
			if (options.outWidth > 0 && options.outHeight > 0) {
				int orientation = readExifRotation("");
				// Images larger than the screen in either dimension go through decodeBitmapSafely.
				// On OutOfMemoryError it retries at 75% of the decoded size, capped to the screen,
				// and then at 50%, capped to 75% of the screen.
				if (options.outWidth > displayMetrics.widthPixels
						|| options.outHeight > displayMetrics.heightPixels) {
					int iw = 0;
					int ih = 0;
					zoomView.setLargeImage(true);
					try {
						originalBitmap = utils.decodeBitmapSafely(options,"",ClsFloProcessingActivity.this);
						if(originalBitmap!=null){
						iw = originalBitmap.getWidth();
						ih = originalBitmap.getHeight();
						originalBitmap = rotateBitmap(orientation, originalBitmap,false);
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						showBitmap();
						}
					} catch (OutOfMemoryError e) {
						try {
							System.gc();
							originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,"",
									Math.min(Math.round(iw * .75f), 
											displayMetrics.widthPixels),
											Math.min(Math.round(ih * .75f), 
											displayMetrics.heightPixels),
									true);
							if(originalBitmap!=null){
								originalBitmap = rotateBitmap(orientation, originalBitmap,false);
								currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
								showBitmap();
								}
						} catch (OutOfMemoryError e2) {	
							try {
								System.gc();
								originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,"",
										Math.min(Math.round(iw * .5f), 
												Math.round(displayMetrics.widthPixels*.75f)),
												Math.min(Math.round(ih * .5f), 
												Math.round(displayMetrics.heightPixels*.75f)),
										true);
								if(originalBitmap!=null){
									originalBitmap = rotateBitmap(orientation, originalBitmap,false);
									currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
									showBitmap();
									}
							} catch (OutOfMemoryError e3) {
								System.gc();
								e3.printStackTrace();
							}
							
						}

					}

				} else {
					int iw = options.outWidth;
					int ih = options.outHeight;
					zoomView.setLargeImage(false);
					options.inJustDecodeBounds = false;
					try {

						int[] canvasSize = utils.computeMemoryBoundSize((float) options.outWidth / options.outHeight);
						// The image is downscaled only when it exceeds the memory-bound size in
						// both dimensions.
						if (canvasSize[0] < iw && canvasSize[1] < ih) {
							iw = canvasSize[0];
							ih = canvasSize[1];

							originalBitmap = utils
									.decodeScaledBitmap(ClsFloProcessingActivity.this,
											"", iw, ih, true);

						} else {
							originalBitmap = BitmapFactory
									.decodeFile("", options);
						}
						originalBitmap = rotateBitmap(orientation, originalBitmap,false);
						
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						showBitmap();

					} catch (OutOfMemoryError e) {

						try {
							System.gc();
							// The retry uses 75% of the image, capped to half the screen. Example:
							// 1000x800 on a 1080x1920 screen becomes min(750,540) x min(600,960) =
							// 540x600.
							originalBitmap = utils.decodeScaledBitmap(ClsFloProcessingActivity.this,
									"", Math.min(
											Math.round(iw * .75f), Math.round(displayMetrics.widthPixels*.5f)),
											Math.min(Math.round(ih * .75f), Math.round(displayMetrics.heightPixels*.5f)),true);
							if(originalBitmap!=null){
							originalBitmap = rotateBitmap(orientation, originalBitmap,false);
							currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
							showBitmap();
							}
						} catch (OutOfMemoryError e2) {
							e2.printStackTrace();
						}

					}
				}
			}else{
				zoomView.setLargeImage(false);
				int iw = viewWidth, ih = viewHeight;
				int[] canvasSize = utils.computeMemoryBoundSize((float) iw / ih);
				if (canvasSize[0] < iw && canvasSize[1] < ih) {
					iw = canvasSize[0];
					ih = canvasSize[1];
				}
				try {
					originalBitmap = Bitmap.createBitmap(iw,
							ih, Config.ARGB_8888);
					Canvas canvas = new Canvas(originalBitmap);
					canvas.drawColor(Color.WHITE);
					currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
					// Here artName uses "WxH" form, unlike the "W,H" form written in
					// refreshDisplay.
					artName = String.valueOf(originalBitmap.getWidth()) + "x"
							+ String.valueOf(originalBitmap.getHeight());
					showBitmap();
				} catch (OutOfMemoryError e) {
					try {
						System.gc();
						// The retry uses 75% per side, about 56% of the pixels. Example: 1000x800
						// becomes 750x600.
						originalBitmap = Bitmap.createBitmap((int)(iw*.75f),
								(int)(ih*.75f), Config.ARGB_8888);
						Canvas canvas = new Canvas(originalBitmap);
						canvas.drawColor(Color.WHITE);
						currentBitmap = originalBitmap.copy(Config.ARGB_8888, true);
						artName = String.valueOf(originalBitmap.getWidth()) + "x"
		                    + String.valueOf(originalBitmap.getHeight());
						showBitmap();
					} catch (OutOfMemoryError e1) {
						System.gc();
						e1.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showBitmap() {
		try{
		if (currentBitmap != null) {
			zoomView.fitBitmap(currentBitmap, viewWidth, viewHeight);
			zoomView.setImageBitmap(currentBitmap);
			
			overlayView.setVisibility(View.VISIBLE);
			// matrixValues[0] is the horizontal scale of the zoom matrix.
			zoomView.matrix.getValues(zoomView.matrixValues);
			overlayView.updateLayout(currentBitmap.getWidth(),
					currentBitmap.getHeight(), zoomView.matrixValues[0],
					viewWidth, viewHeight, overlayView.currentTool);
			// buildSectionList resets this to 3 right after.
			boundaryIndex = 0;
			buildSectionList();
			overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
			try{
				// Temp art data is cleared for every newly shown image, before auto-save starts.
				File tempArtDir = new File(Environment.getExternalStorageDirectory(), "/FLO/TempArtData");
				if(tempArtDir.exists()){
					AppHelper helper = new AppHelper();
					helper.deleteRecursively(tempArtDir);
					}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(sToolbox!=null && sToolbox.isLocked())
			startAutoSave();
			
			// Posted so zoomToFit runs after the current UI work, once the new bitmap is in place.
			zoomView.post(new Runnable(){

				@Override
				public void run() {
					zoomView.zoomToFit();
					
				}
				
			});
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void buildSectionList() {

		try {
			items = new ArrayList<LayerItem>();

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			            String timestamp = formatter.format(new Date());
			// Entry 0 is "5,timestamp". The leading 5 is the value ProcessTask compares against
			// when deciding whether to rewrite a loaded project.
			LayerItem item1 = new LayerItem(1, "metadata", String.valueOf(5) +","+ timestamp);
			items.add(item1);

			LayerItem item2 = new LayerItem(2, "image",
					String.valueOf(originalBitmap.getWidth()) + "," + String.valueOf(originalBitmap.getHeight()));
			items.add(item2);
			actionCounter = 3;
			boundaryIndex = 3;
			// Entry 2 is "actionCounter,boundaryIndex,width,height". updateObjectsEntry and
			// refreshDisplay depend on this layout.
			LayerItem item3 = (new LayerItem(
					3,
					"objects",
					String.valueOf(actionCounter) + "," + String.valueOf(boundaryIndex) + "," +
							String.valueOf(originalBitmap.getWidth()) + "," + String.valueOf(originalBitmap.getHeight())));
			items.add(item3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateObjectsEntry() {

		try {
			// Entry 2 must be a String with at least four comma-separated parts. Otherwise the
			// exception is logged and the entry stays unchanged.
			String opt[] = ((String)items.get(2).content).split(",");
			opt[0] = String.valueOf(actionCounter);
			opt[1] = String.valueOf(boundaryIndex);
			items.get(2).setContent(opt[0]+","
								+opt[1]+","
								+opt[2]+","			
								+opt[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	public void refreshDisplay() {

		try {
			if (originalBitmap != null && currentBitmap != null) {

				zoomView.fitBitmap(currentBitmap, viewWidth, viewHeight);
				zoomView.setImageBitmap(currentBitmap);
				zoomView.matrix.getValues(zoomView.matrixValues);
				overlayView.updateLayout(currentBitmap.getWidth(),
						currentBitmap.getHeight(), zoomView.matrixValues[0],
						viewWidth, viewHeight, overlayView.currentTool);
				// Entries 1 and 2 are rewritten from the current original bitmap, so they follow
				// any size change.
				artName = String.valueOf(originalBitmap.getWidth()) + ","
						+ String.valueOf(originalBitmap.getHeight());
				items.get(1).setContent(artName);
				items.get(2).setContent(String.valueOf(actionCounter) + ","
						+ String.valueOf(boundaryIndex) + "," + artName);
				overlayView.setSetting("dimension1", "" + (20f*Math.round(Math.max(500, Math.min(originalBitmap.getWidth(),originalBitmap.getHeight()))/500f)));
				resetToDefaultMode();
				refreshPreview(boundaryIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void enterZoomSelectMode(){
		try{
			zoomView.setTouchEnabled(false);
			overlayView.setTouchEnabled(true);
			zoomView.matrix.getValues(zoomView.matrixValues);
			overlayView.updateLayout(currentBitmap.getWidth(),
					currentBitmap.getHeight(), zoomView.matrixValues[0],
					viewWidth, viewHeight, EditTool.ZOOMSELECT);
			overlayView.setMatrix(zoomView.matrix);
			overlayView.setMode(EditTool.ZOOMSELECT);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void clearSelection() {
		
	}

	public void undoStep(){
		try{
			// Decremented before use, so selectedIndex must be at least 1. At 0, get(-1) throws,
			// the exception is caught, and the index stays at -1.
			selectedIndex--;
			
					zoomView.matrix.getValues(zoomView.matrixValues);
					overlayView.updateLayout(currentBitmap.getWidth(),
							currentBitmap.getHeight(), zoomView.matrixValues[0],
							viewWidth, viewHeight, EditTool.BOX);
					overlayView.setMatrix(zoomView.matrix);
			showFeature(toFeatureName(
					items.get(selectedIndex).layerName), false);
			overlayView.invalidate();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onCanvasSizeCancelled() {
		showMainMenu();
		
	}

	public void saveAllEntries(){
		try{
			for(int i=0; i < items.size(); i++){
				// Each loaded object gets this activity as its context, or rebuilds its geometry,
				// before createWorkCanvas draws the canvas.
				if(items.get(i).content instanceof TransformShape){
					((TransformShape) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof EditableLine){
					((EditableLine) items.get(i).content).restoreEndpoints(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof CurvePath){
					((CurvePath) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof PathStroke){
					((PathStroke) items.get(i).content).rebuildPath(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof SprayObject){
					((SprayObject) items.get(i).content).setContext(ClsFloProcessingActivity.this);
				}else if(items.get(i).content instanceof Annotation){
					((Annotation) items.get(i).content).restoreBounds();
				}
			}
			createWorkCanvas();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * loadArt runs off the UI thread. All item and view work waits for onPostExecute on the UI
	 * thread.
	 */
	private class ProcessTask extends AsyncTask<String, Void, String> {
		
		boolean needsSave = false;

		protected String doInBackground(String... string) {
			try{
				int act = loadArt(string[0]);
				// A value below 5 means the loaded project is rewritten with header 5 after
				// loading.
				needsSave = act < 5;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return "";
		}

		protected void onProgressUpdate(Void... progress) {
			
		}

		
		protected void onPostExecute(String result) {
			try{
				saveAllEntries();
				if(needsSave){
					// Replace the leading number of the metadata entry with 5.
					String content = (String)items.get(0).content;
					// The content must contain a comma, or substring(-1) throws and the catch
					// skips hideProgress. Example: "3,abc" becomes "5,abc".
					String header =  String.valueOf(5) + content.substring(content.indexOf(','));
					items.get(0).setContent(header);
					new ProjectSaveTask(ClsFloProcessingActivity.this.getApplicationContext(), ClsFloProcessingActivity.this.artFileName, items, ClsFloProcessingActivity.this.artDirectory).execute();
				}
			   
			   hideProgress();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}

		protected void onPreExecute() {
			try{
			showProgress();
			}catch(Exception e){
				e.printStackTrace();
			}
		}


	}
}
