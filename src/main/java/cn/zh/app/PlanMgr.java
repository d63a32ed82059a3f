/*
 * Wraps the server's plan and work-log endpoints as static, blocking calls. Each public method
 * picks a path and name/value pairs, and Request posts them as a form together with the session
 * id. Request then parses the reply into CmdPacket items. Read calls map PLAN_ITEM or LOG_ITEM
 * packets into ImsSimplePlan or ImsSimpleLog objects. Write calls check for a single RET packet
 * whose ret is ok. The application from the last call that passed a Context is cached in
 * m_application, so getCheckPlan and updatePlan only work after an earlier call supplied one.
 */
package cn.zh.app;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cn.zh.data.ImsSimpleLog;
import cn.zh.data.ImsSimplePlan;

/**
 * 工作计划与工作日志: 阻塞的 HTTP 请求(须在工作线程中调用), 失败时返回 null 或 false
 */
public class PlanMgr {
	// 最近一次调用所用的应用对象: 不带 Context 的方法由它取得服务器地址和会话
	static MyApplication m_application;

	/**
	 * The three plan-list methods differ only in the type value sent to plan/list. This one sends
	 * my and returns null on failure or on a RET reply.
	 */
	public static List<ImsSimplePlan> GetPlanList(Context ctx) {
		return GetPlans(ctx, "plan/list", "my");
	}

	public static List<ImsSimplePlan> GetAllPlanList(Context ctx) {
		List<ImsSimplePlan> list = GetPlans(ctx, "plan/list", "all");
		// Unlike the other list methods, failure here gives an empty list instead of null, so an
		// error looks the same as having no plans.
		return list == null ? new ArrayList<ImsSimplePlan>() : list;
	}

	public static List<ImsSimplePlan> GetNextPlanList(Context ctx) {
		return GetPlans(ctx, "plan/list", "next");
	}

	public static ImsSimplePlan getCheckPlan() {
		// Passing null reuses m_application, so this returns null if no call with a Context has
		// run yet. Only the first packet is mapped, whatever its command is.
		List<CmdPacket> listPacket = Request(null, "plan/check");
		if (listPacket == null || listPacket.isEmpty() || IsRet(listPacket)) {
			return null;
		}
		return ToPlan(listPacket.get(0));
	}

	public static boolean AddPlan(Context ctx, String szTitle, String szLoad, String szContent, String szStart,
			String szEnd, String szPWDID, String szRemark) {
		// Null arguments are sent as empty values. The result is true only when the reply is
		// exactly one RET packet whose ret is ok.
		return IsOk(Request(ctx, "plan/add", "title", szTitle, "planload", szLoad, "content", szContent,
				"startdate", szStart, "enddate", szEnd, "pwdid", szPWDID, "remark", szRemark));
	}

	public static boolean updatePlan(String szTitle, String szLoad, String szContent, String szStart, String szEnd,
			String szPWDID, String szRemark) {
		// Posts the same fields as AddPlan, to plan/update, but with no Context, so it relies on
		// the application cached by an earlier call.
		return IsOk(Request(null, "plan/update", "title", szTitle, "planload", szLoad, "content", szContent,
				"startdate", szStart, "enddate", szEnd, "pwdid", szPWDID, "remark", szRemark));
	}

	public static boolean SubNextPlan(String szPWDID, Context ctx) {
		return IsOk(Request(ctx, "plan/submit", "pwdid", szPWDID));
	}

	public static boolean DelSelectPlan(String szPWDID, Context ctx) {
		return IsOk(Request(ctx, "plan/delete", "pwdid", szPWDID));
	}

	public static List<ImsSimpleLog> GetLogList(Context ctx) {
		List<CmdPacket> listPacket = Request(ctx, "log/list");
		// A RET reply means the server sent a status instead of data, so it is reported as null,
		// the same as a connection failure.
		if (listPacket == null || IsRet(listPacket)) {
			return null;
		}
		List<ImsSimpleLog> listLog = new ArrayList<ImsSimpleLog>();
		for (CmdPacket p : listPacket) {
			// Packets other than LOG_ITEM are skipped, so a reply array with none of them gives an
			// empty list, not null.
			if (!p.GetCmd().equals("LOG_ITEM")) {
				continue;
			}
			ImsSimpleLog log = new ImsSimpleLog();
			log.m_szID = p.GetAttrib("id");
			log.m_szPWDID = p.GetAttrib("pwdid");
			log.m_szPlanTitle = p.GetAttrib("plantitle");
			log.m_szPlanContent = p.GetAttrib("plancontent");
			log.m_szPlanLoad = p.GetAttrib("planload");
			log.m_szPlanStatus = p.GetAttrib("planstatus");
			log.m_szRealLoad = p.GetAttrib("realload");
			log.m_szTotalLoad = p.GetAttrib("totalload");
			log.m_szLogSummary = p.GetAttrib("logsummary");
			log.m_szSubType = p.GetAttrib("subtype");
			log.m_szCreatTime = p.GetAttrib("creattime");
			listLog.add(log);
		}
		return listLog;
	}

	public static boolean AddNormalLog(String szSummary, String szRealLoad, String szPWDID, String szStatus, Context ctx) {
		return IsOk(Request(ctx, "log/add", "logsummary", szSummary, "realload", szRealLoad, "pwdid", szPWDID,
				"planstatus", szStatus));
	}

	public static boolean AddOutPlanLog(String szSummary, String szRealLoad, Context ctx) {
		// Out-of-plan logs send only the summary and the real load; the pwdid and planstatus pairs
		// are left out rather than sent empty.
		return IsOk(Request(ctx, "log/add", "logsummary", szSummary, "realload", szRealLoad));
	}

