/*
 * Wraps Android BLE for one link at a time: scanning posts found devices to scanHand, onSelected
 * connects to a chosen one, and the GATT callback discovers service fee0, takes characteristic
 * fee1 and turns on its notifications. Incoming notification bytes collect in dataBuffer and are
 * announced to handler as DATA_READED; outgoing hex text from sendMsg is queued in sendDataBuffer
 * and written 20 bytes at a time, one write in flight, with the writing flag passed between
 * writeData and the callbacks. Call initialize first, since it builds mGattCallback, the adapter
 * and the device list, and set scanHand before scanning.
 */
package com.bratazo.doorbell.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

public class BluetoothUtils {
	/**
	 * Only read here: every scan start and stop and every newly found device posts a message to
	 * it, so it must be set before scanning.
	 */
	public Handler scanHand;// 进行扫描

	/**
	 * Codes placed in msg.what of messages posted to handler, except FIND_DEVICE, FIND_START and
	 * FIND_STOP, which go to scanHand.
	 */
	public static final int DEVICE_SCAN_STARTED = 1;
	public static final int DEVICE_SCAN_STOPPED = 2;

	public static final int DEVICE_SCAN_COMPLETED = 3;
	public static final int DEVICE_CONNECTED = 4;
	public static final int DATA_SENDED = 5;
	public static final int DATA_READED = 6;
	public static final int CHARACTERISTIC_ACCESSIBLE = 7;

	public static final int ENABLE_BLUETOOTH_NO = 10;
	public static final int ENABLE_BLUETOOTH_YES = 11;
	public static final int DEVICE_SCAN_COMPLETED2 = 12;

	public static final int FIND_DEVICE = 15; // 扫描到设备
	public static final int FIND_START = 16;// 在进行扫描
	public static final int FIND_STOP = 17;// 在停止了扫描
	public static final int CONNECTED_CLOSE = 18;// 连接已断开

	public BluetoothAdapter mBleAdapter; // 定义一个本地bluetoothadapter实例
	public BluetoothGatt mBluetoothGatt;// BLE 协议

	/**
	 * The fee1 characteristic; null until service discovery finds it and again after
	 * checkGattConnected, and writeData sends nothing while it is null.
	 */
	private BluetoothGattCharacteristic mCharacteristic;

	private DeviceListAdapter mDeviceListAdapter;
	// 是否在扫描
	public boolean mScanning;
	private byte[] readedData;

	private String error_msg = null;
	/**
	 * Set true by onSelected as soon as connectGatt returns and by a fresh STATE_CONNECTED; it
	 * decides whether a drop reconnects or posts CONNECTED_CLOSE, and sendMsg refuses text while
	 * it is false.
	 */
	public boolean isConnected = false;
	/**
	 * Incoming notification bytes, at most 4096, drained through getData; sendDataBuffer holds
	 * outgoing bytes waiting for writeData, also at most 4096.
	 */
	private DataBuffer dataBuffer;
	private DataBuffer sendDataBuffer;
	// A write is out and not yet reported; the link takes one at a time.
	private boolean writing = false;
	public Context context;
	public Handler handler;

	public BluetoothUtils(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		dataBuffer = new DataBuffer(4096);
		sendDataBuffer = new DataBuffer(4096);
	}

