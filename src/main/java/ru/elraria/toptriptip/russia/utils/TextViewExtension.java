/*
 * Gives TextView helpers for resizing its four compound drawables and for setting a font from
 * FontsManager. Resizing wraps each drawable in FixedSizeDrawable, a one-layer LayerDrawable that
 * reports the requested size as its intrinsic size and sets its bounds to match, keeping aspect
 * ratio when only one side is given; already wrapped drawables are resized in place rather than
 * wrapped again.
 */
package ru.elraria.toptriptip.russia.utils;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

public class TextViewExtension {

    public static void setCompoundDrawableSize(TextView textView, int maxWidth, int maxHeight) {
        // Zero or negative values for both sides leave the drawables untouched.
        if(maxWidth > 0 || maxHeight > 0) {
            Drawable[] drawables = textView.getCompoundDrawables();
            Drawable[] advDrawables = new Drawable[4];
            for (int i = 0; i < 4; i++) {
                // Empty slots stay null in advDrawables, so the view keeps no drawable there.
                if (drawables[i] != null) {
                    if (drawables[i] instanceof FixedSizeDrawable) {
                        ((FixedSizeDrawable) drawables[i]).setSize(maxWidth, maxHeight);
                        advDrawables[i] = drawables[i];
                    } else {
                        advDrawables[i] = new FixedSizeDrawable(drawables[i], maxWidth, maxHeight);
                    }
                }
            }
            // setCompoundDrawables uses each drawable's own bounds, which setSize has just set.
            textView.setCompoundDrawables(advDrawables[0], advDrawables[1], advDrawables[2], advDrawables[3]);
        }
    }

    public static void setFont(TextView textView, String fontName) {
        FontsManager fontsManager = FontsManager.instance();
        Typeface font = fontsManager.getFont(textView.getContext(), fontName);
        textView.setTypeface(font);
    }

    public static class FixedSizeDrawable extends LayerDrawable {
        private Drawable child;
        private int intrinsicWidth;
        private int intrinsicHeight;

        public FixedSizeDrawable(Drawable childDrawable, int width, int height) {
            super(new Drawable[]{childDrawable});
            child = childDrawable;
            setSize(width, height);
        }

        /**
         * Both sides positive sets them as given; with only a width, height scales by width /
         * childWidth, e.g. a 100x50 child at width 40 becomes 40x20; otherwise width scales by
         * height / childHeight. Bounds start at 0,0 so the view places the drawable by this size.
         */
        public void setSize(int width, int height) {
            if(width > 0 && height > 0) {
                intrinsicWidth = width;
                intrinsicHeight = height;
            } else if(width > 0) {
                intrinsicWidth = width;
                intrinsicHeight = (int)(child.getIntrinsicHeight() * (width * 1f / child.getIntrinsicWidth()));
            } else {
                intrinsicWidth = (int)(child.getIntrinsicWidth() * (height * 1f / child.getIntrinsicHeight()));
                intrinsicHeight = height;
            }
            setFilterBitmap(true);
            child.setFilterBitmap(true);
            setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        }


        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }
    }

    /**
     * Declares the same two operations as instance methods taking only the size or font name.
     */
    public interface Interface {

        void setCompoundDrawableSize(int width, int height);

        void setFont(String fontName);
    }
}
