/*
 * Builds a title-less dialog from code. Builder collects a message, an optional caller view, and
 * button texts with their listeners. create() stacks these top to bottom in one vertical
 * LinearLayout inside a new CustomDialog. A button appears only when its text was set, and the
 * negative one sits left of the positive one. Each click goes through button(), which hands the
 * dialog and its DialogInterface constant to the listener.
 */
package com.belrifen.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a message or a view of the caller's and up to two buttons. A button calls its
 * listener and then closes the dialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		// requestWindowFeature must come before any content is set, and create() sets the content
		// only after construction.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private Context context;
		private String message;
		private View contentView;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(int message) {
			// The string resource id is resolved at once through the builder's context.
			this.message = context.getString(message);
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			// The resource-id overloads resolve the text and delegate, so both forms set the same
			// two fields.
			return setPositiveButton(context.getString(text), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(30, 30, 30, 30);
			if (message != null) {
				TextView text = new TextView(context);
				text.setText(message);
				text.setTextSize(18);
				layout.addView(text);
			}
			// The caller's view goes under the message. A view that already has a parent makes
			// addView throw IllegalStateException.
			if (contentView != null)
				layout.addView(contentView);
			// The buttons share one horizontal row, the default orientation of LinearLayout. The
			// row is added even when it is empty.
			LinearLayout buttons = new LinearLayout(context);
			if (negativeText != null)
				buttons.addView(button(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE));
			if (positiveText != null)
				buttons.addView(button(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE));
			layout.addView(buttons);
			dialog.setContentView(layout);
			return dialog;
		}

		private Button button(final CustomDialog dialog, String text, final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener still closes the dialog. The listener runs before dismiss,
					// so it sees the dialog still showing.
					if (listener != null)
						listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
			return button;
		}
	}
}
