package cn.zh;

import cn.zh.server.Server;

/**
 * Starts the backend stand-in in the test JVM on the ports of src/main/assets/settings.properties (the ports the
 * app uses). Call start() in @BeforeClass (or @Before: it is idempotent) and stop() in @AfterClass, so each test
 * class gets a freshly seeded stand-in.
 */
public final class TestServer {
	private static final String KEY = "cn.zh.TestServer.stop";
	private static Server s_server;

	private TestServer() {
	}

	public static synchronized Server start() {
		if (s_server == null) {
			// a stand-in left running by another class loader (another Robolectric sandbox) holds the ports
			Object other = System.getProperties().get(KEY);
			if (other instanceof Runnable) {
				((Runnable) other).run();
			}
			s_server = startWhenPortsFree();
			final Server started = s_server;
			System.getProperties().put(KEY, (Runnable) () -> stop(started));
		}
		return s_server;
	}

	/** Other builds on this machine (other worktrees) may hold the ports for a while: wait for them. */
	private static Server startWhenPortsFree() {
		long deadline = System.currentTimeMillis() + 180_000;
		while (true) {
			try {
				return Server.start(Server.settingsTcpPort(), Server.settingsHttpPort());
			} catch (RuntimeException e) {
				if (!(e.getCause() instanceof java.net.BindException) || System.currentTimeMillis() > deadline) {
					throw e;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	/** The running stand-in (starts it if needed). */
	public static Server server() {
		return start();
	}

	/** Idles the main looper (which delivers packets and HTTP replies) until cond holds; false after 5 s. */
	public static boolean idleUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	public static synchronized void stop() {
		if (s_server != null) {
			stop(s_server);
		}
	}

	private static synchronized void stop(Server s) {
		s.stop();
		if (s_server == s) {
			s_server = null;
		}
		System.getProperties().remove(KEY);
	}
}
