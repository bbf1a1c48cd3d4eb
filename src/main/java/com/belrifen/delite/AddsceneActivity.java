/*
 * Creates or edits a lighting scene held in the shared Config.newscene and saves it into
 * Config.sceneList. In add mode, onCreate resets the scene name and fills its SceneLight list from
 * the lights selected in the adapter. In edit mode, it shows the scene already in newscene. The
 * name is edited in a dialog capped at 18 UTF-8 bytes. Saving either replaces the entry at
 * Config.curscene or appends, then persists the list, closes the screen and messages
 * Config.frameHandler. The handler is published as Config.addsceneHandler so CMD_FINISH from
 * elsewhere closes the screen.
 */
package com.belrifen.delite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.delite.activity.ChooseThemeActivity;
import com.belrifen.delite.adapter.MySceneItemAdapter;
import com.belrifen.delite.lib.Config;
import com.belrifen.view.CustomDialog;

import java.io.UnsupportedEncodingException;

/**
 * 添加情景
 */
public class AddsceneActivity extends Activity {

	private TextView scenename;
	private TextView scenetitle;
	private ListView myList;
	private MySceneItemAdapter adapter = null;
	/**
	 * Read from the "ISEDIT" extra, default false. It picks the title, whether the light list is
	 * built in onCreate, and how OnSaveColor stores the scene.
	 */
	private boolean isEdit = false;


	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == Config.CMD_FINISH){
				AddsceneActivity.this.finish();
			}			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addscene);

		scenename = (TextView) findViewById(R.id.scenename);
		myList = (ListView)findViewById(R.id.sceneitem);
		scenetitle = (TextView) findViewById(R.id.scenetitle);

		// The handler is published globally so other screens can close this one by sending
		// CMD_FINISH.
		Config.addsceneHandler = mHandler;
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);
		// The boolean is printed as 1 or 0 because %d with a boolean would throw
		// IllegalFormatConversionException.
		System.out.printf("isEdit=%d \n", isEdit?1:0);

		adapter = new MySceneItemAdapter(this,mHandler ,isEdit);
		myList.setAdapter  (adapter) ;

		if (!isEdit) {
			scenetitle.setText(R.string.addscene);
			// In add mode the shared newscene object is reused, so its name is reset to the
			// default string here.
			Config.newscene.name=this.getResources().getString(R.string.scenes);
			initscenelist();
		} else {
			scenetitle.setText(R.string.editscene);
		}	

		scenename.setText(Config.newscene.name);

		Config.isrule = false;

	}

	/**
	 * Rebuilds SceneLight from scratch, copying address, brightness, color, scene mode, style and
	 * colour temperature from each light marked isSel. For example, 5 lights with 2 selected give
	 * 2 entries. The adapter must already be set, as onCreate does first.
	 */
	private void initscenelist(){
		Config.newscene.SceneLight.clear();
		for(int i=0;i<adapter.getCount();i++){
			Config.Light light =(Config.Light)adapter.getItem(i);
			if(!light.isSel)continue;
			Config.Scenelight stl = new Config.Scenelight();
			stl.addr = light.address;	
			stl.br = light.br;
			stl.color = light.Color;	
			stl.scenemode = light.scenemode;
			stl.style = light.style;
			stl.tempColor = light.colorTemperatureValue;
			Config.newscene.SceneLight.add(stl);	
		}
		Log.e("AddsceceActivity",Config.newscene.SceneLight.toString());
	}

	public void OnBack(View v){
		finish();
	}

	/**
	 * 设置名称
	 * @param v
	 */
	public void OnName(View v){
		final View nameView = getLayoutInflater().inflate(R.layout.dialog_edit_text,null);
		final EditText nameEt = (EditText) nameView.findViewById(R.id.dialog_edit_text_name);
		CustomDialog.Builder builder = new CustomDialog.Builder(AddsceneActivity.this);
		builder.setContentView(nameView).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK updates only the label; the scene name is taken from it in OnSaveColor.
				scenename.setText(nameEt.getText().toString());
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), null).create().show();
		
		// The current name is filled in before the watcher is attached, so the prefill itself is
		// not length-checked.
		nameEt.setText(scenename.getText().toString());
		int position = nameEt.getText().toString().length();
		nameEt.setSelection(position);
		
		//限制长度不超过18个UTF-8字节
		nameEt.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			// 编辑框的起始位置 结束位置
			private int editStart;  
			private int editEnd;  
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the latest text for afterTextChanged to measure.
				temp = s;				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				editStart = nameEt.getSelectionStart();
				editEnd = nameEt.getSelectionEnd();
				try{
					// Measured in UTF-8 bytes, not characters. Six three-byte CJK characters make
					// 18 bytes and pass, while a seventh makes 21 and is trimmed.
					int length = temp.toString().getBytes("UTF-8").length;
					if(18 < length){					
						// Each pass removes the character before the cursor. The setText below
						// runs this watcher again on the shorter text.
						s.delete(editStart - 1, editEnd);						
						int tempSelection = editStart;  
						nameEt.setText(s);  
						nameEt.setSelection(tempSelection);  
					}
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		});

	}

	public void OnSaveColor(View v){
		Config.newscene.name = scenename.getText().toString();		
		if(isEdit){  
			//重新赋值		
			initscenelist();
			Config.sceneList.set(Config.curscene, Config.newscene);
		}else{
			Config.sceneList.add(Config.newscene);
		}
		Config.SaveScenes();
		finish();
		// The screen is closed before Config.frameHandler gets message 1012.
		Config.frameHandler.sendEmptyMessage(1012);
	}

	
	protected void onResume() {
		// Refreshes the list on return, for example from ChooseThemeActivity.
		adapter.notifyDataSetChanged();
		super.onResume();		
	}

	/**
	 * 主题选择
	 * @param v
	 */
	public void OnSaveTheme(View v){
		Intent it = new Intent();
		it.setClass(AddsceneActivity.this, ChooseThemeActivity.class);
		// The label's current name and the edit flag are passed on, so an unsaved name edit
		// carries over.
		it.putExtra("name", scenename.getText().toString());
		it.putExtra("ISEDIT", isEdit);
		startActivity(it);
	}

}
