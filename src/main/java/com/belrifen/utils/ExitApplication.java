package com.belrifen.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens so that quitting can close them all at once.
 */
public class ExitApplication {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public static void finishProgram() {
		for (Activity activity : activities) {
			if (!activity.isFinishing())
				activity.finish();
		}
		activities.clear();
	}
}
