/*
 * Keeps the app's SQLite store: one last-login row, each user's news browsing history, and each
 * user's one-to-one and group chat logs. Init must run before any other method, because Db()
 * dereferences m_helper. Every public method is synchronized on the class, so callers take turns
 * on the one static helper and its writable database. Reads copy rows into plain data objects and
 * turn SQL NULL strings into "". Pages use LIMIT/OFFSET. Chat reads take the newest rows first and
 * then reverse them, so the lists come back in time order.
 */
package cn.zh.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import cn.zh.data.ImsGroupMessageItem;
import cn.zh.data.ImsMessage;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsMark;

/**
 * 本地数据库: 上次登录帐号、资讯浏览历史、单聊与群聊记录. MyApplication.onCreate 先调用 Init.
 * 每个 Cursor 用完即关(Login 设置了 detectLeakedSqlLiteObjects + penaltyDeath).
 */
public class DBMgr {

	private static final String DB_NAME = "zh.db";
	/**
	 * SQLiteOpenHelper runs onCreate only when no database file exists yet, and calls onUpgrade
	 * when this number is higher than the one stored in the file.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Null until Init runs. Each later Init replaces it, and every method reaches the database
	 * through it.
	 */
	private static DBHelper m_helper;

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Holds at most one row, with id 1. UpdateLastLoginUser writes that id and
			// GetLastLogin reads it.
			db.execSQL("CREATE TABLE last_login (id INTEGER PRIMARY KEY, username TEXT, password TEXT)");
			// The composite key (userid, newsid) makes InsertImsNews's replace overwrite an
			// earlier visit to the same news instead of adding a second row. viewtime orders the
			// history list.
			db.execSQL("CREATE TABLE news_history (userid INTEGER, newsid INTEGER, webnewsid INTEGER, title TEXT,"
					+ " type TEXT, place TEXT, department TEXT, province TEXT, city TEXT, district TEXT, industry TEXT,"
					+ " field TEXT, content TEXT, detail TEXT, pic TEXT, policypic TEXT, date INTEGER, viewcount INTEGER,"
					+ " commentcount INTEGER, viewtime INTEGER, PRIMARY KEY (userid, newsid))");
			// The AUTOINCREMENT id follows insertion order and is what GetImsMsgList pages by.
			// friendid holds the other party, so messages in both directions of one conversation
			// share a single (userid, friendid) key.
			db.execSQL("CREATE TABLE ims_msg (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, friendid INTEGER,"
					+ " msgid INTEGER, fromuserid INTEGER, touserid INTEGER, message TEXT, time INTEGER)");
			// Same layout as ims_msg, keyed by groupid instead of a friend. GetGroupMsgList pages
			// by id in the same way.
			db.execSQL("CREATE TABLE group_msg (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, groupid INTEGER,"
					+ " msgid INTEGER, fromuserid INTEGER, message TEXT, time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Closing the old helper first means a repeated Init does not leave a second open connection
	 * behind. The application context keeps the helper from holding on to an Activity.
	 */
	public static synchronized void Init(Context context) {
		if (m_helper != null) {
			m_helper.close();
		}
		m_helper = new DBHelper(context.getApplicationContext());
	}

	private static SQLiteDatabase Db() {
		// SQLiteOpenHelper hands back the same open database on later calls and creates the tables
		// on the first open.
		return m_helper.getWritableDatabase();
	}

	private static String NotNull(String s) {
		// Lets readers hand back "" for a NULL column, so callers never see null strings from this
		// class.
		return s == null ? "" : s;
	}

	private static String GetLastLogin(String column) {
		// Reads only row id 1. When no login has been saved yet, the cursor is empty and the
		// result is "".
		Cursor cursor = Db().query("last_login", new String[] { column }, "id=1", null, null, null, null);
		try {
			return cursor.moveToFirst() ? NotNull(cursor.getString(0)) : "";
		} finally {
			cursor.close();
		}
	}

	public static synchronized String GetLastLoginUsername() {
		return GetLastLogin("username");
	}

	public static synchronized String GetLastLoginUserpwd() {
		return GetLastLogin("password");
	}

	public static synchronized void UpdateLastLoginUser(String strUserName, String strPassword) {
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("username", strUserName);
		values.put("password", strPassword);
		// replace deletes any row that clashes on id 1 and inserts the new one, so the table keeps
		// a single row. A null argument is stored as NULL and read back as "".
		Db().replace("last_login", null, values);
	}

	/** 记一次浏览: 同一用户同一资讯只留一行, 浏览时间刷新 */
	public static synchronized void InsertImsNews(long ulUserID, ImsNews news) {
		ContentValues values = new ContentValues();
		values.put("userid", ulUserID);
		values.put("newsid", news.m_ulNewsID);
		values.put("webnewsid", news.m_ulWebNewsID);
		values.put("title", news.m_szTitle);
		values.put("type", news.m_szType);
		values.put("place", news.m_szPlace);
		values.put("department", news.m_szDepartment);
		values.put("province", news.m_szProvince);
		values.put("city", news.m_szCity);
		values.put("district", news.m_szDistrict);
		values.put("industry", news.m_szIndustry);
		values.put("field", news.m_szField);
		values.put("content", news.m_szContent);
		values.put("detail", news.m_szDetail);
		values.put("pic", news.m_szPic);
		values.put("policypic", news.m_szPolicypic);
		values.put("date", news.m_ulDate);
		values.put("viewcount", news.m_ulViewCount);
		values.put("commentcount", news.m_ulCommentCount);
		// The current time in milliseconds, so viewing a news item again moves it to the top of
		// GetNewsHistoryList.
		values.put("viewtime", System.currentTimeMillis());
		Db().replace("news_history", null, values);
	}

	/** 一页浏览历史, 最近浏览的在前 */
	public static synchronized List<ImsNewsMark> GetNewsHistoryList(long ulUserID, int nStartRow, int nRowCount) {
		List<ImsNewsMark> list = new ArrayList<ImsNewsMark>();
		// Newest view first, with rowid as the tie-breaker when two rows share the same viewtime.
		// Example: nStartRow 20 and nRowCount 10 skip the 20 most recent rows and return the next
		// 10.
		Cursor cursor = Db().rawQuery("SELECT newsid, webnewsid, title, type, place, department, province, city,"
				+ " district, industry, field, content, detail, pic, policypic, date, viewcount, commentcount"
				+ " FROM news_history WHERE userid=? ORDER BY viewtime DESC, rowid DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(ulUserID), String.valueOf(nRowCount), String.valueOf(nStartRow) });
		try {
			while (cursor.moveToNext()) {
				ImsNewsMark mark = new ImsNewsMark();
				// The news fields are written into the mark's own ImsNews object, which is the one
				// the returned mark carries.
				ImsNews news = mark.m_imsNews;
				news.m_ulNewsID = cursor.getLong(0);
				news.m_ulWebNewsID = cursor.getLong(1);
				news.m_szTitle = NotNull(cursor.getString(2));
				news.m_szType = NotNull(cursor.getString(3));
				news.m_szPlace = NotNull(cursor.getString(4));
				news.m_szDepartment = NotNull(cursor.getString(5));
				news.m_szProvince = NotNull(cursor.getString(6));
				news.m_szCity = NotNull(cursor.getString(7));
				news.m_szDistrict = NotNull(cursor.getString(8));
				news.m_szIndustry = NotNull(cursor.getString(9));
				news.m_szField = NotNull(cursor.getString(10));
				news.m_szContent = NotNull(cursor.getString(11));
				news.m_szDetail = NotNull(cursor.getString(12));
				news.m_szPic = NotNull(cursor.getString(13));
				news.m_szPolicypic = NotNull(cursor.getString(14));
				news.m_ulDate = cursor.getLong(15);
				news.m_ulViewCount = cursor.getLong(16);
				news.m_ulCommentCount = cursor.getLong(17);
				list.add(mark);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static synchronized void DelImsNews(long ulUserID, long ulNewsID) {
		// Removes a single history row, matching both the user and the news id. An unknown pair
		// deletes nothing.
		Db().delete("news_history", "userid=? AND newsid=?", new String[] { String.valueOf(ulUserID), String.valueOf(ulNewsID) });
	}

	public static synchronized void ClearImsNews(long ulUserID) {
		Db().delete("news_history", "userid=?", new String[] { String.valueOf(ulUserID) });
	}

	/** 存一条单聊消息; 好友为对方 */
	public static synchronized void InsertImsMsg(long ulUserID, ImsMessage msg) {
		ContentValues values = new ContentValues();
		values.put("userid", ulUserID);
		// The stored peer is whichever side is not the local user. Example: for local user 5, a
		// message 5→9 and a message 9→5 both get friendid 9.
		values.put("friendid", msg.m_ulFromUserID == ulUserID ? msg.m_ulToUserID : msg.m_ulFromUserID);
		values.put("msgid", msg.m_ulMsgID);
		values.put("fromuserid", msg.m_ulFromUserID);
		values.put("touserid", msg.m_ulToUserID);
		values.put("message", msg.m_szMessage);
		values.put("time", msg.m_ulTime);
		// A plain insert with no uniqueness on msgid. Storing the same message twice gives two
		// rows.
		Db().insert("ims_msg", null, values);
	}

	/** 与好友的聊天记录: 从最新一条往前数 nStartRow 条后取 nRowCount 条, 按时间先后返回 */
	public static synchronized List<ImsMessage> GetImsMsgList(long ulUserID, long ulFriendID, int nStartRow, int nRowCount) {
		List<ImsMessage> list = new ArrayList<ImsMessage>();
		// Rows are read newest first. Example: with 50 messages and nStartRow 0, nRowCount 20, the
		// cursor yields ids 50 down to 31.
		Cursor cursor = Db().rawQuery("SELECT msgid, fromuserid, touserid, message, time FROM ims_msg"
				+ " WHERE userid=? AND friendid=? ORDER BY id DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(ulUserID), String.valueOf(ulFriendID), String.valueOf(nRowCount), String.valueOf(nStartRow) });
		try {
			while (cursor.moveToNext()) {
				ImsMessage msg = new ImsMessage();
				msg.m_ulMsgID = cursor.getLong(0);
				msg.m_ulFromUserID = cursor.getLong(1);
				msg.m_ulToUserID = cursor.getLong(2);
				msg.m_szMessage = NotNull(cursor.getString(3));
				msg.m_ulTime = cursor.getLong(4);
				// Inserting each row at index 0 reverses the descending cursor, so the list runs
				// oldest to newest (31 … 50 in the example above).
				list.add(0, msg);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static synchronized void ClearImsMsg(long ulUserID, long ulFriendID) {
		// Deletes the whole conversation with one peer. Only rows stored under this user's id are
		// touched.
		Db().delete("ims_msg", "userid=? AND friendid=?", new String[] { String.valueOf(ulUserID), String.valueOf(ulFriendID) });
	}

	public static synchronized void ClearAllImsMsg(long ulUserID) {
		Db().delete("ims_msg", "userid=?", new String[] { String.valueOf(ulUserID) });
	}

	public static synchronized void InsertGroupMsg(long ulUserID, ImsGroupMessageItem msg) {
		ContentValues values = new ContentValues();
		values.put("userid", ulUserID);
		values.put("groupid", msg.m_ulGroupID);
		values.put("msgid", msg.m_ulMsgID);
		values.put("fromuserid", msg.m_ulFromUserID);
		values.put("message", msg.m_szMessage);
		values.put("time", msg.m_ulTime);
		// Also a plain insert, so the same message written twice is stored twice.
		Db().insert("group_msg", null, values);
	}

	/** 群聊记录, 分页规则同 GetImsMsgList */
	public static synchronized List<ImsGroupMessageItem> GetGroupMsgList(long ulUserID, long ulGroupID, int nStartRow, int nRowCount) {
		List<ImsGroupMessageItem> list = new ArrayList<ImsGroupMessageItem>();
		// The same newest-first paging as the one-to-one query, and the same reversal below.
		Cursor cursor = Db().rawQuery("SELECT msgid, groupid, fromuserid, message, time FROM group_msg"
				+ " WHERE userid=? AND groupid=? ORDER BY id DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(ulUserID), String.valueOf(ulGroupID), String.valueOf(nRowCount), String.valueOf(nStartRow) });
		try {
			while (cursor.moveToNext()) {
				ImsGroupMessageItem msg = new ImsGroupMessageItem();
				msg.m_ulMsgID = cursor.getLong(0);
				msg.m_ulGroupID = cursor.getLong(1);
				msg.m_ulFromUserID = cursor.getLong(2);
				msg.m_szMessage = NotNull(cursor.getString(3));
				msg.m_ulTime = cursor.getLong(4);
				list.add(0, msg);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static synchronized void ClearAllGroupMsg(long ulUserID) {
		// Clears group logs for all of the user's groups at once. There is no per-group delete in
		// this class.
		Db().delete("group_msg", "userid=?", new String[] { String.valueOf(ulUserID) });
	}
}
