package cn.i.newrain.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server (R.string.auth_url, balance_url, pay_url), on localhost.
 * POST /auth answers AuthResult JSON: authOk is always false, since it stands in for the app's
 * licence check; versionUrl names the newest newrain-VERSIONCODE.apk of its folder when that is
 * newer than the posted versionCode, else null. GET /apk/NAME serves those files. POST /balance
 * answers Student JSON with longTime 0 (unpaid). POST /pay takes the Order JSON and answers a
 * charge made from it.
 */
public class AppServer {
	private static final Pattern APK = Pattern.compile("newrain-(\\d+)\\.apk");
	private final HttpServer server;
	private final File folder;
	private final int port;
	private final AtomicInteger charges = new AtomicInteger();

	public AppServer(int port, File folder) throws IOException {
		this.port = port;
		this.folder = folder;
		server = SchoolSite.serve(port, this::handle);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String apk = path.startsWith("/apk/") ? path.substring("/apk/".length()) : "";
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (path.equals("/auth")) {
			answer.put("authOk", false);
			answer.put("versionUrl", newerApk(SchoolSite.form(exchange).get("versionCode")));
		} else if (path.equals("/balance")) {
			answer.put("longTime", 0);
		} else if (path.equals("/pay")) {
			Map<?, ?> order = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), Map.class);
			answer.put("id", "ch_" + charges.incrementAndGet());
			answer.put("object", "charge");
			answer.put("paid", false);
			answer.put("amount", ((Number) order.get("amount")).intValue());
			answer.put("channel", order.get("channel"));
			answer.put("subject", order.get("subject"));
			answer.put("body", order.get("body"));
			answer.put("client_ip", order.get("clientIp"));
			answer.put("student_name", order.get("studentName"));
		} else if (APK.matcher(apk).matches() && new File(folder, apk).isFile()) {
			SchoolSite.send(exchange, 200, Files.readAllBytes(new File(folder, apk).toPath()),
					"application/vnd.android.package-archive");
			return;
		} else {
			SchoolSite.send(exchange, 404, "404");
			return;
		}
		SchoolSite.send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8),
				"application/json; charset=utf-8");
	}

	private String newerApk(String versionCode) {
		int newest = Integer.parseInt(versionCode == null ? "0" : versionCode);
		String name = null;
		for (String file : folder.list()) {
			Matcher matcher = APK.matcher(file);
			int version = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
			if (version > newest) {
				newest = version;
				name = file;
			}
		}
		return name == null ? null : "http://localhost:" + port + "/apk/" + name;
	}
}
