/*
 * Logs in as zhangsan, waits for the login to finish, then checks that the ticket list shows two
 * tickets and that tapping the first opens its detail screen with the title, ticket number and
 * state. Both waits share one ten-second deadline, and idle runs the main looper so replies posted
 * to it are delivered.
 */
package cn.zh.meeting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 9: the user's meeting tickets and one ticket's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MeetingTicketActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	private static void idle() throws InterruptedException
	{
		// Running the main looper delivers anything posted to it; the short sleep gives the reply
		// another thread is handling time to arrive.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	@Test
	public void ticketsListedAndDetailShown() throws Exception
	{
		MyApplication app = (MyApplication)RuntimeEnvironment.getApplication();
		app.Login("zhangsan", "123456", "1.0");
		// The deadline is set once, so the login wait and the list wait together get at most ten
		// seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!app.IsLogin() && System.currentTimeMillis() < deadline)
			idle();
		MeetingTicketActivity a = Robolectric.buildActivity(MeetingTicketActivity.class).setup().get();
		ListView lv = (ListView)a.findViewById(R.id.list_meeting_ticket);
		// If the deadline passes first, the loop just stops and the count assertion below fails.
		while (lv.getAdapter().getCount() < 2 && System.currentTimeMillis() < deadline)
			idle();
		assertEquals(2, lv.getAdapter().getCount());
		TextView state = (TextView)lv.getAdapter().getView(1, null, lv).findViewById(R.id.text_ticket_state);
		// The second ticket, at index 1, shows as 已过期.
		assertEquals("已过期", state.getText().toString());

		lv.performItemClick(null, 0, 0);
		// The intent the list started is fed to the detail activity directly, so it gets the same
		// extras.
		Intent intent = shadowOf(a).getNextStartedActivity();
		MeetingTicketDetailActivity d = Robolectric.buildActivity(MeetingTicketDetailActivity.class, intent).setup().get();
		assertEquals("2026年项目申报政策解读会", ((TextView)d.findViewById(R.id.text_meeting_title)).getText().toString());
		assertEquals("门票编号：MT20261201", ((TextView)d.findViewById(R.id.text_ticket)).getText().toString());
		assertEquals("状态：已领取", ((TextView)d.findViewById(R.id.text_ticket_state)).getText().toString());
	}
}
