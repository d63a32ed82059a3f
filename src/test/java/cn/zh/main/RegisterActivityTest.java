/*
 * Drives the registration and password-reset screen against the TestServer, which runs for the
 * whole class and whose db the tests both read and seed. Each test opens the activity, fills its
 * fields through set and clicks the send-code or register control. requestCode reads the issued
 * code back from the smscodes table, and login checks the outcome through the app's own LOGIN
 * exchange. Because one server serves every test, each test uses its own mobile number, so one
 * test's users and smscodes rows never meet another's.
 */
package cn.zh.main;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.ContactTestBase;
import cn.zh.server.Db;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * One server for the whole class, so rows written by one test stay visible to later ones.
	 */
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	private static Db db() {
		return TestServer.server().db;
	}

	/**
	 * The extra flag "1" opens the screen in password-reset mode, the mode the reset tests use;
	 * without it the screen registers a new account.
	 */
	private static RegisterActivity open(boolean reset) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
		if (reset) {
			intent.putExtra("flag", "1");
		}
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private static void set(RegisterActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Compares against the latest toast only, and equals on a literal, so a missing toast gives
	 * false rather than an exception.
	 */
	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Asks for an SMS code and reads it where the stand-in prints it (its smscodes table). */
	private static String requestCode(RegisterActivity a, String mobile) throws Exception {
		set(a, R.id.edit_username, mobile);
		// The toast wait must succeed before the table is read; reading earlier could find no row
		// and fail on the get.
		a.findViewById(R.id.text_sendcode).performClick();
		assertTrue(idleUntil(() -> toast("验证码已发送")));
		// The code comes from the first smscodes row for this mobile, so each test asks with a
		// fresh number to avoid picking up an older row.
		return db().first("smscodes", "mobile", mobile).get("code");
	}

	private static void submit(RegisterActivity a, String code, String pwd, String confirm) {
		set(a, R.id.edit_code, code);
		set(a, R.id.edit_pwd, pwd);
		set(a, R.id.edit_pwd_cofirm, confirm);
		a.findViewById(R.id.button_register).performClick();
	}

	/** LOGIN through the app; returns the ret of the reply. */
	private static short login(String user, String pwd) throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// A one-element array lets the listener lambda store the reply while the captured variable
		// stays effectively final.
		final CmdPacket[] reply = new CmdPacket[1];
		IPacketNotify l = p -> {
			if (p.GetCmd().equals("LOGIN")) {
				reply[0] = p;
			}
		};
		app.AddPacketNotifyListener(l);
		assertTrue(app.Login(user, pwd, "1.0"));
		assertTrue(idleUntil(() -> reply[0] != null));
		// The listener is removed and the session ended, so a later call starts from a logged-out
		// app with only its own listener.
		app.RemovePacketNotifyListener(l);
		app.Logout();
		return reply[0].GetAttribUS("ret");
	}

	@Test
	public void registerNewAccountThenLogIn() throws Exception {
		RegisterActivity a = open(false);
		String code = requestCode(a, "13900000009");
		submit(a, code, "pw9", "pw9");
		assertTrue(idleUntil(() -> toast("注册成功，请登录")));
		// A successful registration finishes the activity, leaving the login screen to the user.
		assertTrue(a.isFinishing());
		Map<String, String> u = db().first("users", "username", "13900000009");
		assertEquals("pw9", u.get("password"));
		// ret 0 is the reply for a good login.
		assertEquals(0, login("13900000009", "pw9"));
	}

	/** A new account starts with 我的好友 and 陌生人, and a friend it accepts shows in 我的好友. */
	@Test
	public void newAccountHasFriendGroupsForAcceptedFriends() throws Exception {
		RegisterActivity a = open(false);
		submit(a, requestCode(a, "13900000013"), "pw", "pw");
		assertTrue(idleUntil(() -> toast("注册成功，请登录")));
		String id = db().first("users", "username", "13900000013").get("userid");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.Login("13900000013", "pw", "1.0");
		// Two groups are expected right after login, in the order 我的好友 then 陌生人.
		assertTrue(idleUntil(() -> app.m_IMCImpl.GetGroupItemList().size() == 2));
		assertEquals("我的好友", app.m_IMCImpl.GetGroupItemList().get(0).m_szGroupName);
		assertEquals("陌生人", app.m_IMCImpl.GetGroupItemList().get(1).m_szGroupName);
		ContactTestBase.Peer zhangsan = new ContactTestBase.Peer("zhangsan", "123456");
		// The peer's request names the new account by the userid read from the users table.
		zhangsan.send("XNS_IM", "ADD_FRIEND", 1, "friendid", id);
		assertTrue(idleUntil(() -> app.m_IMCImpl.GetSysNotifyCount() == 1));
		SysNotifyActivity n = Robolectric.buildActivity(SysNotifyActivity.class).setup().get();
		ListView list = (ListView) n.findViewById(R.id.list_sys_notify);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_positive).performClick();
		// Accepting must place user 1 in group 0, which is 我的好友.
		assertTrue(idleUntil(() -> app.m_IMCImpl.GetUserItemList(0).stream().anyMatch(u -> u.m_ImsUserInfo.m_ulUserID == 1)));
		zhangsan.close();
		app.Logout();
	}

	@Test
	public void passwordResetTakesTheNewPassword() throws Exception {
		// The account is seeded directly, with old as its password, so only the reset can change
		// it.
		db().insert("users", Db.row("userid", "77", "username", "13900000077", "password", "old", "mobile", "13900000077"));
		RegisterActivity a = open(true);
		String code = requestCode(a, "13900000077");
		submit(a, code, "new", "new");
		assertTrue(idleUntil(() -> toast("密码已重置，请登录")));
		// The old password now gets ret 4 and the new one ret 0, proving the stored password was
		// replaced.
		assertEquals(4, login("13900000077", "old"));
		assertEquals(0, login("13900000077", "new"));
	}

	@Test
	public void takenNameIsRefused() throws Exception {
		RegisterActivity a = open(false);
		set(a, R.id.edit_username, "zhangsan");
		a.findViewById(R.id.text_sendcode).performClick();
		assertTrue(idleUntil(() -> toast("该手机号已注册")));
		// No code was stored for the taken name.
		assertNull(db().first("smscodes", "mobile", "zhangsan"));
		// even with a code issued to it, a taken name does not register
		db().insert("smscodes", Db.row("mobile", "zhangsan", "code", "111111", "type", "register"));
		// The register step itself must refuse the name again, even with a matching code on file,
		// and the stored password stays 123456.
		submit(a, "111111", "x", "x");
		assertTrue(idleUntil(() -> toast("该手机号已注册")));
		assertEquals("123456", db().first("users", "username", "zhangsan").get("password"));
	}

	@Test
	public void codeNotIssuedIsRefused() throws Exception {
		RegisterActivity a = open(false);
		String code = requestCode(a, "13900000010");
		// Picks a code that cannot equal the issued one: if the issued code is 000000 the test
		// sends 000001, otherwise 000000.
		submit(a, code.equals("000000") ? "000001" : "000000", "p", "p");
		assertTrue(idleUntil(() -> toast("验证码错误")));
		assertNull(db().first("users", "username", "13900000010"));
		// After a wrong code the button is usable again and the screen stays open for another try.
		assertTrue(a.findViewById(R.id.button_register).isEnabled());
		assertFalse(a.isFinishing());
		// the reset of an unknown account gets no code
		RegisterActivity r = open(true);
		set(r, R.id.edit_username, "13900000011");
		// In reset mode the code request is refused for a number with no account.
		r.findViewById(R.id.text_sendcode).performClick();
		assertTrue(idleUntil(() -> toast("您输入的帐号不存在")));
	}

	@Test
	public void missingFieldsAreToldAndNothingIsSent() throws Exception {
		RegisterActivity a = open(false);
		int users = db().table("users").size();
		int codes = db().table("smscodes").size();
		// The new screen has an empty mobile field, so the mobile check fires first; the later
		// calls show the code check, then the password match.
		submit(a, "1", "p", "p");
		// These checks toast synchronously, so no wait is used before each assertion.
		assertTrue(toast("请输入手机号"));
		set(a, R.id.edit_username, "13900000012");
		submit(a, "", "p", "p");
		assertTrue(toast("请输入验证码"));
		submit(a, "1", "p", "q");
		assertTrue(toast("两次输入的密码不一致"));
		assertTrue(a.findViewById(R.id.button_register).isEnabled());
		// The sleep and one more idle pass give any request that slipped out time to reach the db
		// before the row counts are compared.
		Thread.sleep(200);
		idleUntil(() -> true);
		assertEquals(users, db().table("users").size());
		assertEquals(codes, db().table("smscodes").size());
	}
}
