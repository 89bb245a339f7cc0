/*
 * ImageView that tints its image and its background with colors picked from two ColorStateLists
 * according to the view's current drawable state. The lists come from XML attributes in init;
 * drawableStateChanged then applies a SRC_ATOP color filter to each drawable whose list was given,
 * so a pressed or selected state changes the tint.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.elraria.toptriptip.russia.R;

/**
 * Customized views: allows the user to assign a colorFilter
 * which will be triggered as a stateListDrawable (in the XML)
 */
public class ColorFilteredImageView extends ImageView {
		/**
		 * Null when the attribute is absent, and always null with the one-argument constructor,
		 * which skips init, so no tint is applied then.
		 */
		private ColorStateList colorFilter;
	    private ColorStateList bgColorFilter;

	    public ColorFilteredImageView(Context context) {
	        super(context);
	    }

	    public ColorFilteredImageView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context, attrs, 0);
	    }

	    public ColorFilteredImageView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context, attrs, defStyle);
	    }

	    /**
	     * Reads the color filters from the styled attributes.
	     * @param context
	     * @param attrs
	     * @param defStyle
	     */
	    private void init(Context context, AttributeSet attrs, int defStyle) {
	        final TypedArray a = context.obtainStyledAttributes(
	                attrs, R.styleable.ColorFilteredImageView, defStyle, 0);

	        colorFilter = a.getColorStateList(R.styleable.ColorFilteredImageView_colorFilter);
	        bgColorFilter = a.getColorStateList(R.styleable.ColorFilteredImageView_bgColorFilter);

	        a.recycle();
	        
	        // Applied at once and again from a posted runnable, which runs after the constructor
	        // has finished.
	        refreshDrawableState();
	        post(new Runnable() {
				@Override
				public void run() {
					refreshDrawableState();
				}
			});
	    }

	    @Override
	    protected void drawableStateChanged() {
	    	// Image and background are tinted independently; each needs both its drawable and its
	    	// color list to be non-null.
	    	if (getBackground() != null) {
    	    	if (bgColorFilter != null) {
    	    		// The default color is used when no entry in the list matches the current
    	    		// state.
    	    		int color = bgColorFilter.getColorForState(getDrawableState(), bgColorFilter.getDefaultColor());
    	    		// SRC_ATOP keeps the drawable's alpha and replaces its visible pixels with the
    	    		// color, so transparent areas stay transparent.
    	    		getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    	    		invalidate();
    	    	}
	    	}

	    	if (getDrawable() != null) {
    	    	if (colorFilter != null) {
    	    		int color = colorFilter.getColorForState(getDrawableState(), colorFilter.getDefaultColor());
    	    		getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    	    		invalidate();
    	    	}
	    	}
	        super.drawableStateChanged();
	    }
}
