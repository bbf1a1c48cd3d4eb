/*
 * Collects a contact and a feedback text, keeps unsent drafts in Config.contact and
 * Config.feedBack between visits, and queues the text for Config.netThread when a network is
 * connected. onCreate restores the drafts. OnBack and the back key store the drafts and close the
 * screen. OnSend checks both fields, checks connectivity, queues the message, shows a completion
 * toast and clears both fields. mHandler closes the screen when it receives CMD_SEND_FEEDBACK.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.belrifen.delite.lib.Config;
import com.belrifen.view.CustomToast;

public class FeedActivity extends Activity {
	private EditText contactEt,backEt;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feedback);
		contactEt=(EditText) this.findViewById(R.id.feed_contact);
		backEt=(EditText) this.findViewById(R.id.feed_feedback);
		// Restores what a previous OnBack or back key stored, so typed text survives closing and
		// reopening the screen.
		contactEt.setText(Config.contact);
		backEt.setText(Config.feedBack);
	}
	public  void OnBack(View v)
	{
		Config.contact=contactEt.getText().toString();
		Config.feedBack=backEt.getText().toString();
		this.finish();
	}
	public void OnSend(View v)
	{
		// The contact is checked first, so when both fields are empty only the contact message
		// appears.
		if(TextUtils.isEmpty(contactEt.getText()))
		{
			CustomToast.makeText(this, getResources().getString(R.string.contactisempty));
		}
		else if(TextUtils.isEmpty(backEt.getText()))
		{
			CustomToast.makeText(this, getResources().getString(R.string.feedbackisempty));
		}
		else
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no active network, hence the null
			// check before isConnected.
			if (network != null && network.isConnected()) 
			{
				SendFeedback(contactEt.getText().toString(),backEt.getText().toString());
				// The toast is shown as soon as the message is queued, not when a reply arrives.
				Toast.makeText(this, R.string.feedbackcompleted, Toast.LENGTH_SHORT).show();
				// Only the views are cleared here; the Config drafts change only when OnBack or
				// the back key later stores these empty strings.
				contactEt.setText("");
				backEt.setText("");
			}
			else
			{
				CustomToast.makeText(this, getResources().getString(R.string.sendfailure));
			}
		}
	}
	
	/**********************************************************************
	 * 反馈意见上网发送
	 **********************************************************************/
	private void SendFeedback(String url1,String param)
	{
		Message msg = new Message();
		Bundle data = new Bundle();
		// Handed to Config.netThread's handler as code POST_FEEDBACK; param1 is the contact and
		// param2 the text, e.g. "hi" goes out as "android-delite-hi".
		msg.what = Config.POST_FEEDBACK;
		data.putString("url", "http://www.vendor.example/suggestions/");
		data.putString("param1", url1);
		data.putString("param2", "android-delite-"+param);
		msg.setData(data);
		Config.netThread.getHandler().sendMessage(msg);
	}
	/**********************************************************************
	 * 反馈发送完成的回调信息
	 **********************************************************************/
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) 
			{
			// Only CMD_SEND_FEEDBACK is acted on, by confirming and closing the screen; every
			// other code is ignored.
			case Config.CMD_SEND_FEEDBACK:
				CustomToast.makeText(FeedActivity.this, getResources().getString(R.string.feedbackcompleted));
				FeedActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	/**********************************************************************
	 * 截取返回键
	 **********************************************************************/
	public boolean onKeyDown(int keyCode, KeyEvent event){   
	    // Does the same as OnBack, and returns true so the default back handling does not also
	    // run.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Config.contact=contactEt.getText().toString();
			Config.feedBack=backEt.getText().toString();
	    	this.finish();
			return true;
	    } 
	    return super.onKeyDown(keyCode, event);
	}
}
