package cn.zh.contact;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import cn.zh.TestServer;
import cn.zh.app.CmdPacket;
import cn.zh.app.MyApplication;
import cn.zh.server.Server;

/** Shared by the contact tests: the stand-in once per class, the app logged in as zhangsan (1), user B as a raw TCP client. */
public abstract class ContactTestBase {
	public static final long A = 1, B = 2, EXPERT = 110;
	protected MyApplication m_app;
	protected Peer m_peer;

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@After
	public void closePeer() {
		if (m_peer != null) {
			m_peer.close();
		}
		if (m_app != null) {
			m_app.Logout();
		}
	}

	public static Server server() {
		return TestServer.server();
	}

	/** The app logged in as zhangsan, with friends, friend groups and chat groups loaded. */
	protected MyApplication login() {
		m_app = (MyApplication) RuntimeEnvironment.getApplication();
		m_app.Login("zhangsan", "123456", "1.0");
		idleUntil(() -> m_app.IsLogin() && !m_app.m_IMCImpl.GetGroupItemList().isEmpty()
				&& m_app.m_IMCImpl.IsMyFriend(B) && m_app.GetGroupInfo(1) != null
				&& !m_app.m_GroupMgrImpl.GetGroupMemberList(1).isEmpty());
		return m_app;
	}

	/** Runs the main looper until cond holds (at most 10 s). */
	public static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Another account connected to the stand-in over TCP. */
	public static class Peer {
		final long m_ulUserID;
		final Socket m_socket;
		final OutputStream m_out;
		final BlockingQueue<CmdPacket> m_in = new LinkedBlockingQueue<>();

		public Peer(String user, String password) throws Exception {
			m_socket = new Socket("127.0.0.1", Server.settingsTcpPort());
			m_out = m_socket.getOutputStream();
			final InputStream in = m_socket.getInputStream();
			Thread t = new Thread(() -> {
				try {
					CmdPacket p;
					while ((p = CmdPacket.Read(in)) != null) {
						m_in.add(p);
					}
				} catch (Exception e) {
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
			CmdPacket login = new CmdPacket("XNS_IM", "LOGIN", 0, 0);
			login.PutAttrib("username", user);
			login.PutAttrib("password", password);
			login.PutAttrib("version", "1.0");
			send(login);
			m_ulUserID = expect("XNS_IM", "LOGIN").GetAttribUL("userid");
		}

		public void send(CmdPacket p) throws Exception {
			synchronized (m_out) {
				p.Write(m_out);
				m_out.flush();
			}
		}

		/** Sends a packet from this user. */
		public void send(String xns, String cmd, long to, String... kv) throws Exception {
			CmdPacket p = new CmdPacket(xns, cmd, m_ulUserID, to);
			for (int i = 0; i < kv.length; i += 2) {
				p.PutAttrib(kv[i], kv[i + 1]);
			}
			send(p);
		}

		/** The next packet with that XNS/CMD (others are skipped), while the app's looper keeps running. */
		public CmdPacket expect(String xns, String cmd) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				CmdPacket p = m_in.poll(10, TimeUnit.MILLISECONDS);
				if (p != null && p.GetXns().equals(xns) && p.GetCmd().equals(cmd)) {
					return p;
				}
			}
			throw new AssertionError("no " + xns + " " + cmd);
		}

		public void close() {
			try {
				m_socket.close();
			} catch (Exception e) {
				// closed
			}
		}
	}
}
