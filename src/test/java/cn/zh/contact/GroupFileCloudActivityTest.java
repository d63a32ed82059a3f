/*
 * Drives the group file space through its screens for group 1. openCloud clears the static
 * ROOT_FILE folder path and enters through GroupFileHelperActivity. uploadThroughDetail writes a
 * seeded random local file and presses upload on the detail screen. The tests then check both the
 * server's groupfiles table and the activities' lists. ROOT_FILE is shared by the screens and the
 * file manager and outlives each activity, so tests reset it before they list or download.
 * Downloads are started from the detail screen or straight on m_FileGroupMgrImpl. Their rows are
 * paused, resumed or cancelled through the buttons of the download list, and confirm accepts the
 * dialog each destructive step opens.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.data.ImsFileItem;

/** 群空间 through its screens: folders, upload of a local file, download, pause/resume/cancel, delete; another member sees it. */
@RunWith(RobolectricTestRunner.class)
public class GroupFileCloudActivityTest extends ContactTestBase {

	private GroupFileCloudActivity openCloud() {
		// Clearing the static path starts the listing at the group's root folder; entering a
		// folder later sets it to that folder's name plus a backslash.
		GroupFileMgrCImpl.ROOT_FILE = "";
		GroupFileHelperActivity helper = Robolectric.buildActivity(GroupFileHelperActivity.class,
				new Intent(m_app, GroupFileHelperActivity.class).putExtra("groupid", 1L)).setup().get();
		// layout_user opens the cloud screen, which is built from that started Intent so it keeps
		// the helper's group id.
		helper.findViewById(R.id.layout_user).performClick();
		return Robolectric.buildActivity(GroupFileCloudActivity.class, shadowOf(helper).getNextStartedActivity()).setup().get();
	}

