// Backend stand-in (stands in for the app's server): the TCP packet server and HTTP server, with the seed loading.
package cn.zh.server;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.zh.app.CmdPacket;

/**
 * Stands in for the app's backend (the IM/TCP server and the HTTP API). Holds all state in {@link Db}, seeded from
 * stubs/server/seed/*.seed, and answers the app's packets and requests through the handlers the *Handlers classes
 * register. Run alone: java -cp ... cn.zh.server.Server [tcpPort httpPort]
 */
public class Server {
	public final Db db = new Db();
	private final Map<String, PacketHandler> m_packetHandlers = new HashMap<>();
	private final Map<String, HttpHandler> m_httpHandlers = new HashMap<>();
	private final List<Conn> m_conns = new CopyOnWriteArrayList<>();
	private ServerSocket m_serverSocket;
	private HttpServer m_http;
	private volatile boolean m_bStopped;

	/** Loads every seed file, registers all handlers, starts TCP and HTTP. */
	public static Server start(int tcpPort, int httpPort) {
		Server s = new Server();
		try {
			s.m_serverSocket = new ServerSocket();
			s.m_serverSocket.setReuseAddress(true);
			s.m_serverSocket.bind(new InetSocketAddress("127.0.0.1", tcpPort));
			s.m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
			s.loadSeeds(seedDir());
			CoreHandlers.register(s);
			NewsHandlers.register(s);
			ContactHandlers.register(s);
			SubscribeHandlers.register(s);
			FileHandlers.register(s);
			PersonalHandlers.register(s);
			s.m_http.createContext("/", s::onHttpExchange);
			s.m_http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stand-in http")));
			s.m_http.start();
			daemon(s::acceptLoop, "stand-in accept").start();
		} catch (IOException e) {
			s.stop();
			throw new RuntimeException("stand-in cannot start: " + e, e);
		}
		log("listening: tcp 127.0.0.1:" + s.tcpPort() + ", http http://127.0.0.1:" + s.httpPort() + "/");
		return s;
	}

	public void stop() {
		m_bStopped = true;
		try {
			if (m_serverSocket != null) {
				m_serverSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		if (m_http != null) {
			m_http.stop(0);
		}
		for (Conn c : m_conns) {
			c.close();
		}
		m_conns.clear();
	}

	public int tcpPort() {
		return m_serverSocket.getLocalPort();
	}

	public int httpPort() {
		return m_http.getAddress().getPort();
	}

	public void onPacket(String xns, String cmd, PacketHandler h) {
		m_packetHandlers.put(xns + "/" + cmd, h);
	}

	public void onHttp(String path, HttpHandler h) {
		m_httpHandlers.put(trimSlashes(path), h);
	}

	/** Sends to every connection of a logged-in user; false if the user is offline. */
	public boolean push(long userId, CmdPacket p) {
		boolean sent = false;
		for (Conn c : m_conns) {
			if (userId != 0 && c.userId == userId) {
				c.send(p);
				sent = true;
			}
		}
		return sent;
	}

	/** The connections of logged-in users (a snapshot). */
	public List<Conn> conns() {
		return new ArrayList<>(m_conns);
	}

	/** The user of a session id, 0 if none. */
	public long userOf(String ssid) {
		if (ssid == null || ssid.isEmpty()) {
			return 0;
		}
		Map<String, String> r = db.first("sessions", "ssid", ssid);
		return r == null ? 0 : parseLong(r.get("userid"));
	}

	public static CmdPacket packet(String xns, String cmd, Map<String, String> attrs) {
		CmdPacket p = new CmdPacket(xns, cmd, 0, 0);
		if (attrs != null) {
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				p.PutAttrib(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
		}
		return p;
	}

	public static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	public static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- TCP

	private void acceptLoop() {
		while (!m_bStopped) {
			try {
				Socket socket = m_serverSocket.accept();
				socket.setTcpNoDelay(true);
				Conn c = new Conn(socket);
				m_conns.add(c);
				daemon(() -> readLoop(c), "stand-in conn").start();
			} catch (IOException e) {
				if (!m_bStopped) {
					log("accept: " + e.getMessage());
				}
			}
		}
	}

	private void readLoop(Conn c) {
		try (InputStream in = c.m_socket.getInputStream()) {
			CmdPacket p;
			while (!m_bStopped && (p = CmdPacket.Read(in)) != null) {
				dispatch(c, p);
			}
		} catch (EOFException e) {
			// the app closed the connection
		} catch (IOException e) {
			if (!m_bStopped) {
				log("connection of user " + c.userId + ": " + e.getMessage());
			}
		} finally {
			m_conns.remove(c);
			c.close();
			synchronized (db) {
				if (c.userId != 0 && !c.ssid.isEmpty()) {
					db.table("sessions").removeIf(r -> c.ssid.equals(r.get("ssid")));
				}
			}
		}
	}

	private void dispatch(Conn c, CmdPacket p) {
		PacketHandler h = m_packetHandlers.get(p.GetXns() + "/" + p.GetCmd());
		if (h == null) {
			log("no handler for packet " + p.GetXns() + " " + p.GetCmd() + " from user " + c.userId);
			return;
		}
		try {
			synchronized (db) {
				h.handle(c, p);
			}
		} catch (Exception e) {
			log("packet " + p.GetXns() + " " + p.GetCmd() + " failed: " + e);
			e.printStackTrace(System.out);
		}
	}

	// ---- HTTP

	private void onHttpExchange(HttpExchange ex) throws IOException {
		String body;
		byte[] bytes = null; // a handler's byte[] is an image (user/photo)
		int status = 200;
		try {
			URI uri = ex.getRequestURI();
			String path = trimSlashes(uri.getPath());
			Map<String, String> q = new LinkedHashMap<>();
			parseForm(uri.getRawQuery(), q);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				try (InputStream in = ex.getRequestBody()) {
					parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), q);
				}
			}
			HttpHandler h = m_httpHandlers.get(path);
			if (h == null) {
				log("no handler for http " + path);
				status = 404;
				body = "{\"ret\":\"nohandler\"}";
			} else {
				Object r;
				synchronized (db) {
					r = h.handle(q, userOf(q.get("ssid")));
				}
				bytes = r instanceof byte[] ? (byte[]) r : null;
				body = bytes == null ? toBody(r) : "";
			}
		} catch (Exception e) {
			log("http " + ex.getRequestURI() + " failed: " + e);
			e.printStackTrace(System.out);
			status = 500;
			body = PlanHandlers.ERROR;
		}
		ex.getResponseHeaders().set("Content-Type", bytes != null ? "image/png" : "application/json; charset=utf-8");
		bytes = bytes != null ? bytes : body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String toBody(Object r) {
		if (r == null) {
			return "[]";
		}
		if (r instanceof String) {
			return (String) r;
		}
		StringBuilder sb = new StringBuilder("[");
		for (Object o : (List<?>) r) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			quote(sb, ((CmdPacket) o).GetString());
		}
		return sb.append(']').toString();
	}

