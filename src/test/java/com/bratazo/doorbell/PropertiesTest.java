/*
 * Opens a device from the devices tab into its properties screen. Checks the fields shown,
 * renaming, the direction picker, the night light box and the ring tone screen, and confirms each
 * change against the record the hub keeps for that id. open waits for the device's status reply,
 * which closes the loading screen.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratazo.doorbell.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device properties and ring tone screens. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

	static EquipmentPropertiesActivity open(Phone phone, int row) {
		// Rows follow the order of the hub's ids: row 0 is the doorbell 0101 and row 2 is the
		// first Motion 0103.
		shadowOf((ListView) DevicesTest.open(phone)).performItemClick(row);
		EquipmentPropertiesActivity properties = phone.open(EquipmentPropertiesActivity.class);
		LoadingActivity loading = phone.open(LoadingActivity.class);
		phone.idle(1);
		assertTrue(loading.isFinishing());
		return properties;
	}

	static String text(EquipmentPropertiesActivity properties, int id) {
		return ((TextView) properties.findViewById(id)).getText().toString();
	}

	static void rename(Phone phone, EquipmentPropertiesActivity properties, String name) {
		properties.findViewById(R.id.azddsetting).performClick();
		AlertDialog dialog = Connected.dialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.idle(1);
	}

	@Test
	public void fieldsRenameDirectionAndNightLight() throws Exception {
		Phone phone = Connected.phone();
		EquipmentPropertiesActivity properties = open(phone, 2);
		assertEquals("Motion", text(properties, R.id.azddsettingV));
		// Direction 02 in the record shows as Always active, and with that direction the ring tone
		// row is hidden.
		assertEquals("Always active", text(properties, R.id.fxsettingV));
		assertEquals(View.GONE, properties.findViewById(R.id.lssetting).getVisibility());
		properties.findViewById(R.id.azddsetting).performClick();
		assertEquals("Motion", ((EditText) Connected.dialog().findViewById(R.id.editText)).getText().toString());
		Connected.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		rename(phone, properties, "Hall");
		assertEquals("Hall", text(properties, R.id.azddsettingV));
		// The record is the id 0103, then 00, type 03, and the new name's bytes in hex, padded
		// with zeros.
		assertTrue(phone.hub.devices.get("0103").startsWith("0103000348616C6C0000"));
		rename(phone, properties, "");
		// Names of 0 or 17 bytes are refused, and the message ends with the byte count. The record
		// holds 32 hex digits, 16 bytes, for a name.
		assertEquals(properties.getString(R.string.msg_sbname) + "0", Connected.text(Connected.dialog()));
		rename(phone, properties, "A name of 17 byte");
		assertEquals(properties.getString(R.string.msg_sbname) + "17", Connected.text(Connected.dialog()));
		// Picker entry 3, Chime, is stored as direction 03 and brings the ring tone row back.
		Connected.pick(phone, properties.findViewById(R.id.fxsetting), 3);
		assertEquals("Chime", text(properties, R.id.fxsettingV));
		assertEquals(View.VISIBLE, properties.findViewById(R.id.lssetting).getVisibility());
		CheckBox light = properties.findViewById(R.id.ldsetting);
		light.performClick();
		phone.idle(1);
		assertTrue(light.isChecked());
		// The record's tail is direction 03, ring 00, night light 01, then 00.
		assertTrue(phone.hub.devices.get("0103").endsWith("03000100"));
	}

	@Test
	public void rowsTappedBeforeTheSettingsArriveSendNothing() throws Exception {
		Phone phone = Connected.phone();
		ListView list = DevicesTest.open(phone);
		// With 0103 gone the hub refuses the status query with 3101, so the screen never gets the
		// device's values.
		phone.hub.devices.remove("0103");
		shadowOf(list).performItemClick(2);
		EquipmentPropertiesActivity properties = phone.open(EquipmentPropertiesActivity.class);
		phone.idle(1);
		Connected.shortFrame(phone);
		int sent = phone.hub.received.size();
		properties.findViewById(R.id.fxsetting).performClick();
		properties.findViewById(R.id.lssetting).performClick();
		properties.findViewById(R.id.ldsetting).performClick();
		assertEquals(sent, phone.hub.received.size());
		// A null latest dialog shows that none of the three taps opened a picker.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ringToneConfirmedMovesTheIndicatorAndBackSendsIt() throws Exception {
		Phone phone = Connected.phone();
		EquipmentPropertiesActivity properties = open(phone, 0);
		// The record's ring byte 04 is shown as Ring tone 5, one above the stored value.
		assertEquals("Ring tone 5", text(properties, R.id.lssettingV));
		properties.findViewById(R.id.lssetting).performClick();
		BellSettingActivity bell = phone.open(BellSettingActivity.class);
		assertEquals(View.VISIBLE, bell.findViewById(R.id.ls5).getVisibility());
		bell.getWindow().getDecorView().findViewWithTag("3").performClick();
		// The indicator stays on tone 5 until the hub confirms.
		assertEquals(View.VISIBLE, bell.findViewById(R.id.ls5).getVisibility());
		phone.idle(1);
		// Tone 3 is sent as value 02 in cmd 37, and the hub accepts only data of seven zeros
		// followed by one decimal digit.
		assertEquals("3700000002", Connected.last(phone));
		assertEquals(View.GONE, bell.findViewById(R.id.ls5).getVisibility());
		assertEquals(View.VISIBLE, bell.findViewById(R.id.ls3).getVisibility());
		phone.hub.nightLight(true);
		phone.idle(1);
		// A night light notice arriving on this screen only produces a toast.
		assertEquals(bell.getString(R.string.bellsetting_msg), ShadowToast.getTextOfLatestToast());
		Connected.shortFrame(phone);
		bell.onKeyDown(KeyEvent.KEYCODE_BACK, TabsAndExitTest.BACK);
		phone.finished(bell, properties);
		phone.idle(1);
		assertEquals("Ring tone 3", text(properties, R.id.lssettingV));
		// Direction 03 and ring 02 show that the tone chosen on the ring screen reached the record
		// after back.
		assertTrue(phone.hub.devices.get("0101").endsWith("03020000"));
		properties.findViewById(R.id.lssetting).performClick();
		bell = phone.open(BellSettingActivity.class);
		// Backing out without a choice keeps the tone, and the rename that follows must still
		// work.
		bell.onKeyDown(KeyEvent.KEYCODE_BACK, TabsAndExitTest.BACK);
		phone.finished(bell, properties);
		rename(phone, properties, "Door");
		assertEquals("Door", text(properties, R.id.azddsettingV));
		// The doorbell record begins 0101, then 00, type 01, and the new name.
		assertTrue(phone.hub.devices.get("0101").startsWith("01010001446F6F7200"));
	}
}
