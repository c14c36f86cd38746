/*
 * Paints a single-character label centred in its bounds. The constructor keeps only the first char
 * of the text, or an empty string for null or empty text. draw centres the label horizontally
 * through CENTER alignment and vertically from the font metrics. The size comes from setTextSize,
 * which redraws.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the first character of a text, centred, in one colour: a member's avatar.
 */
public class TextAvatarDrawable extends Drawable {
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextAvatarDrawable(String text, int color) {
        this.text = text == null || text.isEmpty() ? "" : text.substring(0, 1);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(int size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so their half-sum is the offset of the glyphs'
        // middle from the baseline, and subtracting it puts that middle on the centre. For
        // example, ascent -30 and descent 8 at centre 50 give a baseline of 61.
        float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
