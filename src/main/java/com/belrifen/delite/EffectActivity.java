/*
 * Runs the effect screen. Each toggle switch puts the current light, or every selected light when
 * Config.fdevice is the group, into one scene mode. It does this by writing scenemode into the
 * shared Config.lights list, sending checksummed byte frames through Config.SendMsg and saving
 * with Config.WriteList. onResume reads that shared state back into the switches, the sunlight row
 * and the title, and the handler re-runs it on CMD_STATE_UPDATE. Shake mode relies on a
 * ShakeListener that OnShakeBtn starts or stops; each shake sends the next entry of the colour
 * level tables.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrifen.delite.activity.ShowActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.service.ShakeListener;
import com.belrifen.service.danceMusic;
import com.belrifen.view.CustomDialog;

import java.math.BigDecimal;

public class EffectActivity extends Activity implements FrameActivity.OnTabActivityResultListener{
	private ToggleButton musicswbtn;
	private ToggleButton colorswbtn;
	private ToggleButton showswbtn;
	private ToggleButton strobeswbtn;
	private ToggleButton shakeswbtn;
	private ToggleButton candleswbtn;
	private ToggleButton sunlightswbtn;
	private Button mPreviewBtn;
	private TextView titname;
	private RelativeLayout sunLightRl;
	
	 /**
	  * Three parallel tables of ten levels each, read together at the same index by the shake
	  * handler to build one colour frame.
	  */
	 private int[] redLevels = {0x9e, 0x00, 0x32, 0x00, 0x00, 0xff, 0xff, 0xc8, 0x96, 0xff};                                   
     private int[] greenLevels = {0xca, 0x00, 0x96, 0x7d, 0xff, 0xff, 0x00, 0x00, 0x00, 0x00};          
     private int[] blueLevels = {0xca, 0xff, 0xff, 0x7d, 0x00, 0x00, 0x64, 0xc8, 0x00, 0x00};  
     /**
      * Position in the level tables. The shake handler advances it before use, so the first shake
      * uses entry 1, and it wraps from 9 back to 0.
      */
     private int index = 0;
     private ShakeListener mShakeListener;
     /**
      * Debounce flag: cleared on a handled shake and set again 500 ms later, so shakes inside that
      * window are ignored.
      */
     private boolean enShake = true;
     /**
      * Location and zone that OnSunLightBtn packs into the sunlight frame. Being public statics,
      * other code can change them before a frame is built; with timeZoon 8 the zone byte is 8 + 12
      * = 20.
      */
     public static int timeZoon = 8;
	    public static float longitude = 114.17f;
	    public static float latitude = 22.23f;
	    /**
	     * Kept in a field so onDestroy can cancel a pattern started by the shake handler.
	     */
	    private Vibrator vibrator;
		@Override	
		protected void onCreate(Bundle savedInstanceState) {	
			
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.effect);
			
			// Published so other screens can post 1003, 1004 and CMD_STATE_UPDATE to this activity.
			Config.effHandler = mHandler;
			musicswbtn = (ToggleButton)findViewById(R.id.musicswbtn);
			colorswbtn = (ToggleButton)findViewById(R.id.colorswbtn);
			showswbtn = (ToggleButton)findViewById(R.id.showswbtn);
			strobeswbtn = (ToggleButton)findViewById(R.id.strobeswbtn);
			shakeswbtn = (ToggleButton)findViewById(R.id.shakeswbtn);
			candleswbtn = (ToggleButton)findViewById(R.id.candleswbtn);
			sunlightswbtn = (ToggleButton)findViewById(R.id.sunlightswbtn);
			mPreviewBtn = (Button) findViewById(R.id.sunligh_preview_btn);
			titname = (TextView) findViewById(R.id.titname);
			sunLightRl = (RelativeLayout) findViewById(R.id.effect_sunlight);
			mShakeListener = new ShakeListener(this);
			// The listener starts out stopped and only OnShakeBtn starts it, so reopening this
			// screen does not resume shake handling until that switch is pressed again.
			mShakeListener.stop();
			
			mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				
				@Override
				public void onShake() {
					if(enShake) {
						enShake = false;
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								enShake = true;
								
							}
						}, 500);
						index ++;
						if(index == 10)
							index = 0;
						boolean isOnline = false;
						// Frames go only to lights that are selected, connected and already in
						// shake mode; vibration follows once at least one frame has been sent.
						for(int i=0;i< Config.lights.size();i++) {
							if(Config.lights.get(i).isSel) {
								// Checksum is 1 plus signed bytes 2 to 13, stored in byte 14. For
								// index 1 the levels are 0, 0 and 0xff (-1 as a byte), giving 1 +
								// 3 + 0 + 0 - 1 + 100 = 103, which is 0x67.
								byte[] cmd = {0xf,0x0d,0x03,0x00,(byte) redLevels[index],(byte)greenLevels[index],(byte)blueLevels[index],100,0x00,0x00,0,0,0,0,0,(byte)0xff,(byte) 0xff};
								int checksum = 1;
								for(int j=2;j<14;j++) {
									checksum += cmd[j];
								}
								cmd[14] = (byte) (checksum & 0xff);
								if((Config.lights.get(i).mConnectionState == Config.CONNECTED) && (Config.lights.get(i).scenemode == Config.MODE_SHAKE)) {
									
									Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, cmd);
									isOnline = true;
								}
								if(isOnline){
		            				
		          				    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		          				    // Pattern {100,200} with repeat -1 waits 100 ms, vibrates 200
		          				    // ms and does not repeat.
		          				    vibrator.vibrate(new long[]{100,200},-1);
		          				}
							}
						}
					}
				}
			});
			
		}

		@Override
		protected void onDestroy() {
			// Stops any vibration pattern the shake handler left running, and the shake sensor.
			if(vibrator != null)
				vibrator.cancel();
			mShakeListener.stop();
			super.onDestroy();
		}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onResume() {
		
		// Stays true only if every selected light of the group shares one scene mode.
		Boolean islink = true;
		
		if(Config.fdevice == Config.GROUP){
			
			// 255 marks "not yet seen". With no selected light it stays 255, no case below
			// matches, and the switches keep their previous states.
			int scenemode = 255;
			for(int i=0;i<Config.lights.size();i++){
				
				if(Config.lights.get(i).isSel){
					
					if(scenemode==255)
						scenemode =  Config.lights.get(i).scenemode;
					
					if(scenemode!=Config.lights.get(i).scenemode){
						islink = false;
						break;
					}
				}
			}
			
			// style 1 marks a light that supports sunlight mode
			boolean hasNonSunLight = false;
			// The sunlight row shows only when no selected light differs from STYLE_COLORTEMP,
			// which includes the case of no selected light at all.
			for (int i = 0; i < Config.lights.size(); ++i) {
				if(Config.lights.get(i).isSel && Config.lights.get(i).style != Config.STYLE_COLORTEMP) {
					hasNonSunLight = true;
					break;
				}
			}
			if(hasNonSunLight) {
				sunLightRl.setVisibility(View.GONE);
			} else {
				sunLightRl.setVisibility(View.VISIBLE);
			}
		
			if(!islink){
				btnClickFalse();
				mPreviewBtn.setVisibility(View.GONE);
			}else{
				switch(scenemode){
					case Config.MODE_KALE:
						colorswbtn.setChecked(true);
						break;
					case Config.MODE_STROBE:
						strobeswbtn.setChecked(true);
						break;
					case Config.MODE_CANDLE:
						candleswbtn.setChecked(true);
						break;
					case Config.MODE_SUNLIGHT:
						sunlightswbtn.setChecked(true);
						break;
					case Config.MODE_DISCO:
						musicswbtn.setChecked(true);
						break;
					case Config.MODE_SHAKE:
						shakeswbtn.setChecked(true);
						break;
					case Config.MODE_COLOR:
						btnClickFalse();
						break;
				}
			}
		}else{
	
			// Single-device path. Codes 2, 3, 4, 5 and 6 are the same values the colour, strobe,
			// candle, sunlight and music handlers below store in scenemode.
			int pos = Config.getposition(Config.fdevice);
			int mm = Config.lights.get(pos).scenemode;
	
			if(mm == 2)
				colorswbtn.setChecked(true);
			else
				colorswbtn.setChecked(false);
			if(mm==3)
				strobeswbtn.setChecked(true);
			else
				strobeswbtn.setChecked(false);
			if(mm==4)
				candleswbtn.setChecked(true);
			else
				candleswbtn.setChecked(false);
			if(mm==6)
				musicswbtn.setChecked(true);
			else
				musicswbtn.setChecked(false);
			if(mm==8)
				shakeswbtn.setChecked(true);
			else
				shakeswbtn.setChecked(false);
			if(mm==5) {
				sunlightswbtn.setChecked(true);
			}
			else
				sunlightswbtn.setChecked(false);
			if(Config.lights.get(pos).style == Config.STYLE_COLORTEMP) {
				sunLightRl.setVisibility(View.VISIBLE);
			} else {
				sunLightRl.setVisibility(View.GONE);
				
			}if(!sunlightswbtn.isChecked()) {
				mPreviewBtn.setVisibility(View.GONE);
			} else {
				mPreviewBtn.setVisibility(View.VISIBLE);
			}
		}
		
		// With one device there is no list to open, so the title loses its click and its list
		// drawable.
		if(Config.findActivityOnlyOne == 1){
			titname.setClickable(false);
			titname.setCompoundDrawables(null, null, null, null);
		}else{
			titname.setClickable(true);
			Drawable dr = getResources().getDrawable(R.drawable.titlelist);
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set first
			// or nothing shows.
			dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight()); 
			titname.setCompoundDrawables(null, null, dr, null);
		}
		
		String status = "";
		if(Config.fdevice == Config.GROUP) {
			titname.setTextColor(Color.WHITE);
			status = String.format("%s", getString(R.string.group));
		}else{
			Config.Light light = Config.lights.get(Config.getposition(Config.fdevice));
			// A connected light shows the online string in brackets before its name in white; an
			// offline one shows the offline string and a dimmed colour.
			if(light.mConnectionState == Config.CONNECTED) {
				titname.setTextColor(Color.WHITE);
				status = String.format("(%s) %s", getString(R.string.online), light.name);
			} else {
				titname.setTextColor(getResources().getColor(R.color.halfwhite));
				status = String.format("(%s) %s",  getString(R.string.offline), light.name);
			}
		}

		titname.setText(status);
		super.onResume();
	}
		// 按钮特效方法
	private void UpdateBtn(ToggleButton btn,boolean checked){
		btnClickFalse();
		btn.setChecked(checked);
		mPreviewBtn.setVisibility(sunlightswbtn.isChecked() ? View.VISIBLE : View.GONE);
	}	
		//设置灯光
	private void SetLight(int pos){
		int iClr = Config.lights.get(pos).Color;
		byte[] cmd = {0x0f,0x0d,0x03,0x00, (byte) Color.red(iClr),(byte) Color.green(iClr),
				(byte) Color.blue(iClr),(byte) 200,0x00,0x00,0,0,0,0,0,(byte)0xff,(byte) 0xff};

		// Same checksum rule as the shake frame. For white, r, g and b are -1 each as bytes and
		// 200 is -56, so 1 + 3 - 3 - 56 = -55, and -55 & 0xff gives 0xC9.
		int checksum = 1;
		for(int i=2;i<14;i++){
			checksum += cmd[i];
		}
		cmd[14] = (byte) (checksum & 0xff);

		Config.SendMsg(null, Config.BLE_EFF_COLOR, pos, cmd);
	}
	
	//按钮事件
