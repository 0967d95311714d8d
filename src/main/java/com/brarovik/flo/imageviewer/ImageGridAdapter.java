/*
 * Supplies the grid's cells, one per ImageItem in the list passed in. getView inflates a cell
 * layout, sizes its container and image from ItemStyle, and keeps the child views in a ViewHolder
 * stored as the view's tag, so recycled cells skip the lookups and styling. Each bind then sets
 * the image, the optional bordered background from createStrokeDrawable and the title. The adapter
 * keeps a reference to the caller's list, so changes to that list show up once
 * notifyDataSetChanged runs.
 */
package com.brarovik.flo.imageviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovik.flo.R;
import com.brarovik.flo.util.AppHelper;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    
    private LayoutInflater inflater=null;
    ArrayList<ImageItem> items;
    GridHost host;
    Context context;
    ItemStyle style;
    
    public ImageGridAdapter(Context context, GridHost host, ArrayList<ImageItem> imageItems, ItemStyle style) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = imageItems;
        this.host = host;
        this.style = style;
    }
    
    /**
     * Loads style.backgroundResId, which has to inflate to a GradientDrawable for the cast to
     * work, and gives it a stroke of style.strokeWidth pixels in the color from
     * style.strokeColorResId. Returns null if the background resource is missing. If only the
     * color lookup fails, the drawable comes back without the new stroke.
     */
    public Drawable createStrokeDrawable() {

      Drawable gradientDrawable = null;
      try {

          Resources resources = context.getResources();
          gradientDrawable = ResourcesCompat.getDrawable(resources, this.style.backgroundResId, null);
          GradientDrawable shape =  (GradientDrawable) gradientDrawable;

          AppHelper helper = new AppHelper();
          int color = helper.colorFromResource(context, style.strokeColorResId);
          shape.setStroke(style.strokeWidth, color);

      }
      catch (Resources.NotFoundException ex){
          ex.printStackTrace();
      }

      return gradientDrawable;

    }

    /**
     * Builds a new rounded rectangle for each call, filled with the given ARGB color and stroked
     * style.strokeWidth pixels wide, and installs it as v's background.
     */
    public void setRoundedBackground(View v, int color, int strokeColor){

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Eight values give the x and y radius of each of the four corners, 8 pixels each.
        float[] radius = {8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f};
        shape.setCornerRadii(radius);
        shape.setColor(color);

        shape.setStroke(this.style.strokeWidth, strokeColor);

        v.setBackground(shape);

    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the ImageItem, so callers of getItem get the index back.
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        RelativeLayout parent;
        RelativeLayout subParent;
        ImageView image;
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = new ViewHolder();

        // Sizing and text styling happen only here, on inflation. Recycled views keep the settings
        // from when they were first built, so a change to style reaches only newly inflated cells.
        if (convertView == null) {

            view = inflater.inflate(R.layout.imageviewer_grid_element, null);

            holder.image = (ImageView) view.findViewById(R.id.imageView);
            holder.label = (TextView) view.findViewById(R.id.textView);
            holder.parent = (RelativeLayout) view.findViewById(R.id.griditem_parent_rel);
            holder.subParent = (RelativeLayout) view.findViewById(R.id.griditem_sub_parent_rel);

            ViewGroup.LayoutParams subParentParams = holder.subParent.getLayoutParams();
            subParentParams.height = this.style.itemHeight;
            subParentParams.width = this.style.itemWidth;

            holder.subParent.setLayoutParams(subParentParams);

            ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
            imageParams.height = this.style.imageSize;
            imageParams.width = this.style.imageSize;

            holder.image.setLayoutParams(imageParams);

            int textColor = this.style.textColor;
            AppHelper helper = new AppHelper();
            holder.label.setTextColor(helper.colorFromResource(context, textColor));

            holder.label.setTypeface(null, this.style.textStyle);

            // textSize is applied as raw pixels, not scaled sp.
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.style.textSize);

            view.setTag(holder);

        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        try {

            ImageItem element = items.get(position);

            int resourceId = element.getImageResId();
            // For tinted items, imageResId is used directly as the fill color of the rounded
            // background, not as a drawable id.
            if (element.isTinted()) {
                holder.image.setImageDrawable(null);
                setRoundedBackground(holder.image, resourceId, new AppHelper().colorFromResource(context, this.style.strokeColorResId));
            }
            else {
                // A value of 0 hides the image view. Any other id except -1 shows the image view
                // and clears a tinted background that a recycled cell may still carry.
                if (resourceId == 0)
                    holder.image.setVisibility(View.GONE);
                else if (resourceId == -1) {  }
                else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setBackground(null);
                    holder.image.setImageResource(resourceId);
                }
            }
            // Both branches set the background, so a recycled cell never keeps the border of the
            // item it showed before.
            if (element.isBordered()) {
                holder.subParent.setBackground(createStrokeDrawable());
            }
            else
                holder.subParent.setBackground(null);

            // Hidden text is set to an empty string; the TextView's visibility is not changed.
            if (element.isTextHidden())
                holder.label.setText("");
            else
                holder.label.setText(element.getTitle());

            return view;

        }
        catch (Exception ex) {
            // Any failure while binding is printed, and the view is returned partly bound.
            ex.printStackTrace();
        }

        return view;

    }

    /**
     * Empty interface; ImagePanel implements it so that it can pass itself to the adapter as host.
     */
    public interface GridHost {
    }

}
