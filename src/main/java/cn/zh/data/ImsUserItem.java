/*
 * Pairs a user profile with a group id, for friend-list rows.
 */
package cn.zh.data;

/**
 * 好友列表一项
 */
public class ImsUserItem {

	public long m_ulGroupID;
	public ImsUserInfo m_ImsUserInfo = new ImsUserInfo();

	public ImsUserItem() {
	}
}
