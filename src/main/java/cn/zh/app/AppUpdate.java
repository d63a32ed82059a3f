/*
 * Checks a server for a newer app version and walks the user through installing it. One
 * process-wide instance, holding the application context, carries the version details from
 * CheckUpdateImmediately (run on a background thread) to ShowUpdate, so a check must have run
 * before the popup has anything to show. Choosing update starts Download, which streams the
 * package to a file on its own thread while refreshing a progress notification. OnDownloadEnd then
 * hands control back to the main thread to clear the busy flag, remove the notification, and
 * either show a failure toast or open the installer.
 */
package cn.zh.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.zh.R;

/**
 * 版本检查与升级: 向服务器 <http_base>version 取最新版本信息, 有新版本时弹窗, 确认后下载安装包并在通知栏显示进度
 */
public class AppUpdate {

	/**
	 * Static so that screens can read the last check's result. ParseVersion sets it, and leaves it
	 * unchanged when the reply has no valid versioncode.
	 */
	public static boolean m_bNewVersion = false;

	private static final int NOTIFY_ID = 0x5570;
	private static final String CHANNEL_ID = "update";

	private static AppUpdate m_instance;

	private Context m_context;
	private String m_szNewVerName = "";
	private String m_szUpdateMsg = "";
	private String m_szUrl = "";
	private long m_ulSize;
	private boolean m_bDownloading = false;

	private AppUpdate(Context context) {
		// Keeps the application context, so the singleton does not hold whichever activity first
		// asked for it.
		m_context = context.getApplicationContext();
	}

	public static synchronized AppUpdate GetInstance(Context context) {
		if (m_instance == null) {
			m_instance = new AppUpdate(context);
		}
		return m_instance;
	}

	private static PackageInfo GetPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String GetVerName(Context context) {
		PackageInfo info = GetPackageInfo(context);
		// Returns "" when the package lookup fails or the package has no version name.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int GetVerCode(Context context) {
		PackageInfo info = GetPackageInfo(context);
		// Returns 0 when the package lookup fails, so any positive server versioncode then counts
		// as newer.
		return info == null ? 0 : info.versionCode;
	}

	/** 阻塞: 在后台线程调用. 服务器版本号大于本机版本号时返回 true */
	public boolean CheckUpdateImmediately() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(MyApplication.GetSetting(m_context, "http_base") + "version").openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any status other than 200 is reported as no update, the same as a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return ParseVersion(out.toString("UTF-8"), GetVerCode(m_context));
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 版本信息 {"versioncode","versionname","msg","size","url"}; 记下并判断是否比 nLocalCode 新 */
	private boolean ParseVersion(String strJson, int nLocalCode) {
		try {
			JSONObject json = new JSONObject(strJson);
			m_szNewVerName = json.optString("versionname", "");
			m_szUpdateMsg = json.optString("msg", "");
			m_szUrl = json.optString("url", "");
			m_ulSize = json.optLong("size", 0);
			// Read last with getInt, so a missing or non-numeric versioncode throws and returns
			// false, although the name, message, url and size above have already been overwritten.
			m_bNewVersion = json.getInt("versioncode") > nLocalCode;
		} catch (JSONException e) {
			return false;
		}
		return m_bNewVersion;
	}

	/** 升级提示弹窗 */
	public void ShowUpdate(View parent, final Activity activity) {
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_update, null);
		// The last argument makes the popup focusable, so it receives touches and key events such
		// as back.
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		((TextView) view.findViewById(R.id.update_msg)).setText(String.format("发现新版本 %s (当前 %s)", m_szNewVerName, GetVerName(activity)));
		((TextView) view.findViewById(R.id.update_msg1)).setText(m_szUpdateMsg);
		((TextView) view.findViewById(R.id.update_msg2)).setText(m_ulSize > 0 ? "安装包大小: " + CMTool.getFileSize(m_ulSize) : "");
		view.findViewById(R.id.next_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Download();
			}
		});
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	private NotificationManager GetNotificationManager() {
		NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the channel is created on the first call
		// and reused afterwards.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
		}
		return nm;
	}

	@SuppressWarnings("deprecation")
	private void ShowProgress(int nPercent) {
		RemoteViews views = new RemoteViews(m_context.getPackageName(), R.layout.notification_inc);
		views.setTextViewText(R.id.notification_update_text, "正在下载 " + nPercent + "%");
		views.setTextViewText(R.id.notification_version, m_szNewVerName);
		views.setProgressBar(R.id.app_progress, 100, nPercent, false);
		// Before API 26 the builder takes no channel; getNotification is the older name for build.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(m_context, CHANNEL_ID) : new Notification.Builder(m_context);
		builder.setSmallIcon(R.drawable.app_download).setContent(views).setOngoing(true);
		// Reusing NOTIFY_ID replaces the previous progress notification instead of adding a new
		// one.
		GetNotificationManager().notify(NOTIFY_ID, builder.getNotification());
	}

	/** 下载安装包到 DOWNLOAD_DIR, 完成后打开安装界面 */
	private synchronized void Download() {
		// The synchronized check-and-set makes a second tap during a running download do nothing;
		// only OnDownloadEnd clears the flag.
		if (m_bDownloading) {
			return;
		}
		m_bDownloading = true;
		ShowProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(CMTool.DOWNLOAD_DIR, "cn.zh-" + m_szNewVerName + ".apk");
				boolean bOk = false;
				HttpURLConnection conn = null;
				try {
					file.getParentFile().mkdirs();
					conn = (HttpURLConnection) new URL(m_szUrl).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					// Prefers the server's Content-Length and falls back to the size from the
					// version info; if both are unknown, progress stays at 0%.
					long ulTotal = conn.getContentLength() > 0 ? conn.getContentLength() : m_ulSize;
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						long ulDone = 0;
						int nLast = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							ulDone += n;
							int nPercent = ulTotal > 0 ? (int) (ulDone * 100 / ulTotal) : 0;
							// Notifies only after at least 5 more points. For example, with
							// 2,000,000 bytes in total, 120,000 bytes gives 6% and is shown, and
							// the next update waits for 11%. min caps the bar at 100 when more
							// bytes arrive than expected.
							if (nPercent >= nLast + 5) {
								nLast = nPercent;
								ShowProgress(Math.min(nPercent, 100));
							}
						}
					} finally {
						out.close();
						in.close();
					}
					// Success also needs a 200 status. An IOException anywhere, including opening
					// the output file, marks a failure.
					bOk = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
				} catch (IOException e) {
					bOk = false;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				OnDownloadEnd(bOk, file);
			}
		}).start();
	}

	private void OnDownloadEnd(final boolean bOk, final File file) {
		// Posted to the main looper, so the flag, the notification, the toast and the installer
		// launch run on the main thread rather than the download thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				m_bDownloading = false;
				GetNotificationManager().cancel(NOTIFY_ID);
				if (!bOk) {
					Toast.makeText(m_context, "下载新版本失败，请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			}
		});
	}
}
