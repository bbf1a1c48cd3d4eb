/*
 * Builds the rows of a light picker from the shared state in Config. Row 0 stands for the whole
 * group and each later row for one light whose isSel flag is set. getItem and getView map a row
 * position to an index in Config.lights through Config.getposition. Each light row gets an icon by
 * style and a name colour from its link and connection fields. A selection mark appears only on
 * the row whose position equals Config.fdevice.
 */
package com.belrifen.delite.adapter;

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

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.util.List;

public class MyListItemAdapter extends BaseAdapter{
    Context context;
    Handler msgHandler;
    
    public MyListItemAdapter(Context context,List<Config.Light> lights,Handler hd){
        this.context=context;
        msgHandler=hd;
    }
    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder{
        TextView lightname;
        ImageView lighttype;
        RelativeLayout lightitem;
        ImageView imagesel;
    }
    // one row per selected light plus the group row at position 0
    @Override
    public int getCount() {
        // With four lights of which two have isSel set, the loop counts 2 and the extra group row
        // makes getCount return 3.
        int ac=0;
        for(int i=0;i<Config.lights.size();i++){
            if(Config.lights.get(i).isSel==true){
               ac++;    
            }
        }
        ac++;
        return ac;
    }

    @Override
    public Object getItem(int position) {
        
        // Rows list only selected lights, so the position is passed through Config.getposition
        // before indexing Config.lights.
        return Config.lights.get(Config.getposition(position));
    }

    @Override
    public long getItemId(int position) {
        
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null)
        {
            LayoutInflater inflater=LayoutInflater.from(context);
            convertView=inflater.inflate(R.layout.light_item, null);
            holder=new ViewHolder();
            holder.lightname=(TextView)convertView.findViewById(R.id.lightname);
            holder.lighttype=(ImageView)convertView.findViewById(R.id.lighttype);
            holder.lightitem=(RelativeLayout)convertView.findViewById(R.id.lightitem);
            holder.imagesel=(ImageView)convertView.findViewById(R.id.imagesel);
            // The id is set only when the row is first inflated, so a recycled row keeps the
            // position it was created for.
            convertView.setId(position);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }
        if(position==0){
            holder.lightname.setText(context.getString(R.string.group));
            holder.lighttype.setImageResource(R.drawable.bulbs);
        }
        else {
            // Any style other than candle or strip falls back to the plain bulb icon.
            if(Config.lights.get(Config.getposition(position)).style==Config.STYLE_CANDLE) {
                holder.lighttype.setImageResource(R.drawable.candleicon);
            }
            else if(Config.lights.get(Config.getposition(position)).style==Config.STYLE_STRIP){
                holder.lighttype.setImageResource(R.drawable.stripicon);
            }
            else {
                holder.lighttype.setImageResource(R.drawable.bulbicon);
            }
            holder.lightname.setText(Config.lights.get(Config.getposition(position)).name);
            // connection state 2 means connected
            if((Config.lights.get(Config.getposition(position)).islink<=3)&&(Config.lights.get(Config.getposition(position)).mConnectionState==Config.CONNECTED)){
                holder.lightname.setTextColor(Color.BLACK);
            }
            else {
                holder.lightname.setTextColor(Color.GRAY);
            }
        }
        // Config.fdevice is compared with the row position, so it holds a row index in this list,
        // with 0 for the group row; both branches set visibility so a recycled row drops an old
        // mark.
        if(Config.fdevice==position){
            holder.imagesel.setVisibility(View.VISIBLE);
        }
        else {
            holder.imagesel.setVisibility(View.GONE);
        }
        
        return convertView;
    } 

}
