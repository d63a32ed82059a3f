/*
 * One news comment with its text, time, agree and disagree counts, and an embedded author
 * ImsUserInfo.
 */
package cn.zh.data;

/**
 * 资讯评论
 */
public class ImsNewsComment {

	public long m_ulCommentID;
	public String m_szComment = "";
	public long m_ulAddTime;
	public long m_ulAgree;
	public long m_ulDisAgree;
	public ImsUserInfo m_userInfo = new ImsUserInfo();

	public ImsNewsComment() {
	}
}
