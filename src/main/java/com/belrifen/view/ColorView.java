/*
 * Draws a colour disc with an on/off button in the middle and turns touches on it into light
 * commands. SetScal must run first: it sizes the button at a fifth of the disc and builds the
 * scaled disc, overlay and button bitmaps, and until then the view draws nothing and ignores
 * touches. A touch on the button toggles the target lights and sends an on/off command through
 * SetOnOrOff, while a touch or drag on the ring reads the disc pixel under the finger and sends it
 * through SetColor. All light state lives in Config: fdevice chooses the group or one light, and
 * laybr 255 stands for off.
 */
package com.belrifen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.io.File;

public class ColorView extends View {

	private int STATE_NONE = 0;
	private int STATE_BTN = 1;
	private int STATE_COLOR = 2;
	private int MOVE_STATE = STATE_NONE;

	private Bitmap swbtn = null;
	private Bitmap bg = null;
	private Bitmap layout = null;

	private int moveTimes = 8;

	private int lay_width = 0;
	private int lay_height = 0;
	private int btn_width = 0;
	private int btn_height = 0;
	private int rotX = 0;
	private int rotY = 0;
	private int btn_radio = 0;
	private int lay_radio = 0;

	private android.graphics.Paint paint = new Paint();

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		// Seeds the shared colour from the first light, so the button is filled with it before any
		// touch.
		if(Config.lights.size() >= 1)   {
			Config.layColor = Config.lights.get(0).Color;
		}
			
	}

	@Override
	public void destroyDrawingCache() {
		// Only the disc and overlay are released; onDraw and onTouchEvent both treat a null disc
		// as nothing drawn until SetScal runs again.
		if ((bg != null) && !bg.isRecycled()) {
			bg.recycle();
			bg = null;
		}
		if ((layout != null) && !layout.isRecycled()) {
			layout.recycle();
			layout = null;
		}

		System.gc();
		super.destroyDrawingCache();
	}
	
	
	

	// 设置大小	
	public void SetScal(int w, int h, String picpath) {
		lay_width = w;
		lay_height = h;

		btn_width = (int) (1.0f * lay_width / 5);
		btn_height = (int) (1.0f * lay_height / 5);

		btn_radio = (int) (1.0f * btn_width / 2);
		lay_radio = (int) (1.0f * lay_width / 2);

		// The centre uses the width for both axes, so a 500 px wide view has its centre at (250,
		// 250), a 100 px button and a 50 px button radius.
		rotX = lay_radio;
		rotY = lay_radio;

		// The path is saved even when the file check below then returns.
		Config.savepath(picpath);

		Config.picpath = picpath;

		Bitmap mask;
		// The literal string "null" selects the built-in disc. A missing or unreadable file returns
		// early and keeps the previous bitmaps.
		if (picpath.equals("null")) {
			mask = BitmapFactory.decodeResource(getResources(),
					R.drawable.colordisc);
		} else {
			// 判断路径是否存在
			if (!new File(picpath).exists()) // is exist
				return;

			// 加载到Bitmap 拉伸
			mask = BitmapFactory.decodeFile(picpath);
			if (mask == null)
				return;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;

		Bitmap mbg = BitmapFactory.decodeResource(getResources(),
				R.drawable.colorlayout, opt);
		Bitmap mbtn = BitmapFactory.decodeResource(getResources(),
				R.drawable.swbtn, opt);

		Matrix m = new Matrix();

		// Each bitmap is stretched to its exact target size: the disc and overlay to the whole
		// view, the button to a fifth of it.
		m.setScale((1.0f * lay_width) / mask.getWidth(),
				(1.0f * lay_height) / mask.getHeight());
		bg = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(),
				m, true);

		m.setScale((1.0f * lay_width) / mbg.getWidth(),
				(1.0f * lay_height) / mbg.getHeight());
		layout = Bitmap.createBitmap(mbg, 0, 0, mbg.getWidth(),
				mbg.getHeight(), m, true);

		m.setScale((1.0f * btn_width) / mbtn.getWidth(),
				(1.0f * btn_height) / mbtn.getHeight());
		swbtn = Bitmap.createBitmap(mbtn, 0, 0, mbtn.getWidth(),
				mbtn.getHeight(), m, true);

		System.gc();

	}

	protected void onDraw(Canvas canvas) {
		if (bg != null) {
			canvas.drawBitmap(bg, 0, 0, null);
			canvas.drawBitmap(layout, 0, 0, null);

			paint.setColor(Color.WHITE);
			// A white circle 5 px wider than the button forms a ring around the coloured fill.
			canvas.drawCircle(rotX, rotY, btn_radio + 5, paint);

			// Off is shown grey. When on, a light in MODE_SUNLIGHT is shown in a fixed warm tone
			// and any other mode in layColor; in group mode the first light in the list decides,
			// selected or not.
			if (Config.laybr == 255) {
				paint.setColor(Color.GRAY);
			} else {
				if (Config.lights.size() > 0) {
					if (Config.fdevice == Config.GROUP) {
						if (Config.lights.get(0).scenemode == Config.MODE_SUNLIGHT)
							paint.setColor(Color.parseColor("#FEF0DC"));
						else
							paint.setColor(Config.layColor);
					}

					else {
						int position = Config.getposition(Config.fdevice);
						if (Config.lights.get(position).scenemode == Config.MODE_SUNLIGHT)
							paint.setColor(Color.parseColor("#FEF0DC"));
						else
							paint.setColor(Config.layColor);
					}
				}

			}

			canvas.drawCircle(rotX, rotY, btn_radio, paint);
			// The button image is placed at the centre minus the radius on both axes, using the
			// width-based radius.
			canvas.drawBitmap(swbtn, lay_radio - btn_radio, lay_radio
					- btn_radio, null);

		}

	}

	private int GetRange(int x, int y) {
		int length = (int) Math.sqrt(
				Math.pow(Math.abs(x - rotX), 2)
						+ Math.pow(Math.abs(y - rotY), 2));
		// Distance is truncated to whole pixels: 0 means on or in the button, 1 the ring short of
		// the disc edge, 2 beyond. In the 500 px example, (250, 100) is 150 px away and lands on
		// the ring.
		if (length <= btn_radio)
			return 0;
		else if (length > btn_radio && length < lay_radio)
			return 1;

		else
			return 2;

	}

	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		int x = (int) (event.getX());
		int y = (int) (event.getY());
		// Nothing is drawn, and so nothing can be touched, until the disc is built.
		int range = bg == null ? 2 : GetRange(x, y);

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			if (range == 0) {
				MOVE_STATE = STATE_BTN;

				if (Config.fdevice == Config.GROUP) { // 开关
					// The first selected light is toggled, and every other selected light takes
					// its new state, which is the one sent.
					int k = -1;
					for (int i = 0; i < Config.lights.size(); i++) {
						if (Config.lights.get(i).isSel) {
							if (k < 0)
								k = i;

							Config.lights.get(i).isOn = i == k ? !Config.lights.get(i).isOn : Config.lights.get(k).isOn;
						}
					}
					// k stays -1 when no light is selected, so group mode needs a selected light
					// before this runs.
					if (Config.lights.get(k).isOn) {
						Config.laybr = Config.lights.get(k).br;
					} else {
						Config.laybr = 255;
					}

				} else {
					int position = Config.getposition(Config.fdevice);

					Config.lights.get(position).isOn = !Config.lights
							.get(position).isOn;

					if (Config.lights.get(position).isOn) {
						Config.laybr = Config.lights.get(position).br;
					} else
						Config.laybr = 255;

				}

				// laybr picks the command: 255 after switching off, the light's brightness after
				// switching on.
				if (Config.laybr != 255)
					SetOnOrOff(true);
				else
					SetOnOrOff(false);

			} else if (range == 1) {
				MOVE_STATE = STATE_COLOR;

				Config.layColor = bg.getPixel(x, y);

				Config.colorHandler.sendEmptyMessage(Config.BLE_CTRL_COLOR);

				SetColor(Config.layColor);
			}

			break;
		case MotionEvent.ACTION_MOVE:

			if (MOVE_STATE == STATE_COLOR) {
				if (range == 1) // 在色盘内容进行渲染
				{
					Config.layColor = bg.getPixel(x, y);

					// Drags send SetColor only when the counter reaches 8, then once every eight
					// moves. Starting at 8 lets a first drag send on its first move, while the
					// reset on UP makes later drags wait until their ninth.
					if (moveTimes >= 8) {
						SetColor(Config.layColor);
						moveTimes = 0;
					}
					moveTimes += 1;
				}

			}

			break;

		case MotionEvent.ACTION_UP:

			if (MOVE_STATE == STATE_COLOR) {
				if (range == 1) // 在色盘内容进行渲染
				{
					Config.layColor = bg.getPixel(x, y);

					SetColor(Config.layColor);

					moveTimes = 0;
				}
			}

			MOVE_STATE = STATE_NONE;
			break;
		}

		// Redraws after every event so the fill shows the new colour or on/off state.
		invalidate();
		return true;
	}

	// 开关灯
	public void SetOnOrOff(boolean isOn) {

		Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);

		if (Config.fdevice == Config.GROUP) {


			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).isSel) {
					byte sm =0;
					// Sunlight and colour-temperature lights are kept in MODE_TEMPCOLOR and
					// flagged with sm 1 in byte 9; any other mode sends 0.
					if (  Config.lights.get(i).scenemode == Config.MODE_SUNLIGHT || Config.lights.get(i).scenemode == Config.MODE_TEMPCOLOR) {
						Config.lights.get(i).scenemode = Config.MODE_TEMPCOLOR;
						sm = 1;
					}else
						Config.lights.get(i).scenemode = Config.MODE_COLOR;
					// Byte 7 carries the switch: 0xfe for on, 0xff for off.
					byte[] setCmd = new byte[] { 0x0f, 0x0d, 0x03, 0x00, 0x00,
							0x00, 0x00, isOn ? (byte) 0xfe : (byte) 0xff,
							0, sm, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff };

					// sm already holds the earlier mode, so the light is stored as MODE_COLOR
					// while the command still carries the flag.
					Config.lights.get(i).scenemode = Config.MODE_COLOR;

					// The checksum is 1 plus bytes 2 to 13 taken as signed bytes, with the low 8
					// bits going into byte 14. Signed and unsigned sums differ by multiples of
					// 256, so the low byte is the same either way; off with sm 0 gives 1 + 3 - 1 =
					// 3.
					int checksum = 1;
					int log = 2;
					while (log < 14) {
						checksum += setCmd[log];
						log += 1;
					}

					setCmd[14] = (byte) (0xff & checksum);

					Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, setCmd);

				}
			}

		} else {
			int position = Config.getposition(Config.fdevice);
			byte sm2 =0;
			if ( Config.lights.get(position).scenemode == Config.MODE_SUNLIGHT || Config.lights.get(position).scenemode == Config.MODE_TEMPCOLOR) {
				Config.lights.get(position).scenemode = Config.MODE_TEMPCOLOR;
				sm2 = 1;
			} else
				Config.lights.get(position).scenemode = Config.MODE_COLOR;
				
			
			byte[] setCmd = new byte[] { 0x0f, 0x0d, 0x03, 0x00, 0x00, 0x00,
					0x00, isOn ? (byte) 0xfe : (byte) 0xff, 0, sm2, 0, 0, 0, 0,
					0, (byte) 0xff, (byte) 0xff };

			int checksum = 1;
			int log = 2;
			while (log < 14) {
				checksum += setCmd[log];
				log += 1;
			}

			setCmd[14] = (byte) (0xff & checksum);

			Config.SendMsg(null, Config.BLE_CTRL_COLOR, position, setCmd);

		}
	}

	// 设置颜色
	private void SetColor(int Color) {

		if (Config.fdevice == Config.GROUP) {

			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).isSel) {
					// Bytes 4 to 6 carry red, green and blue, and byte 7 that light's own
					// brightness.
					byte[] setCmd = new byte[] {
							0x0f,
							0x0d,
							0x03,
							0x00,
							(byte) android.graphics.Color.red(Color),
							(byte) android.graphics.Color.green(Color),
							(byte) android.graphics.Color.blue(Color),
							(byte) Config.lights.get(i).br, 0,
							0,
							0,
							0,
							0, 0, 0, (byte) 0xff, (byte) 0xff };

					int checksum = 1;
					int log = 2;
					while (log < 14) {
						checksum += setCmd[log];
						log += 1;
					}

					setCmd[14] = (byte) (0xff & checksum);

					Config.lights.get(i).Color = Color;
					// In group mode laybr ends up as the brightness of the last selected light.
					Config.laybr = Config.lights.get(i).br;

					Config.lights.get(i).isOn = true;
					Config.lights.get(i).scenemode = Config.MODE_COLOR;

					Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, setCmd);

				}

			}
		} else {
			byte[] setCmd = new byte[] {
					0x0f,
					0x0d,
					0x03,
					0x00,
					(byte) android.graphics.Color.red(Color),
					(byte) android.graphics.Color.green(Color),
					(byte) android.graphics.Color.blue(Color),
					(byte) Config.lights.get(Config.getposition(Config.fdevice))
							.br, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff };

			int checksum = 1;
			int log = 2;
			while (log < 14) {
				checksum += setCmd[log];
				log += 1;
			}

			setCmd[14] = (byte) (0xff & checksum);
			Config.lights.get(Config.getposition(Config.fdevice)).Color = Color;

			Config.lights.get(Config.getposition(Config.fdevice)).isOn = true;
			Config.laybr = Config.lights.get(Config.getposition(Config.fdevice)).br;

			Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_COLOR;

			Config.SendMsg(null, Config.BLE_CTRL_COLOR, Config.getposition(Config.fdevice),
					setCmd);

		}

		Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	}

}
