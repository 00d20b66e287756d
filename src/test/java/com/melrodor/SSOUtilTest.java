/*
 * Tests SSOUtil against a local SSOServer. The first test covers a wrong and a right login,
 * checking the issued token, a foreign token, an unknown path and a stopped server. The second
 * test shows that empty URLs only raise a toast. Answer from SSOExample collects each callback,
 * and its await drives the main looper. The URLs live in static SSOUtil setters, so each test sets
 * both before calling.
 */
package com.melrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melrodor.SSOExample.Answer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SSOUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Answer getToken(String password) {
		Answer answer = new Answer();
		SSOUtil.getSSOToken(context, "alice", password, answer);
		return answer;
	}

	private Answer check(String token) {
		Answer answer = new Answer();
		SSOUtil.isSSOTokenValid(context, "alice", token, answer);
		return answer;
	}

	@Test
	public void getSSOTokenThenIsSSOTokenValid() throws Exception {
		// Port "0" lets the system pick a free port, which is read back on the next line. Only
		// user alice with password secret is known.
		HttpServer server = SSOServer.start("0", "alice:secret");
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		SSOUtil.setGetTokenUrl(url + "/token");
		SSOUtil.setCheckTokenUrl(url + "/check");
		// The wrong-password request is started before the right one and awaited later, so two
		// calls can be in flight at once. Each Answer keeps only its own result.
		Answer wrong = getToken("wrong");
		String token = getToken("secret").await().token;
		assertNotNull(token);
		assertEquals("用户名或密码错误", wrong.await().error);

		Answer valid = check(token).await();
		assertEquals(token, valid.token);
		assertTrue(valid.onMainThread);
		// After login, alice holds the token issued above, so any other value is refused with the
		// check error message.
		assertEquals("token无效", check("other").await().error);
		SSOUtil.setCheckTokenUrl(url + "/none");
		// A path with no server context answers 404, and the listener's error is then the HTTP
		// status line.
		assertEquals("HTTP/1.1 404 Not Found", check(token).await().error);
		server.stop(0);
		// With the server stopped the request cannot connect. Only a non-null error is asserted,
		// because its text depends on the failure.
		assertNotNull(getToken("secret").await().error);
	}

	@Test
	public void emptyUrlShowsToastAndCallsNoListener() {
		SSOUtil.setGetTokenUrl("");
		SSOUtil.setCheckTokenUrl("");
		Answer answer = new Answer();
		SSOUtil.getSSOToken(context, "alice", "secret", answer);
		assertEquals("URL不能为空！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		SSOUtil.isSSOTokenValid(context, "alice", "any", answer);
		assertEquals("URL不能为空！", ShadowToast.getTextOfLatestToast());
		// Idling after both calls shows that nothing was posted: with empty URLs neither token nor
		// error is ever set.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(answer.token);
		assertNull(answer.error);
	}
}
