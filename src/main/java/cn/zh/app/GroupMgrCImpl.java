/*
 * Tracks the user's chat groups from XNS_GROUP packets: the group list, a member list per group
 * id, and an unread count per group id. OnC2SReceivedPacket updates these by cmd. Group messages
 * go through IMCImpl.UpdateRecentGroup into the shared recent list and then into DBMgr. When the
 * group is deleted or the local user leaves, all three entries and the recent entry are dropped.
 * The file-space figure is also taken from XNS_FS packets.
 */
package cn.zh.app;

import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupMemberItem;
import cn.zh.data.ImsGroupMessageItem;
import cn.zh.data.ImsUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// The chat-group manager: the user's groups with their members, unread group messages, and the "group"
// entries of the recent list (kept in the IM client). Fed with every TCP packet before the screens.
public class GroupMgrCImpl 
{
	public static final String XNS_GROUP = "XNS_GROUP";
	
	private MyApplication m_application;
	private List<ImsGroupInfo> m_listGroupInfo = new ArrayList<ImsGroupInfo>();
	/**
	 * Lists are created on demand by GetGroupMemberList, so even a lookup for an unknown group
	 * leaves an empty list behind.
	 */
	private Map<Long, List<ImsGroupMemberItem>> m_mapMember = new HashMap<Long, List<ImsGroupMemberItem>>();
	/**
	 * A missing key means 0 unread. ClearMessageCount removes the key rather than storing 0.
	 */
	private Map<Long, Integer> m_mapUnread = new HashMap<Long, Integer>();
	
	public GroupMgrCImpl(MyApplication application) 
	{
		m_application = application;
	}
	
	public void InitAppData()
	{
		m_listGroupInfo.clear();
		m_mapMember.clear();
		m_mapUnread.clear();
	}
	
	private CmdPacket NewPacket(String cmd)
	{
		long ulLocal = m_application.GetLocalUserID();
		// Both the sender and the receiver are the local user's id.
		return new CmdPacket(XNS_GROUP, cmd, ulLocal, ulLocal);
	}
	
	// groups (GROUP_INFO, then GROUP_MEMBER_ITEM for their members) and offline group messages
	public void FetchInitData()
	{
		// Two separate requests. Their replies are handled as GROUP_INFO / GROUP_MEMBER_ITEM and
		// GET_LEAVE_WORD further down.
		m_application.SendCmdPacket(NewPacket("GROUP_INFO"));
		m_application.SendCmdPacket(NewPacket("GET_LEAVE_WORD"));
	}
	
	public void DeleteRecentGroup(long groupId)
	{
		CmdPacket packet = NewPacket("DELETE_RECENT_GROUP");
		packet.PutAttribUL("groupid", groupId);
		// Local state changes only when the DELETE_RECENT_GROUP reply arrives, in
		// OnC2SReceivedPacket.
		m_application.SendCmdPacket(packet);
	}
	
