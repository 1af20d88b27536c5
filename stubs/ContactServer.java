/*
 * Stand-in for the contact server at client.example, which OSInfo asks for the support number.
 * Run: java stubs/ContactServer.java PORT NUMBER. GET /client/getContact answers
 * {"CONTACT_TEL":"NUMBER"}; any other path is 404. JVMs reach it as their HTTP proxy:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class ContactServer {
	public static void main(String[] args) throws Exception {
		byte[] body = ("{\"CONTACT_TEL\":\"" + args[1] + "\"}").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/client/getContact");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream output = exchange.getResponseBody()) {
				if (found) {
					output.write(body);
				}
			}
		});
		server.start();
	}
}
