// Backend stand-in (stands in for the app's server): friends, chat relay, chat groups and group files.
package cn.zh.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in: the contact area. Chat messages (relayed to the connected receiver, else stored as leave words),
 * friends and friend groups, friend requests (system notices), user search, experts and service staff, certified
 * profiles, and group files (folders and files of a chat group, files stored on disk, uploaded and downloaded in
 * chunks). Group leave words are delivered by CoreHandlers. Tables: friendgroups, friends, leavewords, groups, groupmembers,
 * groupleavewords, sysnotify, bulletins,
 * certified (extra attrs of certified users), groupfiles.
 */
class ContactHandlers {
	static final String IM = "XNS_IM", GROUP = "XNS_GROUP", FS = "XNS_FS";
	static final int CHUNK = 4096;
	/** Where group files are kept: <dir>/<groupid>/<fileid>; uploads in progress under <dir>/up. */
	static final File FILE_DIR = new File(System.getProperty("java.io.tmpdir"), "zh-stand-in-groupfiles-" + ProcessHandle.current().pid());
	/** Uploads in progress (and finished, until GROUP_FILE_ITEM names them), by "userid/groupid/filename". */
	private static final Map<String, Upload> UPLOADS = new HashMap<>();

	static class Upload {
		File temp;
		long length, done;
	}

