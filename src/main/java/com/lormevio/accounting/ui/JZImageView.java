package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * An ImageView that shows a drawable by its resource name, optionally tinted. A name with no
 * drawable in the app shows a plain round placeholder: in the tint colour when one is given, else
 * in a colour taken from the name, so that different images stay apart.
 */
public class JZImageView extends AppCompatImageView {

    public JZImageView(Context context) {
        super(context);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * color is a colour string such as "#3fa9f5"; an empty one leaves the image untinted.
     */
    public void setImageName(String imageName, String color) {
        ImageStateBuilder builder = new ImageStateBuilder().imageName(imageName);
        if (!TextUtils.isEmpty(color)) {
            builder.tintColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
        }
        setImageState(builder);
    }

    public void setImageState(ImageStateBuilder state) {
        String name = state.imageName == null ? "" : state.imageName;
        int resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (resId != 0) {
            setImageResource(resId);
            if (state.tinted) {
                setColorFilter(state.tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                clearColorFilter();
            }
        } else {
            clearColorFilter();
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.OVAL);
            placeholder.setColor(state.tinted ? state.tintColor
                    : Color.HSVToColor(new float[]{(name.hashCode() & 0x7fffffff) % 360, 0.5f, 0.85f}));
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            placeholder.setSize(size, size);
            setImageDrawable(placeholder);
        }
    }

    /**
     * What to show: an image name and an optional tint colour.
     */
    public static class ImageStateBuilder {
        private String imageName;
        private int tintColor;
        private boolean tinted;

        public ImageStateBuilder imageName(String imageName) {
            this.imageName = imageName;
            return this;
        }

        public ImageStateBuilder tintColor(int tintColor) {
            this.tintColor = tintColor;
            this.tinted = true;
            return this;
        }
    }
}
