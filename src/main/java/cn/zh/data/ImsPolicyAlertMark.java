/*
 * Wraps an ImsPolicyAlert with a list-row selection flag that starts false.
 */
package cn.zh.data;

/**
 * 政策订阅列表一行
 */
public class ImsPolicyAlertMark {

	public boolean m_bSelected;
	public ImsPolicyAlert m_ImsPolicyAlert = new ImsPolicyAlert();

	public ImsPolicyAlertMark() {
	}
}