	static void register(Server s) {
		// ---- one-to-one chat
		s.onPacket(IM, "MESSAGE", (c, p) -> {
			long to = p.GetToUID();
			String msgid = String.valueOf(s.db.nextId("messageids", "id"));
			s.db.insert("messageids", Db.row("id", msgid));
			String time = p.GetAttribUL("time") > 0 ? String.valueOf(p.GetAttribUL("time")) : now();
			CmdPacket r = Server.packet(IM, "MESSAGE", Db.row("msgid", msgid, "message", p.GetAttrib("message"), "time", time));
			r.SetFromUID(c.userId);
			r.SetToUID(to);
			if (!s.push(to, r)) {
				s.db.insert("leavewords", Db.row("id", msgid, "fromuserid", id(c), "touserid", String.valueOf(to),
						"message", p.GetAttrib("message"), "time", time));
			}
		});
		s.onPacket(IM, "DELETE_HISTORY_WORD", (c, p) -> {
			String friend = String.valueOf(p.GetAttribUL("friendid"));
			s.db.table("leavewords").removeIf(m -> id(c).equals(m.get("touserid")) && friend.equals(m.get("fromuserid"))
					|| friend.equals(m.get("touserid")) && id(c).equals(m.get("fromuserid")));
		});
		s.onPacket(IM, "DELETE_RECENT_FRIEND", (c, p) -> c.send(CoreHandlers.reply(c, IM, "DELETE_RECENT_FRIEND",
				"friendid", String.valueOf(p.GetAttribUL("friendid")))));

		// ---- users and friends
		s.onPacket(IM, "FETCH_USER_BASEINFO", (c, p) -> {
			long uid = p.GetAttribUL("userid") != 0 ? p.GetAttribUL("userid") : p.GetToUID();
			Map<String, String> u = CoreHandlers.user(s, uid);
			if (u != null) {
				c.send(userPacket(s, c, IM, "FETCH_USER_BASEINFO", u));
			}
		});
		s.onPacket(IM, "ADD_TEMP_FRIEND", (c, p) -> {
			Map<String, String> u = CoreHandlers.user(s, p.GetAttribUL("friendid"));
			if (u != null) {
				CmdPacket r = userPacket(s, c, IM, "ADD_TEMP_FRIEND", u);
				r.PutAttrib("friendid", u.get("userid"));
				c.send(r);
			}
		});
		s.onPacket(IM, "ADD_FRIEND", (c, p) -> {
			String friend = String.valueOf(p.GetAttribUL("friendid"));
			Map<String, String> me = CoreHandlers.user(s, c.userId);
			if (CoreHandlers.user(s, p.GetAttribUL("friendid")) == null || me == null || friendRow(s, id(c), friend) != null) {
				return;
			}
			Map<String, String> n = s.db.insert("sysnotify", Db.row("notifyid", String.valueOf(s.db.nextId("sysnotify", "notifyid")),
					"type", "friend", "userid", friend, "fromid", id(c), "nickname", me.getOrDefault("nickname", ""),
					"msg", "请求添加您为好友", "status", "0"));
			Map<String, String> b = s.db.insert("bulletins", Db.row("userid", friend, "title", "好友请求",
					"content", me.getOrDefault("nickname", "") + "请求添加您为好友", "time", now()));
			s.push(p.GetAttribUL("friendid"), toUser(Server.packet(IM, "FETCH_BULLETIN", Db.row("bulletinid", b.get("id"),
					"title", b.get("title"), "content", b.get("content"), "time", b.get("time"))), p.GetAttribUL("friendid")));
			s.push(p.GetAttribUL("friendid"), toUser(Server.packet(IM, "FETCH_SYS_NOTIFY", n), p.GetAttribUL("friendid")));
		});
		s.onPacket(IM, "FETCH_SYS_NOTIFY", (c, p) -> {
			for (Map<String, String> n : s.db.find("sysnotify", "userid", id(c))) {
				c.send(CoreHandlers.reply(c, IM, "FETCH_SYS_NOTIFY", flat(n)));
			}
		});
		s.onPacket(IM, "SYS_NOTIFY_REPLY", (c, p) -> {
			Map<String, String> n = s.db.first("sysnotify", "notifyid", String.valueOf(p.GetAttribUL("notifyid")));
			if (n == null || !n.get("userid").equals(id(c)) || !n.get("status").equals("0")) {
				return;
			}
			boolean accept = p.GetAttribUL("accept") == 1;
			n.put("status", accept ? "1" : "2");
			c.send(CoreHandlers.reply(c, IM, "FETCH_SYS_NOTIFY", flat(n)));
			if (accept) {
				String from = n.get("fromid");
				for (String[] pair : new String[][] { { id(c), from }, { from, id(c) } }) {
					if (friendRow(s, pair[0], pair[1]) == null) {
						s.db.insert("friends", Db.row("userid", pair[0], "friendid", pair[1], "groupid", "0"));
					}
					CmdPacket r = CoreHandlers.userPacket(s, IM, "USER_ITEM", CoreHandlers.user(s, Server.parseLong(pair[1])));
					r.PutAttrib("groupid", "0");
					s.push(Server.parseLong(pair[0]), toUser(r, Server.parseLong(pair[0])));
				}
			}
		});
		s.onPacket(IM, "DELETE_FRIEND", (c, p) -> {
			String friend = String.valueOf(p.GetAttribUL("friendid"));
			s.db.table("friends").remove(friendRow(s, id(c), friend));
			c.send(CoreHandlers.reply(c, IM, "DELETE_FRIEND", "friendid", friend));
		});
		s.onPacket(IM, "UPDATE_FRIEND_GROUP", (c, p) -> {
			Map<String, String> f = friendRow(s, id(c), String.valueOf(p.GetAttribUL("friendid")));
			if (f != null) {
				f.put("groupid", String.valueOf(p.GetAttribUL("groupid")));
				c.send(CoreHandlers.reply(c, IM, "UPDATE_FRIEND_GROUP", "friendid", f.get("friendid"), "groupid", f.get("groupid")));
			}
		});
		s.onPacket(IM, "SET_GROUP", (c, p) -> {
			String name = p.GetAttrib("groupname");
			// groupid 0 (我的好友, which the screens never rename) asks for a new group
			long gid = p.GetAttribUL("groupid");
			Map<String, String> g = gid == 0 ? null : friendGroup(s, id(c), String.valueOf(gid));
			if (g == null) {
				long next = 100;
				for (Map<String, String> o : s.db.find("friendgroups", "userid", id(c))) {
					next = Math.max(next, Server.parseLong(o.get("groupid")) + 1);
				}
				g = s.db.insert("friendgroups", Db.row("userid", id(c), "groupid", String.valueOf(next), "groupname", name));
			}
			g.put("groupname", name);
			c.send(CoreHandlers.reply(c, IM, "GROUP_ITEM", "groupid", g.get("groupid"), "groupname", name));
		});
		s.onPacket(IM, "DELETE_GROUP", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid"));
			Map<String, String> g = friendGroup(s, id(c), gid);
			if (g == null || Server.parseLong(gid) < 2) {
				return; // 我的好友 / 陌生人 stay
			}
			s.db.table("friendgroups").remove(g);
			for (Map<String, String> f : s.db.find("friends", "userid", id(c))) {
				if (gid.equals(f.get("groupid"))) {
					f.put("groupid", "0");
				}
			}
			c.send(CoreHandlers.reply(c, IM, "DELETE_GROUP", "groupid", gid));
		});
		s.onPacket(IM, "SEARCH_USER", (c, p) -> {
			String key = p.GetAttrib("key");
			for (Map<String, String> u : s.db.table("users")) {
				if (u.get("userid").equals(key) || u.getOrDefault("username", "").contains(key)
						|| u.getOrDefault("nickname", "").contains(key)) {
					c.send(userPacket(s, c, IM, "SEARCH_USER", u));
				}
			}
		});
		s.onPacket(IM, "FETCH_EXPERT_LIST", (c, p) -> listRole(s, c, "FETCH_EXPERT_LIST", "4", "province", p.GetAttrib("region")));
		s.onPacket(IM, "FETCH_SERVICE_LIST", (c, p) -> listRole(s, c, "FETCH_SERVICE_LIST", "3", "servicetype", p.GetAttrib("servicetype")));
		s.onPacket(IM, "FETCH_RECOMMEND", (c, p) -> {
			List<String> mobiles = Arrays.asList(p.GetAttrib("mobile").split(","));
			for (Map<String, String> u : s.db.table("users")) {
				if (mobiles.contains(u.getOrDefault("mobile", "")) && !u.get("userid").equals(id(c))
						&& friendRow(s, id(c), u.get("userid")) == null) {
					c.send(userPacket(s, c, IM, "FETCH_RECOMMEND", u));
				}
			}
		});

