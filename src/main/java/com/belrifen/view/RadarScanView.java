/*
 * Animates the radar with a self-rescheduling Runnable. Every 40 ms, turn advances the beam angle
 * and requests a draw, until stopRadar() removes it. onDraw reads that angle to place the beam.
 * onSizeChanged reports half the smaller side to the registered listener.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar of the scan screen: rings and a turning beam. Its radius is reported once the size is
 * known.
 */
public class RadarScanView extends View {
	private static final int FRAME_TIME = 40;
	private Paint paint = new Paint();
	private int degrees = 0;
	private CallRadiusLinster linster;

	public interface CallRadiusLinster {
		void callCadius(int radius);
	}

	private Runnable turn = new Runnable() {
		@Override
		public void run() {
			// Three degrees per 40 ms frame gives a full turn every 120 frames, or 4.8 seconds.
			// The modulo keeps degrees between 0 and 357.
			degrees = (degrees + 3) % 360;
			invalidate();
			postDelayed(this, FRAME_TIME);
		}
	};

	public RadarScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		// The animation starts at construction, before any listener is set.
		postDelayed(turn, FRAME_TIME);
	}

	public void initRadiusLinster(CallRadiusLinster linster) {
		this.linster = linster;
	}

	public void stopRadar() {
		removeCallbacks(turn);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The radius is reported only when the size changes, so the listener must be set before
		// the first layout. Example: 400 by 600 gives 200.
		if (linster != null)
			linster.callCadius(Math.min(w, h) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		int radius = Math.min(cx, cy);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.rgb(70, 160, 120));
		for (int i = 1; i <= 4; i++)
			canvas.drawCircle(cx, cy, radius * i / 4, paint);
		paint.setStrokeWidth(6);
		paint.setColor(Color.rgb(120, 230, 170));
		double angle = Math.toRadians(degrees);
		// The screen's y axis points down, so 0 degrees points right and the beam turns clockwise.
		canvas.drawLine(cx, cy, (float) (cx + radius * Math.cos(angle)), (float) (cy + radius * Math.sin(angle)), paint);
	}
}
