/*
 * Plain mutable holder for the GridView settings that ImagePanel applies: column width, spacing
 * and side padding in pixels, plus backgroundColor, a color resource id where 0 leaves the
 * background unchanged.
 */
package com.brarovik.flo.imageviewer;

public class GridMetrics {

    public int columnWidth;
    public int verticalSpacing;
    public int horizontalSpacing;
    public int backgroundColor;
    public int padding;

    public GridMetrics(int columnWidth, int verticalSpacing, int horizontalSpacing, int backgroundColor, int padding) {
        this.columnWidth = columnWidth;
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.backgroundColor = backgroundColor;
        this.padding = padding;
    }

}
