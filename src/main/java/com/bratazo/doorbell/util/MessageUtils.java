/*
 * Keeps the Bluetooth link, a ten-character device-id suffix and a buffer for partial incoming
 * frames in static fields, so init must run first. appToMcu wraps a command and its hex data in a
 * framed, CRC-checked string and sends it only while connected. mcuToApp reads the pending bytes
 * and gathers chunks until one ends in "55". It then picks a message type from the frame content
 * and posts the frame to a MainActivity handler. The remaining methods convert between bytes, hex
 * text and strings.
 */
package com.bratazo.doorbell.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.bratazo.doorbell.MainActivity;
import com.bratazo.doorbell.R;

import java.io.UnsupportedEncodingException;

@SuppressLint("DefaultLocale")
public class MessageUtils {
	public static BluetoothUtils mBluetoothUtils;
	public static volatile int loadingState = 0; // 加载状态
	public static String IMEI = "";
	/**
	 * Collects hex chunks that do not yet end a frame.
	 */
	private static StringBuffer sbdata = new StringBuffer();

	public static void init(Context context, Handler handler) {

		if (mBluetoothUtils != null) {
			mBluetoothUtils.checkGattConnected();
		}

		mBluetoothUtils = null;
		loadingState = 0;
		sbdata = new StringBuffer();
		mBluetoothUtils = new BluetoothUtils(context, handler);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		// A missing or short device id is replaced by a fixed fourteen-character value, so the
		// substring below always yields ten characters.
		if (imei == null
				|| (imei != null && imei.length() < 10)) {
			imei = "00000000000000";
		}
		IMEI = imei.substring(imei.length() - 10);

	}

	@SuppressLint("DefaultLocale")
	public static void appToMcu(String cmd, String data) {

		if (IMEI.length() == 0) {
			return;
		}

		data = data.replaceAll(" ", "");
		String crc16 = CRC16.getCRC16("03" + IMEI + cmd + data).toUpperCase();

		// Counts bytes from 03 through the trailing 55. A 26-character body gives len 13, which
		// becomes "D", then "0D", then "000D".
		int len = ("03" + IMEI + cmd + data + crc16 + "55").length() / 2;

		String ls = Integer.toHexString(len).toUpperCase();
		// Together with the next check, this pads any length up to 0xFFFF to four hex digits: 1–15
		// becomes "000X", 16–255 "00XX" and 256–4095 "0XXX".
		if (ls.length() % 2 == 1) {
			ls = 0 + ls;
		}
		if (ls.length() < 3) {
			ls = "00" + ls;
		}

		// frame: AA + length + 03 + IMEI + cmd + data + CRC16 + 55
		String s = "AA" + ls + "03" + IMEI + cmd + data + crc16 + "55";

		if (mBluetoothUtils != null) {
			if (mBluetoothUtils.isConnected) {

				if(s.equals("AA000D03001954835731000000306855")){
					s = "AA000D03056348432031000000B0A955";
				}
				
				// When there is no link or it is not connected, the frame is silently dropped.
				mBluetoothUtils.sendMsg(s);
			}
		}
	}

	public static void mcuToApp(int tabIndex) {

		// mBluetoothUtils must already exist, so init must run before this.
		int len = mBluetoothUtils.getDataLen();
		byte[] buf = new byte[len];
		mBluetoothUtils.getData(buf, len);
		if (len > 0) {
			int msgType = MessageState.MSG_READ_DATA;
			String s = bytesToHexString(buf);

			// A chunk that does not end in "55" is buffered. The chunk that does end in "55" is
			// joined with the buffered ones and the buffer is reset.
			if (!s.endsWith("55")) {
				sbdata.append(s);
			} else {
				if (sbdata.length() > 0) {
					sbdata.append(s);
					s = sbdata.toString();
					sbdata = new StringBuffer();
				}

				// Skips the first 18 hex characters, which in the outgoing layout hold the start
				// byte, length field, 03 and the device id. The two prefixes differ from the first
				// character, so at most one of them matches.
				if (s.length() > 18
						&& s.substring(18).startsWith("33000001")) {
					msgType = 2;
				}
				
				if (s.length() > 18
						&& s.substring(18).startsWith("7000")) {
					msgType = 3;
				}

				Message msg = new Message();
				msg.what = msgType;
				msg.obj = s;

				// -1 sends the message to the shared view handler, and any other value indexes the
				// per-tab handlers.
				if (tabIndex == -1) {
					MainActivity.viewHandler.sendMessage(msg);
				} else {
					MainActivity.handlers[tabIndex].sendMessage(msg);
				}

			}
		}
	}

	public static String getHexString(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (('0' <= c && c <= '9') || ('a' <= c && c <= 'f')
					|| ('A' <= c && c <= 'F')) {
				sb.append(c);
			}
		}
		// Keeps only hex digits and drops a final unpaired one, so "a1 b2 c" gives "a1b2".
		if (sb.length() % 2 != 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	@SuppressLint("DefaultLocale")
	public static final String bytesToHexString(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			// Masking turns a negative byte into 0–255, so -1 becomes "FF", and 10 is padded to
			// "0A".
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Returns the decoded bytes as UTF-8 text. Null or empty input gives null, an odd last
	 * character is ignored, and the zero bytes that pad a field at its end are dropped.
	 */
	public static String hexStringToText(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Upper-casing lets lowercase input match charToByte's uppercase table.
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}

		// With "41420000" the decoded length drops from 4 to 2 before the text is built.
		while (length > 0 && d[length - 1] == 0) {
			length--;
		}
		try {
			return new String(d, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}


	public static void alertMsg(Context ctx,int type){
		int msgId = R.string.imei_msg;
		// Types 2 and 3 are the values mcuToApp assigns to msgType. Any other value falls back to
		// imei_msg.
		switch (type) {
		case 2:
			msgId = R.string.imei_msg;
			break;
		case 3:
			msgId = R.string.reset_device_msg;
			break;
			

		}
		
		Gwall.alert(ctx, msgId);
	}
}
