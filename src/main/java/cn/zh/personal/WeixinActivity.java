/*
 * Asks the server for the account with FETCH_WEIXIN when the screen opens. The matching reply
 * fills the single text view. The packet listener lives from onCreate to onDestroy.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * The application's WeChat account page (from the home page's "more" dialog): the account to follow, as the
 * server gives it.
 */
public class WeixinActivity extends BaseActivity implements IPacketNotify
{
	private MyApplication	m_app;
	private TextView		m_textAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin);
		((TextView)findViewById(R.id.edit_text)).setText("微信公众号");
		m_textAccount = (TextView)findViewById(R.id.text_weixin_account);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_app = (MyApplication)getApplication();
		// The listener is registered before the request is sent, so the reply cannot be missed.
		m_app.AddPacketNotifyListener(this);
		m_app.SendCmdPacket(new CmdPacket("XNS_IM", "FETCH_WEIXIN", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Other packets that reach this listener are ignored; only a FETCH_WEIXIN reply in XNS_IM
		// is handled.
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("FETCH_WEIXIN"))
		{
			// Two lines: the "name" attribute, then "微信号：" followed by "account". For example,
			// name N and account a give "N\n微信号：a". A repeated reply simply overwrites the text.
			m_textAccount.setText(InCmdPacket.GetAttrib("name") + "\n微信号：" + InCmdPacket.GetAttrib("account"));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back uses the same slide-out animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
