package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the service's backend: its JSON API (/sws/...), the OAuth sign-in pages (/oauth/...),
 * platform discovery, placeholder images and streams, and the HTTP auth backend RabbitMQ asks
 * (/rabbit/...). All on loopback, from data.json, with the subscriber's state in memory.
 */
public class BackendServer {
	private static final SecureRandom RANDOM = new SecureRandom();
	/** A few bytes standing for every stream (an MP4 "ftyp" box). */
	private static final byte[] STREAM = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

	public final State state;
	public final String baseUrl;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Api api;

	private BackendServer(int port) throws IOException {
		state = new State();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		api = new Api(state, baseUrl);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(18080);
		System.out.println("Demo subscriber: user demo, password demo, parental PIN 1234");
		System.out.println("Backend stand-in ready on " + s.baseUrl);
	}

	/** A request: query and form parameters, cookies and body. */
	static class Req {
		final String path;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();
		final HttpExchange ex;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			parse(ex.getRequestURI().getRawQuery());
			try (InputStream in = ex.getRequestBody()) {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if ("POST".equals(ex.getRequestMethod())) parse(body);
			}
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
				for (String c : h.split("[;,]")) {
					int eq = c.indexOf('=');
					if (eq > 0 && !c.trim().startsWith("$")) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim().replace("\"", ""));
				}
			}
		}

		private void parse(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}

		String p(String name) {
			List<String> l = params.get(name);
			return l == null ? null : l.get(0);
		}

		List<String> all(String name) {
			return params.getOrDefault(name, Collections.emptyList());
		}

		String need(String name) {
			String v = p(name);
			if (v == null) throw new Fail(400, "request.missing-parameter", name);
			return v;
		}

		int num(String name) {
			try {
				return Integer.parseInt(need(name));
			} catch (NumberFormatException e) {
				throw new Fail(400, "request.bad-parameter", name);
			}
		}
	}

	/** An error answer: status code and a ServerErrorResponse body. */
	static class Fail extends RuntimeException {
		final int code;
		final String status;

		Fail(int code, String status, String message) {
			super(message);
			this.code = code;
			this.status = status;
		}
	}

	/** One page of a list, as MoviesListEntity reads it (entityCount 0 = all). */
	static ObjectNode page(List<? extends JsonNode> all, Req r) {
		int offset = r.p("firstEntityOffset") == null ? 0 : r.num("firstEntityOffset");
		int count = r.p("entityCount") == null ? 0 : r.num("entityCount");
		int end = count <= 0 ? all.size() : Math.min(all.size(), offset + count);
		ObjectNode o = State.JSON.createObjectNode().put("totalCount", all.size()).put("offset", offset);
		o.putArray("entities").addAll(all.subList(Math.min(offset, end), end));
		return o;
	}

	static String token() {
		byte[] b = new byte[18];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			synchronized (state) {
				route(r);
			}
		} catch (Fail f) {
			json(ex, f.code, State.JSON.createObjectNode().put("statusMessage", f.status).put("errorMessage", f.getMessage()));
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("/sws/")) {
			String rt = state.accessTokens.get(r.cookies.get("access_token"));
			if (rt == null) throw new Fail(401, "auth-token.invalid", "missing or unknown access token");
			admit(r);
			String deviceId = r.cookies.get("deviceId");
			if (Boolean.TRUE.equals(state.refreshTokens.get(rt)) && deviceId != null) {
				state.pairDevice(deviceId, r.ex.getRequestHeaders().getFirst("X-DalbeniaTv-Device-Name"));
				state.refreshTokens.put(rt, false);
			}
			JsonNode o = api.handle(p.substring(5), r);
			json(r.ex, 200, o == null ? State.JSON.createObjectNode() : o);
		} else if (p.startsWith("/oauth/")) {
			oauth(p.substring(7), r);
		} else if (p.startsWith("/rabbit/")) {
			String answer = p.equals("/rabbit/user") ? rabbitUser(r.p("username"), r.p("password")) : "allow";
			send(r.ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
		} else if (p.equals("/platform.json")) {
			ArrayNode a = State.JSON.createArrayNode();
			ArrayNode uris = a.addObject().put("server_type", "AS").putArray("server_uris");
			uris.addObject().put("protocol", "http").put("uri", baseUrl);
			uris.addObject().put("protocol", "https").put("uri", baseUrl);
			json(r.ex, 200, a);
		} else if (p.startsWith("/img/")) {
			// Every path under /img/ is answered with one of three bundled PNG files, chosen by
			// the folder after /img/: all logos share one image, all chapter images share another,
			// and any other image path, such as a guide cover under /img/epg/, gets the poster
			// image.
			String kind = p.startsWith("/img/logo/") ? "logo" : p.startsWith("/img/chapter/") ? "chapter" : "poster";
			try (InputStream in = BackendServer.class.getResourceAsStream("img/" + kind + ".png")) {
				r.ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
				send(r.ex, 200, "image/png", in.readAllBytes());
			}
		} else if (p.startsWith("/streams/")) {
			send(r.ex, 200, "video/mp4", STREAM);
		} else {
			throw new Fail(404, "not-found", p);
		}
	}

	/** The service's refusals of a signed-in app: its version, the subscription's state, its devices, the country. */
	private void admit(Req r) {
		String version = r.ex.getRequestHeaders().getFirst("X-DalbeniaTv-App-Version");
		if (version != null && compareVersions(version.substring(version.indexOf('#') + 1), state.minimumAppVersion) < 0) {
			throw new Fail(480, "application.incompatible-version", "the oldest version served is " + state.minimumAppVersion);
		}
		if (!"ACTIVE".equals(state.subscriptionState)) throw new Fail(403, "subscription.not-active", state.subscriptionState);
		if (!state.devicesEnabled) throw new Fail(403, "devices-not-enabled", "the subscription serves its set-top boxes only");
		if (!state.permittedCountries.contains(state.deviceCountry)) throw new Fail(403, "country-not-permitted", state.deviceCountry);
	}

	/** Dotted version numbers compared part by part ("1.10" after "1.9"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/** RabbitMQ's login check: the app's user with a valid access token, a set-top box's own account, or the audience-measurement reader's. */
	private String rabbitUser(String user, String password) {
		if (state.data.get("oauth").get("amqpUser").asText().equals(user) && state.accessTokens.containsKey(password)) {
			// the app's events carry the token owner's id as AMQP user-id, which needs this tag
			return "allow impersonator";
		}
		for (JsonNode stb : state.stbAccounts) {
			if (stb.get("amqpUser").asText().equals(user) && stb.get("amqpPassword").asText().equals(password)) return "allow";
		}
		// the audience-measurement side that reads the app's viewing events
		JsonNode reader = state.data.get("audienceMeasurement");
		if (reader.get("amqpUser").asText().equals(user) && reader.get("amqpPassword").asText().equals(password)) return "allow";
		return "deny";
	}

	/** Sign-in pages and the token endpoint (server-api.md 4). */
	private void oauth(String what, Req r) throws IOException {
		JsonNode cfg = state.data.get("oauth");
		switch (what) {
			case "auth":
				if (!cfg.get("clientId").asText().equals(r.p("client_id"))) throw new Fail(400, "invalid_client", "unknown client_id");
				form(r, null);
				return;
			case "login":
				if (!state.subscriber.get("username").asText().equals(r.p("username"))
						|| !state.subscriber.get("password").asText().equals(r.p("password"))) {
					form(r, "Wrong user name or password.");
					return;
				}
				String code = token();
				String pin = r.p("pairing_pin");
				state.codes.put(code, pin != null && !pin.isEmpty());
				String redirect = r.need("redirect_uri");
				r.ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
				send(r.ex, 302, "text/plain", new byte[0]);
				return;
			case "token":
				if (!cfg.get("clientId").asText().equals(r.p("client_id")) || !cfg.get("clientSecret").asText().equals(r.p("client_secret"))) {
					throw new Fail(401, "invalid_client", "wrong client credentials");
				}
				String refresh;
				if ("authorization_code".equals(r.p("grant_type"))) {
					Boolean pair = r.p("code") == null ? null : state.codes.remove(r.p("code"));
					if (pair == null) throw new Fail(401, "invalid_grant", "unknown or used code");
					refresh = token();
					state.refreshTokens.put(refresh, pair);
				} else if ("refresh_token".equals(r.p("grant_type"))) {
					refresh = r.p("refresh_token");
					if (refresh == null || !state.refreshTokens.containsKey(refresh)) throw new Fail(401, "invalid_grant", "unknown refresh token");
				} else {
					throw new Fail(400, "unsupported_grant_type", String.valueOf(r.p("grant_type")));
				}
				String access = token();
				state.accessTokens.put(access, refresh);
				json(r.ex, 200, State.JSON.createObjectNode().put("access_token", access).put("refresh_token", refresh));
				return;
			case "tokeninfo":
				if (!state.accessTokens.containsKey(r.p("access_token"))) throw new Fail(401, "auth-token.invalid", "unknown access token");
				json(r.ex, 200, State.JSON.createObjectNode().put("id", state.subscriber.get("username").asText()));
				return;
			default:
				throw new Fail(404, "not-found", what);
		}
	}

	/** The sign-in form: a GET to "login" carrying the authorize request's fields. */
	private void form(Req r, String error) throws IOException {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body><h1>Sign in</h1>");
		if (error != null) h.append("<p class=\"error\">").append(error).append("</p>");
		h.append("<form method=\"GET\" action=\"login\">");
		for (String k : new String[] {"client_id", "redirect_uri", "pairing_pin", "response_type"}) {
			if (r.p(k) != null) h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(r.p(k))).append("\">");
		}
		h.append("<p><label>User name <input type=\"text\" name=\"username\" value=\"").append(html(r.p("username") == null ? "" : r.p("username")))
				.append("\"></label></p><p><label>Password <input type=\"password\" name=\"password\"></label></p>")
				.append("<p><button type=\"submit\">Sign in</button></p></form></body></html>");
		send(r.ex, 200, "text/html;charset=UTF-8", h.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void json(HttpExchange ex, int code, JsonNode body) throws IOException {
		send(ex, code, "application/json;charset=UTF-8", State.JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (!ex.getResponseHeaders().containsKey("Cache-Control")) ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
