// Backend stand-in (stands in for the app's server): favourites, counts, cash, feedback, notices, profile and the other personal requests.
package cn.zh.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in: the personal centre. Favourites (of the news table), the favourite and meeting-ticket counts,
 * the cash balance (red-envelope income less withdrawals), withdrawal requests and records, feedback, system
 * notices (read, send to users and departments), the user's own profile, meeting tickets, the shake, the WeChat
 * account and the vote page. Tables: favorites, redenvelopes, encashments, feedback, sysmsgs, sentnotices,
 * tickets, weixin, votes (news and users, departs are read).
 */
class PersonalHandlers {
	static final String XNS_IM = "XNS_IM";
	/** The news attrs a favourite / shake / notice packet carries. */
	static final String[] NEWS_KEYS = { "newsid", "title", "type", "department", "place", "province", "city",
			"date", "pic", "viewcount", "industry", "field", "content" };
	/** The profile attrs a user may set on himself (SET_USERINFO). */
	static final String[] USER_KEYS = { "nickname", "realname", "gender", "province", "city", "region", "address",
			"mobile", "telephone", "email", "theme" };

	static void register(Server s) {
		// ---- favourites (HTTP)
		s.onHttp("favorite/add", (q, uid) -> {
			String newsId = q.getOrDefault("newsid", "0");
			if (uid == 0 || s.db.first("news", "newsid", newsId) == null) {
				return "{\"ret\":\"err\"}";
			}
			if (favorite(s, uid, newsId) != null) {
				return "{\"ret\":\"exist\"}";
			}
			s.db.insert("favorites", Db.row("userid", String.valueOf(uid), "newsid", newsId, "addtime", now()));
			return PlanHandlers.OK;
		});
		s.onHttp("favorite/list", (q, uid) -> {
			List<Map<String, String>> rows = s.db.find("favorites", "userid", String.valueOf(uid));
			Collections.reverse(rows);
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> f : page(rows, q)) {
				Map<String, String> n = s.db.first("news", "newsid", f.get("newsid"));
				if (n != null) {
					out.add(newsPacket("FETCH_FAVORITE", n));
				}
			}
			if (out.isEmpty()) {
				out.add(Server.packet(XNS_IM, "FETCH_FAVORITE", Db.row("ret", "empty")));
			}
			return out;
		});
		s.onHttp("favorite/delete", (q, uid) -> {
			deleteFavorite(s, uid, q.getOrDefault("newsid", "0"));
			return one("DELETE_FAVORITE", "ret", "ok", "newsid", q.getOrDefault("newsid", "0"));
		});
		s.onPacket(XNS_IM, "DELETE_FAVORITE", (c, p) -> deleteFavorite(s, c.userId, p.GetAttrib("newsid")));
		s.onPacket(XNS_IM, "DELETE_ALL_FAVORITE", (c, p) -> deleteFavorite(s, c.userId, "0"));
		s.onHttp("favorite/count", (q, uid) -> one("FETCH_FAVORITE_COUNT", "count",
				String.valueOf(s.db.find("favorites", "userid", String.valueOf(uid)).size())));
		s.onHttp("meeting/ticketcount", (q, uid) -> one("FETCH_MEETING_TICKET_COUNT", "count",
				String.valueOf(s.db.find("tickets", "userid", String.valueOf(uid)).size())));

