/*
 * Tests the contacts tab hosted in an ActivityGroup's LocalActivityManager, so started intents are
 * read from the host activity. Helpers find a group's position by ID and map a group and child
 * pair to a flat list position, then click or long-press it as the ExpandableListView would. The
 * tests cover several cases: the logged-out login button; recent chats and the group badge fed by
 * a second client logged in as another user; deleting chats, a friend and a friend group; renaming
 * a group; the header shortcuts; a listener registered again on resume; and the unread badge on
 * MainActivity.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupItem;
import cn.zh.data.ImsMessageItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.main.Login;
import cn.zh.main.MainActivity;

/** The 联系人 tab, run inside an ActivityGroup as MainActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends ContactTestBase {
	/**
	 * The host created by the latest open(). Activities started by the tab are recorded on this
	 * host, not on the tab itself.
	 */
	private ActivityGroup m_host;

	/**
	 * Each call builds a new host, replacing m_host, and starts ContactActivity under the id
	 * "contact" inside it. It returns that child activity.
	 */
	private ContactActivity open() {
		m_host = Robolectric.buildActivity(ActivityGroup.class).setup().get();
		m_host.getLocalActivityManager().startActivity("contact", new Intent(m_host, ContactActivity.class));
		return (ContactActivity) m_host.getLocalActivityManager().getActivity("contact");
	}

	private static ExpandableListView list(ContactActivity a) {
		return (ExpandableListView) a.findViewById(R.id.list_friend);
	}

	/**
	 * Scans from group 1 on, because position 0 holds the recent chats rather than an
	 * ImsGroupItem. Returns -1 when no group has that ID, which is how a deleted group is
	 * detected.
	 */
	private static int groupOf(ExpandableListAdapter adapter, long groupId) {
		for (int g = 1; g < adapter.getGroupCount(); g++) {
			if (((ImsGroupItem) adapter.getGroup(g)).m_ulGroupID == groupId) {
				return g;
			}
		}
		return -1;
	}

	/** Long-presses a group (child < 0) or a child row, as the list would. */
	private static void longPress(ExpandableListView list, int group, int child) {
		// Expands the group first so its children have flat positions. The packed position is then
		// mapped to the flat index the long-click listener expects, and the listener is called
		// directly with a null view.
		list.expandGroup(group);
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		int flat = list.getFlatListPosition(packed);
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
	}

	private static void click(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		// Uses the same mapping as longPress but goes through performItemClick with a throwaway
		// view, so the list's own item-click handling runs.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(new View(list.getContext()), flat, list.getItemIdAtPosition(flat));
	}

	/**
	 * which is an AlertDialog button constant. For example, BUTTON_POSITIVE confirms a deletion
	 * and BUTTON_NEGATIVE on the group dialog leads to a rename.
	 */
	private static void clickDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idleUntil(() -> true);
	}

	@Test
	public void loggedOutShowsLoginButton() {
		// No login() here: m_app is set directly, so the tab opens logged out and shows only the
		// login row.
		m_app = (MyApplication) RuntimeEnvironment.getApplication();
		ContactActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_unlogin).getVisibility());
		a.findViewById(R.id.btn_login).performClick();
		Intent login = shadowOf((Activity) m_host).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("login", login.getStringExtra("mark"));
	}

	@Test
	public void listShowsRecentChatsFriendGroupsAndGroupBadge() throws Exception {
		login();
		ContactActivity a = open();
		ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
		assertEquals("联系人", ((TextView) a.findViewById(R.id.edit_text)).getText().toString());
		// Group 0 holds the recent chats, so the first friend group sits at 1. Group 100 is
		// located by ID rather than by position.
		assertEquals("我的好友", ((ImsGroupItem) adapter.getGroup(1)).m_szGroupName);
		int colleagues = groupOf(adapter, 100);
		assertEquals("李四", ((ImsUserInfo) adapter.getChild(colleagues, 0)).m_szNickName);

		// A second client logs in as another account and sends user A one direct message and one
		// group message. Both reach the tab through the server.
		m_peer = new Peer("lisi", "654321");
		m_peer.send("XNS_IM", "MESSAGE", A, "message", "在吗", "time", "1700000000");
		m_peer.send("XNS_GROUP", "GROUP_MSG", A, "groupid", "1", "message", "开会", "time", "1700000001");
		TextView badge = (TextView) a.findViewById(R.id.text_group_count);
		// Waits for both effects: the group badge becoming visible and the two recent-chat rows.
		idleUntil(() -> badge.getVisibility() == View.VISIBLE && adapter.getChildrenCount(0) == 2);
		assertEquals("1", badge.getText().toString());
		// recent chats, newest first, with the unread count of each
		assertEquals("group", ((ImsMessageItem) adapter.getChild(0, 0)).m_szType);
		// Row 1 is the direct message, shown with its text and one unread message. GetMessageCount
		// gives 1, while the group message shows on the badge instead.
		View userRow = adapter.getChildView(0, 1, false, null, list(a));
		assertEquals("在吗", ((TextView) userRow.findViewById(R.id.text_theme)).getText().toString());
		assertEquals("1", ((TextView) userRow.findViewById(R.id.text_count1)).getText().toString());
		assertEquals(1, m_app.m_IMCImpl.GetMessageCount());

		// a recent user chat opens the chat with that user
		click(list(a), 0, 1);
		Intent chat = shadowOf((Activity) m_host).getNextStartedActivity();
		assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(B, ((ImsUserInfo) chat.getParcelableExtra("cn.zhenghe.ImsUserInfo")).m_ulUserID);
		// Row 0, the group chat, starts a screen carrying groupid 1.
		click(list(a), 0, 0);
		assertEquals(1, shadowOf((Activity) m_host).getNextStartedActivity().getLongExtra("groupid", 0));
	}

	@Test
	public void deletesRecentChatsAndFriend() throws Exception {
		login();
		ContactActivity a = open();
		ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
		// Sends a message to EXPERT, then hands the tab an incoming MESSAGE packet directly. The
		// recent-chat row appears at once, since the next line asserts it without idling.
		m_app.m_IMCImpl.SendMessage(EXPERT, "你好");
		a.OnC2SReceivedPacket(new cn.zh.app.CmdPacket("XNS_IM", "MESSAGE", A, EXPERT));
		assertEquals(1, adapter.getChildrenCount(0));
		longPress(list(a), 0, 0);
		// Confirming the dialog deletes that recent chat, and the row is gone once the looper has
		// run.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> adapter.getChildrenCount(0) == 0);

		// Same steps for a group chat. Its confirmation message names the group, and confirming
		// removes that row too.
		m_app.m_GroupMgrImpl.SendGroupMessage(1, "群里说一句");
		a.OnC2SReceivedPacket(new cn.zh.app.CmdPacket("XNS_GROUP", "GROUP_MSG", A, A));
		assertEquals("group", ((ImsMessageItem) adapter.getChild(0, 0)).m_szType);
		longPress(list(a), 0, 0);
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("政和县工作群"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> adapter.getChildrenCount(0) == 0);

		// Group ID 0 is the fixed 我的好友 group, and its first child is the friend whose deletion is
		// confirmed next.
		int myFriends = groupOf(adapter, 0);
		longPress(list(a), myFriends, 0);
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("王五"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> !m_app.m_IMCImpl.IsMyFriend(EXPERT));
		// The friend row is gone on the server too. 110 is compared as text because Db rows map
		// strings to strings.
		assertTrue(server().db.find("friends", "userid", "1").stream().noneMatch(f -> f.get("friendid").equals("110")));
	}

	@Test
	public void deletingFriendGroupMovesItsFriendsToMyFriends() {
		login();
		ContactActivity a = open();
		ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
		// A child of -1 long-presses the group header itself, which offers delete and rename.
		longPress(list(a), groupOf(adapter, 100), -1);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The toast is checked right after the click. The list and the server are awaited
		// afterwards.
		assertEquals("删除分组成功,组内联系人已移动到“我的好友”", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> groupOf(adapter, 100) < 0);
		// A member of the deleted group now shows under group 0. On the server, friend 2's row
		// carries groupid 0, and group 100's row is removed.
		assertTrue(m_app.m_IMCImpl.GetUserItemList(0).stream().anyMatch(i -> i.m_ImsUserInfo.m_ulUserID == B));
		Map<String, String> row = server().db.find("friends", "userid", "1").stream().filter(f -> f.get("friendid").equals("2")).findFirst().get();
		assertEquals("0", row.get("groupid"));
		assertNull(server().db.find("friendgroups", "userid", "1").stream().filter(g -> g.get("groupid").equals("100")).findFirst().orElse(null));
		// the fixed groups (我的好友, 陌生人) offer no dialog
		int before = ShadowAlertDialog.getShownDialogs().size();
		longPress(list(a), 2, -1);
		assertEquals(before, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void renamesFriendGroup() {
		login();
		ContactActivity a = open();
		ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
		longPress(list(a), groupOf(adapter, 100), -1);
		// The negative button starts an intent carrying the group's ID and current name. The test
		// hands that intent to UserGroupCreateActivity to save a new name.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		Intent rename = shadowOf((Activity) m_host).getNextStartedActivity();
		assertEquals(100, rename.getLongExtra("groupid", 0));
		assertEquals("同事", rename.getStringExtra("groupname"));
		UserGroupCreateActivity u = Robolectric.buildActivity(UserGroupCreateActivity.class, rename).setup().get();
		((TextView) u.findViewById(R.id.text_user_group_name)).setText("老同事");
		u.findViewById(R.id.text_right).performClick();
		// After saving, the screen finishes, and the already open tab's adapter shows the new name
		// for group 100.
		idleUntil(u::isFinishing);
		assertEquals("老同事", ((ImsGroupItem) adapter.getGroup(groupOf(adapter, 100))).m_szGroupName);
	}

	@Test
	public void headerRowsAndTitleOpenTheirScreens() {
		login();
		ContactActivity a = open();
		// views and targets are parallel arrays, and each click must start the matching screen
		// from the host.
		int[] views = { R.id.layout_group, R.id.layout_depart, R.id.layout_service, R.id.layout_expert, R.id.text_right, R.id.linear_search };
		Class<?>[] targets = { ContactGroupActivity.class, ContactDepartActivity.class, ServiceListActivity.class,
				ExpertListActivity.class, AddContactActivity.class, SearchFriendActivity.class };
		for (int i = 0; i < views.length; i++) {
			a.findViewById(views[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf((Activity) m_host).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void listenerAddedOnEveryResumeActsOnce() throws Exception {
		login();
		ContactActivity a = open();
		// The pause and resume make the tab register its packet listener again. One incoming
		// message must still change the adapter once and leave the tab running.
		m_host.getLocalActivityManager().dispatchPause(false);
		m_host.getLocalActivityManager().dispatchResume();
		int[] changes = { 0 };
		list(a).getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		m_peer = new Peer("lisi", "654321");
		m_peer.send("XNS_IM", "MESSAGE", A, "message", "一次", "time", "1700000002");
		idleUntil(() -> m_app.m_IMCImpl.GetMessageCount(B) == 1);
		// Exactly one onChanged: a listener that ran twice would make this 2.
		assertEquals(1, changes[0]);
		assertFalse(a.isFinishing());
	}

	@Test
	public void unreadMessagesShowOnMainActivityBadgeUntilRead() throws Exception {
		login();
		// MainActivity is built through a controller, so it can be paused and resumed after the
		// chat is read.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		TextView badge = (TextView) main.findViewById(R.id.text_messages_count);
		m_peer = new Peer("lisi", "654321");
		m_peer.send("XNS_IM", "MESSAGE", A, "message", "一", "time", "1700000003");
		m_peer.send("XNS_GROUP", "GROUP_MSG", A, "groupid", "1", "message", "二", "time", "1700000004");
		// The badge counts both unread messages, the direct one and the group one.
		idleUntil(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.layout_contact).performClick();
		ContactActivity contact = (ContactActivity) main.getLocalActivityManager().getCurrentActivity();
		ExpandableListView list = list(contact);
		// Finds the user chat among the first two recent rows without relying on their order.
		int user = ((ImsMessageItem) list.getExpandableListAdapter().getChild(0, 0)).m_szType.equals("user") ? 0 : 1;
		click(list, 0, user);
		// Setting up the chat screen from the started intent reads the direct message. Only the
		// group message is left to count.
		Robolectric.buildActivity(UserChatActivity.class, shadowOf((Activity) main).getNextStartedActivity()).setup();
		// back on the main screen
		c.pause().resume();
		assertEquals("1", badge.getText().toString());
	}
}
