/*
 * 更新服务器替身（stand-in）：代替商城后台，只在本机(localhost)上运行，供测试和启动使用。
 * 对检查地址 /checkUpdate 的请求回答 {"data":{"versionCode","updateLog","url","updateType"}}，
 * 在该 APK 的路径上提供文件（带 Content-Length），其余路径一律 404。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class UpdateServer {
	private final HttpServer server;

	public UpdateServer(int port, int versionCode, int updateType, String updateLog, File apk) throws Exception {
		String apkPath = "/" + apk.getName();
		String check = new JSONObject().put("data", new JSONObject()
				.put("versionCode", versionCode)
				.put("updateLog", updateLog)
				.put("url", "http://localhost:" + port + apkPath)
				.put("updateType", updateType)).toString();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/checkUpdate")) {
				send(exchange, 200, check.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(apkPath) && apk.isFile()) {
				send(exchange, 200, Files.readAllBytes(apk.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
