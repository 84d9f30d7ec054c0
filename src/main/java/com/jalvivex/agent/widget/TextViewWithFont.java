/*
 * A TextView that sets one of the helper's bundled typefaces when it is constructed, chosen by an
 * explicit code or by the layout's TextFont attribute, and keeps that code for getFontValue;
 * RoundTextView builds on it.
 */
package com.jalvivex.agent.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithFont extends TextView {


    private int fontValue;

    public int getFontValue() {
        return fontValue;
    }

    public TextViewWithFont(Context context, int typefaceValue) {
        super(context);
        // Skipped in the layout editor's preview, which leaves fontValue at 0.
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, typefaceValue);
    }

    /**
     * Sets no font at all, so fontValue stays 0 and the default typeface is kept.
     */
    public TextViewWithFont(Context context) {
        super(context);
    }


    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, attrs);
    }

    public TextViewWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, attrs);
    }

    @TargetApi(21)
    public TextViewWithFont(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) fontValue= UIFontsHelper.textViewWithCustomFont(this, context, attrs);
    }
}
