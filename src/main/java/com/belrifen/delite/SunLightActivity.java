/*
 * Shows an estimated sunrise and sunset for today on a SunView and two labels. initTime derives
 * the sunrise hour from the zone offset, the fixed longitude and an angle term, and takes the
 * sunset hour as a fixed constant minus that. DateUtil turns both hours into Calendars, and the
 * view also gets noon, midnight and the current time.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrifen.utils.DateUtil;
import com.belrifen.view.SunView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SunLightActivity extends Activity{
	
	private SunView mSunView;
	private TextView mSunrise_Tv;
	private TextView mSunSet_Tv;
	private double mSunriseTime;
	private double mSunSetTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sunlight);
		mSunView = (SunView) findViewById(R.id.sunView);
		mSunrise_Tv = (TextView) findViewById(R.id.sunrise_tv);
		mSunSet_Tv = (TextView) findViewById(R.id.sunset_tv); 
		initTime();
	}
	private void initTime(){
		// hh is the 12-hour field, so the AM and PM suffixes added below are fixed text rather
		// than output of the formatter.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
		TimeZone zone = TimeZone.getDefault();
		String name =  zone.getDisplayName(false,TimeZone.SHORT);    
		System.out.println(name);
		// longitude of the local time zone's meridian, shifted by 180 degrees
		double d = Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET) 
                  / 60.0 / 60 / 1000 * 15 + 180;
		double longitude = 114.07;
		double _w = Math.tan(0.38798669271833947);
		// cos(2π) is 1, so w is simply -23.4 degrees expressed in radians; the acos result below
		// is converted back to degrees.
		double w=(Math.cos(2*Math.PI))* -23.4 * Math.PI / 180.0;
		double c_w=Math.acos(-Math.tan(w)*_w);
		double deltaw = c_w* 180/Math.PI;
		// Degrees become hours at 15 per hour. For a zone offset of +8 h, d is 300, so with deltaw
		// at 90 the sunrise hour would be (300-114.07-90)/15 ≈ 6.40.
		mSunriseTime = (d - longitude - deltaw) * 24.0 / 360.0;
		Calendar sunset = DateUtil.calculateSunriseAndSunSet(mSunriseTime);
		mSunSetTime = 24.790666666666667 - mSunriseTime;
		Calendar sunrise = DateUtil.calculateSunriseAndSunSet(mSunSetTime);
		
		// The Calendar named sunset holds the time from mSunriseTime and feeds the sunrise label
		// and mAMDateTime; the one named sunrise holds the sunset time.
		mSunrise_Tv.setText(formatter.format(sunset.getTime())+"AM");
		mSunSet_Tv.setText(formatter.format(sunrise.getTime())+"PM");
		
		mSunView.mAMDateTime = sunset.getTime();
		mSunView.mPMDateTime = sunrise.getTime();
		
		// getTime() returns a new Date, so reusing sunset for the noon and midnight markers leaves
		// mAMDateTime unchanged.
		sunset.set(Calendar.HOUR_OF_DAY,12);
		sunset.set(Calendar.MINUTE, 0);
		mSunView.mTwelveTime = sunset.getTime();
		
		sunset.set(Calendar.HOUR_OF_DAY,0);
		sunset.set(Calendar.MINUTE, 0);
		mSunView.mTwentyFourTime = sunset.getTime();
		
		mSunView.mCurrentTime = new Date(System.currentTimeMillis());
	}
	
	public void OnBack(View v){
		// Returns result code 1000 to the caller before closing.
		setResult(1000);
		finish();
	}
	
}
