/*
 * Creates a friend group or, when a "groupid" extra is given, renames it. Save sends an XNS_IM
 * SET_GROUP packet with the group ID and the trimmed name, from the local user to the local user.
 * The activity registers as a packet listener in onCreate and unregisters in onDestroy; it closes
 * when a GROUP_ITEM reply carries the same name as the edit box.
 */
package cn.zh.contact;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * 新建好友分组, 或(有 groupid 时)修改分组名; 服务器以 XNS_IM GROUP_ITEM 回复。
 */
public class UserGroupCreateActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private long m_ulGroupID;
	private EditText m_editName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_group_create);
		m_app = (MyApplication) getApplication();
		// 0, the default when the extra is missing, means a new group, and it is sent as groupid
		// 0.
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		String szName = getIntent().getStringExtra("groupname");
		((TextView) findViewById(R.id.edit_text)).setText(m_ulGroupID == 0 ? "新建分组" : "修改组名");
		m_editName = (EditText) findViewById(R.id.text_user_group_name);
		// The current name is filled in only when a "groupname" extra was passed.
		if (szName != null)
			m_editName.setText(szName);
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		TextView textSave = (TextView) findViewById(R.id.text_right);
		textSave.setText("保存");
		textSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szGroupName = m_editName.getText().toString().trim();
				// Empty or blank names are rejected before anything is sent.
				if (szGroupName.equals("")) {
					Toast.makeText(UserGroupCreateActivity.this, "组名不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				CmdPacket outPacket = new CmdPacket("XNS_IM", "SET_GROUP", m_app.GetLocalUserID(), m_app.GetLocalUserID());
				outPacket.PutAttribUL("groupid", m_ulGroupID);
				outPacket.PutAttrib("groupname", szGroupName);
				m_app.SendCmdPacket(outPacket);
			}
		});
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
		// The reply is matched by name alone: editing the box after saving keeps the screen open,
		// and any GROUP_ITEM with the same name closes it.
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("GROUP_ITEM")
				&& InCmdPacket.GetAttrib("groupname").equals(m_editName.getText().toString().trim())) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
}
