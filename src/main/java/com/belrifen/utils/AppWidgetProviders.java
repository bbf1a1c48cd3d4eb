/*
 * Home-screen widget that switches and recolours the lights from its buttons. onUpdate binds the
 * widget root to open CoverActivity and four buttons to broadcasts whose custom actions come back
 * to this class. onReceive then builds a byte packet for the matching action and passes it with
 * Config.SendMsg to each light whose state is CONNECTED. Switch commands are followed by a
 * CMD_STATE_UPDATE message to mHandler, whose handler calls Config.WriteList; the colour-cycle
 * branch calls Config.WriteList directly.
 */
package com.belrifen.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.belrifen.delite.R;
import com.belrifen.delite.activity.CoverActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.service.BluetoothLeService;

/**
 * 桌面小组件
 */
public class AppWidgetProviders extends AppWidgetProvider {

	/**
	 * Reused in onUpdate for each button's broadcast intent, and set or cleared by mHandler's scan
	 * messages.
	 */
	public Intent mIntent = null;

	/**
	 * Action strings carried by the widget buttons' broadcasts; onReceive compares each against
	 * the incoming action.
	 */
	private static final String LIGHTING = "lightings";
	private static final String COLOR_CYCLE_LIGHTING = "color_cycle_lighting";
	private static final String START_LIGHTING = "openLights";
	private static final String CLOSE_LIGHTING = "closeLights";
	RemoteViews remoteViews;
	AppWidgetManager mAppWidgetManager;
	PendingIntent rendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		final String action = intent.getAction();
		// 0xfe and 0xff become byte 7 of the switch packet built by ctrlSwitch.
		if (action.equals(START_LIGHTING)) {
			ctrlLights(0xfe);
		}

		if (action.equals(CLOSE_LIGHTING)) {
			ctrlLights(0xff);
		}

