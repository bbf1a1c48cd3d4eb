/*
 * Draws a day dial: a scaled background bitmap, a star overlay that fades in as the handle moves
 * below the centre, a gradient band over the top half, a clock label, and two markers that run on
 * one circular track. calculateAngle turns the public Date fields into an angle and places both
 * markers; it runs once from the first onMeasure, so those dates must already be set. Touch input
 * moves the handle through updateMove and getPoint, which snaps it to the track and sets the
 * shared state onDraw reads: mPoint, degress, mTime and the star alpha. A colour-temperature value
 * taken from the handle's height is sent to lights through Config.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;
import com.belrifen.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SunView extends View {
    private Paint mPaint;
    private Paint mGradientPaint;
    private Paint mCurrentPaint;
    private int mWidth;
    private int mHeight;
    private float mDensity;
    private int mRadius;
    private float mCenterX;
    private float mCenterY;
    /**
     * Reference width for the ring sizes below: mZoomScale = 1080 / mWidth, so a 540-pixel view
     * has scale 2, a 17.5-pixel colour ring and a 16-pixel outer edge.
     */
    private int CIRCLE_WIDTH = 1080;
    private float mZoomScale = 1.0f;
    private float mColorRing;
    /**
     * Radius of the track the markers run on, measured from the view centre (mRadius, mRadius).
     */
    private float mRingToCircleCenter;
    private float mOutEdgeWidth = 0;
    /**
     * mWidth minus the track diameter, so mTempVal / 2 equals mRadius - mRingToCircleCenter, the y
     * of the top of the track.
     */
    private float mTempVal;
    /**
     * Track diameter, the span setTempColor maps onto the 0 to 200 value range.
     */
    private float mDistance;
    private Shader mShader;
    private Bitmap mMoveBitmap;
    private Bitmap mCurrentIcon;
    private Bitmap mAutoColorTemp;
    private Bitmap mStarBitmap;
    private Paint mStarPaint;
    private Rect mGradientRect;
    private Rect mBarRect;
    private Rect mBounds;
    private Point mPoint;
    private Rect mCurrentRect;
    private Point mCurrentPoint;
    /**
     * Half-extents of both marker rects, taken from mMoveBitmap, so each rect is drawn at twice
     * that bitmap's size.
     */
    private int mLightWidth;
    private int mLightHeight;
    private int mAutoColorWidth;
    private int mAutoColorHeight;
    /**
     * Colour of the current-time marker, sampled once from the background on the first draw.
     */
    int mColor = 0xFF0000FF;
    /**
     * Counts ACTION_MOVE events between sends; starting at 8 lets the first move of the view's
     * life send at once.
     */
    private int moveTimes = 8;
    private boolean isInitialize = false;
    /**
     * Read by calculateAngle during the first onMeasure, so all five must be non-null before
     * layout.
     */
    public Date mAMDateTime, mPMDateTime, mTwelveTime, mTwentyFourTime, mCurrentTime;
    /**
     * Written by getPoint as a 0 to 180 degree angle and read by timeCalculateAngle;
     * calculateAngle declares a local of the same name and leaves this one alone.
     */
    double degress = 0;
    private String mTime = "";
    private Paint mTimePaint;
    private Rect mTimeRect;
    private SimpleDateFormat formatter;
    public SunView(Context context) {
        this(context, null);
    }

    public SunView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Makes the block in onMeasure run only on the first measure pass.
     */
    int count = 0;
    public SunView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Worked for a 1080-wide view: scale 1, ring 35, edge 32, track radius 540 - 17.5 - 32 - 8
        // = 482.5, mTempVal 115 and mDistance 965.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mRadius = mWidth / 2;
        mZoomScale = (float) CIRCLE_WIDTH / mWidth;
        mColorRing = 35 / mZoomScale;
        mOutEdgeWidth = 32 / mZoomScale;
        mCenterX = mRadius;
        mCenterY = mRadius;
        mRingToCircleCenter = mRadius - mColorRing / 2 - mOutEdgeWidth - 8;
        mTempVal = mWidth - 2 * mRingToCircleCenter;
        mDistance = 2 * mRingToCircleCenter;

        // Centred on mPoint as it stands when this measure runs; calculateAngle, called below,
        // moves mPoint only after this.
        mCurrentRect.left = mPoint.x - mLightWidth;
        mCurrentRect.right = mPoint.x + mLightWidth;
        mCurrentRect.top = mPoint.y - mLightHeight;
        mCurrentRect.bottom = mPoint.y + mLightHeight;
        // One-time layout: the gradient covers the top half, the time rect the rest, and
        // calculateAngle places both markers for the current time.
        if (count==0) {
            count=1;
            mGradientRect.left=0;
            mGradientRect.right=mWidth;
            mGradientRect.top=0;
            mGradientRect.bottom=mRadius;
            mTimeRect.left=0;
            mTimeRect.right=mWidth;
            mTimeRect.top=mRadius;
            mTimeRect.bottom=mHeight ;
            mTimePaint.setColor(Color.BLACK);
            calculateAngle();

        }
    }
    /**
     * Runs from every constructor before any measure, so the bitmaps, rects and paints exist when
     * onMeasure and onDraw first use them.
     */
    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;

        mAutoColorTemp = BitmapFactory.decodeResource(getResources(), R.drawable.autocolortemp);
        mMoveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.currenttempcolor);
        mCurrentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.currenttempcolor2);
        mStarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        formatter = new SimpleDateFormat ("HH:mm");
        mLightWidth = mMoveBitmap.getWidth();
        mLightHeight = mMoveBitmap.getHeight();
        mAutoColorWidth = mAutoColorTemp.getWidth();
        mAutoColorHeight = mAutoColorTemp.getHeight();
        mPoint = new Point(0, 0);
        mCurrentPoint = new Point();
        mBounds = new Rect();
        mBarRect = new Rect();
        mCurrentRect = new Rect();
        mGradientRect = new Rect();
        mTimeRect = new Rect();
        mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mStarPaint is the same Paint object as mPaint, so the alpha set for the stars sticks
        // until onDraw calls setColor on mPaint, which replaces the alpha.
        mStarPaint = mPaint;
        mStarPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
    }


    int alpha=0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // mBounds must be reset every frame because getTextBounds below overwrites it with the
        // text's bounds.
        mBounds.left = 0;
        mBounds.right = mWidth;
        mBounds.top = 0;
        mBounds.bottom = mHeight;
        canvas.drawRect(mGradientRect, mGradientPaint);
        canvas.drawRect(mTimeRect, mTimePaint);
        canvas.drawBitmap(mAutoColorTemp, null, mBounds, mPaint);
        mStarPaint.setAlpha(alpha);
        canvas.drawBitmap(mStarBitmap, null, mBounds, mStarPaint);
        // On the first frame mPoint still sits where calculateAngle put it, so the current-time
        // marker keeps the colour of that spot even after the handle moves.
        if (!isInitialize) {
            isInitialize = true;
            mColor = getColor(mPoint);
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(56 * mDensity);
        mPaint.setTypeface(Typeface.create("System", Typeface.NORMAL));
        mPaint.getTextBounds(mTime, 0, mTime.length(), mBounds);
        float tw = mBounds.width();
        float th = mBounds.height();
        // Centred horizontally on the view centre, with the baseline the text height plus 32
        // pixels below it.
        canvas.drawText(mTime, mCenterX - tw / 2, mCenterY + th + 32, mPaint);
        mCurrentPaint.setColor(mColor);
        canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, mLightHeight, mCurrentPaint);
        canvas.drawBitmap(mCurrentIcon, null, mCurrentRect, mCurrentPaint);
        // The handle's colour is resampled every frame from the background pixel under it.
        mPaint.setColor(getColor(mPoint));
        canvas.drawCircle(mPoint.x, mPoint.y, mLightHeight, mPaint);
        canvas.drawBitmap(mMoveBitmap, null, mBarRect, mPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press sends at once; drags send only on every eighth move event; returning true keeps
        // the move and up events coming.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateMove((int) event.getX(), (int) event.getY());
                setTempColor(mPoint.y);
                break;
            case MotionEvent.ACTION_MOVE:
                updateMove((int) event.getX(), (int) event.getY());
                if (moveTimes >= 8) {
                    setTempColor(mPoint.y);
                    moveTimes = 0;
                }
                moveTimes++;
                break;
            case MotionEvent.ACTION_UP:
                // Reset to 0, so after this release the next drag sends only on its eighth move.
                moveTimes = 0;
                break;
        }
        return true;
    }

    public void setTempColor(float y) {
        // Only heights within the track's vertical span are sent.
        if (y >= mRadius - mRingToCircleCenter && y <= mRadius + mRingToCircleCenter) {
            // Maps the top of the track to 200 and the bottom to 0: for a 1080-wide view, y 57.5
            // gives |0 - 200| = 200, y 540 gives |100 - 200| = 100, y 1022.5 gives 0.
            int value = (int) Math.abs((200 * ((float) y - mTempVal / 2) / mDistance) - 200);
            setColorTempAndMode(value);
        }
    }

    //设置自动模式的灯光值
    public void setColorTempAndMode(final int colorTempVal) {
        // In group mode each selected light of the colour-temperature style gets its own frame;
        // otherwise only the light Config.getposition finds for Config.fdevice does.
        if(Config.fdevice==Config.GROUP)
        { for (int i = 0; i < Config.lights.size(); i++) {
            if(Config.lights.get(i).isSel&&Config.lights.get(i).style==Config.STYLE_COLORTEMP)
            {
                byte msg1[] = new byte[17];
                msg1[0] = 15;
                msg1[1] = 13;
                msg1[2] = (byte) 0x03;
                msg1[3] = (byte)0x00;
                msg1[4] = (byte) 0xFC;
                msg1[5] = (byte) 0xE5;
                msg1[6] = (byte) 0xC9;
                msg1[7] = (byte) Config.lights.get(i).br;
                msg1[8] = (byte) colorTempVal;
                msg1[9] = (byte) 0x01;
                msg1[10] = (byte) 0x00;
                msg1[11] = (byte) 0x00;
                msg1[12] = (byte) 0x00;
                msg1[13] = (byte) 0x00;
                msg1[14] = (byte) 0x00;
                msg1[15] = (byte) 0xFF;
                msg1[16] = (byte) 0xFF;

                // The checksum adds bytes 2 to 13 as signed Java bytes, so a byte of 0xFC adds -4.
                int sum = 0;
                for (int a = 2; a < 14; a++) {
                    sum += msg1[a];
                }
                // Adds one and keeps the low eight bits, which also wraps a negative sum into 0 to
                // 255.
                sum = (sum + 1) & 0xFF;
                msg1[14] = (byte) sum;
                // The light's stored mode, colour and value are updated before the frame is sent.
                Config.lights.get(i).scenemode=Config.MODE_TEMPCOLOR;
                Config.lights.get(i).Color= Color.parseColor("#FCE5C9");
                Config.lights.get(i).colorTemperatureValue=colorTempVal;
                Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, msg1);

                // Spaces the group sends 50 ms apart on the calling thread.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }}
        else {

            // The single-device branch skips the selection and style checks and sends without a
            // pause.
            int pis = Config.getposition(Config.fdevice);
            byte msg1[] = new byte[17];
            msg1[0] = 15;
            msg1[1] = 13;
            msg1[2] = (byte) 0x03;
            msg1[3] = (byte)0x00;
            msg1[4] = (byte) 0xFE;
            msg1[5] = (byte) 0xF0;
            msg1[6] = (byte) 0xDC;
            msg1[7] = (byte) Config.lights.get(pis).br;
            msg1[8] = (byte) colorTempVal;
            msg1[9] = (byte) 0x01;
            msg1[10] = (byte) 0x00;
            msg1[11] = (byte) 0x00;
            msg1[12] = (byte) 0x00;
            msg1[13] = (byte) 0x00;
            msg1[14] = (byte) 0x00;
            msg1[15] = (byte) 0xFF;
            msg1[16] = (byte) 0xFF;

            int sum = 0;
            for (int a = 2; a < 14; a++) {
                sum += msg1[a];
            }
            sum = (sum + 1) & 0xFF;
            msg1[14] = (byte) sum;
            Config.lights.get(pis).scenemode=Config.MODE_TEMPCOLOR;
            Config.lights.get(pis).Color= Color.parseColor("#FEF0DC");
            Config.lights.get(pis).colorTemperatureValue=colorTempVal;
            Config.SendMsg(null, Config.BLE_CTRL_COLOR, pis, msg1);
        }
    }


    /**
     * Angles are in degrees from the right-hand side, turning clockwise on screen because y grows
     * downward: 90 is the bottom, 180 the left, 270 the top. Each time range fills one quarter of
     * the track in proportion to the minutes passed, e.g. a 360-minute morning span with 180
     * minutes gone gives 90 / 360 * 180 + 180 = 225.
     */
    public void calculateAngle() {
        double degress;
        // Between noon and the PM time the angle runs from 270 to 360, top to right.
        if (mCurrentTime.getTime() > mTwelveTime.getTime() && mCurrentTime.getTime() < mPMDateTime.getTime()) {
            //当前时间取的是下午
            long pmTwelveTime = DateUtil.getBetWeenMinute(mPMDateTime, mTwelveTime);
            long twelvetoCurrent = DateUtil.getBetWeenMinute(mTwelveTime, mCurrentTime);
            degress = ((double) 90 / (double) pmTwelveTime * (double) twelvetoCurrent) + 270;
        } else if (mCurrentTime.getTime() < mTwelveTime.getTime() && mCurrentTime.getTime() > mAMDateTime.getTime()) {
            long twelveToAM = DateUtil.getBetWeenMinute(mTwelveTime, mAMDateTime);
            long amToCurrent = DateUtil.getBetWeenMinute(mAMDateTime, mCurrentTime);
            degress = ((double) 90 / (double) twelveToAM * (double) amToCurrent) + 180;

        } else if (mCurrentTime.before(mAMDateTime) && mCurrentTime.after(mTwentyFourTime)) {
            // Between the twentyFour and AM times the angle runs from 90 to 180, bottom to left.
            long amTo24PCurrent = DateUtil.getBetWeenMinute(mAMDateTime, mTwentyFourTime);
            long twentyFourPToCurrent = DateUtil.getBetWeenMinute(mCurrentTime, mTwentyFourTime);
            degress = 90 + ((double) 90 / (double) amTo24PCurrent * (double) twentyFourPToCurrent);
        } else {
            // Any other time falls in the last quarter, 0 to 90, over the minutes from the PM time
            // to 23:59 plus one.
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.HOUR_OF_DAY, 23);
            instance.set(Calendar.MINUTE, 59);
            long p2400min = DateUtil.getBetWeenMinute(instance.getTime(), mPMDateTime);
            long p2400ToCurrent = DateUtil.getBetWeenMinute(mCurrentTime, mPMDateTime);
            degress = ((double) 90 / (double) (p2400min + 1) * (double) p2400ToCurrent);

        }

        //角度到弧度的换算
        float v = (float) (degress * Math.PI / 180);
        //开始计算三角函数cos sin 算出当前应处在的位置
        int x = (int) (mRadius + (mRingToCircleCenter * Math.cos(v)));
        // Places the point on the track; updateMove2 then moves the handle there too and refreshes
        // the gradient and clock text.
        int y = (int) (mRadius + (mRingToCircleCenter * Math.sin(v)));
        mCurrentPoint.x = x;
        mCurrentPoint.y = y;
        updateMove2(x, y);
    }

    /**
     * Picks the quadrant of the point against the centre and hands timeCalculateAngle the
     * reference date, minute span and base angle for it. A point exactly on the horizontal or
     * vertical centre line matches no branch and yields an empty string.
     */
    public String calculateTime(Point mPoint, double degress) {
        String calculateTime = "";
        if (mPoint.x > mCenterX && mPoint.y < mCenterY) {
            long timeInterval = DateUtil.getBetWeenMinute(mPMDateTime, mTwelveTime);
            double agree = 90;
            int time = 1;
            calculateTime = timeCalculateAngle(mTwelveTime, timeInterval, agree, time);
        } else if (mPoint.x < mCenterX && mPoint.y < mCenterY) {
            long timeInterval = DateUtil.getBetWeenMinute(mTwelveTime, mAMDateTime);
            double agree = 180;
            int time = 2;
            calculateTime = timeCalculateAngle(mAMDateTime, timeInterval, agree, time);

        } else if (mPoint.x < mCenterX && mPoint.y > mCenterY) {
            long timeInterval = DateUtil.getBetWeenMinute(mAMDateTime, mTwentyFourTime);
            double agree = 180;
            int time = 3;
            calculateTime = timeCalculateAngle(mAMDateTime, timeInterval, agree, time);

        } else if (mPoint.x > mCenterX && mPoint.y > mCenterY) {
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.HOUR_OF_DAY, 23);
            instance.set(Calendar.MINUTE, 59);
            long timeInterval = DateUtil.getBetWeenMinute(instance.getTime(), mPMDateTime) + 1;
            double agree = 0;
            int time = 4;
            calculateTime = timeCalculateAngle(mPMDateTime, timeInterval, agree, time);

        }
        return calculateTime;
    }

    /**
     * Converts the distance from the base angle to minutes with span / 90 per degree, then to
     * milliseconds from the reference date. With span 360, base 180 and degress 135 that is 4 * 45
     * = 180 minutes.
     */
    public String timeCalculateAngle(Date dateTime, long timeInterval, double agree, int time) {

        Date nowTime = new Date();
        // Formatting to two decimals and parsing back drops the fraction when longValue truncates
        // it.
        String formatMinutes = String.format(Locale.ROOT, "%.2f", ((double) timeInterval / (double) 90 * (Math.abs((agree - degress))) * 60 * 1000));
        long formatLongMinutes = Double.valueOf(formatMinutes).longValue();
        // The lower-left quadrant counts backward from the AM time, so the left point reads as the
        // AM time and the bottom as AM minus the span.
        if (time == 3) {
            nowTime.setTime(dateTime.getTime() - formatLongMinutes);
        } else {
            nowTime.setTime(dateTime.getTime() + formatLongMinutes);
        }
        return formatter.format(nowTime.getTime());
    }

    /**
     * Shares its body with updateMove; postInvalidate lets either be called from any thread.
     */
    public void updateMove2(int x, int y) {
        Point currentBars = new Point(x, y);
        mPoint = getPoint(currentBars);
        mBarRect.left = mPoint.x - mLightWidth;
        mBarRect.right = mPoint.x + mLightWidth;
        mBarRect.top = mPoint.y - mLightHeight;
        mBarRect.bottom = mPoint.y + mLightHeight;
        postInvalidate();

    }

    public void updateMove(int x, int y) {
        Point currentBars = new Point(x, y);
        mPoint = getPoint(currentBars);
        mBarRect.left = mPoint.x - mLightWidth;
        mBarRect.right = mPoint.x + mLightWidth;
        mBarRect.top = mPoint.y - mLightHeight;
        mBarRect.bottom = mPoint.y + mLightHeight;
        postInvalidate();

    }


    /**
     * Scales view coordinates down to the background bitmap's pixel grid; the point has to lie
     * inside the view or getPixel rejects it.
     */
    private int getColor(Point point) {
        float scaleW = (float) mAutoColorWidth / mWidth;
        float scaleH = (float) mAutoColorHeight / mHeight;
        return mAutoColorTemp.getPixel((int) ((float) point.x * scaleW), (int) ((float) point.y * scaleH));
    }

    /**
     * Snaps a point to the track along its line from the centre and, as side effects, sets the
     * gradient, star alpha, degress and mTime.
     */
    public Point getPoint(Point point) {
        int pX = point.x;
        int pY = point.y;
        // |dx| / distance is the cosine of the point's angle, so the foot's horizontal offset is
        // the track radius times it and the vertical offset follows from Pythagoras. For centre
        // 540, radius 482.5 and touch (840, 140): distance 500, offsets 289.5 and 386, foot (829,
        // 154).
        float distance = (float) Math.sqrt((pX - mCenterX) * (pX - mCenterX) + (pY - mCenterX) * (pY - mCenterX));
        float pLengthToCircleCenter = distance;
        //点的X坐标距离圆圆心的边长   再乘半径 得对应2距离
        float pDistHypotenuseToCircleCenter = mRingToCircleCenter * (Math.abs((pX - mCenterX)) / pLengthToCircleCenter);
        //点的Y坐标和X计算固定边长 得明确函数坐标
        float pLengthVisToCircleCenter = (float) Math.sqrt(mRingToCircleCenter * mRingToCircleCenter - pDistHypotenuseToCircleCenter * pDistHypotenuseToCircleCenter);

        float mFootX;
        float mFootY;
        // The offsets are magnitudes, so the side of the centre the touch was on picks their
        // signs.
        if (pX < mCenterX) {
            mFootX = (float) Math.abs(mCenterX - pDistHypotenuseToCircleCenter);
        } else {
            mFootX = (float) Math.abs(mCenterX + pDistHypotenuseToCircleCenter);
        }
        if (pY < mCenterY) {
            mFootY = (float) Math.abs(mCenterY - pLengthVisToCircleCenter);
        } else {
            mFootY = (float) Math.abs(mCenterY + pLengthVisToCircleCenter);
        }
        // A touch exactly at the centre gives distance 0, the ratio turns NaN, and the casts make
        // both coordinates 0.
        Point mPoint = new Point();
        mPoint.x = (int) mFootX;
        mPoint.y = (int) mFootY;

        float radius2 = (float) Math.sqrt((mFootX - mCenterY) * (mFootX - mCenterY) + (mFootY - mCenterY) * (mFootY - mCenterY));
        //圆心和焦点的垂直边
        float mVisLenToCircleCenter = mFootX - mCenterY;
        //计算出弧度坐标
        double mAgree = Math.acos(mVisLenToCircleCenter / radius2);

        sharderColor(mFootY);

        // acos gives 0 at the right and 180 at the left for points above and below alike;
        // calculateTime uses the quadrant to tell them apart.
        degress = 180 * (mAgree / Math.PI);
        mTime = calculateTime(mPoint, degress);


        return mPoint;
    }
    //draw color

    private void sharderColor(float netY) {
        // Below the centre the star alpha ramps from 0 to 255 at the bottom of the track, since
        // mRadius - mTempVal / 2 is the track radius.
        if (netY > mRadius) {
            int  l = (int) ((netY - mRadius) / (mRadius - (mTempVal / 2)) * 255);
            alpha=l;
        } else if (netY <= mRadius) {
            alpha=0;
        }
        // Four height bands pick the gradient's two end colours; the gradient always runs
        // vertically from mRadius / 2 to mRadius and clamps beyond it. At y 0 this band gives
        // rgb(0, 137, 255) fading to white.
        if (netY <= mRadius / 2) {
            float tval = netY / (mRadius/2);
            int rg = (int) (tval * 9);
            int rgb = Math.abs(rg - 255);
            int rgc = (int) (tval * 44);
            int rgbc = Math.abs(rgc - 255);
            int rgg = (int) (netY / mRadius * 99);
            int rggs = Math.abs(rgg - 137);
            int rgbs = (int) (netY / mRadius * 59);
            int rgbg = Math.abs(rgbs - 255);
            mShader = new LinearGradient(0, mRadius/2, 0, mRadius, Color.rgb(0,rggs, rgbg),Color.rgb(255,rgb, rgbc),Shader.TileMode.CLAMP );
        } else if (netY > mRadius / 2 && netY < mRadius) {
            // Fraction of the way from mRadius / 2 to mRadius, which moves both end colours toward
            // the mid-band values.
            float turnRate = (netY - (mRadius/2)) / (mRadius - (mRadius /2));
            int ms = (int) (turnRate * 105);
            int mp = Math.abs(ms - 207);
            int ml = (int) (netY / mRadius * 99);
            int mk = Math.abs(ml - 137);
            int mb = (int) (netY / mRadius * 59);
            int mh = Math.abs(mb - 255);
            int mr = (int) ((netY - (mRadius /2)) / (mRadius - (mRadius /2)) * 150);
            int me = Math.abs(mr - 150);
            mShader = new LinearGradient(0, mRadius/2, 0, mRadius, Color.rgb(1,mk, mh),Color.rgb(255,mp, me) ,Shader.TileMode.CLAMP );
        } else if (netY >= mRadius && netY < mRadius + mRadius / 2) {
            // Below the centre the fraction is taken over mRadius / 2; just above 1.5 * mRadius it
            // nears 1, giving rgb(0, 0, 66) to rgb(175, 102, 0).
            int mRn = (int) ((netY - mRadius) / (mRadius - (mRadius/2)) * 80);
            int mRm = Math.abs(mRn - 255);
            int mRt = (int) ((netY - mRadius) / (mRadius - (mRadius/2)) * 38);
            int mRv = Math.abs(mRt - 38);
            int mRc = (int) (((netY - mRadius) / (mRadius - (mRadius/2))) * 130);
            int mRx = Math.abs(mRc - 196);
            mShader = new LinearGradient(0, mRadius/2, 0, mRadius, Color.rgb(0,mRv, mRx),Color.rgb(mRm,102, 0) ,Shader.TileMode.CLAMP );
        } else if (netY >= mRadius +mRadius / 2) {
            // From 1.5 * mRadius down, both ends are the same dark blue, so the band is one flat
            // colour.
            mShader = new LinearGradient(0, mRadius /2, 0, mRadius, Color.rgb(0,0,60), Color.rgb(0,0,60), Shader.TileMode.CLAMP);

        }
        // onDraw applies this shader to the gradient band on the next frame.
        mGradientPaint.setShader(mShader);
    }


}
