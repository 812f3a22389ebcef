// Stand-in for the publisher's launch and update server, so that the app can be tried on this
// machine: not the real server. Run from the project's root as root (port 80):
//     java stubs/VendorServer.java
// It answers the app's launch report and update check from stubs/apps.properties, and serves the
// images of stubs/ by name.

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VendorServer {
	static final String[] FIELDS = {"appId", "icon", "title", "screen", "latestVersion", "forceUpdate", "updateinfo", "shareUrl", "playtime"};

	public static void main(String[] args) throws Exception {
		Properties apps = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("stubs/apps.properties"), UTF_8)) {
			apps.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] body;
			int status = 200;
			if (query.equals("m=sdk&c=index&a=launch")) {
				System.out.println("launch package=" + form.get("package") + " version=" + form.get("version")
						+ " feature=" + form.get("feature") + " qudao=" + form.get("qudao"));
				body = "{\"error\":0}".getBytes(UTF_8);
			} else if (query.equals("m=sdk&c=index&a=update")) {
				body = update(apps, form).getBytes(UTF_8);
			} else {
				Path file = Path.of("stubs", new File(exchange.getRequestURI().getPath()).getName());
				status = Files.isRegularFile(file) ? 200 : 404;
				body = status == 200 ? Files.readAllBytes(file) : new byte[0];
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("VendorServer stand-in on 127.0.0.1:80");
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return form;
	}

	static String update(Properties apps, Map<String, String> form) {
		String app = form.get("package") + ".";
		String latestVersion = apps.getProperty(app + "latestVersion");
		if (latestVersion == null) {
			return "{\"error\":1}";
		}
		StringBuilder json = new StringBuilder("{\"error\":0,\"dadta\":{");
		for (String field : FIELDS) {
			String value = apps.getProperty(app + field, "").replace("\\", "\\\\").replace("\"", "\\\"");
			json.append('"').append(field).append("\":\"").append(value).append("\",");
		}
		boolean older = isOlder(String.valueOf(form.get("version")), latestVersion);
		return json.append("\"needUpdate\":\"").append(older ? "1" : "0").append("\"}}").toString();
	}

	/** Compares dotted version numbers part by part, a missing part counting as 0. */
	static boolean isOlder(String version, String latestVersion) {
		String[] a = version.split("\\."), b = latestVersion.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}
}
