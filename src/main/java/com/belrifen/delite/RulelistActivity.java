/*
 * Lists the lighting rules stored on the selected device and lets the user add, edit or delete
 * them. Each resume clears Config.rulelist and, for a single device, GetRule sends a page request.
 * The reply comes back through mHandler to AnalyRule, which appends the decoded records and asks
 * for the next page until the list holds the device's reported total. Messages for Config.curRule
 * open the editor or lead to AnalyDelRule, which sends a delete command and drops the rule
 * locally. The add button is disabled while the count is 12 or more.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belrifen.delite.adapter.MyRuleItemAdapter;
import com.belrifen.delite.lib.Config;
import com.belrifen.view.ActionSheetDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RulelistActivity extends Activity{
	private ListView myList;
	private BaseAdapter adapter=null;
	
	private Button addbtn;
	
	ArrayList<HashMap<String, Object>> listItem;
	
	/**
	 * Next page number that GetRule writes into byte 4 of its request; reset to 0 on each resume
	 * and advanced after every send.
	 */
	private int page=0;
	/**
	 * Rule total reported in byte 4 of the latest reply; AnalyRule keeps paging while the list is
	 * shorter than this.
	 */
	private int totle=0;
	
	/**
	 * Config.ruleHandler is this handler, and the adapter gets it too. BLE_GETRULE carries a rule
	 * reply under "DATA"; CONFIG_RULE and CONFIG_EDITRULE open the editor or the edit/delete sheet
	 * for Config.curRule.
	 */
	public Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Config.BLE_GETRULE:
				AnalyRule(msg.getData().getByteArray("DATA"));
				break;
			case Config.CONFIG_RULE:
				AnalyEditRule();
				break;
				
			case Config.CONFIG_EDITRULE:
				AnalyMenu();
				break;
			}
		}
		
	};
	
	/**
	 * Offers edit and delete for the rule at Config.curRule in a cancelable action sheet; edit
	 * takes the same path as a CONFIG_RULE message.
	 */
	private void AnalyMenu() {
		
		   new ActionSheetDialog(this)
		    .builder()
		    .setCanceledOnTouchOutside(true)
		    .setCancelable(true)
		    .addSheetItem(getResources().getString(R.string.editrule),
		    		ActionSheetDialog.SheetItemColor.Blue,
		      new ActionSheetDialog.OnSheetItemClickListener() {
		        @Override
		        public void onClick(int which) {
		        	AnalyEditRule();
		        }
		    }).addSheetItem(getResources().getString(R.string.delete),
		    		ActionSheetDialog.SheetItemColor.Blue,
		      new ActionSheetDialog.OnSheetItemClickListener() {
		        @Override
		        public void onClick(int which) {
		        	AnalyDelRule();
		        }
		    }).show();
	}
	
	/**
	 * Puts the rule at Config.curRule into Config.newrule and sets ISEDIT true, unlike OnAdd,
	 * which hands the editor a new Rulestruct without that extra.
	 */
	private void AnalyEditRule() {
		Intent intent=new Intent();
		intent.setClass(this, RuleeditActivity.class);
		intent.putExtra("ISEDIT", true);
		Config.newrule=Config.rulelist.get(Config.curRule);
		startActivity(intent);
	}

	/**
	 * Builds a 23-byte delete command: the rule's id at byte 5, zero padding in bytes 6 to 19, a
	 * checksum at byte 20 and two 0xff bytes at the end. The (byte) cast keeps only the low 8 bits
	 * of the id.
	 */
	private void AnalyDelRule() {
		byte[] temp=new byte[23];
		
		temp[0]=0x0f;
		temp[1]=0x13;
		temp[2]=0x13;
		temp[3]=0;
		temp[4]=2;
		temp[5]=(byte) Config.rulelist.get(Config.curRule).id;//id
		for (int i = 6; i < 6+15; i++) {
			temp[i]=0x00;
		}
		temp[21]=(byte) 0xff;
		temp[22]=(byte) 0xff;
		// Checksum is 1 plus bytes 2 to 19, low byte only: for id 5 the sum is 1+0x13+0+2+5 = 27,
		// stored at byte 20. Masking with 0xff still gives the right low byte when an id above 127
		// adds as a negative byte.
		int sum=1;
		for (int i = 2; i < 20; i++) {
			sum+=temp[i];
		}
		temp[20]=(byte) (sum&0xff);
		
		// the command is sent in two packets: 20 bytes, then the last 3
		byte[] cmd=new byte[20];
		
		System.arraycopy(temp, 0, cmd, 0, 20);
		Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), cmd);
		
		// Called from the action sheet click, so this pause blocks the UI thread for 100 ms
		// between the two halves. An interrupt only prints the trace, and the second packet is
		// still sent.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		byte[] cmd2=new byte[3];
		System.arraycopy(temp, 20, cmd2, 0, 3);
		Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), cmd2);
		
		// The local list is changed right after sending, without waiting for a device reply.
		// curRule must still point at the deleted rule here, as byte 5 was read from it.
		Config.rulelist.remove(Config.curRule);
		
		// totle is the remaining count, so the button stays disabled while 12 or more rules
		// remain, as after a fresh fetch.
		totle=Config.rulelist.size();
		if(totle>=12){
			addbtn.setBackgroundResource(R.drawable.addbtn2);
			addbtn.setEnabled(false);
		}else{
			addbtn.setBackgroundResource(R.drawable.addbtn);
			addbtn.setEnabled(true);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rulelist);
		Config.ruleHandler=mHandler;

		addbtn=(Button) findViewById(R.id.addbtn);
		myList=(ListView) findViewById(R.id.listrule);
		listItem=new ArrayList<HashMap<String,Object>>();
    	adapter=new MyRuleItemAdapter(RulelistActivity.this,Config.ruleHandler);
    	myList.setAdapter(adapter);
		
	}
	@Override
	protected void onResume() {
		System.out.println("onresume");
		// Each resume, including the return from the rule editor, schedules a full reload after
		// 1000 ms on mHandler. The list is emptied and paging restarts from page 0, so changes are
		// read again from the device.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Config.rulelist.clear();
				page=0;
				totle = 0;
				adapter.notifyDataSetChanged();
				// For Config.GROUP no request is sent, so the list stays empty.
				if(Config.fdevice !=Config.GROUP){
					GetRule();
				}
			}
		}, 1000);
		super.onResume();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Sends one 10-byte page request with page in byte 4 and a checksum in byte 7; the 0x009 first
	 * stored in byte 7 is always overwritten. mHandler and BLE_GETRULE are passed to
	 * Config.SendMsg, matching the handler case that feeds AnalyRule.
	 */
	private void GetRule() {
		System.out.println("Get RULE");
		byte[] temp=new byte[10];
		temp[0]=0x0f;
		temp[1]=0x06;
		temp[2]=0x14;
		temp[3]=0;
		temp[4]=(byte) page;
		temp[5]=0;
		temp[6]=0;
		temp[7]=0x009;
		temp[8]=(byte) 0xff;
		temp[9]=(byte) 0xff;
		
		// Checksum is 1 plus bytes 2 to 6: for page 0 that is 1+0x14 = 21, and for page 1 it is
		// 22.
		int sum=1;
		for (int i = 2; i < 7; i++) {
			sum+=temp[i];
		} 
		temp[7]=(byte) (sum&0xff);
		Config.SendMsg(mHandler, Config.BLE_GETRULE, 
				Config.getposition(Config.fdevice), temp);
		// Advanced after sending, so the next call, made from AnalyRule, asks for the following
		// page.
		page++;
	}

	private void AnalyRule(byte[] cmd) {
		Config.Rulestruct news=null;
		int addsize;
		// Copies every byte as an unsigned value from 0 to 255, so lengths, ids and colour
		// channels above 127 don't read as negative.
		short[] rcmd=new short[cmd.length];
		int len;
		for (int i = 0; i < cmd.length; i++) {
			rcmd[i]=(short)(cmd[i]&0xff);
		}
		// Byte 1 is the length field and byte 4 the device's rule total; records start at byte 5.
		len=rcmd[1];
		totle=rcmd[4];
		// each rule record is 15 bytes long
		addsize=(len-4)/15;
		// With len 34 this gives (34-4)/15 = 2 records, at offsets 5 and 20, reading up to byte
		// 34; a len below 19 gives none. Within a record, offset 10 is skipped and offsets 11 to
		// 13 form the colour.
		for (int i = 0; i < addsize; i++) {
			news=new Config.Rulestruct();
			news.id=rcmd[5+i*15];
			news.isEnable=rcmd[6+i*15];
			news.oper=rcmd[7+i*15];
			news.weekday=rcmd[8+i*15];
			news.onceday[0]=rcmd[9+i*15];
			news.onceday[1]=rcmd[10+i*15];
			news.onceday[2]=rcmd[11+i*15];
			news.time[0]=rcmd[12+i*15];
			news.time[1]=rcmd[13+i*15];
			news.fadetime=rcmd[14+i*15];
			news.color=Color.rgb(rcmd[16+i*15], 
					rcmd[17+i*15], rcmd[18+i*15]);
			news.BR=rcmd[19+i*15];
			
			// The contains check uses Rulestruct's equals to skip a record already in the list.
			if(!Config.rulelist.contains(news))
				Config.rulelist.add(news);
		}
		adapter.notifyDataSetChanged();
		if(totle>=12){
			addbtn.setBackgroundResource(R.drawable.addbtn2);
			addbtn.setEnabled(false);
		}else{
			addbtn.setBackgroundResource(R.drawable.addbtn);
			addbtn.setEnabled(true);
		}
		System.out.printf("totle=%d size=%d\n", totle,Config.rulelist.size());
		// Paging loop: each reply triggers the next request until the list size reaches totle. For
		// example, a totle of 5 with 2 records per page takes pages 0, 1 and 2.
		if(Config.rulelist.size()<totle)
			GetRule();
	}
	
 
	public void OnAdd(View v) {
		// Prefills a new rule with the selected light's current colour and brightness and with the
		// current date and time, then opens the editor without ISEDIT.
		Config.newrule=new Config.Rulestruct();
		Config.newrule.color=Config.lights.get(Config.getposition(Config.fdevice)).Color;
		Config.newrule.BR=Config.lights.get(Config.getposition(Config.fdevice)).br;
		Calendar cal=Calendar.getInstance();
		// The year is stored as an offset from 2000, and the zero-based Calendar.MONTH is shifted
		// by one, so the first month is 1.
		Config.newrule.onceday[0] = cal.get(Calendar.YEAR)-2000;
		Config.newrule.onceday[1] = (cal.get(Calendar.MONTH) + 1);
		Config.newrule.onceday[2] = cal.get(Calendar.DAY_OF_MONTH);
		Config.newrule.time[0] = cal.get(Calendar.HOUR_OF_DAY);
		Config.newrule.time[1] = cal.get(Calendar.MINUTE);
		
		System.out.printf("year=%d %d %d %d %d\n",
				Config.newrule.onceday[0],
				Config.newrule.onceday[1],
				Config.newrule.onceday[2],
				Config.newrule.time[0],
				Config.newrule.time[1]);
		
		
		Intent intent=new Intent();
		intent.setClass(this, RuleeditActivity.class);
		startActivity(intent);
		
	}

	public void OnBack(View v) {
		finish();
	}
	
}
