/*
 * A font-aware text view drawn over a circle. Measuring makes it a square of its larger measured
 * side. Unless useBackground is set, onDraw paints a filled disc before the text, adding an outer
 * ring when the stroke width is positive and the stroke colour differs from the fill. Style values
 * come from the RoundTextView XML attributes or from the setters, which only store the value and
 * do not redraw.
 */
package com.jalvivex.agent.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jalvivex.agent.R;

public class RoundTextView extends TextViewWithFont {
	
	private boolean useBackground;
	
	private int stroke;
	
	private int strokeColor;
	
	private int filledColor;

	/**
	 * Uses the superclass constructor that applies no font, and defaults to a white disc with no
	 * ring.
	 */
	public RoundTextView(Context context) {
		super(context);
		useBackground = false;
		stroke = 0;
		strokeColor = 0xffffffff;
		filledColor = 0xffffffff;
	}
	
	public RoundTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	@TargetApi(21)
	public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
        // Values are read by index, so this depends on the RoundTextView styleable listing the
        // flag, stroke width, stroke colour and fill colour in this order.
        useBackground = typedArray.getBoolean(0, false);
        stroke = typedArray.getDimensionPixelSize(1, 0);
        strokeColor = typedArray.getColor(2, 0xffffffff);
        filledColor = typedArray.getColor(3, 0xffffffff);
        typedArray.recycle();
	}
	
	public boolean isUseBackground() {
		return useBackground;
	}

	public void setUseBackground(boolean useBackground) {
		this.useBackground = useBackground;
	}

	public int getStroke() {
		return stroke;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getFilledColor() {
		return filledColor;
	}

	public void setFilledColor(int filledColor) {
		this.filledColor = filledColor;
	}

	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measureW = getMeasuredWidth();
        final int measureH = getMeasuredHeight();
        // Example: a measured size of 120x40 becomes 120x120.
        final int diameter = Math.max(measureW, measureH);
        setMeasuredDimension(diameter, diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	if(!useBackground) {
	    	int width = getWidth();
	    	int height = getHeight();
	    	// Halves use integer division, so a 101x101 view gets radius 50.
	    	int radius = Math.min(width / 2, height / 2);
	    	canvas.save();
	    	if(stroke > 0 && strokeColor != filledColor) {
	    		Paint paint = new Paint();
	    		paint.setAntiAlias(true);    		
	    		paint.setColor(strokeColor);
	    		paint.setStyle(Paint.Style.STROKE);
	    		paint.setStrokeWidth(stroke);
	    		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
	    		
	    		paint.setColor(filledColor);
	    		paint.setStyle(Paint.Style.FILL);
	    		// The fill is drawn after the ring with radius minus stroke, so radius 50 and
	    		// stroke 4 give 46.
	    		canvas.drawCircle(width / 2f, height / 2f, radius - stroke, paint);
	    	} else {
	    		Paint paint = new Paint();
	    		paint.setAntiAlias(true);
	    		paint.setColor(filledColor);
	    		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
	    	}
	    	canvas.restore();
    	}
    	// Called last so the text paints over the disc.
    	super.onDraw(canvas);
    }
}
