// Backend stand-in (stands in for the app's server): news, comments, interpretations, notices, attachments and everyday-listen requests.
package cn.zh.server;

import cn.zh.app.CmdPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Backend stand-in for the home/news area. Tables (seed news.seed): "news" (the ImsNews attrs plus topnews Y/N,
 * newstype = 项目申报 / 政策法规 / 会议通知 / "", detail = the interpretation listed under 政策解读, and kind, the filter type), "comments" (of a news item's
 * webnewsid), "newsfiles" (attachments; a seeded row's "content" is its bytes), "everydaylisten", "notices" (policy
 * notices; startday/endday are days from today, turned into epoch seconds at local midnight).
 */
class NewsHandlers {
	static final String XNS_IM = "XNS_IM";
	static final int FIRST_COMMENTS = 8;

	static void register(Server s) {
		Db db = s.db;
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		for (Map<String, String> n : db.table("notices")) {
			n.put("starttime", String.valueOf(today + 86400L * Server.parseLong(n.remove("startday"))));
			n.put("endtime", String.valueOf(today + 86400L * Server.parseLong(n.remove("endday"))));
		}
		for (Map<String, String> f : db.table("newsfiles")) {
			f.putIfAbsent("filelength", String.valueOf(f.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8).length));
		}
		String base = Server.settings().getProperty("http_base", "");
		for (Map<String, String> e : db.table("everydaylisten")) {
			e.putIfAbsent("url", base + "everydaylisten/audio/" + e.get("id") + ".mp3");
		}

