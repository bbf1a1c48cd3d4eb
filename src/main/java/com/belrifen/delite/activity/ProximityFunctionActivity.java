/*
 * Lets the user switch the current device's nfc flag, the Config.lights entry at
 * Config.getposition(Config.fdevice). Each toggle stores 1 or 0, calls Config.WriteList and sends
 * an 11-byte frame carrying the new value through Config.SendMsg with code BLE_NFC. No permission
 * is involved.
 */
package com.belrifen.delite.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

public class ProximityFunctionActivity extends Activity implements View.OnClickListener {

    private Button titleBt;
    private ToggleButton proximityFunctionBt;
    private int nfc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_proximity_function);
        initViews();
        initEvents();

    }

    private void initViews() {
        titleBt = (Button) findViewById(R.id.titleBt);
        proximityFunctionBt = (ToggleButton) findViewById(R.id.proximityFunctionBt);
        // The toggle starts checked only when nfc is exactly 1.
        proximityFunctionBt.setChecked(Config.lights
                .get(Config.getposition(Config.fdevice)).nfc == 1);

    }

    private void initEvents() {
        titleBt.setOnClickListener(this);
        proximityFunctionBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBt:
                finish();
                break;
            case R.id.proximityFunctionBt:
                proximityFunctionBtEvent();
                break;
            default:
                break;
        }
    }

    private void proximityFunctionBtEvent() {
        // The ToggleButton has already flipped when onClick runs, so this stores the new state,
        // persists the list, then sends the frame.
        Config.lights.get(Config.getposition(Config.fdevice)).nfc = proximityFunctionBt.isChecked() ? 1 : 0;
        nfc=proximityFunctionBt.isChecked() ? 1 :0;
        Config.WriteList();
        sendProximityFunctionByte(Config.getposition(Config.fdevice), Config.lights.get(Config.getposition(Config.fdevice)));
    }

    private void sendProximityFunctionByte(int pos, Config.Light light) {
        // An 11-byte frame: fixed bytes except nfc in byte 4 and the checksum in byte 8, ending
        // with 0xFF 0xFF.
        byte msg[] = new byte[11];
        msg[0] = (byte) 0x0F;
        msg[1] = (byte) 0x07;

        msg[2] = (byte) 0x05;
        msg[3] = (byte) 0;
        msg[4] = (byte) light.nfc;// 0、关；1、开
        msg[5] = (byte) 0x01;
        msg[6] = (byte) 0x00;
        msg[7] = (byte) 0x00;
        msg[8] = (byte) 0x00;
        msg[9] = (byte) 0xFF;
        msg[10] = (byte) 0xFF;

        // checksum over bytes 2..7, stored in byte 8
        int sum = 0x01;
        for (int i = 2; i < 8; i++)
            sum += msg[i];
        msg[8] = (byte) (sum & 0xFF);
        // Sent with code BLE_NFC to list position pos.
        Config.SendMsg(null, Config.BLE_NFC, pos, msg);
    }

}
