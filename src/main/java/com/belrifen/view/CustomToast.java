/*
 * Keeps at most one message dialog on screen, held in static fields. makeText and makeLoading each
 * dismiss the current dialog, create a new one for the given context and show it. makeText also
 * starts a thread that sleeps two seconds and then asks the handler to close that dialog, while a
 * loading dialog stays until dismiss is called. A finishing activity gets no dialog.
 */
package com.belrifen.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CustomToast {
	private static final int CLOSETIMEMESSAGE = 1;
	private static final int CLOSETIME = 2000;
	private static CustomToastRe toast = null;
	private static Context context = null;
	private static Handler handler;
	static {
		// The handler binds to the looper of the thread that first loads this class, so that first
		// use must be on a thread with a looper, normally the main thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == CLOSETIMEMESSAGE && msg.obj == toast) {
					CustomToast.dismiss();
				}
			}
		};
	}

	public static void makeText(Context context, String message) {
		CustomToast.dismiss();
		CustomToast.setToast(context, message, true);
		if (toast != null) {
			toast.show();
			dismissAfter2s();
		}
	}

	public static void makeLoading(Context context, String message) {
		CustomToast.dismiss();
		CustomToast.setToast(context, message, true);
		if (toast != null) {
			toast.show();
		}
	}


	private static void setToast(Context context, String message,
			boolean cancelAble) {
		CustomToast.context = context;
		// The context is stored before the check, so a finishing activity leaves toast null and
		// the callers show nothing.
		if (!isContextValid()) {
			return;
		}
		CustomToast.toast = CustomToastRe.createDialog(context);
		CustomToast.toast.setMessage(message);
		CustomToast.toast.setCanceledOnTouchOutside(false);
		CustomToast.toast.setCancelable(cancelAble);
	}

	/**
	 * 隐藏dialog
	 */
	public static void dismiss() {
		if (isContextValid() && CustomToast.toast != null
				&& toast.isShowing()) {
			CustomToast.toast.dismiss();
		}
		// Cleared even when the dialog could not be dismissed, and the activity is let go.
		CustomToast.toast = null;
		CustomToast.context = null;
	}

	private static void dismissAfter2s() {

		// When it fires, it closes the toast it was started for, if that is still the current one.
		final CustomToastRe shown = toast;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(CLOSETIME);
					handler.sendMessage(handler.obtainMessage(CLOSETIMEMESSAGE, shown));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}






	private static boolean isContextValid() {
		if (CustomToast.context == null) {
			return false;
		}
		if (CustomToast.context instanceof Activity
				&& ((Activity) CustomToast.context).isFinishing()) {
			return false;
		}
		return true;
	}

}
