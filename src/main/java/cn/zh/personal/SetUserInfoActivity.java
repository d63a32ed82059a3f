/*
 * Shows the local user's profile and sends edits to the server, but never changes the shown values
 * itself. onCreate binds the views, registers this screen as a packet listener and fills the rows
 * from GetLocalUserInfo. Every dialog builds its packet through NewPacket and sends it. The screen
 * changes only when the server's reply reaches OnC2SReceivedPacket, which calls UpdateUserInfo to
 * read the application's user info again. onDestroy removes the listener that onCreate added.
 */
package cn.zh.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.UserHeaderView;
import cn.zh.data.ImsUserInfo;

/**
 * The local user's own profile (activity_set_personal): avatar (a default one picked in DefaultImageActivity),
 * nickname, real name, gender, region, address, mobile, telephone, e-mail, signature and status. Each change is
 * sent to the server (SET_USERINFO, SET_PICTURE, UPDATE_USER_STATUS); the screen shows what comes back.
 */
public class SetUserInfoActivity extends BaseActivity implements IPacketNotify
{
	/**
	 * The request code for DefaultImageActivity; onActivityResult only acts on results that carry
	 * this code.
	 */
	private static final int	REQUEST_DEFAULT_IMAGE = 1;

	private MyApplication		m_app;
	private UserHeaderView		m_headerView;
	/**
	 * Only UpdateUserInfo writes these views, so they always show the application's stored user
	 * info, not what the user has typed.
	 */
	private TextView			m_textNickName, m_textRealName, m_textGender, m_textLocation, m_textAddress,
								m_textCellphone, m_textTelephone, m_textEmail, m_textRemark, m_textStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_personal);
		m_app = (MyApplication)getApplication();

		((TextView)findViewById(R.id.edit_text)).setText("个人信息");
		m_headerView = (UserHeaderView)findViewById(R.id.view_header);
		m_textNickName = (TextView)findViewById(R.id.set_nickname_text);
		m_textRealName = (TextView)findViewById(R.id.set_realname_text);
		m_textGender = (TextView)findViewById(R.id.set_gender_text);
		m_textLocation = (TextView)findViewById(R.id.set_location_text);
		m_textAddress = (TextView)findViewById(R.id.set_address_text);
		m_textCellphone = (TextView)findViewById(R.id.set_cellphone_text);
		m_textTelephone = (TextView)findViewById(R.id.set_telephone_text);
		m_textEmail = (TextView)findViewById(R.id.set_email_text);
		m_textRemark = (TextView)findViewById(R.id.set_remark_text);
		m_textStatus = (TextView)findViewById(R.id.set_status_text);

		// Same exit as the hardware back key in onKeyDown: finish, then slide out to the right.
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.userset_headview_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChooseAvatar();
			}
		});
		// Each key both selects the prefill in GetValue and names the SET_USERINFO attribute that
		// is sent; "location" is the one exception, since it is split into "province" and "city".
		SetTextRow(R.id.userset_nickname_layout, "昵称", "nickname");
		SetTextRow(R.id.userset_realname_layout, "真实姓名", "realname");
		SetTextRow(R.id.userset_location_layout, "地区（省 市）", "location");
		SetTextRow(R.id.userset_address_layout, "地址", "address");
		SetTextRow(R.id.userset_cellphone_layout, "手机", "mobile");
		SetTextRow(R.id.userset_telephone_layout, "电话", "telephone");
		SetTextRow(R.id.userset_email_layout, "邮箱", "email");
		// GetValue has no branch for "theme", so the signature row is served by its final
		// fallback.
		SetTextRow(R.id.userset_remark_layout, "个性签名", "theme");
		findViewById(R.id.userset_gender_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChooseGender();
			}
		});
		((View)m_textStatus.getParent()).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChooseStatus();
			}
		});

		// The listener is registered before any request can be sent from this screen, so no reply
		// is missed; onDestroy removes it.
		m_app.AddPacketNotifyListener(this);
		UpdateUserInfo();
	}

	/**
	 * Applies m_ulUserHeader first, then calls the other setHeader overload (app, user info, 1.5f)
	 * only when m_ulHeaderPhoto is positive, so that overload takes over whenever there is a
	 * header photo.
	 */
	private void UpdateUserInfo()
	{
		ImsUserInfo userInfo = m_app.GetLocalUserInfo();
		m_headerView.setHeader(userInfo.m_ulUserHeader);
		if (userInfo.m_ulHeaderPhoto > 0)
			m_headerView.setHeader(m_app, userInfo, 1.5f);
		m_textNickName.setText(userInfo.m_szNickName);
		m_textRealName.setText(userInfo.m_szRealName);
		// 1 shows female and any other value shows male, which matches ChooseGender: row 0 sends 0
		// and row 1 sends 1.
		m_textGender.setText(userInfo.m_usGender == 1 ? "女" : "男");
		// Province and city are joined by a space and trimmed, so an empty city shows only the
		// province: "P" + " " + "" gives "P".
		m_textLocation.setText((userInfo.m_szProvince + " " + userInfo.m_szCity).trim());
		m_textAddress.setText(userInfo.m_szAddress);
		m_textCellphone.setText(userInfo.m_szMobile);
		m_textTelephone.setText(userInfo.m_szTelephone);
		m_textEmail.setText(userInfo.m_szEmail);
		m_textRemark.setText(userInfo.m_szTheme);
		// Status values 0 to 4 index this array; any other value shows an empty text. ChooseStatus
		// can only send 1 to 4, so offline cannot be chosen.
		String[] status = { "离线", "在线", "忙碌", "离开", "隐身" };
		m_textStatus.setText(userInfo.m_usStatus >= 0 && userInfo.m_usStatus < status.length ? status[userInfo.m_usStatus] : "");
	}

	/**
	 * Gives the current value used to prefill a text dialog. Any key not matched above, "theme"
	 * included, returns the signature.
	 */
	private String GetValue(String key)
	{
		ImsUserInfo userInfo = m_app.GetLocalUserInfo();
		if (key.equals("nickname")) return userInfo.m_szNickName;
		if (key.equals("realname")) return userInfo.m_szRealName;
		if (key.equals("location")) return (userInfo.m_szProvince + " " + userInfo.m_szCity).trim();
		if (key.equals("address")) return userInfo.m_szAddress;
		if (key.equals("mobile")) return userInfo.m_szMobile;
		if (key.equals("telephone")) return userInfo.m_szTelephone;
		if (key.equals("email")) return userInfo.m_szEmail;
		return userInfo.m_szTheme;
	}

	/** A text row opens activity_set_text in a dialog; OK sends the new value. */
	private void SetTextRow(int rowId, final String label, final String key)
	{
		findViewById(rowId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new view is inflated on each click, so every dialog has its own EditText and
				// its own OK listener.
				View view = LayoutInflater.from(SetUserInfoActivity.this).inflate(R.layout.activity_set_text, null);
				((TextView)view.findViewById(R.id.set_title_text)).setText(label);
				final EditText edit = (EditText)view.findViewById(R.id.set_editText);
				edit.setText(GetValue(key));
				final Dialog dialog = new AlertDialog.Builder(SetUserInfoActivity.this).setView(view).create();
				view.findViewById(R.id.set_btn_ok).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The value is trimmed but not checked, so an empty string is sent as it
						// is.
						String szValue = edit.getText().toString().trim();
						if (key.equals("location"))
						{
							// Splits into at most two parts: "A B C" gives province "A" and city
							// "B C". Input with no space gives the city "". Empty input gives
							// [""], so both fields are sent empty.
							String[] parts = szValue.split("\\s+", 2);
							SendUserInfo("province", parts[0], "city", parts.length > 1 ? parts[1] : "");
						}
						else
						{
							SendUserInfo(key, szValue);
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Marks the current gender and sends the index of the tapped row as the new gender: 0 for the
	 * male row, 1 for the female row.
	 */
	private void ChooseGender()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.activity_set_gender, null);
		short usGender = m_app.GetLocalUserInfo().m_usGender;
		((ImageView)view.findViewById(usGender == 1 ? R.id.set_female_image : R.id.set_male_image)).setVisibility(View.VISIBLE);
		final Dialog dialog = new AlertDialog.Builder(this).setTitle("性别").setView(view).create();
		int[] rows = { R.id.userset_male_layout, R.id.userset_female_layout };
		for (int i = 0; i < rows.length; i++)
		{
			// A final copy of the loop index, because the anonymous listener cannot capture the
			// changing i.
			final int nGender = i;
			view.findViewById(rows[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SendUserInfo("gender", String.valueOf(nGender));
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * The four rows map to status codes 1 to 4. The current code's image is made visible as a
	 * check mark. A tap sends UPDATE_USER_STATUS, not SET_USERINFO.
	 */
	private void ChooseStatus()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.activity_set_status, null);
		final Dialog dialog = new AlertDialog.Builder(this).setTitle("状态").setView(view).create();
		int[] rows = { R.id.status_online_layout, R.id.status_busy_layout, R.id.status_leave_layout, R.id.status_hide_layout };
		int[] images = { R.id.status_online_image, R.id.status_busy_image, R.id.status_leave_image, R.id.status_hide_image };
		short usStatus = m_app.GetLocalUserInfo().m_usStatus;
		for (int i = 0; i < rows.length; i++)
		{
			// Shifted by one because code 0 (offline) has no row. For example, the busy row is i =
			// 1, which sends 2, and UpdateUserInfo shows 2 as "忙碌".
			final int nStatus = i + 1;
			if (usStatus == nStatus)
				view.findViewById(images[i]).setVisibility(View.VISIBLE);
			view.findViewById(rows[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CmdPacket packet = NewPacket("UPDATE_USER_STATUS");
					packet.PutAttribUL("status", nStatus);
					m_app.SendCmdPacket(packet);
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Offers only a default picture or cancel. Choosing default starts DefaultImageActivity for a
	 * result, and the result is handled in onActivityResult.
	 */
	private void ChooseAvatar()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.gl_modify_avatar_choose_dialog, null);
		final Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
		view.findViewById(R.id.gl_choose_default).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				startActivityForResult(new Intent(SetUserInfoActivity.this, DefaultImageActivity.class), REQUEST_DEFAULT_IMAGE);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		view.findViewById(R.id.gl_choose_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on an OK result that has data. A missing "headerphoto" extra is sent as 0.
		if (requestCode == REQUEST_DEFAULT_IMAGE && resultCode == Activity.RESULT_OK && data != null)
		{
			CmdPacket packet = NewPacket("SET_PICTURE");
			// The chosen picture goes out under the attribute "userheader", as an unsigned long
			// value.
			packet.PutAttribUL("userheader", data.getIntExtra("headerphoto", 0));
			m_app.SendCmdPacket(packet);
		}
	}

	/**
	 * Every request from this screen uses the XNS_IM namespace and passes the local user ID for
	 * both ID arguments.
	 */
	private CmdPacket NewPacket(String szCmd)
	{
		return new CmdPacket("XNS_IM", szCmd, m_app.GetLocalUserID(), m_app.GetLocalUserID());
	}

	/**
	 * Reads the arguments as key/value pairs and puts them all into one packet. The i + 1 < length
	 * test drops an unpaired last key. For example, ("province", "A", "city", "B") gives two
	 * attributes.
	 */
	private void SendUserInfo(String... keyValues)
	{
		CmdPacket packet = NewPacket("SET_USERINFO");
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			packet.PutAttrib(keyValues[i], keyValues[i + 1]);
		m_app.SendCmdPacket(packet);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Packets from other namespaces are not for this screen.
		if (!InCmdPacket.GetXns().equals("XNS_IM"))
			return;
		String szCmd = InCmdPacket.GetCmd();
		// Only the three commands this screen sends, and only when they come from the local user,
		// trigger a refresh. The reply's content is not read here; UpdateUserInfo reads the
		// application's stored user info again.
		if ((szCmd.equals("SET_USERINFO") || szCmd.equals("SET_PICTURE") || szCmd.equals("UPDATE_USER_STATUS"))
				&& InCmdPacket.GetFromUID() == m_app.GetLocalUserID())
		{
			UpdateUserInfo();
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
		// Back leaves with the same slide animation as the back button instead of the default
		// transition.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
