/*
 * Builds the local user's department tree from XNS_DEPART replies. FetchDepartItem and
 * FetchDepartMemberItem each send one request keyed by departid. OnC2SReceivedPacket puts each
 * reported department into an id map and hangs it under its parent when that parent is already
 * known; otherwise it joins the top list. It also adds or refreshes members of departments already
 * in the map. The map and the tree share the same item objects, so a renamed department shows up
 * in both. InitAppData empties both containers.
 */
package cn.zh.app;

import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsDepartMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The department tree: top departments (element 0 = the user's root, parentid 0) with child departments
// and members filled in as DEPART_ITEM / DEPART_MEMBER_ITEM replies arrive.
public class DepartMgrCImpl 
{
	public static final String XNS_DEPART = "XNS_DEPART";
	
	private MyApplication m_application;
	/**
	 * Top-level departments only. Children are reached through each item's m_listChildDepart.
	 */
	private List<ImsDepartItem> m_listDepartItem = new ArrayList<ImsDepartItem>();
	/**
	 * Every department received so far, by id, used to find a parent or the department a member
	 * belongs to.
	 */
	private Map<Long, ImsDepartItem> m_mapDepartItem = new HashMap<Long, ImsDepartItem>();
	
	public DepartMgrCImpl(MyApplication application) 
	{
		m_application = application;
	}
	
	public void InitAppData()
	{
		m_listDepartItem.clear();
		m_mapDepartItem.clear();
	}
	
	public List<ImsDepartItem> GetImsDepartItem() { return m_listDepartItem; }
	
	public ImsDepartItem GetDepartItem(long departId) { return m_mapDepartItem.get(departId); }
	
	// the child departments of departId (0: the user's root department)
	public void FetchDepartItem(long departId)
	{
		Send("DEPART_ITEM", departId);
	}
	
	public void FetchDepartMemberItem(long departId)
	{
		Send("DEPART_MEMBER_ITEM", departId);
	}
	
	private void Send(String cmd, long departId)
	{
		long ulLocal = m_application.GetLocalUserID();
		// Both the sender and the receiver are the local user's id.
		CmdPacket packet = new CmdPacket(XNS_DEPART, cmd, ulLocal, ulLocal);
		packet.PutAttribUL("departid", departId);
		m_application.SendCmdPacket(packet);
	}
	
	public void OnC2SReceivedPacket(CmdPacket packet)
	{
		if(!packet.GetXns().equals(XNS_DEPART))
			return;
		long departId = packet.GetAttribUL("departid");
		if(packet.GetCmd().equals("DEPART_ITEM"))
		{
			// A department that is already known keeps its place in the tree. Only its name is
			// refreshed, and its parentid is not read again.
			ImsDepartItem item = m_mapDepartItem.get(departId);
			if(item == null)
			{
				item = new ImsDepartItem();
				item.m_ulDepartID = departId;
				item.m_ulParentID = packet.GetAttribUL("parentid");
				m_mapDepartItem.put(departId, item);
				// If parentid is 0 or the parent has not arrived yet, the item goes to the top
				// list. Example: department 12 with parent 3 that is not yet in the map becomes a
				// top entry.
				ImsDepartItem parent = item.m_ulParentID == 0 ? null : m_mapDepartItem.get(item.m_ulParentID);
				if(parent != null)
					parent.m_listChildDepart.add(item);
				else
					m_listDepartItem.add(item);
			}
			item.m_szDepartName = packet.GetAttrib("departname");
		}
		else if(packet.GetCmd().equals("DEPART_MEMBER_ITEM"))
		{
			ImsDepartItem depart = m_mapDepartItem.get(departId);
			// Member replies for a department not yet in the map are dropped.
			if(depart == null)
				return;
			long userId = packet.GetAttribUL("userid");
			ImsDepartMember member = null;
			// There is no break here, so if the list held duplicates the last match would be the
			// one updated.
			for(ImsDepartMember item : depart.m_listChildMember)
			{
				if(item.m_ImsUserInfo.m_ulUserID == userId)
					member = item;
			}
			if(member == null)
			{
				member = new ImsDepartMember();
				depart.m_listChildMember.add(member);
			}
			member.m_ulDepartID = departId;
			// Fills the member's user object in place. PopCmdPacketToUserInfo falls back to the
			// packet's sender when userid is 0.
			m_application.m_IMCImpl.PopCmdPacketToUserInfo(packet, member.m_ImsUserInfo);
		}
	}
}
