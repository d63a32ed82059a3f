/*
 * Holds a policy id and its title, the title defaulting to empty.
 */
package cn.zh.data;

/**
 * 可订阅的政策
 */
public class ImsPolicy {

	public long m_ulPolicyID;
	public String m_szTitle = "";

	public ImsPolicy() {
	}
}
