// Backend stand-in (stands in for the app's server): the cloud drive, its files kept on disk in chunks.
package cn.zh.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in for the personal cloud drive (XNS_FS_UF transfers, XNS_IM_UF list/space/delete). Table
 * "userfiles" (fileid, userid, filename, filelength, modifytime; a row may carry "content", its bytes as UTF-8 text:
 * seeded rows, or rows other handlers add, e.g. a forwarded news attachment; they are moved to disk). The bytes of
 * every cloud file are kept on disk under a folder of the temp dir, one per server run. The quota is the user's
 * "filespace" (table "users"). Also registers the plan/log and car handlers.
 */
class FileHandlers {
	static final int BLOCK = 8192;
	static final long DEFAULT_SPACE = 10L * 1024 * 1024;

	/** An upload in progress: the server pulls blocks while it is not stopped. */
	static class Upload {
		long length;
		long received;
		boolean stopped;
		File part;
	}

	static void register(Server s) {
		File root;
		try {
			root = Files.createTempDirectory("zh-cloud").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final File cloud = root;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(cloud)));
		Map<String, Upload> uploads = new HashMap<>();
		for (Map<String, String> r : s.db.table("userfiles")) {
			String content = r.remove("content");
			if (content != null) {
				byte[] b = content.getBytes(StandardCharsets.UTF_8);
				write(file(root, r.get("userid"), r.get("filename")), b);
				r.put("filelength", String.valueOf(b.length));
			}
		}

		s.onPacket("XNS_IM_UF", "GET_USER_FILE", (c, p) -> {
			c.send(reply("XNS_IM_UF", "GET_USER_SPACE", c, "filespace", String.valueOf(space(s, c.userId))));
			for (Map<String, String> r : s.db.find("userfiles", "userid", String.valueOf(c.userId))) {
				c.send(fileItem(c, r));
			}
		});
		s.onPacket("XNS_IM_UF", "ADD_USER_FILE", (c, p) -> {
			String name = p.GetAttrib("filename");
			File f = file(root, String.valueOf(c.userId), name);
			Map<String, String> r = userFile(s, c.userId, name);
			if (r == null && f.exists()) {
				r = s.db.insert("userfiles", Db.row("fileid", String.valueOf(s.db.nextId("userfiles", "fileid")),
						"userid", String.valueOf(c.userId), "filename", name, "filelength", String.valueOf(f.length()),
						"modifytime", String.valueOf(System.currentTimeMillis() / 1000)));
			}
			if (r != null) {
				c.send(fileItem(c, r));
			}
		});
		s.onPacket("XNS_FS_UF", "DELETE_REQ", (c, p) -> {
			Map<String, String> r = s.db.first("userfiles", "fileid", String.valueOf(p.GetAttribUL("fileid")));
			boolean ok = r != null && r.get("userid").equals(String.valueOf(c.userId));
			if (ok) {
				file(root, r.get("userid"), r.get("filename")).delete();
			}
			c.send(reply("XNS_FS_UF", "DELETE_REQ", c, "errcode", ok ? "ok" : "error",
					"fileid", String.valueOf(p.GetAttribUL("fileid"))));
		});
		s.onPacket("XNS_IM_UF", "DEL_USER_FILE", (c, p) -> {
			String id = String.valueOf(p.GetAttribUL("fileid"));
			if (s.db.table("userfiles").removeIf(r -> id.equals(r.get("fileid")) && r.get("userid").equals(String.valueOf(c.userId)))) {
				c.send(reply("XNS_IM_UF", "DEL_USER_FILE", c, "fileid", id));
			}
		});

		// upload: the server asks for the blocks it lacks
		s.onPacket("XNS_FS_UF", "UPLOAD_REQ", (c, p) -> {
			String name = p.GetAttrib("filename");
			long len = p.GetAttribUL("filelength");
			String key = c.userId + "/" + name;
			Upload u = uploads.get(key);
			long used = 0;
			for (Map<String, String> r : s.db.find("userfiles", "userid", String.valueOf(c.userId))) {
				used += Server.parseLong(r.get("filelength"));
			}
			if (userFile(s, c.userId, name) != null || used + len > space(s, c.userId) || len < 0 || len >= Integer.MAX_VALUE) {
				uploads.remove(key);
				c.send(reply("XNS_FS_UF", "UPLOAD_REQ", c, "filename", name, "errcode", "error"));
				return;
			}
			if (u == null || u.length != len) {
				u = new Upload();
				u.length = len;
				u.part = new File(root, c.userId + "-" + name.hashCode() + ".part");
				write(u.part, new byte[0]);
				uploads.put(key, u);
			}
			u.stopped = false;
			c.send(reply("XNS_FS_UF", "UPLOAD_REQ", c, "filename", name, "errcode", "ok"));
			pull(root, uploads, key, c, name);
		});
		s.onPacket("XNS_FS_UF", "UPLOAD_DATA", (c, p) -> {
			String name = p.GetAttrib("filename");
			String key = c.userId + "/" + name;
			Upload u = uploads.get(key);
			ByteBuffer bb = p.GetAttribDT();
			if (u == null || u.stopped || bb == null || bb.remaining() < 8) {
				return;
			}
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int start = bb.getInt();
			int n = bb.getInt();
			if (start != u.received || n < 0 || n > bb.remaining()) {
				return;
			}
			try (RandomAccessFile raf = new RandomAccessFile(u.part, "rw")) {
				raf.seek(start);
				raf.write(bb.array(), bb.arrayOffset() + bb.position(), n);
			}
			u.received = start + n;
			pull(root, uploads, key, c, name);
		});
		s.onPacket("XNS_FS_UF", "UPLOAD_STOP", (c, p) -> {
			Upload u = uploads.get(c.userId + "/" + p.GetAttrib("filename"));
			if (u != null) {
				u.stopped = true;
			}
		});

