/*
 * Requests are built by NewPacket with the local user as both sender and receiver, except the
 * login, chat and user-info requests, and go out through MyApplication. Replies reach
 * OnC2SReceivedPacket, which dispatches on cmd and passes any XNS_IM cmd it does not handle on to
 * OnHttpReceivedPacket, so subscription marks are handled the same way over either transport.
 * Known users sit in one id-keyed map whose objects are shared with friend items, so status and
 * picture updates reach every holder. The recent list keeps at most one entry per peer, per group
 * and for notices, newest first. Chat messages are also written to DBMgr.
 */
package cn.zh.app;

import cn.zh.data.ImsEverydayListen;
import cn.zh.data.ImsGroupItem;
import cn.zh.data.ImsGroupMessageItem;
import cn.zh.data.ImsMessageItem;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsAlert;
import cn.zh.data.ImsNewsAlertMark;
import cn.zh.data.ImsNewsComment;
import cn.zh.data.ImsNewsFile;
import cn.zh.data.ImsPolicy;
import cn.zh.data.ImsPolicyAlert;
import cn.zh.data.ImsPolicyAlertMark;
import cn.zh.data.ImsPolicyNotify;
import cn.zh.data.ImsPolicyType;
import cn.zh.data.ImsSysMsgItem;
import cn.zh.data.ImsTechnologyInfo;
import cn.zh.data.ImsUserInfo;
import cn.zh.data.ImsUserItem;
import cn.zh.data.RedEnvelopeGetMoney;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// The IM client: sends the XNS_IM requests and keeps the state the screens read (local user, friends and
// friend groups, known users, recent conversations and unread counts, system notices, subscription marks).
// MyApplication hands it every TCP packet before the screens get it, and every HTTP reply packet.
// Attribute names are the field names without the Hungarian prefix, lower case (m_ulNewsID -> newsid).
public class IMCImpl 
{
	public static final String XNS_IM = "XNS_IM";
	
	private MyApplication m_application;
	
	/**
	 * Replaced with a new object by InitAppData. OnLogin also puts it into m_mapUserInfo under its
	 * own id.
	 */
	private ImsUserInfo m_localUserInfo = new ImsUserInfo();
	private List<ImsGroupItem> m_listGroupItem = new ArrayList<ImsGroupItem>();
	private List<ImsUserItem> m_listUserItem = new ArrayList<ImsUserItem>();
	/**
	 * Friends, temporary friends, users looked up by id, and group or department members, all
	 * keyed by user id.
	 */
	private Map<Long, ImsUserInfo> m_mapUserInfo = new HashMap<Long, ImsUserInfo>();
	private List<ImsMessageItem> m_listMessageItem = new ArrayList<ImsMessageItem>();
	/**
	 * Unread counts per peer user id. A missing key means 0.
	 */
	private Map<Long, Integer> m_mapUnread = new HashMap<Long, Integer>();
	/**
	 * Whole FETCH_BULLETIN packets, kept in arrival order.
	 */
	private List<CmdPacket> m_listSysNotify = new ArrayList<CmdPacket>();
	/**
	 * Counted apart from the list, so ClearSysNotifyCount resets the badge while the notices stay
	 * listed.
	 */
	private int m_nSysNotifyCount;
	/**
	 * Only m_nMsgCount is used here. It holds the last count reported by FETCH_NEW_SYSMSG.
	 */
	private ImsSysMsgItem m_sysMsgItem = new ImsSysMsgItem();
	private List<ImsNewsAlertMark> m_listNewsAlertMark = new ArrayList<ImsNewsAlertMark>();
	private List<ImsPolicyAlertMark> m_listPolicyAlertMark = new ArrayList<ImsPolicyAlertMark>();
	/**
	 * Exposed through getListAgreeNews. Nothing in this class fills it.
	 */
	private List<Long> m_listAgreeNews = new ArrayList<Long>();
	private List<Long> m_listDisAgreeNews = new ArrayList<Long>();
	
	public IMCImpl(MyApplication application) 
	{
		m_application = application;
	}
	
	// per-user state back to empty; lists are cleared in place (screens keep references to them)
	public void InitAppData()
	{
		m_localUserInfo = new ImsUserInfo();
		m_listGroupItem.clear();
		m_listUserItem.clear();
		m_mapUserInfo.clear();
		m_listMessageItem.clear();
		m_mapUnread.clear();
		m_listSysNotify.clear();
		m_nSysNotifyCount = 0;
		m_sysMsgItem.m_nMsgCount = 0;
		m_listNewsAlertMark.clear();
		m_listPolicyAlertMark.clear();
		m_listAgreeNews.clear();
		m_listDisAgreeNews.clear();
	}
	
	private CmdPacket NewPacket(String cmd)
	{
		long ulLocal = GetLocalUserID();
		return new CmdPacket(XNS_IM, cmd, ulLocal, ulLocal);
	}
	
