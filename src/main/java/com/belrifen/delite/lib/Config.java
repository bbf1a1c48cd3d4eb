/*
 * Global state and helpers shared across the app: message codes, mode and style constants, data
 * types for lights, rules and scenes, and static lists and Handlers that screens and service
 * threads read and write directly. SendMsg packs a code and a payload into a Message and posts it
 * to the BLE thread's handler. The message's obj carries the Handler that should get the reply.
 * WriteList and SaveScenes turn the lights list and the scene list into JSON-array strings and
 * commit them to sharedPreferences. The index helpers map between list positions, the ticked
 * subset of lights, and addresses, and return 255 when nothing matches.
 */
package com.belrifen.delite.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.belrifen.delite.adapter.MyListItemAdapter;
import org.json.JSONObject;
import com.belrifen.service.BleThread;
import com.belrifen.service.BluetoothLeService;
import com.belrifen.service.NetThread;
import com.belrifen.service.danceMusic;

import java.util.ArrayList;

public class Config {
    /**
     * Connection states held in Light.mConnectionState; the scene adapter greys out a row unless
     * the value equals CONNECTED.
     */
    public static final int CONNECTED = 2;
    public static final int CONNECTING = 1;
    public static final int DISCONNECTED = 0;
    
    /**
     * GATT event and data codes in the 1010–1017 range; some CMD_ codes below reuse these numbers,
     * so which Handler receives a code decides its meaning.
     */
    public static final int ACTION_GATT_CONNECTED = 1010;
    public static final int ACTION_GATT_DISCONNECTED = 1011;
    public static final int ACTION_GATT_SERVICES_DISCOVERED = 1012;
    public static final int ACTION_DATA_AVAILABLE = 1013;
    public static final int ACTION_DATA_NAME = 1014;
    public static final int ACTION_DATA_VER =1015;
	public static final int BLE_SEND_DATA = 1016;
	public static final int BLE_SEND_STOP = 1017;
	
	/**
	 * Request codes posted to the BLE thread's handler through SendMsg.
	 */
	public static final int BLE_INIT = 2000;
	public static final int BLE_SCAN_START = 2001;
	public static final int BLE_SCAN_STOP = 2002;
	public static final int BLE_SYNC=2003;
	public static final int BLE_GETRULE=2004;
	public static final int BLE_GET_TIMER = 2005;
	public static final int BLE_SETTIMER = 2006;
	public static final int BLE_NFC = 2007;
    public static final int BLE_CMG = 2009;
	public static final int BLE_CTRL_COLOR = 2010;
	public static final int BLE_CTRL_RESET = 2011;
	public static final int BLE_SETNAME=2012;
	public static final int BLE_UPGRADE=2013;
	public static final int BLE_GET_RANDOM=2014;
	public static final int BLE_SET_RANDOM=2015;	
	public static final int BLE_CMD_SETRULE=2016;
	public static final int BLE_START_UPGRADE = 2018;
	public static final int BLE_UPGRADE_PROGRESS = 2019;
	public static final int BLE_UPGRADE_COMPLETED = 2020;
	public static final int BLE_CHECKSUM_ERROR = 2022;
	public static final int BLE_DIR_UPGRADE = 2021;
	public static final int BLE_EFF_DANCE = 2024;
	public static final int BLE_EFF_COLOR = 2025;
	public static final int BLE_EFF_STROBE = 2026;
	public static final int BLE_EFF_SHAKE = 2027;
	public static final int BLE_EFF_CANDLE = 2028;
	public static final int BLE_WRITE_CHARACTERSTIC = 2029;
	public static final int POST_FEEDBACK =2030;

	
	/**
	 * Codes for naming responses, downloads, version checks, firmware upgrade and feedback.
	 */
	public static final int RESPONSE_SETNAME=1300;
	public static final int DOWN_ERROR=1301;
	public static final int URL_UPGRADE=1302;
	public static final int URL_GETVER=1303;
	public static final int FW_UPGRADE=1304;
	public static final int URL_FEEDBACK=1305;

	
	public static final int BTN_COLOR=1100;
	public static final int BTN_RULE=1101;
	public static final int BTN_TIMER=1102;
	public static final int BTN_EDIT=1103;
	
