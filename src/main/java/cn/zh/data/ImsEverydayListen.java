package cn.zh.data;

/**
 * 每日一听条目
 */
public class ImsEverydayListen {

	/**
	 * Holds one item of the daily listening list: title, times, source and URL.
	 */
	public long m_ulID;
	public String m_szTitle = "";
	public String m_szCreatedTime = "";
	public String m_szSourceForm = "";
	public String m_szUrl = "";

	public ImsEverydayListen() {
	}
}