	private void Send(CmdPacket packet)
	{
		m_application.SendCmdPacket(packet);
	}
	
	private void SendUL(String cmd, String name, long value)
	{
		CmdPacket packet = NewPacket(cmd);
		packet.PutAttribUL(name, value);
		Send(packet);
	}
	
	// ---- login (called by MyApplication) ----
	
	public CmdPacket BuildLogin(String user, String pwd, String version)
	{
		// The user id is not known before login, so the sender and receiver are 0.
		CmdPacket packet = new CmdPacket(XNS_IM, "LOGIN", 0, 0);
		packet.PutAttrib("username", user);
		packet.PutAttrib("password", pwd);
		packet.PutAttrib("version", version);
		return packet;
	}
	
	// LOGIN ret 0: the reply carries the local user's info
	public void OnLogin(CmdPacket packet)
	{
		PopCmdPacketToUserInfo(packet, m_localUserInfo);
		// Registered under its id so that PutUserInfo and AddKnownUser treat the local user as
		// already known.
		m_mapUserInfo.put(m_localUserInfo.m_ulUserID, m_localUserInfo);
	}
	
	// what the screens need after login; the replies fill the state above
	public void FetchInitData()
	{
		// Seven independent requests. Nothing here waits for one reply before sending the next, so
		// the replies may arrive in any order.
		Send(NewPacket("GROUP_ITEM"));
		Send(NewPacket("USER_ITEM"));
		Send(NewPacket("FETCH_LEAVEWORD"));
		Send(NewPacket("FETCH_BULLETIN"));
		Send(NewPacket("FETCH_NEW_SYSMSG"));
		Send(NewPacket("NEWS_ALERT"));
		Send(NewPacket("FETCH_POLICY_ALERT"));
	}
	
	// ---- requests ----
	
	public void AddFriend(long userId) { SendUL("ADD_FRIEND", "friendid", userId); }
	public void AddTempFriend(long userId) { SendUL("ADD_TEMP_FRIEND", "friendid", userId); }
	public void AddPolicyInfomation(long newsId) { SendUL("ADD_POLICY_INFOMATION", "newsid", newsId); }
	public void DelFavoriteNews(long newsId) { SendUL("DELETE_FAVORITE", "newsid", newsId); }
	public void OnDelAllFavorite() { Send(NewPacket("DELETE_ALL_FAVORITE")); }
	public void DeleteFriend(long userId) { SendUL("DELETE_FRIEND", "friendid", userId); }
	// the recent list changes on the reply (callers iterate it while calling this)
	public void DeleteRecentFriend(long userId) { SendUL("DELETE_RECENT_FRIEND", "friendid", userId); }
	public void DeleteUserGroup(long groupId) { SendUL("DELETE_GROUP", "groupid", groupId); }
	public void FetchWebNews(long webNewsId) { SendUL("FETCH_WEB_NEWS", "webnewsid", webNewsId); }
	public void FetchNewsFile(long newsId) { SendUL("FETCH_NEWS_FILE", "newsid", newsId); }
	
	public void BindGetui(String clientId)
	{
		CmdPacket packet = NewPacket("BIND_GETUI");
		packet.PutAttrib("clientid", clientId);
		Send(packet);
	}
	
	public void DeleteAllHistoryWord(long userId)
	{
		// The unread badge is cleared locally right away; the server is asked to drop the history
		// afterwards.
		ClearMessageCount(userId);
		SendUL("DELETE_HISTORY_WORD", "friendid", userId);
	}
	
	public void UpdateFriendGroup(long userId, long groupId)
	{
		CmdPacket packet = NewPacket("UPDATE_FRIEND_GROUP");
		packet.PutAttribUL("friendid", userId);
		packet.PutAttribUL("groupid", groupId);
		Send(packet);
	}
	
	// the reply comes from that user: fromUID = userId
	public void FetchUserBaseInfo(long userId)
	{
		CmdPacket packet = new CmdPacket(XNS_IM, "FETCH_USER_BASEINFO", GetLocalUserID(), userId);
		// The receiver is the looked-up user, not the local user as in NewPacket.
		packet.PutAttribUL("userid", userId);
		Send(packet);
	}
	
	public void SearchTechnology(String key, String type, int startRow, int rowCount)
	{
		CmdPacket packet = NewPacket("SEARCH_TECHNOLOGY");
		packet.PutAttrib("key", key);
		packet.PutAttrib("type", type);
		// The ints widen to long for PutAttribUL.
		packet.PutAttribUL("startrow", startRow);
		packet.PutAttribUL("rowcount", rowCount);
		Send(packet);
	}
	
