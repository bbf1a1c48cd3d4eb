/*
 * Shows an about screen with the app version and buttons that open a web page, a mail composer,
 * the phone dialer and a support page through intents. An update check is posted as a Message to
 * the Handler of Config.netThread. That message carries mHandler in obj, and mHandler's
 * handleMessage reads a reply body from the "response" key. AnalyGetVer parses that body as JSON
 * and reacts only to its "code" value.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
	private TextView textver;
	private TextView apptext;
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Only URL_GETVER replies are handled, with the body read from the "response" key of
			// the message data.
			if(Config.URL_GETVER == msg.what){
				Bundle data = msg.getData();
				AnalyGetVer(data.getString("response"));	
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		textver = (TextView)findViewById(R.id.textver);
		apptext = (TextView)findViewById(R.id.apptext);
		// The label joins the localized "ver" string with Config.appver.
		textver.setText(getString(R.string.ver) + Config.appver);
	}
	
	/**
	 * Each On* method takes a View so it can serve as a click callback; this one just closes the
	 * screen.
	 */
	public void OnBack(View v){
		finish();
	}
	
	public void OnCheckUpdate(View v){
		String response = null;
		Bundle data = new Bundle();
		Message m = new Message();
		// mHandler travels in obj, and handleMessage only reacts to what URL_GETVER, so the what
		// set below must match that check.
		m.obj = mHandler;
		m.arg1 = 0;
		m.what = Config.URL_GETVER;
		// The query carries the package as URL-encoded JSON, e.g.
		// ?cmd=602&json=%7B%22package%22%3A%22com.belrifen.delite%22%7D.
		response = String.format("?cmd=%d&json=%s",Config.GET_APP_UPDATE,
				URLEncoder.encode("{\"package\":\"com.revogi.delite\"}"));
		// Two keys go to the network side: "msg" holds the query string and "url" holds the
		// endpoint it is appended to.
		data.putString("msg", response);
		data.putString("url","http://server.example/services/ajax.html");
		m.setData(data);
		// The request runs through another thread's Handler, so Config.netThread must already be
		// set or this line throws a NullPointerException.
		Config.netThread.getHandler().sendMessage(m);
	}
	
	public void OnWebsite(View v){
    	Intent intent = new Intent();        
        intent.setAction("android.intent.action.VIEW");    
        Uri content_url = Uri.parse(getString(R.string.websitemsg));   
        intent.setData(content_url);  
        startActivity(intent);
	}
	
	public void OnSendMail(View v){
		// ACTION_SENDTO with a mailto: URI targets mail apps only and opens a draft to the address
		// in the mailmsg resource.
		Intent intent=new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"+getString(R.string.mailmsg)));
		startActivity(intent);	
	}
	
	public void OnCallphone(View v){
		// ACTION_DIAL only fills in the number in the dialer and does not place the call.
		Intent intent=new Intent(Intent.ACTION_DIAL, 
				Uri.parse("tel:" + getString(R.string.callphonemsg))); 
		startActivity(intent); 
	}
	
	public void OnSupport(View v){
    	Intent intent = new Intent();        
        intent.setAction("android.intent.action.VIEW");    
        Uri content_url = Uri.parse(getString(R.string.supportmsg));   
        intent.setData(content_url);
        startActivity(intent);
	}
	
	
	/**
	 * Code 400 swaps in the "app is new" text, while 404 and any other code leave the label
	 * unchanged. A body that is not JSON or has no integer "code" throws a JSONException, which is
	 * caught and printed.
	 */
	private void AnalyGetVer(String resp){

		JSONObject root = null;
		int code;
		try {
			root = new JSONObject(resp);
			code = root.getInt("code");
			switch (code) {
			case 400:
				apptext.setText(R.string.appisnew);
				break;
			case 404:				
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
