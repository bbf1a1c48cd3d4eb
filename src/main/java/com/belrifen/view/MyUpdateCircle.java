/*
 * Draws a progress ring: a full dark grey circle with a blue arc laid over it, running clockwise
 * from twelve o'clock. setScale must run before drawing because it sets the stroke style and
 * width. SetProgress turns a percentage into the arc's sweep, and both methods call invalidate to
 * redraw.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class MyUpdateCircle extends View
{

        private Paint mPaint;

        private Shader mShader;

        private int w = 100;

        private int h = 100;
        private int stoke_width=5;
        private int angle=0;



        public MyUpdateCircle(Context context, AttributeSet attrs)
        {

        	super(context, attrs);
        	mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);


        }
        public void setScale(int W,int H)
        {

        	w=W;
        	h=H;
        	mPaint.setColor(Color.rgb(0, 153, 255));
        	mPaint.setStyle(Paint.Style.STROKE);
        	mPaint.setStrokeWidth(stoke_width);
        	invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
        	mPaint.setColor(Color.rgb(58, 58, 58));
        	// Start angle -90 is the top of the oval.
        	RectF oval2=new RectF(stoke_width+0,stoke_width+0,w-stoke_width*2,h-stoke_width*2);
        	canvas.drawArc(oval2, -90,360,false, mPaint);

        	mPaint.setColor(Color.rgb(0, 153, 255));
        	RectF oval=new RectF(stoke_width+0,stoke_width+0,w-stoke_width*2,h-stoke_width*2);
        	canvas.drawArc(oval, -90,angle,false, mPaint);

                super.onDraw(canvas);
        }
        public  void SetProgress(int pro)
        {
        	// Integer maths: 25 gives 90 degrees and 33 gives 118; values above 100 sweep past a
        	// full turn.
        	angle=pro*360/100;
        	invalidate();
        }
}
