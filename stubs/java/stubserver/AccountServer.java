/*
 * Stand-in for the Lansavel account server (part of the StubServer program).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

class AccountServer {

	static void register(HttpServer server) {
	}
}
