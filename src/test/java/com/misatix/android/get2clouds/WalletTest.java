package com.misatix.android.get2clouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The wallet against the stand-in servers: creating and registering it, payment requests and
 * payments, cash coins, bitcoin, the dollar wallet's top-up and payouts, Google Pay, the backup and
 * rating the other side. Payments end where the billing stand-in answers "unpaid".
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/** A registered app (Robolectric gives each test fresh preferences and files). */
	@Before
	public void registeredApp() throws Exception {
		RegistrationTest.registerRealNumber("1709876543");
		ShadowToast.reset();
	}

	@After
	public void forget() {
		new RegistrationTest().forgetRegistration();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		RegistrationTest.waitFor(what, condition);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String standIn(String file) throws Exception {
		File f = new File(StandIns.DIR, file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static final Random rnd = new Random(7);

	/** A coin as the wallet stores it: each field is the XOR of two words (Wallet's layout). */
	static byte[] coin(long value, int currency, int size) {
		byte[] c = new byte[size];
		rnd.nextBytes(c);
		ByteBuffer b = ByteBuffer.wrap(c);
		b.putLong(0, value ^ b.getLong(32));
		b.putLong(8, (((long) currency) << 48 | (System.currentTimeMillis() / 1000)) ^ b.getLong(40));
		return c;
	}

	/** The wallet holds these coins, as after payments received earlier. */
	static void walletHolds(byte[]... coins) {
		if (App.wallet.pubKey == null) App.wallet.ensureRegisteredWalletBlock(true);
		App.wallet.coins = new ArrayList<>(List.of(coins));
		App.wallet.save();
	}

	// ---- job 1: create the wallet from the overview; balances in BTC and USD

	@Test
	public void walletIsCreatedAndRegisteredFromTheOverviewAndShowsBalances() throws Exception {
		App.wallet.terminate();
		assertNull(App.wallet.pubKey);

		Intent btc = new Intent(RuntimeEnvironment.getApplication(), OmegaActivity.class).putExtra("currency", 0);
		OmegaActivity omega = Robolectric.buildActivity(OmegaActivity.class, btc).setup().get();
		String userid = App.XMPPGlobals.getMyXmppUserid();
		waitFor("the wallet's key registered at the coinage server", () -> {
			try {
				return App.wallet.pubKey != null && standIn("wallets.txt").contains(userid + " " + OmegaActivity.bytesToHex(App.wallet.pubKey));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor("the BTC price", () -> App.btcRate == 64250.37);

		walletHolds(coin(500_000_000_000L, 0, Wallet.COINSIZE), coin(12_500_000L, 1, Wallet.COINSIZE));
		omega.update(false);
		idle();
		assertEquals("0.50000000 ₿", text(omega, R.id.creditLabel));
		assertTrue(text(omega, R.id.creditUSD), text(omega, R.id.creditUSD).startsWith("32125.19 $"));

		Intent usd = new Intent(RuntimeEnvironment.getApplication(), OmegaActivity.class).putExtra("currency", 1);
		OmegaActivity dollars = Robolectric.buildActivity(OmegaActivity.class, usd).setup().get();
		idle();
		assertEquals("12.50 $", text(dollars, R.id.creditLabel));
	}

	// ---- job 2: request a payment from a contact; its QR; paying it is refused

	static String[] contact;
	static XMPPTCPConnection contactConnection;
	static final List<String> contactReceived = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** A second user, known to the app as a contact (synced by user id), online with Smack. */
	static String contact() throws Exception {
		if (contact == null) {
			contact = RegistrationTest.standInAccount("555123456789", "pw12345");
			contactConnection = RegistrationTest.connectAs(contact);
			contactConnection.addAsyncStanzaListener(st -> contactReceived.add(((Message) st).getBody()), st -> st instanceof Message);
		}
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("userAllowedSendingContacts", true).commit();
		XMPPTransfer.SyncContactViaUserID(contact[0], false);
		return contact[0];
	}

	/** The user picks the contact in the contact picker the activity started. */
	static void pickContact(android.app.Activity a, String userid) {
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[]{userid}));
		idle();
	}

	static void confirm() {
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String decodeQr(android.widget.ImageView view) throws Exception {
		android.graphics.Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels))),
				java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText(); // as drawn, with no camera's distortion
	}

	@Test
	public void paymentRequestGoesToAContactItsQrScansAndPayingItIsRefused() throws Exception {
		String other = contact();
		assertFalse(XMPPTransfer.getStringFromContactDBbyUserid(other, 6).isEmpty());
		OnlineWalletActivity online = Robolectric.buildActivity(OnlineWalletActivity.class,
				new Intent(App.getContext(), OnlineWalletActivity.class).putExtra("currency", 0)).setup().get();

		// request 0.0042 BTC from the contact: the note goes out over XMPP, with the amount rounded to pico-BTC
		online.onRequestPayment(null);
		RequestPaymentActivity request = Robolectric.buildActivity(RequestPaymentActivity.class, shadowOf(online).getNextStartedActivity()).setup().get();
		request.onChooseReceiver(null);
		pickContact(request, other);
		((EditText) request.findViewById(R.id.omegaAmount)).setText("0.0042");
		request.onSend(null);
		assertEquals(request.getString(R.string.paymentRequestSent), ShadowToast.getTextOfLatestToast());
		DataAdapter notes = new DataAdapter();
		notes.open(false);
		DataAdapter.BotherMeNoteInfo note = notes.fetchBotherMeNote("type = 16384");
		notes.close();
		assertTrue(note.getText(), note.getText().startsWith("typ=3;pom=4200000000;") && other.equals(note.getMsgTo()));
		waitFor("the note at the contact", () -> contactReceived.stream().anyMatch(b -> b != null && b.contains("<noteenc>")));

		// a request in dollars as QR code (cents rounded), scanned on the pay screen: amount and type come from it
		RequestPaymentActivity qr = Robolectric.buildActivity(RequestPaymentActivity.class,
				new Intent(App.getContext(), RequestPaymentActivity.class).putExtra("currency", 0).putExtra("isRequest", true)).setup().get();
		((android.widget.Switch) qr.findViewById(R.id.dollar)).setChecked(true);
		((EditText) qr.findViewById(R.id.dollarAmount)).setText("18.40");
		qr.onShowQR(null);
		String scanned = decodeQr(qr.findViewById(R.id.qrImage));
		assertTrue(scanned, scanned.startsWith("https://payments.example/request/" + App.XMPPGlobals.getMyXmppPhoneNr() + ";typ=3;cdo=1840;"));
		RequestPaymentActivity scan = Robolectric.buildActivity(RequestPaymentActivity.class,
				new Intent(App.getContext(), RequestPaymentActivity.class).putExtra("currency", 0).putExtra("isRequest", false)).setup().get();
		scan.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", scanned).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		waitFor("the scanned amount", () -> "18.40".equals(text(scan, R.id.dollarAmount)));

		// a compressed invoice in dollar vouchers (currency 1) for $3000.00 keeps its amount
		byte[] phone = XMPPTransfer.getStringFromContactDBbyUserid(other, 3).getBytes();
		ByteBuffer invoice = ByteBuffer.allocate(27 + phone.length).put((byte) phone.length).put(phone).put((byte) 4).put("Shop".getBytes())
				.put((byte) 4).put("Bike".getBytes()).putInt(300000).putInt(7).putLong((1L << 48) | (System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L));
		RequestPaymentActivity bill = Robolectric.buildActivity(RequestPaymentActivity.class,
				new Intent(App.getContext(), RequestPaymentActivity.class).putExtra("currency", 0).putExtra("isRequest", false)).setup().get();
		bill.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
				"https://payments.example/request/" + android.util.Base64.encodeToString(invoice.array(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP)).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		waitFor("the invoice's amount", () -> "3000.00".equals(text(bill, R.id.dollarAmount)));
		assertEquals(3_000_000_000L, bill.exactOmegaValue);

		// paying a contact (as a chat's payment note starts it): the coinage server refuses
		walletHolds(coin(5_000_000_000L, 0, Wallet.COINSIZE));
		List<byte[]> before = new ArrayList<>(App.wallet.coins);
		RequestPaymentActivity pay = Robolectric.buildActivity(RequestPaymentActivity.class,
				new Intent(App.getContext(), RequestPaymentActivity.class).putExtra("isRequest", false).putExtra("chatWith", other)
						.putExtra("description", "Lunch").putExtra("currency", 0).putExtra("type", 3)).setup().get();
		((EditText) pay.findViewById(R.id.omegaAmount)).setText("0.001");
		pay.onSend(null);
		confirm();
		waitFor("the refusal", () -> pay.getString(R.string.transactionNotPossible).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(standIn("refused.txt").contains("payments.example/coinage/pay.php"));
		assertEquals(0, App.wallet.pending_type);
		assertEquals(before.size(), App.wallet.coins.size());
		for (int i = 0; i < before.size(); i++) assertArrayEquals(before.get(i), App.wallet.coins.get(i));
	}

	// ---- job 3: cash coins

	/** An own cash coin, never shown: owner mark, show time, count and state all zero. */
	static byte[] cashCoin(long value) {
		byte[] c = coin(value, 0, Wallet.CASHCOINSIZE);
		System.arraycopy(c, 16, c, 112, 16);
		System.arraycopy(c, 0, c, 128, 16);
		System.arraycopy(c, 32, c, 144, 16);
		return c;
	}

	static int indexIn(List<byte[]> coins, byte[] coin) {
		for (int i = 0; i < coins.size(); i++)
			if (java.util.Arrays.equals(java.util.Arrays.copyOf(coins.get(i), Wallet.COINSIZE), java.util.Arrays.copyOf(coin, Wallet.COINSIZE))) return i;
		return -1;
	}

	/** The user taps the coin's row and then the menu item. */
	static void coinMenu(CashActivity cash, byte[] coin, int item) {
		cash.onItemClick(cash.findViewById(R.id.list), null, indexIn(cash.mCurrencyCoins, coin), 0);
		idle();
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	static byte[] qrCoin(android.app.Activity a) throws Exception {
		String qr = decodeQr(a.findViewById(R.id.qrImage));
		assertTrue(qr, qr.startsWith("https://qr-wallet.example/coin/"));
		return android.util.Base64.decode(qr.substring(qr.lastIndexOf('/') + 1).replace('_', '/').replace('-', '+'), android.util.Base64.DEFAULT);
	}

	@Test
	public void cashCoinsAreShownScannedSentVerifiedDepositedAndHandedOverNearby() throws Exception {
		String other = contact();
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(NearField.REQUIRED_PERMISSIONS);
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		walletHolds();
		byte[] shown = cashCoin(1_000_000_000L), toSend = cashCoin(2_000_000_000L), fromOther = cashCoin(3_000_000_000L);
		App.wallet.cashCoins = new ArrayList<>(List.of(shown, toSend, fromOther));
		App.wallet.setCoinShowTime(2, other, System.currentTimeMillis() / 1000 - 100);
		App.wallet.save();
		App.nearField = null;
		CashActivity cash = Robolectric.buildActivity(CashActivity.class, new Intent(app, CashActivity.class).putExtra("currency", 0)).setup().get();
		assertNotNull("NearField started", App.nearField);

		// show a coin: its QR holds the coin, stamped as shown, and the wallet's key
		coinMenu(cash, shown, 0);
		confirm();
		Intent show = shadowOf(cash).getNextStartedActivity();
		assertEquals(CoinActivity.class.getName(), show.getComponent().getClassName());
		CoinActivity coinScreen = Robolectric.buildActivity(CoinActivity.class, show).setup().get();
		byte[] inQr = qrCoin(coinScreen);
		byte[] stamped = App.wallet.cashCoins.get(indexIn(App.wallet.cashCoins, shown));
		assertArrayEquals(stamped, java.util.Arrays.copyOf(inQr, Wallet.CASHCOINSIZE));
		assertArrayEquals(App.wallet.pubKey, java.util.Arrays.copyOfRange(inQr, Wallet.CASHCOINSIZE, Wallet.CASHCOINSIZE + 32));
		assertTrue(Wallet.getCoinShowTime(stamped) > 0);

		// scanning a coin: its signature is checked against the coinage key, so it is refused as fake
		String qrText = decodeQr(coinScreen.findViewById(R.id.qrImage));
		cash.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", qrText).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals(cash.getString(R.string.cashFake), ShadowToast.getTextOfLatestToast());
		assertEquals(3, App.wallet.cashCoins.size());
		// so is a link whose tail is no Base64
		ShadowToast.reset();
		cash.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, android.app.Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", qrText.substring(0, qrText.lastIndexOf('/') + 1) + "a").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals(cash.getString(R.string.cashFake), ShadowToast.getTextOfLatestToast());

		// the receiver's device confirms the coin over Nearby: a second NearField finds the first
		NearField receiver = new NearField();
		assertTrue(receiver.startStuff(coinScreen, false));
		waitFor("the two devices connected", () -> !receiver.connectedPeers.isEmpty() && !App.nearField.connectedPeers.isEmpty());
		byte[] confirmed = stamped.clone();
		System.arraycopy(confirmed, 0, confirmed, 128, 16);
		App.confirmCoin = confirmed;
		App.showerPubkey = App.wallet.pubKey;
		assertTrue(receiver.sendStuff(App.XMPPGlobals.getMyXmppUserid()));
		waitFor("the coin approved", () -> app.getString(R.string.coinApproved).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(App.confirmCoin);
		assertEquals(0, Wallet.getCoinShowTime(App.wallet.cashCoins.get(indexIn(App.wallet.cashCoins, shown))));

		// handed over: the shower deletes the coin; the QR of the deleted coin says "online"
		waitFor("the online check", () -> coinScreen.mOnline);
		coinScreen.onConfirm(null);
		assertEquals(-1, indexIn(App.wallet.cashCoins, shown));
		byte[] deleted = qrCoin(coinScreen);
		assertEquals('b', deleted[deleted.length - 1]);

		// send a coin to a contact: it leaves the wallet as a note to the contact
		contactReceived.clear();
		coinMenu(cash, toSend, 1);
		pickContact(cash, other);
		assertEquals(cash.getString(R.string.cashCoinSent), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, indexIn(App.wallet.cashCoins, toSend));
		waitFor("the coin note at the contact", () -> contactReceived.stream().anyMatch(b -> b != null && b.contains("<noteenc>")));

		// verify and deposit the coin from another user: the coinage server answers unpaid, the coin stays
		byte[] before = App.wallet.cashCoins.get(indexIn(App.wallet.cashCoins, fromOther)).clone();
		cash.onItemClick(cash.findViewById(R.id.list), null, indexIn(cash.mCurrencyCoins, fromOther), 0);
		idle();
		confirm();
		waitFor("the verification refused", () -> !cash.actionRunning && !cash.selectionRunning);
		android.widget.AdapterView.OnItemLongClickListener select = ((android.widget.ListView) cash.findViewById(R.id.list)).getOnItemLongClickListener();
		select.onItemLongClick(cash.findViewById(R.id.list), null, indexIn(cash.mCurrencyCoins, fromOther), 0);
		cash.onDepositCoins(null);
		idle();
		confirm();
		waitFor("the deposit refused", () -> {
			try {
				return standIn("refused.txt").contains("cash.example/coinage/depocash.php");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(standIn("refused.txt").contains("cash.example/coinage/vericash.php"));
		assertArrayEquals(before, App.wallet.cashCoins.get(indexIn(App.wallet.cashCoins, fromOther)));
		assertEquals(0, App.wallet.pending_type);
	}

	// ---- job 4: bitcoin

	static boolean refused(String endpoint) {
		try {
			return standIn("refused.txt").contains(endpoint);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void bitcoinIsRequestedSentWithAFeeChoiceAndMonitored() throws Exception {
		walletHolds(coin(10_000_000_000L, 0, Wallet.COINSIZE));
		List<byte[]> before = new ArrayList<>(App.wallet.coins);
		String[] block = standIn("blockchain.txt").trim().split("\n");
		String[] newest = block[block.length - 1].split(" "), second = block[block.length - 2].split(" ");
		String txid = second[2];
		App.wallet.addBtcTransaction(3_000_000_000L, "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq",
				java.util.HexFormat.of().parseHex(txid.substring(0, 32)), System.currentTimeMillis() / 1000, "Sent");
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putString("txids2Monitor", txid + "#3000000000#" + block[0].split(" ")[0] + "#" + second[0] + "#3000000000").commit();
		BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class).setup().get();

		// receive: the address comes sealed from the coinage server, which the stand-in cannot do
		btc.onRequestBitcoins(null);
		waitFor("the address request answered", () -> btc.getString(R.string.btcAddressRequestFail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(refused("wallet-service.example/coinage/getbtcadr.php"));
		// the receive screen as BitcoinActivity opens it with an address: its QR is the BIP21 request
		RequestBitcoinActivity receive = Robolectric.buildActivity(RequestBitcoinActivity.class, new Intent(App.getContext(), RequestBitcoinActivity.class)
				.putExtra("btcAdr", "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq").putExtra("amount", 2_000_000_000L).putExtra("message", "Rent")).setup().get();
		waitFor("the QR code", () -> ((android.widget.ImageView) receive.findViewById(R.id.qrImage)).getDrawable() != null);
		String qr = decodeQr(receive.findViewById(R.id.qrImage));
		assertTrue(qr, qr.startsWith("bitcoin:bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq?amount=0.00200000&message=Rent"));

		// send: the fee choices come from the coinage server; paying is refused and nothing changes
		btc.onSendBitcoins(null);
		SendBitcoinActivity send = Robolectric.buildActivity(SendBitcoinActivity.class, shadowOf(btc).getNextStartedActivity()).setup().get();
		((EditText) send.findViewById(R.id.btcAddress)).setText("bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq");
		((EditText) send.findViewById(R.id.bitcoinAmount)).setText("0.001");
		android.widget.Spinner fees = send.findViewById(R.id.feeChoice);
		send.onPayNow(null);
		waitFor("the fee choices", () -> fees.getAdapter() != null && fees.getAdapter().getCount() == 4);
		assertTrue(fees.getAdapter().getItem(1).toString(), fees.getAdapter().getItem(1).toString().startsWith(String.format(java.util.Locale.US, "+ ~$%.2f (~1h)", 42 * 141 * 1e-8 * App.btcRate)));
		fees.setSelection(2);
		idle();
		send.onPayNow(null);
		confirm();
		waitFor("the payment refused", () -> refused("payments.example/coinage/paybtc.php"));
		Thread.sleep(300);
		assertEquals(0, App.wallet.pending_type);
		assertEquals(before.size(), App.wallet.coins.size());
		assertEquals(1, App.wallet.btcTransactions.size());

		// monitor: the pending payment's block is one below the newest, so it has 2 confirmations
		waitFor("the confirmations", () -> {
			android.widget.ListView list = btc.findViewById(R.id.list);
			View row = list.getAdapter().getView(0, null, list);
			return ((TextView) row.findViewById(R.id.usageView)).getText().toString().equals("Sent (2 " + btc.getString(R.string.confirmations) + ")");
		});
		assertEquals(Long.parseLong(newest[0]), btc.lastBlock);
	}

	@Test
	public void aPushedOutgoingBitcoinPaymentGetsItsConfirmations() throws Exception {
		walletHolds();
		String[] block = standIn("blockchain.txt").trim().split("\n");
		String txid = block[block.length - 2].split(" ")[2];
		App.wallet.addBtcTransaction(250_000L, "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq",
				java.util.HexFormat.of().parseHex(txid.substring(0, 32)), System.currentTimeMillis() / 1000, "Sent");
		// the three fields a BTCOUTNOTIFY push stores (BackgroundTest.walletPushesAreMonitoredAndAnnounced)
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("txids2Monitor", txid + "#250000#0").commit();
		BitcoinActivity btc = Robolectric.buildActivity(BitcoinActivity.class).setup().get();
		waitFor("the confirmations", () -> {
			android.widget.ListView list = btc.findViewById(R.id.list);
			View row = list.getAdapter().getView(0, null, list);
			return ((TextView) row.findViewById(R.id.usageView)).getText().toString().equals("Sent (2 " + btc.getString(R.string.confirmations) + ")");
		});
	}

	// ---- job 5: the dollar wallet: top-up and payouts end unpaid; IBAN check

	/** What nothing in the app sets (see the report): the dollar wallet's PayPal entry and this device as the master. */
	static void dollarWalletEnabled() {
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("PayPalPaymentEnabled", true).putBoolean("iAmMaster", true).commit();
	}

	/** The next activity of this class the app starts (others started meanwhile are passed over). */
	static Intent started(Class<?> c) throws InterruptedException {
		Intent[] found = {null};
		waitFor(c.getSimpleName() + " started", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static android.app.AlertDialog dialog() {
		return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A German IBAN whose check digits are 97 or 98 (valid), and the same with a digit changed (invalid). */
	static String[] ibans() {
		for (long bban = 370400440532013000L; ; bban++) {
			int check = 98 - new java.math.BigInteger(bban + "131400").mod(java.math.BigInteger.valueOf(97)).intValue();
			if (check >= 97) return new String[]{"DE" + check + bban, "DE" + check + (bban + 1)};
		}
	}

	@Test
	public void dollarTopUpAndPayoutsReachTheServerAndStayUnpaid() throws Exception {
		dollarWalletEnabled();
		walletHolds(coin(20_000_000L, 1, Wallet.COINSIZE));
		List<byte[]> before = new ArrayList<>(App.wallet.coins);
		PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class).setup().get();

		// top up 10 $ with PayPal: the order is opened and recorded, approved in the web viewer, and stays unpaid
		paypal.onFetch(null);
		shadowOf(dialog()).clickOnItem(2);
		org.robolectric.android.controller.ActivityController<FetchPayPalActivity> fetchScreen =
				Robolectric.buildActivity(FetchPayPalActivity.class, shadowOf(paypal).getNextStartedActivity()).setup();
		FetchPayPalActivity fetch = fetchScreen.get();
		((EditText) fetch.findViewById(R.id.fetchAmount)).setText("10");
		fetch.onFetchPay(null);
		Intent checkout = started(WebViewerActivity.class);
		String order = fetch.mOrderId;
		assertEquals("https://payments.example/checkout/" + order, checkout.getStringExtra("EXTRA_WEBVIEW_URL"));
		fetchScreen.pause().resume();
		waitFor("the coins asked for", () -> refused("payments.example/coinage/getpaidcoins.php"));
		assertTrue(standIn("orders.txt").contains(order + " " + App.XMPPGlobals.getMyXmppUserid() + " type=1 value=1000 unpaid"));
		List<PayPalActivity.Payment> payments = PayPalActivity.getPaymentsForUserid(0, App.XMPPGlobals.getMyXmppUserid());
		assertEquals(1, payments.size());
		assertEquals(order, payments.get(0).orderid);
		paypal.update();
		idle();
		android.widget.ListView list = paypal.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(before.size(), App.wallet.coins.size());

		// PayPal payout: the receiver's address is confirmed with the mailed code; the payout is refused
		paypal.onPayout(null);
		shadowOf(dialog()).clickOnItem(0);
		PayoutPayPalActivity payout = Robolectric.buildActivity(PayoutPayPalActivity.class, shadowOf(paypal).getNextStartedActivity()).setup().get();
		((EditText) payout.findViewById(R.id.receiverEmail)).setText("ann@example.org");
		((EditText) payout.findViewById(R.id.dollarAmount)).setText("5");
		payout.onEditReceiverEmail(null);
		confirm();
		waitFor("the code dialog", () -> payout.getString(R.string.confirmationCode).equals(shadowOf(dialog()).getTitle().toString()));
		List<EditText> code = RegistrationTest.editTexts(dialog());
		code.get(0).setText(standIn("mail-ann@example.org.txt").trim());
		confirm();
		assertTrue(payout.findViewById(R.id.payNowButton).isEnabled());
		payout.onPayNow(null);
		confirm();
		waitFor("the payout refused", () -> payout.getString(R.string.transactionNotPossible).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(refused("payout-server.example/coinage/paypaypal.php"));

		// bank payout: an invalid IBAN is refused on the device, a valid one reaches the server, which refuses
		paypal.onPayout(null);
		shadowOf(dialog()).clickOnItem(1);
		PayoutBankActivity bank = Robolectric.buildActivity(PayoutBankActivity.class, shadowOf(paypal).getNextStartedActivity()).setup().get();
		if (!bank.useIBAN) bank.onSwitchScheme(null);
		String[] iban = ibans();
		((EditText) bank.findViewById(R.id.accountname)).setText("Ann Example");
		((EditText) bank.findViewById(R.id.dollarAmount)).setText("5");
		((EditText) bank.findViewById(R.id.iban)).setText(iban[1]);
		ShadowToast.reset();
		bank.onPayNow(null);
		assertEquals(bank.getString(R.string.ibanInvalid), ShadowToast.getTextOfLatestToast());
		((EditText) bank.findViewById(R.id.iban)).setText(iban[0]);
		bank.onPayNow(null);
		confirm();
		waitFor("the bank payout refused", () -> bank.getString(R.string.transactionNotPossible).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(refused("wallet-service.example/coinage/pay.php"));
		assertEquals(0, App.wallet.pending_type);
		assertEquals(before.size(), App.wallet.coins.size());
		assertArrayEquals(before.get(0), App.wallet.coins.get(0));
	}

	// ---- job 6: Google Pay is not available

	@Test
	public void googlePayIsReportedNotAvailable() throws Exception {
		dollarWalletEnabled();
		walletHolds();
		PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class).setup().get();
		paypal.onFetch(null);
		shadowOf(dialog()).clickOnItem(3);
		FetchPayPalActivity fetch = Robolectric.buildActivity(FetchPayPalActivity.class, shadowOf(paypal).getNextStartedActivity()).setup().get();
		idle();
		assertEquals(Boolean.FALSE, fetch.mCheckoutViewModel.canUseGooglePay.getValue());
		assertFalse(fetch.findViewById(R.id.fetchPay).isEnabled());
		assertEquals(fetch.getString(R.string.fetchGooglePayUnavailable), text(fetch, R.id.fetchStatus));
	}

	// ---- job 7: backup of the wallet in the cloud, and restoring it

	@Test
	public void walletIsBackedUpToTheCloudAndRestored() throws Exception {
		// the app's own storage (no private cloud profile) with its encryption password, as the cloud settings set it
		FileTransferActivity.putSharedPreferencesString("encpw-1", "cloudpass1");
		walletHolds(coin(500_000_000_000L, 0, Wallet.COINSIZE));
		byte[] key = App.wallet.pubKey.clone();
		waitFor("the backup uploaded", () -> Backup.prefs().getBoolean("uploaded_wallet", false));

		// the wallet file is lost; the app loads the wallet again and offers the backup
		File walletFile = new File(App.getContext().getFilesDir(), "wallet");
		assertTrue(walletFile.delete());
		App.wallet = new Wallet();
		assertEquals(0, App.wallet.getTotal(0));
		Intent ask = started(XMPPAlertActivity.class);
		assertEquals("AskForOverwriteWallet", ask.getStringExtra("MSG_TYPE"));
		Robolectric.buildActivity(XMPPAlertActivity.class, ask).setup();
		idle();
		android.app.AlertDialog choice = dialog();
		shadowOf(choice).clickOnItem(1);
		choice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(500_000_000_000L, App.wallet.getTotal(0));
		assertArrayEquals(key, App.wallet.pubKey);

		// a pending payment (its id is 16 bytes) reads back whole after a restart
		byte[] target = coin(5_000_000L, 0, Wallet.COINSIZE);
		App.wallet.pending_type = 3;
		App.wallet.pending_transactionId = new byte[16];
		App.wallet.pending_targetCoin = target;
		App.wallet.pending_noteId = 7;
		App.wallet.savePending();
		Wallet restarted = new Wallet();
		assertArrayEquals(target, restarted.pending_targetCoin);
		assertEquals(7, restarted.pending_noteId);
		App.wallet.pending_type = 0;
		App.wallet.savePending();
	}

	// ---- job 8: rating the other side of a transaction

	@Test
	public void otherSideIsRatedAfterATransaction() throws Exception {
		String other = contact();
		walletHolds();
		// a payment to the contact, finished
		Transaction paid = new Transaction();
		paid.transactionId = "00112233445566778899aabbccddeeff";
		paid.userid = other;
		paid.usage = "Lunch";
		paid.currency = 0;
		paid.amount = -1_000_000_000L;
		paid.state = 2;
		paid.startTime = paid.finishTime = System.currentTimeMillis() / 1000;
		App.wallet.transactions.add(paid);
		App.wallet.saveTransactions();
		// a usage of 128 to 240 bytes, which saving allows, loads back
		paid.usage = "Lunch at the harbour, ".repeat(7);
		App.wallet.saveTransactions();
		App.wallet.loadTransactions();
		assertEquals(paid.usage, App.wallet.transactions.get(App.wallet.transactions.size() - 1).usage);

		// the contact's app asks to be rated (Wallet's "rateme" message): the rating screen opens
		contactConnection.sendStanza(org.jivesoftware.smack.packet.StanzaBuilder.buildMessage()
				.to(org.jxmpp.jid.impl.JidCreate.from(App.XMPPGlobals.getMyXmppJid() + "@xmpp-server.example")).ofType(Message.Type.normal)
				.setBody("rateme" + paid.transactionId + "<userid>" + other + "</userid><msgid>m1</msgid><time>" + paid.finishTime + "</time>").build());
		Intent rate = started(RateActivity.class);
		assertTrue((App.wallet.transactions.get(App.wallet.transactions.size() - 1).state & 4) != 0);
		RateActivity screen = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
		assertTrue(text(screen, R.id.rateQuestion), text(screen, R.id.rateQuestion).contains("Lunch"));

		((android.widget.RatingBar) screen.findViewById(R.id.rateStars)).setRating(4);
		screen.onRate(null);
		waitFor("the rating taken", () -> screen.isFinishing());
		assertEquals(screen.getString(R.string.rateThanks), ShadowToast.getTextOfLatestToast());
		assertEquals(0, App.wallet.transactions.get(App.wallet.transactions.size() - 1).state & 4);
		String rating = new String(new java.net.URL("https://backend.example/coinage/rateuser.php?userid=" + other + "&phonenumber="
				+ App.XMPPGlobals.getMyXmppPhoneNr() + "&accesskey=" + App.XMPPGlobals.getMyAccesskey()).openStream().readAllBytes()).trim();
		assertEquals("1;4", rating);
	}
}
