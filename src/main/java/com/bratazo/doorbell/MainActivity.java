/*
 * Hosts three tab pages (home, equipment, setting) under a radio-button bar and passes Bluetooth
 * events between MessageUtils and those pages. onCreate builds the tabs, tries to switch Bluetooth
 * on, registers mHandler with MessageUtils and opens DeviceListActivity; a device chosen there
 * comes back through onActivityResult, which shows the loading screen. mHandler turns connection
 * and data events into state text and forwards read data through MessageUtils.mcuToApp. Pages
 * publish their own handlers into the static handlers array, indexed by the tab constants, so tab
 * switching and data delivery depend on those pages having registered first.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bratazo.doorbell.util.BluetoothUtils;
import com.bratazo.doorbell.util.Gwall;
import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

@SuppressLint("ShowToast")
public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Tab indices; they follow the order of the addTab calls in onCreate and also index handlers
	 * and titleNames.
	 */
	public static final int HOME = 0;
	public static final int EQUIPMENT = 1;
	public static final int SETTING = 2;
	private static RadioGroup radioGroup;
	/**
	 * onCheckedChanged treats -1 as no earlier choice; otherwise it compares this with the checked
	 * radio view id to ignore reselection.
	 */
	private static int selectIndex = 0;
	/**
	 * Index of the visible tab; it picks which handlers slot gets MSG_CHANGE_TAB and which page
	 * DATA_READED targets.
	 */
	public static int NOW = selectIndex;
	private static TabHost mHost = null;
	/**
	 * Guards against opening the device list twice. It is cleared once a connection completes
	 * (DEVICE_CONNECTED).
	 */
	public static boolean isShowScanWindow = false;// 标记是否打开了扫描窗口
	private Toast toast;

	private static int[] titleNames;
	private String mDeviceName = "";
	private String state = "";
	/**
	 * Six slots written by the pages themselves, each null until its page registers; volatile
	 * makes a slot written on one thread visible to others.
	 */
	public static volatile Handler[] handlers;
	/**
	 * While non-null, DATA_READED routes data with index -1 instead of NOW; SettingActivity clears
	 * it when a result comes back.
	 */
	public static Handler viewHandler;
	private static TextView title;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.lable_home);
		// Must exist before any page's onCreate stores its handler here; recreating the activity
		// replaces every slot.
		handlers = new Handler[6];
		titleNames = new int[] { R.string.lable_home, R.string.lable_equipment,
				R.string.lable_setting };
		// Without BLE the activity finishes early. mHost, radioGroup and toast stay null.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_msg, Toast.LENGTH_LONG).show();
			finishAffinity();
		} else {
			mDeviceName = getStateString(R.string.disconnect);
			state = mDeviceName;
			mHost = getTabHost();
			mHost.addTab(mHost.newTabSpec("home").setIndicator("home")
					.setContent(new Intent(this, HomeActivity.class)));
			mHost.addTab(mHost.newTabSpec("equipment")
					.setIndicator("equipment")
					.setContent(new Intent(this, EquipmentActivity.class)));
			mHost.addTab(mHost.newTabSpec("setting").setIndicator("setting")
					.setContent(new Intent(this, SettingActivity.class)));
			radioGroup = (RadioGroup) findViewById(R.id.main_radio);
			radioGroup.setOnCheckedChangeListener(this);
			// Clicks the radio button at index NOW so onCheckedChanged runs for the starting tab.
			radioGroup.getChildAt(NOW).performClick();
			// Created once here; onActivityResult only replaces its text before showing it.
			toast = Toast.makeText(this, state, Toast.LENGTH_LONG);
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				boolean success = bluetoothAdapter.enable();
				// Only if enable() returns false and the adapter is still off does it fall back to
				// the system enable dialog under request code 1.
				if (!success && !bluetoothAdapter.isEnabled()) {
					Intent mIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(mIntent,
							1);// 设置返回码为1
				}
			}
			// Runs right away, even while the adapter may still be switching on.
			initBluetooth();
		}
	}

	private void initBluetooth() {
		// Gives mHandler to MessageUtils so Bluetooth events return here; this runs again from the
		// scan menu and on CONNECTED_CLOSE.
		MessageUtils.init(this, mHandler);
		if (!isShowScanWindow) {
			isShowScanWindow = true;
			Intent i = new Intent(MainActivity.this, DeviceListActivity.class);
			startActivityForResult(i, 0);
		}
	}

	/*
	 * 显示加载布局
	 */
	private void showLoading() {
		// Marks loading as active; hideLoading clears it unless it holds 55.
		MessageUtils.loadingState = 1;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClass(this, LoadingActivity.class);
		if (MessageUtils.loadingState > 0) {
			startActivity(intent);
		}
	}

	/*
	 * 隐藏加载布局
	 */
	public static void hideLoading() {
		// Acts only while loading is active and not 55, so repeated DATA_READED events send
		// message 88 once per showLoading.
		if (MessageUtils.loadingState > 0
				&& MessageUtils.loadingState != 55) {
			MessageUtils.loadingState = 0;
			// Slot 5 may still be null; then only the loading state is reset.
			if (handlers[5] != null) {
				Message msg = new Message();
				msg.what = 88;
				handlers[5].sendMessage(msg);
			}
		}
	}

	/*
	 * 从扫描页面返回的结果值，用于显示连接信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry extras show loading and a toast with the chosen deviceName;
		// other results are ignored.
		if (data != null && data.getExtras() != null) {
			showLoading();
			String deviceName = data.getExtras().getString("deviceName");
			toast.setText(deviceName);
			toast.show();
		}
	}

	private String getStateString(int str) {
		return this.getResources().getString(str);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Message msg = new Message();
		msg.what = MessageState.MSG_CHANGE_TAB;
		// If the current tab has no handler yet, nothing happens, including no tab switch.
		// Otherwise it gets MSG_CHANGE_TAB before leaving.
		if (handlers[NOW] != null) {// 当切换界面前要进行的操作。
			handlers[NOW].sendMessage(msg);
			// After the first switch, selectIndex holds a radio view id. Reselecting the same
			// button returns, but only after MSG_CHANGE_TAB has been sent.
			if (selectIndex == -1) {
				selectIndex = checkedId;
			} else {
				if (selectIndex == checkedId) {
					return;// 选择同一个单选按钮则不执行。
				} else {
					selectIndex = checkedId;
				}
			}
			// Each case sends a query to the device, switches the tab and records NOW; an id not
			// listed leaves NOW unchanged, but the title is still refreshed.
			switch (checkedId) {// 通个RediaButton，切换View页面
			case R.id.radio_home:// 设置主窗页面查询指令
				MessageUtils.appToMcu("31", "000000");
				mHost.setCurrentTab(HOME);// 跳转至主窗
				NOW = HOME;
				break;
			case R.id.radio_equipment:// 切换到查询页面查询指令
				MessageUtils.appToMcu("30", "00");
				mHost.setCurrentTab(EQUIPMENT);// 跳转至查询
				NOW = EQUIPMENT;
				break;
			case R.id.radio_setting:// 切换到设置页面查询指令
				MessageUtils.appToMcu("31", "000000");
				mHost.setCurrentTab(SETTING);// 跳转至设置
				NOW = SETTING;
				break;
			}
			title.setText(titleNames[NOW]);
		}
	}

	/*
	 * 设置按钮上的文本。
	 */
	public void setButtonLable(int id, String lable) {
		RadioButton radioButton = (RadioButton) findViewById(id);
		if (radioButton != null) {
			radioButton.setText(lable);
		}
	}

	/*
	 * 通过radioButton的索引设置选定的index
	 */
	public static void setSelectIndex(int radioIndex, int tabIndex) {
		// A radio index goes through a click and so through onCheckedChanged and its query; -1
		// switches tabs directly, with no notice to the old page and no query. As a static method
		// it needs onCreate to have set radioGroup, mHost and title.
		if (radioIndex != -1) {
			radioGroup.getChildAt(radioIndex).performClick();
		} else {
			mHost.setCurrentTab(tabIndex);
			NOW = tabIndex;
			title.setText(titleNames[NOW]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 are matched in onOptionsItemSelected.
		menu.add(1, 1, 1, R.string.menu_scan);
		menu.add(2, 2, 2, R.string.menu_state);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 1:
			// Returns to home before opening the device list. initBluetooth opens it only if it is
			// not already showing.
			setSelectIndex(HOME,HOME);
			initBluetooth();
			break;
		case 2:
			// Shows the last device name and the last state text that mHandler recorded.
			Gwall.alert(MainActivity.this,
					mDeviceName + ":" + state);
			break;
		}
		return true;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Event codes arrive from MessageUtils, which received this handler in initBluetooth.
			switch (msg.what) {
			case BluetoothUtils.DEVICE_SCAN_STARTED:
				state = getStateString(R.string.DEVICE_SCAN_STARTED);
				// Opens the device list only when it is not already open and no device is
				// connected.
				if (!isShowScanWindow && !MessageUtils.mBluetoothUtils.isConnected) {
					Intent i = new Intent(MainActivity.this, DeviceListActivity.class);
					if (!isShowScanWindow) {
						isShowScanWindow = true;
						startActivityForResult(i, 0);
					}
				}
				break;
			case BluetoothUtils.DEVICE_CONNECTED:
				mDeviceName = MessageUtils.mBluetoothUtils.getDeviceName();
				Log.e("11", "连接完成" + mDeviceName);
				isShowScanWindow = false;
				break;
			case BluetoothUtils.DATA_READED:// 读取特征数据后数据处理
				hideLoading();
				state = getStateString(R.string.DATA_READED);
				// While viewHandler is set, data is sent with index -1 rather than with the
				// current tab.
				if (viewHandler != null) {
					MessageUtils.mcuToApp(-1);
				} else {
					MessageUtils.mcuToApp(NOW);// 将获得的指果通知给View层
				}
				break;
			case BluetoothUtils.DEVICE_SCAN_STOPPED:
				state = getStateString(R.string.DEVICE_SCAN_STOPPED);
				break;
			case BluetoothUtils.DEVICE_SCAN_COMPLETED:
				if (msg.obj != null) {
					Gwall.alert(MainActivity.this, msg.obj.toString());
				}
				state = getStateString(R.string.DEVICE_SCAN_COMPLETED);
				break;
			case BluetoothUtils.DATA_SENDED:
				state = getStateString(R.string.DATA_SENDED);
				Message msg2 = new Message();
				msg2.what = 1;
				// Tells the home page (what 1) after every send; this expects handlers[HOME] to be
				// registered already.
				handlers[HOME].sendMessage(msg2);
				break;
			case BluetoothUtils.CHARACTERISTIC_ACCESSIBLE:
				state = getStateString(R.string.CHARACTERISTIC_ACCESSIBLE);
				// Once the characteristic is usable, sends the same query as the home and setting
				// tabs to fetch the first state.
				MessageUtils.appToMcu("31", "000000");
				break;
			case BluetoothUtils.ENABLE_BLUETOOTH_NO:
				// If the user declined, the adapter is switched on directly and a scan starts.
				if (MessageUtils.mBluetoothUtils.mBleAdapter != null) {// 设置blue牙设印开启
					MessageUtils.mBluetoothUtils.mBleAdapter.enable();
					MessageUtils.mBluetoothUtils.scanBleDevice(true);// 扫描蓝牙设备
				}
				break;
			case BluetoothUtils.ENABLE_BLUETOOTH_YES:
				MessageUtils.mBluetoothUtils.scanBleDevice(true);
				break;
			case BluetoothUtils.DEVICE_SCAN_COMPLETED2:
				if (msg.obj != null) {
					Gwall.alert(MainActivity.this, msg.obj.toString());
				}
				state = getStateString(R.string.DEVICE_SCAN_COMPLETED2);
				break;
			case BluetoothUtils.CONNECTED_CLOSE://开始手机和蓝牙的连接。
				// Restarts the scan flow after the connection closes.
				initBluetooth();
				break;
			case 77:
				showLoading();
				break;
			case 99:
				exitApp();
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls checkGattConnected, then ends the whole process, so static fields such as handlers
		// and isShowScanWindow start fresh on the next launch.
		MessageUtils.mBluetoothUtils.checkGattConnected();
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(0);
	}

	private void exitApp() {
		// Triggered by message 99; same shutdown as onDestroy, with finish first.
		MessageUtils.mBluetoothUtils.checkGattConnected();
		finish();
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(0);
	}

	private void exit() {
		// Confirming calls checkGattConnected, finishes and kills the process; the negative button
		// only dismisses the dialog.
		String msg = getResources().getString(R.string.alert_exit);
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

	/*
	 * 拦截返回按钮。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Back is consumed on both down and up so the default finish never runs; only the down
		// event opens the dialog, so one press shows one dialog.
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
