/*
 * Stand-in for the app's push server, which can't be had: it keeps the device token (Firebase) each
 * user's app sends with its sync (get_xmpp_ids_gcs_v2.php, see Registration) and turns the push requests
 * the app sends for another user (push.example and push-host.example, send_push_notification_plus.php)
 * into the Firebase message that user's device gets: appended, as one line of URL-encoded data fields,
 * to fcm-<token>.txt in the state folder (the device's message inbox). The tokens are kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.Map;

public class Push {
	/** User id -> the device token its app sent last. */
	static final Map<String, String> tokens = new HashMap<>();

	static void register() {
		StandIn.route("push.example", "/xmpp/send_push_notification_plus.php", Push::send);
		StandIn.route("push-host.example", "/xmpp/send_push_notification_plus.php", Push::send);
	}

	static synchronized void token(String userid, String token) {
		if (token != null && !token.isEmpty()) tokens.put(userid, token);
	}

	/**
	 * Query: useridreceiver, useridsender, noteid, price; body: the text. A text "CALL<room><0|1>" rings
	 * (body=CALL, roomname, hasVideo, the caller's number and the server's time); a text with a note id
	 * and alertpost=1 is only shown (notification body); any other text is a message for the receiver's
	 * app (note, with sender_jid). Answer "ok", or "no_token" when the receiver's device has none.
	 */
	static synchronized void send(HttpExchange e) throws IOException {
		if (e.getRequestHeaders().getFirst("Authorization") == null) {
			StandIn.reply(e, 401, "");
			return;
		}
		String text = new String(StandIn.body(e), StandardCharsets.UTF_8);
		Map<String, String> p = StandIn.params(e, null);
		String token = tokens.get(p.getOrDefault("useridreceiver", ""));
		if (token == null) {
			StandIn.reply(e, 200, "no_token\n");
			return;
		}
		String sender = p.getOrDefault("useridsender", "");
		Map<String, String> data = new LinkedHashMap<>();
		data.put("sender", sender);
		if (text.startsWith("CALL")) {
			data.put("body", "CALL");
			data.put("roomname", p.getOrDefault("noteid", ""));
			data.put("hasVideo", text.substring(text.length() - 1));
			Registration.Account caller = Registration.byUserid.get(sender);
			data.put("sender_phonenumber", caller == null ? "" : caller.number);
			data.put("senderTime", String.valueOf(System.currentTimeMillis() / 1000));
			if (p.containsKey("price")) data.put("price", p.get("price"));
		} else if (p.containsKey("noteid") && "1".equals(p.get("alertpost"))) {
			data.put("gcm.notification.body", text);
		} else {
			data.put("note", text);
			data.put("sender_jid", sender);
		}
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> d : data.entrySet())
			line.append(line.length() == 0 ? "" : "&").append(d.getKey()).append('=').append(URLEncoder.encode(d.getValue(), StandardCharsets.UTF_8));
		try (Writer w = new FileWriter(new File(StandIn.dir, "fcm-" + token + ".txt"), true)) {
			w.write(line + "\n");
		}
		StandIn.reply(e, 200, "ok\n");
	}
}
