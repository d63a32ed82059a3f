/*
 * Robolectric tests for the cloud-drive screens against s_server from FilesTestSupport. Helpers
 * build random local files and FileDetailActivity intents in "local" and "cloud" form, and find
 * drive items by name in the list held by the app's m_FileMgrImpl. openDrive logs in and launches
 * FileHelperActivity so that list is fetched. uploadAndWait and downloadAndWait drive one transfer
 * through the detail screen and idle until it lands. The tests cover listing and quota, upload,
 * download, opening a downloaded file, deletion, and pausing, resuming and cancelling transfers.
 */
package cn.zh.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.FileMgrCImpl;
import cn.zh.app.FileUploadSession;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;

/** The personal cloud drive against the stand-in: list, upload, download, open, delete, transfers. */
@RunWith(RobolectricTestRunner.class)
public class FileCloudTest extends FilesTestSupport {

	/**
	 * Bytes come from a Random seeded with the size, so a given size yields the same content on
	 * every run; files go in a "local" folder under the cache directory, and a file with the same
	 * name is overwritten.
	 */
	private static File localFile(String name, int size) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local");
		dir.mkdirs();
		File f = new File(dir, name);
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * The "type" extra selects the detail mode: "local" for a phone file given by "filepath",
	 * "cloud" for a drive item given by its name, id, length and time extras.
	 */
	private static Intent detail(String type) {
		return new Intent(RuntimeEnvironment.getApplication(), FileDetailActivity.class).putExtra("type", type);
	}

	private static Intent cloudDetail(ImsFileItem item) {
		return detail("cloud").putExtra("filename", item.m_szFileName).putExtra("fileid", item.m_ulFileID)
				.putExtra("filelength", item.m_ulFileLength).putExtra("motifytime", item.m_ulMotifyTime);
	}

	/**
	 * Linear search by exact name; null when absent, which the waits below use to detect an upload
	 * landing or a delete taking effect.
	 */
	private static ImsFileItem cloudItem(MyApplication app, String name) {
		for (ImsFileItem i : app.m_FileMgrImpl.GetUserFileList()) {
			if (i.m_szFileName.equals(name)) {
				return i;
			}
		}
		return null;
	}

	/** Opens the drive (the list is fetched) and waits for the seeded files. */
	private static MyApplication openDrive() {
		MyApplication app = login();
		launch(FileHelperActivity.class);
		// The server holds at least two seeded files for user 1, so the wait ends once the list
		// fetched on launch has arrived.
		idleUntil(() -> app.m_FileMgrImpl.GetUserFileList().size() >= 2);
		return app;
	}

	private static MyApplication uploadAndWait(File f) {
		MyApplication app = openDrive();
		// On a local detail, btn_2 starts the upload; the start toast is checked at once, and the
		// wait ends when the name shows up in the drive list.
		FileDetailActivity a = launch(FileDetailActivity.class, detail("local").putExtra("filepath", f.getAbsolutePath()));
		a.findViewById(R.id.btn_2).performClick();
		assertEquals("文件开始上传", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> cloudItem(app, f.getName()) != null);
		return app;
	}

	private static File downloadAndWait(MyApplication app, String name) {
		// For a cloud item not yet on the phone, btn_1 offers download; the click opens
		// FileDownloadActivity, and the wait ends when GetDownloadFile finds the local copy.
		FileDetailActivity a = launch(FileDetailActivity.class, cloudDetail(cloudItem(app, name)));
		assertEquals("下载至手机", text(a, R.id.btn_1));
		a.findViewById(R.id.btn_1).performClick();
		assertEquals(FileDownloadActivity.class.getName(), started(a));
		idleUntil(() -> app.m_FileMgrImpl.GetDownloadFile(name) != null);
		return app.m_FileMgrImpl.GetDownloadFile(name);
	}

