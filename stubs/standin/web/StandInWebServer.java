/*
 * Stand-in web server (not part of the app): answers the fixed http:// hosts that the app calls and
 * that no machine here reaches. It listens on loopback and is reached as the JVM's HTTP proxy
 * (http.proxyHost / http.proxyPort), so the app keeps its URLs. Each answer is computed from the
 * request and the stand-in data file (places.txt beside this file, see Places).
 *
 * To add an endpoint: write a method (Request) -> Reply in a class of this package and add one
 * route(host, path, ...) line to the table in the static block below.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInWebServer {

	/** One request as the server got it: the host and path the app asked for, its query and body. */
	public static final class Request {
		public final String host;
		public final String path;
		/** Query parameters, URL-decoded; the first value of a name wins. */
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final byte[] body;
		/** Address of the caller, e.g. "127.0.0.1". */
		public final String client;

		Request(String host, String path, String rawQuery, byte[] body, String client) {
			this.host = host;
			this.path = path;
			this.body = body;
			this.client = client;
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					if (pair.isEmpty()) continue;
					int eq = pair.indexOf('=');
					String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
					if (!query.containsKey(name)) query.put(name, value);
				}
			}
		}

		public String get(String name) {
			return query.get(name);
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	/** The answer to one request. */
	public static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply text(int status, String type, String body) {
			return new Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply xml(String body) {
			return text(200, "text/xml", body);
		}

		public static Reply notFound(String why) {
			return text(404, "text/plain", why);
		}
	}

	/** An endpoint: computes the reply to a request. */
	public interface Endpoint {
		Reply answer(Request request) throws Exception;
	}

	private static final Map<String, Endpoint> ROUTES = new LinkedHashMap<String, Endpoint>();

	private static void route(String host, String path, Endpoint endpoint) {
		ROUTES.put(host + path, endpoint);
	}

	// The dispatch table: host + path -> endpoint.
	static {
		// Weather and places
		route("androiddoes.accu-weather.com", "/widget/androiddoes/weather-data.asp", WeatherEndpoints::accuWeather);
		route("widgets.weather-partner.example", "/widget/partner/city-find.asp", WeatherEndpoints::cityFind);
		route("maps.google.com", "/maps/geo", WeatherEndpoints::googleGeocode);
		route("ws.geonames.org", "/findNearbyPostalCodes", WeatherEndpoints::geoNamesPostalCode);
		route("ws.geonames.org", "/findNearbyPlaceName", WeatherEndpoints::geoNamesPlaceName);
		route("geoip.widgets.example", "/", WeatherEndpoints::geoIp);
		// Crash reports
		route("crashes.example", "/submit.php", CrashEndpoints::submit);
		// Licence server, always refuses
		route("license.example", "/unlock", LicenseEndpoints::unlock);
		// Update check
		route("updates.example", "/apps/checkupdate.php", UpdateEndpoints::checkUpdate);
		// Skin server
		route("skinserver.example", "/getskinlist/", SkinEndpoints::list);
		route("skinserver.example", "/downloadthumbnail/", SkinEndpoints::thumbnail);
		route("skinserver.example", "/downloadskin/", SkinEndpoints::skin);
	}

	/** The running server is kept in the system properties, so there is one per JVM even when
	 *  several class loaders (Robolectric sandboxes) load this class. */
	private static final String KEY = "standin.web.server";

	private StandInWebServer() {
	}

	/**
	 * Starts the server unless it runs already, points the JVM's HTTP proxy at it and returns its
	 * port.
	 */
	public static int start() {
		synchronized (System.class) {
			HttpServer server = (HttpServer) System.getProperties().get(KEY);
			if (server == null) {
				try {
					final HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
					created.createContext("/", StandInWebServer::handle);
					created.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stand-in web server");
						t.setDaemon(true);
						return t;
					}));
					// Started from a daemon thread, so its dispatcher thread is a daemon too and
					// never keeps the JVM alive.
					Thread starter = new Thread(created::start);
					starter.setDaemon(true);
					starter.start();
					starter.join();
					server = created;
				} catch (Exception e) {
					throw new IllegalStateException("stand-in web server did not start", e);
				}
				System.getProperties().put(KEY, server);
			}
			int port = server.getAddress().getPort();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			return port;
		}
	}

	/**
	 * Takes the server down; the proxy settings stay, so requests fail as with a server that is
	 * down. start() brings it up again.
	 */
	public static void stop() {
		synchronized (System.class) {
			HttpServer server = (HttpServer) System.getProperties().remove(KEY);
			if (server != null) {
				server.stop(0);
			}
		}
	}

	private static void handle(HttpExchange exchange) {
		Reply reply;
		try {
			URI uri = exchange.getRequestURI();
			// Through a proxy the request line holds the absolute URI.
			String host = uri.getHost();
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			Request request = new Request(host == null ? "" : host.toLowerCase(), path,
				uri.getRawQuery(), readAll(exchange.getRequestBody()),
				exchange.getRemoteAddress().getAddress().getHostAddress());
			Endpoint endpoint = ROUTES.get(request.host + request.path);
			reply = endpoint == null ? Reply.notFound("no endpoint " + request.host + request.path) : endpoint.answer(request);
		} catch (Exception e) {
			reply = Reply.text(500, "text/plain", String.valueOf(e));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} catch (Exception e) {
			// The caller went away
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
