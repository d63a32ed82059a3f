/*
 * Drives the Login activity against the test server. A seeded account opens MainActivity and is
 * remembered for the next screen, and a login asked for with the mark extra just finishes. Unknown
 * accounts, wrong passwords and empty fields produce toasts instead of a login. The server runs
 * once for the class, and each test logs the application out so the next one starts without a
 * session.
 */
package cn.zh.main;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.personal.SetMgr;
import cn.zh.server.Server;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
	 * Builds a fresh Login screen, fills both fields and clicks login without waiting, so callers
	 * use idleUntil for any result that depends on the server.
	 */
	private static Login fill(String user, String pwd) {
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) a.findViewById(R.id.edit_username)).setText(user);
		((EditText) a.findViewById(R.id.edit_password)).setText(pwd);
		a.findViewById(R.id.button_login).performClick();
		return a;
	}

	/**
	 * A null latest toast makes the comparison false.
	 */
	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seededAccountOpensMainAndIsRemembered() throws Exception {
		Login a = fill("zhangsan", "123456");
		// The login result comes back later, so the test waits for a started activity before
		// reading it.
		assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertTrue(app().IsLogin());
		assertEquals(1, app().GetLocalUserID());
		// Success stores the account name and password through DBMgr and sets the user_login flag
		// in SetMgr.
		assertEquals("zhangsan", DBMgr.GetLastLoginUsername());
		assertEquals("123456", DBMgr.GetLastLoginUserpwd());
		assertTrue(SetMgr.GetBoolean("user_login", false));
		// the stand-in holds the session the app uses for HTTP
		assertEquals(1, TestServer.server().userOf(app().m_szSessionId));
		// the next Login screen is prefilled with it
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("zhangsan", ((EditText) again.findViewById(R.id.edit_username)).getText().toString());
	}

	@Test
	public void loginAskedForInsideTheAppReturnsToTheCaller() throws Exception {
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), Login.class);
		// With mark=login, a successful login finishes the screen without starting MainActivity.
		ask.putExtra("mark", "login");
		Login a = Robolectric.buildActivity(Login.class, ask).setup().get();
		((EditText) a.findViewById(R.id.edit_username)).setText("lisi");
		((EditText) a.findViewById(R.id.edit_password)).setText("654321");
		a.findViewById(R.id.button_login).performClick();
		assertTrue(idleUntil(() -> a.isFinishing()));
		assertTrue(app().IsLogin());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void unknownAccountIsTold() throws Exception {
		Login a = fill("nobody", "123456");
		assertTrue(idleUntil(() -> toast("您输入的帐号不存在")));
		assertFalse(app().IsLogin());
		// The login button must be enabled again after the failure.
		assertTrue(a.findViewById(R.id.button_login).isEnabled());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordIsTold() throws Exception {
		Login a = fill("zhangsan", "wrong");
		assertTrue(idleUntil(() -> toast("您输入的密码错误")));
		assertFalse(app().IsLogin());
		assertFalse(a.isFinishing());
	}

	@Test
	public void emptyNameOrPasswordIsToldAndNothingSent() throws Exception {
		Server s = TestServer.server();
		// Waits for connections left by earlier tests to close, so an empty conns() at the end
		// shows that these attempts opened none.
		assertTrue(idleUntil(() -> s.conns().isEmpty()));
		fill("", "123456");
		assertTrue(toast("请输入用户名"));
		Login a = fill("zhangsan", "");
		assertTrue(toast("请输入密码"));
		// The sleep and an idle pass give any late connection time to appear before the check that
		// the server saw none.
		Thread.sleep(200);
		idleUntil(() -> true);
		assertTrue(s.conns().isEmpty());
		assertTrue(a.findViewById(R.id.button_login).isEnabled());
	}

	@Test
	public void registerAndResetOpenRegisterActivity() {
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		a.findViewById(R.id.button_reg).performClick();
		Intent reg = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		// Register and reset both open RegisterActivity; of the two intents, only the reset one
		// carries flag "1".
		assertNull(reg.getStringExtra("flag"));
		a.findViewById(R.id.button_password).performClick();
		assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("flag"));
	}
}
