/*
 * Draws a circular timer dial: a full background disc, a filled sector sweeping clockwise from
 * twelve o'clock by degree, the dial bitmap over both, then the icon bitmap rotated by the same
 * angle around the disc centre. setScale takes the view size, reads the bitmap sizes and derives
 * the disc centre and radius. setdata turns an hour and an hour range into the sweep angle. Both
 * call invalidate to redraw. The bitmaps are recycled on detach and decoded again on the next
 * attach.
 */
package com.belrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belrifen.delite.R;

@SuppressLint("DrawAllocation")
public class TickView extends View {
    private int w = 300, h = 300;
    private float scale = 1f;
    private int raduis = 580;
    /**
     * Sweep angle in degrees, clockwise from the top; both the sector and the icon rotation use
     * it.
     */
    int degree = 0;
    boolean moveflag = false;
    int ptx = 0;
    int pty = 0;
    int pointx = 0;
    int pointy = 0;

    private int olddegree = 0;
    private int rangedegree = 345;

    int mBackgroundColor = 0;
    int mTitelColor = 0;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bitmapOrgWidth = 0;
    private int bitmapOrgHeigth = 0;
    private int bitmapIconWidth = 0;
    private int bitmapIconHeigth = 0;
    /**
     * Field initializers run after the View constructor, so getResources is already usable here.
     */
    private Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timerbg);
    private Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timer_remove_icon);

    RectF rect;

    // 定义接口
    public interface onAngleListener {
        void onAngle(float angle);
    }

    // 保存接口实例对象
    private onAngleListener onAngleListener;

    // 提供接口方法给外界使用
    public void setOnAngleListener(onAngleListener onAngleListener) {
        this.onAngleListener = onAngleListener;
    }

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundColor = getResources().getColor(R.color.tick_view_background);
        mTitelColor = getResources().getColor(R.color.title_bg);
    }

    public void setScale(int w, int h) {
        this.w = w;
        this.h = h;
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTitelColor);
        mPaint.setStyle(Paint.Style.FILL);

        bitmapOrgWidth = bitmapOrg.getWidth();
        bitmapOrgHeigth = bitmapOrg.getHeight();
        bitmapIconWidth = bitmapIcon.getWidth();
        bitmapIconHeigth = bitmapIcon.getHeight();
        scale = (float) this.w / (float) bitmapOrgWidth;
        // For a 400-pixel-wide bitmap and w of 300, scale is 0.75 and the radius is 400*9/20 =
        // 180.
        raduis = bitmapOrgWidth * 9 / 20;
        //确定实心圆圆心位置
        ptx = bitmapOrgWidth / 2 - (bitmapOrgWidth - this.w) / 2;
        // The centre is half the bitmap size minus the offset that centres the bitmap in the view,
        // so 200 - (400-300)/2 = 150. Both axes use the width difference.
        pty = bitmapOrgHeigth / 2 - (bitmapOrgWidth - this.w) / 2;
        System.out.printf("2222222222 getwidth=%d %d\n", bitmapOrgWidth, bitmapOrgHeigth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapOrg != null) {

            if (rect == null) {
                // The rectangle is built once, on the first draw, from the centre and radius
                // current at that moment, so setScale should run before the view first draws.
                rect = new RectF(ptx - raduis, pty - raduis, ptx + raduis, pty + raduis);    //确定外切矩形范围
            }
            //画以上的扇形
            mPaint.setColor(mBackgroundColor);
            canvas.drawArc(rect, 0, 360, true, mPaint);
            //画底下的扇形
            mPaint.setColor(mTitelColor);
            // Start angle -90 is twelve o'clock, and useCenter true closes the arc into a pie
            // slice.
            canvas.drawArc(rect, -90, degree, true, mPaint);
            // A negative offset of half the size difference centres the wider bitmap, so 400
            // against 300 gives -50 on both axes.
            canvas.drawBitmap(bitmapOrg, -(bitmapOrgWidth - w) / 2, -(bitmapOrgWidth - w) / 2, mPaint);
            //draw remove
            canvas.rotate(degree, ptx, pty);
            // The canvas was rotated about the disc centre first, so the icon turns with the
            // sector.
            canvas.drawBitmap(bitmapIcon, -(bitmapIconWidth - w) / 2, -(bitmapIconWidth - w) / 2, mPaint);
            GetXY(ptx, pty, degree);
            super.onDraw(canvas);
        }
    }

    //根据当前的角度确定圆上点的坐标位置
    private void GetXY(int x, int y, int angle) {
        // The angle is measured clockwise from the top. At 90 degrees, cos is 0 and sin is 1, so
        // the point is the centre shifted right by the radius.
        pointx = (int) (x + raduis * Math.cos((90 - angle) * Math.PI / 180));
        pointy = (int) (y - raduis * Math.sin((90 - angle) * Math.PI / 180));
    }

    /**
     * setdata
     *
     * @param hour  now time hour
     * @param hours hour range
     */
    public void setdata(int hour, int hours) {
        // A zero range would divide by zero below, so either zero resets every angle.
        if (hour == 0 || hours == 0) {
            rangedegree = 0;
            olddegree = 0;
            degree = 0;
        } else {
            // Integer arithmetic: hour 6 of 24 gives 90, and the range is 23*360/24 = 345.
            degree = hour * 360 / hours;
            olddegree = degree;
            rangedegree = (hours - 1) * 360 / hours;
            System.out.printf("rangedegree=%d\n", rangedegree);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach recycled them: the pictures are loaded again.
        if (bitmapOrg.isRecycled())
            bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timerbg);
        if (bitmapIcon.isRecycled())
            bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timer_remove_icon);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycling frees the pixel memory. onAttachedToWindow decodes the pictures again if the
        // view returns.
        if (bitmapOrg != null && !bitmapOrg.isRecycled()) {
            bitmapOrg.recycle();
        }
        if (bitmapIcon != null && !bitmapIcon.isRecycled()) {
            bitmapIcon.recycle();
        }
    }
}
