/*
 * Tests the notice calendar screen against notices served by the test server. The list first shows
 * today's notices in this order: those ending today, those starting today, then those in progress.
 * Tapping a day cell reloads the list for that day, and an item opens a detail screen whose row
 * opens the notice's URL. Day cells are found by walking the view tree for the LocalDate stored as
 * their tag, including grey cells of a neighbouring month.
 */
package cn.zh.calendar;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.server.Db;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	/**
	 * Runs after every test, pairing each NewsTestSupport.start below with a close.
	 */
	@org.junit.After
	public void closeScreens() {
		cn.zh.news.NewsTestSupport.close();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	/**
	 * Builds the row view for position i fresh from the adapter, passing no recycled view, and
	 * reads the text of the child with the given id.
	 */
	static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/** The day cell of the calendar for date (cells carry their LocalDate as tag). */
	static View cell(View v, LocalDate date) {
		// Depth-first search in which the first view whose tag equals date wins. It returns null
		// when no cell carries that date, and performClick on that null would throw.
		if (date.equals(v.getTag())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = cell(((ViewGroup) v).getChildAt(i), date);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	@Test
	public void noticesOfTodayThenOfATappedDayAndADetail() throws Exception {
		CalendarActivity a = cn.zh.news.NewsTestSupport.start(CalendarActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.list_calendar);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
		// ending today first, then starting today, then in progress
		assertEquals("科技型中小企业评价入库", row(list, 0, R.id.text_name));
		assertEquals("截止", row(list, 0, R.id.text_status));
		assertEquals("农业产业化项目申报", row(list, 1, R.id.text_name));
		assertEquals("开始", row(list, 1, R.id.text_status));
		assertEquals("申报中", row(list, 2, R.id.text_status));
		assertEquals("福建省南平市", row(list, 1, R.id.text_area));

		LocalDate today = LocalDate.now();
		// Picks a neighbour inside the shown month: the 1st moves forward one day, any other day
		// moves back one. That day is expected to list two notices.
		LocalDate other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.minusDays(1);
		cell(a.findViewById(R.id.calendar), other).performClick();
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2));

		cell(a.findViewById(R.id.calendar), today).performClick();
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
		// Position 1 is the notice that starts today, following the order checked above.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CalendarDetailActivity.class.getName(), detail.getComponent().getClassName());
		CalendarDetailActivity d = cn.zh.news.NewsTestSupport.start(CalendarDetailActivity.class, detail);
		assertEquals("农业产业化项目申报", ((TextView) d.findViewById(R.id.text_title)).getText().toString());
		assertEquals("开始", ((TextView) d.findViewById(R.id.text_status)).getText().toString());
		assertEquals("材料报县农业农村局", ((TextView) d.findViewById(R.id.text_remark)).getText().toString());
		d.findViewById(R.id.layout_detail).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.newsportal.example/notice/1", web.getDataString());
	}

	/** A grey day of another month lists that day's notices once its month is loaded. */
	@Test
	public void greyDayOfAnotherMonthListsItsNotices() throws Exception {
		CalendarActivity a = cn.zh.news.NewsTestSupport.start(CalendarActivity.class, null);
		ListView list = (ListView) a.findViewById(R.id.list_calendar);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
		// month is the 1st of this month and last is its final day. Joda-Time numbers Monday as 1
		// and Sunday as 7.
		LocalDate month = LocalDate.now().withDayOfMonth(1), last = month.plusMonths(1).minusDays(1);
		if (month.getDayOfWeek() == 1 && last.getDayOfWeek() == 7) { // no grey days: the month before has
			a.findViewById(R.id.prev).performClick();
			month = month.minusMonths(1);
			last = month.plusMonths(1).minusDays(1);
		}
		// A grey cell follows the month when it ends before a Sunday; otherwise one precedes it,
		// since the 1st is then not a Monday. For example, a month ending on a Wednesday makes
		// grey the following Thursday.
		LocalDate grey = last.getDayOfWeek() < 7 ? last.plusDays(1) : month.minusDays(1);
		// Epoch seconds at the start of that day in the default time zone. The notice lasts
		// exactly one day, 86400 s, from there.
		long start = grey.toDate().getTime() / 1000;
		Map<String, String> n = TestServer.server().db.insert("notices", Db.row("id", "99", "notice", "跨月项目申报", "remark", "",
				"type", "", "province", "", "city", "", "department", "", "url", "", "starttime", String.valueOf(start),
				"endtime", String.valueOf(start + 86400)));
		cell(a.findViewById(R.id.calendar), grey).performClick();
		assertTrue(idleUntil(() -> list.getAdapter().getCount() > 0 && row(list, 0, R.id.text_name).equals("跨月项目申报")));
		assertEquals("开始", row(list, 0, R.id.text_status));
		// Removes the inserted row so the class's other test sees only the seeded notices.
		TestServer.server().db.table("notices").remove(n);
	}
}
