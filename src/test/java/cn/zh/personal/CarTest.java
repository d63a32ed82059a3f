/*
 * Tests the car-booking feature, both through the static calls of CarMgr and through the car
 * screens, against the server's carplans table. It uses helpers from FilesTestSupport for login,
 * screen launch and idling. setUp logs in and opens the car list before each test, which fills
 * CarMgr's static driver lists that later screens read. trip() inserts plan rows straight into the
 * server with dates relative to today, and it returns the live row, so tests can change it and can
 * read the server's changes back. Two tests hold back the AsyncTask runnables and then run them
 * together on one thread. This forces overlapping list loads and checks that no row is shown
 * twice.
 */
package cn.zh.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsCar;
import cn.zh.server.Db;
import cn.zh.timeutils.WheelView;

/** Cars and trips through CarMgr against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarTest extends FilesTestSupport {
	/**
	 * The logged-in application, used as the intent context and passed into CarMgr calls.
	 */
	MyApplication m_app;

	@Before
	public void setUp() {
		m_app = login();
		// the car list is the way in: it loads the drivers
		CarListActivity a = launch(CarListActivity.class);
		// The list must hold both cars before any test runs; both list screens use the list_car
		// id.
		idleUntil(() -> list(a).getAdapter().getCount() == 2);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list_car);
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet, so idleUntil conditions can poll it
		// without failing.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicks the positive button of the newest dialog, then idles 50 ms so the work it posts
		// can run.
		idleFor(50);
	}

	/** Ticks the first box of each of the 20 evaluation questions (question 5's first box is its "no"). */
	private static void answerAll(Activity a) {
		for (int i = 1; i <= 20; i++) {
			// Builds the resource name CheckBox01 through CheckBox20, with "_1" added for question
			// 5, giving "CheckBox05_1". It then resolves the name to an id in the cn.zh package.
			int id = a.getResources().getIdentifier(String.format("CheckBox%02d", i) + (i == 5 ? "_1" : ""), "id", "cn.zh");
			((CheckBox) a.findViewById(id)).setChecked(true);
		}
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String day(int days, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Formats today plus days with the given pattern, in the default time zone. For example,
		// day(1, "yyyy/M/d") gives tomorrow with no zero padding, the form the server uses in
		// planstartdate.
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/** A trip of car-2 by zhangsan starting days from today at 9:00. */
	private static Map<String, String> trip(int days) {
		// The next free planid comes from the table. planstatus "False" means not cancelled, as
		// the cancel test shows it turning "True". No kilometres are set, so the trip is not yet
		// completed.
		return s_server.db.insert("carplans", Db.row("planid", String.valueOf(s_server.db.nextId("carplans", "planid")),
				"carid", "car-2", "userid", "1", "username", "zhangsan", "usernick", "张三", "planstartdate",
				day(days, "yyyy/M/d") + " 9:00:00", "plandays", "1", "plandriver", "赵师傅", "planpersons", "2",
				"planstartplace", "政和", "planendplace", "建瓯", "plancreatetime", day(0, "yyyy/MM/dd HH:mm:ss"),
				"planremark", "", "planstatus", "False", "isfeedback", "false"));
	}

	/**
	 * Sets the picker's wheels from c. The year item is the year minus 1990, the month item is
	 * Calendar's zero-based month, and the day item is the day minus 1, so the 5th is item 4. Hour
	 * and minute items are used as they are.
	 */
	private static void pickTime(Activity a, Calendar c) {
		a.findViewById(R.id.text_planstart).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.year)).setCurrentItem(c.get(Calendar.YEAR) - 1990);
		((WheelView) d.findViewById(R.id.month)).setCurrentItem(c.get(Calendar.MONTH));
		((WheelView) d.findViewById(R.id.day)).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) d.findViewById(R.id.hour)).setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		((WheelView) d.findViewById(R.id.min)).setCurrentItem(c.get(Calendar.MINUTE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the picker runs the screen's validation, and then idling lets its posted work
		// finish.
		idleFor(30);
	}

	/** The user picked on the department screen comes back as the car user. */
	private static void pickUser(Activity a) {
		a.findViewById(R.id.useCar).performClick();
		// The car-user button opens the department picker, and the picked user is handed back by
		// delivering its result by hand.
		Intent depart = shadowOf(a).getNextStartedActivity();
		assertEquals(CarDepartActivity.class.getName(), depart.getComponent().getClassName());
		shadowOf(a).receiveResult(depart, Activity.RESULT_OK, new Intent().putExtra("nickName", "张三").putExtra("userName", "zhangsan"));
		// The button then shows the picked user's nickname.
		assertEquals("张三", ((android.widget.Button) a.findViewById(R.id.useCar)).getText().toString());
	}

	/** Lays the list out tall enough to show every row, then reports an idle scroll (reaching the footer). */
	private static void scrollToEnd(ListView l) {
		// A 20000 px tall layout fits every row, so the last visible position reaches the footer.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 20000);
		// Calls the list's own scroll listener with an idle state, which is what makes it ask for
		// the next page.
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void carList() {
		CarListActivity a = launch(CarListActivity.class);
		idleUntil(() -> list(a).getAdapter().getCount() == 2);
		View r = row(list(a), 0);
		// The first row is car-1, shown as model and plate.
		assertEquals("别克GL8(闽H12345)", text(r, R.id.text_carnumber));
		assertEquals(List.of("王师傅", "赵师傅"), CarMgr.m_driverList);
		// Each driver info entry is slash-joined, ending with the car id and the plate.
		assertEquals("赵师傅/12/car-2/闽H67890", CarMgr.m_driverInfoList.get(1));
		// The logged-in user's auth value "1" lets them request cars. The lisi case in
		// tripStatesMoveWithTheTrips reads "0".
		assertEquals("1", m_app.m_szUserAuth);
		list(a).performItemClick(r, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CarSingleListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("car-1", i.getStringExtra("carId"));
		// The click passes the car id and its seat count, 7, as a long extra.
		assertEquals(7, i.getLongExtra("carpersons", 0));
	}

	@Test
	public void plansByStateAndPerCarWithPaging() {
		// Eleven past trips, each with start and end kilometres, count as completed. The trip
		// three days ahead is the one waiting trip.
		for (int i = 0; i < 11; i++) {
			Map<String, String> t = trip(-30 - i);
			t.put("startkilometer", "0");
			t.put("endkilometer", "10");
		}
		trip(3);
		CarAllListActivity all = launch(CarAllListActivity.class);
		idleUntil(() -> list(all).getAdapter().getCount() > 1);
		// The waiting tab shows only the future trip, plus the footer row.
		assertEquals(1 + 1, list(all).getAdapter().getCount()); // the waiting trip + the footer
		assertEquals("待出发", text(row(list(all), 0), R.id.text_carstatus));
		all.findViewById(R.id.btn_complete).performClick();
		// The completed tab's first page holds ten rows, plus the footer.
		idleUntil(() -> list(all).getAdapter().getCount() == 10 + 1);
		scrollToEnd(list(all));
		// Other tests add completed trips to the shared table, so the total is read from CarMgr
		// and capped at the 20 rows that two pages hold.
		int done = CarMgr.GetAllCarPlanList(1, 100, "已完成").size(); // 12 or more
		idleUntil(() -> list(all).getAdapter().getCount() == Math.min(done, 20) + 1);
		// Row 11 lies on the second page, so this proves that the page was appended.
		assertEquals("已完成", text(row(list(all), 11), R.id.text_carstatus));

		// one car's trips, newest first, ten a page
		CarSingleListActivity one = launch(CarSingleListActivity.class, new Intent(m_app, CarSingleListActivity.class)
				.putExtra("carId", "car-2").putExtra("title", "大众帕萨特(闽H67890)").putExtra("carpersons", 5L)
				.putExtra("cardriver", "赵师傅").putExtra("carplace", "政和"));
		// One car's list also shows ten rows a page, newest first, so the trip three days ahead
		// comes first.
		idleUntil(() -> list(one).getAdapter().getCount() == 10 + 1);
		assertEquals("待出发", text(row(list(one), 0), R.id.text_carstatus));
		// the trip's texts show, the car's own details (linear_car) hidden
		View trip = row(list(one), 0);
		// Measuring with an unspecified height shows whether the evaluation text gets any height
		// inside the row.
		trip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertTrue(trip.findViewById(R.id.text_eval).getMeasuredHeight() > 0);
		assertEquals(View.GONE, trip.findViewById(R.id.linear_car).getVisibility());
		assertEquals(View.VISIBLE, one.findViewById(R.id.button_all).getVisibility());
		scrollToEnd(list(one));
		int car2 = s_server.db.find("carplans", "carid", "car-2").size(); // 11 done + 1 waiting + the seeded cancelled one, or more
		// The count again covers other tests' rows and is capped at two pages.
		idleUntil(() -> list(one).getAdapter().getCount() == Math.min(car2, 20) + 1);
	}

	@Test
	public void requestACar() {
		CarSingleListActivity one = launch(CarSingleListActivity.class, new Intent(m_app, CarSingleListActivity.class)
				.putExtra("carId", "car-1").putExtra("title", "别克GL8(闽H12345)").putExtra("carpersons", 7L)
				.putExtra("cardriver", "王师傅").putExtra("carplace", "政和"));
		// The request button turns visible only after the car's data has loaded.
		idleUntil(() -> one.findViewById(R.id.button_all).getVisibility() == View.VISIBLE);
		one.findViewById(R.id.button_all).performClick();
		Intent add = shadowOf(one).getNextStartedActivity();
		assertEquals("AddPlan", add.getStringExtra("FLAG"));
		CarPlanAddActivity a = launch(CarPlanAddActivity.class, add);
		// The driver spinner starts at position 1, the car's own driver passed in cardriver.
		assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_plan)).getSelectedItemPosition()); // 王师傅
		String shown = text(a, R.id.text_planstart);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -2);
		pickTime(a, c);
		// A time two days back is refused, and the shown start time stays unchanged.
		assertEquals("选择时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, text(a, R.id.text_planstart));
		c.add(Calendar.DATE, 4);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		pickTime(a, c);
		// Two days ahead at 8:30 is accepted and shown as yyyy-MM-dd HH:mm, with ":00" added.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()) + ":00", text(a, R.id.text_planstart));
		a.findViewById(R.id.btn_save).performClick();
		// Saving without a car user is refused.
		assertEquals("请选择用车人", ShadowToast.getTextOfLatestToast());
		pickUser(a);
		assertEquals(a.findViewById(R.id.text_plandays).getParent(), a.findViewById(R.id.add).getParent()); // −/+ change 天数
		assertEquals(a.findViewById(R.id.text_plandays).getParent(), a.findViewById(R.id.minus).getParent());
		// Two taps on add make the two days that the saved row carries.
		a.findViewById(R.id.add).performClick();
		a.findViewById(R.id.add).performClick();
		set(a, R.id.text_planpsersons, "9");
		// Nine persons exceed the car's seat count of 7, which came in the carpersons extra.
		assertEquals("车的最大载客数7人", ShadowToast.getTextOfLatestToast());
		set(a, R.id.text_planpsersons, "3");
		set(a, R.id.text_planendplace, "南平");
		a.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> "计划已保存".equals(dialogMessage()));
		Map<String, String> t = null;
		// Earlier runs may have left rows with the same end place, so the last row with two days
		// is taken.
		for (Map<String, String> r : s_server.db.find("carplans", "planendplace", "南平")) {
			t = "2".equals(r.get("plandays")) ? r : t;
		}
		// The server stores the start date as yyyy/M/d H:mm:ss, not in the screen's format.
		assertEquals(new SimpleDateFormat("yyyy/M/d H:mm:ss").format(c.getTime()), t.get("planstartdate"));
		assertEquals("3", t.get("planpersons"));
		assertEquals("王师傅", t.get("plandriver"));
		// The start place is taken from the car's carplace extra, never typed in.
		assertEquals("政和", t.get("planstartplace")); // the car's home place
		assertEquals("zhangsan", t.get("username"));

		// the same car that day again: refused when picking
		CarPlanAddActivity again = launch(CarPlanAddActivity.class, add);
		String before = text(again, R.id.text_planstart);
		// Picking the same time again for the same car is refused, because that car already has a
		// plan then.
		pickTime(again, c);
		assertEquals("当前时间内已添加计划，不能重复添加计划", ShadowToast.getTextOfLatestToast());
		assertEquals(before, text(again, R.id.text_planstart));
	}

	private static Intent view(Map<String, String> t, String flag, int status) {
		// The plan id, its status and the car come from the row. The seat count is fixed at 5, and
		// the flag and the status code are chosen by each test.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CarPlanViewActivity.class).putExtra("FLAG", flag)
				.putExtra("planid", t.get("planid")).putExtra("planstatus", t.get("planstatus"))
				.putExtra("carId", t.get("carid")).putExtra("carPersons", 5L).putExtra("status", status);
	}

	@Test
	public void editAndCancelATrip() {
		Map<String, String> t = trip(5);
		CarPlanViewActivity v = launch(CarPlanViewActivity.class, view(t, "update", 2));
		// The driver's phone number fills in last, so waiting for it means the detail reply has
		// arrived.
		idleUntil(() -> text(v, R.id.text_phone).equals("13900000012"));
		assertEquals("大众帕萨特(闽H67890)", text(v, R.id.text_cartype));
		assertEquals("待出发", text(v, R.id.text_status));
		assertEquals(View.VISIBLE, v.findViewById(R.id.linear_update).getVisibility());
		v.findViewById(R.id.btn_update).performClick();
		Intent edit = shadowOf(v).getNextStartedActivityForResult().intent;
		CarPlanAddActivity e = launch(CarPlanAddActivity.class, edit);
		idleUntil(() -> text(e, R.id.text_planendplace).equals("建瓯"));
		set(e, R.id.text_planendplace, "武夷山");
		pickUser(e);
		e.findViewById(R.id.btn_save).performClick();
		idleUntil(() -> "计划已保存".equals(dialogMessage()));
		// The edit changes only the end place and the user. The start date keeps its original 9:00
		// value.
		assertEquals("武夷山", t.get("planendplace"));
		assertEquals(day(5, "yyyy/M/d") + " 9:00:00", t.get("planstartdate"));
		confirm();
		// Confirming the saved dialog closes the edit screen with result code 100.
		assertEquals(100, shadowOf(e).getResultCode());

		CarPlanViewActivity v2 = launch(CarPlanViewActivity.class, view(t, "update", 2));
		idleUntil(() -> text(v2, R.id.text_end_place).equals("武夷山"));
		v2.findViewById(R.id.btn_cancel).performClick();
		// Cancelling first asks for confirmation.
		assertEquals("是否取消该行程?", dialogMessage());
		synchronized (s_server.db) { // the server answers only after the tap has returned
			confirm();
		}
		idleUntil(() -> "行程取消成功".equals(dialogMessage()));
		// A cancelled trip reads planstatus "True" on the server.
		assertEquals("True", t.get("planstatus"));
		// a cancelled trip, or one opened to view only, offers no completion
		CarPlanViewActivity cancelled = launch(CarPlanViewActivity.class, view(t, "update", 1));
		CarPlanViewActivity viewOnly = launch(CarPlanViewActivity.class, view(trip(0), "planview", 1));
		idleUntil(() -> text(cancelled, R.id.text_phone).length() > 0 && text(viewOnly, R.id.text_phone).length() > 0);
		// A cancelled trip shows no completion panel, nor does one opened with the "planview"
		// flag.
		assertEquals(View.GONE, cancelled.findViewById(R.id.linear_complete).getVisibility());
		assertEquals(View.GONE, viewOnly.findViewById(R.id.linear_complete).getVisibility());
	}

	@Test
	public void completeATripWithKilometres() {
		Map<String, String> t = trip(0);
		CarPlanViewActivity v = launch(CarPlanViewActivity.class, view(t, "cancel", 1));
		// A trip starting today, opened with status 1, shows as under way.
		idleUntil(() -> text(v, R.id.text_status).equals("外派中"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.linear_complete).getVisibility());
		v.findViewById(R.id.btn_complete).performClick();
		Intent done = shadowOf(v).getNextStartedActivityForResult().intent;
		// Completing passes the trip's driver name to the completion screen.
		assertEquals("赵师傅", done.getStringExtra("drivername"));
		CarCompleteActivity c = launch(CarCompleteActivity.class, done);
		// The start field comes prefilled with the car's kilometre value, 56000, from the server.
		idleUntil(() -> text(c, R.id.start).equals("56000"));
		// Position 2 is the trip's driver; the minus 1 checks it against index 1 of CarMgr's
		// driver list.
		assertEquals(1, ((Spinner) c.findViewById(R.id.spinner_plan)).getSelectedItemPosition() - 1); // 赵师傅
		set(c, R.id.end, "55000");
		c.findViewById(R.id.set_btn_ok).performClick();
		// An end reading below the start reading is refused.
		assertEquals("开始里程不能大于结束里程", ShadowToast.getTextOfLatestToast());
		set(c, R.id.end, "56180");
		c.findViewById(R.id.set_btn_ok).performClick();
		assertEquals("是否结束该行程?", dialogMessage());
		confirm();
		idleUntil(() -> "行程已结束".equals(dialogMessage()));
		assertEquals("56180", t.get("endkilometer"));
		assertEquals("56000", t.get("startkilometer"));
		assertEquals("赵师傅", t.get("planender"));
		// After completion, CarMgr reports the car's last end kilometre as the new value, 56180.
		assertEquals("56180", CarMgr.GetCarEndKilometer("car-2"));

		CarPlanViewActivity after = launch(CarPlanViewActivity.class, view(t, "cancel", 1));
		idleUntil(() -> text(after, R.id.text_status).equals("已结束"));
		// A finished trip shows its kilometre panel and no completion panel.
		assertEquals(View.VISIBLE, after.findViewById(R.id.kilo_status).getVisibility());
		assertEquals(View.GONE, after.findViewById(R.id.linear_complete).getVisibility());
	}

	@Test
	public void evaluateAFinishedTrip() throws Exception {
		CarSingleListActivity one = launch(CarSingleListActivity.class, new Intent(m_app, CarSingleListActivity.class)
				.putExtra("carId", "car-1").putExtra("title", "别克GL8(闽H12345)").putExtra("carpersons", 7L)
				.putExtra("cardriver", "王师傅").putExtra("carplace", "政和"));
		idleUntil(() -> list(one).getAdapter().getCount() > 1);
		int n = list(one).getAdapter().getCount() - 1;
		View seeded = null;
		for (int i = 0; i < n; i++) {
			View r = row(list(one), i);
			// The seeded completed trip of car-1 is found by its end place and status; if several
			// match, the last one wins.
			seeded = text(r, R.id.text_carendplace).equals("南平") && text(r, R.id.text_carstatus).equals("已完成") ? r : seeded;
		}
		assertEquals("用车评价", text(seeded, R.id.text_eval));
		seeded.findViewById(R.id.text_eval).performClick();
		Intent e = shadowOf(one).getNextStartedActivity();
		// The evaluation screen receives that trip's plan id, "1", as a string extra.
		assertEquals("1", e.getStringExtra("ulPlanID"));
		CarEvaluationActivity a = launch(CarEvaluationActivity.class, e);
		a.findViewById(R.id.button_all).performClick();
		// Submitting with nothing answered is refused.
		assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
		answerAll(a);
		set(a, R.id.editText2, "师傅很准时");
		a.findViewById(R.id.button_all).performClick();
		assertEquals("确认提交？", dialogMessage());
		confirm();
		idleUntil(() -> "评价已保存".equals(dialogMessage()));
		Map<String, String> t = s_server.db.first("carplans", "planid", "1");
		assertEquals("true", t.get("isfeedback"));
		// The stored XML declares gb2312, but the string is already decoded, so the declaration is
		// swapped for UTF-8 before parsing.
		org.w3c.dom.Element node = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(t.get("feedback").replace("gb2312", "UTF-8"))))
				.getElementsByTagName("Node").item(0);
		assertEquals("王师傅", node.getAttribute("Driver"));
		assertEquals("张三", node.getAttribute("CFFAppraiser"));
		assertEquals("师傅很准时", node.getElementsByTagName("m_biaoyang").item(0).getTextContent());
		// Question 5 was answered with its first box, which stores 0; the other questions store 1.
		assertEquals("0", node.getElementsByTagName("m_ysclResult").item(0).getTextContent()); // question 5 answered no
		assertEquals("1", node.getElementsByTagName("m_qqResult").item(0).getTextContent());
		// A second evaluation of the same plan is refused.
		assertFalse(CarMgr.AddCarFeedback("1", "<CarFeedback/>")); // once only

		// back on the list: a row that once offered an evaluation, now showing an evaluated trip, opens nothing
		Map<String, String> other = s_server.db.insert("carplans", Db.row("planid", "90", "carid", "car-1", "userid", "1",
				"username", "zhangsan", "planstartdate", "2026/11/2 8:00:00", "plandays", "1", "plandriver", "王师傅",
				"planpersons", "1", "planstartplace", "政和", "planendplace", "屏南", "plancreatetime", "2026/11/1 8:00:00",
				"planstatus", "False", "startkilometer", "1", "endkilometer", "2", "isfeedback", "false"));
		CarSingleListActivity again = launch(CarSingleListActivity.class, one.getIntent());
		// The new row makes the count grow past the earlier n rows plus the footer.
		idleUntil(() -> list(again).getAdapter().getCount() > n + 1);
		int iOther = -1, iDone = -1;
		for (int i = 0; i < n + 1; i++) {
			String end = text(row(list(again), i), R.id.text_carendplace);
			iOther = end.equals("屏南") ? i : iOther;
			iDone = end.equals("南平") ? i : iDone;
		}
		// Renders the evaluated trip into the view of the unevaluated one. The reused view must
		// switch to evaluated and must stop opening the evaluation screen.
		View recycled = list(again).getAdapter().getView(iDone, row(list(again), iOther), list(again));
		assertEquals("已评价", text(recycled, R.id.text_eval));
		recycled.findViewById(R.id.text_eval).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
		// The tap on the reused row saved nothing for plan 90.
		assertEquals("false", other.get("isfeedback"));

		// back while the evaluation of that trip is saved: the closed screen shows no dialog
		CarEvaluationActivity b = launch(CarEvaluationActivity.class, new Intent(e).putExtra("ulPlanID", "90"));
		answerAll(b);
		b.findViewById(R.id.button_all).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaves the screen right after confirming, while the save is still under way.
		b.onBackPressed();
		idleUntil(() -> "true".equals(other.get("isfeedback")));
		idleFor(100);
		// The newest dialog is still the confirm prompt, so the closed screen never showed its
		// saved dialog.
		assertEquals("确认提交？", dialogMessage());
	}

	@Test
	public void tripStatesMoveWithTheTrips() throws Exception {
		// ComparePlanStatus gives 2 for a one-day trip tomorrow, 1 for one today at 23:00, and 0
		// for a three-day trip that began yesterday.
		assertEquals(2, CarMgr.ComparePlanStatus(day(1, "yyyy/M/d") + " 8:00:00", 1));
		assertEquals(1, CarMgr.ComparePlanStatus(day(0, "yyyy/M/d") + " 23:00:00", 1));
		assertEquals(0, CarMgr.ComparePlanStatus(day(-1, "yyyy/M/d") + " 8:00:00", 3));
		// a two-day trip from the day after tomorrow holds the car on both days only
		assertTrue(CarMgr.AddPlan("car-1", "张三", "zhangsan", day(52, "yyyyMMdd") + "080000", "2", "王师傅", "2", "政和",
				"松溪", day(0, "yyyyMMdd") + "090000", ""));
		// CheckCarPlan is true when the car is free. It is free late on day 51, busy on day 53,
		// which is the trip's second day, and free again on day 54.
		assertTrue(CarMgr.CheckCarPlan("car-1", day(51, "yyyyMMdd") + "230000"));
		assertFalse(CarMgr.CheckCarPlan("car-1", day(53, "yyyyMMdd") + "070000"));
		assertTrue(CarMgr.CheckCarPlan("car-1", day(54, "yyyyMMdd") + "070000"));
		// Another car is free on the busy day.
		assertTrue(CarMgr.CheckCarPlan("car-2", day(53, "yyyyMMdd") + "070000"));
		String id = s_server.db.first("carplans", "planendplace", "松溪").get("planid");
		assertTrue(has(CarMgr.GetAllCarPlanList(1, 100, "待出发"), id));
		// A trip not yet set off has no end kilometre.
		assertNull(CarMgr.GetCarPlanDetail(id).m_szEndKilometer);
		// it sets off (the stand-in's day moves on), then ends: 外派中, then 已完成
		s_server.db.first("carplans", "planid", id).put("planstartdate", day(0, "yyyy/M/d") + " 0:00:00");
		assertTrue(has(CarMgr.GetAllCarPlanList(1, 100, "外派中"), id));
		// An end reading of 99 below the start reading of 100 is refused.
		assertFalse(CarMgr.CompletePlan(m_app, "王师傅", id, day(0, "yyyyMMddHHmmss"), "100", "99"));
		assertTrue(CarMgr.CompletePlan(m_app, "王师傅", id, day(0, "yyyyMMddHHmmss"), "100", "180"));
		assertTrue(has(CarMgr.GetAllCarPlanList(1, 100, "已完成"), id));
		assertFalse(has(CarMgr.GetAllCarPlanList(1, 100, "外派中"), id));
		// Completion stores the end kilometre and moves the trip from the under-way list to the
		// completed list.
		assertEquals("180", CarMgr.GetCarPlanDetail(id).m_szEndKilometer);
		// a finished or cancelled trip can no more be cancelled or edited
		assertFalse(CarMgr.CancelCarPlan(id, day(0, "yyyyMMddHHmmss")));
		assertFalse(CarMgr.updatePlan("car-1", day(5, "yyyyMMdd") + "080000", "1", "王师傅", "2", "政和", "松溪", id, ""));
		// After completion the car is free again that evening.
		assertTrue(CarMgr.CheckCarPlan("car-1", day(0, "yyyyMMdd") + "200000"));
		// lisi may not request cars
		m_app.Logout();
		MyApplication lisi = login("lisi", "654321");
		assertFalse(CarMgr.AddPlan("car-1", "李四", "lisi", day(9, "yyyyMMdd") + "080000", "1", "王师傅", "1", "福州",
				"厦门", day(0, "yyyyMMdd") + "090000", ""));
		CarMgr.GetCarList(lisi);
		// Fetching the car list sets the second user's auth value to "0".
		assertEquals("0", lisi.m_szUserAuth);
	}

	private static boolean has(List<ImsCar> cars, String planId) {
		// Compares plan ids by string value.
		for (ImsCar c : cars) {
			if (c.m_szPlanID.equals(planId)) {
				return true;
			}
		}
		return false;
	}

	/** The row of the department list holding the department or member with that name, or -1. */
	private static int departRow(ListView l, String name) {
		cn.zh.contact.MyDepartAdapter adapter = (cn.zh.contact.MyDepartAdapter) l.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.GetDepartItem(i);
			// Because && binds tighter than ||, a row matches either as a department by its name
			// or as a member by its nickname.
			if (o instanceof cn.zh.data.ImsDepartItem && name.equals(((cn.zh.data.ImsDepartItem) o).m_szDepartName)
					|| o instanceof cn.zh.data.ImsDepartMember && name.equals(((cn.zh.data.ImsDepartMember) o).m_ImsUserInfo.m_szNickName)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void pickTheCarUserFromTheDepartmentList() {
		CarDepartActivity a = launch(CarDepartActivity.class);
		ListView l = (ListView) a.findViewById(R.id.list_depart);
		// The top department is the first row once the list has loaded.
		idleUntil(() -> departRow(l, "政和县人民政府") == 0);
		l.performItemClick(null, 0, 0); // expand the top department
		idleUntil(() -> departRow(l, "办公室") > 0);
		int office = departRow(l, "办公室");
		l.performItemClick(null, office, office);
		idleUntil(() -> departRow(l, "张三") > 0);
		int me = departRow(l, "张三");
		l.performItemClick(null, me, me);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("张三", shadowOf(a).getResultIntent().getStringExtra("nickName"));
		// Picking a member finishes the screen with RESULT_OK, and the result holds both the
		// nickname and the user name.
		assertEquals("zhangsan", shadowOf(a).getResultIntent().getStringExtra("userName"));
	}

	@Test
	public void theFooterRowOfAllTripsOpensNothing() {
		trip(-30).put("endkilometer", "10");
		CarAllListActivity all = launch(CarAllListActivity.class);
		all.findViewById(R.id.btn_complete).performClick();
		idleUntil(() -> list(all).getAdapter().getCount() > 1);
		// The footer is always the last adapter position, after the trip rows.
		int footer = list(all).getAdapter().getCount() - 1;
		list(all).performItemClick(null, footer, footer);
		// A click on the footer starts no activity.
		assertNull(shadowOf(all).getNextStartedActivity());
	}

	@Test
	public void aTabSwitchDuringALoadShowsEachTripOnce() throws Exception {
		trip(-30).put("endkilometer", "10");
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are only collected here, not run, so both loads are pending at once.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		CarAllListActivity all = launch(CarAllListActivity.class); // its resume starts a load
		all.findViewById(R.id.btn_complete).performClick(); // a second load while the first runs
		Thread run = new Thread(() -> held.forEach(Runnable::run));
		// Runs the held tasks in order on one separate thread, and join waits until they are done.
		run.start();
		run.join();
		int done = Math.min(CarMgr.GetAllCarPlanList(1, 10, "已完成").size(), 10);
		idleFor(200);
		// The idle delivers both results, yet each completed trip shows once, with at most ten
		// rows plus the footer.
		assertEquals(done + 1, list(all).getAdapter().getCount());
	}

	@Test
	public void aTripWithMorePersonsThanSeatsCanBeEdited() {
		Map<String, String> t = trip(-40); // 2 persons
		t.put("endkilometer", "10");
		CarPlanAddActivity e = launch(CarPlanAddActivity.class, new Intent(m_app, CarPlanAddActivity.class)
				.putExtra("FLAG", "update").putExtra("planid", t.get("planid")).putExtra("carId", "car-2")
				.putExtra("carPersons", 1L).putExtra("driver", "赵师傅"));
		idleUntil(() -> text(e, R.id.text_planendplace).equals("建瓯"));
		assertEquals("", text(e, R.id.text_planpsersons));
		// The persons field is cleared and the seat-limit toast names 1.
		assertEquals("车的最大载客数1人", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReloadDuringAPageLoadShowsEachTripOnce() throws Exception {
		// Eleven old trips make sure the car has a second page to load.
		for (int i = 0; i < 11; i++) {
			trip(-60 - i).put("endkilometer", "10");
		}
		Intent in = new Intent(m_app, CarSingleListActivity.class).putExtra("carId", "car-2").putExtra("title", "大众帕萨特(闽H67890)")
				.putExtra("carpersons", 5L).putExtra("cardriver", "赵师傅").putExtra("carplace", "政和");
		List<Runnable> held = new ArrayList<>();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		CarSingleListActivity one = launch(CarSingleListActivity.class, in); // loads rows 1-10
		// The second page is requested while the first is still held.
		scrollToEnd(list(one)); // and rows 11-20 before the first page is shown
		Thread run = new Thread(() -> held.forEach(Runnable::run));
		run.start();
		run.join();
		idleFor(200);
		List<ImsCar> expected = CarMgr.GetCarPlanList(m_app, "car-2", 1, 20);
		assertEquals(expected.size() + 1, list(one).getAdapter().getCount());
		for (int i = 0; i < expected.size(); i++) {
			// The list must equal CarMgr's first 20 plans, in order, with no duplicates.
			assertEquals(expected.get(i).m_szPlanID, ((ImsCar) list(one).getAdapter().getItem(i)).m_szPlanID);
		}
	}
}
