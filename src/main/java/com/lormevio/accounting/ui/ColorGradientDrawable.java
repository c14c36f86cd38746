package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * A left-to-right gradient from one colour to another, as an oval or a rectangle, with a thin
 * translucent edge (setStrokeWidth(0) removes it).
 */
public class ColorGradientDrawable extends GradientDrawable {
    private static final int STROKE_COLOR = 0x66000000;

    public ColorGradientDrawable(Context context, int fromColor, int toColor, boolean oval) {
        super(Orientation.LEFT_RIGHT, new int[]{fromColor, toColor});
        setShape(oval ? OVAL : RECTANGLE);
        setStrokeWidth(Math.round(context.getResources().getDisplayMetrics().density));
    }

    public void setStrokeWidth(int width) {
        setStroke(width, STROKE_COLOR);
    }

    public void setCornerRadius(int radius) {
        setCornerRadius((float) radius);
    }
}
