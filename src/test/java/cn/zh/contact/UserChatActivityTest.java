/*
 * Drives UserChatActivity against the server set up by ContactTestBase, with a Peer account on the
 * other end of a socket connection. Tests send from the chat screen and check the packet the peer
 * receives. They also push packets from the peer and wait until the chat list shows them. Finally
 * they check unread counts and the history stored through DBMgr.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;

@RunWith(RobolectricTestRunner.class)
public class UserChatActivityTest extends ContactTestBase {

	/**
	 * Builds the chat screen for the given user id, passing the app's cached user info as a parcel
	 * under the cn.zhenghe.ImsUserInfo key, and takes it through setup().
	 */
	private ActivityController<UserChatActivity> open(long peer) {
		Intent intent = new Intent(m_app, UserChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", m_app.GetUserInfo(peer));
		intent.putExtras(bundle);
		return Robolectric.buildActivity(UserChatActivity.class, intent).setup();
	}

	/**
	 * Renders the last row through the adapter and returns its message text; an empty list gives
	 * the empty string so idleUntil predicates can compare without an index check.
	 */
	private static String lastText(UserChatActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list_chat);
		int n = list.getAdapter().getCount();
		if (n == 0)
			return "";
		return ((TextView) list.getAdapter().getView(n - 1, null, list).findViewById(R.id.text_message)).getText().toString();
	}

	@Test
	public void sendsAndReceivesLiveMessages() throws Exception {
		login();
		m_peer = new Peer("lisi", "654321");
		UserChatActivity chat = open(B).get();
		((EditText) chat.findViewById(R.id.edit_message)).setText("你好，李四");
		chat.findViewById(R.id.button_send).performClick();
		// The sent text must reach the peer's connection as an XNS_IM MESSAGE packet whose
		// from-UID is A and whose message attribute matches.
		CmdPacket got = m_peer.expect("XNS_IM", "MESSAGE");
		assertEquals(A, got.GetFromUID());
		assertEquals("你好，李四", got.GetAttrib("message"));
		assertEquals("你好，李四", lastText(chat));

		m_peer.send("XNS_IM", "MESSAGE", A, "message", "收到", "time", "1700000000");
		// An incoming message is not shown at once, so the test waits with idleUntil until the
		// last row holds it instead of asserting straight away.
		idleUntil(() -> lastText(chat).equals("收到"));
		// read while the chat is open: no unread count
		assertEquals(0, m_app.m_IMCImpl.GetMessageCount(B));
		// Both the sent and the received message are stored, so a history query over the first 100
		// rows returns two.
		assertEquals(2, DBMgr.GetImsMsgList(A, B, 0, 100).size());
	}

	@Test
	public void leaveWordArrivesAfterLoginAndHistoryIsShownAgain() throws Exception {
		m_peer = new Peer("lisi", "654321");
		// Sent before the local login, so the server keeps it in its leavewords table, which the
		// next line waits for.
		m_peer.send("XNS_IM", "MESSAGE", A, "message", "留言一条", "time", "1700000001");
		idleUntil(() -> !server().db.find("leavewords", "message", "留言一条").isEmpty());
		login();
		idleUntil(() -> m_app.m_IMCImpl.GetMessageCount(B) == 1);
		ActivityController<UserChatActivity> c = open(B);
		assertEquals("留言一条", lastText(c.get()));
		// Opening the chat clears the unread count, and once the message has been delivered the
		// server's leavewords row is gone.
		assertEquals(0, m_app.m_IMCImpl.GetMessageCount(B));
		assertTrue(server().db.find("leavewords", "message", "留言一条").isEmpty());
		c.pause().stop().destroy();
		// the history comes back from DBMgr in a new chat screen
		assertEquals("留言一条", lastText(open(B).get()));
	}

	@Test
	public void messageGoesOnlyToTheChatOfItsSender() throws Exception {
		login();
		m_peer = new Peer("lisi", "654321");
		UserChatActivity chatB = open(B).get();
		UserChatActivity chatExpert = open(EXPERT).get();
		// Counting the second screen's rows before the message arrives lets the test show that its
		// list did not grow.
		int nExpert = chatExpert.<ListView>findViewById(R.id.list_chat).getAdapter().getCount();
		m_peer.send("XNS_IM", "MESSAGE", A, "message", "只给张三", "time", "1700000002");
		idleUntil(() -> lastText(chatB).equals("只给张三"));
		assertEquals(nExpert, chatExpert.<ListView>findViewById(R.id.list_chat).getAdapter().getCount());
		assertEquals(0, m_app.m_IMCImpl.GetMessageCount(EXPERT));
	}
}
