package cn.zh.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsPolicyNotify;
import cn.zh.news.MainPageActivity;

/** The home page's "more" dialog opens the personal screens: notices (logged in), WeChat, shake. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainPageMoreDialogTest
{
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }

	private static String next(Activity a)
	{
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception
	{
		MyApplication app = (MyApplication)RuntimeEnvironment.getApplication();
		app.Login("zhangsan", "123456", "1.0");
		long deadline = System.currentTimeMillis() + 10000;
		while (!app.IsLogin() && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		List<ImsPolicyNotify> notices = new ArrayList<ImsPolicyNotify>();
		ImsPolicyNotify n = new ImsPolicyNotify();
		n.m_szNotice = "项目申报截止提醒";
		notices.add(n);
		MainPageMoreDialog d = new MainPageMoreDialog(home, R.style.myDialogTheme, notices, "通知");
		d.show();
		assertEquals("1", ((android.widget.TextView)d.findViewById(R.id.text_calendar_count)).getText().toString());
		assertEquals("项目申报截止提醒", ((android.widget.TextView)d.findViewById(R.id.text_notice)).getText().toString());

		d.findViewById(R.id.layout_notice).performClick();
		assertEquals("cn.zh.personal.SysMsgListActivity", next(home));
		d.findViewById(R.id.layout_wechat).performClick();
		assertEquals("cn.zh.personal.WeixinActivity", next(home));
		d.findViewById(R.id.layout_shake).performClick();
		assertEquals("cn.zh.personal.NewsShakeActivity", next(home));
		d.findViewById(R.id.layout_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("暂不支持通知搜索", ShadowToast.getTextOfLatestToast());
	}
}
