/*
 * Turns a string-array resource of colours into GridView cards, each a square ImageView showing a
 * ColorGradientDrawable from a begin to an end colour. The constructor parses every item once into
 * a two-int pair. getView reads those pairs together with the selection index, which
 * setSelectedPosition or setSelectedColor changes, to decide which card gets a stroke.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ArrayRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lormevio.accounting.ui.ColorGradientDrawable;

/**
 * Colour cards for a GridView, read from a string array whose items are one colour ("#3FA9F5") or
 * a "begin,end" gradient pair. The selected card has a dark edge.
 */
public class ColorCardAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Each entry is {begin, end}. A single-colour item stores the same colour twice, because
     * pair[0] and pair[pair.length - 1] are then the same element.
     */
    private final int[][] colors;
    private int selectedPosition = 0;

    public ColorCardAdapter(Context context, @ArrayRes int colorArray) {
        this.context = context;
        String[] items = context.getResources().getStringArray(colorArray);
        colors = new int[items.length][];
        for (int i = 0; i < items.length; i++) {
            // Example: "#3FA9F5" splits into one part and gives {c, c}, while "#111111,#222222"
            // gives {first, second}. Color.parseColor throws on a malformed part, so a bad item
            // makes the constructor fail.
            String[] pair = items[i].split(",");
            colors[i] = new int[]{Color.parseColor(pair[0]), Color.parseColor(pair[pair.length - 1])};
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The first colour of the selected card.
     */
    public int getSelectedColor() {
        return colors[selectedPosition][0];
    }

    /**
     * Selects the first card that begins with the colour; an unknown colour keeps the selection.
     */
    public void setSelectedColor(int color) {
        // Only the begin colour is compared, so when two cards share a begin colour the earlier
        // index wins.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i][0] == color) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView card = (ImageView) convertView;
        if (card == null) {
            // 40dp in pixels, so at density 2.0 the card is 80 by 80 px. Recycled views keep the
            // layout params set here.
            int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
            card = new ImageView(context);
            card.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        ColorGradientDrawable drawable = new ColorGradientDrawable(context, colors[position][0], colors[position][1], true);
        // The selected card gets a 3dp stroke (6 px at density 2.0). Every other card gets 0, so a
        // recycled card drops a stroke it had before.
        drawable.setStrokeWidth(position == selectedPosition
                ? Math.round(3 * context.getResources().getDisplayMetrics().density) : 0);
        card.setImageDrawable(drawable);
        return card;
    }
}
