/*
 * Drives the devices tab of a connected phone against the hub. It opens the tab, reads each row's
 * label and icon from the list's item maps, and checks that a refresh, a delete and a pairing at
 * the hub change the rows. The helpers open and labels are shared with the properties tests, which
 * open a device from this list.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.bratazo.doorbell.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The devices tab. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	static ListView open(Phone phone) {
		phone.main.findViewById(R.id.radio_equipment).performClick();
		phone.idle(1);
		return Connected.tab(phone, R.id.equipmentList);
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row item is a map, and the label sits under the key spelled lable, so this
			// spelling must match the one the adapter uses.
			labels.add(((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("lable")));
		}
		return labels;
	}

	@Test
	public void listRefreshDeleteAndPairing() throws Exception {
		Phone phone = Connected.phone();
		ListView list = open(phone);
		assertEquals(List.of("Doorbell", "DoorSensor", "Motion", "Motion 1", "Remote"), labels(list));
		assertEquals(R.drawable.doorbell, ((Map<?, ?>) list.getItemAtPosition(0)).get("imageType"));
		assertEquals(R.drawable.pir_sensor, ((Map<?, ?>) list.getItemAtPosition(3)).get("imageType"));
		assertEquals(View.GONE, Connected.tab(phone, R.id.add_view).getVisibility());
		// Removing 0105 straight from the hub's map tells the app nothing, so Remote is dropped
		// only by the refresh tap, which queries the id list again.
		phone.hub.devices.remove("0105");
		Connected.tab(phone, R.id.img_dingdan).performClick();
		phone.idle(1);
		assertEquals(List.of("Doorbell", "DoorSensor", "Motion", "Motion 1"), labels(list));
		// Row 1 is DoorSensor, id 0102. In this dialog the negative button sends the delete, whose
		// payload is cmd 36, then 00 and the id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		Connected.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.idle(1);
		assertEquals("36000102", Connected.last(phone));
		assertFalse(phone.hub.devices.containsKey("0102"));
		assertEquals(List.of("Doorbell", "Motion", "Motion 1"), labels(list));
		// Pairing while linked makes the hub notify 340000 with the new id 0106, so the row
		// appears without a refresh.
		phone.hub.pair("03", "Water", "02", "00");
		phone.idle(1);
		assertEquals(List.of("Doorbell", "Motion", "Motion 1", "Water"), labels(list));
		// A frame too short to hold a payload and CRC is notified last, and the test fails if the
		// app throws on it.
		Connected.shortFrame(phone);
	}

	@Test
	public void noDevicesLeavesTheAddView() throws Exception {
		Phone phone = Connected.phone();
		phone.hub.devices.clear();
		assertEquals(0, open(phone).getCount());
		assertEquals(View.VISIBLE, Connected.tab(phone, R.id.add_view).getVisibility());
	}

	@Test
	@Config(qualifiers = "de")
	public void germanLabels() throws Exception {
		Phone phone = Connected.phone();
		assertEquals(List.of("Doorbell", "Tür-/Fensterkontakt", "Bewegungsmelder", "Bewegungsmelder 1", "Fernbedienung"),
				labels(open(phone)));
	}
}
