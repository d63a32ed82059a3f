/*
 * Shows the name, creator and member count of one group, whose ID comes from the "groupid" extra.
 * It also opens the member list or the group file screen for the same ID. Show reads everything
 * from the application's cached group data. It runs once at creation and again for every XNS_GROUP
 * packet that carries this group's ID, so the screen follows updates without keeping any state
 * except the ID.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupMemberItem;
import cn.zh.data.ImsUserInfo;

import java.util.List;

/**
 * 群资料: 群名、群主、成员数; 进入群成员和群空间(GroupFileHelperActivity)。
 */
public class GroupInfoActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private long m_ulGroupID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		m_app = (MyApplication) getApplication();
		// A missing extra gives group ID 0, and Show then finds no group.
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		((TextView) findViewById(R.id.edit_text)).setText("群资料");
		m_app.AddPacketNotifyListener(this);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.group_member_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GroupInfoActivity.this, GroupMemberActivity.class);
				intent.putExtra("groupid", m_ulGroupID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		findViewById(R.id.group_file_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GroupInfoActivity.this, GroupFileHelperActivity.class);
				intent.putExtra("groupid", m_ulGroupID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		// The first display happens here. Later ones come only from matching packets.
		Show();
	}

	private void Show() {
		ImsGroupInfo info = m_app.GetGroupInfo(m_ulGroupID);
		// For an unknown group the layout's default texts stay as they are.
		if (info == null)
			return;
		((TextView) findViewById(R.id.text_groupname)).setText(info.m_szGroupName);
		List<ImsGroupMemberItem> listMember = m_app.m_GroupMgrImpl.GetGroupMemberList(m_ulGroupID);
		// 群主: 成员类型为 "creator" 的成员
		String szCreator = "";
		// Every member is checked and the last "creator" found wins. With no creator the field
		// stays empty.
		for (ImsGroupMemberItem item : listMember) {
			if (item.m_szMemberType.equals("creator")) {
				// The local user's info comes from m_IMCImpl, and anyone else's from the
				// application cache.
				ImsUserInfo creator = item.m_ulUserID == m_app.GetLocalUserID()
						? m_app.m_IMCImpl.GetLocalUserInfo() : m_app.GetUserInfo(item.m_ulUserID);
				// A creator without cached info is shown by user ID.
				szCreator = creator != null ? creator.m_szNickName : String.valueOf(item.m_ulUserID);
			}
		}
		((TextView) findViewById(R.id.text_creatorname)).setText(szCreator);
		((TextView) findViewById(R.id.messages_count)).setText(String.valueOf(listMember.size()));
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
		// Any XNS_GROUP command that carries this group's ID triggers a full redraw.
		if (InCmdPacket.GetXns().equals("XNS_GROUP") && InCmdPacket.GetAttribUL("groupid") == m_ulGroupID)
			Show();
	}
}
