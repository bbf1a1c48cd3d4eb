/*
 * Builds a bottom action sheet entirely in code. builder() must run first, because it creates the
 * Dialog and the item container that every other method uses. addSheetItem() appends choices in
 * call order, and show() displays the sheet. The cancel line sits in the outer layout below the
 * container, so it stays last however many items are added. Setters return this so that calls can
 * be chained.
 */
package com.belrifen.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrifen.delite.R;

/**
 * Sheet of choices shown at the bottom of the screen, with a cancel line under them. A choice
 * closes the sheet and calls its listener with its place, counted from 1.
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout sheetLayout;

	public enum SheetItemColor {
		/**
		 * Hex colour strings, handed to Color.parseColor when an item view is made.
		 */
		Blue("#037BFF"), Red("#FD4A2E");

		private String name;

		SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		sheetLayout = new LinearLayout(context);
		sheetLayout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(sheetLayout);
		// The cancel line only dismisses the dialog; it calls no listener.
		TextView cancel = item(context.getString(R.string.cancel), "#333333");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(cancel);
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		// The content is as wide as the screen in pixels and only as tall as its lines. The window
		// sits at the bottom left.
		dialog.setContentView(layout, new ViewGroup.LayoutParams(context.getResources().getDisplayMetrics().widthPixels,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.getWindow().setGravity(Gravity.LEFT | Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The place is fixed when the item is added and captured per item. Example: with two items
		// already present, the new one reports 3 when tapped.
		final int which = sheetLayout.getChildCount() + 1;
		// A null colour falls back to Blue.
		TextView textView = item(strItem, (color == null ? SheetItemColor.Blue : color).getName());
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet is dismissed before the listener runs.
				dialog.dismiss();
				if (listener != null)
					listener.onClick(which);
			}
		});
		sheetLayout.addView(textView);
		return this;
	}

	public void show() {
		dialog.show();
	}

	private TextView item(String text, String color) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextSize(18);
		textView.setTextColor(Color.parseColor(color));
		textView.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not density-independent units.
		textView.setPadding(0, 30, 0, 30);
		return textView;
	}
}