	public static final int CONFIG_RULE=1110;
	public static final int CONFIG_EDITRULE=1111;
   
	/**
	 * Values for Light.scenemode and Scenelight.scenemode; STROBE, CANDLE and KALE are drawn as
	 * effect icons instead of a colour swatch.
	 */
	public static final int MODE_COLOR=0;
	public static final int MODE_TEMPCOLOR=1;	
	public static final int MODE_KALE=2;	
	public static final int MODE_STROBE=3;	
	public static final int MODE_CANDLE=4;	
	public static final int MODE_SUNLIGHT=5;	
	public static final int MODE_DISCO=6;	
	public static final int MODE_SHOW=7;
	public static final int MODE_SHAKE=8;
	
	/**
	 * Values for Light.style, which chooses the bulb, candle or strip icon.
	 */
	public static final int STYLE_COLOR=0;
	public static final int STYLE_COLORTEMP=1;
	public static final int STYLE_CANDLE=2;
	public static final int STYLE_STRIP=3;
	

	/**
	 * UI command codes sent between screens' Handlers; CMD_STATE_UPDATE goes to curHandler after
	 * scenes are saved.
	 */
	public static final int CMD_STATE_UPDATE = 1010;
	public static final int CMD_CHANGE_PAGE = 1012;
	public static final int CMD_SWBTN = 1012;
	public static final int CMD_SHOW_LEFT=1005;
	public static final int CMD_SHOW_RIGHT=1006;
	public static final int CMD_FLING=1007;
	public static final int CMD_EDIT=1008;
	public static final int CMD_FINISH=1009;
	public static final int CMD_LONG_CLICK = 1013;
	public static final int CMD_SET_EFF = 1014;
	public static final int CMD_UPDATE_BACKGROUND = 1011;
	public static final int CMD_HINT_UPGRADE = 1015;
	public static final int CMD_START_OPDELAY = 1019;
	public static final int CMD_STOP_OPDELAY = 1021;
	public static final int CMD_CANCEL_OPDELAY = 1018;
	public static final int CMD_SEND_SAVECOLOR = 1022;
	public static final int CMD_ADDSCENE_BACKGROUNDD = 1023;
	public static final int CMD_SEND_FEEDBACK = 115;

	
	public static final boolean DEBUG = false;
	public static final boolean HAVE_INTERNET = true;
	public static final int  GET_APP_UPDATE= 602;
	public static final int CMD_MORE_INTERFACE = 1020;	

	public static String appver = "1.68";
	
	public static boolean isFrameActivity = false;
	public static boolean isFistScan = true;
	public static boolean isFistUpgrade = true;
	
	public static int findActivityOnlyOne = 0;
	
	public static boolean isSwallbtnAll = true;
	
	public static boolean isFxService  = false;
	public static boolean isAppOpenBle = false;
	

	public static String picpath ="null";
	public static boolean senddata = true;
	
	public static Float effectUseVer = 4.0f; //版本号4以上才能使用动效
	
	/**
	 * A light found by scanning: its address, style and layout params, kept in newlights.
	 */
	public static class loclight{
		
		public ViewGroup.LayoutParams lay;
		public int style = 0;
		public String addr = "";
		
	}

	public static ViewGroup.LayoutParams clrlay;
	
	/**
	 * Everything the app tracks for one light: identity, colour and brightness, mode, battery,
	 * firmware update info, and the GATT objects used to talk to it.
	 */
	public static class Light {
		public String name = "Delite";
		public String ver = "0.00";
		public String address = "";
		public String sn = "";
		public String newSn ="";//设备重新在一次绑定时，获取的新序列号
		public int islink = 0;// 已经连接为1，未连接为0
		public int Color = 0xffffff;
		public int br = 200;
		public boolean isfind = true;
		public int scenemode = Config.MODE_COLOR;
		public int style = 0;
		public int nfc = 0;
		public int colorTemperatureValue =0;
		public int cmg = 0;
		public int savecolor = 0;
		