	// the caller listens to HTTP replies only, so this is an HTTP request
	public void SearchPolicyList(String key)
	{
		com.android.volley.Request<?> request = m_application.m_responseSuccess.SearchPolicyList(key);
		// The tag lets callers cancel this request through Volley's RequestQueue.cancelAll with
		// the same tag.
		request.setTag("searchpolicy");
		m_application.getmRequestQueue().add(request);
	}
	
	public void SendFeedback(String text, String email, String product)
	{
		CmdPacket packet = NewPacket("SEND_FEEDBACK");
		packet.PutAttrib("feedback", text);
		packet.PutAttrib("email", email);
		packet.PutAttrib("product", product);
		Send(packet);
	}
	
	public void UpdateNewsAlertMatchNum(long alertId)
	{
		// The match count is zeroed locally before the server replies, so GetSubScribeCount drops
		// at once. Every mark with that alert id is zeroed.
		for(ImsNewsAlertMark mark : m_listNewsAlertMark)
		{
			if(mark.m_imsNewsAlert.m_ulAlertID == alertId)
				mark.m_imsNewsAlert.m_ulMatchNum = 0;
		}
		SendUL("UPDATE_NEWS_ALERT_MATCHNUM", "alertid", alertId);
	}
	
	public void UpdatePolicyAlertMatchNum(long id)
	{
		for(ImsPolicyAlertMark mark : m_listPolicyAlertMark)
		{
			if(mark.m_ImsPolicyAlert.m_ulID == id)
				mark.m_ImsPolicyAlert.m_ulMatchNum = 0;
		}
		SendUL("UPDATE_POLICY_ALERT_MATCHNUM", "id", id);
	}
	
	// one-to-one chat message (for the chat screen)
	public void SendMessage(long toUserId, String text)
	{
		// The receiver is the peer, so UpdateRecentUser below sees the local user as the sender
		// and toUserId as the peer.
		CmdPacket packet = new CmdPacket(XNS_IM, "MESSAGE", GetLocalUserID(), toUserId);
		packet.PutAttrib("message", text);
		packet.PutAttribUL("time", System.currentTimeMillis() / 1000);
		Send(packet);
		ImsMessageItem item = UpdateRecentUser(packet, GetLocalUserID(), toUserId);
		// Stored under the local user's id with friendid toUserId, as derived in
		// DBMgr.InsertImsMsg.
		DBMgr.InsertImsMsg(GetLocalUserID(), item.m_imsMessage);
	}
	
	// ---- state ----
	
	public long GetLocalUserID() { return m_application.GetLocalUserID(); }
	public ImsUserInfo GetLocalUserInfo() { return m_localUserInfo; }
	
	public ImsUserInfo GetUserInfo(long userId)
	{
		// The non-zero check keeps a lookup of id 0 from returning the blank local object before
		// login.
		if(userId != 0 && userId == m_localUserInfo.m_ulUserID)
			return m_localUserInfo;
		return m_mapUserInfo.get(userId);
	}
	
	public List<ImsGroupItem> GetGroupItemList() { return m_listGroupItem; }
	
	public List<ImsUserItem> GetUserItemList(long groupId)
	{
		// A new list on each call. Only friends whose friend-group id equals groupId are included.
		List<ImsUserItem> list = new ArrayList<ImsUserItem>();
		for(ImsUserItem item : m_listUserItem)
		{
			if(item.m_ulGroupID == groupId)
				list.add(item);
		}
		return list;
	}
	
	public boolean IsMyFriend(long userId)
	{
		// True only for entries in the friend list. Temporary friends and other known users are
		// not counted.
		return FindUserItem(userId) != null;
	}
	
	public List<ImsMessageItem> GetImsMessageItem() { return m_listMessageItem; }
	
	// unread one-to-one messages; 0 when logged out
	public int GetMessageCount()
	{
		if(!m_application.IsLogin())
			return 0;
		// Adds up the unread counts of every peer.
		int n = 0;
		for(Integer count : m_mapUnread.values())
			n += count;
		return n;
	}
	
	public int GetMessageCount(long userId)
	{
		Integer count = m_mapUnread.get(userId);
		return count == null ? 0 : count;
	}
	
	public void ClearMessageCount(long userId) { m_mapUnread.remove(userId); }
	/**
	 * Reads 0 while logged out, though the stored count is kept.
	 */
	public int GetSysNotifyCount() { return m_application.IsLogin() ? m_nSysNotifyCount : 0; }
	public void ClearSysNotifyCount() { m_nSysNotifyCount = 0; }
	public List<CmdPacket> GetSysNotifyList() { return m_listSysNotify; }
	public ImsSysMsgItem GetSysMsgItem() { return m_sysMsgItem; }
	public List<ImsNewsAlertMark> GetNewsAlertMark() { return m_listNewsAlertMark; }
	public List<ImsPolicyAlertMark> GetPolicyAlertMark() { return m_listPolicyAlertMark; }
	public List<Long> getListAgreeNews() { return m_listAgreeNews; }
	public List<Long> getListDisAgreeNews() { return m_listDisAgreeNews; }
	
