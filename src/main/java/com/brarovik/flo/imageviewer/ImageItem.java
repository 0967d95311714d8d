/*
 * Serializable value object describing one grid cell: a title, a caption, an image resource id, a
 * sort order and display flags. ImageGridAdapter reads the title, the image id and the tinted,
 * bordered and text-hidden flags. For tinted items the id field carries a color value instead of a
 * resource id. All fields are set through setters after the no-argument constructor runs.
 */
package com.brarovik.flo.imageviewer;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private final long serialVersionUID = 6529685098267757563L;
    String title, caption;
    int imageResId, sortOrder;
    boolean bordered, tinted, highlighted, textHidden, isImage;

    public ImageItem() { }

    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public void setTitle(String title) { this.title = title; }
    public void setTextHidden(boolean textHidden) { this.textHidden = textHidden; }
    public boolean isTextHidden() { return textHidden; }
    /**
     * In the grid, 0 hides the image; for a tinted item this value is the fill color.
     */
    public void setImageResId(int resId) { this.imageResId = resId; }
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setTinted(boolean tinted) {
        this.tinted = tinted;
    }
    public boolean isTinted() {
        return tinted;
    }
    public String getTitle() {
        return title;
    }
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
    public int getSortOrder() { return sortOrder; }
    public void setIsImage(boolean isImage) { this.isImage = isImage; }
    public int getImageResId() {
        return imageResId;
    }
    public String getCaption() {
        return caption;
    }

}
