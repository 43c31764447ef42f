/*
 * The host's part that lets the framework's own TabHost run under Robolectric, whose built-in tab
 * stand-ins never start a tab's activity. TabHost, TabSpec and TabActivity get shadows with no
 * methods, so their real code runs; LocalActivityManager builds each tab's activity through
 * Robolectric and hands back its window, whose decor view joins the tab content.
 */
package com.bratazo.doorbell.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

public class TabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, Activity> started = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity activity = started.get(id);
			if (activity == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
						RuntimeEnvironment.getApplication().getClassLoader()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).create().start().resume().get();
				started.put(id, activity);
			}
			return activity.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