		// ---- group chat
		s.onPacket(GROUP, "GROUP_MSG", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid"));
			if (member(s, gid, id(c)) == null) {
				return;
			}
			String time = p.GetAttribUL("time") > 0 ? String.valueOf(p.GetAttribUL("time")) : now();
			String msgid = String.valueOf(s.db.nextId("messageids", "id"));
			s.db.insert("messageids", Db.row("id", msgid));
			for (Map<String, String> m : s.db.find("groupmembers", "groupid", gid)) {
				long to = Server.parseLong(m.get("userid"));
				if (to == c.userId) {
					continue;
				}
				CmdPacket r = Server.packet(GROUP, "GROUP_MSG", Db.row("msgid", msgid, "groupid", gid, "message", p.GetAttrib("message"), "time", time));
				r.SetFromUID(c.userId);
				r.SetToUID(to);
				if (!s.push(to, r)) {
					s.db.insert("groupleavewords", Db.row("id", msgid, "touserid", String.valueOf(to), "groupid", gid, "fromuserid", id(c),
							"message", p.GetAttrib("message"), "time", time));
				}
			}
		});
		s.onPacket(GROUP, "DELETE_RECENT_GROUP", (c, p) -> c.send(CoreHandlers.reply(c, GROUP, "DELETE_RECENT_GROUP",
				"groupid", String.valueOf(p.GetAttribUL("groupid")))));

		// ---- group files
		s.onPacket(GROUP, "FETCH_FILE_LIST", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid")), parent = String.valueOf(p.GetAttribUL("parentid"));
			if (member(s, gid, id(c)) == null) {
				return;
			}
			for (Map<String, String> f : s.db.find("groupfiles", "groupid", gid)) {
				if (parent.equals(f.get("parentid"))) {
					c.send(CoreHandlers.reply(c, GROUP, "FETCH_FILE_LIST", flat(f)));
				}
			}
		});
		s.onPacket(FS, "ADD_FOLDER", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid")), parent = String.valueOf(p.GetAttribUL("parentid"));
			if (member(s, gid, id(c)) == null) {
				return;
			}
			boolean exists = findFile(s, gid, parent, p.GetAttrib("foldername"), "1") != null;
			c.send(CoreHandlers.reply(c, FS, "ADD_FOLDER", "foldername", p.GetAttrib("foldername"), "parentid", parent,
					"groupid", gid, "errcode", exists ? "exist" : "ok"));
		});
		s.onPacket(GROUP, "GROUP_FILE_ITEM", (c, p) -> addFileItem(s, c, p));
		s.onPacket(FS, "DELETE_REQ", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid"));
			Map<String, String> f = s.db.first("groupfiles", "fileid", String.valueOf(p.GetAttribUL("fileid")));
			boolean ok = f != null && f.get("groupid").equals(gid) && mayDelete(s, c, f);
			c.send(CoreHandlers.reply(c, FS, "DELETE_REQ", "errcode", ok ? "ok" : "error", "fileid",
					String.valueOf(p.GetAttribUL("fileid")), "groupid", gid));
		});
		s.onPacket(GROUP, "DELETE_FILE_ITEM", (c, p) -> {
			Map<String, String> f = s.db.first("groupfiles", "fileid", String.valueOf(p.GetAttribUL("fileid")));
			if (f == null || !mayDelete(s, c, f)) {
				return;
			}
			if (f.get("filetype").equals("1") && !s.db.find("groupfiles", "parentid", f.get("fileid")).isEmpty()) {
				c.send(CoreHandlers.reply(c, FS, "DELETE_FILE_ITEM", "errcode", "noempty", "fileid", f.get("fileid")));
				return;
			}
			s.db.table("groupfiles").remove(f);
			if (f.get("filetype").equals("0")) {
				new File(new File(FILE_DIR, f.get("groupid")), f.get("fileid")).delete();
				addUsed(s, f.get("groupid"), -Server.parseLong(f.get("filelength")));
			}
			toMembers(s, f.get("groupid"), Server.packet(GROUP, "DELETE_FILE_ITEM", Db.row("fileid", f.get("fileid"),
					"groupid", f.get("groupid"), "fileused", used(s, f.get("groupid")))));
		});
		s.onPacket(FS, "UPLOAD_REQ", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid")), name = p.GetAttrib("filename");
			String err = member(s, gid, id(c)) == null || name.isEmpty() || name.contains("\\") ? "dir_error"
					: findFile(s, gid, "0", name, "0") != null ? "file_exist" : null;
			if (err != null) {
				c.send(CoreHandlers.reply(c, FS, "UPLOAD_REQ", "filename", name, "errcode", "error", "err", err, "groupid", gid));
				return;
			}
			Upload u;
			synchronized (UPLOADS) {
				u = UPLOADS.get(id(c) + "/" + gid + "/" + name);
				if (u == null || u.length != p.GetAttribUL("filelength")) {
					u = new Upload();
					u.length = p.GetAttribUL("filelength");
					u.temp = new File(new File(FILE_DIR, "up"), id(c) + "-" + gid + "-" + System.nanoTime());
					u.temp.getParentFile().mkdirs();
					u.temp.createNewFile();
					UPLOADS.put(id(c) + "/" + gid + "/" + name, u);
				}
			}
			nextChunk(c, gid, name, u);
		});
		s.onPacket(FS, "UPLOAD_DATA", (c, p) -> {
			String gid = String.valueOf(p.GetAttribUL("groupid")), name = p.GetAttrib("filename");
			Upload u;
			synchronized (UPLOADS) {
				u = UPLOADS.get(id(c) + "/" + gid + "/" + name);
			}
			ByteBuffer bb = p.GetAttribDT();
			if (u == null || bb == null) {
				return;
			}
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int start = bb.getInt(), n = bb.getInt();
			byte[] data = new byte[n];
			bb.get(data);
			try (RandomAccessFile raf = new RandomAccessFile(u.temp, "rw")) {
				raf.seek(start);
				raf.write(data);
			}
			u.done = start + n;
			nextChunk(c, gid, name, u);
		});
		s.onPacket(FS, "UPLOAD_STOP", (c, p) -> Server.log("UPLOAD_STOP " + p.GetAttrib("filename")));
		s.onPacket(FS, "DOWNLOAD_REQ", (c, p) -> {
			Map<String, String> f = resolve(s, c, p);
			c.send(CoreHandlers.reply(c, FS, "DOWNLOAD_REQ", "filename", p.GetAttrib("filename"), "errcode", f == null ? "error" : "ok"));
		});
		s.onPacket(FS, "DOWNLOAD_DATA", (c, p) -> {
			Map<String, String> f = resolve(s, c, p);
			ByteBuffer req = p.GetAttribDT();
			if (f == null || req == null) {
				return;
			}
			req.order(ByteOrder.LITTLE_ENDIAN);
			int offset = req.getInt(), max = req.getInt();
			byte[] data;
			try (RandomAccessFile raf = new RandomAccessFile(new File(new File(FILE_DIR, f.get("groupid")), f.get("fileid")), "r")) {
				int n = (int) Math.max(0, Math.min(max, raf.length() - offset));
				data = new byte[n];
				raf.seek(offset);
				raf.readFully(data);
			}
			ByteBuffer bb = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(offset).putInt(data.length).put(data);
			CmdPacket r = CoreHandlers.reply(c, FS, "DOWNLOAD_DATA", "filename", p.GetAttrib("filename"));
			r.PutAttribDT(bb);
			c.send(r);
		});
	}

	/** Asks the uploader for the next chunk, or tells it the upload is over (the file waits for GROUP_FILE_ITEM). */
	private static void nextChunk(Conn c, String gid, String name, Upload u) {
		if (u.done >= u.length) {
			c.send(CoreHandlers.reply(c, FS, "UPLOAD_OVER", "filename", name, "parentid", "0", "groupid", gid));
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt((int) u.done).putInt((int) Math.min(CHUNK, u.length - u.done));
		CmdPacket r = CoreHandlers.reply(c, FS, "UPLOAD_DATA", "filename", name, "groupid", gid);
		r.PutAttribDT(bb);
		c.send(r);
	}

	/** GROUP_FILE_ITEM from a member: a folder (after ADD_FOLDER) or a finished upload; the full entry goes to every member online. */
	private static void addFileItem(Server s, Conn c, CmdPacket p) throws IOException {
		String gid = String.valueOf(p.GetAttribUL("groupid")), parent = String.valueOf(p.GetAttribUL("parentid"));
		String name = p.GetAttrib("filename"), type = String.valueOf(p.GetAttribUL("filetype"));
		if (member(s, gid, id(c)) == null || name.isEmpty()) {
			return;
		}
		Map<String, String> f = findFile(s, gid, parent, name, type);
		if (f == null) {
			Upload u = null;
			if (type.equals("0")) {
				synchronized (UPLOADS) {
					u = UPLOADS.get(id(c) + "/" + gid + "/" + name);
					if (u == null || u.done < u.length) {
						return;
					}
					UPLOADS.remove(id(c) + "/" + gid + "/" + name);
				}
			}
			Map<String, String> me = CoreHandlers.user(s, c.userId);
			f = s.db.insert("groupfiles", Db.row("fileid", String.valueOf(s.db.nextId("groupfiles", "fileid")), "groupid", gid,
					"parentid", parent, "filename", name, "filelength", u == null ? "0" : String.valueOf(u.length),
					"modifytime", now(), "userid", id(c), "username", me == null ? "" : me.getOrDefault("nickname", ""),
					"memberid", id(c), "filetype", type));
			if (u != null) {
				File dir = new File(FILE_DIR, gid);
				dir.mkdirs();
				Files.move(u.temp.toPath(), new File(dir, f.get("fileid")).toPath(), StandardCopyOption.REPLACE_EXISTING);
				addUsed(s, gid, u.length);
			}
		}
		CmdPacket item = Server.packet(GROUP, "GROUP_FILE_ITEM", f);
		item.PutAttrib("fileused", used(s, gid));
		toMembers(s, gid, item);
	}

	/** The file a DOWNLOAD_REQ/DATA names: "A\B\x.doc" walks folders A and B from the root of the group. */
	private static Map<String, String> resolve(Server s, Conn c, CmdPacket p) {
		String gid = String.valueOf(p.GetAttribUL("groupid"));
		if (member(s, gid, id(c)) == null) {
			return null;
		}
		String[] parts = p.GetAttrib("filename").split("\\\\");
		String parent = "0";
		for (int i = 0; i < parts.length; i++) {
			Map<String, String> f = findFile(s, gid, parent, parts[i], i == parts.length - 1 ? "0" : "1");
			if (f == null) {
				return null;
			}
			parent = f.get("fileid");
			if (i == parts.length - 1) {
				return f;
			}
		}
		return null;
	}

	private static Map<String, String> findFile(Server s, String gid, String parent, String name, String type) {
		for (Map<String, String> f : s.db.find("groupfiles", "groupid", gid)) {
			if (parent.equals(f.get("parentid")) && type.equals(f.get("filetype")) && name.equalsIgnoreCase(f.get("filename"))) {
				return f;
			}
		}
		return null;
	}

	/** The uploader of a file, and the group's creator and managers, may delete it. */
	private static boolean mayDelete(Server s, Conn c, Map<String, String> f) {
		Map<String, String> m = member(s, f.get("groupid"), id(c));
		return m != null && (f.get("memberid").equals(id(c)) || "creator".equals(m.get("membertype")) || "manager".equals(m.get("membertype")));
	}

	private static void addUsed(Server s, String gid, long delta) {
		Map<String, String> g = s.db.first("groups", "groupid", gid);
		if (g != null) {
			g.put("fileused", String.valueOf(Math.max(0, Server.parseLong(g.get("fileused")) + delta)));
		}
	}

	private static String used(Server s, String gid) {
		Map<String, String> g = s.db.first("groups", "groupid", gid);
		return g == null ? "0" : g.getOrDefault("fileused", "0");
	}

	private static void toMembers(Server s, String gid, CmdPacket p) {
		for (Map<String, String> m : s.db.find("groupmembers", "groupid", gid)) {
			long to = Server.parseLong(m.get("userid"));
			s.push(to, toUser(Server.packet(p.GetXns(), p.GetCmd(), p.GetAttribMap()), to));
		}
	}

	private static void listRole(Server s, Conn c, String cmd, String role, String key, String value) {
		for (Map<String, String> u : s.db.find("users", "role", role)) {
			CmdPacket r = userPacket(s, c, IM, cmd, u);
			if (value.isEmpty() || value.equals(r.GetAttrib(key))) {
				c.send(r);
			}
		}
	}

	/** A user's info attrs plus the certified attrs (company, brief, title, servicetype, ...) of that user. */
	private static CmdPacket userPacket(Server s, Conn c, String xns, String cmd, Map<String, String> u) {
		CmdPacket r = CoreHandlers.userPacket(s, xns, cmd, u);
		Map<String, String> cert = s.db.first("certified", "userid", u.get("userid"));
		if (cert != null) {
			cert.forEach(r::PutAttrib);
		}
		r.SetToUID(c.userId);
		return r;
	}

	private static Map<String, String> friendRow(Server s, String userId, String friendId) {
		for (Map<String, String> f : s.db.find("friends", "userid", userId)) {
			if (friendId.equals(f.get("friendid"))) {
				return f;
			}
		}
		return null;
	}

	private static Map<String, String> friendGroup(Server s, String userId, String groupId) {
		for (Map<String, String> g : s.db.find("friendgroups", "userid", userId)) {
			if (groupId.equals(g.get("groupid"))) {
				return g;
			}
		}
		return null;
	}

	private static Map<String, String> member(Server s, String gid, String userId) {
		for (Map<String, String> m : s.db.find("groupmembers", "groupid", gid)) {
			if (userId.equals(m.get("userid"))) {
				return m;
			}
		}
		return null;
	}

	private static CmdPacket toUser(CmdPacket p, long userId) {
		p.SetToUID(userId);
		return p;
	}

	private static String[] flat(Map<String, String> row) {
		List<String> kv = new ArrayList<>();
		row.forEach((k, v) -> {
			kv.add(k);
			kv.add(v);
		});
		return kv.toArray(new String[0]);
	}

	private static String id(Conn c) {
		return String.valueOf(c.userId);
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
