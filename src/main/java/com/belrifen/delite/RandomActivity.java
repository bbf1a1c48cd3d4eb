/*
 * Edits a device's random-mode schedule: an on/off switch, start and stop times, and a set of
 * weekdays. On creation it shows defaults, checks today's weekday and requests the current rule
 * through Config.SendMsg; a BLE_GET_RANDOM message reaching mHandler is parsed by AnalyRandom and
 * redrawn by ShowInterface. Saving validates the time window and weekday choice, then setData
 * packs everything into a 15-byte frame with a checksum and sends it. The fields sTime, eTime,
 * enable and day are shared by the UI callbacks, the parser and the packer.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.CustomToast;

import java.util.Calendar;

public class RandomActivity extends Activity{
	private ToggleButton enablebtn;
	private TextView starttime,stoptime;
	private RelativeLayout startRl,finishRl,repeatRl;
	/**
	 * Each time array holds {hour, minute} on a 24-hour clock, as the pickers are opened in
	 * 24-hour mode.
	 */
	private int[] sTime=new int[]{8,0};
	private int[] eTime=new int[]{12,0};
	private boolean enable=false;
	/**
	 * Weekday bitmask in which bit i stands for checkday[i].
	 */
	private int day=1;
	private CheckBox checkday[]=new CheckBox[7];
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.random);
		enablebtn=(ToggleButton) findViewById(R.id.enablebtn);
		starttime=(TextView) findViewById(R.id.starttime);
		stoptime=(TextView) findViewById(R.id.stoptime);
		
		for(int i=0;i<7;i++){
			// Boxes are found by offsetting from R.id.weekday1, so the seven view ids must be
			// consecutive.
			checkday[i]=(CheckBox) findViewById(R.id.weekday1+i);
			checkday[i].setText(getResources().getStringArray(R.array.weeklist)[i]);
			checkday[i].setOnClickListener(onClickListener);
		}
		startRl=(RelativeLayout) findViewById(R.id.random_start_rl);
		finishRl=(RelativeLayout) findViewById(R.id.random_finish_rl);
		repeatRl=(RelativeLayout) findViewById(R.id.random_repeat_rl);
		// Exposes mHandler through Config.randomHandler for code elsewhere to post to.
		Config.randomHandler=mHandler;
		startRl.setVisibility(View.INVISIBLE);
		finishRl.setVisibility(View.INVISIBLE);
		repeatRl.setVisibility(View.INVISIBLE);
		// Defaults of 08:00 to 20:00 are shown until a device reply overwrites them.
		sTime[0]=8;
		sTime[1]=0;
		eTime[0]=20;
		eTime[1]=0;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the box index;
		// Wednesday (4) checks checkday[3].
		int dayofweek=Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		checkday[dayofweek-1].setChecked(true);
		checkday[dayofweek-1].setTextColor(Color.WHITE);
		starttime.setText(String.format("%02d:%02d", sTime[0],sTime[1]));
		stoptime.setText(String.format("%02d:%02d", eTime[0],eTime[1]));
		GetRandom();
	}
	
	private void GetRandom(){
		Config.SendMsg(mHandler, Config.BLE_GETRULE, Config.getposition(Config.fdevice), new byte[] { 0x0f, 0x05, 0x18, 0x00, 0x00, 0x00, 0x19, (byte) 0xff, (byte) 0xff });
	}
	
	View.OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Derives the box index from the view id, the same way onCreate assigned the ids.
			int index=v.getId()-R.id.weekday1;
			if(checkday[index].isChecked()){
				checkday[index].setTextColor(Color.WHITE);
			}else{
				checkday[index].setTextColor(getResources().getColor(R.color.myblack));
			}
			checkday[index].setText(getResources().getStringArray(R.array.weeklist)[index]);
			System.out.printf("id=%x\n", v.getId());
		}
	};
	
	public void OnStart(View v){
		TimePickerDialog timepick=new TimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				sTime[0]=hourOfDay;
				sTime[1]=minute;
				starttime.setText(String.format("%02d:%02d", sTime[0],sTime[1]));
			}
		}, sTime[0], sTime[1], true);
		timepick.show();
	}
	
	public void OnSave(View v){
		if(enablebtn.isChecked()){
			// Compares minutes since midnight and rejects a stop time that falls at or after the
			// start but less than an hour later; 08:00 to 08:45 gives 525 - 480 = 45 and shows the
			// hint, while 22:00 to 06:00 passes.
			if((eTime[0]*60+eTime[1]>=(sTime[0]*60+sTime[1]))&&((eTime[0]*60+eTime[1]-(sTime[0]*60+sTime[1]))<60)){
				CustomToast.makeText(RandomActivity.this,getResources().getString(R.string.random_hint1));
			}else{
				onBack();
			}
		}else{
			onBack();
		}
		
	}
	
	public void OnFinish(View v){
		TimePickerDialog timepick=new TimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				eTime[0]=hourOfDay;
				eTime[1]=minute;
				stoptime.setText(String.format("%02d:%02d", eTime[0],eTime[1]));
			}
		}, eTime[0], eTime[1], true);
		timepick.show();
	}
	
	public void OnSwitchBtn(View v){
		enable=enablebtn.isChecked();
		if(enablebtn.isChecked()){
			startRl.setVisibility(View.VISIBLE);
			finishRl.setVisibility(View.VISIBLE);
			repeatRl.setVisibility(View.VISIBLE);
		}else{
			startRl.setVisibility(View.INVISIBLE);
			finishRl.setVisibility(View.INVISIBLE);
			repeatRl.setVisibility(View.INVISIBLE);
		}
	}
	
	public void OnBack(View v){
		finish();
	}

	/**
	 * Saving goes ahead only if at least one weekday is checked or the switch is off; otherwise
	 * the second hint is shown and the screen stays open.
	 */
	private void onBack(){
		boolean checked=false;
		for(int i=0;i<7;i++){
			if(checkday[i].isChecked()){
				checked=true;
				break;
			}
		}
		
		if(!enablebtn.isChecked()){
			checked=true;
		}
		
		if(checked==true){
			setData();
			finish();
		}else{
			CustomToast.makeText(RandomActivity.this,getResources().getString(R.string.random_hint2));
		}
	}
	
	private void setData(){
		byte[] rcmdData=new byte[] { 0x0f, 0x0b, 0x17, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff };
		// Byte 4 is the enable flag, byte 5 the weekday mask, and bytes 6 to 9 the start and stop
		// hour and minute.
		rcmdData[4]=(byte)(enable?1:0);
		// bit i set for each checked weekday
		day=0;
		for(int i = 0; i < 7; i++){
			// Checking indices 1 and 3 gives 0b1010 = 10.
			day |= (checkday[i].isChecked()?1:0) << i;
		}
		rcmdData[5]=(byte)day;
		rcmdData[6]=(byte)sTime[0];
		rcmdData[7]=(byte)sTime[1];
		rcmdData[8]=(byte)eTime[0];
		rcmdData[9]=(byte)eTime[1];
		// checksum over bytes 2..11, starting from 1
		int data_sum=1;
		for(int i=2;i<12;i++){
			// Every summed byte is below 128 here, so the signed addition matches the unsigned
			// one; enabled, mask 1, 08:00 to 20:00 gives 1 + 23 + 0 + 1 + 1 + 8 + 0 + 20 + 0 + 0 +
			// 0 = 54.
			data_sum+=rcmdData[i];
		}
		rcmdData[12]=(byte)(data_sum&0xff);
		Config.SendMsg(mHandler, Config.BLE_SET_RANDOM, Config.getposition(Config.fdevice), rcmdData);
		this.finish();
	}
	
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only BLE_GET_RANDOM is handled; its payload is read from the bundle key "DATA".
			if (msg.what == Config.BLE_GET_RANDOM) {
				AnalyRandom(msg.getData().getByteArray("DATA"));
			}
		}
	};
	
	
	private void AnalyRandom(byte[] data){
		// Reads the same offsets that setData writes, so the reply must be at least ten bytes
		// long.
		enable=data[4]==1?true:false;
		day=data[5];
		sTime[0]=data[6];
		sTime[1]=data[7];
		eTime[0]=data[8];
		eTime[1]=data[9];
		ShowInterface();      
	}
	
	private void ShowInterface(){
		enablebtn.setChecked(enable);
		if(enablebtn.isChecked()){
			startRl.setVisibility(View.VISIBLE);
			finishRl.setVisibility(View.VISIBLE);
			repeatRl.setVisibility(View.VISIBLE);
			// Every box is cleared before the mask is reapplied, so checks left over from the
			// defaults disappear; weekdays are redrawn only when the rule is enabled.
			for(int i = 0; i < 7; i++){
				checkday[i].setChecked(false);
				checkday[i].setTextColor(getResources().getColor(R.color.myblack));
				if((day&(1<<i))!=0){
					checkday[i].setChecked(true);
					checkday[i].setTextColor(Color.WHITE);
				}
			}
		}else{
			startRl.setVisibility(View.INVISIBLE);
			finishRl.setVisibility(View.INVISIBLE);
			repeatRl.setVisibility(View.INVISIBLE);
		}
		starttime.setText(String.format("%02d:%02d", sTime[0],sTime[1]));
		stoptime.setText(String.format("%02d:%02d", eTime[0],eTime[1]));
	}
	
}
