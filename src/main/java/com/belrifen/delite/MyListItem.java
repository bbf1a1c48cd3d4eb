/*
 * List adapter whose first row is a group entry, followed by one row per light marked isSel in
 * Config.lights. Rows reach lights through Config.getposition(position), and the row whose
 * position equals Config.fdevice shows the selection mark. Counts and contents are read from
 * Config.lights on every call, not from the list passed to the constructor.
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

import java.util.List;

public class MyListItem extends BaseAdapter {
    Context context;
	 Handler msgHandler;
   public MyListItem(Context context,List<Config.Light> lights,Handler handler)
   {
 	 this.context=context;
 	 this.msgHandler=handler;
   }
   
	@Override
	public int getCount() {
		// Three lights with two selected give three rows: the group row plus two.
		int len=0;
		for(int i=0;i<Config.lights.size();i++)
		{
			 if(Config.lights.get(i).isSel)
				 len++;
		}
		return len+1;
	}
	
	@Override
	public Object getItem(int position) {
		return Config.lights.get(Config.getposition(position));
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
	    int ps=position;
		if(convertView==null)
		{
           // A row is inflated once and its child lookups are kept in a ViewHolder tag, so
           // recycled rows skip findViewById.
           convertView=LayoutInflater.from(context).inflate(R.layout.light_item,null);
           viewHolder=new ViewHolder();
 		   viewHolder.lightname=(TextView) convertView.findViewById(R.id.lightname);
 		   viewHolder.lighttype=(ImageView) convertView.findViewById(R.id.lighttype);
 		   viewHolder.lightitem=(RelativeLayout) convertView.findViewById(R.id.lightitem);
 		   viewHolder.imagesel=(ImageView) convertView.findViewById(R.id.imagesel);
 		   convertView.setId(position);
		   convertView.setTag(viewHolder);
		    
		}
		else
			viewHolder=(ViewHolder) convertView.getTag();
		
	  // The group row reads nothing from Config.lights, so it also works when there are no lights.
	  if(position==0)
	  {
		  viewHolder.lightname.setText(context.getString(R.string.group));
		  viewHolder.lighttype.setImageResource(R.drawable.bulbs);
	  }
	  else
	  {
		  if(Config.lights.get(Config.getposition(ps)).style==Config.STYLE_CANDLE)
		   	viewHolder.lighttype.setImageResource(R.drawable.candleicon);
		  else if(Config.lights.get(Config.getposition(ps)).style==Config.STYLE_STRIP)
			  viewHolder.lighttype.setImageResource(R.drawable.stripicon);
		  else
		     viewHolder.lighttype.setImageResource(R.drawable.bulbicon);
		  
		viewHolder.lightname.setText(Config.lights.get(Config.getposition(ps)).name);
		
		// A name shows black only when islink is at most 3 and the light is CONNECTED; otherwise
		// it is grey.
		if(Config.lights.get(Config.getposition(ps)).islink<=3&&Config.lights.get(Config.getposition(ps)).mConnectionState==Config.CONNECTED)
			viewHolder.lightname.setTextColor(Color.BLACK);
		else
			viewHolder.lightname.setTextColor(Color.GRAY);
	  }
	  
	     // Visibility is set on every bind because a recycled row may still carry the mark from
	     // another position.
	     if(Config.fdevice==position)
		    viewHolder.imagesel.setVisibility(View.VISIBLE);
		 else
			viewHolder.imagesel.setVisibility(View.GONE);
			
		return convertView;
	}
	
	public class ViewHolder {
		   TextView lightname;
	       ImageView lighttype;
	       RelativeLayout lightitem;
	       ImageView imagesel;
	}
}
