/*
 * Tests of the favourites and reading-history screen against TestServer, whose news table up()
 * seeds with three items. The favourites test adds favourites through the app's request queue and
 * waits for the server's favorites table to hold three rows. On page 0 it then checks the row
 * order and labels, that a tap starts NewsHistoryViewActivity with the news id and a "favorite"
 * mark, that a long press removes one row, and that delete-all empties both the table and the
 * list. The history test fills the local database through DBMgr and checks opening and deleting on
 * page 1.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.server.Db;

/** Job 5: favourites (listed, delete one, delete all = news id 0) and reading history, each opening the news. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FavoriteHistoryActivityTest
{
	/**
	 * Runs once for the class; the ids built from "900" + i (9001 to 9003) are the ones the
	 * favourites test adds and opens.
	 */
	@BeforeClass
	public static void up()
	{
		TestServer.start();
		// news items as the news area keeps them
		for (int i = 1; i <= 3; i++)
			TestServer.server().db.insert("news", Db.row("newsid", "900" + i, "title", "测试资讯" + i, "type", "中央",
					"department", "国务院", "province", "", "city", "", "date", "1765000000", "pic", "", "content", "正文" + i));
	}

	@AfterClass public static void down() { TestServer.stop(); }

	/**
	 * Reads the server's favourites for user id "1", so every wait on it assumes the logged-in
	 * account maps to that id.
	 */
	private static List<Map<String, String>> favorites()
	{
		return TestServer.server().db.find("favorites", "userid", "1");
	}

	/**
	 * ViewPager fragments are found by the tag "android:switcher:<pager id>:<position>"; the
	 * fragment must already have a view, or getView returns null and the lookup fails.
	 */
	private static ListView list(FavoriteHistoryActivity a, int page)
	{
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
		return (ListView)f.getView().findViewById(R.id.list_news);
	}

	@Test
	public void favouritesListedDeletedOneThenAll() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		// favourited from the home page (AddFavorite), the second time "exist"
		for (long id : new long[] { 9001, 9002, 9003, 9003 })
		{
			app.getmRequestQueue().add(app.m_responseSuccess.AddFavorite(app.m_szSessionId, id));
			Thread.sleep(300);
		}
		idleUntil(() -> favorites().size() == 3);

		final FavoriteHistoryActivity a = start(FavoriteHistoryActivity.class, new Intent());
		idleUntil(() -> list(a, 0).getAdapter() != null && list(a, 0).getAdapter().getCount() >= 3);
		ListView lv = list(a, 0);
		// The most recently added favourite comes first, so row 0 shows item 3, and the type field
		// holds the department.
		assertEquals("测试资讯3", text(lv.getAdapter().getView(0, null, lv), R.id.text_name));
		assertEquals("国务院", text(lv.getAdapter().getView(0, null, lv), R.id.text_type));

		// a row opens the news by id
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsHistoryViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(9003, open.getLongExtra("newsid", 0));
		assertEquals("favorite", open.getStringExtra("typemark"));

		// long press deletes one
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		confirm();
		idleUntil(() -> favorites().size() == 2);
		// Footer rows are subtracted so that only news rows are counted.
		assertEquals(2, lv.getAdapter().getCount() - lv.getFooterViewsCount());

		// delete all sends news id 0
		a.findViewById(R.id.button_more);
		((android.view.View)lv.getParent().getParent()).findViewById(R.id.button_all_delete).performClick();
		confirm();
		idleUntil(() -> favorites().isEmpty());
		assertEquals(0, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		((android.view.View)lv.getParent().getParent()).findViewById(R.id.button_all_delete).performClick();
		assertEquals("没有要删除的收藏信息", toast());
	}

	@Test
	public void historyFromDbOpensAndDeletes() throws Exception
	{
		MyApplication app = login("zhangsan", "123456");
		// Clears user 1's local history first, so only the two rows inserted below are listed.
		DBMgr.ClearImsNews(1);
		for (int i = 1; i <= 2; i++)
		{
			ImsNews news = new ImsNews();
			news.m_ulNewsID = 9000 + i;
			news.m_szTitle = "测试资讯" + i;
			news.m_szType = "中央";
			news.m_szDepartment = "国务院";
			DBMgr.InsertImsNews(app.GetLocalUserID(), news);
		}
		final FavoriteHistoryActivity a = start(FavoriteHistoryActivity.class, new Intent());
		// Tapping the history tab moves the pager to page 1, which the list helper then looks up.
		a.findViewById(R.id.text_history).performClick();
		final ListView lv = list(a, 1);
		idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == 2);
		lv.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsHistoryViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("history", open.getStringExtra("typemark"));
		long first = open.getLongExtra("newsid", 0);

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		confirm();
		// After row 0 is deleted, exactly one history row remains, and it is not the one that was
		// just opened.
		assertEquals(1, DBMgr.GetNewsHistoryList(1, 0, 9).size());
		assertNotEquals(first, DBMgr.GetNewsHistoryList(1, 0, 9).get(0).m_imsNews.m_ulNewsID);
		// With one row left, position 1 is the footer, and tapping it starts no activity.
		lv.performItemClick(null, 1, 0); // the "more" footer after the one row left
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
