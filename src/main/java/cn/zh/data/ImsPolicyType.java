/*
 * Holds a policy type name with its central and local id strings.
 */
package cn.zh.data;

/**
 * 政策类别
 */
public class ImsPolicyType {

	public String m_szTypeName = "";
	public String m_szCentralID = "";
	public String m_szLocalID = "";

	public ImsPolicyType() {
	}
}
