/*
 * Sends a user id plus a password or token as a UTF-8 form POST to one of two settable URLs on a
 * new thread, and reports the outcome on the main thread. getSSOToken and isSSOTokenValid build
 * the two fields through getParams, which also stores the listener in a shared static field, and
 * doPost copies that listener into its thread. A JSON reply whose "result" equals the fixed
 * success text yields its "token"; anything else becomes an error string. Both outcomes reach the
 * main-thread handler as a listener and string pair. Set each URL before its request.
 */
package com.melrodor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SSOUtil {

	/**
	 * Stays empty until setGetTokenUrl is called, and an empty URL makes getSSOToken show a toast
	 * instead of posting.
	 */
	private static String GET_TOKEN_URL = "";
	private static String CHECK_TOKEN_URL = "";

	/**
	 * Values of message.what that the handler switches on.
	 */
	private static final int SUCCESS = 1;
	private static final int ERROR = 2;

	/**
	 * Overwritten by every getParams call, even when the URL is empty, so it holds only the latest
	 * caller's listener.
	 */
	private static NetworkListener networkListener;

	/**
	 * 设置获取token的url
	 * 
	 * @param url
	 */
	public static void setGetTokenUrl(String url) {
		GET_TOKEN_URL = url;
	}

	/**
	 * 设置验证token的url
	 * 
	 * @param url
	 */
	public static void setCheckTokenUrl(String url) {
		CHECK_TOKEN_URL = url;
	}

	/**
	 * 获取自动登录权限的token
	 * @param context 上下文
	 * @param userName 用户名
	 * @param password 密码
	 * @param networklistener 网络请求监听器
	 */
	public static void getSSOToken(Context context, String userName, String password,
			NetworkListener networklistener) {
		// A null list means the URL was null or empty.
		List<NameValuePair> paramList = getParams("userid", "password", userName, password, GET_TOKEN_URL, networklistener);

		if (paramList == null) {
			Toast.makeText(context, "URL不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			doPost(paramList, GET_TOKEN_URL);
		}
	}

	/**
	 * 验证自动登录token是否有效
	 * 
	 * @param userName 用户名
	 * @param networklistener 网络请求监听器
	 */
	public static void isSSOTokenValid(Context context, String userName, String token, NetworkListener networklistener) {
		List<NameValuePair> paramList = getParams("userid", "token", userName, token, CHECK_TOKEN_URL, networklistener);

		if (paramList == null) {
			Toast.makeText(context, "URL不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			doPost(paramList, CHECK_TOKEN_URL);
		}
	}
	
	/**
	 * 获取http请求的参数
	 * @param paramName1 参数名1
	 * @param paramName2	参数名2
	 * @param userName	用户名
	 * @param token	登录状态用的token
	 * @param url	请求url
	 * @param networklistener	响应监听器
	 * @return 请求参数，url为空时返回null
	 */
	private static List<NameValuePair> getParams(String paramName1, String paramName2, String userName,
			String token, String url, NetworkListener networklistener) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		paramList.add(new BasicNameValuePair(paramName1, userName));
		paramList.add(new BasicNameValuePair(paramName2, token));

		// Stored before the URL check, so a refused request still replaces the previous listener.
		networkListener = networklistener;
		
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		return paramList;
	}
	/**
	 * http异步请求
	 * @param paramList 请求参数
	 * @param url 请求url
	 */
	private static void doPost(final List<NameValuePair> paramList, final String url) {
		// Captured on the calling thread before the worker starts, so a later call that overwrites
		// the static field cannot redirect this request's answer.
		final NetworkListener listener = networkListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(url);
				HttpEntity entity = null;
				try {
					// If the encoding fails, the post is still sent, without a body.
					entity = new UrlEncodedFormEntity(paramList, "UTF-8");
					httpPost.setEntity(entity);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// Only status 200 is parsed; any other status line text goes to onError.
					if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
						//string类型的返回值，解析json串中的result和token
						String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						// A body not starting with "{" is passed unchanged as the error text.
						if(result.startsWith("{")){
							JSONObject json = new JSONObject(result); 
							// getString throws if "result" or "token" is missing, and the catch
							// below turns that into an onError call.
							String flag = json.getString("result");
							String token = null;
							Message message = new Message();
							if("验证成功".equals(flag)){
								token = json.getString("token");
								message.what = SUCCESS;
								message.obj = new Object[] { listener, token };
							}else{
								message.what = ERROR;
								message.obj = new Object[] { listener, flag };
							}
							handler.sendMessage(message);
						}else{
							sendError(listener, result);
						}
					}else{
						sendError(listener, String.valueOf(httpResponse.getStatusLine()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendError(listener, e.toString());
				}
			}
		}).start();
	}

	/** 把失败交给本次请求的监听器 */
	private static void sendError(NetworkListener listener, String error) {
		// The message is delivered through the same handler, so errors also arrive on the main
		// thread.
		handler.obtainMessage(ERROR, new Object[] { listener, error }).sendToTarget();
	}
	
	/**
	 * Bound to the main Looper so callbacks run on the UI thread; pair[0] is the listener and
	 * pair[1] the token or error text, and a null listener drops the result.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Object[] pair = (Object[]) msg.obj;
			NetworkListener listener = (NetworkListener) pair[0];
			switch (msg.what) {
			case SUCCESS:
				if(listener != null){
					listener.onSuccess((String) pair[1]);
				}
				break;

			case ERROR:
				if(listener != null){
					listener.onError((String) pair[1]);
				}
				break;
			}
		};
	};

	/**
	 * 请求成功或者失败后的接口回调 通过onSuccess可以获取到token，用于下次自动登录
	 */
	public interface NetworkListener {
		/**
		 * Receives the value of the reply's "token" field.
		 */
		void onSuccess(String token);
		
		void onError(String error);
	}
}
