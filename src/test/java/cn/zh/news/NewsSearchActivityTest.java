/*
 * Tests the news search screen and the web-image viewer under Robolectric, against the TestServer
 * that is started once for the class and stopped after it. After each test, every screen opened
 * through NewsTestSupport.start is destroyed, so no test receives replies meant for another. The
 * search test works out its expected hit count from the server's own news table. It then checks
 * the list, the read intent a row opens and the empty-result toast. The viewer test builds by hand
 * the intent that the page's image bridge would send.
 */
package cn.zh.news;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.view.imagebrowser.ShowWebImageActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsSearchActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@org.junit.After
	public void closeScreens() {
		// Destroys the activities the test started, so a late server reply cannot reach a screen
		// left over from an earlier test.
		cn.zh.news.NewsTestSupport.close();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	@Test
	public void searchByKeywordAndOpenAHit() throws Exception {
		NewsSearchActivity a = cn.zh.news.NewsTestSupport.start(NewsSearchActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.list_news);
		((EditText) a.findViewById(R.id.edit_search)).setText("茶叶");
		a.findViewById(R.id.button_search).performClick();
		// The expected count comes from the server data: a row matches when its title plus its
		// content contains the keyword, and a missing field counts as "".
		long hits = TestServer.server().db.table("news").stream()
				.filter(n -> (n.getOrDefault("title", "") + n.getOrDefault("content", "")).contains("茶叶")).count();
		// Guards the next check: with zero hits, an empty list would pass it without any search
		// having run.
		assertTrue(hits >= 1);
		// The reply arrives asynchronously; idleUntil runs the looper until the adapter holds
		// exactly the computed number of rows.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == hits));
		assertEquals("福建省出台茶叶加工扶持措施", NewsTestSupport.text(list, 0, R.id.text_name));
		list.performItemClick(null, 0, 0);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsViewActivity.class.getName(), read.getComponent().getClassName());
		// A missing extra would read as the default 0 and fail, so this proves that the row's own
		// id was passed.
		assertEquals(2, read.getLongExtra("newsid", 0));
		((EditText) a.findViewById(R.id.edit_search)).setText("没有这样的词");
		a.findViewById(R.id.button_search).performClick();
		// A word with no match must raise the no-results toast.
		assertTrue(idleUntil(() -> "没有找到相关资讯".equals(ShadowToast.getTextOfLatestToast())));
		// The list must also be emptied, not left showing the earlier hits.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void imageViewerOpensAtTheTappedImage() {
		// as the page's image bridge opens it (WebView JavaScript does not run here)
		Intent i = new Intent().putExtra("image_urls", "http://web.newsportal.example/a.jpg,http://web.newsportal.example/b.jpg")
				.putExtra("position", 1);
		ShowWebImageActivity a = cn.zh.news.NewsTestSupport.start(ShowWebImageActivity.class, i);
		ViewPager pager = (ViewPager) a.findViewById(R.id.web_image_viewpager);
		// The comma-separated image_urls extra holds two URLs, so the pager gets two pages.
		assertEquals(2, pager.getAdapter().getCount());
		// The position extra of 1 makes the viewer open on the second image.
		assertEquals(1, pager.getCurrentItem());
	}
}
