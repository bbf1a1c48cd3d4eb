/*
 * Edits one light, the one at index Config.num_item in Config.lights. onResume refreshes name,
 * version and upgrade button from that model every time the screen comes to the front, for example
 * after UpdateActivity. Rename and reset build frames with Frame and hand them to Config.SendMsg
 * with this screen's handler, which changes the model only once the light answers. Frame is also
 * used by SceneActivity to build its colour and effect commands.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.CustomDialog;
import com.belrifen.view.CustomToast;

import java.io.UnsupportedEncodingException;

/**
 * Settings of the light Config.num_item: rename, reset, firmware version and upgrade. The light's
 * answers come back through Config.moreHandler: BLE_CTRL_RESET reset done, BLE_SETNAME name set,
 * BLE_CHECKSUM_ERROR firmware checksum error or download failure.
 */
@SuppressLint("HandlerLeak")
public class MoreActivity extends Activity {
	private TextView nameTv, verTv;
	private View upgradeBtn;
	/**
	 * Name asked for by SetName, held until the BLE_SETNAME answer arrives and written to the
	 * model then.
	 */
	private String newName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		nameTv = (TextView) findViewById(R.id.more_name);
		verTv = (TextView) findViewById(R.id.more_ver);
		upgradeBtn = findViewById(R.id.more_upgrade);
		// Published so the light's answers reach this screen.
		Config.moreHandler = mHandler;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Config.num_item must be a valid index into Config.lights, or get throws.
		Config.Light light = Config.lights.get(Config.num_item);
		nameTv.setText(light.name);
		verTv.setText(getString(R.string.ver) + light.ver);
		upgradeBtn.setVisibility(light.hasnewVer ? View.VISIBLE : View.GONE);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Config.BLE_CTRL_RESET:
				Config.lights.get(Config.num_item).isname = false;
				CustomToast.makeText(MoreActivity.this, getString(R.string.resetdone));
				break;
			case Config.BLE_SETNAME:
				// An answer without a pending rename changes nothing.
				if (newName != null) {
					Config.lights.get(Config.num_item).name = newName;
					// Saved through WriteList, then the list screen is told to redraw.
					Config.WriteList();
					nameTv.setText(newName);
					if (Config.findHandler != null)
						Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				}
				break;
			case Config.BLE_CHECKSUM_ERROR:
				CustomToast.makeText(MoreActivity.this, getString(R.string.dataerror));
				break;
			}
		}
	};

	/**
	 * A frame of the lights: 0x0f, length, command, 0, payload, checksum (1 plus the bytes from the
	 * command on), 0xff 0xff.
	 */
	static byte[] Frame(int command, byte[] payload) {
		// The frame is the payload length plus 7 bytes: 0x0f, length, command, a zero byte,
		// payload from index 4, checksum, 0xff, 0xff. For command 0x0b with payload {0, 0}: 0f 05
		// 0b 00 00 00 0c ff ff.
		byte[] cmd = new byte[payload.length + 7];
		cmd[0] = 0x0f;
		// Counts the payload plus 3; above 252 payload bytes the value wraps modulo 256.
		cmd[1] = (byte) (payload.length + 3);
		cmd[2] = (byte) command;
		System.arraycopy(payload, 0, cmd, 4, payload.length);
		int sum = 1;
		// Sums indexes 2 up to the last payload byte. Bytes are signed, so 0x80 and up add a
		// negative value, but keeping the low 8 bits gives the same result as an unsigned sum: for
		// the reset frame 1 + 0x0b + 0 + 0 + 0 = 0x0c.
		for (int i = 2; i < cmd.length - 3; i++)
			sum += cmd[i];
		cmd[cmd.length - 3] = (byte) (sum & 0xff);
		cmd[cmd.length - 2] = (byte) 0xff;
		cmd[cmd.length - 1] = (byte) 0xff;
		return cmd;
	}

	public void SetName(String name) {
		try {
			newName = name;
			// The name goes out as UTF-8 bytes under command 0x02; the answer comes back to
			// mHandler as BLE_SETNAME.
			Config.SendMsg(mHandler, Config.BLE_SETNAME, Config.num_item, Frame(0x02, name.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void OnName(View v) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
		final EditText nameEt = (EditText) view.findViewById(R.id.dialog_edit_text_name);
		nameEt.setText(Config.lights.get(Config.num_item).name);
		new CustomDialog.Builder(this).setContentView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty name sends nothing.
						if (nameEt.getText().length() > 0)
							SetName(nameEt.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	public void OnReset(View v) {
		// Reset is command 0x0b with two zero bytes, the 9-byte frame worked out above.
		Config.SendMsg(mHandler, Config.BLE_CTRL_RESET, Config.num_item, Frame(0x0b, new byte[2]));
	}

	public void OnUpgrade(View v) {
		startActivity(new Intent(this, UpdateActivity.class));
	}

	public void OnBack(View v) {
		finish();
	}
}
