package com.brarovik.imageedit.core;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import java.util.ArrayList;

/**
 * This is the editing screen. It listens to the overlay, the zoom view, the canvas size dialog and
 * the image panels. Edits are kept as a list of ActionRecord entries in items.
 */
public class ClsFloProcessingActivity extends FragmentActivity implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {

    /**
     * These are comma-separated lists read as a single string.
     */
    String allowedTools = "text,draw,insertimage";
    String defaultOptions = "withtext=1,imagemultiplier=1.0";
    String sub1FeatureKey = "Sub1Feature";
    String currentFeature;
    String previousFeature;
    /**
     * -1 means no history record is selected.
     */
    int selectedIndex = -1;
    /**
     * 1 marks committing in the middle of history, which wraps the commit in reapplyHistory and
     * applyHistoryStep. 0 is the normal path.
     */
    int currentStep = 0;
    int boundaryIndex;
    EditTool currentMode;
    ArrayList<ActionRecord> items;
    ImagePanel imageEditor;
    ImagePanel featureGrid;
    ArrayList<ImageItem> clipboardList;
    ArrayList<ImageItem> arrowOptions;
    ArrayList<ImageItem> featureItems;
    ArrayList<ImageItem> selectedItems;
    String outputPath;
    int jpegQuality = 80;
    int withText;
    float baseScale;
    boolean dirty;
    boolean flagV;
    boolean orthoEnabled;
    boolean arrowMenuOpen;
    boolean featureSelected;
    int textEnabled;
    Bitmap currentBitmap;
    OverlayView overlayView;
    ZoomImageView zoomView;
    LinearLayout bottomBar;
    View headerView;
    View sidePanel;
    LinearLayout arrowPanel;
    ProgressDialog progressDialog;
    ImageView undoButton;
    ImageView redoButton;
    ImageView centerButton;
    ImageView deleteButton;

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
                    loadArt(overlayView.textTool);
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
                                    overlayView.getSetting("linewidth"),
                                    overlayView.getSetting("linestyle"),
                                    overlayView.getSetting("shapestyle"),
                                    String.valueOf(overlayView.arrowStyle),
                                    overlayView.getSetting("textfont"),
                                    overlayView.getSetting("textsize"),
                                    overlayView.getSetting("textstyle")});

                    // The selection and step are cleared before the overlay is redrawn, so the
                    // redraw shows no selected item.
                    selectedIndex = -1;
                    currentStep = 0;
                    overlayView.setSelection((String) null, (Object) null);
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

                    loadArt(overlayView.textTool);
                    overlayView.textTool.setEditing(true);
                    // Text is committed and recorded only when it lies within the base image size.
                    // Text outside those bounds is dropped without a history entry, but the tool
                    // is still reset below.
                    boolean inBounds = overlayView.textTool.containsPoint(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                    if (inBounds) {
                        overlayView.commitText(overlayView.textTool);
                        overlayView.textTool.finish();
                        // The history entry is added after commitText and finish, so the record
                        // reflects the finished text.
                        addHistoryEntry("text", overlayView.textTool);
                    }

                    overlayView.finishTextEdit();
                    overlayView.resetTool(overlayView.currentTool);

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
                    overlayView.imageShape.prepare();
                    boolean drawn = overlayView.imageShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                    if (drawn) {
                        overlayView.commitImage(overlayView.imageShape);
                        overlayView.imageShape.finish();
                        addHistoryEntry("insertimage", overlayView.imageShape);
                    }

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
                                loadArt(overlayView.capsuleShape.textLabel);
                                boolean capsDrawn = overlayView.capsuleShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (capsDrawn) {
                                    // Each shape is drawn into baseImage first and then marked
                                    // with state 1, and only after that is it recorded. A shape
                                    // outside the image leaves no pixels and no history entry.
                                    overlayView.capsuleShape.render(overlayView.baseImage, 1);
                                    overlayView.capsuleShape.setState(1);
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
                                loadArt(overlayView.cloudShape.textLabel);
                                boolean cloudDrawn = overlayView.cloudShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (cloudDrawn) {
                                    overlayView.cloudShape.render(overlayView.baseImage, 1);
                                    overlayView.cloudShape.setState(1);
                                    addHistoryEntry("cloud", overlayView.cloudShape);
                                }
                                // a fresh cloud is prepared for the next placement
                                overlayView.cloudShape = new com.brarovik.flo.shape2.CloudShape(
                                        (float) overlayView.baseImage.getWidth() / 2.0F,
                                        (float) overlayView.baseImage.getWidth() / 2.0F, 0.0F, 0.0F,
                                        overlayView.arrowStyle, overlayView.strokeColor);
                                // These parseInt and parseFloat calls throw on a non-numeric
                                // setting. The outer catch then leaves the new cloud unstyled and
                                // skips the mode reset below.
                                overlayView.cloudShape.setText("", Integer.parseInt(overlayView.getSetting("textfont")),
                                        Float.parseFloat(overlayView.getSetting("textsize")),
                                        overlayView.color, Integer.parseInt(overlayView.getSetting("textstyle")));
                                overlayView.cloudShape.setStyle(overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getSetting("linewidth")),
                                        Integer.parseInt(overlayView.getSetting("linestyle")),
                                        Integer.parseInt(overlayView.getSetting("shapestyle")),
                                        overlayView.arrowStyle);
                                // Text edits now go to the replacement cloud's label, not the
                                // committed one.
                                overlayView.textTool = overlayView.cloudShape.textLabel;
                            }
                            break;

                        case FLOWARROW:
                            if (overlayView.flowArrowShape != null) {
                                loadArt(overlayView.flowArrowShape.textLabel);
                                boolean flowDrawn = overlayView.flowArrowShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (flowDrawn) {
                                    overlayView.flowArrowShape.render(overlayView.baseImage, 1);
                                    overlayView.flowArrowShape.setState(1);
                                    addHistoryEntry("flowarrow", overlayView.flowArrowShape);
                                }
                                overlayView.flowArrowShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case ARROW:
                            if (overlayView.arrowShape != null) {
                                boolean ok = overlayView.arrowShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (ok) {
                                    overlayView.arrowShape.render(overlayView.baseImage);
                                    overlayView.arrowShape.finish();
                                    addHistoryEntry("arrow", overlayView.arrowShape);
                                }
                                // a fresh arrow is prepared at the view centre
                                overlayView.arrowShape = new com.brarovik.flo.shape2.ArrowShape(
                                        overlayView.viewWidth / 2.0f, overlayView.viewHeight / 2.0f,
                                        overlayView.arrowWidth, overlayView.arrowHeight,
                                        overlayView.arrowStyle, 0.0D);
                                overlayView.arrowShape.setStyle(overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getSetting("linewidth")),
                                        Integer.parseInt(overlayView.getSetting("shapestyle")),
                                        overlayView.arrowStyle);
                            }
                            break;

                        case BOX:
                            if (overlayView.boxShape != null) {
                                loadArt(overlayView.boxShape.textLabel);
                                boolean boxDrawn = overlayView.boxShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (boxDrawn) {
                                    overlayView.boxShape.render(overlayView.baseImage, 1);
                                    overlayView.boxShape.setState(1);
                                    addHistoryEntry("drawbox", overlayView.boxShape);
                                }
                                overlayView.boxShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case TRIANGLE:
                            if (overlayView.triangleShape != null) {
                                loadArt(overlayView.triangleShape.textLabel);
                                boolean triangleDrawn = overlayView.triangleShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (triangleDrawn) {
                                    overlayView.triangleShape.render(overlayView.baseImage, 1);
                                    overlayView.triangleShape.setState(1);
                                    addHistoryEntry("triangle", overlayView.triangleShape);
                                }
                                overlayView.triangleShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case LINEWITHARROW:
                            if (overlayView.lineShape != null) {
                                boolean lineDrawn = overlayView.lineShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (lineDrawn) {
                                    overlayView.lineShape.render(overlayView.baseImage, 1);
                                    overlayView.lineShape.setState(1);
                                    // LINE and LINEWITHARROW both record the same "drawline" layer
                                    // name.
                                    addHistoryEntry("drawline", overlayView.lineShape);
                                }
                                // a fresh arrowed line is prepared across the view centre
                                overlayView.lineShape = new com.brarovik.flo.shape2.EditableLine(
                                        overlayView.context, (overlayView.viewWidth / 2.0f) - 150.0f,
                                        overlayView.viewHeight / 2.0f, (overlayView.viewWidth / 2.0f) + 150.0f,
                                        overlayView.viewHeight / 2.0f);
                                overlayView.lineShape.setLineStyle(overlayView.color,
                                        Float.parseFloat(overlayView.getSetting("linewidth")),
                                        Integer.parseInt(overlayView.getSetting("linestyle")));
                                overlayView.lineShape.setArrowStyle(overlayView.arrowWidth, overlayView.arrowHeight,
                                        overlayView.color, overlayView.fillColor,
                                        Float.parseFloat(overlayView.getSetting("linewidth")),
                                        Integer.parseInt(overlayView.getSetting("shapestyle")),
                                        overlayView.arrowStyle);
                                overlayView.lineShape.update();
                                // The overlay's selection and arrow mode are reset so the fresh
                                // line starts unselected.
                                overlayView.selectedIndex = 0;
                                overlayView.arrowMode = 0;
                            }
                            break;

                        case LINE:
                            if (overlayView.lineShape != null) {
                                boolean plainDrawn = overlayView.lineShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (plainDrawn) {
                                    overlayView.lineShape.render(overlayView.baseImage, 1);
                                    overlayView.lineShape.setState(1);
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
                                loadArt(overlayView.circleShape.textLabel);
                                boolean ovalDrawn = overlayView.circleShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (ovalDrawn) {
                                    overlayView.circleShape.render(overlayView.baseImage, 1);
                                    overlayView.circleShape.setState(1);
                                    addHistoryEntry("drawcircle", overlayView.circleShape);
                                }
                                overlayView.circleShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case POLYLINE:
                            if (overlayView.polygonShape != null) {
                                boolean polyDrawn = overlayView.polygonShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (polyDrawn) {
                                    // The selected vertex is cleared (-1) before the polygon is
                                    // rendered and recorded.
                                    overlayView.polygonShape.setSelectedPoint(-1);
                                    overlayView.polygonShape.render(overlayView.baseImage, 1);
                                    overlayView.polygonShape.setState(1);
                                    addHistoryEntry("drawpolygon", overlayView.polygonShape);
                                }
                                overlayView.polygonShape = null;
                                overlayView.arrowStyle = overlayView.defaultArrowStyle;
                            }
                            break;

                        case RHOMBUS:
                            if (overlayView.rhombusShape != null) {
                                loadArt(overlayView.rhombusShape.textLabel);
                                boolean rhombusDrawn = overlayView.rhombusShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (rhombusDrawn) {
                                    overlayView.rhombusShape.render(overlayView.baseImage, 1);
                                    overlayView.rhombusShape.setState(1);
                                    addHistoryEntry("rhombus", overlayView.rhombusShape);
                                }
                                overlayView.rhombusShape = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case REGULARPOLYGON:
                            if (overlayView.polygonTool != null) {
                                loadArt(overlayView.polygonTool.textLabel);
                                boolean polyStampDrawn = overlayView.polygonTool.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (polyStampDrawn) {
                                    overlayView.polygonTool.render(overlayView.baseImage, 1);
                                    overlayView.polygonTool.setState(1);
                                    addHistoryEntry("regularpolygon", overlayView.polygonTool);
                                }
                                overlayView.polygonTool = null;
                                overlayView.textTool = null;
                            }
                            break;

                        case STAR:
                            if (overlayView.starShape != null) {
                                loadArt(overlayView.starShape.textLabel);
                                boolean starDrawn = overlayView.starShape.isInBounds(overlayView.baseImage.getWidth(), overlayView.baseImage.getHeight());
                                if (starDrawn) {
                                    overlayView.starShape.render(overlayView.baseImage, 1);
                                    overlayView.starShape.setState(1);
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
}
