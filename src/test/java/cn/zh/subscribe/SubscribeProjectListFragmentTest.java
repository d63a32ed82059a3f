/*
 * Checks the project tab of SubscribeActivity hosted in MainActivity: the followed list with its
 * header and new-news count, the recommended list, and what follow, unfollow and opening a project
 * do on screen and in the server's policyalerts table. projects() reaches page 1 of the view pager
 * through its fragment tag and waits for the recommended list to fill before it returns that
 * page's view. The last test opens SubscribeProjectListActivity directly with a policy id that has
 * no news.
 */
package cn.zh.subscribe;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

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

/** Project follow-ups (the 项目关注 page): followed and recommended projects, their news, follow, unfollow. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscribeProjectListFragmentTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	/**
	 * Opens the subscribe tab, then text_project switches the pager to page 1.
	 */
	private static View projects() throws Exception {
		SubscribeActivity a = (SubscribeActivity) tab(R.id.layout_subscribe);
		a.findViewById(R.id.text_project).performClick();
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
		// fragment of each page.
		idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1") != null);
		View v = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		idleUntil(() -> texts(recommend, R.id.text_place).size() >= 2);
		// settle gives other replies, such as the followed list, time to arrive.
		settle();
		return v;
	}

	/**
	 * Counts only data rows, leaving out headers and footers.
	 */
	private static int count(ListView l) {
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	public void followedProjectShowsItsNewNewsAndOpeningItClearsTheCount() throws Exception {
		login("zhangsan", "123456");
		View v = projects();
		ListView mine = (ListView) v.findViewById(R.id.list_subscribe);
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		// Position 0 is a header row reading 我的关注, so data rows start at position 1.
		assertEquals("我的关注", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.text_subscribe_name)).getText());
		View row = row(mine, 1);
		assertEquals("科技型中小企业创新基金", ((TextView) row.findViewById(R.id.text_place)).getText().toString());
		assertEquals("已关注", ((TextView) row.findViewById(R.id.text_status)).getText().toString());
		// One new news item; the intent below carries the same count as matchnum 1.
		assertEquals("新增1条", ((TextView) row.findViewById(R.id.text_num)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.text_region).getVisibility());
		List<String> rec = texts(recommend, R.id.text_place);
		assertTrue(rec.contains("高新技术企业认定") && rec.contains("工业转型升级专项资金") && rec.size() == 2);

		click(mine, 1);
		Intent i = started();
		assertEquals(SubscribeProjectListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getLongExtra("policyid", 0));
		assertEquals(1, i.getLongExtra("matchnum", 0));
		// Opening the project hides its count at once, before the server answers.
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.layout_num).getVisibility());
		// The server records the opening by setting the alert's seen field, here to 1006.
		idleUntil(() -> TestServer.server().db.first("policyalerts", "id", "1").get("seen").equals("1006"));

		SubscribeProjectListActivity list = Robolectric.buildActivity(SubscribeProjectListActivity.class, i).setup().get();
		ListView news = (ListView) list.findViewById(R.id.list_news);
		idleUntil(() -> count(news) >= 2);
		assertEquals("项目关注", ((TextView) list.findViewById(R.id.edit_text)).getText().toString());
		List<String> titles = texts(news, R.id.text_name);
		assertTrue(titles.contains("科技部发布中小企业创新指南"));
		assertTrue(titles.contains("广州市科技型中小企业扶持办法"));
		// The 天河区 item does not match this project.
		assertFalse(titles.contains("天河区茶产业发展扶持政策"));
	}

	@Test
	public void followARecommendedProjectThenUnfollowIt() throws Exception {
		login("zhangsan", "123456");
		View v = projects();
		ListView mine = (ListView) v.findViewById(R.id.list_subscribe);
		ListView recommend = (ListView) v.findViewById(R.id.list_subscribe_recommend);
		// texts leaves out the header that row() counts, hence the +1.
		int pos = texts(recommend, R.id.text_place).indexOf("高新技术企业认定") + 1;
		row(recommend, pos).findViewById(R.id.button_add).performClick();
		// Following moves the project from the recommended list into the followed one.
		idleUntil(() -> count(mine) == 2);
		settle();
		assertFalse(texts(recommend, R.id.text_place).contains("高新技术企业认定"));
		// Both followed projects are rows under user id 1.
		assertEquals(2, TestServer.server().db.find("policyalerts", "userid", "1").size());

		int at = texts(mine, R.id.text_place).indexOf("高新技术企业认定") + 1;
		// The long-click listener is called directly, and the positive button of the dialog it
		// opens confirms the unfollow.
		mine.getOnItemLongClickListener().onItemLongClick(mine, row(mine, at), at, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> count(mine) == 1);
		assertEquals("科技型中小企业创新基金", texts(mine, R.id.text_place).get(0));
		assertNull(TestServer.server().db.first("policyalerts", "policyid", "1"));
	}

	@Test
	public void aProjectWithoutNewsEndsTheSpinnerWithAnEmptyList() throws Exception {
		// Policy 99 has no news; the spinner must still end, with the list shown and empty.
		Intent i = new Intent().putExtra("policyid", 99L).putExtra("title", "项目关注");
		SubscribeProjectListActivity list = Robolectric.buildActivity(SubscribeProjectListActivity.class, i).setup().get();
		ListView news = (ListView) list.findViewById(R.id.list_news);
		idleUntil(() -> news.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.progressBarTwo).getVisibility());
		assertEquals(0, count(news));
	}
}
