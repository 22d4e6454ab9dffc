// Stand-in for the company's synchronization web service and its download host, which can't be
// had here: a small HTTP server on the JDK's own server, for the start example and the tests.
// The app's host names stay in its code; the JVM's proxy setting (http.proxyHost, http.proxyPort)
// points them at this server on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers ServerInfo with its current local time, AllItemsByCatalogGuid with the items of the asked
 * catalog modified at or after DateFrom, and any other path with the file of that name from the
 * data file's folder. The data file, an object of catalog GUIDs to arrays of items, is read anew
 * on each request.
 */
public class WebServiceStandIn {

	/** The form in which the app sends the time back as DateFrom. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

	/** Starts the server on 127.0.0.1 at port (0 for any free one) and points the proxy at it. */
	public static HttpServer start(int port, File dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, dataFile));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static void answer(HttpExchange exchange, File dataFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (name.equals("ServerInfo")) {
				JSONObject info = new JSONObject().put("CurrentDateTime", LocalDateTime.now().format(TIME));
				send(exchange, 200, info.toString().getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("AllItemsByCatalogGuid")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				LocalDateTime from = LocalDateTime.parse(query.get("DateFrom"));
				JSONObject catalogs = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
				JSONArray all = catalogs.optJSONArray(query.get("GuidCatalog"));
				JSONArray changed = new JSONArray();
				for (int i = 0; all != null && i < all.length(); i++) {
					JSONObject item = all.getJSONObject(i);
					if (!LocalDateTime.parse(item.getString("Modified")).isBefore(from))
						changed.put(item);
				}
				send(exchange, 200, changed.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(dataFile.getParentFile(), name);
				if (name.isEmpty() || !file.isFile())
					send(exchange, 404, new byte[0]);
				else
					send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
