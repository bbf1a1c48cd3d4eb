/*
 * Draws a colour disc with a marker that wanders by itself and reports the colour under it. When
 * untouched, the marker steps toward random points on a circle at each redraw, and redraws come
 * every 100 ms. setBitmap renders the disc and marker into mbBitmap and stores the disc colour
 * under the marker in colorpixel. A self-reposting handler passes colorpixel to the listener every
 * 500 ms from construction until the view is detached. Touching moves the marker to the finger,
 * clamped to the circle. isDetached means both "finger down" and "detached from window", and it
 * stops the wandering.
 */
package com.belrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.R;

@SuppressLint("DrawAllocation")
public class ColorPickerView extends View {
	private Bitmap bgBitmap;
	private Bitmap mbBitmap;
	private Bitmap barBitmap;

	private RectF barRectF;
	private RectF bgRectF;
	private int currentX;
	private int currentY;
	private float widthScale;
	private float HeightScale;

	private int pixMove = 0;

	
	private boolean isReached = true;
	private int EVERY_MOVE_DISTANCE = 5;
	
	private float radius;

	private Paint bPaint;
	private Paint paint;
	
	private int colorpixel;	
	private Point aimPoint;
	
	private boolean isDetached = false;
	
	public interface ColorChooseListener {
		void onColorChoosed(int pixle);
	}
	
