/*
 * One technology entry: string id, title, brief, industry, field, keyword, other and picture, plus
 * creation time, view count and recommend value.
 */
package cn.zh.data;

/**
 * 技术供需条目
 */
public class ImsTechnologyInfo {

	public String m_szTechnologyID = "";
	public String m_szTitle = "";
	public String m_szBrief = "";
	public String m_szIndustry = "";
	public String m_szField = "";
	public String m_szKeyword = "";
	public String m_szOther = "";
	public String m_szPic = "";
	public long m_ulCreateTime;
	public long m_ulViewCount;
	public long m_ulRecommend;

	public ImsTechnologyInfo() {
	}
}
