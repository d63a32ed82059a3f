/*
 * Walks the notice-sending screen end to end. The form is validated, a department is picked from a
 * dialog built from the department tree, and sending finishes the screen. The test then checks the
 * effect on both sides. The sender belongs to that department, so he gets one more unread system
 * notice and his last sysmsgs row carries the title. The sent list shows the notice with its
 * receiver.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 8: a notice to a chosen department reaches its members as a system notice and is listed as sent. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SendMsgListActivityTest
{
	/**
	 * One TestServer runs for the whole class and is stopped after it.
	 */
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void noticeToDepartmentBecomesSystemNotice() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		final SendMsgListActivity list = start(SendMsgListActivity.class, new Intent());
		list.findViewById(R.id.text_send_notice).performClick();
		final SendNoticeActivity send = next(list, SendNoticeActivity.class);

		send.findViewById(R.id.btn_sendmessage).performClick();
		// The title is checked before the receivers, so each attempt reports one missing field at
		// a time.
		assertEquals("请输入通知标题", toast());
		((EditText)send.findViewById(R.id.edit_title)).setText("周五例会");
		((EditText)send.findViewById(R.id.edit_content)).setText("周五上午九点三楼会议室");
		send.findViewById(R.id.btn_sendmessage).performClick();
		assertEquals("请选择接收人", toast());

		// departments: root 政和县人民政府, then its children 办公室 (zhangsan's), 发展和改革局
		idleUntil(() -> app.m_DepartMgrImpl.GetImsDepartItem().get(0).m_listChildDepart.size() == 2);
		send.findViewById(R.id.btn_department).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 is the root's first child; choosing it sets the receiver count to 1.
		assertEquals("办公室", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		assertEquals("1", text(send, R.id.text_receiver_count));
		assertEquals("办公室", text(send, R.id.text_receiver));

		// Read before sending, so the check below is relative to whatever was already unread.
		final int unread = app.m_IMCImpl.GetSysMsgItem().m_nMsgCount;
		send.findViewById(R.id.btn_sendmessage).performClick();
		idleUntil(() -> send.isFinishing());
		// zhangsan is in 办公室: the stand-in stores the notice for him and pushes the new count
		idleUntil(() -> app.m_IMCImpl.GetSysMsgItem().m_nMsgCount == unread + 1);
		List<Map<String, String>> mine = TestServer.server().db.find("sysmsgs", "userid", "1");
		assertEquals("周五例会", mine.get(mine.size() - 1).get("title"));

		final SendMsgListActivity again = start(SendMsgListActivity.class, new Intent());
		final ListView lv = (ListView)again.findViewById(R.id.msg_list);
		// The sent list holds exactly one notice, the one just sent.
		idleUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("周五例会", text(lv.getAdapter().getView(0, null, lv), R.id.text_notice_title));
		assertEquals("接收人：张三", text(lv.getAdapter().getView(0, null, lv), R.id.text_receiver));
	}
}
