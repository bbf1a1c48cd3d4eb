/*
 * Shows a radar scan and draws an icon for each light that appears in Config.newlights while the
 * scan runs. onCreate empties that list, registers mHandler as Config.scanHandler and schedules
 * the exit. onResume starts an UPDATE_WHAT loop that polls the list every 100 ms. The exit moves
 * to FrameActivity after 5 s on a first scan or 15 s otherwise, or at once from the title button,
 * which also sends BLE_SCAN_STOP to Config.Mhandler.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.RadarScanView;

@SuppressLint("HandlerLeak")
public class ScanActivity extends Activity{
	
	private static final int EXITWIN_WHAT = 9001;
	private static final int UPDATE_WHAT = 9002;
	private RelativeLayout titleRl;
	private Button titleBt;
	private RadarScanView scanview;
	private RelativeLayout scanlayout;
	
	/**
	 * Radar radius in pixels, 300 until RadarScanView reports its own through the listener set in
	 * onCreate.
	 */
	private int mRadius = 300;
	
	/**
	 * Number of icons drawn so far, which is also the index in Config.newlights of the next light
	 * to draw.
	 */
	private int scnum=0;
	
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXITWIN_WHAT:
				// Clearing every pending message stops the UPDATE_WHAT loop and drops a timed exit
				// that is still scheduled when the button got there first, so this case runs once.
				mHandler.removeCallbacksAndMessages(null);
				scanview.stopRadar();
				Intent intent=new Intent();
				intent.setClass(ScanActivity.this, FrameActivity.class);
				startActivity(intent);
				finish();
				break;
				
			case UPDATE_WHAT:
				updatedata();
				mHandler.sendEmptyMessageDelayed(UPDATE_WHAT, 100);
				break;
			}
		};
	};
	
	private void updatedata(){
		System.out.println("base.config.newlights.size  :"+Config.newlights.size());
		// At most one icon is added per 100 ms tick, so several lights found together appear one
		// after another.
		if((Config.newlights.size()>scnum)){
			RelativeLayout.LayoutParams lp=null;
			ImageView imageview=new ImageView(this);
			System.out.println("radius===" + mRadius);
			System.out.println("config.newlights.size  :"+Config.newlights.size());
			if(Config.newlights.get(scnum).style==Config.STYLE_CANDLE){
				imageview.setImageResource(R.drawable.scancandle);
			}else if(Config.newlights.get(scnum).style==Config.STYLE_STRIP){
				imageview.setImageResource(R.drawable.scanstrip);
			}else{
				imageview.setImageResource(R.drawable.scanbulb);
			}
			lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Math.random() is in [0,1), so each margin falls in (100, mRadius+100]; with radius
			// 300 that is between 100 and 400 pixels after the int cast.
			lp.leftMargin = (int) ((double)mRadius - Math.random()*(double)mRadius+(double)100);
			lp.topMargin = (int) ((double)mRadius - Math.random()*(double)mRadius+(double)100);
			
			scanlayout.addView(imageview, lp);
			scnum++;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scanview);
		// Emptied so that scnum, starting at 0, lines up with the first light found in this scan.
		Config.newlights.clear();
		titleRl=(RelativeLayout) findViewById(R.id.scanview_title);
		titleBt=(Button) findViewById(R.id.titleBt);
		
		scanlayout=(RelativeLayout) findViewById(R.id.scanlayout);
		scanview=(RadarScanView) findViewById(R.id.scanview);
		scanview.initRadiusLinster(new RadarScanView.CallRadiusLinster() {
			
			@Override
			public void callCadius(int radius) {
				mRadius = radius;
			}
		});
		Config.scanHandler=mHandler;
		if(Config.isFistScan) titleRl.setVisibility(View.GONE);
		else titleRl.setVisibility(View.VISIBLE);
		titleBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Config.Mhandler.sendEmptyMessage(Config.BLE_SCAN_STOP);
				mHandler.sendEmptyMessage(EXITWIN_WHAT);
			}
		});
		if(Config.isFistScan){
			mHandler.sendEmptyMessageDelayed(EXITWIN_WHAT, 5000);
		}else mHandler.sendEmptyMessageDelayed(EXITWIN_WHAT, 15000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.sendEmptyMessageDelayed(UPDATE_WHAT, 300);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the scan can end only through the timer or the title button.
		if(keyCode==KeyEvent.KEYCODE_BACK) 
			return true;
		return super.onKeyDown(keyCode, event);
	}


}
