/*
 * Owns the app-wide state: settings read once from an assets properties file, the Volley queue,
 * the HTTP client, the IM client and four managers, all built in onCreate. Connect and Login
 * create the TCP connection. Each packet it delivers on a connection thread is posted to the main
 * looper, where DispatchPacket updates login state, passes the packet to the five state owners in
 * a fixed order, then hands it to a snapshot of the registered screens. Login state is set only by
 * a successful LOGIN reply and is cleared by Logout, KICK_OUT and a lost connection. Notifications
 * use one channel per sound/vibrate combination.
 */
package cn.zh.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import cn.zh.R;
import cn.zh.contact.GroupFileMgrCImpl;
import cn.zh.data.ImsGroupInfo;
import cn.zh.data.ImsGroupMemberItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.personal.SetMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// The application: owns the TCP connection, the HTTP queue and client, the IM client and the managers,
// and hands every TCP packet on the main thread first to the state owners, then to the screens.
public class MyApplication extends Application implements IC2SNotify 
{
	private static final String TAG = "MyApplication";
	private static final String CHANNEL_ID = "zh";
	/**
	 * Null until the first GetSetting call, then kept for the life of the process.
	 */
	private static Properties s_settings;
	
	public IMCImpl m_IMCImpl;
	public IResponseSuccess m_responseSuccess;
	public FileMgrCImpl m_FileMgrImpl;
	public GroupFileMgrCImpl m_FileGroupMgrImpl;
	public GroupMgrCImpl m_GroupMgrImpl;
	public DepartMgrCImpl m_DepartMgrImpl;
	
	/**
	 * Empty whenever logged out; set from the ssid attribute of the LOGIN reply.
	 */
	public String m_szSessionId = "";
	public String m_szUserAuth;
	public String m_szLocationProvince = "";
	public String m_szLocationCity = "";
	public String m_szLocationDistrict = "";
	
	private RequestQueue m_requestQueue;
	/**
	 * Null means no connection; Connect creates one only while this is null.
	 */
	private C2SConnection m_connection;
	private Handler m_handler;
	/**
	 * Screens registered for TCP packets, notified after the state owners.
	 */
	private List<IPacketNotify> m_listListener = new ArrayList<IPacketNotify>();
	private boolean m_bLogin;
	/**
	 * Meaningful only while m_bLogin is true; reset to 0 on logout.
	 */
	private long m_ulLocalUserID;
	/**
	 * Incremented for each notification, giving each one its own id.
	 */
	private int m_nNotifyID;
	
	// a value of src/main/assets/settings.properties (host, tcp_port, http_base)
	public static synchronized String GetSetting(Context ctx, String key)
	{
		// The method is synchronized, so concurrent first calls load the file only once.
		if(s_settings == null)
		{
			Properties settings = new Properties();
			try
			{
				InputStream is = ctx.getAssets().open("settings.properties");
				try { settings.load(is); } finally { is.close(); }
			}
			catch (Exception e)
			{
				Log.e(TAG, "settings.properties", e);
			}
			// Stored even when loading failed, so a missing file is not retried and every key then
			// returns "".
			s_settings = settings;
		}
		// A missing key returns "" rather than null, and surrounding whitespace is removed.
		return s_settings.getProperty(key, "").trim();
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		SetMgr.Init(this);
		DBMgr.Init(this);
		CMTool.InitDirs(this);
		// Created before any manager, since connection callbacks post through it.
		m_handler = new Handler(Looper.getMainLooper());
		m_responseSuccess = new IResponseSuccess(this);
		m_IMCImpl = new IMCImpl(this);
		m_GroupMgrImpl = new GroupMgrCImpl(this);
		m_DepartMgrImpl = new DepartMgrCImpl(this);
		m_FileMgrImpl = new FileMgrCImpl(this);
		m_FileGroupMgrImpl = new GroupFileMgrCImpl(this);
		// Runs last because it calls into all five managers, which must already exist.
		InitAppData();
	}
	