	// subscription marks with new matches
	public long GetSubScribeCount()
	{
		// Counts marks, not matches. Example: news marks with match numbers 3 and 0 plus a policy
		// mark with 1 give 2.
		long n = 0;
		for(ImsNewsAlertMark mark : m_listNewsAlertMark)
		{
			if(mark.m_imsNewsAlert.m_ulMatchNum > 0)
				n++;
		}
		for(ImsPolicyAlertMark mark : m_listPolicyAlertMark)
		{
			if(mark.m_ImsPolicyAlert.m_ulMatchNum > 0)
				n++;
		}
		return n;
	}
	
	private ImsUserItem FindUserItem(long userId)
	{
		for(ImsUserItem item : m_listUserItem)
		{
			if(item.m_ImsUserInfo.m_ulUserID == userId)
				return item;
		}
		return null;
	}
	
	// the known user object for a packet's user attributes (created when new), filled in place
	ImsUserInfo PutUserInfo(CmdPacket packet, long userId)
	{
		// Reuses the existing object, which may be the local user or a friend item's info, so
		// every holder sees the new fields.
		ImsUserInfo info = GetUserInfo(userId);
		if(info == null)
		{
			info = new ImsUserInfo();
			m_mapUserInfo.put(userId, info);
		}
		PopCmdPacketToUserInfo(packet, info);
		// Forces the requested id, since PopCmdPacketToUserInfo may have put the sender's id
		// there.
		info.m_ulUserID = userId;
		return info;
	}
	
	// a user seen elsewhere (group or department member) becomes known without overwriting a friend
	void AddKnownUser(ImsUserInfo info)
	{
		// Ignores id 0 and any id already known, so a friend's or the local user's object is never
		// replaced.
		if(info.m_ulUserID != 0 && GetUserInfo(info.m_ulUserID) == null)
			m_mapUserInfo.put(info.m_ulUserID, info);
	}
	
	private void RemoveRecent(String type, long id)
	{
		// Removes through the iterator so the list can shrink while it is walked.
		Iterator<ImsMessageItem> it = m_listMessageItem.iterator();
		while(it.hasNext())
		{
			ImsMessageItem item = it.next();
			// An entry of type "sys" passes both id checks below, so RemoveRecent("sys", any id)
			// removes it.
			if(!item.m_szType.equals(type))
				continue;
			if(type.equals("user") && PeerOf(item) != id)
				continue;
			if(type.equals("group") && item.m_imsGroupMessageItem.m_ulGroupID != id)
				continue;
			it.remove();
		}
	}
	
	private long PeerOf(ImsMessageItem item)
	{
		// The other party of a one-to-one entry. Example: local 5, message 9→5 gives 9.
		return item.m_imsMessage.m_ulFromUserID == GetLocalUserID() ? item.m_imsMessage.m_ulToUserID : item.m_imsMessage.m_ulFromUserID;
	}
	
	// newest conversation first
	private ImsMessageItem UpdateRecentUser(CmdPacket packet, long fromId, long toId)
	{
		// Example: local user 5, fromId 9, toId 5 → peer 9, so any older entry for 9 is replaced
		// and there is one entry per peer.
		long peer = fromId == GetLocalUserID() ? toId : fromId;
		RemoveRecent("user", peer);
		ImsMessageItem item = new ImsMessageItem();
		item.m_szType = "user";
		item.m_imsMessage.m_ulMsgID = packet.GetAttribUL("msgid");
		item.m_imsMessage.m_ulFromUserID = fromId;
		item.m_imsMessage.m_ulToUserID = toId;
		item.m_imsMessage.m_szMessage = packet.GetAttrib("message");
		item.m_imsMessage.m_ulTime = packet.GetAttribUL("time");
		// Index 0 is the newest conversation, the order the recent list is shown in.
		m_listMessageItem.add(0, item);
		return item;
	}
	
	ImsGroupMessageItem UpdateRecentGroup(CmdPacket packet, long groupId)
	{
		// Keeps one entry per group, moved to the front on each message.
		RemoveRecent("group", groupId);
		ImsMessageItem item = new ImsMessageItem();
		item.m_szType = "group";
		item.m_imsGroupMessageItem.m_ulMsgID = packet.GetAttribUL("msgid");
		item.m_imsGroupMessageItem.m_ulGroupID = groupId;
		// The packet's sender, which is the local user for messages this client sends itself.
		item.m_imsGroupMessageItem.m_ulFromUserID = packet.GetFromUID();
		item.m_imsGroupMessageItem.m_szMessage = packet.GetAttrib("message");
		item.m_imsGroupMessageItem.m_ulTime = packet.GetAttribUL("time");
		m_listMessageItem.add(0, item);
		return item.m_imsGroupMessageItem;
	}
	
