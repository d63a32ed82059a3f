/*
 * Tests the cash-withdrawal flow of the personal area against a test server started once per
 * class. It covers the balance screen, the amount, bank and success screens, the withdrawal
 * records and a record's detail. Screens are chained with next, which starts whatever the previous
 * screen launched. The server's encashments table is read directly to check what was stored. The
 * last two tests show that the server repeats the amount checks itself, so a request with a wrong
 * client-side balance or an invalid amount leaves no record.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 4: cash balance, withdrawal (amount, card, mobile checks), records and a record's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyWealthActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	/**
	 * Reads the server's stored withdrawals for user id 1, the account the first two tests log in;
	 * callers compare the size before and after a submit to see whether one was recorded.
	 */
	private static List<Map<String, String>> encashments()
	{
		return TestServer.server().db.find("encashments", "userid", "1");
	}

	@Test
	public void withdrawLowersBalanceAndIsListed() throws Exception
	{
		login("zhangsan", "123456");
		final MyWealthActivity wealth = start(MyWealthActivity.class, new Intent());
		// seeded: 100.00 + 28.50 income, 20.00 withdrawn
		idleUntil(() -> text(wealth, R.id.text_my_wealth).length() > 0);
		// The seeded figures give 100.00 + 28.50 - 20.00 = 108.50.
		assertEquals("￥108.50", text(wealth, R.id.text_my_wealth));

		wealth.findViewById(R.id.enchashment_btn).performClick();
		EncashmentActivity amount = next(wealth, EncashmentActivity.class);
		((EditText)amount.findViewById(R.id.edit_encashment)).setText("8.5");
		amount.findViewById(R.id.enchashment_next_btn).performClick();
		EncashmentBankActivity bank = next(amount, EncashmentBankActivity.class);
		((TextView)bank.findViewById(R.id.text_select_bank)).setText("中国银行");
		((EditText)bank.findViewById(R.id.edit_bank_account)).setText("张三");
		((EditText)bank.findViewById(R.id.edit_bank_number)).setText("6217000011112222333");
		((EditText)bank.findViewById(R.id.edit_moblie)).setText("13800000001");
		// Counted just before the submit, so the new record is the one at index before.
		int before = encashments().size();
		bank.findViewById(R.id.enchashment_next_btn).performClick();
		// the success screen waits for the stand-in's ADD_ENCASHMENT ok
		idleUntil(() -> org.robolectric.Shadows.shadowOf(bank).peekNextStartedActivity() != null);
		next(bank, EncashmentSuccessActivity.class);
		// Both earlier screens of the flow finish on success, so going back cannot submit the same
		// withdrawal again.
		assertTrue(bank.isFinishing());
		assertTrue(amount.isFinishing());
		idleUntil(() -> encashments().size() == before + 1);
		Map<String, String> rec = encashments().get(before);
		// The "8.5" that was typed is stored with two decimals.
		assertEquals("8.50", rec.get("getmoney"));
		assertEquals("中国银行", rec.get("bankname"));

		// the balance on return
		final MyWealthActivity again = start(MyWealthActivity.class, new Intent());
		// 108.50 - 8.50 = 100.00; a fresh screen instance reloads the balance from the server.
		idleUntil(() -> text(again, R.id.text_my_wealth).equals("￥100.00"));

		// the records, newest first below the list's header row; the new one's detail
		again.findViewById(R.id.text_right).performClick();
		final EncashmentRecordListActivity list = next(again, EncashmentRecordListActivity.class);
		final ListView lv = (ListView)list.findViewById(R.id.list_news);
		// Header and footer rows are not records, so they are subtracted; at least two records are
		// expected, the seeded one and the new one.
		idleUntil(() -> lv.getAdapter() != null
				&& lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= 2);
		// Records are newest first, so the row right after the headers is the 8.50 withdrawal just
		// made.
		android.view.View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("提现金额：8.50", text(row, R.id.text_encashment_money));
		assertEquals("正在提现中", text(row, R.id.text_state));
		lv.performItemClick(row, lv.getHeaderViewsCount(), 0);
		final EncashmentRecordViewActivity view = next(list, EncashmentRecordViewActivity.class);
		idleUntil(() -> text(view, R.id.text_enchashment).length() > 0);
		assertEquals("-8.50", text(view, R.id.text_enchashment));
		assertEquals("正在提现中", text(view, R.id.text_state));
		// The card line shows the bank, the last five digits of the card number (22333) and the
		// account name.
		assertEquals("中国银行(22333) 张三", text(view, R.id.text_encashment_info));
	}

	@Test
	public void withdrawChecksAmountCardAndMobile() throws Exception
	{
		login("zhangsan", "123456");
		int before = encashments().size();
		Intent in = new Intent().putExtra("mymoney", 50.0);
		EncashmentActivity amount = start(EncashmentActivity.class, in);
		EditText edit = (EditText)amount.findViewById(R.id.edit_encashment);
		// Each pair is an input and its expected toast: an empty amount, an amount above the 50.0
		// passed as mymoney, and zero.
		String[][] cases = { { "", "请输入您的提现金额。" }, { "60", "当前现金为50.0元，提现不能超出可提现金额" },
				{ "0", "您的提现金额不能为0，请输入您的提现金额。" } };
		for (String[] c : cases)
		{
			edit.setText(c[0]);
			amount.findViewById(R.id.enchashment_next_btn).performClick();
			assertEquals(c[1], toast());
		}
		// The field keeps at most two decimals, so the third digit is dropped as it is typed.
		edit.setText("1.234");
		assertEquals("1.23", edit.getText().toString());

		// Started directly with the amount extras, skipping the amount screen.
		EncashmentBankActivity bank = start(EncashmentBankActivity.class,
				new Intent().putExtra("mymoney", 50.0).putExtra("encashmentmoney", 10.0));
		bank.findViewById(R.id.enchashment_next_btn).performClick();
		assertEquals("银行卡类型不能为空，请输入。", toast());
		((TextView)bank.findViewById(R.id.text_select_bank)).setText("中国银行");
		((EditText)bank.findViewById(R.id.edit_bank_account)).setText("张三");
		((EditText)bank.findViewById(R.id.edit_bank_number)).setText("621700001111");
		bank.findViewById(R.id.enchashment_next_btn).performClick();
		assertEquals("银行卡号不能少于16位，请确认卡号是否正确。", toast());
		((EditText)bank.findViewById(R.id.edit_bank_number)).setText("6217000011112222333");
		((EditText)bank.findViewById(R.id.edit_moblie)).setText("1380000");
		bank.findViewById(R.id.enchashment_next_btn).performClick();
		assertEquals("手机号码格式不正确，请重新输入。", toast());
		assertFalse(bank.isFinishing());
		// The sleep and the looper turn give any stray request time to reach the server before the
		// test checks that nothing was stored.
		Thread.sleep(200);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(before, encashments().size());
	}

	@Test
	public void refusedWithdrawalShowsNoSuccess() throws Exception
	{
		login("lisi", "654321");
		// In this test the records belong to user id 2, the account logged in here.
		int before = TestServer.server().db.find("encashments", "userid", "2").size();
		// the app thinks 100 is there; lisi has far less, so the stand-in answers err_money
		EncashmentBankActivity bank = start(EncashmentBankActivity.class,
				new Intent().putExtra("mymoney", 100.0).putExtra("encashmentmoney", 50.0));
		((TextView)bank.findViewById(R.id.text_select_bank)).setText("中国银行");
		((EditText)bank.findViewById(R.id.edit_bank_account)).setText("李四");
		((EditText)bank.findViewById(R.id.edit_bank_number)).setText("6217000011112222333");
		((EditText)bank.findViewById(R.id.edit_moblie)).setText("13800000002");
		bank.findViewById(R.id.enchashment_next_btn).performClick();
		idleUntil(() -> "提现失败，请稍后重试。".equals(toast()));
		// No success screen is started and the bank screen stays open, so the user can try again.
		assertNull(org.robolectric.Shadows.shadowOf(bank).getNextStartedActivity());
		assertFalse(bank.isFinishing());
		assertEquals(before, TestServer.server().db.find("encashments", "userid", "2").size());
	}

	@Test
	public void standInChecksAmountsAndRecordsAResendOnce() throws Exception
	{
		MyApplication app = login("lisi", "654321");
		// the app's checks are client-side only: the stand-in checks again (lisi has 5.00) and ignores the
		// balance the app computed
		double[] amounts = { 50, 0.295, 2, 2, 0.29 };
		for (double d : amounts)
		{
			// Each request goes straight onto the request queue, bypassing the screens' checks;
			// the balance argument of 100 does not affect what the server accepts.
			app.getmRequestQueue().add(app.m_responseSuccess.AddEncashmentInfo(app.m_szSessionId, d, "李四",
					"6217000011112222333", "中国银行", "13800000002", 100, "Android客户端提现记录"));
			// Spacing the requests out lets the server handle them one after another, in the order
			// listed.
			Thread.sleep(300);
		}
		final MyWealthActivity wealth = start(MyWealthActivity.class, new Intent());
		idleUntil(() -> text(wealth, R.id.text_my_wealth).equals("￥2.71"));
		List<Map<String, String>> recs = TestServer.server().db.find("encashments", "userid", "2");
		assertEquals(2, recs.size());
		assertEquals("2.00", recs.get(0).get("getmoney"));
		assertEquals("0.29", recs.get(1).get("getmoney"));
	}
}
