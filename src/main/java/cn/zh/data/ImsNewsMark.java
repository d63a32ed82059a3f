/*
 * Wraps an ImsNews with a list-row selection flag that starts false.
 */
package cn.zh.data;

/**
 * 收藏或历史一行
 */
public class ImsNewsMark {

	public boolean m_bSelected;
	public ImsNews m_imsNews = new ImsNews();

	public ImsNewsMark() {
	}
}
