/*
 * Lists the timer rules in Config.rulelist, one row each with a number, time, action, repeat days
 * and an enable toggle. Flipping the toggle writes the new isEnable into the shared rule. setrule
 * then packs the whole rule into a 23-byte packet with a checksum and sends it in two writes to
 * the light at Config.fdevice, unless that is the group. Tapping or long-pressing a row records
 * Config.curRule and sends msgHandler a message. Stored dates keep the year as an offset from 2000
 * and the month as 1 to 12, and are converted to and from Calendar fields.
 */
package com.belrifen.delite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;

import java.util.Calendar;

public class MyRuleItemAdapter extends BaseAdapter {
    Context context; 
    Handler msgHandler;
    public MyRuleItemAdapter(Context c, Handler msgHandler) {
        this.context = c;
        this.msgHandler = msgHandler;
    }

    public class ViewHolder {
        TextView numtext;
        TextView timetext;
        TextView optext;
        TextView textday;
        RelativeLayout rulelayout;
        ToggleButton enbtn;
    }

    @Override
    public int getCount() {
        // 获得Adapter中已有的项目个数
        return Config.rulelist.size();
    }

    @Override
    public Object getItem(int position) {
        return Config.rulelist.get(position);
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
             convertView=inflater.inflate(R.layout.rule_item, null);
             holder=new ViewHolder();
             holder.timetext=(TextView)convertView.findViewById(R.id.timetext);
             holder.optext=(TextView)convertView.findViewById(R.id.optext);
             holder.textday=(TextView)convertView.findViewById(R.id.textday);
             holder.rulelayout=(RelativeLayout)convertView.findViewById(R.id.rulelayout);
             holder.numtext=(TextView)convertView.findViewById(R.id.numtext);
             holder.enbtn=(ToggleButton)convertView.findViewById(R.id.enablebtn);
             convertView.setId(position);
             convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }
        // Rule numbers are shown starting at 1, so position 0 shows "1".
        holder.numtext.setText(Integer.toString(position+1));
        
        // Only isEnable equal to 1 counts as enabled; any other value gets the grey style.
        if(Config.rulelist.get(position).isEnable==1){
            holder.timetext.setTextColor(Color.rgb(0, 0x99, 0xFF));
            holder.optext.setTextColor(Color.rgb(0, 0x99, 0xFF));
            holder.textday.setTextColor(context.getResources().getColor(R.color.myblack));
            holder.rulelayout.setBackgroundColor(Color.rgb(0xF5, 0xF8, 0xFC));
            
        }else{
            holder.timetext.setTextColor(Color.rgb(0xAA,0xAA,0xAA));
            holder.optext.setTextColor(Color.rgb(0xAA, 0xAA, 0xAA));
            holder.textday.setTextColor(Color.rgb(0xAA,0xAA,0xAA));
            holder.rulelayout.setBackgroundColor(Color.rgb(0xF0, 0xF4, 0xF7));
            
        }
        System.out.printf("position=%d  en=%d\n", position, Config.rulelist.get(position).isEnable);
        holder.enbtn.setChecked((Config.rulelist.get(position).isEnable==1)?true:false);
        holder.optext.setText((Config.rulelist.get(position).oper==1)?context.getResources().getString(R.string.on):context.getResources().getString(R.string.off));
        // A weekday mask of 0 marks a one-time rule, which shows the full date with the year
        // offset plus 2000. Repeating rules show only the time, so hour 7 and minute 30 become
        // "07:30".
        if(Config.rulelist.get(position).weekday==0){
            String s=String.format("%04d-%02d-%02d %02d:%02d", Config.rulelist.get(position).onceday[0]+2000,Config.rulelist.get(position).onceday[1],Config.rulelist.get(position).onceday[2],Config.rulelist.get(position).time[0],Config.rulelist.get(position).time[1]);
            holder.timetext.setText(s);
        }
        else {
            String s=String.format("%02d:%02d", Config.rulelist.get(position).time[0],Config.rulelist.get(position).time[1]);
            holder.timetext.setText(s);
        }
        holder.textday.setText(showcycletime(Config.rulelist.get(position).weekday));
       
