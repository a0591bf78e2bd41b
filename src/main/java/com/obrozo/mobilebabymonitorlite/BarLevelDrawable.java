package com.obrozo.mobilebabymonitorlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of LEDs lit in proportion to a level given as a fraction of the bar's span.
 */
public class BarLevelDrawable extends View {

	private static final int NUM_LEDS = 20;
	double mLevel = 0.0; // 0 to 1.
	private Paint mPaint = new Paint();

	public BarLevelDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the level as a fraction of the bar's span, clamped to 0..1, and redraws the bar.
	 */
	public void setLevel(double level) {
		mLevel = Math.max(0.0, Math.min(1.0, level));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int ledWidth = getWidth() / NUM_LEDS;
		int lit = (int) Math.round(mLevel * NUM_LEDS);
		for (int i = 0; i < NUM_LEDS; i++) {
			// Lit LEDs go green, then yellow, then red at the top of the range.
			if (i >= lit) {
				mPaint.setColor(Color.DKGRAY);
			} else if (i < NUM_LEDS * 0.6) {
				mPaint.setColor(Color.GREEN);
			} else if (i < NUM_LEDS * 0.85) {
				mPaint.setColor(Color.YELLOW);
			} else {
				mPaint.setColor(Color.RED);
			}
			canvas.drawRect(i * ledWidth + 1, 0, (i + 1) * ledWidth - 1, getHeight(), mPaint);
		}
	}
}
