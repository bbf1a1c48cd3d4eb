/*
 * Renders one row per light in Config.lights and turns taps on a row into commands for the app's
 * shared static handlers. getView inflates light_view only when no recycled view is offered and
 * caches the row's child views in a ViewHolder. bindView then resets every field and listener for
 * the current position, because a recycled row still shows the last light it held. A row's look
 * depends on the light's connection state, isOn, Color and style. Taps post messages, most with
 * the row index in arg1, to Config.findHandler, frameHandler, curHandler or effHandler, or pass a
 * command buffer to Config.SendMsg.
 */
package com.belrifen.delite;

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

import com.belrifen.delite.lib.Config;

import java.util.List;

/**
 * Adapter over the shared Config.lights list. Count, items and rows are read from it on every
 * call, so code that changes that list must call notifyDataSetChanged.
 */
public class MyListView extends BaseAdapter
{
	Context context;

	Handler msgHandler;
	/**
	 * Scratch counter used only inside the checkbox listener; it is reset to 0 after each count so
	 * the next click starts from zero.
	 */
	private int checknum;

	/**
	 * Only the context and handler are kept; rows are always read from Config.lights when bound.
	 */
	public MyListView(Context context, List<Config.Light> list, Handler handler)
	{
		this.context = context;
		msgHandler = handler;
	}

	@Override
	public int getCount()
	{
		return Config.lights.size();
	}

