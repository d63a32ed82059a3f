/*
 * Mutable record for one news item: ids, title and classification strings, content, picture
 * fields, date and counters, with one embedded comment.
 */
package cn.zh.data;

/**
 * 一条资讯
 */
public class ImsNews {

	public long m_ulNewsID;
	public long m_ulWebNewsID;
	public String m_szTitle = "";
	public String m_szType = "";
	public String m_szPlace = "";
	public String m_szDepartment = "";
	public String m_szProvince = "";
	public String m_szCity = "";
	public String m_szDistrict = "";
	public String m_szIndustry = "";
	public String m_szField = "";
	public String m_szContent = "";
	public String m_szDetail = "";
	public String m_szPic = "";
	public String m_szPolicypic = "";
	public long m_ulDate;
	public long m_ulViewCount;
	public long m_ulCommentCount;
	/**
	 * Allocated with the object, so it is non-null until a caller replaces it.
	 */
	public ImsNewsComment m_imsNewsComment = new ImsNewsComment();

	public ImsNews() {
	}
}
