/*
 * CheckBox that passes both TextViewExtension.Interface calls, with itself, to the static helpers
 * in TextViewExtension, so it shares drawable sizing and font loading with ExtendTextView.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ru.elraria.toptriptip.russia.utils.TextViewExtension;

public class ExtendCheckBox extends CheckBox implements TextViewExtension.Interface {

    public ExtendCheckBox(Context context) {
        super(context);
    }

    public ExtendCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCompoundDrawableSize(int width, int height) {
        // width and height go through unchanged; their unit and effect are up to
        // TextViewExtension.
        TextViewExtension.setCompoundDrawableSize(this, width, height);
    }

    /**
     * fontName is an asset path of a font.
     */
    @Override
    public void setFont(String fontName) {
        TextViewExtension.setFont(this, fontName);
    }
}
