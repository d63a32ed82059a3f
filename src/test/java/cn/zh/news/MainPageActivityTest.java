package cn.zh.news;

import static cn.zh.TestServer.idleUntil;
import static cn.zh.news.NewsTests.home;
import static cn.zh.news.NewsTests.lists;
import static cn.zh.news.NewsTests.rows;
import static cn.zh.news.NewsTests.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.view.ReFlashListView;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void headlinesLoadFirstPageThenNextPage() throws Exception {
		MainPageActivity a = home();
		assertEquals("头条", ((TextView) a.findViewById(R.id.text_menu1)).getText().toString());
		assertTrue(idleUntil(() -> !lists(a.findViewById(R.id.vPager), ReFlashListView.class).isEmpty()
				&& rows(lists(a.findViewById(R.id.vPager), ReFlashListView.class).get(0)) == 8));
		ReFlashListView list = lists(a.findViewById(R.id.vPager), ReFlashListView.class).get(0);
		assertEquals("国务院部署推进县域经济高质量发展", title(list, 0));
		NewsTests.pullUp(list);
		assertTrue(idleUntil(() -> rows(list) == 9));
		assertEquals("工信部推动中小企业数字化转型", title(list, 8));
	}
}
