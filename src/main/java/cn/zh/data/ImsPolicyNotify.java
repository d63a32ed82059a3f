/*
 * Carries one notice's text, remark, type, region, department, link, and its start and end times.
 */
package cn.zh.data;

/**
 * 政策通知(项目日历), 时间为秒
 */
public class ImsPolicyNotify {

	public String m_szNotice = "";
	public String m_szRemark = "";
	public String m_szType = "";
	public String m_szProvince = "";
	public String m_szCity = "";
	public String m_szDepartment = "";
	public String m_szUrl = "";
	public long m_ulStartTime;
	public long m_ulEndTime;

	public ImsPolicyNotify() {
	}
}
