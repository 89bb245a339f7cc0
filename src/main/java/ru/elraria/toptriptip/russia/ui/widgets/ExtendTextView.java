/*
 * TextView that passes both TextViewExtension.Interface calls, with itself, to the static helpers
 * in TextViewExtension, so it shares drawable sizing and font loading with ExtendCheckBox.
 */
package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.elraria.toptriptip.russia.utils.TextViewExtension;

public class ExtendTextView extends TextView implements TextViewExtension.Interface {

    public ExtendTextView(Context context) {
        super(context);
    }

    public ExtendTextView(Context context, AttributeSet attrs) {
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
