// Backend stand-in (stands in for the app's server): plans and logs.
package cn.zh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in for work plans and logs (PlanMgr's HTTP calls). Table "plans" (pwdid, userid, kind "cur" = a
 * plan of the running period, "next" = a next-week plan, title, content, startdate, enddate, planload, realload,
 * status, remark, planname) and "logs" (id, userid, pwdid ("" = out of plan), realload, logsummary, planstatus,
 * subtype "未提交"/"已提交", creattime). Logs are written against plans of the running period: a plan's realload
 * is the sum of its logs, and a log sets its plan's status.
 */
class PlanHandlers {
	static final String OK = "{\"ret\":\"ok\"}", ERROR = "{\"ret\":\"error\"}";
	static final String SUBMITTED = "已提交", UNSUBMITTED = "未提交";

	static void register(Server s) {
		s.onHttp("plan/list", (q, uid) -> {
			if (uid == 0) {
				return ERROR;
			}
			String type = q.getOrDefault("type", "my");
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> r : s.db.table("plans")) {
				boolean mine = r.get("userid").equals(String.valueOf(uid));
				boolean show = type.equals("all") ? "cur".equals(r.get("kind"))
						: mine && (type.equals("next") ? "next".equals(r.get("kind")) : "cur".equals(r.get("kind")));
				if (show) {
					out.add(Server.packet("XNS_PLAN", "PLAN_ITEM", pick(r, "pwdid", "title", "content", "startdate",
							"enddate", "planload", "realload", "status", "remark", "planname")));
				}
			}
			return out;
		});
		s.onHttp("plan/check", (q, uid) -> {
			if (uid == 0) {
				return ERROR;
			}
			Date[] week = nextWeek();
			SimpleDateFormat f = new SimpleDateFormat("yyyy/M/d H:mm:ss");
			String id = "W" + new SimpleDateFormat("yyyyMMdd").format(week[0]);
			List<CmdPacket> out = new ArrayList<>();
			out.add(Server.packet("XNS_PLAN", "PLAN_ITEM", Db.row("pwdid", id, "planname",
					"下周计划(" + new SimpleDateFormat("M月d日").format(week[0]) + "起)", "startdate", f.format(week[0]),
					"enddate", f.format(week[1]))));
			return out;
		});
		s.onHttp("plan/add", (q, uid) -> {
			String start = date(q.get("startdate")), end = date(q.get("enddate"));
			if (uid == 0 || blank(q.get("title")) || start == null || end == null || start.compareTo(end) > 0) {
				return ERROR;
			}
			s.db.insert("plans", Db.row("pwdid", String.valueOf(s.db.nextId("plans", "pwdid")), "userid",
					String.valueOf(uid), "kind", "next", "periodid", q.getOrDefault("pwdid", ""), "title", q.get("title"),
					"content", q.getOrDefault("content", ""), "startdate", start, "enddate", end, "planload",
					q.getOrDefault("planload", ""), "realload", "0", "status", UNSUBMITTED, "remark",
					q.getOrDefault("remark", ""), "planname", ""));
			return OK;
		});
		s.onHttp("plan/update", (q, uid) -> {
			Map<String, String> r = own(s, "plans", "pwdid", q.get("pwdid"), uid);
			String start = date(q.get("startdate")), end = date(q.get("enddate"));
			if (r == null || !UNSUBMITTED.equals(r.get("status")) || blank(q.get("title")) || start == null
					|| end == null || start.compareTo(end) > 0) {
				return ERROR;
			}
			r.put("title", q.get("title"));
			r.put("content", q.getOrDefault("content", ""));
			r.put("planload", q.getOrDefault("planload", ""));
			r.put("startdate", start);
			r.put("enddate", end);
			r.put("remark", q.getOrDefault("remark", ""));
			return OK;
		});
		s.onHttp("plan/submit", (q, uid) -> {
			Map<String, String> r = own(s, "plans", "pwdid", q.get("pwdid"), uid);
			if (r == null || !UNSUBMITTED.equals(r.get("status"))) {
				return ERROR;
			}
			r.put("status", SUBMITTED);
			return OK;
		});
		s.onHttp("plan/delete", (q, uid) -> {
			Map<String, String> r = own(s, "plans", "pwdid", q.get("pwdid"), uid);
			if (r == null || !UNSUBMITTED.equals(r.get("status"))) {
				return ERROR;
			}
			s.db.table("plans").remove(r);
			return OK;
		});

