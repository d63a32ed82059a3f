/*
 * Exercises GroupFileMgrCImpl without its screens. localFile writes seeded random bytes into
 * CMTool.MY_ROOT_DIR and RequestUpload sends them to a group. The tests wait on the server's
 * groupfiles row and the manager's session lists, then compare stored bytes through
 * ContactHandlersAccess.storedFile. Downloads are requested with an ImsFileItem that item builds
 * from the server row. The static ROOT_FILE is cleared first because it names the current folder
 * for every transfer.
 */
package cn.zh.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zh.app.CMTool;
import cn.zh.data.ImsFileItem;
import cn.zh.server.ContactHandlersAccess;

/** The group file engine against the stand-in: files travel in 4096-byte chunks both ways, and can be paused, resumed, cancelled. */
@RunWith(RobolectricTestRunner.class)
public class GroupFileMgrCImplTest extends ContactTestBase {

	private File localFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size gives the same content on every run.
		new Random(size).nextBytes(data);
		File f = new File(CMTool.MY_ROOT_DIR, name);
		Files.write(f.toPath(), data);
		return f;
	}

	private Map<String, String> serverFile(String name) {
		return server().db.first("groupfiles", "filename", name);
	}

	/**
	 * Long.parseLong throws on a missing column, so this needs the complete groupfiles row.
	 */
	private ImsFileItem item(Map<String, String> row) {
		ImsFileItem item = new ImsFileItem();
		item.m_ulFileID = Long.parseLong(row.get("fileid"));
		item.m_szFileName = row.get("filename");
		item.m_ulFileLength = Long.parseLong(row.get("filelength"));
		item.m_ulGroupID = Long.parseLong(row.get("groupid"));
		item.m_ulMemberID = Long.parseLong(row.get("memberid"));
		return item;
	}

	@Test
	public void chunkedUploadAndDownloadKeepTheBytes() throws Exception {
		login();
		m_peer = new Peer("lisi", "654321");
		GroupFileMgrCImpl mgr = m_app.m_FileGroupMgrImpl;
		GroupFileMgrCImpl.ROOT_FILE = "";
		// 3 * 4096 + 123 = 12411 bytes: three full chunks and a 123-byte tail.
		File src = localFile("报告.doc", 3 * 4096 + 123);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Used space before the upload; afterwards it must have grown by exactly the file length.
		long ulUsed = m_app.GetGroupInfo(1).m_ulGroupFileUsed;
		assertEquals(GroupFileMgrCImpl.REQ_OK, mgr.RequestUpload(screen, src, 1));
		// A row on the server and an empty session list together mean the upload has finished.
		idleUntil(() -> serverFile("报告.doc") != null && mgr.GetFileUploadSessionList().isEmpty());
		// another member sees the new file
		assertEquals("报告.doc", m_peer.expect("XNS_GROUP", "GROUP_FILE_ITEM").GetAttrib("filename"));
		File stored = ContactHandlersAccess.storedFile(serverFile("报告.doc"));
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(stored.toPath()));
		idleUntil(() -> m_app.GetGroupInfo(1).m_ulGroupFileUsed == ulUsed + src.length());

		mgr.RequestDownload(item(serverFile("报告.doc")));
		idleUntil(() -> mgr.GetDownloadFile("报告.doc") != null);
		// Downloaded bytes must match the original exactly.
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(mgr.GetDownloadFile("报告.doc").toPath()));
		assertTrue(mgr.GetFileDownloadSessionList().isEmpty());
	}

	@Test
	public void pausedUploadStopsAndResumesWhereItStopped() throws Exception {
		login();
		GroupFileMgrCImpl mgr = m_app.m_FileGroupMgrImpl;
		File src = localFile("大文件.zip", 40 * 4096);
		mgr.RequestUpload(Robolectric.buildActivity(Activity.class).setup().get(), src, 1);
		GroupFileUploadSession session = mgr.GetFileUploadSession("大文件.zip");
		// Pauses only after a chunk has gone, so the pause falls mid-transfer.
		idleUntil(() -> session.m_nDoneLength > 0);
		session.Pause(1);
		int nDone = session.m_nDoneLength;
		long end = System.currentTimeMillis() + 300;
		// Spins the main looper for 300 ms; unlike the paused download, no further chunk may move.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(nDone, session.m_nDoneLength);
		assertTrue(nDone < src.length());
		// The server adds the row only when the whole file has arrived.
		assertNull(serverFile("大文件.zip"));
		session.Resume(1);
		idleUntil(() -> serverFile("大文件.zip") != null);
		assertArrayEquals(Files.readAllBytes(src.toPath()),
				Files.readAllBytes(ContactHandlersAccess.storedFile(serverFile("大文件.zip")).toPath()));
	}

	@Test
	public void cancelledDownloadLeavesNothingBehind() throws Exception {
		login();
		GroupFileMgrCImpl mgr = m_app.m_FileGroupMgrImpl;
		File src = localFile("图纸.pdf", 30 * 4096);
		mgr.RequestUpload(Robolectric.buildActivity(Activity.class).setup().get(), src, 1);
		idleUntil(() -> serverFile("图纸.pdf") != null);
		GroupFileMgrCImpl.ROOT_FILE = "";
		mgr.RequestDownload(item(serverFile("图纸.pdf")));
		GroupFileDownloadSession session = mgr.GetFileDownloadSession("图纸.pdf");
		idleUntil(() -> session.m_nDoneLength > 0);
		session.Cancel();
		// One idle lets the cancel finish its cleanup.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mgr.GetFileDownloadSessionList().isEmpty());
		// Both the partial data file and its properties file are removed from DOWNLOAD_DIR.
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "图纸.pdf.tp.data").exists());
		assertFalse(new File(CMTool.DOWNLOAD_DIR, "图纸.pdf.properties").exists());
		assertNull(mgr.GetDownloadFile("图纸.pdf"));
	}

	@Test
	public void uploadOfAnExistingNameIsRefused() throws Exception {
		login();
		GroupFileMgrCImpl mgr = m_app.m_FileGroupMgrImpl;
		File src = localFile("重复.txt", 100);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		mgr.RequestUpload(screen, src, 1);
		idleUntil(() -> serverFile("重复.txt") != null && mgr.GetFileUploadSessionList().isEmpty());
		// A second upload under the same name; once its session ends, the server still holds one
		// row.
		mgr.RequestUpload(screen, src, 1);
		idleUntil(() -> mgr.GetFileUploadSessionList().isEmpty());
		assertEquals(1, server().db.find("groupfiles", "filename", "重复.txt").size());
		// a group with no room left refuses before sending anything
		assertEquals(GroupFileMgrCImpl.OUT_OF_SAPCE, mgr.RequestUpload(screen, localFile("太大.bin", 2 * 1048576), 2));
	}
}
