/*
 * Start-up tests under Robolectric: they build the real activities, click the home screen's
 * entries and follow each started intent into the next activity. The first test checks the wallet
 * screens that the two wallet entries open; the second clears the BTC rate and checks that a
 * service found from home shows a bitcoin price once a rate has been fetched.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** The app's start: App from the manifest, the launcher's home screen, and its entries. Prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Walks the view tree depth first and skips a hidden view together with everything under it,
	 * so only texts on screen are collected, buttons' texts included.
	 */
	static void visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void homeScreenComesUpAndOpensTheWallets() {
		// setup() takes the activity through create, start and resume.
		FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
		assertTrue(home.getApplication() instanceof App);
		List<String> texts = new ArrayList<>();
		visibleTexts(home.getWindow().getDecorView(), texts);
		System.out.println("Home screen (" + home.getSupportActionBar().getTitle() + "): " + texts);
		assertTrue(texts.contains("Wallet"));

		home.findViewById(R.id.home_wallet).performClick();
		// Gives back the intent that the click started, so the next activity can be built from it.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(OmegaActivity.class.getName(), next.getComponent().getClassName());
		OmegaActivity wallet = Robolectric.buildActivity(OmegaActivity.class, next).setup().get();
		assertTrue(wallet.findViewById(R.id.list) != null);

		home.findViewById(R.id.home_dollar_wallet).performClick();
		OmegaActivity dollars = Robolectric.buildActivity(OmegaActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, dollars.findViewById(R.id.paypalLayout).getVisibility());
		assertEquals(View.GONE, dollars.findViewById(R.id.bitcoinLayout).getVisibility());
	}

	/** A fresh install has no BTC rate: the app fetches it at start, so a service found from home shows its bitcoin price. */
	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void aServiceFoundOnAFreshStartShowsItsBitcoinPrice() throws Exception {
		// Zero means no rate is known, as on a fresh install; the wait below needs it to become
		// positive.
		App.btcRate = 0;
		FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
		RegistrationTest.registerRealNumber("1701234567");
		MarketplaceTest.othersService("Logo for your shop", "design/logo");
		home.findViewById(R.id.home_find).performClick();
		FindServiceActivity find = Robolectric.buildActivity(FindServiceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The list must be filled, the search finished and a rate known before the first item is
		// clicked, or the price would be missing from the details.
		RegistrationTest.waitFor("the services and the BTC price", () -> find.services != null && !find.searchRunning && App.btcRate > 0);
		shadowOf((ListView) find.findViewById(R.id.list)).performItemClick(0);
		ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
		assertEquals(" (~₿ 0.00046692)", ((TextView) details.findViewById(R.id.hourPrice2)).getText().toString());
	}
}
