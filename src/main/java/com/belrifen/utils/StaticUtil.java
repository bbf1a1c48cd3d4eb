/*
 * Static helpers for building resource URIs, ignoring rapid repeated clicks and checking for a SIM
 * card.
 */
package com.belrifen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class StaticUtil {
	// 记录上次点击事件的时间；
	private static long lastClickTime = 0;
	public static SharedPreferences sp;

	/**
	 * 根据id获取res下对应文件的uri路径
	 * 
	 * @param id
	 *            资源文件的id
	 * @param packageName
	 *            包路径
	 * @return uri路径
	 */
	public static Uri getResourceUri(int id, String packageName) {
		// The numeric id itself forms the last path segment.
		return Uri.parse("android.resource://" + packageName + "/raw/" + id);
	}

	// 判断是否快速点击;
	public static synchronized boolean isFastClick() {
		long currentClickTime = System.currentTimeMillis();
		long elapsedTime = currentClickTime - lastClickTime;
		// 设置两次点击的事件间隔，在这次之内都认为是快速点击；
		if (elapsedTime < 200) {
			return true;
		}
		lastClickTime = currentClickTime;
		return false;
	}

	// 判断sim卡的添加情况。
	public static boolean hasSimCard(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int state = manager.getSimState();
		boolean hasSIM = false;
		// Only ABSENT and UNKNOWN count as no SIM; any other state, such as a locked card, counts
		// as present.
		switch (state) {
		case TelephonyManager.SIM_STATE_ABSENT:
		case TelephonyManager.SIM_STATE_UNKNOWN:
			hasSIM = false;
			break;
		default:
			hasSIM = true;
			break;
		}
		return hasSIM;
	}

}
