/*
 * Shows every entry of Config.lights as a row with a check box, an on/off toggle, a colour swatch,
 * a type icon, an upgrade marker and a battery warning. getView reuses rows through a ViewHolder
 * and leaves all filling to bindView. bindView reads the light at that index and sets the views
 * from its connection and power state. It installs fresh listeners on each bind, so each one
 * captures the current position. The listeners write back to the shared light records (isOn,
 * isSel) and to Config.fdevice, then send messages to the handlers held in Config, so other
 * screens read the updated state.
 */
package com.belrifen.delite.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.util.List;

public class MyListViewAdapter extends BaseAdapter{
    Context context;
    Handler msgHandler;
    /**
     * Scratch counter used only by the check box listener, which resets it to 0 after each use so
     * the next uncheck counts from zero.
     */
    private int checknum=0;
    
    public MyListViewAdapter(Context context,List<Config.Light> lights,Handler hd){
        this.context=context;
        msgHandler=hd;
    }
    public class ViewHolder{
        CheckBox lightcheck;
        TextView lightname;
        RelativeLayout lightbmp;
        ImageView lighttype;
        ToggleButton swbtn;
        RelativeLayout lightitem;
        TextView upimg;
        ProgressBar waitflag;
        ImageView imagebattery;
    }
    @Override
    public int getCount() {
        
        // Unlike the picker list, this one has a row for every light, so positions index
        // Config.lights directly.
        return Config.lights.size();
    }

    @Override
    public Object getItem(int position) {
        
        return Config.lights.get(position);
    }

    @Override
    public long getItemId(int position) {
        
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
            LayoutInflater inflater=LayoutInflater.from(context);
            convertView=inflater.inflate(R.layout.light_view, null);
            holder=new ViewHolder();
            holder.lightcheck=(CheckBox)convertView.findViewById(R.id.lightcheck);
            holder.lightname=(TextView)convertView.findViewById(R.id.lightname);
            holder.lightbmp=(RelativeLayout)convertView.findViewById(R.id.lightbmp);
            holder.lighttype=(ImageView)convertView.findViewById(R.id.lighttype);
            holder.swbtn=(ToggleButton)convertView.findViewById(R.id.swbtn);
            holder.lightitem=(RelativeLayout)convertView.findViewById(R.id.lightitem);
            holder.upimg=(TextView)convertView.findViewById(R.id.upimage);
            holder.waitflag=(ProgressBar)convertView.findViewById(R.id.waitflag);
            holder.imagebattery=(ImageView)convertView.findViewById(R.id.imagebattery);
            convertView.setId(position);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }
        // Binding is done for new and recycled rows alike, so every view state from the light the
        // row showed before is overwritten.
        bindView(convertView,position);
        
