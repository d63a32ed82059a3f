/*
 * Drives SubscribeNewsActivity through its popups against the TestServer, checking what an add
 * does on the phone, in the server's newsalerts table and in the app's alert marks. The helpers
 * chain together: pick clicks a row and chooses an entry by its label in the popup that opens, and
 * local builds on pick to reach a 地方 system with a given type. Tests log in before opening the
 * screen. The third test writes ten rows straight into the table and removes them in a finally, so
 * later tests see the table as it was.
 */
package cn.zh.subscribe;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.data.ImsNewsAlertMark;
import cn.zh.server.Db;

/** Adding a news subscription by system, department, type and region; what is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscribeNewsActivityTest {
	/**
	 * The server is started once for the whole class and stopped after its last test.
	 */
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	/**
	 * Both annotations sit on one method, so the listener list is cleared before and after every
	 * test.
	 */
	@Before @After public void clean() { forgetScreens(); }

	/**
	 * Reads the latest popup the application's shadow recorded and asserts it is showing, so a
	 * click that opened nothing fails here rather than with a missing view.
	 */
	private static ListView popupList(int id) {
		PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return (ListView) p.getContentView().findViewById(id);
	}

	/** Picks an entry of the popup a click on the row opens. */
	private static void pick(SubscribeNewsActivity a, int row, int list, String entry) {
		a.findViewById(row).performClick();
		ListView l = popupList(list);
		// indexOf gives -1 for a label that is not in the popup, and the assertion then fails with
		// the entry as its message.
		int pos = texts(l, R.id.text_place).indexOf(entry);
		assertTrue(entry, pos >= 0);
		click(l, pos);
	}

	private static String text(SubscribeNewsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SubscribeNewsActivity local(String type) {
		// setup() runs create, start and resume, so the views exist and take clicks.
		SubscribeNewsActivity a = Robolectric.buildActivity(SubscribeNewsActivity.class).setup().get();
		pick(a, R.id.layout_place, R.id.list_place, "地方");
		// Choosing 地方 opens a department popup, which is now the latest one; its first entry is
		// taken without checking its label, and the first test sees it as 不限 in text_place.
		ListView dept = popupList(R.id.list_department);
		click(dept, 0);
		pick(a, R.id.layout_class, R.id.list_options, type);
		return a;
	}

	@Test
	public void addBySystemTypeAndRegionThenALaterNewsItemCounts() throws Exception {
		login("zhangsan", "123456");
		SubscribeNewsActivity a = local("订阅市级及省级、中央资讯");
		pick(a, R.id.layout_province, R.id.list_options, "广东省");
		// No city was picked, yet text_city already reads 广州市, so the first subscribe below tries
		// 广州市.
		assertEquals("地方-不限", text(a, R.id.text_place));
		assertEquals("广州市", text(a, R.id.text_city));

		// 广州市 at this type is subscribed already (seed): refused on the phone
		a.findViewById(R.id.btn_subsrcibe).performClick();
		// d is kept so the wait further down can tell the next dialog from this refusal.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已经添加了相同的订阅", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		pick(a, R.id.layout_city, R.id.list_options, "深圳市");
		a.findViewById(R.id.btn_subsrcibe).performClick();
		// Any dialog other than d means the server has answered the second add.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		assertEquals("成功添加订阅", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Map<String, String> row = TestServer.server().db.first("newsalerts", "city", "深圳市");
		assertNotNull(row);
		assertEquals("订阅市级及省级、中央资讯", row.get("type"));
		assertEquals("广东省", row.get("province"));
		// A city-level type with no district stores the district as an empty string.
		assertEquals("", row.get("district"));
		// Two marks: the 广州市 one that already existed and the 深圳市 one just added.
		assertEquals(2, app().m_IMCImpl.GetNewsAlertMark().size());

		// a news item of 深圳市 published later counts as new and is listed
		TestServer.server().db.table("news").add(Db.row("newsid", "3001", "title", "深圳市新能源汽车推广办法", "type", "地方",
				"place", "地方", "department", "发改系统", "province", "广东省", "city", "深圳市", "district", "",
				"content", "", "pic", "", "date", "1797000000"));
		// Logging out and in fetches the subscriptions again, so the match counts take in the news
		// row added above.
		app().Logout();
		login("zhangsan", "123456");
		idleUntil(() -> app().m_IMCImpl.GetNewsAlertMark().size() == 2);
		ImsNewsAlertMark mark = null;
		// Keeps the last mark whose city is 深圳市; if none matches, mark stays null and the next
		// line throws.
		for (ImsNewsAlertMark m : app().m_IMCImpl.GetNewsAlertMark()) {
			mark = m.m_imsNewsAlert.m_strCity.equals("深圳市") ? m : mark;
		}
		// Only the item added above counts as new, even though the list below also shows the
		// seeded 深圳市 title.
		assertEquals(1, mark.m_imsNewsAlert.m_ulMatchNum);
		// The list is opened as the phone opens it, with the alert id and a match count of 1.
		android.content.Intent i = new android.content.Intent().putExtra("alertid", mark.m_imsNewsAlert.m_ulAlertID)
				.putExtra("matchnum", 1L);
		SubscribeNewsListActivity list = Robolectric.buildActivity(SubscribeNewsListActivity.class, i).setup().get();
		ListView news = (ListView) list.findViewById(R.id.list_news);
		idleUntil(() -> news.getAdapter().getCount() > 2);
		List<String> titles = texts(news, R.id.text_name);
		// The item added last heads the list.
		assertEquals("深圳市新能源汽车推广办法", titles.get(0));
		assertTrue(titles.contains("深圳市跨境电商扶持措施"));
		assertFalse(titles.contains("广州市科技型中小企业扶持办法"));
	}

	@Test
	public void anEmptyChoiceWhereOneIsNeededIsRefused() throws Exception {
		login("lisi", "654321");
		// The row count before any try, compared at the end to show that no refused add reached
		// the table.
		int before = TestServer.server().db.table("newsalerts").size();
		SubscribeNewsActivity a = Robolectric.buildActivity(SubscribeNewsActivity.class).setup().get();
		a.findViewById(R.id.btn_subsrcibe).performClick();
		// With no system chosen, the check fails before a city is even looked at.
		assertEquals("请选择系统", ShadowToast.getTextOfLatestToast());

		// a city-level type with no province and so no city (no location either)
		a = local("只订阅市级资讯");
		a.findViewById(R.id.btn_subsrcibe).performClick();
		assertEquals("请选择地市", ShadowToast.getTextOfLatestToast());

		// A district-level type with no city chosen is refused with the same message.
		a = local("只订阅区县级资讯");
		a.findViewById(R.id.btn_subsrcibe).performClick();
		assertEquals("请选择地市", ShadowToast.getTextOfLatestToast());
		// settle gives any stray add request time to arrive before the table is counted.
		settle();
		assertEquals(before, TestServer.server().db.table("newsalerts").size());
	}

	@Test
	public void aFailedAddIsNotReportedAsSuccessAndCanBeRetried() throws Exception {
		login("lisi", "654321");
		List<Map<String, String>> alerts = TestServer.server().db.table("newsalerts");
		// the stand-in already holds the most subscriptions lisi may have (10), the phone does not know yet
		for (int n = 0; n < 10; n++) {
			// Each row has a distinct department with the prefix 其他系统, which the cleanup and the
			// retry use to find them.
			alerts.add(Db.row("alertid", String.valueOf(900 + n), "userid", "2", "type", "", "place", "中央",
					"department", "其他系统" + n, "province", "", "city", "", "district", "", "addtime", "1", "seen", "0"));
		}
		// The finally removes the ten rows even when an assertion fails; by then the retry has
		// already removed them, and removeIf simply finds nothing.
		try {
			failThenRetry(alerts);
		} finally {
			alerts.removeIf(r -> r.get("department").startsWith("其他系统"));
		}
	}

	private static void failThenRetry(List<Map<String, String>> alerts) throws Exception {
		SubscribeNewsActivity a = Robolectric.buildActivity(SubscribeNewsActivity.class).setup().get();
		pick(a, R.id.layout_place, R.id.list_place, "中央");
		click(popupList(R.id.list_department), 1);
		// Department position 1 of 中央 is 国务院, shown as 中央-国务院.
		assertEquals("中央-国务院", text(a, R.id.text_place));
		a.findViewById(R.id.btn_subsrcibe).performClick();
		settle();
		// After settling, no dialog at all, neither success nor a refusal, and no row for 国务院.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(TestServer.server().db.first("newsalerts", "department", "国务院"));

		// a later NEWS_ALERT (here: the subscription list fetched again) is not taken for the add's answer
		app().getmRequestQueue().add(app().m_responseSuccess.GetMyNewsAlert(app().m_szSessionId));
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// they are deleted elsewhere; the phone forgets them too
		alerts.removeIf(r -> r.get("department").startsWith("其他系统"));
		app().m_IMCImpl.GetNewsAlertMark().clear();
		a.findViewById(R.id.btn_subsrcibe).performClick();
		// No dialog existed before this point, so any dialog is the answer to the retry.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("成功添加订阅", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(TestServer.server().db.first("newsalerts", "department", "国务院"));
	}
}
