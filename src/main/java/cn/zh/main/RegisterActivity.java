/*
 * Runs in one of two modes chosen by the launching intent. Both first ask the server for an SMS
 * code, then send REGISTER or RESET_PASSWORD with the mobile number, password and code. Replies
 * come back through OnC2SReceivedPacket, which is registered with MyApplication in onCreate and
 * removed in onDestroy, and they decide which toast shows; only a successful register or reset
 * closes the screen.
 */
package cn.zh.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * 注册 / 找回密码 (extra "flag" = "1"): mobile number, SMS code, new password twice.
 */
public class RegisterActivity extends MainTabActivity implements IPacketNotify {
	private EditText m_editUserName, m_editCode, m_editPwd, m_editPwdConfirm;
	private TextView m_textSendCode;
	private Button m_buttonRegister;
	private MyApplication m_application;
	/**
	 * True when the screen resets a password instead of registering; it picks the labels, the SMS
	 * type and the command.
	 */
	private boolean m_bReset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);
		// A missing flag extra gives null, which "1".equals treats as register mode without
		// throwing.
		m_bReset = "1".equals(getIntent().getStringExtra("flag"));
		m_editUserName = (EditText) findViewById(R.id.edit_username);
		m_editCode = (EditText) findViewById(R.id.edit_code);
		m_editPwd = (EditText) findViewById(R.id.edit_pwd);
		m_editPwdConfirm = (EditText) findViewById(R.id.edit_pwd_cofirm);
		m_textSendCode = (TextView) findViewById(R.id.text_sendcode);
		m_buttonRegister = (Button) findViewById(R.id.button_register);
		((TextView) findViewById(R.id.text_flag)).setText(m_bReset ? "找回密码" : "注册");
		m_buttonRegister.setText(m_bReset ? "重置密码" : "注册");

		findViewById(R.id.alert_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_textSendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String szMobile = m_editUserName.getText().toString().trim();
				if (szMobile.length() == 0) {
					Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				CmdPacket packet = new CmdPacket("XNS_IM", "SEND_SMS_CODE", 0, 0);
				packet.PutAttrib("mobile", szMobile);
				// The type is "reset" or "register" to match the command the button will send
				// later.
				packet.PutAttrib("type", m_bReset ? "reset" : "register");
				Send(packet);
			}
		});
		m_buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String szName = m_editUserName.getText().toString().trim();
				String szPwd = m_editPwd.getText().toString();
				// The checks run in order, and the first failure shows a toast and stops; the
				// password is compared untrimmed, so "abc " and "abc" count as different.
				if (szName.length() == 0) {
					Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (m_editCode.getText().length() == 0) {
					Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else if (szPwd.length() == 0) {
					Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				} else if (!szPwd.equals(m_editPwdConfirm.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				} else {
					CmdPacket packet = new CmdPacket("XNS_IM", m_bReset ? "RESET_PASSWORD" : "REGISTER", 0, 0);
					packet.PutAttrib("username", szName);
					packet.PutAttrib("password", szPwd);
					packet.PutAttrib("code", m_editCode.getText().toString().trim());
					// The button is disabled only once the packet is actually sent, and re-enabled
					// when a REGISTER or RESET_PASSWORD reply arrives, which blocks repeat submits
					// in between.
					if (Send(packet)) {
						m_buttonRegister.setEnabled(false);
					}
				}
			}
		});
	}

	/**
	 * Returns false with a network toast when MyApplication.Connect fails, so callers skip state
	 * changes for packets that were never sent.
	 */
	private boolean Send(CmdPacket packet) {
		if (!m_application.Connect()) {
			Toast.makeText(this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
			return false;
		}
		m_application.SendCmdPacket(packet);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_application.RemovePacketNotifyListener(this);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only XNS_IM replies are handled; anything else returns at once.
		if (!InCmdPacket.GetXns().equals("XNS_IM")) {
			return;
		}
		String szCmd = InCmdPacket.GetCmd();
		String szRet = InCmdPacket.GetAttrib("ret");
		if (szCmd.equals("SEND_SMS_CODE")) {
			// Any other ret value for a code request shows nothing.
			if (szRet.equals("ok")) {
				Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show();
			} else if (szRet.equals("exist")) {
				Toast.makeText(this, "该手机号已注册", Toast.LENGTH_SHORT).show();
			} else if (szRet.equals("noaccount")) {
				Toast.makeText(this, "您输入的帐号不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (szCmd.equals("REGISTER") || szCmd.equals("RESET_PASSWORD")) {
			m_buttonRegister.setEnabled(true);
			if (szRet.equals("ok")) {
				Toast.makeText(this, szCmd.equals("REGISTER") ? "注册成功，请登录" : "密码已重置，请登录", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else if (szRet.equals("exist")) {
				Toast.makeText(this, "该手机号已注册", Toast.LENGTH_SHORT).show();
			} else if (szRet.equals("noaccount")) {
				Toast.makeText(this, "您输入的帐号不存在", Toast.LENGTH_SHORT).show();
			} else {
				// Every other ret value, including an unknown one, is reported as a wrong code.
				Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
