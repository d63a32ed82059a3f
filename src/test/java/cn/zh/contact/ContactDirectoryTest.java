/*
 * Drives the contact tab's directory screens under Robolectric after the base class logs the app
 * in. Each test builds an activity and uses idleUntil to wait for server data to reach its
 * ListView adapter. It then checks the rows and either clicks a row or button and inspects the
 * Intent the activity started, or builds the next activity directly from an Intent. The names
 * helper renders real rows and reads their TextViews, so the assertions compare what a user sees
 * rather than model objects. The one test that needs pushed traffic logs a second account in as a
 * Peer, which the base class closes after the test.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zh.R;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsDepartMember;
import cn.zh.data.ImsUserInfo;

/** The directory screens of the contact tab: my groups, organisation, service staff, experts, a certified profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactDirectoryTest extends ContactTestBase {

	/**
	 * Renders every row through getView with no convertView, so each row is inflated fresh, and
	 * collects the text of view textId in adapter order; if a row has no view with that id,
	 * findViewById returns null and the cast chain throws.
	 */
	private static List<String> names(ListView list, int textId) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return out;
	}

	/**
	 * Each call takes the next recorded Intent off the shadow, so two calls return two different
	 * starts, or null once none are left.
	 */
	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void myGroupsListTheGroupsWithUnreadCountsAndOpenTheChat() throws Exception {
		login();
		// The peer logs in inside its constructor, so the server already knows its user id as the
		// sender of the packet below.
		m_peer = new Peer("wangwu", "111111");
		// A message to user A for group 2; no chat for group 2 is open, so it only raises that
		// group's unread count.
		m_peer.send("XNS_GROUP", "GROUP_MSG", A, "groupid", "2", "message", "新消息", "time", "1700000000");
		// Waiting before the activity is built means its first fill of the list already carries
		// the count.
		idleUntil(() -> m_app.m_GroupMgrImpl.GetMessageCount(2) == 1);
		ContactGroupActivity a = Robolectric.buildActivity(ContactGroupActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_my_group);
		assertEquals(List.of("政和县工作群", "技术交流群"), names(list, R.id.text_group));
		// Row 1 is group 2, given the order checked just above, so its count shows the one unread
		// message.
		assertEquals("1", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text_count1)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent chat = started(a);
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		// The default of 0 makes a missing or wrongly typed extra fail the check.
		assertEquals(2, chat.getLongExtra("groupid", 0));
	}

	@Test
	public void organisationTreeExpandsAndMemberOpensProfile() {
		login();
		// Requests the top-level departments (parent 0) and waits for them, so the screen opens
		// with the root already loaded.
		m_app.m_DepartMgrImpl.FetchDepartItem(0);
		idleUntil(() -> !m_app.m_DepartMgrImpl.GetImsDepartItem().isEmpty());
		ContactDepartActivity a = Robolectric.buildActivity(ContactDepartActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_depart);
		// root 政和县人民政府 expanded: its departments come in
		idleUntil(() -> list.getAdapter().getCount() >= 3);
		MyDepartAdapter adapter = (MyDepartAdapter) list.getAdapter();
		// The adapter mixes department and member rows in one flat list; the instanceof check
		// skips member rows, and the last department with the name wins.
		int office = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.GetDepartItem(i) instanceof ImsDepartItem && ((ImsDepartItem) adapter.GetDepartItem(i)).m_szDepartName.equals("办公室")) {
				office = i;
			}
		}
		shadowOf(list).performItemClick(office);
		// The lambda needs an effectively final local, hence the copy of office.
		final int pos = office;
		// Expanding a department inserts its members right after it, so a member at pos + 1 shows
		// the expansion has arrived.
		idleUntil(() -> adapter.getCount() > pos + 1 && adapter.GetDepartItem(pos + 1) instanceof ImsDepartMember);
		ImsDepartMember member = (ImsDepartMember) adapter.GetDepartItem(pos + 1);
		assertEquals("张三", member.m_ImsUserInfo.m_szNickName);
		// the local user himself opens nothing; 孙七 in 发展和改革局 opens his profile
		int plan = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.GetDepartItem(i) instanceof ImsDepartItem && ((ImsDepartItem) adapter.GetDepartItem(i)).m_szDepartName.equals("发展和改革局")) {
				plan = i;
			}
		}
		shadowOf(list).performItemClick(plan);
		final int p2 = plan;
		idleUntil(() -> adapter.getCount() > p2 + 1 && adapter.GetDepartItem(p2 + 1) instanceof ImsDepartMember);
		// Clicks the first member listed under that department.
		shadowOf(list).performItemClick(p2 + 1);
		Intent profile = started(a);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
	}

	@Test
	public void serviceListFiltersByServiceType() {
		login();
		ServiceListActivity a = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_service);
		// The screen fetches its list from the server on setup; unfiltered it shows two providers.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(names(list, R.id.text_name).containsAll(List.of("李四", "赵六")));
		a.findViewById(R.id.layout_servicetype).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Finds the choice by its label rather than a fixed index, so the order of the types in
		// the dialog does not matter.
		int item = -1;
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
			if ("技术服务".equals(d.getListView().getAdapter().getItem(i).toString())) {
				item = i;
			}
		}
		shadowOf(d).clickOnItem(item);
		// Picking a type reloads the list, leaving the one provider of that type.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("赵六"), names(list, R.id.text_name));
		shadowOf(list).performItemClick(0);
		Intent profile = started(a);
		// The profile intent flags the user as a stranger and carries the selected user's
		// ImsUserInfo, id 111.
		assertEquals("stranger", profile.getStringExtra("stranger"));
		assertEquals(111, ((ImsUserInfo) profile.getParcelableExtra("cn.zhenghe.ImsUserInfo")).m_ulUserID);
	}

	@Test
	public void expertListAndExpertProfile() {
		login();
		ExpertListActivity a = Robolectric.buildActivity(ExpertListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_expert);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("王五"), names(list, R.id.text_name));
		// The profile screen is built directly with the EXPERT id (110), not reached through a
		// click in the list.
		ExpertViewActivity v = Robolectric.buildActivity(ExpertViewActivity.class,
				new Intent(m_app, ExpertViewActivity.class).putExtra("userid", EXPERT)).setup().get();
		// The company field stays empty until the profile reply arrives, so the wait is on its
		// final text.
		idleUntil(() -> ((TextView) v.findViewById(R.id.text_firstcompany)).getText().toString().equals("福建农林大学"));
		assertEquals("高级农艺师", ((TextView) v.findViewById(R.id.text_title)).getText().toString());
		// 王五 is a friend: 发消息 opens the chat at once
		v.findViewById(R.id.layout_send).performClick();
		assertEquals(UserChatActivity.class.getName(), started(v).getComponent().getClassName());
	}

	@Test
	public void corporationProfileShowsCertifiedData() {
		login();
		CorporationViewActivity v = Robolectric.buildActivity(CorporationViewActivity.class,
				new Intent(m_app, CorporationViewActivity.class).putExtra("userid", A)).setup().get();
		// Waits only for non-empty text, then compares the exact value.
		idleUntil(() -> ((TextView) v.findViewById(R.id.text_scope)).getText().length() > 0);
		assertEquals("茶叶种植、加工、销售", ((TextView) v.findViewById(R.id.text_scope)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.text_mobile)).getText().toString().equals("13800000001"));
	}
}
