/*
 * Stand-in for the app's registration servers, which can't be had: phone-number verification and
 * access keys (www.appvendor.example/xmpp/verify_phonenumber.php; the "SMS" with the code is the file
 * sms-<number>.txt in the state folder), the XMPP identity of numbers and user ids
 * (get_xmpp_ids_gcs_v2.php, get_xmpp_ids_for_userid.php, get_just_jids.php), the device id change
 * (update_deviceid.php), the reports the app files (reportXmppFail.php, receive_logs.php: appended to
 * files in the state folder), the licence check (app/license/newest.php: always refused), the reachability
 * check (report-server.example/gen204: "204 No Content"), and the XMPP
 * server xmpp-server.example:5222 (Apache Vysper: STARTTLS with the stand-in's certificate, SASL PLAIN,
 * roster, presence, messages) with the accounts that registration creates. All state is in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Registration {
	public static final String XMPP_DOMAIN = "xmpp-server.example";
	static final SecureRandom rnd = new SecureRandom();
	static AccountManagement xmppAccounts;

	/** A registered user: main number, its XMPP account (user id = JID local part) and keys. */
	static class Account {
		String number, userid, xmppPassword, accesskey, deviceid, pw555 = "", additional = "";
	}

	/** A code sent by "SMS" and not yet checked. */
	static class Pending {
		String number, code, userid;
		boolean secondary;
	}

	static final Map<String, Account> byNumber = new HashMap<>();
	static final Map<String, Account> byUserid = new HashMap<>();
	static final Map<String, Pending> pending = new HashMap<>();

	static void register() throws Exception {
		StandIn.route("www.appvendor.example", "/xmpp/verify_phonenumber.php", Registration::verify);
		StandIn.route("www.contacts-server.example", "/xmpp/get_xmpp_ids_gcs_v2.php", Registration::getXmppIds);
		StandIn.route("www.appvendor.example", "/xmpp/get_xmpp_ids_for_userid.php", Registration::getXmppIdsForUserid);
		StandIn.route("www.appvendor.example", "/xmpp/get_just_jids.php", Registration::getJustJids);
		StandIn.route("www.example-vendor.example", "/xmpp/update_deviceid.php", Registration::updateDeviceid);
		StandIn.route("www.report-server.example", "/xmpp/reportXmppFail.php", e -> store(e, "reportXmppFail.txt"));
		StandIn.route("logs.example", "/get2clouds_logs/receive_logs.php", e -> store(e, "receive_logs.txt"));
		StandIn.route("appvendor.example", "/app/license/newest.php", e -> StandIn.reply(e, 403, "refused"));
		// the reachability check before the app syncs and connects
		StandIn.route("report-server.example", "/gen204", e -> StandIn.reply(e, 204, ""));
		startXmppServer();
	}

	static String random(String chars, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
		return sb.toString();
	}

	static String newKey() {
		return random("abcdefghijklmnopqrstuvwxyz0123456789", 32);
	}

	static synchronized void verify(HttpExchange e) throws IOException {
		if (e.getRequestHeaders().getFirst("Authorization") == null) {
			StandIn.reply(e, 401, "");
			return;
		}
		Map<String, String> p = StandIn.params(e, StandIn.body(e));
		String number = p.getOrDefault("phonenumber", ""), dev = p.getOrDefault("deviceid", "");
		boolean secondary = "1".equals(p.get("secondary"));
		Account acct = byNumber.get(number);
		String answer;
		switch (p.getOrDefault("action", "")) {
			case "sendcode": {
				// "SMS" only to international numbers
				if (!number.matches("00[1-9][0-9]{6,15}")) {
					answer = "unsupported";
					break;
				}
				Pending pd = new Pending();
				pd.number = number;
				pd.code = random("0123456789", 6);
				pd.secondary = secondary;
				pd.userid = p.getOrDefault("userid", "");
				String nodeid = newKey();
				pending.put(nodeid, pd);
				Files.write(new File(StandIn.dir, "sms-" + number + ".txt").toPath(), pd.code.getBytes(StandardCharsets.UTF_8));
				answer = "sent:" + nodeid;
				break;
			}
			case "checkcode": {
				Pending pd = pending.get(p.getOrDefault("nodeid", ""));
				if (pd == null || !pd.number.equals(number)) answer = "unknown_node";
				else if (!pd.code.equals(p.get("code"))) answer = "wrong_code";
				else {
					pending.remove(p.get("nodeid"));
					answer = registered(number, dev, pd.secondary, pd.userid, null);
				}
				break;
			}
			case "delete":
				pending.remove(p.getOrDefault("nodeid", ""));
				answer = "ok";
				break;
			case "register":
				answer = registered(number, dev, secondary, p.getOrDefault("userid", ""), null);
				break;
			case "check555":
				answer = !number.matches("555[0-9]{5,15}") ? "unsupported" : acct != null ? "exists" : "new";
				break;
			case "register555":
				if (!number.matches("555[0-9]{5,15}")) answer = "unsupported";
				else if (acct != null && !acct.pw555.equals(p.get("pw"))) answer = "wrong_pw";
				else answer = registered(number, dev, secondary, p.getOrDefault("userid", ""), p.get("pw"));
				break;
			case "change555pw":
				if (acct == null || !acct.accesskey.equals(p.get("accesskey"))) answer = "wrong_key";
				else if (!acct.pw555.equals(p.get("pw"))) answer = "wrong_pw";
				else {
					acct.pw555 = p.getOrDefault("newpw", "");
					answer = "ok";
				}
				break;
			case "newkey":
				if (acct == null || !acct.accesskey.equals(p.get("oldkey")) || !acct.deviceid.equals(dev)) answer = "wrong_key";
				else {
					acct.accesskey = newKey();
					answer = "ok:" + acct.accesskey;
				}
				break;
			case "unregister":
				if (acct == null || !acct.accesskey.equals(p.get("accesskey"))) answer = "wrong_key";
				else {
					byNumber.remove(number);
					if (number.equals(acct.additional)) acct.additional = "";
					else {
						// the XMPP account goes with the main number: nobody can log in to it any more
						byUserid.remove(acct.userid);
						if (!acct.additional.isEmpty()) byNumber.remove(acct.additional);
						changeXmppPassword(acct.userid, newKey());
					}
					answer = "ok";
				}
				break;
			default:
				answer = "unknown_action";
		}
		StandIn.reply(e, 200, answer + "\n");
	}

	/**
	 * Registers a verified number for device dev: a main number gets (or keeps) its user and XMPP
	 * account, a secondary one joins the user of userid. Returns "ok:" and the new access key.
	 */
	static String registered(String number, String dev, boolean secondary, String userid, String pw555) {
		Account acct;
		if (secondary) {
			acct = byUserid.get(userid);
			if (acct == null || !acct.deviceid.equals(dev)) return "unknown_user";
			if (!acct.additional.isEmpty()) byNumber.remove(acct.additional);
			acct.additional = number;
		} else {
			acct = byNumber.get(number);
			if (acct == null || !acct.number.equals(number)) {
				acct = new Account();
				acct.number = number;
				acct.userid = random("0123456789abcdef", 32); // the app takes user ids as 32 hex digits (16 bytes)
				acct.xmppPassword = newKey();
				try {
					xmppAccounts.addUser(EntityImpl.parseUnchecked(acct.userid + "@" + XMPP_DOMAIN), acct.xmppPassword);
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
				byUserid.put(acct.userid, acct);
			}
			if (pw555 != null) acct.pw555 = pw555;
		}
		byNumber.put(number, acct);
		acct.deviceid = dev;
		acct.accesskey = newKey();
		return "ok:" + acct.accesskey;
	}

	static void changeXmppPassword(String userid, String password) {
		try {
			xmppAccounts.changePassword(EntityImpl.parseUnchecked(userid + "@" + XMPP_DOMAIN), password);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The main number's account, if this device holds it. */
	static Account own(String number, String dev) {
		Account acct = byNumber.get(number);
		return acct != null && acct.number.equals(number) && acct.deviceid.equals(dev) ? acct : null;
	}

	/**
	 * Body: the own number (after any old numbers, comma-separated), then the numbers to look up, one a
	 * line. Answer: own line "number:jid:password:userid" or "not_registered"; per number
	 * "number:jid:userid:" or "<number>not_registered"; then the own JIDs ("jid#") and the secondary
	 * number ("number&").
	 */
	static synchronized void getXmppIds(HttpExchange e) throws IOException {
		String body = new String(StandIn.body(e), StandardCharsets.UTF_8);
		String dev = StandIn.params(e, null).getOrDefault("deviceid", "");
		String[] lines = body.split("\n");
		StringBuilder out = new StringBuilder();
		String ownNumber = lines[0].substring(lines[0].lastIndexOf(',') + 1).trim();
		Account me = own(ownNumber, dev);
		if (me != null) Push.token(me.userid, StandIn.params(e, null).get("devicetoken"));
		out.append(me != null ? ownNumber + ":" + me.userid + ":" + me.xmppPassword + ":" + me.userid : ownNumber + "not_registered").append('\n');
		for (int i = 1; i < lines.length; i++) {
			String number = lines[i].trim();
			if (number.isEmpty()) continue;
			Account acct = byNumber.get(number);
			out.append(acct != null ? number + ":" + acct.userid + ":" + acct.userid + ":" : number + "not_registered").append('\n');
		}
		if (me != null) {
			out.append(me.userid).append("#\n");
			if (!me.additional.isEmpty()) out.append(me.additional).append("&\n");
		}
		StandIn.reply(e, 200, out.toString());
	}

	/** Answer: "number:jid:userid" of the user id, for a registered asker (sendUseridToNosAndGetJids stores field 3 as the contact's user id). */
	static synchronized void getXmppIdsForUserid(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		Account asker = own(p.getOrDefault("phonenumber", ""), p.getOrDefault("deviceid", ""));
		Account acct = byUserid.get(p.getOrDefault("useridToBeSynced", ""));
		StandIn.reply(e, 200, asker == null || acct == null ? "" : acct.number + ":" + acct.userid + ":" + acct.userid + "\n");
	}

	/** Body: user ids, one a line. Answer: "userid:jid" for those that exist. */
	static synchronized void getJustJids(HttpExchange e) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String userid : new String(StandIn.body(e), StandardCharsets.UTF_8).split("\n")) {
			Account acct = byUserid.get(userid.trim());
			if (acct != null) out.append(acct.userid).append(':').append(acct.userid).append('\n');
		}
		StandIn.reply(e, 200, out.toString());
	}

	/** The number's user moves from device oldid (or oldid1) to newid: "1"; anything else "2". */
	static synchronized void updateDeviceid(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		Account acct = byNumber.get(p.getOrDefault("phone", ""));
		boolean ok = acct != null && acct.userid.equals(p.get("userid"))
				&& (acct.deviceid.equals(p.get("oldid")) || acct.deviceid.equals(p.get("oldid1")) || (!acct.pw555.isEmpty() && acct.pw555.equals(p.get("pw555"))));
		if (ok) acct.deviceid = p.getOrDefault("newid", "");
		StandIn.reply(e, 200, ok ? "1\n" : "2\n");
	}

	/** Appends the request (query and body) to a file in the state folder. */
	static synchronized void store(HttpExchange e, String file) throws IOException {
		String body = new String(StandIn.body(e), StandardCharsets.UTF_8);
		try (Writer w = new FileWriter(new File(StandIn.dir, file), true)) {
			w.write(e.getRequestURI().getRawQuery() + "\n" + (body.isEmpty() ? "" : body + "\n"));
		}
		StandIn.reply(e, 200, "ok\n");
	}

	/** Vysper with in-memory accounts, on 127.0.0.1:5222, TLS with the stand-in's certificate. */
	static void startXmppServer() throws Exception {
		MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
		xmppAccounts = (AccountManagement) storage.retrieve(AccountManagement.class);
		XMPPServer server = new XMPPServer(XMPP_DOMAIN);
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(new File(StandIn.dir, "standin.p12"), StandIn.PASSWORD);
		server.addEndpoint(new Endpoint() {
			ServerRuntimeContext context;
			NioSocketAcceptor acceptor;

			public void setServerRuntimeContext(ServerRuntimeContext context) {
				this.context = context;
			}

			public void start() throws IOException {
				acceptor = new NioSocketAcceptor();
				// Vysper lets a client's closing stream tag go unanswered, and Smack waits its reply timeout for ours
				acceptor.getFilterChain().addLast("streamClose", new IoFilterAdapter() {
					public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
						if (message instanceof IoBuffer && StandardCharsets.UTF_8.decode(((IoBuffer) message).buf().duplicate()).toString().contains("</stream:stream>")) {
							session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
							session.close(false);
						}
						next.messageReceived(session, message);
					}
				});
				acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
				XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
				handler.setServerRuntimeContext(context);
				acceptor.setHandler(handler);
				acceptor.setReuseAddress(true);
				acceptor.bind(new InetSocketAddress("127.0.0.1", 5222));
			}

			public void stop() {
				acceptor.unbind();
				acceptor.dispose();
			}
		});
		server.start();
	}
}
