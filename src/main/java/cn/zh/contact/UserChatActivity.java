/*
 * One-to-one chat with the contact passed as the "cn.zhenghe.ImsUserInfo" extra. onCreate loads
 * the stored history from DBMgr into m_listMessage, then registers for packets; XNS_IM MESSAGE and
 * FETCH_LEAVEWORD packets from this contact are appended by OnMessage, and sent text is appended
 * by SendMessage after it is handed to m_IMCImpl. ChatAdapter draws m_listMessage with a
 * right-side layout for the local user's messages and a left-side one for the contact's. The
 * unread count for the contact is cleared on resume and on each incoming message. A result code of
 * 100 from the profile screen empties the list.
 */
package cn.zh.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsMessage;
import cn.zh.data.ImsUserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 单聊: 显示与一个联系人的聊天记录(DBMgr), 收发 XNS_IM MESSAGE。
 */
public class UserChatActivity extends BaseActivity implements IPacketNotify {
	public static final int REQUEST_USER_INFO = 1;
	/**
	 * Passed as the count argument to DBMgr.GetImsMsgList when the history is loaded.
	 */
	private static final int HISTORY_COUNT = 100;

	private MyApplication m_app;
	private ImsUserInfo m_imsUserInfo;
	private List<ImsMessage> m_listMessage = new ArrayList<ImsMessage>();
	private ChatAdapter m_adapter;
	private ListView m_listChat;
	private EditText m_editMessage;
	/**
	 * Formats as month-day hour:minute; times are stored in seconds and turned into milliseconds
	 * before formatting.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_chat);
		m_app = (MyApplication) getApplication();
		// The extra must be present: the next line reads its nickname.
		m_imsUserInfo = getIntent().getParcelableExtra("cn.zhenghe.ImsUserInfo");

		((TextView) findViewById(R.id.edit_text)).setText(m_imsUserInfo.m_szNickName);
		m_listChat = (ListView) findViewById(R.id.list_chat);
		m_editMessage = (EditText) findViewById(R.id.edit_message);
		m_adapter = new ChatAdapter();
		m_listChat.setAdapter(m_adapter);

		// History is loaded before the listener is registered, so it is in the list ahead of any
		// message that arrives later.
		m_listMessage.addAll(DBMgr.GetImsMsgList(m_app.GetLocalUserID(), m_imsUserInfo.m_ulUserID, 0, HISTORY_COUNT));
		m_app.AddPacketNotifyListener(this);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.button_user).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserChatActivity.this, UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.zhenghe.ImsUserInfo", m_imsUserInfo);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_USER_INFO);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dials the mobile number when it is not empty and falls back to the telephone
				// number.
				String szPhone = !m_imsUserInfo.m_szMobile.equals("") ? m_imsUserInfo.m_szMobile : m_imsUserInfo.m_szTelephone;
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + szPhone)));
			}
		});
		((Button) findViewById(R.id.button_send)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendMessage(m_editMessage.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the contact's unread count each time the chat becomes visible.
		m_app.m_IMCImpl.ClearMessageCount(m_imsUserInfo.m_ulUserID);
		m_adapter.notifyDataSetChanged();
		// Selecting the position equal to the size scrolls the list to its last message.
		m_listChat.setSelection(m_listMessage.size());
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100: 资料页清空了与该联系人的聊天记录
		if (requestCode == REQUEST_USER_INFO && resultCode == 100) {
			m_listMessage.clear();
			m_adapter.notifyDataSetChanged();
		}
	}

	private void SendMessage(String szMessage) {
		// The text is trimmed by the caller, so a message of only spaces is not sent and the box
		// is left as it is.
		if (szMessage.equals(""))
			return;
		long ulLocalID = m_app.GetLocalUserID();
		ImsMessage msg = new ImsMessage();
		msg.m_ulFromUserID = ulLocalID;
		msg.m_ulToUserID = m_imsUserInfo.m_ulUserID;
		msg.m_szMessage = szMessage;
		// Time is kept in seconds, the same unit as the "time" attribute of incoming messages.
		msg.m_ulTime = System.currentTimeMillis() / 1000;

		// 发送、存入 DBMgr、更新最近联系人都由 m_IMCImpl 完成
		m_app.m_IMCImpl.SendMessage(m_imsUserInfo.m_ulUserID, szMessage);
		// The local copy has no message ID; only the copy kept by m_IMCImpl goes to storage.
		m_listMessage.add(msg);
		m_adapter.notifyDataSetChanged();
		m_listChat.setSelection(m_listMessage.size());
		m_editMessage.setText("");
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		if (InCmdPacket.GetXns().equals("XNS_IM")
				&& (InCmdPacket.GetCmd().equals("MESSAGE") || InCmdPacket.GetCmd().equals("FETCH_LEAVEWORD"))) {
			OnMessage(InCmdPacket);
		}
	}

	private void OnMessage(CmdPacket InCmdPacket) {
		// 只显示该联系人发来的消息
		if (InCmdPacket.GetFromUID() != m_imsUserInfo.m_ulUserID)
			return;
		ImsMessage msg = new ImsMessage();
		// Each incoming packet becomes one entry; nothing checks for a msgid already in the list.
		msg.m_ulMsgID = InCmdPacket.GetAttribUL("msgid");
		msg.m_ulFromUserID = InCmdPacket.GetFromUID();
		msg.m_ulToUserID = m_app.GetLocalUserID();
		msg.m_szMessage = InCmdPacket.GetAttrib("message");
		msg.m_ulTime = InCmdPacket.GetAttribUL("time");
		m_listMessage.add(msg);
		// The message is seen right away, so the unread count is cleared again for each one.
		m_app.m_IMCImpl.ClearMessageCount(m_imsUserInfo.m_ulUserID);
		m_adapter.notifyDataSetChanged();
		m_listChat.setSelection(m_listMessage.size());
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

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 means the local user sent the message, which picks the right-side layout and
			// the local user's avatar.
			return m_listMessage.get(position).m_ulFromUserID == m_app.GetLocalUserID() ? 1 : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImsMessage msg = m_listMessage.get(position);
			boolean bMine = getItemViewType(position) == 1;
			if (convertView == null)
				convertView = getLayoutInflater().inflate(bMine ? R.layout.user_chat_list_right : R.layout.user_chat_list, null);
			ImsUserInfo info = bMine ? m_app.m_IMCImpl.GetLocalUserInfo() : m_imsUserInfo;
			UserHeaderView viewHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
			// The built-in avatar is always set first and replaced by the uploaded photo, scaled
			// to 0.8, only when m_ulHeaderPhoto is greater than 0.
			viewHeader.setHeader(info.m_ulUserHeader);
			if (info.m_ulHeaderPhoto > 0)
				viewHeader.setHeader(m_app, info, 0.8f);
			((TextView) convertView.findViewById(R.id.text_message)).setText(msg.m_szMessage);
			((TextView) convertView.findViewById(R.id.text_time)).setText(m_sdf.format(new Date(msg.m_ulTime * 1000)));
			return convertView;
		}
	}
}
