/*
 * Covers the interpretation, declare, policy and meeting pages of the news home screen and the
 * interpretation reading screen. open clicks a label, then scans the pager's lists for the one on
 * the page now shown that has the expected row count. Filter changes go through NewsSelectDialog,
 * whose chosen place, department, province and city appear in the region field and start a reload;
 * the choice is also saved under the interpretation setting, which the After method clears. The
 * last two tests check the reading screen's failure path and that a page shown twice before its
 * reply still lists its news once.
 */
package cn.zh.news;

import static cn.zh.TestServer.idleUntil;
import static cn.zh.news.NewsTestSupport.home;
import static cn.zh.news.NewsTestSupport.lists;
import static cn.zh.news.NewsTestSupport.rows;
import static cn.zh.news.NewsTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.personal.SetMgr;
import cn.zh.view.NewsSelectDialog;
import cn.zh.view.ReFlashListView;

@RunWith(RobolectricTestRunner.class)
public class NewsInterpretationTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	@After
	public void reset() {
		cn.zh.news.NewsTestSupport.close();
		SetMgr.PutString("interpretation", "");
	}

	/** The list of the page labelled label, once it has rows. */
	static ReFlashListView open(MainPageActivity a, int menuId, int rows) throws Exception {
		a.findViewById(menuId).performClick();
		ReFlashListView[] found = new ReFlashListView[1];
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		assertTrue(idleUntil(() -> {
			for (ReFlashListView l : lists(pager, ReFlashListView.class)) {
				View page = l;
				// Climbs to the list's ancestor that is a direct child of the pager, the page view
				// whose position is compared below.
				while (page.getParent() != pager) {
					page = (View) page.getParent();
				}
				// A page is the shown one when its left edge equals currentItem times the pager
				// width: item 1 on a 480-pixel pager sits at 480.
				if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && rows(l) == rows) {
					found[0] = l;
					return true;
				}
			}
			return false;
		}));
		return found[0];
	}

	@Test
	public void listFilterAndTheReadingScreen() throws Exception {
		MainPageActivity a = home();
		ReFlashListView list = open(a, R.id.text_menu2, 2);
		assertEquals("福建省出台茶叶加工扶持措施", title(list, 0));
		View page = (View) list.getParent();
		// The filter starts at 全部 before anything is chosen.
		assertEquals("全部", ((EditText) page.findViewById(R.id.edit_region)).getText().toString());
		page.findViewById(R.id.text_select).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof NewsSelectDialog);
		ListView places = (ListView) d.findViewById(R.id.list_place);
		// Place index 1 is 中央, which the region field then shows.
		places.performItemClick(null, 1, 1);
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("中央", ((EditText) page.findViewById(R.id.edit_region)).getText().toString());
		// The reload runs after the filter is applied, so time is advanced before its rows are
		// awaited.
		NewsTestSupport.later();
		assertTrue(idleUntil(() -> rows(list) == 1));
		assertEquals("科技部发布科技型企业评价办法", title(list, 0));
		// The chosen filter is saved, starting with the place name followed by a space and a dash.
		assertTrue(SetMgr.GetString("interpretation", "").startsWith("中央 -"));
		// Position 1 opens news 4.
		list.performItemClick(null, 1, 0);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsInterpretationViewActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(4, read.getLongExtra("newsid", 0));
		NewsInterpretationViewActivity v = cn.zh.news.NewsTestSupport.start(NewsInterpretationViewActivity.class, read);
		assertTrue(idleUntil(() -> ((TextView) v.findViewById(R.id.text_news)).getText().toString().equals("科技部发布科技型企业评价办法")));
		assertEquals("评价办法的指标体系说明。", ((TextView) v.findViewById(R.id.text_content)).getText().toString());
		v.findViewById(R.id.layout_policy_back).performClick();
		Intent back = shadowOf(v).getNextStartedActivity();
		assertEquals(NewsViewActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(4, back.getLongExtra("newsid", 0));
		// The back-to-policy control opens the news page for the same id and closes the reading
		// screen.
		assertTrue(v.isFinishing());
	}

	@Test
	public void localFilterUsesTheDepartmentProvinceAndCityPickers() throws Exception {
		MainPageActivity a = home();
		ReFlashListView list = open(a, R.id.text_menu2, 2);
		View page = (View) list.getParent();
		page.findViewById(R.id.text_select).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView places = (ListView) d.findViewById(R.id.list_place), departments = (ListView) d.findViewById(R.id.list_department);
		ListView provinces = (ListView) d.findViewById(R.id.list_province), cities = (ListView) d.findViewById(R.id.list_city);
		// Departments stay empty until a place is chosen.
		assertEquals(0, departments.getAdapter().getCount());
		// Place index 2 is the local option, which fills the department list, where index 5 is
		// 农业系统.
		places.performItemClick(null, 2, 2);
		assertEquals("农业系统", departments.getAdapter().getItem(5));
		departments.performItemClick(null, 5, 5);
		int fujian = 0;
		// The province index is found by scanning, so the test does not depend on where 福建省 sits
		// in the list.
		while (!"福建省".equals(provinces.getAdapter().getItem(fujian))) {
			fujian++;
		}
		provinces.performItemClick(null, fujian, fujian);
		// Choosing a province fills the city list, with 全部 first.
		assertEquals("全部", cities.getAdapter().getItem(0));
		assertEquals("南平市", cities.getAdapter().getItem(1));
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("地方-农业系统-福建省", ((EditText) page.findViewById(R.id.edit_region)).getText().toString());
		NewsTestSupport.later();
		assertTrue(idleUntil(() -> rows(list) == 1));
		assertEquals("福建省出台茶叶加工扶持措施", title(list, 0));
		// a city with no interpretation gives an empty page
		page.findViewById(R.id.text_select).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((ListView) again.findViewById(R.id.list_place)).performItemClick(null, 2, 2);
		ListView p2 = (ListView) again.findViewById(R.id.list_province);
		p2.performItemClick(null, fujian, fujian);
		((ListView) again.findViewById(R.id.list_city)).performItemClick(null, 2, 2);
		again.findViewById(R.id.btn_ok).performClick();
		assertEquals("地方-福建省-福州市", ((EditText) page.findViewById(R.id.edit_region)).getText().toString());
		NewsTestSupport.later();
		// No interpretation matches this city, so the list becomes empty.
		assertTrue(idleUntil(() -> rows(list) == 0));
	}

	@Test
	public void declarePolicyAndMeetingPagesListTheirNews() throws Exception {
		MainPageActivity a = home();
		ReFlashListView declare = open(a, R.id.text_menu4, 1);
		assertEquals("关于申报2026年农业产业化项目的通知", title(declare, 0));
		ReFlashListView policy = open(a, R.id.text_menu5, 1);
		assertEquals("福建省促进民营经济发展若干措施", title(policy, 0));
		ReFlashListView meeting = open(a, R.id.text_menu6, 1);
		// Meeting rows show their title in text_meeting_title rather than the usual title view.
		assertEquals("全县项目申报政策培训会将于下周召开", NewsTestSupport.text(meeting, 0, R.id.text_meeting_title));
		meeting.performItemClick(null, 1, 0);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsViewActivity.class.getName(), read.getComponent().getClassName());
		// Position 1 on the meeting page opens news 14.
		assertEquals(14, read.getLongExtra("newsid", 0));
	}

	@Test
	public void anUnknownNewsItemStopsTheWheelWithAMessage() throws Exception {
		NewsInterpretationViewActivity v = cn.zh.news.NewsTestSupport.start(NewsInterpretationViewActivity.class,
				new Intent().putExtra("newsid", 999L));
		// For an id the server does not know, the reading screen hides its progress bar and toasts
		// 加载失败.
		assertTrue(idleUntil(() -> v.findViewById(R.id.progressBarTwo).getVisibility() == View.GONE));
		assertEquals("加载失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageShownAgainBeforeItsReplyListsItsNewsOnce() throws Exception {
		android.support.v4.app.FragmentActivity host = cn.zh.news.NewsTestSupport.start(android.support.v4.app.FragmentActivity.class, null);
		NewsDeclareFragment f = new NewsDeclareFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		assertTrue(idleUntil(() -> f.getView() != null));
		// Marking the fragment visible twice before any reply arrives must not lead to its news
		// being listed twice.
		f.setUserVisibleHint(true);
		f.setUserVisibleHint(true);
		ListView list = (ListView) f.getView().findViewById(R.id.list_news);
		assertTrue(idleUntil(() -> rows(list) > 0));
		// The sleep and a final idle let a second reply, if one was sent, arrive before the count
		// is checked.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, rows(list));
	}
}