		public boolean isBattery = false;
		public int  battery = 100; 
		public boolean isname = false;
		public boolean istime = false;
		public boolean isSel = true;// 默认选中
		public boolean isOn = false;// 默认关灯
		
		public boolean hasnewVer = false;
		public String newVer = "0.00";
		public int newVerChecksum = 0;
		public String newVerUrl = "";
		// app和ble蓝牙的连接状态
		public int mConnectionState = 0;
		/**
		 * GATT handles for this light; they stay null until a connection sets them.
		 */
		public BluetoothGattCharacteristic mGattServer = null;
		public BluetoothGattCharacteristic mGattWrite = null;
		public BluetoothGattCharacteristic mGattReadVer = null;
		public BluetoothGattCharacteristic mGattNotify =null;
		public BluetoothGatt mBluetoothGatt =null;
	}

	public static Light light;

	//定时和规则的机构体
	public static class Rulestruct {
		public int isEnable = 1; //流程是否开启
		public int id = 0;
		public int weekday;
		public int[] onceday = new int[3];
		public int[] time = new int[2];
		public int oper=0;//oper	 0为灯，1为颜色
		public int color = 0;
		public int BR  =0;
		public int fadetime = 0;
	}
	//天天情景
	public static class colorlist{
		public int color=0xffffffff;
		public int br=200;
	}
	//单独灯光情景
	public static class Scenelight{
		/**
		 * One light's saved state inside a scene; addr is matched case-insensitively against
		 * Light.address.
		 */
		public String addr="";
		public int scenemode = Config.MODE_COLOR;
		public int color=0x00000000;
		public int br=0;
		public int style=0;
		public int x = 0;
		public int y = 0;
		public int tempColor = 0;
	}
	//情景的格式
	public static class Scenestruct{
		public String name = "";    
		public String pic = "null";
		public ArrayList<Scenelight>SceneLight = new ArrayList<Scenelight>();
		
	}
	
    public static BluetoothAdapter mBluetoothAdapter=null;
    public static BluetoothLeService mBluetoothLeService = null;
	
    public static int fdevice=0;//找灯时计算是第几个灯
    
	public static int curTab=0;
	public static int num_item=0;//passage显示的数目
	public static Handler curHandler=new Handler();
	public static DisplayMetrics dm = new DisplayMetrics();
	
	public static boolean SceneModify = false;//当前是否已经新增/编辑情景
	public static int MAX_COLORSIZE=30;
	public static int curpage=0;
	
	public static Token token=null;
	public static int GROUP=0;
	public static String contact = "";
	public static String feedBack = "";
	public static byte newmodule = 0;
	
	public static int scandev=0;
	public static int curBulb = 0;
	public static int curRule=0;
	public static  int BLE_STATE = 0;
	public static int curscene=0;
	
    public static Handler Mhandler= null;//主UI的handler
    

    public static Handler colorHandler=null;//颜色选择handler
    public static Handler tempHandler=null;//色温选择handler
    public static Handler effHandler=null;//效果选择handler
    public static Handler ruleHandler=null;//规则hadnler
    public static Handler timerHandler=null;//定时handler
    public static Handler sceHandler=null;//情景handler
    public static Handler moreHandler=null;//更多handler
    public static Handler scanHandler = null;//强制更新
    public static Handler upgradeHandler = null;//更新固件

    public static Handler findHandler = null;//找灯handler
    public static Handler setHandler = null;//添加情景
    public static Handler frameHandler = null;//指示灯Handler
    
    public static Handler chooseThemeHandler =null;//更换主题Handler
    public static Handler addsceneHandler = null;// 添加情景列表handler
    public static Handler randomHandler = null;  //进入氛围灯模式handler
    
    public static NetThread netThread=null;
    public static BleThread bleThread=null;//ble线程,处理蓝牙连接和通信
    public static danceMusic danceMusic=null;
   
    public static boolean isUpdating=false;//是否正在升级
    public static boolean isrule=false;//是否正在写话机规则
   
