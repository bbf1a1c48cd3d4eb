/*
 * Lists the scenes of Config.sceneList through an inline adapter that reads the shared list on
 * every call. A tap applies a scene by sending colour or effect frames built with
 * MoreActivity.Frame; a long press opens a sheet to edit or delete. Editing hands the scene to
 * AddsceneActivity through Config.curscene, Config.newscene and the "ISEDIT" extra. The handler,
 * published as Config.sceHandler, redraws on CMD_STATE_UPDATE. The music mode needs RECORD_AUDIO,
 * asked for through the generated SceneActivityPermissionsDispatcher, which calls the annotated
 * methods below.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;
import com.belrifen.service.danceMusic;
import com.belrifen.view.ActionSheetDialog;
import com.belrifen.view.CustomDialog;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The scenes of Config.sceneList: a tap applies one, a long press edits or deletes it, and the
 * add button opens AddsceneActivity for a new one.
 */
@RuntimePermissions
@SuppressLint("HandlerLeak")
public class SceneActivity extends Activity {
	/**
	 * Reads Config.sceneList directly, so changes made elsewhere show only after
	 * notifyDataSetChanged.
	 */
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scene);
		ListView list = (ListView) findViewById(R.id.scenelist);
		adapter = new BaseAdapter() {
			public int getCount() {
				return Config.sceneList.size();
			}

			public Object getItem(int position) {
				return Config.sceneList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; a row is inflated only when the list has none to give.
				if (convertView == null)
					convertView = LayoutInflater.from(SceneActivity.this).inflate(R.layout.scenelist_item, null);
				Config.Scenestruct scene = Config.sceneList.get(position);
				((TextView) convertView.findViewById(R.id.scene_name)).setText(scene.name);
				ImageView pic = (ImageView) convertView.findViewById(R.id.scene_pic);
				// A scene whose picture file is missing shows the scenebg1 drawable instead.
				if (new File(scene.pic).exists())
					pic.setImageBitmap(BitmapFactory.decodeFile(scene.pic));
				else
					pic.setImageResource(R.drawable.scenebg1);
				return convertView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ApplyScene(Config.sceneList.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ShowMenu(position);
				// Returning true consumes the long press, so the tap listener does not also apply
				// the scene.
				return true;
			}
		});
		Config.sceHandler = mHandler;
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sent for example by FrameActivity when it gets message 1012.
			if (msg.what == Config.CMD_STATE_UPDATE)
				adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Each light of the scene that is still known gets its stored colour and brightness (mode
	 * 0) or its effect (modes 2, 3, 4); mode 6 starts the music effect once RECORD_AUDIO is
	 * granted, mode 8 (shake) is only recorded.
	 */
	private void ApplyScene(Config.Scenestruct scene) {
		boolean music = false;
		for (Config.Scenelight sl : scene.SceneLight) {
			// 255 means the address is not in Config.lights, so lights forgotten since the scene
			// was saved are skipped.
			int i = Config.getfromaddr(sl.addr);
			if (i == 255)
				continue;
			Config.Light light = Config.lights.get(i);
			// Stored for every known light whatever its mode, so modes that send nothing are still
			// recorded.
			light.scenemode = sl.scenemode;
			if (sl.scenemode == Config.MODE_COLOR) {
				light.Color = sl.color;
				light.br = sl.br;
				light.isOn = true;
				// Command 0x03 with red, green, blue, brightness and six zero bytes: a 10-byte
				// payload and a 17-byte frame. Brightness above 255 wraps when cast to a byte.
				Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, MoreActivity.Frame(0x03, new byte[] { (byte) Color.red(sl.color),
						(byte) Color.green(sl.color), (byte) Color.blue(sl.color), (byte) sl.br, 0, 0, 0, 0, 0, 0 }));
			} else if (sl.scenemode == Config.MODE_KALE || sl.scenemode == Config.MODE_STROBE || sl.scenemode == Config.MODE_CANDLE) {
				// Command 0x12 with the mode byte, 0x02 and six zero bytes, giving a 15-byte
				// frame.
				Config.SendMsg(null, Config.BLE_EFF_COLOR, i, MoreActivity.Frame(0x12, new byte[] { (byte) sl.scenemode, 0x02, 0, 0, 0, 0, 0, 0 }));
			} else if (sl.scenemode == Config.MODE_DISCO) {
				music = true;
			}
		}
		// Saves the new modes and colours of all lights changed above.
		Config.WriteList();
		// A second music thread is not started while one is still alive; the permission check then
		// calls showPhone once RECORD_AUDIO is granted.
		if (music && (Config.danceThread == null || !Config.danceThread.isAlive()))
			SceneActivityPermissionsDispatcher.showPhoneWithPermissionCheck(this);
	}

	private void ShowMenu(final int position) {
		new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true)
				.addSheetItem(getString(R.string.editscene), ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							public void onClick(int which) {
								Config.curscene = position;
								// newscene refers to the stored scene itself, not a copy.
								Config.newscene = Config.sceneList.get(position);
								OpenAddscene(true);
							}
						})
				.addSheetItem(getString(R.string.delete), ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							public void onClick(int which) {
								// position comes from the long press that opened this sheet; the
								// list is saved and redrawn after the removal.
								Config.sceneList.remove(position);
								Config.SaveScenes();
								adapter.notifyDataSetChanged();
							}
						}).show();
	}

	private void OpenAddscene(boolean edit) {
		Intent intent = new Intent(this, AddsceneActivity.class);
		// Tells AddsceneActivity whether it edits an existing scene or builds a new one.
		intent.putExtra("ISEDIT", edit);
		startActivity(intent);
	}

	public void OnAdd(View v) {
		// A fresh blank scene for AddsceneActivity to fill.
		Config.newscene = new Config.Scenestruct();
		OpenAddscene(false);
	}

	public void OnDevList(View v) {
		// FrameActivity sees this screen as its control screen, so CMD_SHOW_LEFT finishes it and
		// shows the list.
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
	}

	public void OnSet(View v) {
		// FrameActivity finishes this screen and shows the settings page.
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_RIGHT);
	}

	@NeedsPermission(android.Manifest.permission.RECORD_AUDIO)
	void showPhone() {
		// Kept in Config so ApplyScene can check whether the music thread is still alive.
		Config.danceThread = new danceMusic();
		Config.danceThread.start();
	}

	@OnShowRationale(android.Manifest.permission.RECORD_AUDIO)
	void showRationaleForExternal(final PermissionRequest request) {
		new CustomDialog.Builder(this).setMessage(R.string.permission_rationale)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// proceed asks the system again; cancel makes the dispatcher call
						// showDeniedForExternal.
						request.proceed();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				}).create().show();
	}

	@OnPermissionDenied(android.Manifest.permission.RECORD_AUDIO)
	void showDeniedForExternal() {
		EffectActivity.hint(this, R.string.permission_rationale);
	}

	@OnNeverAskAgain(android.Manifest.permission.RECORD_AUDIO)
	void showNeverAskForExternal() {
		EffectActivity.hint(this, R.string.permission_never_ask_again);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forwarding the dispatcher never learns the answer, and neither showPhone
		// nor the denied handlers would run.
		SceneActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}
}
