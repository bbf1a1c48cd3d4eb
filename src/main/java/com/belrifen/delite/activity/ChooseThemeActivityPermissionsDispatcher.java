/*
 * Gates ChooseThemeActivity.showPhone on the RECORD_AUDIO permission. showPhoneWithPermissionCheck
 * runs it at once when the permission is already held; otherwise it either hands the activity a
 * PermissionRequest through its rationale hook or asks the system directly. The activity must
 * forward onRequestPermissionsResult here, where a grant runs showPhone and a refusal goes to the
 * never-ask-again or denied hook.
 */
package com.belrifen.delite.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChooseThemeActivityPermissionsDispatcher {
  /**
   * Only this request code is handled in onRequestPermissionsResult; results with any other code
   * fall through the switch untouched.
   */
  private static final int REQUEST_SHOWPHONE = 0;

  private static final String[] PERMISSION_SHOWPHONE = new String[] {"android.permission.RECORD_AUDIO"};

  private ChooseThemeActivityPermissionsDispatcher() {
  }

  static void showPhoneWithPermissionCheck(ChooseThemeActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWPHONE)) {
      target.showPhone();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
        target.showRationaleForExternal(new ChooseThemeActivityShowPhonePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
      }
    }
  }

  static void onRequestPermissionsResult(ChooseThemeActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWPHONE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.showPhone();
      } else {
        // After a refusal, if the system no longer offers a rationale, the user chose not to be
        // asked again, so the never-ask hook is used instead of the denied one.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
          target.showNeverAskForExternal();
        } else {
          target.showDeniedForExternal();
        }
      }
      break;
    default:
      break;
    }
  }

  private static final class ChooseThemeActivityShowPhonePermissionRequest implements PermissionRequest {
    /**
     * A weak reference, so a pending request does not keep the activity alive; proceed and cancel
     * do nothing once it has been collected.
     */
    private final WeakReference<ChooseThemeActivity> weakTarget;

    private ChooseThemeActivityShowPhonePermissionRequest(ChooseThemeActivity target) {
      this.weakTarget = new WeakReference<ChooseThemeActivity>(target);
    }

    @Override
    public void proceed() {
      ChooseThemeActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
    }

    @Override
    public void cancel() {
      ChooseThemeActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForExternal();
    }
  }
}
