/*
 * Builds the system settings screen. It loads four sound and vibration toggles from SetMgr and
 * saves each change back at once. Several rows open other screens, and the feedback row first
 * checks that the user is logged in. The logout button asks for confirmation, then logs out
 * through the application object, clears cached user data, stores the logged-out flag and finishes
 * with result code 100. What the update row does is fixed when the screen is created, while the
 * logout button's visibility is checked again on every resume.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.AppUpdate;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsSysMsgItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.main.Login;

public class SetSystemActivity extends BaseActivity
{
	private Button          m_btnBack;
	private MyApplication   m_app;
	private TextView        m_textHeaderTitle;
	private CheckBox        m_checkMsgSound;
	private CheckBox        m_checkMsgVibrate;
	private CheckBox        m_checkNewsSound;
	private CheckBox        m_checkNewsVibrate;
	private Button          m_logoutBtn;
	private RelativeLayout  m_layoutClearIndexMsg;
	private RelativeLayout  m_layoutAbout;
	private RelativeLayout  m_layoutCheckUpdate;
	private RelativeLayout  m_layoutFeedback;
	private RelativeLayout  m_layoutTraffic;
	
	/**
	 * Badge beside the update row, visible only when AppUpdate reports a newer version.
	 */
	private TextView        m_textUpdate;

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_set_system);
	// Shared application object, used by the feedback check, the data reset and onResume.
	m_app=(MyApplication) getApplication();
	
	m_btnBack = (Button)findViewById(R.id.button_back);
	m_logoutBtn = (Button)findViewById(R.id.set_logout_btn);
	m_checkMsgSound = (CheckBox)findViewById(R.id.checkbox_msg_sound);
	m_checkMsgVibrate = (CheckBox)findViewById(R.id.checkbox_msg_vibrate);
	m_checkNewsSound = (CheckBox)findViewById(R.id.checkbox_news_sound);
	m_checkNewsVibrate = (CheckBox)findViewById(R.id.checkbox_news_vibrate);
	m_layoutClearIndexMsg = (RelativeLayout)findViewById(R.id.layout_clear_index_msg);
	m_layoutAbout = (RelativeLayout)findViewById(R.id.set_about_layout);
	m_layoutCheckUpdate = (RelativeLayout)findViewById(R.id.layout_checkupdate);
	m_layoutFeedback = (RelativeLayout)findViewById(R.id.layout_feedback);
	m_layoutTraffic = (RelativeLayout)findViewById(R.id.layout_traffic);
	
	m_textUpdate = (TextView)findViewById(R.id.text_update);
	m_textHeaderTitle	= (TextView)findViewById(R.id.edit_text);
	m_textHeaderTitle.setText("系统设置");
	
	// The saved states are applied before any listener is attached, so these setChecked calls do
	// not write back to SetMgr. A key that was never stored reads as true, so sound and vibration
	// start enabled.
	m_checkMsgSound.setChecked(SetMgr.GetBoolean("msg_sound",true));
	m_checkMsgVibrate.setChecked(SetMgr.GetBoolean("msg_vibrate",true));
	m_checkNewsSound.setChecked(SetMgr.GetBoolean("news_sound",true));
	m_checkNewsVibrate.setChecked(SetMgr.GetBoolean("news_vibrate",true));
	
	m_btnBack.setOnClickListener(new Button.OnClickListener()
	{
		public void onClick(View arg0)
		{
			finish();
			// Leaving uses the left/right slide pair, the reverse of the right/left pair used when
			// opening child screens.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	});
	
	m_layoutAbout.setOnClickListener(new RelativeLayout.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent=new Intent(SetSystemActivity.this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	});
	
	m_checkMsgSound.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			// Each toggle is saved as soon as it changes, under the same key it is read from in
			// onCreate.
			SetMgr.PutBoolean("msg_sound", arg1);
		}
	});
	
	m_checkMsgVibrate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			SetMgr.PutBoolean("msg_vibrate", arg1);
		}
	});
	
	m_checkNewsSound.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			SetMgr.PutBoolean("news_sound", arg1);
		}
	});
	
	m_checkNewsVibrate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			SetMgr.PutBoolean("news_vibrate", arg1);
		}
	});
	
	m_layoutClearIndexMsg.setOnClickListener(new RelativeLayout.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(SetSystemActivity.this, ClearsMessageActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	});
	
	m_layoutFeedback.setOnClickListener(new RelativeLayout.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//判断是否登录
			if(m_app.IsLogin())
			{
				startActivity(new Intent(SetSystemActivity.this,FeedbackActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			else
			{
				// When not logged in, the login screen opens instead, with extra "mark" set to
				// "login".
				Intent i=new Intent(SetSystemActivity.this,Login.class);
				i.putExtra("mark", "login");
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
	});
	
	m_layoutTraffic.setOnClickListener(new RelativeLayout.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(SetSystemActivity.this,SetTrafficStatsActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	});
	
	// Same application object as m_app, held in a final local so the dialog's inner listener can
	// reach it.
	final MyApplication m_application=(MyApplication) getApplication();
	m_logoutBtn.setOnClickListener(new Button.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SetSystemActivity.this);
			builder.setTitle("退出登录");
			
			builder.setMessage("退出当前用户登录？");
			
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
			{			
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//调用IMC层退出登录
					m_application.Logout();
					//重置数据
					ResetUserData();
					// The logged-out flag is stored only after Logout and the local reset have
					// run. setResult comes before finish so the calling screen receives code 100.
					SetMgr.PutBoolean("user_login", false);
					setResult(100);
					finish();
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			
			// A null listener means Cancel only closes the dialog.
			builder.setNegativeButton("取消", null);
		
			builder.create();
			builder.show();
		}
	});
	
	// The flag is read once, here. If it changes while this screen is open, the badge and the
	// row's listener stay as they were until the activity is created again.
	if(AppUpdate.m_bNewVersion)
	{
		m_textUpdate.setVisibility(View.VISIBLE);
		
		m_layoutCheckUpdate.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the window's root view and this activity to AppUpdate's ShowUpdate.
				AppUpdate.GetInstance(SetSystemActivity.this).ShowUpdate(getWindow().getDecorView(),SetSystemActivity.this);
			}
		});
	}
	else
	{
		m_textUpdate.setVisibility(View.GONE);
		
		m_layoutCheckUpdate.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new AlertDialog.Builder(SetSystemActivity.this)
				.setTitle("提示")
				.setMessage("您的软件已经是最新版啦!")
				.setPositiveButton("确定", null)
				.show();
			}
		});
	}
}