	/**
	 * Called for each advertisement seen; addDevice skips a device already listed, so each device
	 * is posted once until the list is cleared on connect. getName() can return null, which string
	 * concatenation renders as "null".
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (mDeviceListAdapter.addDevice(device)) {
				mDeviceListAdapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.what = FIND_DEVICE;
				msg.obj = device.getName() + "###" + device.getAddress();
				scanHand.sendMessage(msg);
			}
		}
	};

	public BluetoothGattCallback mGattCallback = null;

	private void initGattCallback() {
		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {

				if (null != characteristic) {
					// A value larger than the free space is not stored by enqueue; the handler is
					// expected to drain with getDataLen and getData.
					dataBuffer.enqueue(characteristic.getValue(),
							characteristic.getValue().length);
					Message msg = new Message();
					msg.what = DATA_READED;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				// writeData runs after a failed write too, so the next queued chunk is still sent.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Message msg = new Message();
					msg.what = DATA_SENDED;
					handler.sendMessage(msg);
				}
				writing = false;
				writeData();
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				// Chunks queued while notification was being enabled go out now.
				writing = false;
				writeData();
			}

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				Log.e("1"," In onConnectionStateChange" + status
						+ " " + newState + " YES->2 NO->0");
				if (status == BluetoothGatt.GATT_SUCCESS)
					Log.e("1",
							"onConnectionStateChange:status ---> success");
				else {
					Log.e("1",
							"onConnectionStateChange:status ---> failed");
				}
				// While isConnected is false a drop triggers a reconnect; otherwise it is reported
				// once as CONNECTED_CLOSE.
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.e("1",
							"onConnectionStateChange ---> disconnected");
					// Cleared so a write that was out when the link dropped does not keep
					// writeData idle afterwards.
					writing = false;
					if(!isConnected)
						gatt.connect();
					else{
						isConnected=false;
						Message msg = new Message();
						msg.what = CONNECTED_CLOSE;
						handler.sendMessage(msg);
					}
				} else if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Acts only when no characteristic is held, that is on a fresh link or after
					// checkGattConnected; the device list is emptied before service discovery
					// starts.
					if (mCharacteristic == null) {
						Log.e("1",
								"onConnectionStateChange ---> connected");
						isConnected = true;
						Message msg = new Message();
						msg.what = DEVICE_CONNECTED;
						handler.sendMessage(msg);
						mDeviceListAdapter.clear();
						gatt.discoverServices();
					}
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				Log.e("1"," In onConnectionStateChange" + status);
				// fee0 and fee1 are 16-bit UUIDs written in the Bluetooth base UUID. Only the
				// first successful discovery is used, until checkGattConnected clears
				// mCharacteristic. A device without fee0 is not used, and the scan goes on.
				if ((status == BluetoothGatt.GATT_SUCCESS) && (mCharacteristic == null)) {
					String k_ServiceUUID = "0000fee0-0000-1000-8000-00805f9b34fb";
					String k_CharacterUUID = "0000fee1-0000-1000-8000-00805f9b34fb";
					BluetoothGattService mService = gatt
							.getService(UUID.fromString(k_ServiceUUID));
					if (mService == null) {
						return;
					}
					mCharacteristic = mService.getCharacteristic(UUID
							.fromString(k_CharacterUUID));
					setCharacteristicNotification();
					Message msg = new Message();
					msg.what = CHARACTERISTIC_ACCESSIBLE;
					handler.sendMessage(msg);
				}
			}

		};
	}

	/**
	 * Requires mBluetoothGatt and mCharacteristic to be set. The local call only enables delivery
	 * on the phone; writing the Client Characteristic Configuration descriptor asks the device
	 * itself to notify.
	 */
	public void setCharacteristicNotification() {
		String k_NotifyDescriptorUUID = "00002902-0000-1000-8000-00805f9b34fb";
		mBluetoothGatt.setCharacteristicNotification(mCharacteristic, true);
		BluetoothGattDescriptor descriptor = mCharacteristic
				.getDescriptor(UUID.fromString(k_NotifyDescriptorUUID));
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Chunks wait in sendDataBuffer until onDescriptorWrite reports this write.
		writing = true;
		if (!mBluetoothGatt.writeDescriptor(descriptor)) {
			writing = false;
		}
	}

