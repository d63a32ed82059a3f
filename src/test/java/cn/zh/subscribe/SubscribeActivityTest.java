/*
 * Checks the subscribe tab through SubscribeActivity and the fragments of its ViewPager. Screens
 * are forgotten before and after each test. The first page shows the user's news subscriptions and
 * the recommended ones, and tests wait on list counts because both load from TestServer. The +
 * button opens a screen that depends on the current page, or the login screen when logged out.
 * Opening a subscription clears its new-match count locally at once and on the server later.
 * Adding or deleting one changes both the list and the server's newsalerts rows.
 */
package cn.zh.subscribe;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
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

import cn.zh.R;
import cn.zh.TestServer;

/** The 订阅 tab: its two pages, my news subscriptions, the recommended ones, opening and deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscribeActivityTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	/**
	 * Clearing on both sides keeps each test independent of the others' order.
	 */
	@Before @After public void clean() { forgetScreens(); }

	private static SubscribeActivity subscribeTab() throws Exception {
		SubscribeActivity a = (SubscribeActivity) tab(R.id.layout_subscribe);
		// The pages are fragments added after setup, so the helper waits for page 0 and its view
		// before returning.
		idleUntil(() -> page(a, 0) != null && page(a, 0).getView() != null);
		return a;
	}

	private static Fragment page(SubscribeActivity a, int n) {
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>; the
		// lookup gives null until that page has been added.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + n);
	}

	@Test
	public void tabsSwitchPagesAndAddOpensTheScreenOfThePage() throws Exception {
		login("zhangsan", "123456");
		SubscribeActivity a = subscribeTab();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// The policy tab starts selected, matching page 0.
		assertTrue(a.findViewById(R.id.text_policy).isSelected());

		a.findViewById(R.id.btn_add).performClick();
		// On page 0 the + button opens the news subscription screen.
		assertEquals(SubscribeNewsActivity.class.getName(), started().getComponent().getClassName());

		a.findViewById(R.id.text_project).performClick();
		// Idles the main looper so the page change is done before the pager is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(a.findViewById(R.id.text_project).isSelected());
		assertFalse(a.findViewById(R.id.text_policy).isSelected());
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(SubscribeProjectActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void loggedOutAddGoesToLoginAndOnlyRecommendationsShow() throws Exception {
		SubscribeActivity a = subscribeTab();
		View v = page(a, 0).getView();
		// Logged out, the prompt shows and the user's own list is hidden, but recommendations
		// still load.
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_unlogin).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.list_subscribe).getVisibility());
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		idleUntil(() -> recommend.getCount() == 3);
		assertEquals("中央-国务院", texts(recommend, R.id.text_place).get(0));

		a.findViewById(R.id.btn_add).performClick();
		Intent i = started();
		// Logged out, + goes to the login screen and passes mark=login.
		assertEquals("cn.zh.main.Login", i.getComponent().getClassName());
		assertEquals("login", i.getStringExtra("mark"));
	}

	@Test
	public void mySubscriptionsShowNewMatchesAndOpeningOneClearsTheCount() throws Exception {
		login("zhangsan", "123456");
		SubscribeActivity a = subscribeTab();
		View v = page(a, 0).getView();
		ListView mine = (ListView) v.findViewById(R.id.list_subscribe);
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		idleUntil(() -> mine.getCount() == 2 && recommend.getCount() == 3);
		View row = row(mine, 1);
		// Position 1 holds the subscription with alertid 1, as the intent started below shows.
		assertEquals("地方-不限部门", ((TextView) row.findViewById(R.id.text_place)).getText().toString());
		assertEquals("订阅市级及省级、中央资讯", ((TextView) row.findViewById(R.id.text_class)).getText().toString());
		assertEquals("广东省广州市", ((TextView) row.findViewById(R.id.text_region)).getText().toString());
		// news 1003 (广州市) and 1006 (中央) arrived after the subscription last looked
		assertEquals("新增2条", ((TextView) row.findViewById(R.id.text_num)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_num).getVisibility());
		assertEquals("中央-国务院", texts(recommend, R.id.text_place).get(0));

		click(mine, 1);
		Intent i = started();
		assertEquals(SubscribeNewsListActivity.class.getName(), i.getComponent().getClassName());
		// The intent carries the alert id and the count of new matches before that count is
		// cleared.
		assertEquals(1, i.getLongExtra("alertid", 0));
		assertEquals(2, i.getLongExtra("matchnum", 0));
		// Locally the count is cleared with no wait and the row's badge hides; entry 0 of
		// GetNewsAlertMark backs the row at position 1.
		assertEquals(0, app().m_IMCImpl.GetNewsAlertMark().get(0).m_imsNewsAlert.m_ulMatchNum);
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.layout_num).getVisibility());
		Map<String, String> alert = TestServer.server().db.first("newsalerts", "alertid", "1");
		// The server's seen marker must reach at least 1006. The equals check covers exactly 1006
		// without parsing, and parseLong throws if seen is not a number.
		idleUntil(() -> "1006".equals(alert.get("seen")) || Long.parseLong(alert.get("seen")) > 1006);

		SubscribeNewsListActivity list = Robolectric.buildActivity(SubscribeNewsListActivity.class, i).setup().get();
		ListView news = (ListView) list.findViewById(R.id.list_news);
		// Header and footer views are subtracted so that only news rows count.
		idleUntil(() -> news.getCount() - news.getHeaderViewsCount() - news.getFooterViewsCount() >= 3);
		List<String> titles = texts(news, R.id.text_name);
		// Three news items must match the subscription; two others must not.
		assertTrue(titles.indexOf("广州市科技型中小企业扶持办法") >= 0);
		assertTrue(titles.contains("科技部发布中小企业创新指南"));
		assertTrue(titles.contains("广东省推进工业转型升级实施方案"));
		assertFalse(titles.contains("深圳市跨境电商扶持措施"));
		assertFalse(titles.contains("天河区茶产业发展扶持政策"));
	}

	@Test
	public void addingARecommendationAndDeletingASubscription() throws Exception {
		login("zhangsan", "123456");
		SubscribeActivity a = subscribeTab();
		View v = page(a, 0).getView();
		ListView mine = (ListView) v.findViewById(R.id.list_subscribe);
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		idleUntil(() -> mine.getCount() == 2 && texts(recommend, R.id.text_place).contains("地方-发改系统"));
		settle();
		// One is added to turn an index among texts into the position that row() takes.
		int pos = texts(recommend, R.id.text_place).indexOf("地方-发改系统") + 1;
		row(recommend, pos).findViewById(R.id.button_add).performClick();
		idleUntil(() -> mine.getCount() == 3);
		settle();
		// The list count runs one above the user's server rows: 3 rows here against 2 newsalerts.
		assertEquals(2, TestServer.server().db.find("newsalerts", "userid", "1").size());
		// the one just added is no longer recommended
		assertFalse(texts(recommend, R.id.text_place).contains("地方-发改系统"));
		assertTrue(texts(recommend, R.id.text_place).contains("中央-国务院"));

		// The new subscription is entry 0 of GetNewsAlertMark and shows at position 1.
		long added = app().m_IMCImpl.GetNewsAlertMark().get(0).m_imsNewsAlert.m_ulAlertID;
		// The long-click listener is called directly for position 1, and its delete dialog is
		// confirmed on the next line.
		mine.getOnItemLongClickListener().onItemLongClick(mine, row(mine, 1), 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> mine.getCount() == 2);
		// Deleting also removes the server row.
		assertNull(TestServer.server().db.first("newsalerts", "alertid", String.valueOf(added)));
	}
}
