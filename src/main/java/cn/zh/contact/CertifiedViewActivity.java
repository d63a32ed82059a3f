/*
 * Base for profile screens of certified users. Subclasses supply the layout, title and field
 * table; this class fetches the user's base info over IM and fills the fields when the matching
 * reply arrives. The call, SMS and chat rows read m_imsUserInfo, which only that reply fills, so
 * until then they see its initial values. Chat opens at once when the app already knows the user.
 * Otherwise a temporary friend is requested, and the chat opens when an ADD_TEMP_FRIEND reply
 * names this user.
 */
package cn.zh.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsUserInfo;

/**
 * 认证资料(企业、客服、专家)的共同部分: 请求 FETCH_USER_BASEINFO, 把回复中的认证属性填入各 TextView;
 * 电话、短信、发消息。
 */
public abstract class CertifiedViewActivity extends BaseActivity implements IPacketNotify {
	protected MyApplication m_app;
	protected long m_ulUserID;
	protected ImsUserInfo m_imsUserInfo = new ImsUserInfo();

	protected abstract int GetLayout();

	protected abstract String GetTitleText();

	// { view id, 属性名 } 对
	protected abstract Object[] GetFields();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetLayout());
		m_app = (MyApplication) getApplication();
		// Defaults to 0 when the extra is missing, and replies are then matched against user 0.
		m_ulUserID = getIntent().getLongExtra("userid", 0);
		((TextView) findViewById(R.id.edit_text)).setText(GetTitleText());
		// Registered so that the reply to the fetch below reaches this screen; removed again in
		// onDestroy.
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		SetAction(R.id.layout_call, new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the mobile number, falling back to the landline only when the mobile is
				// empty.
				String szPhone = m_imsUserInfo.m_szMobile.equals("") ? m_imsUserInfo.m_szTelephone : m_imsUserInfo.m_szMobile;
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + szPhone)));
			}
		});
		SetAction(R.id.layout_sms, new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + m_imsUserInfo.m_szMobile)));
			}
		});
		View.OnClickListener chat = new View.OnClickListener() {
			public void onClick(View v) {
				ImsUserInfo info = m_app.GetUserInfo(m_ulUserID);
				if (info != null)
					OpenChat(info);
				else
					m_app.m_IMCImpl.AddTempFriend(m_ulUserID);
			}
		};
		// The IM row and the send row start the same chat flow.
		SetAction(R.id.layout_im, chat);
		SetAction(R.id.layout_send, chat);
		m_app.m_IMCImpl.FetchUserBaseInfo(m_ulUserID);
	}

	/**
	 * Missing views are skipped, so a subclass layout can leave out any of these rows.
	 */
	private void SetAction(int nId, View.OnClickListener l) {
		View v = findViewById(nId);
		if (v != null)
			v.setOnClickListener(l);
	}

	private void OpenChat(ImsUserInfo info) {
		Intent intent = new Intent(this, UserChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
		// Packets from other namespaces are ignored.
		if (!InCmdPacket.GetXns().equals("XNS_IM"))
			return;
		if (InCmdPacket.GetCmd().equals("FETCH_USER_BASEINFO") && InCmdPacket.GetFromUID() == m_ulUserID) {
			m_app.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, m_imsUserInfo);
			Object[] fields = GetFields();
			// Fields are read in pairs: the even index holds a view id and the next holds the name
			// of the attribute it shows. Views missing from the layout are skipped.
			for (int i = 0; i < fields.length; i += 2) {
				TextView text = (TextView) findViewById((Integer) fields[i]);
				if (text != null)
					text.setText(InCmdPacket.GetAttrib((String) fields[i + 1]));
			}
		} else if (InCmdPacket.GetCmd().equals("ADD_TEMP_FRIEND") && InCmdPacket.GetAttribUL("friendid") == m_ulUserID) {
			// Reaching here means the temp-friend request made by the chat click was answered; the
			// chat opens only if the app now knows the user.
			ImsUserInfo info = m_app.GetUserInfo(m_ulUserID);
			if (info != null)
				OpenChat(info);
		}
	}
}
