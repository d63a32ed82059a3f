package cn.zh.data;

/**
 * 好友分组
 */
public class ImsGroupItem {

	/**
	 * Holds a friend group's ID and name.
	 */
	public long m_ulGroupID;
	public String m_szGroupName = "";

	public ImsGroupItem() {
	}
}
