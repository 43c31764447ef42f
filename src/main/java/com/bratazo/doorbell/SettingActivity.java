/*
 * Settings page in the SETTING tab that lets the user pick volume (yl, three items), a value from
 * 0 to 90 (ycbf) and brightness (cdld), and sends each change to the device as a "32" command
 * through MessageUtils.appToMcu. Current values come from HomeActivity.systemState, both at
 * creation and when a "310000" reply arrives through the handler this page registers in
 * MainActivity.handlers. After a change, nowTv holds the edited TextView with its pending text in
 * its tag, and a "320000" reply copies that tag into the view, so the shown value updates once the
 * device answers.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class SettingActivity extends Activity {

	/**
	 * Picker dialogs and their item lists; the chosen item index is the value sent to the device.
	 */
	OptionsPickerView ylOptions;
	OptionsPickerView ycbfOptions;
	OptionsPickerView cdldOptions;
	ArrayList<String> ylListData;
	ArrayList<String> ycbfListData;
	ArrayList<String> cdldListData;
	TextView yltv, ycbftv, cdldtv;
	/**
	 * Brightness level last read from the device or last sent; the screen shows 9 minus it, so
	 * level 2 shows 7.
	 */
	int liangdu = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		yltv = (TextView) findViewById(R.id.ylsettingV);
		ycbftv = (TextView) findViewById(R.id.ycbfsettingV);
		cdldtv = (TextView) findViewById(R.id.cdldsettingV);
		// Registered in the SETTING slot of MainActivity.handlers. MSG_READ_DATA carries a device
		// frame, and what 2 or 3 shows an alert.
		MainActivity.handlers[MainActivity.SETTING] = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MessageState.MSG_READ_DATA:
					initMsg(msg.obj);
					break;
				case 2:
				case 3:
					MessageUtils.alertMsg(SettingActivity.this,msg.what);
					break;
				}
			}
		};
		/* 音量 */
		ylListData = new ArrayList<String>();
		ylListData.add(getResources().getString(R.string.setting_yl1));
		ylListData.add(getResources().getString(R.string.setting_yl2));
		ylListData.add(getResources().getString(R.string.setting_yl3));
		ylOptions = new OptionsPickerView(this);
		ylOptions.setPicker(ylListData);
		ylOptions.setTitle(R.string.setting_yl_title);
		if(HomeActivity.systemState!=null){
			// systemState "yl" is parsed as decimal and "bfys" below as hex, for example "1E"
			// selects item 30; a missing or non-numeric value makes parseInt throw.
			int n = Integer.parseInt(HomeActivity.systemState.get("yl"));
			ylOptions.setSelectOptions(n);
		}else{
			// With no state read yet, the picker starts on item 1.
			ylOptions.setSelectOptions(1);
		}
		ylOptions
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						String tx = ylListData.get(options1);
						settingValue(yltv, tx, options1);
					}
				});
		findViewById(R.id.ylsetting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ylOptions.show();
					}
				});
		// 滚轮是否循环
		ylOptions.setCyclic(false);

		/* 预测报防 */
		ycbfListData = new ArrayList<String>();
		// Items are the strings 0 to 90, so an item's index equals its number.
		for (int i = 0; i <= 90; i++) {
			ycbfListData.add(i + "");
		}
		ycbfOptions = new OptionsPickerView(this);
		ycbfOptions.setPicker(ycbfListData);
		ycbfOptions.setTitle(R.string.setting_ycbf_title);
		if(HomeActivity.systemState!=null){
			String s = HomeActivity.systemState.get("bfys");
			int n = Integer.parseInt(s,16);
			ycbfOptions.setSelectOptions(n);
		}else{
			ycbfOptions.setSelectOptions(1);
		}
		
		ycbfOptions
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						String tx = ycbfListData.get(options1);
						settingValue(ycbftv, tx, options1);
					}
				});
		findViewById(R.id.ycbfsetting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ycbfOptions.show();
					}
				});
		// 滚轮是否循环
		ycbfOptions.setCyclic(false);
		/* 亮度 */
		findViewById(R.id.cdldsetting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoLiangdu();
					}
				});
	}

	/**
	 * Drops the first 18 and the last 6 characters of a frame, so a frame needs at least 24; a
	 * 40-character frame leaves a 16-character payload whose first six characters choose the reply
	 * type. Shorter frames are ignored with no message.
	 */
	private void initMsg(Object obj) {
		if (obj != null) {
			String data = obj.toString();
			if (data.length() >= 24) {
				data = data.substring(18, data.length() - 6);
				if (data.length() >= 10 && "310000".equals(data.substring(0, 6))) {
					// setMapValue gets the payload before systemState is read below.
					HomeActivity.setMapValue(data);
					if (!HomeActivity.isIMEI_OK) {
						MessageUtils.alertMsg(this,2);
					}
					if(HomeActivity.systemState!=null){
						int n = Integer.parseInt(HomeActivity.systemState.get("yl"));
						ylOptions.setSelectOptions(n);
						// ylListData.get(n) needs n from 0 to 2, and the ycbf lookup below needs 0
						// to 90.
						yltv.setText(ylListData.get(n));
					}else{
						ylOptions.setSelectOptions(1);
					}
					
					if(HomeActivity.systemState!=null){
						String s = HomeActivity.systemState.get("bfys");
						int n = Integer.parseInt(s,16);
						ycbfOptions.setSelectOptions(n);
						ycbftv.setText(ycbfListData.get(n));
					}else{
						ycbfOptions.setSelectOptions(1);
					}
					
					if (HomeActivity.systemState != null) {
						liangdu = Integer
								.parseInt(HomeActivity.systemState.get("ydld"));
						// Shown as 9 minus the level, for example ydld "3" shows 6.
						int n = 9 - liangdu;
						cdldtv.setText(n + "");
					}
				} else if (data.length() >= 10
						&& "320000".equals(data.substring(0, 6))) {
					// Confirms the last change: shows the text stored in nowTv's tag.
					nowTv.setText(nowTv.getTag().toString());
				} else {
					// Any other payload of ten or more characters, and any shorter one, shows the
					// error toast.
					Toast.makeText(this, R.string.setting_error_msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Public and static; onActivityResult compares it with liangdu to decide whether to send a
	 * command.
	 */
	public static int selectLiangdu = 0;
	TextView nowTv;

	private void gotoLiangdu() {
		// Starts at the current value and is compared with liangdu on return, so Back without a
		// change sends nothing.
		selectLiangdu = liangdu;
		Intent intent = new Intent();
		intent.setClass(this, LiangduSetting.class);
		// The current level goes to LiangduSetting as extra "selectIndex".
		intent.putExtra("selectIndex", liangdu);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request code and clears viewHandler, so read data goes back to tab routing.
		MainActivity.viewHandler = null;
		if (selectLiangdu != liangdu) {
			liangdu = selectLiangdu;
			nowTv = cdldtv;
			// With selectLiangdu 3 this shows 6 and sends "00000000FFFFFFFFFF03"; the single "0"
			// prefix gives two digits only for levels 0 to 9.
			cdldtv.setText(""+(9 - selectLiangdu));
			nowTv.setTag(""+(9 - selectLiangdu));
			MessageUtils.appToMcu("32","00000000FFFFFFFFFF0"+selectLiangdu);
		}
	}

	private void settingValue(TextView tv, String value, int index) {
		// Remembers the view and the text to show once the device answers "320000".
		nowTv = tv;
		nowTv.setTag(value);
		switch (tv.getId()) {
		case R.id.ylsettingV:
			// Only this field's byte holds a value and the rest are FF; index 2 gives
			// "00000000FFFF02FFFFFF".
			MessageUtils.appToMcu("32","00000000FFFF0"+index+"FFFFFF");
			break;
		case R.id.ycbfsettingV:
			// Converts the text to two lower-case hex digits, for example 45 becomes "2d" and 5
			// becomes "05".
			String vv = Integer.toHexString(Integer.parseInt(value));
			if (vv.length() == 1) {
				vv = "0" + vv;
			}
			MessageUtils.appToMcu("32","00000000FF" + vv + "FFFFFFFF");
			break;
		}
	}

	private void exit() {
		String msg = getResources().getString(R.string.alert_exit);
		// Same exit dialog as MainActivity: confirming calls checkGattConnected, finishes and
		// kills the process.
		new AlertDialog.Builder(this).setTitle(R.string.alert_title)
				.setIcon(R.drawable.xw).setMessage(msg)
				.setNegativeButton(R.string.alert_btn2, null)
				.setPositiveButton(R.string.alert_btn1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessageUtils.mBluetoothUtils.checkGattConnected();
						finish();
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}
				}).create().show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Consumes Back on down and up; only the down event opens the dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				exit();
			}
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
}
