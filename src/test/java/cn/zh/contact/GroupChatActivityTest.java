/*
 * Tests the group chat and group info screens on a logged-in app. Text typed into the chat reaches
 * a Peer, a message from the Peer appears in the open chat, and a message for another group only
 * changes that group's unread count. The open helper builds the chat for a group id, and lastText
 * reads one view from the last row of the chat list.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zh.R;
import cn.zh.app.CmdPacket;

@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest extends ContactTestBase {

	/**
	 * Returns "" for an empty list, so idleUntil can poll before any message arrives without
	 * indexing row -1.
	 */
	private static String lastText(GroupChatActivity a, int id) {
		ListView list = (ListView) a.findViewById(R.id.list_chat);
		int n = list.getAdapter().getCount();
		return n == 0 ? "" : ((TextView) list.getAdapter().getView(n - 1, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * The id goes in as a long under "groupid", the same key and type the other tests read back
	 * with getLongExtra.
	 */
	private GroupChatActivity open(long groupId) {
		return Robolectric.buildActivity(GroupChatActivity.class,
				new Intent(m_app, GroupChatActivity.class).putExtra("groupid", groupId)).setup().get();
	}

	@Test
	public void sendsAndReceivesGroupMessages() throws Exception {
		login();
		m_peer = new Peer("lisi", "654321");
		GroupChatActivity chat = open(1);
		assertEquals("政和县工作群", ((TextView) chat.findViewById(R.id.edit_text)).getText().toString());
		((EditText) chat.findViewById(R.id.edit_message)).setText("大家好");
		chat.findViewById(R.id.button_send).performClick();
		// expect drops unrelated packets from the server and keeps the main looper running until a
		// GROUP_MSG arrives.
		CmdPacket got = m_peer.expect("XNS_GROUP", "GROUP_MSG");
		assertEquals("大家好", got.GetAttrib("message"));
		assertEquals(1, got.GetAttribUL("groupid"));
		// the offline member (王五) gets it as a leave word
		assertEquals(1, server().db.find("groupleavewords", "touserid", "110").size());

		// Addressed to A for group 1, the group whose chat is open.
		m_peer.send("XNS_GROUP", "GROUP_MSG", A, "groupid", "1", "message", "收到了", "time", "1700000000");
		idleUntil(() -> lastText(chat, R.id.text_message).equals("收到了"));
		assertEquals("李四", lastText(chat, R.id.text_username));
		// The message is shown in the open chat instead of being counted, so group 1's unread
		// count stays 0.
		assertEquals(0, m_app.m_GroupMgrImpl.GetMessageCount(1));
	}

	@Test
	public void messageOfAnotherGroupIsNotShownButCounted() throws Exception {
		login();
		m_peer = new Peer("wangwu", "111111");
		GroupChatActivity chat = open(1);
		// Row count taken before the message for the other group, to compare after it is handled.
		int n = chat.<ListView>findViewById(R.id.list_chat).getAdapter().getCount();
		m_peer.send("XNS_GROUP", "GROUP_MSG", A, "groupid", "2", "message", "技术群消息", "time", "1700000001");
		// Waiting for group 2's count proves the message was processed before the list is checked
		// as unchanged.
		idleUntil(() -> m_app.m_GroupMgrImpl.GetMessageCount(2) == 1);
		assertEquals(n, chat.<ListView>findViewById(R.id.list_chat).getAdapter().getCount());
	}

	@Test
	public void groupInfoShowsMembersAndLeadsToGroupFiles() {
		login();
		GroupChatActivity chat = open(1);
		chat.findViewById(R.id.button_user).performClick();
		// Each next screen is built from the Intent the previous click started, so it gets the
		// extras the app itself set.
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals("张三", ((TextView) info.findViewById(R.id.text_creatorname)).getText().toString());
		assertEquals("3", ((TextView) info.findViewById(R.id.messages_count)).getText().toString());
		info.findViewById(R.id.group_member_layout).performClick();
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		assertEquals(3, members.<ListView>findViewById(R.id.list_group_menber).getAdapter().getCount());
		info.findViewById(R.id.group_file_layout).performClick();
		Intent files = shadowOf(info).getNextStartedActivity();
		assertEquals(GroupFileHelperActivity.class.getName(), files.getComponent().getClassName());
		assertEquals(1, files.getLongExtra("groupid", 0));
	}
}
