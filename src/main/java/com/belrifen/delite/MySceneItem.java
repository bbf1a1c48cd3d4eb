/*
 * Lists every light as a row the user taps to add it to or drop it from
 * Config.newscene.SceneLight. The constructor copies the lights into itemlights, and in edit mode
 * ticks a copy exactly when its address is already in the scene. Rows then take name, tick and
 * scene mode from the copy, but connection state, colour and style from Config.lights at the same
 * index. Each tap keeps the copy's isSel, the tick icon and the scene list in step. The only
 * ticked row cannot be unticked.
 */
package com.belrifen.delite;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.delite.lib.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the lights for choosing scene members. Selection lives on copies, so isSel in
 * Config.lights is left untouched.
 */
public class MySceneItem extends BaseAdapter 
{
	Context context;
	
	Handler msgHandler;
	/**
	 * True when editing an existing scene; the initial ticks then come from Config.newscene
	 * instead of Config.lights.
	 */
	boolean isedit=false;

	/**
	 * One copy per light in Config.lights order; getView relies on index i here matching index i
	 * there.
	 */
	List<Config.Light> itemlights=new ArrayList<Config.Light>();
	public MySceneItem(Context context,Handler handler,boolean isedit)
	{
		this.context = context;
		msgHandler = handler;
		this.isedit=isedit;
		// Copies only the fields a scene needs. isSel starts from Config.lights and, in edit mode,
		// is replaced by scene membership.
		for(int i=0;i< Config.lights.size();i++)
		{
			Config.Light lt=new Config.Light();
			lt.address=Config.lights.get(i).address;
			lt.style= Config.lights.get(i).style;
			lt.br=Config.lights.get(i).br;
			lt.Color=Config.lights.get(i).Color;
			lt.scenemode=Config.lights.get(i).scenemode;
			lt.isSel= Config.lights.get(i).isSel;
			lt.name=Config.lights.get(i).name;
			itemlights.add(lt);
		}
		if(this.isedit)
		{
			for(int i=0;i<itemlights.size();i++)
			{
			   if(findaddrfromscenes(itemlights.get(i).address))
			   {
				   itemlights.get(i).isSel=true;
			   }
			   else
			   {
				   itemlights.get(i).isSel=false;
			   }
			}
		}
	}
	
	/**
	 * Linear scan of Config.newscene.SceneLight comparing addresses case-insensitively; addr must
	 * be non-null.
	 */
	private boolean findaddrfromscenes(String addr)
	{
		
		for(int i=0;i< Config.newscene.SceneLight.size();i++)
		{
			if(addr.equalsIgnoreCase( Config.newscene.SceneLight.get(i).addr))
			{
				return  true;
			}
		}
		return  false;
	}
	@Override
	public int getCount()
	{
		// Counts the copies, so lights added to Config.lights after construction appear only in a
		// new adapter.
		return itemlights.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return  itemlights.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int ps=position;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgsel=(ImageView)convertView.findViewById(R.id.imgsel);
			viewHolder.lightname=(TextView)convertView.findViewById(R.id.lightname);
			viewHolder.lightbmp=(RelativeLayout)convertView.findViewById(R.id.lightbmp);
			viewHolder.lighttype=(ImageView)convertView.findViewById(R.id.lighttype);
			viewHolder.sceneitem=(RelativeLayout)convertView.findViewById(R.id.sceneitem);
			convertView.setId(position);
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		System.out.printf("ps=%d name=%s\n", ps,itemlights.get(ps).name);
		viewHolder.lightname.setText(itemlights.get(ps).name);
		viewHolder.imgsel.setVisibility(itemlights.get(ps).isSel?View.VISIBLE:View.GONE);
		// 2 = connected
		if (Config.lights.get(position).mConnectionState != Config.CONNECTED)
		{
			// Connection state comes from Config.lights at the same position, which matches
			// because itemlights was built in that order.
			viewHolder.lightname.setTextColor(Color.GRAY);
			viewHolder.lightbmp.setBackgroundColor(Color.GRAY);		
		}
		else
		{
			viewHolder.lightname.setTextColor(Color.BLACK);
			// Scene modes 2, 3 and 4 show a fixed icon on a clear box. Any other mode shows the
			// light's colour and a style icon.
			viewHolder.lightbmp.setBackgroundColor(Color.TRANSPARENT);
			if(2==itemlights.get(position).scenemode)
			{
				viewHolder.lighttype.setImageResource(R.drawable.coloricon);
				
			}
			else  if(3==itemlights.get(position).scenemode)
			{
				viewHolder.lighttype.setImageResource(R.drawable.strobeicon);
			}
			else  if(4==itemlights.get(position).scenemode)
			{
				viewHolder.lighttype.setImageResource(R.drawable.candleicon);
			}
			else
			{
				// Alpha is dropped as in the light list, and the colour is read from
				// Config.lights, not from the copy.
				viewHolder.lightbmp.setBackgroundColor(Color.rgb(Color.red(Config.lights.get(position).Color),
						Color.green(Config.lights.get(position).Color), Color.blue(Config.lights.get(position).Color)));	
				if (Config.lights.get(ps).style == Config.STYLE_COLOR || Config.lights.get(ps).style == Config.STYLE_COLORTEMP)
				{
					viewHolder.lighttype.setImageResource(R.drawable.bulb3);
				}
				else if (Config.lights.get(ps).style == Config.STYLE_CANDLE)
				{
					viewHolder.lighttype.setImageResource(R.drawable.candle3);
					
				}
				else if (Config.lights.get(ps).style == Config.STYLE_STRIP)
				{
					viewHolder.lighttype.setImageResource(R.drawable.lightstrip3);
				}
			}
		
		}
		
		// Final local so the listener updates this row's tick view.
		final ImageView imgsel=viewHolder.imgsel;
		viewHolder.sceneitem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Counts the ticked copies before the toggle, so the check below can tell whether
				// this row is the only one.
				int selectednum=0;
				for(int i=0;i< itemlights.size();i++)
				{
					if(itemlights.get(i).isSel)
					{
						selectednum++;
					}
				}
				if(itemlights.get(ps).isSel)
				{
					// With selectednum 1 the tap does nothing. With 3, it removes this light's
					// entry, found by Config.getsceneindex, and unticks the row.
					if(selectednum!=1)
					{
						Config.newscene.SceneLight.remove(Config.getsceneindex(itemlights.get(ps).address));
						imgsel.setVisibility(View.GONE);
						itemlights.get(ps).isSel=false;
					}
				}
				else
				{
					// Ticking adds a new scene entry built from the copy's address, style, br,
					// Color and scenemode.
					Config.Scenelight lt=new Config.Scenelight();
					lt.addr=itemlights.get(ps).address;
					lt.style=itemlights.get(ps).style;
					lt.br=itemlights.get(ps).br;
					lt.color=itemlights.get(ps).Color;
					lt.scenemode=itemlights.get(ps).scenemode;
					 Config.newscene.SceneLight.add(lt);
					 imgsel.setVisibility(View.VISIBLE);
					itemlights.get(ps).isSel=true;
				}
			}
		});
		return convertView;
	}

	public class ViewHolder
	{
		ImageView imgsel;
		TextView lightname;
		RelativeLayout lightbmp;
		ImageView lighttype;
		RelativeLayout sceneitem;
	}
}
