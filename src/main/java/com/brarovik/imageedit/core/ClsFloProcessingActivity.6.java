package com.brarovik.imageedit.core;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import com.brarovik.flo.shape2.Annotation;
import com.brarovik.flo.shape2.ArrowShape;
import com.brarovik.flo.shape2.CurvePath;
import com.brarovik.flo.shape2.EditableLine;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that turns picks from the image grids into style changes on the overlay's current tool
 * or its selected object.
 */
public class ClsFloProcessingActivity extends android.support.v4.a.k implements OverlayView.OverlayListener, ZoomImageView.ZoomListener, CanvasSizeDialog.OnCanvasSizeListener, com.brarovik.flo.imageviewer.ImagePanel.OnItemSelectedListener {
    boolean drawPending;
    View sidePanel;
    boolean snapEnabled;

    boolean orthoEnabled;
    boolean optionEnabled;
    boolean featureSelected;
    com.brarovik.flo.imageviewer.ImagePanel featureGrid;
    com.brarovik.flo.imageviewer.ImagePanel imageEditor;

    com.brarovik.flo.imageviewer.ImagePanel subGrid;
    View bottomPanel;
    int imageEnabled;
    Bitmap currentBitmap;
    String currentFeature;
    ArrayList<com.brarovik.flo.imageviewer.ImageItem> featureItems;
    ArrayList<com.brarovik.flo.imageviewer.ImageItem> arrowOptions;
    String cachedPath;
    int selectedIndex = -1;
    ImageView centerButton;
    OverlayView overlayView;
    boolean arrowMenuOpen;
    ArrayList<LayerItem> items;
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
                                this.overlayView.lineShape.segments.get(line.state - 1).flip();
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
                                this.overlayView.polygonShape.segments.get(polyline.offset - 1).flip();
                            }
                            this.overlayView.invalidate();
                        }

                    }
                    else if ((this.overlayView.currentObject instanceof ArrowShape) && (this.overlayView.currentToolName.equals("arrow"))) {
                        if (this.overlayView.arrowShape != null) {
                            // Adding π turns the arrow 180°. updatePoints runs after setAngle and
                            // before invalidate, so the redraw uses the new angle; keep that
                            // order.
                            this.overlayView.arrowShape.setAngle(this.overlayView.arrowShape.angle + Math.PI);
                            this.overlayView.arrowShape.updatePoints();
                            this.overlayView.invalidate();
                        }

                    }

                }
                else if (this.overlayView.currentTool == EditTool.LINE) {
                    // Here selectedIndex is a 0-based segment index. It is only honoured in
                    // arrowMode 1 and must be below the segment count.
                    if ((this.overlayView.lineShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size())) {
                        this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).flip();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.POLYLINE) {
                    if ((this.overlayView.polygonShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size())) {
                        this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).flip();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                    // Only segment 0 is ever flipped in this mode, whatever selectedIndex holds,
                    // as long as it is not -1.
                    if (this.overlayView.selectedIndex != -1) {
                        this.overlayView.lineShape.segments.get(0).flip();
                        this.overlayView.invalidate();
                    }
                }
                else if (this.overlayView.currentTool == EditTool.ARROW) {
                    if (this.overlayView.arrowShape != null) {
                        this.overlayView.arrowShape.setAngle(this.overlayView.arrowShape.angle + Math.PI);
                        this.overlayView.arrowShape.updatePoints();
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
                            this.overlayView.lineShape.segments.get(line.state - 1).flip();
                        }
                        this.overlayView.invalidate();
                    }
                } else if ((this.overlayView.currentObject instanceof CurvePath)
                        && (this.overlayView.currentToolName.equals("drawpolygon"))) {
                    if (this.overlayView.polygonShape != null) {
                        CurvePath polyline = (CurvePath) this.overlayView.currentObject;
                        if ((polyline.offset > 0) && (polyline.offset <= this.overlayView.polygonShape.segments.size())) {
                            this.overlayView.polygonShape.segments.get(polyline.offset - 1).flip();
                        }
                        this.overlayView.invalidate();
                    }
                } else if ((this.overlayView.currentObject instanceof ArrowShape)
                        && (this.overlayView.currentToolName.equals("arrow"))) {
                    if (this.overlayView.arrowShape != null) {
                        this.overlayView.arrowShape.setAngle(this.overlayView.arrowShape.angle + Math.PI);
                        this.overlayView.arrowShape.updatePoints();
                        this.overlayView.invalidate();
                    }
                }
            } else if (this.overlayView.currentTool == EditTool.LINE) {
                if ((this.overlayView.lineShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.lineShape.segments.size())) {
                    this.overlayView.lineShape.segments.get(this.overlayView.selectedIndex).flip();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.POLYLINE) {
                if ((this.overlayView.polygonShape != null) && (this.overlayView.arrowMode == 1) && (this.overlayView.selectedIndex != -1) && (this.overlayView.selectedIndex < this.overlayView.polygonShape.segments.size())) {
                    this.overlayView.polygonShape.segments.get(this.overlayView.selectedIndex).flip();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.LINEWITHARROW) {
                if (this.overlayView.selectedIndex != -1) {
                    this.overlayView.lineShape.segments.get(0).flip();
                    this.overlayView.invalidate();
                }
            } else if (this.overlayView.currentTool == EditTool.ARROW) {
                if (this.overlayView.arrowShape != null) {
                    this.overlayView.arrowShape.setAngle(this.overlayView.arrowShape.angle + Math.PI);
                    this.overlayView.arrowShape.updatePoints();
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
}
