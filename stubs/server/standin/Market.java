/*
 * Stand-in for the marketplace server, which can't be had. One server under four names
 * (www.service-host.example, www.marketplace.example, www.market-backend.example: /function45806/...)
 * that keeps sellers, services and their media in memory, as SellerActivity, ServiceActivity,
 * FindServiceActivity and ServiceDetailsActivity send and read them: service_media.php (upload),
 * media/<name> (GET, HEAD), put_seller.php, get_seller.php, put_service.php, get_service.php,
 * service50.json, service50all.json, serviceall.txt, del_service.php and report_problem.php (the
 * reports are appended to market-reports.txt in the state folder). Callers are known by their
 * number and access key from the registration stand-in. Also the users' ratings:
 * backend.example/coinage/rateuser.php (GET "count;sum" of a user, POST a rating of a transaction)
 * and ratings-server.example/coinage/ratings.php ("userid:count:sum" for the user ids posted).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Market {
	static final String[] HOSTS = {"www.service-host.example", "www.marketplace.example", "www.market-backend.example"};
	static final String BASE = "/function45806/";
	static final int PAGE = 50;

	static final Map<String, byte[]> media = new HashMap<>();
	static final Map<String, JSONObject> sellers = new HashMap<>();
	static final Map<String, JSONObject> services = new LinkedHashMap<>();
	/** The time each user last called the server, for the sellers' "online" mark. */
	static final Map<String, Long> lastping = new HashMap<>();
	/** Per user id: {count, sum} of the ratings received. */
	static final Map<String, int[]> ratings = new HashMap<>();
	static final Set<String> ratedTransactions = new HashSet<>();

	static void register() {
		for (String host : HOSTS) {
			StandIn.route(host, BASE + "service_media.php", wrap(Market::putMedia));
			StandIn.route(host, BASE + "media/", wrap(Market::getMedia));
			StandIn.route(host, BASE + "put_seller.php", wrap(Market::putSeller));
			StandIn.route(host, BASE + "get_seller.php", wrap(Market::getSeller));
			StandIn.route(host, BASE + "put_service.php", wrap(Market::putService));
			StandIn.route(host, BASE + "get_service.php", wrap(Market::getService));
			StandIn.route(host, BASE + "service50.json", wrap(e -> newest(e, false)));
			StandIn.route(host, BASE + "service50all.json", wrap(e -> newest(e, true)));
			StandIn.route(host, BASE + "serviceall.txt", wrap(Market::serviceAll));
			StandIn.route(host, BASE + "del_service.php", wrap(Market::delService));
			StandIn.route(host, BASE + "report_problem.php", wrap(Market::reportProblem));
		}
		StandIn.route("backend.example", "/coinage/rateuser.php", wrap(Market::rateUser));
		StandIn.route("ratings-server.example", "/coinage/ratings.php", wrap(Market::ratingsOf));
	}

	interface Handler {
		void handle(HttpExchange e) throws Exception;
	}

	/** The stand-in's handler form; a failure (e.g. a body that is no JSON) answers 500. */
	static HttpHandler wrap(Handler h) {
		return e -> {
			try {
				h.handle(e);
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		};
	}

	/** The registered user calling (number and access key as the app appends them), or null after a 403. */
	static Registration.Account caller(HttpExchange e, Map<String, String> p) throws Exception {
		Registration.Account acct;
		synchronized (Registration.class) {
			acct = Registration.byNumber.get(p.getOrDefault("phonenumber", ""));
		}
		if (acct == null || !acct.accesskey.equals(p.get("accesskey"))) {
			StandIn.reply(e, 403, acct == null ? "number_not_found\n" : "wrong access key\n");
			return null;
		}
		lastping.put(acct.userid, System.currentTimeMillis() / 1000);
		return acct;
	}

	static boolean validName(String name) {
		return name != null && name.matches("[A-Za-z0-9_.-]+") && !name.contains("..");
	}

	static synchronized void putMedia(HttpExchange e) throws Exception {
		byte[] body = StandIn.body(e);
		Map<String, String> p = StandIn.params(e, null);
		if (caller(e, p) == null) return;
		String name = p.get("name");
		if (!validName(name) || body.length == 0) {
			StandIn.reply(e, 400, "bad media\n");
			return;
		}
		media.put(name, body);
		StandIn.reply(e, 200, "ok\n");
	}

	static synchronized void getMedia(HttpExchange e) throws Exception {
		byte[] data = media.get(e.getRequestURI().getPath().substring((BASE + "media/").length()));
		if (data == null) StandIn.reply(e, 404, "no such media\n");
		else if (e.getRequestMethod().equals("HEAD")) {
			e.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			e.sendResponseHeaders(200, -1);
		} else StandIn.reply(e, 200, data);
	}

	/** Body: the seller profile JSON; it is stored under the caller's user id. */
	static synchronized void putSeller(HttpExchange e) throws Exception {
		byte[] body = StandIn.body(e);
		Registration.Account acct = caller(e, StandIn.params(e, null));
		if (acct == null) return;
		JSONObject profile = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject old = sellers.get(acct.userid);
		profile.put("userid", acct.userid);
		if (old != null && old.has("firstservicetime")) profile.put("firstservicetime", old.get("firstservicetime"));
		sellers.put(acct.userid, profile);
		StandIn.reply(e, 200, "ok\n");
	}

	/** Answer: a JSON array with the seller's profile, empty for an unknown seller. */
	static synchronized void getSeller(HttpExchange e) throws Exception {
		Map<String, String> p = StandIn.params(e, null);
		if (caller(e, p) == null) return;
		JSONArray out = new JSONArray();
		JSONObject profile = sellers.get(p.getOrDefault("seller", ""));
		if (profile != null) out.put(profile);
		StandIn.reply(e, 200, out.toString());
	}

	/**
	 * Body: the service JSON, media as comma-joined names. 400 when the id is another seller's, the
	 * seller has no profile yet or a medium was never uploaded; stored with media as arrays.
	 */
	static synchronized void putService(HttpExchange e) throws Exception {
		byte[] body = StandIn.body(e);
		Registration.Account acct = caller(e, StandIn.params(e, null));
		if (acct == null) return;
		JSONObject s = new JSONObject(new String(body, StandardCharsets.UTF_8));
		String id = s.optString("id");
		JSONObject old = services.get(id);
		JSONObject seller = sellers.get(acct.userid);
		if (!id.matches("[0-9a-fA-F]{32}") || (old != null && !old.getString("seller").equals(acct.userid)) || seller == null) {
			StandIn.reply(e, 400, "not accepted\n");
			return;
		}
		for (String key : new String[]{"images", "videos", "documents"}) {
			JSONArray names = new JSONArray();
			for (String name : s.optString(key).split(","))
				if (!name.isEmpty()) {
					if (!media.containsKey(name)) {
						StandIn.reply(e, 400, "missing media " + name + "\n");
						return;
					}
					names.put(name);
				}
			s.put(key, names);
		}
		s.put("seller", acct.userid);
		s.put("rank", old != null ? old.optLong("rank") : 0);
		if (!s.has("blocked")) s.put("blocked", 0);
		if (!seller.has("firstservicetime")) seller.put("firstservicetime", System.currentTimeMillis() / 1000);
		services.put(id, s);
		StandIn.reply(e, 200, "ok\n");
	}

	/** A stored service with what the server knows of its seller, as the lists show it. */
	static JSONObject withSeller(JSONObject s) throws Exception {
		JSONObject out = new JSONObject(s.toString());
		String userid = s.getString("seller");
		JSONObject seller = sellers.get(userid);
		if (seller != null) out.put("sellerfullname", seller.optString("firstname") + " " + seller.optString("lastname"));
		synchronized (Registration.class) {
			Registration.Account a = Registration.byUserid.get(userid);
			if (a != null) {
				out.put("sellerphonenumber", a.number);
				out.put("sellerverified", a.number.startsWith("555") ? 0 : 1);
			}
		}
		int[] r = ratings.getOrDefault(userid, new int[2]);
		out.put("sellerrating", r[0] + ":" + r[1]);
		out.put("lastping", lastping.getOrDefault(userid, 0L));
		return out;
	}

	static boolean callable(JSONObject s) {
		return s.optDouble("voicecallprice", 0) > 0 || s.optDouble("videocallprice", 0) > 0;
	}

	/**
	 * Query: seller, cat (key path prefix), search (comma-separated terms, all must occur), rank
	 * (0 newest, 1 most viewed, 2 cheapest, 3 oldest, 4 most expensive), live, skip, all (blocked
	 * ones too). Body: the impressions "id:time", one a line, each counted for its service.
	 * Answer: up to 50 services, then {"count": n} when more match.
	 */
	static synchronized void getService(HttpExchange e) throws Exception {
		byte[] body = StandIn.body(e);
		Map<String, String> p = StandIn.params(e, null);
		Registration.Account acct = caller(e, p);
		if (acct == null) return;
		for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
			JSONObject s = services.get(line.split(":")[0].trim());
			if (s != null && !s.getString("seller").equals(acct.userid)) s.put("rank", s.optLong("rank") + 1);
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject s : services.values()) {
			if (p.containsKey("seller") && !s.getString("seller").equals(p.get("seller"))) continue;
			if (p.containsKey("cat") && !s.getString("category").startsWith(p.get("cat"))) continue;
			if ("1".equals(p.get("live")) && !callable(s)) continue;
			if (s.optInt("blocked") > 0 && !"1".equals(p.get("all"))) continue;
			boolean match = true;
			for (String term : p.getOrDefault("search", "").toLowerCase().split(","))
				match &= s.toString().toLowerCase().contains(term.trim());
			if (match) found.add(s);
		}
		int rank = Integer.parseInt(p.getOrDefault("rank", "0"));
		Comparator<JSONObject> newest = Comparator.comparingLong(s -> -s.optLong("lastmodified"));
		if (rank == 1) found.sort(Comparator.<JSONObject>comparingLong(s -> -s.optLong("rank")).thenComparing(newest));
		else if (rank == 2) {
			found.removeIf(s -> s.optDouble("hourprice") <= 0);
			found.sort(Comparator.<JSONObject>comparingDouble(s -> s.optDouble("hourprice")).thenComparing(newest));
		} else if (rank == 3) found.sort(newest.reversed());
		else if (rank == 4) found.sort(Comparator.<JSONObject>comparingDouble(s -> -s.optDouble("hourprice"))
				.thenComparingDouble(s -> -s.optDouble("price")).thenComparing(newest));
		else found.sort(newest);
		int skip = Integer.parseInt(p.getOrDefault("skip", "0"));
		JSONArray out = new JSONArray();
		for (int i = skip; i < found.size() && i < skip + PAGE; i++) out.put(withSeller(found.get(i)));
		if (found.size() > skip + PAGE) out.put(new JSONObject().put("count", found.size()));
		StandIn.reply(e, 200, out.toString());
	}

	/** The 50 newest services (all: blocked ones too). */
	static synchronized void newest(HttpExchange e, boolean all) throws Exception {
		if (caller(e, StandIn.params(e, null)) == null) return;
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject s : services.values()) if (all || s.optInt("blocked") <= 0) found.add(s);
		found.sort(Comparator.comparingLong(s -> -s.optLong("lastmodified")));
		JSONArray out = new JSONArray();
		for (int i = 0; i < found.size() && i < PAGE; i++) out.put(withSeller(found.get(i)));
		StandIn.reply(e, 200, out.toString());
	}

	/** The ids of all services, quoted and comma-separated. */
	static synchronized void serviceAll(HttpExchange e) throws Exception {
		if (caller(e, StandIn.params(e, null)) == null) return;
		StringBuilder out = new StringBuilder();
		for (String id : services.keySet()) out.append(out.length() == 0 ? "" : ",").append('\'').append(id).append('\'');
		StandIn.reply(e, 200, out.toString());
	}

	/** Deletes the caller's service id. */
	static synchronized void delService(HttpExchange e) throws Exception {
		Map<String, String> p = StandIn.params(e, null);
		Registration.Account acct = caller(e, p);
		if (acct == null) return;
		JSONObject s = services.get(p.getOrDefault("id", ""));
		if (s == null) StandIn.reply(e, 404, "no such service\n");
		else if (!s.getString("seller").equals(acct.userid)) StandIn.reply(e, 406, "not yours\n");
		else {
			services.remove(s.getString("id"));
			StandIn.reply(e, 200, "ok\n");
		}
	}

	/** Body: "<service id>:<reason>:<reporter>[:note]", appended to market-reports.txt. */
	static synchronized void reportProblem(HttpExchange e) throws Exception {
		String report = new String(StandIn.body(e), StandardCharsets.UTF_8);
		if (caller(e, StandIn.params(e, null)) == null) return;
		if (!services.containsKey(report.split(":")[0])) {
			StandIn.reply(e, 404, "no such service\n");
			return;
		}
		try (Writer w = new FileWriter(new File(StandIn.dir, "market-reports.txt"), true)) {
			w.write(report.replace("\n", " ") + "\n");
		}
		StandIn.reply(e, 200, "ok\n");
	}

	/**
	 * GET ?userid=: the user's ratings as "count;sum". POST rating=<1..5>&transaction=<id>: the
	 * caller rates the user for that transaction, once; the answer is the new "count;sum".
	 */
	static synchronized void rateUser(HttpExchange e) throws Exception {
		byte[] body = StandIn.body(e);
		Map<String, String> p = StandIn.params(e, body);
		Registration.Account acct = caller(e, p);
		if (acct == null) return;
		String userid = p.getOrDefault("userid", "");
		if (e.getRequestMethod().equals("POST")) {
			int stars = Integer.parseInt(p.getOrDefault("rating", "0"));
			String transaction = acct.userid + ":" + p.getOrDefault("transaction", "");
			if (stars < 1 || stars > 5 || userid.equals(acct.userid) || p.getOrDefault("transaction", "").isEmpty()
					|| !ratedTransactions.add(transaction)) {
				StandIn.reply(e, 400, "rating refused\n");
				return;
			}
			int[] r = ratings.computeIfAbsent(userid, k -> new int[2]);
			r[0]++;
			r[1] += stars;
		}
		int[] r = ratings.getOrDefault(userid, new int[2]);
		StandIn.reply(e, 200, r[0] + ";" + r[1] + "\n");
	}

	/** Body: user ids, one a line. Answer: "userid:count:sum" for each. */
	static synchronized void ratingsOf(HttpExchange e) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String userid : new String(StandIn.body(e), StandardCharsets.UTF_8).split("\n")) {
			if (userid.trim().isEmpty()) continue;
			int[] r = ratings.getOrDefault(userid.trim(), new int[2]);
			out.append(userid.trim()).append(':').append(r[0]).append(':').append(r[1]).append('\n');
		}
		StandIn.reply(e, 200, out.toString());
	}
}
