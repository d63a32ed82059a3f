/*
 * Tracks group file transfers for the local user. It keeps lists of download sessions, upload
 * sessions and finished downloaded files, and rebuilds them from the download and upload temp
 * directories when InitAppData runs. Requests go out through the application's SendCmdPacket.
 * Server replies come back through OnC2SReceivedPacket, which routes each XNS_FS command to a
 * handler; the handler finds the session by file name and resumes, feeds, cancels or finishes it.
 * InitAppData must run before any lookup or request, because it creates the lists. Upload reply
 * handlers use the Activity stored by the latest RequestUpload for toasts and screen changes.
 */
package cn.zh.contact;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class GroupFileMgrCImpl implements IPacketNotify {
	/**
	 * Result codes of the request methods: RequestDownload always returns REQ_OK, and
	 * RequestUpload returns REQ_OK or OUT_OF_SAPCE.
	 */
	public static final short REQ_OK = 0x00;
	public static final short FILE_EXIST = 0x01;
	public static final short OUT_OF_SAPCE = 0x02;

	private List<File> m_listDownloadFile;				//保存下载完成的文件列表。
	/**
	 * Lookups match these sessions by file name; an upload session removes itself from its list on
	 * Cancel or Finish.
	 */
	private List<GroupFileDownloadSession> m_listDownloadSession;
	private List<GroupFileUploadSession> m_listUploadSession;
	private File m_fileDownloadPath;
	private File m_fileUploadTempPath;
	/**
	 * Set by each RequestUpload and used by OnUploadReq and OnUploadData for toasts and
	 * navigation, so those replies expect a RequestUpload to have run first.
	 */
	private Activity m_context;
	/**
	 * Cleared by RequestUpload and set by the first UPLOAD_DATA after it, so the start toast and
	 * the screen switch happen once per request.
	 */
	private boolean m_isUpload;

	public MyApplication m_application;
	
	/**
	 * DeleteUserFile puts this prefix before the file name only when it holds a backslash;
	 * otherwise it sends the bare name.
	 */
	public static String ROOT_FILE = "";
	
	public GroupFileMgrCImpl(MyApplication application) {
		m_application = application;
	}

	/**
	 * The lists stay null until this runs. mkdir creates only the last path element, so the
	 * parents of both directories must already exist.
	 */
	public void InitAppData() {
		m_listDownloadSession = new ArrayList<GroupFileDownloadSession>();
		m_listUploadSession = new ArrayList<GroupFileUploadSession>();
		m_listDownloadFile = new ArrayList<File>();
		
		m_fileDownloadPath = new File(CMTool.DOWNLOAD_DIR);
		if (!m_fileDownloadPath.exists()) {
			m_fileDownloadPath.mkdir();
		}
		
		m_fileUploadTempPath = new File(CMTool.UPLOAD_TEMP_DIR);
		if (!m_fileUploadTempPath.exists()) {
			m_fileUploadTempPath.mkdir();
		}
		
		//获取本地下载完成的文件列表
		ScanDownloadPath();
		ScanUploadTempPath();
	}

	public long GetLocalUserID() {
		return m_application.GetLocalUserID();
	}

	public void SendCmdPacket(CmdPacket outPacket) {
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 得到数据接收会话列表。
	 * @return	列表。
	 */
	public List<GroupFileDownloadSession> GetFileDownloadSessionList() {
		return m_listDownloadSession;
	}

	/**
	 * 得到数据发送会话列表。
	 * @return	列表。
	 */
	public List<GroupFileUploadSession> GetFileUploadSessionList() {
		return m_listUploadSession;
	}

	/**
	 * 得到下载完成的文件列表。
	 * @return	列表。
	 */
	public List<File> GetDownloadFileList() {
		return m_listDownloadFile;
	}

	/**
	 * A stored name may carry a backslash path, and then only the part after the last backslash is
	 * compared, so "docs\\a.txt" matches "a.txt". It returns the first match, or null if none
	 * matches.
	 */
	public GroupFileDownloadSession GetFileDownloadSession(String szFilename) {
		for (GroupFileDownloadSession session : m_listDownloadSession) {
			if (session.m_szFileName.contains("\\")) {
				String strFileName = session.m_szFileName.substring(session.m_szFileName.lastIndexOf("\\") + 1);
				if (strFileName.equals(szFilename)) return session;
			} else {
				if (session.m_szFileName.equals(szFilename)) {
					return session;
				}
			}

		}
		return null;
	}
	
	/**
	 * Uses an exact comparison because upload sessions store File.getName(), which never carries a
	 * directory part.
	 */
	public GroupFileUploadSession GetFileUploadSession(String szFilename) {
		for (GroupFileUploadSession session : m_listUploadSession) {
			if (session.m_szFileName.equals(szFilename)) {
				return session;
			}
		}
		
		return null;
	}

	/**
	 * Compares only the last path element of each completed file and returns the first match or
	 * null.
	 */
	public File GetDownloadFile(String szFilename) {
		for (File item : m_listDownloadFile) {
			if (item.getName().equals(szFilename)) {
				return item;
			}
		}

		return null;
	}
	
	/**
	 * 请求客户端接收一个文件。客户端创建
	 * 文件接收会话，并向服务器发送下载请求。
	 * @param userItem	文件的信息。
	 * @return			是否创建成功。
 	 */
	public short RequestDownload(ImsFileItem userItem) {
		// Reduced to the part after the last backslash so it matches GetFileDownloadSession, e.g.
		// "grp\\report.doc" becomes "report.doc".
		String szFilename = userItem.m_szFileName;
		if (szFilename != null) {
			if (szFilename.contains("\\")) {
				szFilename = szFilename.substring(szFilename.lastIndexOf("\\") + 1, szFilename.length());
			}
		}
		GroupFileDownloadSession session = GetFileDownloadSession(szFilename);
		if (session != null) {
			session.Resume(userItem.m_ulGroupID);
		}
		else {
			// Removes any completed copy with the item's name before a new session starts; note
			// that it is given the name as received, without the path stripped.
			DeleteDownloadFile(userItem.m_szFileName);
			session = new GroupFileDownloadSession(this, userItem);
			m_listDownloadSession.add(session);
			session.Start();
		}
		
		// Returned on both paths: reaching an existing session and creating a new one count as
		// success.
		return GroupFileMgrCImpl.REQ_OK;
	}
	
	/**
	 * 请求客户端发送一个文件。客户端创建
	 * 文件发送会话，并向服务器发送上传请求。
	 * @param context	当前界面。
	 * @param fileSrc	要上传的文件。
	 * @param ulGroupID	群组ID。
	 * @return			是否创建成功。
	 */
	public short RequestUpload(Activity context, File fileSrc, long ulGroupID) {
		short nReturn = REQ_OK;
		// Cleared here so that the first UPLOAD_DATA for this request shows the start toast and
		// leaves the screen.
		m_isUpload = false;

		GroupFileUploadSession session = GetFileUploadSession(fileSrc.getName());
		m_context = context;
		if (session != null) {
			session.Resume(ulGroupID);
		}
		else {
			// The quota is checked only for new sessions. With 100 of space, 60 used and a 50-byte
			// file, 110 > 100 gives OUT_OF_SAPCE and no session is created or stored.
			if (m_application.GetGroupInfo(ulGroupID).m_ulGroupFileSpace < fileSrc.length() + m_application.GetGroupInfo(ulGroupID).m_ulGroupFileUsed) {
				nReturn = OUT_OF_SAPCE;
			}
			else {
				session = new GroupFileUploadSession(this, fileSrc, ulGroupID);
				m_listUploadSession.add(session);
				session.Start(ulGroupID);
			}
		}
		
		return nReturn;
	}
	
	public void DeleteDownloadFile(String szFilename) {
		for (File item : m_listDownloadFile) {
			if (item.getName().equals(szFilename)) {
				// The break right after remove keeps the for-each loop from going on over a
				// changed list, which would throw ConcurrentModificationException.
				m_listDownloadFile.remove(item);
				break;
			}
		}
		
		// The file on disk is deleted even when the list held no entry for it.
		File fileDelete = new File(CMTool.DOWNLOAD_DIR, szFilename);
		if (fileDelete.exists()) {
			fileDelete.delete();
		}
	}
	
	public void DeleteGroupFile(long fileId, long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP", "DELETE_FILE_ITEM", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("fileid", fileId);
		outPacket.PutAttribUL("groupid", ulGroupID);
		
		m_application.SendCmdPacket(outPacket);
	}
	
	/**
	 * Asks for the entries of one folder (parentid) in a group; OnC2SReceivedPacket ignores
	 * XNS_GROUP, so this class never handles the reply.
	 */
	public void GetGroupFile(long ulGroupID, long newParent) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP", "FETCH_FILE_LIST", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttribUL("parentid", newParent);
		
		m_application.SendCmdPacket(outPacket);
	}
	
	/**
	 * Asks the file server to delete a stored file; when the reply is ok, OnDeleteReq then removes
	 * the group's listing entry.
	 */
	public void DeleteUserFile(ImsFileItem userItem) {
		CmdPacket outPacket = new CmdPacket("XNS_FS", "DELETE_REQ", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("groupid", userItem.m_ulGroupID);
		outPacket.PutAttribUL("userid", userItem.m_ulUserID);
		outPacket.PutAttribUL("fileid", userItem.m_ulFileID);
		
		String str = userItem.m_szFileName;
		if ((ROOT_FILE == null) || (!ROOT_FILE.contains("\\"))) {
			outPacket.PutAttrib("filename", str);
		}else{
			outPacket.PutAttrib("filename", ROOT_FILE + str);
		}
		
		m_application.SendCmdPacket(outPacket);
	}
	
	/**
	 * Registers an uploaded file in the group listing as filetype 0; OnUpdateCloud registers
	 * folders as filetype 1.
	 */
	public void AddGroupFileItem(String szFileName, long ulFileLength, long newParent, long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP", "GROUP_FILE_ITEM", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("filename", szFileName);
		outPacket.PutAttribUL("filelength", ulFileLength);
		outPacket.PutAttribUL("parentid", newParent);
		outPacket.PutAttribUL("filetype", 0L);
		outPacket.PutAttribUL("groupid", ulGroupID);
		
		m_application.SendCmdPacket(outPacket);
	}
	/**
	 * 添加文件夹
	 */
	public void AddNewFile(String szFolderName, String szFolderPath, long newParent, long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_FS", "ADD_FOLDER", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("foldername", szFolderName);
		outPacket.PutAttrib("folderpath", szFolderPath);
		outPacket.PutAttribUL("parentid", newParent);
		outPacket.PutAttribUL("groupid", ulGroupID);

		m_application.SendCmdPacket(outPacket);
		
	}

	/**
	 * 通知操作系统，下载完成了一个文件。
	 * @param szFileName
	 */
	public void NotifyDownloadFinish(String szFileName) {
		m_application.NotifyFile(szFileName, "group");
	}

	/**
	 * Acts only on XNS_FS packets; other namespaces and unknown commands are dropped without a
	 * reply.
	 */
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();


		if (szXNS.equals("XNS_FS")) {
			if (szCmd.equals("DOWNLOAD_REQ")) {
				OnDownloadReq(InCmdPacket);
			} else if (szCmd.equals("DOWNLOAD_DATA")) {
				OnDownloadData(InCmdPacket);
			} else if (szCmd.equals("UPLOAD_REQ")) {
				OnUploadReq(InCmdPacket);
			} else if (szCmd.equals("UPLOAD_DATA")) {
				OnUploadData(InCmdPacket);
			} else if (szCmd.equals("UPLOAD_OVER")) {
				OnUploadOver(InCmdPacket);
			} else if (szCmd.equals("DELETE_REQ")) {
				OnDeleteReq(InCmdPacket);
			} else if (szCmd.equals("ADD_FOLDER")) {
				OnUpdateCloud(InCmdPacket);
			}
		}
	}

	/**
	 * Copies name, parent and group from the reply into a listing entry of filetype 1; the reply's
	 * errcode is not checked.
	 */
	private void OnUpdateCloud(CmdPacket inCmdPacket) {
		CmdPacket outPacket = new CmdPacket("XNS_GROUP", "GROUP_FILE_ITEM", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("filename", inCmdPacket.GetAttrib("foldername"));
		outPacket.PutAttribUL("parentid", inCmdPacket.GetAttribUL("parentid"));
		outPacket.PutAttribUL("filetype", 1L);
		outPacket.PutAttribUL("groupid", inCmdPacket.GetAttribUL("groupid"));
		m_application.SendCmdPacket(outPacket);
	}

	private void OnDeleteReq(CmdPacket inCmdPacket) {
		// Only an "ok" reply removes the listing entry; any other value leaves it in place and
		// sends nothing.
		if (inCmdPacket.GetAttrib("errcode").equals("ok")) {
			CmdPacket outPacket = new CmdPacket("XNS_GROUP", "DELETE_FILE_ITEM", GetLocalUserID(), GetLocalUserID());
			outPacket.PutAttribUL("fileid", inCmdPacket.GetAttribUL("fileid"));
			outPacket.PutAttribUL("groupid", inCmdPacket.GetAttribUL("groupid"));
			SendCmdPacket(outPacket);
		}
	}

	/**
	 * An "error" reply cancels the matching session; any other errcode lets it go on requesting
	 * data.
	 */
	private void OnDownloadReq(CmdPacket inCmdPacket) {
		String szFilename = inCmdPacket.GetAttrib("filename");
		if (szFilename != null) {
			if (szFilename.contains("\\")) {
				szFilename = szFilename.substring(szFilename.lastIndexOf("\\") + 1, szFilename.length());
			}
		}
		GroupFileDownloadSession session = GetFileDownloadSession(szFilename);
		if (session != null) {
			if (inCmdPacket.GetAttrib("errcode").equals("error")) {
				session.Cancel();
			}
			else {
				session.ContinueToGetData();
			}
		}
	}

	private void OnDownloadData(CmdPacket inCmdPacket) {
		String szFilename = inCmdPacket.GetAttrib("filename");
		if (szFilename != null) {
			if (szFilename.contains("\\")) {
				szFilename = szFilename.substring(szFilename.lastIndexOf("\\") + 1, szFilename.length());
			}
		}
		GroupFileDownloadSession session = GetFileDownloadSession(szFilename);
		if (session != null) {
			// Data arriving for an unknown name, or a packet without a data block, is dropped.
			ByteBuffer buff = inCmdPacket.GetAttribDT();
			if (buff != null)
				session.RecvData(buff);
		}
	}

	/**
	 * Only error replies lead to action, since a successful request continues through UPLOAD_DATA.
	 * Every error cancels and removes the session; two known reasons also show a toast.
	 */
	private void OnUploadReq(CmdPacket inCmdPacket) {
		String szFilename = inCmdPacket.GetAttrib("filename");
		GroupFileUploadSession session = GetFileUploadSession(szFilename);
		if (session != null) {
			if (inCmdPacket.GetAttrib("errcode").equals("error")) {
				if (inCmdPacket.GetAttrib("err").equals("file_exist")) {
					Toast.makeText(m_context, "该文件已存在网盘中", Toast.LENGTH_SHORT).show();
					session.Cancel(inCmdPacket.GetAttribUL("groupid"));
				} else if (inCmdPacket.GetAttrib("err").equals("dir_error")) {
					Toast.makeText(m_context, "该文件目录有问题", Toast.LENGTH_SHORT).show();
					session.Cancel(inCmdPacket.GetAttribUL("groupid"));
				} else {
					session.Cancel(inCmdPacket.GetAttribUL("groupid"));
				}
			}
		}
	}

	private void OnUploadData(CmdPacket inCmdPacket) {
		String szFilename = inCmdPacket.GetAttrib("filename");
		GroupFileUploadSession session = GetFileUploadSession(szFilename);
		if (session != null) {
			// On the first chunk request it opens GroupFileLocalActivity with type false and
			// finishes the current screen; every chunk request still goes to the session below.
			if (!m_isUpload) {
				m_isUpload = true;
				Toast toast = Toast.makeText(m_context, "文件开始上传", Toast.LENGTH_SHORT);
				toast.show();
				Intent intent = new Intent(m_context, GroupFileLocalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("type", false);
				m_context.startActivity(intent);
				m_context.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				m_context.finish();
			}
			session.ContinueToSendData(inCmdPacket);
		}
	}

	private void OnUploadOver(CmdPacket inCmdPacket) {
		String szFilename = inCmdPacket.GetAttrib("filename");
		GroupFileUploadSession session = GetFileUploadSession(szFilename);
		if (session != null) {
			// Finish registers the file in the group listing and removes the session.
			session.Finish(inCmdPacket);
		}
	}

	/**
	 * Directories and ".tp.data" partial-data files are skipped. Each ".properties" file describes
	 * an unfinished download, and every other file counts as a completed download.
	 */
	private void ScanDownloadPath() {
		File[] fileDownloads = m_fileDownloadPath.listFiles();
		for (File file : fileDownloads) {
			if (file.isDirectory() || file.getName().endsWith(".tp.data"))
				continue;

			if (file.getName().endsWith(".properties")) {
				Properties prop = new Properties();
				try {
					prop.load(new FileInputStream(file));
					// Records of other users stay on disk but are not loaded. A record without a
					// userid throws, and the final catch handles it. A session is rebuilt only if
					// its "<filename>.tp.data" file still exists.
					if (prop.get("userid").equals(String.valueOf(m_application.GetLocalUserID()))) {
						File fileData = new File(CMTool.DOWNLOAD_DIR, prop.getProperty("filename")+ ".tp.data");
						if (fileData.exists()) {
							GroupFileDownloadSession session = new GroupFileDownloadSession(this, prop, fileData, file);
							m_listDownloadSession.add(session);
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				m_listDownloadFile.add(file);
			}
		}

		// Sorts newest first, so the list reads from the latest download down.
		Collections.sort(m_listDownloadFile, new MyDownloadFileComparator());
	}

	/**
	 * Only ".upload.properties" records are read. A session is rebuilt when the owner is the local
	 * user and the source file at "filepath" still exists. There is no catch-all here, so a
	 * runtime exception reaches InitAppData.
	 */
	private void ScanUploadTempPath() {
		//获取文件列表
		File[] fileList = m_fileUploadTempPath.listFiles();
		for (File file : fileList) {
			if (file.isDirectory()) continue;
			if (file.getName().endsWith(".upload.properties")) {
				Properties prop = new Properties();
				try {
					prop.load(new FileInputStream(file));
					if (prop.get("userid").equals(String.valueOf(m_application.GetLocalUserID()))) {
						File fileUpload = new File(prop.getProperty("filepath"));
						if (fileUpload.exists()) {
							GroupFileUploadSession session = new GroupFileUploadSession(this, prop, fileUpload, file);
							m_listUploadSession.add(session);
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// 按修改时间从新到旧排序
	private class MyDownloadFileComparator implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			// The arguments are swapped to sort in descending order: a file with timestamp 200
			// sorts before one with 100.
			return Long.compare(rhs.lastModified(), lhs.lastModified());
		}
	}
}
