/*
 * Shows a dial picture that turns in ten steps and reports the chosen step. Touches in the ring
 * between the inner radius and half the width become an angle in computeCurrentAngle. getDerees
 * snaps that angle to a stop and sets type and the rotation onDraw uses, and updateData passes
 * type and its mColorTempVal entry to the listener. setDegrees picks a step directly. The centre,
 * ring and drawing rectangle all come from onMeasure, so it must run before touches count;
 * destroyDrawingCache drops the bitmap and onAttachedToWindow loads it again.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.R;

public class ColorTemperatureView extends View {

	private final String TAG = this.getClass().getName();

	private Bitmap mColorTempChooseIv;
	//圆己的中心点
	private float mCenterX = 0F;
	private float mCenterY = 0F;
	private int mWidth;
	private int mHeight;
	private RectF mRectF;
	private Paint mPaint;
	private Rect mSwitchRect;
	private float degrees = 0f;
	private final int DEGREES_0 = 0;
	private final int DEGREES_9 = 9;
	private final int DEGREES_36 = 36;
	private final int DEGREES_45 = 45;
	private final int DEGREES_63 = 63;
	private final int DEGREES_90 = 90;
	private final int DEGREES_117 = 117;
	private final int DEGREES_144 = 144;
	private final int DEGREES_171 = 171;
	private final int DEGREES_198 = 198;
	private final int DEGREES_225 = 225;
	private final int DEGREES_270 = 270;
	private final int DEGREES_315 = 315;
	private final int DEGREES_342 = 342;
	private final int DEGREES_360 = 360;
	
	
	
	
	int type = 0;
	private int circleWidth = 1242;
	private int mInCircleradius = 331;
	
	private float mCircleWidthScale;
	/**
	 * Index i is a type: mDegreesArray holds the stop angle getDerees snaps to for it and
	 * mColorTempVal the value reported for it, so both must keep ten aligned entries.
	 */
	public int[] mDegreesArray = { 315, 342, 9, 36, 63, 90, 117, 144, 171, 198};
	public int[] mColorTempVal = { 0, 30, 50, 80, 100, 130, 150, 170, 190, 200};
	public interface OnColorTemperatureChangeListener {
		void setType(int index,int TemperatureVal);
	};
	
	public OnColorTemperatureChangeListener mChangeListener;
	
	public ColorTemperatureView(Context context) {
		this(context, null);
		init();
	}

	public ColorTemperatureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	public ColorTemperatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * 功能说明: 初始化.
	 */
	private void init() {
		
		mColorTempChooseIv = BitmapFactory.decodeResource(getResources(),
				R.drawable.colortempchoose).copy(Bitmap.Config.ARGB_8888, true);
		mSwitchRect = new Rect();
		mRectF = new RectF();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setFilterBitmap(true);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int wMeaSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int hMeaSize = View.MeasureSpec.getSize(heightMeasureSpec);
		if (wMeaSize > hMeaSize) {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
			// Square at the width, so the centre and the dial use the width too.
			hMeaSize = wMeaSize;
		}
		mWidth = wMeaSize;
		mHeight = hMeaSize;
		mCenterX = mWidth / 2F;
		mCenterY = mHeight / 2F;
		mSwitchRect.left = 0;
		mSwitchRect.right = wMeaSize;
		// A square of side width, centred vertically: width 1080 and height 1400 give top 160 and
		// bottom 1240.
		mSwitchRect.top = (hMeaSize - wMeaSize) / 2;
		mSwitchRect.bottom = mSwitchRect.top + wMeaSize;
		// Ratio of the 1242 design width to the real width; dividing the 331 design radius by it
		// scales that radius, so a 621 px width gives scale 2 and an inner radius of 165.5 px.
		mCircleWidthScale = circleWidth /(float)mWidth;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Turning about the centre keeps the dial in place while it rotates, and restore undoes
		// the turn for anything drawn afterwards.
		canvas.rotate(degrees, mCenterX, mCenterY);
		canvas.drawBitmap(mColorTempChooseIv, null, mSwitchRect, mPaint);
		canvas.restore();
		System.gc();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float touch_x = event.getX();
		float touch_y = event.getY();
		float distancePointToCenter = (float) Math.sqrt((double) ((mCenterX - touch_x) * (mCenterX - touch_x) + (mCenterY - touch_y) * (mCenterY - touch_y)));
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			updateData(distancePointToCenter, touch_x, touch_y);
			break;
		case MotionEvent.ACTION_MOVE:
			//在内圈和外圈之间才可以响应触摸事件
			updateData(distancePointToCenter, touch_x, touch_y);
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		// Returning true for every event keeps MOVE and UP coming to this view after DOWN.
		return true;
	}

	public void updateData(float distancePointToCenter, float touch_x, float touch_y) {
		// At width 1242 a touch counts only between 331 and 621 px from the centre.
		if (distancePointToCenter > mInCircleradius / mCircleWidthScale && distancePointToCenter < mCenterX) {
			getDerees(touch_x, touch_y, distancePointToCenter);
			// The listener is called without a null check, so it must be set before the first
			// touch or setDegrees call.
			mChangeListener.setType(type, mColorTempVal[type]);
		}
	}

	public void getDerees(float x, float y, float distancePointToCenter) {
		degrees = computeCurrentAngle(x, y, distancePointToCenter);
		// Each stop owns the 27 degrees above it. Angles between 270 and 315 go to 315, and angles
		// from 225 up to 270 go to 198 without changing type. For example, 50 falls between 36 and
		// 63, so degrees becomes 36, type 3 and the value sent 80.
		if (degrees < 315 && degrees > 270) {
			type = 0;
			degrees = 315;
		} else if (degrees >= 225 && degrees < 270) {
			degrees = 198;
		} else if (degrees >= 315 && degrees < 342) {
			degrees = 315;
			type = 0;
		} else if (degrees >= 342 || (degrees >= 0 && degrees < 9)) {
			degrees = 342f;
			type = 1;
		} else if (degrees >= 9 && degrees < 36) {
			degrees = 9;
			type = 2;
		}else if (degrees >= 36 && degrees < 63) {
			degrees = 36;
			type = 3;
		}else if (degrees >= 63 && degrees < 90) {
			degrees = 63;
			type = 4;
		}else if (degrees >= 90 && degrees < 117) {
			degrees = 90;
			type = 5;
		}else if (degrees >= 117 && degrees < 144) {
			degrees = 117;
			type = 6;
		}else if (degrees >= 144 && degrees < 171) {
			degrees = 144;
			type = 7;
		}else if (degrees >= 171 && degrees < 198) {
			degrees = 171;
			type = 8;
		}else if (degrees >= 198 && degrees < 225) {
			degrees = 198;
			type = 9;
		}
		// The drawn rotation is the stop plus 45, the same offset setDegrees adds, so both paths
		// show a type at one position; stop 36 is drawn at 81.
		degrees += 45f;
		postInvalidate();
	}

	public void setColorTemperatureChangeListener(OnColorTemperatureChangeListener listener) {
		mChangeListener = listener;
	}

	private int computeCurrentAngle(float x, float y, float distancePointToCenter) {
		// 0 degrees points left of the centre and angles rise over the top, with 90 straight up
		// and 180 to the right; below the centre they are mirrored, so straight down is 270. The
		// cast truncates to whole degrees.
		int angle = (int) (Math.acos((mCenterX - x) / distancePointToCenter) * 180 / Math.PI);
		if (y > mCenterY) {
			angle = 360 - angle;
		}
		return angle;
	}

	/**
	 * type must be 0 to 9, the indexes of both arrays.
	 */
	public void setDegrees(int type) {
		this.type = type;
		degrees = mDegreesArray[type] + 45f;
		mChangeListener.setType(this.type , mColorTempVal[type]);
		postInvalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach released it: the dial picture is loaded again.
		if (mColorTempChooseIv == null)
			mColorTempChooseIv = BitmapFactory.decodeResource(getResources(),
					R.drawable.colortempchoose).copy(Bitmap.Config.ARGB_8888, true);
	}

	@Override
	public void destroyDrawingCache() {
		if ((mColorTempChooseIv != null) && (!mColorTempChooseIv.isRecycled())) {
			mColorTempChooseIv.recycle();
			mColorTempChooseIv = null;
		}
		System.gc();
		super.destroyDrawingCache();
	}
	
}