	@Test
	public void listAndQuota() {
		MyApplication app = openDrive();
		FileHelperActivity helper = launch(FileHelperActivity.class);
		assertEquals("云空间", text(helper, R.id.edit_text));
		helper.findViewById(R.id.layout_user).performClick();
		assertEquals(FileCloudActivity.class.getName(), started(helper));
		helper.findViewById(R.id.layout_download).performClick();
		assertEquals(FileDownloadActivity.class.getName(), started(helper));
		helper.findViewById(R.id.layout_local).performClick();
		assertEquals(FileLocalActivity.class.getName(), started(helper));
		FileCloudActivity a = launch(FileCloudActivity.class);
		ListView list = (ListView) a.findViewById(R.id.list_file);
		int files = s_server.db.find("userfiles", "userid", "1").size();
		// The list is one longer than the server's rows for user 1 because it has a header row.
		assertEquals(files + 1, list.getAdapter().getCount()); // header + the user's files
		// Used space is summed from the server rows' filelength fields and must equal both the
		// app's figure and the quota line.
		long used = 0;
		for (Map<String, String> r : s_server.db.find("userfiles", "userid", "1")) {
			used += Long.parseLong(r.get("filelength"));
		}
		assertEquals(used, app.m_FileMgrImpl.GetUserUsedSapce());
		// Total space is fixed at 104857600 bytes and free space is that minus used, each
		// formatted by CMTool.getFileSize.
		assertEquals("总空间:" + CMTool.getFileSize(104857600) + "  已使用:" + CMTool.getFileSize(used) + "  可用:" + CMTool.getFileSize(104857600 - used),
				text(a, R.id.text_space));
		// Position 1 is the first file after the header, so the intent must name file 0 of the
		// app's list in cloud mode.
		list.performItemClick(row(list, 1), 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FileDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(app.m_FileMgrImpl.GetUserFileList().get(0).m_szFileName, i.getStringExtra("filename"));
		assertEquals("cloud", i.getStringExtra("type"));
	}

	@Test
	public void uploadInChunks() throws Exception {
		File f = localFile("upload-job.bin", 20000);
		MyApplication app = uploadAndWait(f);
		// The 20000-byte length is checked both in the app's list and in the server row. After
		// success the session list is empty and the upload properties file in UPLOAD_TEMP_DIR is
		// gone.
		assertEquals(20000, cloudItem(app, f.getName()).m_ulFileLength);
		assertTrue(app.m_FileMgrImpl.GetFileUploadSessionList().isEmpty());
		assertFalse(new File(CMTool.UPLOAD_TEMP_DIR, f.getName() + ".upload.properties").exists());
		assertEquals(f.getName() + "上传完成", ShadowToast.getTextOfLatestToast());
		Map<String, String> row = s_server.db.first("userfiles", "filename", f.getName());
		assertEquals("20000", row.get("filelength"));
	}

	@Test
	public void downloadToPhone() throws Exception {
		MyApplication app = openDrive();
		File f = downloadAndWait(app, "readme.txt");
		// readme.txt is a seeded file with known text, so the downloaded bytes are compared as a
		// UTF-8 string.
		assertEquals("cloud drive sample file", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		assertTrue(app.m_FileMgrImpl.GetFileDownloadSessionList().isEmpty());
	}

	@Test
	public void openDownloadedFile() throws Exception {
		MyApplication app = openDrive();
		File f = downloadAndWait(app, "工作安排.txt");
		FileDetailActivity a = launch(FileDetailActivity.class, cloudDetail(cloudItem(app, "工作安排.txt")));
		// Once the file is downloaded, the same button opens it with an ACTION_VIEW intent on the
		// local path and the type text/plain.
		assertEquals("已下载，点击打开", text(a, R.id.btn_1));
		a.findViewById(R.id.btn_1).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(f.getAbsolutePath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void deleteCloudFile() throws Exception {
		File f = localFile("to-delete.bin", 3000);
		MyApplication app = uploadAndWait(f);
		FileDetailActivity a = launch(FileDetailActivity.class, cloudDetail(cloudItem(app, f.getName())));
		// On a cloud detail, btn_2 deletes only after a confirm dialog; the success dialog's
		// button finishes the activity, and the server row must be gone.
		a.findViewById(R.id.btn_2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除该文件？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> cloudItem(app, f.getName()) == null);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件删除成功", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(a::isFinishing);
		assertNull(s_server.db.first("userfiles", "filename", f.getName()));
	}

	@Test
	public void pauseResumeAndCancelUploads() throws Exception {
		MyApplication app = openDrive();
		// The transfer screen opens with "type" false, and its list_download list shows upload
		// sessions as rows.
		FileLocalActivity a = launch(FileLocalActivity.class, new Intent(app, FileLocalActivity.class).putExtra("type", false));
		ListView list = (ListView) a.findViewById(R.id.list_download);
		File big = localFile("big-a.bin", 60000), other = localFile("big-b.bin", 50000);
		// no looper turn yet: nothing has been sent back
		assertEquals(FileMgrCImpl.REQ_OK, app.m_FileMgrImpl.RequestUpload(big));
		assertEquals(FileMgrCImpl.REQ_OK, app.m_FileMgrImpl.RequestUpload(other));
		// Sessions are keyed by file name, so the two uploads can be fetched separately.
		FileUploadSession first = app.m_FileMgrImpl.GetFileUploadSession("big-a.bin");
		FileUploadSession second = app.m_FileMgrImpl.GetFileUploadSession("big-b.bin");
		// Row 1 holds the second session (big-b), so pausing it leaves big-a running.
		android.view.View row1 = row(list, 1);
		assertEquals("暂停", text(row1, R.id.btn_pause));
		row1.findViewById(R.id.btn_pause).performClick();
		assertTrue(second.IsPause());
		assertFalse(first.IsPause());
		idleUntil(() -> cloudItem(app, "big-a.bin") != null);
		// After big-a lands, 300 ms more idling shows that the paused big-b has sent nothing: its
		// done length is 0 and there is no drive item.
		idleFor(300);
		assertEquals(0, second.m_nDoneLength);
		assertNull(cloudItem(app, "big-b.bin"));
		// the list shrank to one row: its button acts on the session now in row 0
		android.view.View row0 = list.getAdapter().getView(0, row1, list);
		assertEquals("继续", text(row0, R.id.btn_pause));
		row0.findViewById(R.id.btn_pause).performClick();
		assertFalse(second.IsPause());
		idleUntil(() -> cloudItem(app, "big-b.bin") != null);
		assertEquals(50000, cloudItem(app, "big-b.bin").m_ulFileLength);

		// cancel: long press, confirm
		File third = localFile("big-c.bin", 100000);
		app.m_FileMgrImpl.RequestUpload(third);
		FileUploadSession s3 = app.m_FileMgrImpl.GetFileUploadSession("big-c.bin");
		// Row 0 is now the only session, big-c; a long press on its layout_all asks whether to
		// cancel.
		android.view.View r = list.getAdapter().getView(0, null, list);
		r.findViewById(R.id.layout_all).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消该上传任务？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancelling removes the session, leaves it paused and deletes its properties file; the
		// extra idle confirms that nothing reached the drive.
		idleUntil(() -> app.m_FileMgrImpl.GetFileUploadSessionList().isEmpty());
		assertTrue(s3.IsPause());
		assertFalse(new File(CMTool.UPLOAD_TEMP_DIR, "big-c.bin.upload.properties").exists());
		idleFor(300);
		assertNull(cloudItem(app, "big-c.bin"));

		// brought forward asking for the local page: it stays there when resumed
		org.robolectric.android.controller.ActivityController<FileLocalActivity> c = org.robolectric.Robolectric.buildActivity(FileLocalActivity.class, a.getIntent()).setup();
		c.newIntent(new Intent(app, FileLocalActivity.class).putExtra("type", true)).pause().resume();
		assertEquals(0, ((android.support.v4.view.ViewPager) c.get().findViewById(R.id.first_welcome_viewpager)).getCurrentItem());
		// The extra controller is torn down so that its activity does not outlive the test.
		c.pause().stop().destroy();
	}

	@Test
	public void pauseResumeAndCancelDownloads() throws Exception {
		File f = localFile("down-a.bin", 30000);
		MyApplication app = uploadAndWait(f);
		FileDownloadActivity a = launch(FileDownloadActivity.class, new Intent(app, FileDownloadActivity.class).putExtra("type", false));
		// The download list sits in the pager's second child view, hence getChildAt(1).
		ListView list = (ListView) ((android.view.ViewGroup) a.findViewById(R.id.viewpager)).getChildAt(1).findViewById(R.id.list_download);
		// no looper turn yet: nothing has come back
		app.m_FileMgrImpl.RequestDownload(cloudItem(app, "down-a.bin"));
		FileDownloadSession session = app.m_FileMgrImpl.GetFileDownloadSession("down-a.bin");
		android.view.View r = row(list, 0);
		assertEquals("down-a.bin", text(r, R.id.text_filename));
		r.findViewById(R.id.btn_pause).performClick();
		assertTrue(session.IsPause());
		idleFor(300);
		// After pausing and idling, the done length stays below the 30000-byte size and no
		// finished file exists.
		assertTrue(session.m_nDoneLength < 30000);
		assertNull(app.m_FileMgrImpl.GetDownloadFile("down-a.bin"));
		r = row(list, 0);
		assertEquals("继续", text(r, R.id.btn_pause));
		r.findViewById(R.id.btn_pause).performClick();
		idleUntil(() -> app.m_FileMgrImpl.GetDownloadFile("down-a.bin") != null);
		// After resuming, the finished download must match the local source file byte for byte.
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(app.m_FileMgrImpl.GetDownloadFile("down-a.bin").toPath()));

		// cancel: long press, confirm; the partial file goes
		app.m_FileMgrImpl.DeleteDownloadFile("down-a.bin");
		app.m_FileMgrImpl.RequestDownload(cloudItem(app, "down-a.bin"));
		app.m_FileMgrImpl.GetFileDownloadSession("down-a.bin").Pause();
		row(list, 0).findViewById(R.id.layout_all).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消该下载任务？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> app.m_FileMgrImpl.GetFileDownloadSessionList().isEmpty());
		// Cancelling removes the session and both its ".tp.data" and ".properties" files in
		// DOWNLOAD_DIR, so GetDownloadFile finds nothing.
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "down-a.bin.tp.data").exists());
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "down-a.bin.properties").exists());
		assertNull(app.m_FileMgrImpl.GetDownloadFile("down-a.bin"));
	}
}
