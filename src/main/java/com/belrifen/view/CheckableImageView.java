/*
 * Adds Checkable to an ImageView so that a state-list drawable can switch images. setChecked()
 * stores the flag and asks for a drawable-state refresh. onCreateDrawableState() then adds
 * state_checked while the flag is set.
 */
package com.belrifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state, shown through the state_checked of its drawable.
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean mChecked = false;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that mergeDrawableStates has room for the checked state.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		// Equal values skip the refresh, so repeated calls cost nothing.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