        holder.enbtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               // curRule is set first so that whatever reacts to the change knows which rule was
               // toggled.
               Config.curRule=position;
               if(Config.rulelist.get(position).isEnable==1)
                   Config.rulelist.get(position).isEnable=0;
               else
                   Config.rulelist.get(position).isEnable=1;
               // Sends the flipped state at once and refreshes the list to restyle the row.
               setrule(position);
            }
        });
        holder.rulelayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A plain tap records the rule and sends CONFIG_RULE to msgHandler.
                Config.curRule=position;
                msgHandler.sendEmptyMessage(Config.CONFIG_RULE);
            }
        });
        holder.rulelayout.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                Config.curRule=position;
                msgHandler.sendEmptyMessage(Config.CONFIG_EDITRULE);
                // The long press is consumed, so releasing it does not also send CONFIG_RULE.
                return true;
            }
        });
        return convertView;
    }
    private void setrule(int pos){
        // The checksum starts at 1 and adds bytes 2..19 as signed values, the same scheme as the
        // light row's swatch packet.
        int ch=1;
        byte[] sdata={0x0F,0x13,0x13,00,1,00,0x01,00,00,00,00,00,00,00,00,00,00,00,00,00,00,-1,-1};
        Config.Rulestruct rs=Config.rulelist.get(pos);
        // Layout: 5 id, 6 enable, 7 action, 8 weekday mask, 9 to 11 date, 12 and 13 hour and
        // minute, 14 fade time, 16 to 18 colour, 19 BR, 20 checksum. Byte 15 stays 0.
        sdata[5]=(byte) rs.id;
        sdata[6]=(byte) rs.isEnable;
        sdata[7]=(byte) rs.oper;
        sdata[8]=(byte) rs.weekday;    
        if(Config.rulelist.get(pos).weekday==0){
            
            Calendar c=Calendar.getInstance(); 
            Calendar c1=Calendar.getInstance(); 
            // The month is lowered by one for Calendar's 0-based months. Seconds keep the current
            // time's values, since set does not touch them.
            c1.set(rs.onceday[0]+2000,rs.onceday[1]-1,rs.onceday[2], rs.time[0],rs.time[1]);
                // a one-time rule whose time has passed is moved to tomorrow
                if((rs.isEnable==1)&&c.after(c1) ){
                    // The rule's own date is overwritten as well as the packet, so the row shows
                    // the new date after the refresh. The hour and minute stay unchanged.
                    c.add(Calendar.DATE, 1);
                    sdata[9]=(byte) (rs.onceday[0]=c.get(Calendar.YEAR)-2000);
                    sdata[10]=(byte) (rs.onceday[1]=c.get(Calendar.MONTH)+1);
                    sdata[11]=(byte) (rs.onceday[2]=c.get(Calendar.DAY_OF_MONTH));
                }
                else{
                    sdata[9]=(byte) rs.onceday[0];
                    sdata[10]=(byte) rs.onceday[1];
                    sdata[11]=(byte) rs.onceday[2];
                }
           System.out.printf("set data = %d %d %d\n", sdata[9], sdata[10], sdata[11]);
        }
        else {
            sdata[9]=(byte) rs.onceday[0];
            sdata[10]=(byte) rs.onceday[1];
            sdata[11]=(byte) rs.onceday[2];
        }
        sdata[12]=(byte) rs.time[0];
        sdata[13]=(byte) rs.time[1];
        sdata[14]=(byte) rs.fadetime;
        
        sdata[16]=(byte) Color.red(rs.color);
        sdata[17]=(byte) Color.green(rs.color);
        sdata[18]=(byte) Color.blue(rs.color);
        sdata[19]=(byte) rs.BR;
        // Every field must be filled before this loop, because the sum covers the whole body up to
        // byte 19.
        for(int i=2;i<20;i++)
            ch+=sdata[i];
        sdata[20]=(byte) (ch&0xFF);
        // the packet is sent in two parts: 20 bytes, then the remaining 3
        if(Config.fdevice!=Config.GROUP){
            byte []sdata1=new byte[20];
            System.arraycopy(sdata, 0, sdata1, 0, 20);
            Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), sdata1);
            try {
                // The 100 ms pause separates the two writes. It runs on the calling thread, which
                // here is the click handler.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte []sdata2=new byte[3];
            System.arraycopy(sdata, 20, sdata2, 0, 3);
            Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), sdata2);
        }
        notifyDataSetChanged();
        
    }

    /**
     * Bit i of w selects entry i of the weeklist array. For w=5, bits 0 and 2 give the first and
     * third names joined by a comma, and substring(1) drops the leading comma. A mask of 0 shows
     * the "never" text instead.
     */
    private String showcycletime(int w){
        int i;
        String s="";
        if(w==0){
            return context.getResources().getString(R.string.never);
        }
          for(i=0;i<7;i++){
              
            if((w&(1<<i))!=0){
                s=s+","+context.getResources().getStringArray(R.array.weeklist)[i];
            }
        }
          return s.substring(1);
    }
}
