/*
 * Lets the user edit or create a timed rule for the selected light or group, then sends it to the
 * device. All rule data lives in the shared Config.newrule, which is read and written directly:
 * ShowInterface() paints every view from it, and the seek bar, the on/off checkbox, the day
 * checkboxes and the date and time pickers write back into it. The launching intent's ISEDIT flag
 * decides between replacing Config.rulelist at Config.curRule and appending. OnRuleSave() rejects
 * a one-time rule that is not in the future, then sendData() packs the rule into a 23-byte frame,
 * sends it in two parts through Config.SendMsg and closes the screen.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrifen.delite.activity.ChooseThemeActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.view.CustomToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale", "HandlerLeak" })
public class RuleeditActivity extends Activity {
	// Read once from the ISEDIT extra; when true the on/off state comes from the rule itself and
	// saving overwrites the existing entry with the rule's id.
	private boolean isEdit=false;
	private ImageView lighttype;
	private TextView bulbname,ruletime,ruleday;
	private SeekBar seekfad;
	private CheckBox statusCb;
	// Only read and then cleared in ShowInterface when a new rule is being created.
	private boolean isFirstIn;
	private TextView finishTimeTv;
	private TextView brightenintTv;
	private TextView brighteninthint1Tv;
	private TextView brighteninthint2Tv;
	private ImageView arrowIv;
	private RelativeLayout colorbg;
	private RelativeLayout colorRl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ruleedit);
		lighttype = (ImageView)findViewById(R.id.lighttype);
		colorbg = (RelativeLayout)findViewById(R.id.colorbg);
		bulbname = (TextView)findViewById(R.id.bulbname);
		ruletime = (TextView)findViewById(R.id.ruletime);
		seekfad = (SeekBar)findViewById(R.id.seekfad);
		ruleday = (TextView)findViewById(R.id.ruleday);
		statusCb = (CheckBox) findViewById(R.id.ruleedit_turn_on_cb);
		brightenintTv = (TextView) findViewById(R.id.ruleedit_duration);
		finishTimeTv = (TextView) findViewById(R.id.ruleedit_finish_time);
		arrowIv = (ImageView) findViewById(R.id.ruleedit_arrow);
		colorRl = (RelativeLayout) findViewById(R.id.ruleedit_color_rl);
		brighteninthint1Tv = (TextView) findViewById(R.id.ruleedit_brighteninghint1);
		brighteninthint2Tv = (TextView) findViewById(R.id.ruleedit_brighteninghint2);
		
		// Depends on the seven day checkbox ids being consecutive from checkweek0, so index i maps
		// to weekday bit i.
		for(int i=0;i<7;i++){
			checkday[i] = (CheckBox)findViewById(R.id.checkweek0+i);
			checkday[i].setText(getResources().getStringArray(R.array.weeklist)[i]);
			checkday[i].setOnClickListener(onClickListener);
		}
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
        ShowInterface();
        // Registered after ShowInterface(), so the first setChecked there does not run this
        // listener.
        seekfad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				Config.newrule.fadetime=arg1;
				brightenintTv.setText(String.valueOf(Config.newrule.fadetime));
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				// The start time plus the fade, in minutes, is turned into milliseconds and
				// formatted in GMT, so epoch milliseconds read directly as a time of day. For
				// example 07:30 with fadetime 20 gives 28,200,000 ms, shown as 07:50; 23:50 plus
				// 20 wraps to 00:10 because HH:mm drops the day.
				date.setTime(Config.newrule.time[0] * 60 * 60 * 1000
						+ Config.newrule.time[1] * 60 * 1000
						+ Config.newrule.fadetime * 60 * 1000);
				finishTimeTv.setText(" " + sdf.format(date));
			}
		});

        // Keeps oper in step with the checkbox (1 on, 0 off) and applies the same on and off
        // styling that ShowInterface uses.
        statusCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					statusCb.setText(getResources().getString(R.string.on));
					Config.newrule.oper = 1;
					if (Config.newrule.BR <= 200) { // 如果为普通类型
						colorbg.setBackgroundColor(Config.newrule.color);
					}
					bulbname.setTextColor(getResources().getColor(
							R.color.myblack));
					arrowIv.setVisibility(View.VISIBLE);
					colorRl.setEnabled(true);
					brighteninthint1Tv.setText(R.string.brightening_duration);
					brighteninthint2Tv.setText(R.string.brightening);
				} else {
					statusCb.setText(getResources().getString(R.string.off));
					Config.newrule.oper = 0;
					if (Config.newrule.BR <= 200) { // 普通类型
						colorbg.setBackgroundColor(Color.rgb(204, 204, 204));
					}
					bulbname.setTextColor(Color.rgb(204, 204, 204));
					arrowIv.setVisibility(View.INVISIBLE);
					colorRl.setEnabled(false);
					brighteninthint1Tv.setText(R.string.fading_duration);
					brighteninthint2Tv.setText(R.string.fading);
				}
			}
		});
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
	}



	// Paints every view from Config.newrule and also sets newrule.oper for a new rule. It is
	// called from onCreate and again after the color screen returns, so it must be able to run
	// repeatedly.
	private void ShowInterface() {
		// f stays true unless the background was replaced by a type-specific drawable; only then
		// may the off state grey the background.
		boolean f=true;
        if (Config.fdevice==Config.GROUP) {
        	bulbname.setText(getString(R.string.group));
        	f=true;
		}else{
			// BR above 200 swaps the color swatch for a drawable chosen by the value. A value
			// above 200 other than 202, 203 or 204 keeps a white background and leaves f true.
			if (Config.newrule.BR>200) {
				lighttype.setVisibility(View.GONE);
				colorbg.setBackgroundColor(Color.WHITE);
				if (Config.newrule.BR==202) {
					colorbg.setBackgroundResource(R.drawable.coloricon);
					f=false;
				}else if (Config.newrule.BR==204) {
					colorbg.setBackgroundResource(R.drawable.candleicon);
					f=false;
				}else if (Config.newrule.BR==203) {
					colorbg.setBackgroundResource(R.drawable.strobeicon);
					f=false;
				}
			}else {
				lighttype.setVisibility(View.VISIBLE);
				colorbg.setBackgroundColor(Config.newrule.color);
				f=true;
			}
			bulbname.setText(Config.lights.get(Config.getposition(Config.fdevice)).name);
		}
        // An edited rule keeps its own oper; a new rule takes its initial state from Config.laybr.
        if(isEdit){
			statusCb.setChecked((1==Config.newrule.oper));
		}else{
			if(isFirstIn){
				statusCb.setChecked(Config.laybr == 255? true : false);
				Config.newrule.oper = Config.laybr == 255? 1 : 0;
			}else{
				boolean flag = Config.laybr == 200|| Config.laybr == 255? true	: false;//如果光环为200或者255为开灯状态
				statusCb.setChecked(flag);
				Config.newrule.oper = Config.laybr == 200
						|| Config.laybr == 255 ? 1 : 0;
			}
			isFirstIn = false;
		}
        // Applies the on or off styling for the checkbox state set above.
        if (!statusCb.isChecked()) {
        	statusCb.setText(getResources().getString(R.string.off));
			if (f) {
				colorbg.setBackgroundColor(Color.TRANSPARENT);
				colorbg.setBackgroundColor(Color.rgb(204, 204, 204));
			}
			bulbname.setTextColor(Color.rgb(204, 204, 204));
			arrowIv.setVisibility(View.INVISIBLE);
			colorRl.setEnabled(false);
			brighteninthint1Tv.setText(R.string.fading_duration);
			brighteninthint2Tv.setText(R.string.fading);
		}else {
			statusCb.setText(getResources().getString(R.string.on));
			bulbname.setTextColor(getResources().getColor(R.color.myblack));
			arrowIv.setVisibility(View.VISIBLE);
			colorRl.setEnabled(true);
			brighteninthint1Tv.setText(R.string.brightening_duration);
			brighteninthint2Tv.setText(R.string.brightening);
		}

	        
        seekfad.setProgress(Config.newrule.fadetime);
        brightenintTv.setText(String.valueOf(Config.newrule.fadetime));
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        date.setTime((Config.newrule.time[0]*60*60+Config.newrule.time[1]*60)*1000+Config.newrule.fadetime*60*1000);
        finishTimeTv.setText(" " + sdf.format(date));
        // A weekday mask of zero marks a one-time rule, so the stored date is shown instead of
        // repeating days.
        if(Config.newrule.weekday==0){
            ruleday.setVisibility(View.VISIBLE);
            // onceday[0] holds the year minus 2000, so 2000 is added back for display.
            String bd = String.format("%04d-%02d-%02d", Config.newrule.onceday[0]+2000,
                    Config.newrule.onceday[1],Config.newrule.onceday[2]);
            ruleday.setText(bd);
        }
        else
        {
            ruleday.setVisibility(View.GONE);
            // Only sets boxes whose bit is on and never clears others. For example mask 5 (bits 0
            // and 2) checks boxes 0 and 2.
            for(int i=0;i<7;i++){
            	if((Config.newrule.weekday&(1<<i))!=0)
            	{
            		checkday[i].setChecked(true);
            		checkday[i].setTextColor(0xffffffff);
            	}
            }
        }
        String bd = String.format("%02d:%02d", Config.newrule.time[0],Config.newrule.time[1]);
        ruletime.setText(bd);
	}

    // The seven weekday checkboxes, indexed the same as the bits of newrule.weekday.
    private CheckBox[] checkday= new CheckBox[7];
	public void Onday(View v)
    {
        // The picker expects a full year and a 0-based month, while onceday stores the year offset
        // from 2000 and a 1-based month; the listener converts back the other way.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Config.newrule.onceday[0] = year-2000;
                Config.newrule.onceday[1] = monthOfYear+1;
                Config.newrule.onceday[2] = dayOfMonth;
                String bd = String.format("%04d-%02d-%02d", Config.newrule.onceday[0]+2000,
                        Config.newrule.onceday[1],Config.newrule.onceday[2]);
                ruleday.setText(bd);
            }
        }, Config.newrule.onceday[0]+2000, Config.newrule.onceday[1]-1, Config.newrule.onceday[2]).show();
    }

    public void Ontime(View v)
    {
        // Updates both the start time label and the finish time, because the finish time depends
        // on the new start.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Config.newrule.time[0] = hourOfDay;
                Config.newrule.time[1] = minute;
                String bd = String.format("%02d:%02d", Config.newrule.time[0],Config.newrule.time[1]);
                ruletime.setText(bd);
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                date.setTime((Config.newrule.time[0]*60*60+Config.newrule.time[1]*60)*1000+Config.newrule.fadetime*60*1000);
                finishTimeTv.setText(" " + sdf.format(date));
            }
        }, Config.newrule.time[0],Config.newrule.time[1],true).show();
    }

    public void OnBack(View v)
    {
        finish();
    }

    // Builds a fresh Config.newscene holding one light copied from the selected device, sets
    // Config.isrule, and opens ChooseThemeActivity with request code 1.
    public void OnColor(View v)
    {
		Config.newscene = new Config.Scenestruct();
		Config.Scenelight scenelight = new Config.Scenelight();
		scenelight.addr = Config.lights.get(Config.getposition(Config.fdevice)).address;
		scenelight.br=Config.lights.get(Config.getposition(Config.fdevice)).br;
		scenelight.color=Config.lights.get(Config.getposition(Config.fdevice)).Color;
		scenelight.scenemode=Config.lights.get(Config.getposition(Config.fdevice)).scenemode;
		scenelight.style=Config.lights.get(Config.getposition(Config.fdevice)).style;
		Config.newscene.SceneLight.add(scenelight);
		Intent intent = new Intent();
		intent.setClass(this, ChooseThemeActivity.class);
		intent.putExtra("name", "");
		Config.isrule = true;
		startActivityForResult(intent, 1);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1000 from request 1 triggers a full repaint from Config.newrule.
		if (requestCode == 1 && resultCode == 1000) {
			ShowInterface();
		}
	}
	// Runs when a day checkbox is tapped: it recolors the tapped box, then rebuilds the whole
	// weekday mask from all seven boxes rather than toggling one bit.
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Resets both the local mask and newrule.weekday to 0 before the OR loop; the stored
			// value is replaced at the end.
			int weekd = Config.newrule.weekday = 0;
			// The tapped view's offset from checkweek0 is its day index.
			int id = v.getId() - R.id.checkweek0;
			if(checkday[id].isChecked()){
				checkday[id].setTextColor(0xffffffff);
			}else{
				checkday[id].setTextColor(getResources().getColor(R.color.myblack));
			}
			checkday[id].setText(getResources().getStringArray(R.array.weeklist)[id]);
			for (int i = 0; i < 7; i++) {
				// Bit i is set when box i is checked, so Monday-style box 0 plus box 6 checked
				// gives 1 | 64 = 65.
				weekd |= (checkday[i].isChecked() ? 1 : 0) << i;
			}

			Config.newrule.weekday = weekd;

			// Clearing every day turns the rule back into a one-time rule, so the date row
			// reappears.
			if (Config.newrule.weekday == 0) {
				ruleday.setVisibility(View.VISIBLE);

				String bd = String.format("%04d-%02d-%02d",
						Config.newrule.onceday[0] + 2000,
						Config.newrule.onceday[1],
						Config.newrule.onceday[2]);
				ruleday.setText(bd);
			} else {
				ruleday.setVisibility(View.GONE);
			}
			System.out.printf("id=%x\n", v.getId());
		}
	};
    // Rebuilds the weekday mask from the checkboxes in the same way as onClickListener, and shows
    // or hides the date row to match.
    public void OnCheckDay(View v)
    {
        Config.newrule.weekday = 0;
        for(int i=0;i<7;i++){
            Config.newrule.weekday |=(checkday[i].isChecked()?1:0)<<i;
        }
        System.out.printf("weekday=%d\n", Config.newrule.weekday);
        if(Config.newrule.weekday==0)
        {
            ruleday.setVisibility(View.VISIBLE);
            String bd = String.format("%04d-%02d-%02d", Config.newrule.onceday[0]+2000,
                    Config.newrule.onceday[1],Config.newrule.onceday[2]);
            ruleday.setText(bd);
        }
        else
        {
            ruleday.setVisibility(View.GONE);
        }
    }

    public void OnRuleSave(View v)
    {
        //判断时间设置是否正确,如果设置的时间为一次性的,且小于当前时间,则认为过期
        if(Config.newrule.weekday==0)
        {
            Calendar calCurrent = Calendar.getInstance();
            Calendar calTime = Calendar.getInstance();
            // Calendar.set leaves seconds and milliseconds from now, and the month is converted
            // back to 0-based.
            calTime.set(Config.newrule.onceday[0]+2000, Config.newrule.onceday[1]-1,
                    Config.newrule.onceday[2], Config.newrule.time[0],Config.newrule.time[1]);
            // A one-time rule equal to or before the current moment is rejected with a toast, and
            // nothing is sent or stored.
            if(!calTime.after(calCurrent))
            {
                CustomToast.makeText(this, getResources().getString(R.string.editrules_hint1));
                return;
            }
            sendData();
        }else {
        	sendData();
		}
    }

	// Updates Config.rulelist before sending, then builds the frame and finishes the activity, so
	// the caller sees the changed list on return.
	private void sendData() {
		{
		    Config.newrule.isEnable=1;
		    byte[] buffer = new byte[]{(byte)0x0F, (byte)0x13,(byte)0x13,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00, (byte)0x00,(byte)0x00,
		            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFF};
		    // Byte 4 selects replace (1, with the rule id in byte 5) or add (0).
		    if(isEdit)
		    {
		        buffer[4]=(byte)0x01;
		        buffer[5]= (byte)Config.newrule.id;
				Config.rulelist.set(Config.curRule, Config.newrule);
		    }
		    else
		    {
		        buffer[4]=(byte)0x00;
				Config.rulelist.add(Config.newrule);
		    }
		    buffer[6]=(byte) Config.newrule.isEnable;
		    buffer[7]=(byte) Config.newrule.oper;
		    buffer[8]=(byte) Config.newrule.weekday;
		    buffer[9]=(byte) Config.newrule.onceday[0];
		    buffer[10]=(byte) Config.newrule.onceday[1];
		    buffer[11]=(byte) Config.newrule.onceday[2];
		    buffer[12]=(byte) Config.newrule.time[0];
		    buffer[13]=(byte) Config.newrule.time[1];
		    buffer[14]=(byte)Config.newrule.fadetime;
		    // The color is split into its red, green and blue bytes and alpha is dropped;
		    // 0xFF336699 gives 0x33, 0x66, 0x99.
		    buffer[16]=(byte)((Config.newrule.color&0xff0000)>>16);
		    buffer[17]=(byte)((Config.newrule.color&0xff00)>>8);
		    buffer[18]=(byte)((Config.newrule.color&0xff));
		    buffer[19]=(byte)Config.newrule.BR;

		    // checksum over bytes 2..19, seeded with 1
		    int sum =1;
		    // Bytes are masked to 0..255 before adding so that negative Java bytes don't reduce
		    // the sum.
		    for(int i=2;i<20;i++)
		    {
		        sum += ((int)buffer[i])&0xff;
		    }
		    // Only the low 8 bits are kept, so a sum of 301 stores 45.
		    buffer[20] = (byte)(sum&0xff);

		    // The frame is sent as 20 bytes, then the remaining 3 bytes (the checksum and the two
		    // final bytes), both to the same device position.
		    byte[] msg = new byte[20];
		    System.arraycopy(buffer, 0, msg, 0, 20);
		    Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), msg);
		    // A 50 ms pause separates the two sends.
		    try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    msg = new byte[3];
		    System.arraycopy(buffer, 20, msg, 0, 3);
		    Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), msg);



		    finish();
		}
	}
    // Every message value falls through to break, so messages have no effect.
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                break;
            default:
                break;
            }
        };
    };
}
