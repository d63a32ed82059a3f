/*
 * Tests the personal centre page, which shows the logged-in user's name, status and counters from
 * the test server and shows or hides rows by login and department. Because the page runs as a tab
 * inside an ActivityGroup parent, most rows start their screens through that parent. The settings
 * row instead starts a screen for a result from the page itself. The tests cover the counts,
 * navigation, a profile change pushed by the server, caching of the QR card bitmap, the logged-out
 * state and rebuilding the page after logout.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.MyApplication;
import cn.zh.main.MainActivity;
import cn.zh.meeting.MeetingTicketActivity;
import cn.zh.server.Db;

/** Job 1: the personal centre's figures from the stand-in, its entry rows and the QR card. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PersonalCenterActivityTest
{
	@BeforeClass
	public static void up()
	{
		TestServer.start();
		// One favourite for user 1, so the favourites counter reads 1.
		TestServer.server().db.insert("favorites", Db.row("userid", "1", "newsid", "9001", "addtime", "1765000000"));
	}

	@AfterClass public static void down() { TestServer.stop(); }

	/** The personal centre as MainActivity's 4th tab: navigation goes through its parent. */
	static PersonalCenterActivity inTab(Activity parent)
	{
		ActivityController<PersonalCenterActivity> c = Robolectric.buildActivity(PersonalCenterActivity.class);
		// The parent must be set before setup, so the page runs as a tab child and its launches
		// are recorded on the parent.
		shadowOf(c.get()).setParent(parent);
		return c.setup().get();
	}

	@Test
	public void summaryShowsTheUserAndTheCounts() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		// The message manager fills the notice count after login; waiting until it reaches 2 keeps
		// the counter assertion stable.
		idleUntil(() -> app.m_IMCImpl.GetSysMsgItem().m_nMsgCount == 2);
		// MainActivity -> 个人中心
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_personal_center).performClick();
		final PersonalCenterActivity a = (PersonalCenterActivity)main.getLocalActivityManager().getCurrentActivity();
		Activity tabs = main;
		assertSame(main, a.getParent());
		assertEquals("张三", text(a, R.id.text_username));
		assertEquals("在线", text(a, R.id.set_status_text));
		assertEquals("2", text(a, R.id.text_notice_count));
		// The meeting and favourite counts come from separate server requests, so the test waits
		// for both.
		idleUntil(() -> text(a, R.id.text_meeting_count).equals("2") && text(a, R.id.text_favourite_count).equals("1"));
		// root department 518: plan and car rows shown
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_plan).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_scan).getVisibility());

		a.findViewById(R.id.layout_wealth).performClick();
		// The wealth, meeting and notice rows start through the parent tabs, while settings below
		// is started from the page itself.
		assertEquals(MyWealthActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.personal_meeting).performClick();
		assertEquals(MeetingTicketActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.personal_notice).performClick();
		assertEquals(SysMsgListActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.layout_set).performClick();
		assertEquals(SetSystemActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a profile change pushed by the stand-in shows at once
		CmdPacket set = new CmdPacket("XNS_IM", "SET_USERINFO", 1, 1);
		set.PutAttrib("nickname", "张三丰");
		// A SET_USERINFO packet sent through the app comes back from the server as a profile
		// change, and the page shows the new name without a reload.
		app.SendCmdPacket(set);
		idleUntil(() -> text(a, R.id.text_username).equals("张三丰"));
	}

	@Test
	public void qrCardIsMadeOnceAndCached() throws Exception
	{
		login("zhangsan", "123456");
		File cache = new File(CMTool.PIC_DIR + "/user/1-scan.bmp");
		// The cached file is deleted so that the first tap must create the bitmap.
		cache.delete();
		PersonalCenterActivity a = inTab(Robolectric.buildActivity(ActivityGroup.class).setup().get());
		a.findViewById(R.id.image_scan).performClick();
		assertTrue(cache.exists());
		long made = cache.lastModified();
		a.findViewById(R.id.image_scan).performClick();
		// An unchanged modification time shows that the second tap reused the cached file instead
		// of writing it again.
		assertEquals(made, cache.lastModified());
	}

	@Test
	public void loggedOutRowsOpenLogin() throws Exception
	{
		Activity tabs = Robolectric.buildActivity(ActivityGroup.class).setup().get();
		PersonalCenterActivity a = inTab(tabs);
		// When logged out the scan icon is hidden, and a protected row opens the login screen with
		// mark "login".
		assertEquals(View.GONE, a.findViewById(R.id.image_scan).getVisibility());
		a.findViewById(R.id.personal_favourite).performClick();
		Intent i = shadowOf(tabs).getNextStartedActivity();
		assertEquals("cn.zh.main.Login", i.getComponent().getClassName());
		assertEquals("login", i.getStringExtra("mark"));
	}

	@Test
	public void logoutInSettingsRebuildsThePage() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		ActivityController<PersonalCenterActivity> c = Robolectric.buildActivity(PersonalCenterActivity.class);
		shadowOf(c.get()).setParent(Robolectric.buildActivity(ActivityGroup.class).setup().get());
		PersonalCenterActivity a = c.setup().get();
		assertEquals("张三", text(a, R.id.text_username));
		a.findViewById(R.id.layout_set).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult set = shadowOf(a).getNextStartedActivityForResult();
		// Settings is started with request code 20, and its result is fed back to the page after
		// logout.
		assertEquals(20, set.requestCode);
		SetSystemActivity settings = start(SetSystemActivity.class, set.intent);
		settings.findViewById(R.id.set_logout_btn).performClick();
		confirm();
		assertFalse(app.IsLogin());
		// The result is delivered between pause and resume, as Android does, so the result
		// handling and onResume rebuild the page in the logged-out state.
		c.pause();
		shadowOf(a).receiveResult(set.intent, shadowOf(settings).getResultCode(), null);
		c.resume();
		assertEquals(View.GONE, a.findViewById(R.id.image_scan).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_plan).getVisibility());
		assertEquals("", text(a, R.id.text_username));
	}
}
