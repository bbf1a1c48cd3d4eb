/*
 * Settings menu screen with no title bar: its public View handlers open the About or Feedback
 * screen on top of it, or finish it to go back.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The app's settings: About and Feedback.
 */
public class CfgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cfg);
	}

	public void OnAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void OnFeedback(View v) {
		startActivity(new Intent(this, FeedActivity.class));
	}

	public void OnBack(View v) {
		finish();
	}
}