		if (action.equals(LIGHTING)) {
			// Byte 14 is a placeholder replaced by the checksum: 1 plus bytes 2 through 13, low 8
			// bits kept.
			byte data[] = { 0x0f, 0x0d, 0x03, 0x00, (byte) 0xff, (byte) 0xff,
					(byte) 0xff, (byte) 200, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, (byte) 0xff, (byte) 0xff };
			int createchecko = 0x01;
			for (int i = 2; i < data.length - 3; i++) {
				createchecko += data[i];
			}
			data[14] = (byte) (createchecko & 0xFF);
			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).mConnectionState == Config.CONNECTED) {
					Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, data);
				}
			}
		}

		if (action.equals(COLOR_CYCLE_LIGHTING)) {
			for (int i = 0; i < Config.lights.size(); i++) {
				// Built per light, with byte 4 chosen from that light's mode before it is toggled
				// below.
				byte data[] = {
						0x0f,
						0x0b,
						0x12,
						0x00,
						(byte) (Config.lights.get(i).scenemode == Config.MODE_KALE ? 0 : 0x02),
						0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
						(byte) 0xff, (byte) 0xff 
				};

				int createchecko = 0x01;
				for (int ii = 2; ii < data.length - 3; ii++) {
					createchecko = (createchecko + data[ii]);
				}
				System.out.println("config.light.scenemodeconfig.light.scenemode");
				// Checksum covers bytes 2 through 11 and lands at index 12 of this 15-byte packet.
				data[12] = (byte) (createchecko & 0xFF);
				if (Config.lights.get(i).mConnectionState == Config.CONNECTED) {
					// Only connected lights toggle; MODE_KALE becomes MODE_COLOR and any other
					// mode becomes MODE_KALE.
					Config.lights.get(i).scenemode = Config.lights.get(i).scenemode == Config.MODE_KALE ? Config.MODE_COLOR : Config.MODE_KALE;
					Config.SendMsg(null, Config.BLE_EFF_COLOR,
							i, data);
				}
			}
			// Called once after the loop, whether or not any light was connected.
			Config.WriteList();
		}

	
	}

	private void ctrlLights(int tag) {
		// With no adapter nothing is sent and no state update is posted.
		if (Config.mBluetoothAdapter == null) {
			System.out.println("一个也没有连接,去扫描开关");
		} else {
			int size = Config.lights.size();
			for (int i = 0; i < size; i++) {
				if (Config.lights.get(i).mConnectionState == Config.CONNECTED) {
					ctrlSwitch(i, tag);
					try {
						// The 30 ms pause follows each connected light's command, spacing them
						// out.
						Thread.sleep(30);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
		}
	}

	/*
	 * tag: 开灯还是关灯
	 */
	public void ctrlLightClose(int tag) {
		// Same loop as ctrlLights but without the Config.mBluetoothAdapter check.
		int size = Config.lights.size();
		for (int i = 0; i < size; i++) {
			if (Config.lights.get(i).mConnectionState == Config.CONNECTED) {
				ctrlSwitch(i, tag);
				try {
					Thread.sleep(30);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	}

	private void ctrlSwitch(int pos, int tag) {
		int createchecko = 0x01;
		// 17-byte packet with the on/off tag at index 7; index 14 receives the checksum of 1 plus
		// bytes 2 through 13.
		byte sendmsg[] = { 0x0f, 0x0d, 0x03, 0x00, 0x00, 0x00, 0x00,
				(byte) tag, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				(byte) 0xff, (byte) 0xff };
		for (int i = 2; i < sendmsg.length - 3; i++) {
			createchecko = (createchecko + sendmsg[i]);
		}
		sendmsg[14] = (byte) (createchecko & 0xFF);
		Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, pos, sendmsg);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		System.out.println("onUpdate...");
		Intent n = new Intent(Intent.ACTION_MAIN);
		n.addCategory(Intent.CATEGORY_LAUNCHER);
		n.setComponent(new ComponentName(context, CoverActivity.class));
		n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// All PendingIntents here use request code 0; the broadcast ones stay distinct because
		// their actions differ.
		PendingIntent n2 = PendingIntent.getActivity(context, 0, n, 0);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_provider);
		updateViews.setOnClickPendingIntent(R.id.appWidget_rl, n2);
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

		// remoteViews is the same object as updateViews, so each updateAppWidget call carries
		// every binding made so far.
		mIntent = new Intent(START_LIGHTING).setClass(context, AppWidgetProviders.class);
		rendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		remoteViews = updateViews;
		remoteViews.setOnClickPendingIntent(R.id.open, rendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		mIntent = new Intent(CLOSE_LIGHTING).setClass(context, AppWidgetProviders.class);
		remoteViews = updateViews;
		rendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.close, rendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		mIntent = new Intent(LIGHTING).setClass(context, AppWidgetProviders.class);
		remoteViews = updateViews;
		rendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.lighting, rendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		mIntent = new Intent(COLOR_CYCLE_LIGHTING).setClass(context, AppWidgetProviders.class);
		remoteViews = updateViews;
		rendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.color_cycle, rendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	/**
	 * 蓝牙未开启时打开蓝牙
	 **/

	public void bluetoothIsOpen() {
		// Assumes Config.mBluetoothAdapter is set; enabling it also sets Config.isAppOpenBle.
		if (Config.mBluetoothAdapter.isEnabled() == false) {
			Config.mBluetoothAdapter.enable();
			Config.isAppOpenBle = true;
		}
	}


	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built this provider.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Config.BLE_SCAN_START:
				// Stores arg1 in Config.newmodule; the scan-service intent is only created here,
				// not started.
				Config.newmodule = (byte) msg.arg1;
				mIntent = new Intent("com.belrifen.delite.scanService");
				break;
			case Config.BLE_SCAN_STOP:
				if (mIntent != null) {
					mIntent = null;
				}
				break;

			case Config.CMD_STATE_UPDATE:
				Config.WriteList();
				break;
			default:
				break;
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {

			Config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize is only logged; the scan-start message is posted either way,
			// with arg1 0x01.
			if (!Config.mBluetoothLeService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
			}
			Message msg = Message.obtain();
			msg.what = Config.BLE_SCAN_START;
			msg.arg1 = 0x01;
			mHandler.sendMessage(msg);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Config.mBluetoothLeService = null;
		}
	};
}