		s.onHttp("log/list", (q, uid) -> {
			if (uid == 0) {
				return ERROR;
			}
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> l : s.db.find("logs", "userid", String.valueOf(uid))) {
				Map<String, String> p = s.db.first("plans", "pwdid", l.get("pwdid"));
				out.add(Server.packet("XNS_PLAN", "LOG_ITEM", Db.row("id", l.get("id"), "pwdid", l.get("pwdid"),
						"plantitle", p == null ? "计划外任务" : p.get("title"),
						"plancontent", p == null ? "" : p.get("content"), "planload", p == null ? "" : p.get("planload"),
						"totalload", p == null ? "" : p.get("realload"), "planstatus", l.get("planstatus"),
						"realload", l.get("realload"), "logsummary", l.get("logsummary"), "subtype", l.get("subtype"),
						"creattime", l.get("creattime"))));
			}
			return out;
		});
		s.onHttp("log/add", (q, uid) -> {
			String pwdid = q.getOrDefault("pwdid", "");
			Map<String, String> p = pwdid.isEmpty() ? null : s.db.first("plans", "pwdid", pwdid);
			if (uid == 0 || !load(q.get("realload")) || blank(q.get("logsummary"))
					|| (!pwdid.isEmpty() && (p == null || !"cur".equals(p.get("kind"))))) {
				return ERROR;
			}
			s.db.insert("logs", Db.row("userid", String.valueOf(uid), "pwdid", pwdid, "realload", q.get("realload"),
					"logsummary", q.get("logsummary"), "planstatus", q.getOrDefault("planstatus", ""),
					"subtype", UNSUBMITTED, "creattime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
			settle(s, p, q.get("planstatus"));
			return OK;
		});
		s.onHttp("log/update", (q, uid) -> {
			Map<String, String> l = own(s, "logs", "id", q.get("id"), uid);
			if (l == null || SUBMITTED.equals(l.get("subtype")) || !load(q.get("realload")) || blank(q.get("logsummary"))) {
				return ERROR;
			}
			l.put("realload", q.get("realload"));
			l.put("logsummary", q.get("logsummary"));
			l.put("planstatus", q.getOrDefault("planstatus", ""));
			settle(s, s.db.first("plans", "pwdid", l.get("pwdid")), q.get("planstatus"));
			return OK;
		});
		s.onHttp("log/submit", (q, uid) -> {
			Map<String, String> l = own(s, "logs", "id", q.get("id"), uid);
			if (l == null || SUBMITTED.equals(l.get("subtype"))) {
				return ERROR;
			}
			l.put("subtype", SUBMITTED);
			return OK;
		});
		s.onHttp("log/delete", (q, uid) -> {
			Map<String, String> l = own(s, "logs", "id", q.get("id"), uid);
			if (l == null || SUBMITTED.equals(l.get("subtype"))) {
				return ERROR;
			}
			s.db.table("logs").remove(l);
			settle(s, s.db.first("plans", "pwdid", l.get("pwdid")), null);
			return OK;
		});
	}

	/** A plan's hours spent = the sum of its logs; a log's status becomes the plan's. */
	private static void settle(Server s, Map<String, String> plan, String status) {
		if (plan == null) {
			return;
		}
		double sum = 0;
		for (Map<String, String> l : s.db.find("logs", "pwdid", plan.get("pwdid"))) {
			sum += Double.parseDouble(l.get("realload"));
		}
		plan.put("realload", sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum));
		if (!blank(status)) {
			plan.put("status", status);
		}
	}

	static Map<String, String> own(Server s, String table, String key, String value, long uid) {
		Map<String, String> r = value == null ? null : s.db.first(table, key, value);
		return r != null && r.get("userid").equals(String.valueOf(uid)) ? r : null;
	}

	static Map<String, String> pick(Map<String, String> r, String... keys) {
		Map<String, String> m = Db.row();
		for (String k : keys) {
			m.put(k, r.getOrDefault(k, ""));
		}
		return m;
	}

	static boolean blank(String v) {
		return v == null || v.trim().isEmpty();
	}

	private static boolean load(String v) {
		try {
			return Double.parseDouble(v) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** yyyyMMdd -> yyyy-MM-dd, null if not a date. */
	private static String date(String v) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd");
			in.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(v.replace("-", "").trim()));
		} catch (Exception e) {
			return null;
		}
	}

	/** Monday 0:00 and Sunday 0:00 of next week. */
	static Date[] nextWeek() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
		c.add(Calendar.DATE, 7 - dow);
		Date mon = c.getTime();
		c.add(Calendar.DATE, 6);
		return new Date[] { mon, c.getTime() };
	}
}
