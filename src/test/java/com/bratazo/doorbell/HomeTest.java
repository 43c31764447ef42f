/*
 * Checks that each of the three home mode buttons sends a system setting, lights only itself and
 * follows the hub's stored mode. Also checks that the night light button follows both taps and hub
 * notices.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.bratazo.doorbell.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void modesLightThePressedButtonAndTheNightLightToggles() throws Exception {
		Phone phone = Connected.phone();
		int[] modes = { R.id.btn_ljbf, R.id.btn_cf, R.id.btn_zjbf };
		// Each is cmd 32 with 20 data digits. The hub reads six two-digit fields from digit 8 and
		// keeps any field sent as FF, so only the mode changes, to 00, 01 or 02.
		String[] sent = { "32000000000000FFFFFFFF", "320000000001FFFFFFFFFF", "320000000002FFFFFFFFFF" };
		for (int i = 0; i < modes.length; i++) {
			Connected.tab(phone, modes[i]).performClick();
			phone.idle(1);
			assertEquals(sent[i], Connected.last(phone));
			assertEquals("0" + i, phone.hub.system[0]);
			for (int mode : modes) {
				assertEquals(mode == modes[i] ? "On" : "Off", ((Button) Connected.tab(phone, mode)).getText().toString());
			}
		}
		// The mode is changed at the hub alone, and leaving and reentering the tab makes the app
		// query status again.
		phone.hub.system[0] = "01";
		phone.main.findViewById(R.id.radio_setting).performClick();
		phone.main.findViewById(R.id.radio_home).performClick();
		phone.idle(1);
		for (int mode : modes) {
			assertEquals(mode == R.id.btn_cf ? "On" : "Off", ((Button) Connected.tab(phone, mode)).getText().toString());
		}
		Button light = Connected.tab(phone, R.id.btn_yd);
		light.performClick();
		phone.idle(1);
		// Only the fifth field, the night light, is 01.
		assertEquals("3200000000FFFFFFFF01FF", Connected.last(phone));
		assertEquals("On", light.getText().toString());
		light.performClick();
		phone.idle(1);
		assertEquals("Off", light.getText().toString());
		phone.hub.nightLight(true);
		phone.idle(1);
		assertEquals("On", light.getText().toString());
		phone.hub.nightLight(false);
		phone.idle(1);
		assertEquals("Off", light.getText().toString());
		Connected.shortFrame(phone);
	}
}
