/*
 * Static helpers for the personal-area tests. They log in and wait until the department list has
 * arrived, start activities directly and chain to the activity another one started. They also read
 * text views, press a dialog's positive button and read the latest toast after draining the main
 * looper.
 */
package cn.zh.personal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.zh.app.MyApplication;

/** Shared steps of the personal-area tests: log in a seeded account, wait for the stand-in, read views. */
final class PersonalTestSupport
{
	private PersonalTestSupport()
	{
	}

	/**
	 * Runs pending main-looper tasks and sleeps 10 ms between checks so replies from the server's
	 * thread can be posted; fails with "timed out" after 10 seconds.
	 */
	static void idleUntil(Callable<Boolean> cond) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static MyApplication login(String user, String pwd) throws Exception
	{
		final MyApplication app = (MyApplication)RuntimeEnvironment.getApplication();
		assertTrue(app.Login(user, pwd, "1.0"));
		// Login counts as finished only once the department list is loaded.
		idleUntil(() -> app.IsLogin() && app.m_DepartMgrImpl.GetImsDepartItem().size() > 0);
		return app;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity the given one started last (as Android would). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> cls)
	{
		// getNextStartedActivity consumes the recorded intent, so a second next for the same
		// launch fails with "no activity started".
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(cls.getName()));
		return start(cls, intent);
	}

	static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/** Presses the positive button of the latest dialog. */
	static void confirm()
	{
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast()
	{
		// Draining the looper first makes a toast posted by a pending task the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}
}
