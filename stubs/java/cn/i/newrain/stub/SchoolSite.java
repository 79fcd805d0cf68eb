package cn.i.newrain.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the school's web site (config.properties' lily.* addresses), on localhost.
 * It serves the files of a site folder. A POST to /login checks username and password against the
 * folder's users.properties (name=password): an unknown user gets a page saying "用户不存在", a
 * wrong password one saying "密码错误", else the user's home/NAME.html and a session cookie, which
 * every other page needs. Doubled slashes in a path count as one.
 */
public class SchoolSite {
	private final HttpServer server;
	private final File root;
	private final Properties users = new Properties();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	public SchoolSite(int port, File root) throws IOException {
		this.root = root.getCanonicalFile();
		try (Reader reader = new InputStreamReader(new FileInputStream(new File(root, "users.properties")),
				StandardCharsets.UTF_8)) {
			users.load(reader);
		}
		server = serve(port, this::handle);
	}

	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		if ("POST".equals(exchange.getRequestMethod()) && "/login".equals(path)) {
			Map<String, String> form = form(exchange);
			String password = users.getProperty(String.valueOf(form.get("username")));
			if (password == null) {
				send(exchange, 200, "<html><body><div class=\"alert\">用户不存在</div></body></html>");
			} else if (!password.equals(form.get("password"))) {
				send(exchange, 200, "<html><body><div class=\"alert\">密码错误</div></body></html>");
			} else {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				sendFile(exchange, new File(root, "home/" + form.get("username") + ".html"));
			}
			return;
		}
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		if (!sessions.contains(cookie.replaceFirst(".*session=([^;]*).*", "$1"))) {
			send(exchange, 403, "<html><body>请先登录</body></html>");
			return;
		}
		sendFile(exchange, new File(root, path));
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile() && file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
			send(exchange, 200, Files.readAllBytes(file.toPath()), file.getName().endsWith(".html")
					? "text/html; charset=utf-8" : "application/octet-stream");
		} else {
			send(exchange, 404, "<html><body>404</body></html>");
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		return form;
	}

	static void send(HttpExchange exchange, int status, String html) throws IOException {
		send(exchange, status, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
