/*
 * Exercises the news home screen: the eight labels along the top, the reorder dialog that saves
 * their order under the menus setting, the badge and more dialog, and the headline list with its
 * paging, pull-to-refresh and row popup. Every test builds the screen through home and, after it,
 * closes the support, logs out and clears the saved order. Pages are found as ReFlashListView
 * instances inside the pager, and page indexes follow the label order. Because the server runs for
 * the whole class, any data a test adds is removed before the test ends.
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
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.calendar.CalendarActivity;
import cn.zh.main.Login;
import cn.zh.personal.SetMgr;
import cn.zh.server.Db;
import cn.zh.view.DraggableGridView;
import cn.zh.view.MainPageMoreDialog;
import cn.zh.view.MenuSelectDialog;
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

	/**
	 * Clearing the saved order makes each test start from the default label order.
	 */
	@After
	public void reset() {
		cn.zh.news.NewsTestSupport.close();
		NewsTestSupport.app().Logout();
		SetMgr.PutString("menus", "");
	}

	/**
	 * Index n counts the lists lists() finds under the pager, which the tests treat as page n.
	 */
	static ReFlashListView page(MainPageActivity a, int n) {
		return lists(a.findViewById(R.id.vPager), ReFlashListView.class).get(n);
	}

	static String label(MainPageActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void reorderDialogSavesTheOrderAndRebuildsThePages() throws Exception {
		MainPageActivity a = home();
		assertEquals("需求", label(a, R.id.text_menu8));
		a.findViewById(R.id.layout_image_arrow).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MenuSelectDialog);
		DraggableGridView grid = (DraggableGridView) d.findViewById(R.id.view_draggable);
		assertTrue(idleUntil(() -> grid.getWidth() > 0));
		assertEquals(8, grid.getChildCount());
		// hold 头条 (cell 0) and drop it on cell 2
		View from = grid.getChildAt(0), to = grid.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		// The move's time is 600 ms after the down, so the press counts as a hold; the up lands
		// inside cell 2, and that is where the chip is dropped.
		grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, from.getLeft() + 6, from.getTop() + 5, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5, 0));
		// Moving cell 0 to cell 2 shifts cells 1 and 2 left: 头条,解读,一听 becomes 解读,一听,头条, and the
		// saved string is the list's bracketed form.
		assertEquals("[解读, 一听, 头条, 申报, 政策, 会议, 供应, 需求]", SetMgr.GetString("menus", ""));
		// Closing the dialog through its arrow rebuilds the labels and pages from the saved order.
		d.findViewById(R.id.layout_image_arrow).performClick();
		assertTrue(idleUntil(() -> label(a, R.id.text_menu1).equals("解读")));
		assertEquals("头条", label(a, R.id.text_menu3));
		// the shown page stays 头条, now the third
		assertTrue(a.findViewById(R.id.text_menu3).isSelected());
		// The shown page follows 头条 to its new index 2.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.vPager)).getCurrentItem());
	}

	@Test
	public void badgeCountsTodaysNoticesAndMoreDialogOpensItsEntries() throws Exception {
		MainPageActivity a = home();
		// The badge text is filled in asynchronously, so it is waited for until it reads 3.
		assertTrue(idleUntil(() -> label(a, R.id.text_more).equals("3")));
		a.findViewById(R.id.layout_more).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MainPageMoreDialog);
		assertEquals("3", ((TextView) d.findViewById(R.id.text_calendar_count)).getText().toString());
		// logged out, the scan entry asks for login and the dialog stays
		d.findViewById(R.id.layout_scan).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// Without a login the scan entry opens Login and leaves the dialog showing.
		assertTrue(d.isShowing());
		d.findViewById(R.id.layout_search).performClick();
		assertEquals(NewsSearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The badge is waited for again before the dialog is reopened for its notice entry.
		assertTrue(idleUntil(() -> label(a, R.id.text_more).equals("3")));
		a.findViewById(R.id.layout_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_notice).performClick();
		assertEquals(CalendarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headlineRowOpensTheNewsAndItsPopupNeedsLogin() throws Exception {
		MainPageActivity a = home();
		assertTrue(idleUntil(() -> rows(page(a, 0)) == 8));
		ReFlashListView list = page(a, 0);
		// Position 2 opens news 2, and the intent carries topnews y.
		list.performItemClick(null, 2, 0);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsViewActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(2, read.getLongExtra("newsid", 0));
		assertEquals("y", read.getStringExtra("topnews"));
		// the second row (news 2) has an interpretation and a picture
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_interpretation).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_detail).getVisibility());
		row.findViewById(R.id.linear_add_comment).performClick();
		NewsTestSupport.window(R.id.layout_favourite).findViewById(R.id.layout_favourite).performClick();
		// Favouriting while logged out opens Login instead of saving.
		assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		NewsTestSupport.login();
		row.findViewById(R.id.linear_add_comment).performClick();
		NewsTestSupport.window(R.id.layout_favourite).findViewById(R.id.layout_favourite).performClick();
		// After logging in, the same popup entry saves the favourite and toasts.
		assertTrue(idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		row.findViewById(R.id.linear_add_comment).performClick();
		NewsTestSupport.window(R.id.layout_comment).findViewById(R.id.layout_comment).performClick();
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsCommentActivity.class.getName(), comment.getComponent().getClassName());
		// The comment screen receives the web news id, 102, not the local news id 2.
		assertEquals(102, comment.getLongExtra("web_newsid", 0));
	}

	@Test
	public void pullToRefreshShowsTheNewestHeadline() throws Exception {
		MainPageActivity a = home();
		assertTrue(idleUntil(() -> rows(page(a, 0)) == 8));
		// The inserted row is a headline, topnews Y, with its own date.
		TestServer.server().db.insert("news", Db.row("newsid", "99", "webnewsid", "199", "title", "最新头条", "type", "中央",
				"place", "中央", "department", "国务院", "content", "新", "date", "1766000000", "topnews", "Y"));
		try {
			NewsTestSupport.pullDown(page(a, 0));
			// After the refresh the list still holds eight rows, with the new headline first.
			assertTrue(idleUntil(() -> rows(page(a, 0)) == 8 && title(page(a, 0), 0).equals("最新头条")));
		} finally {
			// The row is removed even if the asserts fail, so other tests still see the usual
			// eight headlines.
			TestServer.server().db.table("news").removeIf(n -> "99".equals(n.get("newsid")));
		}
	}

	@Test
	public void headlinesLoadFirstPageThenNextPage() throws Exception {
		MainPageActivity a = home();
		assertEquals("头条", ((TextView) a.findViewById(R.id.text_menu1)).getText().toString());
		assertTrue(idleUntil(() -> !lists(a.findViewById(R.id.vPager), ReFlashListView.class).isEmpty()
				&& rows(lists(a.findViewById(R.id.vPager), ReFlashListView.class).get(0)) == 8));
		ReFlashListView list = lists(a.findViewById(R.id.vPager), ReFlashListView.class).get(0);
		assertEquals("国务院部署推进县域经济高质量发展", title(list, 0));
		// Pulling up loads the next page, which here adds one row, for nine.
		NewsTestSupport.pullUp(list);
		assertTrue(idleUntil(() -> rows(list) == 9));
		assertEquals("国家发展改革委推动制造业数字化转型", title(list, 8));
		// past the end the stand-in answers ret=empty: nothing is added
		NewsTestSupport.pullUp(list);
		// A wait whose condition never holds runs the idle loop until it gives up, so a late reply
		// would land before the count is checked.
		idleUntil(() -> false);
		assertEquals(9, rows(list));
	}

	@Test
	public void aSavedOrderOfAnotherLengthFallsBackToTheDefault() throws Exception {
		// A saved order of two labels cannot map onto eight pages, so the screen rewrites the
		// setting with the default comma-separated order.
		SetMgr.PutString("menus", "[头条, 解读]");
		MainPageActivity a = home();
		assertEquals("头条,解读,一听,申报,政策,会议,供应,需求", SetMgr.GetString("menus", ""));
		assertEquals("一听", label(a, R.id.text_menu3));
		// An eight-label saved order is kept, so 政策 comes first and 头条 becomes label five.
		SetMgr.PutString("menus", "[政策, 解读, 一听, 申报, 头条, 会议, 供应, 需求]");
		MainPageActivity b = home();
		assertEquals("政策", label(b, R.id.text_menu1));
		assertEquals("头条", label(b, R.id.text_menu5));
		// the first page is the saved first label's: 政策 lists its type
		assertTrue(idleUntil(() -> rows(page(b, 0)) == 1 && title(page(b, 0), 0).equals("福建省促进民营经济发展若干措施")));
	}

	@Test
	public void tappingAChipInTheReorderDialogShowsThatPage() throws Exception {
		MainPageActivity a = home();
		a.findViewById(R.id.layout_image_arrow).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		DraggableGridView grid = (DraggableGridView) d.findViewById(R.id.view_draggable);
		assertTrue(idleUntil(() -> grid.getWidth() > 0));
		View chip = grid.getChildAt(4);
		long t = SystemClock.uptimeMillis();
		// The down and up are 50 ms apart at the same spot, a tap rather than a hold, so the chip
		// is selected instead of dragged.
		grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chip.getLeft() + 5, chip.getTop() + 5, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, chip.getLeft() + 5, chip.getTop() + 5, 0));
		assertTrue(idleUntil(() -> !d.isShowing()));
		// The tap closes the dialog and shows page 4 while the order stays unchanged.
		assertEquals(4, ((ViewPager) a.findViewById(R.id.vPager)).getCurrentItem());
		assertTrue(a.findViewById(R.id.text_menu5).isSelected());
		assertEquals("头条", label(a, R.id.text_menu1));
	}
}
