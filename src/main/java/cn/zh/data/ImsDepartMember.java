package cn.zh.data;

/**
 * 部门成员
 */
public class ImsDepartMember {

	/**
	 * Holds a user's profile and the department they belong to.
	 */
	public long m_ulDepartID;
	public ImsUserInfo m_ImsUserInfo = new ImsUserInfo();

	public ImsDepartMember() {
	}
}