	// the one Volley queue of the app (made on first use)
	public synchronized RequestQueue getmRequestQueue()
	{
		// Created on first call; synchronized so two threads cannot create two queues.
		if(m_requestQueue == null)
			m_requestQueue = Volley.newRequestQueue(this);
		return m_requestQueue;
	}
	
	// ---- login state ----
	
	public boolean IsLogin() { return m_bLogin; }
	/**
	 * Returns 0 while logged out, so callers never see a stale id.
	 */
	public long GetLocalUserID() { return m_bLogin ? m_ulLocalUserID : 0; }
	public ImsUserInfo GetLocalUserInfo() { return m_IMCImpl.GetLocalUserInfo(); }
	public ImsUserInfo GetUserInfo(long userId) { return m_IMCImpl.GetUserInfo(userId); }
	public ImsGroupInfo GetGroupInfo(long groupId) { return m_GroupMgrImpl.GetGroupInfo(groupId); }
	public ImsGroupMemberItem GetGroupMemberItem(long groupId, long userId) { return m_GroupMgrImpl.GetGroupMemberItem(groupId, userId); }
	public long GetSubScribeCount() { return m_IMCImpl.GetSubScribeCount(); }
	
	// per-user data back to empty
	public void InitAppData()
	{
		// An exception from any of these three propagates to the caller; the two file managers
		// below are guarded separately, so a failure in one does not stop the other.
		m_IMCImpl.InitAppData();
		m_GroupMgrImpl.InitAppData();
		m_DepartMgrImpl.InitAppData();
		try
		{
			m_FileMgrImpl.InitAppData();
		}
		catch (Exception e)
		{
			Log.e(TAG, "FileMgrCImpl.InitAppData", e);
		}
		try
		{
			m_FileGroupMgrImpl.InitAppData();
		}
		catch (Exception e)
		{
			Log.e(TAG, "GroupFileMgrCImpl.InitAppData", e);
		}
	}
	
