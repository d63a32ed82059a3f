/*
 * Tests MainActivity's tab host and how it handles session events against the test server. Tab
 * clicks switch the embedded activity and the label colours. Logout ends the server session, and a
 * networkerror intent logs in again with the stored account. Counters fill in after login, and a
 * second login from another socket kicks this client out. The server runs once for the class, and
 * each test logs out afterwards.
 */
package cn.zh.main;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.Socket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.server.Server;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	@After
	public void logout() {
		app().Logout();
	}

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Calls the application's Login directly, skipping the Login screen, and waits until IsLogin
	 * turns true.
	 */
	private static void login(String user, String pwd) throws Exception {
		assertTrue(app().Login(user, pwd, "1.0"));
		assertTrue(idleUntil(() -> app().IsLogin()));
	}

	@Test
	public void tabsStartTheirActivities() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// With no login, the first tab is mainpage, hosting MainPageActivity through the
		// LocalActivityManager.
		assertEquals("mainpage", tabs.getCurrentTabTag());
		assertEquals("cn.zh.news.MainPageActivity", main.getLocalActivityManager().getCurrentActivity().getClass().getName());
		main.findViewById(R.id.layout_contact).performClick();
		assertEquals("contact", tabs.getCurrentTabTag());
		assertEquals("cn.zh.contact.ContactActivity", main.getLocalActivityManager().getCurrentActivity().getClass().getName());
		// The selected tab's label must use red_color while the others use navtext.
		int red = main.getResources().getColor(R.color.red_color);
		assertEquals(red, ((TextView) main.findViewById(R.id.text_contact)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.navtext),
				((TextView) main.findViewById(R.id.text_main_page)).getCurrentTextColor());
		main.findViewById(R.id.layout_personal_center).performClick();
		assertEquals("personalcenter", tabs.getCurrentTabTag());
		main.findViewById(R.id.layout_subscribe).performClick();
		assertEquals("subscribe", tabs.getCurrentTabTag());
	}

	@Test
	public void logoutEndsTheSessionAtTheStandIn() throws Exception {
		login("lisi", "654321");
		String ssid = app().m_szSessionId;
		Server s = TestServer.server();
		// lisi's session id maps to user 2 on the server.
		assertEquals(2, s.userOf(ssid));
		app().Logout();
		assertFalse(app().IsLogin());
		// Logout clears the local session id at once, but the server drops the session and the
		// connection later, hence the wait.
		assertEquals("", app().m_szSessionId);
		assertTrue(idleUntil(() -> s.userOf(ssid) == 0 && s.conns().isEmpty()));
	}

	@Test
	public void networkErrorLogsInAgainWithTheStoredAccount() throws Exception {
		// Stored credentials with a wrong password make the first retry fail.
		DBMgr.UpdateLastLoginUser("lisi", "wrong");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Intent lost = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		lost.putExtra("type", "networkerror");
		c.newIntent(lost);
		// The dialog shown for the retry must close once the server refuses the login.
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		assertTrue(idleUntil(() -> !refused.isShowing()));   // LOGIN ret 4
		assertFalse(app().IsLogin());
		// With the right password stored, a second networkerror intent retries and this time logs
		// in as user 2.
		DBMgr.UpdateLastLoginUser("lisi", "654321");
		lost.putExtra("type", "networkerror");                 // the next network error retries
		c.newIntent(lost);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(idleUntil(() -> app().IsLogin() && !progress.isShowing()));
		assertEquals(2, app().GetLocalUserID());
	}

	@Test
	public void countersAfterLoginComeFromTheStandInState() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		TextView notices = (TextView) main.findViewById(R.id.text_notice_count);
		TextView subscribe = (TextView) main.findViewById(R.id.text_subscribe_update);
		// The notice badge is hidden before login.
		assertEquals(android.view.View.GONE, notices.getVisibility());
		// Counts user 1's unread rows in the server's sysmsgs table; the badge must show this
		// number, and the count must be non-zero for the check to mean anything.
		long unread = TestServer.server().db.find("sysmsgs", "userid", "1").stream().filter(r -> "0".equals(r.get("readflag"))).count();
		assertTrue(unread > 0);
		login("zhangsan", "123456");
		assertTrue(idleUntil(() -> notices.getVisibility() == android.view.View.VISIBLE
				&& subscribe.getVisibility() == android.view.View.VISIBLE));
		assertEquals(String.valueOf(unread), notices.getText().toString());
	}

	@Test
	public void kickOutReachesMainActivity() throws Exception {
		login("zhangsan", "123456");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		// A second raw socket logs in as the same account, which is expected to push the app's own
		// session out.
		try (Socket other = new Socket("127.0.0.1", TestServer.server().tcpPort())) {
			CmdPacket p = new CmdPacket("XNS_IM", "LOGIN", 0, 0);
			p.PutAttrib("username", "zhangsan");
			p.PutAttrib("password", "123456");
			p.Write(other.getOutputStream());
			InputStream in = other.getInputStream();
			// A ret of 0 confirms that the second login itself succeeded.
			assertEquals(0, CmdPacket.Read(in).GetAttribUS("ret"));
			// MainActivity restarts itself with type=kickout; the host hands the intent to the singleTask instance
			assertTrue(idleUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null));
			Intent kick = shadowOf((Activity) main).getNextStartedActivity();
			assertEquals("kickout", kick.getStringExtra("type"));
			assertFalse(app().IsLogin());
			// newIntent delivers the kickout intent to the same controller, which must then show
			// the relogin dialog.
			c.newIntent(kick);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			assertEquals("您的帐号已经从其他地方登录，重新登录？", shadowOf(d).getMessage().toString());
			// 确认 opens Login
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming must start the Login activity; the test waits for it to be recorded.
			assertTrue(idleUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null));
			assertEquals(Login.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
