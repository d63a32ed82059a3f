/*
 * Drives MyApplication's login against the test server on the configured ports, started once for
 * the class. Each test calls Login, then idles the main looper until the reply is delivered and
 * the expected state is set. The cases are: a successful login, then a kick-out when the same
 * account logs in over a second raw socket; a refused password; and a lost connection that sends
 * the user back to MainActivity.
 */
package cn.zh.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.zh.TestServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyApplicationTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	/**
	 * Unlike TestServer.idleUntil, this checks the condition before idling and waits up to 10 s.
	 * It fails the test with "timed out" instead of returning false. DispatchTest uses it too.
	 */
	static void idleUntil(Callable<Boolean> cond) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void loginFillsStateThenKickOutLogsOut() throws Exception
	{
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		final List<String> seen = new ArrayList<String>();
		app.AddPacketNotifyListener(p -> seen.add(p.GetCmd()));

		// Login returns true even for a wrong password, as the next test shows. Success is
		// therefore judged by IsLogin once the reply has been processed.
		assertTrue(app.Login("zhangsan", "123456", "1.0"));
		idleUntil(() -> app.IsLogin() && app.m_DepartMgrImpl.GetImsDepartItem().size() > 0);
		assertEquals(1, app.GetLocalUserID());
		assertFalse(app.m_szSessionId.isEmpty());
		assertEquals("1", app.m_szUserAuth);
		assertEquals("zhangsan", app.GetLocalUserInfo().m_szUserName);
		assertEquals(518, app.m_DepartMgrImpl.GetImsDepartItem().get(0).m_ulDepartID);
		assertTrue(seen.contains("LOGIN"));

		// the same account logs in elsewhere: the stand-in sends KICK_OUT to the app
		try (Socket other = new Socket("127.0.0.1", TestServer.server().tcpPort())) {
			// A second client logs in as the same account. Its ret of 0 shows the server accepted
			// it, after which the app is expected to receive KICK_OUT and clear its session.
			CmdPacket login = new CmdPacket("XNS_IM", "LOGIN", 0, 0);
			login.PutAttrib("username", "zhangsan");
			login.PutAttrib("password", "123456");
			login.Write(other.getOutputStream());
			InputStream in = other.getInputStream();
			assertEquals(0, CmdPacket.Read(in).GetAttribUS("ret"));
			idleUntil(() -> seen.contains("KICK_OUT"));
		}
		assertFalse(app.IsLogin());
		assertEquals(0, app.GetLocalUserID());
		assertEquals("", app.m_szSessionId);
	}

	@Test
	public void wrongPasswordLeavesLoggedOut() throws Exception
	{
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		final CmdPacket[] reply = new CmdPacket[1];
		app.AddPacketNotifyListener(p -> { if (p.GetCmd().equals("LOGIN")) reply[0] = p; });
		assertTrue(app.Login("zhangsan", "wrong", "1.0"));
		idleUntil(() -> reply[0] != null);
		assertEquals(4, reply[0].GetAttribUS("ret"));
		assertFalse(app.IsLogin());
		assertEquals("", app.m_szSessionId);
	}

	@Test
	public void lostConnectionWhileLoggedInReopensMainActivityToLogInAgain() throws Exception
	{
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.Login("lisi", "654321", "1.0"));
		idleUntil(() -> app.IsLogin());
		// Called directly instead of breaking the socket. The test then waits for the logout
		// before reading the next started activity.
		app.OnC2SConnectError();
		idleUntil(() -> !app.IsLogin());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("cn.zh.main.MainActivity", started.getComponent().getClassName());
		assertEquals("networkerror", started.getStringExtra("type"));
	}
}
