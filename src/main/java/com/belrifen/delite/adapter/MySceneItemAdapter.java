/*
 * Shows every known light as a selectable row for building or editing a scene, and keeps the
 * shared draft scene in step with the user's ticks. The constructor takes a private snapshot of
 * each entry in Config.lights, so ticking a row never changes the isSel flag in the global list.
 * In edit mode, the initial ticks come from which addresses already appear in Config.newscene.
 * Each tap on a row adds a Scenelight to Config.newscene.SceneLight or removes one from it. At
 * least one light always stays ticked.
 */
package com.belrifen.delite.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.delite.R;
import com.belrifen.delite.lib.Config;
import com.belrifen.delite.lib.Config.Light;
import com.belrifen.delite.lib.Config.Scenelight;

import java.util.ArrayList;
import java.util.List;

public class MySceneItemAdapter extends BaseAdapter {
	Context context;
	Handler msgHandler;
	/**
	 * Per-row copies of Config.lights in the same order, so a row position here and an index into
	 * Config.lights refer to the same light.
	 */
	List<Light> itemlights = new ArrayList<Light>();
	boolean isedit = false;

	/**
	 * When edit is true, Config.newscene must already be set, because the selection pass reads its
	 * SceneLight list.
	 */
	public MySceneItemAdapter(Context c,Handler msg, boolean edit) {
		context = c;
		
		msgHandler = msg;
		isedit = edit;
		
		// Fields are copied one by one into new Light objects, so later isSel writes stay local to
		// this adapter; GATT handles and connection state are not copied.
		for (int i = 0; i < Config.lights.size(); i++) {
			Light l = new Light();
			l.address = Config.lights.get(i).address;
			l.style = Config.lights.get(i).style;
			l.br = Config.lights.get(i).br;
			l.Color = Config.lights.get(i).Color;
			l.scenemode = Config.lights.get(i).scenemode;
			l.isSel = Config.lights.get(i).isSel;
			l.name = Config.lights.get(i).name;
			l.colorTemperatureValue = Config.lights.get(i).colorTemperatureValue;
			itemlights.add(l);
		}

		// 编辑时查找list中是否有相同的address
		if (isedit) {
			// Every tick is overwritten here: a light is ticked only when its address, compared
			// case-insensitively, is already in the draft scene.
			for (int i = 0; i < itemlights.size(); i++) {
				if (findaddrfromscenes(itemlights.get(i).address)) {
					itemlights.get(i).isSel = true;
				} else {
					itemlights.get(i).isSel = false;
				}
			}
		}
	}

	/**
	 * Linear scan of the draft scene's lights; returns false when the scene has no lights.
	 */
	private boolean findaddrfromscenes(String address) {
		for (int i = 0; i < Config.newscene.SceneLight.size(); i++) {
			if (address.equalsIgnoreCase(Config.newscene.SceneLight.get(i).addr)) {
				return true;
			}
		}
		return false;
	}
	
	public int getCount() {
		return itemlights.size();
	}

