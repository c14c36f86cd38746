/*
 * Draws a rounded white panel inset from its bounds by the padding, with a soft shadow that falls
 * in the margin around it. getPadding reports the same value, so a view using this as background
 * lays out its content inside the panel. The corner radius is clamped at draw time, so a small
 * panel still draws correctly.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of a popup window: a white rounded panel inset by padding, which is also the
 * padding given to the popup's content.
 */
public class PopupBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int radius;
    private final int padding;

    public PopupBackgroundDrawable(Context context, int radius, int padding) {
        this.radius = radius;
        this.padding = padding;
        paint.setColor(0xffffffff);
        // A blur of half the padding keeps the shadow inside the margin left around the panel.
        paint.setShadowLayer(padding / 2f, 0, 0, 0x40000000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding);
        // The radius is capped at half the shorter side: a 40x30 panel with radius 20 draws
        // corners of 15, which makes its short ends full semicircles.
        float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2f);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    @Override
    public boolean getPadding(Rect out) {
        out.set(padding, padding, padding, padding);
        // Returning true tells the framework that this drawable supplies padding, which is what
        // makes the popup content sit inside the panel.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
