package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bratazo.doorbell.host.Phone;
import com.bratazo.doorbell.util.MessageUtils;

import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** A phone whose user tapped the hub in the device list, with the first status read. */
class Connected {
	static Phone phone() throws Exception {
		Phone phone = new Phone(true);
		connect(phone);
		return phone;
	}

	/** Taps the hub in the device list that the app asked for, which must list it alone. */
	static void connect(Phone phone) {
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		phone.idle(1.5);
		ListView rows = list.findViewById(R.id.deviceList);
		assertEquals(1, rows.getCount());
		shadowOf(rows).performItemClick(0);
		phone.finished(list, phone.main);
		phone.open(LoadingActivity.class);
		phone.idle(1);
	}

	/** A view of a tab's activity, whose window is embedded in MainActivity's. */
	@SuppressWarnings("unchecked")
	static <T extends View> T tab(Phone phone, int id) {
		ViewGroup content = phone.main.findViewById(android.R.id.tabcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i).findViewById(id);
			if (view != null) {
				return (T) view;
			}
		}
		return null;
	}

	static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the row, turns the picker it shows to the given entry, confirms it and lets the reply come. */
	static void pick(Phone phone, View row, int index) {
		row.performClick();
		AlertDialog picker = dialog();
		((NumberPicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).setValue(index);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.idle(1);
	}

	/** The hub notifies a frame of 20 hex characters: AA, length 7, 03, the IMEI, 55. */
	static void shortFrame(Phone phone) {
		BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		value.setValue(MessageUtils.mBluetoothUtils.stringToBytes("AA000703" + MessageUtils.IMEI + "55"));
		MessageUtils.mBluetoothUtils.mGattCallback.onCharacteristicChanged(MessageUtils.mBluetoothUtils.mBluetoothGatt, value);
		phone.idle(1);
	}

	static String last(Phone phone) {
		return phone.hub.received.get(phone.hub.received.size() - 1);
	}
}
