/* Stand-in for the game's server, which is not rebuilt here: answers the server time
 * (getfulltime.php) and redeems the codes listed in stubs/redeem-codes.txt (redeem.php),
 * each code once. Run alone: java -cp target/classes gameserver.GameServer */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class GameServer {

	public static HttpServer start(int port, Path codesFile) throws IOException {
		Map<String, Integer> coins = new HashMap<String, Integer>();
		for (String line : Files.readAllLines(codesFile)) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2) {
				coins.put(parts[0], Integer.parseInt(parts[1]));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gamesetting/tools/getfulltime.php", exchange -> answer(exchange,
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		server.createContext("/gamesetting/promo/redeem.php", exchange -> {
			String code = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("code=")) {
					code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
				}
			}
			Integer n = coins.remove(code); // one request at a time: the server has no executor
			answer(exchange, "[param1," + (n == null ? 0 : n) + "]");
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(80, Paths.get("stubs/redeem-codes.txt"));
		System.out.println("game server stand-in on http://127.0.0.1:80/");
	}
}