	void RemoveRecentGroup(long groupId)
	{
		RemoveRecent("group", groupId);
	}
	
	// ---- incoming packets (TCP) ----
	
	public void OnC2SReceivedPacket(CmdPacket packet)
	{
		if(!packet.GetXns().equals(XNS_IM))
			return;
		String cmd = packet.GetCmd();
		if(cmd.equals("GROUP_ITEM"))
		{
			long groupId = packet.GetAttribUL("groupid");
			ImsGroupItem group = null;
			// Upsert by group id. Without a break, the last match is the one updated.
			for(ImsGroupItem item : m_listGroupItem)
			{
				if(item.m_ulGroupID == groupId)
					group = item;
			}
			if(group == null)
			{
				group = new ImsGroupItem();
				m_listGroupItem.add(group);
			}
			group.m_ulGroupID = groupId;
			group.m_szGroupName = packet.GetAttrib("groupname");
		}
		else if(cmd.equals("USER_ITEM"))
		{
			long userId = packet.GetAttribUL("userid");
			// Looked up before PutUserInfo so a new friend item is only created when none exists.
			// Both paths end up sharing one user object with the map.
			ImsUserItem item = FindUserItem(userId);
			ImsUserInfo info = PutUserInfo(packet, userId);
			if(item == null)
			{
				item = new ImsUserItem();
				m_listUserItem.add(item);
			}
			item.m_ImsUserInfo = info;
			// The friend group this friend belongs to, used by GetUserItemList.
			item.m_ulGroupID = packet.GetAttribUL("groupid");
		}
		else if(cmd.equals("ADD_TEMP_FRIEND"))
		{
			// A temporary friend only becomes a known user. No friend item is added, so IsMyFriend
			// stays false.
			PutUserInfo(packet, packet.GetAttribUL("friendid"));
		}
		else if(cmd.equals("FETCH_USER_BASEINFO") || cmd.equals("SET_USERINFO"))
		{
			long userId = packet.GetAttribUL("userid");
			// When the packet has no userid, the sender is the user described.
			if(userId == 0)
				userId = packet.GetFromUID();
			PutUserInfo(packet, userId);
		}
		else if(cmd.equals("UPDATE_USER_STATUS"))
		{
			// The status applies to the packet's sender, and only if that user is already known.
			ImsUserInfo info = GetUserInfo(packet.GetFromUID());
			if(info != null)
				info.m_usStatus = packet.GetAttribUS("status");
		}
		else if(cmd.equals("SET_THEME"))
		{
			// A sender of 0 means the change applies to the local user.
			ImsUserInfo info = GetUserInfo(packet.GetFromUID() != 0 ? packet.GetFromUID() : GetLocalUserID());
			if(info != null)
				info.m_szTheme = packet.GetAttrib("theme");
		}
		else if(cmd.equals("SET_PICTURE"))
		{
			ImsUserInfo info = GetUserInfo(packet.GetFromUID() != 0 ? packet.GetFromUID() : GetLocalUserID());
			if(info != null)
				info.m_ulUserHeader = packet.GetAttribUL("userheader");
		}
		else if(cmd.equals("MESSAGE") || cmd.equals("FETCH_LEAVEWORD"))
		{
			long fromId = packet.GetFromUID();
			// The receiver comes from the packet, so an echo of the local user's own message still
			// lands under the right peer.
			ImsMessageItem item = UpdateRecentUser(packet, fromId, packet.GetToUID());
			// Only messages from others count as unread and notify. Example: two messages from
			// user 9 make GetMessageCount(9) return 2.
			if(fromId != GetLocalUserID())
			{
				m_mapUnread.put(fromId, GetMessageCount(fromId) + 1);
				ImsUserInfo info = GetUserInfo(fromId);
				m_application.NotifyMessage("user", fromId, info != null ? info.m_szNickName : String.valueOf(fromId), 
						packet.GetAttrib("message"));
			}
			// Both incoming and echoed messages are stored, under the local user with the peer as
			// friendid.
			DBMgr.InsertImsMsg(GetLocalUserID(), item.m_imsMessage);
		}
		else if(cmd.equals("FETCH_BULLETIN"))
		{
			// Every notice is kept in the list and bumps the badge. The recent list shows only the
			// latest notice's title.
			m_listSysNotify.add(packet);
			m_nSysNotifyCount++;
			RemoveRecent("sys", 0);
			ImsMessageItem item = new ImsMessageItem();
			item.m_szType = "sys";
			item.m_imsMessage.m_szMessage = packet.GetAttrib("title");
			item.m_imsMessage.m_ulTime = packet.GetAttribUL("time");
			m_listMessageItem.add(0, item);
		}
		else if(cmd.equals("FETCH_NEW_SYSMSG"))
		{
			// Notifies only when the count rises. Example: stored 3, packet 5 → notify, then store
			// 5; a later packet with 2 → no notice, store 2.
			int count = (int) packet.GetAttribUL("count");
			if(count > m_sysMsgItem.m_nMsgCount)
				m_application.NotifyMessage("sysmsg", 0, "通知公告", packet.GetAttrib("title"));
			m_sysMsgItem.m_nMsgCount = count;
		}
		else if(cmd.equals("DELETE_FRIEND"))
		{
			// Drops the friend item, its recent entry and its unread count. The user stays in
			// m_mapUserInfo.
			long userId = packet.GetAttribUL("friendid");
			ImsUserItem item = FindUserItem(userId);
			if(item != null)
				m_listUserItem.remove(item);
			RemoveRecent("user", userId);
			m_mapUnread.remove(userId);
		}
		else if(cmd.equals("DELETE_RECENT_FRIEND"))
		{
			long userId = packet.GetAttribUL("friendid");
			RemoveRecent("user", userId);
			// Unlike DELETE_FRIEND, the friend item is kept.
			m_mapUnread.remove(userId);
		}
		else if(cmd.equals("DELETE_GROUP"))
		{
			long groupId = packet.GetAttribUL("groupid");
			// Only the friend-group entry is removed. The m_ulGroupID of ImsUserItem entries is
			// left as it was.
			Iterator<ImsGroupItem> it = m_listGroupItem.iterator();
			while(it.hasNext())
			{
				if(it.next().m_ulGroupID == groupId)
					it.remove();
			}
		}
		else if(cmd.equals("UPDATE_FRIEND_GROUP"))
		{
			ImsUserItem item = FindUserItem(packet.GetAttribUL("friendid"));
			// Moves the friend to another friend group; GetUserItemList reflects it on its next
			// call.
			if(item != null)
				item.m_ulGroupID = packet.GetAttribUL("groupid");
		}
		else
		{
			// Any other XNS_IM cmd gets a second chance as a subscription reply.
			OnHttpReceivedPacket(packet);
		}
	}
	
