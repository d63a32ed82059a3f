/*
 * Covers the shake screen, which listens to the accelerometer and opens a news item once a strong
 * enough reading arrives. It also covers the WeChat account page and the vote page, both filled
 * from the test server. At class start the news table is cleared and given a single row, so a
 * shake can only lead to news 9101.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.server.Db;

/** Job 9: the shake (accelerometer) opens a news item; the WeChat account page; the vote page. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NewsShakeActivityTest
{
	@BeforeClass
	public static void up()
	{
		TestServer.start();
		TestServer.server().db.table("news").clear();
		TestServer.server().db.insert("news", Db.row("newsid", "9101", "title", "摇到的资讯", "date", "1765000000"));
	}

	@AfterClass public static void down() { TestServer.stop(); }

	@Test
	public void shakeOpensANewsItem() throws Exception
	{
		login("zhangsan", "123456");
		SensorManager sm = (SensorManager)org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer by default; adding one lets the activity register its
		// listener, which the next assertion checks.
		shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		final NewsShakeActivity a = start(NewsShakeActivity.class, new Intent());
		assertTrue(shadowOf(sm).hasListener(a, acc));
		// resting: gravity only, nothing happens
		a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0, 9.8f }).build());
		assertNull(shadowOf(a).peekNextStartedActivity());
		// Large x and y components make this reading a shake; the news opens only after a server
		// reply, so the test waits on the looper.
		a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 18, 9, 9.8f }).build());
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsHistoryViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(9101, open.getLongExtra("newsid", 0));
	}

	@Test
	public void weixinAccountAndVotePageFromTheStandIn() throws Exception
	{
		login("zhangsan", "123456");
		final WeixinActivity w = start(WeixinActivity.class, new Intent());
		idleUntil(() -> text(w, R.id.text_weixin_account).length() > 0);
		assertEquals("政务通\n微信号：zhengfu_app", text(w, R.id.text_weixin_account));

		VoteActivity v = start(VoteActivity.class, new Intent());
		// The vote page's WebView is the first child of the content view, and the loaded URL must
		// point at the local test server with a session id.
		String url = shadowOf((WebView)((android.view.ViewGroup)v.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/vote\\?ssid=\\w+"));
	}
}
