/*
 * Shows three intro pages in a ViewPager with a row of dots that marks the current page. initViews
 * builds the page list and adapter and registers this activity for page changes. initDot then
 * takes one ImageView per page from the guide_dot layout, so it must run after initViews. On each
 * page change the disabled state moves from the old dot to the new one, and currentIndex remembers
 * which dot that is.
 */
package com.belrifen.delite.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrifen.delite.R;
import com.belrifen.delite.adapter.GuideAdapter;
import com.belrifen.utils.ExitApplication;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements
		ViewPager.OnPageChangeListener {
	GuideAdapter guide_adapter;
	ViewPager viewPager;
	List<View> view;
	private Handler myhandler;
	ImageView[] dot;
	int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_dot);
		initViews();
		initDot();
		ExitApplication.add(this);
	}

	private void initDot() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.guide_dot);
		dot = new ImageView[view.size()];
		for (int i = 0; i < view.size(); i++) {
			// The layout must hold at least as many ImageView children as there are pages;
			// getChildAt past the end returns null, and setEnabled then throws.
			dot[i] = (ImageView) ll.getChildAt(i);
			dot[i].setEnabled(true);
		}
		currentIndex = 0;
		// 禁用状态表示当前页
		dot[currentIndex].setEnabled(false);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	private void setCurrentDot(int positon) {
		// Out-of-range or unchanged positions are ignored. For example, moving from page 0 to page
		// 2 disables dot 2 and re-enables dot 0.
		if (positon < 0 || positon > view.size() - 1 || currentIndex == positon) {
			return;
		}
		dot[positon].setEnabled(false);
		dot[currentIndex].setEnabled(true);
		currentIndex = positon;
	}

	protected void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		view = new ArrayList<View>();
		view.add(inflater.inflate(R.layout.guide_01, null));
		view.add(inflater.inflate(R.layout.guide_02, null));
		view.add(inflater.inflate(R.layout.guide_03, null));
		// myhandler is passed to the adapter as it stands in this field.
		guide_adapter = new GuideAdapter(view, this, myhandler);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(guide_adapter);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// System.gc only requests a collection; the runtime may ignore it.
		System.gc();
		super.onDestroy();
	}

}