	private boolean IsNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service or no active network both count as unavailable.
		return info != null && info.isConnected();
	}
	
	// starts the connection (no login) unless there is one; false when there is no network
	public boolean Connect()
	{
		// An existing connection object is reused as is, whatever its state.
		if(m_connection != null)
			return true;
		if(!IsNetworkAvailable())
			return false;
		int nPort = 0;
		try
		{
			// An empty or non-numeric tcp_port leaves the port at 0, and the connection is still
			// created with it.
			nPort = Integer.parseInt(GetSetting(this, "tcp_port"));
		}
		catch (NumberFormatException e)
		{
			Log.e(TAG, "tcp_port", e);
		}
		m_connection = new C2SConnection(GetSetting(this, "host"), nPort, this);
		m_connection.Connect();
		return true;
	}
	
	// does not wait: the result comes as the XNS_IM LOGIN reply (ret 0 = ok); false = no network
	public boolean Login(String user, String pwd, String version)
	{
		if(!IsNetworkAvailable())
			return false;
		// Any old connection is dropped first so the login goes out on a fresh connection, with
		// login state cleared until the reply arrives.
		CloseConnection();
		m_bLogin = false;
		Connect();
		m_connection.Send(m_IMCImpl.BuildLogin(user, pwd, version));
		return true;
	}
	
	public void Logout()
	{
		// LOGOUT is sent only while logged in and before the connection is closed.
		if(m_connection != null && m_bLogin)
			m_connection.Send(new CmdPacket(IMCImpl.XNS_IM, "LOGOUT", m_ulLocalUserID, m_ulLocalUserID));
		CloseConnection();
		SetLoggedOut();
	}
	
	private void SetLoggedOut()
	{
		m_bLogin = false;
		m_ulLocalUserID = 0;
		m_szSessionId = "";
	}
	
	private void CloseConnection()
	{
		if(m_connection != null)
		{
			// Nulling the field lets the next Connect build a new connection.
			m_connection.Close();
			m_connection = null;
		}
	}
	
	// queued to the connection (written once connected); dropped when there is none
	public void SendCmdPacket(CmdPacket packet)
	{
		// Packets sent while there is no connection are lost, not buffered.
		if(m_connection != null)
			m_connection.Send(packet);
	}
	
	// ---- listeners ----
	
	public void AddPacketNotifyListener(IPacketNotify listener)
	{
		// Null and duplicate registrations are ignored, so a screen is notified once per packet.
		if(listener != null && !m_listListener.contains(listener))
			m_listListener.add(listener);
	}
	
	public void RemovePacketNotifyListener(IPacketNotify listener)
	{
		m_listListener.remove(listener);
	}
	
	// ---- connection events (connection threads) ----
	
	@Override
	public void OnC2SReceivedPacket(final CmdPacket inPacket) 
	{
		// Posting to the main looper means DispatchPacket and every listener run on the main
		// thread, in arrival order.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				DispatchPacket(inPacket);
			}
		});
	}
	
	@Override
	public void OnC2SConnect(String address) 
	{
		Log.i(TAG, "connected to " + address);
	}
	
	@Override
	public void OnC2SConnectError() 
	{
		// Handled on the main thread too, so it cannot interleave with a packet dispatch.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				OnConnectionLost();
			}
		});
	}
	
	// connection failed or dropped: when logged in, MainActivity logs in again with the stored account
	private void OnConnectionLost()
	{
		// Read before SetLoggedOut clears it; a failure before any login only clears state and
		// starts no activity.
		boolean bWasLogin = m_bLogin;
		CloseConnection();
		SetLoggedOut();
		if(bWasLogin)
		{
			Intent intent = new Intent();
			intent.setClassName(this, "cn.zh.main.MainActivity");
			// Starting an activity from the application context requires NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("type", "networkerror");
			startActivity(intent);
		}
	}
	
	// main thread: login state, then the state owners, then every screen (each in its own try)
	void DispatchPacket(CmdPacket packet)
	{
		// Login state changes before the managers run, so they see IsLogin() as true while
		// handling the LOGIN reply; a LOGIN with a non-zero ret changes nothing here but is still
		// dispatched.
		if(packet.GetXns().equals(IMCImpl.XNS_IM))
		{
			if(packet.GetCmd().equals("LOGIN") && packet.GetAttribUS("ret") == 0)
				OnLogin(packet);
			else if(packet.GetCmd().equals("KICK_OUT"))
			{
				// Unlike a lost connection, a kick-out clears state without starting MainActivity.
				CloseConnection();
				SetLoggedOut();
			}
		}
		// Each owner runs in its own try, so one that throws does not keep the packet from the
		// rest or from the screens.
		try { m_IMCImpl.OnC2SReceivedPacket(packet); } catch (Exception e) { Log.e(TAG, "IMCImpl", e); }
		try { m_GroupMgrImpl.OnC2SReceivedPacket(packet); } catch (Exception e) { Log.e(TAG, "GroupMgrCImpl", e); }
		try { m_DepartMgrImpl.OnC2SReceivedPacket(packet); } catch (Exception e) { Log.e(TAG, "DepartMgrCImpl", e); }
		try { m_FileMgrImpl.OnC2SReceivedPacket(packet); } catch (Exception e) { Log.e(TAG, "FileMgrCImpl", e); }
		try { m_FileGroupMgrImpl.OnC2SReceivedPacket(packet); } catch (Exception e) { Log.e(TAG, "GroupFileMgrCImpl", e); }
		// Iterating a copy lets listeners add or remove themselves during dispatch; one added now
		// first sees the next packet.
		for(IPacketNotify listener : new ArrayList<IPacketNotify>(m_listListener))
		{
			// one removed by an earlier listener of this packet gets no more
			if(!m_listListener.contains(listener))
				continue;
			try
			{
				listener.OnC2SReceivedPacket(packet);
			}
			catch (Exception e)
			{
				Log.e(TAG, "listener " + listener, e);
			}
		}
	}
	
	private void OnLogin(CmdPacket packet)
	{
		// When the reply carries no usable userid attribute (read as 0), the packet's destination
		// user id is used instead.
		m_ulLocalUserID = packet.GetAttribUL("userid");
		if(m_ulLocalUserID == 0)
			m_ulLocalUserID = packet.GetToUID();
		m_szSessionId = packet.GetAttrib("ssid");
		m_szUserAuth = packet.GetAttrib("userauth");
		// Set before InitAppData clears the previous user's data, then the IM client takes the
		// reply and the initial fetches go out.
		m_bLogin = true;
		InitAppData();
		m_IMCImpl.OnLogin(packet);
		m_IMCImpl.FetchInitData();
		m_GroupMgrImpl.FetchInitData();
		m_DepartMgrImpl.FetchDepartItem(0);
		// Goes through SendCmdPacket, so it is dropped if the connection is already gone.
		SendCmdPacket(new CmdPacket("XNS_IM_UF", "GET_USER_SPACE", m_ulLocalUserID, m_ulLocalUserID));
	}
	
	// ---- notifications ----
	
	private void Notify(String title, String text, Intent intent, boolean bSound, boolean bVibrate)
	{
		try
		{
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From API 26 a channel is required; its id encodes the flags, e.g. no sound with
			// vibration gives "zh_silent_vibrate", and sound without vibration gives "zh".
			if(Build.VERSION.SDK_INT >= 26)
			{
				String szChannel = CHANNEL_ID + (bSound ? "" : "_silent") + (bVibrate ? "_vibrate" : "");
				NotificationChannel channel = new NotificationChannel(szChannel, "政和通", NotificationManager.IMPORTANCE_DEFAULT);
				if(!bSound)
					channel.setSound(null, null);
				channel.enableVibration(bVibrate);
				// Android keeps the sound and vibration of a channel id that already exists, so
				// the flags take effect through choosing the id.
				nm.createNotificationChannel(channel);
				builder = new Notification.Builder(this, szChannel);
			}
			else
			{
				builder = new Notification.Builder(this);
			}
			// Used by versions before channels; later versions take sound and vibration from the
			// channel.
			int nDefaults = (bSound ? Notification.DEFAULT_SOUND : 0) | (bVibrate ? Notification.DEFAULT_VIBRATE : 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting
			// the extras of an earlier notification's intent.
			int nID = ++m_nNotifyID;
			PendingIntent pi = PendingIntent.getActivity(this, nID, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setSmallIcon(R.drawable.app_download).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setDefaults(nDefaults);
			nm.notify(nID, builder.build());
		}
		catch (Exception e)
		{
			// Any failure is logged and no notification is shown.
			Log.e(TAG, "notify", e);
		}
	}
	
	// an incoming chat / group / system message: tapping opens it through MainActivity (type user|group|sysmsg, id)
	public void NotifyMessage(String type, long id, String title, String text)
	{
		Intent intent = new Intent();
		intent.setClassName(this, "cn.zh.main.MainActivity");
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		// "sysmsg" follows the news_* settings, while every other type follows msg_*; all default
		// to true.
		boolean bNews = type.equals("sysmsg");
		Notify(title, text, intent, SetMgr.GetBoolean(bNews ? "news_sound" : "msg_sound", true),
				SetMgr.GetBoolean(bNews ? "news_vibrate" : "msg_vibrate", true));
	}
	
	// a download finished (kind "personal" or "group"): tapping opens the finished downloads
	public void NotifyFile(String fileName, String kind)
	{
		Intent intent = new Intent();
		// Any kind other than "group", including "personal", opens the personal download screen.
		intent.setClassName(this, kind.equals("group") ? "cn.zh.contact.GroupFileDownloadActivity" : "cn.zh.personal.FileDownloadActivity");
		intent.putExtra("type", true);
		// Download notifications are always silent and without vibration.
		Notify("下载完成", fileName, intent, false, false);
	}
}
