/*
 * Supplies the grid cells for a list of image items, sizing each cell from a style config and
 * showing a thumbnail decoded from a file path. On first use of a cell, getView inflates the
 * layout, applies the item and image sizes, and stores the looked-up child views in a tag that
 * later calls reuse. Items with resource id -1 and a non-empty caption get a bitmap, a stroked
 * background from createSelectionDrawable, and an overlay shown when the item is bordered; other
 * items are cleared. The list is held by reference, so getCount follows its current size.
 */
package com.brarovik.flo.startup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarovik.flo.R;
import com.brarovik.flo.imageviewer.ImageItem;
import com.brarovik.flo.imageviewer.ItemStyle;
import com.brarovik.flo.util.AppHelper;

import java.util.ArrayList;

public class ArtFileGridAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    SelectionListener listener;
    ArrayList<ImageItem> items;
    Context context;
    /**
     * Gives the background and stroke-color resource ids, the stroke width, the cell width and
     * height, and a single size used for both sides of the image.
     */
    ItemStyle styleConfig;

    public interface SelectionListener {

    }
    public class ViewHolder{
        RelativeLayout parentLayout;
        RelativeLayout subParentLayout;
        ImageView thumbnail, selectionLayer;
    }
    public ArtFileGridAdapter(final Context context, SelectionListener listener, ArrayList<ImageItem> imageItems, ItemStyle styleConfig){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = imageItems;
        this.listener = listener;
        this.styleConfig = styleConfig;
    }

    /**
     * Restyles the background resource's stroke with the configured width and color, so the
     * resource must be a GradientDrawable for the cast to work. If the resource lookup fails, d
     * stays null and null is returned. If only the color lookup fails, the drawable comes back
     * without the new stroke.
     */
    public Drawable createSelectionDrawable(){
        Drawable d = null;
        try {
            d = ResourcesCompat.getDrawable(context.getResources(), styleConfig.backgroundResId, null);
            GradientDrawable gradientDrawable = (GradientDrawable) d;
            int color = new AppHelper().colorFromResource(context, styleConfig.strokeColorResId);
            gradientDrawable.setStroke(styleConfig.strokeWidth, color);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return d;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the ImageItem, so callers that need the
        // item must index the list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if(view==null){
            view = inflater.inflate(R.layout.artfiles_grid_element, null);

            holder.thumbnail = (ImageView) view.findViewById(R.id.artfiles_imageView);
            holder.selectionLayer = (ImageView) view.findViewById(R.id.artfiles_selectionlayer);
            holder.parentLayout = (RelativeLayout)view.findViewById(R.id.artfiles_griditem_parent_rel);
            holder.subParentLayout = (RelativeLayout)view.findViewById(R.id.artfiles_griditem_sub_parent_rel);

            ViewGroup.LayoutParams parentLayoutParams = holder.subParentLayout.getLayoutParams();
            parentLayoutParams.height = styleConfig.itemHeight;
            parentLayoutParams.width = styleConfig.itemWidth;
            holder.subParentLayout.setLayoutParams(parentLayoutParams);

            // The thumbnail and the selection layer share one params object, so both end up
            // imageSize square and the overlay covers the image exactly.
            ViewGroup.LayoutParams imageParams = holder.thumbnail.getLayoutParams();
            imageParams.height = styleConfig.imageSize;
            imageParams.width = styleConfig.imageSize;
            holder.thumbnail.setLayoutParams(imageParams);
            holder.selectionLayer.setLayoutParams(imageParams);

            // Sizes are set only when the view is inflated, so recycled views keep them. Sizing
            // once works because styleConfig is fixed for this adapter.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try{
            ImageItem item = items.get(position);

            int imageId = item.getImageResId();
            String imagePath = item.getCaption();

            // Only file-backed items render. For example, imageId 5 falls to the else branch and
            // blanks the cell, which stops a recycled view from still showing the previous item's
            // bitmap.
            if(imageId == -1 && imagePath != null && imagePath.length() >0)
            {
                // decodeFile returns null for an unreadable file, which leaves the thumbnail
                // empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                holder.thumbnail.setImageBitmap(bitmap);

                Drawable background = createSelectionDrawable();
                holder.subParentLayout.setBackground(background);

                if(item.isBordered()){
                    holder.selectionLayer.setVisibility(View.VISIBLE);
                } else {
                    holder.selectionLayer.setVisibility(View.GONE);
                }
            } else {
                holder.thumbnail.setImageDrawable(null);
                holder.subParentLayout.setBackground(null);
                holder.selectionLayer.setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }
}
