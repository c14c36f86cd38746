package com.lormevio.accounting.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations for charge images.
 */
public class ImageTransformUtil {

    /**
     * Scales a bitmap down, keeping its aspect ratio, so it fits width x height. A bitmap that
     * already fits, or a size of 0 (a view not laid out yet), is left as it is.
     */
    public static class ResizeTransform implements Transformation {
        private final int width;
        private final int height;

        public ResizeTransform(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (width <= 0 || height <= 0
                    || (source.getWidth() <= width && source.getHeight() <= height)) {
                return source;
            }
            float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
            Bitmap result = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "resize(" + width + "x" + height + ")";
        }
    }
}
