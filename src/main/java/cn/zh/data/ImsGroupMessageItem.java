/*
 * Plain holder of one group message's ids, sender, text and time.
 */
package cn.zh.data;

/**
 * 一条群消息
 */
public class ImsGroupMessageItem {

	public long m_ulMsgID;
	public long m_ulGroupID;
	public long m_ulFromUserID;
	public String m_szMessage = "";
	public long m_ulTime;

	public ImsGroupMessageItem() {
	}
}
