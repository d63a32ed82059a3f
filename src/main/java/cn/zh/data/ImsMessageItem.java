package cn.zh.data;

/**
 * 最近会话一行: m_szType 为 "user"、"group" 或 "sys"
 */
public class ImsMessageItem {

	public String m_szType = "";
	public ImsMessage m_imsMessage = new ImsMessage();
	public ImsGroupMessageItem m_imsGroupMessageItem = new ImsGroupMessageItem();

	public ImsMessageItem() {
	}
}
