/*
 * The host's part that Android plays on a phone: a new process for the app, BLE and a device id,
 * the hub in range, MainActivity launched, each activity the app asks for launched in turn, and a
 * finished activity's result handed back to the activity that asked for it.
 */
package com.bratazo.doorbell.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bratazo.doorbell.HomeActivity;
import com.bratazo.doorbell.MainActivity;
import com.bratazo.doorbell.SettingActivity;
import com.bratazo.doorbell.util.MessageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
	public final Hub hub;
	public final MainActivity main;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> asked = new ArrayList<Intent>();

	public Phone(boolean ble) throws ReflectiveOperationException {
		newProcess();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		hub = new Hub("00:11:22:33:44:55", "SPS-Doorbell");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The app's static state as a new process has it. */
	private static void newProcess() throws ReflectiveOperationException {
		java.lang.reflect.Field selectIndex = MainActivity.class.getDeclaredField("selectIndex");
		selectIndex.setAccessible(true);
		selectIndex.setInt(null, 0);
		MainActivity.NOW = 0;
		MainActivity.isShowScanWindow = false;
		MainActivity.viewHandler = null;
		MessageUtils.mBluetoothUtils = null;
		MessageUtils.IMEI = "";
		MessageUtils.loadingState = 0;
		HomeActivity.systemState = null;
		HomeActivity.isIMEI_OK = false;
		SettingActivity.selectLiangdu = 0;
	}

	/** Lets the given seconds pass on the main looper. */
	public void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Launches the first activity of the given class that the app asked for and that is not yet launched. */
	public <T extends Activity> T open(Class<T> type) {
		// Robolectric hands the newest first: each goes before the newer ones, so asked stays in order.
		int end = asked.size();
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			asked.add(end, next);
		}
		ComponentName component = new ComponentName(app, type);
		for (Intent intent : asked) {
			if (component.equals(intent.getComponent())) {
				asked.remove(intent);
				return Robolectric.buildActivity(type, intent).setup().get();
			}
		}
		throw new IllegalStateException("the app did not ask for " + type.getSimpleName());
	}

	/** Hands the result of a finished activity back to the one that asked for it. */
	public void finished(Activity activity, Activity caller) {
		if (!activity.isFinishing()) {
			throw new IllegalStateException(activity + " has not finished");
		}
		shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
	}
}