	/**
	 * Returns -1 when absent, so tests wait with >= 0 for an added entry and < 0 for a removed
	 * one.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ImsFileItem) list.getAdapter().getItem(i)).m_szFileName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that is already true still idles the main looper once, so the work posted by
		// the click runs before confirm returns.
		idleUntil(() -> true);
	}

	private void uploadThroughDetail(String name, int size) throws Exception {
		File src = new File(CMTool.MY_ROOT_DIR, name);
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes the same on every run for a given size.
		new java.util.Random(size).nextBytes(data);
		Files.write(src.toPath(), data);
		GroupFileDetailActivity detail = Robolectric.buildActivity(GroupFileDetailActivity.class, new Intent(m_app, GroupFileDetailActivity.class)
				.putExtra("type", "local").putExtra("groupid", 1L).putExtra("filepath", src.getAbsolutePath())).setup().get();
		assertEquals("上传至网盘", ((Button) detail.findViewById(R.id.btn_2)).getText().toString());
		detail.findViewById(R.id.btn_2).performClick();
		// The upload is done once the server has a row under that name.
		idleUntil(() -> server().db.first("groupfiles", "filename", name) != null);
		// the first chunk moved the user to the upload list
		assertTrue(detail.isFinishing());
	}

	@Test
	public void foldersAreAddedListedOpenedAndDeleted() throws Exception {
		login();
		m_peer = new Peer("lisi", "654321");
		GroupFileCloudActivity cloud = openCloud();
		ListView list = (ListView) cloud.findViewById(R.id.list_file);
		// The space label starts with the group's total space.
		assertTrue(((TextView) cloud.findViewById(R.id.text_space)).getText().toString().startsWith("总空间:100"));
		cloud.findViewById(R.id.text_right).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("资料");
		confirm();
		idleUntil(() -> row(list, "资料") >= 0);
		// The peer, another member of group 1, is told about the new folder.
		assertEquals("资料", m_peer.expect("XNS_GROUP", "GROUP_FILE_ITEM").GetAttrib("filename"));
		// A filetype of "1" marks the row as a folder.
		assertEquals("1", server().db.first("groupfiles", "filename", "资料").get("filetype"));

		cloud.findViewById(R.id.text_right).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("资料");
		// The same name a second time is refused with a toast and adds no row.
		confirm();
		assertEquals("文件夹已经存在！", ShadowToast.getTextOfLatestToast());

		shadowOf(list).performItemClick(row(list, "资料"));
		Intent open = shadowOf(cloud).getNextStartedActivity();
		GroupFileCloudActivity sub = Robolectric.buildActivity(GroupFileCloudActivity.class, open).setup().get();
		// Opening a folder appends its name and a backslash to ROOT_FILE; back restores it to "".
		assertEquals("资料\\", GroupFileMgrCImpl.ROOT_FILE);
		assertEquals("资料", ((TextView) sub.findViewById(R.id.edit_text)).getText().toString());
		sub.findViewById(R.id.button_back).performClick();
		assertEquals("", GroupFileMgrCImpl.ROOT_FILE);

		// The listener is called directly with a null view, which is enough to open the delete
		// confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "资料"), 0);
		confirm();
		idleUntil(() -> row(list, "资料") < 0);
		assertNull(server().db.first("groupfiles", "filename", "资料"));
	}

	@Test
	public void fileIsUploadedSeenDownloadedAndDeleted() throws Exception {
		login();
		GroupFileCloudActivity cloud = openCloud();
		ListView list = (ListView) cloud.findViewById(R.id.list_file);
		// 5 * 4096 + 7 = 20487 bytes: five full chunks and a 7-byte tail, so the partial last
		// chunk is covered.
		uploadThroughDetail("方案.doc", 5 * 4096 + 7);
		idleUntil(() -> row(list, "方案.doc") >= 0);
		View line = list.getAdapter().getView(row(list, "方案.doc"), null, list);
		assertEquals("张三", ((TextView) line.findViewById(R.id.text_user_name)).getText().toString());

		shadowOf(list).performItemClick(row(list, "方案.doc"));
		Intent toDetail = shadowOf(cloud).getNextStartedActivity();
		GroupFileDetailActivity detail = Robolectric.buildActivity(GroupFileDetailActivity.class, toDetail).setup().get();
		assertEquals("下载至手机", ((Button) detail.findViewById(R.id.btn_1)).getText().toString());
		detail.findViewById(R.id.btn_1).performClick();
		Intent toList = shadowOf(detail).getNextStartedActivity();
		assertEquals(GroupFileDownloadActivity.class.getName(), toList.getComponent().getClassName());
		// The default of true makes this check catch a missing extra; false opens the list in
		// download mode.
		assertFalse(toList.getBooleanExtra("type", true));
		idleUntil(() -> m_app.m_FileGroupMgrImpl.GetDownloadFile("方案.doc") != null);
		assertEquals(5 * 4096 + 7, m_app.m_FileGroupMgrImpl.GetDownloadFile("方案.doc").length());
		// A second detail screen from the same Intent shows the button now reflecting the finished
		// download.
		GroupFileDetailActivity again = Robolectric.buildActivity(GroupFileDetailActivity.class, toDetail).setup().get();
		assertEquals("已下载，点击打开", ((Button) again.findViewById(R.id.btn_1)).getText().toString());

		// On a cloud file btn_2 deletes it after a confirmation dialog.
		again.findViewById(R.id.btn_2).performClick();
		confirm();
		idleUntil(() -> server().db.first("groupfiles", "filename", "方案.doc") == null && row(list, "方案.doc") < 0);
		assertEquals("文件删除成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void downloadListPausesResumesAndCancels() throws Exception {
		login();
		// 60 * 4096 = 245760 bytes, sixty chunks, long enough to pause partway through.
		uploadThroughDetail("视频.mp4", 60 * 4096);
		Map<String, String> rowData = server().db.first("groupfiles", "filename", "视频.mp4");
		ImsFileItem item = new ImsFileItem();
		item.m_szFileName = "视频.mp4";
		item.m_ulFileLength = Long.parseLong(rowData.get("filelength"));
		item.m_ulGroupID = 1;
		GroupFileMgrCImpl.ROOT_FILE = "";
		m_app.m_FileGroupMgrImpl.RequestDownload(item);
		GroupFileDownloadActivity page = Robolectric.buildActivity(GroupFileDownloadActivity.class,
				new Intent(m_app, GroupFileDownloadActivity.class).putExtra("type", false)).setup().get();
		// The list of unfinished downloads is private, so it is read by reflection.
		ListView undone = ReflectionHelpers.getField(page, "m_listViewUndone");
		GroupFileDownloadSession session = m_app.m_FileGroupMgrImpl.GetFileDownloadSession("视频.mp4");
		View line = undone.getAdapter().getView(0, null, undone);
		line.findViewById(R.id.btn_pause).performClick();
		assertTrue(session.IsPause());
		// Progress snapshot after pausing; the looper keeps running for 300 ms and at most one
		// more 4096-byte chunk may land.
		int nDone = session.m_nDoneLength;
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			idleUntil(() -> true);
		}
		assertTrue(session.m_nDoneLength - nDone <= 4096);
		// Passing the same line as convertView rebinds it, so the button text shows the paused
		// state.
		assertEquals("继续", ((Button) undone.getAdapter().getView(0, line, undone).findViewById(R.id.btn_pause)).getText().toString());
		line.findViewById(R.id.btn_pause).performClick();
		assertFalse(session.IsPause());
		// A long click then a confirmation cancels the download, which removes the session and
		// leaves no file.
		line.findViewById(R.id.layout_all).performLongClick();
		confirm();
		assertTrue(m_app.m_FileGroupMgrImpl.GetFileDownloadSessionList().isEmpty());
		assertNull(m_app.m_FileGroupMgrImpl.GetDownloadFile("视频.mp4"));
		page.finish();
	}

	@Test
	public void recycledDownloadRowPausesTheSessionItShows() throws Exception {
		login();
		uploadThroughDetail("甲.mp4", 60 * 4096);
		uploadThroughDetail("乙.mp4", 60 * 4096);
		GroupFileMgrCImpl.ROOT_FILE = "";
		for (String name : new String[] {"甲.mp4", "乙.mp4"}) {
			ImsFileItem item = new ImsFileItem();
			item.m_szFileName = name;
			item.m_ulFileLength = 60 * 4096;
			item.m_ulGroupID = 1;
			m_app.m_FileGroupMgrImpl.RequestDownload(item);
		}
		GroupFileDownloadActivity page = Robolectric.buildActivity(GroupFileDownloadActivity.class,
				new Intent(m_app, GroupFileDownloadActivity.class).putExtra("type", false)).setup().get();
		ListView undone = ReflectionHelpers.getField(page, "m_listViewUndone");
		// Row 0's view is reused to show row 1, so the pause click must act on the session that
		// view now shows, not the one it was first bound to.
		View line = undone.getAdapter().getView(0, null, undone);
		undone.getAdapter().getView(1, line, undone).findViewById(R.id.btn_pause).performClick();
		assertTrue(m_app.m_FileGroupMgrImpl.GetFileDownloadSession("乙.mp4").IsPause());
		assertFalse(m_app.m_FileGroupMgrImpl.GetFileDownloadSession("甲.mp4").IsPause());
		// Iterates a copy, since a cancelled session leaves the manager's list, as the earlier
		// test checks.
		for (GroupFileDownloadSession s : new java.util.ArrayList<>(m_app.m_FileGroupMgrImpl.GetFileDownloadSessionList())) {
			s.Cancel();
		}
		page.finish();
	}
}
