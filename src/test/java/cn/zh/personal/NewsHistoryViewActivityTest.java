/*
 * Checks that the news view opened from favourites fetches the news by its id from the test server
 * and shows its title, with the header text chosen by the typemark extra.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;

/** Job 5: a favourite or history row opens the news by its id, fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NewsHistoryViewActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void newsFetchedByIdAndShown() throws Exception
	{
		login("zhangsan", "123456");
		// The expected title comes from the first seeded news row rather than from a literal, so
		// the check follows the server's data.
		Map<String, String> news = TestServer.server().db.table("news").get(0);
		final NewsHistoryViewActivity a = start(NewsHistoryViewActivity.class, new Intent()
				.putExtra("newsid", Long.parseLong(news.get("newsid"))).putExtra("typemark", "favorite"));
		assertEquals("我的收藏", text(a, R.id.edit_text));
		// The title arrives asynchronously, so the test waits for it to be non-empty before
		// comparing.
		idleUntil(() -> text(a, R.id.text_news).length() > 0);
		assertEquals(news.get("title"), text(a, R.id.text_news));
	}
}
