/*
 * Exercises the cloud-drive file manager end to end against a test server that the shared support
 * class starts. A chunked upload followed by a download must give back identical bytes and leave
 * no partial-transfer files. Uploads are refused when the name is taken or the quota would be
 * exceeded, and paused transfers are rebuilt by InitAppData from what is on disk. Each test first
 * logs in and opens the drive screen through openDrive. It then drives the file manager directly
 * or through screen buttons, and waits on the main looper with idleUntil until the server's reply
 * shows up in the file list.
 */
package cn.zh.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.FileMgrCImpl;
import cn.zh.app.FileUploadSession;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;

/** The rules the cloud-drive jobs rest on: chunked transfers keep the bytes, refusals, resuming after a restart. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends FilesTestSupport {

	/**
	 * Writes the bytes into a "local" folder under the app cache directory, creating the folder if
	 * needed, so an upload reads a real file with known content; a file already there under that
	 * name is overwritten.
	 */
	private static File localFile(String name, byte[] b) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * Seeding Random with the length makes the content deterministic: the same n always gives the
	 * same bytes, so a failing run can be repeated exactly.
	 */
	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/**
	 * Linear search of the drive listing by exact file name; null means the server has not
	 * reported that file yet, which the tests use as the sign that an upload finished.
	 */
	private static ImsFileItem cloudItem(MyApplication app, String name) {
		for (ImsFileItem i : app.m_FileMgrImpl.GetUserFileList()) {
			if (i.m_szFileName.equals(name)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Login alone is not enough, because the file list is loaded once the drive screen opens;
	 * waiting until the list is non-empty lets later cloudItem lookups see the seeded files.
	 */
	private static MyApplication openDrive(String user, String pwd) {
		MyApplication app = login(user, pwd);
		launch(FileHelperActivity.class);
		idleUntil(() -> !app.m_FileMgrImpl.GetUserFileList().isEmpty());
		return app;
	}

	/**
	 * Opens the detail screen for a local file and presses its second button, the upload action;
	 * the outcome is read back from the latest toast.
	 */
	private static void uploadFromDetail(File f) {
		FileDetailActivity a = launch(FileDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				FileDetailActivity.class).putExtra("type", "local").putExtra("filepath", f.getAbsolutePath()));
		a.findViewById(R.id.btn_2).performClick();
	}

	@Test
	public void uploadThenDownloadGivesTheSameBytes() throws Exception {
		MyApplication app = openDrive("zhangsan", "123456");
		// 3 * 8192 + 1234 = 25810 bytes, so the final block is a partial one and the
		// short-last-block path is covered.
		byte[] bytes = random(3 * 8192 + 1234); // three whole blocks and a short one
		File f = localFile("round-trip.bin", bytes);
		assertEquals(FileMgrCImpl.REQ_OK, app.m_FileMgrImpl.RequestUpload(f));
		idleUntil(() -> cloudItem(app, "round-trip.bin") != null);
		assertEquals(FileMgrCImpl.REQ_OK, app.m_FileMgrImpl.RequestDownload(cloudItem(app, "round-trip.bin")));
		// A non-null result from GetDownloadFile marks the download as complete.
		idleUntil(() -> app.m_FileMgrImpl.GetDownloadFile("round-trip.bin") != null);
		File got = new File(CMTool.DOWNLOAD_DIR, "round-trip.bin");
		assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
		// Once the download completes, the temporary .tp.data and .properties side files must be
		// gone and only the final file remains.
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "round-trip.bin.tp.data").exists());
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "round-trip.bin.properties").exists());
	}

	@Test
	public void anExistingNameOrAFullDriveIsRefused() throws Exception {
		// the name is already on the drive
		MyApplication app = openDrive("zhangsan", "123456");
		// This name already exists on the seeded drive, so the request is refused before any
		// upload session is created.
		uploadFromDetail(localFile("readme.txt", random(10)));
		assertEquals("该文件已存在网盘中", ShadowToast.getTextOfLatestToast());
		assertTrue(app.m_FileMgrImpl.GetFileUploadSessionList().isEmpty());

		// a drive of 100 bytes holding 11: 89 more fit, 90 do not
		Map<String, String> lisi = s_server.db.first("users", "username", "lisi");
		// The server applies the changed quota at the next login, which is why the test logs out
		// and reopens the drive.
		lisi.put("filespace", "100");
		app.Logout();
		app = openDrive("lisi", "654321");
		assertEquals(100, app.m_FileMgrImpl.GetUserTotalSpace());
		// 100 - 11 = 89 bytes are free, so 90 is refused and 89 fits exactly; this puts the quota
		// check right at its boundary.
		uploadFromDetail(localFile("too-big.bin", random(90)));
		assertEquals("您的网盘空间容量不足", ShadowToast.getTextOfLatestToast());
		assertTrue(app.m_FileMgrImpl.GetFileUploadSessionList().isEmpty());
		uploadFromDetail(localFile("fits.bin", random(89)));
		assertEquals("文件开始上传", ShadowToast.getTextOfLatestToast());
		// app is reassigned above, so it is copied into an effectively final local that the lambda
		// can capture.
		MyApplication a = app;
		idleUntil(() -> cloudItem(a, "fits.bin") != null);
		// the drive is full now: even one byte is refused
		uploadFromDetail(localFile("one.bin", random(1)));
		assertEquals("您的网盘空间容量不足", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unfinishedTransfersResumeAfterARestart() throws Exception {
		MyApplication app = openDrive("zhangsan", "123456");
		// an upload and a download are left unfinished (no looper turn: nothing came back yet)
		byte[] bytes = random(40000);
		File f = localFile("restart-up.bin", bytes);
		// No looper turn runs between RequestUpload and Pause, so no reply is processed and the
		// session stays unfinished.
		app.m_FileMgrImpl.RequestUpload(f);
		app.m_FileMgrImpl.GetFileUploadSession("restart-up.bin").Pause();
		ImsFileItem plan = cloudItem(app, "工作安排.txt");
		byte[] content = "本周工作安排：\n1. 整理档案\n2. 走访企业".getBytes("UTF-8");
		app.m_FileMgrImpl.RequestDownload(plan);
		app.m_FileMgrImpl.GetFileDownloadSession("工作安排.txt").Pause();
		// the first 10 bytes had already arrived
		Files.write(new File(CMTool.DOWNLOAD_DIR, "工作安排.txt.tp.data").toPath(), Arrays.copyOf(content, 10));

		// restart: the file manager scans its folders again
		app.m_FileMgrImpl.InitAppData();
		// A fixed window is used instead of a condition because the expected end state is that the
		// rescan rebuilt the sessions and nothing else happened.
		idleFor(200);
		assertEquals(1, app.m_FileMgrImpl.GetFileUploadSessionList().size());
		assertEquals(1, app.m_FileMgrImpl.GetFileDownloadSessionList().size());
		FileUploadSession up = app.m_FileMgrImpl.GetFileUploadSession("restart-up.bin");
		assertTrue(up.IsPause());
		// The rebuilt download takes its done length from the size of the .tp.data file written
		// above, which is 10 bytes.
		assertEquals(10, app.m_FileMgrImpl.GetFileDownloadSession("工作安排.txt").m_nDoneLength);

		// resumed from the transfer pages
		FileLocalActivity local = launch(FileLocalActivity.class, new Intent(app, FileLocalActivity.class).putExtra("type", false));
		// The local page opened with type false lists uploads, but the list still uses the
		// list_download id; the paused row's button shows the resume label.
		ListView uploads = (ListView) local.findViewById(R.id.list_download);
		assertEquals("继续", text(row(uploads, 0), R.id.btn_pause));
		row(uploads, 0).findViewById(R.id.btn_pause).performClick();
		FileDownloadActivity down = launch(FileDownloadActivity.class, new Intent(app, FileDownloadActivity.class).putExtra("type", false));
		ListView downloads = null;
		// The one-element loop only binds the ViewPager; its second child page holds the download
		// list.
		for (android.view.View v : new android.view.View[] { down.findViewById(R.id.viewpager) }) {
			downloads = (ListView) ((android.view.ViewGroup) v).getChildAt(1).findViewById(R.id.list_download);
		}
		row(downloads, 0).findViewById(R.id.btn_pause).performClick();
		MyApplication a = app;
		idleUntil(() -> cloudItem(a, "restart-up.bin") != null && a.m_FileMgrImpl.GetDownloadFile("工作安排.txt") != null);
		assertArrayEquals(content, Files.readAllBytes(new File(CMTool.DOWNLOAD_DIR, "工作安排.txt").toPath()));
		// The uploaded file is listed at its full 40000 bytes, and its session is removed once it
		// completes.
		assertEquals(40000, cloudItem(app, "restart-up.bin").m_ulFileLength);
		assertNull(app.m_FileMgrImpl.GetFileUploadSession("restart-up.bin"));
	}
}
