package com.jalvivex.agent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvivex.agent.R;

/**
 * Loads bundled Roboto fonts from assets on first use and caches each one in a static field, so
 * every view shares one Typeface per font.
 */
public class UIFontsHelper {
  private static Typeface RobotoLightName;
    private static Typeface RobotoRegularName;
    private static Typeface RobotoMediumName;
    private static Typeface RobotoBoldName;
    private static Typeface RobotoSlabRegular;
    private static Typeface RobotoSlabBold;


    /**
     * 1 to 6 map to light, regular, medium, bold, slab regular and slab bold. Any other value
     * leaves the typeface unchanged but is still returned.
     */
    public static <T extends TextView> int textViewWithCustomFont(T textView, Context context, int typefaceValue) {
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
        // Index 0 is the first attribute of R.styleable.TextFont. A missing attribute reads as 0,
        // which sets no font.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextFont);
        int typefaceValue = typedArray.getInteger(0, 0);
        textViewWithCustomFont(textView, context, typefaceValue);
        // Recycled after the read; the TypedArray must not be used afterwards.
        typedArray.recycle();

        return typefaceValue;

    }

  public static Typeface getRobotoLightTypeface(Context context) {
        if (RobotoLightName == null) {
            // Read through the application context because the result stays cached for the whole
            // process. A missing asset file makes createFromAsset throw, and the view's
            // construction fails.
            RobotoLightName = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Light.ttf");
        }
        return RobotoLightName;
    }

    public static Typeface getRobotoRegularTypeface(Context context) {
        if(RobotoRegularName == null ) {
            RobotoRegularName = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Regular.ttf");
    }
        return RobotoRegularName;
  }

    public static Typeface getRobotoMediumTypeface(Context context) {
        if(RobotoMediumName == null) {
            RobotoMediumName = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Medium.ttf");
        }
        return RobotoMediumName;
    }

    public static Typeface getRobotoBoldTypeface(Context context) {

        if (RobotoBoldName == null) {
            RobotoBoldName = Typeface.createFromAsset(context.getApplicationContext().getAssets() , "fonts/Roboto-Bold.ttf");
    }
        return RobotoBoldName;
  }
	
	public static Typeface getRobotoSlabTypeFace(Context context){
        if (RobotoSlabRegular == null) {
            RobotoSlabRegular = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/RobotoSlab-Regular.ttf");
    }
        return RobotoSlabRegular;
  }

    public static Typeface getRobotoSlabBoldTypeFace(Context context) {

        if(RobotoSlabBold == null) {
            RobotoSlabBold = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/RobotoSlab-Bold.ttf");
    }
        return RobotoSlabBold;
  }
}
