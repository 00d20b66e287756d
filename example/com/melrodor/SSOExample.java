/*
 * Fetches a token from the configured SSO service and then checks it, printing each listener
 * result and the latest toast. Robolectric supplies the Android Context and main Looper.
 * Connection details come from the system properties sso.url, sso.user, sso.password and the
 * optional sso.token.
 */
package com.melrodor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 示例：获取token并验证，参数见 README */
@RunWith(RobolectricTestRunner.class)
public class SSOExample {

	@Test
	public void run() throws InterruptedException {
		String url = System.getProperty("sso.url");
		if (url != null) {
			SSOUtil.setGetTokenUrl(url + "/token");
			SSOUtil.setCheckTokenUrl(url + "/check");
		}
		Context context = RuntimeEnvironment.getApplication();
		String user = System.getProperty("sso.user");

		Answer got = new Answer();
		SSOUtil.getSSOToken(context, user, System.getProperty("sso.password"), got);
		System.out.println("getSSOToken: " + got.await());
		Answer valid = new Answer();
		// Falls back to the token just received when sso.token is not given. If getSSOToken
		// failed, got.token is null and that null is passed on.
		SSOUtil.isSSOTokenValid(context, user, System.getProperty("sso.token", got.token), valid);
		System.out.println("isSSOTokenValid: " + valid.await());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** 记录监听器的结果 */
	static class Answer implements SSOUtil.NetworkListener {
		String token;
		String error;
		boolean onMainThread;

		@Override
		public void onSuccess(String token) {
			this.token = token;
			// Records whether success was delivered on the main thread; SSOUtilTest asserts this.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
		}

		@Override
		public void onError(String error) {
			this.error = error;
		}

		Answer await() throws InterruptedException {
			// Waits at most 500 rounds of a 10 ms sleep, about five seconds, and stops as soon as
			// either callback has stored a value. On timeout it returns with both fields null
			// instead of throwing.
			for (int i = 0; i < 500 && token == null && error == null; i++) {
				// Runs the tasks queued on the main looper, so a callback posted there is
				// delivered on this test thread.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return this;
		}

		@Override
		public String toString() {
			return "token " + token + ", error " + error;
		}
	}
}