	/** Appends s as a JSON string literal. */
	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
		}
		sb.append('"');
	}

	private static void parseForm(String s, Map<String, String> q) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static String trimSlashes(String p) {
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	// ---- seeds and settings

	/** stubs/server/seed relative to the working directory (the project root); -Dzh.seed.dir overrides. */
	static File seedDir() {
		return new File(System.getProperty("zh.seed.dir", "stubs/server/seed"));
	}

	/**
	 * Seed format: "[table]" starts a table, then one row per line "key=value|key=value"; "#" starts a comment line;
	 * blank lines are skipped; "\n" in a value is a line break.
	 */
	void loadSeeds(File dir) throws IOException {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".seed"));
		if (files == null) {
			log("no seed folder " + dir.getAbsolutePath());
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			String table = null;
			int rows = 0;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					table = line.substring(1, line.length() - 1).trim();
					db.table(table);
					continue;
				}
				if (table == null) {
					throw new IOException(f + ": row before any [table]: " + line);
				}
				Map<String, String> row = new LinkedHashMap<>();
				for (String kv : line.split("\\|")) {
					int eq = kv.indexOf('=');
					if (eq > 0) {
						row.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim().replace("\\n", "\n"));
					}
				}
				db.table(table).add(row);
				rows++;
			}
			log("seed " + f.getName() + ": " + rows + " rows");
		}
	}

	/** The app's settings asset (src/main/assets/settings.properties, -Dzh.settings overrides). */
	public static Properties settings() {
		Properties p = new Properties();
		File f = new File(System.getProperty("zh.settings", "src/main/assets/settings.properties"));
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			log("no settings file " + f.getAbsolutePath() + ", default ports");
		}
		return p;
	}

	/** TCP port of the settings file (18600 if absent). */
	public static int settingsTcpPort() {
		return (int) parseLong(settings().getProperty("tcp_port", "18600"));
	}

	/** HTTP port of the settings file's http_base (18680 if absent). */
	public static int settingsHttpPort() {
		int port = URI.create(settings().getProperty("http_base", "http://127.0.0.1:18680/")).getPort();
		return port > 0 ? port : 80;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public static void main(String[] args) throws InterruptedException {
		int tcp = args.length > 0 ? Integer.parseInt(args[0]) : settingsTcpPort();
		int http = args.length > 1 ? Integer.parseInt(args[1]) : settingsHttpPort();
		Server s = start(tcp, http);
		for (Map<String, String> u : s.db.table("users")) {
			log("account " + u.get("username") + " / " + u.get("password") + " (userid " + u.get("userid") + ")");
		}
		Thread.currentThread().join();
	}
}
