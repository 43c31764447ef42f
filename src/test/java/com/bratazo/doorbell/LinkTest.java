/*
 * Covers the link from start to frames: the first screen and its request for the device list, the
 * scan, the tap that connects and turns on notifications, and the byte layout and 20-byte chunks
 * of written frames. Also covers a hub without service fee0 and the notices the hub sends. The hub
 * records each taken frame's payload in received, which most checks read. written returns the
 * bytes last written on the gatt, before the hub joins any chunks.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratazo.doorbell.host.Phone;
import com.bratazo.doorbell.util.DeviceListAdapter;
import com.bratazo.doorbell.util.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Start, scan, connect and frames. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	@Test
	public void startShowsTabsAndAsksForTheDeviceList() throws Exception {
		Phone phone = new Phone(true);
		TextView title = phone.main.findViewById(R.id.title_text);
		assertEquals("Home", title.getText().toString());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals("8035643809", MessageUtils.IMEI);
		// On start MainActivity asks for DeviceListActivity with request code 0.
		IntentForResult asked = shadowOf((Activity) phone.main).getNextStartedActivityForResult();
		assertEquals(0, asked.requestCode);
		assertEquals(DeviceListActivity.class.getName(), asked.intent.getComponent().getClassName());
		phone.main.findViewById(R.id.radio_setting).performClick();
		assertEquals("Settings", title.getText().toString());
		// After the settings tab opens, MainActivity.handlers holds a handler at index 2.
		assertNotNull(MainActivity.handlers[2]);
	}

	@Test
	public void startWithoutBleToastsAndFinishes() throws Exception {
		Phone phone = new Phone(false);
		assertEquals(phone.main.getString(R.string.ble_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.main.isFinishing());
	}

	@Test
	public void scanListsTheHubOnceAndDotsTheTitle() throws Exception {
		Phone phone = new Phone(true);
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		TextView title = list.findViewById(R.id.title_text);
		phone.idle(1.2);
		assertEquals("Searching..", title.getText().toString());
		// The hub advertises once a second, yet the list keeps one row for its address.
		phone.idle(5);
		ListView hubs = list.findViewById(R.id.deviceList);
		assertEquals(1, hubs.getCount());
		Map<?, ?> row = (Map<?, ?>) hubs.getItemAtPosition(0);
		assertEquals("e doorbell 1", row.get("deviceName"));
		assertEquals("00:11:22:33:44:55", row.get("deviceAddress"));
		assertTrue(MessageUtils.mBluetoothUtils.mScanning);
		DeviceListAdapter adapter = new DeviceListAdapter(list);
		adapter.addDevice(phone.hub.device);
		adapter.addDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
		// The second device has no name. Passing the first row's view back in checks that a
		// recycled view shows an empty name instead of keeping the old one.
		View recycled = adapter.getView(0, null, hubs);
		adapter.getView(1, recycled, hubs);
		assertEquals("", ((TextView) recycled.findViewById(R.id.device_name)).getText().toString());
	}

	@Test
	public void tapConnectsAndTheStatusClosesTheLoadingScreen() throws Exception {
		Phone phone = new Phone(true);
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		phone.idle(1.5);
		shadowOf((ListView) list.findViewById(R.id.deviceList)).performItemClick(0);
		assertTrue(list.isFinishing());
		assertFalse(MessageUtils.mBluetoothUtils.mScanning);
		phone.finished(list, phone.main);
		assertEquals("e doorbell 1", ShadowToast.getTextOfLatestToast());
		LoadingActivity loading = phone.open(LoadingActivity.class);
		assertFalse(loading.isFinishing());
		phone.idle(1);
		assertTrue(phone.hub.notifying);
		// The first payload once notifications are on is the status query, cmd 31 with data
		// 000000.
		assertEquals("31000000", phone.hub.received.get(0));
		assertTrue(loading.isFinishing());
		Button disarm = Connected.tab(phone, R.id.btn_cf);
		// The hub's stored mode is 01, which lights the disarm button.
		assertEquals("On", disarm.getText().toString());
	}

	@Test
	public void framesCarryLengthAndCrcAndAreSentIn20ByteWrites() throws Exception {
		Phone phone = Connected.phone();
		MessageUtils.IMEI = "0563484320";
		MessageUtils.appToMcu("31", "000000");
		// The frame is AA, then length 000D, then 13 bytes: 03, five IMEI bytes, four payload
		// bytes, the CRC B0A9 with its low byte first, and 55.
		assertEquals("AA000D03056348432031000000B0A955", written(phone));
		phone.idle(1);
		MessageUtils.IMEI = "0019548357";
		MessageUtils.appToMcu("31", "00 00 00");
		// Neither the new IMEI nor the spaces in the data change the bytes last written.
		assertEquals("AA000D03056348432031000000B0A955", written(phone));
		phone.idle(1);
		Connected.tab(phone, R.id.btn_ljbf).performClick();
		phone.idle(1);
		// The mode frame is 23 bytes: AA, two length bytes, 03, five IMEI bytes, eleven payload
		// bytes, two CRC bytes and 55. It goes out in a write of 20 bytes and then one of 3, so
		// the last write is the CRC and 55.
		assertEquals("363B55", written(phone));
		assertEquals("32000000000000FFFFFFFF", Connected.last(phone));
		int taken = phone.hub.received.size();
		// The two taps come with no pause while the hub still reports writes as busy, yet both
		// payloads must arrive, in order.
		Connected.tab(phone, R.id.btn_cf).performClick();
		Connected.tab(phone, R.id.btn_zjbf).performClick();
		phone.idle(1);
		assertEquals(List.of("320000000001FFFFFFFFFF", "320000000002FFFFFFFFFF"),
				phone.hub.received.subList(taken, phone.hub.received.size()));
	}

	@Test
	public void aDeviceWithoutFee0IsNotUsedAndTheScanGoesOn() throws Exception {
		Phone phone = new Phone(true);
		// This interceptor is set after the hub's, so the hub's setup never runs. The gatt offers
		// only a random service, and the test sends the connection notice itself.
		shadowOf(phone.hub.device).setGattConnectionInterceptor(gatt -> shadowOf(gatt)
				.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)));
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		phone.idle(1.5);
		shadowOf((ListView) list.findViewById(R.id.deviceList)).performItemClick(0);
		shadowOf(MessageUtils.mBluetoothUtils.mBluetoothGatt).notifyConnection(phone.hub.device.getAddress());
		phone.idle(4);
		assertTrue(MessageUtils.mBluetoothUtils.mScanning);
	}

	@Test
	public void hubNoticesShowAlertsAndBadFramesGoUnanswered() throws Exception {
		Phone phone = Connected.phone();
		int taken = phone.hub.received.size();
		// The two bytes where the CRC belongs are 0000, the hub's check rejects them, and so no
		// payload is taken and nothing is answered.
		MessageUtils.mBluetoothUtils.sendMsg("AA000D03" + MessageUtils.IMEI + "310000000000" + "55");
		phone.idle(1);
		assertEquals(taken, phone.hub.received.size());
		// Notice 33 with status 01 tells the app that the hub refuses this phone.
		phone.hub.refusePhone();
		phone.idle(1);
		assertEquals(phone.main.getString(R.string.imei_msg), Connected.text(Connected.dialog()));
		phone.hub.reset();
		phone.idle(1);
		assertEquals(phone.main.getString(R.string.reset_device_msg), Connected.text(Connected.dialog()));
	}

	private static String written(Phone phone) {
		return MessageUtils.bytesToHexString(shadowOf(MessageUtils.mBluetoothUtils.mBluetoothGatt).getLatestWrittenBytes());
	}
}
