/*
 * Lets the user switch the current device's cmg flag, the entry in Config.lights at
 * Config.getposition(Config.fdevice). Turning it on goes through the generated dispatcher, which
 * requests READ_PHONE_STATE and calls showLocation only once the permission is held. Turning it
 * off writes 0 directly. Both paths then call Config.WriteList. Permission results must be
 * forwarded from onRequestPermissionsResult for a grant to take effect.
 */
package com.belrifen.delite.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.belrifen.delite.EffectActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PhoneCallsRemindingActivity extends Activity implements View.OnClickListener {

    private Button titleBt;
    private ToggleButton phoneCallsRemindingBt;
    private int cmg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_calls_reminding);
        initViews();
        initEvents();
    }

    private void initViews() {
        titleBt = (Button) findViewById(R.id.titleBt);
        phoneCallsRemindingBt = (ToggleButton) findViewById(R.id.phoneCallsRemindingBt);
        // The toggle starts checked only when cmg is exactly 1; any other value shows it as off.
        phoneCallsRemindingBt.setChecked(Config.lights
                .get(Config.getposition(Config.fdevice)).cmg == 1);

    }

    private void initEvents() {
        titleBt.setOnClickListener(this);
        phoneCallsRemindingBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBt:
                finish();
                break;
            case R.id.phoneCallsRemindingBt:
                phoneCallsRemindingBtEvent();
                break;
            default:
                break;
        }
    }

    private void phoneCallsRemindingBtEvent() {
        // A ToggleButton flips its state before onClick runs, so isChecked() is already the new
        // state. Switching on needs the permission check; switching off skips it, and cmg becomes
        // 0 at once.
        if (phoneCallsRemindingBt.isChecked()) {
            PhoneCallsRemindingActivityPermissionsDispatcher.showLocationWithPermissionCheck(this);
        } else {
            Config.lights
                    .get(Config.getposition(Config.fdevice)).cmg = phoneCallsRemindingBt
                    .isChecked() ? 1 : 0;
            Config.WriteList();
        }
    }

    /**
     * Reached only from the dispatcher, either immediately when the permission is already held or
     * after a grant. It re-reads the toggle, so cmg becomes 1 while the toggle is still checked.
     */
    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void showLocation() {
        Config.lights
                .get(Config.getposition(Config.fdevice)).cmg = phoneCallsRemindingBt
                .isChecked() ? 1 : 0;
        Config.WriteList();
    }

    /**
     * No explanation is shown; proceed() goes straight to the system permission request.
     */
    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    void showRationaleForExternal(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    void showDeniedForExternal() {
        // The user declined but may still be asked again later; only a hint is shown and cmg is
        // left as it was.
        EffectActivity.hint(this, R.string.permission_rationale);
    }

    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    void showNeverAskForExternal() {
        // The system will no longer show the request, so only a hint appears and cmg is not
        // changed.
        EffectActivity.hint(this, R.string.permission_never_ask_again);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required, since the dispatcher is what turns a grant into a showLocation
        // call.
        PhoneCallsRemindingActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
