// Stand-in for the account servers (not the real servers): a plain HTTP server on 127.0.0.1 (the
// JDK's com.sun.net.httpserver). It signs its own accounts in through the OAuth paths the sign-on
// client calls, and answers the account-info, base-URL and web-API paths the companion clients
// call. Codes and tokens are its own, issued at random and checked per client and account.
//
// Settings are key=value arguments, or system properties account.<key>; arguments win. Keys: port
// (8480; 0 takes a free one), clientId and clientSecret (the one client it knows: client / secret),
// accounts (name:region,... the accounts it holds: user1:us), user (the account that signs in at
// the browser's sign-in page: the first; a name it does not hold = the user declines), tokenSeconds
// (3600).
// In-process: StandInAccountServer.start(settings), url(), setBrowserUser(name), digest(name),
// log(), stop().
//
// Paths (errors as JSON with the HTTP status; OAuth ones {"error","error_code","error_description"}):
//   GET  /oauth/authorize?response_type=code&client_id&redirect_uri&state...  302 to the redirect
//        URI with a fresh code and the state (with error=access_denied when the user declines)
//   POST /oauth/token        client by HTTP Basic; grant_type authorization_code (code, redirect_uri)
//        or refresh_token (refresh_token) -> access_token, refresh_token, id_token, token_type,
//        expires_in
//   POST /oauth/check-token  client by HTTP Basic; token -> name, digest (stable per account)
//   GET  /oauth/sign-out?client_id&redirect_uri&state  the client's tokens of the browser's account
//        dropped; 302 to the redirect URI with the state
//   GET  /vl/api/v1/mobile/users/me/info   header X-NP-ACCESS-TOKEN -> mAccountId, onlineId, region
//   GET  /asm/v1/apps/me/baseUrls/<key>   Bearer -> url (<server>/api/<key>)
//   GET  /api/<key>/<path>                Bearer -> onlineId, region, path
// Other errors: {"error":{"code":"<n>","message":"..."}}.
package standin.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInAccountServer {

	static final String HOST = "127.0.0.1";

	/** Error codes of the OAuth answers. */
	static final int INVALID_TOKEN = 0x1001, INVALID_REQUEST = 0x1036, UNSUPPORTED_GRANT_TYPE = 0x1038,
			INVALID_REFRESH_TOKEN = 0x103f, ACCESS_DENIED = 0x104a, INVALID_CLIENT = 0x104d;

	private static final class Account {
		final String name, region, accountId, digest;

		Account(String name, String region) {
			this.name = name;
			this.region = region;
			byte[] hash = sha256(name);
			long id = 0;
			for (int i = 0; i < 8; i++) {
				id = (id << 8) | (hash[i] & 0xff);
			}
			this.accountId = Long.toUnsignedString(id);
			this.digest = hex(sha256("digest:" + accountId));
		}
	}

	/** What a code or token was issued for. */
	private static final class Grant {
		final Account account;
		final String clientId, redirectUri, scope;
		final long expires;

		Grant(Account account, String clientId, String redirectUri, String scope, long expires) {
			this.account = account;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
			this.scope = scope;
			this.expires = expires;
		}
	}

	/** An error answer. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String body;

		Failure(int status, String body) {
			super(body);
			this.status = status;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in account server");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();
	private final String clientId, clientSecret;
	private final long tokenMillis;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Grant> codes = new HashMap<>(), accessTokens = new HashMap<>(),
			refreshTokens = new HashMap<>();
	private final List<String> log = new ArrayList<>();
	private volatile String browserUser;

	private StandInAccountServer(Map<String, String> settings) throws IOException {
		clientId = settings.getOrDefault("clientId", "client");
		clientSecret = settings.getOrDefault("clientSecret", "secret");
		tokenMillis = Long.parseLong(settings.getOrDefault("tokenSeconds", "3600")) * 1000L;
		for (String entry : settings.getOrDefault("accounts", "user1:us").split(",")) {
			String[] parts = entry.trim().split(":");
			accounts.put(parts[0], new Account(parts[0], parts.length > 1 ? parts[1] : "us"));
		}
		browserUser = settings.getOrDefault("user", accounts.keySet().iterator().next());
		server = HttpServer.create(new InetSocketAddress(HOST, Integer.parseInt(settings.getOrDefault("port", "8480"))), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts the server the settings describe; the caller stops it. */
	public static StandInAccountServer start(Map<String, String> settings) throws IOException {
		StandInAccountServer standIn = new StandInAccountServer(settings);
		standIn.server.start();
		return standIn;
	}

	/** The value for companionutil.server.url, e.g. http://127.0.0.1:8480. */
	public String url() {
		return "http://" + HOST + ":" + server.getAddress().getPort();
	}

	/** The account that signs in at the browser's sign-in page from now on; null: the user declines. */
	public void setBrowserUser(String name) {
		browserUser = name;
	}

	/** The digest check-token gives for the account. */
	public String digest(String name) {
		return accounts.get(name).digest;
	}

	/** Every line logged so far, oldest first. */
	public synchronized List<String> log() {
		return new ArrayList<>(log);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized void log(String line) {
		log.add(line);
		System.out.println("[stand-in account server] " + line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status;
		String body;
		String location = null;
		try {
			if (path.equals("/oauth/authorize") || path.equals("/oauth/sign-out")) {
				Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
				location = path.endsWith("authorize") ? authorize(query) : signOut(query);
				status = 302;
				body = "";
			} else if (path.equals("/oauth/token") || path.equals("/oauth/check-token")) {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				checkClient(exchange.getRequestHeaders().getFirst("Authorization"));
				body = path.equals("/oauth/token") ? token(form) : checkToken(form);
				status = 200;
			} else {
				body = api(path, exchange.getRequestHeaders().getFirst("X-NP-ACCESS-TOKEN"),
						exchange.getRequestHeaders().getFirst("Authorization"));
				status = 200;
			}
		} catch (Failure f) {
			status = f.status;
			body = f.body;
		}
		log(exchange.getRequestMethod() + " " + path + " -> " + status + (location != null ? " " + location : ""));
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String authorize(Map<String, String> query) throws Failure {
		String redirectUri = query.get("redirect_uri");
		if (!clientId.equals(query.get("client_id")) || redirectUri == null) {
			throw oauthError(400, "invalid_client", INVALID_CLIENT, "unknown client or no redirect URI");
		}
		Account account = (browserUser == null) ? null : accounts.get(browserUser);
		String result;
		if (!"code".equals(query.get("response_type"))) {
			result = "error=unsupported_response_type&error_code=" + INVALID_REQUEST;
		} else if (account == null) {
			result = "error=access_denied&error_code=" + ACCESS_DENIED + "&error_description=" + encode("the user declined");
		} else {
			String code = newToken();
			synchronized (this) {
				codes.put(code, new Grant(account, clientId, redirectUri, query.get("scope"), System.currentTimeMillis() + 600_000L));
			}
			result = "code=" + code;
			log("authorize: code for " + account.name + " (duid " + query.get("duid") + ")");
		}
		return redirectUri + (redirectUri.contains("?") ? "&" : "?") + result + "&state=" + encode(query.getOrDefault("state", ""));
	}

	private synchronized String signOut(Map<String, String> query) throws Failure {
		String redirectUri = query.get("redirect_uri");
		if (!clientId.equals(query.get("client_id")) || redirectUri == null) {
			throw oauthError(400, "invalid_client", INVALID_CLIENT, "unknown client or no redirect URI");
		}
		for (Map<String, Grant> tokens : List.of(accessTokens, refreshTokens)) {
			tokens.values().removeIf(g -> g.clientId.equals(clientId) && g.account.name.equals(browserUser));
		}
		return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "state=" + encode(query.getOrDefault("state", ""));
	}

	private void checkClient(String authorization) throws Failure {
		String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(authorization)) {
			throw oauthError(401, "invalid_client", INVALID_CLIENT, "bad client credentials");
		}
	}

	private synchronized String token(Map<String, String> form) throws Failure {
		Grant grant;
		String refreshToken;
		if ("authorization_code".equals(form.get("grant_type"))) {
			grant = codes.remove(form.getOrDefault("code", ""));
			if (grant == null || grant.expires < System.currentTimeMillis()
					|| !grant.redirectUri.equals(form.get("redirect_uri"))) {
				throw oauthError(400, "invalid_grant", INVALID_REQUEST, "unknown or used code");
			}
			refreshToken = newToken();
			refreshTokens.put(refreshToken, grant);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			refreshToken = form.getOrDefault("refresh_token", "");
			grant = refreshTokens.get(refreshToken);
			if (grant == null) {
				throw oauthError(400, "invalid_grant", INVALID_REFRESH_TOKEN, "unknown refresh token");
			}
		} else {
			throw oauthError(400, "unsupported_grant_type", UNSUPPORTED_GRANT_TYPE, form.get("grant_type"));
		}
		String accessToken = newToken();
		accessTokens.put(accessToken, new Grant(grant.account, grant.clientId, grant.redirectUri, grant.scope,
				System.currentTimeMillis() + tokenMillis));
		log("token (" + form.get("grant_type") + ") for " + grant.account.name);
		return "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":" + tokenMillis / 1000
				+ ",\"refresh_token\":\"" + refreshToken + "\",\"id_token\":\"" + newToken()
				+ "\",\"scope\":\"" + json(grant.scope) + "\"}";
	}

	private String checkToken(Map<String, String> form) throws Failure {
		Grant grant = access(form.get("token"));
		if (grant == null) {
			throw oauthError(401, "invalid_token", INVALID_TOKEN, "unknown or expired token");
		}
		return "{\"name\":\"" + json(grant.account.name) + "\",\"digest\":\"" + grant.account.digest + "\"}";
	}

	private String api(String path, String npToken, String authorization) throws Failure {
		String bearer = (authorization != null && authorization.startsWith("Bearer ")) ? authorization.substring(7) : null;
		if (path.equals("/vl/api/v1/mobile/users/me/info")) {
			Account account = account(npToken);
			return "{\"mAccountId\":\"" + account.accountId + "\",\"onlineId\":\"" + json(account.name)
					+ "\",\"region\":\"" + json(account.region) + "\"}";
		}
		String prefix = "/asm/v1/apps/me/baseUrls/";
		if (path.startsWith(prefix) && path.length() > prefix.length()) {
			account(bearer);
			return "{\"url\":\"" + url() + "/api/" + json(path.substring(prefix.length())) + "\"}";
		}
		if (path.startsWith("/api/")) {
			Account account = account(bearer);
			return "{\"onlineId\":\"" + json(account.name) + "\",\"region\":\"" + json(account.region)
					+ "\",\"path\":\"" + json(path) + "\"}";
		}
		throw new Failure(404, "{\"error\":{\"code\":\"404\",\"message\":\"no such path\"}}");
	}

	private Account account(String token) throws Failure {
		Grant grant = access(token);
		if (grant == null) {
			throw new Failure(401, "{\"error\":{\"code\":\"" + INVALID_TOKEN + "\",\"message\":\"unknown or expired token\"}}");
		}
		return grant.account;
	}

	/** The grant of a live access token, or null; expired ones are dropped. */
	private synchronized Grant access(String token) {
		for (Iterator<Grant> it = accessTokens.values().iterator(); it.hasNext();) {
			if (it.next().expires < System.currentTimeMillis()) {
				it.remove();
			}
		}
		return (token == null) ? null : accessTokens.get(token);
	}

	private static Failure oauthError(int status, String error, int code, String description) {
		return new Failure(status, "{\"error\":\"" + error + "\",\"error_code\":" + code
				+ ",\"error_description\":\"" + json(description) + "\"}");
	}

	private String newToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String json(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			hex.append(String.format("%02x", bytes[i]));
		}
		return hex.toString();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("account.")) {
				settings.put(key.substring("account.".length()), System.getProperty(key));
			}
		}
		for (String arg : args) {
			int equals = arg.indexOf('=');
			settings.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		StandInAccountServer standIn = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		standIn.log("on " + standIn.url() + ", client " + standIn.clientId + ", accounts " + standIn.accounts.keySet()
				+ ", browser user " + standIn.browserUser);
		Thread.currentThread().join();
	}
}
