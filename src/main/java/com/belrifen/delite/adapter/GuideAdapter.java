/*
 * Pager adapter over a fixed list of ready-made page views: each page is added to and removed from
 * the container as it comes and goes. On the last page the start button opens ScanActivity, asks
 * Config.Mhandler to start a scan with arg1 0 and finishes the guide activity.
 */
package com.belrifen.delite.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.belrifen.delite.R;
import com.belrifen.delite.ScanActivity;
import com.belrifen.delite.lib.Config;

import java.util.List;

/**
 * Pages of the guide. The start button of the last page leaves the guide for the scan.
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> views;
	private Activity activity;
	private Handler handler;

	public GuideAdapter(List<View> views, Activity activity, Handler handler) {
		this.views = views;
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own view, so equality identifies it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		if (position == views.size() - 1) {
			// Set each time the last page is instantiated; the new listener replaces the old one.
			view.findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, ScanActivity.class));
					Message msg = new Message();
					msg.what = Config.BLE_SCAN_START;
					msg.arg1 = 0;
					// Without Config.Mhandler no scan is started, though the scan screen still
					// opens.
					if (Config.Mhandler != null)
						Config.Mhandler.sendMessage(msg);
					activity.finish();
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
