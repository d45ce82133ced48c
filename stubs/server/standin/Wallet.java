/*
 * Stand-in for the wallet's servers, which can't be had. The coinage server (payments.example,
 * wallet-service.example, coinage.example, coins.example, cash.example, coin-host.example,
 * payout-server.example, all under /coinage/): registerwallet.php stores a wallet's public key for its
 * user; getbtc.php and transback.php tell a wallet the server does not know ("Cheater10") and have
 * nothing for a known one; getbtcfee.php gives the fee choices from the stand-in's fee table;
 * paypal_email_auth.php "mails" a confirmation code (the file mail-<address>.txt in the state folder)
 * and answers it; topup.php opens a top-up order, which stays unpaid, as nothing pays here. Every other
 * coinage endpoint pays, hands out coins or seals its answer with the coinage server's key, which
 * nobody has: it answers "402 unpaid" (each such request is appended to refused.txt). The ratings are
 * Market's. The BTC price (api.coinbase.com/v2/prices/spot) and a block chain (blockchain.info/rawtx/<txid>,
 * /blocks/<ms>; its blocks and their transactions are listed in blockchain.txt) from the stand-in's own
 * state. Requests are the user's (phonenumber and accesskey of a registered number) or refused with 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Wallet {
	static final String[] COINAGE_HOSTS = {"payments.example", "wallet-service.example", "coinage.example", "coins.example",
			"cash.example", "coin-host.example", "payout-server.example"};

	/** userid → public key (hex) of the user's wallet. */
	static final Map<String, String> wallets = new HashMap<>();
	static final Map<String, String> orders = new HashMap<>();
	static int nextOrder = 1;

	/** USD per BTC. */
	static double btcRate = 64250.37;
	/** Fee rate (satoshi per vbyte) by confirmation target (hours), and the size of a payment. */
	static final int[][] FEE_TABLE = {{1, 42}, {3, 25}, {12, 9}};
	static final int TX_VBYTES = 141;

	/** The chain: block heights from FIRST_BLOCK, one every 600 s, the newest now; one transaction each. */
	static final long FIRST_BLOCK = 850000;
	static final int BLOCKS = 30;
	static final List<long[]> blocks = new ArrayList<>();
	static final Map<String, long[]> txs = new HashMap<>();

	static void register() throws Exception {
		for (String host : COINAGE_HOSTS) StandIn.route(host, "/coinage/", Wallet::refuse);
		StandIn.route("payments.example", "/coinage/registerwallet.php", Wallet::registerWallet);
		StandIn.route("wallet-service.example", "/coinage/getbtc.php", Wallet::nothingForKnownWallet);
		StandIn.route("wallet-service.example", "/coinage/transback.php", Wallet::nothingForKnownWallet);
		StandIn.route("payments.example", "/coinage/getbtcfee.php", Wallet::btcFee);
		StandIn.route("payments.example", "/coinage/paypal_email_auth.php", Wallet::emailAuth);
		StandIn.route("payments.example", "/coinage/topup.php", Wallet::topup);
		StandIn.route("payments.example", "/checkout/", e -> StandIn.reply(e, 200,
				"<html><body>No payment provider here: this order stays unpaid.</body></html>"));
		StandIn.route("api.coinbase.com", "/v2/prices/spot", e -> StandIn.reply(e, 200,
				String.format(Locale.US, "{\"data\":{\"base\":\"BTC\",\"currency\":\"USD\",\"amount\":\"%.2f\"}}", btcRate)));
		StandIn.route("blockchain.info", "/rawtx/", Wallet::rawTx);
		StandIn.route("blockchain.info", "/blocks/", Wallet::blocks);
		makeChain();
	}

	/** The registered user the request's phonenumber and accesskey belong to, or null. */
	static Registration.Account user(Map<String, String> p) {
		synchronized (Registration.class) {
			Registration.Account acct = Registration.byNumber.get(p.getOrDefault("phonenumber", ""));
			return acct != null && acct.accesskey.equals(p.get("accesskey")) ? acct : null;
		}
	}

	static synchronized void append(String file, String line) throws IOException {
		try (Writer w = new FileWriter(new File(StandIn.dir, file), true)) {
			w.write(line + "\n");
		}
	}

	static void refuse(HttpExchange e) throws IOException {
		StandIn.body(e);
		append("refused.txt", e.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + e.getRequestURI().getPath());
		StandIn.reply(e, 402, "unpaid");
	}

	/** Body: the wallet's 32-byte public key; stored for the user. */
	static void registerWallet(HttpExchange e) throws IOException {
		byte[] key = StandIn.body(e);
		Registration.Account acct = user(StandIn.params(e, null));
		if (acct == null || key.length != 32 || !acct.userid.equals(StandIn.params(e, null).get("userid"))) {
			StandIn.reply(e, 403, "refused");
			return;
		}
		synchronized (Wallet.class) {
			wallets.put(acct.userid, hex(key));
			StringBuilder all = new StringBuilder();
			for (Map.Entry<String, String> w : wallets.entrySet()) all.append(w.getKey()).append(' ').append(w.getValue()).append('\n');
			java.nio.file.Files.write(new File(StandIn.dir, "wallets.txt").toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
		}
		StandIn.reply(e, 200, "ok");
	}

	/** Nothing waiting for a wallet the server knows; "Cheater10" for one it does not. */
	static void nothingForKnownWallet(HttpExchange e) throws IOException {
		StandIn.body(e);
		Map<String, String> p = StandIn.params(e, null);
		Registration.Account acct = user(p);
		if (acct == null) {
			StandIn.reply(e, 403, "refused");
			return;
		}
		synchronized (Wallet.class) {
			StandIn.reply(e, 200, p.getOrDefault("wallet", "").equals(wallets.get(acct.userid)) ? "" : "Cheater10");
		}
	}

	/** Body "address:amountBTC:remainingBTC"; answer "feeBTC:targetHours;..." for a payment of TX_VBYTES. */
	static void btcFee(HttpExchange e) throws IOException {
		String[] body = new String(StandIn.body(e), StandardCharsets.UTF_8).split(":");
		if (user(StandIn.params(e, null)) == null || body.length != 3) {
			StandIn.reply(e, 403, "refused");
			return;
		}
		StringBuilder out = new StringBuilder();
		for (int[] fee : FEE_TABLE)
			out.append(out.length() > 0 ? ";" : "").append(String.format(Locale.US, "%.8f:%d", fee[1] * TX_VBYTES * 1e-8, fee[0]));
		StandIn.reply(e, 200, out.toString());
	}

	/** Body: JSON with "email"; the code goes to mail-<email>.txt and is the answer. */
	static void emailAuth(HttpExchange e) throws IOException {
		String body = new String(StandIn.body(e), StandardCharsets.UTF_8);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"email\":\"([^\"]*)\"").matcher(body);
		if (user(StandIn.params(e, null)) == null || !m.find()) {
			StandIn.reply(e, 403, "refused");
			return;
		}
		String code = Registration.random("0123456789", 6);
		java.nio.file.Files.write(new File(StandIn.dir, "mail-" + m.group(1) + ".txt").toPath(), (code + "\n").getBytes(StandardCharsets.UTF_8));
		StandIn.reply(e, 200, code + "\n");
	}

	/** Opens a top-up order (type, value in cents); answer "orderid;checkout url". Nothing ever pays it. */
	static void topup(HttpExchange e) throws IOException {
		StandIn.body(e);
		Map<String, String> p = StandIn.params(e, null);
		Registration.Account acct = user(p);
		if (acct == null) {
			StandIn.reply(e, 403, "refused");
			return;
		}
		String order;
		synchronized (Wallet.class) {
			order = "ORDER" + (nextOrder++);
			orders.put(order, acct.userid);
		}
		append("orders.txt", order + " " + acct.userid + " type=" + p.get("type") + " value=" + p.get("value") + " unpaid");
		StandIn.reply(e, 200, order + ";https://payments.example/checkout/" + order);
	}

	static void makeChain() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < BLOCKS; i++) {
			long height = FIRST_BLOCK + i, time = now - (BLOCKS - 1 - i) * 600L;
			blocks.add(new long[]{height, time});
			String txid = hex(MessageDigest.getInstance("SHA-256").digest(("tx" + height).getBytes(StandardCharsets.UTF_8)));
			txs.put(txid, new long[]{height, time});
			list.append(height).append(' ').append(time).append(' ').append(txid).append('\n');
		}
		java.nio.file.Files.write(new File(StandIn.dir, "blockchain.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void rawTx(HttpExchange e) throws IOException {
		String txid = e.getRequestURI().getPath().substring("/rawtx/".length());
		long[] tx = txs.get(txid);
		if (tx == null) StandIn.reply(e, 404, "Transaction not found");
		else StandIn.reply(e, 200, "{\"hash\":\"" + txid + "\",\"block_index\":" + tx[0] + ",\"double_spend\":false,\"time\":" + tx[1] + "}");
	}

	/** The blocks up to the given time (ms), newest first. */
	static void blocks(HttpExchange e) throws IOException {
		long until;
		try {
			until = Long.parseLong(e.getRequestURI().getPath().substring("/blocks/".length())) / 1000;
		} catch (NumberFormatException ex) {
			StandIn.reply(e, 400, "bad time");
			return;
		}
		StringBuilder out = new StringBuilder("[");
		for (int i = blocks.size() - 1; i >= 0; i--)
			if (blocks.get(i)[1] <= until)
				out.append(out.length() > 1 ? "," : "").append("{\"block_index\":").append(blocks.get(i)[0]).append(",\"height\":")
						.append(blocks.get(i)[0]).append(",\"time\":").append(blocks.get(i)[1]).append('}');
		StandIn.reply(e, 200, out.append(']').toString());
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
