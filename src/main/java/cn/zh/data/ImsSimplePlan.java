/*
 * One work plan; every field, dates and loads too, is a string that starts empty rather than null.
 */
package cn.zh.data;

/**
 * 工作计划
 */
public class ImsSimplePlan {

	public String m_szPWDID = "";
	public String m_szPlanName = "";
	public String m_szTitle = "";
	public String m_szContent = "";
	public String m_szStartDate = "";
	public String m_szEndDate = "";
	public String m_szPlanLoad = "";
	public String m_szRealLoad = "";
	public String m_szStatus = "";
	public String m_szRemark = "";

	public ImsSimplePlan() {
	}
}
