/*
 * Stand-in for the game's crash server (part of the StubServer program).
 * POST /crash keeps the body (device info and log); GET /crash gives back every body kept, in
 * order, each followed by a line "=====".
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class CrashServer {

	private static final List<String> reports = new ArrayList<String>();

	static void register(HttpServer server) {
		server.createContext("/crash", exchange -> {
			synchronized (reports) {
				if ("POST".equals(exchange.getRequestMethod())) {
					reports.add(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
					StubServer.reply(exchange, 200, "text/plain", "ok");
				} else {
					StringBuilder all = new StringBuilder();
					for (String report : reports) {
						all.append(report).append("\n=====\n");
					}
					StubServer.reply(exchange, 200, "text/plain", all.toString());
				}
			}
		});
	}
}
