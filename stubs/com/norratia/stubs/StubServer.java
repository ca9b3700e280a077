/*
 * Stand-in for the servers the SDK talks to, which can't be had here: the product's web API
 * (https://www.norratia.com/api/), the upload credentials endpoint (https://www.sdk-vendor.example/api/auth/sts/),
 * the S3-style store (https://<bucket>.s3.amazonaws.com/ for the two buckets below), and the OAuth and API hosts of
 * Twitter (api.twitter.com), Facebook (graph.facebook.com) and YouTube (accounts.google.com, www.googleapis.com).
 * One HTTPS server on 127.0.0.1:443. The JVM reaches it under the real names through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file) and trusts it through -Djavax.net.ssl.trustStore, the keystore whose key it serves.
 * Answers are computed from the requests; accounts, tokens, uploads and posts are kept in memory.
 */
package com.norratia.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
	static final String VIDEO_BUCKET = "norratia-videos", THUMBNAIL_BUCKET = "norratia-thumbnails";
	static final String JSON = "application/json", FORM = "application/x-www-form-urlencoded", XML = "application/xml";
	static final String[] ERRORS = {"", "username in use", "username too short", "username too long",
			"username has illegal characters", "email in use", "email invalid", "email too long", "password too short",
			"password too long", "incorrect password", "no such account", "invalid password", "reset sent recently"};

	private static StubServer instance;
	/** The server of the system class loader, when this copy was loaded by another one (a Robolectric sandbox). */
	private final Object real;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> objects = new LinkedHashMap<>();
	private final Map<String, List<String>> posts = new HashMap<>();
	private final Map<String, Integer> failing = new HashMap<>();
	private final Map<String, String> answers = new HashMap<>();
	/** token -> {network, account, secret, kind}; kind is "request", "access" or "refresh" */
	private final Map<String, String[]> tokens = new HashMap<>();
	private final Set<String> seenCodes = new HashSet<>();
	/** lower-case username -> {username, email, password} */
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, String> userTokens = new HashMap<>();
	private final Map<String, Long> resets = new HashMap<>();
	/** access key -> {secret key, session token} */
	private final Map<String, String[]> keys = new HashMap<>();
	/** upload id -> "bucket/key", and its parts by number */
	private final Map<String, String> uploads = new HashMap<>();
	private final Map<String, TreeMap<Integer, byte[]>> parts = new HashMap<>();
	/** video id -> app_device_id of the device that asked for it */
	private final Map<String, String> videos = new HashMap<>();
	private final Map<String, String> unclaimed = new HashMap<>();

	private StubServer(Object real) {
		this.real = real;
	}

	public static synchronized StubServer ensureStarted() {
		if (instance != null) {
			return instance;
		}
		try {
			ClassLoader system = ClassLoader.getSystemClassLoader();
			if (StubServer.class.getClassLoader() != system) {
				try {
					Class<?> c = Class.forName(StubServer.class.getName(), true, system);
					return instance = new StubServer(c.getMethod("ensureStarted").invoke(null));
				} catch (ClassNotFoundException e) {
					// not on the system class path: serve from here
				}
			}
			StubServer s = new StubServer(null);
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// sets up the TLS classes now, while the providers are as they are (Robolectric puts Conscrypt first later)
			ssl.createSSLEngine();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", s::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, so that its dispatcher thread is a daemon too
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return instance = s;
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, byte[]> objects() {
		if (real != null) {
			return (Map<String, byte[]>) call("objects");
		}
		synchronized (this) {
			return new LinkedHashMap<>(objects);
		}
	}

	@SuppressWarnings("unchecked")
	public List<String> posts(String network) {
		if (real != null) {
			return (List<String>) call("posts", network);
		}
		synchronized (this) {
			return new ArrayList<>(posts.getOrDefault(network, new ArrayList<>()));
		}
	}

	public String[] issueAccessToken(String network, String account) {
		if (real != null) {
			return (String[]) call("issueAccessToken", network, account);
		}
		synchronized (this) {
			String token = issue(network, account, "access");
			return new String[] {token, tokens.get(token)[2]};
		}
	}

	public void failNext(String pathContains, int times) {
		if (real != null) {
			call("failNext", pathContains, times);
			return;
		}
		synchronized (this) {
			failing.put(pathContains, times);
		}
	}

	/** The next request whose path holds pathContains is answered 200 with this JSON instead. */
	public void answerNext(String pathContains, String json) {
		if (real != null) {
			call("answerNext", pathContains, json);
			return;
		}
		synchronized (this) {
			answers.put(pathContains, json);
		}
	}

	private Object call(String name, Object... args) {
		try {
			for (Method m : real.getClass().getMethods()) {
				if (m.getName().equals(name)) {
					return m.invoke(real, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				answer(ex, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1) {
				send(ex, 500, "text/plain", String.valueOf(e));
			}
		} finally {
			ex.close();
		}
	}

	private void answer(HttpExchange ex, byte[] body) throws Exception {
		Headers h = ex.getRequestHeaders();
		String host = String.valueOf(h.getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String uri = ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		for (Map.Entry<String, Integer> f : failing.entrySet()) {
			if (f.getValue() > 0 && uri.contains(f.getKey())) {
				f.setValue(f.getValue() - 1);
				send(ex, 500, "text/plain", "failing as asked");
				return;
			}
		}
		for (String a : answers.keySet()) {
			if (uri.contains(a)) {
				send(ex, 200, JSON, answers.remove(a));
				return;
			}
		}
		if (host.endsWith(".s3.amazonaws.com")) {
			s3(ex, host.substring(0, host.indexOf(".s3.")), path, query, h, body);
			return;
		}
		Map<String, String> p = form(query);
		String type = String.valueOf(h.getFirst("Content-Type"));
		JSONObject json = type.startsWith(JSON) && body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
		if (type.startsWith(FORM)) {
			p.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		for (Iterator<String> k = json.keys(); k.hasNext();) {
			String name = k.next();
			p.put(name, json.optString(name));
		}
		// OAuth 1 parameters in the Authorization header, or an OAuth 2 bearer token
		String auth = String.valueOf(h.getFirst("Authorization"));
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(auth);
		while (m.find()) {
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		if (auth.startsWith("Bearer ")) {
			p.put("access_token", auth.substring(7).trim());
		}
		switch (host) {
		case "www.norratia.com":
			api(ex, path.replaceFirst("^/api/", ""), p, json);
			break;
		case "www.sdk-vendor.example":
			if (!path.equals("/api/auth/sts/")) {
				send(ex, 404, JSON, "{}");
				break;
			}
			String access = "AKIA" + id(16), secret = id(40), session = id(64);
			keys.put(access, new String[] {secret, session});
			send(ex, 200, JSON, new JSONObject().put("access_key", access).put("secret_key", secret)
					.put("session_token", session).toString());
			break;
		case "api.twitter.com":
			twitter(ex, path, p);
			break;
		case "graph.facebook.com":
			facebook(ex, path, p);
			break;
		case "accounts.google.com":
		case "www.googleapis.com":
			google(ex, path, p);
			break;
		default:
			send(ex, 404, "text/plain", "unknown host " + host);
		}
	}

	private void api(HttpExchange ex, String call, Map<String, String> p, JSONObject json) throws Exception {
		String token = p.getOrDefault("user_token", ""), device = p.getOrDefault("app_device_id", "");
		String[] me = accounts.get(userTokens.get(token));
		JSONObject out = new JSONObject();
		int error = 0;
		switch (call) {
		case "user/validateusername/":
			error = usernameError(p.get("username"));
			break;
		case "user/validateemail/":
			error = emailError(p.get("email"));
			break;
		case "user/create/":
			error = usernameError(p.get("username"));
			error = error != 0 ? error : emailError(p.get("email"));
			error = error != 0 ? error : passwordError(p.get("password"));
			if (error == 0) {
				me = new String[] {p.get("username"), p.get("email"), p.get("password")};
				accounts.put(me[0].toLowerCase(), me);
				signIn(out, me, device);
			}
			break;
		case "user/login/":
			me = find(p.get("email_or_username"));
			error = me == null ? 11 : !me[2].equals(p.get("password")) ? 12 : 0;
			if (error == 0) {
				signIn(out, me, device);
			}
			break;
		case "user/logout/":
			userTokens.remove(token);
			break;
		case "user/resetpassword/":
			me = find(p.get("email_or_username"));
			Long last = me == null ? null : resets.get(me[0].toLowerCase());
			error = me == null ? 11 : last != null && System.currentTimeMillis() - last < 600000 ? 13 : 0;
			if (error == 0) {
				resets.put(me[0].toLowerCase(), System.currentTimeMillis());
			}
			break;
		case "user/changepassword/":
			error = me == null ? 11 : !me[2].equals(p.get("old_password")) ? 10 : passwordError(p.get("new_password"));
			if (error == 0) {
				me[2] = p.get("new_password");
				out.put("username", me[0]).put("email", me[1]).put("user_token", token);
			}
			break;
		case "user/changeemail/":
			error = me == null ? 11 : !me[2].equals(p.get("password")) ? 10 : emailError(p.get("new_email"));
			if (error == 0) {
				me[1] = p.get("new_email");
				out.put("username", me[0]).put("email", me[1]).put("user_token", token);
			}
			break;
		case "video/upload/params/":
			String id = id(16);
			videos.put(id, me == null ? device : "");
			JSONObject params = json.optJSONObject("video_params");
			String key = p.getOrDefault("developer_key", "");
			out.put("video_id", id).put("added_at", new Date().toString()).put("app_id", key).put("app_name", key)
					.put("title", params == null ? "" : params.optString("title"))
					.put("video_bucket_name", VIDEO_BUCKET).put("thumbnail_bucket_name", THUMBNAIL_BUCKET)
					.put("thumbnail_url", "https://" + THUMBNAIL_BUCKET + ".s3.amazonaws.com/" + id + "-thumbnail")
					.put("video_url", "https://www.video-host.example/v/" + id);
			break;
		case "video/upload/completed/":
			id = p.get("video_id");
			if (!videos.containsKey(id) || !objects.containsKey(p.get("video_bucket_name") + "/" + id)) {
				send(ex, 400, JSON, new JSONObject().put("error", "no uploaded video " + id).toString());
				return;
			}
			if (!videos.get(id).isEmpty()) {
				unclaimed.put(id, videos.get(id));
			}
			if (access("YouTube", tokens.get(p.get("access_token")))) {
				record("YouTube", p.get("youtube_title"));
			}
			out.put("video_id", id);
			break;
		default:
			send(ex, 404, JSON, new JSONObject().put("error", "no api call " + call).toString());
			return;
		}
		if (error != 0) {
			out.put("error_code", error).put("error", ERRORS[error]);
		} else if (out.length() == 0) {
			out.put("ok", true);
		}
		send(ex, 200, JSON, out.toString());
	}

	private void signIn(JSONObject out, String[] account, String device) throws Exception {
		String token = id(32);
		userTokens.put(token, account[0].toLowerCase());
		boolean videosToClaim = !device.isEmpty() && unclaimed.containsValue(device);
		unclaimed.values().removeIf(device::equals);
		out.put("username", account[0]).put("email", account[1]).put("user_token", token)
				.put("has_unclaimed_videos", videosToClaim);
	}

	private String[] find(String nameOrEmail) {
		for (String[] a : accounts.values()) {
			if (a[0].equalsIgnoreCase(nameOrEmail) || a[1].equalsIgnoreCase(nameOrEmail)) {
				return a;
			}
		}
		return null;
	}

	private int usernameError(String name) {
		name = name == null ? "" : name;
		return name.length() < 5 ? 2 : name.length() > 15 ? 3 : !name.matches("\\w+") ? 4
				: accounts.containsKey(name.toLowerCase()) ? 1 : 0;
	}

	private int emailError(String email) {
		email = email == null ? "" : email;
		return email.length() > 100 ? 7 : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 6 : find(email) != null ? 5 : 0;
	}

	private static int passwordError(String password) {
		password = password == null ? "" : password;
		return password.length() < 6 ? 8 : password.length() > 30 ? 9 : 0;
	}

	/** S3's REST API with signature version 2, as Uploader signs it. */
	private void s3(HttpExchange ex, String bucket, String key, String query, Headers h, byte[] body) throws Exception {
		if (!bucket.equals(VIDEO_BUCKET) && !bucket.equals(THUMBNAIL_BUCKET)) {
			s3Error(ex, 404, "NoSuchBucket");
			return;
		}
		Matcher auth = Pattern.compile("AWS ([^:]+):(.+)").matcher(String.valueOf(h.getFirst("Authorization")));
		String[] credentials = auth.matches() ? keys.get(auth.group(1)) : null;
		if (credentials == null) {
			s3Error(ex, 403, "InvalidAccessKeyId");
			return;
		}
		if (!credentials[1].equals(h.getFirst("x-amz-security-token"))) {
			s3Error(ex, 403, "InvalidToken");
			return;
		}
		// The string to sign always has an empty Content-MD5 line and only the
		// x-amz-security-token header, whereas S3 signs the request's Content-MD5 there and every
		// x-amz- header sent.
		String toSign = ex.getRequestMethod() + "\n\n" + String.valueOf(h.getFirst("Content-Type")) + "\n" + h.getFirst("Date")
				+ "\nx-amz-security-token:" + credentials[1] + "\n/" + bucket + key + (query == null ? "" : "?" + query);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(credentials[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		if (!Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))).equals(auth.group(2))) {
			s3Error(ex, 403, "SignatureDoesNotMatch");
			return;
		}
		String object = bucket + key;
		Map<String, String> q = form(query);
		String uploadId = q.get("uploadId");
		if (uploadId != null && !object.equals(uploads.get(uploadId))) {
			s3Error(ex, 404, "NoSuchUpload");
		} else if (ex.getRequestMethod().equals("POST") && q.containsKey("uploads")) {
			uploadId = id(32);
			uploads.put(uploadId, object);
			parts.put(uploadId, new TreeMap<>());
			send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InitiateMultipartUploadResult><Bucket>" + bucket
					+ "</Bucket><Key>" + key.substring(1) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
		} else if (ex.getRequestMethod().equals("PUT") && uploadId == null) {
			objects.put(object, body);
			ex.getResponseHeaders().set("ETag", etag(body));
			send(ex, 200, XML, "");
		} else if (ex.getRequestMethod().equals("PUT") && q.containsKey("partNumber")) {
			parts.get(uploadId).put(Integer.valueOf(q.get("partNumber")), body);
			ex.getResponseHeaders().set("ETag", etag(body));
			send(ex, 200, XML, "");
		} else if (ex.getRequestMethod().equals("POST") && uploadId != null) {
			// the parts named in the body, in order, each with the ETag it was given; all but the last of 5 MiB or more
			Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>")
					.matcher(new String(body, StandardCharsets.UTF_8));
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			int last = 0, lastSize = 5242880;
			while (part.find()) {
				byte[] bytes = parts.get(uploadId).get(Integer.parseInt(part.group(1)));
				if (bytes == null || !etag(bytes).equals(part.group(2)) || Integer.parseInt(part.group(1)) <= last) {
					s3Error(ex, 400, bytes == null || !etag(bytes).equals(part.group(2)) ? "InvalidPart" : "InvalidPartOrder");
					return;
				}
				if (lastSize < 5242880) {
					s3Error(ex, 400, "EntityTooSmall");
					return;
				}
				last = Integer.parseInt(part.group(1));
				lastSize = bytes.length;
				joined.write(bytes);
			}
			if (last == 0) {
				s3Error(ex, 400, "MalformedXML");
				return;
			}
			byte[] whole = joined.toByteArray();
			objects.put(object, whole);
			uploads.remove(uploadId);
			parts.remove(uploadId);
			// The ETag of the joined object is the MD5 of the whole here, unlike S3, whose ETag
			// for a multipart object is built from the parts' MD5s and ends in a dash and the part
			// count.
			send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CompleteMultipartUploadResult><Location>https://" + bucket
					+ ".s3.amazonaws.com" + key + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key.substring(1) + "</Key><ETag>"
					+ etag(whole) + "</ETag></CompleteMultipartUploadResult>");
		} else {
			s3Error(ex, 400, "InvalidRequest");
		}
	}

	private void s3Error(HttpExchange ex, int status, String code) throws IOException {
		// Only the Code element is sent; S3's error bodies also carry Message and RequestId.
		send(ex, status, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code></Error>");
	}

	/** Twitter's OAuth 1 token endpoints and the two API calls; the signatures are not checked. */
	private void twitter(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String[] token = tokens.get(p.get("oauth_token"));
		if (path.equals("/oauth/request_token")) {
			String t = issue("Twitter", null, "request");
			send(ex, 200, FORM, "oauth_token=" + t + "&oauth_token_secret=" + tokens.get(t)[2] + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			String verifier = p.get("oauth_verifier");
			if (token == null || !token[3].equals("request") || verifier == null || !seenCodes.add("Twitter " + verifier)) {
				send(ex, 401, "text/plain", "Invalid request token or verifier.");
				return;
			}
			tokens.remove(p.get("oauth_token"));
			String t = issue("Twitter", "account-" + verifier, "access");
			// The screen name is "account-" plus the verifier and the user id is derived from it,
			// e.g. verifier "v1" gives screen_name "account-v1", whereas Twitter names the account
			// that authorised the token.
			send(ex, 200, FORM, "oauth_token=" + t + "&oauth_token_secret=" + tokens.get(t)[2] + "&user_id=" + userId(tokens.get(t))
					+ "&screen_name=" + tokens.get(t)[1]);
		} else if (!access("Twitter", token)) {
			send(ex, 401, JSON, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			send(ex, 200, JSON, new JSONObject().put("screen_name", token[1]).put("id_str", userId(token)).toString());
		} else if (path.equals("/1.1/statuses/update.json") && p.get("status") != null) {
			int n = record("Twitter", p.get("status"));
			// The tweet id is the user id followed by this network's post count, e.g. user id 42
			// on the third post gives "423", not an id of its own as on Twitter.
			send(ex, 200, JSON, new JSONObject().put("id_str", userId(token) + n).put("text", p.get("status")).toString());
		} else {
			send(ex, 404, "text/plain", "no " + path);
		}
	}

	/** Facebook's OAuth 2 code exchange (a form-encoded answer, as scribe's FacebookApi reads it) and the Graph calls. */
	private void facebook(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String[] token = tokens.get(p.get("access_token"));
		if (path.equals("/oauth/access_token")) {
			String code = p.get("code");
			if (code == null || !seenCodes.add("Facebook " + code)) {
				send(ex, 400, JSON, "{\"error\":{\"message\":\"Invalid verification code.\",\"type\":\"OAuthException\"}}");
				return;
			}
			// Only a missing or repeated code is refused; client id, secret and redirect URI go
			// unchecked, and the token never expires despite the expires value, unlike Facebook's
			// endpoint.
			send(ex, 200, FORM, "access_token=" + issue("Facebook", "account-" + code, "access") + "&expires=5183999");
		} else if (!access("Facebook", token)) {
			send(ex, 401, JSON, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}");
		} else if (path.equals("/me")) {
			send(ex, 200, JSON, new JSONObject().put("name", token[1]).put("id", userId(token)).toString());
		} else if (path.equals("/me/feed") && p.get("message") != null) {
			int n = record("Facebook", p.get("message"));
			send(ex, 200, JSON, new JSONObject().put("id", userId(token) + "_" + n).toString());
		} else {
			send(ex, 404, "text/plain", "no " + path);
		}
	}

	/** Google's OAuth 2 token endpoint (code and refresh grants) and YouTube's "my channel". */
	private void google(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String[] token = tokens.get(p.get("access_token"));
		if (path.equals("/o/oauth2/token")) {
			String grant = String.valueOf(p.get("grant_type")), code = p.get("code");
			String[] refresh = tokens.get(p.get("refresh_token"));
			// The reported 3600 seconds is never enforced, as access tokens here do not expire,
			// and client id, secret and redirect URI go unchecked, unlike Google's token endpoint.
			JSONObject out = new JSONObject().put("expires_in", 3600).put("token_type", "Bearer");
			if (grant.equals("authorization_code") && code != null && seenCodes.add("YouTube " + code)) {
				out.put("refresh_token", issue("YouTube", "account-" + code, "refresh"));
				out.put("access_token", issue("YouTube", "account-" + code, "access"));
			} else if (grant.equals("refresh_token") && refresh != null && refresh[3].equals("refresh")) {
				out.put("access_token", issue("YouTube", refresh[1], "access"));
			} else {
				send(ex, 400, JSON, "{\"error\":\"invalid_grant\"}");
				return;
			}
			send(ex, 200, JSON, out.toString());
		} else if (!access("YouTube", token)) {
			send(ex, 401, JSON, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		} else if (path.equals("/youtube/v3/channels")) {
			JSONObject channel = new JSONObject().put("id", userId(token)).put("snippet", new JSONObject().put("title", token[1]));
			// Query parameters such as part are ignored and the answer always holds exactly one
			// channel with only an id and a snippet title, where the YouTube API requires part and
			// returns the parts asked for.
			send(ex, 200, JSON, new JSONObject().put("items", new JSONArray().put(channel)).toString());
		} else {
			send(ex, 404, "text/plain", "no " + path);
		}
	}

	private String issue(String network, String account, String kind) {
		String token = network.toLowerCase() + "-" + id(24);
		tokens.put(token, new String[] {network, account, network.equals("Twitter") ? id(32) : "", kind});
		return token;
	}

	private static boolean access(String network, String[] token) {
		return token != null && token[0].equals(network) && token[3].equals("access");
	}

	private int record(String network, String text) {
		List<String> list = posts.computeIfAbsent(network, k -> new ArrayList<>());
		list.add(text);
		return list.size();
	}

	private static String userId(String[] token) {
		// Ids are the account name's hash code with the sign bit cleared, so one name always gives
		// the same id on every network, e.g. for Twitter, Facebook and YouTube alike.
		return Integer.toString(token[1].hashCode() & 0x7fffffff);
	}

	private String id(int length) {
		StringBuilder s = new StringBuilder();
		while (s.length() < length) {
			s.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		}
		return s.toString();
	}

	private static String etag(byte[] bytes) throws Exception {
		StringBuilder s = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			s.append(String.format("%02x", b));
		}
		return s.append('"').toString();
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