    /**
     * Master list of lights; the scene adapter's rows, getposition, getfdevice and getfromaddr all
     * index into it.
     */
    public static ArrayList<Light>lights=new ArrayList<Light>();//所有的已连接灯
    public static ArrayList<loclight>newlights=new ArrayList<loclight>();//可以连接的灯(搜索得到)
    public static ArrayList<colorlist> colorlist=new ArrayList<colorlist>();//情景模式的渐变颜色表
    public static MyListItemAdapter selAdapter=null;//lightlist的adapter
    public static int layColor=0;
    public static int laybr=0;
    /**
     * Draft scene being built or edited; it stays null until assigned, and getsceneindex and the
     * scene adapter dereference it.
     */
    public static Scenestruct newscene;
    public static ArrayList<Scenestruct> sceneList = new ArrayList<Scenestruct>();// 默认情景
    public static ArrayList<Light> SceneArray = new ArrayList<Light>();
    public static ArrayList<Rulestruct> rulelist = new ArrayList<Rulestruct>();//定时的list
    public static Rulestruct newrule;
    public static danceMusic danceThread=null;
    public static boolean isdance=false;
    
	public static SharedPreferences sharedPreferences=null;
	
	/**
	 * Builds a Message with what=code, obj=reply Handler and the bytes under "val" in its Bundle;
	 * if bleThread is null the message is dropped without notice.
	 */
	public static void SendMsg(Handler msghandler,int code,byte[] content){
		 Message msg = new Message();
		 Bundle b = new Bundle();// 存放数据
		 msg.obj = msghandler;
		 msg.what = code;
		 b.putByteArray("val", content);					
		 msg.setData(b);
		
		if (Config.bleThread != null){
			Config.bleThread.getHandler().sendMessage(msg);
		}    
	}
	
	/**
	 * Same as the first overload, but also carries a light address in arg1.
	 */
	public static void SendMsg(Handler msghandler,int code,int addr,byte[] content){
		 Message msg = new Message();
		 Bundle b = new Bundle();// 存放数据
		 msg.obj = msghandler;
		 msg.arg1 = addr;
		 msg.what = code;
		 b.putByteArray("val", content);					
		 msg.setData(b);
		
		if (Config.bleThread != null){
			Config.bleThread.getHandler().sendMessage(msg);
		}    
	}
	
	/**
	 * Single-byte variant; the payload is stored with putByte under "val".
	 */
	public static void SendMsg(Handler msghandler,int code,byte content){
		 Message msg = new Message();
		 Bundle b = new Bundle();// 存放数据
		 msg.obj = msghandler;
		 msg.what = code;
		 b.putByte("val", content);					
		 msg.setData(b);
		
		if (Config.bleThread != null){
			Config.bleThread.getHandler().sendMessage(msg);
		}    
	}
	
