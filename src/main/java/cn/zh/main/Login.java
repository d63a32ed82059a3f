/*
 * A login screen that checks that both fields are filled in, shows a modal spinner and asks the
 * application to send the login request. The reply arrives later through OnC2SReceivedPacket,
 * which passes XNS_IM LOGIN packets to OnLogin. The activity registers as a packet listener in
 * onCreate and unregisters in onDestroy, so replies reach it only while it exists. On success it
 * saves the credentials and either opens MainActivity or just closes, depending on the "mark"
 * extra.
 */
package cn.zh.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.AppUpdate;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.personal.SetMgr;

public class Login extends MainTabActivity implements IPacketNotify {
	private EditText m_editUserName, m_editPassword;
	private Button m_buttonLogin,m_buttonReg,m_buttonPsd;
	private TextView m_textClose;
	private ProgressDialog m_progressDialog;
	private  String m_szMark ="";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.login);
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        // penaltyDeath ends the process when a leaked SQLite object is detected, not just logs it.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        MyApplication application = (MyApplication)getApplication();
        application.AddPacketNotifyListener(this);
        m_textClose = (TextView)findViewById(R.id.text_close);
        m_editUserName = (EditText)findViewById(R.id.edit_username);
        m_editPassword = (EditText)findViewById(R.id.edit_password);
        m_buttonLogin = (Button)findViewById(R.id.button_login);
        m_buttonReg = (Button)findViewById(R.id.button_reg);
        m_buttonPsd = (Button)findViewById(R.id.button_password);
        // Without the extra, m_szMark stays "", so the equals call in OnLogin never sees null.
        if(getIntent().getStringExtra("mark")!=null){
        	 m_szMark = getIntent().getStringExtra("mark");
        }
        m_buttonLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(m_editUserName.getText().length() == 0){
					Toast toast = Toast.makeText(Login.this, "请输入用户名", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if(m_editPassword.getText().length() == 0){
					Toast toast = Toast.makeText(Login.this, "请输入密码", Toast.LENGTH_SHORT);
					toast.show();
				}
				else{
					// The button stays disabled until a reply, a cancel or a send failure, which
					// blocks duplicate login requests.
					m_buttonLogin.setEnabled(false);
					m_progressDialog = new ProgressDialog(Login.this);
					m_progressDialog.setMessage("登录中...");
					m_progressDialog.setCancelable(false);
					m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Cancel only closes the dialog. The listener stays registered, so a late
					// reply still reaches OnLogin.
					m_progressDialog.setButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_progressDialog.dismiss();
							m_buttonLogin.setEnabled(true);
						}
					});
					m_progressDialog.show();
					MyApplication application = (MyApplication)getApplication();
					// A false return is reported as no network, and the dialog and button are
					// reset at once because no reply will come.
					if(!application.Login(m_editUserName.getText().toString(), 
							m_editPassword.getText().toString(),AppUpdate.GetVerName(Login.this))){
						m_progressDialog.dismiss();
						m_buttonLogin.setEnabled(true);
						Toast toast = Toast.makeText(Login.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
        });
        m_buttonReg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, RegisterActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
        	
        });
        m_buttonPsd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Login.this, RegisterActivity.class);
				// The same RegisterActivity is opened with flag "1" for the password button.
				intent.putExtra("flag", "1");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
        	
        });
        m_textClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Login.this.finish();
				Login.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}        	
        });

    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication application = (MyApplication)getApplication();
		application.RemovePacketNotifyListener(this);
	}
	@Override
    protected void onResume() 
    {
		// This runs on every resume, including a return from RegisterActivity, so saved
		// credentials overwrite whatever was typed.
		m_editUserName.setText(DBMgr.GetLastLoginUsername());
		m_editPassword.setText(DBMgr.GetLastLoginUserpwd());
        super.onResume();
    }
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Packets with any other namespace or command are ignored here.
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("LOGIN")){
				OnLogin(InCmdPacket);
			}
		}
	}
	/**
	 * 登录帐号
	 * @param InCmdPacket
	 */
	private void OnLogin(CmdPacket InCmdPacket){
		// This runs for every reply code. The null check covers a reply arriving before any click
		// has created the dialog.
		m_buttonLogin.setEnabled(true);
		if(m_progressDialog != null){
			m_progressDialog.dismiss();
		}
		// 3 means unknown account and 4 means wrong password. 0 is success, and any other value
		// shows a generic error.
		short sRet = InCmdPacket.GetAttribUS("ret");
		if(sRet == 3){
        	// On each failure code the application is logged out before the message is shown.
        	MyApplication application = (MyApplication)getApplication();
        	application.Logout();
			Toast toast = Toast.makeText(this, "您输入的帐号不存在", Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(sRet == 4){
        	MyApplication application = (MyApplication)getApplication();
        	application.Logout();
			Toast toast = Toast.makeText(this, "您输入的密码错误", Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(sRet == 0){
			String username = m_editUserName.getText().toString();
			String userpwd = m_editPassword.getText().toString();
			// Only a successful login stores these fields, and onResume later reads them back.
			DBMgr.UpdateLastLoginUser(username,userpwd);
			SetMgr.PutBoolean("user_login",true);
			// When mark is "login", this screen was opened on top of an existing one, so finish()
			// returns there with the reverse slide. Otherwise MainActivity is started first.
			if(!m_szMark.equals("login")){
	        	Intent mIntent = new Intent(this,MainActivity.class);  
	        	startActivity(mIntent);  
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			finish();
		}
		else{
			MyApplication application = (MyApplication)getApplication();
			application.Logout();
			Toast toast = Toast.makeText(this, "您输入的帐号或密码错误", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
