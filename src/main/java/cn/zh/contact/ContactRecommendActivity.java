/*
 * Asks the server which entries in the phone's address book belong to registered users, lists each
 * user it replies with, and lets the user send a friend request from a row. onCreate must call
 * InitList before NewPacket and Request, because those two read the application, command and
 * adapter that InitList sets. The parent class's packet handler collects the replies. This class
 * only hides the wait indicator and builds each row.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.data.ImsUserInfo;

/**
 * 推荐联系人: 手机通讯录里的号码中已注册的用户, 点"添加"发送好友请求。
 */
public class ContactRecommendActivity extends ContactUserListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InitList stores m_app and m_szCmd. NewPacket and Request on the next lines depend on
		// them, so this call has to come first.
		InitList(R.layout.activity_contact_recommend, "推荐联系人", R.id.listView, "FETCH_RECOMMEND");
		CmdPacket outPacket = NewPacket();
		// The "mobile" attribute holds a single comma-separated string, and an empty address book
		// sends an empty string.
		outPacket.PutAttrib("mobile", GetPhoneNumbers());
		Request(outPacket);
	}

	// 通讯录中所有号码, 以逗号分隔
	private String GetPhoneNumbers() {
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		try {
			// Only the NUMBER column is requested, so column 0 in the loop is the number.
			cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// A comma is written before every number except the first, so three numbers give
				// "a,b,c" with no trailing comma.
				if (sb.length() > 0)
					sb.append(',');
				// Spaces and hyphens are removed, so a stored "123 45-67" is sent as "1234567".
				sb.append(cursor.getString(0).replace(" ", "").replace("-", ""));
			}
		} catch (Exception e) {
			// A failed query is only printed, and the numbers gathered before the failure are
			// still returned; with none, the result is "".
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor whether the loop ended normally or by an
			// exception.
			if (cursor != null)
				cursor.close();
		}
		return sb.toString();
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		super.OnC2SReceivedPacket(InCmdPacket);
		// This line runs after the parent's namespace and command filter returns, so any received
		// packet hides the wait indicator, even one for another command.
		findViewById(R.id.progress_wait).setVisibility(View.GONE);
	}

	@Override
	protected View GetRowView(int position, View convertView) {
		if (convertView == null)
			convertView = getLayoutInflater().inflate(R.layout.list_item_contact_recommend, null);
		// The info is final so the click listener below captures the user of this bind, not a
		// later one.
		final ImsUserInfo info = m_listUser.get(position);
		((TextView) convertView.findViewById(R.id.text_name)).setText(info.m_szNickName);
		((TextView) convertView.findViewById(R.id.text_phonenumber)).setText(info.m_szMobile);
		// The listener is set again on every bind, so a recycled row sends the request for the
		// user it shows now.
		convertView.findViewById(R.id.layout_select).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request goes to m_IMCImpl by user ID. The dialog confirms only that the
				// request was sent, not that it was accepted.
				m_app.m_IMCImpl.AddFriend(info.m_ulUserID);
				new AlertDialog.Builder(ContactRecommendActivity.this).setMessage("已发送好友请求")
						.setPositiveButton("确认", null).show();
			}
		});
		return convertView;
	}
}
