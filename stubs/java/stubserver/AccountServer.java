/*
 * Stand-in for the Lansavel account server (part of the StubServer program).
 * Form parameters (query or body) in, JSON out; a refusal is 403 "refused". State is kept in memory.
 *   POST /SDK/signin.do          account, password  -> {"ticket", "account"}
 *   POST /SDK/tourist.do         deviceId           -> the same, for the device's tourist account
 *                                                      "@<n>" (made at its first call)
 *   POST /SDK/register.do        account (\w{6,14}), password [, ticket]  -> the same, for a new
 *                                account; a tourist's ticket binds that tourist: it becomes the account
 *   POST /SDK/oauth.do           platform, id       -> the same, for the account "<platform>@<id>"
 *   POST /SDK/modifyPassword.do  ticket, oldPassword, newPassword  -> {"account"}; ends its tickets
 *   GET  /SDK/csPage.do          clientID, token, ticket, servercode  -> an HTML page for a known ticket
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

class AccountServer {

	private static final Map<String, String> passwords = new HashMap<String, String>(); // account -> password
	private static final Map<String, String> tourists = new HashMap<String, String>();  // device id -> account
	private static final Map<String, String> tickets = new HashMap<String, String>();   // ticket -> account
	private static int lastTourist = 0;

	static void register(HttpServer server) {
		handle(server, "/SDK/signin.do", "application/json", p ->
				p.getOrDefault("password", "").equals(passwords.get(p.get("account"))) ? signedIn(p.get("account")) : null);
		handle(server, "/SDK/tourist.do", "application/json", p -> p.get("deviceId") == null ? null
				: signedIn(tourists.computeIfAbsent(p.get("deviceId"), d -> "@" + (++lastTourist))));
		handle(server, "/SDK/oauth.do", "application/json", p -> p.get("platform") == null || p.get("id") == null ? null
				: signedIn(p.get("platform") + "@" + p.get("id")));
		handle(server, "/SDK/register.do", "application/json", p -> {
			String account = p.getOrDefault("account", "");
			if (!account.matches("\\w{6,14}") || passwords.containsKey(account)) {
				return null;
			}
			passwords.put(account, p.getOrDefault("password", ""));
			String tourist = tickets.get(p.getOrDefault("ticket", ""));
			if (tourist != null && tourist.startsWith("@")) {
				tourists.values().remove(tourist);
				tickets.replaceAll((ticket, owner) -> owner.equals(tourist) ? account : owner);
			}
			return signedIn(account);
		});
		handle(server, "/SDK/modifyPassword.do", "application/json", p -> {
			String account = tickets.get(p.getOrDefault("ticket", ""));
			if (account == null || p.get("newPassword") == null
					|| !p.getOrDefault("oldPassword", "").equals(passwords.get(account))) {
				return null;
			}
			passwords.put(account, p.get("newPassword"));
			tickets.values().removeIf(account::equals);
			return "{\"account\":" + StubServer.quote(account) + "}";
		});
		handle(server, "/SDK/csPage.do", "text/html", p -> {
			String account = tickets.get(p.getOrDefault("ticket", ""));
			return account == null ? null
					: "<html><body><h1>Customer service</h1><p>Account " + account + ", server "
							+ p.get("servercode") + "</p></body></html>";
		});
	}

	/** Answers path with answer(params), or 403 "refused" when that is null; one request at a time. */
	private static void handle(HttpServer server, String path, String contentType, Function<Map<String, String>, String> answer) {
		server.createContext(path, exchange -> {
			Map<String, String> params = StubServer.params(exchange);
			String text;
			synchronized (tickets) {
				text = answer.apply(params);
			}
			if (text == null) {
				StubServer.reply(exchange, 403, "text/plain", "refused");
			} else {
				StubServer.reply(exchange, 200, contentType, text);
			}
		});
	}

	private static String signedIn(String account) {
		String ticket = UUID.randomUUID().toString().replace("-", "");
		tickets.put(ticket, account);
		return "{\"ticket\":" + StubServer.quote(ticket) + ",\"account\":" + StubServer.quote(account) + "}";
	}
}
