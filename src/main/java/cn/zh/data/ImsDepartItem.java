package cn.zh.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门树节点
 */
public class ImsDepartItem {

	/**
	 * Holds one node of the department tree, with its child departments and members.
	 */
	public long m_ulDepartID;
	public long m_ulParentID;
	public String m_szDepartName = "";
	public boolean m_bExpand;
	/**
	 * Both child lists start empty and are never null on a new node.
	 */
	public List<ImsDepartItem> m_listChildDepart = new ArrayList<ImsDepartItem>();
	public List<ImsDepartMember> m_listChildMember = new ArrayList<ImsDepartMember>();

	public ImsDepartItem() {
	}
}
