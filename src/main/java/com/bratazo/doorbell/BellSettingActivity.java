/*
 * Lets the user pick one of ten tones, each marked by a view listed in ids. A tap records the
 * previous choice and sends the new index with command "37". The handler installed as
 * MainActivity.viewHandler moves the visible marker only once a "370000" reply arrives. The back
 * key returns the chosen index to the caller.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

public class BellSettingActivity extends Activity{
	
	
	int selectViewId = R.id.ls1;
	int upSelectViewId = 0;
	int selectIndex=0;
	int upSelectIndex=0;
	/**
	 * Index i of this array is the marker for choice i, and bellOnclick maps its 1-based view tags
	 * onto it by subtracting one.
	 */
	int[] ids = new int[]{R.id.ls1,R.id.ls2,R.id.ls3,R.id.ls4,R.id.ls5,
			R.id.ls6,R.id.ls7,R.id.ls8,R.id.ls9,R.id.ls10};
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.bellsetting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView title = (TextView)findViewById(R.id.title_text);
        title.setText(R.string.bellsetting_title);
        // The incoming index must lie in 0..9 because it indexes ids directly; the current and the
        // previous choice both start from it.
        int index = getIntent().getIntExtra("selectIndex", 0);
        selectViewId = upSelectViewId = ids[index];
        selectIndex = upSelectIndex = index;
        findViewById(selectViewId).setVisibility(View.VISIBLE);
        MainActivity.viewHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj != null){
					String sms = msg.obj.toString();
					switch (msg.what) {						//接受回传成功消息
					case MessageState.MSG_READ_DATA:
						if(sms.length() >= 24){
							// Drops 18 leading and 6 trailing characters, so a 30-character reply
							// leaves 6 to test against the prefix; replies under 24 are ignored.
							sms = sms.substring(18, sms.length() - 6);
							if(sms.length() >= 6 && "370000".equals(sms.substring(0, 6))){
								// The tap itself changes no visibility, so the marker moves from
								// the old view to the new one only here.
								findViewById(upSelectViewId).setVisibility(View.GONE);
								findViewById(selectViewId).setVisibility(View.VISIBLE);
							}else{
								// A refused tone leaves the confirmed one chosen.
								if(sms.startsWith("37")){
									selectViewId = upSelectViewId;
									selectIndex = upSelectIndex;
								}
								Toast.makeText(BellSettingActivity.this, R.string.bellsetting_msg,Toast.LENGTH_SHORT).show();	
							}
						}
						break;
					case 2:
					case 3:
						MessageUtils.alertMsg(BellSettingActivity.this,msg.what);		//处理失败或禁用信息
						break;
					default:
						break;
					}
				}
			}
        };
	}

	public void bellOnclick(View view){
		// The tag holds a 1-based number: a tag of 3 selects ids[2] and sends "00000002", while a
		// tag of 10 sends "00000009".
		int v = Integer.parseInt(view.getTag().toString());
		upSelectViewId = selectViewId;
		upSelectIndex = selectIndex;
		selectViewId = ids[v-1];
		selectIndex = v-1;
		
		MessageUtils.appToMcu("37", "0000000"+(v-1));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Clearing viewHandler stops replies from reaching this screen once it has finished,
			// and selectIndex has already been reverted if the change was refused.
			MainActivity.viewHandler = null;
			Intent intent=new Intent();
			intent.putExtra("selectValue", selectIndex);
			setResult(RESULT_OK, intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
