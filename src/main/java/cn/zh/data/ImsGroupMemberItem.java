package cn.zh.data;

/**
 * 群成员
 */
public class ImsGroupMemberItem {

	/**
	 * Holds one member of a chat group and their member type.
	 */
	public long m_ulGroupID;
	public long m_ulUserID;
	public String m_szMemberType = "";

	public ImsGroupMemberItem() {
	}
}
