/*
 * Uploads one local file in blocks that the server asks for. A new session writes a
 * .upload.properties record with the user ID and the file path, and a session rebuilt from such a
 * record skips that step. Start or Resume opens the file read-only and sends UPLOAD_REQ. Each
 * UPLOAD_DATA reply, routed here by FileMgrCImpl, names a block that ContinueToSendData reads and
 * sends back. Finish or Cancel closes the file, removes the session from the manager's list and
 * deletes the record.
 */
package cn.zh.app;

import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

public class FileUploadSession 
{
	public String m_szFileName;
	public long m_ulFileLength;
	/**
	 * Set to the end of the last block sent rather than summed over blocks.
	 */
	public int m_nDoneLength;
	public long m_nSpeed;
	public long m_nLastDoneLength;
	
	private FileMgrCImpl m_fileMgr;
	private Properties m_prop;
	private File m_fileUpload;
	private File m_fileProp;
	private RandomAccessFile m_randomAccess;
	
	private boolean m_bIsPause;
	
	public FileUploadSession(FileMgrCImpl fileMgr, File file) 
	{
		m_ulFileLength = 0;
		m_nDoneLength = 0;
		m_nSpeed = 0;
		m_nLastDoneLength = 0;
		// Sessions begin paused so that the Resume called by Start goes through.
		m_bIsPause = true;
		
		m_fileMgr = fileMgr;
		m_fileUpload = file;
		m_szFileName = file.getName();
		m_ulFileLength = file.length();
		
		StoreProp(); 
	}
	
	public FileUploadSession(FileMgrCImpl fileMgr, Properties prop, File fileUpload, File fileProp)
	{
		m_ulFileLength = 0;
		m_nDoneLength = 0;
		m_nSpeed = 0;
		m_nLastDoneLength = 0;
		m_bIsPause = true;
		
		m_fileMgr = fileMgr;
		m_fileUpload = fileUpload;
		m_fileProp = fileProp;
		m_prop = prop;
		m_szFileName = m_fileUpload.getName();
		m_ulFileLength = m_fileUpload.length();
	}
	
	public boolean IsPause()
	{
		return m_bIsPause;
	}
	
	public void Start()
	{
		// Forces the paused flag so that Resume always sends a fresh UPLOAD_REQ.
		m_bIsPause = true;
		Resume();
	}
	
	public void Pause()
	{
		m_bIsPause = true;
		CmdPacket outPacket = new CmdPacket("XNS_FS_UF", "UPLOAD_STOP",
				m_fileMgr.GetLocalUserID(), m_fileMgr.GetLocalUserID());
		outPacket.PutAttribUL("userid", m_fileMgr.GetLocalUserID());
		outPacket.PutAttrib("filename", m_szFileName);
		m_fileMgr.SendCmdPacket(outPacket);
	}
	
