/*
 * Opens TechnologyViewActivity directly with "technologyid" and "technologytype" extras and checks
 * what it shows from the TestServer data. open() builds and sets up the activity, then waits until
 * text_contactname is non-empty, so assertions run after the publisher's rows are filled. text()
 * reads a TextView by id. info() reads one from the n-th child of layout_info_divider, where each
 * child is one extra-information row with its own text_label and text_product. The tests cover the
 * fields, the dial, SMS and chat actions, the brief's web page, and chatting while logged in.
 */
package cn.zh.technology;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import cn.zh.data.ImsUserInfo;

/** A technology item: its fields, view count, extra information, the publisher's contact rows and chat. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TechnologyViewActivityTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	private static TechnologyViewActivity open(String id, String type) throws Exception {
		Intent i = new Intent().putExtra("technologyid", id).putExtra("technologytype", type);
		TechnologyViewActivity a = Robolectric.buildActivity(TechnologyViewActivity.class, i).setup().get();
		// The contact name is filled last among the awaited data, so waiting on it covers the
		// other fields asserted right after.
		idleUntil(() -> text(a, R.id.text_contactname).length() > 0);
		return a;
	}

	private static String text(TechnologyViewActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String info(TechnologyViewActivity a, int n, int id) {
		return ((TextView) ((LinearLayout) a.findViewById(R.id.layout_info_divider)).getChildAt(n).findViewById(id)).getText().toString();
	}

	@Test
	public void fieldsViewCountAndThePublishersContactRows() throws Exception {
		TechnologyViewActivity a = open("T1", "supply");
		assertEquals("技术供应", text(a, R.id.edit_text));
		assertEquals("高效茶叶加工设备", text(a, R.id.text_name));
		// After the open, both the displayed count and the stored viewcount read 11.
		assertEquals("浏览次数: 11", text(a, R.id.text_viewcount));
		assertTrue(text(a, R.id.text_time).startsWith("发布时间 : "));
		assertEquals("先进制造", text(a, R.id.text_industry));
		assertEquals("农产品加工", text(a, R.id.text_field));
		assertEquals("茶叶 设备", text(a, R.id.text_keyword));
		// T1 has exactly two extra-information rows, so indexes 0 and 1 are its only entries.
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.layout_info_divider)).getChildCount());
		assertEquals("专利号", info(a, 0, R.id.text_label));
		assertEquals("许可", info(a, 1, R.id.text_product));
		assertEquals("李四", text(a, R.id.text_contactname));
		assertEquals("0591-8800002", text(a, R.id.text_telephone));
		assertEquals("13800000002", text(a, R.id.text_mobile));
		assertEquals("lisi@example.com", text(a, R.id.text_email));
		assertEquals("福建省 福州市 鼓楼区", text(a, R.id.text_address));
		assertEquals("11", TestServer.server().db.first("technologies", "technologyid", "T1").get("viewcount"));

		// Calling dials the telephone field, while SMS passes the mobile field as the "address"
		// extra.
		a.findViewById(R.id.layout_call).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0591-8800002", call.getData().toString());
		a.findViewById(R.id.layout_sms).performClick();
		assertEquals("13800000002", shadowOf(a).getNextStartedActivity().getStringExtra("address"));

		// logged out, chatting asks to log in first
		a.findViewById(R.id.layout_im).performClick();
		assertEquals("cn.zh.main.Login", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demandItemWithAnAddressInItsExtraInformation() throws Exception {
		// The brief is changed in the server data before opening, so the page loads the edited
		// text with its script block.
		TestServer.server().db.first("technologies", "technologyid", "T3").put("brief", "基于<b>物联网</b>的监测。<script>var n = 1;</script>");
		TechnologyViewActivity a = open("T3", "require");
		// the brief keeps its markup, without the script
		String page = shadowOf((android.webkit.WebView) a.findViewById(R.id.web_brief)).getLastLoadDataWithBaseURL().data;
		// The page text is passed as the failure message, so a failing run shows what was loaded.
		assertTrue(page, page.contains("基于<b>物联网</b>的监测。") && !page.contains("script"));
		assertEquals("技术需求", text(a, R.id.edit_text));
		// For T3 the single info row is the web address, with label 网址.
		assertEquals("网址", info(a, 0, R.id.text_label));
		assertEquals("http://iot.example", info(a, 0, R.id.text_product));
		// the publisher (张三) is verified: the full address shows
		assertEquals("熊山街道", text(a, R.id.text_address));
	}

	@Test
	public void chatWithThePublisherOpensTheOneToOneChat() throws Exception {
		login("zhangsan", "123456");
		// 赵六 (111) published T2 and is no friend of 张三
		TechnologyViewActivity a = open("T2", "supply");
		// User 111 is unknown to the app before the first click, so the chat screen starts only
		// after the publisher has been fetched. That is why the test waits for a started activity
		// instead of reading it at once.
		assertNull(app().GetUserInfo(111));
		a.findViewById(R.id.layout_im).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("cn.zh.contact.UserChatActivity", chat.getComponent().getClassName());
		// The publisher travels as a Parcelable under the key "cn.zhenghe.ImsUserInfo".
		ImsUserInfo u = chat.getExtras().getParcelable("cn.zhenghe.ImsUserInfo");
		assertEquals(111, u.m_ulUserID);

		// the publisher is known now: chat opens at once
		a.findViewById(R.id.layout_im).performClick();
		// No waiting here: the intent is read right after the click.
		assertEquals("cn.zh.contact.UserChatActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