	@Override
	public Object getItem(int position)
	{
		return Config.lights.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.light_view, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.lightcheck = (CheckBox) convertView.findViewById(R.id.lightcheck);
			viewHolder.lightname = (TextView) convertView.findViewById(R.id.lightname);
			viewHolder.lightbmp = (RelativeLayout) convertView.findViewById(R.id.lightbmp);
			viewHolder.lighttype = (ImageView) convertView.findViewById(R.id.lighttype);
			viewHolder.swbtn = (ToggleButton) convertView.findViewById(R.id.swbtn);
			viewHolder.lightitem = (RelativeLayout) convertView.findViewById(R.id.lightitem);
			viewHolder.upimg = (TextView) convertView.findViewById(R.id.upimage);
			viewHolder.waitflag = (ProgressBar) convertView.findViewById(R.id.waitflag);
			viewHolder.imagebattery = (ImageView) convertView.findViewById(R.id.imagebattery);

			convertView.setId(position);
			convertView.setTag(viewHolder);
		}
		// Binding runs for new and recycled views alike, so every field and listener has to be set
		// in bindView.
		bindView(convertView, position);
		return convertView;

	}

	@SuppressLint("ResourceAsColor")
	private void bindView(View convertView, final int position)
	{
		final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		viewHolder.lightname.setText(Config.lights.get(position).name); // 名称
		viewHolder.lightcheck.setChecked(Config.lights.get(position).isSel); // 选择
		viewHolder.swbtn.setChecked(Config.lights.get(position).isOn); // 开关
		// 2 = connected
		if (Config.lights.get(position).mConnectionState != Config.CONNECTED)
		{
			// A disconnected light shows the spinner only while its isfind flag is set.
			if (Config.lights.get(position).isfind)
			{
				viewHolder.waitflag.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.waitflag.setVisibility(View.GONE);
			}

			// Name and swatch are greyed out. The switch is forced off and disabled even if isOn
			// is true, overriding the value set above, and the upgrade marker is hidden.
			viewHolder.lightname.setTextColor(Color.parseColor("#555555"));
			viewHolder.lightbmp.setBackgroundColor(Color.parseColor("#555555"));
			viewHolder.swbtn.setChecked(false);
			viewHolder.swbtn.setEnabled(false);
			viewHolder.lightcheck.setEnabled(true);
			viewHolder.upimg.setVisibility(View.GONE);

		}
		else
		{
			viewHolder.waitflag.setVisibility(View.GONE);
			viewHolder.lightcheck.setEnabled(true);
			viewHolder.swbtn.setEnabled(true);
			viewHolder.swbtn.setChecked(Config.lights.get(position).isOn);
			viewHolder.lightname.setTextColor(Color.WHITE);
			if (Config.lights.get(position).isOn)
			{
				// Color.rgb rebuilds the colour from its red, green and blue parts, which drops
				// alpha: a stored Color of 0x80FF0000 is painted as opaque 0xFFFF0000.
				viewHolder.lightbmp.setBackgroundColor(Color.rgb(Color.red(Config.lights.get(position).Color),
						Color.green(Config.lights.get(position).Color), Color.blue(Config.lights.get(position).Color)));
			}
			else
			{
				viewHolder.lightbmp.setBackgroundColor(Color.BLACK);
			}
			viewHolder.upimg.setVisibility(Config.lights.get(position).hasnewVer ? View.VISIBLE : View.GONE);
		}
		// Reset on every bind, since a recycled row may still show the icon it had for a candle
		// light.
		viewHolder.imagebattery.setVisibility(View.INVISIBLE);
		// The type icon is chosen by style; a style matching none of the four constants keeps
		// whatever image the view already has.
		if (Config.lights.get(position).style == Config.STYLE_COLOR
				|| Config.lights.get(position).style == Config.STYLE_COLORTEMP)
		{
			viewHolder.lighttype.setImageResource(R.drawable.bulbcolor);
		}
		else if (Config.lights.get(position).style == Config.STYLE_CANDLE)
		{
			viewHolder.lighttype.setImageResource(R.drawable.candlecolor);

			// The low-battery icon applies only to style 2 (hidden above for the others). Below
			// 20 it shows; otherwise it is invisible but keeps its space.
			if (Config.lights.get(position).battery < 20)
			{
				viewHolder.imagebattery.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.imagebattery.setVisibility(View.INVISIBLE);
			}
		}
		else if (Config.lights.get(position).style == Config.STYLE_STRIP)
		{
			viewHolder.lighttype.setImageResource(R.drawable.stripcolor);
		}
		// Listeners are replaced on every bind so each one captures this call's position and
		// holder.
		viewHolder.swbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Message msg = new Message();
				msg.arg1 = position;
				// The toggle has already flipped when onClick runs, so arg2 carries the new state:
				// 1 for on, 0 for off.
				msg.arg2 = viewHolder.swbtn.isChecked()?1:0;
				msg.what = Config.CMD_SWBTN;
				Config.findHandler.sendMessage(msg);
				Config.lights.get(position).isOn = viewHolder.swbtn.isChecked();
				notifyDataSetChanged();
			}

		});
		viewHolder.upimg.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Message msg = new Message();
				msg.arg1 = position;
				msg.what = Config.BLE_UPGRADE;
				Config.frameHandler.sendMessage(msg);
			}
		});
		viewHolder.lightcheck.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Config.lights.get(position).isSel = viewHolder.lightcheck.isChecked();
				// Any checkbox change clears fdevice, then sends findHandler a state update
				// followed by CMD_START_OPDELAY.
				Config.fdevice = 0;
				Config.findHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				Config.findHandler.sendEmptyMessage(Config.CMD_START_OPDELAY);
				if (Config.effHandler != null)
				{
					Config.effHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				}
				if (!viewHolder.lightcheck.isChecked())
				{
					// On uncheck, counts the lights still selected; with none left, fdevice stays
					// 0.
					for (int i = 0; i < getCount(); i++)
					{
						if (Config.lights.get(i).isSel)
						{
							checknum++;
						}
					}
					if (checknum == 0)
						Config.fdevice = 0;
					checknum = 0;
				}

			}
		});
		// Posts CMD_LONG_CLICK with the row index. Returning false leaves the event unconsumed, so
		// the name's click listener may also run on release.
		viewHolder.lightname.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				Message msg = new Message();
				msg.arg1 = position;
				msg.what = Config.CMD_LONG_CLICK;
				Config.findHandler.sendMessage(msg);
				return false;
			}
		});
		viewHolder.lightbmp.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				byte[] buff = new byte[16];
				buff[0] = (byte) 0x0F;
				buff[1] = 12;
				buff[2] = 12;
				buff[4] = 0x06;
				buff[6] = 2;
				// cs is 1 plus the signed sum of bytes 2 to 12. Here those bytes are 12, 6 and 2
				// with the rest 0, so cs = 21 and byte 13 becomes 21.
				int cs = 1;
				for (int i = 2; i < 13; i++)
				{
					cs = cs + buff[i];
				}
				buff[13] = (byte) (cs & 0x00FF);
				buff[14] = (byte) 0xFF;
				buff[15] = (byte) 0xFF;
				Config.SendMsg(null, Config.BLE_CMG, position, buff);
			}

		});
		viewHolder.lightname.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A name tap acts only on a selected light. It sets fdevice from getfdevice,
				// cancels the op delay, posts CMD_SHOW_LEFT to frameHandler and asks curHandler to
				// update. Unselected lights ignore the tap.
				if (Config.lights.get(position).isSel)
				{
					Config.fdevice = Config.getfdevice(position);
					Config.findHandler.sendEmptyMessage(Config.CMD_CANCEL_OPDELAY);
					Config.frameHandler.sendEmptyMessage(Config.CMD_SHOW_LEFT);
					Config.curHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
				}
			}
		});
	}

	public class ViewHolder
	{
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

}