	/**
	 * Does nothing unless the session is paused. The file handle is opened once and reused across
	 * pauses.
	 */
	public void Resume()
	{
		if(m_bIsPause)
		{
			m_bIsPause = false;
			try 
			{
				if(m_randomAccess == null)
				{
					m_randomAccess = new RandomAccessFile(m_fileUpload, "r");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			SendRequest();
		}
	}
	
	/**
	 * Sends UPLOAD_STOP through Pause before closing. The finally block removes the session and
	 * its record even when close throws.
	 */
	public void Cancel()
	{
		Pause();
		try 
		{
			if(m_randomAccess != null)
			{
				m_randomAccess.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		finally
		{
			m_fileMgr.GetFileUploadSessionList().remove(this);
			m_fileProp.delete();
		}
	}
	
	/**
	 * Registers the file with ADD_USER_FILE and shows a short toast naming the file; these finally
	 * steps run even if close throws.
	 */
	public void Finish()
	{
		try 
		{
			m_randomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
			return ;
		}
		finally
		{
			m_fileMgr.AddUserFile(m_szFileName, m_ulFileLength);
			m_fileMgr.GetFileUploadSessionList().remove(this);
			m_fileProp.delete();
			Toast toast = Toast.makeText(m_fileMgr.m_application, m_szFileName+"上传完成", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	public void ContinueToSendData(CmdPacket inCmdPacket)
	{
		if(!m_bIsPause)
		{
			ByteBuffer bb = inCmdPacket.GetAttribDT();
			if(bb == null)
			{
				Cancel();
				return;
			}
			// the server asks for a block: start offset, then length
			bb.limit(bb.capacity());
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// The two little-endian ints need eight bytes. A shorter buffer, a negative value or a
			// start past the end cancels the upload.
			if(bb.remaining() < 8)
			{
				Cancel();
				return;
			}
			int nStartPos = bb.getInt();
			int nNeedReadLength = bb.getInt();
			if(nStartPos < 0 || nNeedReadLength < 0 || nStartPos > m_ulFileLength)
			{
				Cancel();
				return;
			}
			// Clamps the block to the end of the file. Example: length 1000, start 900 and a
			// request for 300 give 100 bytes.
			nNeedReadLength = (int)Math.min((long)nNeedReadLength, m_ulFileLength - nStartPos);
			try {
				byte[] bytes = new byte[nNeedReadLength];
				int nReadLength = 0, nReadLengthPerTime;
				m_randomAccess.seek(nStartPos);
				// read can return fewer bytes than asked, so the loop runs until the block is full
				// or the file ends.
				while(nReadLength < nNeedReadLength)
				{
					nReadLengthPerTime = m_randomAccess.read(bytes, nReadLength, nNeedReadLength - nReadLength);
					if(nReadLengthPerTime == -1)
					{
						break;
					}
					nReadLength += nReadLengthPerTime;
				}
				// The reply mirrors the request: the start offset, the number of bytes actually
				// read, then the data.
				ByteBuffer bbToSend = ByteBuffer.allocate(nNeedReadLength + 8);
				bbToSend.order(ByteOrder.LITTLE_ENDIAN);
				bbToSend.putInt(nStartPos);
				bbToSend.putInt(nReadLength);
				bbToSend.put(bytes, 0, nReadLength);
				SendData(bbToSend);
				m_nDoneLength = nStartPos + nReadLength;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		} 
	}
	
	/**
	 * The record is named after the file, so two uploads with the same name share one record.
	 */
	private void StoreProp()
	{
		if(m_prop == null)
		{
			m_prop = new Properties();
		}
		m_prop.setProperty("userid", String.valueOf(m_fileMgr.GetLocalUserID()));
		m_prop.setProperty("filepath", m_fileUpload.getAbsolutePath());
		m_fileProp = new File(CMTool.UPLOAD_TEMP_DIR, m_szFileName + ".upload.properties");
		try
		{
			m_prop.store(new FileOutputStream(m_fileProp), "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void SendRequest()
	{
		CmdPacket outPacket = new CmdPacket("XNS_FS_UF", "UPLOAD_REQ",
				m_fileMgr.GetLocalUserID(), m_fileMgr.GetLocalUserID());
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribUL("filelength", m_ulFileLength);
		outPacket.PutAttribUL("userid", m_fileMgr.GetLocalUserID());
		m_fileMgr.SendCmdPacket(outPacket);
	}
	
	private void SendData(ByteBuffer bb)
	{
		CmdPacket outPacket = new CmdPacket("XNS_FS_UF", "UPLOAD_DATA",
				m_fileMgr.GetLocalUserID(), m_fileMgr.GetLocalUserID());
		outPacket.PutAttrib("filename", m_szFileName);
		outPacket.PutAttribUL("userid", m_fileMgr.GetLocalUserID());
		outPacket.PutAttribDT(bb);
		m_fileMgr.SendCmdPacket(outPacket);
	}

}