		s.onHttp("news/list", (q, uid) -> {
			List<Map<String, String>> rows = filter(db.table("news"), n -> ("Y".equals(q.get("topnews")) ? "Y".equals(n.get("topnews")) : true)
					&& same(q, n, "type", "type") && same(q, n, "place", "place") && same(q, n, "department", "department")
					&& same(q, n, "province", "province") && same(q, n, "city", "city") && same(q, n, "district", "district")
					&& same(q, n, "industry", "industry") && same(q, n, "field", "field"));
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> n : page(rows, q)) {
				CmdPacket p = newsPacket("FETCH_NEWS_LIST", n);
				List<Map<String, String>> comments = comments(db, n.get("webnewsid"));
				if (!comments.isEmpty()) {
					putAll(p, comments.get(comments.size() - 1));
				}
				out.add(p);
			}
			return orEmpty(out, "FETCH_NEWS_LIST", null);
		});
		s.onHttp("news/typelist", (q, uid) -> {
			String newsType = q.getOrDefault("newstype", "");
			// 政策解读 lists the news items that carry an interpretation (detail)
			List<Map<String, String>> rows = filter(db.table("news"), n -> (newsType.equals("政策解读")
					? !n.getOrDefault("detail", "").isEmpty() : newsType.equals(n.get("newstype")))
					&& same(q, n, "type", "kind") && same(q, n, "place", "place") && same(q, n, "department", "department")
					&& same(q, n, "province", "province") && same(q, n, "city", "city") && same(q, n, "district", "district"));
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> n : page(rows, q)) {
				CmdPacket p = newsPacket("FETCH_TYPE_NEWS_LIST", n);
				p.PutAttrib("type", newsType);
				out.add(p);
			}
			return orEmpty(out, "FETCH_TYPE_NEWS_LIST", newsType);
		});
		s.onHttp("news/search", (q, uid) -> {
			String key = q.getOrDefault("key", "").trim();
			List<Map<String, String>> rows = filter(db.table("news"), n -> !key.isEmpty()
					&& (n.getOrDefault("title", "").contains(key) || n.getOrDefault("content", "").contains(key)));
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> n : page(rows, q)) {
				out.add(newsPacket("SEARCH_NEWS_LIST", n));
			}
			return orEmpty(out, "SEARCH_NEWS_LIST", null);
		});
		// the news item, up to 3 related items (same newstype, else same type), its files, the first comments and
		// the comment count
		s.onHttp("news/view", (q, uid) -> {
			Map<String, String> n = db.first("news", "newsid", q.getOrDefault("newsid", ""));
			if (n == null) {
				return SubscribeHandlers.EMPTY;
			}
			n.put("viewcount", String.valueOf(Server.parseLong(n.get("viewcount")) + 1));
			List<CmdPacket> out = new ArrayList<>();
			out.add(newsPacket("FETCH_NEWS", n));
			String group = n.getOrDefault("newstype", "").isEmpty() ? "type" : "newstype";
			int related = 0;
			for (Map<String, String> r : sorted(db.table("news"))) {
				if (related < 3 && r != n && n.getOrDefault(group, "").equals(r.getOrDefault(group, ""))) {
					out.add(newsPacket("FETCH_RELATED_NEWS", r));
					related++;
				}
			}
			for (Map<String, String> f : db.find("newsfiles", "newsid", n.get("newsid"))) {
				out.add(Server.packet(XNS_IM, "FETCH_NEWS_FILE", Db.row("fileid", f.get("fileid"), "newsid", f.get("newsid"),
						"filename", f.get("filename"), "filelength", f.get("filelength"), "filepath", f.getOrDefault("filepath", ""))));
			}
			List<Map<String, String>> comments = comments(db, n.get("webnewsid"));
			out.addAll(commentPage(comments, 0, FIRST_COMMENTS));
			out.add(Server.packet(XNS_IM, "FETCH_NEWS_COMMENT_COUNT", Db.row("count", String.valueOf(comments.size()))));
			return out;
		});
		s.onHttp("news/comment/list", (q, uid) -> commentPage(comments(db, q.getOrDefault("webnewsid", "")),
				(int) Server.parseLong(q.get("startrow")), (int) Server.parseLong(q.get("rowcount"))));
		s.onHttp("news/comment/add", (q, uid) -> {
			Map<String, String> n = db.first("news", "webnewsid", q.getOrDefault("webnewsid", ""));
			Map<String, String> u = db.first("users", "userid", String.valueOf(uid));
			if (uid == 0 || n == null || q.getOrDefault("comment", "").trim().isEmpty()) {
				return "{\"ret\":\"err\"}";
			}
			db.insert("comments", Db.row("commentid", String.valueOf(db.nextId("comments", "commentid")),
					"webnewsid", n.get("webnewsid"), "userid", String.valueOf(uid), "username", q.getOrDefault("username", ""),
					"nickname", q.getOrDefault("nickname", ""), "userheader", u == null ? "0" : u.getOrDefault("userheader", "0"),
					"headerphoto", u == null ? "0" : u.getOrDefault("headerphoto", "0"), "comment", q.get("comment"),
					"addtime", String.valueOf(System.currentTimeMillis() / 1000), "agree", "0", "disagree", "0"));
			n.put("commentcount", String.valueOf(comments(db, n.get("webnewsid")).size()));
			return PlanHandlers.OK;
		});
		s.onHttp("news/comment/agree", (q, uid) -> count(db, q, "agree"));
		s.onHttp("news/comment/disagree", (q, uid) -> count(db, q, "disagree"));

		s.onHttp("policy/notice/list", (q, uid) -> {
			long start = Server.parseLong(q.get("starttime")), end = Server.parseLong(q.get("endtime"));
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> n : db.table("notices")) {
				if (Server.parseLong(n.get("starttime")) <= end && Server.parseLong(n.get("endtime")) >= start) {
					out.add(Server.packet(XNS_IM, "FETCH_POLICY_NOTICE", n));
				}
			}
			out.add(Server.packet(XNS_IM, "FETCH_POLICY_NOTICE_END", null));
			return out;
		});
		s.onHttp("everydaylisten/list", (q, uid) -> {
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> e : page(db.table("everydaylisten"), q)) {
				out.add(Server.packet(XNS_IM, "FETCH_EVERYDAYLISTEN_LIST", e));
			}
			return orEmpty(out, "FETCH_EVERYDAYLISTEN_LIST", null);
		});

		// attachments: forward into the user's cloud drive, download counts, download (XNS_FS_NF blocks)
		s.onPacket("XNS_FS_NF", "FORWARD_REQ", (c, p) -> {
			Map<String, String> f = newsFile(db, String.valueOf(p.GetAttribUL("newsid")), p.GetAttrib("filename"));
			String err = f == null ? "error" : userFile(db, c.userId, f.get("filename")) != null ? "file_exist" : "ok";
			if (err.equals("ok")) {
				db.insert("userfiles", Db.row("fileid", String.valueOf(db.nextId("userfiles", "fileid")),
						"userid", String.valueOf(c.userId), "filename", f.get("filename"), "filelength", f.get("filelength"),
						"modifytime", String.valueOf(System.currentTimeMillis() / 1000), "content", f.getOrDefault("content", "")));
			}
			c.send(CoreHandlers.reply(c, "XNS_FS_NF", "FORWARD_REQ", "errcode", err, "filename", p.GetAttrib("filename")));
		});
		s.onPacket("XNS_IM_UF", "FORWARD_NEWS_FILE", (c, p) -> bump(db, p, "forwardcount"));
		s.onPacket("XNS_IM_UF", "DOWNLOAD_NEWS_FILE", (c, p) -> bump(db, p, "downloadcount"));
		s.onPacket("XNS_FS_NF", "DOWNLOAD_REQ", (c, p) -> {
			Map<String, String> f = newsFile(db, String.valueOf(p.GetAttribUL("newsid")), p.GetAttrib("filename"));
			c.send(CoreHandlers.reply(c, "XNS_FS_NF", "DOWNLOAD_REQ", "filename", p.GetAttrib("filename"),
					"errcode", f == null ? "error" : "ok"));
		});
		s.onPacket("XNS_FS_NF", "DOWNLOAD_DATA", (c, p) -> {
			Map<String, String> f = newsFile(db, String.valueOf(p.GetAttribUL("newsid")), p.GetAttrib("filename"));
			ByteBuffer bb = p.GetAttribDT();
			if (f == null || bb == null || bb.remaining() < 8) {
				return;
			}
			byte[] data = f.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int offset = bb.getInt(), size = bb.getInt();
			int len = Math.max(0, Math.min(size, data.length - offset));
			ByteBuffer out = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(offset).putInt(len).put(data, Math.max(0, Math.min(offset, data.length)), len);
			CmdPacket r = CoreHandlers.reply(c, "XNS_FS_NF", "DOWNLOAD_DATA", "filename", f.get("filename"), "newsid", f.get("newsid"));
			r.PutAttribDT(out);
			c.send(r);
		});
	}

	static boolean same(Map<String, String> q, Map<String, String> n, String param, String key) {
		String v = q.getOrDefault(param, "");
		return v.isEmpty() || v.equals(n.getOrDefault(key, ""));
	}

	static List<Map<String, String>> filter(List<Map<String, String>> rows, Predicate<Map<String, String>> p) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : sorted(rows)) {
			if (p.test(r)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Newest first. */
	static List<Map<String, String>> sorted(List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<>(rows);
		out.sort(Comparator.comparingLong((Map<String, String> r) -> Server.parseLong(r.get("date"))).reversed());
		return out;
	}

	static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> q) {
		int start = (int) Server.parseLong(q.get("startrow")), count = (int) Server.parseLong(q.get("rowcount"));
		return start >= rows.size() ? new ArrayList<>() : rows.subList(start, Math.min(rows.size(), start + count));
	}

	/** The packets, or one packet with ret=empty (and the type the list answers) when there are none. */
	static List<CmdPacket> orEmpty(List<CmdPacket> out, String cmd, String type) {
		if (out.isEmpty()) {
			out.add(Server.packet(XNS_IM, cmd, type == null ? Db.row("ret", "empty") : Db.row("ret", "empty", "type", type)));
		}
		return out;
	}

	static CmdPacket newsPacket(String cmd, Map<String, String> n) {
		CmdPacket p = Server.packet(XNS_IM, cmd, null);
		putAll(p, n);
		return p;
	}

	static void putAll(CmdPacket p, Map<String, String> row) {
		for (Map.Entry<String, String> e : row.entrySet()) {
			p.PutAttrib(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
	}

	/** The comments of a news item, oldest first. */
	static List<Map<String, String>> comments(Db db, String webNewsId) {
		List<Map<String, String>> out = db.find("comments", "webnewsid", webNewsId);
		out.sort(Comparator.comparingLong(r -> Server.parseLong(r.get("commentid"))));
		return out;
	}

	/** Comments start.. start+count-1, newest first; a short page ends with a ret=empty packet. */
	static List<CmdPacket> commentPage(List<Map<String, String>> comments, int start, int count) {
		List<Map<String, String>> newest = new ArrayList<>(comments);
		java.util.Collections.reverse(newest);
		List<CmdPacket> out = new ArrayList<>();
		for (int i = start; i < Math.min(newest.size(), start + count); i++) {
			out.add(newsPacket("FETCH_NEWS_COMMENT", newest.get(i)));
		}
		if (out.size() < count) {
			out.add(Server.packet(XNS_IM, "FETCH_NEWS_COMMENT", Db.row("ret", "empty")));
		}
		return out;
	}

	static String count(Db db, Map<String, String> q, String key) {
		Map<String, String> c = db.first("comments", "commentid", q.getOrDefault("commentid", ""));
		if (c == null) {
			return SubscribeHandlers.EMPTY;
		}
		c.put(key, String.valueOf(Server.parseLong(c.get(key)) + 1));
		return PlanHandlers.OK;
	}

	static void bump(Db db, CmdPacket p, String key) {
		Map<String, String> f = db.first("newsfiles", "fileid", String.valueOf(p.GetAttribUL("fileid")));
		if (f != null) {
			f.put(key, String.valueOf(Server.parseLong(f.get(key)) + 1));
		}
	}

	static Map<String, String> newsFile(Db db, String newsId, String name) {
		for (Map<String, String> f : db.find("newsfiles", "newsid", newsId)) {
			if (f.get("filename").equals(name)) {
				return f;
			}
		}
		return null;
	}

	static Map<String, String> userFile(Db db, long userId, String name) {
		for (Map<String, String> f : db.find("userfiles", "userid", String.valueOf(userId))) {
			if (name.equals(f.get("filename"))) {
				return f;
			}
		}
		return null;
	}
}
