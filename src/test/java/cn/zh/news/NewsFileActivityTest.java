/*
 * Tests the news attachment screen opened with news 2's file extras. Forwarding copies the file
 * into the user's cloud space, counts the forward and refuses a second copy; downloading opens the
 * download list, writes the file to the download folder and counts the download. Each test logs in
 * first, and the After method closes the support and logs out.
 */
package cn.zh.news;

import static cn.zh.TestServer.idleUntil;
import static cn.zh.news.NewsTestSupport.app;
import static cn.zh.news.NewsTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.CMTool;
import cn.zh.personal.FileCloudActivity;
import cn.zh.personal.FileDownloadActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsFileActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	@After
	public void logout() {
		cn.zh.news.NewsTestSupport.close();
		app().Logout();
	}

	/** The attachment screen as the news page opens it (news 2's file). */
	static NewsFileActivity open() {
		// fileid 1 and filelength 36 must match the newsfiles row the server looks up, since the
		// counters are checked on row 1.
		Intent i = new Intent().putExtra("fileid", 1L).putExtra("filename", "茶产业扶持申报表.txt")
				.putExtra("filelength", 36L).putExtra("newsid", 2L).putExtra("filepath", "/news/2");
		return cn.zh.news.NewsTestSupport.start(NewsFileActivity.class, i);
	}

	@Test
	public void forwardToTheCloudDrive() throws Exception {
		login();
		NewsFileActivity a = open();
		assertEquals("茶产业扶持申报表.txt", ((TextView) a.findViewById(R.id.text_filename)).getText().toString());
		// The forward button is pressed only after the user's total cloud space has arrived.
		assertTrue(idleUntil(() -> app().m_FileMgrImpl.GetUserTotalSpace() > 0));
		a.findViewById(R.id.button_forward).performClick();
		assertTrue(idleUntil(() -> "已转发到您的云空间，点击云空间查看".equals(ShadowToast.getTextOfLatestToast())));
		// The row map is read once; the wait below passes only if the server updates this same map
		// in place.
		Map<String, String> f = TestServer.server().db.first("newsfiles", "fileid", "1");
		assertTrue(idleUntil(() -> "1".equals(f.get("forwardcount"))));
		// Exactly one userfiles row carries the file's name after the first forward.
		assertEquals(1, TestServer.server().db.find("userfiles", "filename", "茶产业扶持申报表.txt").size());
		a.findViewById(R.id.button_forward).performClick();
		// The second forward is refused at once, with no wait, because the file is already in the
		// cloud space.
		assertEquals("该文件已存在网盘中", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.button_cloud).performClick();
		assertEquals(FileCloudActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadToThePhoneCountsThisFile() throws Exception {
		login();
		NewsFileActivity a = open();
		a.findViewById(R.id.button_download).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(FileDownloadActivity.class.getName(), list.getComponent().getClassName());
		// The file must appear under its own name in CMTool.DOWNLOAD_DIR.
		File done = new File(CMTool.DOWNLOAD_DIR, "茶产业扶持申报表.txt");
		assertTrue(idleUntil(done::exists));
		// The downloaded bytes decode as UTF-8 to the three-line form text.
		assertEquals("申报单位：\n加工量：\n联系人：", new String(Files.readAllBytes(done.toPath()), StandardCharsets.UTF_8));
		Map<String, String> f = TestServer.server().db.first("newsfiles", "fileid", "1");
		assertTrue(idleUntil(() -> "1".equals(f.get("downloadcount"))));
	}
}
