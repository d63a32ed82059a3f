/*
 * Flattens the department tree into ListView rows. Build starts at the first department from
 * m_DepartMgrImpl and walks depth-first. It adds each department and, when the department is
 * expanded, its child departments and then its members, one level deeper. m_listItem and
 * m_listLevel are parallel lists, and the level sets the row's left padding. notifyDataSetChanged
 * rebuilds, so toggling m_bExpand on an item and then notifying updates the rows.
 */
package cn.zh.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsDepartMember;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织机构: 把部门树展开成一行一项, 展开(m_bExpand)的部门列出其子部门和成员。
 */
public class MyDepartAdapter extends BaseAdapter {
	private MyApplication m_application;
	private LayoutInflater m_inflater;
	/**
	 * Holds ImsDepartItem and ImsDepartMember objects mixed, in display order.
	 */
	private List<Object> m_listItem = new ArrayList<Object>();
	/**
	 * The indent level of the row at the same index in m_listItem.
	 */
	private List<Integer> m_listLevel = new ArrayList<Integer>();

	public MyDepartAdapter(MyApplication application, Context context) {
		m_application = application;
		m_inflater = LayoutInflater.from(context);
		Build();
	}

	private void Build() {
		m_listItem.clear();
		m_listLevel.clear();
		List<ImsDepartItem> list = m_application.m_DepartMgrImpl.GetImsDepartItem();
		// Only the first department is used as the root. A null or empty list gives no rows.
		if (list != null && !list.isEmpty())
			Add(list.get(0), 0);
	}

	private void Add(ImsDepartItem item, int nLevel) {
		m_listItem.add(item);
		m_listLevel.add(nLevel);
		// A collapsed department shows only its own row.
		if (!item.m_bExpand)
			return;
		// Child departments are added recursively before members. A root expanded with one
		// collapsed child and two members gives root(0), child(1), m1(1), m2(1).
		for (ImsDepartItem child : item.m_listChildDepart)
			Add(child, nLevel + 1);
		for (ImsDepartMember member : item.m_listChildMember) {
			m_listItem.add(member);
			m_listLevel.add(nLevel + 1);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The rows are rebuilt before super notifies the ListView, so the view reads the new count
		// and items.
		Build();
		super.notifyDataSetChanged();
	}

	public Object GetDepartItem(int position) {
		return m_listItem.get(position);
	}

	@Override
	public int getCount() {
		return m_listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return m_listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Department and member rows use different layouts. Two view types keep the ListView from
		// recycling one into the other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a department is a member, which matches the two classes Add
		// inserts.
		return m_listItem.get(position) instanceof ImsDepartItem ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = m_listItem.get(position);
		// Each level indents 24 px, so a row at level 2 gets 48 px of left padding.
		int nPadding = m_listLevel.get(position) * 24;
		if (item instanceof ImsDepartItem) {
			ImsDepartItem depart = (ImsDepartItem) item;
			if (convertView == null)
				convertView = m_inflater.inflate(R.layout.contact_depart_group_list, null);
			((TextView) convertView.findViewById(R.id.text_name)).setText(depart.m_szDepartName);
			((ImageView) convertView.findViewById(R.id.arrowimage)).setImageResource(
					depart.m_bExpand ? R.drawable.arrow_group_expand : R.drawable.arrow_group);
		} else {
			ImsDepartMember member = (ImsDepartMember) item;
			if (convertView == null)
				convertView = m_inflater.inflate(R.layout.contact_friend_user_list, null);
			UserHeaderView viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
			// Only the stock header is shown; member rows never load a photo.
			viewHeader.setHeader(member.m_ImsUserInfo.m_ulUserHeader);
			((TextView) convertView.findViewById(R.id.text_nickname)).setText(member.m_ImsUserInfo.m_szNickName);
			((TextView) convertView.findViewById(R.id.text_theme)).setText(member.m_ImsUserInfo.m_szTheme);
			// The shared friend-row layout has a count and a status icon that department members
			// don't use, so both are hidden.
			convertView.findViewById(R.id.text_count1).setVisibility(View.GONE);
			convertView.findViewById(R.id.image_status).setVisibility(View.GONE);
		}
		// Padding is set on every bind, because a recycled row keeps the padding of its previous
		// position.
		convertView.setPadding(nPadding, 0, 0, 0);
		return convertView;
	}
}
