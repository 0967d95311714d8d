/*
 * Builds a GridView of image items sized to fit every item side by side, and reports taps on them.
 * The constructor only stores the list, metrics and style. createView inflates the panel layout
 * once, then sizes and styles the grid from GridMetrics; on every call it attaches a fresh
 * ImageGridAdapter and click handler. refresh works only after createView has created the adapter,
 * and the item listener has to be set before the first tap.
 */
package com.brarovik.flo.imageviewer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarovik.flo.R;
import com.brarovik.flo.util.AppHelper;

import java.util.ArrayList;

public class ImagePanel implements  ImageGridAdapter.GridHost {

    ArrayList<ImageItem> items;
    ImageGridAdapter adapter;
    GridMetrics metrics;
    ItemStyle style;
    public GridView gridView;
    int itemCount;
    int screenWidth;
    private Context context;
    private View panelView = null;
    OnItemSelectedListener listener;

    public ImagePanel(Context context, ArrayList<ImageItem> imageItems, GridMetrics metrics, ItemStyle style) {
        this.context = context;
        this.items = imageItems;
        this.itemCount = this.items.size();
        this.metrics = metrics;
        this.style = style;

    }

    public interface OnItemSelectedListener {
        public abstract void onItemSelected(ImageItem item);
    }

    private void applyGridMetrics() {

        gridView.setColumnWidth(metrics.columnWidth);
        gridView.setVerticalSpacing(metrics.verticalSpacing);
        gridView.setHorizontalSpacing(metrics.horizontalSpacing);
        gridView.setPadding(metrics.padding, 0, metrics.padding, 0);

        // A zero backgroundColor keeps the layout's own background; any other value is resolved as
        // a color resource.
        if (metrics.backgroundColor != 0) {
            AppHelper helper = new AppHelper();
            int backgroundColor = helper.colorFromResource(context, metrics.backgroundColor);
            gridView.setBackgroundColor(backgroundColor);
        }

        context.getResources();
        int itemCount = items.size();
        // Widens the grid to hold every cell plus both paddings. For example, 5 items with column
        // width 100, spacing 10 and padding 8 give 5 × 110 + 16 = 566 pixels.
        float cellWidth = (metrics.columnWidth + metrics.horizontalSpacing);
        int width = (int) (itemCount * cellWidth) + (metrics.padding * 2);

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.width = width;
        gridView.setLayoutParams(params);

    }

    private void bindAdapter() {

        adapter = new ImageGridAdapter(context, this, items, style);
        gridView.setAdapter(adapter);

        // Maps the tapped position straight into items and calls listener directly, so
        // setOnItemSelectedListener has to have run first.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ImageItem element = items.get(position);
                listener.onItemSelected(element);
            }
        });

    }

    public View createView() {

        try {

            // Inflation and metric setup run only on the first call; later calls reuse panelView
            // but still bind a new adapter.
            if (panelView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                panelView = inflater.inflate(R.layout.imageviewer_panel, null);
                DisplayMetrics dimension = context.getResources().getDisplayMetrics();
                screenWidth = dimension.widthPixels;

                gridView = (GridView) panelView.findViewById(R.id.imageGridview);
                applyGridMetrics();

            }

            bindAdapter();

        }
        catch (Exception ex){ ex.printStackTrace(); }

        // Null if inflation failed on the first call.
        return panelView;

    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Needs createView to have run, because adapter is created there.
     */
    public void refresh() { adapter.notifyDataSetChanged(); }

}
