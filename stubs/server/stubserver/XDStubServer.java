// Stand-in for the game's web API (accounts, tokens, third-party logins, verification codes, real
// name, captcha, avatars, app configuration) so that the SDK can run against loopback in tests and
// the example. Not a rebuild of any real server: in-memory state, JSON replies, errors as HTTP 4xx
// with {"error", "error_description"}. Paths and fields are those the SDK sends (see XDLoginService).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class XDStubServer {
	/** A handler for one path; PayRoutes and the like add theirs with {@link #route}. */
	public interface Route {
		void handle(Call c) throws Exception;
	}

	/** Thrown by a route to answer an HTTP error {"error", "error_description"}. */
	public static class Failure extends RuntimeException {
		final int status;
		final String error;

		public Failure(int status, String error, String description) {
			super(description);
			this.status = status;
			this.error = error;
		}
	}

	public static class User {
		public String id, name, site, password = "", phone = "", realName = "", idCard = "", tapId, tapName;
		public int authState;
		public boolean twoStep, upgraded;
		public int wrongPasswords;
		public JSONObject tapToken;

		public JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject().put("id", id).put("name", name).put("site", site).put("xd_id", id)
					.put("tmp_to_xd", upgraded).put("phone", phone).put("authoriz_state", authState);
			if (authState > 0) {
				o.put("userInfo", new JSONObject().put("mobile", phone).put("fullName", realName).put("idCardNumber", idCard));
			}
			if (tapId != null) {
				o.put("taptap_id", tapId).put("taptap_nickname", tapName);
			}
			return o;
		}
	}

	/** One request: its parameters from query, form and JSON body alike. */
	public class Call {
		public final HttpExchange ex;
		public final String path;
		public final JSONObject params;
		String sid;

		Call(HttpExchange ex, String path, JSONObject params) {
			this.ex = ex;
			this.path = path;
			this.params = params;
			Matcher m = Pattern.compile("(?:^|;\\s*)sid=([^;]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			sid = m.find() ? m.group(1) : null;
		}

		public String p(String name) {
			return params.optString(name);
		}

		public String need(String name) {
			String v = p(name);
			if (v.length() == 0) {
				throw new Failure(400, "invalid_request", "缺少参数 " + name);
			}
			return v;
		}

		/** The user of the access_token parameter (a guest's id is its token). */
		public User user() {
			User u = userByToken(p("access_token"));
			if (u == null) {
				throw new Failure(401, "invalid_token", "登录已失效，请重新登录");
			}
			return u;
		}

		public void reply(JSONObject body) throws IOException {
			reply(200, body);
		}

		public void reply(int status, JSONObject body) throws IOException {
			send(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
		}

		public void send(int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}

		/** The web session of this call, made (with its cookie) when absent. */
		Map<String, String> session() {
			if (sid == null || !sessions.containsKey(sid)) {
				sid = random(16);
				sessions.put(sid, new HashMap<String, String>());
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
			}
			return sessions.get(sid);
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

	private HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, JSONObject> apps = new HashMap<String, JSONObject>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>(); // token -> user id
	private final Map<String, String> identities = new HashMap<String, String>(); // provider:id -> user id
	private final Map<String, String> refreshTokens = new HashMap<String, String>(); // -> provider:id
	private final Map<String, String> oauthCodes = new HashMap<String, String>(); // -> provider:id
	private final Set<String> usedCodes = new HashSet<String>();
	private final Map<String, String> phoneCodes = new HashMap<String, String>(); // phone -> last code
	private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
	private final Map<String, String> tickets = new HashMap<String, String>(); // auto-login URL ticket -> user id
	private final List<JSONObject> configReports = new ArrayList<JSONObject>();
	private final List<JSONObject> diagnostics = new ArrayList<JSONObject>();
	public final PayRoutes pay = new PayRoutes(this);
	private String lastCaptcha;
	private int userCount;

	// ---------------- test-facing API ----------------

	public static XDStubServer start() throws IOException {
		XDStubServer s = new XDStubServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.http.createContext("/", ex -> s.dispatch(ex));
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void route(String path, Route r) {
		routes.put(path, r);
	}

	/** What appid_info answers for clientId: config over the no-check defaults. */
	public synchronized void registerApp(String clientId, JSONObject config) throws JSONException {
		JSONObject app = new JSONObject().put("need_login_shiming", 0).put("need_register_shiming", 0)
				.put("need_charge_shiming", 0).put("need_bind_mobile", 0).put("anti_addiction", 0);
		for (Iterator<String> k = config.keys(); k.hasNext();) {
			String key = k.next();
			app.put(key, config.get(key));
		}
		apps.put(clientId, app);
	}

	/** An account (site "1"); returns its user id. */
	public synchronized String addUser(String username, String password, String mobile, boolean twoStep) {
		if (byName(username) != null) {
			throw new IllegalArgumentException("exists: " + username);
		}
		User u = newUser("1", username);
		u.password = password;
		u.phone = mobile == null ? "" : mobile;
		u.twoStep = twoStep;
		return u.id;
	}

	public synchronized String lastCode(String phone) {
		return phoneCodes.get(phone);
	}

	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	public synchronized List<JSONObject> configReports() {
		return new ArrayList<JSONObject>(configReports);
	}

	public synchronized List<JSONObject> diagnostics() {
		return new ArrayList<JSONObject>(diagnostics);
	}

	/** A one-time WeChat authorization code for that openid (as the WeChat page would give). */
	public synchronized String wxCode(String openid) {
		String code = random(16);
		oauthCodes.put(code, "wx:" + openid);
		return code;
	}

	/** A one-time Apple authorization code for that Apple user id. */
	public synchronized String appleCode(String sub) {
		String code = random(16);
		oauthCodes.put(code, "apple:" + sub);
		return code;
	}

	/** A web session logged in as that user (the value of cookie "sid"), as a web login leaves. */
	public synchronized String webSession(String username) {
		String sid = random(16);
		Map<String, String> s = new HashMap<String, String>();
		s.put("user", byName(username).id);
		sessions.put(sid, s);
		return sid;
	}

	/** The user JSON the SDK gets, by id or account name; null when unknown. */
	public synchronized JSONObject user(String idOrName) throws JSONException {
		User u = users.containsKey(idOrName) ? users.get(idOrName) : byName(idOrName);
		return u == null ? null : u.toJson();
	}

	public synchronized User userByToken(String token) {
		String id = tokens.get(token);
		return id == null ? null : users.get(id);
	}

	// ---------------- routes ----------------

	private XDStubServer() {
		route("/v3/sdk/appid_info", c -> c.reply(app(c)));
		route("/v1/check/config", c -> {
			configReports.add(c.params);
			c.reply(new JSONObject().put("code", 200));
		});
		route("/check.php", c -> {
			diagnostics.add(c.params);
			c.send(200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
		});
		route("/users/login", this::login);
		route("/users/registerService", this::register);
		route("/users/session", c -> {
			String id = c.sid == null || !sessions.containsKey(c.sid) ? null : sessions.get(c.sid).get("user");
			if (id == null || !users.containsKey(id)) {
				throw new Failure(401, "not_logged_in", "未登录");
			}
			c.reply(signIn(c, users.get(id)));
		});
		route("/users/auto_login", c -> {
			String id = tickets.get(c.p("ticket"));
			if (id == null) {
				throw new Failure(400, "invalid_ticket", "链接已失效");
			}
			c.session().put("user", id);
			c.ex.getResponseHeaders().set("Location", c.p("redirect").length() > 0 ? c.p("redirect") : "/");
			c.send(302, "text/plain", new byte[0]);
		});
		route("/v1/authorizations/guest", c -> {
			app(c);
			User u = newUser("", "游客");
			tokens.put(u.id, u.id);
			c.reply(new JSONObject().put("access_token", u.id).put("user_id", u.id));
		});
		route("/v1/authorizations/weixin", c -> c.reply(oauth(c, "wx", "8")));
		route("/v1/authorizations/apple", c -> c.reply(oauth(c, "apple", "10")));
		route("/v1/authorizations/qq", c -> {
			c.need("qq_access_token");
			c.reply(signIn(c, identity("qq", c.need("openid"), "3")));
		});
		route("/v1/authorizations/taptap", c -> {
			User u = identity("tap", checkMac(c), "9");
			setTap(u, c);
			c.reply(signIn(c, u));
		});
		route("/v1/user/bind_taptap", c -> {
			User u = c.user();
			String id = identities.get("tap:" + checkMac(c));
			if (id != null && !id.equals(u.id)) {
				throw new Failure(400, "already_bound", "该TapTap账号已绑定其他账号");
			}
			identities.put("tap:" + c.p("kid"), u.id);
			setTap(u, c);
			c.reply(u.toJson());
		});
		route("/v1/user", c -> c.reply(c.user().toJson()));
		route("/v1/user/auto_login_url", c -> {
			String ticket = random(16);
			tickets.put(ticket, c.user().id);
			c.reply(new JSONObject().put("url", url() + "/users/auto_login?ticket=" + ticket));
		});
		route("/v1/sdk/game_name", c -> c.reply(new JSONObject().put("name", app(c).optString("game_name", c.p("client_id")))));
		route("/v1/authorizations/get_mobile_verify_code", this::verifyCode);
		route("/v1/user/user_fcm_set", c -> {
			User u = c.user();
			realName(u, c);
			c.reply(u.toJson());
		});
		route("/v1/user/bind_mobile", c -> {
			User u = c.user();
			u.phone = checkCode(c);
			c.reply(u.toJson());
		});
		route("/v2/user/bind_mobile_and_shiming", c -> {
			User u = c.user();
			String phone = checkCode(c);
			realName(u, c);
			u.phone = phone;
			c.reply(u.toJson());
		});
		route("/v2/user/getTapToken", c -> {
			User u = c.user();
			if (u.tapToken == null) {
				throw new Failure(400, "no_taptap", "未绑定TapTap账号");
			}
			c.reply(u.tapToken);
		});
		route("/v2/user/getShimingInfo", c -> {
			User u = c.user();
			String data = new JSONObject().put("realname", u.realName).put("realid", u.idCard).toString();
			c.reply(new JSONObject().put("encrypted_data", Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8))));
		});
		route("/security/captcha/refresh", c -> {
			lastCaptcha = String.valueOf(1000 + RANDOM.nextInt(9000));
			c.session().put("captcha", lastCaptcha);
			c.send(200, "image/png", png(lastCaptcha, 0x336699));
		});
		route("/ucenter/avatar.php", c -> {
			if (!users.containsKey(c.p("uid"))) {
				throw new Failure(404, "not_found", "用户不存在");
			}
			c.send(200, "image/png", png("", 0x808080 | c.p("uid").hashCode() & 0x7f7f7f));
		});
	}

	private JSONObject app(Call c) throws JSONException {
		JSONObject app = apps.get(c.p("client_id"));
		if (app == null) {
			throw new Failure(400, "invalid_client", "应用不存在: " + c.p("client_id"));
		}
		return app;
	}

	/** Password login; wrong passwords three times in a row ask for the captcha, two-step users for the SMS code. */
	private void login(Call c) throws Exception {
		app(c);
		User u = byName(c.need("username"));
		if (u == null) {
			throw new Failure(400, "invalid_grant", "用户名或密码错误");
		}
		if (u.wrongPasswords >= 3) {
			String answer = c.session().remove("captcha");
			if (c.p("captcha").length() == 0 || !c.p("captcha").equals(answer)) {
				c.reply(400, new JSONObject().put("error", "need_captcha").put("error_description", "请输入正确的验证码").put("needCaptcha", true));
				return;
			}
		}
		if (!u.password.equals(c.p("password"))) {
			u.wrongPasswords++;
			throw new Failure(400, "invalid_grant", "用户名或密码错误");
		}
		u.wrongPasswords = 0;
		if (u.twoStep) {
			if (c.p("code").length() == 0) {
				String masked = u.phone.length() > 7 ? u.phone.substring(0, 3) + "****" + u.phone.substring(7) : u.phone;
				c.reply(400, new JSONObject().put("error", "need_twoauth").put("error_description", "请输入短信验证码")
						.put("needTwoauth", true).put("user_id", u.id).put("mobile", masked));
				return;
			}
			if (!c.p("code").equals(phoneCodes.get(u.phone))) {
				throw new Failure(400, "验证码错误", "验证码错误");
			}
			phoneCodes.remove(u.phone);
		}
		c.reply(signIn(c, u));
	}

	private void register(Call c) throws Exception {
		app(c);
		String name = c.need("username"), password = c.need("password");
		if (byName(name) != null) {
			throw new Failure(400, "username_taken", "用户名已存在");
		}
		if (password.length() < 6) {
			throw new Failure(400, "invalid_password", "密码至少6位");
		}
		String phone = "";
		if (c.params.has("mobile")) {
			phone = checkCode(c);
			for (User o : users.values()) {
				if (phone.equals(o.phone)) {
					throw new Failure(400, "mobile_taken", "该手机号已注册");
				}
			}
		} else if (!password.equals(c.p("password_confirmation"))) {
			throw new Failure(400, "invalid_password", "确认密码不相同");
		}
		User u = newUser("1", name);
		u.password = password;
		u.phone = phone;
		c.reply(signIn(c, u));
	}

	/** WeChat or Apple: a one-time code, or the refresh token given at an earlier login. */
	private JSONObject oauth(Call c, String provider, String site) throws JSONException {
		String identity;
		if (c.p("refresh_token").length() > 0) {
			identity = refreshTokens.get(c.p("refresh_token"));
			if (identity == null) {
				throw new Failure(400, "invalid_grant", "授权已失效，请重新登录");
			}
		} else {
			String code = c.need("code");
			if (!usedCodes.add(code)) {
				throw new Failure(400, "invalid_grant", "授权码已使用");
			}
			identity = oauthCodes.remove(code);
			if (identity == null) {
				throw new Failure(400, "invalid_grant", "授权码无效");
			}
		}
		JSONObject t = signIn(c, identity(provider, identity.substring(identity.indexOf(':') + 1), site));
		refreshTokens.put(t.getString("refresh_token"), identity);
		return t;
	}

	/** The user of one third-party identity, made at its first login. */
	private User identity(String provider, String id, String site) {
		String key = provider + ":" + id;
		User u = users.get(identities.get(key));
		if (u == null) {
			u = newUser(site, provider + "_" + id.substring(0, Math.min(6, id.length())));
			identities.put(key, u.id);
		}
		return u;
	}

	/** Checks the MAC Authorization header with the body's mac_key; returns the token id (kid). */
	private String checkMac(Call c) throws Exception {
		Map<String, String> h = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(String.valueOf(c.ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			h.put(m.group(1), m.group(2));
		}
		String kid = c.need("kid");
		Mac mac = Mac.getInstance(c.p("mac_algorithm").contains("256") ? "HmacSHA256" : "HmacSHA1");
		mac.init(new SecretKeySpec(c.need("mac_key").getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
		String text = h.get("ts") + "\n" + h.get("nonce") + "\nPOST\n" + c.path + "\n";
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		if (!kid.equals(h.get("id")) || !expected.equals(h.get("mac"))) {
			throw new Failure(401, "invalid_mac", "TapTap授权无效");
		}
		return kid;
	}

	private void setTap(User u, Call c) throws JSONException {
		u.tapId = c.p("kid");
		u.tapName = "TapTap用户" + u.tapId.substring(0, Math.min(6, u.tapId.length()));
		u.tapToken = new JSONObject().put("kid", u.tapId).put("access_token", c.p("tap_access_token"))
				.put("token_type", c.p("token_type")).put("mac_key", c.p("mac_key")).put("mac_algorithm", c.p("mac_algorithm"));
	}

	/** A fresh token for u; a guest_token (guest upgrade) moves that guest onto u. */
	private JSONObject signIn(Call c, User u) throws JSONException {
		User guest = userByToken(c.p("guest_token"));
		if (guest != null && "".equals(guest.site) && guest != u) {
			users.remove(guest.id);
			tokens.values().removeAll(Collections.singleton(guest.id));
			u.upgraded = true;
			if (u.authState == 0 && guest.authState > 0) {
				u.authState = guest.authState;
				u.realName = guest.realName;
				u.idCard = guest.idCard;
			}
			if (u.phone.length() == 0) {
				u.phone = guest.phone;
			}
		}
		String token = random(20);
		tokens.put(token, u.id);
		return new JSONObject().put("access_token", token).put("token_type", "bearer").put("user_id", u.id)
				.put("expires_in", 7200).put("refresh_token", random(20));
	}

	/** Issues a six-digit code for the phone (type login: the user's own phone). */
	private void verifyCode(Call c) throws Exception {
		String type = c.need("type"), phone;
		if ("login".equals(type)) {
			User u = users.get(c.need("user_id"));
			if (u == null || u.phone.length() == 0) {
				throw new Failure(400, "invalid_user", "该账号未绑定手机");
			}
			phone = u.phone;
		} else {
			phone = c.need("mobile");
			if (!phone.matches("\\d{6,15}")) {
				throw new Failure(400, "invalid_mobile", "手机号格式错误");
			}
			if (!"register".equals(type)) {
				c.user();
			}
		}
		phoneCodes.put(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
		c.reply(new JSONObject().put("status", true));
	}

	/** The code issued last for the call's mobile, used up; returns the mobile. */
	private String checkCode(Call c) {
		String phone = c.need("mobile");
		if (c.p("code").length() == 0 || !c.p("code").equals(phoneCodes.get(phone))) {
			throw new Failure(400, "invalid_code", "验证码错误");
		}
		phoneCodes.remove(phone);
		return phone;
	}

	private void realName(User u, Call c) {
		String name = c.p("realname").trim(), id = c.p("realid").trim();
		if (name.length() < 2 || (id.length() != 15 && id.length() != 18)) {
			throw new Failure(400, "invalid_identity", "请输入有效身份信息");
		}
		u.realName = name;
		u.idCard = id;
		u.authState = 1;
	}

	// ---------------- plumbing ----------------

	private User newUser(String site, String name) {
		User u = new User();
		// a guest's id is also its token (the SDK tells guests by token == id)
		u.id = site.length() == 0 ? random(12) : String.valueOf(10001 + userCount++);
		u.site = site;
		u.name = name;
		users.put(u.id, u);
		return u;
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if ("1".equals(u.site) && u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			JSONObject params = new JSONObject();
			parse(ex.getRequestURI().getRawQuery(), params);
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			if (body.startsWith("{")) {
				JSONObject json = new JSONObject(body);
				for (Iterator<String> k = json.keys(); k.hasNext();) {
					String key = k.next();
					params.put(key, json.get(key));
				}
			} else {
				parse(body, params);
			}
			Call c = new Call(ex, path, params);
			synchronized (this) {
				Route r = routes.get(path);
				try {
					if (r == null) {
						throw new Failure(404, "not_found", "接口不存在: " + path);
					}
					r.handle(c);
				} catch (Failure f) {
					c.reply(f.status, new JSONObject().put("error", f.error).put("error_description", f.getMessage()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				byte[] b = new JSONObject().put("error", "server_error").put("error_description", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void parse(String form, JSONObject into) throws Exception {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/** A PNG of the digits of text (3x5 cells scaled 4x) on a white ground, or of color alone. */
	static byte[] png(String text, int color) throws IOException {
		int w = Math.max(32, text.length() * 16 + 8), h = 32;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int rgb = text.isEmpty() ? color : 0xffffff;
				int i = (x - 4) / 16, cx = (x - 4) % 16 / 4, cy = (y - 6) / 4;
				if (!text.isEmpty() && x >= 4 && i < text.length() && cx < 3 && y >= 6 && cy < 5
						&& DIGITS[text.charAt(i) - '0'].charAt(cy * 3 + cx) == '1') {
					rgb = color;
				}
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(t);
		out.write(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(OutputStream out, int v) throws IOException {
		out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}
}
