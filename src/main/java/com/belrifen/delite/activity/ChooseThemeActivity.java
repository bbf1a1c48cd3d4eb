/*
 * Lets the user edit a lighting scene: they pick one of the scene's lights on a background image,
 * set its brightness, and then either save the scene or, in rule mode, return the first light's
 * settings as a rule. Shared state lives in Config: Config.newscene holds the lights being edited,
 * Config.picpath holds the background path, and handlers stored in Config link this screen to
 * others. A brightness drag updates the selected SceneLight and posts message 1014 to
 * Config.frameHandler, and mHandler turns the same code into a device command through SetEff.
 * Background images come from the TakePhoto library, whose permission-checked calls pass through
 * invoke(). The audio-driven disco mode needs RECORD_AUDIO, which is checked through
 * ChooseThemeActivityPermissionsDispatcher.
 */
package com.belrifen.delite.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;
import com.belrifen.service.danceMusic;
import com.belrifen.view.ActionSheetDialog;
import com.belrifen.view.AddColorView;
import com.belrifen.view.ChooseThemeView;
import com.belrifen.view.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The RuntimePermissions annotation pairs this class with
 * ChooseThemeActivityPermissionsDispatcher, which calls the package-private methods annotated at
 * the end of the class.
 */
@RuntimePermissions
public class ChooseThemeActivity extends FragmentActivity implements
		TakePhoto.TakeResultListener, InvokeListener {
	private AddColorView addColorView;
	private TextView titlename;
	private TextView ligname;
	private ImageView onlightIv;
	private SeekBar seekBar;
	/**
	 * True only between the start and end of a touch on the seek bar, so brightness writes and
	 * 1014 posts happen for user drags and not for setProgress calls made by code.
	 */
	private boolean isMove = false;
	private String pathofpic = null;
	/**
	 * Read from the "ISEDIT" extra; when true, saveScene replaces the scene at Config.curscene,
	 * and when false it appends a new one.
	 */
	private boolean isEdit = false;
	private TakePhoto takePhoto;
	/**
	 * Holds a TakePhoto call that is waiting on a permission grant, so onRequestPermissionsResult
	 * can resume it.
	 */
	private InvokeParam invokeParam;

	protected static final int PHOTO_REQUEST_CAREMA = 30;
	/**
	 * Index into Config.newscene.SceneLight of the light the seek bar edits; it starts at 0, which
	 * matches the first light that onCreate shows.
	 */
	private int num;

	/**
	 * Code 1014 applies SceneLight entry arg1 to its light, and code CMD_ADDSCENE_BACKGROUNDD
	 * reloads the background from Config.picpath. Other code reaches this handler through
	 * Config.chooseThemeHandler, which is set at the end of onCreate.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1014:
				// arg1 indexes SceneLight, and getfromaddr maps that light's addr to an index in
				// Config.lights, which SetEff uses both to update state and as the send target.
				SetEff(Config.getfromaddr(Config.newscene.SceneLight
						.get(msg.arg1).addr), Config.newscene.SceneLight
						.get(msg.arg1));
				break;
			case Config.CMD_ADDSCENE_BACKGROUNDD:
				addColorView.setSrcBitmap(Config.picpath);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The TakePhoto state is written before the superclass call, so it is in the bundle that
		// onCreate later hands back to getTakePhoto().onCreate.
		getTakePhoto().onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Created lazily on first use. TakePhotoImpl is wrapped by TakePhotoInvocationHandler with
	 * this activity as the InvokeListener, so permission-checked TakePhoto methods consult
	 * invoke() first.
	 */
	public TakePhoto getTakePhoto() {
		if (takePhoto == null) {
			takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(
					new TakePhotoImpl(this, this));
		}
		return takePhoto;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the TakePhoto state from the bundle before the superclass and the views are set
		// up.
		getTakePhoto().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_theme);
		addColorView = (AddColorView) findViewById(R.id.addColorView);

		addColorView.setSrcBitmap(Config.picpath);
		titlename = (TextView) findViewById(R.id.choose_theme_titleTv);
		ligname = (TextView) findViewById(R.id.ligname);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		onlightIv = (ImageView) findViewById(R.id.onlight);

		// getExtras() must be non-null and carry "name" and "ISEDIT"; if the activity is started
		// without extras, this line throws.
		titlename.setText(getIntent().getExtras().getString("name"));
		// This 200 is replaced further down by the first scene light's stored brightness.
		seekBar.setProgress(200);
		onlightIv.setVisibility(View.GONE);
		isEdit = getIntent().getExtras().getBoolean("ISEDIT");
		// In edit mode the scene's saved picture is shown and copied into Config.picpath, because
		// saveScene writes picpath back into the scene.
		if (isEdit) {
			addColorView.setSrcBitmap(Config.newscene.pic);
			Config.picpath = Config.newscene.pic;
		}

		// The scene must have at least one light, or get(0) throws; that light's addr is mapped to
		// its index in Config.lights.
		int i = Config.getfromaddr(Config.newscene.SceneLight.get(0).addr);
		// In rule mode the light name replaces the title and the onlight button is shown;
		// otherwise the name goes into ligname.
		if (Config.isrule) {
			titlename.setText(Config.lights.get(i).name);
			onlightIv.setVisibility(View.VISIBLE);
		} else {
			ligname.setText(Config.lights.get(i).name);
		}
		seekBar.setProgress(Config.newscene.SceneLight.get(0).br);
		addColorView
				.setOnPullListener(new ChooseThemeView.onPullListener() {

					@Override
					public void onPull(int position) {
						// position comes from the view and indexes SceneLight; in rule mode the
						// title keeps the first light's name.
						int i = Config.getfromaddr(Config.newscene.SceneLight
								.get(position).addr);
						if (!Config.isrule) {
							ligname.setText(Config.lights.get(i).name);
						}
						// isMove is false here, so the onProgressChanged call this triggers does
						// not overwrite the newly selected light's br.
						seekBar.setProgress((Config.newscene.SceneLight
								.get(position).br));
						num = position;

					}
				});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Only a finished drag posts 1014 with num as arg1. Resetting isMove makes later
				// setProgress calls leave the scene alone.
				if (isMove) {
					Message msg = new Message();
					msg.what = 1014;
					msg.arg1 = num;
					Config.frameHandler.sendMessage(msg);
					int i = Config.getfromaddr(Config.newscene.SceneLight
							.get(num).addr);
					isMove = false;
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				isMove = true;

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				if (isMove) {

					// Writes each step of the drag straight into the selected light, so the stored
					// br always matches the bar.
					Config.newscene.SceneLight.get(num).br = arg1;
				}
			}
		});
		// The handler is published only after the views and listeners exist, so a message sent
		// through Config cannot reach a half-built screen.
		Config.chooseThemeHandler = mHandler;
	}

	/**
	 * Asks for a scene name. OK sends CMD_FINISH to addsceneHandler, stores the name, then saves
	 * and closes.
	 */
	public void SetName() {
		View view = getLayoutInflater().inflate(
				R.layout.dialog_edit_text, null);
		final EditText nameEt = (EditText) view
				.findViewById(R.id.dialog_edit_text_name);
		new CustomDialog.Builder(this)
				.setContentView(view)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// CMD_FINISH goes to addsceneHandler before the name is stored and
								// the scene is saved.
								Config.addsceneHandler.sendEmptyMessage(Config.CMD_FINISH);
								Config.newscene.name = nameEt.getText()
										.toString();
								saveScene();

							}
						})
				.setNegativeButton(getString(R.string.cancel), null).create()
				.show(); // 显示对话框

		// Prefills the current scene name and puts the cursor at its end.
		nameEt.setText(Config.newscene.name);
		nameEt.setSelection(nameEt.getText().toString().length());
		nameEt.addTextChangedListener(new TextWatcher() {
			// Holds the text after the latest change; afterTextChanged measures its UTF-8 length.
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = nameEt.getSelectionStart();
				editEnd = nameEt.getSelectionEnd();
				// 名称最多 18 个 UTF-8 字节，超出则删掉刚输入的字符
				try {
					if (temp.toString().getBytes("UTF-8").length > 18) {
						// Removes the one character before the cursor and restores the cursor. For
						// example, six Chinese characters at 3 UTF-8 bytes each make 18 bytes and
						// are kept, while a seventh makes 21, so that character is deleted.
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						nameEt.setText(s);
						nameEt.setSelection(tempSelection);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void saveScene() {
		// getData on the ChooseThemeView runs before the scene is stored or written.
		addColorView.getChooseThemeView().getData();
		if (isEdit) {
			// The list holds the Config.newscene object itself, so setting pic on the next lines
			// still reaches the stored entry.
			Config.sceneList.set(Config.curscene, Config.newscene);
		} else {
			Config.sceneList.add(Config.newscene);
		}
		Config.newscene.pic = Config.picpath;

		// Scenes are persisted first, then 1012 is posted to frameHandler, and the screen closes.
		Config.SaveScenes();
		Config.frameHandler.sendEmptyMessage(1012);
		finish();
	}

	public void OnSave(View v) {
		// Rule mode copies the first light's colour and brightness into Config.newrule and returns
		// result 1000 to the caller instead of saving a scene.
		if (Config.isrule) {
			Config.newrule.color = Config.newscene.SceneLight.get(0).color;
			Config.newrule.BR = Config.newscene.SceneLight.get(0).br;
			if (Config.newscene.SceneLight.get(0).scenemode != Config.MODE_COLOR) {
				// A non-colour mode is stored in BR as scenemode + 200; for example, a mode value
				// of 3 would give BR 203.
				Config.newrule.BR = Config.newscene.SceneLight.get(0).scenemode + 200;
			}
			setResult(1000);
			finish();
		} else {
			SetName();
		}
	}

	public void OnLight(View v) {
		// Built like the colour command in SetEff: bytes 4 to 6 hold red, green and blue, here all
		// 0xff, and byte 7 holds brightness 200.
		byte[] cmd = { 0x0f, 0x0d, 0x03, (byte) 0x00, (byte) 0xff, (byte) 0xff,
				(byte) 0xff, (byte) 200, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0xff, (byte) 0xff };
		// The checksum starts at 1, adds bytes 2 through 13 with byte overflow wrapping, and is
		// stored in byte 14; for example, a running total of 300 wraps to 44.
		byte sum = 1;
		for (int i = 2; i < 14; i++)
			sum += cmd[i];
		cmd[14] = (byte) (sum & 0xff);
		// The first scene light is set to match the command, so a later save keeps white at 200.
		Config.newscene.SceneLight.get(0).color = Color.WHITE;
		Config.newscene.SceneLight.get(0).br = 200;
		Config.newscene.SceneLight.get(0).scenemode = Config.MODE_COLOR;
		// The target comes from Config.fdevice, not from the scene light's addr.
		int i = Config.getposition(Config.fdevice);
		Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, cmd);
		Config.layColor = Color.WHITE;
		Config.laybr = 200;
		// isMove is false here, so this setProgress does not post 1014.
		seekBar.setProgress(200);
		Config.newrule.BR = 200;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void OnBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void OnPic(View v) {
		new ActionSheetDialog(this)
				.builder()
				.setCanceledOnTouchOutside(true)
				.setCancelable(true)
				.addSheetItem(
						getResources().getString(R.string.camera),
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								showExternal(false);
							}
						})
				.addSheetItem(
						getResources().getString(R.string.library),
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								showExternal(true);
							}
						})
				.addSheetItem(
						getResources().getString(R.string.applibrary),
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// Opens BelrifenPhotoActivity with startActivity, so no result
								// comes back through onActivityResult.
								Intent intent = new Intent(
										ChooseThemeActivity.this,
										BelrifenPhotoActivity.class);
								startActivity(intent);
							}
						})
				.addSheetItem(
						getResources().getString(R.string.default1),
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// Both fields get the literal string "null", not Java null, and
								// setSrcBitmap receives that string.
								Config.newscene.pic = Config.picpath = "null";
								addColorView.setSrcBitmap(Config.picpath);
							}
						}).show();
	}

	void showExternal(boolean isgelrey) {
		// The file sits in the external storage root and is named with a random number from 0 to
		// 999999 plus "a.jpg". A clash deletes the old file, and a failed createNewFile is only
		// printed before the Uri is built anyway.
		File file = new File(Environment.getExternalStorageDirectory(),
				(int) (Math.random() * 1000000) + "a.jpg");
		// 如果存在则删除
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Uri imageUri = Uri.fromFile(file);

		CropOptions cropOptions = new CropOptions.Builder().setAspectX(1)
				.setAspectY(1)
				/* 是否使用自带的裁剪工具 */
				.setWithOwnCrop(false).create();
		// enableReserveRaw keeps the raw image as well as the compressed one; takeSuccess reads
		// only the compressed path.
		CompressConfig config = new CompressConfig.Builder()
				.enableReserveRaw(true).create();
		if (isgelrey) {
			getTakePhoto().onPickFromGalleryWithCrop(imageUri, cropOptions);
		} else {
			getTakePhoto().onPickFromCaptureWithCrop(imageUri, cropOptions);
		}
		// Compression is set on the same lazily created TakePhoto instance that later receives the
		// result through onActivityResult.
		getTakePhoto().onEnableCompress(config, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to TakePhoto first, which reports back through takeSuccess, takeFail
		// or takeCancel.
		getTakePhoto().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square crop sized to Config.clrlay and written to
		// b.jpg in external storage. Request code 3 comes back through onActivityResult, which
		// passes it to TakePhoto.
		Intent intent = new Intent("com.android.camera.action.CROP");// 裁剪图片
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// 可裁剪
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", Config.clrlay.width);// 输出图片大小
		intent.putExtra("outputY", Config.clrlay.height);
		intent.putExtra("return-data", false);
		final String fileDir = String.format("%s/%d.jpg",
				getApplicationContext().getFilesDir().getAbsolutePath(),
				(int) (Math.random() * 1000000));
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/b.jpg");
		// Deletes any earlier b.jpg so that the crop writes a fresh file.
		if (file.exists()) {
			file.delete();
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, 3);
	}

	@Override
	public void takeSuccess(TResult result) {
		// The compressed image becomes the background, and saveScene later copies Config.picpath
		// into the scene.
		Config.picpath = result.getImage().getCompressPath();
		addColorView.setSrcBitmap(Config.picpath);
	}

	@Override
	public void takeFail(TResult result, String msg) {

	}

	@Override
	public void takeCancel() {

	}
	@Override
	public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
		PermissionManager.TPermissionType type = PermissionManager
				.checkPermission(TContextWrap.of(this),
						invokeParam.getMethod());
		// WAIT means a permission request is pending, so the call is kept for
		// onRequestPermissionsResult to resume.
		if (PermissionManager.TPermissionType.WAIT.equals(type)) {
			this.invokeParam = invokeParam;
		}
		return type;
	}

	@Override
	@SuppressLint("NeedOnRequestPermissionsResult")
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both the dispatcher and TakePhoto's PermissionManager receive every result; the
		// dispatcher acts only on its own request code.
		ChooseThemeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		PermissionManager.TPermissionType type = PermissionManager
				.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
	}

	/**
	 * i is an index into Config.lights. Each mode records its scenemode there, and colour, kale,
	 * candle and strobe also send a command.
	 */
	private void SetEff(int i, Config.Scenelight scenelight) {
		if (scenelight.scenemode == Config.MODE_COLOR) {
			// Byte 7 is br cast to byte, so a brightness of 200 is sent as the bit pattern 0xC8.
			byte[] cmd = { 0x0f, 0x0d, 0x03, (byte) 0x00,
					(byte) Color.red(scenelight.color),
					(byte) Color.green(scenelight.color),
					(byte) Color.blue(scenelight.color), (byte) scenelight.br,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff,
					(byte) 0xff };
			byte sum = 1;
			for (int j = 2; j < 14; j++) {
				sum += cmd[j];
			}
			cmd[14] = (byte) (sum & 0xff);
			Config.lights.get(i).scenemode = Config.MODE_COLOR;
			Config.lights.get(i).Color = scenelight.color;
			Config.lights.get(i).br = scenelight.br;
			// The colour command is sent with mHandler, while the effect commands below pass null.
			Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, cmd);
		} else if (scenelight.scenemode == Config.MODE_DISCO) {
			Config.lights.get(i).scenemode = Config.MODE_DISCO;
			// Disco sends no command here; it only starts the audio thread through the permission
			// check, and only when Config.danceMusic is null.
			if (Config.danceMusic == null) {
				ChooseThemeActivityPermissionsDispatcher.showPhoneWithPermissionCheck(this);
			}
		} else if (scenelight.scenemode == Config.MODE_KALE) {
			// The effect commands are 15 bytes long and, across kale, candle and strobe, differ
			// only in byte 4; their checksum covers bytes 2 through 11 and goes into byte 12.
			byte[] cmd = { 0x0f, 0x0b, 0x12, (byte) 0x00, 0x02, 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff,
					(byte) 0xff };
			byte sum = 1;
			for (int j = 2; j < 12; j++) {
				sum += cmd[j];
			}
			cmd[12] = (byte) (sum & 0xff);
			Config.lights.get(i).scenemode = Config.MODE_KALE;
			Config.SendMsg(null, Config.BLE_EFF_COLOR, i, cmd);
		} else if (scenelight.scenemode == Config.MODE_CANDLE) {
			byte[] cmd = { 0x0f, 0x0b, 0x12, (byte) 0x00, 0x04, 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff,
					(byte) 0xff };
			byte sum = 1;
			for (int j = 2; j < 12; j++) {
				sum += cmd[j];
			}
			cmd[12] = (byte) (sum & 0xff);
			Config.lights.get(i).scenemode = Config.MODE_CANDLE;
			Config.SendMsg(null, Config.BLE_EFF_COLOR, i, cmd);
		} else if (scenelight.scenemode == Config.MODE_STROBE) {
			byte[] cmd = { 0x0f, 0x0b, 0x12, (byte) 0x00, 0x03, 0x02,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xff,
					(byte) 0xff };
			byte sum = 1;
			for (int j = 2; j < 12; j++) {
				sum += cmd[j];
			}
			cmd[12] = (byte) (sum & 0xff);
			Config.lights.get(i).scenemode = Config.MODE_STROBE;
			Config.SendMsg(null, Config.BLE_EFF_COLOR, i, cmd);
		} else if (scenelight.scenemode == Config.MODE_SHAKE) {
			// Shake only records the mode; no command is sent.
			Config.lights.get(i).scenemode = Config.MODE_SHAKE;
		}
	}

	@NeedsPermission(android.Manifest.permission.RECORD_AUDIO)
	void showPhone() {
		Config.danceThread = new danceMusic();
		Config.danceThread.start();
	}

	@OnShowRationale(android.Manifest.permission.RECORD_AUDIO)
	void showRationaleForExternal(PermissionRequest request) {
		// No rationale is shown; the system permission dialog is requested right away.
		request.proceed();
	}

	@OnPermissionDenied(android.Manifest.permission.RECORD_AUDIO)
	void showDeniedForExternal() {
		Toast.makeText(this, R.string.permission_rationale, Toast.LENGTH_LONG)
				.show();
	}

	@OnNeverAskAgain(android.Manifest.permission.RECORD_AUDIO)
	void showNeverAskForExternal() {
		Toast.makeText(this, R.string.permission_never_ask_again,
				Toast.LENGTH_LONG).show();
	}

}
