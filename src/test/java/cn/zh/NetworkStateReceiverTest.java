/*
 * Runs the receiver against a local test server that is started once for the class. The test
 * checks that a connectivity change logs the stored last user in again only when the user_login
 * setting is true. Background work reaches the app through the main looper, so both halves idle
 * the looper in short sleeps before checking.
 */
package cn.zh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.personal.SetMgr;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void networkBackLogsTheLastUserInAgainOnlyIfHeWasLoggedIn() throws Exception
	{
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		NetworkStateReceiver receiver = new NetworkStateReceiver(app);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Stores the last user's credentials so the receiver has an account to log in with.
		DBMgr.UpdateLastLoginUser("zhangsan", "123456");

		SetMgr.PutBoolean("user_login", false);          // logged out by the user: stays out
		receiver.onReceive(app, change);
		// Thirty rounds of idling with 10 ms sleeps, about 300 ms, give any login work time to
		// post back before the negative check.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(app.IsLogin());

		SetMgr.PutBoolean("user_login", true);
		receiver.onReceive(app, change);
		// The positive half polls for up to 10 s and fails with "timed out" if the login never
		// lands.
		long deadline = System.currentTimeMillis() + 10000;
		while (!app.IsLogin()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The login must resolve to local user id 1.
		assertEquals(1, app.GetLocalUserID());
	}
}
