/*
 * Downloads one group or news file in fixed-size chunks over command packets, appending each chunk
 * to a temporary ".tp.data" file in the download directory. A new session saves its file name,
 * length, news id and group id to a properties file. The constructor that takes those properties
 * rebuilds a session and takes its progress from the temp file's size. Resume opens the temp file
 * for appending and sends a download request. Each RecvData call writes one chunk and then either
 * asks for the next or calls Finish, which renames the file and drops the session from the
 * manager's list.
 */
package cn.zh.contact;

import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.data.ImsFileItem;
import cn.zh.data.ImsNewsFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

public class GroupFileDownloadSession {
	/**
	 * Chunk size asked for in each data request; RecvData still writes whatever length the reply
	 * states.
	 */
	private static final int MAX_DATA_SIZE	= 4096;

	/**
	 * Starts true so the first Resume, reached through Start, passes its paused check and sends
	 * the request.
	 */
	private boolean				m_bIsPause		= true;
	private GroupFileMgrCImpl	m_fileGroupMgr	= null;
	private String				m_szXNS;

	public String				m_szFileName;
	public long					m_ulFileLength	= 0;
	public long					m_ulNewsId		= 0;
	public long					m_ulGroupID		= 0;

	private Properties			m_prop;
	private File				m_fileDownload;
	// 从准备下载文件开始到目前为止的总长度
	public int					m_nDoneLength	= 0;
	// 以下两个变量用于统计下载速度
	public long					m_nSpeed		= 0;
	public long					m_nLastDoneLength = 0;

	private File				m_fileProp;

	private BufferedOutputStream		m_bufferedOS;

	public GroupFileDownloadSession(GroupFileMgrCImpl fileGroupMgr,
			ImsFileItem fileItem) {
		m_fileGroupMgr = fileGroupMgr;// 群文件管理类
		m_szXNS = "XNS_FS";
		m_szFileName = fileItem.m_szFileName;// 文件名
		m_ulFileLength = fileItem.m_ulFileLength;// 文件长度
		m_ulGroupID = fileItem.m_ulGroupID;// 组id
		m_ulNewsId = 0;
		// Runs after the fields are set because it may prefix m_szFileName with the root folder
		// and then saves these values.
		StoreProp();
	}

	public GroupFileDownloadSession(GroupFileMgrCImpl fileGroupMgr,
			ImsNewsFile fileItem) {
		m_fileGroupMgr = fileGroupMgr;
		m_szXNS = "XNS_FS";
		m_szFileName = fileItem.m_strFileName;
		m_ulFileLength = fileItem.m_ulFileLength;
		m_ulNewsId = fileItem.m_ulNewsID;
		StoreProp();
	}

	public GroupFileDownloadSession(GroupFileMgrCImpl fileGroupMgr,
			Properties prop, File fileData, File fileProp) {
		m_fileGroupMgr = fileGroupMgr;
		m_prop = prop;
		m_fileDownload = fileData;
		m_fileProp = fileProp;
		m_szFileName = m_prop.getProperty("filename");
		m_ulFileLength = Long.parseLong(m_prop.getProperty("filelength"));
		m_ulNewsId = Long.parseLong(m_prop.getProperty("newsid"));
		m_ulGroupID = Long.parseLong(m_prop.getProperty("groupid"));
		// Progress is the number of bytes already in the temp file, so the next request continues
		// right after them.
		m_nDoneLength = (int) m_fileDownload.length();
		if (m_ulNewsId == 0)
			m_szXNS = "XNS_FS";
		else
			m_szXNS = "XNS_FS";
	}

	public boolean IsPause() {
		return m_bIsPause;
	}

	public void Start() {
		// Forcing the paused state makes Resume open the stream and send the request even when the
		// session was already running.
		m_bIsPause = true;
		Resume(m_ulGroupID);
	}

	public void Pause() {
		m_bIsPause = true;
	}

