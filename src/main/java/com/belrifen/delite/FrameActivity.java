/*
 * Hosts the light list and the settings page as two fragments in two containers, switching between
 * them by visibility, and starts the colour, effect and scene screens as separate activities on
 * top. While it lives it publishes its handler as Config.frameHandler and sends BLE_SYNC every
 * five seconds. Application-wide lifecycle callbacks point Config.curHandler at whichever screen
 * is resumed and remember the open control screen. Other screens drive it through messages: image
 * pick or capture, the audio permission, page switches and firmware upgrade prompts. onDestroy
 * stops the sync, drops the callbacks and clears the shared handler and flag.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.belrifen.delite.activity.NoDeviceActivity;
import com.belrifen.delite.adapter.MyListItemAdapter;
import com.belrifen.delite.lib.Config;
import com.belrifen.utils.ExitApplication;
import com.belrifen.view.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The main frame: the light list (FindActivity) and the settings page (SetActivity) in one view
 * tree, and the control screens (colour, effects, scenes) started as activities above it. Keeps
 * the lights in sync with BLE_SYNC while it lives.
 */
@SuppressLint("HandlerLeak")
public class FrameActivity extends FragmentActivity {
	/**
	 * Delay in milliseconds between two BLE_SYNC sends; the sync runnable reposts itself with it.
	 */
	private static final int SYNC_PERIOD = 5000;
	private static final int REQUEST_RECORD_AUDIO = 1002;
	/**
	 * Indexed by the tab number given to OpenTab (0 colour, 1 effect, 2 scene); Config.curTab
	 * keeps the same index.
	 */
	private static final Class<?>[] TABS = { ColorActivity.class, EffectActivity.class, SceneActivity.class };
	private View findPage, setPage;
	/**
	 * The colour, effect or scene screen currently in front, set by the screens callbacks; null
	 * while this activity is resumed or after that screen is destroyed.
	 */
	private Activity control;

