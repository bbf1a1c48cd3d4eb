/*
 * Shows one row per timer rule in Config.rulelist and lets the user flip a rule's enable switch.
 * Flipping rewrites the rule in place and may send it out as a 20-byte command. getView inflates
 * rule_item once per recycled view and then refills every field for the current position: number,
 * colours, operation, time or one-off date, and the weekday list from showcycletime. Row taps and
 * long presses set Config.curRule and post CONFIG_RULE or CONFIG_EDITRULE to the constructor's
 * handler. The switch goes through setrule, which ends with notifyDataSetChanged.
 */
package com.belrifen.delite;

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

import com.belrifen.delite.lib.Config;

import java.util.Calendar;

/**
 * Adapter over Config.rulelist. Rows read the shared list directly, so changes to it need
 * notifyDataSetChanged.
 */
public class MyRuleItem extends BaseAdapter
{
	Context context;
	
	Handler msgHandler;

	public MyRuleItem(Context context,Handler handler)
	{
		this.context = context;
		msgHandler = handler;
	}

	@Override
	public int getCount()
	{
		return Config.rulelist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return Config.rulelist.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Final copy of position, captured by the listeners below.
		final int ps = position;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.rule_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.timetext = (TextView) convertView.findViewById(R.id.timetext);
			viewHolder.optext = (TextView) convertView.findViewById(R.id.optext);
			viewHolder.textday = (TextView) convertView.findViewById(R.id.textday);
			viewHolder.rulelayout = (RelativeLayout) convertView.findViewById(R.id.rulelayout);
			viewHolder.numtext = (TextView) convertView.findViewById(R.id.numtext);
			viewHolder.enbtn = (ToggleButton) convertView.findViewById(R.id.enablebtn);
			convertView.setId(position);
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		viewHolder.numtext.setText(Integer.toString(position+1));
		// Only isEnable == 1 counts as enabled; any other value draws the row in grey.
		if(Config.rulelist.get(position).isEnable==1)
		{
			viewHolder.timetext.setTextColor(Color.rgb(0, 153, 255));
			viewHolder.optext.setTextColor(Color.rgb(0, 153, 255));
			viewHolder.textday.setTextColor(context.getResources().getColor(R.color.myblack));
			viewHolder.rulelayout.setBackgroundColor(Color.rgb(245, 248, 252));
		}
		else
		{
			viewHolder.timetext.setTextColor(Color.rgb(170, 170, 170));
			viewHolder.optext.setTextColor(Color.rgb(170, 170, 170));
			viewHolder.textday.setTextColor(Color.rgb(170, 170, 170));
			viewHolder.rulelayout.setBackgroundColor(Color.rgb(240, 244, 247));
		}
		System.out.printf("position=%d  en=%d\n",position,Config.rulelist.get(position).isEnable);
		viewHolder.enbtn.setChecked(Config.rulelist.get(position).isEnable == 1);
		viewHolder.optext.setText((Config.rulelist.get(position).oper == 1 ? context.getResources().getString(R.string.on) : context.getResources().getString(R.string.off)));
		// weekday 0 marks a one-off rule, shown with its date. onceday holds the year as an offset
		// from 2000, then the month and day. time holds hour and minute, so time {7, 5} prints
		// 07:05.
		if (Config.rulelist.get(position).weekday == 0)
		{
			String sTimer = String.format("%04d-%02d-%02d %02d:%02d",2000+Config.rulelist.get(position).onceday[0], Config.rulelist.get(position).onceday[1], Config.rulelist.get(position).onceday[2], Config.rulelist.get(position).time[0],
					Config.rulelist.get(position).time[1]);
			viewHolder.timetext.setText(sTimer);
		}
		else
		{

			String sTimer = String.format("%02d:%02d", Config.rulelist.get(position).time[0], Config.rulelist.get(position).time[1]);
			viewHolder.timetext.setText(sTimer);
		}

		viewHolder.textday.setText(showcycletime(Config.rulelist.get(position).weekday));
		viewHolder.enbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Config.curRule = ps;
				
				// Toggles isEnable between 0 and 1, with any value other than 1 becoming 1;
				// setrule then sends it and redraws.
				if(Config.rulelist.get(ps).isEnable==1)
				{
					Config.rulelist.get(ps).isEnable = 0;
				}
				else
				{
					Config.rulelist.get(ps).isEnable = 1;
				}
				setrule(ps);
			}
		});
		viewHolder.rulelayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Config.curRule = ps;
				msgHandler.sendEmptyMessage(Config.CONFIG_RULE);
			}
		});
		viewHolder.rulelayout.setOnLongClickListener(new View.OnLongClickListener()
		{
			
			@Override
			public boolean onLongClick(View arg0) 
			{
				Config.curRule = ps;
				msgHandler.sendEmptyMessage(Config.CONFIG_EDITRULE);
				// The long press is consumed, so the row's click listener does not also fire.
				return true;
			}
		});
		return convertView;
	}
	/**
	 * Packs rulelist[num] into a 20-byte buffer. id, isEnable, oper and weekday go in bytes 5 to
	 * 8, the date in 9 to 11, the time in 12 and 13, and fadetime in 14. Bytes 0 to 4 and 18 to 19
	 * hold fixed values, and bytes 15 and 16 are 0.
	 */
	private void setrule(int num)
	{
        //定时指令
		byte mbuff[] = new byte[20];
		mbuff[0] = (byte) 0xf;
		mbuff[1] = (byte) 0x10;
		mbuff[2] = (byte) 0x13;
		mbuff[4] = (byte) 1;
		mbuff[18] = (byte) 255;
		mbuff[19] = (byte) 255;
		mbuff[6] = (byte) 1;
		mbuff[5] = (byte)Config.rulelist.get(num).id;
		mbuff[6] = (byte) Config.rulelist.get(num).isEnable;
		mbuff[7] = (byte) Config.rulelist.get(num).oper;
		mbuff[8] = (byte) Config.rulelist.get(num).weekday;
		if (Config.rulelist.get(num).weekday == 0)
		{
			Calendar curTime = Calendar.getInstance();
			Calendar RuleTime = Calendar.getInstance();
			// Calendar months count from 0, hence the -1 here and the +1 when the month is read
			// back.
			RuleTime.set(2000+Config.rulelist.get(num).onceday[0], Config.rulelist.get(num).onceday[1]-1, Config.rulelist.get(num).onceday[2], Config.rulelist.get(num).time[0], Config.rulelist.get(num).time[1]);
			if(Config.rulelist.get(num).isEnable==1)
			{
				// An enabled one-off rule whose moment has passed is moved to tomorrow. The new
				// date goes into onceday as well as the buffer, so the row shows it after the
				// redraw.
				if(curTime.after(RuleTime))
				{
					// add rolls over month and year ends.
					curTime.add(Calendar.DAY_OF_MONTH, 1);
					mbuff[9] = (byte) (Config.rulelist.get(num).onceday[0]=(curTime.get(Calendar.YEAR) - 2000));
					mbuff[10] = (byte) (Config.rulelist.get(num).onceday[1]=(curTime.get(Calendar.MONTH) + 1));
					mbuff[11] = (byte) (Config.rulelist.get(num).onceday[2]=curTime.get(Calendar.DAY_OF_MONTH));
				}
				else
				{
					mbuff[9] = (byte) (Config.rulelist.get(num).onceday[0]);
					mbuff[10] = (byte) (Config.rulelist.get(num).onceday[1]);
					mbuff[11] = (byte) (Config.rulelist.get(num).onceday[2]);
				}
			}
			else
			{
				mbuff[9] = (byte) (Config.rulelist.get(num).onceday[0]);
				mbuff[10] = (byte) (Config.rulelist.get(num).onceday[1]);
				mbuff[11] = (byte) (Config.rulelist.get(num).onceday[2]);
			}
			System.out.printf("set data = %d %d %d\n", mbuff[9],mbuff[10],mbuff[11]);
		}
		else
		{
			// Repeating rules send onceday unchanged.
			mbuff[9] = (byte) (Config.rulelist.get(num).onceday[0]);
			mbuff[10] = (byte) (Config.rulelist.get(num).onceday[1]);
			mbuff[11] = (byte) (Config.rulelist.get(num).onceday[2]);
		}
		mbuff[12] = (byte) Config.rulelist.get(num).time[0];
		mbuff[13] = (byte) Config.rulelist.get(num).time[1];
		mbuff[14] = (byte)Config.rulelist.get(num).fadetime;
		mbuff[15] = (byte) 0x0;
		// Byte 17 holds the low 8 bits of 1 plus the signed sum of bytes 2 to 16. The fixed bytes
		// add 0x13 + 1 = 20, so a rule whose fields are all 0 gives 21.
		int cs=1;
		for (int i = 2; i < 17; i++)
		{
			cs = cs + mbuff[i];
		}

		mbuff[17] = (byte) (cs & 0x00FF);
		
		// Nothing is sent while fdevice equals Config.GROUP; otherwise the target index comes from
		// Config.getposition(fdevice). The list is redrawn either way.
		if(Config.fdevice!=Config.GROUP)
		{
			Config.SendMsg(null, Config.BLE_CMD_SETRULE, Config.getposition(Config.fdevice), mbuff);
		}
		notifyDataSetChanged();
	}
	/**
	 * Joins the R.array.weeklist entries whose bits 0 to 6 are set in weekday. For example,
	 * weekday 5 (bits 0 and 2) gives entries 0 and 2 separated by a comma, and 0 gives
	 * R.string.never.
	 */
	private String showcycletime(int weekday)
	{
		String sday = "";
		if (weekday != 0)
		{
			for (int i = 0; i < 7; i++)
			{
				if ((weekday & (1 << (i))) != 0)
				{
					sday = sday + "," + context.getResources().getStringArray(R.array.weeklist)[i];
				}
			}
			// Strips the leading comma. A nonzero weekday needs one of bits 0 to 6 set, or
			// substring(1) runs on an empty string and throws.
			sday = sday.substring(1);
		}
		else
		{
			sday = context.getResources().getString(R.string.never);
		}
		return sday;
	}

	public class ViewHolder
	{
		TextView timetext;
		TextView optext;
		TextView textday;
		RelativeLayout rulelayout;
		TextView numtext;
		ToggleButton enbtn;
	}
}