		// download: one block per request, from the offset the app holds
		s.onPacket("XNS_FS_UF", "DOWNLOAD_REQ", (c, p) -> {
			String name = p.GetAttrib("filename");
			Map<String, String> r = userFile(s, c.userId, name);
			if (r != null && r.containsKey("content")) {
				// a file put on the drive by another handler (e.g. a forwarded news attachment) carries its bytes
				write(file(root, r.get("userid"), name), r.remove("content").getBytes(StandardCharsets.UTF_8));
			}
			boolean ok = r != null && file(root, String.valueOf(c.userId), name).exists();
			c.send(reply("XNS_FS_UF", "DOWNLOAD_REQ", c, "filename", name, "errcode", ok ? "ok" : "error"));
		});
		s.onPacket("XNS_FS_UF", "DOWNLOAD_DATA", (c, p) -> {
			String name = p.GetAttrib("filename");
			File f = file(root, String.valueOf(c.userId), name);
			ByteBuffer bb = p.GetAttribDT();
			if (!f.exists() || bb == null || bb.remaining() < 8) {
				return;
			}
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int offset = bb.getInt();
			int size = bb.getInt();
			int n = (int) Math.max(0, Math.min(size, f.length() - offset));
			ByteBuffer out = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(offset).putInt(n);
			try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
				raf.seek(offset);
				raf.readFully(out.array(), 8, n);
			}
			out.position(8 + n);
			CmdPacket r = reply("XNS_FS_UF", "DOWNLOAD_DATA", c, "filename", name);
			r.PutAttribDT(out);
			c.send(r);
		});

		PlanHandlers.register(s);
		CarHandlers.register(s);
	}

	/** Asks the app for the next block, or ends the upload when all bytes are in. */
	private static void pull(File root, Map<String, Upload> uploads, String key, Conn c, String name) throws IOException {
		Upload u = uploads.get(key);
		if (u.received >= u.length) {
			uploads.remove(key);
			File f = file(root, String.valueOf(c.userId), name);
			f.delete();
			if (!u.part.renameTo(f)) {
				throw new IOException("cannot store " + f);
			}
			c.send(reply("XNS_FS_UF", "UPLOAD_OVER", c, "filename", name));
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt((int) u.received).putInt((int) Math.min(BLOCK, u.length - u.received));
		CmdPacket p = reply("XNS_FS_UF", "UPLOAD_DATA", c, "filename", name);
		p.PutAttribDT(bb);
		c.send(p);
	}

	private static long space(Server s, long userId) {
		Map<String, String> r = s.db.first("users", "userid", String.valueOf(userId));
		return r == null || !r.containsKey("filespace") ? DEFAULT_SPACE : Server.parseLong(r.get("filespace"));
	}

	private static Map<String, String> userFile(Server s, long userId, String name) {
		for (Map<String, String> r : s.db.find("userfiles", "userid", String.valueOf(userId))) {
			if (name.equals(r.get("filename"))) {
				return r;
			}
		}
		return null;
	}

	/** Where the bytes of a user's cloud file are kept. */
	static File file(File root, String userId, String name) {
		File dir = new File(root, userId);
		dir.mkdirs();
		return new File(dir, name.replace('/', '_').replace('\\', '_'));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static void write(File f, byte[] b) {
		try {
			Files.write(f.toPath(), b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static CmdPacket fileItem(Conn c, Map<String, String> r) {
		return reply("XNS_IM_UF", "GET_USER_FILE", c, "fileid", r.get("fileid"), "filename", r.get("filename"),
				"filelength", r.get("filelength"), "modifytime", r.get("modifytime"), "userid", r.get("userid"));
	}

	static CmdPacket reply(String xns, String cmd, Conn c, String... kv) {
		CmdPacket p = Server.packet(xns, cmd, Db.row(kv));
		p.SetFromUID(c.userId);
		p.SetToUID(c.userId);
		return p;
	}
}
