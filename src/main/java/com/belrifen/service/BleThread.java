/*
 * Runs a looper thread that drives Bluetooth LE traffic for the bulbs in Config.lights, with
 * requests and replies passing through the static handler created in run(). A BLE_SYNC message
 * starts SynState, which visits one light every 200 ms and either reconnects it or sends the next
 * query it still lacks (time, name, version, serial, battery, then status). Replies come in as
 * handler messages and are parsed by AnalyAvailable, AnalyDataName and AnalyDataVer, which update
 * the light's fields and chain the next query. A firmware upgrade downloads an image over HTTP,
 * exchanges start frames with the bulb, streams the image in 20-byte packets and ends with a stop
 * frame, reporting to Config.upgradeHandler. The command frames built here start with 0x0f, carry
 * their total length minus four in byte 1 and hold a checksum of one plus their command bytes.
 */
package com.belrifen.service;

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

import org.apache.http.HttpEntity;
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
     * Holds the fff4 characteristic from a service discovery; it is one field for all lights,
     * overwritten by each discovery that finds an fff4 characteristic, and AnalyDiscovered enables
     * notifications on it.
     */
    private BluetoothGattCharacteristic mGattNotify = null;
    /**
     * Static and public, so it is reachable without the instance; run() replaces it with a handler
     * on this thread's looper, overriding anything set through setHandler.
     */
    public static  Handler mHandler;
    /**
     * Reassembly buffer for one incoming frame split over several notifications; lastpos counts
     * the bytes filled and cmdlen is the full length announced in the frame header, both zero
     * while no frame is pending.
     */
    private byte[] procmd= new byte[256];
    private  int  lastpos=0;
    private  int  cmdlen=0;
    /**
     * Index into Config.lights of the next light SynState visits; BLE_SYNC resets it to 0.
     */
    private  int   opCurLight=0;
    private   int scanTimes = 0;
    private  Looper   mLooper;
    /**
     * Number of 20-byte packets in the firmware image; BLE_START_UPGRADE sets it to 0 and
     * write2light computes the real count, so a packet request before that reports completion with
     * arg1 0xff.
     */
    private  int pkt = 100;
    private  int curpack=0;//当前包 0-n;
    /**
     * Firmware image as downloaded by localUpgrade; each char is sent as its low 8 bits.
     */
    private  char[] updateData;
    /**
     * Posted by StartUpgrade1 with a 30-second delay and removed by write2light; if the bulb has
     * not answered the start frame by then, the upgrade screen gets BLE_UPGRADE_COMPLETED with
     * arg1 0xff, the same code sendCurpack uses when it cannot send.
     */
    Runnable upgradeTimeout=new Runnable() {
		@Override
		public void run() { 
			Message msg = new Message();
			msg.arg1 = 0xff;
			msg.what = Config.BLE_UPGRADE_COMPLETED;
			Config.upgradeHandler.sendMessage(msg);
		}
	};
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()   {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {}
    };
	/**
	 * Visits one light per run and reposts itself every 200 ms until the list is done; the order
	 * of the else-if checks makes each light step through time, name, version, serial and battery
	 * queries before plain status polling, one step per light per round.
	 */
	Runnable SynState = new Runnable() 
	{
		
		public void run() {
			int port = opCurLight;
			// Returning early ends the round: nothing is reposted and no state-update message is
			// sent, so an empty list or a running upgrade stops polling until the next BLE_SYNC.
			if(Config.isUpdating)
				return;
			if(opCurLight>=Config.lights.size())
				return ;
			
	         if (Config.mBluetoothLeService==null)
	         {    
	        	   System.out.println("mBluetoothLeService error");
	        	   return;
	         }
			// A light that is not connected is reconnected only if isfind is set; either way the
			// round moves on to the next light without waiting for the connection.
			if(Config.lights.get(port).mConnectionState !=BluetoothProfile.STATE_CONNECTED)
			{
				if(Config.lights.get(port).isfind==true)
				  {
				    Config.mBluetoothLeService.connect(port,Config.lights.get(port).address);
				  }
			}
			else if(Config.lights.get(port).mConnectionState == BluetoothProfile.STATE_CONNECTED)
			{
				
		      if(Config.lights.get(port).istime==false)
		      {
					SynTime(port);
		      }
		      else if(Config.lights.get(port).isname ==false)
		      {
					SynName(port);
		      }
		      else if(Config.lights.get(port).sn.equals(""))
		      {
			        SynVer(port);
	          }
		      else if(Config.lights.get(port).newSn.equals(""))
		      {
			        GetNewSn(port);
	          }
		      else if((Config.lights.get(port).isBattery==false)&&(Config.lights.get(port).style ==Config.STYLE_CANDLE))
		      {
			        GetBattery(port);
	          }
		       else
		       {
			        // Reached once every field is known, so fully synced lights are polled for
			        // status on each round.
			        GetStatus(port);
		       }
		        		
			}
			// Example: with 3 lights the runnable runs at 0, 200 and 400 ms after BLE_SYNC, and
			// the third run sends CMD_STATE_UPDATE instead of reposting.
			opCurLight ++;
			if(opCurLight<Config.lights.size())
			{
					mHandler.postDelayed(SynState, 200);  
			}
			else
			{
				
				System.out.printf("update view scanTime=%d\n", scanTimes);
				
				if(null!=Config.findHandler)
				{
				   Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				}
				// curHandler is used without a null check, unlike findHandler, so it must be set
				// before a round finishes.
				Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				
				
			}	
			
		}
	};
	public BleThread(Context con) {
	}

	/**
	 * Sends packet number curpack of the image to light Config.num_item and advances it. Example:
	 * a 45-char image has pkt 3; packets 0 and 1 carry 20 bytes, packet 2 carries the remaining 45
	 * - 40 = 5 bytes and sets Config.senddata. Progress is 99 * curpack / pkt after the increment,
	 * giving 33, 66 and 99 here.
	 */
	private void sendCurpack()
	{
		 // A pkt of 0 or a light that is no longer connected skips sending and reports
		 // BLE_UPGRADE_COMPLETED with arg1 0xff.
		 if((pkt!=0)&&(Config.lights.get(Config.num_item).mConnectionState==BluetoothProfile.STATE_CONNECTED))
	     {
			 int i;
			  // Only the last packet may be shorter than 20 bytes; for every earlier one
			  // curpack*20+19 stays inside the image.
			  if(curpack==(pkt-1))
			  {
				    Config.senddata =true;
				    byte[] data = new byte[updateData.length-20*curpack];
				    for(i=0;i<(updateData.length-20*curpack);i++)
				    {
				    	data[i] = (byte)(updateData[curpack*20+i]&0xff);
				    }
				    Config.SendMsg(null,Config.BLE_SEND_DATA,Config.num_item,data);
			  }
			  else
			  {
				    byte[] data = new byte[20];
				    for(i=0;i<20;i++)
				    {
				    	data[i] = (byte)(updateData[curpack*20+i]&0xff);
				    }
				    Config.SendMsg(null,Config.BLE_SEND_DATA,Config.num_item,data);
			  }
			  Log.e("curpack", "curpack:"+curpack);
			  curpack++;
			  Message msg = new Message();
			  msg.what=Config.BLE_UPGRADE_PROGRESS;
			  msg.arg1 =99*curpack/pkt;
			  Config.upgradeHandler.sendMessage(msg);
	    }
		else
		{

				    Message msg = new Message();
				    msg.arg1 = 0xff;
				    msg.what = Config.BLE_UPGRADE_COMPLETED;
				    Config.upgradeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Issues a read of the characteristic stored under fff1 in displayGattServices; nothing here
	 * waits for the value.
	 */
	private void SynVer(int port)
	{
		Config.mBluetoothLeService.readCharacteristic(port,Config.lights.get(port).mGattReadVer);
	}
	
	/**
	 * Reads the characteristic stored under 0x2a00; AnalyDataName sets isname once a name is
	 * handled, which moves SynState past this step.
	 */
	private void SynName(int port)
	{
		Config.mBluetoothLeService.readCharacteristic(port,Config.lights.get(port).mGattServer);
	}
	
	private void GetStatus(int port)
	{
          // Fixed frame: length byte 0x05 plus 4 gives its 9 bytes, and byte 6 is the checksum 1 +
          // 0x04 = 0x05.
          byte[] data={0x0f,0x05,0x04,0,0,0,0x05,(byte)0xff,(byte)0xff};
          sendble(port,data);
	}
	private void GetBattery(int port)
	{
		
          // Checksum byte 6 is 1 + 0x15 = 0x16; the reply with command 0x15 sets isBattery and
          // battery in AnalyAvailable.
          byte[] data={0x0f,0x05,0x15,0,0,0,0x16,(byte)0xff,(byte)0xff};
          sendble(port,data);

	}
	private void GetNewSn(int port)
	{
		
          // Checksum byte 6 is 1 + 0x11 = 0x12; the 0x11 reply fills newSn from bytes 4 to 19.
          byte[] data={0x0f,0x05,0x11,0,0,0,0x12,(byte)0xff,(byte)0xff};
          sendble(port,data);

	}
	
	/**
	 * Builds a 16-byte frame (0x0c + 4) holding the current local time. The checksum starts at 1
	 * and adds bytes 2 to 12 as signed values; a byte above 0x7f adds 256 less than its unsigned
	 * value, which leaves the low 8 bits unchanged, so data[13] is the low byte of 1 plus the
	 * unsigned sum.
	 */
	private void SynTime(int port) 
	{
        
		byte[] data= new byte[16];
		int i;
		int sum;
		Calendar calendar;
		calendar = Calendar.getInstance();
		
		data[0] = 0x0f;
		data[1] = 0x0c;
		data[2] = 0x01;
		data[3] = (byte) 0;
		data[4] = (byte) calendar.get(Calendar.SECOND);
		data[5] = (byte) calendar.get(Calendar.MINUTE); // 分
		data[6] = (byte)calendar.get(Calendar.HOUR_OF_DAY); // 时
		data[7] = (byte)calendar.get(Calendar.DAY_OF_MONTH); // 日
		data[8] = (byte) (calendar.get(Calendar.MONTH) + 1); // 月
		data[9] = (byte)(calendar.get(Calendar.YEAR)/256); // 高位年
		data[10] = (byte) (calendar.get(Calendar.YEAR)%256); //低位年
		data[11] = 0x00;
		data[12] = 0x00;
		data[13] = 0x00;
		data[14] = (byte) 0xFF;
		data[15] = (byte) 0xFF;
		sum = 1;
		for (i = 2; i < 13; i++) 
		{
			sum += (int) data[i];
		}
		data[13] = (byte) (sum & 0xFF);
		sendble(port,data);
	}

	public Handler getHandler() 
	{
		return mHandler;
	}

	/**
	 * Writes the static field shared by every instance; run() overwrites it once the looper
	 * starts.
	 */
	public void setHandler(Handler mHandler) {
		BleThread.mHandler = mHandler;
	}

    /**
     * Records the characteristics this code uses by their short code, found through
     * UUID.timestamp(): for a UUID on the Bluetooth base layout 0000xxxx-0000-1000-..., the
     * time_mid and time_hi fields are zero, so timestamp() equals the leading 32-bit field, e.g.
     * 0x0000FFF3. Characteristics with other codes are ignored.
     */
    private void displayGattServices(int light,List<BluetoothGattService> gattServices) 
    {
        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) 
        {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic2 : gattCharacteristics) 
            {
              System.out.println("Uuid==="+gattCharacteristic2.getUuid());
              System.out.println("timestamp==="+gattCharacteristic2.getUuid().timestamp());
              System.out.println("toString==="+gattCharacteristic2.getInstanceId());
              switch((int)gattCharacteristic2.getUuid().timestamp())
              {
                 case 0x00002a00: //mGattServer
				                  Config.lights.get(light).mGattServer = gattCharacteristic2;
                	
       	               break;
                 // Finding the fff3 write characteristic is what marks the light connected here,
                 // so sendble, which needs both that characteristic and STATE_CONNECTED, can send
                 // only after discovery.
                 case 0x0000FFF3:
                	          Config.lights.get(light).mConnectionState=BluetoothProfile.STATE_CONNECTED;
	                          Config.lights.get(light).islink = 0;
	                       
	                     	  System.out.printf("Get.......mGattWrites.......%d....\n", light);
		                  	
	                    	  Config.lights.get(light).mGattWrite = gattCharacteristic2;
		                      if (null!=Config.findHandler)
		                      {
		                         Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
		                      }
		                     Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
                      
                 	 break;
                 case 0x0000FFF1:
                	         Config.lights.get(light).mGattReadVer = gattCharacteristic2;
                       break; 
                 case 0x0000fff4:
                	         mGattNotify = gattCharacteristic2;
                       break;
              }
            }
        }

    }
    
    /**
     * Runs when the bulb answers the upgrade start with step 0x01. It cancels the start timeout,
     * checks the image against the server checksum, sizes it in 20-byte packets and sends the
     * first; later packets go out on BLE_WRITE_CHARACTERSTIC messages.
     */
    private void write2light()
    {
    	
		int i;
		 Config.senddata=false;
		 mHandler.removeCallbacks(upgradeTimeout);
		 System.out.printf("start write length=%d,cpt=%d\n", updateData.length,pkt);
         int checksum=0;
         // Sums the char values of the whole image, to compare with newVerChecksum from the server
         // reply.
         for(i=0;i<updateData.length;i++)
         {
        	checksum +=  updateData[i];
         }
         
         
         
         // On a mismatch the timeout is already cancelled and pkt stays 0, so BLE_CHECKSUM_ERROR
         // to moreHandler is the only end signal.
         if(checksum!=Config.lights.get(Config.num_item).newVerChecksum)
         {
        	Log.e("111111", checksum+"");
        	System.out.println("checksum error");
        	Config.moreHandler.sendEmptyMessage(Config.BLE_CHECKSUM_ERROR);
        	return;
         }
         // Rounds up: 40 chars give 2 packets, 41 give 3.
         pkt = updateData.length/20;
         if((updateData.length%20)!=0)
         {
        	  pkt = pkt+1;
         }
         sendCurpack();
    }
    /**
     * Writes one image packet to the fff1 characteristic without waiting for a response, then
     * sends the stop frame once curpack has reached pkt, after sendCurpack counted the last
     * packet.
     */
    private void senddata(int port,byte[] data)
    {

        
        if(Config.lights.get(port).mGattReadVer !=null)
        {
	        	Config.lights.get(port).mGattReadVer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	        	Config.lights.get(port).mGattReadVer.setValue(data);
	        	Config.mBluetoothLeService.writeCharacteristic(port,Config.lights.get(port).mGattReadVer);
        }
        if(this.curpack>=pkt)
        {
        	 this.StopUpgrade();
        }
    }
	/**
	 * Arms the 30-second timeout before writing, so the timeout also fires when no write
	 * characteristic is known. Checksum byte 7 is 1 + (byte)0xff + 0 + 0 + 0 + 0 = 1 - 1 = 0,
	 * matching the literal 0.
	 */
	private void  StartUpgrade1()
	{
		 byte[] data={0x0f,0x06,(byte)0xff,0,0,0,0,0,(byte)0xff,(byte)0xff};
		 mHandler.postDelayed(upgradeTimeout, 30*1000);
         if(Config.lights.get(Config.num_item).mGattWrite !=null)
         {
        	System.out.printf("write start111\n");
        	Config.lights.get(Config.num_item).mGattWrite.setValue(data);
        	Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite);
         }
	}
	/**
	 * Second start frame, sent when the bulb answers step 0x00; byte 4 is 0x01 and checksum byte 7
	 * is 1 - 1 + 0 + 1 = 1.
	 */
	private void  StartUpgrade2()
	{
		 byte[] data={0x0f,0x06,(byte)0xff,0,0x01,0,0,0x01,(byte)0xff,(byte)0xff};
         if(Config.lights.get(Config.num_item).mGattWrite !=null)
         {

         	System.out.printf("write start222\n");
        	Config.lights.get(Config.num_item).mGattWrite.setValue(data);
        	Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite);
         }
	}
	
	/**
	 * Pauses 100 ms, holding this thread and every queued message, then sends step 0x02 with
	 * newVerChecksum + 1 split into two bytes. Example: checksum 0x1233 gives 0x1234, so byte 5 is
	 * 0x12 and byte 6 is 0x34. The checksum in byte 7 covers bytes 2 to 6.
	 */
	private void StopUpgrade()
	{
		  try {
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		  
		byte[] data= new byte[10];
		int i;
		int sum;
		
		data[0] = 0x0f;
		data[1] = 0x06;
		data[2] = (byte)0xFF;
		data[3] = (byte) 0;
		data[4] = 0x02;
		data[5] = (byte) (((Config.lights.get(Config.num_item).newVerChecksum+1)/256)&0xff);
		data[6] = (byte) ((Config.lights.get(Config.num_item).newVerChecksum+1)%256);
		data[7] = 0x00;
		data[8] = (byte) 0xFF;
		data[9] = (byte) 0xFF;
		sum = 1;
		for (i = 2; i < 7; i++) 
		{
			sum += (int) data[i];
		}
		data[7] = (byte) (sum & 0xFF);
		
		System.out.printf("check=%x...........\n", Config.lights.get(Config.num_item).newVerChecksum+1);
		
		if(Config.lights.get(Config.num_item).mGattWrite != null)
		{
			 Config.lights.get(Config.num_item).mGattWrite.setValue(data);
			 Config.mBluetoothLeService.writeCharacteristic(Config.num_item,Config.lights.get(Config.num_item).mGattWrite);
		}
	}
	/**
	 * Downloads the image from newVerUrl with a POST on this thread, so the handler processes
	 * nothing else until the request ends. The body text becomes updateData and the first start
	 * frame follows; any exception inside the try reports BLE_CHECKSUM_ERROR instead. The
	 * connection manager is shut down in every case.
	 */
	private void localUpgrade()
	{
		  System.out.printf("url=[%s]\n", Config.lights.get(Config.num_item).newVerUrl);
		  HttpPost httpRequest=new HttpPost(Config.lights.get(Config.num_item).newVerUrl);  
		  String strResult=""; 
		  DefaultHttpClient client=new DefaultHttpClient();
		  try 
		  {  

			  HttpResponse httpResponse=client.execute(httpRequest);   
			  HttpEntity httpEntity = httpResponse.getEntity();
			  strResult=EntityUtils.toString(httpEntity);  

			  updateData = new char[strResult.length()];
			  updateData = strResult.toCharArray();
			  
			  System.out.println("resultByte length:+resultByte.length+,strResult length:"
						+ strResult.length() + ":"+updateData.length);
			  System.out.println("update data byte length:" + strResult.getBytes().length + ", char length:" +strResult.toCharArray().length);
			  
			  StartUpgrade1();

		  }  
		  catch (Exception e)
		  {
		        	System.out.println("time out");
		        	if(null != Config.moreHandler)
		        	{
			        	Config.moreHandler.sendEmptyMessage(Config.BLE_CHECKSUM_ERROR);
		        	}
		            e.printStackTrace(); 
		  }
		  finally
		  {
			  client.getConnectionManager().shutdown();
		  }
	}
	/**
	 * Writes a command frame to a connected light's fff3 characteristic, then waits up to 1000 ms
	 * on Config.token; wait releases the lock, so a notify on the same object from another thread
	 * ends the wait early. The handler thread is held for the whole wait, which spaces out
	 * consecutive commands.
	 */
	private void sendble(int port,byte[] data)
	{
		
		synchronized(Config.token)   
		{  
		        try   
		        {  
		        	

		        	// Frames for a light that is disconnected or lacks the write characteristic
		        	// are dropped without notice.
		        	if((Config.lights.get(port).mGattWrite!=null)&&(Config.lights.get(port).mConnectionState==BluetoothProfile.STATE_CONNECTED))
		        	{
		        		Config.lights.get(port).mGattWrite.setValue(data);
		        		
		        		Config.mBluetoothLeService.writeCharacteristic(port,Config.lights.get(port).mGattWrite);
		        		Config.token.wait(1000);
		        		
		        		for(int i=0;i<data.length;i++)
		  		        {
		  		        	System.out.printf("", data[i]);
		  		        }
		        	}
		        }   
		        catch (InterruptedException e) 
		        {   
		            e.printStackTrace();  
		        }  
		 }  
		// Reads data[2], so every frame passed in needs at least three bytes.
		System.out.printf("send port=%d cmd=%d  222222222222222222222222222\n", port,data[2]);
	}
	
	/**
	 * Clears isname so the next sync round or discovery reads the name again, then writes the
	 * frame to Config.curBulb without the connection check or wait used by sendble; mGattWrite
	 * must not be null.
	 */
	private void SetReset(byte[] data)
	{
		Config.lights.get(Config.curBulb).isname = false;
		Config.lights.get(Config.curBulb).mGattWrite.setValue(data);
		Config.mBluetoothLeService.writeCharacteristic(Config.curBulb,Config.lights.get(Config.curBulb).mGattWrite);
	}
	
	/**
	 * Writes straight to Config.curBulb's write characteristic, with no connection check or token
	 * wait; closepair uses it for its two frames.
	 */
	private void SetNfc(byte[] data)
	{

        	Config.lights.get(Config.curBulb).mGattWrite.setValue(data);
        	Config.mBluetoothLeService.writeCharacteristic(Config.curBulb,Config.lights.get(Config.curBulb).mGattWrite);
        
	}

	/**
	 * Records the characteristics, sends the first missing item among time, name and version, and
	 * enables notifications on mGattNotify. The rest of the chain runs from replies: a 0x01 time
	 * reply calls SynName and AnalyDataName calls SynVer.
	 */
	private void AnalyDiscovered(int tag)
	{
                    System.out.printf("Action Gatt services discovered\n");
		            displayGattServices(tag,Config.lights.get(tag).mBluetoothGatt.getServices());
		            if(Config.lights.get(tag).istime==false)
		            {
						SynTime(tag);
		            }
		            else if(Config.lights.get(tag).isname ==false)
		            {
						SynName(tag);
		            }
		            else if(Config.lights.get(tag).sn.equals(""))
		            {
			                 SynVer(tag);
		            }

		           Config.mBluetoothLeService.setCharacteristicNotification(tag,mGattNotify, true);
	}
	/**
	 * Rebuilds frames from notification packets and dispatches a complete one on its command byte
	 * procmd[2]. Example: a 20-byte packet with byte 1 = 0x14 sets cmdlen 24 and lastpos 20; a
	 * following 4-byte packet not starting with 0x0f is appended, lastpos becomes 24 and the frame
	 * is handled.
	 */
	private void AnalyAvailable(int tag,byte[] byteArray)
	{
                    int i;
                	byte[] cmd;
                	int brightness;
                	int mode;
                	Message msg;
                	if(tag>=Config.lights.size())
        	    		return;
            		cmd=byteArray;

                 		// a frame starts with 0x0f; its total length is cmd[1] + 4, possibly split over several packets.
                 		// A head that does not fit the frame being put together starts a new one, and
                 		// bytes past the announced length are dropped.
                 		if((cmd[0]==0x0f)&&((lastpos==0)||(lastpos+cmd.length>cmdlen)))
	            		{
	            			// Masking reads the length byte as 0 to 255 instead of a signed value.
	            			cmdlen = (cmd[1]&0xff)+4;
	            			System.arraycopy(cmd,  0,  procmd,  0,  cmd.length);
	            			lastpos = cmd.length;
	            		}
	            		else
	            		{
	            			// A continuation with no frame pending, or one that would reach 256
	            			// bytes, is discarded.
	            			if((lastpos != 0)&&((lastpos+cmd.length) < 256))
	            			{
	            				System.arraycopy(cmd,  0,  procmd,  lastpos,  cmd.length);
	            				lastpos += cmd.length;
	            			}
	            		}

	            		// A completed buffer may hold bytes beyond cmdlen; they are ignored and
	            		// cleared by the reset below.
	            		if((cmdlen != 0)&&(cmdlen <= lastpos))
	            		{
	            			System.out.printf("", tag);
		            		for(i=0; i<lastpos;i++)
		            		{
		            			System.out.printf("", procmd[i]);
		            		}
		            		System.out.printf("\n");
		            		
			            	Bundle bundle2 = new Bundle();
	            			// Only cmdlen bytes are copied, for the commands that forward the raw
	            			// frame.
	            			byte[] data = new byte[cmdlen];
	            			switch(procmd[2])
		            		{
		            			// Upgrade replies: byte 4 is the step the bulb reports; 0x00 and
		            			// 0x01 continue the handshake, 0x02 and 0x03 clear isUpdating,
		            			// which lets SynState rounds run again, and report arg1 2 or 3.
		            			case (byte) 0xff:
		            				     msg  = new Message();
										 msg.what = Config.BLE_UPGRADE_COMPLETED;
										 if(procmd[4]==0x00)
										 {
										   	StartUpgrade2();
										 }
										 else if(procmd[4]==0x01)
										 {
										     write2light();
										 }
										 else if(procmd[4]==0x02)
										 {
											 Config.isUpdating = false;
											 System.out.println("update successful");
											 msg.arg1 = 2;
											 Config.upgradeHandler.sendMessage(msg);
										 }
										 else if(procmd[4]==0x03)
										 {
			                                 Config.isUpdating = false;
			                                 System.out.println("update failed");
											 msg.arg1 = 3;
											 Config.upgradeHandler.sendMessage(msg);
						                 }
											 
		
			        			     		 break;
		            			 case 0x01: //time synchronized
		            				       // islink is reset to 0 by each reply that shows the
		            				       // light answered; the name query follows at once
		            				       // instead of waiting for the next round.
		            				       Config.lights.get(tag).istime = true;
		            				       Config.lights.get(tag).islink =0;
                                           SynName(tag);
		                                   break;
		            			 case 0x04: //status
		            				    	 if(tag <Config.lights.size())
		            				         {
				            				     Config.lights.get(tag).islink = 0;
					            				 // Color is packed from bytes 4, 5 and 6 as red,
					            				 // green and blue.
					            				 Config.lights.get(tag).Color =Color.rgb((int)((procmd[4])&0xff), (int)((procmd[5])&0xff), (int)((procmd[6])&0xff));
					            				 // A brightness of 0xff marks the light off and
					            				 // leaves br unchanged; mode values 0 and 1 leave
					            				 // scenemode unchanged.
					            				 brightness = (procmd[7])&0xff;
					            				 if((brightness==0xff))
					            				 {
					            					 Config.lights.get(tag).isOn = false;
					            				 }
					            				 else
					            				 {	
					            					 Config.lights.get(tag).br=brightness;
					            					 Config.lights.get(tag).isOn = true;
					            				 }
					            				 mode = (procmd[9])&0xff;
					            				 if((mode!=0)&&(mode!=1))
					            				 {
					            				  Config.lights.get(tag).scenemode = mode;
					            				  if(Config.lights.get(tag).style == Config.STYLE_COLORTEMP)
					            				  {
					            					  System.out.println(tag+"=="+"Config.lights.get(tag).scenemode =="+Config.lights.get(tag).scenemode);
					            				  }
					            				
					            				 }
					            				 
					            				 Config.lights.get(tag).colorTemperatureValue = procmd[8]&0xff;
					            				 
					            				 Config.lights.get(tag).nfc = procmd[12]&0xff;
					            				 
					            				 Config.lights.get(tag).savecolor = procmd[14]&0xff;
		            				          
		            				         }
		            				         break;
		            		     case 0x0b:
						              Config.moreHandler.sendEmptyMessage(Config.BLE_CTRL_RESET);
				            		  break;
		            		     case 0x02:
						              Config.moreHandler.sendEmptyMessage(Config.BLE_SETNAME);
				            		  break;
		            		     case 0x11:
					            		  // Builds the 16-character serial from bytes 4 to 19, one
					            		  // char per byte.
					            		  StringBuilder strB=new StringBuilder();  
					            		  for (i = 4; i < 20; i++) 
					            		  {
					            			  strB.append(String.valueOf((char) procmd[i]));
					            		  }
					            		  
					            		  Config.lights.get(tag).newSn = strB.toString();
					            		  
				            		  
				            		  break;
		            		     case 0x15:
					            		  Config.lights.get(tag).isBattery =true;
					            		  // Battery is byte 4 read as unsigned, 0 to 255.
					            		  Config.lights.get(tag).battery = (short) (((int)(procmd[4])&0xff));
				            		  break;
		            		     case 0x14://effect
					            		  // Effect, timer and random replies pass the whole frame
					            		  // under key DATA to their screen's handler, which must
					            		  // be set.
					            		  msg = new Message();
											msg.what = Config.BLE_GETRULE;
											System.arraycopy(procmd, 0,	data,0,	cmdlen);
											bundle2.putByteArray("DATA", data);
											msg.setData(bundle2);
											Config.ruleHandler.sendMessage(msg);
						            		break;
		            		     case 0x0a://timer
					            		  msg = new Message();
											msg.what = Config.BLE_GET_TIMER;
											System.arraycopy(procmd, 0,	data,0,	cmdlen);
											bundle2.putByteArray("DATA", data);
											msg.setData(bundle2);
											Config.timerHandler.sendMessage(msg);
						            		  break;
		            		     case 0x18: //random
	            				    	 msg = new Message();
										 msg.what = Config.BLE_GET_RANDOM;
										 System.arraycopy(procmd, 0,data,0,cmdlen);
										 bundle2.putByteArray("DATA", data);
										 msg.setData(bundle2);
										 Config.randomHandler.sendMessage(msg);
						            	break;
		            		}
			            		    // Both counters return to 0 after any complete frame, known
			            		    // command or not.
			            		    lastpos=0;
			            			cmdlen=0;
		            	   	}
           		
	}
	


	/**
	 * Decodes the name as UTF-8, marks it known and saves the list through Config.WriteList, then
	 * requests the version. UTF-8 is a charset every Java platform must support, so the catch is
	 * not expected to run; WriteList and SynVer run after it in either case.
	 */
	private void AnalyDataName(int tag,byte[] byteArray)
	{
              try  
              {  
            	  Config.lights.get(tag).name = new String(byteArray,"UTF-8");
            	  Config.lights.get(tag).isname =true;
            	  Config.lights.get(tag).islink = 0;
            	  if(null!=Config.findHandler)
            	  {
                         Config.findHandler.sendEmptyMessage(Config.BLE_SCAN_STOP);
            	  }
              } catch (UnsupportedEncodingException e)  
              {  
                     e.printStackTrace();  
              }  
             Config.WriteList();
             SynVer(tag);
	}
    
	/**
	 * Asks the network thread to query the upgrade server with ?SN=<serial>, passing this thread's
	 * handler in msg.obj and the light index in arg1; the URL_GETVER case of this handler reads a
	 * response string and passes it to AnalyBulbVer.
	 */
	private void GetServerBulbVer(int light,String sn)
	{
		
		Message msg = new Message();  
	    Bundle b = new Bundle();
	    msg.obj= mHandler;
	    msg.arg1=light;
	    msg.what = Config.URL_GETVER;
	    
	     b.putString("msg",String.format("?SN=%s", sn));
	     b.putString("url", "http://upgrade.example");  
	     
	     //Send the message  
	     msg.setData(b);  
	     Config.netThread.getHandler().sendMessage(msg);  
	}

	/**
	 * Turns each byte into two lowercase hex digits for sn, e.g. 0x3a gives "3a", asks the server
	 * for the newest version, and derives the firmware version from bytes 11 and 12. Example:
	 * bytes 3 and 18 give 318, so ver is "3.18"; that lies between 3.17 and 3.20, so closepair
	 * runs on this light. The array needs at least 13 bytes.
	 */
	private void AnalyDataVer(int light,byte[] byteArray)
	{
                  int ver;
		          Config.lights.get(light).sn="";
		          for(int i=0;i<byteArray.length;i++)
		          {
			          int va = (int)(byteArray[i]&0xff)/16;
			          Config.lights.get(light).sn += Integer.toHexString(va);
			          va = (int)(byteArray[i]&0xff)%16;
			          Config.lights.get(light).sn += Integer.toHexString(va);
		          }
		          
		          System.out.printf("cmd[11]=%x  cmd[12]=%x\n", byteArray[11], byteArray[12]);
		          GetServerBulbVer(light,Config.lights.get(light).sn);
								  
		          ver = byteArray[11]*100+byteArray[12];
		          float fw = (float)ver/(float)100;
		          Config.lights.get(light).ver = Float.toString(fw);
		          if((fw>3.17)&&(fw<3.20))
		          {
		        	  // closepair writes to Config.curBulb, so it is pointed at this light first.
		        	  Config.curBulb = light;
		        	  closepair();
		          }
				  GetStatus(light);
						 

      }
	/**
	 * Sends two fixed frames to Config.curBulb with a 50 ms pause after each. The first frame's
	 * checksum sums bytes 2 to 7, 1 + 0x05 = 0x06 in byte 8; the second sums bytes 2 to 6, 1 +
	 * 0x0f = 0x10 in byte 7.
	 */
	private void closepair()
	{
		  int sum;
		  int i;
		  byte[] data = {0x0f,0x07,0x05,0,0,0,0,0,0,(byte)0xff,(byte)0xff};
		  sum = 1;
		  for (i = 2; i < 8; i++) 
		  {
			  sum += (int) data[i];
		  }
		  data[8] = (byte) (sum & 0xFF);
			SetNfc(data);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		  
			byte[] data1 = {0x0f,0x06,0x0f,0,0,0,0,0,(byte)0xff,(byte)0xff};
			sum = 1;
			for (i = 2; i < 7; i++) 
			{
			sum += (int) data1[i];
			}
			data1[7] = (byte) (sum & 0xFF);
			SetNfc(data1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Takes the first object of the server's JSON array for version, checksum and download URL; an
	 * empty array changes nothing. Versions are compared as floats, e.g. "3.21" against "3.18"
	 * sets hasnewVer, and frameHandler is prompted only while Config.isFistUpgrade is set. A
	 * missing key throws JSONException, leaving the fields read before it set.
	 */
	private void AnalyBulbVer(int light,String response)
	{
	    JSONArray jsonobjarray;
		try {
			
				jsonobjarray = new JSONArray(response);
				if(jsonobjarray.length()<=0)
				{
					return;
				}
				JSONObject jsonobj = jsonobjarray.getJSONObject(0);
				Config.lights.get(light).newVer=jsonobj.getString("version");
				Config.lights.get(light).newVerChecksum = jsonobj.getInt("checksum");
				Config.lights.get(light).newVerUrl=jsonobj.getString("download_url");
				
	            if(Float.parseFloat(Config.lights.get(light).newVer)>Float.parseFloat(Config.lights.get(light).ver))
	            {
	            	 Config.lights.get(light).hasnewVer=true;
	            	 if(Config.isFistUpgrade)
	            	 {
	            		   Message msg =new Message();
	            		   msg.arg1 = light;
	            		   msg.what = Config.CMD_HINT_UPGRADE;
	            		   Config.frameHandler.sendMessage(msg);
	            	 }
	            	 
	            }
	            if(null!=Config.findHandler)
	            {
	                Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	            }
			
			
			
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Drops pending sync steps and quits the looper, which ends run(); mLooper is cleared so a
	 * later call only removes callbacks, while the static mHandler still points at the stopped
	 * handler.
	 */
	public void exit()
	{
    
        mHandler.removeCallbacks(SynState);
    
		if (mLooper != null)
        {
        	  mLooper.quit();
        	  mLooper = null;
        }
	}
	/**
	 * Creates the looper and handler on this thread before looping. Every message is handled here
	 * in turn, so blocking work such as the HTTP download, sendble's wait and the sleeps delays
	 * all later messages.
	 */
	@Override
	public void run() 
	{
		Looper.prepare();

		mLooper = Looper.myLooper();
		mHandler = new Handler(mLooper) 
		{
			public void handleMessage(Message msg) 
			{
				   Bundle b;
				 	// The first switch handles only BLE_SYNC; every other code is handled by the
				 	// second switch.
				 	switch (msg.what) 
					{
					  case Config.BLE_SYNC:
						          System.out.printf("rec ble_sync...............................\n");
						          opCurLight =0;
						          mHandler.post(SynState);
						     break;
		            }
				 	switch(msg.what)
				 	{
		 		           
				       case Config.BLE_SEND_DATA:
					           // Cases that index Config.lights by arg1 check it against the list
					           // size first; the upgrade cases use Config.num_item instead.
					           if(msg.arg1<Config.lights.size())
					           {
				               b =msg.getData();
				               senddata(msg.arg1,b.getByteArray("val"));
					           }
		                 	 break;
		                 case Config.ACTION_GATT_DISCONNECTED:
			        		    
		                 	 if(msg.arg1<Config.lights.size())
		                 	 {
		                 		 if(Config.lights.get(msg.arg1).mBluetoothGatt  != null)
			                   	 {
		               				 Config.lights.get(msg.arg1).mBluetoothGatt  = null;
			                    	 
			                   	 }
	                   			
	                   			 // The disconnected state lets the next sync round reconnect the
	                   			 // light if isfind is set.
	                   			 Config.lights.get(msg.arg1).mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
		                 	 }
		   	       break;
		                 case Config.ACTION_GATT_SERVICES_DISCOVERED:
					          
		                	 if(msg.arg1<Config.lights.size())
		                     {  
		                	    AnalyDiscovered(msg.arg1);
		                     } 
		        	 break;
		         case  Config.ACTION_DATA_AVAILABLE:
		            		if(msg.arg1<Config.lights.size())
		            		{    
		            			 AnalyAvailable(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
		            		}
		                 
		        	      break;
			     case  Config.ACTION_DATA_VER:
			                if( msg.arg1<Config.lights.size())
			                {
			                    AnalyDataVer(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
			                }
			        	 
			            break;
			     case  Config.ACTION_DATA_NAME:
		                if( msg.arg1<Config.lights.size())
		                {
		                    AnalyDataName(msg.arg1,msg.getData().getByteArray("EXTRA_DATA"));
		                }
		        	 
		            break;
		          case Config.URL_GETVER:
		        	      if(msg.arg1<Config.lights.size())
		        	      {
		        	          AnalyBulbVer(msg.arg1,msg.getData().getString("response"));
		        	      }
		        	      
		        	  break;
		          case Config.BLE_DIR_UPGRADE:
		        	      StartUpgrade1();
		        	  break;
		          case Config.BLE_WRITE_CHARACTERSTIC:
		        	      sendCurpack();
		        	  break;
		          case Config.BLE_START_UPGRADE:
		        	      // pkt and curpack restart at 0 before the download, so a
		        	      // BLE_WRITE_CHARACTERSTIC arriving before write2light reports completion
		        	      // with arg1 0xff.
		        	      Config.isUpdating =true;
		                  pkt = 0;
		                  curpack=0;
		                  localUpgrade();
		        	  break;
		          case Config.BLE_SEND_STOP:
		        	      StopUpgrade();
		        	  break;
		          case Config.CMD_SEND_SAVECOLOR:
		          case Config.BLE_GETRULE:
		          case Config.BLE_GET_TIMER:
		          case Config.BLE_SETTIMER:
		          case Config.BLE_NFC:
		          case Config.BLE_CMG:
		          case Config.BLE_CTRL_COLOR:
		          case Config.BLE_CTRL_RESET:
		          case Config.BLE_SETNAME:
		          case Config.BLE_SET_RANDOM:
		          case Config.BLE_CMD_SETRULE:
		          case Config.BLE_EFF_DANCE:
		          case Config.BLE_EFF_COLOR:
		          case Config.BLE_EFF_STROBE:
		          case Config.BLE_EFF_SHAKE:
		          case Config.BLE_EFF_CANDLE:
		        	      // These commands carry a ready frame under key val and are written with
		        	      // sendble, one at a time with its wait.
		        	      if(msg.arg1<Config.lights.size())
		        	      {
		        	          sendble(msg.arg1,msg.getData().getByteArray("val"));
		        	      }
		        	  break;
		         
		        }
					
			};
		};
		Looper.loop();
	}

}
