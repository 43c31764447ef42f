/*
 * Home screen that shows and switches the alarm mode and the night light. It registers a handler
 * in MainActivity.handlers[HOME], and initMsg strips each frame to its payload and dispatches on
 * the prefix. A "310000000000" system-info reply is stored in the static systemState map and
 * repaints every button. A "320000" prefix marks the reply to a write, and "330000" a night-light
 * notification. The buttons send fixed "32" commands, and btn_now and isSettingYd tell initMsg
 * what the next "320000" reply answers.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

import java.util.HashMap;

@SuppressLint("ResourceAsColor")
public class HomeActivity extends Activity implements View.OnClickListener {
	/**
	 * Fields of the last system-info reply, keyed by short names; null until one arrives, and
	 * replaced as a whole by each setMapValue call.
	 */
	public static HashMap<String, String> systemState = null;
	public static boolean isIMEI_OK = false;

	/**
	 * btn_now is the last button clicked, which is lit when the reply to a mode write arrives.
	 */
	private Button btn_cf, btn_ljbf, btn_yd, btn_zjbf, btn_now = null;
	/**
	 * isSettingYd marks that the last click was the night-light button, and isSettingYdOpen holds
	 * the light's known state, which picks the next command.
	 */
	private boolean isSettingYd = false, isSettingYdOpen = false;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		btn_cf = (Button) findViewById(R.id.btn_cf);
		btn_ljbf = (Button) findViewById(R.id.btn_ljbf);
		btn_yd = (Button) findViewById(R.id.btn_yd);
		btn_zjbf = (Button) findViewById(R.id.btn_zjbf);

		btn_cf.setOnClickListener(this);
		btn_ljbf.setOnClickListener(this);
		btn_yd.setOnClickListener(this);
		btn_zjbf.setOnClickListener(this);

		btn_cf.setTag(null);
		btn_ljbf.setTag(null);
		btn_yd.setTag(null);
		btn_zjbf.setTag(null);

		MainActivity.handlers[MainActivity.HOME] = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MessageState.MSG_READ_DATA:
					initMsg(msg.obj);
					break;
				case 2:
				case 3:
					MessageUtils.alertMsg(HomeActivity.this, msg.what);
					break;
				default:
					break;
				}
			}
		};
	}

	private void initMsg(Object obj) {
		if (obj != null) {
			String data = obj.toString();
			// Frames under 24 characters are ignored; the rest lose 18 leading and 6 trailing
			// characters.
			if (data.length() >= 24) {
				data = data.substring(18, data.length() - 6);
				if (data.length() >= 12
						&& "310000000000".equals(data.substring(0, 12))) {
					// 系统信息
					setMapValue(data);

					// An imei field other than "00" raises alert kind 2.
					if (!isIMEI_OK) {
						MessageUtils.alertMsg(HomeActivity.this, 2);
					}

					// Mode "00", "01" and "02" light up the arm-now, disarm and third mode
					// buttons, once all three are cleared.
					setBtnBg(btn_cf, false);
					setBtnBg(btn_ljbf, false);
					setBtnBg(btn_zjbf, false);
					if (systemState.get("xtms").equals("00")) {
						setBtnBg(btn_ljbf, true);
					}
					if (systemState.get("xtms").equals("01")) {
						// 撤防
						setBtnBg(btn_cf, true);
					}
					if (systemState.get("xtms").equals("02")) {
						setBtnBg(btn_zjbf, true);
					}

					if (systemState.get("ydkg").equals("01")) {
						// 夜灯开启
						isSettingYdOpen = true;
						setBtnBg(btn_yd, true);
					} else {
						// 夜灯关闭
						isSettingYdOpen = false;
						setBtnBg(btn_yd, false);
					}

				} else if (data.length() >= 6
						&& "320000".equals(data.substring(0, 6))) {
					// app与单元机同步
					if (isSettingYd) {
						if (data.length() > 22) {
							isSettingYdOpen = data.substring(20, 22).equals(
									"01");
							setBtnBg(btn_yd, isSettingYdOpen);
						}
					} else {
						setBtnBg(btn_cf, false);
						setBtnBg(btn_ljbf, false);
						setBtnBg(btn_zjbf, false);
						setBtnBg(btn_now, true);
					}
				} else if (data.length() >= 6
						&& "330000".equals(data.substring(0, 6))) {
					// 通知
					if (data.length() >= 8) {
						// Notification code "02" means the light turned on and "03" that it turned
						// off; any other code leaves the button untouched.
						String s = data.substring(6, 8);
						if ("02".equals(s)) {
							// 夜灯开启
							isSettingYdOpen = true;
						} else if ("03".equals(s)) {
							// 夜灯关闭
							isSettingYdOpen = false;
						} else {
							return;
						}
						setBtnBg(btn_yd, isSettingYdOpen);
					}
				}
			}
		}
	}

	private void setBtnBg(Button btn, boolean isSelect) {
		if (isSelect) {
			btn.setText(R.string.home_exe_open);
			btn.setTextColor(getResources().getColor(
					R.color.btn_exeing_text_color));
			btn.setBackgroundResource(R.drawable.executing_2);
		} else {
			btn.setText(R.string.home_exe_close);
			btn.setTextColor(getResources().getColor(R.color.btn_exe_text_color));
			btn.setBackgroundResource(R.drawable.executing_1);
		}
	}

	/**
	 * Offsets count from the start of the payload, including its 12-character prefix, so the mode
	 * is characters 12 to 14. The imei field defaults to "00" when the payload is 25 characters or
	 * fewer, and that counts as OK.
	 */
	public static void setMapValue(String data) {
		systemState = new HashMap<String, String>();
		systemState.put("code", data);
		systemState.put("xtms", data.substring(12, 14)); // 系统模式
		systemState.put("bfys", data.substring(14, 16)); // 布防延时
		systemState.put("yl", data.substring(16, 18));
		systemState.put("yd", data.substring(18, 20));
		systemState.put("ydkg", data.substring(20, 22)); // 夜灯开关：01 开，00关
		systemState.put("ydld", data.substring(22, 24)); // 夜灯亮度
		systemState.put("imei", data.length() > 25 ? data.substring(24, 26)
				: "00"); // imei（模块）

		isIMEI_OK = systemState.get("imei").equals("00");
	}

	@Override
	public void onClick(View v) {
		btn_now = (Button) v;
		// Cleared on every click, so only a night-light click marks the next reply as a light
		// change.
		isSettingYd = false;
		switch (v.getId()) {
		case R.id.btn_ljbf:
			// 立即布防
			MessageUtils.appToMcu("32", "000000000000FFFFFFFF");
			break;
		case R.id.btn_cf:
			// 撤防
			MessageUtils.appToMcu("32", "0000000001FFFFFFFFFF");
			break;
		case R.id.btn_zjbf:
			MessageUtils.appToMcu("32", "0000000002FFFFFFFFFF");
			break;
		case R.id.btn_yd:
			// 夜灯
			isSettingYd = true;
			// The light command sends "01" to switch on or "00" to switch off, the opposite of the
			// current state.
			String data = "00000000FFFFFFFF01FF";
			if (isSettingYdOpen) {
				data = "00000000FFFFFFFF00FF";
			}
			MessageUtils.appToMcu("32", data);
			break;
		default:
			break;
		}
	}

	private void exit() {
		String msg = getResources().getString(R.string.alert_exit);

		AlertDialog.Builder ab = new AlertDialog.Builder(this)
				.setTitle(R.string.alert_title).setIcon(R.drawable.xw)
				.setMessage(msg).setNegativeButton(R.string.alert_btn2, null)
				.setPositiveButton(R.string.alert_btn1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessageUtils.mBluetoothUtils.checkGattConnected();

						HomeActivity.this.finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		AlertDialog ad = ab.create();
		ad.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key down and key up, but only key down opens the exit dialog,
		// so one press gives one dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				exit();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
