/*
 * Moves one friend, given by the "userid" intent extra, into another friend group. The list shows
 * the groups from GetGroupItemList, and a tap hands the friend and the chosen group ID to
 * UpdateFriendGroup. The activity registers as a packet listener in onCreate and unregisters in
 * onDestroy; it closes itself when an XNS_IM UPDATE_FRIEND_GROUP packet arrives.
 */
package cn.zh.contact;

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
import cn.zh.data.ImsGroupItem;

import java.util.List;

/**
 * 移动好友到另一个好友分组。
 */
public class UpdateFriendGroupActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private long m_ulUserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_friend_group);
		m_app = (MyApplication) getApplication();
		// A missing extra gives user ID 0.
		m_ulUserID = getIntent().getLongExtra("userid", 0);
		((TextView) findViewById(R.id.edit_text)).setText("移动分组");
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// The group list is read once here; the adapter does not reload it.
		final List<ImsGroupItem> listGroup = m_app.m_IMCImpl.GetGroupItemList();
		ListView listView = (ListView) findViewById(R.id.list_user_group);
		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return listGroup.size();
			}

			public Object getItem(int position) {
				return listGroup.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.view_update_friend_group, null);
				((TextView) convertView.findViewById(R.id.text_name)).setText(listGroup.get(position).m_szGroupName);
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Nothing changes on screen after the tap; the screen closes only when the reply
				// packet arrives.
				m_app.m_IMCImpl.UpdateFriendGroup(m_ulUserID, listGroup.get(position).m_ulGroupID);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the app would keep delivering packets to a destroyed activity.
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
		// Any UPDATE_FRIEND_GROUP packet closes the screen; the user ID in it is not checked.
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("UPDATE_FRIEND_GROUP")) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
}
