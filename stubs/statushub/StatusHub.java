// Stand-in for the status site that receives CraftPanel's updates: serves POST /update/1.0/index.php
// with the JDK's HTTP server, prints each field of the form and answers one line made from it.
package statushub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StatusHub {
	private final HttpServer server;
	private volatile Map<String, String> lastForm;

	public StatusHub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/update/1.0/index.php", this::receive);
		server.start();
	}

	public Map<String, String> lastForm() {
		return lastForm;
	}

	public void stop() {
		server.stop(0);
	}

	private void receive(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		final Map<String, String> form = new LinkedHashMap<>();
		for (final String field : body.split("&")) {
			final String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println("status update received:");
		form.forEach((name, value) -> System.out.println("  " + name + " = " + value));
		lastForm = form;
		final byte[] answer = ("received status of " + form.get("nome_servidor") + ": " + form.get("jogadores_online") + "/"
				+ form.get("max_jogadores") + " players online\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		new StatusHub(Integer.parseInt(args[0]));
		System.out.println("status hub listening on port " + args[0]);
	}
}
