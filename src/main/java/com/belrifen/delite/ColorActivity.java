/*
 * Runs a light-control screen with two panels. The RGB panel has a ColorView picture, a brightness
 * bar and a row of saved color swatches. The temperature panel has a dial, a brightness bar, an
 * on/off switch and four preset modes. User actions update the shared light records in
 * Config.lights and the Config.layColor/laybr globals, then build a 17-byte frame and hand it to
 * Config.SendMsg, either for the single device Config.fdevice or, when that equals Config.GROUP,
 * for each selected light. A CMD_STATE_UPDATE message to mHandler calls onResume, which reads that
 * shared state back into the title and controls.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.belrifen.delite.activity.BelrifenPhotoActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.delite.lib.Config.Light;
import com.belrifen.delite.lib.Config.colorlist;
import com.belrifen.utils.StaticUtil;
import com.belrifen.view.ActionSheetDialog;
import com.belrifen.view.ActionSheetDialog.OnSheetItemClickListener;
import com.belrifen.view.CheckableImageView;
import com.belrifen.view.ColorTemperatureView;
import com.belrifen.view.ColorTemperatureView.OnColorTemperatureChangeListener;
import com.belrifen.view.ColorView;
import com.belrifen.view.CustomToast;

public class ColorActivity extends Activity implements OnClickListener{
	/**
	 * Checked in finish(), which stops the service it names and clears it when it is non-null.
	 */
	private Intent Floatintent = null;
	private Button mModeChooseBtn;
	private HorizontalScrollView scrolllayout;
	private LinearLayout btnlayout,mColorModeLr;
	private CheckableImageView mSwitchOpenClose_Iv;
	private ScrollView mClrdisScrollView,mClrdscTemperature_Rl;
	private ColorView clrview ;
	private TextView titname,mReadModeTv,mRelaxModeTv,mSleepModeTv,mWorkModeTv;
	private TextView mColorTempValue_Tv;
	private SeekBar seekbright,mColorTempSeekBar;
	/**
	 * True only while the user drags either seek bar, so onProgressChanged sends nothing for
	 * setProgress calls made while refreshing the screen.
	 */
	private Boolean isseekBar=false;
	/**
	 * Whether the swatch row is shown; OnColorBtn toggles it and displayColorLayout reapplies it
	 * on each rebuild.
	 */
	private boolean vColor=false;
	RelativeLayout.LayoutParams btParams;
	/**
	 * Swatch buttons indexed by swatch position; each button's view id is its index plus 2000,
	 * which the click listeners subtract back.
	 */
	ImageView[] colorbtn=new ImageView[Config.MAX_COLORSIZE];
	/**
	 * movetime counts progress events during a drag for throttling, bright holds the last progress
	 * sent, and mValue holds the last raw value reported by the temperature dial.
	 */
	private int movetime=0,bright=0,mValue;
	private ColorTemperatureView mColorTempView;
	/**
	 * Also decides which refresh onResume runs.
	 */
	boolean isColorTempLight = false;//判断是否是色温灯，进入该界面就初始
	private boolean isFrist = true;//防止第一次进入色温模式时,发送数据
	
	//初始化色温灯时使用
	int colorTempDisplayValue[] = {2700,3000,3300,3600,4000,4500,5000,5500,6000,6500};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clrdisc);
		scrolllayout=(HorizontalScrollView)findViewById(R.id.scrolllayout);
		btnlayout=(LinearLayout)findViewById(R.id.btnlayout);
		mClrdisScrollView = (ScrollView) findViewById(R.id.clrdis_scrollView);
		initColorTemperature();
		// Publishes mHandler so that OnLight, SetOnOrOff and other code can post CMD_STATE_UPDATE
		// to refresh this screen.
		Config.colorHandler=mHandler;
		titname=(TextView)findViewById(R.id.titname);
		clrview=(ColorView)findViewById(R.id.colorView1);
		seekbright=(SeekBar)findViewById(R.id.seekbright);
		// Keeps the ColorView's layout size in Config.clrlay; ShowBackground and the
		// default-picture action reuse it when rescaling a picture.
		Config.clrlay=clrview.getLayoutParams();
		clrview.SetScal(Config.clrlay.width, Config.clrlay.height, Config.picpath);
		// false makes this bar send RGB frames; the temperature bar's listener is built with true.
		seekbright.setOnSeekBarChangeListener(new SeekBarChanger(false));
	}
	/**
	 * 初始化色温界面的显示
	 */
	public void initColorTemperature(){
		mModeChooseBtn = (Button) findViewById(R.id.mode_cloose_btn);
		mColorTempView = (ColorTemperatureView) findViewById(R.id.colorTemperatare_view);
		mSwitchOpenClose_Iv = (CheckableImageView) findViewById(R.id.switch_open_close_iv);
		mClrdscTemperature_Rl = (ScrollView) findViewById(R.id.color_temperature_scr);
		mColorTempValue_Tv = (TextView) findViewById(R.id.color_temp_value);
		mColorTempSeekBar = (SeekBar) findViewById(R.id.color_temperature_seekbar);
		mColorModeLr = (LinearLayout) findViewById(R.id.color_mode_lr);
		mReadModeTv = (TextView) findViewById(R.id.readmode_tv);
		mRelaxModeTv = (TextView) findViewById(R.id.relaxmode_tv);
		mSleepModeTv = (TextView) findViewById(R.id.sleepmode_tv);
		mWorkModeTv = (TextView) findViewById(R.id.workmode_tv);
		
		// The switch, the mode toggle and the four preset buttons all route to this activity's
		// onClick.
		mModeChooseBtn.setOnClickListener(this);
		mSwitchOpenClose_Iv.setOnClickListener(this);
		
		mReadModeTv.setOnClickListener(this);
		mRelaxModeTv.setOnClickListener(this);
		mSleepModeTv.setOnClickListener(this);
		mWorkModeTv.setOnClickListener(this);
		mColorTempSeekBar.setOnSeekBarChangeListener(new SeekBarChanger(true));
		// The dial reports a position index type (0–9) and a raw value. The label updates on every
		// report, but a frame is sent only after the first report since the panel was entered, and
		// only when StaticUtil.isFastClick() returns false.
		mColorTempView.setColorTemperatureChangeListener(new OnColorTemperatureChangeListener() {
			@Override
			public void setType(int type, int value) {
				mColorTempValue_Tv.setText(colorTempDisplayValue[type]+"K");
				mValue = value;
				if (isFrist) {
					isFrist = !isFrist;
					Log.i(getClass().getName(), "第一次进入色温模式,不用发送协议");
					return;
				}
				if(!StaticUtil.isFastClick()){
					mSwitchOpenClose_Iv.setChecked(true);
					// isCheckProgress false keeps each light's own stored brightness; scene byte 1
					// marks temperature mode.
					setColorTempAndMode(mValue,1,0,false);
				}
			}
		});
	}
	/**
	 * @description:控制灯光的颜色和模式
	 * @param colorTemperatureValue
	 * @param scenemode
	 * @param Br
	 * @param isCheckProgress
	 */
	public void setColorTempAndMode(int colorTemperatureValue,int scenemode,int Br,boolean isCheckProgress){
		// Fixed warm color stored on each light; bytes 4–6 of the frame each take its red channel.
		int color = Color.parseColor("#FCE5C9");
		// In a group only selected lights of style STYLE_COLORTEMP get a frame; other selected
		// lights are skipped.
		if(Config.fdevice==Config.GROUP){
			int mCheckProgress=0;
			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).isSel && Config.lights.get(i).style==Config.STYLE_COLORTEMP) {
					// Without isCheckProgress the caller's Br is replaced by this light's stored
					// brightness, so lights in a group can receive different values.
					if(!isCheckProgress){
						Br = Config.lights.get(i).br;
					}
					byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
							(byte)Color.red(color),(byte)Color.red(color),(byte)Color.red(color),
							(byte)Br,
							(byte)colorTemperatureValue,(byte)scenemode,0,0,0,0,0,-1,-1};
					// Checksum: 1 plus bytes 2–13 read as signed values, keeping the low 8 bits.
					// Because only the low byte is kept, this equals 1 plus their unsigned sum mod
					// 256. Bytes 15–16 stay 0xff.
					int aa=1;
					for (int j = 2; j < 14; j++) {
						aa+=command[j];
					}
					command[14]=(byte) (aa & 0xff);
					Config.lights.get(i).Color=color;
					Config.lights.get(i).br=Br;
					// The temperature bar shows only the first matched light's brightness.
					if(mCheckProgress == 0){
						mCheckProgress++;
						mColorTempSeekBar.setProgress(Br);
					}
					Config.lights.get(i).colorTemperatureValue = colorTemperatureValue;
					Config.lights.get(i).isOn=true;
					Config.lights.get(i).scenemode=scenemode;
					// The light's state is written before the send; the 50 ms pause spaces out
					// frames to successive lights.
					Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, command);
					 try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else{
			// getposition's result is the index into Config.lights for the current device.
			int p=Config.getposition(Config.fdevice);
			if(!isCheckProgress){
				Br = Config.lights.get(p).br;
			}
			
			byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
					(byte)Color.red(color),(byte)Color.red(color),(byte)Color.red(color),
					(byte)Br,
					(byte)colorTemperatureValue,(byte)scenemode,0,0,0,0,0,-1,-1};
			int aa=1;
			for (int j = 2; j < 14; j++) {
				aa+=command[j];
			}
			command[14]=(byte) (aa & 0xff);
			Config.lights.get(p).br=Br;
			mColorTempSeekBar.setProgress(Br);
			Config.lights.get(p).Color=color;
			Config.lights.get(p).isOn=true;
			Config.lights.get(p).scenemode=scenemode;
			Config.lights.get(p).colorTemperatureValue = colorTemperatureValue;
			Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, p, command);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.switch_open_close_iv:
			// toggle() flips the switch before its new state is read; switching off also zeroes
			// the brightness bar on screen.
			mSwitchOpenClose_Iv.toggle();
			boolean check = mSwitchOpenClose_Iv.isChecked();
			if (!check) {
				mColorTempSeekBar.setProgress(0);
			}
			// SetOnOrOff inverts each light's stored isOn instead of setting it from check.
			SetOnOrOff(check);
			break;
		case R.id.mode_cloose_btn:
			// Shows or hides the four preset-mode buttons.
			mColorModeLr.setVisibility(mColorModeLr.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			break;
		case R.id.readmode_tv:
			// Each preset takes one raw value from the dial's mColorTempVal table (indexes 9, 2, 0
			// and 6 for read, relax, sleep and work), moves the dial to the matching position, and
			// sends with a fixed brightness of 200, 150, 100 or 200. isCheckProgress true makes
			// that brightness apply to every light.
			int readModeVal = mColorTempView.mColorTempVal[9];
			mColorTempView.setDegrees(CurrentType(readModeVal));
			mColorTempSeekBar.setProgress(200);
			setColorTempAndMode(readModeVal, 1, 200, true);
			break;
		case R.id.relaxmode_tv:
			int relaxModeVal = mColorTempView.mColorTempVal[2];
			mColorTempView.setDegrees(CurrentType(relaxModeVal));
			mColorTempSeekBar.setProgress(150);
			setColorTempAndMode(relaxModeVal, 1, 150, true);
			break;
		case R.id.sleepmode_tv:
			int sleepValue = mColorTempView.mColorTempVal[0];
			mColorTempView.setDegrees(CurrentType(sleepValue));
			mColorTempSeekBar.setProgress(100);
			setColorTempAndMode(sleepValue, 1, 100, true);
			break;
		case R.id.workmode_tv:
			int workModeValue = mColorTempView.mColorTempVal[6];
			mColorTempView.setDegrees(CurrentType(workModeValue));
			mColorTempSeekBar.setProgress(200);
			setColorTempAndMode(workModeValue, 1, 200, true);
			break;
		}
	}
	/**
	 * @description:返回控制灯的协议
	 * @param colorTemperatureValue
	 * @param scenemode
	 * @param Br
	 * @return
	 */
	public byte[] getCmd(int colorTemperatureValue,int scenemode,int Br){
		// Same layout and checksum as the frames in setColorTempAndMode, but with fixed bytes
		// 0xfe, 0xf0, 0xdc in the color slots.
		byte[] value=new byte[]{0x0f,0x0d,0x03,0x00,
				(byte) 0xfe,(byte) 0xf0,(byte) 0xdc,
				(byte)Br,(byte)colorTemperatureValue,(byte)scenemode,0,0,0,0,0,-1,-1};
		int aa=1;
		for (int i = 2; i < 14; i++) {
			aa+=value[i];
		}
		value[14]=(byte) (aa & 0xff);
		return value;
	}
	/**
	 * 修改灯的开关、并发送协议、设置界面数据
	 * @param isOpen
	 */
	private void SetOnOrOff(boolean isOpen) {
		if (Config.fdevice==Config.GROUP) {
			int count = -1;
			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).isSel && Config.lights.get(i).style==Config.STYLE_COLORTEMP) {
					// count becomes the index of the first selected style-1 light, which flips;
					// the others take its new state. At least one such light must be selected, or
					// the lookup below uses index -1.
					if(count<0){
						count = i;
					}
					Config.lights.get(i).isOn= i==count ? !Config.lights.get(i).isOn : Config.lights.get(count).isOn;
				}
			}
			// Config.laybr mirrors the first matched light: its brightness when on, or 255, which
			// the refresh and OnLight code read as off.
			if (Config.lights.get(count).isOn) {
				Config.laybr=Config.lights.get(count).br;
			} else {
				Config.laybr=255;
			}
		} else {
			int p=Config.getposition(Config.fdevice);
			Config.lights.get(p).isOn=!Config.lights.get(p).isOn;
			if (Config.lights.get(p).isOn) {
				Config.laybr=Config.lights.get(p).br;
			} else {
				Config.laybr=255;
			}
		}
		clrview.SetOnOrOff(isOpen);
	}
	public void SetOnOrOff(boolean bOn,  int scenemode) {
		// Message CMD_STATE_UPDATE makes mHandler call onResume, which refreshes the title and
		// controls.
		Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
		if(Config.fdevice==Config.GROUP){
			for (int i = 0; i < Config.lights.size(); i++) {
				// Every selected light gets this frame whatever its style, and SendMsg gets a null
				// handler.
				if (Config.lights.get(i).isSel) {
					// Byte 7 holds 0xfe for on or 0xff for off in place of a brightness. With
					// scenemode 1 the checksum is 1+3-2+1 = 3 when on and 1+3-1+1 = 4 when off.
					byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
							0x00,0x00,0x00,
							(byte) (bOn?0xfe:0xff),0,(byte) scenemode,0,0,0,0,0,-1,-1};
					int aa=1;
					for (int j = 2; j < 14; j++) {
						aa+=command[j];
					}
					command[14]=(byte) (aa & 0xff);
					Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, command);
				}
			}
		}
		else{
			int p=Config.getposition(Config.fdevice);
			Light light = Config.lights.get(p);
			// A light in scene mode 0 gets the getCmd(int) frame under code BLE_EFF_COLOR instead.
			// That frame carries 0xfe in byte 7 whatever bOn is.
			if(light.scenemode == Config.MODE_COLOR){
				Config.SendMsg(null, Config.BLE_EFF_COLOR, p,getCmd(light.br));
				return;
			}
			byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
					0x00,0x00,0x00,
					(byte) (bOn?0xfe:0xff),0,(byte) scenemode,0,0,0,0,0,-1,-1};
			int aa=1;
			for (int j = 2; j < 14; j++) {
				aa+=command[j];
			}
			command[14]=(byte) (aa & 0xff);

			Config.SendMsg(null, Config.BLE_CTRL_COLOR, p, command);
		}
	}
	/**
	 * Fixed on frame: byte 7 is 0xfe and every other payload byte is zero, so the checksum is
	 * 1+3-2 = 2.
	 */
	public byte[] getCmd(int Br){
		byte[] value=new byte[]{0x0f,0x0d,0x03,0x00,
				0x00,0x00,0x00,
				(byte) 0xfe,0,0,0,0,0,0,0,-1,-1};
		int aa=1;
		for (int i = 2; i < 14; i++) {
			aa+=value[i];
		}
		value[14]=(byte) (aa & 0xff);
		return value;
	}
	/**
	 * Inflates the four mode buttons into a bottom-anchored dialog as wide as the display, and
	 * rebinds the mode fields and their clicks to those new views so onClick handles them by the
	 * same ids.
	 */
	private void popUpDialog() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// 填充对话框的布局
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout   = inflater.inflate(R.layout.light_mode_item, null);
		mReadModeTv = (TextView) layout.findViewById(R.id.readmode_tv);
		mRelaxModeTv = (TextView) layout.findViewById(R.id.relaxmode_tv);
		mSleepModeTv = (TextView) layout.findViewById(R.id.sleepmode_tv);
		mWorkModeTv = (TextView) layout.findViewById(R.id.workmode_tv);
		
		mReadModeTv.setOnClickListener(this);
		mRelaxModeTv.setOnClickListener(this);
		mSleepModeTv.setOnClickListener(this);
		mWorkModeTv.setOnClickListener(this);
		
		layout.setMinimumWidth(display.getWidth());
		// 对话框
		Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
		dialog.setContentView(layout);
		// 获取window对象，进行设置
		Window w = dialog.getWindow();
		w.setGravity(Gravity.BOTTOM);
		android.view.WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = 0;
		w.setAttributes(lp);
		dialog.show();
	}
	/**
	 * Sends a 7-byte frame, not the 17-byte layout, without the checksum step, to the current
	 * device.
	 */
	public void OnTest(View v) {
		byte[] command=new byte[]{0x0f,0x03,(byte)0xaa,0x00,
				(byte)0xab,
				-1,-1};
		Config.SendMsg(null, Config.BLE_CTRL_COLOR, Config.getposition(Config.fdevice), command);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void displayColorLayout() {
		// Rebuilds the swatch row from Config.colorlist on every refresh, so button indexes match
		// list indexes again after any add or delete.
		btnlayout.removeAllViews();
		scrolllayout.setVisibility(true==vColor?View.VISIBLE:View.GONE);
		// Buttons are square, with a side equal to the row's layout height, and sit 20 px apart.
		int wi=btnlayout.getLayoutParams().height;
		Bitmap bitmapOrg = BitmapFactory.decodeResource(this.getResources(), R.drawable.colorbg);
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = ((float) wi) / width;
		float scaleHeight = ((float) wi) / height;
		Matrix matrix = new Matrix();// 创建操作图片用的Matrix对象
	    matrix.setScale(scaleWidth, scaleHeight);// 缩放图片动作
		btParams = new RelativeLayout.LayoutParams(wi, wi);
		btParams.leftMargin = 20;
		// An empty list is seeded with red (brightness 200), green and blue and saved at once.
		// These first three are the swatches the long-press menu never offers to delete.
		if (Config.colorlist.size()==0) {	
			colorlist cl=new colorlist();
			cl.color=Color.RED;
			cl.br=200;
			Config.colorlist.add(cl);
			cl=new colorlist();
			cl.color=Color.GREEN;
			Config.colorlist.add(cl);
			cl=new colorlist();
			cl.color=Color.BLUE;
			Config.colorlist.add(cl);
			savecolor();
		}

		int i;
		for (i = 0; i < Config.colorlist.size(); i++) {
			newbtn(i,Config.colorlist.get(i).color,R.drawable.colorbg);
		}
		// An add button follows the swatches while the list has fewer than MAX_COLORSIZE - 1
		// entries; it takes the next index, so its id is size+2000.
		if(Config.colorlist.size()<Config.MAX_COLORSIZE-1)
			newbtn(i,Color.rgb(240, 244, 249),R.drawable.addcolor);
	}

	/**
	 * Creates button i with id i+2000, replaces whatever colorbtn[i] held, and appends it to the
	 * row with the shared btParams.
	 */
	private void newbtn(int i,int color,int id) {
		colorbtn[i] = new ImageView(this);
		colorbtn[i].setId(i+2000);
		colorbtn[i].setClickable(true);
		colorbtn[i].setBackgroundColor(color);
		colorbtn[i].setImageResource(id);

		btnlayout.addView(colorbtn[i], btParams);
		colorbtn[i].setOnClickListener(new colorBtnListener());
		colorbtn[i].setOnLongClickListener(new colorBtnLongListener());
	}
	class colorBtnListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()>=Config.MAX_COLORSIZE+2000){
				CustomToast.makeText(ColorActivity.this, getResources().getString(R.string.maxscenes));
				return;
			}
			// An id equal to size+2000 is the add button. It saves the current
			// Config.layColor/laybr as a new swatch and turns itself into that swatch. For
			// example, with three swatches the add button has id 2003; after the tap the list has
			// four entries, button 3 shows the new color, and a new add button 2004 is appended if
			// 4 < MAX_COLORSIZE - 1.
			if(v.getId()==Config.colorlist.size()+2000){
				colorlist cl=new colorlist();
				cl.color=Config.layColor;
				cl.br=Config.laybr;
				Config.colorlist.add(cl);
				savecolor();
				colorbtn[v.getId()-2000].setBackgroundColor(Config.layColor);
				colorbtn[v.getId()-2000].setImageResource(R.drawable.colorbg);

				if(Config.colorlist.size()<Config.MAX_COLORSIZE-1)
					newbtn(Config.colorlist.size(),Color.rgb(240, 244, 247),R.drawable.addcolor);
				return;
			}
			// Any other id applies that swatch, then redraws the ColorView and moves the
			// brightness bar to the swatch's brightness.
			SetColor(v.getId()-2000);
			clrview.invalidate();
			seekbright.setProgress(Config.laybr);
		}

	}
	class colorBtnLongListener implements OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
	 		// Only real swatches (id below size+2000) past index 2 open the delete menu; returning
	 		// true consumes the long press in every case.
	 		if(v.getId()<Config.colorlist.size()+2000)
				if(v.getId()-2000>2)
					ShowMenu(v.getId()-2000);
			return true;
		}
	}
	private void ShowMenu(final int tag) {
		new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true).addSheetItem(getResources().getString(R.string.delete),
				ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				// Removal is by index. The CMD_STATE_UPDATE message makes onResume rebuild all
				// buttons, so the ids match the shorter list again.
				Config.colorlist.remove(tag);
				savecolor();
				mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
			}
		}).show();

	}
	private void SetColor(int tag) {
		// Stores swatch tag in Config.layColor/laybr and sends one RGB frame under BLE_EFF_DANCE,
		// with zero temperature and scene bytes and the usual checksum. Each target light is
		// marked MODE_COLOR with the swatch's color and brightness.
		Config.layColor=Config.colorlist.get(tag).color;
		Config.laybr=Config.colorlist.get(tag).br;
		byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
				(byte)Color.red(Config.layColor),(byte)Color.green(Config.layColor),(byte)Color.blue(Config.layColor),
				(byte)Config.laybr,0,0,0,0,0,0,0,-1,-1};
		int aa=1;
		for (int j = 2; j < 14; j++) {
			aa+=command[j];
		}
		command[14]=(byte) (aa & 0xff);
		
		if(Config.fdevice==Config.GROUP){
			for (int i = 0; i < Config.lights.size(); i++) {
				if (Config.lights.get(i).isSel) {
					Config.lights.get(i).Color = Config.layColor;
					Config.lights.get(i).br = Config.laybr;
					Config.lights.get(i).scenemode=Config.MODE_COLOR;
					Config.SendMsg(null, Config.BLE_EFF_DANCE, i, command);
				}
			}
		}
		else{
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode=Config.MODE_COLOR;
			Config.lights.get(Config.getposition(Config.fdevice)).Color=Config.layColor;
			Config.lights.get(Config.getposition(Config.fdevice)).br=Config.laybr;
			Config.SendMsg(null, Config.BLE_EFF_DANCE, Config.getposition(Config.fdevice), command);
		}
	}
	/**
	 * Serializes the swatches as a JSON array under the key "colorlist". Each entry is formatted
	 * with a leading comma, and substring(1) drops the first one. One red swatch of brightness 200
	 * gives [{"color":-65536,"br":200}], and an empty list gives []. commit() writes
	 * synchronously, and nothing is saved while Config.sharedPreferences is null.
	 */
	private void savecolor() {
		int i;
		StringBuffer sb=new StringBuffer();
		String ss="[";
		for(i=0;i<Config.colorlist.size();i++)
			sb.append(String.format(",{\"color\":%d,\"br\":%d}", Config.colorlist.get(i).color,Config.colorlist.get(i).br));

		if(Config.colorlist.size()>0)
			ss="["+sb.substring(1);
		ss+="]";
		if (Config.sharedPreferences != null) {
			SharedPreferences.Editor editor = Config.sharedPreferences.edit();
			editor.putString("colorlist", ss);
			editor.commit();
		}
	}
	/**
	 * Applies a brightness from either seek bar: it stores the value on each target light and
	 * resends that light's own color and mode, plus its temperature value when the temperature bar
	 * called.
	 */
	private void setColorBright(int Br,boolean isColorTemp) {
		if(Config.fdevice==Config.GROUP){
			for (int i = 0; i < Config.lights.size(); i++) {
				if(Config.lights.get(i).isSel){
					Config.lights.get(i).br=Br;
					SetColor(i,Config.lights.get(i),isColorTemp);
				}
			}
			// In group mode the shared layColor/laybr are then taken from the light at index 0 of
			// Config.lights.
			Config.layColor=Config.lights.get(0).Color;
			Config.laybr=Config.lights.get(0).br;
		}
		else{
			int p=Config.getposition(Config.fdevice);
			Config.lights.get(p).br=Br;
			SetColor(p,Config.lights.get(p),isColorTemp);
			Config.layColor=Config.lights.get(p).Color;
			Config.laybr=Config.lights.get(p).br;
		}
		// Only the RGB panel's ColorView is redrawn.
		if(!isColorTemp){
			clrview.invalidate();
		}
	}
	private void SetColor(int fdevice,Light light,boolean isColorTemp) {
		int scenemode = 0;
		// Temperature and sunlight modes both send scene byte 1, and sunlight is stored back as
		// MODE_TEMPCOLOR; every other mode sends 0.
		if(light.scenemode==Config.MODE_TEMPCOLOR || light.scenemode==Config.MODE_SUNLIGHT){
			scenemode=1;
			Config.lights.get(fdevice).scenemode = Config.MODE_TEMPCOLOR;
		}
		// Byte 8 carries the light's temperature value only for the temperature bar; the RGB bar
		// sends 0 there.
		byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
				(byte)Color.red(light.Color),(byte)Color.green(light.Color),(byte)Color.blue(light.Color),
				(byte)light.br,
				isColorTemp?(byte)light.colorTemperatureValue:0,(byte)scenemode,0,0,0,0,0,-1,-1};
		int aa=1;
		for (int j = 2; j < 14; j++) {
			aa+=command[j];
		}
		command[14]=(byte) (aa & 0xff);
		Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR,fdevice, command);
	}
	/**
	 * Built with the default Looper of the thread that constructs the activity, so these messages
	 * run on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 999 redraws the stored Config.picpath. CMD_UPDATE_BACKGROUND uses the PATH string
			// from the message data and then notifies Config.chooseThemeHandler when it is set.
			case 999:
				ShowBackground(Config.picpath);
				break;
			case Config.CMD_UPDATE_BACKGROUND:
				ShowBackground(msg.getData().getString("PATH"));
				if(Config.chooseThemeHandler!=null)
					Config.chooseThemeHandler.sendEmptyMessage(Config.CMD_ADDSCENE_BACKGROUNDD);
				break;
			case Config.CMD_STATE_UPDATE:
				// onResume is called directly as a refresh, outside the lifecycle.
				onResume();
				break;
			}
		}
	};
	public void OnLight(View v) {
		if (v.getId() == R.id.color_icon2_iv) {
			//切换显示界面
			isFrist = true;
			mClrdisScrollView.setVisibility(View.VISIBLE);
			mClrdscTemperature_Rl.setVisibility(View.GONE);
			isColorTempLight = false;
			Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
		} else {
			//确定现在所要操作的灯是否是色温灯
			int p;
			// A group counts as temperature lights only if no selected light has STYLE_COLOR; the
			// loop stops at the first one it finds. If nothing is selected the flag keeps its
			// earlier value.
			if (Config.fdevice == Config.GROUP) {
				p = 0;
				int size = Config.lights.size();
				for (int i = 0; i < size; i++) {
					if(Config.lights.get(i).isSel){
						if(Config.lights.get(i).style==Config.STYLE_COLOR){
							isColorTempLight = false;
							break;
						}
						isColorTempLight = true;
					}
				}
				if(isColorTempLight){
					for (int i = 0; i < size; i++) {
						if (Config.lights.get(i).isSel) {
							// Among the selected lights only the one at getposition(1) sets the
							// switch and bar; laybr 255 means off.
							if(i == Config.getposition(1)){
								if (255 == Config.laybr) {//灯是关闭的
									mColorTempSeekBar.setProgress(0);
									mSwitchOpenClose_Iv.setChecked(false);
								}else{
									mColorTempSeekBar.setProgress(Config.lights.get(i).br);
									mSwitchOpenClose_Iv.setChecked(true);
								}
							}
						}
					}
				}
			}else{
				p = Config.getposition(Config.fdevice);
				if (Config.lights.get(p).style == Config.STYLE_COLORTEMP) {
					isColorTempLight = true;//需要操作的灯是色温灯
					if (255 == Config.laybr) {//灯是关闭的
						mColorTempSeekBar.setProgress(0);
						mSwitchOpenClose_Iv.setChecked(false);
					}else{
						mColorTempSeekBar.setProgress(Config.lights.get(p).br);
						mSwitchOpenClose_Iv.setChecked(true);
					}
				}else{
					isColorTempLight = false;//需要操作的灯不是色温灯
				}
			}
			//根据灯确认显示界面
			if(!isColorTempLight){//不是色温灯
				// Entering RGB mode resets each target light to white (-1 is 0xFFFFFFFF),
				// brightness 200 and MODE_COLOR. In a group, temperature-style lights get
				// OnLight(64,1) and the others get OnLight(0,0).
				if(Config.fdevice==Config.GROUP){
					for (int i = 0; i < Config.lights.size(); i++) {
						if (Config.lights.get(i).isSel) {
							Config.lights.get(i).Color = -1;
							Config.lights.get(i).br=200;
							Config.lights.get(i).scenemode=Config.MODE_COLOR;
							if (Config.lights.get(i).style == Config.STYLE_COLORTEMP) {
								Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, OnLight(64,1));
							}else{
								Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, i, OnLight(0,0));
							}
							 try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else{
					int p1 = Config.getposition(Config.fdevice);
					Config.lights.get(p1).Color = -1;
					Config.lights.get(p1).br=200;
					Config.lights.get(p1).scenemode=Config.MODE_COLOR;
					Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, p1, OnLight(0,0));
				}
				Config.layColor = -1;
				Config.laybr=200;
				clrview.invalidate();
			}else{//是色温灯,显示界面
				mClrdisScrollView.setVisibility(View.GONE);
				mClrdscTemperature_Rl.setVisibility(View.VISIBLE);
				// In group mode p stays 0, so the dial starts from the light at index 0; a stored
				// value of 100, for example, gives position 4 and the label 4000K.
				int showValue = CurrentType(Config.lights.get(p).colorTemperatureValue);//颜色的值,要根据每条灯去获取
				mColorTempView.setDegrees(showValue);
				mColorTempValue_Tv.setText(colorTempDisplayValue[showValue]+"K");
			}
		}
	}
	/**
	 * Builds a full-white frame at brightness 200, with type in byte 8 and scenemode in byte 9.
	 * For OnLight(64,1), bytes 2–13 sum as 3+0-1-1-1-56+64+1 = 9, since 0xff is -1 and 200 is -56
	 * as signed bytes, so byte 14 is 10.
	 */
	private byte[] OnLight(int type,int scenemode) {
		byte[] command=new byte[]{0x0f,0x0d,0x03,0x00,
				(byte)255,(byte)255,(byte)255,
				(byte)200,(byte)type,(byte)scenemode,0,0,0,0,0,-1,-1};
		int aa=1;
		for (int j = 2; j < 14; j++) {
			aa+=command[j];
		}
		command[14]=(byte) (aa & 0xff);
		return command;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void finish() {
		// Stops the service named by Floatintent, if set, before the activity finishes.
		if(Floatintent!=null){
			stopService(Floatintent);
			Floatintent=null;
		}
		super.finish();
	}
	public void OnDevList(View v) {
		// Asks Config.frameHandler to show its left panel; OnSet below does the same for the
		// right.
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);

	}
	public void OnSet(View v) {
		Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_RIGHT);
	}
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onResume() {
		// The title works as a device picker, with a list icon on its right, except when
		// Config.findActivityOnlyOne is 1.
		if (Config.findActivityOnlyOne==1) {
			titname.setClickable(false);
			titname.setCompoundDrawables(null, null, null, null);
		}
		else {
			titname.setClickable(true);
			Drawable drawable = getResources().getDrawable(R.drawable.titlelist);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			titname.setCompoundDrawables(null, null, drawable, null);
		}
		if(Config.fdevice==Config.GROUP){
			titname.setTextColor(Color.WHITE);
			titname.setText(String.format("%s", getString(R.string.group)));
		}else{
			// For a single device the title shows online or offline before the light's name, with
			// offline text in the title_bg color.
			if(Config.lights.get(Config.getposition(Config.fdevice)).mConnectionState==Config.CONNECTED){
				titname.setTextColor(Color.WHITE);
				titname.setText(String.format("(%s) %s",getString(R.string.online), Config.lights.get(Config.getposition(Config.fdevice)).name));
			}
			else{
				titname.setTextColor(getResources().getColor(R.color.title_bg));
				titname.setText(String.format("(%s) %s",getString(R.string.offline), Config.lights.get(Config.getposition(Config.fdevice)).name));
			}
		}
		// isColorTempLight, set by OnLight, decides which panel's controls are refreshed.
		if (isColorTempLight) {
			RefreshTempLayout();//针对色温灯界面
		} else {
			RefreshColorLayout();//非色温灯的刷新界面
		}
		super.onResume();
	}
	/**
	 * 刷新RGB界面的显示
	 */
	private void RefreshColorLayout() {
		if (Config.lights.size()>0) {
			if (Config.fdevice==Config.GROUP) {
				// Group mode reads the light at getposition(1); a result of 255 is treated as no
				// such light and skipped.
				int p=Config.getposition(1);
				if(255!=p) {
					Config.layColor = Config.lights.get(p).Color;
					// An off light shows brightness 0 and sets laybr to 255, the off marker read
					// by OnLight.
					if (Config.lights.get(p).isOn) {
						Config.laybr = Config.lights.get(p).br;
						seekbright.setProgress(Config.lights.get(p).br);
					}
					else
					{
						Config.laybr=255;
						seekbright.setProgress(0);
					}
				}
			} else {
				int p=Config.getposition(Config.fdevice);
				Config.layColor = Config.lights.get(p).Color;
				Log.e("ColorView", Config.lights.get(p).name+"==Config.layColor"+Color.red(Config.layColor)+Color.green(Config.layColor)+Color.blue(Config.layColor));
				if (Config.lights.get(p).isOn) {
					Config.laybr = Config.lights.get(p).br;
					seekbright.setProgress(Config.lights.get(p).br);
				}
				else
				{
					Config.laybr=255;
					seekbright.setProgress(0);
				}

			}
			clrview.invalidate();
		}
		// The swatch row is rebuilt even when Config.lights is empty.
		displayColorLayout();
	}
	/**
	 * 刷新色温灯界面
	 */
	private void RefreshTempLayout() {
		// Mirrors RefreshColorLayout for the temperature panel: it syncs the switch and
		// temperature bar but leaves the dial and swatches alone.
		if (Config.lights.size()>0) {
			if (Config.fdevice==Config.GROUP) {
				int p=Config.getposition(1);
				if(255!=p) {
					if (Config.lights.get(p).isOn) {
						Config.laybr = Config.lights.get(p).br;
						mSwitchOpenClose_Iv.setChecked(true);
						mColorTempSeekBar.setProgress(Config.lights.get(p).br);
					}
					else
					{
						Config.laybr=255;
						mSwitchOpenClose_Iv.setChecked(false);
						mColorTempSeekBar.setProgress(0);
					}
				}
			} else {
				int p=Config.getposition(Config.fdevice);
				if(Config.lights.get(p).isOn){
					mSwitchOpenClose_Iv.setChecked(true);
					Config.laybr = Config.lights.get(p).br;
					mColorTempSeekBar.setProgress(Config.lights.get(p).br);
				}
				else{
					Config.laybr=255;
					mSwitchOpenClose_Iv.setChecked(false);
					mColorTempSeekBar.setProgress(0);
				}
			}
		}
	}
	/**
	 * Shows Config.selAdapter in a dialog. Picking a row stores its position in Config.fdevice as
	 * the device, refreshes the screen and closes the dialog.
	 */
	public void OnDevItem(View v) {
		AlertDialog.Builder useDialog = new AlertDialog.Builder(ColorActivity.this);
		LayoutInflater factories =getLayoutInflater();
		View view  = factories.inflate(R.layout.devlist, null);
		ListView list=(ListView)view.findViewById(R.id.devlistview);
		list.setAdapter(Config.selAdapter);
		useDialog.setView(view);
		useDialog.setCancelable(true);

		// dlg is captured from show() so the item listener can dismiss it.
		final AlertDialog dlg=useDialog.show();
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
				System.out.printf("arg2=%d\n", position);
				Config.fdevice=position;
				onResume();
				dlg.dismiss();
			}
		});
	}
	public void OnColorBtn(View v) {
		// Toggles the swatch row; vColor keeps the choice across displayColorLayout rebuilds.
		vColor=!vColor;
		scrolllayout.setVisibility(true==vColor?View.VISIBLE:View.GONE);

	}
	public void OnPic(View v) {
		// Four picture sources: the first two post messages 1000 and 998 to Config.frameHandler,
		// the third opens BelrifenPhotoActivity, and the last resets the ColorView with the
		// literal path string "null".
		new ActionSheetDialog(this).builder().setCanceledOnTouchOutside(true).setCancelable(true).addSheetItem(getResources().getString(R.string.camera),
				ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Config.frameHandler.sendEmptyMessage(1000);
			}
		}).addSheetItem(getResources().getString(R.string.library),
				ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Config.frameHandler.sendEmptyMessage(998);
			}
		}).addSheetItem(getResources().getString(R.string.applibrary),
				ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Intent intentA = new Intent(ColorActivity.this,BelrifenPhotoActivity.class);
				startActivity(intentA);
			}
		}).addSheetItem(getResources().getString(R.string.default1),
				ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				clrview.SetScal(Config.clrlay.width, Config.clrlay.height, "null");
				clrview.invalidate();
			}
		}).show();
	}

	/**
	 * Rescales the given picture to the size saved in Config.clrlay and redraws it.
	 */
	private void ShowBackground(String path) {
		System.out.printf("showground path=%s\n", path);
		clrview.SetScal(Config.clrlay.width, Config.clrlay.height, path);
		clrview.invalidate();
	}
	/**
	 * One instance per seek bar. The flag picks temperature or RGB frames, while the drag fields
	 * isseekBar, movetime and bright are shared by both bars.
	 */
	class SeekBarChanger implements OnSeekBarChangeListener {
		private boolean mIsTemperature;
		public SeekBarChanger(boolean isTemperature){
			mIsTemperature = isTemperature;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// While dragging, every 11th progress event sends: movetime counts from 1 to 11, sends
			// once it passes 10, and resets to 0.
			if (isseekBar) {
				movetime++;
				bright = progress;
				if (movetime > 10) {
					setColorBright(bright,mIsTemperature);
					movetime = 0;
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isseekBar = true;
			movetime = 0;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isseekBar = false;
			// Release always sends the final position, so a value skipped by the throttle still
			// reaches the light.
			bright = seekBar.getProgress();
			setColorBright(bright,mIsTemperature);
		}
	}
	/**
	 * Maps a raw temperature value to dial position 0–9 by fixed, uneven thresholds: below 20
	 * gives 0, and 195 or more gives 9. For example, 100 is not below 90 but is below 115, so it
	 * gives 4.
	 */
	public int CurrentType(int val){
		if (val < 20) 
			return 0;
		else if (val < 40) 
			return 1;
		else if (val < 65) 
			return 2;
		else if (val < 90) 
			return 3;
		else if (val < 115) 
			return 4;
		else if (val < 140) 
			return 5;
		else if (val < 160) 
			return 6;
		else if (val < 180) 
			return 7;
		else if (val < 195) 
			return 8;
		else 
			return 9;
	}
}