	public Object getItem(int position) {
		return itemlights.get(position);
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 优化listview
		ViewHolder holder = null;
		// A new row is inflated and its views looked up once, then cached in the tag so a recycled
		// row skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_item,null);
			holder = new ViewHolder();
			holder.imgsel =  (ImageView) convertView.findViewById(R.id.imgsel);
			holder.lightname =  (TextView) convertView.findViewById(R.id.lightname);
			holder.lightbmp =   (RelativeLayout) convertView.findViewById(R.id.lightbmp);
			holder.lighttype =  (ImageView) convertView.findViewById(R.id.lighttype);
			holder.sceneitem =  (RelativeLayout) convertView.findViewById(R.id.sceneitem);

			// The id is set only when the row is first inflated, so a recycled view keeps the
			// position it was created for.
			convertView.setId(position);
			// 将holder绑定到convertView
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		System.out.printf("ps=%d name=%s\n", position, itemlights.get(position).name);
		holder.lightname.setText(itemlights.get(position).name);
		// The tick mark follows this adapter's isSel copy, not the flag in Config.lights.
		holder.imgsel.setVisibility(itemlights.get(position).isSel == true ? View.VISIBLE : View.GONE);

         // Disconnected rows are greyed and show no type icon.
         if(Config.lights.get(position).mConnectionState != Config.CONNECTED){//not connect
        	 holder.lightname.setTextColor(Color.GRAY);
        	 holder.lightbmp.setBackgroundColor(Color.GRAY);
        	 holder.lighttype.setImageDrawable(null);

         }
        else {
		holder.lightname.setTextColor(Color.BLACK);
		
		// Effect modes show an effect icon on a clear box. Other modes tint lightbmp with the
		// light's colour.
		holder.lightbmp.setBackgroundColor(Color.TRANSPARENT);
		if (Config.MODE_STROBE == itemlights.get(position).scenemode){
    		holder.lighttype.setImageResource(R.drawable.strobeicon);
		}
		else if (Config.MODE_CANDLE == itemlights.get(position).scenemode){
    		holder.lighttype.setImageResource(R.drawable.candleicon);
		}
    	else if (Config.MODE_KALE == itemlights.get(position).scenemode){
    		holder.lighttype.setImageResource(R.drawable.coloricon);
		}
    	else {
    		// Color.rgb forces full alpha, so the default Color 0xffffff, which has no alpha byte,
    		// still paints as opaque white.
    		holder.lightbmp.setBackgroundColor(Color.rgb(Color.red(Config.lights.get(position).Color),Color.green(
    				Config.lights.get(position).Color),Color.blue(Config.lights.get(position).Color)));    		

    		if (Config.STYLE_COLOR == Config.lights.get(position).style || Config.STYLE_COLORTEMP == Config.lights.get(position).style){
    			holder.lighttype.setImageResource(R.drawable.bulb3);
    		}
        	else if (Config.STYLE_CANDLE == Config.lights.get(position).style){
        		holder.lighttype.setImageResource(R.drawable.candle3);
        	}
        	else if (Config.STYLE_STRIP == Config.lights.get(position).style){
        		holder.lighttype.setImageResource(R.drawable.lightstrip3);
        	}    		
    	}
        }

		final ImageView imgsel = holder.imgsel;
		// A fresh listener is set on every bind, so it always captures the position the row is
		// currently showing.
		holder.sceneitem.setOnClickListener(new OnClickListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v) {
				int selnum =0;
				
				for(int i=0;i<itemlights.size(); i++)
				{
					if (itemlights.get(i).isSel == true)
						selnum++;
				}
                
				// selnum counts ticked rows before the change, so a tap on the only ticked row
				// returns early and the scene never becomes empty.
				if (itemlights.get(position).isSel == true) {

					if (selnum == 1)//只有这一个选项，不能被置为不选中
						return;

					// 选中删除
					Config.newscene.SceneLight.remove(Config.getsceneindex(itemlights.get(position).address));
					// 去除对勾
					imgsel.setVisibility(View.GONE);
					itemlights.get(position).isSel = false;

				} else {
					// 不选中添加
					Scenelight s = new Scenelight();
					// The new Scenelight is a snapshot of the light's state at tap time; later
					// changes to the light don't update it.
					s.addr = itemlights.get(position).address;
					s.style = itemlights.get(position).style;
					s.br = itemlights.get(position).br;
					s.color = itemlights.get(position).Color;
					s.tempColor = itemlights.get(position).colorTemperatureValue;
					s.scenemode = itemlights.get(position).scenemode;

					Config.newscene.SceneLight.add(s);
					// 显示对勾
					imgsel.setVisibility(View.VISIBLE);
					itemlights.get(position).isSel = true;
				}
			}
		});
		
		return convertView;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views so getView can rebind a recycled row without looking them up
	 * again.
	 */
	public class ViewHolder {
		RelativeLayout lightbmp ;
        TextView lightname ; 
        ImageView imgsel ;
        ImageView lighttype ;
		RelativeLayout sceneitem ;
	}
}
