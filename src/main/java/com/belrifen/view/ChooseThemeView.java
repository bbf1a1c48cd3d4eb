/*
 * Draws one numbered pointer marker per scene light inside a square centred in the view, and lets
 * a marker be dragged within a circle. onMeasure sets bgRect and radius, which the placement,
 * colour and touch code all read. Marker positions are built lazily in onDraw from
 * Config.newscene.SceneLight, or placed at random when a light's x is 0. Dragging writes the new
 * position back into the matching SceneLight entry, and cal sets its mode from where the marker
 * sits. In the inner disc the mode is colour, sampled from srcBitmap; on the outer ring the mode
 * follows the angle.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.util.ArrayList;
import java.util.List;

public class ChooseThemeView extends View {

	private int mLastX, mLastY;
	private Bitmap barBitmap;
	private Bitmap srcBitmap;// 花样背景图片
	private Rect bgRect;// 花样背景底
	
	private Paint bPaint, txtPaint;
	private Rect barRect, textBounds;
	private int iconNums;
	private List<Point> points;
	
	private int radius;
	private Point currentPoint;// 当前移动的位置
	private int circleWidth = 600;
	/**
	 * 圆点的高度
	 */
	private int circleHiehgt;
	private float circleWidthScale = 1.0f;

	public interface onPullListener {
		void onPull(int index);
	}

	private int curPoint = 0;
	private onPullListener onPullListener;

	public ChooseThemeView(Context context) {
		super(context);
		init();
	}

	public ChooseThemeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChooseThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		bgRect = new Rect();
		barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
		barRect = new Rect();
		textBounds = new Rect();
		bPaint = new Paint();
		bPaint.setAntiAlias(true);
		bPaint.setDither(true);
		bPaint.setFilterBitmap(true);

		txtPaint = new Paint();
		txtPaint.setTextSize(24);
		txtPaint.setColor(Color.BLACK);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The list is rebuilt whenever its size no longer matches iconNums, so setIconNums changes
		// the marker count on the next draw; a rebuild drops any positions not yet written back.
		if ((points == null && iconNums > 0) || (points != null && points.size() != iconNums)) {
			points = new ArrayList<Point>();
			for (int i = 0; i < iconNums; i++) {
				if (Config.newscene.SceneLight.get(i).x == 0) {
					points.add(getPoint());
				} else {
					// Each marker gets its own Point, so SceneLight keeps a separate copy that
					// ACTION_MOVE updates explicitly.
					Point p = new Point(Config.newscene.SceneLight.get(i).x, Config.newscene.SceneLight.get(i).y);
					points.add(p);
				}
			} 
		}
		if (points != null && points.size() > 0) {
			for (int i = 0; i < points.size(); i++) {
				Point p = points.get(i);
				// The pointer bitmap's bottom-centre sits on the marker point, so the image hangs
				// above it.
				barRect.left = -barBitmap.getWidth() / 2;
				barRect.right = barBitmap.getWidth() / 2;
				barRect.top = -barBitmap.getHeight();
				barRect.bottom = 0;
				canvas.save();
				canvas.translate(p.x, p.y);
				bPaint.setColor(getColor(p));
				// A filled circle in the sampled colour is drawn under the pointer bitmap, centred
				// at half the bitmap's height.
				canvas.drawCircle(0, -barBitmap.getHeight()/2, 22, bPaint);
				canvas.drawBitmap(barBitmap, null, barRect, bPaint);	
				String num = String.valueOf(i + 1);
				txtPaint.getTextBounds(num, 0, num.length(), textBounds);
				// The origin moves so that the label's centre lands on the centre of the coloured
				// circle.
				canvas.translate(-textBounds.width() / 2, textBounds.height()/2-barBitmap.getHeight()/2);
				if (! Config.isrule) {
					canvas.drawText(num, 0, 0, txtPaint);
				}
				
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// No icons are placed until a count is set and the view is drawn.
		if (points == null)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = y;
			System.out.printf("down size=%d\n", points.size());
			for (int i = 0; i < points.size(); i++) {
				Point p = points.get(i);

				// The hit box is centred on the point, half the pointer height above and below,
				// unlike the drawn image, which lies entirely above.
				barRect.left = p.x - barBitmap.getWidth() / 2;
				barRect.right = p.x + barBitmap.getWidth() / 2;
				barRect.top = p.y - barBitmap.getHeight() / 2;
				barRect.bottom = p.y + barBitmap.getHeight() / 2;
				if (barRect.contains(x, y)) {
					currentPoint = p;
					if (onPullListener != null) {
						onPullListener.onPull(i);
						// curPoint, the index that ACTION_MOVE writes back to, changes here only
						// when a listener is registered.
						curPoint = i;
					}
					// Returning true on a hit claims the gesture so that the following move events
					// arrive; a miss falls through to the default handling.
					return true;
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			int w = getWidth() / 2;
			int h = getHeight() / 2;
			int dx = w - x;
			int dy = h - y;
			int d = (int) Math.sqrt(dx * dx + dy * dy);
			// A touch outside the circle is pulled in along its ray to radius - 30, e.g. radius
			// 500 and d 600 give factor 470/600, placing the marker 470 px from the centre.
			if (d > radius) {
				float factor = (float) (radius - 30) / d;
				currentPoint.x = (int) (w + factor * (x - w));
				currentPoint.y = (int) (h + factor * (y - h));
				
			} else {
				currentPoint.x = x;
				currentPoint.y = y;
			}
			Config.newscene.SceneLight.get(curPoint).x = currentPoint.x;
			Config.newscene.SceneLight.get(curPoint).y = currentPoint.y;
			if (currentPoint != null) {
				// mLastX and mLastY only change on down, so once the finger has moved more than 10
				// px from where it landed, every later move recalculates the mode and posts
				// message 1014 with the marker index.
				double sqrt = Math.sqrt((mLastX - x) * (mLastX - x) + (mLastY - y) * (mLastY - y));
				if (sqrt > 10) {
					cal(curPoint);
					Message msg = new Message();
					msg.what = 1014;
					msg.arg1 = curPoint;
					Config.frameHandler.sendMessage(msg);
					postInvalidate();
				}

			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		if (w > h) {
			bgRect.left = (w - h) / 2;
			bgRect.right = bgRect.left + h;
			bgRect.top = 0;
			bgRect.bottom = h;
		} else {
			bgRect.left = 0;
			bgRect.right = w;
			bgRect.top = (h - w) / 2;
			bgRect.bottom = bgRect.top + w;
		}

		// radius is half the side of the centred square, e.g. 1080x1920 gives a 1080 square at top
		// 420 and a radius of 540.
		radius = (bgRect.right - bgRect.left) / 2;

	}

	/**
	 * 随机生成一个坐标点
	 */
	private Point getPoint() {
		int x0 = getWidth() / 2;
		int y0 = getHeight() / 2;
		// The distance is a random fraction of the half-side minus 70*circleWidthScale + 20;
		// circleWidthScale stays 1.0 until getColor first runs.
		int b = (bgRect.right - bgRect.left) / 2;
		double length = (float) (b * Math.random() - 70 * circleWidthScale - 20);

		double angle = Math.random() * 360;
		return new Point((int) (length * Math.cos(angle) + x0), (int) (length * Math.sin(angle) + y0));
	}

	private double getAngle(Point point) {
		float dx = point.x - getWidth() / 2;
		float dy = point.y - getHeight() / 2;
		double m = Math.sqrt(dx * dx + dy * dy);

		// asin gives -90..90 degrees; the branches below turn it into a counter-clockwise angle
		// from the right with screen y pointing down, e.g. up-left at -45 becomes 135 and
		// down-right at 45 becomes 315. Points on an axis keep the raw asin value.
		double angle = Math.toDegrees(Math.asin(dx / m));

		if (dx < 0 && dy < 0) {// 第一象限
			angle = 90 - angle;
		} else if (dx < 0 && dy > 0) {// 第二象限
			angle = 270 + angle;
		} else if (dx > 0 && dy > 0) {// 第三象限
			angle = 270 + angle;
		} else if (dx > 0 && dy < 0) {// 第四象限
			angle = 90 - angle;
		}
		return angle;
	}

	private int getColor(Point point) {
		if (srcBitmap == null) {
			return Color.WHITE;
		}
		// View coordinates are scaled to bitmap pixels by the bitmap-to-view size ratio on each
		// axis.
		float dx = srcBitmap.getWidth() / (float) getWidth();
		float dy = srcBitmap.getHeight() / (float) getHeight();
		if (dx == 0 || dy == 0) {
			return Color.WHITE;
		}

		circleWidthScale = circleWidth / (float) getWidth();

		int cx = getWidth() / 2;
		int cy = getHeight() / 2;

		double len = Math.sqrt((point.x - cx) * (point.x - cx) + (point.y - cy) * (point.y - cy));
		
		// The inner disc radius shrinks by 70/scale, e.g. width 1200 gives scale 0.5, and radius
		// 600 leaves 460 px; anything beyond that reads as white.
		if (len > (radius - 70 / circleWidthScale)) {
			return Color.WHITE;
		} else {
			return srcBitmap.getPixel((int) (point.x * dx), (int) (point.y * dy));
		}
	}

	public void setSrcBitmap(Bitmap bitmap) {
		srcBitmap = bitmap;
	}

	public int getIconNums() {
		return iconNums;
	}

	public void setIconNums(int icNums) {
		iconNums = icNums;
		invalidate();
	}

	private void cal(int i) {
		Point point = points.get(i);
			float scale = circleWidth / (float) getWidth();
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;
			double len = Math.sqrt((point.x - cx) * (point.x - cx) + (point.y - cy) * (point.y - cy));
			if (len > (radius - 70 / scale)) {
				double angle = getAngle(point);
				// On the outer ring, angles in (0,90) or (330,360) give strobe and (90,210) gives
				// kale; everything else, including exact boundaries, gives candle.
				if ((0 < angle && angle < 90) || (330 < angle && angle < 360)) {
					Config.newscene.SceneLight.get(i).scenemode = Config.MODE_STROBE;
				} else if (90 < angle && angle < 210) {
					Config.newscene.SceneLight.get(i).scenemode = Config.MODE_KALE;
				} else {
					Config.newscene.SceneLight.get(i).scenemode = Config.MODE_CANDLE;
				}
			} else {
				Config.newscene.SceneLight.get(i).scenemode = Config.MODE_COLOR;
				Config.newscene.SceneLight.get(i).color = getColor(point);
			}
	}
	
	

	/**
	 * Recomputes mode and colour for every marker; points exist only after the first onDraw.
	 */
	public void getData() {
		List<Point> points0 = points;
		for (int i = 0; i < points.size(); i++) {
			cal(i);
		}
	
	}

	public void setOnPullListener(onPullListener listener) {
		onPullListener = listener;
	}
}
