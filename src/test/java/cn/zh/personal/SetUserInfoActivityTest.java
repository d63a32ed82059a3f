/*
 * Exercises the profile screen, whose fields are filled from the logged-in user. A nickname typed
 * in a dialog is saved both on the server and in the local user info. An avatar chosen in
 * DefaultImageActivity comes back through an activity result and is saved as its grid position. A
 * second test checks that editing the address does not reset the status chosen before it.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;

/** Job 7: the user edits his own nickname and picks a default avatar; the stand-in stores both. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetUserInfoActivityTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void nicknameAndDefaultAvatarStored() throws Exception
	{
		final MyApplication app = login("zhangsan", "123456");
		// user is the server's row map, read again after each edit; the checks rely on updates
		// changing this same map.
		final Map<String, String> user = TestServer.server().db.first("users", "userid", "1");
		final SetUserInfoActivity a = start(SetUserInfoActivity.class, new Intent());
		assertEquals("张三", text(a, R.id.set_nickname_text));
		assertEquals("13800000001", text(a, R.id.set_cellphone_text));

		a.findViewById(R.id.userset_nickname_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.set_editText)).setText("张三丰");
		dialog.findViewById(R.id.set_btn_ok).performClick();
		// The screen changes only once the reply arrives, so the server and local values are read
		// after it.
		idleUntil(() -> text(a, R.id.set_nickname_text).equals("张三丰"));
		assertEquals("张三丰", user.get("nickname"));
		assertEquals("张三丰", app.GetLocalUserInfo().m_szNickName);

		a.findViewById(R.id.userset_headview_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gl_choose_default).performClick();
		// The default-avatar option starts the chooser for a result; the recorded intent both
		// starts the chooser here and routes its result back below.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		DefaultImageActivity chooser = start(DefaultImageActivity.class, pick.intent);
		// Confirming with nothing selected is refused with a toast.
		chooser.findViewById(R.id.text_right).performClick();
		assertEquals("请选择默认头像", toast());
		GridView grid = (GridView)chooser.findViewById(R.id.gridview_image);
		// Grid position 7 becomes header 7, both in the server row and in the local info.
		grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 7);
		chooser.findViewById(R.id.text_right).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chooser's result intent is handed to the profile screen by hand, under the request's
		// intent.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		idleUntil(() -> "7".equals(user.get("userheader")));
		idleUntil(() -> app.GetLocalUserInfo().m_ulUserHeader == 7);
	}

	/** A status chosen stays when another field is edited after it. */
	@Test
	public void chosenStatusKept() throws Exception
	{
		login("zhangsan", "123456");
		final SetUserInfoActivity a = start(SetUserInfoActivity.class, new Intent());
		assertEquals("在线", text(a, R.id.set_status_text));
		((android.view.View)a.findViewById(R.id.set_status_text).getParent()).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.status_busy_layout).performClick();
		idleUntil(() -> text(a, R.id.set_status_text).equals("忙碌"));
		a.findViewById(R.id.userset_address_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.set_editText)).setText("和平路1号");
		dialog.findViewById(R.id.set_btn_ok).performClick();
		idleUntil(() -> text(a, R.id.set_address_text).equals("和平路1号"));
		// The busy status must still show after the address update.
		assertEquals("忙碌", text(a, R.id.set_status_text));
	}
}
