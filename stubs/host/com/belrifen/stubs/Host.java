/*
 * The host's part of a run on Robolectric (not app code): what Android itself would do for the
 * app here, i.e. bind the app's own BluetoothLeService, grant what the user allows at a prompt,
 * move the clock, and put the app's static state back between runs in one JVM.
 */
package com.belrifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;
import com.belrifen.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the app's static state back as at a fresh process start and binds the BLE service. */
    public static void boot() {
        if (Config.bleThread != null)
            Config.bleThread.exit();
        if (Config.netThread != null)
            Config.netThread.exit();
        Config.bleThread = null;
        Config.netThread = null;
        Config.lights.clear();
        Config.newlights.clear();
        Config.sceneList.clear();
        Config.colorlist.clear();
        Config.isFistScan = true;
        Config.isFistUpgrade = true;
        Config.isUpdating = false;
        Config.senddata = true;
        Config.fdevice = 0;
        Config.curTab = 0;
        Config.picpath = "null";
        Config.Mhandler = Config.frameHandler = Config.findHandler = Config.setHandler = null;
        Config.mBluetoothLeService = null;
        com.belrifen.utils.ExitApplication.finishProgram(); // the last run's screens are gone
        try { // the last run's toast belongs to a window that is gone
            java.lang.reflect.Field toast = com.belrifen.view.CustomToast.class.getDeclaredField("toast");
            toast.setAccessible(true);
            toast.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(app(), BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class, intent).create().get().onBind(intent));
        grant("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The user's "allow" (or refusal) at the prompt the activity shows. */
    public static void answerPrompt(Activity activity, boolean allow) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow)
            grant(asked);
        // as the system answers: through the activity's own dispatch, which ends the request
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** Lets the app run for the given time: main looper, clock and background threads. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            next = shadowOf(app()).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lays out and draws the activity's window once, as the screen does, into a bitmap. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
