package cn.zh.data;

/**
 * 群
 */
public class ImsGroupInfo {

	/**
	 * Holds a chat group's ID, name, creator and file-space figures.
	 */
	public long m_ulGroupID;
	public String m_szGroupName = "";
	public long m_ulCreatorID;
	public long m_ulGroupFileSpace;
	public long m_ulGroupFileUsed;

	public ImsGroupInfo() {
	}
}