/*Music*/	
	public void OnMusicBtn(View view){
		
		if(musicswbtn.isChecked()){	
			// From API 23 the request goes through the frame handler as 1002. Below that it goes
			// straight to 1003 here. Unchecking goes to 1003, which puts the lights back.
			if (Build.VERSION.SDK_INT >= 23) {
				Config.frameHandler.sendEmptyMessage(1002);
			}else{
				
				mHandler.sendEmptyMessage(1003);
			}
		}
		else
			mHandler.sendEmptyMessage(1003);

	}

	
	/**
	 * Receives 1003 and 1004, posted locally or through Config.effHandler, plus CMD_STATE_UPDATE,
	 * and runs them on the main thread.
	 */
	private Handler mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what){
					case 1003: {
						// The dance thread is started only when the music switch is on. Scene mode
						// and the colour resend below happen in both states, 6 when on and 0 when
						// off.
						if(musicswbtn.isChecked()){
						if(Config.danceMusic == null){
	        				Config.danceThread = new danceMusic();
	        			} 
	        			Config.danceThread.start();
						}
	        			UpdateBtn(musicswbtn,musicswbtn.isChecked());
	      			//scene mode 6 = Music Light
	        			if(Config.fdevice == Config.GROUP){
	        			
	        				// No connection check here: SetLight is called for every selected
	        				// light, online or not.
	        				for(int i=0;i<Config.lights.size();i++){
	        					if(Config.lights.get(i).isSel){
	        						Config.lights.get(i).scenemode = musicswbtn.isChecked() ? 6 : 0;
	        						SetLight(i);
	        					}
	        				}
	        			}else{
	        				Config.lights.get(Config.getposition(Config.fdevice)).scenemode = musicswbtn.isChecked() ? 6: 0;
	        				SetLight(Config.getposition(Config.fdevice));
	        			}
	        			Config.WriteList();
	        			
	        			break;
	        		}case 1004:{
	        			// Only unchecks the switch; no frame is sent and the list is not saved.
	        			musicswbtn.setChecked(false);
	        			break;
	        		}
		  case Config.CMD_STATE_UPDATE:{
			  // Re-runs the whole refresh so switches and title match the updated shared state.
			  onResume();
			  break;
		  }
		       
				}
			}
	};
		
	@Override
	public void onTabActivityResult(int requestCode, int resultCode,
			Intent data) {

	}
	/*颜色*/
	public void OnColorBtn(View view){
		byte[] cmd = {0x0f,0x0b,0x12,0x00,0x00,0x02,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xff,(byte) 0xff};
		if(colorswbtn.isChecked())
			cmd[4] = 0x02;
		else
			cmd[4] = 0x00;
		// Checksum covers bytes 2 to 11 and goes into byte 12. When on it is 1 + 18 + 2 + 2 = 23
		// (0x17); when off it is 21 (0x15).
		int checksum = 1;
		for(int i=2;i<12;i++){
			checksum += cmd[i];
		}
		cmd[12] = (byte) (checksum & 0xff);
		
		// scenemode is stored for every selected light even when offline, but frames go only to
		// connected ones. The stored colour is resent before the effect frame.
		if(Config.fdevice == Config.GROUP){
				
			for(int i=0;i<Config.lights.size();i++){
				if(Config.lights.get(i).isSel){
					Config.lights.get(i).scenemode = colorswbtn.isChecked() ? 2: 0;
					if(Config.lights.get(i).mConnectionState == Config.CONNECTED){
						SetLight(i);
						Config.SendMsg(null, Config.BLE_EFF_COLOR, i, cmd);	
					}
				}
			}

		}else{
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode = colorswbtn.isChecked() ? 2 : 0;
			if(Config.lights.get(Config.getposition(Config.fdevice)).mConnectionState == Config.CONNECTED){
				SetLight(Config.getposition(Config.fdevice));
				Config.SendMsg(null, Config.BLE_EFF_COLOR, Config.getposition(Config.fdevice), cmd);
			}
		}
		UpdateBtn(colorswbtn,colorswbtn.isChecked());
		Config.WriteList();
	}
	/*秀字*/
	public void OnShowBtn(View view){


		// Opens ShowActivity and marks the lights MODE_SHOW. No frame is sent from here and the
		// list is not saved.
		Intent intent = new Intent();

		intent.setClass(this, ShowActivity.class);

		startActivity(intent);
		btnClickFalse();
		if(Config.fdevice == Config.GROUP){
			for(int i=0;i<Config.lights.size();i++){
				if(Config.lights.get(i).isSel){
					Config.lights.get(i).scenemode = Config.MODE_SHOW;
				}
			}
		}else{
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_SHOW;
			
		}
	}
	/*频闪*/
	public void OnStrobeBtn(View view){

			// The confirmation dialog appears only when turning strobe on. Cancel turns the switch
			// back off without sending; turning off skips the dialog.
			if(strobeswbtn.isChecked()){
			
				new CustomDialog.Builder(this)
				.setMessage(R.string.strobe_hint)
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						
						strobeswbtn.setChecked(false);
					}
				} )
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
		
						strobeswbtn.setChecked(true);
		    			setCmd();
					}
				} )
				.create()
				.show(); 
	}else
		setCmd();
	}
	
	/**
	 * Builds the strobe frame, mode byte 4 = 0x03, with checksum 1 + 18 + 3 + 2 = 24 (0x18), or 21
	 * when off.
	 */
	private void setCmd(){
		byte[] cmd = {0x0f,0x0b,0x12,0x00,0x00,0x02,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xff,(byte) 0xff};
		if(strobeswbtn.isChecked())
			cmd[4] = 0x03;
		else
			cmd[4] = 0x00;
		int checksum = 1;
		for(int i=2;i<12;i++){
			checksum += cmd[i];
		}
		cmd[12] = (byte) (checksum & 0xff);

		
		if(Config.fdevice == Config.GROUP){
			
			for(int i=0;i<Config.lights.size();i++){
				if(Config.lights.get(i).isSel){
						Config.lights.get(i).scenemode = strobeswbtn.isChecked() ? 3: 0;
						Config.SendMsg(null, Config.BLE_EFF_STROBE, i, cmd);
						
						// Spaces the per-light sends 50 ms apart, so with four selected lights the
						// loop takes at least 200 ms.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}

		}else{
			// The single-device path sends whatever the connection state.
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode = strobeswbtn.isChecked() ? 3 : 0;
			Config.SendMsg(null, Config.BLE_EFF_STROBE, Config.getposition(Config.fdevice), cmd);
		}
		UpdateBtn(strobeswbtn,strobeswbtn.isChecked());
		Config.WriteList();
	}
	/*蜡烛*/
	public void OnCandleBtn(View view){
		// Byte 4 is 0x04 when checked and 0 when not, as in the other effect frames. The checksum
		// is 1 + 18 + 4 + 2 = 25 (0x19) when checked.
		byte[] cmd = {0x0f,0x0b,0x12,0x00,(byte) (candleswbtn.isChecked() ? 0x04 : 0x00),0x02,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xff,(byte) 0xff};
		int checksum = 1;
		for(int i=2;i<12;i++){
			checksum += cmd[i];
		}
		cmd[12] = (byte) (checksum & 0xff);

		if(Config.fdevice == Config.GROUP){
			
			for(int i=0;i<Config.lights.size();i++){
				if(Config.lights.get(i).isSel){
						Config.lights.get(i).scenemode = candleswbtn.isChecked() ? 4: 0;
						// The stored colour is resent before each candle frame, and group sends
						// are spaced 50 ms apart as in strobe.
						SetLight(i);
						Config.SendMsg(null, Config.BLE_EFF_CANDLE, i, cmd);
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}

		}else{
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode = candleswbtn.isChecked() ? 4 : 0;
			SetLight(Config.getposition(Config.fdevice));
			Config.SendMsg(null, Config.BLE_EFF_CANDLE, Config.getposition(Config.fdevice), cmd);
		}
		UpdateBtn(candleswbtn,candleswbtn.isChecked());
		Config.WriteList();
	}
	/*摇晃*/
	public void OnShakeBtn(View view){
		// Turning shake off sets MODE_COLOR rather than 0, unlike the other effects.
		if(Config.fdevice == Config.GROUP){
			
			for(int i=0;i<Config.lights.size();i++){
				if(Config.lights.get(i).isSel){
					if(shakeswbtn.isChecked()){
						Config.lights.get(i).scenemode = Config.MODE_SHAKE;
						SetLight(i);
					}else
					Config.lights.get(i).scenemode = Config.MODE_COLOR;
				}
			}
		
		}else{
			if(shakeswbtn.isChecked()){
				Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_SHAKE;
				SetLight(Config.getposition(Config.fdevice));
			}
			else
				Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_COLOR;
		
		}
		
		boolean enable = false;
		// Scans every light, selected or not, so the listener keeps running while any light in the
		// list is still in shake mode.
		for(int i = 0 ; i < Config.lights.size(); ++i) {
			if(Config.lights.get(i).scenemode == Config.MODE_SHAKE) {
				enable = true;
			}
		}
		if(enable) {
			mShakeListener.start();
		} else {	
			mShakeListener.stop();
		}
		
		UpdateBtn(shakeswbtn,shakeswbtn.isChecked());
		Config.WriteList();
	}
	
	public void OnSunLightBtn(View view){
		if(sunlightswbtn.isChecked()) {
			// In a group, one selected light that is off or of another style cancels the whole
			// request before anything is sent.
			if(Config.fdevice == Config.GROUP){
				for(int i = 0 ; i < Config.lights.size(); ++i) {
					Config.Light light = Config.lights.get(i);
					// In a group, the switch falls back to off unless every selected light is on
					// and of style 1.
					if(light.isSel && (!light.isOn || light.style != Config.STYLE_COLORTEMP)) {
						sunlightswbtn.setChecked(false);
						mPreviewBtn.setVisibility(View.GONE);
						return;
					}
				}
			} else {
				int pos = Config.getposition(Config.fdevice);
				// The single-device path rejects only STYLE_COLOR and lets other styles through.
				if(Config.lights.get(pos).style == Config.STYLE_COLOR) {
					sunlightswbtn.setChecked(false);
					mPreviewBtn.setVisibility(View.GONE);
					return;
				}
			}
		}
		boolean sendBrightness = true;
		if(sunlightswbtn.isChecked() == true) {
			// sun light
			sendBrightness = true;
		} else {
			// normal
			sendBrightness = false;
		}
		
		byte[] cmd;
		if(sendBrightness) {
			String temp;
  			// BigDecimal built from the float keeps its exact binary value, so with ROUND_DOWN
  			// 114.17f becomes 114.16 and 22.23f becomes 22.22. The two digits after the dot (16
  			// and 22, or 10 for a tenth) are what goes into bytes 8 and 10.
  			temp = new BigDecimal(longitude).setScale(2,BigDecimal.ROUND_DOWN).toPlainString(); 
  			
  			String temp1[] =  temp.split("[.]");;
  			temp = new BigDecimal(latitude).setScale(2,BigDecimal.ROUND_DOWN).toPlainString(); 
  			
  			String temp2[] =  temp.split("[.]");

	   			// With the default values, longitude + 180 = 294.17 gives 294, split into 294 /
	   			// 256 = 1 and 294 & 0xff = 38. Latitude + 90 = 112.23 gives 112.
	   			cmd = new byte[]{
	   					0x0f,0x0b,0x12,0x00,0x05,0x02,
	   					(byte) (((int) (longitude + 180))/256),
		       			(byte) (((int) (longitude + 180)) & 0x000000FF),/*long data*/
	   					(byte)Integer.parseInt(temp1[1]),
		       			(byte) ((int)(latitude + 90)), 	 
		       			(byte)Integer.parseInt(temp2[1]),
	   					(byte)(timeZoon+12),
	   					0x00,(byte)0xFF,(byte) 0xFF};
		} else {
			cmd = new byte[]{0x0f,0x0b,0x12,0x00,0x00,0x02,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xff,(byte) 0xff};
			
		}
		
		// For the default sunlight frame, bytes 2 to 11 sum to 18 + 5 + 2 + 1 + 38 + 16 + 112 + 22
		// + 20 = 234, so the checksum is 235 (0xEB).
		int checksum = 1;
		for(int i=2;i<12;i++){
			checksum += cmd[i];
		}
		cmd[12] = (byte) (checksum & 0xff);

		if(Config.fdevice == Config.GROUP){
			for(int i=0;i<Config.lights.size();i++){
				// Only selected STYLE_COLORTEMP lights are changed. For connected ones the
				// brightness frame is sent before the effect frame, in both states.
				if(Config.lights.get(i).isSel && Config.lights.get(i).style == Config.STYLE_COLORTEMP) {
						Config.lights.get(i).scenemode = sendBrightness ? 5: 0;
						if(Config.lights.get(i).mConnectionState == Config.CONNECTED)
						{
							byte[] cmdbr =getCmd(Config.lights.get(i).br);
							Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, cmdbr);
							Config.SendMsg(null, Config.BLE_EFF_COLOR, i, cmd);
						}
				}
			}

		}else{
			int mPos = Config.getposition(Config.fdevice);
			Config.Light light = Config.lights.get(mPos);
			if(light.style == Config.STYLE_COLORTEMP) {
				Config.lights.get(mPos).scenemode = sendBrightness ? 5 : 0;
				if(light.mConnectionState == Config.CONNECTED) {
					// For a single light the brightness frame goes only when turning sunlight on;
					// turning it off sends only the zeroed effect frame.
					if(sendBrightness)
					{
						byte[] cmdbr =getCmd(light.br);
						Config.SendMsg(null, Config.BLE_CTRL_COLOR, mPos, cmdbr);
					}
					Config.SendMsg(null, Config.BLE_EFF_COLOR, mPos, cmd);
				}
			}
		}
		UpdateBtn(sunlightswbtn, sendBrightness);
		Config.WriteList();
	}
	
	/**
	 * Builds a 17-byte frame carrying br in byte 7 and 0x01 in byte 9, with everything else zero
	 * apart from the header and trailer. br is cast to a byte, so 256 and above wrap.
	 */
	public	byte[] getCmd(int br)
	{
		byte[] cmdbr = new byte[17];
		 cmdbr[0] = (byte)0x0f;
	 	 cmdbr[1] = 0x0d;
	 	 cmdbr[2] = 0x03;
		 cmdbr[3] = (byte)0x00;
		 cmdbr[4] = 0x0;
		 cmdbr[5] = 0x0;
		 cmdbr[6] = 0x0;
		
		 cmdbr[7] = (byte)br;
		 
		 cmdbr[8] = (byte)0x0;
		 
		 cmdbr[9] = (byte)0x01;
		 cmdbr[10] = 0x0;
		 cmdbr[11] = 0x0;
		 cmdbr[12] = 0x0;
		 cmdbr[13] = (byte)0x0;
		 cmdbr[14] = (byte)0x0;
		 cmdbr[15] = (byte)0xff;
		 cmdbr[16] = (byte)0xff;
		 // Checksum is 1 + 3 + br + 1, so br 100 gives 105 (0x69).
		 int checksum = 1;
			for(int i=2;i<14;i++){
				checksum += cmdbr[i];
			}
			cmdbr[14] = (byte) (checksum & 0xff);
		 return cmdbr;
	}
	
	/**
	 * Shows the device list from Config.selAdapter in a dialog. Picking a row closes it and
	 * refreshes the screen for the new choice.
	 */
	public void OnDevItem(View view){
		AlertDialog.Builder builder=new AlertDialog.Builder(EffectActivity.this); //先得到构造器
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.devlist, null);
		ListView list = (ListView)layout.findViewById(R.id.devlistview);
		list.setAdapter(Config.selAdapter);
		builder.setView(layout); //设置对话框的显示内容
		final AlertDialog dlg = builder.show();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        			@Override
        			public void onItemClick(AdapterView<?> arg0,
        					View arg1, int arg2, long arg3) {
        			
        				// The tapped row position becomes Config.fdevice, which later reads map
        				// through Config.getposition.
        				Config.fdevice = arg2;
        				System.out.printf("fdevice=%d\n", Config.fdevice);
        				dlg.dismiss();
    					onResume();
        			}
        });
	}
	/*改变灯*/
	public void OnDevList(View view){
		// Hands the request to the frame's handler as CMD_SHOW_LEFT; this screen does nothing
		// else.
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
	}
	//设置
	public void OnSet(View view){
    
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_RIGHT);
	}
	
	public void OnPreviewSunlight(View view) {
		Intent sunLight = new Intent();
		sunLight.setClass(this, SunLightActivity.class);
		// Started with request code 4 from this screen, which the frame starts as an activity.
		startActivityForResult(sunLight, 4);
	}
	
/*把所有按钮状态变为false*/
	private void btnClickFalse(){
		musicswbtn.setChecked(false);
		colorswbtn.setChecked(false);
		strobeswbtn.setChecked(false);
		shakeswbtn.setChecked(false);
		candleswbtn.setChecked(false);
		sunlightswbtn.setChecked(false);
	}
	
	
	/**
	 * Shows a non-cancelable message dialog whose OK button only closes it. Any exception from
	 * building or showing it is printed and swallowed.
	 */
	public static void hint(Context context,int msgId){

		try{
			new android.app.AlertDialog.Builder(context)
			.setMessage(context.getString(msgId,context))
			.setCancelable(false)
			.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			} )
			.show();
		}catch (Exception e){
			e.printStackTrace();
		}

			
	}
}
