/*
 * Lists the groups held by the group manager, each with its unread message count, and opens the
 * group chat on tap. The adapter keeps no copy; every call reads GetGroupInfoList again. A redraw
 * on resume or on any XNS_GROUP packet therefore shows the current groups and counts.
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
import cn.zh.data.ImsGroupInfo;

import java.util.List;

/**
 * 我的群: 用户所在的群及各群未读消息数; 点击进入群聊。
 */
public class ContactGroupActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_group);
		m_app = (MyApplication) getApplication();
		((TextView) findViewById(R.id.edit_text)).setText("我的群");
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		ListView listView = (ListView) findViewById(R.id.list_my_group);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				// The count follows the manager's list at each layout pass.
				return GetList().size();
			}

			public Object getItem(int position) {
				return GetList().get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.contact_group_list, null);
				ImsGroupInfo info = GetList().get(position);
				((TextView) convertView.findViewById(R.id.text_group)).setText(info.m_szGroupName);
				TextView textCount = (TextView) convertView.findViewById(R.id.text_count1);
				int nCount = m_app.m_GroupMgrImpl.GetMessageCount(info.m_ulGroupID);
				// Counts above 99 show as 99, and a count of 0 hides the badge; for example, 150
				// shows 99 and 0 shows nothing.
				textCount.setText(nCount > 99 ? "99" : String.valueOf(nCount));
				textCount.setVisibility(nCount > 0 ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ContactGroupActivity.this, GroupChatActivity.class);
				// Only the group id is passed, under the key groupid.
				intent.putExtra("groupid", GetList().get(position).m_ulGroupID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	private List<ImsGroupInfo> GetList() {
		return m_app.m_GroupMgrImpl.GetGroupInfoList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on return, for example after reading a group chat, so the unread counts are
		// current.
		m_adapter.notifyDataSetChanged();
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
		// Any group packet redraws the list.
		if (InCmdPacket.GetXns().equals("XNS_GROUP"))
			m_adapter.notifyDataSetChanged();
	}
}
