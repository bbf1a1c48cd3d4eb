/*
 * Drives a firmware upgrade of the light at Config.num_item and shows its progress. onCreate
 * registers mHandler in Config, asks for the upgrade to start and arms a ten-minute watchdog.
 * Progress messages update the percentage text and circle, and a completion message carrying a
 * result code in arg1 sets the status text and changes the button to OK. A checksum error and the
 * watchdog are both turned into completion messages (codes 0xfe and 0xff), and Config.isUpdating
 * and Config.senddata are reset when the watchdog fires and when the screen is destroyed.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.MyUpdateCircle;

public class UpdateActivity extends Activity
{

	private static final int MSG_UPGRADING_RTD = Config.BLE_UPGRADE_PROGRESS;
	private static final int MSG_UPGRADED_RTD = Config.BLE_UPGRADE_COMPLETED;
	private static final int MSG_UPGRADEERROR_TIMEOUT = Config.BLE_CHECKSUM_ERROR;

	private TextView textprogress;
	private MyUpdateCircle cirimg;
	private TextView textstatus;
	private RelativeLayout bigtick;
	private TextView textname;
	private TextView textbtn;

	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_UPGRADING_RTD:
				// arg1 carries the percentage.
				AnalyProgress(msg.arg1);
				break;
			case MSG_UPGRADED_RTD:
				// Every final result cancels the watchdog.
				mHandler.removeCallbacks(waitruntime);
				// 成功: 2成功，3失败
				if (msg.arg1 == 2 || msg.arg1 == 3)
				{
					System.out.printf("arg1=%d\n", msg.arg1);
					if (msg.arg1 == 2)
					{
						AnalyProgress(100);
						// On success the light's record takes the new version, and its hasnewVer
						// and istime flags are cleared.
						Config.lights.get(Config.num_item).hasnewVer = false;
						Config.lights.get(Config.num_item).istime = false;
						Config.lights.get(Config.num_item).ver = Config.lights.get(Config.num_item).newVer;
						textstatus.setText(getString(R.string.upgradesuccess));
					} else if (msg.arg1 == 3)
						textstatus.setText(getString(R.string.upgradefailure));
				} else if (msg.arg1 == 0xfe)
				{
					textstatus.setText(getString(R.string.dataerror));
				} else if (msg.arg1 == 0xff)
				{
					textstatus.setText(getString(R.string.upgradefailure));
				}

				textbtn.setText(getString(R.string.ok));
				break;
			// Re-posted as a completion with code 0xfe, so the data-error text, the OK button and
			// the watchdog cancel all come from the completion case.
			case MSG_UPGRADEERROR_TIMEOUT:
				Message m = new Message();
				m.what = MSG_UPGRADED_RTD;
				m.arg1 = 0xfe;
				mHandler.sendMessage(m);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Fires only if no completion cancels it within ten minutes; it posts code 0xff, which shows
	 * the failure text.
	 */
	Runnable waitruntime = new Runnable()
	{
		@Override
		public void run()
		{
			Config.isUpdating = false;
			Config.senddata = true;
			Message m = new Message();
			m.what = MSG_UPGRADED_RTD;
			m.arg1 = 0xff;
			mHandler.sendMessage(m);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.upgrade_dialog);
		Config.upgradeHandler = mHandler;

		bigtick = (RelativeLayout) findViewById(R.id.progress_layout);
		cirimg = (MyUpdateCircle) findViewById(R.id.myUpdateCircle1);
		textprogress = (TextView) findViewById(R.id.textprogress);
		textstatus = (TextView) findViewById(R.id.textstatus);
		textname = (TextView) findViewById(R.id.textname);
		textbtn = (TextView) findViewById(R.id.textbtn);

		// No frame is passed, only the light's index; the upgrade is requested before the watchdog
		// is armed below.
		Config.SendMsg(mHandler, Config.BLE_START_UPGRADE, Config.num_item, null);

		ViewGroup.LayoutParams params = bigtick.getLayoutParams();
		cirimg.setScale(params.width, params.height);
		textname.setText(Config.lights.get(Config.num_item).name);
		textstatus.setText(getString(R.string.upgrading));

		// 10 × 60 × 1000 = 600000 ms.
		mHandler.postDelayed(waitruntime, 10 * 60 * 1000);
	}

	private void AnalyProgress(int p)
	{
		// The text and the circle always get the same value; success forces it to 100.
		textprogress.setText(p + "%");
		cirimg.SetProgress(p);
	}

	@Override
	protected void onDestroy()
	{
		// The flags are also reset here, so leaving the screen before the watchdog fires still
		// releases them, and the watchdog goes with the screen.
		mHandler.removeCallbacks(waitruntime);
		Config.senddata = true;
		Config.isUpdating = false;
		super.onDestroy();
	}

	public void OnCancel(View v)
	{
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the key-up of a back press reaches the default handling; every other back event is
		// consumed here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP)
			return true;
		return super.dispatchKeyEvent(event);
	}
}
