/*
 * Maps a numeric font code from 1 to 6 onto one of six Roboto or Roboto Slab typefaces loaded from
 * the app's assets, and sets it on a text view. Each typeface is created on its first request and
 * cached in a static field, so later views share the same instance. The code comes either straight
 * from the caller or from the first attribute of the TextFont styleable, which defaults to 0.
 */
package com.jalvivex.agent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvivex.agent.R;

public class UIFontsHelper {
  /**
   * These static caches are filled lazily by the getters below and stay null until first use.
   */
  private static Typeface robotoLight;
    private static Typeface robotoRegular;
    private static Typeface robotoMedium;
    private static Typeface robotoBold;
    private static Typeface robotoSlabRegular;
    private static Typeface robotoSlabBold;


    public static <T extends TextView> int textViewWithCustomFont(T textView, Context context, int typefaceValue) {
        // Codes outside 1 to 6, including the default 0, leave the view's typeface unchanged but
        // are still returned.
        switch (typefaceValue) {
            case 1 : textView.setTypeface(getRobotoLightTypeface(context)); break;
            case 2 : textView.setTypeface(getRobotoRegularTypeface(context)); break;
            case 3 : textView.setTypeface(getRobotoMediumTypeface(context)); break;
            case 4 : textView.setTypeface(getRobotoBoldTypeface(context)); break;
            case 5 : textView.setTypeface(getRobotoSlabTypeFace(context)); break;
            case 6 : textView.setTypeface(getRobotoSlabBoldTypeFace(context)); break;
            default:
        }
        return typefaceValue;
    }
    public static <T extends TextView> int textViewWithCustomFont(T textView, Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextFont);
        // Index 0 of the TextFont styleable; a missing attribute yields 0, which sets no font.
        int typefaceValue = typedArray.getInteger(0, 0);
        textViewWithCustomFont(textView, context, typefaceValue);
        // Recycled only after the value has been read out, since a TypedArray must not be used
        // after recycle.
        typedArray.recycle();

        return typefaceValue;

    }

  public static Typeface getRobotoLightTypeface(Context context) {
        if (robotoLight == null) {
            // Loaded once through the application context's assets, and later calls from any
            // context return the cached instance.
            robotoLight = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Light.ttf");
        }
        return robotoLight;
    }

    public static Typeface getRobotoRegularTypeface(Context context) {
        if(robotoRegular == null ) {
            robotoRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Regular.ttf");
    }
        return robotoRegular;
  }

    public static Typeface getRobotoMediumTypeface(Context context) {
        if(robotoMedium == null) {
            robotoMedium = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Medium.ttf");
        }
        return robotoMedium;
    }

    public static Typeface getRobotoBoldTypeface(Context context) {

        if (robotoBold == null) {
            robotoBold = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Bold.ttf");
    }
        return robotoBold;
  }
	
	public static Typeface getRobotoSlabTypeFace(Context context){
        if (robotoSlabRegular == null) {
            robotoSlabRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");
    }
        return robotoSlabRegular;
  }

    public static Typeface getRobotoSlabBoldTypeFace(Context context) {

        if(robotoSlabBold == null) {
            robotoSlabBold = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/RobotoSlab-Bold.ttf");
    }
        return robotoSlabBold;
  }
}
