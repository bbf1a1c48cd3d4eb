/*
 * Runs a countdown timer for one light or for every selected light in a group. A start, from the
 * hour and minute pickers or a preset key, encodes the end time into a 19-byte frame. It sends
 * that frame through Config.SendMsg and starts a once-a-second tick on mHandler that walks the
 * hour, min and sec fields down and redraws the TickView. onResume asks a single device for its
 * current timer, and AnalyTimer uses the reply to show the setup controls or resume the countdown
 * from the device's stored end time. Stopping sends a frame with byte 4 cleared, and the TIMEROVER
 * message returns the screen to setup.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.TickView;

import java.util.Calendar;

@SuppressLint("HandlerLeak")
public class TimerActivity extends Activity implements View.OnClickListener
{

	private TextView key30sTv;
	private TextView key1mTv;
	private TextView key3mTv;
	private TextView key10mTv;
	private TextView key30mTv;
	private TextView key60mTv;

	private RelativeLayout timerlayout, datalayout;
	private LinearLayout timer_keyly;
	private Button stoptimerbtn;
	private Button starttimerbtn;
	private TextView hourTv, minTv, secTv;
	private TextView portname;

	private int hour = 0;
	private int min = 0;
	private int sec = 0;
	/**
	 * Seconds already elapsed of countSec; the TickView is fed countSec − pastSec as the remaining
	 * amount.
	 */
	private int pastSec = 0;
	/**
	 * Total length of the current timer in seconds.
	 */
	private int countSec = 0;
	/**
	 * Seconds from now to the device's stored end time, set only by AnalyTimer.
	 */
	private int delay = 0;

	/**
	 * Set by the 30-second key, then read and cleared by setTimer, so the next start reads the
	 * pickers again.
	 */
	private boolean isOnclick30s;
	private TickView tickView;
	NumberPicker number1, number2;

	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_COUNTDOWN_RUN:
				msgCountDownRun();
				break;
			case MSG_COUNTDOWN_TIMEROVER:
				mHandler.removeMessages(MSG_COUNTDOWN_RUN);
				// Zeroing every counter means the next start reads sec as 0; setdata(1, 1) passes
				// equal remaining and total, the same full form a start uses.
				hour = min = sec = pastSec = countSec = delay = 0;
				stoptimerbtn.setVisibility(View.GONE);
				timerlayout.setVisibility(View.GONE);
				starttimerbtn.setVisibility(View.VISIBLE);
				timer_keyly.setVisibility(View.VISIBLE);
				datalayout.setVisibility(View.VISIBLE);
				tickView.setdata(1, 1);
				break;
			// MSG_GETTIMER and MSG_SETTIMER_RTD share BLE_GET_TIMER, so any message with that what
			// lands here and must carry its frame under the "DATA" key.
			case MSG_SETTIMER_RTD:
				Bundle bb = msg.getData();
				byte[] data = bb.getByteArray("DATA");
				AnalyTimer(data);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.timer);

		// Exposes this handler so code outside the activity can deliver device replies to it.
		Config.timerHandler = mHandler;

		key30sTv = (TextView) findViewById(R.id.timer_30s);
		key1mTv = (TextView) findViewById(R.id.timer_1m);
		key3mTv = (TextView) findViewById(R.id.timer_3m);
		key10mTv = (TextView) findViewById(R.id.timer_10m);
		key30mTv = (TextView) findViewById(R.id.timer_30m);
		key60mTv = (TextView) findViewById(R.id.timer_60m);

		timerlayout = (RelativeLayout) findViewById(R.id.timerlayout);
		timer_keyly = (LinearLayout) findViewById(R.id.timer_keyly);
		stoptimerbtn = (Button) findViewById(R.id.stoptimerbtn);
		starttimerbtn = (Button) findViewById(R.id.starttimerbtn);
		portname = (TextView) findViewById(R.id.portname);

		tickView = (TickView) findViewById(R.id.timer_tickview);
		datalayout = (RelativeLayout) findViewById(R.id.timelayout);

		number1 = (NumberPicker) findViewById(R.id.number1);
		number2 = (NumberPicker) findViewById(R.id.number2);
		hourTv = (TextView) findViewById(R.id.timer_hour);
		minTv = (TextView) findViewById(R.id.timer_min);
		secTv = (TextView) findViewById(R.id.timer_sec);
		if (Config.fdevice == Config.GROUP)
		{
			portname.setText(getString(R.string.group));
		} else
			portname.setText(Config.lights.get(Config.getposition(Config.fdevice)).name);

		// Each picker's displayed strings cover its whole range, 24 for hours 00–23 and 60 for
		// minutes 00–59; the minute picker opens on 1.
		String[] hDatas = new String[24];
		for (int i = 0; i < hDatas.length; i++)
			hDatas[i] = String.format("%02d", i);
		number1.setDisplayedValues(hDatas);
		number1.setMinValue(0);
		number1.setMaxValue(hDatas.length - 1);
		number1.setValue(0);
		String[] mDatas = new String[60];
		for (int i = 0; i < mDatas.length; i++)
			mDatas[i] = String.format("%02d", i);
		number2.setDisplayedValues(mDatas);
		number2.setMinValue(0);
		number2.setMaxValue(mDatas.length - 1);
		number2.setValue(1);

		initEvents();

		ViewGroup.LayoutParams params = tickView.getLayoutParams();
		// Width and height come straight from the layout parameters, so the TickView is scaled to
		// the values set in the layout.
		tickView.setScale(params.width, params.height);
	}

	private void initEvents()
	{
		key30sTv.setOnClickListener(this);
		key1mTv.setOnClickListener(this);
		key3mTv.setOnClickListener(this);
		key10mTv.setOnClickListener(this);
		key30mTv.setOnClickListener(this);
		key60mTv.setOnClickListener(this);
	}

	// //////////////////////////////////////life
	// cycle///////////////////////////////////////////////////////
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The countdown ticks stop with the screen.
		mHandler.removeMessages(MSG_COUNTDOWN_RUN);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		// Only a single device is asked for its running timer; in group mode nothing is queried on
		// resume.
		if (Config.fdevice != Config.GROUP)
			GetRule();
		super.onResume();
	}

	private void GetRule()
	{
		// 0f 05 0a 00 00 00 0b ff ff
		final byte[] data = new byte[9];
		data[0] = (byte) 0x0F;
		data[1] = (byte) 0x05;
		data[2] = (byte) 0x0A;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		data[5] = (byte) 0x00;
		data[6] = (byte) 0x0B;
		data[7] = (byte) 0xFF;
		data[8] = (byte) 0xFF;
		// The reply comes back to mHandler with the BLE_GET_TIMER what and is handled by the
		// MSG_SETTIMER_RTD case.
		Config.SendMsg(mHandler, MSG_GETTIMER,
				Config.getposition(Config.fdevice), data);
	}

	private void AnalyTimer(byte[] data)
	{

		// Byte 4 is zero when the device has no running timer, matching the 0 that OnStop sends
		// and the 2 that a start sends.
		if (data[4] == 0)
		{
			datalayout.setVisibility(View.VISIBLE);
			starttimerbtn.setVisibility(View.VISIBLE);
			timer_keyly.setVisibility(View.VISIBLE);
			timerlayout.setVisibility(View.GONE);
			stoptimerbtn.setVisibility(View.GONE);
		} else
		{
			datalayout.setVisibility(View.GONE);
			starttimerbtn.setVisibility(View.GONE);
			timer_keyly.setVisibility(View.GONE);
			timerlayout.setVisibility(View.VISIBLE);
			stoptimerbtn.setVisibility(View.VISIBLE);

			// Masking with 0xff keeps bytes above 127 positive, so 200 reads as 200 rather than
			// −56.
			short s_data[] = new short[data.length];
			for (int i = 0; i < data.length; ++i)
				s_data[i] = (short) (data[i] & 0xff);

			// the device month is 1-based and Calendar's is 0-based
			Calendar mch = Calendar.getInstance();
			Calendar cc = Calendar.getInstance();
			// Bytes 5 to 11 follow the layout a start writes: second, minute, hour, day, month,
			// then the year's high and low bytes.
			cc.set(s_data[11] + s_data[10] * 256, s_data[9] - 1,
					s_data[8], s_data[7], s_data[6], s_data[5]);
			// delay is the whole seconds left until that moment; an end time already passed gives
			// a negative delay.
			delay = (int) ((cc.getTimeInMillis() - mch.getTimeInMillis()) / 1000);

			// For example, delay 3725 splits into hour 1, min 2 (125 / 60) and sec 5.
			hour = delay / 3600;
			min = (delay % 3600) / 60;
			sec = delay % 60;

			// Bytes 12 to 14 hold the timer's total length as a 24-bit big-endian count; bytes 0,
			// 14, 16 give 14 × 256 + 16 = 3600.
			countSec = s_data[12] * 256 * 256 + s_data[13] * 256 + s_data[14];
			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
			secTv.setText(String.format("%02d", sec));
			// Elapsed time is the total minus what remains, so the dial resumes partway instead of
			// starting full.
			pastSec = countSec - delay;
			tickView.setdata(delay, countSec);
			// Sent at once, so the first tick and its one-second decrement happen immediately
			// rather than after a second.
			mHandler.sendEmptyMessage(MSG_COUNTDOWN_RUN);
		}
	}

	public void OnStart(View v)
	{
		hourTv.setText("00");
		minTv.setText("00");
		secTv.setText("00");
		hour = number1.getValue();
		min = number2.getValue();
		hourTv.setText(String.format("%02d", hour));
		minTv.setText(String.format("%02d", min));

		// The end time is now plus totali seconds; for example 1 hour 30 minutes gives 5400.
		int totali = hour * 3600 + min * 60 + sec;
		// 置闹钟.
		Calendar mch = Calendar.getInstance();
		mch.add(Calendar.SECOND, (int) totali);
		byte[] data = new byte[19];
		data[0] = (byte) 0x0F;
		data[1] = (byte) 0x0F;
		data[2] = (byte) 0x09;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x02;
		// Bytes 5 to 11 carry the end time as second, minute, hour, day, 1-based month and
		// big-endian year; a year of 1000 would become 3 and 232.
		data[5] = (byte) mch.get(Calendar.SECOND);
		data[6] = (byte) mch.get(Calendar.MINUTE);
		data[7] = (byte) mch.get(Calendar.HOUR_OF_DAY);
		data[8] = (byte) mch.get(Calendar.DAY_OF_MONTH);
		data[9] = (byte) (mch.get(Calendar.MONTH) + 1);
		data[10] = (byte) (mch.get(Calendar.YEAR) / 256);
		data[11] = (byte) (mch.get(Calendar.YEAR) % 256);
		data[12] = (byte) 0x00;
		data[13] = (byte) 0x00;
		data[14] = (byte) 0x00;
		data[15] = (byte) 0x00;
		data[16] = (byte) 0x00;
		data[17] = (byte) 0xFF;
		data[18] = (byte) 0xFF;
		// The checksum is 1 plus bytes 2 to 15; adding them as signed bytes changes the sum only
		// by multiples of 256, so its low eight bits match the unsigned sum.
		int sum = 1;
		for (int i = 2; i < 16; ++i)
			sum += data[i];
		data[16] = (byte) (sum & 0xff);

		datalayout.setVisibility(View.GONE);
		starttimerbtn.setVisibility(View.GONE);
		timer_keyly.setVisibility(View.GONE);
		timerlayout.setVisibility(View.VISIBLE);
		stoptimerbtn.setVisibility(View.VISIBLE);

		// In group mode the same frame goes to every light marked isSel; the 50 ms pause after
		// each send holds this thread, so five selected lights block it for 250 ms.
		if (Config.fdevice == Config.GROUP)
		{
			for (int i = 0; i < Config.lights.size(); i++)
			{
				if (Config.lights.get(i).isSel)
				{
					Config.SendMsg(mHandler, MSG_SETRULE, i, data);
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}
		} else
			Config.SendMsg(mHandler, MSG_SETRULE,
					Config.getposition(Config.fdevice), data);
		// Remaining starts equal to the total, and the first tick waits one second, unlike
		// AnalyTimer's immediate one.
		countSec = hour * 3600 + min * 60 + sec;
		tickView.setdata(countSec, countSec);
		mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_RUN, 1000);

	}

	public void OnStop(View v)
	{
		// The stop frame is built as shorts and narrowed to bytes below; byte 4 is 0, which
		// AnalyTimer reads as no running timer, and every time byte is zero.
		final short[] data = new short[19];
		data[0] = (byte) 0x0F;
		data[1] = (byte) 0x0F;
		data[2] = (byte) 0x09;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		data[5] = (byte) 0x00;
		data[6] = (byte) 0x00;
		data[7] = data[6];
		data[8] = data[6];
		data[9] = data[6];
		data[10] = data[6];
		data[11] = data[6];
		data[12] = data[6];
		data[13] = data[6];
		data[14] = data[6];
		data[15] = data[6];
		data[16] = data[6];
		data[17] = (short) 0xFF;
		data[18] = (short) 0xFF;
		// Same checksum rule as a start frame; here only byte 2 is nonzero, so the sum is 1 + 0x09
		// = 10.
		int sum = 1;
		for (int i = 2; i < 16; ++i)
			sum += data[i];
		data[16] = (short) (sum & 0xff);

		byte bb[] = new byte[data.length];
		for (int i = 0; i < data.length; ++i)
			bb[i] = (byte) (data[i] & 0xff);

		if (Config.fdevice == Config.GROUP)
		{
			for (int i = 0; i < Config.lights.size(); i++)
			{
				if (Config.lights.get(i).isSel)
				{
					Config.SendMsg(mHandler, MSG_SETRULE, i, bb);
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}
		} else
			Config.SendMsg(mHandler, MSG_SETRULE,
					Config.getposition(Config.fdevice), bb);
		// The screen returns to setup straight away, without waiting for any device reply.
		mHandler.sendEmptyMessage(MSG_COUNTDOWN_TIMEROVER);
	}

	public void OnTimerBack(View v)
	{
		finish();
	}

	/**
	 * mHandler's switch needs distinct case labels, so of the two names equal to BLE_GET_TIMER
	 * only one appears there; the two local countdown codes share that handler with the BLE codes.
	 */
	private static final int MSG_COUNTDOWN_TIMEROVER = 4;
	private static final int MSG_COUNTDOWN_RUN = 0X3;
	private static final int MSG_GETTIMER = Config.BLE_GET_TIMER;
	private static final int MSG_SETTIMER_RTD = Config.BLE_GET_TIMER;
	private static final int MSG_SETRULE = Config.BLE_SETTIMER;

	/**
	 * Removing before reposting leaves one pending tick, dropping a duplicate such as a start's
	 * delayed tick still queued when AnalyTimer posts its own.
	 */
	private void msgCountDownRun()
	{
		mHandler.removeMessages(MSG_COUNTDOWN_RUN);
		mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_RUN, 1000);
		// Each call counts one second: a positive sec is decremented, while sec 0 borrows from min
		// (min − 1, sec 59) or, with min also 0, from hour (hour − 1, min 59, sec 59), so 1:00:00
		// becomes 0:59:59 in one tick.
		if (sec > 0)
		{
			pastSec++;
			tickView.setdata(countSec - pastSec, countSec);
			secTv.setText(String.format("%02d", --sec));
		} else if (sec == 0)
		{
			if (min > 0)
			{
				minTv.setText(String.format("%02d", --min));
				secTv.setText(String.format("%02d", sec = 59));
			} else
			{
				if (min == 0)
					if (hour > 0)
					{
						hourTv.setText(String.format("%02d", --hour));
						minTv.setText(String.format("%02d", min = 59));
						secTv.setText(String.format("%02d", sec = 59));
					}
			}
			// The borrow step counts as the elapsed second, so pastSec advances on every call that
			// reaches this branch.
			pastSec++;
			tickView.setdata(countSec - pastSec, countSec);
		}

		// Reaching 0:00:00 ends the countdown through the TIMEROVER case, which also removes the
		// tick queued at the top of this method.
		if (min == 0)
			if (hour == 0)
				if (sec == 0)
					mHandler.sendEmptyMessage(MSG_COUNTDOWN_TIMEROVER);
	}

	private void setTimer()
	{
		hourTv.setText("00");
		minTv.setText("00");
		secTv.setText("00");

		// The 30-second key sets both pickers and the flag, so this branch gives hour 0, min 0,
		// sec 30; otherwise the pickers decide and sec keeps its current value.
		if (isOnclick30s == false)
		{
			hour = number1.getValue();
			min = number2.getValue();
			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
		} else
		{
			hour = 0;
			min = 0;
			sec = 30;
			secTv.setText(String.format("%02d", sec));
		}

		int totali = hour * 3600 + min * 60 + sec;
		// 置闹钟.
		Calendar mch = Calendar.getInstance();
		mch.add(Calendar.SECOND, (int) totali);
		byte[] data = new byte[19];
		data[0] = (byte) 0x0F;
		data[1] = (byte) 0x0F;
		data[2] = (byte) 0x09;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x02;
		data[5] = (byte) mch.get(Calendar.SECOND);
		data[6] = (byte) mch.get(Calendar.MINUTE);
		data[7] = (byte) mch.get(Calendar.HOUR_OF_DAY);
		data[8] = (byte) mch.get(Calendar.DAY_OF_MONTH);
		data[9] = (byte) (mch.get(Calendar.MONTH) + 1);
		data[10] = (byte) (mch.get(Calendar.YEAR) / 256);
		data[11] = (byte) (mch.get(Calendar.YEAR) % 256);
		data[12] = (byte) 0x00;
		data[13] = (byte) 0x00;
		data[14] = (byte) 0x00;
		data[15] = (byte) 0x00;
		data[16] = (byte) 0x00;
		data[17] = (byte) 0xFF;
		data[18] = (byte) 0xFF;
		int sum = 1;
		for (int i = 2; i < 16; ++i)
			sum += data[i];
		data[16] = (byte) (sum & 0xff);

		// Cleared after use so a later preset or picker start is not taken as 30 seconds.
		isOnclick30s = false;
		datalayout.setVisibility(View.GONE);
		starttimerbtn.setVisibility(View.GONE);
		timer_keyly.setVisibility(View.GONE);
		timerlayout.setVisibility(View.VISIBLE);
		stoptimerbtn.setVisibility(View.VISIBLE);

		if (Config.fdevice == Config.GROUP)
		{
			for (int i = 0; i < Config.lights.size(); i++)
			{
				if (Config.lights.get(i).isSel)
				{
					Config.SendMsg(mHandler, MSG_SETRULE, i, data);
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}
		} else
			Config.SendMsg(mHandler, MSG_SETRULE,
					Config.getposition(Config.fdevice), data);
		countSec = hour * 3600 + min * 60 + sec;
		tickView.setdata(countSec, countSec);
		mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN_RUN, 1000);
	}

	@Override
	public void onClick(View v)
	{
		// Each preset writes the pickers before setTimer reads them back, so the pickers also show
		// the chosen time; 60 minutes is set as hour 1, minute 0.
		switch (v.getId())
		{
		case R.id.timer_30s:
			number1.setValue(0);
			number2.setValue(0);
			isOnclick30s = true;
			setTimer();
			break;

		case R.id.timer_1m:
			number1.setValue(0);
			number2.setValue(1);
			setTimer();
			break;

		case R.id.timer_3m:
			number1.setValue(0);
			number2.setValue(3);
			setTimer();
			break;

		case R.id.timer_10m:
			number1.setValue(0);
			number2.setValue(10);
			setTimer();
			break;

		case R.id.timer_30m:
			number1.setValue(0);
			number2.setValue(30);
			setTimer();
			break;

		case R.id.timer_60m:
			number2.setValue(0);
			number1.setValue(1);
			setTimer();
			break;
		}

	}
}
