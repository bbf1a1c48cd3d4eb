/*
 * Round colour wheel for the lights held in Config: a centre button toggles power, and the ring
 * around it picks a colour from the scaled disc bitmap. SetScal must run first to build the
 * bitmaps; until then onDraw draws nothing and touches are ignored. Touches update the shared
 * light records in Config and send 17-byte packets through Config.SendMsg, either to each selected
 * light in group mode or to the light for Config.fdevice. Config.laybr equal to 255 marks off, and
 * the centre fill then shows grey.
 */
package com.belrifen.delite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrifen.delite.lib.Config;

import java.io.File;

public class ColorView extends View {
	/**
	 * MOVE_STATE holds one of these three values and records where the gesture began, so drags
	 * that start on the button pick no colours.
	 */
	private int STATE_NONE=0;
	private int STATE_BTN=1;
	private int STATE_COLOR=2;
	private int MOVE_STATE=0;
	private Bitmap swbtn=null;
	private Bitmap bg=null;
	private Bitmap layout=null;
	/**
	 * Throttles colour packets during a drag; starting at 8 lets the first move send at once.
	 */
	private int moveTimes=8;
	private int lay_width=0;
	private int lay_height=0;
	private int btn_width=0;
	private int btn_height=0;
	private int rotX=0;
	private int rotY=0;
	private int btn_radio=0;
	private int lay_radio=0;
	// 画笔
	private Paint paint = new Paint();
	
	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		// When any light exists, the wheel starts on the first light's colour.
		if(Config.lights.size()>=1)
			Config.layColor=Config.lights.get(0).Color;
	}
	
	@Override
	public void destroyDrawingCache() 
	{
		// Disc and overlay are recycled and nulled, so drawing stops and touches fall through
		// until SetScal runs again; the button bitmap is kept.
		if(bg!=null&&!bg.isRecycled())
		{
			bg.recycle();
			bg=null;
		}
		
		if(layout!=null&&!layout.isRecycled())
		{
			layout.recycle();							
			layout=null;
		}
		
		System.gc();
		super.destroyDrawingCache();
	}
	
	/**
	 * All sizes derive from w for the centres: the button is one fifth of the view and both
	 * circles centre at w/2 on both axes, so the layout assumes a square. With w 500: button width
	 * 100, button radius 50, ring radius 250.
	 */
	public void SetScal(int w,int h,String path) {
		lay_width=w;
		lay_height=h;
		btn_width=lay_width/5;
		btn_height=lay_height/5;
		btn_radio=btn_width/2;
		lay_radio=lay_width/2;
		rotX=rotY=lay_width/2;
		
		Config.savepath(path);
		Bitmap Orgbg,Orglayout,Orgswbtn ;
		Config.picpath=path;
		// The literal string "null" selects the built-in disc. If the file is missing or unreadable,
		// the method returns before any bitmap is built, leaving the earlier ones, or none, in which case
		// onDraw draws nothing. The path is stored in config either way.
		if(path.equals("null"))
			Orgbg=BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
		else {
				File myCaptureFile = new File(path);
				if(myCaptureFile.exists())
					Orgbg=BitmapFactory.decodeFile(path);
				else
					return ;
				if(Orgbg==null)
					return ;
		}
		
		// Sample size 1 decodes the overlay and button at full resolution before scaling.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		Orglayout=BitmapFactory.decodeResource(getResources(), R.drawable.colorlayout,
				opts);
		Orgswbtn=BitmapFactory.decodeResource(getResources(), R.drawable.swbtn,
				opts);
		
		Matrix matrix = new Matrix();
		// Each image is stretched to its target size on both axes separately, ignoring its aspect
		// ratio.
		matrix.setScale((float)lay_width/Orgbg.getWidth(), (float)lay_height/Orgbg.getHeight());
		bg= Bitmap.createBitmap(Orgbg, 0, 0, Orgbg.getWidth() , Orgbg.getHeight() , matrix, true); 
		
		matrix.setScale((float)lay_width/Orglayout.getWidth(), (float)lay_height/Orglayout.getHeight());
		layout= Bitmap.createBitmap(Orglayout, 0, 0, Orglayout.getWidth() , Orglayout.getHeight() , matrix, true); 
		
		matrix.setScale((float)btn_width/Orgswbtn.getWidth(), (float)btn_height/Orgswbtn.getHeight());
		swbtn= Bitmap.createBitmap(Orgswbtn, 0, 0, Orgswbtn.getWidth() , Orgswbtn.getHeight() , matrix, true); 
		
		System.gc();
	}

	@Override
    protected void onDraw(Canvas canvas) {
		if(bg!=null)
		{
			canvas.drawBitmap(bg, 0, 0, null);
			canvas.drawBitmap(layout, 0, 0, null);
			paint.setColor(Color.WHITE);
		
			// A white ring 5 pixels wider than the button is drawn first, then the fill: grey when
			// off, otherwise the current colour.
			canvas.drawCircle(rotX, rotY, btn_radio+5, paint);
			
			if(Config.laybr==255)
				paint.setColor(Color.GRAY);
			else
				paint.setColor(Config.layColor);
			
			canvas.drawCircle(rotX, rotY, btn_radio, paint);
		
			canvas.drawBitmap(swbtn, lay_radio-btn_radio, lay_radio-btn_radio, null);
		}
    }
	
	/**
	 * Classifies a point by its distance from the centre: 0 on the button, 1 in the ring, 2 at or
	 * beyond the ring radius. With w 500, point (250, 400) is 150 away and gives 1.
	 */
	private int GetRange(int x,int y)
	{
		int sidelen=(int) Math.sqrt(Math.pow(Math.abs(x-rotX),2)+Math.pow(Math.abs(y-rotY),2));
		if(sidelen<=btn_radio)
			return 0;
		else if(sidelen>btn_radio && sidelen<lay_radio)
			return 1;
		else
			return 2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int op = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// Without bg, every touch counts as outside, so neither the button nor the colour branch
		// runs.
		int rang=bg==null?2:GetRange(x,y);
		if (op == MotionEvent.ACTION_DOWN) 
		{
			if(rang==0)
			{ 
				MOVE_STATE=STATE_BTN;
				// In group mode the first selected light flips, and the other selected lights take
				// its new state; laybr follows that light.
				if(Config.fdevice==Config.GROUP)
				{
					int k=-1;
					for (int i = 0; i < Config.lights.size(); i++) {
					 if(Config.lights.get(i).isSel)
					 {
					   if(k<0)k=i;
					   Config.lights.get(i).isOn= i==k ? !Config.lights.get(i).isOn : Config.lights.get(k).isOn;	
					 }
				    }
				  
					if(k>=0&&Config.lights.get(k).isOn)
						Config.laybr=Config.lights.get(k).br;
					else
						Config.laybr=255;
				}
				else
				{
				  Config.lights.get(Config.getposition(Config.fdevice)).isOn= !Config.lights.get(Config.getposition(Config.fdevice)).isOn;	
					if(Config.lights.get(Config.getposition(Config.fdevice)).isOn)
						Config.laybr=Config.lights.get(Config.getposition(Config.fdevice)).br;	
					else
						Config.laybr=255;
				}
					
				if(Config.laybr==255)
					SetOnOrOff(false);
				else
					SetOnOrOff(true);
			}
			else if(rang==1)
			{
				MOVE_STATE=STATE_COLOR;
				// bg is scaled to the view size, so touch coordinates index it directly.
				Config.layColor=bg.getPixel(x, y);
				Config.colorHandler.sendEmptyMessage(2010);
				SetColor(Config.layColor);
			}
		}
		else if (op == MotionEvent.ACTION_MOVE) 
		{
			if(MOVE_STATE==STATE_COLOR && rang==1)
			{
				Config.layColor=bg.getPixel(x, y);
				// A drag sends one packet per eight moves: at 8 the colour goes out and the count
				// resets to 0, and it climbs back to 8 over the next eight moves. layColor still
				// updates on every move, so the centre follows the finger.
				if(moveTimes>=8)
				{
					SetColor(Config.layColor);
					moveTimes=0;
				}
				moveTimes++;
			}
		}
		else if(op==MotionEvent.ACTION_UP)
		{
			// Release inside the ring always sends the final colour, so a throttled drag ends on
			// the colour under the finger.
			if(MOVE_STATE==STATE_COLOR && rang==1)
			{
				Config.layColor=bg.getPixel(x, y);
				SetColor(Config.layColor);
				moveTimes=0;
			}
			MOVE_STATE=STATE_NONE;
		}
		
		invalidate();		
		return true;
	}
	
	/**
	 * The update notice goes out before the packets. Bytes 0 to 2 are fixed, byte 7 is 0xFE for on
	 * and 0xFF for off, and bytes 15 and 16 are 0xFF.
	 */
	private void SetOnOrOff(boolean op)
	{
		Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	  if(Config.fdevice==Config.GROUP)
		{
		for(int i=0;i<Config.lights.size();i++)
			{
			 if(Config.lights.get(i).isSel)
			   {
				byte msg[]=new byte[17];
				msg[0]=0x0F;
				msg[1]=0x0D;
				msg[2]=0x03;
				msg[7]=(byte) (op?0xFE:0xFF);
				msg[15]=(byte) 0xFF;
				msg[16]=(byte) 0xFF;
				// The checksum is 1 plus bytes 2 to 13, wrapping in a byte: for on, 1 + 3 +
				// (byte)0xFE, which is -2, gives 2 in byte 14; for off it gives 3.
				byte ch=1;
				for (int j = 2; j < 14; j++) {
					ch += msg[j];
				}
				ch = (byte) (ch & 0XFF);
				msg[14] = ch;
				Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, msg);
			}
			}			
		}
		else
			{
				byte msg[]=new byte[17];
				msg[0]=0x0F;
				msg[1]=0x0D;
				msg[2]=0x03;
				msg[7]=(byte) (op?0xFE:0xFF);
				msg[15]=(byte) 0xFF;
				msg[16]=(byte) 0xFF;
				byte ch=1;
				for (int j = 2; j < 14; j++) {
					ch += msg[j];
				}
				ch = (byte) (ch & 0XFF);
				msg[14] = ch;
				Config.SendMsg(null, Config.BLE_CTRL_COLOR, Config.getposition(Config.fdevice), msg);
			}
	}
	
	/**
	 * RGB go in bytes 4 to 6 and each light's own brightness in byte 7; each addressed light is
	 * also set on, in colour mode, with this colour.
	 */
	private void SetColor(int color)
	{	
		if(Config.fdevice==Config.GROUP)
		{
			for(int i=0;i<Config.lights.size();i++)
			{
			 if(Config.lights.get(i).isSel)
			   {
				byte msg[]=new byte[17];
				msg[0]=0x0F;
				msg[1]=0x0D;
				msg[2]=0x03;
				msg[4]=(byte) Color.red(color);
				msg[5]=(byte) Color.green(color);
				msg[6]=(byte) Color.blue(color);
				msg[7]=(byte) Config.lights.get(i).br;
				msg[15]=(byte) 0xFF;
				msg[16]=(byte) 0xFF;
				// For pure red at brightness 100: 1 + 3 + (byte)0xFF, which is -1, + 0 + 0 + 100 =
				// 103.
				byte ch=1;
				for (int j = 2; j < 14; j++) {
					ch += msg[j];
				}
				ch = (byte) (ch & 0XFF);
				msg[14] = ch;
				
				Config.lights.get(i).Color=color;
				// In group mode, laybr ends as the brightness of the last selected light.
				Config.laybr=Config.lights.get(i).br;
				Config.lights.get(i).isOn=true;
				Config.lights.get(i).scenemode=Config.MODE_COLOR;
				
				Config.SendMsg(null, Config.BLE_CTRL_COLOR, i, msg);
			}
			}
		}
		else
		{
			byte msg[]=new byte[17];
			msg[0]=0x0F;
			msg[1]=0x0D;
			msg[2]=0x03;
			msg[4]=(byte) Color.red(color);
			msg[5]=(byte) Color.green(color);
			msg[6]=(byte) Color.blue(color);
			msg[7]=(byte) Config.lights.get(Config.getposition(Config.fdevice)).br;
			msg[15]=(byte) 0xFF;
			msg[16]=(byte) 0xFF;
			byte ch=1;
			for (int j = 2; j < 14; j++) {
				ch += msg[j];
			}
			ch = (byte) (ch & 0XFF);
			msg[14] = ch;
			Config.lights.get(Config.getposition(Config.fdevice)).Color=color;
			Config.lights.get(Config.getposition(Config.fdevice)).isOn=true;
			Config.laybr= Config.lights.get(Config.getposition(Config.fdevice)).br;
			Config.lights.get(Config.getposition(Config.fdevice)).scenemode=Config.MODE_COLOR;
			Config.SendMsg(null, Config.BLE_CTRL_COLOR, Config.getposition(Config.fdevice), msg);
		}
		Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
	}
}
