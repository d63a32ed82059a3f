/*
 * Holds only a count of unread system messages, starting at zero.
 */
package cn.zh.data;

/**
 * 未读系统消息计数
 */
public class ImsSysMsgItem {

	public int m_nMsgCount;

	public ImsSysMsgItem() {
	}
}
