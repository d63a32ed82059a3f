/*
 * Orders notices by m_ulStartTime, earliest first, comparing with branches so that no long
 * difference has to be narrowed to int.
 */
package cn.zh.data;

import java.util.Comparator;

/**
 * 政策通知按开始时间升序
 */
public class ImsPolicyNotifyComparator implements Comparator<ImsPolicyNotify> {

	@Override
	public int compare(ImsPolicyNotify lhs, ImsPolicyNotify rhs) {
		return lhs.m_ulStartTime == rhs.m_ulStartTime ? 0 : lhs.m_ulStartTime < rhs.m_ulStartTime ? -1 : 1;
	}

}
