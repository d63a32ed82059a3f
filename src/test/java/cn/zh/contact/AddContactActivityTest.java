/*
 * Tests the screens behind the add-contact menu, each after login() from ContactTestBase. Menu
 * rows must start their target activities in order. A search by name or by id fills the result
 * list, and tapping add stores a sysnotify row on the server for the found user. Numbers from a
 * fake phone book are matched against registered users. Scanned user and group codes open the
 * right screens. A new friend group is created both in the local list and on the server.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.data.ImsUserInfo;

/** 添加: the add menu, finding a user and asking to be friends, recommendations from the phone book, scanning, a new friend group. */
@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest extends ContactTestBase {

	@Test
	public void menuRowsOpenTheirScreens() {
		login();
		// setup() drives the activity through create, start and resume, so its views exist before
		// they are clicked.
		AddContactActivity a = Robolectric.buildActivity(AddContactActivity.class).setup().get();
		int[] rows = { R.id.layout_add_friend, R.id.layout_create_user_group, R.id.layout_scan, R.id.layout_add_service,
				R.id.layout_add_expert, R.id.layout_contact_recommend };
		Class<?>[] targets = { SearchFriendActivity.class, UserGroupCreateActivity.class, QRGroupActivity.class,
				ServiceListActivity.class, ExpertListActivity.class, ContactRecommendActivity.class };
		// rows and targets are parallel arrays. Each click must start exactly the matching
		// activity, checked by taking the next started intent off the shadow.
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			assertEquals(targets[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void findsUserByNameAndAsksToBeFriends() {
		login();
		SearchFriendActivity a = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edit_search)).setText("sunqi");
		a.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.list_result);
		// The search answer arrives asynchronously, so the list is polled until it holds one
		// result.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("孙七", ((TextView) row.findViewById(R.id.text_nickname)).getText().toString());
		row.findViewById(R.id.button_add).performClick();
		// The friend request lands on the server as a sysnotify row for user 112. Its fromid is 1,
		// the same user id that the friend and group rows in these tests carry.
		idleUntil(() -> server().db.find("sysnotify", "userid", "112").size() == 1);
		Map<String, String> n = server().db.find("sysnotify", "userid", "112").get(0);
		assertEquals("1", n.get("fromid"));
		// by user id too
		((EditText) a.findViewById(R.id.edit_search)).setText("111");
		a.findViewById(R.id.btn_search).performClick();
		// A numeric query searches by user ID, so the single result must be user 111.
		idleUntil(() -> list.getAdapter().getCount() == 1 && ((ImsUserInfo) list.getAdapter().getItem(0)).m_ulUserID == 111);
	}

	@Test
	public void recommendsRegisteredNumbersFromThePhoneBook() {
		login();
		// Registers PhoneBook under the contacts authority, so the screen's queries read its two
		// rows.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
		ContactRecommendActivity a = Robolectric.buildActivity(ContactRecommendActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		// Only the first number matches a registered user, and its spaces are gone in the shown
		// text. The other number gets no row.
		assertEquals("13800000112", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_phonenumber)).getText().toString());
	}

	@Test
	public void scannedUserCardOpensProfile() {
		login();
		QRGroupActivity a = Robolectric.buildActivity(QRGroupActivity.class).setup().get();
		// The scan text is fed straight to the result callback, skipping the camera. A userid
		// parameter opens the profile marked as a stranger, and a groupid parameter starts a
		// screen carrying that group id.
		a.OnScanResult("http://app.example/?userid=112");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("stranger", next.getStringExtra("stranger"));
		assertEquals(112, ((ImsUserInfo) next.getParcelableExtra("cn.zhenghe.ImsUserInfo")).m_ulUserID);
		// A fresh activity is used, so its next started intent is the group one alone.
		QRGroupActivity b = Robolectric.buildActivity(QRGroupActivity.class).setup().get();
		b.OnScanResult("http://app.example/?groupid=2");
		assertEquals(2, shadowOf(b).getNextStartedActivity().getLongExtra("groupid", 0));
	}

	@Test
	public void createsFriendGroup() {
		login();
		UserGroupCreateActivity a = Robolectric.buildActivity(UserGroupCreateActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_right).getVisibility());
		a.findViewById(R.id.text_right).performClick();
		// With the name field empty, saving only shows this toast.
		assertEquals("组名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.text_user_group_name)).setText("朋友");
		a.findViewById(R.id.text_right).performClick();
		// Once the screen finishes, the local list holds the two fixed groups, the existing one,
		// and the new group last. The server holds four friendgroups rows for user 1.
		idleUntil(a::isFinishing);
		// beside the others, 我的好友 kept
		assertEquals(Arrays.asList("我的好友", "陌生人", "同事", "朋友"),
				m_app.m_IMCImpl.GetGroupItemList().stream().map(g -> g.m_szGroupName).collect(Collectors.toList()));
		assertEquals(4, server().db.find("friendgroups", "userid", "1").size());
	}

	/** A phone book with one registered and one unknown number. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query returns the same two rows, whatever the URI, projection or selection. The
		 * write methods change nothing.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { "138 0000 0112" });
			c.addRow(new Object[] { "13900000000" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
