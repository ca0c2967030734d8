// Part of the stand-in for the game's web API: orders, Alipay order signing and Ping++ charges (see
// XDServerService), in memory; it never marks an order paid (billing answers come from the SDK stand-ins).
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PayRoutes {
	private static final String[] ORDER_KEYS = { "appid", "orderid", "ext", "sid", "role_id", "product_id", "paymentType", "subPayment" };
	private final XDStubServer server;
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> charges = new ArrayList<JSONObject>();
	private final byte[] signKey = new byte[32];

	public PayRoutes(XDStubServer s) {
		server = s;
		new SecureRandom().nextBytes(signKey);
		s.route("/v1/orders", this::create);
		s.route("/v1/orders/sign", this::sign);
		s.route("/v1/sdk/pingpp_charge", this::charge);
	}

	/** The orders made so far, oldest first (with orderStr / charge_id once signed / charged). */
	public List<JSONObject> orders() {
		synchronized (server) {
			return new ArrayList<JSONObject>(orders.values());
		}
	}

	public List<JSONObject> charges() {
		synchronized (server) {
			return new ArrayList<JSONObject>(charges);
		}
	}

	/** amount (fen, > 0), appid and the optional keys the SDK sends; answers the order with its id. */
	private void create(XDStubServer.Call c) throws Exception {
		XDStubServer.User u = c.user();
		int amount;
		try {
			amount = Integer.parseInt(c.need("amount"));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			throw new XDStubServer.Failure(400, "invalid_amount", "金额错误");
		}
		c.need("appid");
		JSONObject o = new JSONObject().put("id", String.valueOf(900001 + orders.size())).put("user_id", u.id)
				.put("amount", amount).put("status", "unpaid");
		for (String k : ORDER_KEYS) {
			if (c.p(k).length() > 0) {
				o.put(k, c.p(k));
			}
		}
		orders.put(o.getString("id"), o);
		c.reply(o);
	}

	/** An app-pay order string for the order, signed with this stand-in's own key; env sandbox. */
	private void sign(XDStubServer.Call c) throws Exception {
		JSONObject o = order(c);
		int amount = o.getInt("amount");
		JSONObject biz = new JSONObject().put("out_trade_no", o.getString("id")).put("product_code", "QUICK_MSECURITY_PAY")
				.put("total_amount", amount / 100 + "." + String.format("%02d", amount % 100))
				.put("subject", c.p("subject").length() > 0 ? c.p("subject") : o.optString("orderid", o.getString("id")));
		String unsigned = "app_id=" + enc(o.getString("appid")) + "&biz_content=" + enc(biz.toString())
				+ "&charset=utf-8&method=alipay.trade.app.pay&sign_type=HMAC-SHA256&timestamp="
				+ enc(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&version=1.0";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
		String orderStr = unsigned + "&sign=" + enc(Base64.getEncoder().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8))));
		o.put("orderStr", orderStr);
		c.reply(new JSONObject().put("orderStr", orderStr).put("env", "sandbox"));
	}

	/** A WeChat charge object for the order, unpaid. */
	private void charge(XDStubServer.Call c) throws Exception {
		JSONObject o = order(c);
		long now = System.currentTimeMillis() / 1000;
		String id = "ch_" + random();
		JSONObject wx = new JSONObject().put("prepayId", "wx" + random()).put("nonceStr", random()).put("timeStamp", String.valueOf(now))
				.put("packageValue", "Sign=WXPay");
		JSONObject ch = new JSONObject().put("id", id).put("object", "charge").put("created", now).put("livemode", false)
				.put("paid", false).put("app", c.p("client_id")).put("channel", "wx").put("order_no", o.getString("id"))
				.put("amount", o.getInt("amount")).put("currency", "cny").put("subject", c.p("subject")).put("body", c.p("body"))
				.put("credential", new JSONObject().put("object", "credential").put("wx", wx));
		charges.add(ch);
		o.put("charge_id", id);
		c.reply(ch);
	}

	/** The call's order_id, made by the call's user. */
	private JSONObject order(XDStubServer.Call c) {
		XDStubServer.User u = c.user();
		JSONObject o = orders.get(c.need("order_id"));
		if (o == null || !u.id.equals(o.optString("user_id"))) {
			throw new XDStubServer.Failure(404, "order_not_found", "订单不存在");
		}
		return o;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String random() {
		byte[] b = new byte[12];
		new SecureRandom().nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}
}