	public void Resume(long ulGroupId) {
		// Only a session without a group id adopts the caller's; other sessions keep their own.
		if (m_ulGroupID == 0)
			m_ulGroupID = ulGroupId;
		if (m_bIsPause) {
			m_bIsPause = false;
			if (m_fileDownload == null) {
				m_fileDownload = new File(CMTool.DOWNLOAD_DIR, m_szFileName
						+ ".tp.data");
			}
			try {
				// Append mode keeps bytes from an earlier run, matching m_nDoneLength, and an
				// existing stream is reused; if the file cannot be opened the session returns to
				// paused without sending.
				if (m_bufferedOS == null)
					m_bufferedOS = new BufferedOutputStream(
							new FileOutputStream(m_fileDownload, true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				m_bIsPause = true;
				return;
			}
			SendRequest();
		}
	}

	public void Cancel() {
		Pause();
		try {
			if (m_bufferedOS != null) {
				m_bufferedOS.flush();
				m_bufferedOS.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (m_fileDownload != null)
				m_fileDownload.delete();
			m_fileProp.delete();
			m_fileGroupMgr.GetFileDownloadSessionList().remove(this);
		}
	}

	public void ContinueToGetData() {
		// 如果处于暂停状态，就不再向对方申请数据了，但是要保存已经接收过的数据
		if (!m_bIsPause) {
			// The request body is two little-endian ints, the offset to read from (bytes done so
			// far) and the chunk size.
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(m_nDoneLength);
			bb.putInt(MAX_DATA_SIZE);
			SendData(bb);
		} else {
			try {
				// Flushing while paused puts received bytes on disk, so a later restore reads the
				// right length.
				m_bufferedOS.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void RecvData(ByteBuffer bb) {
		// 从头开始读数据
		bb.flip();
		// 然后设置limit为整个的长度
		bb.limit(bb.capacity());
		// 由于要以小端的方式读，必须重新设置bb的endian
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// 跳过偏移量
		bb.getInt();
		// 再读一个整形得到实际要读的文件数据长度
		int nReadLength = bb.getInt();
		// The reply body mirrors the request: an offset int, skipped above, then the length, then
		// that many file bytes.
		byte[] data = new byte[nReadLength];
		bb.get(data, 0, data.length);
		// A failed write has already paused the session, and m_nDoneLength is left unchanged.
		if (!WriteDataToFile(data))
			return;
		m_nDoneLength += nReadLength;
		// For a 10000-byte file with replies of 4096, 4096 and 1808 bytes, the count goes 4096 and
		// 8192 (each below 10000, so more is requested) and then 10000, which calls Finish.
		if (m_nDoneLength < m_ulFileLength) {
			ContinueToGetData();
		} else {
			Finish();
		}
	}

	private void StoreProp() {
		if (m_prop == null) {
			m_prop = new Properties();
		}
		m_prop.setProperty("userid", String
				.valueOf(m_fileGroupMgr.GetLocalUserID()));
		// With a root of "docs" and name "a.txt" the name becomes "docs\a.txt"; a root that
		// already contains a backslash is joined without adding one.
		if (!GroupFileMgrCImpl.ROOT_FILE.equals("")) {			
			if (GroupFileMgrCImpl.ROOT_FILE.contains("\\")) {
				m_szFileName =GroupFileMgrCImpl.ROOT_FILE + m_szFileName;
			}else{
				m_szFileName = GroupFileMgrCImpl.ROOT_FILE + "\\" + m_szFileName;
			}
		}
		m_prop.setProperty("filename", m_szFileName);// 文件名
		m_prop.setProperty("filelength", String.valueOf(m_ulFileLength));// 文件长度
		m_prop.setProperty("newsid", String.valueOf(m_ulNewsId));// 消息编号
		m_prop.setProperty("groupid", String.valueOf(m_ulGroupID));// 组编号

		// The properties file sits in the download directory, named after the possibly prefixed
		// file name plus ".properties".
		m_fileProp = new File(CMTool.DOWNLOAD_DIR, m_szFileName + ".properties");
		try {
			m_prop.store(new FileOutputStream(m_fileProp), "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void SendRequest() {
		CmdPacket outPacket = new CmdPacket(m_szXNS, "DOWNLOAD_REQ",
				m_fileGroupMgr.GetLocalUserID(), m_fileGroupMgr
						.GetLocalUserID());
		outPacket.PutAttribUL("groupid", m_ulGroupID);// 组编号
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribUL("filelength", m_ulFileLength);

		m_fileGroupMgr.SendCmdPacket(outPacket);
	}

	private void SendData(ByteBuffer bb) {
		CmdPacket outPacket = new CmdPacket(m_szXNS, "DOWNLOAD_DATA",
				m_fileGroupMgr.GetLocalUserID(), m_fileGroupMgr
						.GetLocalUserID());
		outPacket.PutAttribUL("groupid", m_ulGroupID);// 组编号
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribUL("userid", m_fileGroupMgr.GetLocalUserID());
		outPacket.PutAttribDT(bb);

		m_fileGroupMgr.SendCmdPacket(outPacket);
	}

	/**
	 * On a write error the session pauses and returns false, so the caller neither counts the
	 * chunk nor requests more.
	 */
	private boolean WriteDataToFile(byte[] data) {
		try {
			m_bufferedOS.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Pause();
			return false;
		}
	}

	private void Finish() {
		try {
			m_bufferedOS.flush();
			m_bufferedOS.close();

			// 将文件从未完成区移到下载区中
			File fileDone = new File(CMTool.DOWNLOAD_DIR, m_szFileName);
			// If the rename fails, the closed stream is dropped so a later Resume opens a new one,
			// and the session stays paused.
			if (!m_fileDownload.renameTo(fileDone)) {
				m_bufferedOS = null;
				Pause();
				return;
			}
			// 删除描述文件
			m_fileProp.delete();
			// 将文件添加到下载文件列表中
			m_fileGroupMgr.GetDownloadFileList().add(0, fileDone);
			// 从下载文件会话列表中删除
			m_fileGroupMgr.GetFileDownloadSessionList().remove(this);
			// 通知程序下载完成
			m_fileGroupMgr.NotifyDownloadFinish(m_szFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
