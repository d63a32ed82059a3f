/*
 * Works SubscribeProjectActivity's two lists, policy types and the policies of the chosen type,
 * and its search dialog, logged in as zhangsan against the TestServer. A policy counts as followed
 * when its row shows the cancel button and hides the subscribe button. Follow and unfollow are
 * checked both on the row and in the server's policyalerts table. The type test also taps two
 * types back to back and checks that only the second type's policies remain.
 */
package cn.zh.subscribe;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;

/** The policy catalogue: browse by type, follow and unfollow, search by keyword. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscribeProjectActivityTest {
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	private static View policyRow(ListView l, String title) {
		// Finds the row by its text_news title and fails with that title as the message when it is
		// absent.
		int pos = texts(l, R.id.text_news).indexOf(title);
		assertTrue(title, pos >= 0);
		return row(l, pos);
	}

	private static boolean followed(ListView l, String title) {
		View r = policyRow(l, title);
		// A row showing both buttons, or neither, counts as not followed.
		return r.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE
				&& r.findViewById(R.id.btn_subscribe).getVisibility() == View.GONE;
	}

	@Test
	public void browseByTypeFollowAndUnfollow() throws Exception {
		login("zhangsan", "123456");
		SubscribeProjectActivity a = Robolectric.buildActivity(SubscribeProjectActivity.class).setup().get();
		ListView types = (ListView) a.findViewById(R.id.list_policy_type);
		ListView policies = (ListView) a.findViewById(R.id.list_policy);
		// The first type's policies load along with the types, two of each.
		idleUntil(() -> types.getCount() == 2 && policies.getCount() == 2);
		assertEquals("科技创新", texts(types, R.id.text_name).get(0));
		assertTrue(followed(policies, "科技型中小企业创新基金"));
		assertFalse(followed(policies, "高新技术企业认定"));

		policyRow(policies, "高新技术企业认定").findViewById(R.id.btn_subscribe).performClick();
		idleUntil(() -> followed(policies, "高新技术企业认定"));
		assertNotNull(TestServer.server().db.first("policyalerts", "policyid", "1"));

		policyRow(policies, "科技型中小企业创新基金").findViewById(R.id.btn_cancel).performClick();
		idleUntil(() -> !followed(policies, "科技型中小企业创新基金"));
		assertNull(TestServer.server().db.first("policyalerts", "policyid", "2"));

		// This item click does not idle the looper, so the first type's request is still open when
		// the next tap comes.
		types.performItemClick(row(types, 0), 0, 0); // still loading when
		click(types, 1); // the next type is tapped
		idleUntil(() -> texts(policies, R.id.text_news).contains("茶产业发展扶持资金"));
		// settle lets the first type's late reply arrive; the list must still hold only the second
		// type's two policies.
		settle();
		assertEquals(2, policies.getCount());
		assertTrue(texts(policies, R.id.text_news).contains("工业转型升级专项资金"));
		assertFalse(texts(policies, R.id.text_news).contains("高新技术企业认定"));
	}

	@Test
	public void searchByKeyword() throws Exception {
		login("zhangsan", "123456");
		SubscribeProjectActivity a = Robolectric.buildActivity(SubscribeProjectActivity.class).setup().get();
		a.findViewById(R.id.text_right).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText key = (EditText) d.findViewById(R.id.edit_search);
		ListView found = (ListView) d.findViewById(R.id.list_policy);
		// An empty key is refused with a toast.
		d.findViewById(R.id.text_right).performClick();
		assertEquals("查询条件不能为空", ShadowToast.getTextOfLatestToast());

		key.setText("转型");
		d.findViewById(R.id.text_right).performClick();
		idleUntil(() -> found.getCount() == 1);
		assertEquals("工业转型升级专项资金", texts(found, R.id.text_news).get(0));

		key.setText("没有这个");
		d.findViewById(R.id.text_right).performClick();
		// The wait is on the toast, because the count is already 0 before any answer comes.
		idleUntil(() -> "未查询到".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, found.getCount());
	}
}
