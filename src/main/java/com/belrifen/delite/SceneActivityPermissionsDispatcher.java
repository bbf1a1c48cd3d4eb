/*
 * Gates SceneActivity.showPhone behind the RECORD_AUDIO permission. showPhoneWithPermissionCheck
 * calls it directly when the permission is granted. When Android wants a rationale, it hands a
 * PermissionRequest to showRationaleForExternal; otherwise it asks the system under request code
 * 3. The activity must forward the system result to onRequestPermissionsResult for showPhone to
 * run after a grant.
 */
package com.belrifen.delite;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SceneActivityPermissionsDispatcher {

    private static final int REQUEST_SHOWPHONE = 3;

    private static final String[] PERMISSION_SHOWPHONE = new String[] {"android.permission.RECORD_AUDIO"};

    private SceneActivityPermissionsDispatcher() {
    }

    static void showPhoneWithPermissionCheck(@NonNull SceneActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWPHONE)) {
            target.showPhone();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
            target.showRationaleForExternal(new SceneActivityShowPhonePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
        }
    }

    static void onRequestPermissionsResult(@NonNull SceneActivity target, int requestCode, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_SHOWPHONE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.showPhone();
            } else {
                // A denial with no rationale wanted means the user chose not to be asked again, so
                // the never-ask path runs instead of the plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
                    target.showNeverAskForExternal();
                } else {
                    target.showDeniedForExternal();
                }
            }
        }
    }

    private static final class SceneActivityShowPhonePermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending rationale choice does not keep a finished activity alive;
         * proceed and cancel do nothing once the activity has been collected.
         */
        private final WeakReference<SceneActivity> weakTarget;

        private SceneActivityShowPhonePermissionRequest(SceneActivity target) {
            this.weakTarget = new WeakReference<SceneActivity>(target);
        }

        @Override
        public void proceed() {
            SceneActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
        }

        @Override
        public void cancel() {
            SceneActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForExternal();
        }
    }
}
