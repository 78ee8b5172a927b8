/*
 * Stand-in for the game's push server (part of the StubServer program).
 * GET  /androidpush?monetId=N answers {"msg": ...} with the next message queued for N, or {}.
 * POST /androidpush with monetId and msg (query or form) queues one.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

class PushServer {

	private static final Map<String, Queue<String>> queues = new HashMap<String, Queue<String>>();

	static void register(HttpServer server) {
		server.createContext("/androidpush", exchange -> {
			Map<String, String> params = StubServer.params(exchange);
			String monetId = params.get("monetId");
			if (monetId == null) {
				StubServer.reply(exchange, 400, "application/json", "{\"error\":\"monetId missing\"}");
				return;
			}
			synchronized (queues) {
				Queue<String> queue = queues.computeIfAbsent(monetId, k -> new ArrayDeque<String>());
				if ("POST".equals(exchange.getRequestMethod())) {
					queue.add(params.getOrDefault("msg", ""));
					StubServer.reply(exchange, 200, "application/json", "{\"queued\":" + queue.size() + "}");
				} else {
					String msg = queue.poll();
					StubServer.reply(exchange, 200, "application/json",
							msg == null ? "{}" : "{\"msg\":" + StubServer.quote(msg) + "}");
				}
			}
		});
	}
}
