package com.brarovik.imageedit.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarovik.flo.R;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import com.brarovik.flo.startup.ClsFloMainActivity;
import com.brarovik.flo.util.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener,
        ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {
    public static LayerFlags sToolbox;
    ImageView backButton;
    ImageView centerButton;
    LinearLayout bottomBar;
    String cachedPath;
    String currentFeature;
    String artTitle;
    LinearLayout arrowPanel;
    ArrayList<ImageItem> featureItems;
    ArrayList<ImageItem> arrowOptions;
    ImagePanel featureGrid;
    ImagePanel subFeatureGrid;
    ImagePanel sub1FeatureGrid;
    boolean orthoEnabled;
    boolean snapEnabled;
    boolean drawPending;
    boolean secondaryToggle;
    boolean arrowEnabled;
    int drawEnabled;
    Bitmap originalBitmap;
    Bitmap currentBitmap;
    ArrayList<LayerItem> items;
    Timer autoSaveTimer;
    String sourcePath;
    String outputPath;
    boolean clearTempArt;
    String fileName;
    String artDirectory;
    String baseName;
    String artFileName;
    DisplayMetrics displayMetrics;
    EditTool currentMode;
    int boundaryIndex;
    int viewWidth;
    int viewHeight;
    View headerView;
    View bottomPanel;
    View sidePanel;
    boolean dirty;
    boolean arrowMenuOpen;
    boolean featureSelected;
    boolean hasResult;
    ZoomImageView zoomView;
    OverlayView overlayView;
    ImageView featureButton;
    ImageView applyButton;
    ImageView deleteButton;
    String featureLabel = "Feature";
    String subFeatureKey = "SubFeature";
    String sub1FeatureKey = "Sub1Feature";
    boolean canUndo = false;
    int selectedIndex = -1;
    int animationDuration = 200;
    int currentStep = 0;

    private void loadImage(String str, String str2, boolean z) {
        try {
            this.outputPath = str;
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
            new SaveImageTask(this, this.currentBitmap, this.sourcePath, this.outputPath, this.items, this.artDirectory, this.baseName, this.artFileName, this.animationDuration, str2, z).execute(new String[0]);

            // The temp art folder is removed only when clearTempArt is set. A failure there is
            // logged and does not stop the save task already started.
            if (this.clearTempArt) {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "/FLO/TempArtData");
                    if (file.exists()) {
                        new AppHelper().deleteRecursively(file);
                    }
                } catch (IOException e) {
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
            this.bottomBar.addView(this.headerView, new LinearLayout.LayoutParams(-1, -2));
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
        this.bottomBar.addView(view, new LinearLayout.LayoutParams(-1, -2));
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
        int i = 8;
        if (this.featureSelected) {
            // "Text" with a shape tool from BOX..POLYLINE leaves Text mode. Every other
            // combination redraws the feature menu.
            if (!this.cachedPath.contentEquals("Text") || this.overlayView.currentTool.ordinal() < EditTool.BOX.ordinal() || this.overlayView.currentTool.ordinal() > EditTool.POLYLINE.ordinal()) {
                showFeatureItems(this.cachedPath);
            } else {
                onModeExited(EditTool.TEXT);
            }
            // 8 is View.GONE and 0 is View.VISIBLE. Apply is hidden for "Image", and delete is
            // shown only at step 1.
            this.applyButton.setVisibility(this.cachedPath.contentEquals("Image") ? 8 : 0);
            ImageView imageView = this.deleteButton;
            if (this.currentStep == 1) {
                i = 0;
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
                layoutParams.addRule(11);
                layoutParams.addRule(2, R.id.add_panel_linearlayout);
                this.centerButton.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams2.addRule(9);
                layoutParams2.addRule(2, R.id.add_panel_linearlayout);
                this.arrowPanel.setLayoutParams(layoutParams2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (sToolbox != null && !sToolbox.isVisible()) {
            try {
                int dimension2 = (int) getResources().getDimension(R.dimen.imageview_margin);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.imageview_size), (int) getResources().getDimension(R.dimen.imageview_size));
                layoutParams3.setMargins(dimension2, dimension2, dimension2, dimension2);
                layoutParams3.addRule(9);
                layoutParams3.addRule(2, R.id.add_panel_linearlayout);
                this.centerButton.setLayoutParams(layoutParams3);
                RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams4.addRule(11);
                layoutParams4.addRule(2, R.id.add_panel_linearlayout);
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
    private void applyPropertyChange(String str, ImageItem imageItem) {
        switch (str) {
            case "Color":
                applyFillColor(imageItem);
                showFeatureOptions();
                break;
            case "Color Fill":
                applyStrokeColor(imageItem);
                showFeatureOptions();
                break;
            case "Line Width":
                applyStrokeWidth(imageItem);
                showFeatureOptions();
                break;
            case "Shape Style":
                applyLineStyle(imageItem);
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
                    Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf(fitWithinMemory[0]) + " x " + String.valueOf(fitWithinMemory[1]), 0).show();
                }
                refreshDisplay();
            } catch (OutOfMemoryError e) {
                try {
                    System.gc();
                    this.originalBitmap = Bitmap.createBitmap(Math.min(this.displayMetrics.widthPixels, (int) (((double) 0.75f) * ((double) fitWithinMemory[0]))), Math.min(this.displayMetrics.heightPixels, (int) (((double) 0.75f) * ((double) fitWithinMemory[1]))), Bitmap.Config.ARGB_8888);
                    new Canvas(this.originalBitmap).drawColor(Color.WHITE);
                    this.currentBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (((double) fitWithinMemory[0]) * 0.75d < ((double) width2) || ((double) fitWithinMemory[1]) * 0.75d < ((double) height2)) {
                        Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf((int) (((double) 0.75f) * ((double) fitWithinMemory[0]))) + " x " + String.valueOf((int) (((double) 0.75f) * ((double) fitWithinMemory[1]))), 0).show();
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
                        Toast.makeText(getApplicationContext(), "Max Allowed Size = " + String.valueOf(Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.widthPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[0])))) + " x " + String.valueOf(Math.min((int) (((double) 0.75f) * ((double) this.displayMetrics.heightPixels)), (int) (((double) 0.5f) * ((double) fitWithinMemory[1])))), 0).show();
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

    private void showFeature(String str, boolean z) {
        int i = 0;
        // Step 1 is passed on as a flag to buildMenuItems.
        this.featureItems = buildMenuItems(str, this.currentStep == 1);
        if (this.featureItems != null && this.featureItems.size() > 0) {
            this.cachedPath = str;
            showShapeIcon(this.cachedPath);
            showFeaturePanel(this.featureItems);
            this.arrowPanel.setVisibility(View.VISIBLE);
            this.featureButton.setVisibility(View.VISIBLE);
        }
        // Apply is shown for Text, at step 1, or when z is false. The feature button is shown even
        // when no items were built.
        this.applyButton.setVisibility((str.contentEquals("Text") || this.currentStep == 1 || !z) ? 0 : 8);
        this.featureButton.setVisibility(View.VISIBLE);
        ImageView imageView = this.deleteButton;
        if (this.currentStep != 1) {
            i = 8;
        }
        imageView.setVisibility(i);
    }

    private void showSubFeaturePanel(ArrayList<ImageItem> arrayList) {
        try {
            this.bottomBar.removeAllViews();
            this.artTitle = "";
            this.bottomPanel = createGrid(arrayList, this.subFeatureKey);
            this.bottomBar.addView(this.bottomPanel, new LinearLayout.LayoutParams(-1, -2));
            this.dirty = false;
            this.arrowMenuOpen = false;
            this.hasResult = false;
            this.featureSelected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With z true, currentBitmap and items are kept and the activity stays. With z false,
     * everything is released and the app returns to ClsFloMainActivity.
     */
    private void releaseResources(boolean z) {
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
        // The overlay bitmap is left alone when it is currentBitmap. That one is handled by the z
        // branch below.
        if (!(this.overlayView.bitmap == null || this.overlayView.bitmap == this.currentBitmap || this.overlayView.bitmap.isRecycled())) {
            this.overlayView.bitmap.recycle();
        }
        this.overlayView.bitmap = null;
        if (!z) {
            if (this.currentBitmap != null && !this.currentBitmap.isRecycled()) {
                this.currentBitmap.recycle();
            }
            this.currentBitmap = null;
            if (this.items != null) {
                this.items.clear();
            }
            this.items = null;
        }
        if (!z) {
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
            this.bottomBar.addView(this.sidePanel, new LinearLayout.LayoutParams(-1, -2));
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

    private void showFeatureItems(String str) {
        int i = 0;
        this.featureItems = buildMenuItems(str, this.currentStep == 1);
        // A null list skips all button updates. An empty list still selects the shape mode and
        // updates the buttons.
        if (this.featureItems != null) {
            if (this.featureItems.size() > 0) {
                this.cachedPath = str;
                showShapeIcon(this.cachedPath);
                showFeaturePanel(this.featureItems);
                this.arrowPanel.setVisibility(View.VISIBLE);
                this.featureButton.setVisibility(View.VISIBLE);
            }
            selectShapeMode(str);
            this.applyButton.setVisibility((str.contentEquals("Text") || this.currentStep == 1) ? 0 : 8);
            this.featureButton.setVisibility(View.VISIBLE);
            ImageView imageView = this.deleteButton;
            if (this.currentStep != 1) {
                i = 8;
            }
            imageView.setVisibility(i);
        }
    }

    /**
     * Unknown names return -1, which is no valid resource id, so callers must check it before use.
     */
    private int iconForName(String str) {
        switch (str) {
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
                getToolShape(editTool, 0);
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
                this.overlayView.lineShape.segments.get(((EditableLine) this.items.get(this.selectedIndex).content).state - 1).setArrow(i);
            } else if (this.overlayView.currentTool == EditTool.ZOOMSELECT && this.selectedIndex != -1 && this.items.get(this.selectedIndex).layerName.equals("drawpolygon") && (this.items.get(this.selectedIndex).content instanceof CurvePath) && this.overlayView.polygonShape != null && this.overlayView.polygonShape.segments != null && ((CurvePath) this.items.get(this.selectedIndex).content).offset > 0 && ((CurvePath) this.items.get(this.selectedIndex).content).offset <= this.overlayView.polygonShape.segments.size()) {
                this.overlayView.polygonShape.segments.get(((CurvePath) this.items.get(this.selectedIndex).content).offset - 1).setArrow(i);
            } else if (this.overlayView.currentTool == EditTool.LINE && this.overlayView.lineShape != null && this.overlayView.selectedIndex != -1 && this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size()) {
                this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).setArrow(i);
            } else if (this.overlayView.currentTool == EditTool.POLYLINE && this.overlayView.polygonShape != null && this.overlayView.selectedIndex != -1 && this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size()) {
                this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).setArrow(i);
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

    private ArrayList<ImageItem> elementsForOption(String str) {
        switch (str) {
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
}
