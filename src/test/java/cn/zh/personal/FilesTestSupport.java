package cn.zh.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.zh.TestServer;
import cn.zh.app.MyApplication;
import cn.zh.server.Server;

/** Shared by the files/plans/cars tests: one stand-in per class, a logged-in app, a bounded main-looper wait. */
abstract class FilesTestSupport {
	static Server s_server;

	@BeforeClass
	public static void startServer() {
		s_server = TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/**
	 * Each test runs the screens' AsyncTasks on a serial executor of its own: a task another test class left
	 * looping (a screen never paused) cannot hold up this test's loads.
	 */
	@org.junit.Before
	public void ownTaskExecutor() {
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "files-area tasks");
			t.setDaemon(true);
			return t;
		}));
	}

	/** Logs the app in (zhangsan: top department 518, may request cars) and waits for the login reply. */
	static MyApplication login(String user, String pwd) {
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.Login(user, pwd, "1.0");
		idleUntil(() -> app.IsLogin() && app.m_FileMgrImpl.GetUserTotalSpace() > 0);
		return app;
	}

	static MyApplication login() {
		return login("zhangsan", "123456");
	}

	/** Runs the main looper (advancing its clock a little each turn) until the condition holds; fails after 15 s. */
	static void idleUntil(BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not reached in time");
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for about ms of wall time. */
	static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> s_launched = new java.util.ArrayList<>();

	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		s_launched.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Closes the screens a test opened (the transfer pages stop their refresh loop on pause). */
	@org.junit.After
	public void closeScreens() {
		for (org.robolectric.android.controller.ActivityController<?> c : s_launched) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		s_launched.clear();
	}

	static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The started activity's class name, or null. */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
	}

	/** Row i of an adapter view, laid out through its adapter. */
	static View row(android.widget.AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, (ViewGroup) list);
	}
}
