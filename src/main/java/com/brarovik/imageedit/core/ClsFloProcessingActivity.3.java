package com.brarovik.imageedit.core;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.brarovik.flo.R;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ImagePanel;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity behind the editing screen. Touch is handed between overlayView and zoomView, and the
 * bottom bar is rebuilt from ImageItem lists by the build methods below. Menu handlers catch and
 * print every exception, so a failure leaves the screen as it was.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener, ZoomImageView.ZoomCallback, CanvasSizeDialog.OnCanvasSizeListener, ImagePanel.OnItemSelectedListener {

    boolean        featureSelected;
    boolean arrowMenuOpen;
    boolean hasResult;
    boolean dirty;
    boolean editMode;
    boolean zoomSelected;
    boolean freezeSelected;
    String        defaultTitle = "Function";
    String exportOptions = "withtext=1,imagemultiplier=1.0";
    View cachedMenuView;
    LinearLayout bottomBar;
    /**
     * -1 means no entry is selected. Every handler checks for it before indexing items.
     */
    int selectedIndex = -1;
    int currentStep = 0;
    int toolIndex;
    ArrayList<ImageItem> currentItems;
    ArrayList<ImageItem> subItems;
    ArrayList<ImageItem> optionItems;
    ArrayList<ImageItem> styleItems;
    ImagePanel mainPanel;
    ImagePanel subPanel;
    ImagePanel optionPanel;
    View.OnClickListener toolClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                if(overlayView.currentTool == EditTool.ZOOMSELECT) {
                    // The text tool's art is loaded before the entry is removed. selectedIndex and
                    // currentStep are reset only after removeEntry has used selectedIndex.
                    loadArt(overlayView.textTool);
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
                        loadArt(overlayView.textTool);
                        reapplyHistory();
                        applyHistoryStep();
                        showMainMenu();
                    }
                }
                else if(overlayView.currentTool == EditTool.IMAGE) {
                    if(currentStep == 1 && selectedIndex!=-1) {
                        loadArt(overlayView.textTool);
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
                        loadArt(overlayView.textTool);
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
    String cachedPath;
    ZoomImageView  zoomView;
    OverlayView    overlayView;
    ImageView centerButton;
    ImageView undoButton;
    ImageView redoButton;
    ImageView backButton;
    ImageView applyButton;
    ImageView deleteButton;

    /**
     * Used as a position within items. It is passed to refreshPreview, and redo is offered while
     * it is below items.size().
     */
    int boundaryIndex;
    int drawEnabled, imageEnabled, textEnabled;
    ArrayList<LayerItem> items;
    String outputPath;
    String sourcePath;
    String resultPath;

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
                    localImageItem.setIndex(i);
                    localImageItem.setImageResource(images.get(i));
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
                bFilled = overlayView.lineShape.segments.get(((EditableLine)items.get(selectedIndex).content).state - 1).filled == 1;
            }
            else if((overlayView.currentTool == EditTool.ZOOMSELECT) && (selectedIndex!=-1) && items.get(selectedIndex).layerName.equals("drawpolygon") && (items.get(selectedIndex).content instanceof CurvePath) && (overlayView.polygonShape != null) && (overlayView.polygonShape.segments != null) && (((CurvePath)items.get(selectedIndex).content).offset > 0) && (((CurvePath)items.get(selectedIndex).content).offset <= overlayView.polygonShape.segments.size()))
            {
                bFilled = overlayView.polygonShape.segments.get(((CurvePath)items.get(selectedIndex).content).offset - 1).filled == 1;
            }
            else if((overlayView.currentTool == EditTool.LINE) && (overlayView.lineShape != null) && (overlayView.selectedIndex!=-1) && (overlayView.selectedIndex < overlayView.lineShape.segments.size()))
            {
                bFilled = overlayView.lineShape.segments.get(overlayView.selectedIndex).filled == 1;
            }
            else if((overlayView.currentTool == EditTool.POLYLINE) && (overlayView.polygonShape != null) && (overlayView.selectedIndex!=-1) && (overlayView.selectedIndex < overlayView.polygonShape.segments.size()))
            {
                bFilled = overlayView.polygonShape.segments.get(overlayView.selectedIndex).filled == 1;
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
        item.setIndex(0);
        item.setImageResource( R.mipmap.zoom);
        item.setHighlighted(false);
        // The single zoom item mirrors zoomSelected at the moment the list is built. It is not
        // updated afterwards.
        item.setSelected(zoomSelected);
        items.add(0, item);
        return items;
    }

    /**
     * Shape style "3" adds Color, Color Fill and Line Width; "1" adds only Color Fill; "2" adds
     * Color and Line Width. Any other value adds none of them. The four fixed entries follow, so
     * Freeze is index 6 under style "3" and index 4 under style "1".
     */
    private ArrayList<ImageItem> buildShapeItems()
    {
        ArrayList<Integer> images    = new ArrayList<Integer>();
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<ImageItem> options = new ArrayList<ImageItem>();
        try
        {
            // A null setting throws before any item is built, and an empty list is returned.
            if (overlayView.getSetting("shapestyle").contentEquals("3")) {
                titles.add("Color");
                images.add(R.mipmap.color);
                titles.add("Color Fill");
                images.add(R.mipmap.colorfill);

                titles.add("Line Width");
                images.add(R.mipmap.linewidth);
            }
            else if (overlayView.getSetting("shapestyle").contentEquals("1")) {
                titles.add("Color Fill");
                images.add(R.mipmap.colorfill);
            }
            else if (overlayView.getSetting("shapestyle").contentEquals("2")) {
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
                    item.setIndex(i);
                    item.setImageResource(images.get(i));
                    // Freeze is matched by title, so its selected state survives the index shift
                    // caused by the shape style.
                    if(titles.get(i).contentEquals("Freeze")) {
                        item.setSelected(freezeSelected);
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
                    item.setIndex(widthIndex);
                    item.setImageResource(lineWidthImages.get(widthIndex));
                    // Values are compared as floats, so a setting of "2.0" selects a stroke width
                    // written as "2".
                    item.setSelected(Float.parseFloat(strokeWidths.get(widthIndex)) == Float.parseFloat(overlayView.getSetting("linewidth")));
                    item.setHighlighted(false);
                    item.setTitleVisible(false);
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
            ArrayList<Integer> lineWidthImages = getResourceIdList(R.array.linestyle_images);
            for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++)
                titles.add("");
            if (options.size() <= 0)
                for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(widthIndex));
                    item.setIndex(widthIndex);
                    item.setImageResource(lineWidthImages.get(widthIndex));
                    // The linestyle setting is 1-based, so "1" selects position 0. A non-numeric
                    // setting throws at the first item and leaves the list empty.
                    item.setSelected(widthIndex + 1 == Integer.parseInt(overlayView.getSetting("linestyle")));
                    item.setHighlighted(false);
                    item.setTitleVisible(false);
                    options.add(widthIndex, item);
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
            ArrayList<Integer> lineWidthImages = getResourceIdList(R.array.shapestyle_images);
            for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++)
                titles.add("");
            if (options.size() <= 0)
                for (int widthIndex = 0; widthIndex < lineWidthImages.size(); widthIndex++){
                    ImageItem item = new ImageItem();
                    item.setTitle(titles.get(widthIndex));
                    item.setIndex(widthIndex);
                    item.setImageResource(lineWidthImages.get(widthIndex));
                    // The shapestyle setting is 1-based here too: "2" selects position 1. These
                    // are the same values buildShapeItems tests.
                    item.setSelected(widthIndex + 1 == Integer.parseInt(overlayView.getSetting("shapestyle")));
                    item.setHighlighted(false);
                    item.setTitleVisible(false);
                    options.add(widthIndex, item);
                }

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return options;
    }
}
