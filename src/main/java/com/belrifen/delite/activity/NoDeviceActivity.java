/*
 * Screen shown when no device is available: it clears Config.isFrameActivity and intercepts Back
 * and Menu to confirm before quitting the whole program.
 */
package com.belrifen.delite.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;
import com.belrifen.utils.ExitApplication;
import com.belrifen.view.CustomDialog;

public class NoDeviceActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nodevice);
        // Registered with ExitApplication, whose finishProgram is what the quit dialog's OK button
        // calls.
        ExitApplication.add(this);
        Config.isFrameActivity = false;
    }

    public void OnDevList(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Menu opens a confirmation dialog instead of the default action, and returning
        // true consumes the key so the activity is not closed by it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU // 按下MENU
        ) {
            CustomDialog.Builder dialog = new CustomDialog.Builder(this);
            dialog.setMessage(R.string.quitapp);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Message CMD_FINISH is only posted when a handler is registered.
                    if (Config.Mhandler != null) {
                        Config.Mhandler.sendEmptyMessage(Config.CMD_FINISH);
                    }
                    // Bluetooth is disabled only when Config.isAppOpenBle is set, and the flag is
                    // cleared either way before the program is finished.
                    if (Config.isAppOpenBle)
                        Config.mBluetoothAdapter.disable();
                    Config.isAppOpenBle = false;
                    ExitApplication.finishProgram();
                }
            });
            dialog.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
