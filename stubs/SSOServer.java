/* A stand-in for the SSO server, not the real one: java stubs/SSOServer.java PORT user:password ... */
package com.melrodor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class SSOServer {

	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();

	public static void main(String[] args) throws IOException {
		start(args);
	}

	/** args: port (0: any free one), user:password ... */
	public static HttpServer start(String... args) throws IOException {
		SSOServer sso = new SSOServer();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split(":", 2);
			sso.passwords.put(pair[0], pair[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/token", sso::handle);
		server.createContext("/check", sso::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		String user = form.get("userid");
		boolean issue = "/token".equals(exchange.getRequestURI().getPath());
		Map<String, String> known = issue ? passwords : tokens;
		boolean ok = known.containsKey(user) && known.get(user).equals(form.get(issue ? "password" : "token"));
		if (ok && issue) {
			tokens.put(user, UUID.randomUUID().toString());
		}
		String json = ok ? "{\"result\":\"验证成功\",\"token\":\"" + tokens.get(user) + "\"}"
				: "{\"result\":\"" + (issue ? "用户名或密码错误" : "token无效") + "\"}";
		byte[] bytes = json.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