	// group chat message (for the group chat screen)
	public void SendGroupMessage(long groupId, String text)
	{
		CmdPacket packet = NewPacket("GROUP_MSG");
		packet.PutAttribUL("groupid", groupId);
		packet.PutAttrib("message", text);
		// Seconds since the epoch, not milliseconds.
		packet.PutAttribUL("time", System.currentTimeMillis() / 1000);
		m_application.SendCmdPacket(packet);
		// The outgoing packet's sender is the local user, so the recent entry and the stored row
		// both record the local user as the author.
		DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), m_application.m_IMCImpl.UpdateRecentGroup(packet, groupId));
	}
	
	public List<ImsGroupInfo> GetGroupInfoList() { return m_listGroupInfo; }
	
	public ImsGroupInfo GetGroupInfo(long groupId)
	{
		// A linear search. Returns null when the group has not been received.
		for(ImsGroupInfo info : m_listGroupInfo)
		{
			if(info.m_ulGroupID == groupId)
				return info;
		}
		return null;
	}
	
	public List<ImsGroupMemberItem> GetGroupMemberList(long groupId)
	{
		List<ImsGroupMemberItem> list = m_mapMember.get(groupId);
		if(list == null)
		{
			list = new ArrayList<ImsGroupMemberItem>();
			// Stored so that later adds through the returned list land in the map.
			m_mapMember.put(groupId, list);
		}
		return list;
	}
	
	public ImsGroupMemberItem GetGroupMemberItem(long groupId, long userId)
	{
		for(ImsGroupMemberItem item : GetGroupMemberList(groupId))
		{
			if(item.m_ulUserID == userId)
				return item;
		}
		return null;
	}
	
	// unread group messages; 0 when logged out
	public int GetMessageCount()
	{
		if(!m_application.IsLogin())
			return 0;
		// Adds up the unread count of every group.
		int n = 0;
		for(Integer count : m_mapUnread.values())
			n += count;
		return n;
	}
	
	public int GetMessageCount(long groupId)
	{
		Integer count = m_mapUnread.get(groupId);
		return count == null ? 0 : count;
	}
	
	public void ClearMessageCount(long groupId) { m_mapUnread.remove(groupId); }
	
	private void RemoveGroup(long groupId)
	{
		// Clears everything this class holds for the group, plus its entry in the IM client's
		// recent list.
		ImsGroupInfo info = GetGroupInfo(groupId);
		if(info != null)
			m_listGroupInfo.remove(info);
		m_mapMember.remove(groupId);
		m_mapUnread.remove(groupId);
		m_application.m_IMCImpl.RemoveRecentGroup(groupId);
	}
	
	public void OnC2SReceivedPacket(CmdPacket packet)
	{
		String xns = packet.GetXns();
		long groupId = packet.GetAttribUL("groupid");
		// file space used, where a group file packet carries it
		if((xns.equals(XNS_GROUP) || xns.equals("XNS_FS")) && packet.GetAttribMap().containsKey("fileused"))
		{
			ImsGroupInfo info = GetGroupInfo(groupId);
			if(info != null)
				info.m_ulGroupFileUsed = packet.GetAttribUL("fileused");
		}
		if(!xns.equals(XNS_GROUP))
			return;
		String cmd = packet.GetCmd();
		if(cmd.equals("GROUP_INFO"))
		{
			// Adds the group on first sight. Later GROUP_INFO packets overwrite all its fields.
			ImsGroupInfo info = GetGroupInfo(groupId);
			if(info == null)
			{
				info = new ImsGroupInfo();
				m_listGroupInfo.add(info);
			}
			info.m_ulGroupID = groupId;
			info.m_szGroupName = packet.GetAttrib("groupname");
			info.m_ulCreatorID = packet.GetAttribUL("creatorid");
			info.m_ulGroupFileSpace = packet.GetAttribUL("filespace");
			info.m_ulGroupFileUsed = packet.GetAttribUL("fileused");
		}
		else if(cmd.equals("GROUP_MEMBER_ITEM"))
		{
			long userId = packet.GetAttribUL("userid");
			ImsGroupMemberItem item = GetGroupMemberItem(groupId, userId);
			if(item == null)
			{
				item = new ImsGroupMemberItem();
				GetGroupMemberList(groupId).add(item);
			}
			item.m_ulGroupID = groupId;
			item.m_ulUserID = userId;
			item.m_szMemberType = packet.GetAttrib("membertype");
			// A fresh object each time. AddKnownUser keeps it only when no user with this id is
			// known yet, so an existing friend's info is not replaced.
			ImsUserInfo info = new ImsUserInfo();
			m_application.m_IMCImpl.PopCmdPacketToUserInfo(packet, info);
			// Forces the id after PopCmdPacketToUserInfo, which may have fallen back to the
			// sender's id.
			info.m_ulUserID = userId;
			m_application.m_IMCImpl.AddKnownUser(info);
		}
		else if(cmd.equals("GROUP_MSG") || cmd.equals("GET_LEAVE_WORD"))
		{
			ImsGroupMessageItem msg = m_application.m_IMCImpl.UpdateRecentGroup(packet, groupId);
			// Echoes of the local user's own messages update the recent list and are stored, but
			// they add no unread count and raise no notification.
			if(packet.GetFromUID() != m_application.GetLocalUserID())
			{
				// Example: with no entry for the group, the count becomes 0 + 1 = 1; the next
				// message makes it 2.
				m_mapUnread.put(groupId, GetMessageCount(groupId) + 1);
				ImsGroupInfo info = GetGroupInfo(groupId);
				// Falls back to the group id as text when the group info has not arrived yet.
				m_application.NotifyMessage("group", groupId, info != null ? info.m_szGroupName : String.valueOf(groupId),
						packet.GetAttrib("message"));
			}
			DBMgr.InsertGroupMsg(m_application.GetLocalUserID(), msg);
		}
		else if(cmd.equals("DELETE_GROUP"))
		{
			RemoveGroup(groupId);
		}
		else if(cmd.equals("EXIT_GROUP") || cmd.equals("DELETE_GROUP_MEMBER"))
		{
			long userId = packet.GetAttribUL("userid");
			// When the local user is the one removed, the whole group goes, not just one member.
			if(userId == m_application.GetLocalUserID())
			{
				RemoveGroup(groupId);
			}
			else
			{
				// Removes every entry with that user id, and only from this group's list.
				Iterator<ImsGroupMemberItem> it = GetGroupMemberList(groupId).iterator();
				while(it.hasNext())
				{
					if(it.next().m_ulUserID == userId)
						it.remove();
				}
			}
		}
		else if(cmd.equals("UPDATE_MEMBER_STATUS"))
		{
			// Updates the shared user object the application returns, so anything holding it sees
			// the new status.
			ImsUserInfo info = m_application.GetUserInfo(packet.GetAttribUL("userid"));
			if(info != null)
				info.m_usStatus = packet.GetAttribUS("status");
		}
		else if(cmd.equals("DELETE_RECENT_GROUP"))
		{
			// Mirrors RemoveGroup's unread and recent-list steps but keeps the group and its
			// members.
			m_mapUnread.remove(groupId);
			m_application.m_IMCImpl.RemoveRecentGroup(groupId);
		}
	}
}
