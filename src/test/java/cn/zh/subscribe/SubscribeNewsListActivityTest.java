/*
 * Opens SubscribeNewsListActivity with a "recommend" intent carrying system, department, type and
 * up to three region levels, and checks which news the server matches, how pages of ten load and
 * what an empty result shows. seeded() loads every page through onLoadMore until the row count
 * stops growing. It then keeps only the six seeded titles, cut to their first three characters, so
 * other news in the table does not change the comparisons. The paging test adds twelve rows of its
 * own and removes them in a finally.
 */
package cn.zh.subscribe;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.server.Db;

/** The news of a subscription as the app lists them: the stand-in's matching by system and region, paging, empty. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscribeNewsListActivityTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	/**
	 * The first three characters of these six titles are all different, which is what lets
	 * seeded() report them by prefix.
	 */
	private static final List<String> SEEDED = Arrays.asList("国务院关于加快高新技术产业发展的意见", "广东省推进工业转型升级实施方案",
			"广州市科技型中小企业扶持办法", "天河区茶产业发展扶持政策", "深圳市跨境电商扶持措施", "科技部发布中小企业创新指南");

	/**
	 * The region arguments are province, city and district in that order, and missing levels are
	 * sent as empty strings; for example, ("地方", "", "只订阅市级资讯", "广东省", "广州市") sends district "".
	 */
	private static SubscribeNewsListActivity recommended(String place, String dept, String type, String... region) {
		Intent i = new Intent().putExtra("subscribetype", "recommend").putExtra("place", place)
				.putExtra("department", dept).putExtra("type", type).putExtra("province", region.length > 0 ? region[0] : "")
				.putExtra("city", region.length > 1 ? region[1] : "").putExtra("district", region.length > 2 ? region[2] : "")
				.putExtra("matchnum", 0L);
		return Robolectric.buildActivity(SubscribeNewsListActivity.class, i).setup().get();
	}

	private static ListView list(SubscribeNewsListActivity a) {
		return (ListView) a.findViewById(R.id.list_news);
	}

	/** Seeded titles (1001-1006) the list shows, in list order, once the first answer is in. */
	private static List<String> seeded(SubscribeNewsListActivity a) throws Exception {
		// The list becomes visible once the first answer is in, even when that answer is empty.
		idleUntil(() -> list(a).getVisibility() == View.VISIBLE);
		settle();
		// every page (other areas' news may come first)
		for (int n = -1; n != texts(list(a), R.id.text_name).size(); ) {
			n = texts(list(a), R.id.text_name).size();
			a.onLoadMore();
			// idleFor advances the main looper's clock by 600 ms, so work posted with a delay up
			// to that runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			settle();
		}
		List<String> out = new ArrayList<String>();
		for (String t : texts(list(a), R.id.text_name)) {
			if (SEEDED.contains(t)) {
				out.add(t.substring(0, 3));
			}
		}
		return out;
	}

	@Test
	public void matchingBySystemDepartmentTypeAndRegion() throws Exception {
		// The expected lists are in list order, so both order and membership are checked.
		assertEquals(Arrays.asList("国务院"), seeded(recommended("中央", "国务院", "")));
		assertEquals(Arrays.asList("科技部", "国务院"), seeded(recommended("中央", "", "")));
		assertEquals(Arrays.asList("广东省"), seeded(recommended("地方", "", "只订阅省级资讯", "广东省")));
		// Compared with the line above, the 中央 items are added to the province's own.
		assertEquals(Arrays.asList("科技部", "广东省", "国务院"), seeded(recommended("地方", "", "订阅省级及中央资讯", "广东省")));
		assertEquals(Arrays.asList("广州市"), seeded(recommended("地方", "", "只订阅市级资讯", "广东省", "广州市")));
		assertEquals(Arrays.asList("天河区"), seeded(recommended("地方", "", "只订阅区县级资讯", "广东省", "广州市", "天河区")));
		assertEquals(Arrays.asList("天河区", "科技部", "广州市", "广东省", "国务院"),
				seeded(recommended("地方", "", "订阅区县及市级、省级、中央资讯", "广东省", "广州市", "天河区")));
		// The province with the cities and districts under it takes in 深圳市 as well as 广州市 and 天河区,
		// but no 中央 news.
		assertEquals(Arrays.asList("天河区", "广州市", "深圳市", "广东省"),
				seeded(recommended("地方", "", "订阅省级及所辖地市、区县级资讯", "广东省")));
		// The department 科技系统 narrows the city with its districts to the 广州市 item alone.
		assertEquals(Arrays.asList("广州市"), seeded(recommended("地方", "科技系统", "订阅市级及所辖区县级资讯", "广东省", "广州市")));
	}

	@Test
	public void noMatchingNewsShowsAnEmptyListNotTheSpinner() throws Exception {
		SubscribeNewsListActivity a = recommended("地方", "商务系统", "只订阅区县级资讯", "广东省", "广州市", "天河区");
		idleUntil(() -> list(a).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.progressBarTwo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.image_logo).getVisibility());
		// Header and footer rows are subtracted, so zero means no news rows at all.
		assertEquals(0, list(a).getAdapter().getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount());
	}

	@Test
	public void pagesOfTenAndOpeningAnItem() throws Exception {
		login("zhangsan", "123456");
		// Twelve 中央 rows under department 试点办, dated 1790000001 to 1790000012, so this query sees
		// only them.
		for (int n = 1; n <= 12; n++) {
			TestServer.server().db.table("news").add(Db.row("newsid", String.valueOf(4000 + n), "title", "工信部通知" + n,
					"type", "中央", "place", "中央", "department", "试点办", "province", "", "city", "", "district", "",
					"pic", "", "date", String.valueOf(1790000000 + n)));
		}
		try {
			pages();
		} finally {
			TestServer.server().db.table("news").removeIf(r -> r.get("title").startsWith("工信部通知"));
		}
	}

	private static void pages() throws Exception {
		SubscribeNewsListActivity a = recommended("中央", "试点办", "");
		// The first page holds ten rows, newest first.
		idleUntil(() -> texts(list(a), R.id.text_name).size() == 10);
		assertEquals("工信部通知12", texts(list(a), R.id.text_name).get(0));

		a.onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idleUntil(() -> texts(list(a), R.id.text_name).size() == 12);
		// A third load finds nothing more, and the list stays at 12 with the oldest item last.
		a.onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		settle();
		assertEquals(12, texts(list(a), R.id.text_name).size());
		assertEquals("工信部通知1", texts(list(a), R.id.text_name).get(11));

		// onReflash reloads from the start, back to one page of ten.
		a.onReflash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idleUntil(() -> texts(list(a), R.id.text_name).size() == 10);

		// Position 2 counts the header, so it is the second news row, 工信部通知11, which is why the
		// newsid is 4011.
		click(list(a), 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("cn.zh.news.NewsViewActivity", i.getComponent().getClassName());
		assertEquals(4011, i.getLongExtra("newsid", 0));
		assertEquals("中央", i.getStringExtra("place"));
		assertEquals("试点办", i.getStringExtra("department"));
		// The tap makes the server record a policyinfomation row for the opened news.
		idleUntil(() -> TestServer.server().db.first("policyinfomation", "newsid", "4011") != null);
	}
}