	// subscription marks: over TCP at login, over HTTP from the subscribe screens
	public void OnHttpReceivedPacket(CmdPacket packet)
	{
		if(!packet.GetXns().equals(XNS_IM))
			return;
		String cmd = packet.GetCmd();
		if(cmd.equals("NEWS_ALERT") || cmd.equals("ADD_NEWS_ALERT"))
		{
			// Upsert by alert id. A repeated NEWS_ALERT refreshes the mark, including its match
			// number.
			long alertId = packet.GetAttribUL("alertid");
			ImsNewsAlertMark mark = null;
			for(ImsNewsAlertMark item : m_listNewsAlertMark)
			{
				if(item.m_imsNewsAlert.m_ulAlertID == alertId)
					mark = item;
			}
			if(mark == null)
			{
				mark = new ImsNewsAlertMark();
				m_listNewsAlertMark.add(mark);
			}
			PopCmdPacketToImsNewsAlert(packet, mark.m_imsNewsAlert);
		}
		else if(cmd.equals("NEWS_ALERT_DELETE"))
		{
			// The delete reply names the alert by its id attribute, compared with m_ulAlertID.
			// Every matching mark is removed.
			long alertId = packet.GetAttribUL("id");
			Iterator<ImsNewsAlertMark> it = m_listNewsAlertMark.iterator();
			while(it.hasNext())
			{
				if(it.next().m_imsNewsAlert.m_ulAlertID == alertId)
					it.remove();
			}
		}
		else if(cmd.equals("FETCH_POLICY_ALERT") || cmd.equals("ADD_POLICY_ALERT"))
		{
			long id = packet.GetAttribUL("id");
			// An id of 0 is skipped, so no mark with id 0 is ever added.
			if(id == 0)
				return;
			ImsPolicyAlertMark mark = null;
			for(ImsPolicyAlertMark item : m_listPolicyAlertMark)
			{
				if(item.m_ImsPolicyAlert.m_ulID == id)
					mark = item;
			}
			if(mark == null)
			{
				mark = new ImsPolicyAlertMark();
				m_listPolicyAlertMark.add(mark);
			}
			PopCmdPacketToImsPolicyAlert(packet, mark.m_ImsPolicyAlert);
		}
		else if(cmd.equals("DELETE_POLICY_ALERT") && packet.GetAttrib("ret").equals("ok"))
		{
			// Runs only when ret is "ok". Marks are matched by policy id, not by mark id, so every
			// mark on that policy goes.
			long policyId = packet.GetAttribUL("policyid");
			Iterator<ImsPolicyAlertMark> it = m_listPolicyAlertMark.iterator();
			while(it.hasNext())
			{
				if(it.next().m_ImsPolicyAlert.m_ulPolicyID == policyId)
					it.remove();
			}
		}
	}
	
