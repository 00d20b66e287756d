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

	private Answer getToken(String password) throws InterruptedException {
		Answer answer = new Answer();
		SSOUtil.getSSOToken(context, "alice", password, answer);
		return answer.await();
	}

	private Answer check(String token) throws InterruptedException {
		Answer answer = new Answer();
		SSOUtil.isSSOTokenValid(context, "alice", token, answer);
		return answer.await();
	}

	@Test
	public void getSSOTokenThenIsSSOTokenValid() throws Exception {
		HttpServer server = SSOServer.start(0, "alice:secret");
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		SSOUtil.setGetTokenUrl(url + "/token");
		SSOUtil.setCheckTokenUrl(url + "/check");
		assertEquals("用户名或密码错误", getToken("wrong").error);
		String token = getToken("secret").token;
		assertNotNull(token);

		Answer valid = check(token);
		assertEquals(token, valid.token);
		assertTrue(valid.onMainThread);
		assertEquals("token无效", check("other").error);
		server.stop(0);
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
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(answer.token);
		assertNull(answer.error);
	}
}
