/*
 * Stand-in for the BLE doorbell hub, a device that can't be had here. It plugs into Robolectric's
 * Bluetooth shadows: it advertises while the app scans, offers service fee0 with characteristic
 * fee1, joins the frames the app writes, drops those with a wrong CRC16, and answers the rest from
 * its own system state and device list, in notifications of at most 20 bytes.
 */
package com.bratazo.doorbell.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import com.bratazo.doorbell.util.CRC16;
import com.bratazo.doorbell.util.MessageUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Hub {
	static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
	static final UUID CHARACTERISTIC = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Payloads (cmd + data) of the frames taken, in order. */
	public final List<String> received = new ArrayList<String>();
	/** Mode, arm delay, volume, yd, night light, brightness: two hex digits each. */
	public final String[] system = { "01", "1E", "01", "00", "00", "02" };
	/** Device records by id: id, 00, type, name (32 digits), direction, ring, night light, 00. */
	public final Map<String, String> devices = new LinkedHashMap<String, String>();
	public boolean notifying;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> outgoing = new ArrayDeque<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;
	private String phone = "0000000000";
	private int nextId = 0x0101;

	public Hub(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		pair("01", "Doorbell", "03", "04");
		pair("02", "DoorSensor", "02", "00");
		pair("03", "Motion", "02", "00");
		pair("03", "Motion", "01", "00");
		pair("04", "Remote", "02", "00");
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!linked()) {
					for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
							shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
						callback.onLeScan(device, -60, new byte[0]);
					}
				}
				main.postDelayed(this, 1000);
			}
		});
	}

	public boolean linked() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** A device paired at the hub; the phone is told when a link is up. */
	public String pair(String type, String name, String direction, String ring) {
		String id = String.format("%04X", nextId++);
		String hex = MessageUtils.bytesToHexString(name.getBytes(StandardCharsets.UTF_8));
		devices.put(id, id + "00" + type + (hex + "00000000000000000000000000000000").substring(0, 32)
				+ direction + ring + "0000");
		if (linked()) {
			send("340000" + id);
		}
		return id;
	}

	/** The night light switched at the hub itself. */
	public void nightLight(boolean on) {
		system[4] = on ? "01" : "00";
		send("330000" + (on ? "02" : "03"));
	}

	public void refusePhone() {
		send("33000001");
	}

	public void reset() {
		send("7000");
	}

	/** The hub drops the link. */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		notifying = false;
		incoming.reset();
		outgoing.clear();
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		shadow.setGattCallback(new Link());
		main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 100);
	}

	/**
	 * Sees what the phone does on the link and hands every call on to the app's callback. Link
	 * changes come later, as a phone's Bluetooth stack sends them, and none once the app closed that gatt.
	 */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			main.post(() -> {
				if (!shadowOf(g).isClosed()) {
					app.onConnectionStateChange(g, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (NOTIFY.equals(descriptor.getUuid())) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			later(g, () -> app.onDescriptorWrite(g, descriptor, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue();
			later(g, () -> app.onCharacteristicWrite(g, c, status));
			incoming.write(value, 0, value.length);
			takeFrames();
		}

		/** As a phone's stack does, reports a write once it crossed the link and refuses the next write until then. */
		private void later(BluetoothGatt g, Runnable report) {
			shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
			main.postDelayed(() -> {
				shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
				report.run();
			}, 20);
		}
	}

	/** Joins chunks by the length field: AA, two length bytes, then that many bytes from 03 to 55. */
	private void takeFrames() {
		byte[] in = incoming.toByteArray();
		int start = 0;
		while (start < in.length && in[start] != (byte) 0xAA) {
			start++;
		}
		if (in.length - start < 3) {
			keep(in, start);
			return;
		}
		int end = start + 3 + ((in[start + 1] & 0xFF) << 8 | (in[start + 2] & 0xFF));
		if (in.length < end) {
			keep(in, start);
			return;
		}
		keep(in, end);
		String hex = MessageUtils.bytesToHexString(Arrays.copyOfRange(in, start, end));
		if (hex.length() >= 26 && hex.startsWith("03", 6) && hex.endsWith("55")) {
			String body = hex.substring(6, hex.length() - 6);
			if (CRC16.getCRC16(body).equalsIgnoreCase(hex.substring(hex.length() - 6, hex.length() - 2))) {
				phone = body.substring(2, 12);
				String payload = body.substring(12);
				received.add(payload);
				String reply = answer(payload.substring(0, 2), payload.substring(2));
				if (reply != null) {
					send(reply);
				}
			}
		}
		takeFrames();
	}

	private void keep(byte[] in, int from) {
		incoming.reset();
		incoming.write(in, from, in.length - from);
	}

	/** The reply payload: cmd, status (00 done, 01 refused), then the request's data with the hub's values. */
	private String answer(String cmd, String data) {
		String id = data.length() == 6 ? data.substring(2) : "";
		switch (cmd) {
		case "30":
			StringBuilder ids = new StringBuilder();
			for (String each : devices.keySet()) {
				ids.append(each);
			}
			return "3000" + data + String.format("%04X", devices.size()) + ids;
		case "31":
			if ("0000".equals(id)) {
				return "3100" + data + "00" + String.join("", system) + "00";
			}
			return devices.containsKey(id) ? "3100" + "00" + devices.get(id) : "3101" + data;
		case "32":
			if (data.length() == 20) {
				for (int i = 0; i < system.length; i++) {
					String field = data.substring(8 + 2 * i, 10 + 2 * i).toUpperCase();
					if (!"FF".equals(field)) {
						system[i] = field;
					}
				}
				return "3200" + data.substring(0, 8) + String.join("", system);
			}
			if (data.length() == 50 && devices.containsKey(data.substring(2, 6))) {
				devices.put(data.substring(2, 6), data.substring(2));
				return "3200" + data;
			}
			return "3201" + data;
		case "36":
			return (devices.remove(id) != null ? "3600" : "3601") + data;
		case "37":
			return (data.matches("0000000[0-9]") ? "3700" : "3701") + data;
		default:
			return null;
		}
	}

	/**
	 * Frames a payload and notifies it in chunks of at most 20 bytes, one per turn of the main looper,
	 * the first 20 ms later, so that a reply follows the report of the write that asked for it.
	 */
	private void send(String payload) {
		String body = "03" + phone + payload;
		body += CRC16.getCRC16(body).toUpperCase() + "55";
		String hex = "AA" + String.format("%04X", body.length() / 2) + body;
		byte[] frame = new byte[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		boolean idle = outgoing.isEmpty();
		for (int i = 0; i < frame.length; i += 20) {
			outgoing.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
		}
		if (idle) {
			main.postDelayed(this::notifyNext, 20);
		}
	}

	private void notifyNext() {
		byte[] chunk = outgoing.poll();
		if (chunk == null || !linked() || !notifying) {
			outgoing.clear();
			return;
		}
		characteristic.setValue(chunk);
		app.onCharacteristicChanged(gatt, characteristic);
		if (!outgoing.isEmpty()) {
			main.post(this::notifyNext);
		}
	}
}
