/*
 * Drives the plan and log screens in Robolectric and checks both the widgets and the rows s_server
 * holds for the logged-in user, whose userid the queries take as "1". setUp logs in before every
 * test. Each test then launches activities, taps views, and waits for asynchronous replies with
 * idleUntil or waitDialog before reading the screen or the server. The server's tables outlast
 * each test, so tests that count rows read the current count rather than fixed numbers. Several
 * assertions read a row map fetched before an action, relying on that action changing the same
 * map. The last test calls PlanMgr directly to check the rules behind the screens without any UI.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.timeutils.WheelView;

/** Work plans and logs through PlanMgr against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest extends FilesTestSupport {
	/**
	 * Application returned by login(); tests put it into intents and hand it to PlanMgr calls that
	 * need the session.
	 */
	MyApplication m_app;

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from a fresh login whatever the previous one
		// did.
		m_app = login();
	}

	private static ListView list(Activity a) {
		// The plan lists and the log list all expose their rows under list_plan, so this one
		// helper serves every screen here.
		return (ListView) a.findViewById(R.id.list_plan);
	}

	private static void waitRows(Activity a, int n) {
		// Waits for an exact count: if more rows arrive than expected, the condition never holds
		// and idleUntil keeps waiting.
		idleUntil(() -> list(a).getAdapter().getCount() == n);
	}

	private static String dialogMessage() {
		// Gives null when no dialog has been shown yet, which lets waitDialog poll before the
		// dialog exists.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private static void confirm() {
		// Assumes a dialog is showing; with none, getLatestAlertDialog gives null and this line
		// throws. The idle afterwards lets the click's work run before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(50);
	}

	private static void waitDialog(String message) {
		// Compares with message.equals, so a null from dialogMessage just means the dialog has not
		// come yet.
		idleUntil(() -> message.equals(dialogMessage()));
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Adds up realload over every log tied to the plan; with no logs the sum is 0, and a realload
	 * that is not a number makes parseDouble throw. Example: logs of 2 and 1.5 give 3.5, which the
	 * tests compare with the plan's own realload.
	 */
	private static double sumOfLogs(String pwdid) {
		double sum = 0;
		for (Map<String, String> l : s_server.db.find("logs", "pwdid", pwdid)) {
			sum += Double.parseDouble(l.get("realload"));
		}
		return sum;
	}

	private static int rows(String table, String key, String value) {
		// Counts matching rows in one server table, e.g. every log whose userid is "1".
		return s_server.db.find(table, key, value).size();
	}

	@Test
	public void listMyAndAllPlans() {
		// Each home tile must start its own screen; started gives the class name of the activity
		// the tap launched.
		PlanActivity home = launch(PlanActivity.class);
		home.findViewById(R.id.layout_plan).performClick();
		assertEquals(MyPlanActivity.class.getName(), started(home));
		home.findViewById(R.id.layout_log).performClick();
		assertEquals(MyLogActivity.class.getName(), started(home));
		home.findViewById(R.id.layout_addlog).performClick();
		assertEquals(AddLogActivity.class.getName(), started(home));
		home.findViewById(R.id.layout_addoutlog).performClick();
		assertEquals(AddOutPlanLogActivity.class.getName(), started(home));
		home.findViewById(R.id.layout_nextplanlist).performClick();
		assertEquals(NextPlanListActivity.class.getName(), started(home));
		MyPlanActivity a = launch(MyPlanActivity.class);
		// The user owns two plans; the first row composes its date range, estimated against
		// invested hours, and its status into display text.
		waitRows(a, 2);
		View r = row(list(a), 0);
		assertEquals("企业走访", text(r, R.id.text_name));
		assertEquals("计划时间：2026-12-14至2026-12-20", text(r, R.id.text_type));
		assertEquals("预估16时  已投入4时", text(r, R.id.text_time));
		assertEquals("计划状态：进行中", text(r, R.id.text_status));
		a.findViewById(R.id.button_all).performClick();
		assertEquals(3, list(a).getAdapter().getCount()); // lisi's plan too
		assertEquals("获取全部计划成功", ShadowToast.getTextOfLatestToast());
		// Tapping the third row of the full list passes its title and flag=true; the view screen
		// launched with that intent hides its save button.
		list(a).performItemClick(row(list(a), 2), 2, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("咨询接待", i.getStringExtra("Title"));
		assertTrue(i.getBooleanExtra("flag", false));
		MyPlanViewActivity v = launch(MyPlanViewActivity.class, i);
		assertEquals("咨询接待", text(v, R.id.text_title));
		assertEquals(View.GONE, v.findViewById(R.id.btn_save).getVisibility());
	}

	@Test
	public void addEditSubmitAndDeleteNextPlans() throws Exception {
		int n = 0; // the user's next-week plans: the seeded one, and those other tests added
		for (Map<String, String> p : s_server.db.find("plans", "userid", "1")) {
			n += "next".equals(p.get("kind")) ? 1 : 0;
		}
		// Copied into a final variable so the lambdas below can capture it.
		final int n0 = n;
		NextPlanListActivity list = launch(NextPlanListActivity.class);
		// On this screen button_all adds a plan: it starts PlanAddActivity with FLAG set to
		// AddPlan.
		waitRows(list, n0);
		list.findViewById(R.id.button_all).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals("AddPlan", add.getStringExtra("FLAG"));
		PlanAddActivity a = launch(PlanAddActivity.class, add);
		// The editor fills its defaults asynchronously; once the name is in, the start date must
		// equal getFirstDayOfNextWeek formatted as yyyy-MM-dd.
		idleUntil(() -> text(a, R.id.text_planname).startsWith("下周计划"));
		String monday = new SimpleDateFormat("yyyy-MM-dd").format(PlanAddActivity.getFirstDayOfNextWeek());
		assertEquals(monday, text(a, R.id.text_planstart));
		set(a, R.id.text_plantitle, "走访回访");
		set(a, R.id.edit_todayload, "6");
		set(a, R.id.edit_content, "回访上周走访的企业");
		a.findViewById(R.id.btn_save).performClick();
		waitDialog("计划已保存");
		// added is read again after the edit and after the submit, so those checks rely on the
		// server changing this same map.
		Map<String, String> added = s_server.db.first("plans", "title", "走访回访");
		assertEquals("未提交", added.get("status"));
		assertEquals(monday, added.get("startdate"));
		assertEquals("next", added.get("kind"));

		// the list shows it; tapping it opens the editor
		NextPlanListActivity list2 = launch(NextPlanListActivity.class);
		// The new plan is last, at index n0, after the plans that were already there.
		waitRows(list2, n0 + 1);
		View r = row(list(list2), n0);
		assertEquals("走访回访", text(r, R.id.text_name));
		// Tapping the row's item layout opens the editor in update mode, filled with the stored
		// content.
		r.findViewById(R.id.layout_item).performClick();
		Intent edit = shadowOf(list2).getNextStartedActivity();
		assertEquals("UpdatePlan", edit.getStringExtra("FLAG"));
		PlanAddActivity e = launch(PlanAddActivity.class, edit);
		assertEquals("回访上周走访的企业", text(e, R.id.edit_content));
		set(e, R.id.edit_content, "回访企业并整理问题清单");
		e.findViewById(R.id.btn_save).performClick();
		waitDialog("计划已保存");
		assertEquals("回访企业并整理问题清单", added.get("content"));

		// submit the new one: its buttons go away
		row(list(list2), n0).findViewById(R.id.button_submit).performClick();
		// Submitting shows its dialog and changes the status without any idling, so both are
		// checked before confirm; after confirm the list reloads and the row's plan button is
		// hidden.
		assertEquals("计划已提交", dialogMessage());
		assertEquals("已提交", added.get("status"));
		confirm();
		idleUntil(() -> list(list2).getAdapter().getCount() == n0 + 1
				&& row(list(list2), n0).findViewById(R.id.button_plan).getVisibility() == View.GONE);

		// delete the seeded one, after confirming
		row(list(list2), 0).findViewById(R.id.button_delete).performClick();
		// Delete asks first; only the positive button removes the seeded next plan, whose pwdid is
		// 4, and a second dialog then reports the deletion.
		assertEquals("确认要删除吗？", dialogMessage());
		confirm();
		assertEquals("计划已删除", dialogMessage());
		assertNull(s_server.db.first("plans", "pwdid", "4"));
	}

	@Test
	public void writeALogAgainstAPlan() {
		// PWDID 2 preselects that plan: the spinner moves to position 2 and the plan's content is
		// shown.
		AddLogActivity a = launch(AddLogActivity.class, new Intent(m_app, AddLogActivity.class).putExtra("PWDID", "2"));
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner_plan);
		idleUntil(() -> spinner.getSelectedItemPosition() == 2);
		assertEquals("档案整理", spinner.getSelectedItem());
		assertEquals("整理2026年度文书档案", text(a, R.id.text_content));
		a.findViewById(R.id.btn_save).performClick();
		// Saving without a chosen status is refused with a toast, checked straight after the
		// click.
		assertEquals("请选择计划状态", ShadowToast.getTextOfLatestToast());
		((RadioGroup) a.findViewById(R.id.radio_status)).check(R.id.radio_button1);
		set(a, R.id.edit_todayload, "3");
		set(a, R.id.edit_summary, "整理了上半年的档案");
		a.findViewById(R.id.btn_save).performClick();
		waitDialog("日志已保存");
		Map<String, String> log = s_server.db.first("logs", "logsummary", "整理了上半年的档案");
		assertEquals("2", log.get("pwdid"));
		assertEquals("未提交", log.get("subtype"));
		Map<String, String> plan = s_server.db.first("plans", "pwdid", "2");
		// The plan's realload is recomputed as the sum over all its logs, and its status follows
		// the radio choice: radio_button1 stores the in-progress status.
		assertEquals(sumOfLogs("2"), Double.parseDouble(plan.get("realload")), 0.001);
		assertEquals("进行中", plan.get("status"));
	}

	@Test
	public void writeAnOutOfPlanLog() {
		AddOutPlanLogActivity a = launch(AddOutPlanLogActivity.class);
		set(a, R.id.edit_todayload, "1.5");
		// A load alone is refused: an out-of-plan log needs a description.
		a.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入工作描述", ShadowToast.getTextOfLatestToast());
		set(a, R.id.edit_summary, "临时接待来访");
		a.findViewById(R.id.btn_save).performClick();
		waitDialog("日志已保存");
		Map<String, String> log = s_server.db.first("logs", "logsummary", "临时接待来访");
		// The log is stored with an empty pwdid, and realload keeps the typed string 1.5.
		assertEquals("", log.get("pwdid"));
		assertEquals("1.5", log.get("realload"));
	}

	@Test
	public void listViewEditSubmitAndDeleteLogs() {
		// Two logs for the user go straight into the server before the screen loads: id 50 tied to
		// plan 1 with status 挂起, and id 51 outside any plan.
		s_server.db.insert("logs", cn.zh.server.Db.row("id", "50", "userid", "1", "pwdid", "1", "realload", "2",
				"logsummary", "电话回访", "planstatus", "挂起", "subtype", "未提交", "creattime", "2026-12-15 09:00"));
		s_server.db.insert("logs", cn.zh.server.Db.row("id", "51", "userid", "1", "pwdid", "", "realload", "1",
				"logsummary", "会议", "planstatus", "", "subtype", "未提交", "creattime", "2026-12-15 10:00"));
		MyLogActivity a = launch(MyLogActivity.class);
		// Counted after the inserts, so n includes these two and any logs that earlier tests left.
		int n = rows("logs", "userid", "1");
		waitRows(a, n);
		View submitted = row(list(a), 0); // the seeded log, already submitted
		assertEquals(View.GONE, submitted.findViewById(R.id.button_submit).getVisibility());
		// Row order is not fixed, so each log's row is found by its content; a later match
		// overwrites an earlier one, and a miss leaves -1.
		int i50 = -1, i51 = -1;
		for (int i = 0; i < n; i++) {
			String t = text(row(list(a), i), R.id.text_content);
			i50 = t.contains("电话回访") ? i : i50;
			i51 = t.contains("会议") ? i : i51;
		}
		View r51 = row(list(a), i51);
		// An out-of-plan log shows a fixed name and opens its own view screen.
		assertEquals("计划外任务", text(r51, R.id.text_name));
		r51.findViewById(R.id.layout_item).performClick();
		assertEquals(MyOutPlanLogViewActivity.class.getName(), started(a));

		// view and edit the planned one
		View r50 = row(list(a), i50);
		// A realload of 2 is shown as 2 hours.
		assertEquals("投入时间:2小时", text(r50, R.id.text_realload));
		r50.findViewById(R.id.layout_item).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		MyLogViewActivity v = launch(MyLogViewActivity.class, view);
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_edit).getVisibility());
		// The view is editable for an unsubmitted log, and planstatus 挂起 preselects radio_button2;
		// the test then switches to radio_button3.
		assertEquals(R.id.radio_button2, ((RadioGroup) v.findViewById(R.id.radio_status)).getCheckedRadioButtonId());
		set(v, R.id.edit_todayload, "5");
		((RadioGroup) v.findViewById(R.id.radio_status)).check(R.id.radio_button3);
		v.findViewById(R.id.btn_save).performClick();
		// The save dialog is read at once after the click, with no wait.
		assertEquals("日志已保存", dialogMessage());
		Map<String, String> log50 = s_server.db.first("logs", "id", "50");
		assertEquals("5", log50.get("realload"));
		// radio_button3 marks plan 1 done, and the plan's realload becomes the sum over its logs,
		// now counting 5 for log 50.
		assertEquals("完成", s_server.db.first("plans", "pwdid", "1").get("status"));
		assertEquals(sumOfLogs("1"), Double.parseDouble(s_server.db.first("plans", "pwdid", "1").get("realload")), 0.001);

		// submit it, then delete the other one
		r50.findViewById(R.id.button_submit).performClick();
		// r50 is the row view captured before the edit; its submit button still acts on log 50.
		assertEquals("日志已提交", dialogMessage());
		assertEquals("已提交", log50.get("subtype"));
		confirm();
		// Submitting keeps the row in place, so the count stays at n.
		waitRows(a, n);
		// i51 was found before the reload; this relies on the row order not changing.
		row(list(a), i51).findViewById(R.id.button_delete).performClick();
		assertEquals("确认要删除吗？", dialogMessage());
		confirm();
		assertEquals("日志已删除", dialogMessage());
		assertNull(s_server.db.first("logs", "id", "51"));
	}

	/** Picks a date on the wheel of the plan editor's date dialog and confirms it. */
	private static void pick(PlanAddActivity a, int field, Calendar c) {
		a.findViewById(field).performClick();
		// The wheels count years from 1990, months from 0 as Calendar.MONTH already does, and days
		// from 0. So 2026-12-21 sets items 36, 11 and 20.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.year)).setCurrentItem(c.get(Calendar.YEAR) - 1990);
		((WheelView) d.findViewById(R.id.month)).setCurrentItem(c.get(Calendar.MONTH));
		((WheelView) d.findViewById(R.id.day)).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		// Confirming applies the pick. The editor then either shows the date or shows a toast and
		// keeps the old date.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(30);
	}

	@Test
	public void planDatesMustLieInTheNextWeek() {
		NextPlanListActivity list = launch(NextPlanListActivity.class);
		list.findViewById(R.id.button_all).performClick();
		PlanAddActivity a = launch(PlanAddActivity.class, shadowOf(list).getNextStartedActivity());
		idleUntil(() -> !text(a, R.id.text_planstart).isEmpty());
		String monday = text(a, R.id.text_planstart);
		Calendar c = Calendar.getInstance();
		c.setTime(PlanAddActivity.getFirstDayOfNextWeek());
		c.add(Calendar.DATE, -1);
		// The day before the first day of next week is refused as a start, and the default start
		// stays.
		pick(a, R.id.text_planstart, c);
		assertEquals("选择时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals(monday, text(a, R.id.text_planstart));
		c.add(Calendar.DATE, 8); // next Monday + 7: after Sunday
		pick(a, R.id.text_planend, c);
		assertEquals("选择时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
		c.add(Calendar.DATE, -5); // Wednesday
		pick(a, R.id.text_planstart, c);
		// A date inside the week is accepted and shown as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), text(a, R.id.text_planstart));
	}

	@Test
	public void aRefusedPlanCanBeCorrectedAndSaved() {
		NextPlanListActivity list = launch(NextPlanListActivity.class);
		list.findViewById(R.id.button_all).performClick();
		PlanAddActivity a = launch(PlanAddActivity.class, shadowOf(list).getNextStartedActivity());
		idleUntil(() -> !text(a, R.id.text_planstart).isEmpty());
		Calendar c = Calendar.getInstance();
		c.setTime(PlanAddActivity.getFirstDayOfNextWeek());
		// The end is set to the first day of next week, then the start to four days later. Nothing
		// is checked on these picks; the refusal only comes at save.
		pick(a, R.id.text_planend, c);
		c.add(Calendar.DATE, 4);
		pick(a, R.id.text_planstart, c); // Friday .. Monday: the stand-in refuses it
		set(a, R.id.text_plantitle, "倒序的计划");
		set(a, R.id.edit_todayload, "2");
		set(a, R.id.edit_content, "内容");
		a.findViewById(R.id.btn_save).performClick();
		// The failed save shows only as a toast, and the editor stays open for a correction.
		idleUntil(() -> "计划保存时发生错误".equals(ShadowToast.getTextOfLatestToast()));
		c.add(Calendar.DATE, 2); // Sunday
		pick(a, R.id.text_planend, c);
		a.findViewById(R.id.btn_save).performClick();
		waitDialog("计划已保存");
		// The corrected end is stored formatted as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), s_server.db.first("plans", "title", "倒序的计划").get("enddate"));
	}

	@Test
	public void theLogWordCounterCountsTowardsTheLimit() {
		AddLogActivity a = launch(AddLogActivity.class);
		set(a, R.id.edit_summary, "一二三四五六七八九十");
		// Ten characters leave 190, so the counter shows what remains of a 200-character limit.
		assertEquals("190个字", text(a, R.id.text_word));
	}

	@Test
	public void submittedPlansAndLogsStaySubmitted() {
		// a log moves its plan's hours and status; submitted things can no more be changed or deleted
		Map<String, String> plan = s_server.db.first("plans", "pwdid", "2");
		// plan is fetched before the calls and read after them, relying on the server updating
		// this same map. A log sets its plan's status, first to 挂起 and then, after the second log,
		// to 进行中.
		assertTrue(cn.zh.app.PlanMgr.AddNormalLog("上午走访", "2", "2", "挂起", m_app));
		assertEquals("挂起", plan.get("status"));
		assertTrue(cn.zh.app.PlanMgr.AddNormalLog("下午走访", "1.5", "2", "进行中", m_app));
		// realload equals the sum over both new logs plus any earlier logs of plan 2.
		assertEquals(sumOfLogs("2"), Double.parseDouble(plan.get("realload")), 0.001);
		assertEquals("进行中", plan.get("status"));
		assertTrue(cn.zh.app.PlanMgr.AddPlan(m_app, "临时", "2", "内容", "20261221", "20261222", "W", ""));
		// AddPlan only reports success, so the new plan's pwdid is read back by its title.
		String id = s_server.db.first("plans", "title", "临时").get("pwdid");
		assertFalse(cn.zh.app.PlanMgr.AddNormalLog("提前写", "1", id, "进行中", m_app)); // not a plan of this week
		assertFalse(cn.zh.app.PlanMgr.DelEveryLog("1", m_app)); // the seeded log is submitted
		assertFalse(cn.zh.app.PlanMgr.UpdateNormalLog("1", "改", "1", "1", "挂起", m_app));
		assertTrue(cn.zh.app.PlanMgr.SubNextPlan(id, m_app));
		// Once submitted, a next plan can be neither submitted again, deleted nor updated.
		assertFalse(cn.zh.app.PlanMgr.SubNextPlan(id, m_app));
		assertFalse(cn.zh.app.PlanMgr.DelSelectPlan(id, m_app));
		assertFalse(cn.zh.app.PlanMgr.updatePlan("临时2", "2", "内容", "20261221", "20261222", id, ""));
		// another user's plan is not mine to delete; a plan ending before it starts is refused
		assertFalse(cn.zh.app.PlanMgr.DelSelectPlan("3", m_app));
		assertFalse(cn.zh.app.PlanMgr.AddPlan(m_app, "倒置", "2", "内容", "20261225", "20261221", "W", ""));
		// The list PlanMgr returns holds as many entries as the server has logs for the user.
		List<cn.zh.data.ImsSimpleLog> logs = cn.zh.app.PlanMgr.GetLogList(m_app);
		assertEquals(rows("logs", "userid", "1"), logs.size());
	}
}