	public static boolean UpdateNormalLog(String szLogID, String szSummary, String szRealLoad, String szPWDID,
			String szStatus, Context ctx) {
		return IsOk(Request(ctx, "log/update", "id", szLogID, "logsummary", szSummary, "realload", szRealLoad,
				"pwdid", szPWDID, "planstatus", szStatus));
	}

	public static boolean SubEveryLog(String szLogID, Context ctx) {
		return IsOk(Request(ctx, "log/submit", "id", szLogID));
	}

	public static boolean DelEveryLog(String szLogID, Context ctx) {
		return IsOk(Request(ctx, "log/delete", "id", szLogID));
	}

	/**
	 * Shared by the plan-list methods: posts type=szType, then keeps only the PLAN_ITEM packets,
	 * each mapped through ToPlan.
	 */
	private static List<ImsSimplePlan> GetPlans(Context ctx, String szPath, String szType) {
		List<CmdPacket> listPacket = Request(ctx, szPath, "type", szType);
		if (listPacket == null || IsRet(listPacket)) {
			return null;
		}
		List<ImsSimplePlan> listPlan = new ArrayList<ImsSimplePlan>();
		for (CmdPacket p : listPacket) {
			if (p.GetCmd().equals("PLAN_ITEM")) {
				listPlan.add(ToPlan(p));
			}
		}
		return listPlan;
	}

	/**
	 * Used by both GetPlans and getCheckPlan, so a new plan attribute needs adding only here.
	 */
	private static ImsSimplePlan ToPlan(CmdPacket p) {
		ImsSimplePlan plan = new ImsSimplePlan();
		plan.m_szPWDID = p.GetAttrib("pwdid");
		plan.m_szPlanName = p.GetAttrib("planname");
		plan.m_szTitle = p.GetAttrib("title");
		plan.m_szContent = p.GetAttrib("content");
		plan.m_szStartDate = p.GetAttrib("startdate");
		plan.m_szEndDate = p.GetAttrib("enddate");
		plan.m_szPlanLoad = p.GetAttrib("planload");
		plan.m_szRealLoad = p.GetAttrib("realload");
		plan.m_szStatus = p.GetAttrib("status");
		plan.m_szRemark = p.GetAttrib("remark");
		return plan;
	}

	/** 回复是 {"ret":...} 而不是数据包数组 */
	static boolean IsRet(List<CmdPacket> listPacket) {
		// Request turns a JSON object body into exactly one RET packet; an empty array or a single
		// data packet does not match.
		return listPacket.size() == 1 && listPacket.get(0).GetCmd().equals("RET");
	}

	/** 一个请求成功且回复 {"ret":"ok"} 时为真 */
	static boolean IsOk(List<CmdPacket> listPacket) {
		// The null check comes first because Request returns null on any failure, and IsRet would
		// otherwise be given null.
		return listPacket != null && IsRet(listPacket) && listPacket.get(0).GetAttrib("ret").equals("ok");
	}

	/**
	 * POST <http_base>/<path>, 参数为 ssid 及 kv(名,值,...). 回复为数据包数组; 回复 {"ret":"x"} 时得到一个
	 * CMD 为 RET、ret=x 的数据包. 连接或格式错误时返回 null.
	 */
	static List<CmdPacket> Request(Context ctx, String szPath, String... kv) {
		// Every non-null Context refreshes the cached application that later null-Context calls
		// rely on.
		if (ctx != null) {
			m_application = (MyApplication) ctx.getApplicationContext();
		}
		MyApplication app = m_application;
		if (app == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			// The session id is always the first field. A null m_szSessionId makes URLEncoder
			// throw, which ends in the catch and returns null.
			StringBuilder sb = new StringBuilder("ssid=").append(URLEncoder.encode(app.m_szSessionId, "UTF-8"));
			// Reads kv in name/value pairs. A trailing name with no value is dropped, names are
			// appended unencoded, and null values become empty. Example: ("type","my") gives
			// ssid=...&type=my.
			for (int i = 0; i + 1 < kv.length; i += 2) {
				sb.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
			// A slash is added when missing so the base and path join cleanly; a base ending in
			// /api with path plan/list gives /api/plan/list.
			String szBase = MyApplication.GetSetting(app, "http_base");
			if (!szBase.endsWith("/")) {
				szBase += "/";
			}
			conn = (HttpURLConnection) new URL(szBase + szPath).openConnection();
			// The connect timeout is 10 s and the read timeout 20 s; going over either throws, and
			// the method returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
			// Any status other than 200 counts as failure; the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			// The whole body is buffered and decoded as UTF-8, then trimmed so that leading
			// whitespace cannot hide the opening bracket.
			String szBody = bos.toString("UTF-8").trim();
			List<CmdPacket> listPacket = new ArrayList<CmdPacket>();
			// An array body holds one serialized packet string per element, each parsed by
			// SetString. Any other body must be a JSON object with a ret field, which becomes one
			// synthetic RET packet.
			if (szBody.startsWith("[")) {
				JSONArray array = new JSONArray(szBody);
				for (int i = 0; i < array.length(); i++) {
					CmdPacket p = new CmdPacket();
					p.SetString(array.getString(i));
					listPacket.add(p);
				}
			} else {
				CmdPacket p = new CmdPacket("XNS_HTTP", "RET", 0, 0);
				p.PutAttrib("ret", new org.json.JSONObject(szBody).getString("ret"));
				listPacket.add(p);
			}
			return listPacket;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
