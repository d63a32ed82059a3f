/*
 * Checks the settings screen against SetMgr preferences: each checkbox click writes its key at
 * once, and a newly started screen reads the stored values back. Logout shows only when logged in.
 * Confirming it clears the session, the unread count, the local user and the saved login flag,
 * then finishes with result code 100.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 2: the sound and vibration switches kept in SetMgr, the about row, and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetSystemActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void switchesKeptAndAboutOpens()
	{
		SetSystemActivity a = start(SetSystemActivity.class, new Intent());
		CheckBox sound = (CheckBox)a.findViewById(R.id.checkbox_msg_sound);
		assertTrue(sound.isChecked());
		sound.performClick();
		// GetBoolean is given true as its default, so false proves the click wrote the key.
		assertFalse(SetMgr.GetBoolean("msg_sound", true));
		((CheckBox)a.findViewById(R.id.checkbox_news_vibrate)).performClick();
		assertFalse(SetMgr.GetBoolean("news_vibrate", true));
		SetSystemActivity again = start(SetSystemActivity.class, new Intent());
		assertFalse(((CheckBox)again.findViewById(R.id.checkbox_msg_sound)).isChecked());
		// msg_vibrate was never clicked and keeps its checked default.
		assertTrue(((CheckBox)again.findViewById(R.id.checkbox_msg_vibrate)).isChecked());
		// This test never logs in, so the logout button stays hidden.
		assertEquals(View.GONE, again.findViewById(R.id.set_logout_btn).getVisibility());

		again.findViewById(R.id.set_about_layout).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutClearsTheSessionAndReturns100() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		// Set beforehand so the test can see logout clear it.
		SetMgr.PutBoolean("user_login", true);
		// Waits for a nonzero count so that the later 0 shows logout reset it.
		idleUntil(() -> app.m_IMCImpl.GetSysMsgItem().m_nMsgCount > 0);
		SetSystemActivity a = start(SetSystemActivity.class, new Intent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.set_logout_btn).getVisibility());
		a.findViewById(R.id.set_logout_btn).performClick();
		confirm();
		assertFalse(app.IsLogin());
		assertEquals("", app.m_szSessionId);
		assertEquals(0, app.m_IMCImpl.GetSysMsgItem().m_nMsgCount);
		assertEquals("", app.GetLocalUserInfo().m_szNickName);
		assertFalse(SetMgr.GetBoolean("user_login", true));
		assertEquals(100, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}
}
