package cn.zh.data;

/**
 * 个人或群云文件
 */
public class ImsFileItem {

	/**
	 * Holds one personal or group cloud file or folder entry with size, owner and parent.
	 */
	public long m_ulFileID;
	public String m_szFileName = "";
	public long m_ulFileLength;
	public long m_ulMotifyTime;
	public long m_ulUserID;
	public String m_szUserName = "";
	public long m_ulMemberID;
	public long m_ulParentID;
	public long m_ulFileType;
	public long m_ulGroupID;

	public ImsFileItem() {
	}
}
