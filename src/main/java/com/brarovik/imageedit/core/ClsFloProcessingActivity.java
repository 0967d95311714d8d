package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Editing screen that walks a menu of Function, Feature, SubFeature and Sub1Feature levels, and
 * routes overlay, zoom, canvas-size and panel callbacks.
 */
public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener,
        ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
    /**
     * Static, so every instance of this activity shares the same value.
     */
    public static LayerFlags sToolbox;
    ImageView undoButton;
    ImageView redoButton;
    ImageView deleteButton;
    LinearLayout menuLayout;
    RelativeLayout canvasLayout;
    String feature;
    String subFeature;
    String sub1Feature;
    LinearLayout subMenuLayout;
    ArrayList<ImageItem> functionItems;
    ArrayList<ImageItem> featureItems;
    ArrayList<ImageItem> subFeatureItems;
    ArrayList<ImageItem> sub1FeatureItems;
    ImagePanel featurePanel;
    ImagePanel subFeaturePanel;
    ImagePanel sub1FeaturePanel;
    boolean textEnabled;
    boolean drawEnabled;
    boolean imageEnabled;
    boolean hasChanges;
    boolean isSaving;
    int canvasWidth;
    int canvasHeight;
    int imageWidth;
    int imageHeight;
    int offsetX;
    int offsetY;
    int viewWidth;
    int viewHeight;
    int rotation;
    float scale;
    int orientation;
    Bitmap originalBitmap;
    Bitmap currentBitmap;
    ArrayList<ActionRecord> actions;
    Timer autoSaveTimer;
    ArtExporter autoSaver;
    ProgressDialog progressDialog;
    String artDirectory;
    String artFileName;
    boolean clearTempArt;
    String artName;
    String sourcePath;
    String outputPath;
    String fileName;
    String tempPath;
    DisplayMetrics displayMetrics;
    DrawMode currentMode;
    int menuLevel;
    int cropWidth;
    int cropHeight;
    int screenWidth;
    int screenHeight;
    View menuView;
    View headerView;
    View bottomBar;
    View arrowPanel;
    boolean atFunctionLevel;
    boolean atFeatureLevel;
    boolean atSubFeatureLevel;
    boolean atSub1FeatureLevel;
    RelativeLayout rootLayout;
    ZoomImageView zoomView;
    OverlayView overlayView;
    ImageView backButton;
    ImageView doneButton;
    ImageView applyButton;
    String enabledTools = "text,draw,insertimage";
    String defaultOptions = "withtext=1,imagemultiplier=1.0";
    String functionKey = "Function";
    String featureKey = "Feature";
    String subFeatureKey = "SubFeature";
    String sub1FeatureKey = "Sub1Feature";
    boolean canUndo = false;
    int actionCount = 0;
    /**
     * -1 means no action is selected; index into actions only after checking for it.
     */
    int selectedAction = -1;
    boolean cropBoxAuto = true;
    boolean isLocked = false;
    boolean isDirty = false;
    int animationDuration = 200;
    int undoLimit = 500;
    int editState = 0;
    int jpegQuality = 80;

    // Steps back one menu level; at the top level asks before leaving without saving.
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the top level in ZOOMSELECT mode offers to leave. In any other mode the chain
            // goes on to the deeper level flags.
            if (ClsFloProcessingActivity.this.atFunctionLevel
                    && ClsFloProcessingActivity.this.overlayView.drawMode == DrawMode.ZOOMSELECT) {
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
            } else if (ClsFloProcessingActivity.this.atFeatureLevel) {
                // The -1 test must stay before actions.get, because short-circuit evaluation is
                // what keeps a -1 index from being read.
                if (ClsFloProcessingActivity.this.overlayView.drawMode == DrawMode.ZOOMSELECT
                        && ClsFloProcessingActivity.this.selectedAction != -1
                        && ClsFloProcessingActivity.this.actions.get(ClsFloProcessingActivity.this.selectedAction).type.equals("text")
                        && ClsFloProcessingActivity.this.actions.get(ClsFloProcessingActivity.this.selectedAction).state == 0) {
                    ClsFloProcessingActivity.this.applyItems(ClsFloProcessingActivity.this.overlayView.panelItems);
                    ClsFloProcessingActivity.this.refreshState();
                } else if (ClsFloProcessingActivity.this.overlayView.drawMode.ordinal() >= DrawMode.BOX.ordinal()
                        && ClsFloProcessingActivity.this.overlayView.drawMode.ordinal() <= DrawMode.FLOWARROW.ordinal()
                        && ClsFloProcessingActivity.this.overlayView.textMode == 1
                        && ClsFloProcessingActivity.this.feature.contentEquals("Text")) {
                    // Leaves text entry for a shape and returns to that shape's own feature menu
                    // instead of the main menu.
                    String shapeName = ClsFloProcessingActivity.this.shapeTypeName(ClsFloProcessingActivity.this.overlayView.drawMode);
                    ClsFloProcessingActivity.this.showFeature(shapeName, false);
                    ClsFloProcessingActivity.this.overlayView.setTextMode(0);
                } else {
                    // Panel items and any pending edit are committed before the mode is applied
                    // and reset to baseMode, so the work is not lost by the switch.
                    ClsFloProcessingActivity.this.applyItems(ClsFloProcessingActivity.this.overlayView.panelItems);
                    if (ClsFloProcessingActivity.this.editState == 1) {
                        ClsFloProcessingActivity.this.applyPending();
                    }
                    ClsFloProcessingActivity.this.overlayView.applyMode(ClsFloProcessingActivity.this.overlayView.drawMode);
                    ClsFloProcessingActivity.this.overlayView.setMode(ClsFloProcessingActivity.this.overlayView.baseMode);
                    // Touch moves from the overlay back to the zoom view, so gestures pan and zoom
                    // again.
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    ClsFloProcessingActivity.this.currentMode = ClsFloProcessingActivity.this.overlayView.baseMode;
                    ClsFloProcessingActivity.this.restoreMainMenu();
                }
            } else if (ClsFloProcessingActivity.this.atSubFeatureLevel) {
                // Before leaving the Arrow sub-feature, the chosen arrow heads and line properties
                // are copied back onto the overlay's current shape.
                if (ClsFloProcessingActivity.this.subFeature != null && ClsFloProcessingActivity.this.subFeature.contentEquals("Arrow")) {
                    if (ClsFloProcessingActivity.this.overlayView.drawMode == DrawMode.LINE
                            && ClsFloProcessingActivity.this.overlayView.lineArrow != null) {
                        ClsFloProcessingActivity.this.overlayView.setArrowHeads(ClsFloProcessingActivity.this.overlayView.lineArrow.startArrow,
                                ClsFloProcessingActivity.this.overlayView.lineEndArrow);
                        ClsFloProcessingActivity.this.overlayView.setProperty("linewidth",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.lineArrow.lineWidth));
                        ClsFloProcessingActivity.this.overlayView.setProperty("linestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.lineArrow.lineStyle));
                    } else if (ClsFloProcessingActivity.this.overlayView.drawMode == DrawMode.POLYLINE
                            && ClsFloProcessingActivity.this.overlayView.polylineArrow != null) {
                        ClsFloProcessingActivity.this.overlayView.setArrowHeads(ClsFloProcessingActivity.this.overlayView.polylineArrow.startArrow,
                                ClsFloProcessingActivity.this.overlayView.polylineArrow.endArrow);
                        ClsFloProcessingActivity.this.overlayView.setProperty("linewidth",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polylineArrow.lineWidth));
                        ClsFloProcessingActivity.this.overlayView.setProperty("linestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polylineArrow.lineStyle));
                        ClsFloProcessingActivity.this.overlayView.setProperty("shapestyle",
                                String.valueOf(ClsFloProcessingActivity.this.overlayView.polylineArrow.shapeStyle));
                    }
                    // Clears the arrow selection and leaves arrow mode, so the next visit starts
                    // with no arrow picked.
                    ClsFloProcessingActivity.this.overlayView.selectedArrow = -1;
                    ClsFloProcessingActivity.this.overlayView.setArrowMode(0);
                    // The apply button stays visible only while an edit is pending.
                    ClsFloProcessingActivity.this.applyButton.setVisibility(ClsFloProcessingActivity.this.editState == 1 ? View.VISIBLE : View.GONE);
                }
                // Read before the Image branch calls applyPending, so the checks below use the
                // state as it was on entry even if that call changes it.
                int savedEditState = ClsFloProcessingActivity.this.editState;
                if (ClsFloProcessingActivity.this.feature != null && ClsFloProcessingActivity.this.feature.contentEquals("Image")) {
                    if (ClsFloProcessingActivity.this.editState == 1) {
                        ClsFloProcessingActivity.this.applyPending();
                    }
                    ClsFloProcessingActivity.this.overlayView.applyMode(ClsFloProcessingActivity.this.toShapeMode(ClsFloProcessingActivity.this.feature));
                    ClsFloProcessingActivity.this.overlayView.setMode(ClsFloProcessingActivity.this.overlayView.baseMode);
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    // The zoom view leaves image mode along with the touch hand-off, since the
                    // Image feature is being closed.
                    ClsFloProcessingActivity.this.zoomView.setInImageMode(false);
                    ClsFloProcessingActivity.this.currentMode = ClsFloProcessingActivity.this.overlayView.baseMode;
                }
                ClsFloProcessingActivity.this.doneButton.setVisibility(View.VISIBLE);
                // With a pending edit on entry, Image returns straight to the main menu. Line or
                // Polyline arrows in ZOOMSELECT commit first and then do the same. Every other
                // case steps up only one level.
                if (ClsFloProcessingActivity.this.feature != null && ClsFloProcessingActivity.this.feature.contentEquals("Image")
                        && savedEditState == 1) {
                    ClsFloProcessingActivity.this.restoreMainMenu();
                } else if (ClsFloProcessingActivity.this.feature != null && ClsFloProcessingActivity.this.subFeature != null
                        && (ClsFloProcessingActivity.this.feature.contentEquals("Line")
                        || ClsFloProcessingActivity.this.feature.contentEquals("Polyline"))
                        && ClsFloProcessingActivity.this.subFeature.contentEquals("Arrow") && savedEditState == 1
                        && ClsFloProcessingActivity.this.overlayView.drawMode == DrawMode.ZOOMSELECT) {
                    ClsFloProcessingActivity.this.applyPending();
                    // Redraws the overlay so the committed arrow shows before the menu changes.
                    ClsFloProcessingActivity.this.overlayView.invalidate();
                    ClsFloProcessingActivity.this.overlayView.setTouchEnabled(false);
                    ClsFloProcessingActivity.this.zoomView.setTouchEnabled(true);
                    ClsFloProcessingActivity.this.restoreMainMenu();
                } else {
                    ClsFloProcessingActivity.this.leaveSubFeature();
                }
            } else if (ClsFloProcessingActivity.this.atSub1FeatureLevel) {
                // The done button is hidden inside deeper levels and shown again on the way back
                // up.
                ClsFloProcessingActivity.this.doneButton.setVisibility(View.VISIBLE);
                ClsFloProcessingActivity.this.leaveSub1Feature();
            }
        }
    };
}