	// ---- packet -> object ----
	
	public void PopCmdPacketToImsNews(CmdPacket p, ImsNews news)
	{
		news.m_ulNewsID = p.GetAttribUL("newsid");
		news.m_ulWebNewsID = p.GetAttribUL("webnewsid");
		news.m_szTitle = p.GetAttrib("title");
		news.m_szType = p.GetAttrib("type");
		news.m_szPlace = p.GetAttrib("place");
		news.m_szDepartment = p.GetAttrib("department");
		news.m_szProvince = p.GetAttrib("province");
		news.m_szCity = p.GetAttrib("city");
		news.m_szDistrict = p.GetAttrib("district");
		news.m_szIndustry = p.GetAttrib("industry");
		news.m_szField = p.GetAttrib("field");
		news.m_szContent = p.GetAttrib("content");
		news.m_szDetail = p.GetAttrib("detail");
		news.m_szPic = p.GetAttrib("pic");
		news.m_szPolicypic = p.GetAttrib("policypic");
		news.m_ulDate = p.GetAttribUL("date");
		news.m_ulViewCount = p.GetAttribUL("viewcount");
		// Each news field is overwritten, including with whatever GetAttrib returns for an
		// attribute the packet lacks.
		news.m_ulCommentCount = p.GetAttribUL("commentcount");
	}
	
	// the same news packet: the interpretation is its detail
	public void PopCmdPacketToImsNewsInterpretation(CmdPacket p, ImsNews news)
	{
		PopCmdPacketToImsNews(p, news);
		// The same field mapping as PopCmdPacketToImsNews, then the shown text is switched to the
		// detail.
		news.m_szContent = news.m_szDetail;
	}
	
	// also fed with a news packet (latest comment of the news): only names a news packet does not use
	public void PopCmdPacketToImsNewsComment(CmdPacket p, ImsNewsComment comment)
	{
		comment.m_ulCommentID = p.GetAttribUL("commentid");
		comment.m_szComment = p.GetAttrib("comment");
		comment.m_ulAddTime = p.GetAttribUL("addtime");
		comment.m_ulAgree = p.GetAttribUL("agree");
		comment.m_ulDisAgree = p.GetAttribUL("disagree");
		comment.m_userInfo.m_ulUserID = p.GetAttribUL("userid");
		comment.m_userInfo.m_szUserName = p.GetAttrib("username");
		comment.m_userInfo.m_szNickName = p.GetAttrib("nickname");
		comment.m_userInfo.m_ulUserHeader = p.GetAttribUL("userheader");
		// Writes only the comment and its embedded user object. The known-user map is not touched.
		comment.m_userInfo.m_ulHeaderPhoto = p.GetAttribUL("headerphoto");
	}
	
	public void PopCmdPacketToImsNewsFile(CmdPacket p, ImsNewsFile file)
	{
		file.m_ulFileID = p.GetAttribUL("fileid");
		file.m_strFileName = p.GetAttrib("filename");
		file.m_ulFileLength = p.GetAttribUL("filelength");
		file.m_ulNewsID = p.GetAttribUL("newsid");
		// Called with a FETCH_NEWS_FILE reply. newsid ties the file to its news item.
		file.m_strFilePath = p.GetAttrib("filepath");
	}
	
	public void PopCmdPacketToImsNewsAlert(CmdPacket p, ImsNewsAlert alert)
	{
		alert.m_ulAlertID = p.GetAttribUL("alertid");
		alert.m_strType = p.GetAttrib("type");
		alert.m_strPlace = p.GetAttrib("place");
		alert.m_strDepartment = p.GetAttrib("department");
		alert.m_strProvince = p.GetAttrib("province");
		alert.m_strCity = p.GetAttrib("city");
		alert.m_strDistrict = p.GetAttrib("district");
		// matchnum feeds GetSubScribeCount. UpdateNewsAlertMatchNum zeroes it locally.
		alert.m_ulMatchNum = p.GetAttribUL("matchnum");
		alert.m_ulAddTime = p.GetAttribUL("addtime");
	}
	
	public void PopCmdPacketToImsPolicy(CmdPacket p, ImsPolicy policy)
	{
		policy.m_ulPolicyID = p.GetAttribUL("policyid");
		policy.m_szTitle = p.GetAttrib("title");
	}
	
	public void PopCmdPacketToImsPolicyAlert(CmdPacket p, ImsPolicyAlert alert)
	{
		alert.m_ulID = p.GetAttribUL("id");
		alert.m_ulPolicyID = p.GetAttribUL("policyid");
		alert.m_szTitle = p.GetAttrib("title");
		alert.m_ulAddTime = p.GetAttribUL("addtime");
		// The mark's id is what UpdatePolicyAlertMatchNum and the upsert above match on, while
		// deletion matches policyid.
		alert.m_ulMatchNum = p.GetAttribUL("matchnum");
	}
	
