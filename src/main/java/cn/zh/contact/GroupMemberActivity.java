/*
 * Lists the members of one group, whose ID comes from the "groupid" extra. Each row shows the
 * avatar, the nickname or user ID, and a role label. Tapping a known member opens
 * UserInfoActivity. The member list is fetched once at creation, and XNS_GROUP packets only
 * trigger a redraw of that same list object, which picks up changed user info.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupMemberItem;
import cn.zh.data.ImsUserInfo;

import java.util.List;

/**
 * 群成员列表; 点击成员打开其资料。
 */
public class GroupMemberActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private long m_ulGroupID;
	private List<ImsGroupMemberItem> m_listMember;
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		m_app = (MyApplication) getApplication();
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		// The list is obtained once. Redraws use this reference and never fetch a new list.
		m_listMember = m_app.m_GroupMgrImpl.GetGroupMemberList(m_ulGroupID);
		((TextView) findViewById(R.id.edit_text)).setText("群成员");
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// The layout's ID is spelled list_group_menber and must stay that way to match.
		ListView listView = (ListView) findViewById(R.id.list_group_menber);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_listMember.size();
			}

			public Object getItem(int position) {
				return m_listMember.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.group_member_list, null);
				ImsGroupMemberItem item = m_listMember.get(position);
				ImsUserInfo info = GetUser(item.m_ulUserID);
				UserHeaderView viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
				// A member without cached info gets header 0 and is named by user ID.
				viewHeader.setHeader(info != null ? info.m_ulUserHeader : 0);
				((TextView) convertView.findViewById(R.id.text_nickname)).setText(
						info != null ? info.m_szNickName : String.valueOf(item.m_ulUserID));
				((TextView) convertView.findViewById(R.id.text_type)).setText(
						item.m_szMemberType.equals("creator") ? "群主" : item.m_szMemberType.equals("manager") ? "管理员" : "");
				return convertView;
			}
		};
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImsUserInfo info = GetUser(m_listMember.get(position).m_ulUserID);
				// A member whose info is unknown cannot be opened, because there is nothing to
				// pass to UserInfoActivity.
				if (info == null)
					return;
				Intent intent = new Intent(GroupMemberActivity.this, UserInfoActivity.class);
				Bundle bundle = new Bundle();
				// Unlike ContactUserListActivity.OpenUser, no "stranger" extra is added here.
				bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	private ImsUserInfo GetUser(long ulUserID) {
		// The local user's info comes from m_IMCImpl, and everyone else's from the application,
		// which may return null.
		return ulUserID == m_app.GetLocalUserID() ? m_app.m_IMCImpl.GetLocalUserInfo() : m_app.GetUserInfo(ulUserID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Any XNS_GROUP packet redraws, even one for another group.
		if (InCmdPacket.GetXns().equals("XNS_GROUP"))
			m_adapter.notifyDataSetChanged();
	}
}