/**
 * Reinitialises app data, blanks the cached local user profile, then zeroes the system message
 * count.
 */
private void ResetUserData()//重置应用数据、本地个人信息及系统消息数
{
	m_app.InitAppData();
	EmptyLocalUserinfo();
	ImsSysMsgItem ims=m_app.m_IMCImpl.GetSysMsgItem();
	// With no system message item, the count is left alone.
	if(ims!=null)
		ims.m_nMsgCount=0;
}
private void EmptyLocalUserinfo()
{
	// Blanks six text fields in place on the cached user info object; does nothing if there is
	// none.
	ImsUserInfo userinfo=m_app.m_IMCImpl.GetLocalUserInfo();
	if(userinfo!=null)
	{
		userinfo.m_szNickName="";
		userinfo.m_szUserName="";
		userinfo.m_szRealName="";
		userinfo.m_szEmail="";
		userinfo.m_szMobile="";
		userinfo.m_szTelephone="";
	}
}

//监听Back键按下事件
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	// The Back key finishes with the same slide-out as the header back button, then the key is
	// still passed to the base class.
	if(keyCode==KeyEvent.KEYCODE_BACK)
	{
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	return super.onKeyDown(keyCode,event);
}

@Override
protected void onResume()//更改按钮显示状态 登录,未登陆
{
	// Runs on every resume, so coming back from the login screen updates whether the logout button
	// shows.
	if(m_app.IsLogin())
	{
		m_logoutBtn.setVisibility(View.VISIBLE);
	}
	else
	{
		m_logoutBtn.setVisibility(View.GONE);
	}
	
	super.onResume();
}
}
