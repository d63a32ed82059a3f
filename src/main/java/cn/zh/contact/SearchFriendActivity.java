/*
 * Searches for users by a typed key and lets the user add them as friends. The search button sends
 * a packet built by the inherited NewPacket, with the key as the "key" attribute, through Request;
 * "SEARCH_USER" is the command passed to InitList. Rows for the users in m_listUser are built by
 * GetRowView.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.data.ImsUserInfo;

/**
 * 查找用户(用户名、昵称或用户 ID), 加为好友或打开资料。
 */
public class SearchFriendActivity extends ContactUserListActivity {
	private EditText m_editSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitList(R.layout.activity_add_friend, "查找联系人", R.id.list_result, "SEARCH_USER");
		m_editSearch = (EditText) findViewById(R.id.edit_search);
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szKey = m_editSearch.getText().toString().trim();
				// The key is trimmed first, so a key of only spaces sends nothing.
				if (szKey.equals(""))
					return;
				CmdPacket outPacket = NewPacket();
				outPacket.PutAttrib("key", szKey);
				Request(outPacket);
			}
		});
	}

	@Override
	protected View GetRowView(int position, View convertView) {
		if (convertView == null)
			convertView = getLayoutInflater().inflate(R.layout.searchfriend_list_item, null);
		final ImsUserInfo info = m_listUser.get(position);
		SetHeader(convertView, info);
		((TextView) convertView.findViewById(R.id.text_nickname)).setText(info.m_szNickName);
		((TextView) convertView.findViewById(R.id.text_username)).setText(info.m_szUserName);
		View btnAdd = convertView.findViewById(R.id.button_add);
		// The add button is hidden for users already in the friend list and for the local user.
		btnAdd.setVisibility(m_app.m_IMCImpl.IsMyFriend(info.m_ulUserID)
				|| info.m_ulUserID == m_app.GetLocalUserID() ? View.GONE : View.VISIBLE);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog appears as soon as the request is handed to AddFriend, without
				// waiting for any reply.
				m_app.m_IMCImpl.AddFriend(info.m_ulUserID);
				new AlertDialog.Builder(SearchFriendActivity.this).setMessage("已发送好友请求")
						.setPositiveButton("确认", null).show();
			}
		});
		return convertView;
	}
}
