// Backend stand-in (stands in for the app's server): news subscriptions, policy follow-ups and technology requests.
package cn.zh.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in: the subscribe area. News subscriptions ("newsalerts": alertid, userid, type, place, department,
 * province, city, district, addtime, seen) matched against the news table; the policy catalogue ("policytypes",
 * "policies") and followed policies ("policyalerts": id, userid, policyid, title, addtime, seen); recommended
 * subscriptions ("recommendalerts"); technology supply and demand ("technologies"). A subscription's match count is
 * the number of its matching news with a newsid above "seen" (the highest newsid when it was added or last opened).
 */
class SubscribeHandlers {
	static final String XNS_IM = "XNS_IM";
	static final String EMPTY = "{\"ret\":\"Empty\"}";
	static final int MAX_NEWS_ALERTS = 10;

	static void register(Server s) {
		Db db = s.db;
		// news subscriptions
		s.onHttp("newsalert/mine", (q, uid) -> {
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> a : db.find("newsalerts", "userid", String.valueOf(uid))) {
				out.add(alertPacket(db, "NEWS_ALERT", a));
			}
			out.add(Server.packet(XNS_IM, "FETCH_NEWS_ALERT_END", null));
			return out;
		});
		s.onHttp("newsalert/recommend", (q, uid) -> {
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> r : db.table("recommendalerts")) {
				Map<String, String> a = new LinkedHashMap<>(r);
				a.put("alertid", r.get("id"));
				a.put("seen", "0");
				out.add(alertPacket(db, "RECOMMEND_NEWS_ALERT", a));
			}
			return out;
		});
		s.onHttp("newsalert/add", (q, uid) -> addNewsAlert(db, q, uid));
		s.onHttp("newsalert/delete", (q, uid) -> {
			Map<String, String> a = db.first("newsalerts", "alertid", q.getOrDefault("alertid", ""));
			if (a == null || uid == 0 || !String.valueOf(uid).equals(a.get("userid"))) {
				return "{\"ret\":\"err_db\"}";
			}
			db.table("newsalerts").remove(a);
			return list(Server.packet(XNS_IM, "NEWS_ALERT_DELETE", Db.row("id", a.get("alertid"))));
		});
		s.onHttp("newsalert/news", (q, uid) -> {
			Map<String, String> a = db.first("newsalerts", "alertid", q.getOrDefault("alertid", ""));
			if (a == null || !String.valueOf(uid).equals(a.get("userid"))) {
				return list(Server.packet(XNS_IM, "FETCH_REGION_NEWS_LIST", Db.row("ret", "empty")));
			}
			return regionNews(db, q, a);
		});
		s.onHttp("newsalert/recommendnews", (q, uid) -> regionNews(db, q, q));
		s.onPacket(XNS_IM, "UPDATE_NEWS_ALERT_MATCHNUM", (c, p) -> {
			Map<String, String> a = db.first("newsalerts", "alertid", p.GetAttrib("alertid"));
			if (a != null && String.valueOf(c.userId).equals(a.get("userid"))) {
				a.put("seen", String.valueOf(maxNewsId(db)));
			}
		});
		// the marks the IM client fetches after login, with their live match counts
		s.onPacket(XNS_IM, "NEWS_ALERT", (c, p) -> {
			for (Map<String, String> a : db.find("newsalerts", "userid", String.valueOf(c.userId))) {
				c.send(alertPacket(db, "NEWS_ALERT", a));
			}
			c.send(Server.packet(XNS_IM, "FETCH_NEWS_ALERT_END", null));
		});
		s.onPacket(XNS_IM, "FETCH_POLICY_ALERT", (c, p) -> {
			for (Map<String, String> a : db.find("policyalerts", "userid", String.valueOf(c.userId))) {
				c.send(policyAlertPacket(db, "FETCH_POLICY_ALERT", a));
			}
			c.send(Server.packet(XNS_IM, "FETCH_POLICY_ALERT_END", null));
		});

		// policy catalogue and followed policies
		s.onHttp("policy/types", (q, uid) -> rows(db.table("policytypes"), "FETCH_POLICY_TYPE"));
		s.onHttp("policy/list", (q, uid) -> {
			String central = q.getOrDefault("centralid", ""), local = q.getOrDefault("localid", "");
			return rows(filter(db.table("policies"), r -> !r.getOrDefault("typeid", "").isEmpty()
					&& (r.get("typeid").equals(central) || r.get("typeid").equals(local))), "FETCH_POLICY_LIST");
		});
		s.onHttp("policy/search", (q, uid) -> {
			String key = q.getOrDefault("key", "").trim();
			List<CmdPacket> out = rows(filter(db.table("policies"), r -> !key.isEmpty()
					&& (r.getOrDefault("title", "").contains(key) || r.getOrDefault("keyword", "").contains(key))),
					"SEARCH_POLICY_LIST");
			return out.isEmpty() ? list(Server.packet(XNS_IM, "SEARCH_POLICY_LIST", Db.row("ret", "empty"))) : out;
		});
		s.onHttp("policyalert/add", (q, uid) -> {
			Map<String, String> pol = db.first("policies", "policyid", q.getOrDefault("policyid", ""));
			if (uid == 0) {
				return "{\"ret\":\"err_session\"}";
			}
			if (pol == null) {
				return "{\"ret\":\"err_param\"}";
			}
			if (findPolicyAlert(db, uid, pol.get("policyid")) != null) {
				return "{\"ret\":\"exist\"}";
			}
			Map<String, String> a = db.insert("policyalerts", Db.row("id", String.valueOf(db.nextId("policyalerts", "id")),
					"userid", String.valueOf(uid), "policyid", pol.get("policyid"), "title", pol.getOrDefault("title", ""),
					"addtime", String.valueOf(now()), "seen", String.valueOf(maxNewsId(db))));
			return list(policyAlertPacket(db, "ADD_POLICY_ALERT", a));
		});
		s.onHttp("policyalert/delete", (q, uid) -> {
			Map<String, String> a = findPolicyAlert(db, uid, q.getOrDefault("policyid", ""));
			if (a == null) {
				return list(Server.packet(XNS_IM, "DELETE_POLICY_ALERT", Db.row("ret", "err_db")));
			}
			db.table("policyalerts").remove(a);
			return list(Server.packet(XNS_IM, "DELETE_POLICY_ALERT", Db.row("ret", "ok", "policyid", a.get("policyid"))));
		});
		s.onHttp("policyalert/mine", (q, uid) -> {
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> a : db.find("policyalerts", "userid", String.valueOf(uid))) {
				out.add(policyAlertPacket(db, "FETCH_POLICY_ALERT", a));
			}
			out.add(Server.packet(XNS_IM, "FETCH_POLICY_ALERT_END", null));
			return out;
		});
		s.onHttp("policyalert/recommend", (q, uid) -> rows(filter(db.table("policies"),
				r -> "1".equals(r.get("recommend"))), "RECOMMEND_POLICY_ALERT"));
		s.onHttp("policyalert/news", (q, uid) -> {
			Map<String, String> pol = db.first("policies", "policyid", q.getOrDefault("policyid", ""));
			List<Map<String, String>> news = pol == null ? new ArrayList<>() : filter(db.table("news"), n -> policyMatches(pol, n));
			List<CmdPacket> out = rows(page(sortNews(news), q), "FETCH_POLICY_NEWS_LIST");
			return out.isEmpty() ? EMPTY : out;
		});
		s.onPacket(XNS_IM, "UPDATE_POLICY_ALERT_MATCHNUM", (c, p) -> {
			Map<String, String> a = db.first("policyalerts", "id", p.GetAttrib("id"));
			if (a != null && String.valueOf(c.userId).equals(a.get("userid"))) {
				a.put("seen", String.valueOf(maxNewsId(db)));
			}
		});
		s.onPacket(XNS_IM, "ADD_POLICY_INFOMATION", (c, p) -> db.insert("policyinfomation",
				Db.row("userid", String.valueOf(c.userId), "newsid", p.GetAttrib("newsid"), "time", String.valueOf(now()))));

		// technology supply ("cg") and demand ("xq")
		s.onHttp("technology/list", (q, uid) -> {
			String type = q.getOrDefault("type", ""), industry = q.getOrDefault("industry", "");
			String mark = "_" + type.toUpperCase() + "_";
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> t : page(technologies(db, type, r -> industry.isEmpty()
					|| industry.equals(r.get("industry"))), q)) {
				CmdPacket p = Server.packet(XNS_IM, "FETCH_TECHNOLOGY_LIST", t);
				p.PutAttrib("type", mark);
				out.add(p);
			}
			return out.isEmpty() ? list(Server.packet(XNS_IM, "FETCH_TECHNOLOGY_LIST", Db.row("ret", "empty", "type", mark))) : out;
		});
		s.onHttp("technology/view", (q, uid) -> {
			Map<String, String> t = db.first("technologies", "technologyid", q.getOrDefault("technologyid", ""));
			if (t == null) {
				return EMPTY;
			}
			t.put("viewcount", String.valueOf(Server.parseLong(t.get("viewcount")) + 1));
			List<CmdPacket> out = list(Server.packet(XNS_IM, "FETCH_TECHNOLOGY", t));
			Map<String, String> u = CoreHandlers.user(s, Server.parseLong(t.get("userid")));
			if (u != null) {
				out.add(CoreHandlers.userPacket(s, XNS_IM, "FETCH_USER_BASEINFO", u));
			}
			return out;
		});
		s.onPacket(XNS_IM, "SEARCH_TECHNOLOGY", (c, p) -> {
			String key = p.GetAttrib("key").trim();
			Map<String, String> q = Db.row("startrow", p.GetAttrib("startrow"), "rowcount", p.GetAttrib("rowcount"));
			List<Map<String, String>> found = page(technologies(db, p.GetAttrib("type"), r -> !key.isEmpty()
					&& (r.getOrDefault("title", "").contains(key) || r.getOrDefault("keyword", "").contains(key)
					|| r.getOrDefault("field", "").contains(key) || r.getOrDefault("industry", "").contains(key))), q);
			if (found.isEmpty()) {
				c.send(CoreHandlers.reply(c, XNS_IM, "SEARCH_TECHNOLOGY", "ret", "empty"));
			}
			for (Map<String, String> t : found) {
				CmdPacket r = Server.packet(XNS_IM, "SEARCH_TECHNOLOGY", t);
				r.SetToUID(c.userId);
				c.send(r);
			}
		});
	}

	/** newsalert/add: NEWS_ALERT (from the add screen) or ADD_NEWS_ALERT (from=home, the recommended list). */
	private static Object addNewsAlert(Db db, Map<String, String> q, long uid) {
		if (uid == 0) {
			return "{\"ret\":\"err_session\"}";
		}
		Map<String, String> a = Db.row("type", q.getOrDefault("type", ""), "place", q.getOrDefault("place", ""),
				"department", q.getOrDefault("department", ""), "province", q.getOrDefault("province", ""),
				"city", q.getOrDefault("city", ""), "district", q.getOrDefault("district", ""));
		int level = level(a.get("type"));
		if (!"home".equals(q.get("from")) && a.get("place").isEmpty()
				|| "地方".equals(a.get("place")) && (level >= 1 && a.get("city").isEmpty() || level == 2 && a.get("district").isEmpty())) {
			return "{\"ret\":\"err_param\"}";
		}
		List<Map<String, String>> mine = db.find("newsalerts", "userid", String.valueOf(uid));
		if (mine.size() >= MAX_NEWS_ALERTS) {
			return "{\"ret\":\"err_max\"}";
		}
		for (Map<String, String> m : mine) {
			boolean same = true;
			for (String k : a.keySet()) {
				same &= a.get(k).equals(m.getOrDefault(k, ""));
			}
			if (same) {
				return "{\"ret\":\"exist\"}";
			}
		}
		a.put("alertid", String.valueOf(db.nextId("newsalerts", "alertid")));
		a.put("userid", String.valueOf(uid));
		a.put("addtime", String.valueOf(now()));
		a.put("seen", String.valueOf(maxNewsId(db)));
		db.insert("newsalerts", a);
		return list(alertPacket(db, "home".equals(q.get("from")) ? "ADD_NEWS_ALERT" : "NEWS_ALERT", a));
	}

	/** FETCH_REGION_NEWS_LIST: a page of the news matching a subscription, or one packet ret=empty. */
	private static List<CmdPacket> regionNews(Db db, Map<String, String> q, Map<String, String> alert) {
		List<CmdPacket> out = rows(page(sortNews(filter(db.table("news"), n -> newsMatches(alert, n))), q),
				"FETCH_REGION_NEWS_LIST");
		return out.isEmpty() ? list(Server.packet(XNS_IM, "FETCH_REGION_NEWS_LIST", Db.row("ret", "empty"))) : out;
	}

	/**
	 * Whether a news item matches a subscription. Place "" takes every news item; "中央" takes central news of the
	 * department ("" = any). "地方" takes local news of the department in the chosen region at the levels its type
	 * names, plus central news when the type includes "中央资讯".
	 */
	static boolean newsMatches(Map<String, String> a, Map<String, String> n) {
		String place = a.getOrDefault("place", ""), dept = a.getOrDefault("department", ""), type = a.getOrDefault("type", "");
		boolean central = "中央".equals(n.get("place")) || "中央".equals(n.get("type"));
		boolean deptOk = dept.isEmpty() || dept.equals(n.get("department"));
		if (place.isEmpty()) {
			return true;
		}
		if (place.equals("中央")) {
			return central && deptOk;
		}
		if (central) {
			return type.isEmpty() || type.contains("中央资讯");
		}
		if (!deptOk || !a.getOrDefault("province", "").equals(n.getOrDefault("province", ""))) {
			return false;
		}
		boolean provinceLevel = n.getOrDefault("city", "").isEmpty();
		boolean sameCity = !provinceLevel && a.getOrDefault("city", "").equals(n.get("city"));
		boolean cityLevel = sameCity && n.getOrDefault("district", "").isEmpty();
		boolean sameDistrict = sameCity && !cityLevel && a.getOrDefault("district", "").equals(n.get("district"));
		switch (type) {
		case "订阅市级及省级、中央资讯":
			return provinceLevel || cityLevel;
		case "订阅区县及市级、省级、中央资讯":
			return provinceLevel || cityLevel || sameDistrict;
		case "只订阅市级资讯":
			return cityLevel;
		case "只订阅区县级资讯":
			return sameDistrict;
		case "订阅省级及所辖地市、区县级资讯":
			return true;
		case "订阅市级及所辖区县级资讯":
			return sameCity;
		default: // "", 订阅省级及中央资讯, 只订阅省级资讯
			return provinceLevel;
		}
	}

	/** 0 province, 1 city, 2 district: the finest region a subscription type needs. */
	static int level(String type) {
		return type.contains("区县及") || type.equals("只订阅区县级资讯") ? 2
				: type.contains("市级及") || type.equals("只订阅市级资讯") ? 1 : 0;
	}

	/** A policy's news: news tagged with its policyid, or whose title holds its keyword. */
	static boolean policyMatches(Map<String, String> pol, Map<String, String> n) {
		String key = pol.getOrDefault("keyword", "");
		return pol.get("policyid").equals(n.get("policyid")) || !key.isEmpty() && n.getOrDefault("title", "").contains(key);
	}

	private static CmdPacket alertPacket(Db db, String cmd, Map<String, String> a) {
		long seen = Server.parseLong(a.get("seen"));
		int count = 0;
		for (Map<String, String> n : db.table("news")) {
			count += Server.parseLong(n.get("newsid")) > seen && newsMatches(a, n) ? 1 : 0;
		}
		return Server.packet(XNS_IM, cmd, Db.row("alertid", a.get("alertid"), "type", a.getOrDefault("type", ""),
				"place", a.getOrDefault("place", ""), "department", a.getOrDefault("department", ""),
				"province", a.getOrDefault("province", ""), "city", a.getOrDefault("city", ""),
				"district", a.getOrDefault("district", ""), "addtime", a.getOrDefault("addtime", "0"),
				"matchnum", String.valueOf(count)));
	}

	private static CmdPacket policyAlertPacket(Db db, String cmd, Map<String, String> a) {
		long seen = Server.parseLong(a.get("seen"));
		Map<String, String> pol = db.first("policies", "policyid", a.getOrDefault("policyid", ""));
		int count = 0;
		for (Map<String, String> n : db.table("news")) {
			count += pol != null && Server.parseLong(n.get("newsid")) > seen && policyMatches(pol, n) ? 1 : 0;
		}
		return Server.packet(XNS_IM, cmd, Db.row("id", a.get("id"), "policyid", a.get("policyid"),
				"title", a.getOrDefault("title", ""), "addtime", a.getOrDefault("addtime", "0"), "matchnum", String.valueOf(count)));
	}

	private static Map<String, String> findPolicyAlert(Db db, long uid, String policyId) {
		for (Map<String, String> a : db.find("policyalerts", "userid", String.valueOf(uid))) {
			if (policyId.equals(a.get("policyid"))) {
				return a;
			}
		}
		return null;
	}

	/** Technologies of a type ("cg"/"xq") passing a filter, recommended first, then newest first. */
	private static List<Map<String, String>> technologies(Db db, String type, Predicate<Map<String, String>> f) {
		List<Map<String, String>> out = filter(db.table("technologies"), r -> type.equals(r.get("type")) && f.test(r));
		out.sort(Comparator.<Map<String, String>>comparingLong(r -> -Server.parseLong(r.get("recommend")))
				.thenComparingLong(r -> -Server.parseLong(r.get("createtime"))));
		return out;
	}

	private static List<Map<String, String>> sortNews(List<Map<String, String>> news) {
		news.sort(Comparator.<Map<String, String>>comparingLong(r -> -Server.parseLong(r.get("date")))
				.thenComparingLong(r -> -Server.parseLong(r.get("newsid"))));
		return news;
	}

	private static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> q) {
		int start = (int) Math.max(0, Server.parseLong(q.get("startrow")));
		long count = Server.parseLong(q.get("rowcount"));
		int end = (int) Math.min(rows.size(), count <= 0 ? rows.size() : start + count);
		return start >= end ? new ArrayList<>() : new ArrayList<>(rows.subList(start, end));
	}

	private static List<Map<String, String>> filter(List<Map<String, String>> rows, Predicate<Map<String, String>> f) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : rows) {
			if (f.test(r)) {
				out.add(r);
			}
		}
		return out;
	}

	private static List<CmdPacket> rows(List<Map<String, String>> rows, String cmd) {
		List<CmdPacket> out = new ArrayList<>();
		for (Map<String, String> r : rows) {
			out.add(Server.packet(XNS_IM, cmd, r));
		}
		return out;
	}

	private static List<CmdPacket> list(CmdPacket p) {
		List<CmdPacket> out = new ArrayList<>();
		out.add(p);
		return out;
	}

	private static long maxNewsId(Db db) {
		long max = 0;
		for (Map<String, String> n : db.table("news")) {
			max = Math.max(max, Server.parseLong(n.get("newsid")));
		}
		return max;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
