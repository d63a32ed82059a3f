/*
 * Exercises UserInfoActivity under Robolectric against the test server. It covers a friend's
 * profile, a stranger's reduced profile, header photo caching and moving a friend between groups.
 * It also covers the QR card dialog, export to the system contacts, and clearing chat history with
 * its result code back to the chat. Screens are built from intents that carry an ImsUserInfo
 * parcel; follow-on activities are taken from the shadow's started-activity queue and built by
 * hand. Recorder is registered as the contacts provider so the rows that the export inserts can be
 * inspected.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import cn.zh.R;
import cn.zh.data.ImsUserInfo;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends ContactTestBase {

	/**
	 * Uses the app's cached info for the id, or a bare ImsUserInfo holding only the id when the
	 * user is unknown, and adds the stranger extra when asked. It then waits until the nickname no
	 * longer starts with " (", which the tests treat as the profile having been filled in.
	 */
	private UserInfoActivity open(long userId, boolean stranger) {
		ImsUserInfo info = m_app.GetUserInfo(userId);
		if (info == null) {
			info = new ImsUserInfo();
			info.m_ulUserID = userId;
		}
		Intent intent = new Intent(m_app, UserInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
		intent.putExtras(bundle);
		if (stranger) {
			intent.putExtra("stranger", "stranger");
		}
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		idleUntil(() -> !text(a, R.id.text_nickname).startsWith(" ("));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsFriendProfileAndOpensCertifiedServicerView() {
		login();
		UserInfoActivity a = open(B, false);
		// The test waits for layout_auth to become visible before reading the profile and clicking
		// it.
		idleUntil(() -> a.findViewById(R.id.layout_auth).getVisibility() == View.VISIBLE);
		assertEquals("李四 (lisi)", text(a, R.id.text_nickname));
		assertEquals("13800000002", text(a, R.id.text_mobile));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_update_friend_group).getVisibility());
		a.findViewById(R.id.layout_auth).performClick();
		// The click starts the next activity through the shadow, so the recorded intent is built
		// into a real ServicerViewActivity to check its certification and field texts.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ServicerViewActivity.class.getName(), next.getComponent().getClassName());
		ServicerViewActivity v = Robolectric.buildActivity(ServicerViewActivity.class, next).setup().get();
		idleUntil(() -> text(v, R.id.text_certify).equals("福州服务中心认证客服"));
		assertEquals("政策咨询", text(v, R.id.text_field));
	}

	/** A user's photo comes from the stand-in and is cached where the view looks. */
	@Test
	public void headerPhotoFetchedAndCached() {
		login();
		UserHeaderView photo = (UserHeaderView) open(EXPERT, false).findViewById(R.id.view_header);
		// m_bPhoto is polled directly; the file check then ties the fetch to the path built from
		// PIC_DIR, the header folder and the user id.
		idleUntil(() -> photo.m_bPhoto);
		assertTrue(new java.io.File(cn.zh.app.CMTool.PIC_DIR + "/header/" + EXPERT + ".jpg").exists());
	}

	@Test
	public void strangerHidesContactDataAndAddFriendSendsRequest() throws Exception {
		login();
		m_peer = new Peer("sunqi", "111111");
		// User 112 is opened as a stranger, so the mobile field stays empty and the friend-only
		// layout is gone.
		UserInfoActivity a = open(112, true);
		idleUntil(() -> text(a, R.id.text_nickname).equals("孙七 (sunqi)"));
		assertEquals("", text(a, R.id.text_mobile));
		assertEquals(View.GONE, a.findViewById(R.id.layout_friend_more).getVisibility());
		a.findViewById(R.id.button_add).performClick();
		// the other account gets the request as a system notice
		assertEquals("好友请求", m_peer.expect("XNS_IM", "FETCH_BULLETIN").GetAttrib("title"));
		// The test expects the bulletin packet first and then the system notice, whose fromid is
		// the local user id written as a decimal string.
		assertEquals(String.valueOf(A), m_peer.expect("XNS_IM", "FETCH_SYS_NOTIFY").GetAttrib("fromid"));
	}

	@Test
	public void chatWithUnknownUserGoesThroughTempFriend() {
		login();
		// User 111 is not cached, so open passes a bare ImsUserInfo; the chat button starts its
		// activity later, hence the wait on peekNextStartedActivity.
		UserInfoActivity a = open(111, true);
		a.findViewById(R.id.button_chat).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserChatActivity.class.getName(), next.getComponent().getClassName());
		// The chat intent carries the same user id back in its parcel.
		assertEquals(111, ((ImsUserInfo) next.getParcelableExtra("cn.zhenghe.ImsUserInfo")).m_ulUserID);
	}

	@Test
	public void movesFriendToAnotherGroup() {
		login();
		UserInfoActivity a = open(EXPERT, false);
		a.findViewById(R.id.layout_update_friend_group).performClick();
		UpdateFriendGroupActivity u = Robolectric.buildActivity(UpdateFriendGroupActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = (ListView) u.findViewById(R.id.list_user_group);
		// pos stays -1 if no row holds group 100; if several do, the loop keeps the last one.
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((cn.zh.data.ImsGroupItem) list.getAdapter().getItem(i)).m_ulGroupID == 100) {
				pos = i;
			}
		}
		shadowOf(list).performItemClick(pos);
		// Waiting for the group screen to finish lets the change settle before both sides are
		// checked.
		idleUntil(u::isFinishing);
		// The local group 100 must hold exactly one entry for EXPERT, and the server's friends row
		// for user 1 and friend 110 must now carry groupid 100.
		assertEquals(1, m_app.m_IMCImpl.GetUserItemList(100).stream().filter(i -> i.m_ImsUserInfo.m_ulUserID == EXPERT).count());
		assertEquals("100", server().db.find("friends", "userid", "1").stream()
				.filter(f -> f.get("friendid").equals("110")).findFirst().get().get("groupid"));
	}

	@Test
	public void qrCardShowsTheCode() {
		login();
		UserInfoActivity a = open(B, false);
		a.findViewById(R.id.image_scan).performClick();
		// The code image and the user name are looked up in the window of the latest dialog, not
		// in the activity.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ImageView code = (ImageView) d.getWindow().findViewById(R.id.image_scan);
		assertNotNull(code.getDrawable());
		assertEquals("lisi", ((TextView) d.getWindow().findViewById(R.id.text_user_name)).getText().toString());
	}

	@Test
	public void importsToPhoneContacts() {
		login();
		Recorder rec = new Recorder();
		// Registering the recorder under ContactsContract.AUTHORITY makes the import's inserts
		// land in rec.m_rows.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, rec);
		UserInfoActivity a = open(B, false);
		a.findViewById(R.id.btn_import).performClick();
		List<String> types = new ArrayList<>();
		for (ContentValues v : rec.m_rows) {
			types.add(v.getAsString(ContactsContract.Data.MIMETYPE));
		}
		assertTrue(types.contains(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
		// The import must write a postal address row and exactly one email row; a duplicated email
		// row would fail this count.
		assertEquals(1, types.stream().filter(t -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(t)).count());
	}

	@Test
	public void clearingHistoryReturnsResult100ToTheChat() {
		login();
		// A message sent before the chat opens gives the chat list exactly one row.
		m_app.m_IMCImpl.SendMessage(B, "旧消息");
		Intent intent = new Intent(m_app, UserChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", m_app.GetUserInfo(B));
		intent.putExtras(bundle);
		ActivityController<UserChatActivity> chat = Robolectric.buildActivity(UserChatActivity.class, intent).setup();
		ListView list = (ListView) chat.get().findViewById(R.id.list_chat);
		assertEquals(1, list.getAdapter().getCount());
		chat.get().findViewById(R.id.button_user).performClick();
		// The chat opens the profile for a result, so its intent is taken from the for-result
		// queue.
		Intent toInfo = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, toInfo).setup().get();
		a.findViewById(R.id.layout_chatlog).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any pending work from the confirm before the back button is
		// pressed.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		a.findViewById(R.id.button_back).performClick();
		// The test hands result code 100 to the chat itself with receiveResult; after that, both
		// the chat list and the stored history for the pair are empty.
		assertEquals(100, shadowOf(a).getResultCode());
		shadowOf(chat.get()).receiveResult(toInfo, 100, null);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(cn.zh.app.DBMgr.GetImsMsgList(A, B, 0, 10).isEmpty());
	}

	/** Records the rows inserted into the contacts provider. */
	public static class Recorder extends ContentProvider {
		/**
		 * Copies of each inserted ContentValues, kept in insert order.
		 */
		final List<ContentValues> m_rows = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// A copy is kept so the caller's later changes cannot alter the record; the returned
			// Uri appends the row count, so the ids run 1, 2, 3 in insert order.
			m_rows.add(new ContentValues(values));
			return Uri.withAppendedPath(uri, String.valueOf(m_rows.size()));
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void qrCardWithoutUserDoesNotCrash() {
		login();
		// The intent has no ImsUserInfo extra at all; clicking the QR icon must then show no
		// dialog.
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, new Intent(m_app, UserInfoActivity.class)).setup().get();
		a.findViewById(R.id.image_scan).performClick();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
