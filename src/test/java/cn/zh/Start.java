/*
 * Starts the test server and prints its user accounts. It then launches MainActivity with
 * Robolectric and idles the main looper for two seconds. Finally it prints the texts of the tab
 * bar, the current tab with its activity, and the texts in the tab content. The launcher must be
 * an ActivityGroup and have views with the ids radio_group and tabhost.
 */
package cn.zh;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zh.server.Server;

/**
 * The start: starts the backend stand-in, launches the launcher activity (cn.zh.main.MainActivity) in Robolectric
 * as the host would, and prints what the first screen shows. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The finally block stops the server even when the launch or a lookup throws.
		Server server = TestServer.start();
		try {
			for (Map<String, String> u : server.db.table("users")) {
				System.out.println("account: " + u.get("username") + " / " + u.get("password"));
			}
			Class<? extends Activity> launcher = Class.forName("cn.zh.main.MainActivity").asSubclass(Activity.class);
			Activity main = Robolectric.buildActivity(launcher).setup().get();
			// Two seconds of idling with short sleeps let background threads post their results
			// before the screen is read.
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			System.out.println("== first screen: " + launcher.getName());
			System.out.println("tabs: " + String.join(" | ", texts(main.findViewById(R.id.radio_group))));
			TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
			// This cast fails unless the launcher extends ActivityGroup.
			Activity current = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
			System.out.println("current tab: " + tabs.getCurrentTabTag() + " ("
					+ (current == null ? "no activity" : current.getClass().getName()) + ")");
			for (String t : texts(tabs.getTabContentView())) {
				System.out.println("  " + t);
			}
		} finally {
			TestServer.stop();
		}
	}

	/** The texts of the visible text views under v, in layout order. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown is false when any ancestor is hidden, so a hidden subtree is skipped as a whole.
		if (v == null || !v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			if (!t.isEmpty()) {
				// Newlines become spaces so each text prints on one line.
				out.add(t.replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			// Depth-first, so a group's own text comes before its children's texts, in child
			// order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
