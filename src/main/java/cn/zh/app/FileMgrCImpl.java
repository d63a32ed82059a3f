/*
 * Keeps the client-side state for a user's personal file storage: the server's file list and
 * quota, finished local downloads, and active upload and download sessions. InitAppData must run
 * first, since it creates the lists and directories and then rebuilds unfinished sessions from
 * .properties records left on disk. The request methods check for name clashes and quota, then
 * create or resume a session and send command packets through the application. Replies arrive in
 * OnC2SReceivedPacket, which routes them by namespace and command to handlers that either find a
 * session by file name or update the file list, quota and used-space total.
 */
package cn.zh.app;

import cn.zh.data.ImsFileItem;
import cn.zh.data.ImsNewsFile;
import cn.zh.personal.FileDownloadSession;
import cn.zh.personal.FileItemComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FileMgrCImpl 
{
	/**
	 * Result codes returned by RequestDownload, RequestUpload and ForwardReq; only RequestUpload
	 * and ForwardReq ever return the two non-OK codes.
	 */
	public static final short REQ_OK = 0;
	public static final short FILE_EXIST = 1;
	public static final short OUT_OF_SAPCE = 2;
	
	public  MyApplication m_application;
	
	private List<FileDownloadSession> m_listDownloadSession;
	/**
	 * Sessions are looked up by exact file name, and upload sessions remove themselves through the
	 * list returned by GetFileUploadSessionList.
	 */
	private List<FileUploadSession> m_listUploadSession;
	/**
	 * Finished downloads found on disk, kept newest first by ScanDownloadPath; .tp.data and
	 * .properties files are never added here.
	 */
	private List<File> m_listDownloadFile;
	/**
	 * Local copy of the server's file list, filled one item per GET_USER_FILE reply and kept
	 * sorted by FileItemComparator.
	 */
	private List<ImsFileItem> m_listUserFile; 
	
	private File m_fileDownloadPath;
	private File m_fileUploadTempPath;
	
	/**
	 * Quota from the last GET_USER_SPACE reply. It stays zero until that reply arrives, so before
	 * then any non-empty file fails the space check with OUT_OF_SAPCE.
	 */
	private long m_ulFileSpace;
	/**
	 * Sum of the m_listUserFile lengths, recomputed by UpdateUserUsedSapce after each change to
	 * that list.
	 */
	private long m_ulFileUsed;
	
	public FileMgrCImpl(MyApplication application) 
	{
		m_application = application;
	}
	
	/**
	 * Must be called before any other method, because every list field is null until here. Upload
	 * sessions rebuilt from disk stay paused until RequestUpload resumes them.
	 */
	public void InitAppData()
	{
		m_ulFileSpace = 0;
		m_ulFileUsed = 0;
		m_listDownloadSession = new ArrayList<FileDownloadSession>();
		m_listUploadSession = new ArrayList<FileUploadSession>();
		m_listDownloadFile = new ArrayList<File>();
		m_listUserFile = new ArrayList<ImsFileItem>();
		// mkdir creates only the last path element, so the parent directory must already exist.
		m_fileDownloadPath = new File(CMTool.DOWNLOAD_DIR);
		if(!m_fileDownloadPath.exists())
		{
			m_fileDownloadPath.mkdir();
		}
		m_fileUploadTempPath = new File(CMTool.UPLOAD_TEMP_DIR);
		if(!m_fileUploadTempPath.exists())
		{
			m_fileUploadTempPath.mkdir();
		}
		// The scans come after the lists and directories exist, because both scans add to those
		// lists.
		ScanDownloadPath();
		ScanUploadTempPath();
	}
	
	public long GetLocalUserID()
	{
		return m_application.GetLocalUserID();
	}
	
	public void SendCmdPacket(CmdPacket outPacket)
	{
		m_application.SendCmdPacket(outPacket);
	}
	
	public List<FileDownloadSession> GetFileDownloadSessionList()
	{
		return m_listDownloadSession;
	}
	
	public List<FileUploadSession> GetFileUploadSessionList()
	{
		return m_listUploadSession;
	}
	
	public List<File> GetDownloadFileList()
	{
		return m_listDownloadFile;
	}
	
	/**
	 * Linear search by exact name that returns the first match, or null.
	 */
	public FileDownloadSession GetFileDownloadSession(String szFilename)
	{
		Iterator<FileDownloadSession> iterator = m_listDownloadSession.iterator();
		while(iterator.hasNext())
		{
			FileDownloadSession fileDownloadSession = iterator.next();
			if(fileDownloadSession.m_szFileName.equals(szFilename))
			{	
				return fileDownloadSession;
			}
		}
		return null;
	}
	
	public FileUploadSession GetFileUploadSession(String szFilename)
	{
		Iterator<FileUploadSession> iterator = m_listUploadSession.iterator();
		while(iterator.hasNext())
		{
			FileUploadSession fileUploadSession = iterator.next();
			if(fileUploadSession.m_szFileName.equals(szFilename))
			{	
				return fileUploadSession;
			}
		}
		return null;
	}
	
	public File GetDownloadFile(String szFilename)
	{
		Iterator<File> iterator = m_listDownloadFile.iterator();
		while(iterator.hasNext())
		{
			File fileItem = iterator.next();
			if(fileItem.getName().equals(szFilename))
			{	
				return fileItem;
			}
		}
		return null;
	}
	
	public List<ImsFileItem> GetUserFileList()
	{
		return m_listUserFile;
	}
	
	public ImsFileItem GetUserFileItem(long ulFileID)
	{
		Iterator<ImsFileItem> iterator = m_listUserFile.iterator();
		while(iterator.hasNext())
		{
			ImsFileItem userFileItem = iterator.next();
			if(userFileItem.m_ulFileID == ulFileID)
			{
				return userFileItem;
			}
		}
		return null;
	}
	
	public long GetUserTotalSpace()
	{
		return m_ulFileSpace;
	}
	
	/**
	 * Counts the bytes of uploads still in progress as used, so a second upload's quota check
	 * already includes the first. Example: 100 bytes listed on the server plus a 30-byte upload in
	 * progress gives 130.
	 */
	public long GetUserUsedSapce()
	{
		long ulUploadSessionUsed = 0;
		Iterator<FileUploadSession> iterator = m_listUploadSession.iterator();
		while(iterator.hasNext())
		{
			FileUploadSession fileUploadSession = iterator.next();
			ulUploadSessionUsed +=  fileUploadSession.m_ulFileLength;
		}
		return m_ulFileUsed + ulUploadSessionUsed;
	}

	
	/**
	 * An existing session with the same name is resumed. Otherwise any local file of that name is
	 * deleted first, so the new download starts from nothing. The method always returns REQ_OK.
	 */
	public short RequestDownload(ImsFileItem fileItem)
	{
		FileDownloadSession fileDownloadSession = GetFileDownloadSession(fileItem.m_szFileName);
		if(fileDownloadSession != null)
		{		
			fileDownloadSession.Resume();
		}
		else
		{
			DeleteDownloadFile(fileItem.m_szFileName);
			fileDownloadSession = new FileDownloadSession(this, fileItem);
			m_listDownloadSession.add(fileDownloadSession);
			fileDownloadSession.Start();
		}
		return REQ_OK;
	}

	
	/**
	 * Works like the ImsFileItem overload, but a new session also sends DOWNLOAD_NEWS_FILE with
	 * the file ID; resuming sends nothing extra.
	 */
	public short RequestDownload(ImsNewsFile fileItem)
	{
		FileDownloadSession fileDownloadSession = GetFileDownloadSession(fileItem.m_strFileName);
		if(fileDownloadSession != null)
		{		
			fileDownloadSession.Resume();
		}
		else
		{
			DeleteDownloadFile(fileItem.m_strFileName);
			fileDownloadSession = new FileDownloadSession(this, fileItem);
			m_listDownloadSession.add(fileDownloadSession);
			fileDownloadSession.Start();
			
			CmdPacket outPacket = new CmdPacket("XNS_IM_UF", "DOWNLOAD_NEWS_FILE", 
					GetLocalUserID(), GetLocalUserID());
			outPacket.PutAttribUL("fileid", fileItem.m_ulFileID);
			SendCmdPacket(outPacket);
		}
		return REQ_OK;
	}

	
	
	/**
	 * A known session is resumed without any checks. Otherwise the method returns FILE_EXIST if
	 * the server list already has that name, or OUT_OF_SAPCE if the file does not fit. Example:
	 * space 1000, used 900 and a 150-byte file give 1000 < 1050, so OUT_OF_SAPCE.
	 */
	public short RequestUpload(File file)
	{
		FileUploadSession fileUploadSession = GetFileUploadSession(file.getName());
		if(fileUploadSession == null)
		{
			String szFilename = file.getName();
			Iterator<ImsFileItem> iterator = m_listUserFile.iterator();
			while(iterator.hasNext())
			{
				ImsFileItem userFileItem = iterator.next();
				if(userFileItem.m_szFileName.equals(szFilename))
				{
					return FILE_EXIST;
				}
			}
			if (GetUserTotalSpace() < GetUserUsedSapce() + file.length()) 
			{
				return OUT_OF_SAPCE;
			}
			// The constructor writes the .upload.properties record, which lets ScanUploadTempPath
			// rebuild this upload on a later start.
			fileUploadSession = new FileUploadSession(this, file);
			m_listUploadSession.add(fileUploadSession);
			fileUploadSession.Start();
		}
		else
		{
			fileUploadSession.Resume();
		}
		return REQ_OK;
	}
	
	/**
	 * Removes the first list entry with that name and breaks straight away, since continuing the
	 * iterator after remove would throw. It then deletes the file on disk if it is there.
	 */
	public void DeleteDownloadFile(String szFilename)
	{
		Iterator<File> iterator = m_listDownloadFile.iterator();
		while(iterator.hasNext())
		{
			File fileItem = iterator.next();
			if(fileItem.getName().equals(szFilename))
			{	
				m_listDownloadFile.remove(fileItem);
				break;
			}
		}
		
		File fileDelete = new File(CMTool.DOWNLOAD_DIR, szFilename);
		if(fileDelete.exists())
		{
			fileDelete.delete();
		}
	}

	/**
	 * Runs the same name and quota checks as RequestUpload, using the length the caller passes; no
	 * session is created. ulFileLength is only checked and is not sent.
	 */
	public short ForwardReq(long ulNewsID, String szFileName, long ulFileLength)
	{
		Iterator<ImsFileItem> itor = m_listUserFile.iterator();
		while(itor.hasNext())
		{
			ImsFileItem fileItem = itor.next();
			if(fileItem.m_szFileName.equals(szFileName))
				return FILE_EXIST;
		}
		if(GetUserTotalSpace() < GetUserUsedSapce() + ulFileLength)
		{
			return OUT_OF_SAPCE;
		}
		
		CmdPacket OutCmdPacket = new CmdPacket("XNS_FS_NF", "FORWARD_REQ",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("newsid", ulNewsID);
		OutCmdPacket.PutAttrib("filename", szFileName);
		m_application.SendCmdPacket(OutCmdPacket);		
		return REQ_OK;
	}
	
	/**
	 * Asks for the list only while the local list is empty. Replies then fill it one item at a
	 * time, so this call never refreshes a non-empty list.
	 */
	public void GetUserFile()
	{
		if(m_listUserFile.isEmpty())
		{
			CmdPacket outPacket = new CmdPacket("XNS_IM_UF", "GET_USER_FILE",
					GetLocalUserID(), GetLocalUserID());		
			m_application.SendCmdPacket(outPacket);
		}
	}
	
	/**
	 * Only asks the server to delete. The local list changes later, when an ok DELETE_REQ reply
	 * leads to DEL_USER_FILE and its reply.
	 */
	public void DeleteUserFile(ImsFileItem fileItem)
	{
		CmdPacket outPacket = new CmdPacket("XNS_FS_UF", "DELETE_REQ",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("userid", fileItem.m_ulUserID);
		outPacket.PutAttribUL("fileid", fileItem.m_ulFileID);
		outPacket.PutAttrib("filename", fileItem.m_szFileName);
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * Sends the request only; m_listUserFile changes only through handled replies.
	 */
	public void AddUserFile(String szFileName, long ulFileLength)
	{
		CmdPacket outPacket = new CmdPacket("XNS_IM_UF", "ADD_USER_FILE",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("filename", szFileName);
		outPacket.PutAttribUL("filelength", ulFileLength);
		m_application.SendCmdPacket(outPacket);
	}
	
	
	public void ForwardNewsFileCount(long ulFileID)
	{
		CmdPacket outPacket = new CmdPacket("XNS_IM_UF", "FORWARD_NEWS_FILE",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("fileid", ulFileID);
		SendCmdPacket(outPacket);
	}


	public void NotifyDownloadFinish(String szFileName)
	{
		m_application.NotifyFile(szFileName, "personal");
	}
	
	/**
	 * Commands in XNS_FS_UF and XNS_FS_NF go to the transfer handlers, and XNS_IM_UF commands go
	 * to the list and quota handlers. Unknown namespaces or commands are ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if(szXNS.equals("XNS_FS_UF") || szXNS.equals("XNS_FS_NF"))
		{
			if(szCmd.equals("DOWNLOAD_REQ"))
			{
				OnDownloadReq(InCmdPacket);
			}
			else if(szCmd.equals("DOWNLOAD_DATA"))
			{
				OnDownloadData(InCmdPacket);
			}
			else if(szCmd.equals("UPLOAD_REQ"))
			{
				OnUploadReq(InCmdPacket);
			}
			else if(szCmd.equals("UPLOAD_DATA"))
			{
				OnUploadData(InCmdPacket);
			}
			else if(szCmd.equals("UPLOAD_OVER"))
			{
				OnUploadOver(InCmdPacket);
			}
			else if(szCmd.equals("DELETE_REQ"))
			{
				OnDeleteReq(InCmdPacket);
			}
		}
		else if(szXNS.equals("XNS_IM_UF"))
		{
			if(szCmd.equals("GET_USER_FILE"))
			{
				OnGetUserFile(InCmdPacket);
			}
			else if(szCmd.equals("GET_USER_SPACE"))
			{
				OnGetUserSpace(InCmdPacket);
			}
			else if(szCmd.equals("DEL_USER_FILE"))
			{
				OnDeleteUserFile(InCmdPacket);
			}	
		}
	}
	
	
	/**
	 * Each reply carries one file. An item with a known ID is updated in place and any other is
	 * appended, so the list never holds two items with one ID. The list is then re-sorted and the
	 * used total recomputed.
	 */
	private void OnGetUserFile(CmdPacket inCmdPacket)
	{
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		ImsFileItem fileItem = GetUserFileItem(ulFileID);
		if(fileItem == null)
		{
			fileItem = new ImsFileItem();
			m_listUserFile.add(fileItem);
		}
		fileItem.m_ulFileID = ulFileID;
		fileItem.m_szFileName = inCmdPacket.GetAttrib("filename");
		fileItem.m_ulFileLength = inCmdPacket.GetAttribUL("filelength");
		fileItem.m_ulMotifyTime = inCmdPacket.GetAttribUL("modifytime");
		fileItem.m_ulUserID = inCmdPacket.GetAttribUL("userid");
		
		
		FileItemComparator comparator = new FileItemComparator();
		Collections.sort(m_listUserFile, comparator);
		UpdateUserUsedSapce();
	}
	
	private void OnGetUserSpace(CmdPacket inCmdPacket)
	{
		m_ulFileSpace = inCmdPacket.GetAttribUL("filespace");
	}
	
	private void OnDeleteUserFile(CmdPacket inCmdPacket)
	{
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		ImsFileItem fileItem = GetUserFileItem(ulFileID);
		if(fileItem != null)
		{
			m_listUserFile.remove(fileItem);
			UpdateUserUsedSapce();
		}
	}
	
	
	/**
	 * Second step of deletion: on errcode ok it asks XNS_IM_UF to drop the entry, and the entry
	 * leaves the local list only when DEL_USER_FILE comes back.
	 */
	private void OnDeleteReq(CmdPacket inCmdPacket)
	{
		if(inCmdPacket.GetAttrib("errcode").equals("ok"))
		{
			CmdPacket outPacket =  new CmdPacket("XNS_IM_UF", "DEL_USER_FILE",
					GetLocalUserID(), GetLocalUserID());
			outPacket.PutAttribUL("fileid", inCmdPacket.GetAttribUL("fileid"));
			SendCmdPacket(outPacket);
		}
	}
	
	
	/**
	 * Replies for names with no session are ignored. errcode error cancels the session, and any
	 * other value lets it start fetching data.
	 */
	private void OnDownloadReq(CmdPacket inCmdPacket)
	{
		String szFilename = inCmdPacket.GetAttrib("filename");
		FileDownloadSession fileDownloadSession = GetFileDownloadSession(szFilename);
		if(fileDownloadSession != null)
		{
			if( inCmdPacket.GetAttrib("errcode").equals("error") )
			{
				fileDownloadSession.Cancel();
			}
			else
			{
				fileDownloadSession.ContinueToGetData();
			}
		}
	}
	
	/**
	 * Packets without a data attribute are dropped.
	 */
	private void OnDownloadData(CmdPacket inCmdPacket)
	{
		String szFilename = inCmdPacket.GetAttrib("filename");
		FileDownloadSession fileDownloadSession = GetFileDownloadSession(szFilename);
		if(fileDownloadSession != null)
		{
			ByteBuffer bb = inCmdPacket.GetAttribDT();
			if(bb != null)
			{
				fileDownloadSession.RecvData(bb);
			}
		}
	}

	/**
	 * Only an error reply acts here; data requests for a running upload arrive as UPLOAD_DATA.
	 */
	private void OnUploadReq(CmdPacket inCmdPacket)
	{
		String szFilename = inCmdPacket.GetAttrib("filename");
		FileUploadSession fileUploadSession = GetFileUploadSession(szFilename);
		if(fileUploadSession != null)
		{
			if(inCmdPacket.GetAttrib("errcode").equals("error"))
			{
				fileUploadSession.Cancel();
			}		
		}
	}
	
	private void OnUploadData(CmdPacket inCmdPacket)
	{
		String szFilename = inCmdPacket.GetAttrib("filename");
		FileUploadSession fileUploadSession = GetFileUploadSession(szFilename);
		if(fileUploadSession != null)
		{
			fileUploadSession.ContinueToSendData(inCmdPacket);
		}
	}

	
	private void OnUploadOver(CmdPacket inCmdPacket)
	{
		String szFilename = inCmdPacket.GetAttrib("filename");
		FileUploadSession fileUploadSession = GetFileUploadSession(szFilename);	
		if(fileUploadSession != null)
		{
			fileUploadSession.Finish();
		}
	}
	
	/**
	 * Sorts the directory entries into three kinds. .tp.data files hold partial data and are
	 * skipped. A .properties record for the local user becomes a download session if its .tp.data
	 * file exists. Every other file counts as a finished download.
	 */
	private void ScanDownloadPath()
	{
		File[] fileDownloads = m_fileDownloadPath.listFiles();
		for (File file : fileDownloads) 
		{
			if(!file.isDirectory() && !file.getName().endsWith(".tp.data"))
			{
				// a .properties file describes an unfinished download of this user
				if(file.getName().endsWith(".properties"))
				{
					Properties prop = new Properties();
					try {
						prop.load(new FileInputStream(file));
						// Records from other users are skipped, so each user sees only their own
						// unfinished downloads.
						if( !prop.get("userid").equals(String.valueOf(m_application.GetLocalUserID())) )
						{
							continue;
						}
						File fileData = new File(CMTool.DOWNLOAD_DIR, prop.getProperty("filename")+".tp.data");
						if(fileData.exists())
						{		
							FileDownloadSession downloadSession = new FileDownloadSession(this, prop, fileData, file);
							m_listDownloadSession.add(downloadSession);
						}
					} 
					catch (FileNotFoundException e) 
					{
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch(Exception e1)
					{
						e1.printStackTrace();
					}		
				}
				else
				{
					m_listDownloadFile.add(file);
				}
			}
		}
		
		// Sorting after the scan makes m_listDownloadFile start out newest first.
		Collections.sort(m_listDownloadFile, new MyDownloadFileComparator());
	}
	
	/**
	 * Only .upload.properties records for the local user whose source file still exists become
	 * sessions. The record's filepath points at the original file on disk.
	 */
	private void ScanUploadTempPath()
	{
		File[] fileList = m_fileUploadTempPath.listFiles();
		for (File file : fileList) 
		{			
			if(!file.isDirectory() && file.getName().endsWith(".upload.properties"))
			{
				Properties prop = new Properties();
				try 
				{
					prop.load(new FileInputStream(file));

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				if(prop.get("userid").equals(String.valueOf( m_application.GetLocalUserID())))
				{
					File fileUpload = new File(prop.getProperty("filepath"));
					if(fileUpload.exists())
					{
						FileUploadSession uploadSession = new FileUploadSession(this, prop, fileUpload, file);
						m_listUploadSession.add(uploadSession);
					}
				} 
			}
		}
	}
	
	// newest file first
	private class MyDownloadFileComparator implements Comparator<File>
	{

		@Override
		public int compare(File lhs, File rhs) {
			// The arguments are swapped so that larger timestamps sort first; Long.compare avoids
			// the overflow that subtracting two longs could cause.
			return Long.compare(rhs.lastModified(), lhs.lastModified());
		}
		
	}
	
	
	/**
	 * Counts only server-listed files; GetUserUsedSapce adds the uploads still in progress.
	 */
	private void UpdateUserUsedSapce()
	{
		m_ulFileUsed = 0;
		Iterator<ImsFileItem> iterator = m_listUserFile.iterator();
		while(iterator.hasNext())
		{
			ImsFileItem userFileItem = iterator.next();
			m_ulFileUsed += userFileItem.m_ulFileLength;
		}
	}
}
