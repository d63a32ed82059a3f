/*
 * Holds one car or one car-use plan as plain public fields: car details, driver, places, dates,
 * kilometre readings and the plan's status. Text fields start as "" and the two person counts
 * start at 0, so a new instance has no null fields.
 */
package cn.zh.data;

/**
 * 一辆车或一条用车计划
 */
public class ImsCar {

	public String m_szCarID = "";
	public String m_szCarNumber = "";
	public String m_szCarType = "";
	public String m_szCarDriverName = "";
	public String m_szCarDriverReqTimes = "";
	public String m_szCarStartPlace = "";
	public long m_ulCarPersons;
	public String m_szDriverPhoneNum = "";
	public String m_szPlanID = "";
	public String m_szPlanStatus = "";
	public String m_szPlanStartDate = "";
	public String m_szPlanDays = "";
	public String m_szPlanDriver = "";
	public String m_szPlanStartPlace = "";
	public String m_szPlanEndPlace = "";
	public String m_szPlanEnder = "";
	public String m_szPlanRemark = "";
	public String m_szPlanCreateTime = "";
	public long m_ulPlanPersons;
	public String m_szStartKilometer = "";
	public String m_szEndKilometer = "";
	public String m_szIsFeedBack = "";
	public String m_szUserName = "";

	public ImsCar() {
	}
}