	public interface OnTabActivityResultListener {
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frame);
		ExitApplication.add(this);
		findPage = findViewById(R.id.find_page);
		setPage = findViewById(R.id.set_page);
		// These globals are set before the fragments are added, so the fragments can find them
		// when they are created.
		Config.isFrameActivity = true;
		Config.isFistScan = false;
		Config.frameHandler = mHandler;
		Config.selAdapter = new MyListItemAdapter(this, Config.lights, mHandler);
		// On recreation the fragment manager restores both fragments itself, so adding them again
		// would duplicate them.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.find_page, new FindActivity())
					.add(R.id.set_page, new SetActivity()).commit();
		}
		// The control screens are separate activities, so only application-wide callbacks let this
		// activity see which one is in front.
		getApplication().registerActivityLifecycleCallbacks(screens);
		// Posted rather than run, so the first BLE_SYNC goes out after onCreate returns, then
		// every SYNC_PERIOD.
		mHandler.post(sync);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(sync);
		getApplication().unregisterActivityLifecycleCallbacks(screens);
		// Cleared only if it is still this instance's handler, so a handler installed by a later
		// FrameActivity is not lost.
		if (Config.frameHandler == mHandler)
			Config.frameHandler = null;
		Config.isFrameActivity = false;
		super.onDestroy();
	}

	private final Runnable sync = new Runnable() {
		@Override
		public void run() {
			// BLE_SYNC is sent without a reply handler or payload.
			Config.SendMsg(null, Config.BLE_SYNC, null);
			mHandler.postDelayed(this, SYNC_PERIOD);
		}
	};

	/**
	 * Keeps Config.curHandler on the screen in front and remembers the control screen.
	 */
	private final Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity activity) {
			// Any other activity, such as MoreActivity, returns early and leaves curHandler and
			// control as they were.
			if (activity instanceof ColorActivity)
				Config.curHandler = Config.colorHandler;
			else if (activity instanceof EffectActivity)
				Config.curHandler = Config.effHandler;
			else if (activity instanceof SceneActivity)
				Config.curHandler = Config.sceHandler;
			else if (activity == FrameActivity.this)
				Config.curHandler = Config.findHandler;
			else
				return;
			// For example, ColorActivity resumed makes it the control screen; coming back to this
			// activity resets control to null.
			control = activity == FrameActivity.this ? null : activity;
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
			// Clearing it keeps ShowPage from finishing a screen that is already gone.
			if (activity == control)
				control = null;
		}
	};

	/**
	 * Closes the control screen, if one is open, and shows the list or the settings page.
	 */
	private void ShowPage(boolean settings) {
		// Finishing the control screen brings this activity back to the front, so the chosen page
		// becomes visible.
		if (control != null)
			control.finish();
		findPage.setVisibility(settings ? View.GONE : View.VISIBLE);
		setPage.setVisibility(settings ? View.VISIBLE : View.GONE);
		// The settings page gets message 7546 each time it is shown, provided a settings handler
		// is registered.
		if (settings && Config.setHandler != null)
			Config.setHandler.sendEmptyMessage(7546);
	}

	private void OpenTab(int tab) {
		Config.curTab = tab;
		// With no lights, NoDeviceActivity opens instead, yet curTab is still stored, so a later
		// CMD_SHOW_LEFT tries the same tab again.
		startActivity(new Intent(this, Config.lights.isEmpty() ? NoDeviceActivity.class : TABS[tab]));
	}

	public void OnList(View v) {
		ShowPage(false);
	}

	public void OnSetting(View v) {
		ShowPage(true);
	}

	public void OnColor(View v) {
		OpenTab(0);
	}

	public void OnEffect(View v) {
		OpenTab(1);
	}

	public void OnScene(View v) {
		OpenTab(2);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 998 is reused as the request code, so onActivityResult can tell a gallery pick from
			// a camera shot.
			case 998:
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setType("image/*");
				startActivityForResult(pick, 998);
				break;
			case 1000:
				Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full picture straight to camera.jpg in the app's files
				// directory; onActivityResult then uses that file as it is.
				capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getFilesDir(), "camera.jpg")));
				startActivityForResult(capture, 1000);
				break;
			case 1002:
				// If RECORD_AUDIO is already granted the effect screen gets 1003 at once;
				// otherwise the request's answer arrives in onRequestPermissionsResult, which
				// sends 1003 or 1004.
				if (ActivityCompat.checkSelfPermission(FrameActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
					Config.effHandler.sendEmptyMessage(1003);
				else
					ActivityCompat.requestPermissions(FrameActivity.this, new String[] { android.Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
				break;
			// Acts as a toggle: with a control screen open it closes it and shows the list,
			// otherwise it reopens the last tab.
			case Config.CMD_SHOW_LEFT:
				if (control != null)
					ShowPage(false);
				else
					OpenTab(Config.curTab);
				break;
			case Config.CMD_SHOW_RIGHT:
				ShowPage(true);
				break;
			case 1012:
				if (Config.sceHandler != null)
					Config.sceHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				break;
			case 1014:
				if (Config.chooseThemeHandler != null)
					Config.chooseThemeHandler.sendMessage(Message.obtain(msg));
				break;
			case Config.CMD_HINT_UPGRADE:
				// isFistUpgrade lets the offer appear once; further hints are ignored until the
				// flag is set again elsewhere.
				if (Config.isFistUpgrade) {
					Config.isFistUpgrade = false;
					OfferUpgrade(msg.arg1);
				}
				break;
			case Config.BLE_UPGRADE:
				// UpdateActivity reads the light to upgrade from Config.num_item, the same index
				// MoreActivity uses.
				Config.num_item = msg.arg1;
				startActivity(new Intent(FrameActivity.this, UpdateActivity.class));
				break;
			}
		}
	};

	private void OfferUpgrade(final int light) {
		new CustomDialog.Builder(this).setMessage(R.string.newfirmware)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Goes through the handler so the dialog's OK takes the same path as a
						// direct BLE_UPGRADE message, with the light index in arg1.
						mHandler.obtainMessage(Config.BLE_UPGRADE, light, 0).sendToTarget();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_RECORD_AUDIO && Config.effHandler != null) {
			// An empty result array, as for a cancelled request, counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			Config.effHandler.sendEmptyMessage(granted ? 1003 : 1004);
		}
	}

	/**
	 * The picked or captured picture becomes the colour screen's background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and requests other than 998 and 1000 leave the picture unchanged.
		if (resultCode != RESULT_OK || (requestCode != 998 && requestCode != 1000))
			return;
		// Default for a camera result; a gallery pick replaces it below.
		File picture = new File(getFilesDir(), "camera.jpg");
		if (requestCode == 998) {
			if (data == null || data.getData() == null)
				return;
			// The picked content is copied into app storage so its path stays readable later; each
			// pick overwrites background.jpg.
			picture = new File(getFilesDir(), "background.jpg");
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(picture);
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				// On any copy failure the saved picture path stays as it was.
				return;
			}
		}
		// Persisted through savepath, which CoverActivity reads back under "picpath"; the colour
		// screen, if it has a handler, gets 999 to redraw.
		Config.picpath = picture.getAbsolutePath();
		Config.savepath(Config.picpath);
		if (Config.colorHandler != null)
			Config.colorHandler.sendEmptyMessage(999);
	}
}
