/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no reachable registry serves:
 * only the members ChooseThemeActivity calls, written from that caller.
 */
package com.jph.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera picks need CAMERA and storage, gallery picks storage; other calls need nothing.
 */
public class PermissionManager {
    public static final int TPERMISSION_REQUEST_CODE = 2000;

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED
    }

    private static String[] needed(Method method) {
        String name = method.getName();
        if (name.startsWith("onPickFromCapture"))
            return new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (name.startsWith("onPickFromGallery"))
            return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        return new String[0];
    }

    /**
     * GRANTED when all are held, NOT_NEED when none is needed, else asks for the missing ones
     * and answers WAIT.
     */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String[] permissions = needed(method);
        if (permissions.length == 0)
            return TPermissionType.NOT_NEED;
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return TPermissionType.GRANTED;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), TPERMISSION_REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != TPERMISSION_REQUEST_CODE)
            return TPermissionType.NOT_NEED;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return TPermissionType.DENIED;
        }
        return TPermissionType.GRANTED;
    }

    /**
     * Runs the held call once granted; a refusal ends it through takeFail.
     */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam,
            TakePhoto.TakeResultListener listener) {
        if (invokeParam == null)
            return;
        if (type == TPermissionType.GRANTED) {
            try {
                invokeParam.invoke();
            } catch (Exception e) {
                listener.takeFail(TResult.of(null), e.toString());
            }
        } else if (type == TPermissionType.DENIED) {
            listener.takeFail(TResult.of(null), "permission denied");
        }
    }
}
