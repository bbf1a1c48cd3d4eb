/*
 * Color-picker screen. Each nonzero color the disk reports becomes a 17-byte frame sent through
 * Config.SendMsg, either to every selected light when Config.fdevice is GROUP or to the current
 * device. Each target's Color and scenemode are updated in Config.lights. A seek bar sets the
 * picker's speed; it is saved unscaled in the showSpeed preferences and multiplied by the
 * rounded-up screen density when applied. Leaving through titleBt marks the targets MODE_COLOR and
 * calls Config.WriteList.
 */
package com.belrifen.delite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;
import com.belrifen.view.ColorPickerView;

public class ShowActivity extends Activity implements View.OnClickListener {

    private Button titleBt;
    private ColorPickerView colorPickerView;
    private SeekBar speedSb;
    private int speed;
    private Handler mhandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_show);
        initViews();
        initEvents();
    }

    private void initViews() {
        titleBt = (Button) findViewById(R.id.titleBt);
        colorPickerView = (ColorPickerView) findViewById(R.id.colorPickerDisk);
        speedSb = (SeekBar) findViewById(R.id.show_seekbar);
        SharedPreferences settings = getSharedPreferences("showSpeed",
                Context.MODE_PRIVATE);
        // The stored value is the raw seek-bar progress, defaulting to 1. The picker gets it times
        // ceil(density): for example, 5 at density 2.625 gives 5 × 3 = 15.
        speed = settings.getInt("speed", 1);
        speedSb.setProgress(speed);
        colorPickerView.setSpeed((int)(speed*Math.ceil(getResources().getDisplayMetrics().density)));
    }

    private void initEvents() {
        titleBt.setOnClickListener(this);
        speedSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar sb) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {

            }

            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress 0 is raised to 1 so the picker speed never becomes 0; the clamped,
                // unscaled value is what gets saved.
                if (progress == 0)
                    progress = 1;
                speed = (int)(progress*Math.ceil(getResources().getDisplayMetrics().density));
                colorPickerView.setSpeed(speed);
                SharedPreferences settings = getSharedPreferences(
                        "showSpeed", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("speed", progress);
                // commit() writes synchronously on the UI thread on every progress change.
                editor.commit();
            }
        });
        colorPickerView.setColorChooseListener(new ColorPickerView.ColorChooseListener() {
            @Override
            public void onColorChoosed(final int color) {
                // Each chosen color starts its own thread, so building and sending frames stays
                // off the UI thread. Color 0 is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (color != 0) {
                            SetColor(color);
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBt:
                finish();
                // finish() only schedules the close, so the scene-mode update and WriteList below
                // still run.
                if (Config.fdevice == Config.GROUP) {
                    for (int i = 0; i < Config.lights.size(); i++) {
                        if (Config.lights.get(i).isSel) {
                            Config.lights.get(i).scenemode = Config.MODE_COLOR;
                        }
                    }
                } else
                    Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_COLOR;
                Config.WriteList();
                break;

            default:
                break;
        }
    }

    /**
     * Builds one frame per target: red, green and blue in bytes 4-6, a checksum in byte 14 over
     * bytes 2-13 seeded with 1, and a 0xFF 0xFF trailer. In group mode each selected index in
     * Config.lights is a target; otherwise the only target is Config.getposition(Config.fdevice).
     */
    private void SetColor(int clr) {
        if (Config.fdevice == Config.GROUP) {
            for (int i = 0; i < Config.lights.size(); i++) {
                if (!Config.lights.get(i).isSel)
                    continue;
                byte msg[] = new byte[17];
                msg[0] = (byte) 0x0F;
                msg[1] = (byte) 0x0D;
                msg[2] = (byte) 0x03;
                msg[3] = (byte) (0);
                msg[4] = (byte) (Color.red(clr));
                msg[5] = (byte) (Color.green(clr));
                msg[6] = (byte) (Color.blue(clr));
                msg[7] = (byte) 0xc8;
                msg[8] = (byte) 0x00;
                msg[9] = (byte) 0x00;
                msg[10] = (byte) 0x01;
                msg[11] = (byte) 0x00;
                msg[12] = (byte) 0x00;
                msg[13] = (byte) 0x00;
                msg[14] = (byte) 0x00;
                msg[15] = (byte) 0xFF;
                msg[16] = (byte) 0xFF;

                // Bytes are signed, but masking still yields the correct low byte. For pure red
                // 0xFFFF0000, bytes 2-13 are 3,0,-1,0,0,-56,0,0,1,0,0,0, so sum = -52, and -52 &
                // 0xFF = 0xCC, matching 460 = 0x1CC summed unsigned.
                int sum = 0x01;
                for (int j = 2; j < 14; j++)
                    sum += msg[j];

                msg[14] = (byte) (sum & 0xFF);

                // List entries change here without WriteList; they are written only when the user
                // leaves through titleBt.
                Config.lights.get(i).Color = clr;
                Config.lights.get(i).scenemode = Config.MODE_COLOR;
                Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, msg);
            }
        } else {
            byte msg[] = new byte[17];
            msg[0] = (byte) 0x0F;
            msg[1] = (byte) 0x0D;
            msg[2] = (byte) 0x03;
            msg[3] = (byte) (0);
            msg[4] = (byte) (Color.red(clr));
            msg[5] = (byte) (Color.green(clr));
            msg[6] = (byte) (Color.blue(clr));
            msg[7] = (byte) 0xc8;
            msg[8] = (byte) 0x00;
            msg[9] = (byte) 0x00;
            msg[10] = (byte) 0x01;
            msg[11] = (byte) 0x00;
            msg[12] = (byte) 0x00;
            msg[13] = (byte) 0x00;
            msg[14] = (byte) 0x00;
            msg[15] = (byte) 0xFF;
            msg[16] = (byte) 0xFF;

            int sum = 0x01;
            for (int j = 2; j < 14; j++)
                sum += msg[j];

            msg[14] = (byte) (sum & 0xFF);

            Config.lights.get(Config.getposition(Config.fdevice)).Color = clr;
            Config.lights.get(Config.getposition(Config.fdevice)).scenemode = Config.MODE_COLOR;
            Config.SendMsg(null, Config.BLE_CTRL_COLOR, Config.getposition(Config.fdevice), msg);
        }
    }

}
