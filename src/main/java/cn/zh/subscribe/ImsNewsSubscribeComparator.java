/*
 * Sorts news alert marks newest first: a larger m_ulAddTime comes earlier, and equal add times
 * compare as 0.
 */
package cn.zh.subscribe;

import cn.zh.data.ImsNewsAlertMark;

import java.util.Comparator;

public class ImsNewsSubscribeComparator implements Comparator<ImsNewsAlertMark> {

	@Override
	public int compare(ImsNewsAlertMark lhs, ImsNewsAlertMark rhs) {
		return lhs.m_imsNewsAlert.m_ulAddTime == rhs.m_imsNewsAlert.m_ulAddTime ? 0 : lhs.m_imsNewsAlert.m_ulAddTime < rhs.m_imsNewsAlert.m_ulAddTime ? 1 : -1;
	}

}
