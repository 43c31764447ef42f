/*
 * The app's start in its host: a phone with BLE and the hub in range, MainActivity launched, the
 * device list it asks for launched as Android would, and the scan let run. Prints what the device
 * list shows. Run with: mvn test -Dtest=Start
 */
package com.bratazo.doorbell.host;

import android.widget.ListView;
import android.widget.TextView;

import com.bratazo.doorbell.DeviceListActivity;
import com.bratazo.doorbell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone(true);
		DeviceListActivity list = phone.open(DeviceListActivity.class);
		phone.idle(2.2);
		System.out.println(((TextView) list.findViewById(R.id.title_text)).getText());
		ListView hubs = list.findViewById(R.id.deviceList);
		for (int i = 0; i < hubs.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) hubs.getItemAtPosition(i);
			System.out.println("  " + row.get("deviceName") + "  " + row.get("deviceAddress"));
		}
	}
}
