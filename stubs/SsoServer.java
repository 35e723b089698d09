// A stand-in for the SSO server, which this project does not have: it is not the real server.
// It issues random tickets and checks them, on the JDK's own HTTP server: java stubs/SsoServer.java 8081
//   POST /newTicket.do, token=userId,userIp: a new ticket for that user (an empty body for an empty user id)
//   POST /ticket.do, token=ticket,clientIp,userIp: userId,ticket for a ticket it issued, else an empty body
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoServer {

	// ticket -> userId
	static Map<String, String> users = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/newTicket.do", exchange -> {
			String userId = token(exchange)[0];
			String ticket = "";
			if (!userId.isEmpty()) {
				ticket = UUID.randomUUID().toString();
				users.put(ticket, userId);
			}
			answer(exchange, ticket);
		});
		server.createContext("/ticket.do", exchange -> {
			String ticket = token(exchange)[0];
			String userId = users.get(ticket);
			answer(exchange, userId == null ? "" : userId + "," + ticket);
		});
		server.start();
		System.out.println("SSO server stand-in on http://localhost:" + args[0] + "/");
	}

	// the form field token, split at its commas
	static String[] token(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			if (field.startsWith("token=")) {
				return URLDecoder.decode(field.substring(6), "UTF-8").split(",", -1);
			}
		}
		return new String[] { "" };
	}

	static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
