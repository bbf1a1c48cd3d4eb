/*
 * Settings fragment with entries that open the timer, rule list, proximity, call reminding and
 * RandomActivity screens. Its views are looked up through the host activity once that activity is
 * created. Every entry except timers shows a hint toast instead when Config.fdevice is
 * Config.GROUP, and the rule and random entries also do nothing for a candle-style light. The
 * handler registered as Config.setHandler shows or hides the rule and random entries for the
 * selected device, relying on the views found in onActivityCreated.
 */
package com.belrifen.delite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrifen.delite.activity.PhoneCallsRemindingActivity;
import com.belrifen.delite.activity.ProximityFunctionActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.utils.StaticUtil;
import com.belrifen.view.CustomToast;

public class SetActivity extends Fragment{
	
	private LinearLayout timebtn,rulebtn,proximitybtn,antibtn,remindingbtn;
	
	private Button remidingIv,ruleIv,antiIv;
	
	private TextView ruleTv,antiTv,remindingTv;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set, null);
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Lookups go through getActivity(), so these ids are resolved in the activity's whole view
    	// tree rather than only in this fragment's layout.
    	timebtn=(LinearLayout) getActivity().findViewById(R.id.timebtn);
    	rulebtn=(LinearLayout) getActivity().findViewById(R.id.rulebtn);
    	proximitybtn = (LinearLayout) getActivity().findViewById(R.id.proximitybtn);
    	remindingbtn = (LinearLayout) getActivity().findViewById(R.id.remindingbtn);
    	antibtn=(LinearLayout) getActivity().findViewById(R.id.antibtn);
    	remindingTv = (TextView) getActivity().findViewById(R.id.reminding_textView3);
    	ruleTv=(TextView) getActivity().findViewById(R.id.textView2);
    	antiTv=(TextView) getActivity().findViewById(R.id.antib_textView4);
    	remidingIv = (Button) getActivity().findViewById(R.id.remindingIv);
    	ruleIv=(Button) getActivity().findViewById(R.id.ruleIv);
    	antiIv=(Button) getActivity().findViewById(R.id.antibIv);
    	
    	// Without a SIM card the reminding entry is disabled and drawn with the greyed colour and
    	// icon. Its click listener is still set below, but a disabled view does not deliver
    	// clicks.
    	if(!StaticUtil.hasSimCard(getActivity())){
    		remindingbtn.setEnabled(false);
    		remindingTv.setTextColor(getResources().getColor(R.color.myblack));
    		remidingIv.setBackgroundResource(R.drawable.sms5);
    	}
    	timebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), TimerActivity.class);
				startActivity(intent);
			}
		});   
    	rulebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A group selection gets a hint toast. Otherwise the selected device's entry in
				// Config.lights decides, and a candle returns without any feedback.
				if(Config.fdevice==Config.GROUP){
					CustomToast.makeText(getActivity(),getResources().getString(R.string.not_rule_hint));
				}else {
				 if(Config.lights.get(Config.getposition(Config.fdevice)).style==Config.STYLE_CANDLE){
				       return ;
				 }
				Intent intent=new Intent();
				intent.setClass(getActivity(), RulelistActivity.class);
				startActivity(intent);
				}
			}
		}); 
    	
    	proximitybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Config.fdevice==Config.GROUP){
					CustomToast.makeText(getActivity(),getResources().getString(R.string.not_rule_hint));
				}else {
				Intent intent=new Intent();
				intent.setClass(getActivity(), ProximityFunctionActivity.class);
				startActivity(intent);
				}
			}
		});
    	
    	remindingbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Config.fdevice==Config.GROUP){
					CustomToast.makeText(getActivity(),getResources().getString(R.string.not_rule_hint));
				}else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), PhoneCallsRemindingActivity.class);
					startActivity(intent);
				}
			}
		});
    	
    	antibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Config.fdevice==Config.GROUP){
					CustomToast.makeText(getActivity(),getResources().getString(R.string.not_rule_hint));
				}else {
				if(Config.lights.get(Config.getposition(Config.fdevice)).style==Config.STYLE_CANDLE){
				       return ;
				 }
				Intent intent=new Intent();
				intent.setClass(getActivity(), RandomActivity.class);
				startActivity(intent);
				}			
			}
		});
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // Registered here, before onActivityCreated assigns the views that the handler touches.
        Config.setHandler=mHandler;
    }
  
    public Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the rule and random entries with their labels for a group or any non-candle
			// light, and removes them from the layout (GONE) for a candle. The || short-circuit
			// keeps the group case from looking anything up in Config.lights.
			case 7546:
				if(Config.fdevice==Config.GROUP||
				Config.lights.get(
				  Config.getposition(Config.fdevice)).style!=Config.STYLE_CANDLE){
					antibtn.setVisibility(View.VISIBLE);
					antiTv.setVisibility(View.VISIBLE);
					rulebtn.setVisibility(View.VISIBLE);
					ruleTv.setVisibility(View.VISIBLE);
				}else{	
					antibtn.setVisibility(View.GONE);
					antiTv.setVisibility(View.GONE);
					rulebtn.setVisibility(View.GONE);
					ruleTv.setVisibility(View.GONE);
				}
				
				break;
				
			default:
				break;
			}
		}
    	
    };
}
