/*
 * Tests feedback submission against TestServer. A submit with an empty feedback field only shows a
 * prompt toast. A filled field plus an email reach the server's feedback table as one row carrying
 * user id "1", the text, the email and a fixed product label. Once that row appears, the
 * confirmation dialog is accepted and the activity must be finishing.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;

/** Job 3: feedback with contact details reaches the stand-in; an empty text is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FeedbackActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void feedbackIsStoredAndEmptyRefused() throws Exception
	{
		login("zhangsan", "123456");
		FeedbackActivity a = start(FeedbackActivity.class, new Intent());
		// The table is fetched before submitting and polled afterwards, so the wait relies on it
		// reflecting rows the server adds later.
		final List<Map<String, String>> stored = TestServer.server().db.table("feedback");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写您的反馈意见", toast());

		((EditText)a.findViewById(R.id.edit_feedback)).setText("通知列表希望能按部门筛选");
		((EditText)a.findViewById(R.id.edit_email)).setText("zhangsan@example.com");
		a.findViewById(R.id.btn_submit).performClick();
		idleUntil(() -> stored.size() == 1);
		Map<String, String> f = stored.get(0);
		assertEquals("1", f.get("userid"));
		assertEquals("通知列表希望能按部门筛选", f.get("feedback"));
		assertEquals("zhangsan@example.com", f.get("email"));
		// The product value is set by the app, not typed by the user.
		assertEquals("Android客户端", f.get("product"));

		confirm();
		assertTrue(a.isFinishing());
	}
}
