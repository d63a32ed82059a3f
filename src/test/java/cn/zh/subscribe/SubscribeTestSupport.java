package cn.zh.subscribe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.zh.app.MyApplication;
import cn.zh.main.MainActivity;

/** Test helpers of the subscribe and technology tests: waiting for the stand-in, logging in, tab hosting. */
public final class SubscribeTestSupport {
	private SubscribeTestSupport() {
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Screens of a test stay registered for HTTP replies (the listener list is static): drop them before and after
	 * each test so that no test's screens see another test's replies.
	 */
	public static void forgetScreens() {
		cn.zh.app.RequestInstance.getInstance().clear();
	}

	/** Idles the main looper until cond holds (10 s at most). */
	public static void idleUntil(Callable<Boolean> cond) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Idles for a while so that replies that should not come have had their chance. */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static void login(String user, String pwd) throws Exception {
		final MyApplication app = app();
		assertTrue(app.Login(user, pwd, "1.0"));
		idleUntil(() -> app.IsLogin());
		settle();
	}

	/** Starts the app (MainActivity) and shows one of its tabs (the id of the tab's layout): the tab's activity. */
	public static Activity tab(int layoutId) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(layoutId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The intent of the next activity the app started. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Texts of the TextViews with that id in the rows of a list (headers excluded). */
	public static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(id);
			out.add(t == null ? null : t.getText().toString());
		}
		return out;
	}

	/** The row view of a list at a position (headers included), as the list would draw it. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Clicks a list row: the list's item click, as a tap does. */
	public static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

}
