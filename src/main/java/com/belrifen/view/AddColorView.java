/*
 * Shows a picture with pointer markers for scene lights layered over it, and stacks four children
 * in the order they are added: the source image, a fixed background image, an overlay image and a
 * ChooseThemeView. Later children draw on top, so the ChooseThemeView draws last and gets touches
 * first. setSrcBitmap picks the picture and hands the same bitmap to the ChooseThemeView, which
 * samples marker colours from it.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.io.File;

public class AddColorView extends ViewGroup
{
	private ImageView srcImageview, circleImageview, bgImageview;
	private int width, height;
	ChooseThemeView colorView;
	
	public AddColorView(Context context)
	{
		super(context);
		init();
	}
	public AddColorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public AddColorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ChooseThemeView getChooseThemeView()
	{
		return colorView;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Children are measured against the shorter side, e.g. 1080x1920 gives 1080 for both axes,
		// but onLayout still gives each child the full bounds.
		int min = width>height?height:width;
		for(int i=0; i<getChildCount(); i++)
		{
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(min, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(min, MeasureSpec.AT_MOST));
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		
		// Children are laid out only when the bounds changed, and each one fills the whole group
		// from its own top-left corner.
		if(changed)
		{
			for(int i=0; i<getChildCount(); i++)
			{
			 getChildAt(i).layout(0, 0, r - l, b - t);		
			}
		}
	}
	
	
	private void init() {
		srcImageview = new ImageView(getContext());
		addView(srcImageview);
		bgImageview = new ImageView(getContext());
		addView(bgImageview);
		bgImageview.setImageResource(R.drawable.scenebg1);
		circleImageview = new ImageView(getContext());
		addView(circleImageview);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.addbg);
		circleImageview.setImageBitmap(bitmap);
		colorView = new ChooseThemeView(getContext());
		addView(colorView);
		// The marker count comes from the scene's light list once, at construction, so lights
		// added later are not reflected here.
		colorView.setIconNums(Config.newscene.SceneLight.size());
		
	}
	
	public void setSrcBitmap(String picpath)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colorwheel);
		// The path is saved before any check, so it is recorded even when the file turns out not
		// to exist.
		Config.savepath(picpath);
		// The literal string "null" selects the built-in colour wheel resource instead of a file.
		if (picpath.equals("null")) {

			srcImageview.setImageBitmap(bitmap);
			colorView.setSrcBitmap(bitmap);
			
		} else {
			File file1 = new File(picpath);
			if (!file1.exists()) {
				// A missing file leaves both images as they were and skips the redraw.
				return;
			} else {
				src = BitmapFactory.decodeFile(picpath);
				srcImageview.setImageBitmap(src);
				colorView.setSrcBitmap(src);
			}

		}
		invalidate();
	}
	
	private Bitmap src;
	
	public void setOnPullListener(ChooseThemeView.onPullListener pullListener)
	{
		colorView.setOnPullListener(pullListener);
	}
	
}
