package com.brarovik.imageedit.core;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.util.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Editor screen that builds option menus for the selected shape or text and applies menu choices
 * to overlayView.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k
        implements OverlayView.OverlayListener, ZoomImageView.OnZoomListener, CanvasSizeDialog.OnCanvasSizeListener,
        com.brarovik.flo.imageviewer.ImagePanel.OnItemSelectedListener {

    // UI layout
    View headerView, bottomPanel, sidePanel;
    boolean dirty;

    // Overlay + zoom view
    ZoomImageView zoomView;
    OverlayView overlayView;
    ImageView backButton, applyButton, deleteButton;
    LinearLayout arrowPanel;

    // Bitmap / file data
    Bitmap currentBitmap;
    String currentFeature, cachedPath;

    // Temp Art cache
    boolean clearTempArt;

    // File system
    String artFilePath, currentFileName, artFileName;

    // Feature flags
    boolean orthoEnabled, snapEnabled, drawPending, lockEnabled, gridEnabled;
    /**
     * Compared with 1 in refreshSelectionMenu; other nonzero values do not enable text mode there.
     */
    int textEnabled;
    /**
     * showImageItems shows the delete button only when this is 1.
     */
    int currentStep = 0;

    // Dimensions
    int viewWidth, viewHeight;

    // Default values
    String defaultTitle = "Function", featureLabel = "Feature", subFeatureKey = "SubFeature";

    // Editor state
    EditTool currentMode;
    /**
     * -1 means no entry is selected; the first branch of applyTextSelection is skipped in that
     * case.
     */
    int selectedIndex = -1;

    // Menu data
    ArrayList<LayerItem> items;
    ArrayList<com.brarovik.flo.imageviewer.ImageItem> clipboardList, arrowOptions;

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
                    item.setName(labels.get(i));
                    item.setPosition(i);
                    item.setImageResId(resIds.get(i));
                    // The stored textfont setting counts from 1 while positions count from 0, so
                    // setting "1" selects position 0. If the setting is not an integer, parseInt
                    // throws and an empty list is returned.
                    item.setSelected(i + 1 == Integer.parseInt(overlayView.getSetting("textfont")));
                    item.setHighlighted(false);
                    item.setChecked(false);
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
                    item.setName(labels.get(i));
                    item.setPosition(i);
                    item.setImageResId(resIds.get(i));
                    // Same 1-based rule as textfont: setting "n" selects position n - 1.
                    item.setSelected(i + 1 == Integer.parseInt(overlayView.getSetting("textstyle")));
                    item.setHighlighted(false);
                    item.setChecked(false);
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
                    item.setName(sizeLabels.get(i));
                    item.setPosition(i);
                    item.setImageResId(resIds.get(i));
                    // The sizes are compared as floats, not strings, so a stored "12" and a label
                    // "12.0" count as the same size. A label or setting that is not a number
                    // throws, and the catch returns only the items built so far.
                    item.setSelected(Float.parseFloat(sizeLabels.get(i)) == Float.parseFloat(overlayView.getSetting("textsize")));
                    item.setHighlighted(false);
                    item.setChecked(false);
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
            if (overlayView.mode == EditTool.ZOOMSELECT &&
                    selectedIndex != -1 &&
                    items.get(selectedIndex + 1).type.equals("text") &&
                    items.get(selectedIndex + 1).state == 0) {

                // The current text is saved before selectedIndex moves on, so the save applies to
                // the shape being left.
                saveTextShape(overlayView.activeText);
                selectedIndex++;
                Annotation lay = (Annotation) items.get(selectedIndex).shape;

                // matrixValues is refreshed from zoomMatrix here so that index 0 passed to
                // updateLayout reflects the current zoom.
                zoomView.zoomMatrix.getValues(zoomView.matrixValues);
                overlayView.updateLayout(
                        currentBitmap.getWidth(),
                        currentBitmap.getHeight(),
                        zoomView.matrixValues[0],
                        viewWidth,
                        viewHeight,
                        EditTool.BOX
                );
                overlayView.setMatrix(zoomView.zoomMatrix);
                showFeature(shapeTypeName(EditTool.TEXT), false);
                // The next text shape is loaded with flag 1, after layout and matrix are set and
                // the Text feature is shown. The else branch below uses flag 0.
                updateTextShape(lay, 1);
                overlayView.invalidate();

            } else if (overlayView.mode.ordinal() >= EditTool.BOX.ordinal() &&
                    overlayView.mode.ordinal() <= EditTool.POLYLINE.ordinal()) {

                // Reached when the mode lies between BOX and POLYLINE inclusive, by declaration
                // order in EditTool, so reordering that enum changes which modes land here. The
                // active text's color, font, size and style are stored as settings before the mode
                // is left; buildText*Items read them back to preselect menu entries.
                overlayView.setColors(overlayView.activeText.color, overlayView.fillColor);
                overlayView.setSetting("textfont", String.valueOf(overlayView.activeText.font));
                overlayView.setSetting("textsize", String.valueOf(overlayView.activeText.size));
                overlayView.setSetting("textstyle", String.valueOf(overlayView.activeText.style));

                onModeExited(EditTool.TEXT);
                updateTextShape(overlayView.activeText, 0);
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
                helper.deleteRecursive(dir);
            }

            // mkdir creates only the last folder level, so FLO must already exist under external
            // storage. If it does not, the copies below fail and their exceptions are caught and
            // printed.
            dir.mkdir();

            if (artFilePath != null && artFileName != null && !artFileName.equals("")) {
                // The .art file is read from artFilePath, while the matching .jpg below is read
                // from currentFileName used as a folder. Both are named by artFileName.
                File src = new File(artFilePath + "/" + artFileName + ".art");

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
            if (currentFileName != null && artFileName != null && !artFileName.equals("")) {
                File src = new File(currentFileName + "/" + artFileName + ".jpg");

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
                    overlayView.mode != EditTool.TEXT &&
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                }

                                // Arrow is offered only while a polyline is selected.
                                if (overlayView.selectedPolyline != null) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                    labels.add("Line Style");
                                    icons.add(R.mipmap.linestyle);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                                if (overlayView.selectedLine != null) {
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
                                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                    labels.add("Color");
                                    icons.add(R.mipmap.color);
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                    labels.add("Line Width");
                                    icons.add(R.mipmap.linewidth);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                    labels.add("Color Fill");
                                    icons.add(R.mipmap.colorfill);
                                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                            if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                                labels.add("Color");
                                icons.add(R.mipmap.color);
                                labels.add("Color Fill");
                                icons.add(R.mipmap.colorfill);
                                labels.add("Line Width");
                                icons.add(R.mipmap.linewidth);
                                labels.add("Line Style");
                                icons.add(R.mipmap.linestyle);
                            } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                                labels.add("Color Fill");
                                icons.add(R.mipmap.colorfill);
                            } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                        if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                            labels.add("Color");
                            icons.add(R.mipmap.color);
                            labels.add("Color Fill");
                            icons.add(R.mipmap.colorfill);
                            labels.add("Line Width");
                            icons.add(R.mipmap.linewidth);
                            labels.add("Line Style");
                            icons.add(R.mipmap.linestyle);
                        } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                            labels.add("Color Fill");
                            icons.add(R.mipmap.colorfill);
                        } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                    if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                        labels.add("Color");
                        icons.add(R.mipmap.color);
                        labels.add("Color Fill");
                        icons.add(R.mipmap.colorfill);
                        labels.add("Line Width");
                        icons.add(R.mipmap.linewidth);
                        labels.add("Line Style");
                        icons.add(R.mipmap.linestyle);
                    } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                        labels.add("Color Fill");
                        icons.add(R.mipmap.colorfill);
                    } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                    labels.add("Color");
                    icons.add(R.mipmap.color);
                    labels.add("Color Fill");
                    icons.add(R.mipmap.colorfill);
                    labels.add("Line Width");
                    icons.add(R.mipmap.linewidth);
                    labels.add("Line Style");
                    icons.add(R.mipmap.linestyle);
                } else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                    labels.add("Color Fill");
                    icons.add(R.mipmap.colorfill);
                } else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                    item.setName(labels.get(i));
                    // Ortho, Snap and Follow are toggles, so they start selected from the current
                    // flags. Every other item is left with the default selection of ImageItem.
                    if (labels.get(i).contentEquals("Ortho")) {
                        item.setSelected(orthoEnabled);
                    }
                    if (labels.get(i).contentEquals("Snap")) {
                        item.setSelected(snapEnabled);
                    }
                    if (labels.get(i).contentEquals("Follow")) {
                        item.setSelected(drawPending);
                    }
                    // Every item in the Image menu is marked as an image entry.
                    if (shapeName.contentEquals("Image")) {
                        item.setIsImage(true);
                    }
                    item.setPosition(i);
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
                applyFillColor(item);
                updateFeatureButtons();
                break;

            case "Color Fill":
                applyStrokeColor(item);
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
}
