/*
 * Checks the settings tab's labels and pickers against the hub's system fields. Also checks the
 * brightness screen, whose value is sent when the slider is released and reaches the tab only
 * after back. open returns a connected phone already on the settings tab.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratazo.doorbell.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and the brightness screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static Phone open() throws Exception {
		Phone phone = Connected.phone();
		phone.main.findViewById(R.id.radio_setting).performClick();
		phone.idle(1);
		return phone;
	}

	static String label(Phone phone, int id) {
		return ((TextView) Connected.tab(phone, id)).getText().toString();
	}

	@Test
	public void pickedVolumeIsSentAndShownWhenTheHubConfirms() throws Exception {
		Phone phone = open();
		assertEquals("Medium", label(phone, R.id.ylsettingV));
		Connected.pick(phone, Connected.tab(phone, R.id.ylsetting), 2);
		// Volume is the third field, and the hub keeps the other fields because they are sent as
		// FF.
		assertEquals("3200000000FFFF02FFFFFF", Connected.last(phone));
		assertEquals("High", label(phone, R.id.ylsettingV));
		assertEquals("02", phone.hub.system[2]);
	}

	@Test
	public void armDelayAndUnknownReplies() throws Exception {
		Phone phone = open();
		// The arm delay 1E is shown in decimal as 30, and brightness 02 is shown as 7, that is 9
		// minus the stored value.
		assertEquals("30", label(phone, R.id.ycbfsettingV));
		assertEquals("7", label(phone, R.id.cdldsettingV));
		Connected.pick(phone, Connected.tab(phone, R.id.ycbfsetting), 45);
		// 45 seconds goes out as 2D in the second field.
		assertEquals("3200000000FF2DFFFFFFFF", Connected.last(phone));
		assertEquals("45", label(phone, R.id.ycbfsettingV));
		assertEquals("2D", phone.hub.system[1]);
		phone.hub.nightLight(true);
		phone.idle(1);
		// A night light notice is not a reply this tab expects, so it shows an error toast.
		assertEquals(phone.main.getString(R.string.setting_error_msg), ShadowToast.getTextOfLatestToast());
		Connected.shortFrame(phone);
	}

	@Test
	public void brightnessIsSentInvertedOnReleaseAndBack() throws Exception {
		Phone phone = open();
		Activity setting = phone.main.getLocalActivityManager().getActivity("setting");
		int sent = phone.hub.received.size();
		Connected.tab(phone, R.id.cdldsetting).performClick();
		LiangduSetting screen = phone.open(LiangduSetting.class);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, TabsAndExitTest.BACK);
		// Back without moving the slider returns the stored 2 and sends nothing.
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("selectValue", -1));
		phone.finished(screen, setting);
		assertEquals(sent, phone.hub.received.size());
		Connected.tab(phone, R.id.cdldsetting).performClick();
		screen = phone.open(LiangduSetting.class);
		SeekBar bar = screen.findViewById(R.id.mySeekBar);
		assertEquals(7, bar.getProgress());
		bar.setProgress(3);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		phone.idle(1);
		// Progress 3 is sent as 9 minus 3, which gives 06 in the sixth field.
		assertEquals("3200000000FFFFFFFFFF06", Connected.last(phone));
		assertEquals("06", phone.hub.system[5]);
		// The tab keeps showing 7 until back returns the new value.
		assertEquals("7", label(phone, R.id.cdldsettingV));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, TabsAndExitTest.BACK);
		phone.finished(screen, setting);
		phone.idle(1);
		assertEquals("3", label(phone, R.id.cdldsettingV));
	}
}
