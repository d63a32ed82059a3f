/*
 * Downloads one file from the server in 4096-byte chunks, appending each chunk to a temporary file
 * in CMTool.DOWNLOAD_DIR and writing a properties file so the task can be rebuilt later. Start or
 * Resume opens the append stream and sends a DOWNLOAD_REQ command. After that, each chunk passed
 * to RecvData is written and answered with a DOWNLOAD_DATA request for the next chunk, until the
 * byte count reaches the file length. Finish then renames the temporary file, while Cancel deletes
 * both files. Both remove the session from the manager's list.
 */
package cn.zh.personal;

import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.FileMgrCImpl;
import cn.zh.data.ImsFileItem;
import cn.zh.data.ImsNewsFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

public class FileDownloadSession {
	private FileMgrCImpl m_fileMgr;
	public long m_ulFileLength; //文件的总字节数
	public long m_ulNewsId; //文件所属的新闻Id(如果Id为0则表明这是一个用户上传的普通文件而非新闻文件)
	public String m_szFileName; //要下载的文件名称
	public int m_nDoneLength; //目前文件已下载成功的文件字节数
	
	public long m_nSpeed; //当前文件的下载速度
	public long m_nLastDoneLength; //上一次(一秒前的)文件下载字节数
	private boolean m_bIsPause; //下载任务是否暂停
	
	/**
	 * Chunk size requested from the server on each DOWNLOAD_DATA command.
	 */
	private static final int MAX_DATA_SIZE = 1024*4;
	private Properties m_prop; //属性文件，用来保存下载任务的属性(包括文件长度，文件名，用户id等信息)
	private File m_fileDownload; //下载中的临时文件(下载的文件数据写入这个文件)
	private File m_fileProp; //下载任务的属性文件
	private BufferedOutputStream m_bufferedOS;
	private String m_szXNS; //文件下载时候使用的数据包信平名称(上传的普通文件与上传的新闻文件所使用的信平名称是不一样的)

	// 初始化一个上传的普通文件下载任务
	public FileDownloadSession(FileMgrCImpl fileMgr, ImsFileItem fileItem) {
		m_fileMgr = fileMgr;
		// New sessions start paused, so no data flows until Start or Resume is called.
		m_bIsPause = true;
		m_szXNS = "XNS_FS_UF";
		m_szFileName = fileItem.m_szFileName;
		m_ulFileLength = fileItem.m_ulFileLength;
		m_ulNewsId = 0;
		// Writes the task properties at once, so the third constructor can rebuild the session
		// from that file.
		StoreProp();
	}

	// 初始化一个新闻文件下载任务
	public FileDownloadSession(FileMgrCImpl fileMgr, ImsNewsFile fileItem) {
		m_fileMgr = fileMgr;
		m_bIsPause = true;
		m_szXNS = "XNS_FS_NF";
		m_szFileName = fileItem.m_strFileName;
		m_ulFileLength = fileItem.m_ulFileLength;
		m_ulNewsId = fileItem.m_ulNewsID;
		StoreProp();
	}

	// 根据属性文件(prop)，以及下载保存文件(fileData)，配置文件(fileProp)来初始化一个下载任务
	public FileDownloadSession(FileMgrCImpl fileMgr,
							   Properties prop, File fileData, File fileProp) {
		m_fileMgr = fileMgr;
		m_bIsPause = true;
		m_prop = prop;
		m_fileDownload = fileData;
		m_fileProp = fileProp;
		
		m_szFileName = m_prop.getProperty("filename");
		m_ulFileLength = Long.parseLong(m_prop.getProperty("filelength"));
		m_ulNewsId = Long.parseLong(m_prop.getProperty("newsid"));
		// The size of the partial file is the resume point, so later requests continue after the
		// bytes already saved.
		m_nDoneLength = (int) m_fileDownload.length();
		if (m_ulNewsId == 0) { //newsid为0表示这是一个上传的普通文件
			m_szXNS = "XNS_FS_UF";
		} else {
			m_szXNS = "XNS_FS_NF";
		}
	}

	// 文件下载任务是否暂停
	public boolean IsPause() {
		return m_bIsPause;
	}

	// 开始下载
	public void Start() {
		// Setting the pause flag first makes Resume's guard pass even if the session was already
		// running.
		m_bIsPause = true;
		Resume();
	}

	// 暂停下载
	public void Pause() {
		m_bIsPause = true;
	}

