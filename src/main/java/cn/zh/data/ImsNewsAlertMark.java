/*
 * Wraps a news subscription with a list-row selection flag that starts false.
 */
package cn.zh.data;

/**
 * 资讯订阅列表一行
 */
public class ImsNewsAlertMark {

	public boolean m_bSelected;
	public ImsNewsAlert m_imsNewsAlert = new ImsNewsAlert();

	public ImsNewsAlertMark() {
	}
}
