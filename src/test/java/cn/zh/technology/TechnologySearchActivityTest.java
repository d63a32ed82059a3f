/*
 * Drives TechnologySearchActivity, opened with a technologytype extra and an optional key. With no
 * key it shows seven keyword bubbles and hides the list; a search by typed text, by a bubble or by
 * the key fills the list seven rows at a time. The first test adds eight rows under the keyword
 * 云计算, so the second page holds exactly one. Paging by scroll is triggered by calling the list's
 * scroll listener, read by reflection, after the list is laid out tall enough. The help page test
 * checks only its title and back button.
 */
package cn.zh.technology;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.server.Db;

/** Technology search by keyword: bubbles, paging by seven, nothing found; the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TechnologySearchActivityTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	private static TechnologySearchActivity open(String type, String key) {
		Intent i = new Intent().putExtra("technologytype", type);
		// With a null key no key extra is sent, so the screen starts with bubbles instead of a
		// search.
		if (key != null) {
			i.putExtra("key", key);
		}
		return Robolectric.buildActivity(TechnologySearchActivity.class, i).setup().get();
	}

	private static ListView list(TechnologySearchActivity a) {
		return (ListView) a.findViewById(R.id.list_news);
	}

	/**
	 * Subtracts the loading footer, so only result rows are counted.
	 */
	private static int rows(TechnologySearchActivity a) {
		return list(a).getAdapter().getCount() - list(a).getFooterViewsCount();
	}

	@Test
	public void bubblesThenSearchByKeywordWithPaging() throws Exception {
		login("zhangsan", "123456");
		for (int n = 1; n <= 8; n++) {
			// createtime rises with n, so 云计算平台8 is the newest row.
			TestServer.server().db.table("technologies").add(Db.row("technologyid", "TP" + n, "type", "cg", "userid", "2",
					"title", "云计算平台" + n, "industry", "电子信息", "keyword", "云计算", "createtime", String.valueOf(1790000000 + n)));
		}
		TechnologySearchActivity a = open("supply", null);
		// The type supply gives the title 技术供应.
		assertEquals("技术供应", ((TextView) a.findViewById(R.id.edit_text)).getText().toString());
		assertEquals(View.GONE, list(a).getVisibility());
		// Advances the clock 600 ms, after which the bubbles are showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_bubbles).getVisibility());
		Set<String> words = new HashSet<String>();
		for (int id : new int[] {R.id.text_bubble1, R.id.text_bubble2, R.id.text_bubble3, R.id.text_bubble4,
				R.id.text_bubble5, R.id.text_bubble6, R.id.text_bubble7}) {
			words.add(((TextView) a.findViewById(id)).getText().toString());
		}
		// The seven bubbles show seven different words.
		assertEquals(7, words.size());

		a.findViewById(R.id.button_search).performClick();
		// Searching with an empty box only shows a toast.
		assertEquals("请输入的要搜索的内容", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.edit_search)).setText("云计算");
		a.findViewById(R.id.button_search).performClick();
		// The first page holds 7 of the 8 rows, and showing results hides the bubbles.
		idleUntil(() -> rows(a) == 7);
		assertEquals(View.GONE, a.findViewById(R.id.layout_bubbles).getVisibility());
		assertEquals("云计算平台8", texts(list(a), R.id.text_name).get(0));
		assertEquals("电子信息", texts(list(a), R.id.text_type).get(0));

		// scrolled to the end: the next page
		list(a).layout(0, 0, 480, 8000);
		// ReflectionHelpers reads AbsListView's private mOnScrollListener field, the listener the
		// activity installed.
		AbsListView.OnScrollListener s = ReflectionHelpers.getField(list(a), "mOnScrollListener");
		s.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> rows(a) == 8);
		// A second scroll at the end with all 8 rows loaded adds none.
		s.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(8, rows(a));

		// the loading footer is no row: a tap on it is not an item click
		assertFalse(list(a).getAdapter().isEnabled(8));
		click(list(a), 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(TechnologyViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("TP8", i.getStringExtra("technologyid"));
		assertEquals("supply", i.getStringExtra("technologytype"));
		// The tap started exactly one activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aBubbleOrAGivenKeySearchesAtOnceAndNothingFoundHidesTheList() throws Exception {
		login("zhangsan", "123456");
		// A given key searches at once, with no button press.
		TechnologySearchActivity a = open("require", "竹材");
		idleUntil(() -> rows(a) == 1);
		assertEquals("求购竹材深加工技术", texts(list(a), R.id.text_name).get(0));

		TechnologySearchActivity b = open("require", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TextView bubble = (TextView) b.findViewById(R.id.text_bubble1);
		bubble.setText("石墨烯");
		// The click copies the bubble's text into the search box and searches for it.
		bubble.performClick();
		assertEquals("石墨烯", ((EditText) b.findViewById(R.id.edit_search)).getText().toString());
		settle();
		// 石墨烯 is only supplied, not demanded
		assertEquals(0, rows(b));
		// A search that finds nothing hides the list.
		assertEquals(View.GONE, list(b).getVisibility());
	}

	@Test
	public void helpPage() {
		TechnologyHelpActivity a = Robolectric.buildActivity(TechnologyHelpActivity.class).setup().get();
		assertEquals("技术帮助", ((TextView) a.findViewById(R.id.edit_text)).getText().toString());
		a.findViewById(R.id.button_back).performClick();
		// The back button finishes the activity.
		assertTrue(a.isFinishing());
	}
}
