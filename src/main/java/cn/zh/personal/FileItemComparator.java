/*
 * Orders file entries so that every item with m_ulFileType equal to 1 comes before all others, and
 * within each group a newer m_ulMotifyTime comes first; for example, times 200 and 100 give -1,
 * putting 200 ahead.
 */
package cn.zh.personal;

import cn.zh.data.ImsFileItem;

import java.util.Comparator;

/**
 * 文件列表Item比较器
 * 
 */
public class FileItemComparator implements Comparator<ImsFileItem> {

	@Override
	public int compare(ImsFileItem lhs, ImsFileItem rhs) {
		if(lhs.m_ulFileType==1&&rhs.m_ulFileType==1) {
			if(lhs.m_ulMotifyTime<rhs.m_ulMotifyTime) {
				return 1;
			}
			else if(lhs.m_ulMotifyTime==rhs.m_ulMotifyTime) {
				return 0;
			}
			else {
				return -1;
			}
			
		}
		else if(lhs.m_ulFileType==1) {
			return -1;
		}
		else if(rhs.m_ulFileType==1) {
			return 1;
		}
		else {
			if(lhs.m_ulMotifyTime<rhs.m_ulMotifyTime) {
				return 1;
			}
			else if(lhs.m_ulMotifyTime==rhs.m_ulMotifyTime) {
				return 0;
			}
			else {
				return -1;
			}
			
		}
		
	}

}
