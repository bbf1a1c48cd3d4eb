/*
 * Runs a looper thread that handles the Bluetooth LE exchange with the lights in Config.lights.
 * Other code posts messages to the static mHandler, and handleMessage either turns them into
 * characteristic writes or parses the reads and notifications that come back. Frames sent to a
 * light start with 0x0f, and where a checksum byte is present it equals 1 plus the bytes from
 * index 2 onward, cut to 8 bits; byte 2 of a reply selects how AnalyAvailable treats it. After
 * connecting, a light is brought up to date one step at a time (time, then name, then serial and
 * version, then a server version lookup), and an upgrade downloads an image, exchanges start
 * frames, sends 20-byte chunks and ends with a stop frame. The reassembly and upgrade fields are
 * used by methods that run from this thread's handler.
 */
package com.belrifen.delite;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belrifen.delite.lib.Config;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BleThread extends Thread {
	/**
	 * Static so it can be reached without a reference to the thread; it is null until run()
	 * assigns it, so getHandler returns null before then, and setHandler can replace it.
	 */
	public static Handler mHandler  = null;
	private Looper mLooper;
	/**
	 * Notify characteristic found by displayGattServices; one field serves all lights, so it holds
	 * whatever the most recent discovery found, and AnalyDiscovered enables notifications on that.
	 */
	private BluetoothGattCharacteristic mGattNotify= null;
	/**
	 * Reassembly buffer for a reply frame that arrives split across notifications; lastpos counts
	 * the bytes held and cmdlen is the expected frame length, and both go back to 0 after a frame
	 * is dispatched.
	 */
	private byte[]  procmd=new byte[256];
	private int lastpos=0,cmdlen=0;
	/**
	 * Index into Config.lights of the light SynState handles next; BLE_SYNC resets it to 0.
	 */
	private int opCurLight=0;
	private int scanTimes=0;
	/**
	 * Number of 20-byte chunks in the firmware image; BLE_START_UPGRADE sets it to 0, write2light
	 * computes the real count, and curpack counts the chunks already sent.
	 */
	private int pkt=100;
	private int curpack=0;
	/**
	 * Firmware image filled by localUpgrade, one char per character of the HTTP response; only the
	 * low 8 bits of each char are sent, while the checksum in write2light adds whole char values.
	 */
	private char[] updateData;
	
	/**
	 * Posted 30 seconds after StartUpgrade1 and removed by write2light; if it fires first, the
	 * upgrade screen gets BLE_UPGRADE_COMPLETED with arg1 0xff.
	 */
	Runnable upgradeTimeout = new Runnable()
	 {
		 @Override
		 public void run() {
			Message msg = new Message();
	 		msg.arg1=0xff;
	 		msg.what=Config.BLE_UPGRADE_COMPLETED;
	 		Config.upgradeHandler.sendMessage(msg);	
		 }
	 };  
	  
	 
		/**
		 * Walks Config.lights one light per run and reposts itself every 200 ms until the last
		 * index, then tells the find and current screens to refresh. A connected light gets only
		 * the first step it still lacks: time, name, serial, new serial, battery for candle lights
		 * without a battery reading, otherwise a status query. A light that is not connected but
		 * has isfind set gets a connect request instead.
		 */
		Runnable SynState=new Runnable(){
			public void run() {
				// While an upgrade runs, the walk stops here without reposting, so it takes
				// another BLE_SYNC to resume it.
				if(Config.isUpdating==true)return;
				if(opCurLight<Config.lights.size())
				{
					// With no service, the index is not advanced and nothing is reposted, so this
					// walk ends here.
					if(Config.mBluetoothLeService==null)
					{
						System.out.println("mBluetoothLeService error");
					}
					else
					{
						if(Config.lights.get(opCurLight).mConnectionState!=BluetoothProfile.STATE_CONNECTED)
						{
							if(Config.lights.get(opCurLight).isfind)
							{
								Config.mBluetoothLeService.connect(opCurLight,Config.lights.get(opCurLight).address);
							}
						}
						else
						{
							if(Config.lights.get(opCurLight).mConnectionState==BluetoothProfile.STATE_CONNECTED)
							{
								if(Config.lights.get(opCurLight).istime==false)
								{
									SynTime(opCurLight);
								}
								else if(Config.lights.get(opCurLight).isname==false)
								{
									SynName(opCurLight);
								}
								else if(Config.lights.get(opCurLight).sn.equals(""))
								{
									SynVer(opCurLight);
								}
								else if(Config.lights.get(opCurLight).newSn.equals(""))
								{
									GetNewSn(opCurLight);
								}
								else if(Config.lights.get(opCurLight).style==Config.STYLE_CANDLE&&Config.lights.get(opCurLight).isBattery==false)
								{
									GetBattery(opCurLight);
								}
								else GetStatus(opCurLight);
							}					
						}		
						opCurLight++;					
						if(opCurLight<Config.lights.size())
						{
							mHandler.postDelayed(this, 200);
						}
						else 
						{
							System.out.printf("update view scanTime=%d\n",scanTimes);
							if(Config.findHandler!=null)Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);				
							Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
						}
					}		
				}
			}
		};
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) 
		{
		}
	};
	
	public BleThread(Context cont)
	{
	}
	
	/**
	 * Sends chunk curpack of updateData and reports progress. Every chunk is 20 bytes except the
	 * last, which holds the remainder: a 45-byte image gives pkt 3 and chunks of 20, 20 and 5
	 * bytes. Progress is curpack*99/pkt taken after the increment, so 33, 66 and 99 for that
	 * image.
	 */
	private void sendCurpack()
	{		
			// pkt is still 0 until write2light has sized the image, and a disconnected light
			// cannot take chunks; either case ends the upgrade with arg1 0xff.
			if(pkt==0||Config.lights.get(Config.num_item).mConnectionState!=BluetoothProfile.STATE_CONNECTED)
			{
				 Message msg = new Message();
			 		msg.arg1=0xff;
			 		msg.what=Config.BLE_UPGRADE_COMPLETED;
			 		Config.upgradeHandler.sendMessage(msg);	
				return;
			}
			if(curpack==pkt-1)
			{
				// Marks in Config that the last chunk is going out; write2light clears the flag
				// when a transfer starts.
				Config.senddata=true;
				byte[] val=new byte[updateData.length-curpack*20];
				for(int i=0;i<updateData.length-curpack*20;i++)
				{
					val[i]=(byte)(updateData[curpack*20+i]&0xff);
				}
				// The chunk goes to Config.SendMsg tagged BLE_SEND_DATA, the message kind that
				// senddata handles on this thread.
				Config.SendMsg(null,Config.BLE_SEND_DATA,Config.num_item,val);
			}
			else
			{
				byte[] val=new byte[20];
				for(int i=0;i<20;i++)
				{
					val[i]=(byte)(updateData[curpack*20+i]&0xff);
				}
				Config.SendMsg(null,Config.BLE_SEND_DATA,Config.num_item,val);
			}
			Log.e("curpack", "curpack:" + curpack);
			curpack++;
			Message msg = new Message();
	 		msg.what=Config.BLE_UPGRADE_PROGRESS;
	 		msg.arg1=curpack*99/pkt;
	 		Config.upgradeHandler.sendMessage(msg);
			}
			
	/**
	 * Reads mGattReadVer, the characteristic with short UUID 0xfff1; AnalyDataVer turns the bytes
	 * delivered with ACTION_DATA_VER into the serial and version.
	 */
	private void SynVer(int tag)
	{
		Config.mBluetoothLeService.readCharacteristic(tag,Config.lights.get(tag).mGattReadVer);
	}
	
	/**
	 * Reads the characteristic with short UUID 0x2a00; AnalyDataName stores the bytes delivered
	 * with ACTION_DATA_NAME and sets isname.
	 */
	private void SynName(int tag)
	{
		Config.mBluetoothLeService.readCharacteristic(tag,Config.lights.get(tag).mGattServer);		
	}

	/**
	 * Status query: a 9-byte frame with command 0x04 in byte 2 and checksum 1+4 = 0x05 in byte 6.
	 * The reply whose byte 2 is 4 fills colour, brightness and mode fields in AnalyAvailable.
	 */
	private void GetStatus(int tag)
	{	byte[] cmd=new byte[9];
		cmd[0]=0x0f;
		cmd[1]=0x05;
		cmd[2]=0x04; 
		  cmd[6]=0x05;
		cmd[7]=(byte)0xff; 
		cmd[8]=(byte)0xff; 
		sendble(tag,cmd);				
	}
	
	/**
	 * Battery query with command 0x15 and checksum 0x16; the reply whose byte 2 is 21 (0x15) sets
	 * isBattery and battery.
	 */
	private void GetBattery(int tag)
	{	byte[] cmd=new byte[9];
		cmd[0]=0x0f;
		cmd[1]=0x05;
		cmd[2]=0x15; 
		  cmd[6]=0x16;
		cmd[7]=(byte)0xff; 
		cmd[8]=(byte)0xff; 
		sendble(tag,cmd);				
	}


	 /**
	  * Serial query with command 0x11 and checksum 0x12; the reply whose byte 2 is 17 (0x11) fills
	  * newSn.
	  */
	 private void GetNewSn(int tag)
	 {	byte[] cmd=new byte[9];
	 	cmd[0]=0x0f;
	 	cmd[1]=0x05;
	 	cmd[2]=0x11; 
	 	  cmd[6]=0x12;
	 	cmd[7]=(byte)0xff; 
	 	cmd[8]=(byte)0xff; 
	 	sendble(tag,cmd);				
	 }
	
	/**
	 * Sets the light's clock from the phone. Bytes 4 to 8 hold second, minute, hour, day and month
	 * (+1 because Calendar months start at 0), and bytes 9 and 10 hold the year as high and low
	 * byte. The checksum starts at 1 and adds bytes 2 to 12 as signed values; keeping the low 8
	 * bits gives the same result as an unsigned sum mod 256. The reply whose byte 2 is 1 sets
	 * istime and moves on to the name.
	 */
	private void SynTime(int tag)
	{
		Calendar cal=Calendar.getInstance();
		
		byte[] cmd=new byte[16];
		cmd[0]=0x0f;
		cmd[1]=0x0c;
		cmd[2]=0x01; 
		cmd[4]=(byte)cal.get(Calendar.SECOND); 
		cmd[5]=(byte)cal.get(Calendar.MINUTE);
		cmd[6]=(byte)cal.get(Calendar.HOUR_OF_DAY);
		cmd[7]=(byte)cal.get(Calendar.DAY_OF_MONTH);
		cmd[8]=(byte)(cal.get(Calendar.MONTH)+1);
		cmd[9]=(byte)(cal.get(Calendar.YEAR)/256); 
		cmd[10]=(byte)(cal.get(Calendar.YEAR)%256);
		
		cmd[14]=(byte)0xff; 
		cmd[15]=(byte)0xff; 
		
		int Check=0x01;
		for(int i=2;i<13;i++)
		{
			Check=Check+cmd[i];
		}
		cmd[13]=(byte)(Check&0xff);
		sendble(tag,cmd);		
	}

	public Handler getHandler()
	{
		return mHandler;
	}
	public void setHandler(Handler Handler)
	{
		mHandler = Handler;
	}

	/**
	 * Stores a light's characteristics by short UUID. For UUIDs built on the Bluetooth base UUID,
	 * timestamp() reduces to the first 32-bit field, so 0000fff3-0000-1000-8000-00805f9b34fb gives
	 * 0xfff3. Unlisted characteristics are skipped.
	 */
	private void displayGattServices(int tag,List<BluetoothGattService> gattServices) 
	{
		if (gattServices == null) return;
		for (BluetoothGattService gattService : gattServices) 
		{
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
			{
				
				switch((int)gattCharacteristic.getUuid().timestamp())
				{
				case 0x00002a00:	//name
					Config.lights.get(tag).mGattServer = gattCharacteristic;
					break;
				case 0x0000fff3:
					// Discovery sets the connection state here, and both sendble and SynState
					// check that state before writing.
					Config.lights.get(tag).mConnectionState = BluetoothProfile.STATE_CONNECTED;
					Config.lights.get(tag).islink=0;
					System.out.printf("Get.......mGattWrites.......%d....\n",tag);
					Config.lights.get(tag).mGattWrite = gattCharacteristic;
					if(Config.findHandler!=null)Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);		
				    Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);	
					break;
				case 0x0000fff4:
					mGattNotify= gattCharacteristic;
					break;
				case 0x0000fff1: //Read
					Config.lights.get(tag).mGattReadVer = gattCharacteristic;
					break;	
				}
			}
		}		
	}

	/**
	 * Runs when the upgrade reply reports stage 1. It cancels the 30-second timeout, adds up every
	 * char of updateData and compares the sum with the server's newVerChecksum. On a mismatch only
	 * BLE_CHECKSUM_ERROR is sent and no chunk goes out. Otherwise pkt is the chunk count rounded
	 * up: 41 chars give 2 full chunks plus 1, so 3.
	 */
	private void write2light()
	{
		Config.senddata=false;
		mHandler.removeCallbacks(upgradeTimeout);
		System.out.printf("start write length=%d,cpt=%d\n",updateData.length,pkt);
		int fcheck=0;
		for(int i=0;i<updateData.length;i++)
		{
			fcheck=fcheck+updateData[i];
		}
		
		if(fcheck!=Config.lights.get(Config.num_item).newVerChecksum)
		{
			Log.e("111111", "" + fcheck);
			 System.out.println("checksum error");
			 Config.moreHandler.sendEmptyMessage(Config.BLE_CHECKSUM_ERROR);
		}
		else{
			pkt=updateData.length/20;
			if(updateData.length%20!=0)pkt++;
			sendCurpack();
		}
	}
	
	/**
	 * Writes one chunk to mGattReadVer with WRITE_TYPE_NO_RESPONSE, so no write response is
	 * requested. When curpack is at least pkt, the stop frame follows this write.
	 */
	private void senddata(int port,byte[] val)
	{
		if(Config.lights.get(port).mGattReadVer!=null)
		{
			Config.lights.get(port).mGattReadVer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		    Config.lights.get(port).mGattReadVer.setValue(val);
			Config.mBluetoothLeService.writeCharacteristic(port,Config.lights.get(port).mGattReadVer);		   
		}
		if(curpack>=pkt)
		{
			StopUpgrade();
		}
	}
	
	/**
	 * First upgrade frame: command 0xff in byte 2 and a zero byte 7, which fits the checksum rule
	 * because 1 plus (byte)0xff, read as -1, is 0. The 30-second timeout is armed before the
	 * write, so it runs even when mGattWrite is null. A reply with byte 2 = 0xff and byte 4 = 0
	 * leads to StartUpgrade2.
	 */
	private void  StartUpgrade1()
	{
		byte[] cmd=new byte[10];
		cmd[0]=0x0f;
		cmd[1]=0x06;
		cmd[2]=(byte)255; 
		cmd[8]=(byte)0xff; 
		cmd[9]=(byte)0xff; 
		mHandler.postDelayed(upgradeTimeout, 30000);
		if(Config.lights.get(Config.num_item).mGattWrite!=null)
		{
			System.out.printf("write start111\n");
			Config.lights.get(Config.num_item).mGattWrite.setValue(cmd);
			Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite); 
		}
	}
	
	/**
	 * Second upgrade frame with byte 4 = 1; byte 7 = 1 fits the checksum rule, since 1 - 1 + 1 =
	 * 1. A reply whose byte 4 is 1 starts the chunk transfer in write2light.
	 */
	private void  StartUpgrade2()
	{
		byte[] cmd=new byte[10];
		cmd[0]=0x0f;
		cmd[1]=0x06;
		cmd[2]=(byte)255; 
		cmd[4]=0x01;
		cmd[7]=0x01;
		cmd[8]=(byte)0xff; 
		cmd[9]=(byte)0xff; 
		if(Config.lights.get(Config.num_item).mGattWrite!=null)
		{
			System.out.printf("write start222\n");
			Config.lights.get(Config.num_item).mGattWrite.setValue(cmd);
			Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite);
		}
	}
	
	/**
	 * Final upgrade frame. After a 100 ms sleep on this thread, it carries newVerChecksum+1 in
	 * bytes 5 and 6 as high and low byte: a checksum of 999 gives 1000, sent as 3 and 232. Byte 7
	 * is then 1 - 1 + 2 + 3 - 24 = -19, which keeps 237 in its low 8 bits. Reply byte 4 of 2 or 3
	 * reports success or failure.
	 */
	private void  StopUpgrade()
	{
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] cmd=new byte[10];
		cmd[0]=0x0f;
		cmd[1]=0x06;
		cmd[2]=(byte)255; 
		cmd[4]=0x02; 
		cmd[5]=(byte)((Config.lights.get(Config.num_item).newVerChecksum+1)/256&0xff); 
		cmd[6]=(byte)((Config.lights.get(Config.num_item).newVerChecksum+1)%256);  	
		cmd[8]=(byte)0xff; 
		cmd[9]=(byte)0xff; 
		int Check=0x01;
		for(int i=2;i<7;i++)
		{
			Check=Check+cmd[i];
		}
		cmd[7]=(byte)(Check&0xff);
		System.out.printf("check=%x...........\n",(Config.lights.get(Config.num_item).newVerChecksum+1));
		if(Config.lights.get(Config.num_item).mGattWrite!=null)
		{
			Config.lights.get(Config.num_item).mGattWrite.setValue(cmd);
			Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite);
		}
	}

    
	/**
	 * POSTs to newVerUrl on this thread, so queued messages wait until the call returns. The whole
	 * response body becomes updateData, and StartUpgrade1 runs only if that step succeeded. Any
	 * exception is reported to moreHandler as BLE_CHECKSUM_ERROR.
	 */
	private void localUpgrade()
	{
		
		System.out.printf("url=[%s]\n",Config.lights.get(Config.num_item).newVerUrl);
		HttpPost httpRequest= new HttpPost(Config.lights.get(Config.num_item).newVerUrl);
			// 发出HTTP request 
			 try {
				HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest); 
			    String strResult=EntityUtils.toString(httpResponse.getEntity()); 
    			updateData=new char[strResult.length()];
    			updateData=strResult.toCharArray();
    			System.out.println("resultByte length:"+ "+resultByte.length+" +",strResult length:"+strResult.length()+":"+ updateData.length); 
    			System.out.println("update data byte length:"+strResult.getBytes().length+ ", char length:"+strResult.toCharArray().length );
				StartUpgrade1();
			} catch (Exception e) { 
				System.out.println("time out");
				Config.moreHandler.sendEmptyMessage(Config.BLE_CHECKSUM_ERROR);
				e.printStackTrace();
			}  
	}
	
	/**
	 * Writes one frame to a light's write characteristic while holding the Config.token lock, then
	 * waits up to one second on the token. Because this runs on the looper thread, the next queued
	 * message waits until the token is notified or the second passes, which spaces commands apart.
	 * Nothing is written if the characteristic is missing or the light is not connected.
	 */
	private void sendble(int port,byte[] cmd)
	{	
		try {
			synchronized(Config.token){
				if(Config.lights.get(port).mGattWrite!=null&&Config.lights.get(port).mConnectionState==BluetoothProfile.STATE_CONNECTED)
				{
					Config.lights.get(port).mGattWrite.setValue(cmd);    			
					Config.mBluetoothLeService.writeCharacteristic(port,(Config.lights.get(port).mGattWrite));
					Config.token.wait(1000);
					for(int i=0;i<cmd.length;i++)
					{
						System.out.printf("%x ",cmd[i]);
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.printf("send port=%d cmd=%d  222222222222222222222222222\n", port,cmd[2]);
	}
	
	/**
	 * Writes a raw frame to Config.curBulb and clears isname, so a later SynState pass reads the
	 * name again.
	 */
	private void SetReset(byte[] value)
	{
		Config.lights.get(Config.curBulb).isname=false;
		Config.lights.get(Config.curBulb).mGattWrite.setValue(value);
        Config.mBluetoothLeService.writeCharacteristic(Config.curBulb,(Config.lights.get(Config.curBulb).mGattWrite));
	}
	
	 /**
	  * Writes a raw frame straight to Config.curBulb's write characteristic, with no connection
	  * check and no wait on the token.
	  */
	 private void SetNfc(byte[] value)	
	 {
		 Config.lights.get(Config.curBulb).mGattWrite.setValue(value);
	     Config.mBluetoothLeService.writeCharacteristic(Config.curBulb,(Config.lights.get(Config.curBulb).mGattWrite));		 
	 }
	
	/**
	 * Runs after service discovery. It records the characteristics, starts the first sync step
	 * still missing, then enables notifications on mGattNotify as displayGattServices last set it.
	 */
	private void AnalyDiscovered(int tag)
	{
		System.out.printf("Action Gatt services discovered\n");
		displayGattServices(tag,Config.lights.get(tag).mBluetoothGatt.getServices());
		if(Config.lights.get(tag).istime==false)
		{
			SynTime(tag);
		}
		else if(Config.lights.get(tag).isname==false)
		{
			SynName(tag);
		}
		else if(Config.lights.get(tag).sn.equals(""))
		{
			SynVer(tag);
		}
		Config.mBluetoothLeService.setCharacteristicNotification(tag,(mGattNotify), true);
	}
	
	/**
	 * Reassembles reply frames and dispatches them on byte 2. For example, a 10-byte notification
	 * that starts with 0x0f and has length byte 0x10 sets cmdlen to 20 and returns. The next 10
	 * bytes fail the new-frame test because 10+10 is not above 20, so they are appended and the
	 * 20-byte frame is dispatched. Only cmdlen bytes are copied out.
	 */
	private void AnalyAvailable(int tag,byte[] cmd)
	{		
		
		if(tag>=Config.lights.size()||cmd==null||cmd.length==0)
		{
			return;
		}
		int i=0;
		// a packet starts with 0x0f; its length byte plus 4 gives the full frame size. A head that
		// does not fit the frame being put together starts a new one; bytes past the length are dropped.
		if((lastpos==0||lastpos+cmd.length>cmdlen)&&cmd[0]==0x0f&&cmd.length<=procmd.length)
		{
			cmdlen=(cmd[1]&0xff)+4;
			System.arraycopy(cmd, 0, procmd, 0, cmd.length);
			lastpos=cmd.length;
		}
		else if(lastpos!=0&&lastpos+cmd.length<procmd.length)
		{
			System.arraycopy(cmd, 0, procmd, lastpos, cmd.length);
			lastpos=lastpos+cmd.length;
		}
		// Waits for more bytes until lastpos reaches cmdlen; a first chunk that does not start
		// with 0x0f leaves cmdlen at 0 and is ignored.
		if(cmdlen==0||cmdlen>lastpos)return;
		
		System.out.printf("返回的数据 tag=%d  ",tag);
		for(i=0;i<lastpos;i++)System.out.printf("%x ", procmd[i]);System.out.printf("\n");

		System.out.printf("rec:tag=%d[0x%x]\n",tag,procmd[2]);
		Message msg=new Message(); 
		Bundle bundler=new    Bundle();
		byte[] command=new byte[cmdlen];
    	// Timer, rule and random-mode replies are copied to cmdlen bytes and forwarded under key
    	// DATA to their handlers; the other kinds update Config.lights or drive the upgrade.
    	switch(procmd[2])
    	{
    		case (byte)10:
    					msg.what=Config.BLE_GET_TIMER;
						System.arraycopy(procmd, 0, command, 0, cmdlen);
						bundler.putByteArray("DATA", command);
						msg.setData(bundler);
						Config.timerHandler.sendMessage(msg);
    				break;
    		case (byte)20:
    			msg.what=Config.BLE_GETRULE;
    			System.arraycopy(procmd, 0, command, 0, cmdlen);
				bundler.putByteArray("DATA", command);
				msg.setData(bundler);
    			Config.ruleHandler.sendMessage(msg);
    			break;
    		case (byte)24:
    			msg.what=Config.BLE_GET_RANDOM;
    			System.arraycopy(procmd, 0, command, 0, cmdlen);
				bundler.putByteArray("DATA", command);
				msg.setData(bundler);
    			Config.randomHandler.sendMessage(msg);
    			break;
    		case (byte)11:
    			Config.moreHandler.sendEmptyMessage(Config.BLE_CTRL_RESET);
    			break;
    		case (byte)2:
    			Config.moreHandler.sendEmptyMessage(Config.BLE_SETNAME);
    			break;
    		case (byte)17:
    			// Buffer bytes 4 to 19 become newSn, one char per byte.
    			StringBuilder sb=new StringBuilder();
    			for(int j=4;j<20;j++){
    				sb.append(String.valueOf((char)procmd[j]));
    			}
    			Config.lights.get(tag).newSn=sb.toString();
    			break;
    		case (byte)21:
    			Config.lights.get(tag).isBattery=true;
    			Config.lights.get(tag).battery=(short)(procmd[4]&0xff);
    			break;
    		case (byte)1:
				Config.lights.get(tag).istime=true;
				Config.lights.get(tag).islink=0;
				// Time is set, so the chain moves on to reading the name.
				SynName(tag);
				break;
    		// Upgrade replies: byte 4 gives the stage. 0 sends the second start frame, 1 begins
    		// the chunk transfer, and 2 and 3 report success or failure to upgradeHandler and
    		// clear isUpdating, so SynState can run again.
    		case (byte)-1:
    			Message val=new Message(); 
 	 		    val.what=Config.BLE_UPGRADE_COMPLETED;
 	    		if(procmd[4]==0)
 	    		{
 	    			StartUpgrade2();
 	    		}
 	    		else if(procmd[4]==1)
 	    		{
 	    			write2light();
 	    		}
 	    		else if(procmd[4]==2)
 	    		{
 	    			Config.isUpdating=false;
 	    			System.out.println("update successful");
 	    			val.arg1=2;
 	    			Config.upgradeHandler.sendMessage(val);
 	    		}
 	    		else if(procmd[4]==3)
 	    		{
 	    			Config.isUpdating=false;
 	    			System.out.println("update failed");
 	    			val.arg1=3;
 	    			Config.upgradeHandler.sendMessage(val);
 	    		}
 	    		break;		
    		// Status reply: bytes 4 to 6 are red, green and blue. Byte 7 is the brightness, where
    		// 0xff means off and leaves br unchanged. Byte 9 updates scenemode only when it is
    		// neither 0 nor 1, and bytes 12 and 14 fill nfc and savecolor.
    		case (byte)4:
    			if(tag<Config.lights.size())
    			{
    				Config.lights.get(tag).islink=0;
    				Config.lights.get(tag).Color=Color.rgb((int)(procmd[4]&0xff), (int)(procmd[5]&0xff), (int)(procmd[6]&0xff));
                    i=(int)(procmd[7]&0xff);
    				if(i==0xff)
    				{
    					Config.lights.get(tag).isOn=false;
    				}
    				else
    				{
    					Config.lights.get(tag).br=i;
    					Config.lights.get(tag).isOn=true;
    				}
    				i=(int)(procmd[9]&0xff);
    				if(i!=0&&i!=1)
    				{
    					Config.lights.get(tag).scenemode=i;
    				}
    				Config.lights.get(tag).nfc=procmd[12]&0xff;
    				Config.lights.get(tag).savecolor=procmd[14]&0xff;
				}
    			break;   		
   	
    	}
		// Cleared after every complete frame, whatever its byte 2 held, so the next frame has to
		// begin with 0x0f.
		lastpos=0;
		cmdlen=0;
    	    	
	}
	

	
	/**
	 * Stores the UTF-8 name, stops the find screen's scan, saves the list through Config.WriteList
	 * and continues with the version read; WriteList and SynVer run even if decoding threw.
	 */
	private void AnalyDataName(int tag,byte[] cmd)
	{
		try {
			Config.lights.get(tag).name= new String(cmd,"UTF-8");
		    Config.lights.get(tag).isname=true;
		    Config.lights.get(tag).islink=0;
			if(Config.findHandler!=null)Config.findHandler.sendEmptyMessage(Config.BLE_SCAN_STOP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Config.WriteList();
		SynVer(tag);
	}
	
	/**
	 * Asks the network thread for the latest server version of this serial, passing this thread's
	 * handler in obj and the light index in arg1, with the query string ?SN= followed by the
	 * serial. URL_GETVER messages handled in run() pass their response string to AnalyBulbVer.
	 */
	private void GetServerBulbVer(int tag,String sn)
	{
		Message msg=new Message();
		Bundle bundle=new  Bundle();
		msg.obj=mHandler; 
		msg.arg1=tag;
		msg.what=Config.URL_GETVER;		
    	String context=String.format("?SN=%s",sn);
	 	bundle.putString("msg",context);
	 	bundle.putString("url", "http://upgrade.example");
	 	msg.setData(bundle);
	 	Config.netThread.getHandler().sendMessage(msg);
	}
	
	/**
	 * Turns each byte into two lowercase hex digits to form sn, so 0xA3 gives "a3", then asks the
	 * server for its version. Bytes 11 and 12 give the light's version: 3 and 18 make 318/100 =
	 * 3.18. Versions strictly between 3.17 and 3.20 get closepair sent before the status query.
	 */
	private void AnalyDataVer(int tag,byte[] cmd)
	{
		Config.lights.get(tag).sn="";
		for(int i=0;i<cmd.length;i++)
		{
			int j=(int)(cmd[i]&0xff)/16;
			Config.lights.get(tag).sn=Config.lights.get(tag).sn+Integer.toHexString(j); 
			j=(int)(cmd[i]&0xff)%16;
			Config.lights.get(tag).sn=Config.lights.get(tag).sn+Integer.toHexString(j); 
		}
		System.out.printf("cmd[11]=%x  cmd[12]=%x\n",cmd[11],cmd[12]);
		GetServerBulbVer(tag,Config.lights.get(tag).sn);
		float ver =(float)(cmd[11]*100+cmd[12])/100;
		Config.lights.get(tag).ver=Float.toString(ver);
		if(ver>3.17&&ver<3.20)
    	{
    		Config.curBulb=tag;
    		closepair(); 
    	}
		GetStatus(tag);
	}
	
	/**
	 * Reads version, checksum and download_url from the first object in the server's JSON array.
	 * When the server version parses higher than the light's, for example "3.21" against "3.18",
	 * hasnewVer is set, and if Config.isFistUpgrade is set the frame screen is asked to show an
	 * upgrade hint. An empty array changes nothing, and a missing field stops parsing but keeps
	 * the fields already stored.
	 */
	private void AnalyBulbVer(int tag,String m_Array)
	{
			try {
				JSONArray arry = new JSONArray(m_Array);
				 if(arry.length()>0)
				 {
					JSONObject obj = arry.getJSONObject(0);		
					Config.lights.get(tag).newVer=obj.getString("version");	
					Config.lights.get(tag).newVerChecksum=obj.getInt("checksum");	
					Config.lights.get(tag).newVerUrl=obj.getString("download_url");						
					if(Float.parseFloat(Config.lights.get(tag).newVer)>Float.parseFloat(Config.lights.get(tag).ver))
					{
						Config.lights.get(tag).hasnewVer=true;
						if(Config.isFistUpgrade)
						{
						   Message msg=new Message();
						   msg.arg1=tag;
		                    msg.what=Config.CMD_HINT_UPGRADE;
		                    Config.frameHandler.sendMessage(msg);		
						}
					}						
					if(Config.findHandler!=null)Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);	
				 }
			} catch (JSONException e) {

				e.printStackTrace();
			}
	    }
	
	/**
	 * Sends two frames to Config.curBulb, each followed by a 50 ms sleep on this thread. The first
	 * is command 0x05 with checksum 1+5 = 6; the second is command 0x0f with checksum 1+15 = 16
	 * (0x10).
	 */
	private void closepair()
	{
		byte[] cmd=new byte[11];
		cmd[0]=0x0f;
		cmd[1]=0x07;
		cmd[2]=0x05; 
		cmd[9]=(byte)0xff; 
		cmd[10]=(byte)0xff; 
		int Check=0x01;
		for(int i=2;i<8;i++)
		{
			Check=Check+cmd[i];
		}
		cmd[8]=(byte)(Check&0xff);
		SetNfc(cmd);
  	  try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] val=new byte[10];
		val[0]=0x0f;
		val[1]=0x06;
		val[2]=0x0f; 
		  val[8]=(byte)0xff; 
		  val[9]=(byte)0xff; 
		  Check=0x01;
		for(int i=2;i<7;i++)
		{
			Check=Check+val[i];
		}
		val[7]=(byte)(Check&0xff);
      	SetNfc(val);
    	  try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
 
    /**
     * Removes any pending SynState step and quits the looper so run() returns; mHandler itself
     * stays set.
     */
    public void exit()
    {
    	mHandler.removeCallbacks(SynState);
    	if(mLooper!=null)
    	{
    		mLooper.quit();
    		mLooper=null;
    	}
    }
	/**
	 * Prepares the looper and builds mHandler on this thread, then blocks in Looper.loop() until
	 * exit() quits it.
	 */
	@Override
	public void run() {
		Looper.prepare();
		mLooper=Looper.myLooper();	
		// 创建handler	
		mHandler = new Handler(mLooper) {
			@Override
			public void handleMessage(Message msg) {
				// Most message kinds carry a finished frame under "val" with the light index in
				// arg1 and go straight to sendble; only the upper bound of arg1 is checked.
				switch (msg.what) {
				case Config.BLE_GETRULE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_GET_TIMER:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_SETTIMER:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_NFC:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_CMG:	
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_CTRL_COLOR:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_CTRL_RESET:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_SETNAME:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_EFF_CANDLE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				// Sends the next firmware chunk each time this message arrives.
				case Config.BLE_WRITE_CHARACTERSTIC:
					sendCurpack();
					break;
				case Config.BLE_SET_RANDOM:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_CMD_SETRULE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
					
				case Config.BLE_EFF_DANCE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
					
				case Config.BLE_EFF_COLOR:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_EFF_STROBE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				// Sets pkt and curpack to zero before the download, so the transfer starts again
				// from chunk 0 and sendCurpack treats an unsized image as finished.
				case Config.BLE_START_UPGRADE:
					 Config.isUpdating=true;
					 pkt=0;
					 curpack=0;
					 localUpgrade();
					break;
				case Config.CMD_SEND_SAVECOLOR:	
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}
					break;
				case Config.BLE_EFF_SHAKE:
					if(msg.arg1<Config.lights.size())
					{
						byte[] bytes=msg.getData().getByteArray("val");
						sendble(msg.arg1,bytes);
					}		
					break;
				// Starts the upgrade handshake with the updateData and newVerChecksum already
				// held, without downloading anything.
				case Config.BLE_DIR_UPGRADE:
					StartUpgrade1();
					break;
				case Config.URL_GETVER:
					if(msg.arg1<Config.lights.size())
					{
						AnalyBulbVer(msg.arg1,msg.getData().getString("response"));
					}
					break;
				case Config.ACTION_GATT_SERVICES_DISCOVERED:
					if(msg.arg1<Config.lights.size())
					{
						AnalyDiscovered(msg.arg1);
					}
					break;
				case Config.ACTION_DATA_NAME:
					if(msg.arg1<Config.lights.size())
					{
						AnalyDataName(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				case Config.ACTION_DATA_VER:
					if(msg.arg1<Config.lights.size())
					{
						AnalyDataVer(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				case Config.BLE_SEND_DATA:
					if(msg.arg1<Config.lights.size())
					{
						senddata(msg.arg1,msg.getData().getByteArray("val"));
					}
					break;
				case Config.BLE_SEND_STOP:
					StopUpgrade();
					break;
				case Config.ACTION_DATA_AVAILABLE:
					if(msg.arg1<Config.lights.size())
					{
						AnalyAvailable(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
					}
					break;
				// Closes and clears the light's GATT object and marks it disconnected; SynState
				// then asks for a connect if isfind is set.
				case Config.ACTION_GATT_DISCONNECTED:
					if(msg.arg1<Config.lights.size())
					{
						if(Config.lights.get(msg.arg1).mBluetoothGatt!=null)
						{
							Config.lights.get(msg.arg1).mBluetoothGatt.close();
					        Config.lights.get(msg.arg1).mBluetoothGatt=null;
						}
						Config.lights.get(msg.arg1).mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
					}
					break;
				// Starts a new walk over all lights from index 0.
				case Config.BLE_SYNC:
					System.out.printf("rec ble_sync...............................\n" );
					opCurLight=0;
					mHandler.post(SynState); //Get state
					break;
				default:
					break;
				}
		  }
		};
		Looper.loop();
	 }
}