        return convertView;
    }
    @SuppressLint("ResourceAsColor")
    private void bindView(View v,final int position){
        
        // The holder comes from the tag, so getView must have set the tag before calling this.
        final ViewHolder viewHolder=(ViewHolder)v.getTag();
        // cl is the shared record itself, so the write to cl.Color below changes Config.lights.
        final Config.Light cl=Config.lights.get(position);
        viewHolder.lightname.setText(cl.name);
        viewHolder.lightcheck.setChecked(cl.isSel);
        viewHolder.swbtn.setChecked(cl.isOn);
        if(cl.mConnectionState!=Config.CONNECTED){//连接状态
            // The spinner shows only while a disconnected light has isfind set.
            if(cl.isfind==true)
                viewHolder.waitflag.setVisibility(View.VISIBLE);
            else
                viewHolder.waitflag.setVisibility(View.GONE);
            viewHolder.lightname.setTextColor(Color.parseColor("#555555"));
            viewHolder.lightbmp.setBackgroundColor(Color.parseColor("#555555"));
            // A disconnected light's toggle is forced off and disabled, overriding the isOn value
            // set just above.
            viewHolder.swbtn.setChecked(false);
            viewHolder.swbtn.setEnabled(false);
            viewHolder.lightcheck.setEnabled(true);
            viewHolder.upimg.setVisibility(View.GONE);
        } 
        else{
            viewHolder.waitflag.setVisibility(View.GONE);
            viewHolder.lightcheck.setEnabled(true);
            viewHolder.swbtn.setEnabled(true);
            viewHolder.swbtn.setChecked(cl.isOn);
            viewHolder.lightname.setTextColor(Color.WHITE);
            if(cl.isOn==true){
                // In colour-temperature and sunlight modes the swatch shows a fixed warm white,
                // which is also stored into cl.Color.
                if((cl.scenemode==Config.MODE_TEMPCOLOR)||(cl.scenemode==Config.MODE_SUNLIGHT)){
                    viewHolder.lightbmp.setBackgroundColor(Color.parseColor("#FEF0DC"));
                    cl.Color=Color.parseColor("#FEF0DC");
                }
                else {
                    // Rebuilding from the red, green and blue parts gives full alpha, so a stored
                    // colour with a lower alpha still paints opaque.
                    viewHolder.lightbmp.setBackgroundColor(Color.rgb(Color.red(cl.Color), Color.green(cl.Color), Color.blue(cl.Color)));
                }
            }
            else {
                viewHolder.lightbmp.setBackgroundColor(Color.BLACK);
            }
            // The upgrade marker can appear only for a connected light with hasnewVer set.
            viewHolder.upimg.setVisibility(cl.hasnewVer==true?View.VISIBLE:View.GONE);
        }
        // Styles 0 and 1 share one icon. Only style 2 shows the battery warning, below 20; a
        // recycled row starts without it.
        viewHolder.imagebattery.setVisibility(View.INVISIBLE);
        if((cl.style==Config.STYLE_COLOR)||(cl.style==Config.STYLE_COLORTEMP)){
            viewHolder.lighttype.setImageResource(R.drawable.bulbcolor);
        }
        else if(cl.style==Config.STYLE_CANDLE){
            viewHolder.lighttype.setImageResource(R.drawable.candlecolor);    
            if(cl.battery<20)
                viewHolder.imagebattery.setVisibility(View.VISIBLE);
            else
                viewHolder.imagebattery.setVisibility(View.INVISIBLE);
        }
        else if(cl.style==Config.STYLE_STRIP){
            viewHolder.lighttype.setImageResource(R.drawable.stripcolor);    
            
        }
        
        // Listeners are replaced on every bind, so a recycled row reports its current position
        // rather than the one it was created for.
        viewHolder.swbtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Message msg=new Message();
                msg.arg1=position;
                // Read after the click has flipped the toggle, so arg2 is 1 when the user just
                // switched the light on.
                msg.arg2=viewHolder.swbtn.isChecked()?1:0;
                msg.what=Config.CMD_SWBTN;
                Config.findHandler.sendMessage(msg);
                // The record is updated after the message is sent, and notifyDataSetChanged
                // rebinds the row so the swatch follows the new state.
                Config.lights.get(position).isOn=viewHolder.swbtn.isChecked();
                MyListViewAdapter.this.notifyDataSetChanged();
                return ;
            }
        });
        viewHolder.upimg.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Message msg=new Message();
                msg.arg1=position;
                msg.what=Config.BLE_UPGRADE;
                Config.frameHandler.sendMessage(msg);
                return ;
            }
        });
        viewHolder.lightcheck.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The selection flag is stored before any handler is told, so the state updates
                // read the new selection; fdevice goes back to 0, the group row.
                Config.lights.get(position).isSel=viewHolder.lightcheck.isChecked();
                Config.fdevice=0;
                Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
                Config.findHandler.sendEmptyMessage(Config.CMD_START_OPDELAY);
                if(Config.effHandler!=null)
                    Config.effHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
                if(viewHolder.lightcheck.isChecked()==false){
                    // Counts the lights still selected after this uncheck.
                    for(int i=0;i<getCount();i++){
                        if(Config.lights.get(i).isSel==true)
                            checknum++;
                    }
                    if(checknum==0)
                        Config.fdevice=0;
                    checknum=0;
                }
                
            }
        });
        viewHolder.lightname.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                Message msg=new Message();
                msg.arg1=position;
                msg.what=Config.CMD_LONG_CLICK;
                Config.findHandler.sendMessage(msg);
                // Returning false leaves the long press unconsumed, so releasing it also runs the
                // name's click listener.
                return false;
            }
        });
        viewHolder.lightbmp.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               // sd starts at 1 and adds the bytes as signed values. Here bytes 2..12 sum to
               // 12+6+2=20, so sd is 21 and byte 13 becomes 21.
               int sd=1;
                byte []sdata={0x0F,0x0C,0x0C,00,06,00,02,00,00,00,00,00,00,00,-1,-1};
                // checksum over bytes 2..12 stored in byte 13
                for(int i=2;i<13;i++){
                    sd+=sdata[i];
                }
                sdata[13]=(byte) (sd&0xFF);
                // The position indexes Config.lights directly, so the packet goes to the light on
                // this row.
                Config.SendMsg(null, Config.BLE_CMG, position, sdata);
            }
        });
        viewHolder.lightname.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only a selected light can be focused, and Config.getfdevice turns its
                // Config.lights index into the row index that the picker compares with
                // Config.fdevice.
                if(Config.lights.get(position).isSel){
                    Config.fdevice=Config.getfdevice(position);
                    Config.findHandler.sendEmptyMessage(Config.CMD_CANCEL_OPDELAY);
                    Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
                    Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
                }
            }
        });
    }
    }