	public void PopCmdPacketToImsPolicyType(CmdPacket p, ImsPolicyType type)
	{
		type.m_szTypeName = p.GetAttrib("typename");
		type.m_szCentralID = p.GetAttrib("centralid");
		type.m_szLocalID = p.GetAttrib("localid");
	}
	
	public void PopCmdPacketToImsPolicyNotify(CmdPacket p, ImsPolicyNotify notify)
	{
		notify.m_szNotice = p.GetAttrib("notice");
		notify.m_szRemark = p.GetAttrib("remark");
		notify.m_szType = p.GetAttrib("type");
		notify.m_szProvince = p.GetAttrib("province");
		notify.m_szCity = p.GetAttrib("city");
		notify.m_szDepartment = p.GetAttrib("department");
		notify.m_szUrl = p.GetAttrib("url");
		notify.m_ulStartTime = p.GetAttribUL("starttime");
		notify.m_ulEndTime = p.GetAttribUL("endtime");
	}
	
	public void PopCmdPacketToImsTechnologyInfo(CmdPacket p, ImsTechnologyInfo info)
	{
		info.m_szTechnologyID = p.GetAttrib("technologyid");
		info.m_szTitle = p.GetAttrib("title");
		info.m_szBrief = p.GetAttrib("brief");
		info.m_szIndustry = p.GetAttrib("industry");
		info.m_szField = p.GetAttrib("field");
		info.m_szKeyword = p.GetAttrib("keyword");
		info.m_szOther = p.GetAttrib("other");
		info.m_szPic = p.GetAttrib("pic");
		info.m_ulCreateTime = p.GetAttribUL("createtime");
		info.m_ulViewCount = p.GetAttribUL("viewcount");
		info.m_ulRecommend = p.GetAttribUL("recommend");
	}
	
	public void PopCmdPacketToImsEverydayListen(CmdPacket p, ImsEverydayListen listen)
	{
		listen.m_ulID = p.GetAttribUL("id");
		listen.m_szTitle = p.GetAttrib("title");
		listen.m_szCreatedTime = p.GetAttrib("createdtime");
		listen.m_szSourceForm = p.GetAttrib("sourceform");
		listen.m_szUrl = p.GetAttrib("url");
	}
	
	public void PopCmdPacketToRedEnvelopeGetMoney(CmdPacket p, RedEnvelopeGetMoney money)
	{
		money.m_ulGetMoneyID = p.GetAttribUL("getmoneyid");
		money.m_szGetMoney = p.GetAttrib("getmoney");
		money.m_szBankAccountHolder = p.GetAttrib("bankaccountholder");
		money.m_szBankName = p.GetAttrib("bankname");
		money.m_szBankNumber = p.GetAttrib("banknumber");
		money.m_szMobile = p.GetAttrib("mobile");
		money.m_ulEnchashmentDate = p.GetAttribUL("enchashmentdate");
		// Every field comes from the packet's own attribute of the lower-cased name.
		money.m_ulState = p.GetAttribUL("state");
	}
	
	// userid (or the sender when absent) and the user attributes
	public void PopCmdPacketToUserInfo(CmdPacket p, ImsUserInfo info)
	{
		info.m_ulUserID = p.GetAttribUL("userid");
		// Falls back to the packet's sender when userid is 0, as in login and status replies.
		if(info.m_ulUserID == 0)
			info.m_ulUserID = p.GetFromUID();
		info.m_szUserName = p.GetAttrib("username");
		info.m_szNickName = p.GetAttrib("nickname");
		info.m_szRealName = p.GetAttrib("realname");
		info.m_szTheme = p.GetAttrib("theme");
		info.m_usGender = p.GetAttribUS("gender");
		info.m_szProvince = p.GetAttrib("province");
		info.m_szCity = p.GetAttrib("city");
		info.m_szRegion = p.GetAttrib("region");
		info.m_szAddress = p.GetAttrib("address");
		info.m_szMobile = p.GetAttrib("mobile");
		info.m_szTelephone = p.GetAttrib("telephone");
		info.m_szEmail = p.GetAttrib("email");
		info.m_ulUserHeader = p.GetAttribUL("userheader");
		info.m_ulHeaderPhoto = p.GetAttribUL("headerphoto");
		info.m_usRole = p.GetAttribUS("role");
		info.m_usAuth = p.GetAttribUS("auth");
		// Overwrites every field, so a packet that lacks an attribute replaces the earlier value
		// too.
		info.m_usStatus = p.GetAttribUS("status");
	}
}
