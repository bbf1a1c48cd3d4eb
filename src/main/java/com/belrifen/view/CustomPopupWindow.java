/*
 * Builds a popup from the light_mode_item layout that is as wide as its parent, focusable, closed
 * by a touch outside it and animated with the ActionSheetDialogAnimation style.
 */
package com.belrifen.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.belrifen.delite.R;

public class CustomPopupWindow extends PopupWindow {

	private View conentView;

	public CustomPopupWindow(Activity context) {
		super(context);
		// 设置PopupWindow的View,加载自定义的布局文件
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout width is ignored and setWidth below
		// gives the popup its width.
		conentView = inflater.inflate(R.layout.light_mode_item, null);
		this.setContentView(conentView);
		// 设置PopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置PopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置可点击在外
		this.setOutsideTouchable(true);
		// 实例化一个ColorDrawable颜色为透明
		 ColorDrawable dw = new ColorDrawable(0000);
		// 设置PopupWindow弹出窗体的背景
		 this.setBackgroundDrawable(dw);
		// 设置PopupWindow弹出窗体动画效果
		 this.setAnimationStyle(R.style.ActionSheetDialogAnimation);
	}

}
