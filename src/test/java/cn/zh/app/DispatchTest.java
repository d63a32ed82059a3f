/*
 * Tests how MyApplication hands incoming data to its listeners on the main thread. A packet given
 * to OnC2SReceivedPacket updates the application's own state before registered screens see it. A
 * listener added twice runs once, and a listener that throws does not stop the rest. HTTP replies
 * go through BodyJsonArrayRequest and m_responseSuccess: a JSON array reaches listeners as a
 * success, while any other body, or a failed connection, reaches them as an error string.
 */
package cn.zh.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DispatchTest
{
	@Test
	public void stateOwnersFirstThenEachListenerOnceEvenWhenOneThrows() throws Exception
	{
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		final List<String> calls = new ArrayList<String>();
		// Registered first, so the order check below shows that its exception is caught and
		// dispatch goes on to the next listener.
		IPacketNotify thrower = p -> { calls.add("thrower"); throw new IllegalStateException("screen fault"); };
		IPacketNotify screen = p -> {
			// like UserInfoActivity.OnAddTempFriend: the user must be known already
			calls.add("screen:" + app.GetUserInfo(p.GetAttribUL("friendid")).m_szNickName);
		};
		app.AddPacketNotifyListener(thrower);
		app.AddPacketNotifyListener(screen);
		app.AddPacketNotifyListener(screen);      // ContactActivity adds itself on every onResume

		CmdPacket p = new CmdPacket("XNS_IM", "ADD_TEMP_FRIEND", 0, 0);
		p.PutAttribUL("friendid", 101);
		p.PutAttrib("nickname", "咨询服务");
		app.OnC2SReceivedPacket(p);               // as the reader thread does: posted to the main thread
		// The exact-list assert expects two calls in all, one per distinct listener, despite the
		// duplicate registration.
		MyApplicationTest.idleUntil(() -> calls.size() >= 2);

		assertEquals(List.of("thrower", "screen:咨询服务"), calls);
		// User 101 became known to the application, as the screen listener's lookup shows, but was
		// not added as a friend.
		assertFalse(app.m_IMCImpl.IsMyFriend(101)); // a temporary friend only
	}

	@Test
	public void httpBodyThatIsNoArrayReachesListenersAsTheErrorMessage() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URLs are built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// /empty answers with a JSON object. Every other path answers with an array holding
			// one packet string with policyid 70.
			byte[] body = (path.equals("/empty") ? "{\"ret\":\"Empty\"}"
					: "[\"{\\\"xns\\\":\\\"XNS_IM\\\",\\\"cmd\\\":\\\"FETCH_POLICY_ALERT\\\",\\\"attrib\\\":{\\\"id\\\":\\\"7\\\",\\\"policyid\\\":\\\"70\\\",\\\"matchnum\\\":\\\"2\\\"}}\"]")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
			final List<String> errors = new ArrayList<String>();
			final List<JSONArray> replies = new ArrayList<JSONArray>();
			IHttpRequest listener = new IHttpRequest() {
				public void OnHttpRequestError(String error) { errors.add(error); }
				public void OnHttpRequestSuccess(JSONArray a) { replies.add(a); }
			};
			// Added twice, yet replies ends with one element, so the listener is told once per
			// reply.
			app.m_responseSuccess.AddPacketNotifyListener(listener);
			app.m_responseSuccess.AddPacketNotifyListener(listener);
			String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			app.getmRequestQueue().add(new IResponseSuccess.BodyJsonArrayRequest(base + "empty", app.m_responseSuccess, new IResponseError()));
			app.getmRequestQueue().add(new IResponseSuccess.BodyJsonArrayRequest(base + "alerts", app.m_responseSuccess, new IResponseError()));
			// Nothing is expected to listen on port 1, so this request fails and must reach the
			// listener as NET_ERROR.
			app.getmRequestQueue().add(new IResponseSuccess.BodyJsonArrayRequest("http://127.0.0.1:1/none", app.m_responseSuccess, new IResponseError()));
			MyApplicationTest.idleUntil(() -> errors.size() >= 2 && replies.size() >= 1);

			assertTrue(errors.contains("{\"ret\":\"Empty\"}"));
			assertTrue(errors.contains(IResponseSuccess.NET_ERROR));
			assertEquals(1, replies.size());
			// the reply packet reached the IM client before the screens
			assertEquals(70, app.m_IMCImpl.GetPolicyAlertMark().get(0).m_ImsPolicyAlert.m_ulPolicyID);
			assertEquals(1, app.GetSubScribeCount());
			// Removing the listener stops later requests in this application from adding to these
			// lists.
			app.m_responseSuccess.RemovePacketNotifyListener(listener);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void baseInfoOfAStrangerMakesHimKnown() throws Exception
	{
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// A base-info reply for user 303. One idle of the main looper is enough for the user to
		// become known to GetUserInfo without becoming a friend.
		CmdPacket p = new CmdPacket("XNS_IM", "FETCH_USER_BASEINFO", 303, 0);
		p.PutAttribUL("userid", 303);
		p.PutAttrib("nickname", "王五");
		app.OnC2SReceivedPacket(p);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(app.GetUserInfo(303));
		assertEquals("王五", app.GetUserInfo(303).m_szNickName);
		assertFalse(app.m_IMCImpl.IsMyFriend(303));
	}
}
