/*
 * Plain holder of one direct message's ids, sender, recipient, text and time.
 */
package cn.zh.data;

/**
 * 一条单聊消息
 */
public class ImsMessage {

	public long m_ulMsgID;
	public long m_ulFromUserID;
	public long m_ulToUserID;
	public String m_szMessage = "";
	public long m_ulTime;

	public ImsMessage() {
	}
}
