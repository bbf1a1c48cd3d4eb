/*
 * Creates a centred dialog in the CustomToast style with the customtoast layout. setMessage looks
 * up the text view in that content, so it relies on dialogs made by createDialog.
 */
package com.belrifen.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.belrifen.delite.R;

public class CustomToastRe extends Dialog {

	public CustomToastRe(Context context, int theme) {
		super(context, theme);
	}

	public static CustomToastRe createDialog(Context mContext) {
		CustomToastRe customProgressDialog = new CustomToastRe(mContext,
				R.style.CustomToast);
		customProgressDialog.setContentView(R.layout.customtoast);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return customProgressDialog;
	}

	public void setMessage(String message) {
		TextView mMessageTv = (TextView) findViewById(R.id.customtoast_message);
		mMessageTv.setText(message);
	}
}
