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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

	static boolean registered = false;

	/** One registered app for all tests of this class (their statics are shared). */
	@Before
	public void registeredApp() throws Exception {
		new RegistrationTest().simInGermany();
		if (!registered) {
			RegistrationTest.registerRealNumber("1709876543");
			registered = true;
		}
		ShadowToast.reset();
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
}
