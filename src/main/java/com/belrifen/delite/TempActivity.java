/*
 * Shows a screen whose title reports the selected device: the group label, or one light's name
 * marked online or offline. onCreate registers a handler that ignores every message in
 * Config.tempHandler, so other code has somewhere to post. onResume rebuilds the title from
 * Config's shared device state each time the screen returns.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;

public class TempActivity extends Activity
{

	private TextView titname;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			default:
				break;
			}
		}

	};

	// //////////////////////////////////////life
	// cycle///////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tempdisc);

		Config.tempHandler = mHandler;

		titname = (TextView) findViewById(R.id.titname);

	}

	public void OnWhite(View v)
	{

	}

	public void OnDevList(View v)
	{
		// The frame handler is set elsewhere; while it is null the tap does nothing.
		if (Config.frameHandler != null)
			Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
	}

	@Override
	protected void onResume()
	{
		// A single device is looked up by position in Config.lights, so Config.getposition must
		// map fdevice to a valid index.
		if (Config.fdevice == Config.GROUP)
		{
			// The group and connected lights share the blue 0x0099FF; disconnected lights are
			// grey.
			titname.setTextColor(Color.rgb(0x00, 0x99, 0xff));
			String online = getString(R.string.group);
			titname.setText(String.format("%s", online));
		} else if (Config.lights.get(Config.getposition(Config.fdevice)).mConnectionState == Config.CONNECTED)
		{
			titname.setTextColor(Color.rgb(0x00, 0x99, 0xff));
			String online = getString(R.string.online);
			titname.setText(String.format("(%s) %s", online,
					Config.lights.get(Config.getposition(Config.fdevice)).name));
		} else
		{
			titname.setTextColor(Color.GRAY);
			String offline = getString(R.string.offline);
			titname.setText(String.format("(%s) %s", offline,
					Config.lights.get(Config.getposition(Config.fdevice)).name));
		}

		super.onResume();
	}
}
