/*
 * Expandable contacts list. Group 0 holds recent conversations, and groups 1 onward map to friend
 * groups at index minus one. Nothing is cached: every call reads m_IMCImpl and m_GroupMgrImpl
 * again. Each friend group's users are copied and sorted on every lookup. Group rows show counts,
 * and child rows show either a conversation with an unread badge or a friend with a status icon.
 */
package cn.zh.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupItem;
import cn.zh.data.ImsMessageItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.data.ImsUserItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人列表: 第 0 组为最近联系人(ImsMessageItem), 其后为好友分组(ImsGroupItem), 子项为 ImsUserInfo。
 */
public class MyFriendAdapter extends BaseExpandableListAdapter {
	private MyApplication m_application;
	private LayoutInflater m_inflater;

	public MyFriendAdapter(MyApplication application, Context context) {
		m_application = application;
		m_inflater = LayoutInflater.from(context);
	}

	private List<ImsGroupItem> GetGroupList() {
		return m_application.m_IMCImpl.GetGroupItemList();
	}

	private List<ImsUserItem> GetUserList(int groupPosition) {
		// Group positions are shifted by one because position 0 is the recent list, so position 1
		// is the first ImsGroupItem.
		ImsGroupItem item = GetGroupList().get(groupPosition - 1);
		// The users are sorted on a copy, so the list m_IMCImpl returns is not reordered.
		List<ImsUserItem> list = new ArrayList<ImsUserItem>(m_application.m_IMCImpl.GetUserItemList(item.m_ulGroupID));
		Collections.sort(list, new UserItemComparator());
		return list;
	}

	@Override
	public int getGroupCount() {
		// One extra group for recent contacts.
		return GetGroupList().size() + 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0)
			return m_application.m_IMCImpl.GetImsMessageItem().size();
		return GetUserList(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition == 0)
			return null;
		return GetGroupList().get(groupPosition - 1);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			List<ImsMessageItem> list = m_application.m_IMCImpl.GetImsMessageItem();
			// An out-of-range child gives null, and getChildView then leaves the row in its
			// cleared state.
			return childPosition < list.size() ? list.get(childPosition) : null;
		}
		List<ImsUserItem> list = GetUserList(groupPosition);
		// Friend children are the ImsUserInfo inside each sorted item, not the item itself.
		return childPosition < list.size() ? list.get(childPosition).m_ImsUserInfo : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// IDs are positions and the lists are read live, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = m_inflater.inflate(R.layout.contact_friend_group_list, null);
		TextView textName = (TextView) convertView.findViewById(R.id.text_group);
		TextView textCount = (TextView) convertView.findViewById(R.id.text_count);
		ImageView imageArrow = (ImageView) convertView.findViewById(R.id.arrowimage);
		imageArrow.setImageResource(isExpanded ? R.drawable.arrow_group_expand : R.drawable.arrow_group);
		if (groupPosition == 0) {
			textName.setText("最近联系人");
			// The recent group's count is its number of conversations.
			textCount.setText(String.valueOf(getChildrenCount(0)));
		} else {
			textName.setText(((ImsGroupItem) getGroup(groupPosition)).m_szGroupName);
			// 在线人数/总人数
			int nOnline = 0;
			List<ImsUserItem> list = GetUserList(groupPosition);
			for (ImsUserItem item : list) {
				// Every status except 0 and 4 counts as online; statuses 1, 0, 4 and 3 give "2/4".
				if (item.m_ImsUserInfo.m_usStatus != 0 && item.m_ImsUserInfo.m_usStatus != 4)
					nOnline++;
			}
			textCount.setText(nOnline + "/" + list.size());
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = m_inflater.inflate(R.layout.contact_friend_user_list, null);
		UserHeaderView viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
		TextView textName = (TextView) convertView.findViewById(R.id.text_nickname);
		TextView textTheme = (TextView) convertView.findViewById(R.id.text_theme);
		TextView textCount = (TextView) convertView.findViewById(R.id.text_count1);
		ImageView imageStatus = (ImageView) convertView.findViewById(R.id.image_status);
		// A recycled row is reset first, so a badge, status icon or photo from an earlier position
		// is not shown.
		textCount.setVisibility(View.GONE);
		imageStatus.setVisibility(View.GONE);
		viewHeader.setHeader(0);
		Object child = getChild(groupPosition, childPosition);
		if (child instanceof ImsMessageItem) {
			ImsMessageItem item = (ImsMessageItem) child;
			int nCount = 0;
			if (item.m_szType.equals("user")) {
				// The peer is the other side of the latest message: its recipient if the local
				// user sent it, otherwise its sender.
				long ulPeer = item.m_imsMessage.m_ulFromUserID == m_application.GetLocalUserID()
						? item.m_imsMessage.m_ulToUserID : item.m_imsMessage.m_ulFromUserID;
				ImsUserInfo info = m_application.m_IMCImpl.GetUserInfo(ulPeer);
				// A peer without cached info is shown by ID and keeps the stock header.
				textName.setText(info != null ? info.m_szNickName : String.valueOf(ulPeer));
				if (info != null)
					SetHeader(viewHeader, info);
				textTheme.setText(item.m_imsMessage.m_szMessage);
				nCount = m_application.m_IMCImpl.GetMessageCount(ulPeer);
			} else if (item.m_szType.equals("group")) {
				ImsGroupInfo info = m_application.m_GroupMgrImpl.GetGroupInfo(item.m_imsGroupMessageItem.m_ulGroupID);
				textName.setText(info != null ? info.m_szGroupName : "");
				textTheme.setText(item.m_imsGroupMessageItem.m_szMessage);
				nCount = m_application.m_GroupMgrImpl.GetMessageCount(item.m_imsGroupMessageItem.m_ulGroupID);
			} else {
				textName.setText("系统通知");
				textTheme.setText("");
				// Any type other than "user" or "group" is shown as the system notice entry with
				// its own count.
				nCount = m_application.m_IMCImpl.GetSysNotifyCount();
			}
			if (nCount > 0) {
				// The badge is capped, so 150 unread shows "99". A count of 0 keeps it hidden.
				textCount.setText(nCount > 99 ? "99" : String.valueOf(nCount));
				textCount.setVisibility(View.VISIBLE);
			}
		} else if (child instanceof ImsUserInfo) {
			ImsUserInfo info = (ImsUserInfo) child;
			textName.setText(info.m_szNickName);
			textTheme.setText(info.m_szTheme);
			SetHeader(viewHeader, info);
			int nStatus = GetStatusIcon(info.m_usStatus);
			if (nStatus != 0) {
				imageStatus.setImageResource(nStatus);
				imageStatus.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	private void SetHeader(UserHeaderView view, ImsUserInfo info) {
		view.setHeader(info.m_ulUserHeader);
		// When m_ulHeaderPhoto is greater than 0, the photo replaces the stock header at a 0.8
		// scale.
		if (info.m_ulHeaderPhoto > 0)
			view.setHeader(m_application, info, 0.8f);
	}

	// 1 在线, 2 忙碌, 3 离开; 0 离线 / 4 隐身 无图标
	static int GetStatusIcon(short usStatus) {
		// Status 0, status 4 and any other value return 0, and getChildView then leaves the status
		// icon hidden.
		switch (usStatus) {
		case 1: return R.drawable.loginwnd_status_option_online;
		case 2: return R.drawable.loginwnd_status_option_busy;
		case 3: return R.drawable.loginwnd_status_option_leave;
		default: return 0;
		}
	}
}
