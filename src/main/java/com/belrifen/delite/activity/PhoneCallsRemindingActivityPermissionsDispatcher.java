/*
 * Guards PhoneCallsRemindingActivity.showLocation behind READ_PHONE_STATE. If the permission is
 * held, showLocation runs at once. Otherwise the activity either gets a PermissionRequest to show
 * a rationale, or the system dialog is requested directly with request code 2.
 * onRequestPermissionsResult routes code 2 to showLocation on a grant, or to the never-ask or
 * denied hint otherwise.
 */
package com.belrifen.delite.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PhoneCallsRemindingActivityPermissionsDispatcher {
    private static final String[] PERMISSION_SHOWLOCATION = new String[] {"android.permission.READ_PHONE_STATE"};
    /**
     * Request code 2 also appears as a literal in both requestPermissions calls and in the result
     * switch, so all three must stay equal.
     */
    private static final int REQUEST_SHOWLOCATION = 2;

    /**
     * Private constructor: the class only holds static entry points.
     */
    private PhoneCallsRemindingActivityPermissionsDispatcher() {
    }

    static void showLocationWithPermissionCheck(PhoneCallsRemindingActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION)) {
            target.showLocation();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
                target.showRationaleForExternal(new PhoneCallsRemindingActivityShowLocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, 2);
            }
        }
    }

    static void onRequestPermissionsResult(PhoneCallsRemindingActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showLocation();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
                    target.showNeverAskForExternal();
                } else {
                    target.showDeniedForExternal();
                }
                break;
            default:
                break;
        }
    }

    private static final class PhoneCallsRemindingActivityShowLocationPermissionRequest implements PermissionRequest {
        /**
         * A weak reference lets the activity be collected while a request is pending; proceed and
         * cancel then return without doing anything.
         */
        private final WeakReference<PhoneCallsRemindingActivity> weakTarget;

        private PhoneCallsRemindingActivityShowLocationPermissionRequest(PhoneCallsRemindingActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            PhoneCallsRemindingActivity target = this.weakTarget.get();
            if(target == null)
                return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, 2);
        }

        @Override
        public void cancel() {
            PhoneCallsRemindingActivity target = this.weakTarget.get();
            if(target == null)
                return;
            target.showDeniedForExternal();
        }

    }

}
