package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's start: App from the manifest, the launcher's home screen, and a home entry. Prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	static void visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void homeScreenComesUpAndOpensTheWallet() {
		FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
		assertTrue(home.getApplication() instanceof App);
		List<String> texts = new ArrayList<>();
		visibleTexts(home.getWindow().getDecorView(), texts);
		System.out.println("Home screen (" + home.getSupportActionBar().getTitle() + "): " + texts);
		assertTrue(texts.contains("Wallet"));

		home.findViewById(R.id.home_wallet).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(OmegaActivity.class.getName(), next.getComponent().getClassName());
		OmegaActivity wallet = Robolectric.buildActivity(OmegaActivity.class, next).setup().get();
		assertTrue(wallet.findViewById(R.id.list) != null);
	}
}
