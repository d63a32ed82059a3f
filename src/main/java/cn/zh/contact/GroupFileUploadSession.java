/*
 * Uploads one local file into group storage in chunks that the server requests. A session is
 * created from a File, which writes a ".upload.properties" record to the upload temp directory, or
 * it is rebuilt from such a record. Start or Resume opens the file read-only and sends UPLOAD_REQ.
 * The manager then passes in each UPLOAD_DATA request, and ContinueToSendData reads the requested
 * range and sends it back. Cancel and Finish close the file, take the session off the manager's
 * list and delete the record.
 */
package cn.zh.contact;

import android.widget.Toast;

import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

public class GroupFileUploadSession {

	private GroupFileMgrCImpl m_fileGroupMgr;
	private File m_fileUpload;
	private File m_fileProp;
	private Properties m_prop;
	private RandomAccessFile m_randomAccess;
	public long m_ulFileLength = 0;
	public String m_szFileName;
	/**
	 * End offset of the most recent chunk sent, used as progress against m_ulFileLength.
	 */
	public int m_nDoneLength = 0;
	public long m_nSpeed = 0;
	public long m_nLastDoneLength = 0;

	/**
	 * Starts true so that the first Start or Resume opens the file and sends the request; while it
	 * is true, chunk requests are ignored.
	 */
	private boolean m_bIsPause = true;

	public GroupFileUploadSession(GroupFileMgrCImpl fileGroupMgr, File fileSrc, long ulGroupID) {
		m_fileGroupMgr = fileGroupMgr;
		m_fileUpload = fileSrc;
		m_szFileName = fileSrc.getName();
		m_ulFileLength = fileSrc.length();
		StoreProp(ulGroupID);
	}

	/**
	 * Used when a session is rebuilt from a scanned record; it reuses that record and does not
	 * write a new one.
	 */
	public GroupFileUploadSession(GroupFileMgrCImpl fileGroupMgr, Properties prop, File fileUpload, File fileProp) {
		m_fileGroupMgr = fileGroupMgr;
		m_fileUpload = fileUpload;
		m_fileProp = fileProp;
		m_prop = prop;

		m_szFileName = m_fileUpload.getName();
		m_ulFileLength = m_fileUpload.length();
	}

	public boolean IsPause() {
		return m_bIsPause;
	}

	public void Start(long ulGroupID) {
		// Set to true first so that Resume always proceeds and sends a fresh UPLOAD_REQ.
		m_bIsPause = true;
		Resume(ulGroupID);
	}

	public void Pause(long ulGroupID) {
		// Marked paused before UPLOAD_STOP goes out, so chunk requests that arrive later are
		// ignored; the file stays open for a later Resume.
		m_bIsPause = true;
		CmdPacket outPacket = new CmdPacket("XNS_FS", "UPLOAD_STOP", m_fileGroupMgr.GetLocalUserID(), m_fileGroupMgr.GetLocalUserID());
		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttribUL("userid", m_fileGroupMgr.GetLocalUserID());
		outPacket.PutAttrib("filename", m_szFileName);
		m_fileGroupMgr.SendCmdPacket(outPacket);
	}

