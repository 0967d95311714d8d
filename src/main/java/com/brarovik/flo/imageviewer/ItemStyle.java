/*
 * Holds the nine numbers that style one grid cell, as a plain mutable record with no behaviour of
 * its own.
 */
package com.brarovik.flo.imageviewer;

/**
 * Look of the cells of a grid, in pixels. backgroundResId is a shape drawable; strokeColorResId and
 * textColor are colour resource ids; textStyle is a Typeface style.
 */
public class ItemStyle {

    public int strokeWidth;
    public int backgroundResId;
    public int strokeColorResId;
    public int textColor;
    public int textStyle;
    public int itemWidth;
    public int itemHeight;
    public int textSize;
    public int imageSize;

    /**
     * Takes the values in the same order as the fields and stores each one unchanged; nothing is
     * checked, so zero or negative sizes pass through to whatever reads them.
     */
    public ItemStyle(int strokeWidth, int backgroundResId, int strokeColorResId, int textColor, int textStyle,
                     int itemWidth, int itemHeight, int textSize, int imageSize) {
        this.strokeWidth = strokeWidth;
        this.backgroundResId = backgroundResId;
        this.strokeColorResId = strokeColorResId;
        this.textColor = textColor;
        this.textStyle = textStyle;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.textSize = textSize;
        this.imageSize = imageSize;
    }

}
