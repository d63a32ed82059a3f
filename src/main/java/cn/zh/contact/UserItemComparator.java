/*
 * Sorts user items by m_usStatus ascending, with 0 treated as 4 so it falls after statuses 1 to 3;
 * equal statuses are ordered by user name.
 */
package cn.zh.contact;

import cn.zh.data.ImsUserItem;

import java.util.Comparator;

public class UserItemComparator implements Comparator<ImsUserItem> {
	@Override
	public int compare(ImsUserItem lhs, ImsUserItem rhs) {
		int iResult=0;
		short status0;
		short status1;

		if( lhs.m_ImsUserInfo.m_usStatus==0 )
		 status0=4;
		else
		 status0=lhs.m_ImsUserInfo.m_usStatus;
		
		if( rhs.m_ImsUserInfo.m_usStatus==0 )
		 status1=4;
		else
		 status1=rhs.m_ImsUserInfo.m_usStatus;
			
		//按在线状态排序
		if( status0 == status1 )
		{			 
			//按用户名排序
			iResult = lhs.m_ImsUserInfo.m_szUserName.compareTo( rhs.m_ImsUserInfo.m_szUserName );
		}
		else
		 iResult = status0-status1;	

		return iResult;
	}
}