	public void Resume(long ulGroupID) {
		if (m_bIsPause) {
			m_bIsPause = false;

			try {
				// Reuses a handle kept open across a pause, so a resume does not reopen the file.
				if (m_randomAccess == null) {
					m_randomAccess = new RandomAccessFile(m_fileUpload, "r");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			SendRequest(ulGroupID);
		}
	}

	/**
	 * The finally block removes the session and deletes its record even if closing the file fails.
	 */
	public void Cancel(long ulGroupID) {
		Pause(ulGroupID);
		try {
			if (m_randomAccess != null) {
				m_randomAccess.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			m_fileGroupMgr.GetFileUploadSessionList().remove(this);
			m_fileProp.delete();
		}
	}

	public void Finish(CmdPacket inCmdPacket) {
		try {
			m_randomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Registers the file in the group listing using the parent and group from the server's
			// reply. The toast uses the application context because the upload screen may already
			// be finished.
			m_fileGroupMgr.AddGroupFileItem(m_szFileName, m_ulFileLength, inCmdPacket.GetAttribUL("parentid"), inCmdPacket.GetAttribUL("groupid"));
			m_fileGroupMgr.GetFileUploadSessionList().remove(this);
			m_fileProp.delete();
			Toast toast = Toast.makeText(m_fileGroupMgr.m_application, m_szFileName + "上传完成", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void ContinueToSendData(CmdPacket inCmdPacket) {
		if (m_bIsPause) {
			return;
		}

		ByteBuffer buff = inCmdPacket.GetAttribDT();
		if (buff == null) {
			Cancel(inCmdPacket.GetAttribUL("groupid"));
		} else {
			// The limit is widened to capacity, then two little-endian ints, start offset and
			// requested length, are read from the current position.
			buff.limit(buff.capacity());
			buff.order(ByteOrder.LITTLE_ENDIAN);
			int nStartPos = buff.getInt();
			int nNeedReadLength = buff.getInt();

			try {
				long lFileLength = m_randomAccess.length();
				// Negative values or a start past the end cancel the whole upload; a start equal
				// to the length is allowed and yields an empty chunk.
				if (nStartPos < 0 || nNeedReadLength < 0 || nStartPos > lFileLength) {
					Cancel(inCmdPacket.GetAttribUL("groupid"));
					return;
				}
				// Clamped to what is left: with a 1000-byte file, start 900 and 300 requested, 100
				// bytes are read.
				nNeedReadLength = (int) Math.min((long) nNeedReadLength, lFileLength - nStartPos);

				byte[] bytes = new byte[nNeedReadLength];
				int nReadLength = 0;
				int nReadLengthPerTime = 0;
				m_randomAccess.seek(nStartPos);
				// read may return fewer bytes than asked for, so the loop keeps going until the
				// range is filled or EOF is reached.
				while (nReadLength < nNeedReadLength
						&& (nReadLengthPerTime = m_randomAccess.read(bytes, nReadLength, nNeedReadLength - nReadLength)) != -1) {
					nReadLength += nReadLengthPerTime;
				}

				// The reply has an 8-byte header (start and bytes actually read) and then the
				// data, so the server can place the chunk.
				ByteBuffer buffToSend = ByteBuffer.allocate(nNeedReadLength + 8);
				buffToSend.order(ByteOrder.LITTLE_ENDIAN);
				buffToSend.putInt(nStartPos);
				buffToSend.putInt(nReadLength);
				buffToSend.put(bytes, 0, nReadLength);

				long ulGroupID = inCmdPacket.GetAttribUL("groupid");
				SendData(buffToSend, ulGroupID);

				m_nDoneLength = nStartPos + nReadLength;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The record lets ScanUploadTempPath rebuild the session later: userid filters by owner and
	 * filepath reopens the source. It is named after the file, so uploads with the same name share
	 * one record.
	 */
	private void StoreProp(long ulGroupID) {
		if (m_prop == null) {
			m_prop = new Properties();
		}
		m_prop.setProperty("userid", String.valueOf(m_fileGroupMgr.GetLocalUserID()));
		m_prop.setProperty("filepath", m_fileUpload.getAbsolutePath());
		m_fileProp = new File(CMTool.UPLOAD_TEMP_DIR, m_szFileName + ".upload.properties");
		try {
			m_prop.store(new FileOutputStream(m_fileProp), "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 向远程服务器发送请求。
	private void SendRequest(long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_FS", "UPLOAD_REQ", m_fileGroupMgr.GetLocalUserID(), m_fileGroupMgr.GetLocalUserID());
		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribUL("filelength", m_ulFileLength);
		outPacket.PutAttribUL("userid", m_fileGroupMgr.GetLocalUserID());

		m_fileGroupMgr.SendCmdPacket(outPacket);
	}

	// 向远程程序发送数据。
	private void SendData(ByteBuffer buff, long ulGroupID) {
		CmdPacket outPacket = new CmdPacket("XNS_FS", "UPLOAD_DATA", m_fileGroupMgr.GetLocalUserID(), m_fileGroupMgr.GetLocalUserID());
		outPacket.PutAttribUL("groupid", ulGroupID);
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribDT(buff);

		m_fileGroupMgr.SendCmdPacket(outPacket);
	}
}
