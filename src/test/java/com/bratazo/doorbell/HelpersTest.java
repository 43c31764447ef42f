/*
 * Checks static helpers that need no hub: the demo main of DataBuffer, the hex and text converters
 * in MessageUtils and BluetoothUtils, and the toasts, dialogs, layouts and spinner that Gwall
 * builds. Toasts and dialogs are read back through Robolectric's shadows, which return the latest
 * one shown.
 */
package com.bratazo.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratazo.doorbell.util.BluetoothUtils;
import com.bratazo.doorbell.util.DataBuffer;
import com.bratazo.doorbell.util.Gwall;
import com.bratazo.doorbell.util.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** DataBuffer's demo and the helpers offered to callers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void dataBufferMainPrintsTheFreeSpace() {
		// System.out is swapped inside try and restored in finally, so a demo that throws does not
		// leave later tests printing into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			DataBuffer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Runs of whitespace are folded to one space, so the check holds whether the demo prints
		// its numbers on separate lines or in one row.
		assertEquals("10 0 15 5 20 10 18 8 20", printed.toString().trim().replaceAll("\\s+", " "));
	}

	@Test
	public void hexByteAndTextRules() {
		// The spaces are dropped and the lone trailing digit C is left out, which leaves two whole
		// bytes.
		assertEquals("A1B2", MessageUtils.getHexString("A1 B2 C"));
		assertEquals("0AFF", MessageUtils.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("abc", MessageUtils.hexStringToText("616263"));
		assertNull(MessageUtils.hexStringToText(""));
		BluetoothUtils bytes = new BluetoothUtils(null, null);
		// The trailing odd digit 1 is ignored, so five digits give two bytes.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, bytes.stringToBytes("0AFF1"));
		assertEquals("0A FF ", bytes.bytesToString(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("AB", bytes.asciiToString("AB".getBytes()));
		// Trailing zeros are cut and then a bare dot is cut too. 100 has no dot, so it keeps its
		// zeros.
		assertEquals("12.5", Gwall.subZeroAndDot("12.500"));
		assertEquals("3", Gwall.subZeroAndDot("3.00"));
		assertEquals("100", Gwall.subZeroAndDot("100"));
	}

	@Test
	public void gwallShowsToastsDialogsLayoutsAndTheSpinner() {
		// The activity is built but not created, because these helpers only need a context.
		MainActivity context = Robolectric.buildActivity(MainActivity.class).get();
		Gwall.showToast(context, "one");
		Gwall.showToast(context, "two", true);
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		Gwall.confirm(context, "title", "sure?", null, null);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("取消", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Gwall.alert(context, R.string.imei_msg);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		LinearLayout layout = Gwall.getTextLayout(context, "A-1", "12345678", "k", "c", "m");
		assertEquals(5, layout.getChildCount());
		assertEquals("库位: A - 1", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("条码: 1234  5678", ((TextView) layout.getChildAt(1)).getText().toString());
		// When only the first argument is given, the null ones add no rows.
		assertEquals(1, Gwall.getTextLayout(context, "B", null, null, null, null).getChildCount());
		Gwall.loadding(context, "wait");
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// closeLoading takes no argument, so it must act on the spinner that loadding kept, which
		// is the one checked below.
		Gwall.closeLoading();
		assertFalse(spinner.isShowing());
	}
}
