package cn.zh.news;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;

import java.time.Duration;

import cn.zh.view.ReFlashListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the news-area tests: the home tab hosted as in MainActivity, lists, login. */
public final class NewsTestSupport {
	private NewsTestSupport() {
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static void login() throws Exception {
		if (!app().IsLogin()) {
			assertTrue(app().Login("zhangsan", "123456", "1.0"));
			assertTrue(TestServer.idleUntil(() -> app().IsLogin()));
		}
	}

	/** The home tab activity, with a parent activity as the tab host gives it. */
	static MainPageActivity home() {
		cn.zh.main.MainActivity main = start(cn.zh.main.MainActivity.class, null);
		return (MainPageActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static final List<ActivityController<?>> s_started = new ArrayList<>();

	/** Starts an activity (intent may be null); close() destroys it, so it stops listening for replies. */
	public static <T extends Activity> T start(Class<T> c, android.content.Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, intent);
		s_started.add(controller);
		return controller.setup().get();
	}

	/** Destroys what start() started (call in @After). */
	public static void close() {
		for (ActivityController<?> c : s_started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished and destroyed
			}
		}
		s_started.clear();
	}

	/** A controller of an activity whose parent is set, as for the activities of a tab host. */
	static <T extends Activity> ActivityController<T> hosted(Class<T> c) {
		Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityController<T> controller = Robolectric.buildActivity(c);
		Shadows.shadowOf(controller.get()).setParent(parent);
		return controller;
	}

	/** Scrolls a ReFlashListView to its end and lets it go: it asks for the next page (after its delay). */
	static void pullUp(ReFlashListView list) {
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
			list.scrollListBy(200);
		}
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		later();
	}

	/** Pulls a ReFlashListView down past its header and lets it go: it refreshes (after its delay). */
	public static void pullDown(ReFlashListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
		later();
	}

	/** Runs what is posted with a delay (the lists' 500 ms refresh/load-more). */
	public static void later() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The root view of the newest window (popup, dialog) that holds view id. */
	@SuppressWarnings("unchecked")
	static View window(int id) throws Exception {
		Class<?> c = Class.forName("android.view.WindowManagerGlobal");
		Object g = c.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = c.getDeclaredField("mViews");
		f.setAccessible(true);
		List<View> views = (List<View>) f.get(g);
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).findViewById(id) != null) {
				return views.get(i);
			}
		}
		return null;
	}

	/** Every ListView (of class c) under v, in tree order. */
	static <T extends ListView> List<T> lists(View v, Class<T> c) {
		List<T> out = new ArrayList<>();
		if (c.isInstance(v)) {
			out.add(c.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(lists(((ViewGroup) v).getChildAt(i), c));
			}
		}
		return out;
	}

	/** The rows of a list with a header and a footer (ReFlashListView), without them. */
	static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The text of view id in row i (after the header) of the list. */
	static String text(ListView list, int i, int id) {
		View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	static String title(ListView list, int i) {
		return text(list, i, R.id.text_name);
	}
}
