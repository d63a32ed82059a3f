/*
 * Holds one news subscription: its id, the type, place, department and region filters, a match
 * count and when it was added.
 */
package cn.zh.data;

/**
 * 资讯订阅
 */
public class ImsNewsAlert {

	public long m_ulAlertID;
	public String m_strType = "";
	public String m_strPlace = "";
	public String m_strDepartment = "";
	public String m_strProvince = "";
	public String m_strCity = "";
	public String m_strDistrict = "";
	public long m_ulMatchNum;
	public long m_ulAddTime;

	public ImsNewsAlert() {
	}
}
