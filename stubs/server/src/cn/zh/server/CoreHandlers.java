// Backend stand-in (stands in for the app's server): accounts, login, register, password reset, the after-login state and version info.
package cn.zh.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in: accounts (login, kick-out, logout, register, password reset by SMS code), the state the app
 * fetches after login (friends, leavewords, bulletins, system messages, groups, departments, cloud space; the
 * news and policy alerts are SubscribeHandlers') and the version information for the update check. Tables: users, sessions, smscodes, friendgroups, friends,
 * leavewords, bulletins, sysmsgs, groups, groupmembers, groupleavewords, departs, version.
 */
class CoreHandlers {
	static final String XNS_IM = "XNS_IM";
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Server s) {
		s.onPacket(XNS_IM, "LOGIN", (c, p) -> login(s, c, p));
		s.onPacket(XNS_IM, "LOGOUT", (c, p) -> logout(s, c));
		s.onPacket(XNS_IM, "SEND_SMS_CODE", (c, p) -> sendSmsCode(s, c, p));
		s.onPacket(XNS_IM, "REGISTER", (c, p) -> registerUser(s, c, p));
		s.onPacket(XNS_IM, "RESET_PASSWORD", (c, p) -> resetPassword(s, c, p));

		s.onPacket(XNS_IM, "GROUP_ITEM", (c, p) -> {
			for (Map<String, String> g : s.db.find("friendgroups", "userid", id(c))) {
				c.send(reply(c, XNS_IM, "GROUP_ITEM", "groupid", g.get("groupid"), "groupname", g.get("groupname")));
			}
		});
		s.onPacket(XNS_IM, "USER_ITEM", (c, p) -> {
			for (Map<String, String> f : s.db.find("friends", "userid", id(c))) {
				Map<String, String> u = s.db.first("users", "userid", f.get("friendid"));
				if (u != null) {
					CmdPacket r = userPacket(s, XNS_IM, "USER_ITEM", u);
					r.PutAttrib("groupid", f.getOrDefault("groupid", "0"));
					r.SetToUID(c.userId);
					c.send(r);
				}
			}
		});
		s.onPacket(XNS_IM, "FETCH_LEAVEWORD", (c, p) -> {
			List<Map<String, String>> rows = s.db.find("leavewords", "touserid", id(c));
			for (Map<String, String> m : rows) {
				CmdPacket r = reply(c, XNS_IM, "FETCH_LEAVEWORD", "msgid", m.get("id"), "message", m.get("message"),
						"time", m.get("time"));
				r.SetFromUID(Server.parseLong(m.get("fromuserid")));
				c.send(r);
			}
			s.db.table("leavewords").removeAll(rows);
		});
		s.onPacket(XNS_IM, "FETCH_BULLETIN", (c, p) -> {
			for (Map<String, String> b : s.db.table("bulletins")) {
				String to = b.getOrDefault("userid", "0");
				if (to.equals("0") || to.equals(id(c))) {
					c.send(reply(c, XNS_IM, "FETCH_BULLETIN", "bulletinid", b.get("id"), "title", b.get("title"),
							"content", b.get("content"), "time", b.get("time")));
				}
			}
		});
		s.onPacket(XNS_IM, "FETCH_NEW_SYSMSG", (c, p) -> {
			int n = 0;
			Map<String, String> newest = null; // its title is the notification's text
			for (Map<String, String> m : s.db.table("sysmsgs")) {
				String to = m.getOrDefault("userid", "0");
				if ((to.equals("0") || to.equals(id(c))) && !"1".equals(m.get("readflag"))) {
					n++;
					newest = newest != null && Server.parseLong(newest.get("date")) > Server.parseLong(m.get("date")) ? newest : m;
				}
			}
			c.send(reply(c, XNS_IM, "FETCH_NEW_SYSMSG", "count", String.valueOf(n), "title", newest == null ? "" : newest.get("title")));
		});
		s.onPacket("XNS_GROUP", "GROUP_INFO", (c, p) -> {
			for (Map<String, String> m : s.db.find("groupmembers", "userid", id(c))) {
				Map<String, String> g = s.db.first("groups", "groupid", m.get("groupid"));
				if (g == null) {
					continue;
				}
				c.send(reply(c, "XNS_GROUP", "GROUP_INFO", "groupid", g.get("groupid"), "groupname", g.get("groupname"),
						"creatorid", g.getOrDefault("creatorid", "0"), "filespace", g.getOrDefault("filespace", "104857600"), "fileused", g.getOrDefault("fileused", "0"),
						"membertype", m.getOrDefault("membertype", "member")));
				for (Map<String, String> gm : s.db.find("groupmembers", "groupid", g.get("groupid"))) {
					Map<String, String> u = s.db.first("users", "userid", gm.get("userid"));
					if (u != null) {
						CmdPacket r = userPacket(s, "XNS_GROUP", "GROUP_MEMBER_ITEM", u);
						r.PutAttrib("groupid", g.get("groupid"));
						r.PutAttrib("membertype", gm.getOrDefault("membertype", "member"));
						r.SetToUID(c.userId);
						c.send(r);
					}
				}
			}
		});
		s.onPacket("XNS_GROUP", "GET_LEAVE_WORD", (c, p) -> {
			List<Map<String, String>> rows = s.db.find("groupleavewords", "touserid", id(c));
			for (Map<String, String> m : rows) {
				CmdPacket r = reply(c, "XNS_GROUP", "GET_LEAVE_WORD", "msgid", m.get("id"), "groupid", m.get("groupid"),
						"message", m.get("message"), "time", m.get("time"));
				r.SetFromUID(Server.parseLong(m.get("fromuserid")));
				c.send(r);
			}
			s.db.table("groupleavewords").removeAll(rows);
		});
		s.onPacket("XNS_DEPART", "DEPART_ITEM", (c, p) -> {
			long departId = p.GetAttribUL("departid");
			if (departId == 0) {
				Map<String, String> root = rootDepart(s, user(s, c.userId));
				if (root != null) {
					c.send(departPacket(c, root));
				}
				return;
			}
			for (Map<String, String> d : s.db.find("departs", "parentid", String.valueOf(departId))) {
				c.send(departPacket(c, d));
			}
		});
		s.onPacket("XNS_DEPART", "DEPART_MEMBER_ITEM", (c, p) -> {
			String departId = p.GetAttrib("departid");
			for (Map<String, String> u : s.db.find("users", "departid", departId)) {
				CmdPacket r = userPacket(s, "XNS_DEPART", "DEPART_MEMBER_ITEM", u);
				r.PutAttrib("departid", departId);
				r.SetToUID(c.userId);
				c.send(r);
			}
		});
		s.onPacket("XNS_IM_UF", "GET_USER_SPACE", (c, p) -> {
			Map<String, String> u = user(s, c.userId);
			if (u != null) {
				c.send(reply(c, "XNS_IM_UF", "GET_USER_SPACE", "filespace", u.getOrDefault("filespace", "104857600"),
						"fileused", u.getOrDefault("fileused", "0")));
			}
		});
		s.onHttp("version", (q, uid) -> {
			Map<String, String> v = s.db.table("version").isEmpty() ? Db.row() : s.db.table("version").get(0);
			StringBuilder sb = new StringBuilder("{");
			for (String k : new String[] { "versioncode", "versionname", "msg", "size" }) {
				Server.quote(sb, k);
				sb.append(':');
				Server.quote(sb, v.getOrDefault(k, k.equals("versioncode") ? "0" : ""));
				sb.append(',');
			}
			Server.quote(sb, "url");
			sb.append(':');
			Server.quote(sb, "http://127.0.0.1:" + s.httpPort() + "/version/apk");
			return sb.append('}').toString();
		});
		s.onHttp("version/apk", (q, uid) -> "APK stand-in");
	}

	// ---- accounts

	private static void login(Server s, Conn c, CmdPacket p) {
		String name = p.GetAttrib("username");
		Map<String, String> u = s.db.first("users", "username", name);
		if (u == null) {
			Server.log("LOGIN " + name + ": no such account");
			c.send(reply(c, XNS_IM, "LOGIN", "ret", "3"));
			return;
		}
		if (!u.getOrDefault("password", "").equals(p.GetAttrib("password"))) {
			Server.log("LOGIN " + name + ": wrong password");
			c.send(reply(c, XNS_IM, "LOGIN", "ret", "4"));
			return;
		}
		long userId = Server.parseLong(u.get("userid"));
		for (Conn other : s.conns()) {
			if (other != c && other.userId == userId) {
				Server.log("KICK_OUT user " + userId + " (logged in elsewhere)");
				other.send(new CmdPacket(XNS_IM, "KICK_OUT", 0, userId));
				dropSession(s, other);
			}
		}
		dropSession(s, c);
		c.userId = userId;
		c.ssid = newSsid();
		s.db.insert("sessions", Db.row("ssid", c.ssid, "userid", String.valueOf(userId)));
		CmdPacket r = userPacket(s, XNS_IM, "LOGIN", u);
		r.SetToUID(userId);
		r.PutAttrib("ret", "0");
		r.PutAttrib("ssid", c.ssid);
		r.PutAttrib("userauth", u.getOrDefault("userauth", "0"));
		c.send(r);
		Server.log("LOGIN " + name + ": ok, user " + userId);
	}

	private static void logout(Server s, Conn c) {
		Server.log("LOGOUT user " + c.userId);
		dropSession(s, c);
	}

	private static void dropSession(Server s, Conn c) {
		if (!c.ssid.isEmpty()) {
			s.db.table("sessions").removeIf(r -> c.ssid.equals(r.get("ssid")));
		}
		c.userId = 0;
		c.ssid = "";
	}

	private static void sendSmsCode(Server s, Conn c, CmdPacket p) {
		String mobile = p.GetAttrib("mobile");
		String type = p.GetAttrib("type");
		boolean exists = findAccount(s, mobile) != null;
		String ret = "ok";
		if (type.equals("reset") && !exists) {
			ret = "noaccount";
		} else if (!type.equals("reset") && exists) {
			ret = "exist";
		}
		if (ret.equals("ok")) {
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			s.db.table("smscodes").removeIf(r -> mobile.equals(r.get("mobile")));
			s.db.insert("smscodes", Db.row("mobile", mobile, "code", code, "type", type));
			Server.log("SMS to " + mobile + ": code " + code);
		}
		c.send(reply(c, XNS_IM, "SEND_SMS_CODE", "ret", ret, "mobile", mobile, "type", type));
	}

	/** Takes the code issued to that mobile for that purpose; false if none or another. */
	private static boolean takeCode(Server s, String mobile, String type, String code) {
		for (Map<String, String> r : s.db.find("smscodes", "mobile", mobile)) {
			if (r.get("code").equals(code) && r.get("type").equals(type)) {
				s.db.table("smscodes").remove(r);
				return true;
			}
		}
		return false;
	}

	private static void registerUser(Server s, Conn c, CmdPacket p) {
		String name = p.GetAttrib("username");
		String ret;
		long userId = 0;
		if (name.isEmpty() || findAccount(s, name) != null) {
			ret = "exist";
		} else if (!takeCode(s, name, "register", p.GetAttrib("code"))) {
			ret = "code_error";
		} else {
			userId = s.db.nextId("users", "userid");
			s.db.table("users").add(Db.row("userid", String.valueOf(userId), "username", name, "password",
					p.GetAttrib("password"), "nickname", name, "mobile", name, "gender", "0", "userheader", "0"));
			s.db.insert("friendgroups", Db.row("userid", String.valueOf(userId), "groupid", "0", "groupname", "我的好友"));
			s.db.insert("friendgroups", Db.row("userid", String.valueOf(userId), "groupid", "1", "groupname", "陌生人"));
			ret = "ok";
		}
		Server.log("REGISTER " + name + ": " + ret);
		c.send(reply(c, XNS_IM, "REGISTER", "ret", ret, "userid", String.valueOf(userId)));
	}

	private static void resetPassword(Server s, Conn c, CmdPacket p) {
		String name = p.GetAttrib("username");
		Map<String, String> u = findAccount(s, name);
		String ret;
		if (u == null) {
			ret = "noaccount";
		} else if (!takeCode(s, name, "reset", p.GetAttrib("code"))) {
			ret = "code_error";
		} else {
			u.put("password", p.GetAttrib("password"));
			ret = "ok";
		}
		Server.log("RESET_PASSWORD " + name + ": " + ret);
		c.send(reply(c, XNS_IM, "RESET_PASSWORD", "ret", ret));
	}

	/** The account whose user name or mobile is name, or null. */
	private static Map<String, String> findAccount(Server s, String name) {
		Map<String, String> u = s.db.first("users", "username", name);
		return u != null ? u : s.db.first("users", "mobile", name);
	}

	// ---- helpers (other handler classes may use them)

	static Map<String, String> user(Server s, long userId) {
		return s.db.first("users", "userid", String.valueOf(userId));
	}

	/** A packet carrying a user's info attrs (all columns but the password; status 1 when online, else 0). */
	static CmdPacket userPacket(Server s, String xns, String cmd, Map<String, String> u) {
		Map<String, String> a = new LinkedHashMap<>(u);
		a.remove("password");
		long userId = Server.parseLong(u.get("userid"));
		boolean online = false;
		for (Conn c : s.conns()) {
			online |= c.userId == userId && userId != 0;
		}
		a.put("status", online ? u.getOrDefault("status", "1") : "0"); // the status chosen (UPDATE_USER_STATUS), else online
		CmdPacket p = Server.packet(xns, cmd, a);
		p.SetFromUID(userId);
		return p;
	}

	private static Map<String, String> rootDepart(Server s, Map<String, String> u) {
		if (u == null) {
			return null;
		}
		Map<String, String> d = s.db.first("departs", "departid", u.getOrDefault("departid", "0"));
		List<Map<String, String>> seen = new ArrayList<>();
		while (d != null && !"0".equals(d.getOrDefault("parentid", "0")) && !seen.contains(d)) {
			seen.add(d);
			Map<String, String> up = s.db.first("departs", "departid", d.get("parentid"));
			if (up == null) {
				break;
			}
			d = up;
		}
		return d;
	}

	private static CmdPacket departPacket(Conn c, Map<String, String> d) {
		return reply(c, "XNS_DEPART", "DEPART_ITEM", "departid", d.get("departid"),
				"parentid", d.getOrDefault("parentid", "0"), "departname", d.getOrDefault("departname", ""));
	}

	private static String id(Conn c) {
		return String.valueOf(c.userId);
	}

	/** A reply to c's user with the given attrs. */
	static CmdPacket reply(Conn c, String xns, String cmd, String... kv) {
		CmdPacket p = Server.packet(xns, cmd, Db.row(kv));
		p.SetToUID(c.userId);
		return p;
	}

	private static String newSsid() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}
}
