/*
 * Tests system notices for the logged-in user through the list screen, the notice view and the
 * notification path. Opening the list marks notices read on the server, and the server outlives
 * each test. So tests that need a known unread count first set readflag to "0" on the user's
 * sysmsgs rows, then log in. Login fetches the count and opening the list brings it to 0. A tapped
 * notification starts MainActivity, which opens the list once.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 6: system notices listed from the stand-in, unread count cleared, a notice opened. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SysMsgListActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void noticesListedReadAndOpened() throws Exception
	{
		// Every notice of userid 1 is set unread, so login must count both seeded ones.
		for (java.util.Map<String, String> m : TestServer.server().db.find("sysmsgs", "userid", "1"))
			m.put("readflag", "0");
		final MyApplication app = login("zhangsan", "123456");
		// seeded: two unread notices for zhangsan, counted at login
		idleUntil(() -> app.m_IMCImpl.GetSysMsgItem().m_nMsgCount == 2);

		final SysMsgListActivity list = start(SysMsgListActivity.class, new Intent());
		final ListView lv = (ListView)list.findViewById(R.id.msg_list);
		idleUntil(() -> lv.getAdapter().getCount() == 2);
		// Loading the list is enough to clear the count, checked as soon as the rows are in.
		assertEquals(0, app.m_IMCImpl.GetSysMsgItem().m_nMsgCount);
		assertEquals("系统升级公告", text(lv.getAdapter().getView(0, null, lv), R.id.text_notify_main));
		assertEquals("公告", text(lv.getAdapter().getView(0, null, lv), R.id.text_notify_type));

		// Opens position 1; the view fills asynchronously, so its title is awaited before the
		// fields are compared.
		lv.performItemClick(null, 1, 0);
		final NewsSysmsgViewActivity view = next(list, NewsSysmsgViewActivity.class);
		idleUntil(() -> text(view, R.id.text_news).length() > 0);
		assertEquals("关于召开项目申报培训会的通知", text(view, R.id.text_news));
		assertEquals("定于本周五上午九时在县政府三楼会议室召开项目申报培训会。", text(view, R.id.text_content));
		assertEquals("办公室", text(view, R.id.text_department));
	}

	@Test
	public void readNoticesStayReadAtTheNextLogin() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		start(SysMsgListActivity.class, new Intent());
		// Waits until the server marks the user's second notice read, index 1 in the order find
		// returns.
		idleUntil(() -> "1".equals(TestServer.server().db.find("sysmsgs", "userid", "1").get(1).get("readflag")));
		app.Logout();
		app.InitAppData();
		final boolean[] counted = { false };
		// Records when a FETCH_NEW_SYSMSG packet arrives, so the count is checked only after the
		// new login's fetch. The one-element array lets the lambda set the flag, and |= keeps it
		// true.
		app.AddPacketNotifyListener(p -> counted[0] |= p.GetCmd().equals("FETCH_NEW_SYSMSG"));
		login("zhangsan", "123456");
		idleUntil(() -> counted[0]);
		assertEquals(0, app.m_IMCImpl.GetSysMsgItem().m_nMsgCount);
	}

	@Test
	public void newNoticeNotificationOpensTheListThroughMainActivity() throws Exception
	{
		for (java.util.Map<String, String> m : TestServer.server().db.find("sysmsgs", "userid", "1"))
			m.put("readflag", "0");
		final MyApplication app = login("zhangsan", "123456");
		idleUntil(() -> app.m_IMCImpl.GetSysMsgItem().m_nMsgCount == 2);
		android.app.NotificationManager nm = (android.app.NotificationManager)app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent tap = null;
		// The tap target is the notification whose saved content intent has type sysmsg; if
		// several match, the last one wins.
		for (android.app.Notification n : shadowOf(nm).getAllNotifications())
		{
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			if ("sysmsg".equals(i.getStringExtra("type")))
			{
				tap = i;
				assertEquals("系统升级公告", shadowOf(n).getContentText().toString()); // the newest notice
			}
		}
		assertNotNull(tap);
		// started from the notification: the list opens once, not on each return
		org.robolectric.android.controller.ActivityController<cn.zh.main.MainActivity> main =
				org.robolectric.Robolectric.buildActivity(cn.zh.main.MainActivity.class, tap).setup();
		org.robolectric.shadows.ShadowActivity shadow = shadowOf((android.app.Activity)main.get());
		Intent opened = shadow.getNextStartedActivity();
		// MainActivity may start other screens first, and these are skipped until the list's
		// intent turns up.
		while (opened != null && !opened.getComponent().getClassName().equals(SysMsgListActivity.class.getName()))
			opened = shadow.getNextStartedActivity();
		assertNotNull(opened);
		// After a pause and resume, no further start of the list may appear.
		main.pause().resume();
		for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity())
			assertNotEquals(SysMsgListActivity.class.getName(), i.getComponent().getClassName());
	}
}
