/*
 * Gates CoverActivity.showLocation on ACCESS_COARSE_LOCATION. The check runs showLocation at once
 * when the permission is held; otherwise it goes through the activity's rationale hook with a
 * PermissionRequest, or asks the system with request code 1. The forwarded result runs
 * showLocation on a grant, and on a refusal calls the never-ask-again hook when no rationale would
 * be shown, or the denied hook otherwise.
 */
package com.belrifen.delite.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CoverActivityPermissionsDispatcher {
  /**
   * Only this code is handled in onRequestPermissionsResult; any other code falls through the
   * switch.
   */
  private static final int REQUEST_SHOWLOCATION = 1;

  private static final String[] PERMISSION_SHOWLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

  private CoverActivityPermissionsDispatcher() {
  }

  static void showLocationWithPermissionCheck(CoverActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION)) {
      target.showLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
        target.showRationaleForExternal(new CoverActivityShowLocationPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
      }
    }
  }

  static void onRequestPermissionsResult(CoverActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.showLocation();
      } else {
        // After a refusal, if no rationale would be shown, the user blocked further prompts.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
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

  private static final class CoverActivityShowLocationPermissionRequest implements PermissionRequest {
    /**
     * A weak reference, so the request object cannot keep CoverActivity alive; both callbacks
     * return early once it is gone.
     */
    private final WeakReference<CoverActivity> weakTarget;

    private CoverActivityShowLocationPermissionRequest(CoverActivity target) {
      this.weakTarget = new WeakReference<CoverActivity>(target);
    }

    @Override
    public void proceed() {
      CoverActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
    }

    @Override
    public void cancel() {
      CoverActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForExternal();
    }
  }
}
