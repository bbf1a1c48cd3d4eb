/*
 * Sets up the shared Config state the other screens use, then moves on to the next screen and
 * finishes. onCreate opens the "delite" preferences, reads the saved lists back, creates the write
 * lock, starts the BLE and network threads, switches Bluetooth on if it is off and binds
 * BluetoothLeService. Its handler becomes Config.Mhandler and keeps serving after the activity
 * finishes: it starts and stops BLE scans, and CMD_FINISH tears the service and threads down. Each
 * outcome of the location permission flow ends in LeadOn.
 */
package com.belrifen.delite.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.ScanActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.delite.lib.Token;
import com.belrifen.service.BleThread;
import com.belrifen.service.BluetoothLeService;
import com.belrifen.service.NetThread;
import com.belrifen.view.CustomDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The start: reads the saved lights, scenes, swatches and picture back, starts the BLE and
 * network threads and the BLE service, asks for the location permission the scan needs and leads
 * on to the guide (first use), the scan (no light known) or the frame.
 */
@RuntimePermissions
@SuppressLint("HandlerLeak")
public class CoverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cover);
		// Set first, because ReadSaved and LeadOn read from it.
		Config.sharedPreferences = getSharedPreferences("delite", Context.MODE_PRIVATE);
		ReadSaved();
		// Created before the threads start, because write completions in BluetoothLeService
		// synchronize on it.
		Config.token = new Token();
		Config.bleThread = new BleThread(this);
		Config.bleThread.start();
		Config.netThread = new NetThread();
		Config.netThread.start();
		Config.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is switched on only when it is off, and isAppOpenBle records that the app did
		// it.
		if (Config.mBluetoothAdapter != null && !Config.mBluetoothAdapter.isEnabled()) {
			Config.mBluetoothAdapter.enable();
			Config.isAppOpenBle = true;
		}
		// GuideAdapter and LeadOn start scans through this handler.
		Config.Mhandler = mHandler;
		// Bound through the application context so the binding outlives this activity, which
		// finishes in LeadOn; CMD_FINISH unbinds through the same context.
		getApplicationContext().bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		// Granted, denied and never-ask-again all end in LeadOn, so the app goes on even without
		// the permission.
		CoverActivityPermissionsDispatcher.showLocationWithPermissionCheck(this);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Binding completes later, so Config.mBluetoothLeService stays null until this runs.
			Config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Config.mBluetoothLeService.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Config.mBluetoothLeService = null;
		}
	};

	/**
	 * "list", "scenelist", "colorlist" and "picpath" as Config.WriteList, Config.SaveScenes,
	 * ColorActivity.savecolor and Config.savepath wrote them.
	 */
	private void ReadSaved() {
		// One try covers all three lists: a JSONException skips everything after it, and lists not
		// yet reached keep their previous contents.
		try {
			Config.lights.clear();
			// The "[]" default gives empty lists on first launch.
			JSONArray list = new JSONArray(Config.sharedPreferences.getString("list", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Config.Light light = new Config.Light();
				light.address = o.getString("addr");
				light.name = o.getString("name");
				// Selection is stored as 1 or 0.
				light.isSel = o.getInt("sel") == 1;
				light.cmg = o.getInt("cmg");
				light.style = o.getInt("style");
				light.scenemode = o.getInt("scenemode");
				Config.lights.add(light);
			}
			Config.sceneList.clear();
			JSONArray scenes = new JSONArray(Config.sharedPreferences.getString("scenelist", "[]"));
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject o = scenes.getJSONObject(i);
				Config.Scenestruct scene = new Config.Scenestruct();
				scene.name = o.getString("name");
				scene.pic = o.getString("pic");
				JSONArray devs = o.getJSONArray("devs");
				for (int j = 0; j < devs.length(); j++) {
					JSONObject d = devs.getJSONObject(j);
					Config.Scenelight sl = new Config.Scenelight();
					sl.addr = d.getString("addr");
					// A scene light's mode is stored under "state".
					sl.scenemode = d.getInt("state");
					sl.color = d.getInt("color");
					sl.br = d.getInt("br");
					sl.style = d.getInt("style");
					sl.tempColor = d.getInt("tempColor");
					scene.SceneLight.add(sl);
				}
				Config.sceneList.add(scene);
			}
			Config.colorlist.clear();
			JSONArray colors = new JSONArray(Config.sharedPreferences.getString("colorlist", "[]"));
			for (int i = 0; i < colors.length(); i++) {
				Config.colorlist cl = new Config.colorlist();
				cl.color = colors.getJSONObject(i).getInt("color");
				cl.br = colors.getJSONObject(i).getInt("br");
				Config.colorlist.add(cl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When no picture was ever saved, picpath is the string "null", not a null reference.
		Config.picpath = Config.sharedPreferences.getString("picpath", "null");
	}

	/**
	 * A light advertises manufacturer data (AD type 0xFF) that starts with 'D' 'L'; the byte after
	 * them is its style. Other devices are not lights.
	 */
	public static int LightStyle(byte[] scanRecord) {
		// Walks the advertising structures: each starts with a length byte covering type and data,
		// so the next one is length+1 further on; a zero length or the end of the record stops the
		// walk. For bytes 05 FF 'D' 'L' 02 at i, len 5 passes the checks and style 2 is returned.
		// len >= 4 keeps 'D', 'L' and the style inside the structure, and i + 4 < length keeps the
		// reads in the array.
		for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xff) + 1) {
			int len = scanRecord[i] & 0xff;
			if ((scanRecord[i + 1] & 0xff) == 0xff && len >= 4 && i + 4 < scanRecord.length
					&& scanRecord[i + 2] == 'D' && scanRecord[i + 3] == 'L')
				return scanRecord[i + 4];
		}
		return -1;
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// Posting moves the work to the main thread that owns mHandler, so Config.lights is
			// changed on the same thread the screens use.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AddLight(device.getAddress(), device.getName(), LightStyle(scanRecord));
				}
			});
		}
	};

	/**
	 * Keeps a newly found light (at most 10) and saves the list.
	 */
	public static void AddLight(String address, String name, int style) {
		// Skips non-lights (negative style), any light once ten are known, and addresses already
		// in the list.
		if (style < 0 || Config.lights.size() >= 10 || Config.getfromaddr(address) != 255)
			return;
		Config.loclight found = new Config.loclight();
		found.addr = address;
		found.style = style;
		Config.newlights.add(found);
		Config.Light light = new Config.Light();
		light.address = address;
		light.style = style;
		// Without an advertised name the light keeps its default name.
		if (name != null)
			light.name = name;
		Config.lights.add(light);
		Config.WriteList();
		if (Config.findHandler != null)
			Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Config.BLE_SCAN_START:
				// The scan request's arg1 is kept as a byte; GuideAdapter sends 0.
				Config.newmodule = (byte) msg.arg1;
				if (Config.mBluetoothAdapter != null)
					Config.mBluetoothAdapter.startLeScan(mLeScanCallback);
				// The scan lasts as long as the scan screen shows.
				mHandler.removeMessages(Config.BLE_SCAN_STOP);
				// Removing pending stops first makes a repeated start restart the timeout instead
				// of leaving an earlier stop in the queue; the scan ends after 5000 ms on a first
				// scan, 15000 ms otherwise.
				mHandler.sendEmptyMessageDelayed(Config.BLE_SCAN_STOP, Config.isFistScan ? 5000 : 15000);
				break;
			case Config.BLE_SCAN_STOP:
				// An early stop also cancels the pending timeout.
				mHandler.removeMessages(Config.BLE_SCAN_STOP);
				if (Config.mBluetoothAdapter != null)
					Config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
				break;
			case Config.CMD_FINISH:
				// The stop is queued and handled after this teardown, still with the same scan
				// callback.
				mHandler.sendEmptyMessage(Config.BLE_SCAN_STOP);
				getApplicationContext().unbindService(mServiceConnection);
				Config.bleThread.exit();
				Config.netThread.exit();
				Config.Mhandler = null;
				break;
			}
		}
	};

	private void LeadOn() {
		Intent intent = new Intent();
		if (Config.sharedPreferences.getBoolean("guide", true)) {
			// commit writes synchronously, so the guide is not shown again even if it is left
			// before its last page.
			Config.sharedPreferences.edit().putBoolean("guide", false).commit();
			intent.setClass(this, GuideActivity.class);
		} else if (Config.lights.size() == 0) {
			intent.setClass(this, ScanActivity.class);
			// The scan starts through the handler, which keeps working after this activity
			// finishes.
			mHandler.sendEmptyMessage(Config.BLE_SCAN_START);
		} else {
			intent.setClass(this, FrameActivity.class);
		}
		startActivity(intent);
		// Finishing keeps Back from returning to this screen.
		finish();
	}

	@NeedsPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
	void showLocation() {
		LeadOn();
	}

	@OnShowRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)
	void showRationaleForExternal(final PermissionRequest request) {
		new CustomDialog.Builder(this).setMessage(R.string.permission_rationale)
				.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						request.proceed();
					}
				}).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						request.cancel();
					}
				}).create().show();
	}

	@OnPermissionDenied(android.Manifest.permission.ACCESS_COARSE_LOCATION)
	void showDeniedForExternal() {
		Toast.makeText(getApplicationContext(), R.string.permission_rationale, Toast.LENGTH_LONG).show();
		LeadOn();
	}

	@OnNeverAskAgain(android.Manifest.permission.ACCESS_COARSE_LOCATION)
	void showNeverAskForExternal() {
		Toast.makeText(getApplicationContext(), R.string.permission_never_ask_again, Toast.LENGTH_LONG).show();
		LeadOn();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CoverActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
}
