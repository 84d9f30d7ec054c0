/*
 * An EditText that sets one of the helper's bundled typefaces when it is constructed, chosen by an
 * explicit code or by the layout's TextFont attribute, and keeps that code for getFontValue.
 */
package com.jalvivex.agent.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithFont extends EditText {

    private int fontValue;

    public int getFontValue() {
        return fontValue;
    }

    public EditTextWithFont(Context context, int typefaceValue) {
        super(context);
        // In the layout editor's preview no font is applied, so fontValue stays 0.
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, typefaceValue);
    }

    public EditTextWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, attrs);
    }

    public EditTextWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, attrs);
    }
}