	// 继续下载
	public void Resume() {
		// The guard means a running session is not reopened and does not resend the request.
		if (m_bIsPause) {
			m_bIsPause = false;
			if (m_fileDownload == null) {
				m_fileDownload = new File(CMTool.DOWNLOAD_DIR, m_szFileName + ".tp.data");
			}

			try {
				if (m_bufferedOS == null) {
					// Append mode keeps bytes saved by an earlier run. The stream is opened only
					// once and is reused across pause and resume.
					m_bufferedOS = new BufferedOutputStream(new FileOutputStream(m_fileDownload, true));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				m_bIsPause = true;
				return;
			}
			
			// The first request goes out only after the stream is open; on failure the session
			// returns to paused and nothing is sent.
			SendRequest();
		}
	}

	// 取消下载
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
			if (m_fileDownload != null) {
				m_fileDownload.delete();
			}
			// The properties file is deleted and the session removed even when closing the stream
			// throws.
			m_fileProp.delete();
			m_fileMgr.GetFileDownloadSessionList().remove(this);
		}
	}

	// 请求下一块文件数据，已暂停时只刷新写入缓冲
	public void ContinueToGetData() {
		if (!m_bIsPause) {
			// The 8-byte little-endian payload holds the current byte count followed by the chunk
			// size, e.g. 12288 then 4096.
			ByteBuffer data = ByteBuffer.allocate(8);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.putInt(m_nDoneLength);
			data.putInt(MAX_DATA_SIZE);
			SendData(data);
		} else {
			try {
				m_bufferedOS.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 从服务器端接受文件数据命令，并写入到SD卡
	public void RecvData(ByteBuffer data) {
		((Buffer) data).flip();
		((Buffer) data).limit(data.capacity());
		data.order(ByteOrder.LITTLE_ENDIAN);
		// The buffer was flipped and its limit reset to capacity so reading starts at 0. The first
		// int is read and skipped, and the second gives the number of payload bytes that follow.
		data.getInt();
		int nReadLength = data.getInt();
		// A length that is negative or larger than the remaining bytes is ignored without writing
		// data or requesting more.
		if (nReadLength < 0 || nReadLength > data.remaining()) {
			return;
		}

		byte dst[] = new byte[nReadLength];
		data.get(dst, 0, dst.length);
		if (!WriteDataToFile(dst))
			return;

		m_nDoneLength += nReadLength;
		// Below the total length the next chunk is requested; otherwise the download is completed.
		if (m_nDoneLength < m_ulFileLength) {
			ContinueToGetData();
		} else {
			Finish();
		}
	}

	// 存储下载任务的配置文件(文件名，文件长度，用户id等信息)
	private void StoreProp() {
		if (m_prop == null) {
			m_prop = new Properties();
		}
		// These keys are the ones the restoring constructor reads back, except userid.
		m_prop.setProperty("userid", String.valueOf(m_fileMgr.GetLocalUserID()));
		m_prop.setProperty("filename", m_szFileName);
		m_prop.setProperty("filelength", String.valueOf(m_ulFileLength));
		m_prop.setProperty("newsid", String.valueOf(m_ulNewsId));

		m_fileProp = new File(CMTool.DOWNLOAD_DIR, m_szFileName + ".properties");
		try {
			m_prop.store(new FileOutputStream(m_fileProp), "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 发送文件下载任务的首次请求数据命令到服务器
	private void SendRequest() {
		// Only the first request carries the total file length; later data commands carry just the
		// name, user and optional news id.
		CmdPacket sndPacket = new CmdPacket(m_szXNS, "DOWNLOAD_REQ", m_fileMgr.GetLocalUserID(), m_fileMgr.GetLocalUserID());
		sndPacket.PutAttrib("filename", m_szFileName);
		sndPacket.PutAttribUL("filelength", m_ulFileLength);
		sndPacket.PutAttribUL("userid", m_fileMgr.GetLocalUserID());
		if (m_ulNewsId != 0) {
			sndPacket.PutAttribUL("newsid", m_ulNewsId);
		}

		m_fileMgr.SendCmdPacket(sndPacket);
	}

	// 发送文件下载命令数据包
	private void SendData(ByteBuffer data) {
		CmdPacket sndPacket = new CmdPacket(m_szXNS, "DOWNLOAD_DATA", m_fileMgr.GetLocalUserID(), m_fileMgr.GetLocalUserID());
		sndPacket.PutAttrib("filename", m_szFileName);
		sndPacket.PutAttribUL("userid", m_fileMgr.GetLocalUserID());
		if (m_ulNewsId != 0) {
			sndPacket.PutAttribUL("newsid", m_ulNewsId);
		}
		sndPacket.PutAttribDT(data);
		
		m_fileMgr.SendCmdPacket(sndPacket);
	}

	// 往本地文件写入下载数据
	private boolean WriteDataToFile(byte[] data) {
		try {
			// A write failure pauses the session, so RecvData stops without counting the bytes or
			// requesting more.
			m_bufferedOS.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Pause();
			return false;
		}
	}

	// 文件下载完成后做相应的处理
	private void Finish() {
		try {
			m_bufferedOS.flush();
			m_bufferedOS.close();
			File fileDone = new File(CMTool.DOWNLOAD_DIR, m_szFileName);
			// If the rename fails, the stream is already closed, so it is cleared and the session
			// paused; a later Resume opens a new append stream.
			if (!m_fileDownload.renameTo(fileDone)) {
				m_bufferedOS = null;
				Pause();
				return;
			}
			m_fileProp.delete();
			// The finished file goes to the front of the download list, which puts it at the top
			// of the finished page.
			m_fileMgr.GetDownloadFileList().add(0, fileDone);
			m_fileMgr.GetFileDownloadSessionList().remove(this);
			m_fileMgr.NotifyDownloadFinish(m_szFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
