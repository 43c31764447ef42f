/*
 * Checks the tab bar, the options menu, the exit question and a dropped link. Each tab switch must
 * send its query before the looper runs. The menu shows a read state and scans again, yes on the
 * exit question closes the gatt, and a link the hub drops brings back the device list. BACK is
 * shared with the other tests that press back.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bratazo.doorbell.host.Phone;
import com.bratazo.doorbell.util.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tabs and menu, exit and link loss. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndExitTest {
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void tabsQueryFirstAndTheMenuShowsStateAndScansAgain() throws Exception {
		Phone phone = Connected.phone();
		TextView title = phone.main.findViewById(R.id.title_text);
		int[] radios = { R.id.radio_equipment, R.id.radio_setting, R.id.radio_home };
		String[] titles = { "Devices", "Settings", "Home" };
		String[] queries = { "3000", "31000000", "31000000" };
		for (int i = 0; i < radios.length; i++) {
			int before = phone.hub.received.size();
			phone.main.findViewById(radios[i]).performClick();
			assertEquals(titles[i], title.getText().toString());
			// The query is written during the click, before any idle, so it is the first payload
			// after the count taken in before.
			assertEquals(queries[i], phone.hub.received.get(before));
			phone.idle(1);
		}
		shadowOf((Activity) phone.main).clickMenuItem(2);
		assertEquals("SPS-Doorbell:Data read", Connected.text(Connected.dialog()));
		phone.main.findViewById(R.id.radio_setting).performClick();
		shadowOf((Activity) phone.main).clickMenuItem(1);
		assertEquals("Home", title.getText().toString());
		int before = phone.hub.received.size();
		// After menu item 1 the app is scanning again, and connecting again sends a fresh status
		// query.
		Connected.connect(phone);
		assertTrue(phone.hub.received.subList(before, phone.hub.received.size()).contains("31000000"));
	}

	@Test
	public void backAsksAndYesClosesTheLink() throws Exception {
		Phone phone = new Phone(true);
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		list.dispatchKeyEvent(BACK);
		Connected.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.idle(0);
		assertTrue(list.isFinishing());
		// A fresh phone is built in the same test for the connected case.
		phone = Connected.phone();
		BluetoothGatt gatt = MessageUtils.mBluetoothUtils.mBluetoothGatt;
		phone.main.dispatchKeyEvent(BACK);
		Connected.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.idle(0);
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(phone.main.isFinishing());
	}

	@Test
	public void linkDroppedByTheHubOpensTheDeviceList() throws Exception {
		Phone phone = Connected.phone();
		// drop reports a disconnection from the hub's side, without any close by the app.
		phone.hub.drop();
		phone.idle(1);
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		phone.idle(1.5);
		assertEquals(1, ((ListView) list.findViewById(R.id.deviceList)).getCount());
	}
}
