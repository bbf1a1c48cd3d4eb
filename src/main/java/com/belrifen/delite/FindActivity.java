/*
 * Shows the saved lights in Config.lights as a list, with controls to select all, switch every
 * connected light, scan for more lights and open settings. Row events from MyListViewAdapter and
 * messages from other screens arrive at mHandler, which onCreate also publishes as
 * Config.findHandler. mHandler updates the selection display, sends switch packets and saves the
 * list through Config.WriteList. An idle timer, the opdelay runnable, sends CMD_SHOW_LEFT to
 * Config.frameHandler when some light is still selected. A long press offers two actions: opening
 * a connected light's settings, or deleting the light, which closes its GATT link and removes it
 * from every scene.
 */
package com.belrifen.delite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrifen.delite.adapter.MyListViewAdapter;
import com.belrifen.delite.lib.Config;
import com.belrifen.view.ActionSheetDialog;
import com.belrifen.view.CustomToast;

public class FindActivity extends Fragment {
	private Button cfgbtn;
	private Button editbtn;
	private CheckBox checkall;
	private ToggleButton swallbtn;
	private Button findbtn;
	private MyListViewAdapter listItemAdapter;
	private ListView lightview;
	private TextView numid;
	private RelativeLayout layoutall;
	
	@Override  
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// The views are inflated with no parent and found later through getActivity().findViewById
		// in onActivityCreated, once the fragment's view is part of the activity.
		View view = inflater.inflate(R.layout.find, null);
		return view;  
	}
	
	@Override  
	public void onActivityCreated(Bundle savedInstanceState){  
		super.onActivityCreated(savedInstanceState);  

		editbtn=(Button) getActivity().findViewById(R.id.editbtn);
		cfgbtn=(Button) getActivity().findViewById(R.id.cfgbtn);
		lightview=(ListView) getActivity().findViewById(R.id.lightview);
		checkall=(CheckBox) getActivity().findViewById(R.id.checkall);
		findbtn=(Button) getActivity().findViewById(R.id.findbtn);
		swallbtn=(ToggleButton) getActivity().findViewById(R.id.swallbtn);
		numid=(TextView) getActivity().findViewById(R.id.numid);
		layoutall=(RelativeLayout) getActivity().findViewById(R.id.layoutall);
		
		// The adapter is given mHandler, so taps on rows come back here as messages such as
		// CMD_SWBTN and CMD_LONG_CLICK.
		listItemAdapter = new MyListViewAdapter(getActivity(), Config.lights,mHandler);
		lightview.setAdapter(listItemAdapter);

		if(editbtn!=null)
		{
            editbtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	Log.v("FindActivity", "editbtn");
                }
            });
		}
        
        cfgbtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// CMD_CANCEL_OPDELAY cancels the pending idle timeout before leaving for the
            	// settings screen.
            	mHandler.sendEmptyMessage(Config.CMD_CANCEL_OPDELAY);
            	Intent intent=new Intent();
        		intent.setClass(getActivity(), CfgActivity.class);
        		startActivity(intent);
            }
        });
        
        /**********************************************************************
		 * 全选按钮点击事件
		 **********************************************************************/
		checkall.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The box's state after the click decides the result: checked selects every light
				// and unchecked clears every selection.
				if(checkall.isChecked())
				{
					for(int i=0;i<Config.lights.size();i++)
					{
						Config.lights.get(i).isSel=true;
					}
				}
				else
				{
					for(int i=0;i<Config.lights.size();i++)
					{
						Config.lights.get(i).isSel=false;
					}
				}
				// CMD_START_OPDELAY restarts the five-second idle timer, and CMD_STATE_UPDATE
				// redraws the list and saves it.
				mHandler.sendEmptyMessage(Config.CMD_START_OPDELAY);
				mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
			}
		});
		
		findbtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) {
				// At most ten lights are allowed. With ten or more, scanning is refused. Otherwise
				// the scan screen opens, and BLE_SCAN_START with arg1 0 is sent only if
				// Config.Mhandler is set.
				if(Config.lights.size()<10)
				{
					Intent intent=new Intent();
	        		intent.setClass(getActivity(), ScanActivity.class);
	        		startActivity(intent);
	        		Message msg=new Message();
	    			msg.what=Config.BLE_SCAN_START;
	    			msg.arg1=0;
	    			if(Config.Mhandler!=null)
	    			{
	    				Config.Mhandler.sendMessage(msg);
	    			}
				}
				else
				{
					CustomToast.makeText(getActivity(), getResources().getString(R.string.maxbulbmsg));
				}
			}
		});
		
		/**********************************************************************
		 * 控制所有连接好了的灯泡
		 **********************************************************************/
		swallbtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				ctrlall(swallbtn.isChecked());
			}
		});
		UpdateSel();
	}
	//控制所有灯泡
	private void ctrlall(boolean sw)
	{
		// The isOn flag of every light is set, even for a disconnected one, but packets go only to
		// connected lights, with a 30 ms pause after each send.
		for(int i=0;i<Config.lights.size();i++)
		{
			Config.lights.get(i).isOn=sw;
			if(Config.lights.get(i).mConnectionState==Config.CONNECTED)
			{
				ctrlsw(i,sw);
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A single CMD_STATE_UPDATE after the loop refreshes the boxes, redraws the list and saves
		// it once.
		mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	}
	
	private void ctrlsw(int ps,boolean switch0)
	{
		byte[] msg={0x0F, 0x0D, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF};
		//开关状态值
		msg[7]=(byte) (switch0?0xFE:0xFF);
		// The checksum is 1 plus the signed bytes at positions 2 to 13, and its low eight bits go
		// to position 14. When switching on, msg[7] is (byte)0xFE, which is -2, so sum = 1 + 3 - 2
		// = 2 and msg[14] becomes 0x02. When switching off, 0xFF is -1, which gives 3.
		int sum=1;
		for(int i=2;i<14;i++)
		{
			sum+=msg[i];
		}
		msg[14]=(byte) (sum&0x00ff);
		//下发灯泡数据
		Config.SendMsg(mHandler, Config.BLE_CTRL_COLOR, ps, msg);
	}
	
	public void onResume()
	{
		// Also called directly for BLE_SCAN_STOP, only to redraw the list after a scan.
		listItemAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	@Override  
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Other screens reach this fragment through Config.findHandler, which is assigned here.
		Config.findHandler=mHandler;
	}
	
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case Config.CMD_STATE_UPDATE:
				UpdateSel();
				listItemAdapter.notifyDataSetChanged();
				Config.WriteList();
				break;
			case Config.CMD_SWBTN://设置灯泡开关
				UpdateSel();
				// A switch, long press, settings tap or CMD_STOP_OPDELAY cancels the idle timer;
				// only CMD_START_OPDELAY starts it.
				mHandler.removeCallbacks(opdelay);
				// arg1 is the light's index, and arg2 equal to 1 means on.
				ctrlsw(msg.arg1,msg.arg2==1);
				break;
			case Config.CMD_LONG_CLICK://长按
				mHandler.removeCallbacks(opdelay);
				longclick(msg.arg1);
				break;
			case Config.CMD_CANCEL_OPDELAY://点击进入配置界面
				mHandler.removeCallbacks(opdelay);
				break;
			case Config.CMD_START_OPDELAY://触屏开始计时
				mHandler.removeCallbacks(opdelay);
				// The pending run is removed first, so at most one opdelay waits, and each tap
				// moves the deadline to five seconds after the latest one.
				mHandler.postDelayed(opdelay, 5000);
				break;
			case Config.CMD_MORE_INTERFACE:
				// The tapped index is stored in Config.num_item before MoreActivity opens, the
				// same as the long-press settings path.
				Config.num_item=msg.arg1;
				Intent intent=new Intent();
				intent.setClass(getActivity(), MoreActivity.class);
				startActivity(intent);
				break;
			case Config.CMD_STOP_OPDELAY:
				mHandler.removeCallbacks(opdelay);
				break;
            case Config.BLE_SCAN_STOP:
            	// Refresh this list, then pass BLE_SCAN_STOP on to the scan screen.
            	onResume();
                Config.scanHandler.sendEmptyMessage(Config.BLE_SCAN_STOP);
				break;
			}
		};
	};
	//无操作超时后,若有选中的灯泡则通知主界面
	Runnable opdelay=new Runnable() {
		public void run() 
		{
			// Runs five seconds after the last CMD_START_OPDELAY if nothing cancels it; the main
			// frame is told only when some light is selected.
			int isSel = 0;
			for(int i=0;i<Config.lights.size();i++)
			{
				if(Config.lights.get(i).isSel)
				{
					isSel++;
				}
			}
			
			if(isSel>0)
			{
				Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
			}
		}
	};
	
	private void longclick(final int ps)
	{
		// The settings item opens MoreActivity only for a connected light; otherwise it shows the
		// offlineoperation toast.
		new ActionSheetDialog(getActivity())
		.builder()
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.addSheetItem(getResources().getString(R.string.setting), ActionSheetDialog.SheetItemColor.Blue,
				new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						Config.num_item=ps;	
						//进入灯泡详情界面			
						if(Config.lights.get(Config.num_item).mConnectionState!=Config.CONNECTED)
				        {
				        	CustomToast.makeText(getActivity(), getResources().getString(R.string.offlineoperation));
				        }
				        else
				        {
				        	Intent intent=new Intent();
				    		intent.setClass(getActivity(), MoreActivity.class);
				    		startActivity(intent);
				        }
					}
				})
		.addSheetItem(getResources().getString(R.string.delete), ActionSheetDialog.SheetItemColor.Blue,
				new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// The address is read and the scenes are cleaned before the entry is
						// removed, because ps no longer points to this light after remove.
						if(Config.lights.get(ps).mBluetoothGatt!=null) {
							Config.lights.get(ps).mBluetoothGatt.close();
							Config.lights.get(ps).mBluetoothGatt=null;
						}
						UpdateScene(Config.lights.get(ps).address);

						Config.lights.remove(ps);
						UpdateSel();
						Config.WriteList();
						mHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
						listItemAdapter.notifyDataSetChanged();
					}
				}).show();
	}
	
	/******************************************************************************************
	 * 更新选择的灯泡数量和开关全选状态
	 ******************************************************************************************/
	private void UpdateSel()
	{
		//判断全部选择框
		boolean isfa=true;
		// findActivityOnlyOne counts the selected lights. checkall ends up checked only if every
		// light is selected, and it is left untouched when the list is empty.
		Config.findActivityOnlyOne=0;
		for(int i=0;i<Config.lights.size();i++)
		{
			if(!Config.lights.get(i).isSel)
			{
				isfa=false;
			}
			else
			{
				Config.findActivityOnlyOne++;
			}
			checkall.setChecked(isfa);
			
		}
		// fdevice becomes 1 for exactly one selection and 0 for none. For two or more it keeps its
		// value, unless the check at the end finds it larger than the list size.
		if(Config.findActivityOnlyOne==1)
		{
			Config.fdevice=1;
		}
		else if(Config.findActivityOnlyOne==0)
		{
			Config.fdevice=0;
		}
		//判断全部开关
		isfa=true;
		for(int i=0;i<Config.lights.size();i++)
		{
			// Disconnected lights are ignored. Lights that are (on, connected) and (off,
			// disconnected) leave the switch checked.
			if(!Config.lights.get(i).isOn&&Config.lights.get(i).mConnectionState==Config.CONNECTED)
			{
				isfa=false;
			}
			swallbtn.setChecked(isfa);
		}
		int num=0;
		for(int i=0;i<Config.lights.size();i++)
		{
			if(Config.lights.get(i).mConnectionState==Config.CONNECTED)
			{
				num++;
			}
		}
		// The select-all and switch-all row is hidden when there are fewer than two lights.
		if(Config.lights.size()<2)
		{
			layoutall.setVisibility(View.GONE);
		}
		else
		{
			layoutall.setVisibility(View.VISIBLE);
		}
		String usernameString = "(%d/%d)";  
		// With 2 of 3 lights connected this shows "(2/3)".
		String result = String.format(usernameString,num,Config.lights.size()); 
		numid.setText(result);
		if(Config.fdevice>Config.lights.size())
		{
			Config.fdevice=0;
		}
	}
	
	private void UpdateScene(String addr)
	{
		// Each scene drops its first entry with the given address and is removed if that leaves it
		// empty, with i-- so the scene that shifts into slot i is still checked. For scenes [A{x},
		// B{x,y}] and address x, A is removed, B moves to slot 0 and keeps only y.
		for(int i=0;i<Config.sceneList.size();i++)
		{
			for(int k=0;k<Config.sceneList.get(i).SceneLight.size();k++)
			{
				if(Config.sceneList.get(i).SceneLight.get(k).addr.equals(addr))
				{
					Config.sceneList.get(i).SceneLight.remove(k);
					break;
				}
			}
			if(Config.sceneList.get(i).SceneLight.size()==0)
			{
				Config.sceneList.remove(i);
				i--;
			}
		}
		Config.SaveScenes();
	}
}
