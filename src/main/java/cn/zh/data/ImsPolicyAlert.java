/*
 * One policy subscription: own id, policy id, title, add time and match count.
 */
package cn.zh.data;

/**
 * 政策订阅
 */
public class ImsPolicyAlert {

	public long m_ulID;
	public long m_ulPolicyID;
	public String m_szTitle = "";
	public long m_ulAddTime;
	public long m_ulMatchNum;

	public ImsPolicyAlert() {
	}
}
