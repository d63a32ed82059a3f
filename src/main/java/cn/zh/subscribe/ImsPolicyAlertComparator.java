/*
 * Sorts policy alert marks newest first: a larger m_ulAddTime comes earlier, and equal add times
 * compare as 0.
 */
package cn.zh.subscribe;

import cn.zh.data.ImsPolicyAlertMark;

import java.util.Comparator;

public class ImsPolicyAlertComparator implements Comparator<ImsPolicyAlertMark> {

	@Override
	public int compare(ImsPolicyAlertMark lhs, ImsPolicyAlertMark rhs) {
		return lhs.m_ImsPolicyAlert.m_ulAddTime == rhs.m_ImsPolicyAlert.m_ulAddTime ? 0 : lhs.m_ImsPolicyAlert.m_ulAddTime < rhs.m_ImsPolicyAlert.m_ulAddTime ? 1 : -1;
	}
}