	/**
	 * Compares only the first a.length entries, so b must hold at least that many; a longer b with
	 * a matching prefix returns true, and an empty a always returns true.
	 */
	public static boolean compint(int[] a, int[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Each light is written with a leading comma and the first comma is then cut off; one light
	 * gives [{"addr":"…","name":"…","sel":1,…}], and no lights gives "[]".
	 */
	public static void WriteList(){
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<lights.size();i++){
    		// JSONObject.quote escapes and quotes the name; the address is inserted raw between
    		// quotes.
    		sb.append(String.format(",{\"addr\":\"%s\",\"name\":%s,\"sel\":%d,\"cmg\":%d,\"style\":%d,\"scenemode\":%d}",
				lights.get(i).address,JSONObject.quote(lights.get(i).name),lights.get(i).isSel == true ? 1 : 0,lights.get(i).cmg,lights.get(i).style,lights.get(i).scenemode));
		}
		String data  = "[";
		if (lights.size() > 0){
			data = "["+sb.substring(1);//去掉第一个,号
			}
		
			data += "]";
	    	if (Config.sharedPreferences != null){
	    		SharedPreferences.Editor editor = Config.sharedPreferences.edit();		
	    		editor.putString("list", data);	    		
	    		editor.commit();
	    	}	    	    		
	    }
    //存储国家语言
	public static void WriteLanguage(int language){
		if (Config.sharedPreferences != null){
    		SharedPreferences.Editor editor = Config.sharedPreferences.edit();		
    		editor.putInt("language", language);	    		
    		editor.commit();  		
    	}	    	 
	}
	
	/**
	 * Writes all scenes to the "scenelist" key as a JSON array of {name, pic, devs}, with each
	 * light's scenemode saved as "state".
	 */
	public static void SaveScenes(){
		StringBuffer sb = new StringBuffer();
		StringBuffer syb = new StringBuffer();
		for (int i=0;i<sceneList.size();i++){
			// syb is cleared for each scene so the devs array holds only that scene's lights.
			syb.delete(0, syb.length());
			Scenestruct temp = sceneList.get(i);
			for (int j = 0; j <temp.SceneLight.size(); j++) {
				Scenelight a = sceneList.get(i).SceneLight.get(j);
				syb.append(String.format(",{\"addr\":\"%s\",\"state\":%d,\"color\":%d,\"br\":%d,\"style\":%d,\"tempColor\":%d}",
					a.addr,a.scenemode,a.color,a.br,a.style,a.tempColor));				
			}
			String devs ="[";
			if (temp.SceneLight.size() > 0){
				devs = "["+syb.substring(1);//去掉第一个,号
				}
			
				devs += "]";
			sb.append(String.format(",{\"name\":%s,\"pic\":%s,\"devs\":%s}",
				JSONObject.quote(temp.name),JSONObject.quote(temp.pic),devs));	
		}
		String data  = "[";
		if (sceneList.size() > 0){
			data = "["+sb.substring(1);//去掉第一个,号
			}
		
			data += "]";
	    	
	    	if (Config.sharedPreferences != null){
	    		SharedPreferences.Editor editor = Config.sharedPreferences.edit();		
	    		editor.putString("scenelist", data);	    		
	    		editor.commit();
	    	}
	    	// SceneModify and the update message are sent even when sharedPreferences is null and
	    	// nothing was stored.
	    	SceneModify = true;
	    	System.out.println(data);
	    	curHandler.sendEmptyMessage(CMD_STATE_UPDATE);	
	}
	//将在mygridview的position索引转换为连接中的mainlightlist的索引（应为存在index不连续的情况）
	public static int getposition(int position ){
		// Maps a 1-based rank among ticked lights to an index in lights. With isSel
		// [true,false,true], position 2 returns 2 and position 0 returns 255.
		int ps = 255;
		int sel = 0;
		for(int i=0;i<lights.size();i++){
			if (lights.get(i).isSel == true){
				sel++;
				// sel is incremented before the comparison, so ranks start at 1 and 255 means no
				// match.
				if (sel == position){
					ps =i;
					break;
				}
			}
		}
		return ps; 		
	}
	
	//根据地址获得与lights对应的值
		public static int getfromaddr(String addr){
			// Returns the index of the first light whose address matches case-insensitively, or
			// 255 if none does.
			int ps = 255;
			
			for(int i=0;i<lights.size();i++){
				if (lights.get(i).address.equalsIgnoreCase(addr)){
						ps =i;
				    	break;
					}
				}
			
			return ps; 		
		}
		
		/**
		 * Index of the first draft-scene light with a matching address, or 255 when it isn't in
		 * Config.newscene.
		 */
		public static int getsceneindex(String addr){
			int ps = 255;
			for (int i=0;i<newscene.SceneLight.size();i++){
				if(newscene.SceneLight.get(i).addr.equalsIgnoreCase(addr)){
					ps =i;
				    break;
				}
			}
			return ps; 	
		}
	
	//根据position计算是第多少个device
	public static int getfdevice(int position){
		// Counts ticked lights before position and adds 1. With isSel [true,false,true], position
		// 2 gives 2, the inverse of getposition; the light at position itself is not checked.
		int ps = 0;
		for(int i=0;i<position;i++){
			if (lights.get(i).isSel == true){
				ps++;
			}
		}
		return ps+1; 
	} 	
	
	/**
	 * Stores the picture path under "picpath"; does nothing when sharedPreferences is null.
	 */
	public static void savepath(String path){
    	if (Config.sharedPreferences != null){	    		    		
    		SharedPreferences.Editor editor = Config.sharedPreferences.edit();
    		editor.putString("picpath",path);
    		editor.commit();
    	}

	}
	public static int language =0;
}
