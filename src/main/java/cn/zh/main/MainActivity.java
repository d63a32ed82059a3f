/*
 * Hosts a four-tab shell in an ActivityGroup: a TabHost embeds the main page, contact, subscribe
 * and personal-center activities, and a custom bottom bar switches between them. It listens for
 * server packets through the application object, and OnC2SReceivedPacket picks an action by
 * namespace and command. Badge counts, login replies and kick-outs are handled there. Kick-out
 * starts this activity with a "type" extra. onNewIntent, which onResume also calls with
 * getIntent(), turns that extra into a chat screen, the system-message list, a relogin dialog or a
 * reconnect attempt. The activity also registers a connectivity receiver, checks for updates after
 * a delay, and exits on a second back press within three seconds.
 */
package cn.zh.main;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.NetworkStateReceiver;
import cn.zh.R;
import cn.zh.app.AppUpdate;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.ContactActivity;
import cn.zh.contact.GroupChatActivity;
import cn.zh.contact.UserChatActivity;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsSysMsgItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.news.MainPageActivity;
import cn.zh.news.NewsViewActivity;
import cn.zh.personal.PersonalCenterActivity;
import cn.zh.personal.SysMsgListActivity;
import cn.zh.subscribe.SubscribeActivity;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

public class MainActivity  extends ActivityGroup implements View.OnClickListener,
		IPacketNotify {
	private ImageView m_imageContact;
	private ImageView m_imageMainPage;
	private ImageView m_imagePersonalCenter;
	private ImageView m_imageSubscribe;
	private LinearLayout m_layoutContact;
	private LinearLayout m_layoutMainPage;
	private LinearLayout m_layoutPersonalCenter;
	private LinearLayout m_layoutSubscribe;
	private TabHost m_tabHost;
	private TextView m_textContact;
	private TextView m_textMainPage;
	private TextView m_textMessagesCount;
	private TextView m_textPersonalCenter;
	private TextView m_textSubscribe;
	private MyApplication m_application;
	private ProgressDialog	m_progressDialog;
	private AlertDialog		m_loginDialog;
	private TextView		m_textUpdate;
	private TextView		m_textNoticeCount;
	private TextView		m_textSubscribeUpdate;
	private NetworkStateReceiver m_receiver;
	private AppUpdate			m_appUpdate;
	
	/**
	 * Set by the first back press and cleared by m_backHandler 3000 ms later. A second press while
	 * it is true exits the process.
	 */
	private boolean	m_bExit=false;

	/**
	 * Any message clears the exit flag. ToQuitTheApp posts one with a 3000 ms delay, which sets
	 * the double-press window.
	 */
	private Handler m_backHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_bExit=false;
		}
 
	};
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		m_application = (MyApplication) getApplication();
		// Paired with RemovePacketNotifyListener in onDestroy.
		m_application.AddPacketNotifyListener(this);

		m_layoutMainPage = (LinearLayout) findViewById(R.id.layout_main_page);
		m_layoutContact = (LinearLayout) findViewById(R.id.layout_contact);
		m_layoutSubscribe = (LinearLayout) findViewById(R.id.layout_subscribe);
		m_layoutPersonalCenter = (LinearLayout) findViewById(R.id.layout_personal_center);
		m_textMessagesCount = (TextView) findViewById(R.id.text_messages_count);
		m_imageMainPage = (ImageView) findViewById(R.id.image_main_page);
		m_imageContact = (ImageView) findViewById(R.id.image_contact);
		m_imageSubscribe = (ImageView) findViewById(R.id.image_subscribe);
		m_imagePersonalCenter = (ImageView) findViewById(R.id.image_personal_center);
		m_textMainPage = (TextView) findViewById(R.id.text_main_page);
		m_textContact = (TextView) findViewById(R.id.text_contact);
		m_textSubscribe = (TextView) findViewById(R.id.text_subscribe);
		m_textPersonalCenter = (TextView) findViewById(R.id.text_personal_center);
		m_textUpdate=(TextView)findViewById(R.id.text_update);
		m_textNoticeCount=(TextView)findViewById(R.id.text_notice_count);
		m_textSubscribeUpdate=(TextView)findViewById(R.id.text_subscribe_update);
		
		m_layoutMainPage.setOnClickListener(this);
		m_layoutContact.setOnClickListener(this);
		m_layoutSubscribe.setOnClickListener(this);
		m_layoutPersonalCenter.setOnClickListener(this);
		// Tab 0 starts selected, so its icon and label get the highlighted look before any click.
		m_imageMainPage.setBackgroundResource(R.drawable.main1_on);
		m_textMainPage.setTextColor(getResources()
				.getColor(R.color.red_color));
		m_tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup needs the local activity manager because each tab's content is an Intent to an
		// activity that runs inside this ActivityGroup.
		m_tabHost.setup(this.getLocalActivityManager());
		// The order tabs are added in fixes the indices onClick passes to setCurrentTab: 0 main
		// page, 1 contact, 2 subscribe, 3 personal center.
		m_tabHost.addTab(m_tabHost
				.newTabSpec("mainpage")
				.setIndicator("首页")
				.setContent(new Intent(this, MainPageActivity.class)));
		m_tabHost
				.addTab(m_tabHost
						.newTabSpec("contact").setIndicator("联系人")
						.setContent(new Intent(this, ContactActivity.class)));
		m_tabHost
				.addTab(m_tabHost
						.newTabSpec("subscribe")
						.setIndicator("订阅")
						.setContent(new Intent(this, SubscribeActivity.class)));
		m_tabHost
				.addTab(m_tabHost
						.newTabSpec("personalcenter")
						.setIndicator("个人中心")
						.setContent(
								new Intent(this, PersonalCenterActivity.class)));
 
		
		m_receiver = new NetworkStateReceiver(m_application);  
        // 创建一个intent-filter  
        IntentFilter filter = new IntentFilter();  
        // 给intent-filter添加action  
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        // 将广播接收者和intent-filter绑定起来  
        this.registerReceiver(m_receiver, filter);  
        
		// The update check starts 5 seconds after creation. m_appUpdate is assigned only here, so
		// CheckUpdateTask must not run before this Runnable.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_appUpdate=AppUpdate.GetInstance(MainActivity.this);
				new CheckUpdateTask().execute();
			}
		}, 5000);
		// Opens a pushed news item over the tabs if the launching Intent carries one.
		PushNewShow();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the message, subscription and notice badges from the current counts each time
		// the activity comes back to the front.
		OnMessage();
		OnAlert();
		OnSysMsg();
		// Pending navigation from the launch Intent and the push client-ID binding run only when
		// logged in. The push tag and the update marker are set either way.
		if(m_application.IsLogin()) {
			onNewIntent(this.getIntent());
			SetGetuiClientID();
		}
		
		SetGetuiTag();
		OnUpdate();
	}
	
	private void PushNewShow(){
		Intent Preintent = this.getIntent();
		// A missing or 0 pushnewid means there is no pushed news. Any other value opens
		// NewsViewActivity with empty filter extras and topnews "y".
		long lNewsID = Preintent.getLongExtra("pushnewid", 0);
		if(lNewsID != 0)
		{
			Intent intent=new Intent(this,NewsViewActivity.class);
			intent.putExtra("newsid", lNewsID);
			intent.putExtra("type", "");
			intent.putExtra("place", "");
			intent.putExtra("department", "");
			intent.putExtra("province", "");
			intent.putExtra("city", "");
			intent.putExtra("topnews", "y");
			startActivity(intent);
		}
	}
	
	/**
	 * Initializes the push client and passes its client ID to m_IMCImpl.BindGetui. If getClientid
	 * returns null, nothing is bound.
	 */
	private void SetGetuiClientID() {
        PushManager.getInstance().initialize(this.getApplicationContext());
        String clientid = PushManager.getInstance().getClientid(this);
        if(clientid!=null){
			m_application.m_IMCImpl.BindGetui(clientid);
		}
	}
	
	private void SetGetuiTag() {
	    // The push tag is the version name from AppUpdate.GetVerName, sent as a one-element tag
	    // array.
	    String arearegion = AppUpdate.GetVerName(this);
	    Tag t1 =new Tag();
	    t1.setName(arearegion); 
	    Tag[] tags= new Tag[] { t1};
	    PushManager.getInstance().setTag(this, tags);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String strType = intent.getStringExtra("type");
		intent.removeExtra("type"); // the target opens once: onResume hands getIntent() in again
		// id defaults to 0 when absent. Only the user and group branches use it.
		long id = intent.getLongExtra("id", 0);
		
		if (strType != null) {
			if (strType.equals("user")) {
				ImsUserInfo info = m_application.GetUserInfo(id);
				
				// If the application has no entry for the id, nothing opens.
				if(info!= null) {
					Intent i = new Intent(MainActivity.this, UserChatActivity.class);
					Bundle b=new Bundle();
					b.putParcelable("cn.zhenghe.ImsUserInfo", info);
					i.putExtras(b);
					startActivity(i);
				}
			} else if (strType.equals("group")) {
				ImsGroupInfo info = m_application.GetGroupInfo(id);
					
				if (info != null) {
					Intent i = new Intent(MainActivity.this, GroupChatActivity.class);
					i.putExtra("groupid", info.m_ulGroupID);
					startActivity(i);
				}
			} else if (strType.equals("sysmsg")) {
				Intent i = new Intent(MainActivity.this, SysMsgListActivity.class);
				startActivity(i);
			} else if(strType.equals("kickout")) {
				// The null check keeps a second kick-out from stacking another dialog. OnLogin
				// clears m_loginDialog after a successful login, so a later kick-out can build a
				// fresh one.
				if(m_loginDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("登录提示");
					builder.setMessage("您的帐号已经从其他地方登录，重新登录？");
					
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							startActivity(new Intent(MainActivity.this, Login.class));
							finish();
						}
						
					});
					
					builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});
					// The dialog can't be cancelled, so the user must choose between relogin and
					// exit.
					builder.setCancelable(false);
					m_loginDialog = builder.create();
					m_loginDialog.show();
				}
			} else if(strType.equals("networkerror")) {
				// A non-null m_progressDialog means a relogin is in progress: repeated
				// networkerror intents start no second login until OnLogin clears it.
				if(m_progressDialog == null) {
					String strName = DBMgr.GetLastLoginUsername();
					String strPwd = DBMgr.GetLastLoginUserpwd();
					
					// Relogs with the last saved credentials. On false, a toast shows and
					// m_progressDialog stays null, so a later networkerror can retry. On true, a
					// spinner shows until OnLogin handles the reply.
					if(!m_application.Login(strName, strPwd, AppUpdate.GetVerName(this))) {
						Toast toast = Toast.makeText(this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						m_progressDialog = new ProgressDialog(this);
						m_progressDialog.setMessage("网络连接失败，重新登录中...");
						m_progressDialog.setCancelable(true);
						m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						m_progressDialog.show();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item serves as an exit command: confirming cancels every notification from
		// this app, then ends the process.
		if (id == R.id.action_settings) {
			// 退出提示框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出");
			builder.setMessage("退出政和通？");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					NotificationManager nm = (NotificationManager) 
							getSystemService(NOTIFICATION_SERVICE);
					nm.cancelAll();
					System.exit(0);
				}
				
			});
			builder.setNegativeButton("取消", null);
			builder.create();
			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Releases the packet listener and the connectivity receiver registered in onCreate,
		// before super.onDestroy.
		m_application.RemovePacketNotifyListener(this);
		unregisterReceiver(m_receiver);
		super.onDestroy();
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Commands not matched below are ignored. Many IM and group commands only call OnMessage,
		// which recomputes the combined badge from the application's counts.
		String strXNS = InCmdPacket.GetXns();
		String strCmd = InCmdPacket.GetCmd();
		
		if(strXNS.equals("XNS_IM")) {
			if(strCmd.equals("KICK_OUT")) {
				OnKickOut(InCmdPacket);
			} else if(strCmd.equals("LOGIN")) {
				OnLogin(InCmdPacket);
			} else if(strCmd.equals("MESSAGE") || strCmd.equals("FETCH_LEAVEWORD") ||
					strCmd.equals("FETCH_BULLETIN") || strCmd.equals("DELETE_FRIEND") ||
					strCmd.equals("DELETE_RECENT_FRIEND")) {
				OnMessage();
			} else if(strCmd.equals("FETCH_NEW_SYSMSG")) {
				OnSysMsg();
			} else if(strCmd.equals("FETCH_NEWS_ALERT_END") || strCmd.equals("FETCH_POLICY_ALERT_END")) {
				OnAlert();
			}
		} else if(strXNS.equals("XNS_GROUP")) {
			if(strCmd.equals("GROUP_MSG") || strCmd.equals("GET_LEAVE_WORD") ||
			   strCmd.equals("BULLETIN_ITEM") || strCmd.equals("DELETE_GROUP_MEMBER") || 
			   strCmd.equals("EXIT_GROUP") || strCmd.equals("DELETE_GROUP") || strCmd.equals("UPDATE_MEMBER_STATUS")) {
				OnMessage();
			}
		}
	}
	
	private void OnMessage() {
		// The combined badge adds private messages, group messages and system notifications. For
		// example, 60 + 30 + 15 = 105 shows "99", and a total of 0 hides the badge.
		int m_nMsgCount = m_application.m_IMCImpl.GetMessageCount() + m_application.m_GroupMgrImpl.GetMessageCount() + 
				m_application.m_IMCImpl.GetSysNotifyCount();
		
		if(m_nMsgCount == 0) {
			m_textMessagesCount.setVisibility(View.GONE);
		} else {
			m_textMessagesCount.setVisibility(View.VISIBLE);
			
			if(m_nMsgCount > 99) {
				m_textMessagesCount.setText("99");
			} else {
				m_textMessagesCount.setText(String.valueOf(m_nMsgCount));
			}
		}
	}
	
	private void OnAlert() {
		// Shows no number. Any positive count makes the marker visible, and zero or less hides it.
		long lAlertCount = m_application.GetSubScribeCount();
		
		if(lAlertCount > 0) {
			m_textSubscribeUpdate.setVisibility(View.VISIBLE);
		} else {
			m_textSubscribeUpdate.setVisibility(View.GONE);
		}
	}
	
	private void OnSysMsg() {
		// Applies the same 99 cap as OnMessage to the system-notice count alone. For example, 120
		// shows "99".
		ImsSysMsgItem item = m_application.m_IMCImpl.GetSysMsgItem();
		
		if(item.m_nMsgCount > 0) {
			m_textNoticeCount.setVisibility(View.VISIBLE);
			
			if(item.m_nMsgCount > 99) {
				m_textNoticeCount.setText("99");
			} else {
				m_textNoticeCount.setText(String.valueOf(item.m_nMsgCount));
			}
		} else {
			m_textNoticeCount.setVisibility(View.GONE);
		}
	}
	
	private void OnUpdate() {
		// Called from onResume and again after a successful update check, so the marker shows the
		// static flag as it stands at each of those points.
		if(AppUpdate.m_bNewVersion) {
			m_textUpdate.setVisibility(View.VISIBLE);
		} else {
			m_textUpdate.setVisibility(View.GONE);
		}
	}
		
	
	private void OnKickOut(CmdPacket InCmdPacket) {
		// Starts this activity with type "kickout" instead of showing a dialog directly, so the
		// kick-out dialog is built in onNewIntent.
		Intent intent = new Intent(MainActivity.this, MainActivity.class);
		intent.putExtra("type", "kickout");
		startActivity(intent);
	}

	private void OnLogin(CmdPacket InCmdPacket) {
		// The spinner is dismissed on any reply. A ret of 0 dismisses the relogin dialog. Any
		// other value logs out and shows the kick-out dialog again, if one exists.
		short sRet = InCmdPacket.GetAttribUS("ret");
		
		if(m_progressDialog != null) {
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
		if(sRet == 0) {
			if(m_loginDialog != null) {
				m_loginDialog.dismiss();
				m_loginDialog = null;
			}
		} else {
			m_application.Logout();
		
			if(m_loginDialog != null) {
				m_loginDialog.show();
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		// Each case selects a tab by index and resets all four icons and labels, so only the
		// chosen one stays highlighted. A new tab needs its own case plus an update to every other
		// case.
		switch (v.getId()) {
		case R.id.layout_contact:
			m_tabHost.setCurrentTab(1);
			m_imageContact.setBackgroundResource(R.drawable.main2_on);
			m_textContact.setTextColor(getResources().getColor(
					R.color.red_color));
			m_imageMainPage.setBackgroundResource(R.drawable.main1);
			m_textMainPage.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imageSubscribe.setBackgroundResource(R.drawable.main3);
			m_textSubscribe.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imagePersonalCenter.setBackgroundResource(R.drawable.main4);
			m_textPersonalCenter.setTextColor(getResources().getColor(
					R.color.navtext));
			break;
		case R.id.layout_main_page:
			m_tabHost.setCurrentTab(0);
			m_imageMainPage.setBackgroundResource(R.drawable.main1_on);
			m_textMainPage.setTextColor(getResources()
					.getColor(R.color.red_color));
			m_imageContact.setBackgroundResource(R.drawable.main2);
			m_textContact.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imageSubscribe.setBackgroundResource(R.drawable.main3);
			m_textSubscribe.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imagePersonalCenter.setBackgroundResource(R.drawable.main4);
			m_textPersonalCenter.setTextColor(getResources().getColor(
					R.color.navtext));
			break;
		case R.id.layout_subscribe:
			m_tabHost.setCurrentTab(2);
			m_imageSubscribe.setBackgroundResource(R.drawable.main3_on);
			m_textSubscribe.setTextColor(getResources().getColor(
					R.color.red_color));
			m_imageMainPage.setBackgroundResource(R.drawable.main1);
			m_textMainPage.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imageContact.setBackgroundResource(R.drawable.main2);
			m_textContact.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imagePersonalCenter.setBackgroundResource(R.drawable.main4);
			m_textPersonalCenter.setTextColor(getResources().getColor(
					R.color.navtext));
			break;
		case R.id.layout_personal_center:
			m_tabHost.setCurrentTab(3);
			m_imagePersonalCenter.setBackgroundResource(R.drawable.main4_on);
			m_textPersonalCenter.setTextColor(getResources().getColor(
					R.color.red_color));
			m_imageMainPage.setBackgroundResource(R.drawable.main1);
			m_textMainPage.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imageContact.setBackgroundResource(R.drawable.main2);
			m_textContact.setTextColor(getResources().getColor(
					R.color.navtext));
			m_imageSubscribe.setBackgroundResource(R.drawable.main3);
			m_textSubscribe.setTextColor(getResources().getColor(
					R.color.navtext));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back key-down events are not passed to super, so the embedded tab activities and the
		// default back handling never see them. Only ToQuitTheApp runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			ToQuitTheApp();
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	private void ToQuitTheApp(){
		// The first press arms m_bExit and schedules its reset in 3000 ms. A second press inside
		// that window calls System.exit.
		if (m_bExit) {
			System.exit(0);
		} else {
			m_bExit = true;
			Toast.makeText(this, "再按一次退出政和通", Toast.LENGTH_SHORT).show();
			m_backHandler.sendEmptyMessageDelayed(0, 3000);
		}
	}
	
	/**
	 * Runs the update check on a background thread. onPostExecute runs on the main thread and, on
	 * true, refreshes the update marker and shows the update UI.
	 */
	private class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return m_appUpdate.CheckUpdateImmediately();
		}

		@Override
		protected void onPostExecute(Boolean result) {
 
			if(result){
				OnUpdate();
				m_appUpdate.ShowUpdate(getWindow().getDecorView(), MainActivity.this);
			}
			super.onPostExecute(result);
	 
			
		} 
	}
}
