/*
 * Watches connectivity broadcasts and, once an active network is connected, logs the application
 * back in with the last saved user name and password, passing the app's version name. It acts only
 * when the "user_login" setting is true and MyApplication reports no current login.
 */
package cn.zh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.zh.app.AppUpdate;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.personal.SetMgr;

/**
 * 网络连接变化: 网络恢复时, 若用户登录过而当前未登录, 用上次的帐号密码重新登录
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private MyApplication m_application;

	public NetworkStateReceiver(MyApplication application) {
		m_application = application;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return;
		}
		if (SetMgr.GetBoolean("user_login", false) && !m_application.IsLogin()) {
			String strName = DBMgr.GetLastLoginUsername();
			String strPwd = DBMgr.GetLastLoginUserpwd();
			// Both saved values must be non-empty; otherwise no login is attempted.
			if (!strName.equals("") && !strPwd.equals("")) {
				m_application.Login(strName, strPwd, AppUpdate.GetVerName(context));
			}
		}
	}
}