	/**
	 * Each byte is widened with its sign, so 0x41 gives 'A' and a negative byte such as 0x80 gives
	 * U+FF80.
	 */
	public String asciiToString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < b.length; j++) {
			sb.append((char) b[j]);
		}
		return sb.toString();
	}

	/**
	 * Masking with 0xff makes each byte 0..255, so both nibble indexes stay within nums; {0x1F,
	 * 0xA0} gives "1F A0 " with a trailing space.
	 */
	public String bytesToString(byte[] b) {
		char[] nums = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			int a = b[i] & 0xff;
			sb.append(nums[a >>> 4]);
			sb.append(nums[a & 0xf]);
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * 检查蓝牙是否打开了
	 */
	public void checkBluetoothEnabled() {
		Message msg = new Message();
		// ENABLE_BLUETOOTH_NO is also posted when initialize has not yet set the adapter.
		if (mBleAdapter != null && mBleAdapter.isEnabled()) {
			msg.what = ENABLE_BLUETOOTH_YES;
		} else {
			msg.what = ENABLE_BLUETOOTH_NO;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 检查蓝牙设备 是否在扫描
	 */
	public void checkDeviceScanning() {
		// Toggles: a running scan is stopped, otherwise a new 3-second scan starts.
		if (mScanning) {
			scanBleDevice(false);
		} else {
			scanBleDevice(true);
		}
	}
	

	/**
	 * 检查 gatt 是否已经打开
	 * 
	 */
	public void checkGattConnected() {
		// The teardown runs only when connect() returns true; the references are dropped either
		// way, so the next onServicesDiscovered picks up the characteristic again and the next
		// STATE_CONNECTED posts DEVICE_CONNECTED.
		if ((mBluetoothGatt != null) && (mBluetoothGatt.connect())) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			isConnected = false;
		}
		
		mCharacteristic = null;
		mBluetoothGatt = null;
	}
	/**
	 * 从内存中取出数据 返回缓冲区剩余的空间
	 */
	public int getData(byte[] buf,int len){
		// Returns the free space left after copying, not the count copied: with 30 bytes queued,
		// getData(buf, 20) copies 20 and returns 4086. Call getDataLen first; buf must hold the
		// smaller of len and the stored count.
		return dataBuffer.dequeue(buf, len);
		
	}
	/**
	 * 获取内存中数据的长度
	 */
	public int getDataLen(){
		return dataBuffer.getSize();
	}
	/**
	 * 获取连接活动指定的设备的名字
	 */
	public String getDeviceName() {
		// Needs a live mBluetoothGatt, set by onSelected and cleared by checkGattConnected.
		return mBluetoothGatt.getDevice().getName();
	}
	public byte[]  getReadedData() {
		return readedData;
	}

	/**
	 * 初始化 BluetoothManager
	 */
	public void initialize() {
		// Any earlier connection is dropped before a new callback is built, so a connection made
		// afterwards uses the new callback.
		checkGattConnected();
		initGattCallback();
		mBleAdapter = ((BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mDeviceListAdapter = new DeviceListAdapter(context);

		checkBluetoothEnabled();
	}

	/**
	 * 初始化开始扫描 蓝牙 设备
	 */
	public synchronized void scanBleDevice(boolean ischeck) {

		// Restarting while a scan runs cancels its pending timeout and stops it without a restart,
		// then schedules a fresh 3-second timeout.
		if (ischeck) {// 在进行扫描
			if (mScanning) {
				handler.removeCallbacks(runnable); // 停止之前进行的扫描操作
				stopLeScan(false);// 停止扫描
			}
			handler.postDelayed(runnable, 3000);// 3秒以后操作该runnable 该操作只执行一次

			// Set even without an adapter, so the timeout still fires and runs stopLeScan.
			mScanning = true;

			if (mBleAdapter != null) {

				Log.e("scan", "开始扫描。。。");
				Message msg = new Message();
				msg.what = FIND_START;
				msg.obj = FIND_START;
				scanHand.sendMessage(msg);
				mBleAdapter.startLeScan(mLeScanCallback);
			}
			Message msg = new Message();
			msg.what = DEVICE_SCAN_STARTED;
			handler.sendMessage(msg);
		} else {// 在停止扫描
			mScanning = false;
			Log.e("scan", "停止扫描。。。");
			Message msg = new Message();
			msg.what = FIND_STOP;
			msg.obj = FIND_STOP;
			scanHand.sendMessage(msg);
			mBleAdapter.stopLeScan(mLeScanCallback);
			msg = new Message();
			msg.what = DEVICE_SCAN_STOPPED;
			handler.sendMessage(msg);
		}

	}

	/**
	 * With ischeck true, as when the timeout runs, a scan that ended with no connected
	 * characteristic starts again at once, so scanning repeats in 3-second rounds until one is
	 * found. The completion message is posted last, after any restart's FIND_START and
	 * DEVICE_SCAN_STARTED; it carries DEVICE_SCAN_COMPLETED when isConnected is true, else
	 * DEVICE_SCAN_COMPLETED2.
	 */
	public synchronized void stopLeScan(boolean ischeck) {
		if (mScanning) {
			handler.removeCallbacks(runnable); // 停止在进行的扫描操作
		}
		mScanning = false;
		if (mBleAdapter != null) {
			Log.e("scan", "停止扫描。。。");
			Message msg = new Message();
			msg.what = FIND_STOP;
			msg.obj = FIND_STOP;
			scanHand.sendMessage(msg);
			mBleAdapter.stopLeScan(mLeScanCallback);
			if (ischeck) {
				if ((!isConnected) || (mCharacteristic == null)) {
					scanBleDevice(true);
				}

			}
		}
		Message msg = new Message();
		msg.what = isConnected ? DEVICE_SCAN_COMPLETED : DEVICE_SCAN_COMPLETED2;
		msg.obj = error_msg;
		handler.sendMessage(msg);
	}

	/**
	 * Posted on handler with a 3000 ms delay, so it runs on that handler's thread.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			stopLeScan(true);
		}
	};
	

	/**
	 * position indexes the scanned device list, and autoConnect is false. isConnected turns true
	 * when connectGatt returns, before the link is up, so an early drop is posted as
	 * CONNECTED_CLOSE rather than retried, and sendMsg queues text that writeData holds until the
	 * characteristic is found.
	 */
	public boolean onSelected(int position) {
		BluetoothDevice d = mDeviceListAdapter.getDevice(position);
		Log.e("lianjie", "进行连接蓝牙。。。");
		mBluetoothGatt = d.connectGatt(context, false, mGattCallback);
		if (mBluetoothGatt == null) {
			Log.e("lianjie", "连接蓝牙失败。。。");
		} else {
			Log.e("lianjie", "连接蓝牙成功。。。");
			isConnected = true;
			return true;
		}

		return false;

	}


	/**
	 * A buf that exceeds the free queue space is discarded. writeData sends the first chunk unless
	 * a write is out, and later chunks go out from onCharacteristicWrite.
	 */
	public void sendToBuf(byte[] buf, int len) {
		sendDataBuffer.enqueue(buf, len);
		writeData();

	}

	/**
	 * Reads two hex digits per byte; an odd trailing digit is ignored, so "0A1" gives {0x0A}, and
	 * a pair that does not parse leaves 0 in its place, so "0AzZ" gives {0x0A, 0x00}.
	 */
	public byte[] stringToBytes(String s) {
		byte[] buf = new byte[s.length() / 2];

		for (int i = 0; i < buf.length; i++) {
			try {
				buf[i] = (byte) Integer
						.parseInt(s.substring(i * 2, i * 2 + 2), 16);

			} catch (NumberFormatException e) {

				e.printStackTrace();
			}
		}

		return buf;
	}
	/**
	 * 填入消息发送即可
	 */
	public boolean sendMsg(String msg) {
		// true only means the bytes were queued; each chunk that is written successfully is
		// reported later as DATA_SENDED.
		if (isConnected) {
			byte[] buff = stringToBytes(msg);
			sendToBuf(buff, buff.length);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 这个方法会将sendDataBuffer 中存储 最多20字节，取出进行发送
	 */
	public synchronized void writeData() {
		// The connect() call is part of the test; nothing is sent unless it returns true.
		if ((mBluetoothGatt != null) && (mBluetoothGatt.connect())) {

			if (mCharacteristic == null || writing) {
				return;
			}

			int len = sendDataBuffer.getSize();

			if (len == 0) {
				return;
			}
			// 20 bytes is the payload of one write at the default BLE ATT MTU; 45 queued bytes go
			// out as 20, 20 and 5, each later chunk started from onCharacteristicWrite.
			if (len > 20) {
				len = 20;
			}
			byte[] buf = new byte[len];

			// Bytes leave the queue before the write and are not requeued if writeCharacteristic
			// fails. No write is started while another is out, so a refusal is not for that.
			sendDataBuffer.dequeue(buf, len);
			mCharacteristic.setValue(buf);

			// Set first: the report of this write may come before writeCharacteristic returns.
			writing = true;
			try {
				boolean started = mBluetoothGatt
						.writeCharacteristic(mCharacteristic);
				if (!started) {
					writing = false;
				}
				Log.e("2221", "onConnectionStateChange ---> connected" + started);
			} catch (Exception e) {
				writing = false;
				e.printStackTrace();
				Log.e("122",e.getMessage());
			}

		}

	}

}
