/*
 * Draws a colour disc with a marker that glides toward random points on a circle inside the disc
 * when untouched, and follows the finger while touched. Each frame, setBitmap renders the disc and
 * marker into a fresh off-screen bitmap and stores the disc pixel under the marker in colorpixel.
 * A handler loop started in the constructor passes that colour to the listener every 500 ms until
 * the view leaves its window. Touch handling and window attachment share isDetached: while it is
 * true, onDraw only redraws the last bitmap and stops scheduling frames.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("DrawAllocation")
public class ColorPickerView extends View {
    
    /**
     * Marker position in view pixels; onMeasure resets it to the view centre.
     */
    private int currentX,currentY;
    /**
     * Last non-zero disc colour sampled under the marker; it stays 0 until a sample lands on a
     * non-zero pixel.
     */
    private int colorpixel;
    /**
     * Current glide target; a new one is picked only after the marker has reached the previous
     * one.
     */
    private Point aimPoint;
    private int pixMove = 0;

    private Paint paint,bPaint;
    private Bitmap bgBitmap;
    private Bitmap barBitmap;
    private RectF barRectF;
    private float widthScale,HeightScale;
    private float radius;
    
    private RectF bgRectF;
    
    /**
     * Starts true so that the first onDraw picks a target before it computes deltas from aimPoint.
     */
    private boolean isReached = true;
    
    private boolean isDetached = false;
    
    private ColorChooseListener colorChooseListener;
    
    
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

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    
    /**
     * Reports colorpixel every 500 ms, changed or not, by re-posting message 0 to itself;
     * onDetachedFromWindow removes that message to end the loop.
     */
    Handler handler = new Handler(){
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if(colorChooseListener != null)
            {
                colorChooseListener.onColorChoosed(colorpixel);
            }
            handler.sendEmptyMessageDelayed(0, 500);
        }
    };



    /**
     * Step in pixels per axis per frame; onDraw passes it to setSpeed, which stores the same value
     * back.
     */
    private  int  EVERY_MOVE_DISTANCE=5;
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        setSpeed(EVERY_MOVE_DISTANCE);
        // While a finger is down the marker stays where the touch put it.
        if(isDetached)
        {
            canvas.drawBitmap(mbBitmap, 0, 0, null);
            return;
        }
        if(isReached)
        {
            isReached = false;
            // getPoint also sets radius, which onTouchEvent reads when clamping touches.
            aimPoint = getPoint();
        }
        int deltX = aimPoint.x-currentX;
        int deltY = aimPoint.y-currentY;

        double delt = Math.sqrt((deltX*deltX)+(deltY*deltY));

        // When the marker already sits on the target, isReached is set so the next frame picks a
        // new point.
        if(delt == 0)
        {
            isReached = true;
        }

        // 是否到达正确位置
        if (deltX < 0){

            // Overshoot is clamped: moving from x 100 toward 97, the step gives 95, aim minus
            // current is 2, so x snaps to 97.
            currentX -= EVERY_MOVE_DISTANCE;

            if (aimPoint.x - currentX > 0) {
                currentX = aimPoint.x;
                deltX = 0;
            }
        }


        // Each axis steps on its own, so the path runs diagonally until one axis arrives, then
        // straight along the other.
        if (deltX > 0){
            currentX += EVERY_MOVE_DISTANCE;

            if (aimPoint.x - currentX < 0) {
                currentX = aimPoint.x;
            }
        }

        if (deltY < 0){
            currentY -= EVERY_MOVE_DISTANCE;

            if (aimPoint.y - currentY > 0) {
                currentY = aimPoint.y;
                deltY = 0;
            }
        }


        if (deltY > 0){
            currentY += EVERY_MOVE_DISTANCE;

            if (aimPoint.y - currentY < 0) {
                currentY = aimPoint.y;
            }
        }


        setBitmap(currentX, currentY);
        canvas.drawBitmap(mbBitmap, 0, 0, null);

        // Frames repeat every 100 ms; touching or detaching sets isDetached and ends this chain,
        // and touch-up restarts it through invalidate.
        if(!isDetached)
            postInvalidateDelayed(100L);

        
    }
    
    private Bitmap mbBitmap;
    
    /**
     * bgRectF is the largest square centred in the view, and the scales map view pixels inside it
     * to disc bitmap pixels: a 1080 by 1920 view gives a square from y 420 to 1500, and a
     * 540-pixel-wide bitmap gives widthScale 0.5.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if(wSize>hSize)
            bgRectF = new RectF((wSize-hSize)/2, 0, (wSize-hSize)/2+hSize, hSize);
        else
            bgRectF = new RectF(0, (hSize-wSize)/2, wSize, (hSize-wSize)/2+wSize);
        
        widthScale = bgBitmap.getWidth()/bgRectF.width();
        HeightScale = bgBitmap.getHeight()/bgRectF.height();
        
        currentX = wSize/2;
        currentY = hSize/2;
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    private void setBitmap(int currentX,int currentY)
    {
        // Every call builds a new view-sized ARGB_8888 bitmap, so the previous one is recycled
        // first.
        if(mbBitmap != null && !mbBitmap.isRecycled())
            mbBitmap.recycle();
            
        mbBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(mbBitmap);
        canvas.drawBitmap(bgBitmap, null,bgRectF,bPaint);
        
        // Offsets are relative to the square; in the example view, a marker at (540, 960) becomes
        // (540, 540), sampled at (270, 270) after scaling.
        int colorX = (int) (currentX-bgRectF.left);
        int colorY = (int) (currentY-bgRectF.top);

        // The marker rectangle is centred on the origin and moved 7 pixels down, then placed by
        // translating the canvas to the marker position.
        barRectF.left = -barBitmap.getWidth()/2;
        barRectF.top = -barBitmap.getHeight()/2+7;
        barRectF.right = barBitmap.getWidth()/2;
        barRectF.bottom = barRectF.top+barBitmap.getHeight();
        
        if(bgRectF.contains(currentX, currentY))
        {
            int color = bgBitmap.getPixel((int)(colorX*widthScale), (int)(colorY*HeightScale));
            // A pixel value of 0 keeps the previous colour.
            if(color!=0)
            {
                colorpixel = color;

                paint.setColor(colorpixel);   
            }
        }
        
        canvas.translate(currentX, currentY);
        canvas.drawBitmap(barBitmap,null,barRectF , bPaint);

    }
    

    // 随机抽取范围内的点
    private Point getPoint(){

        // The target lies on a circle around the view centre whose radius is half the disc square
        // minus the marker bitmap width.
        int centX = getMeasuredWidth()/2;
        int centY = getMeasuredHeight()/2;
        radius = (bgRectF.right-bgRectF.left)/2;
        radius = radius - barBitmap.getWidth();
        double degree = Math.random()*360;
        int y = (int) (radius * Math.sin(degree) + centY);
        int x = (int) (radius * Math.cos(degree) + centX);

        return new Point(x, y);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int cX = (int) event.getX();
        int cY = (int) event.getY();
        
        int centX = getWidth()/2;
        int centY = getHeight()/2;
        // Touches farther than radius from the centre are pulled onto radius minus 1 along the
        // same ray: with radius 200 and a touch 400 px right of centre, scale is 199/400, so the
        // marker sits 199 px right.
        int length = (int) Math.sqrt((centX-cX)*(centX-cX)+(centY-cY)*(centY-cY));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Setting isDetached freezes the glide so the marker stays under the finger.
                isDetached = true;
                if(length>radius)
                {
                    float scale = (radius-1)/length;
                    currentX = (int) ((cX-centX)*scale+centX);
                    currentY = (int) ((cY-centY)*scale+centY);
                }else {
                    currentX = (int) cX;
                    currentY = (int) cY;
                }
                setBitmap(currentX, currentY);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if(length>radius)
                {
                    float scale = (radius-1)/length;
                    currentX = (int) ((cX-centX)*scale+centX);
                    currentY = (int) ((cY-centY)*scale+centY);
                }else {
                    currentX = (int) cX;
                    currentY = (int) cY;
                }
                
                setBitmap(currentX, currentY);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // On release the glide resumes from the touch position toward the kept aimPoint,
                // or toward a new one if the marker had reached it.
                isDetached = false;
     
                invalidate();
                
                break;
        }
        return true;
    }
    
    
    public interface ColorChooseListener{
        public void onColorChoosed(int color);
    }
    
    public void setColorChooseListener(ColorChooseListener colorChooseListener) {
        this.colorChooseListener = colorChooseListener;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: colour reports and redraws start again.
        if(isDetached)
        {
            isDetached = false;
            handler.sendEmptyMessage(0);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching sets the same flag used while touching, which lets onAttachedToWindow restart
        // the report loop.
        isDetached = true;
        handler.removeMessages(0);
    }

    public void  setSpeed(int speed) {
        EVERY_MOVE_DISTANCE=speed;
    }

}