		// ---- cash (HTTP)
		s.onHttp("wealth/money", (q, uid) -> {
			if (uid == 0) {
				return SubscribeHandlers.EMPTY;
			}
			return one("FETCH_MONEY", "sum", money(balance(s, uid)));
		});
		s.onHttp("wealth/encashment/add", (q, uid) -> one("ADD_ENCASHMENT", "ret", addEncashment(s, uid, q)));
		s.onHttp("wealth/encashment/list", (q, uid) -> {
			List<Map<String, String>> rows = s.db.find("encashments", "userid", String.valueOf(uid));
			Collections.reverse(rows);
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> r : page(rows, q)) {
				out.add(Server.packet(XNS_IM, "FETCH_RED_ENVELOPE_GET_MONEY_LIST", r));
			}
			if (out.isEmpty()) {
				out.add(Server.packet(XNS_IM, "FETCH_RED_ENVELOPE_GET_MONEY_LIST", Db.row("ret", "empty")));
			}
			return out;
		});
		s.onHttp("wealth/encashment/view", (q, uid) -> {
			Map<String, String> r = s.db.first("encashments", "getmoneyid", q.getOrDefault("getmoneyid", ""));
			// the app sends no session here: a known caller may read only his own records
			if (r == null || (uid != 0 && !r.get("userid").equals(String.valueOf(uid)))) {
				return SubscribeHandlers.EMPTY;
			}
			List<CmdPacket> out = new ArrayList<>();
			out.add(Server.packet(XNS_IM, "FETCH_RED_ENVELOPE_GET_MONEY", r));
			return out;
		});

		// ---- feedback
		s.onPacket(XNS_IM, "SEND_FEEDBACK", (c, p) -> {
			s.db.insert("feedback", Db.row("userid", String.valueOf(c.userId), "feedback", p.GetAttrib("feedback"),
					"email", p.GetAttrib("email"), "product", p.GetAttrib("product"), "time", now()));
			Server.log("SEND_FEEDBACK from user " + c.userId + ": " + p.GetAttrib("feedback"));
		});

		// ---- system notices: list (marks them read), one notice, its files, send, sent list
		s.onPacket(XNS_IM, "FETCH_SYSMSG", (c, p) -> {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> m : s.db.table("sysmsgs")) {
				String to = m.getOrDefault("userid", "0");
				if (to.equals("0") || to.equals(String.valueOf(c.userId))) {
					rows.add(m);
				}
			}
			Collections.reverse(rows);
			for (Map<String, String> m : rows) {
				c.send(reply(c, "FETCH_SYSMSG", "webnewsid", m.get("id"), "title", m.get("title"), "type",
						m.getOrDefault("type", ""), "date", m.getOrDefault("date", "0"), "readflag",
						m.getOrDefault("readflag", "0")));
				m.put("readflag", "1");
			}
			if (rows.isEmpty()) {
				c.send(reply(c, "FETCH_SYSMSG", "ret", "empty"));
			}
		});
		s.onPacket(XNS_IM, "FETCH_WEB_NEWS", (c, p) -> {
			Map<String, String> m = s.db.first("sysmsgs", "id", p.GetAttrib("webnewsid"));
			if (m == null || !(m.getOrDefault("userid", "0").equals("0")
					|| m.get("userid").equals(String.valueOf(c.userId)))) {
				return;
			}
			m.put("viewcount", String.valueOf(Server.parseLong(m.get("viewcount")) + 1));
			CmdPacket r = newsPacket("FETCH_WEB_NEWS", m); // newsid: a news item the notice is about (files), else 0
			r.PutAttrib("webnewsid", m.get("id"));
			r.SetToUID(c.userId);
			c.send(r);
		});
		s.onPacket(XNS_IM, "FETCH_NEWS_FILE", (c, p) -> {
			for (Map<String, String> f : s.db.find("newsfiles", "newsid", p.GetAttrib("newsid"))) {
				CmdPacket r = Server.packet(XNS_IM, "FETCH_NEWS_FILE", f);
				r.SetToUID(c.userId);
				c.send(r);
			}
		});
		s.onPacket(XNS_IM, "SEND_NOTICE", (c, p) -> sendNotice(s, c, p));
		s.onPacket(XNS_IM, "FETCH_SEND_NOTICE", (c, p) -> {
			List<Map<String, String>> rows = s.db.find("sentnotices", "fromuserid", String.valueOf(c.userId));
			Collections.reverse(rows);
			for (Map<String, String> n : rows) {
				c.send(reply(c, "FETCH_SEND_NOTICE", "noticeid", n.get("id"), "title", n.get("title"), "content",
						n.get("content"), "receiver", n.get("receiver"), "date", n.get("date")));
			}
			if (rows.isEmpty()) {
				c.send(reply(c, "FETCH_SEND_NOTICE", "ret", "empty"));
			}
		});

		// ---- own profile
		s.onPacket(XNS_IM, "SET_USERINFO", (c, p) -> {
			Map<String, String> u = CoreHandlers.user(s, c.userId);
			if (u == null) {
				return;
			}
			for (String k : USER_KEYS) {
				if (p.GetAttribMap().containsKey(k)) {
					u.put(k, p.GetAttrib(k));
				}
			}
			toUserAndFriends(s, c.userId, CoreHandlers.userPacket(s, XNS_IM, "SET_USERINFO", u));
		});
		s.onPacket(XNS_IM, "SET_PICTURE", (c, p) -> {
			Map<String, String> u = CoreHandlers.user(s, c.userId);
			if (u == null) {
				return;
			}
			u.put("userheader", String.valueOf(p.GetAttribUL("userheader")));
			u.put("headerphoto", "0");
			CmdPacket r = reply(c, "SET_PICTURE", "userheader", u.get("userheader"));
			r.SetFromUID(c.userId);
			toUserAndFriends(s, c.userId, r);
		});
		// a user's uploaded photo (seed/photo/<userid>.png); a user without one gets Empty
		s.onHttp("user/photo", (q, uid) -> {
			long userId = Server.parseLong(q.get("userid"));
			Map<String, String> u = CoreHandlers.user(s, userId);
			File f = new File(Server.seedDir(), "photo/" + userId + ".png");
			return u != null && Server.parseLong(u.get("headerphoto")) > 0 && f.isFile() ? Files.readAllBytes(f.toPath())
					: SubscribeHandlers.EMPTY;
		});
		s.onPacket(XNS_IM, "UPDATE_USER_STATUS", (c, p) -> {
			String status = String.valueOf(p.GetAttribUL("status"));
			Map<String, String> u = CoreHandlers.user(s, c.userId);
			if (u != null) {
				u.put("status", status);
			}
			CmdPacket r = reply(c, "UPDATE_USER_STATUS", "status", status);
			r.SetFromUID(c.userId);
			toUserAndFriends(s, c.userId, r);
		});

		// ---- meeting tickets, shake, WeChat account, vote page
		s.onPacket(XNS_IM, "FETCH_MEETING_TICKET", (c, p) -> {
			List<Map<String, String>> rows = s.db.find("tickets", "userid", String.valueOf(c.userId));
			for (Map<String, String> t : rows) {
				CmdPacket r = Server.packet(XNS_IM, "FETCH_MEETING_TICKET", t);
				r.SetToUID(c.userId);
				c.send(r);
			}
			if (rows.isEmpty()) {
				c.send(reply(c, "FETCH_MEETING_TICKET", "ret", "empty"));
			}
		});
		s.onPacket(XNS_IM, "SHAKE_NEWS", (c, p) -> {
			List<Map<String, String>> news = s.db.table("news");
			if (news.isEmpty()) {
				c.send(reply(c, "SHAKE_NEWS", "ret", "empty"));
				return;
			}
			CmdPacket r = newsPacket("SHAKE_NEWS", news.get((int) (Math.random() * news.size())));
			r.SetToUID(c.userId);
			c.send(r);
		});
		s.onPacket(XNS_IM, "FETCH_WEIXIN", (c, p) -> {
			for (Map<String, String> w : s.db.table("weixin")) {
				c.send(reply(c, "FETCH_WEIXIN", "account", w.get("account"), "name", w.getOrDefault("name", "")));
			}
		});
		s.onHttp("vote", (q, uid) -> {
			StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body><h3>投票</h3>");
			for (Map<String, String> v : s.db.table("votes")) {
				sb.append("<p>").append(html(v.get("title"))).append(" (").append(html(v.getOrDefault("votes", "0")))
						.append(")</p>");
			}
			return sb.append("</body></html>").toString();
		});
	}

	static Map<String, String> favorite(Server s, long uid, String newsId) {
		for (Map<String, String> f : s.db.find("favorites", "userid", String.valueOf(uid))) {
			if (f.get("newsid").equals(newsId)) {
				return f;
			}
		}
		return null;
	}

	/** newsId "0" = all of the user's favourites. */
	static void deleteFavorite(Server s, long uid, String newsId) {
		String user = String.valueOf(uid);
		s.db.table("favorites").removeIf(f -> f.get("userid").equals(user)
				&& (Server.parseLong(newsId) == 0 || f.get("newsid").equals(newsId)));
	}

	/** Red-envelope income less every withdrawal that has not failed (state 2 = failed, money returned). */
	static double balance(Server s, long uid) {
		double sum = 0;
		for (Map<String, String> r : s.db.find("redenvelopes", "userid", String.valueOf(uid))) {
			sum += parseDouble(r.get("money"));
		}
		for (Map<String, String> r : s.db.find("encashments", "userid", String.valueOf(uid))) {
			if (!"2".equals(r.get("state"))) {
				sum -= parseDouble(r.get("getmoney"));
			}
		}
		return Math.round(sum * 100) / 100.0;
	}

	/**
	 * Checks the request itself (the app's own checks are on the client only) and ignores the balance the app
	 * computed. A repeat of the user's last request within 30 s (a resend) is not recorded twice.
	 */
	static String addEncashment(Server s, long uid, Map<String, String> q) {
		if (uid == 0) {
			return "nologin";
		}
		double amount = parseDouble(q.get("getmoney"));
		String card = q.getOrDefault("banknumber", "");
		if (!(amount > 0) || Math.abs(Math.round(amount * 100) - amount * 100) > 1e-6 || amount > balance(s, uid) + 1e-9) {
			Server.log("encashment of user " + uid + " refused: amount " + q.get("getmoney"));
			return "err_money";
		}
		if (card.length() < 16 || q.getOrDefault("accountholder", "").isEmpty()
				|| q.getOrDefault("bankname", "").isEmpty() || !q.getOrDefault("mobile", "").matches("1\\d{10}")) {
			return "err_bank";
		}
		List<Map<String, String>> mine = s.db.find("encashments", "userid", String.valueOf(uid));
		if (!mine.isEmpty()) {
			Map<String, String> last = mine.get(mine.size() - 1);
			if (last.get("banknumber").equals(card) && parseDouble(last.get("getmoney")) == amount
					&& System.currentTimeMillis() / 1000 - Server.parseLong(last.get("enchashmentdate")) < 30) {
				return "ok";
			}
		}
		s.db.insert("encashments", Db.row("getmoneyid", String.valueOf(s.db.nextId("encashments", "getmoneyid")),
				"userid", String.valueOf(uid), "getmoney", money(amount), "bankaccountholder", q.get("accountholder"),
				"banknumber", card, "bankname", q.get("bankname"), "mobile", q.get("mobile"),
				"enchashmentdate", now(), "state", "0", "remark", q.getOrDefault("remark", "")));
		Server.log("encashment of user " + uid + ": " + money(amount) + ", balance now " + money(balance(s, uid)));
		return "ok";
	}

	/** Stores a notice from c's user to the chosen users and every user of the chosen departments. */
	static void sendNotice(Server s, Conn c, CmdPacket p) {
		String title = p.GetAttrib("title");
		String content = p.GetAttrib("content");
		List<String> to = new ArrayList<>();
		for (String id : p.GetAttrib("userids").split(",")) {
			if (Server.parseLong(id) != 0 && CoreHandlers.user(s, Server.parseLong(id)) != null && !to.contains(id.trim())) {
				to.add(id.trim());
			}
		}
		for (String d : p.GetAttrib("departids").split(",")) {
			for (Map<String, String> u : s.db.find("users", "departid", d.trim())) {
				if (!to.contains(u.get("userid"))) {
					to.add(u.get("userid"));
				}
			}
		}
		if (c.userId == 0 || title.isEmpty() || to.isEmpty()) {
			c.send(reply(c, "SEND_NOTICE", "ret", "err"));
			return;
		}
		Map<String, String> me = CoreHandlers.user(s, c.userId);
		StringBuilder names = new StringBuilder();
		for (String id : to) {
			Map<String, String> u = CoreHandlers.user(s, Server.parseLong(id));
			names.append(names.length() > 0 ? "," : "").append(u.getOrDefault("nickname", id));
			s.db.insert("sysmsgs", Db.row("userid", id, "title", title, "content", content, "type", "通知",
					"date", now(), "department", me.getOrDefault("nickname", ""), "fromuserid",
					String.valueOf(c.userId), "readflag", "0"));
			int unread = 0;
			for (Map<String, String> m : s.db.table("sysmsgs")) {
				String t = m.getOrDefault("userid", "0");
				if ((t.equals("0") || t.equals(id)) && !"1".equals(m.get("readflag"))) {
					unread++;
				}
			}
			CmdPacket push = Server.packet(XNS_IM, "FETCH_NEW_SYSMSG", Db.row("count", String.valueOf(unread), "title", title));
			push.SetToUID(Server.parseLong(id));
			s.push(Server.parseLong(id), push);
		}
		Map<String, String> n = s.db.insert("sentnotices", Db.row("fromuserid", String.valueOf(c.userId), "title", title,
				"content", content, "receiver", names.toString(), "date", now()));
		c.send(reply(c, "SEND_NOTICE", "ret", "ok", "noticeid", n.get("id")));
	}

	static void toUserAndFriends(Server s, long uid, CmdPacket p) {
		s.push(uid, p);
		for (Map<String, String> f : s.db.find("friends", "friendid", String.valueOf(uid))) {
			s.push(Server.parseLong(f.get("userid")), p);
		}
	}

	static CmdPacket newsPacket(String cmd, Map<String, String> n) {
		CmdPacket p = new CmdPacket(XNS_IM, cmd, 0, 0);
		for (String k : NEWS_KEYS) {
			p.PutAttrib(k, n.getOrDefault(k, k.equals("date") || k.equals("viewcount") ? "0" : ""));
		}
		return p;
	}

	static List<CmdPacket> one(String cmd, String... kv) {
		List<CmdPacket> out = new ArrayList<>();
		out.add(Server.packet(XNS_IM, cmd, Db.row(kv)));
		return out;
	}

	static CmdPacket reply(Conn c, String cmd, String... kv) {
		return CoreHandlers.reply(c, XNS_IM, cmd, kv);
	}

	static <T> List<T> page(List<T> rows, Map<String, String> q) {
		int start = (int) Math.max(0, Server.parseLong(q.get("startrow")));
		long count = Server.parseLong(q.get("rowcount"));
		int end = (int) Math.min(rows.size(), start + (count > 0 ? count : 10));
		return start >= end ? new ArrayList<>() : rows.subList(start, end);
	}

	static double parseDouble(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String money(double d) {
		return String.format(java.util.Locale.ROOT, "%.2f", d);
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
