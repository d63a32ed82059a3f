/*
 * Chat screen for one group, whose ID comes from the "groupid" extra. It loads recent history from
 * DBMgr at creation. It then appends messages the user sends and messages that arrive in XNS_GROUP
 * packets for the same group. The unread count is cleared on resume and whenever a message arrives
 * while the screen is open. Member and bulletin packets only redraw, and the screen closes once
 * the group is gone from the application's data.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupMessageItem;
import cn.zh.data.ImsUserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 群聊: 显示群消息(DBMgr 保存), 收发 XNS_GROUP GROUP_MSG; 标题栏按钮进入群资料。
 */
public class GroupChatActivity extends BaseActivity implements IPacketNotify {
	/**
	 * The number of stored messages requested from DBMgr when the screen opens.
	 */
	private static final int HISTORY_COUNT = 100;
	private MyApplication m_app;
	private long m_ulGroupID;
	private List<ImsGroupMessageItem> m_listMessage;
	private ChatAdapter m_adapter;
	private ListView m_listChat;
	private EditText m_editMessage;
	/**
	 * Timestamps show as month-day and 24-hour time, for example "03-07 14:05".
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat);
		m_app = (MyApplication) getApplication();
		// A missing extra gives group ID 0.
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		ImsGroupInfo info = m_app.GetGroupInfo(m_ulGroupID);
		((TextView) findViewById(R.id.edit_text)).setText(info != null ? info.m_szGroupName : "");
		// History is read once here. Afterwards the list grows only through SendMessage and
		// OnC2SReceivedPacket.
		m_listMessage = DBMgr.GetGroupMsgList(m_app.GetLocalUserID(), m_ulGroupID, 0, HISTORY_COUNT);
		m_listChat = (ListView) findViewById(R.id.list_chat);
		m_editMessage = (EditText) findViewById(R.id.edit_message);
		m_adapter = new ChatAdapter();
		m_listChat.setAdapter(m_adapter);
		m_app.AddPacketNotifyListener(this);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.button_user).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GroupChatActivity.this, GroupInfoActivity.class);
				intent.putExtra("groupid", m_ulGroupID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed first, so input made only of spaces counts as empty and is
				// not sent.
				SendMessage(m_editMessage.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening or returning to the chat counts the group's messages as read. The redraw that
		// follows updates any names that changed meanwhile.
		m_app.m_GroupMgrImpl.ClearMessageCount(m_ulGroupID);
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

	private void SendMessage(String szMessage) {
		// Empty text is not sent and the input box is left as it is.
		if (szMessage.equals(""))
			return;
		long ulLocalID = m_app.GetLocalUserID();
		ImsGroupMessageItem msg = new ImsGroupMessageItem();
		msg.m_ulGroupID = m_ulGroupID;
		msg.m_ulFromUserID = ulLocalID;
		msg.m_szMessage = szMessage;
		// Time is stored in seconds, the same unit as the "time" attribute of received messages,
		// which getView multiplies by 1000.
		msg.m_ulTime = System.currentTimeMillis() / 1000;

		// 发送、存入 DBMgr、更新最近联系人都由 m_GroupMgrImpl 完成
		m_app.m_GroupMgrImpl.SendGroupMessage(m_ulGroupID, szMessage);
		// The local copy is appended for immediate display and has no m_ulMsgID.
		m_listMessage.add(msg);
		m_adapter.notifyDataSetChanged();
		// Selecting the position after the last message scrolls the list to the newest entry.
		m_listChat.setSelection(m_listMessage.size());
		m_editMessage.setText("");
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// The namespace check comes first, so packets from other modules never reach the groupid
		// lookup.
		if (!InCmdPacket.GetXns().equals("XNS_GROUP"))
			return;
		String szCmd = InCmdPacket.GetCmd();
		// Packets about other groups are ignored.
		if (InCmdPacket.GetAttribUL("groupid") != m_ulGroupID)
			return;
		// Live messages and GET_LEAVE_WORD replies are handled the same way, each appended as a
		// new message.
		if (szCmd.equals("GROUP_MSG") || szCmd.equals("GET_LEAVE_WORD")) {
			ImsGroupMessageItem msg = new ImsGroupMessageItem();
			msg.m_ulMsgID = InCmdPacket.GetAttribUL("msgid");
			msg.m_ulGroupID = m_ulGroupID;
			msg.m_ulFromUserID = InCmdPacket.GetFromUID();
			msg.m_szMessage = InCmdPacket.GetAttrib("message");
			msg.m_ulTime = InCmdPacket.GetAttribUL("time");
			m_listMessage.add(msg);
			// The message is being viewed as it arrives, so it does not add to the unread badge.
			m_app.m_GroupMgrImpl.ClearMessageCount(m_ulGroupID);
			m_adapter.notifyDataSetChanged();
			m_listChat.setSelection(m_listMessage.size());
		} else if (szCmd.equals("BULLETIN_ITEM") || szCmd.equals("GROUP_MEMBER_ITEM")
				|| szCmd.equals("UPDATE_MEMBER_STATUS") || szCmd.equals("DELETE_GROUP_MEMBER")) {
			// These packets change names or membership but not messages, so a redraw is enough.
			m_adapter.notifyDataSetChanged();
		} else if (szCmd.equals("DELETE_GROUP") || szCmd.equals("EXIT_GROUP")) {
			// 群已解散或已退出
			if (m_app.GetGroupInfo(m_ulGroupID) == null)
				finish();
		}
	}

	private class ChatAdapter extends BaseAdapter {
		public int getCount() {
			return m_listMessage.size();
		}

		public Object getItem(int position) {
			return m_listMessage.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.group_chat_list, null);
			ImsGroupMessageItem msg = m_listMessage.get(position);
			// The local user's info comes from m_IMCImpl and other senders' from the application.
			// An unknown sender is shown by numeric ID.
			ImsUserInfo info = msg.m_ulFromUserID == m_app.GetLocalUserID()
					? m_app.m_IMCImpl.GetLocalUserInfo() : m_app.GetUserInfo(msg.m_ulFromUserID);
			((TextView) convertView.findViewById(R.id.text_username)).setText(
					info != null ? info.m_szNickName : String.valueOf(msg.m_ulFromUserID));
			((TextView) convertView.findViewById(R.id.text_message)).setText(msg.m_szMessage);
			((TextView) convertView.findViewById(R.id.text_time)).setText(m_sdf.format(new Date(msg.m_ulTime * 1000)));
			return convertView;
		}
	}
}
