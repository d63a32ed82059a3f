/*
 * Checks the system-notice screen: another account's friend request arrives, is listed by its
 * display name, and accepting it makes both accounts friends. Opening the screen clears the unread
 * notice count, and the accepted row then shows its new state.
 */
package cn.zh.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zh.R;
import cn.zh.contact.ContactTestBase;

/** System notices: a friend request from another account is listed and accepted; both become friends. */
@RunWith(RobolectricTestRunner.class)
public class SysNotifyActivityTest extends ContactTestBase {

	@Test
	public void acceptsFriendRequest() throws Exception {
		login();
		m_peer = new Peer("sunqi", "111111");
		m_peer.send("XNS_IM", "ADD_FRIEND", 112, "friendid", "1");
		idleUntil(() -> m_app.m_IMCImpl.GetSysNotifyCount() == 1);
		SysNotifyActivity a = Robolectric.buildActivity(SysNotifyActivity.class).setup().get();
		// Opening the notice screen resets the unread count to zero.
		assertEquals(0, m_app.m_IMCImpl.GetSysNotifyCount());
		ListView list = (ListView) a.findViewById(R.id.list_sys_notify);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("孙七", ((TextView) row.findViewById(R.id.text_notify_main)).getText().toString());
		row.findViewById(R.id.btn_positive).performClick();
		idleUntil(() -> m_app.m_IMCImpl.IsMyFriend(112));
		assertEquals("已同意", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_notify_msg)).getText().toString());
		// Once accepted, the row shows 已同意 and hides its accept button.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.btn_positive).getVisibility());
		// The server holds one friends row for the requester's userid.
		assertEquals(1, server().db.find("friends", "userid", "112").size());
	}
}