	private ColorChooseListener colorChooseListener;
	
	Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			if (colorChooseListener != null) {
				colorChooseListener.onColorChoosed(colorpixel);
			}
			// The message reposts itself, so reports go out every 500 ms whether or not the colour
			// has changed, until onDetachedFromWindow removes them.
			handler.sendEmptyMessageDelayed(0, 500);
		};
	};

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
		barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.coloricon_big);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		bPaint = new Paint();
		bPaint.setAntiAlias(true);
		bPaint.setDither(true);
		barRectF = new RectF();
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		setSpeed(EVERY_MOVE_DISTANCE);
		// While a finger is down the marker stays where the touch put it.
		if (isDetached) {
			// The last rendered frame is shown and no further redraw is scheduled, which stops the
			// wandering until something invalidates.
			canvas.drawBitmap(mbBitmap, 0, 0, null);
			return;
		}
		
		// A new target is chosen only in the frame after the marker has reached the old one.
		if (isReached) {
			isReached = false;
			aimPoint = getPoint();
		}
		
		int dX = aimPoint.x - currentX;
		int dY = aimPoint.y - currentY;
		double distance = Math.sqrt(dX * dX + dY * dY);
		if (distance == 0) {
			isReached = true;
		}
		
		// Each axis steps by EVERY_MOVE_DISTANCE and snaps to the target if it overshoots, e.g. x
		// 540 toward 537 with step 5 gives 535, which then snaps to 537.
		if (dX < 0) {
			currentX = currentX - EVERY_MOVE_DISTANCE;
			if (aimPoint.x - currentX > 0) {
				currentX = aimPoint.x ;
			}
		}	
		if (dX > 0) {
			currentX = currentX + EVERY_MOVE_DISTANCE;		
			if (aimPoint.x - currentX < 0) {
				currentX = aimPoint.x;
			}
		}
		if (dY < 0) {
			currentY = currentY - EVERY_MOVE_DISTANCE;
			if (aimPoint.y - currentY  > 0) {
				currentY = aimPoint.y;
			}
		} 
			if (dY > 0) {
				currentY = currentY + EVERY_MOVE_DISTANCE;
				if (aimPoint.y - currentY < 0) {
					currentY = aimPoint.y ;
				}
			}
		
		setBitmap(currentX, currentY);
		
		canvas.drawBitmap(mbBitmap, 0, 0, null);
		if (!isDetached) {
			// Scheduling the next frame here keeps the wandering going at roughly ten frames per
			// second.
			postInvalidateDelayed(100);
		}
		
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (w > h) {
			int wi_he = (w - h) / 2;
			// The disc occupies the centred square of the view, e.g. 1080x1920 gives
			// (0,420)-(1080,1500).
			bgRectF = new RectF(wi_he, 0, wi_he + h, h);
		} else {

			int he_wi = (h - w) / 2;
			bgRectF = new RectF(0, he_wi, w, he_wi + w);
		}

		// These ratios give bitmap pixels per view pixel and turn a position in the square into a
		// position in the disc image.
		widthScale = bgBitmap.getWidth() / bgRectF.width();
		HeightScale = bgBitmap.getHeight() / bgRectF.height();
		// Every measure pass puts the marker back at the view centre.
		currentX = w / 2;
		currentY = h / 2;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void setBitmap(int x, int y) {
		if (mbBitmap != null && !mbBitmap.isRecycled()) {
			// Each call recycles the previous buffer and allocates a new full-size ARGB bitmap.
			mbBitmap.recycle();
		}
		
		mbBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mbBitmap);
		
		canvas.drawBitmap(bgBitmap, null, bgRectF, bPaint);

		int cx = (int) (x - bgRectF.left);
		int cy = (int) (y - bgRectF.top);
		barRectF.left = -barBitmap.getWidth() / 2;
		// The marker is centred on (x,y) and shifted 7 px down.
		barRectF.top = -barBitmap.getHeight() / 2 + 7;
		barRectF.right = barBitmap.getWidth() / 2;
		barRectF.bottom = barRectF.top + barBitmap.getHeight();

		if (bgRectF.contains(x, y)) {
			int pixel = bgBitmap.getPixel((int) (cx * widthScale), (int) (cy * HeightScale));
			// Transparent pixels, such as the corners of the disc image, leave the previous colour
			// in place.
			if (pixel != Color.TRANSPARENT) {
				colorpixel = pixel;
				paint.setColor(colorpixel);
			}
		} 

		canvas.translate(x, y);
		canvas.drawBitmap(barBitmap, null, barRectF, bPaint);
	}
	
	/**
	 * 随机生成一个坐标点
	 */
	private Point getPoint() {
		int x0 = getMeasuredWidth() / 2;
		int y0 = getMeasuredHeight() / 2;
		// The radius field is assigned here, and touch clamping reads it; it is half the disc's
		// side minus the marker width.
		radius = (bgRectF.right - bgRectF.left) / 2;
		radius = radius - barBitmap.getWidth();
		double length = radius;

		double angle = Math.random() * 360;
		return new Point((int) (radius * Math.cos(angle) + x0), (int) (length * Math.sin(angle) + y0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		int w = getWidth() / 2;
		int h = getHeight() / 2;
		int dx = w - x;
		int dy = h - y;
		int d = (int) Math.sqrt(dx * dx + dy * dy);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDetached = true;
			// A touch outside the circle is pulled in to radius - 1 along its ray, e.g. radius 400
			// and d 500 place the marker 399 px from the centre.
			if (d >  radius) {
				float factor = (radius - 1)	 / d;
				currentX = (int) (w + factor * (x - w));
				currentY = (int) (h + factor * (y - h));
			} else {
				currentX = x;
				currentY = y;
			}
			
			setBitmap(currentX, currentY);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (d > radius) {
				float factor = (radius - 1) / d;
				currentX = (int) (w + factor * (x - w));
				currentY = (int) (h + factor * (y - h));

			} else {
				currentX = x;
				currentY = y;
			}
			setBitmap(currentX, currentY);
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// On release, wandering resumes from the finger position toward the old target.
			isDetached = false;
			invalidate();
			break;
		}
		// The view always takes the whole gesture, whether the touch lands on the disc or not.
		return true;
	}
	
	public void setColorChooseListener(ColorChooseListener listener) {
		colorChooseListener = listener;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: colour reports and redraws start again.
		if (isDetached) {
			isDetached = false;
			handler.sendEmptyMessage(0);
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isDetached = true;
		handler.removeMessages(0);
	}
	
	public void setSpeed(int speed) {
		EVERY_MOVE_DISTANCE = speed;
	}
	
}
