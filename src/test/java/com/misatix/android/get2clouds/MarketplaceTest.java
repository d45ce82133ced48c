/*
 * Drives the app's marketplace screens under Robolectric against the HTTPS marketplace server at
 * BASE, with a second registered user who publishes, rates and receives orders through direct HTTP
 * calls. The helpers share two static pieces of state: the other seller's credentials, cached once
 * per run in other, and the list of started activity controllers, which is torn down after every
 * test. Each test starts screens with start, drives them by calling their handlers or clicking
 * views, and waits on background work by polling with waitFor while draining the main looper.
 * Because the tests run in name order, job 5 relies on job 1 having stored the seller profile in
 * mySellerProfile.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * The marketplace against its stand-in (standin.Market): publish, find, order, edit and delete
 * services, report a problem; more settings and help. The app is registered in each test; a
 * second user ("555123456789") sells through the stand-in as its app would. Tests run in name
 * order: job 5 edits the service job 1 published.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketplaceTest {
	/**
	 * Every marketplace request is built by appending a PHP script path, and then the caller's
	 * number and access key, to this base.
	 */
	static final String BASE = "https://www.market-backend.example/function45806/";
	/** The other seller: number, access key, user id, XMPP password. */
	static String[] other;

	@Before
	public void registeredApp() throws Exception {
		// the app's preferences are new in each test: register again (the stand-in keeps the user)
		RegistrationTest.registerRealNumber("1701234567");
		// A fixed exchange rate set before each test.
		App.btcRate = 50000;
	}

	@AfterClass
	public static void forget() {
		// Runs once after every test in the class has finished.
		new RegistrationTest().forgetRegistration();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Delegates to the registration tests' polling helper; the condition is re-evaluated until
		// it holds.
		RegistrationTest.waitFor(what, condition);
	}

	static void idle() {
		// Runs every task queued on the main looper, so posted callbacks and dialog results take
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request to the marketplace stand-in as the user with this number and access key. */
	static String market(String path, String number, String key, byte[] body) throws Exception {
		// Adds the credentials with "&" when the path already has a query and "?" otherwise, so
		// "get_service.php?seller=x" becomes "get_service.php?seller=x&phonenumber=...".
		HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + path + (path.contains("?") ? "&" : "?")
				+ "phonenumber=" + number + "&accesskey=" + key).openConnection();
		// A body turns the request into a POST; without one it stays a GET.
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		// Fails the test, with the path as the message, on any status other than 200 before the
		// response body is read.
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// Whitespace around the response is trimmed, so callers can parse or compare it
			// directly.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	static String[] otherSeller() throws Exception {
		// The static cache means the second user is registered and looked up only once per run,
		// and later tests reuse the same number, key and ids.
		if (other == null) {
			// Registers the other number with a device id of its own and a SHA-256 of its
			// password, as its own app would.
			String key = RegistrationTest.post("https://www.appvendor.example/xmpp/verify_phonenumber.php", "action=register555"
					+ "&phonenumber=555123456789&secondary=0&deviceid=other-device-555123456789&pw=" + FileTransferActivity.sha256("pw12345".getBytes()));
			// The first response line is split on ':'; fields 1 and 2 are kept as the user id and
			// XMPP password.
			String[] own = RegistrationTest.post("https://www.contacts-server.example/xmpp/get_xmpp_ids_gcs_v2.php?deviceid=other-device-555123456789",
					"555123456789\n").split("\n")[0].split(":");
			// The access key is the registration response without its first three characters.
			other = new String[]{"555123456789", key.substring(3), own[1], own[2]};
		}
		return other;
	}

	/** The other seller's service: profile, a picture, a free sample; returns the service. */
	static JSONObject othersService(String title, String category) throws Exception {
		String[] o = otherSeller();
		// Stores a seller profile first, so the service list can show the seller's name with each
		// service.
		market("put_seller.php", o[0], o[1], new JSONObject().put("firstname", "Ann").put("lastname", "Seller").put("description", "Logos and more")
				.put("languages", new JSONArray().put("en:3")).put("occupation", new JSONArray().put("design/logo")).put("website", "https://ann.example")
				.toString().getBytes(StandardCharsets.UTF_8));
		// The picture is named after the MD5 of the title, so the same title always maps to the
		// same media file name.
		String picture = FileTransferActivity.md5(title.getBytes()) + ".jpg";
		market("service_media.php?name=" + picture, o[0], o[1], ("picture of " + title).getBytes());
		// The sample's preview name must match the preview part of the sample entry
		// "menu.pdf:preview1.jpg:0.00" below.
		market("service_media.php?name=preview1.jpg", o[0], o[1], "a sample preview".getBytes());
		// The id is the MD5 of title plus category, so each test calling this with the same title
		// and category works on the same service id.
		JSONObject s = new JSONObject().put("id", FileTransferActivity.md5((title + category).getBytes())).put("title", title).put("category", category)
				.put("description", "What you get: " + title).put("searchtags", "logo,shop").put("price", 20).put("hourprice", 30).put("basicname", "Basic")
				.put("basicdescription", "One draft").put("images", picture).put("videos", "").put("documents", "")
				.put("samples", new JSONArray().put("menu.pdf:preview1.jpg:0.00")).put("lastmodified", System.currentTimeMillis() / 1000).put("blocked", 0);
		market("put_service.php", o[0], o[1], s.toString().getBytes(StandardCharsets.UTF_8));
		// Returns the server's copy of the service rather than s, so callers see the fields the
		// server adds or changes.
		JSONArray all = new JSONArray(market("get_service.php?seller=" + o[2], o[0], o[1], null));
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("id").equals(s.getString("id"))) return all.getJSONObject(i);
		// Reached only when the seller's list has no entry with the new id.
		throw new AssertionError("not published: " + title);
	}

	/** The services of a seller on the stand-in, asked by the other user. */
	static JSONArray servicesOf(String seller) throws Exception {
		String[] o = otherSeller();
		// Asked as the other user, so this works for any seller's id, including the app user's
		// own.
		return new JSONArray(market("get_service.php?seller=" + seller + "&all=1", o[0], o[1], null));
	}

	/**
	 * Every activity started through start is kept here so that closeScreens can end its lifecycle
	 * after the test.
	 */
	static final List<ActivityController<?>> screens = new ArrayList<>();

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() moves the activity through create, start and resume before the looper is
		// drained.
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(screen);
		idle();
		return screen.get();
	}

	@After
	public void closeScreens() {
		// Moves each screen through pause, stop and destroy in lifecycle order, then empties the
		// list for the next test.
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		screens.clear();
	}

	/** Chooses the menu entry (an IconContextMenu or list dialog) whose text contains label. */
	static void choose(String label) throws Exception {
		// Uses the most recently shown alert dialog, so the menu to search must be the last one
		// opened.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			Object item = menu.getListView().getAdapter().getItem(i);
			// Reads a public field named "text" by reflection; the first item whose text contains
			// the label is clicked, and items without that field make getField throw.
			if (String.valueOf(item.getClass().getField("text").get(item)).contains(label)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		// Reached when no entry's text contains the label.
		throw new AssertionError("no menu entry " + label);
	}

	static Intent next(Activity from) {
		// Takes the next intent from the activity's queue of started activities, so each call
		// consumes one start.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", i != null);
		return i;
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	static int bg(View v) {
		// Returns the drawable resource the view's background was created from, which lets tests
		// tell R.drawable.border from R.drawable.border_red.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** A picture file handed out by the app's file provider, as a picker returns it. */
	static Uri picked(String name, int color) throws Exception {
		// Writes a 64×48 PNG filled with one color into the cache dir and returns its content URI
		// from the app's file provider authority.
		File f = new File(App.getContext().getCacheDir(), name);
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return FileProvider.getUriForFile(App.getContext(), "com.misatix.android.get2clouds.fileprovider", f);
	}

	@Test
	public void job1_publishAServiceWithSellerProfileImagesSampleAndPrice() throws Exception {
		// Fills in the seller profile in three parts; onContinue1 must show part2 and onContinue2
		// must show part3 before the next fields are used.
		SellerActivity seller = start(SellerActivity.class, new Intent());
		((EditText) seller.findViewById(R.id.firstName)).setText("Max");
		((EditText) seller.findViewById(R.id.lastName)).setText("Muster");
		((EditText) seller.findViewById(R.id.description)).setText("I paint signs and logos");
		((Spinner) seller.findViewById(R.id.language)).setSelection(1);
		idle();
		((Spinner) seller.findViewById(R.id.level)).setSelection(3);
		idle();
		seller.onContinue1(null);
		assertEquals(View.VISIBLE, seller.findViewById(R.id.part2).getVisibility());
		((MySpinner) seller.findViewById(R.id.category)).setSelection(1);
		((Spinner) seller.findViewById(R.id.subcategory)).setSelection(1);
		idle();
		seller.onAddSkill(null);
		((EditText) seller.findViewById(R.id.skillName)).setText("Lettering");
		((Spinner) seller.findViewById(R.id.skillLevel)).setSelection(2);
		seller.onOKSkill(null);
		seller.onAddEdu(null);
		int[] edu = {R.id.edu0, R.id.edu1, R.id.edu2, R.id.edu3, R.id.edu4};
		String[] eduText = {"Art school", "Berlin", "BA", "Design", "2010"};
		for (int i = 0; i < 5; i++) ((EditText) seller.findViewById(edu[i])).setText(eduText[i]);
		seller.onOKEdu(null);
		seller.onContinue2(null);
		assertEquals(View.VISIBLE, seller.findViewById(R.id.part3).getVisibility());
		// onDone is called only once the seller's service list has loaded.
		waitFor("my service list", () -> seller.services != null);
		seller.onDone(null);

		// onDone starts the service form; its intent is taken from the seller screen and started
		// here.
		ServiceActivity form = start(ServiceActivity.class, next(seller));
		((EditText) form.findViewById(R.id.serviceTitle)).setText("Shop signs painted by hand");
		((MySpinner) form.findViewById(R.id.category)).setSelection(1);
		((Spinner) form.findViewById(R.id.subcategory)).setSelection(2);
		idle();
		((EditText) form.findViewById(R.id.description)).setText("A sign for your shop, painted on wood.");
		((EditText) form.findViewById(R.id.searchTags)).setText("sign shop");
		((EditText) form.findViewById(R.id.hourPrice)).setText("25");
		((EditText) form.findViewById(R.id.basicprice)).setText("80");
		((EditText) form.findViewById(R.id.basicname)).setText("One sign");
		((EditText) form.findViewById(R.id.basicdescription)).setText("Up to 1 m wide");
		((android.widget.CheckBox) form.findViewById(R.id.ownDeclaration)).setChecked(true);
		// The image button opens a menu; choosing the image entry starts a picker, whose result is
		// fed back with receiveResult.
		form.onImage0(form.findViewById(R.id.image0));
		choose(form.getString(R.string.chooseImage));
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().setData(picked("sign.png", 0xff336699)));
		// Drains the looper inside the condition so callbacks posted by the upload thread run
		// while waiting; the upload counts as done once image0 is set and indiImage0 is no longer
		// visible.
		waitFor("the picture upload", () -> { idle(); return form.image0 != null && form.findViewById(R.id.indiImage0).getVisibility() != View.VISIBLE; });
		androidx.recyclerview.widget.RecyclerView samples = form.findViewById(R.id.samples);
		// The RecyclerView has no children until it is measured and laid out, so its first item's
		// image could not be clicked without these two calls.
		samples.measure(0, 0);
		samples.layout(0, 0, 1000, 200);
		samples.getChildAt(0).findViewById(R.id.mainImage).performClick();
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().setData(picked("menu.png", 0xffcc3300)));
		// Done once the service holds samples and samplesUploading is false.
		waitFor("the sample upload", () -> { idle(); return form.service.has("samples") && !form.samplesUploading; });
		form.onContinue4(null);
		// The form finishes itself after publishing, which is the signal to read the result from
		// the server.
		waitFor("the publishing", () -> { idle(); return form.isFinishing(); });

		JSONArray mine = servicesOf(App.XMPPGlobals.getMyXmppUserid());
		assertEquals(1, mine.length());
		JSONObject s = mine.getJSONObject(0);
		assertEquals("Shop signs painted by hand", s.getString("title"));
		// Category selection 1 with subcategory 2 is expected to be stored as this category path.
		assertEquals("design/illustration", s.getString("category"));
		assertEquals(80, s.getDouble("price"), 0.001);
		assertEquals(form.image0, s.getJSONArray("images").getString(0));
		assertTrue(s.getJSONArray("samples").getString(0), s.getJSONArray("samples").getString(0).startsWith("menu.png:"));
		assertEquals("Max Muster", s.getString("sellerfullname"));
		// Kept in a static field because each test starts with new preferences, and job 5 needs
		// this profile.
		mySellerProfile = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("sellerProfile", null);
	}

	/** The seller profile job 1 stored (the app's preferences are new in each test). */
	static String mySellerProfile;

	@Test
	public void job2_findServicesByCategoryAndSearchTextAndOpenOne() throws Exception {
		// Publishes two services in different categories, so the test can check that the category
		// and search text select only one.
		JSONObject logo = othersService("Logo for your shop", "design/logo");
		othersService("A website for your shop", "it/web");
		FindServiceActivity find = start(FindServiceActivity.class, new Intent());
		// Opening the screen runs a search; selecting a category runs another, and each must
		// finish before the next step.
		waitFor("the first search", () -> !find.searchRunning);
		((MySpinner) find.findViewById(R.id.category)).setSelection(1);
		idle();
		waitFor("the category's search", () -> !find.searchRunning);
		((EditText) find.findViewById(R.id.searchTerms)).setText("logo");
		find.onSearch(find.findViewById(R.id.searchTerms));
		waitFor("the search", () -> !find.searchRunning && find.services != null && find.services.length() > 0);
		// Exactly one of the two services matches the category and the term "logo".
		assertEquals(1, find.services.length());
		assertEquals("Logo for your shop", find.services.getJSONObject(0).getString("title"));

		ListView list = find.findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		ServiceDetailsActivity details = start(ServiceDetailsActivity.class, next(find));
		// Opening the details downloads the service picture into the files dir under the same name
		// as in the service's images list.
		File picture = new File(App.getContext().getFilesDir(), logo.getJSONArray("images").getString(0));
		waitFor("the seller and the picture", () -> picture.exists() && "Ann Seller".contentEquals(((TextView) details.findViewById(R.id.sellerName0)).getText()));
		assertEquals("picture of Logo for your shop", new String(Files.readAllBytes(picture.toPath())));
		assertEquals("Design and art / Logo design", ((TextView) details.findViewById(R.id.category)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.languages)).getText().length() > 0);
	}

	static ServiceDetailsActivity details(JSONObject service) {
		// Passes the service as a JSON string extra, the way ServiceDetailsActivity is opened in
		// these tests.
		return start(ServiceDetailsActivity.class, new Intent().putExtra("service", service.toString()));
	}

	/**
	 * The free sample's order note reaches the seller, logged in over XMPP, and decrypts to the
	 * order; contacting the seller opens the chat with them.
	 */
	@Test
	public void job3_orderAFreeSampleAndContactTheSeller() throws Exception {
		JSONObject logo = othersService("Logo for your shop", "design/logo");
		String[] o = otherSeller();
		// Logs the other seller in over XMPP and adds every message that has a body to
		// ChatTest.bertInbox, where bertReceives looks for the order note.
		XMPPTCPConnection sellerPhone = RegistrationTest.connectAs(new String[]{o[2], o[3]});
		sellerPhone.addAsyncStanzaListener(m -> ChatTest.bertInbox.add((Message) m), m -> m instanceof Message && ((Message) m).getBody() != null);
		// the user allows the app to look up users at the server
		RegistrationTest.tapPreference(RegistrationTest.openSettings(), "userAllowedSendingContacts");
		// The settings screen opened above is closed here, before the details screen is started.
		new RegistrationTest().forgetScreens();
		ServiceDetailsActivity details = details(logo);
		details.onSampleRequest(null);
		// Requesting a sample first asks for confirmation; the order note is sent only after the
		// positive button.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		String got = ChatTest.bertReceives("<noteenc>");
		// The seller's connection is closed as soon as the note has arrived, before the
		// assertions.
		sellerPhone.disconnect();
		assertTrue(got, got.contains("<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>"));
		// The note is decrypted with App.ENCRYPT_NOTE_PW; its text is the service id followed by
		// ;-separated fields with the sample file name and the service title.
		DataAdapter.BotherMeNoteInfo order = ChatTest.noteIn(got, App.ENCRYPT_NOTE_PW);
		assertEquals(logo.getString("id") + ";f=menu.pdf;d=Logo for your shop;b=1", order.getText());
		assertEquals(1048576, order.type);

		details.onContactMe(null);
		Intent chat = next(details);
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		ChatViewActivity opened = start(ChatViewActivity.class, chat);
		// The chat opens with the other seller's user id, o[2].
		assertEquals(o[2], opened.mChatWith);
	}

	@Test
	public void job4_orderAPaidServiceEndsUnpaidAtGooglePay() throws Exception {
		JSONObject logo = othersService("Logo for your shop", "design/logo");
		// the payment choices the app's server settings allow (nothing in the app writes this)
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("PayPalPaymentEnabled", true).commit();
		ServiceDetailsActivity details = details(logo);
		details.onDirectPurchase(null);
		choose("Google Pay");
		// This start is read from the application's queue of started activities.
		Intent pay = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PayPalActivity.class.getName(), pay.getComponent().getClassName());
		// The service's price of 20 is passed with two decimals.
		assertEquals("20.00", pay.getStringExtra("VALUE"));
		// The id of the service being paid for is stored in the preferences before the payment
		// screen opens.
		assertEquals(logo.getString("id"), PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("serviceId2Pay", ""));
		PayPalActivity wallet = start(PayPalActivity.class, pay);
		FetchPayPalActivity fetch = start(FetchPayPalActivity.class, next(wallet));
		// Without a payment backend available, the fetch screen shows the unavailable message and
		// keeps its pay button disabled.
		assertEquals(fetch.getString(R.string.fetchGooglePayUnavailable), ((TextView) fetch.findViewById(R.id.fetchStatus)).getText().toString());
		assertFalse(fetch.findViewById(R.id.fetchPay).isEnabled());
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().remove("PayPalPaymentEnabled").commit();
	}

	/**
	 * Depth-first search that returns the first view of the class in child order, the root itself
	 * included, or null when none matches.
	 */
	static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void job5_editAndDeleteMyServiceAndChooseBankPayout() throws Exception {
		String me = App.XMPPGlobals.getMyXmppUserid();
		// Restores job 1's profile and its upload time from the profile's lastmodified field, so
		// the seller screen starts with the service job 1 published.
		PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("sellerProfile", mySellerProfile)
				.putLong("sellerUploadTime", new JSONObject(mySellerProfile).getLong("lastmodified")).commit();
		SellerActivity seller = start(SellerActivity.class, new Intent());
		LinearLayout rows = seller.findViewById(R.id.services);
		waitFor("my service in the list", () -> rows.getChildCount() == 1);
		// Clicking the row opens the service form for editing that service.
		rows.getChildAt(0).performClick();
		ServiceActivity form = start(ServiceActivity.class, next(seller));
		((EditText) form.findViewById(R.id.serviceTitle)).setText("Shop signs and boards");
		form.onContinue4(null);
		waitFor("the publishing", () -> { idle(); return form.isFinishing(); });
		// Reading the server's list confirms that the edited title was published.
		assertEquals("Shop signs and boards", servicesOf(me).getJSONObject(0).getString("title"));

		LinearLayout row = (LinearLayout) rows.getChildAt(0);
		((ImageButton) row.getChildAt(row.getChildCount() - 1)).performClick();
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The condition catches exceptions, so a failed request counts as not yet deleted and the
		// polling goes on.
		waitFor("the deletion", () -> { try { return servicesOf(me).length() == 0; } catch (Exception e) { return false; } });
		// The row has to disappear from the seller screen as well as from the server.
		waitFor("the list without it", () -> rows.getChildCount() == 0);

		((RadioButton) seller.findViewById(R.id.radioBank)).setChecked(true);
		// Checking the bank option starts the payout screen at once, with configOnly set.
		Intent bank = next(seller);
		assertEquals(PayoutBankActivity.class.getName(), bank.getComponent().getClassName());
		assertTrue(bank.getBooleanExtra("configOnly", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("payoutPreferBank", false));
		((RadioButton) seller.findViewById(R.id.radioBitcoin)).setChecked(true);
		// Going back to the other option removes the key instead of setting it to false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(App.getContext()).contains("payoutPreferBank"));
	}

	@Test
	public void job6_reportAProblemWithAService() throws Exception {
		JSONObject logo = othersService("Logo for your shop", "design/logo");
		ServiceDetailsActivity details = details(logo);
		details.onReportProblem(null);
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		// The test picks the reason at index 1; the report line is expected to carry 2 in its
		// second field.
		shadowOf(reasons).clickOnItem(1);
		click(reasons, DialogInterface.BUTTON_POSITIVE);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(note.getWindow().getDecorView(), EditText.class)).setText("copied: logo");
		click(note, DialogInterface.BUTTON_POSITIVE);
		File reports = new File(StandIns.DIR, "market-reports.txt");
		waitFor("the report", () -> reports.length() > 0);
		// The expected line is service id, reason, user id and note, separated by ':'; the colon
		// typed in the note is expected to be gone from the stored note.
		assertEquals(logo.getString("id") + ":2:" + App.XMPPGlobals.getMyXmppUserid() + ":copied logo",
				new String(Files.readAllBytes(reports.toPath())).trim());
	}

	@Test
	public void job7_moreSettingsRatingMasterLockAndHelp() throws Exception {
		String[] o = otherSeller();
		// The other user rates the app user with 4 for one transaction, so the app can later read
		// a sum of 4 over 1 rating.
		HttpsURLConnection rate = (HttpsURLConnection) new URL("https://backend.example/coinage/rateuser.php?userid=" + App.XMPPGlobals.getMyXmppUserid()
				+ "&phonenumber=" + o[0] + "&accesskey=" + o[1]).openConnection();
		rate.setDoOutput(true);
		rate.getOutputStream().write("rating=4&transaction=tx1".getBytes());
		assertEquals(200, rate.getResponseCode());

		MoreSettingsActivity more = start(MoreSettingsActivity.class, new Intent());
		// Opening the screen fetches the rating into cached preferences; sum 4 over count 1 is
		// shown as "4.0 (1 ratings)" below.
		waitFor("my rating", () -> XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum") == 4);
		assertEquals(1, XMPPTransfer.getSharedPreferencesLong_Cached("myRatingCount"));
		ListView list = more.findViewById(R.id.list);
		// populateItems creates the list's item views, which the item clicks that follow need.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		MessSettingsActivity settings = start(MessSettingsActivity.class, next(more));
		waitFor("the rating shown", () -> String.valueOf(settings.findPreference("rating").getTitle()).contains("4.0 (1 ratings)"));

		shadowOf(list).performItemClick(3);
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		// Before a master password exists, the dialog's neutral (remove) button is not shown.
		assertFalse("nothing to remove yet", lock.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
		((EditText) find(lock.getWindow().getDecorView(), EditText.class)).setText("secret77");
		click(lock, DialogInterface.BUTTON_POSITIVE);
		assertEquals("secret77", FileTransferActivity.getSharedPreferencesString("masterPassword"));
		shadowOf(list).performItemClick(3);
		lock = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button on the second dialog removes the stored password again, leaving an
		// empty string.
		click(lock, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", FileTransferActivity.getSharedPreferencesString("masterPassword"));

		shadowOf(list).performItemClick(5);
		// Item 5 opens the help list; its item 0 opens a web page, and items 1 and 2 each show a
		// dialog.
		HelpActivity help = start(HelpActivity.class, next(more));
		ListView pages = help.findViewById(R.id.list);
		shadowOf(pages).populateItems();
		shadowOf(pages).performItemClick(0);
		Intent faq = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://www.vendor.example/app-how-it-works.php", faq.getStringExtra("EXTRA_WEBVIEW_URL"));
		shadowOf(pages).performItemClick(1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(pages).performItemClick(2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void job8_aFormWithoutTitleIsNotPublishedAndTheFieldMarked() throws Exception {
		// A new form with type 0 and no title, used to check the required-field marking.
		ServiceActivity form = start(ServiceActivity.class, new Intent().putExtra("type", 0));
		((MySpinner) form.findViewById(R.id.category)).setSelection(2);
		((Spinner) form.findViewById(R.id.subcategory)).setSelection(1);
		idle();
		((EditText) form.findViewById(R.id.description)).setText("Texts translated");
		form.onContinue4(null);
		// Publishing without a title shows the required-field toast, marks the title field red and
		// does not start publishing.
		assertEquals(form.getString(R.string.enterRequired), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.border_red, bg(form.findViewById(R.id.serviceTitle)));
		assertFalse(form.publishRunning);
		((EditText) form.findViewById(R.id.serviceTitle)).setText("Translations");
		// Typing a title restores the normal border at once, without another publish attempt.
		assertEquals(R.drawable.border, bg(form.findViewById(R.id.serviceTitle)));
		// the next part's empty package name is marked, and stays marked while it is still empty
		form.onContinue4(null);
		EditText basicName = form.findViewById(R.id.basicname);
		assertEquals(R.drawable.border_red, bg(basicName));
		basicName.setText("");
		assertEquals(R.drawable.border_red, bg(basicName));
		basicName.setText("Page");
		assertEquals(R.drawable.border, bg(basicName));
		assertFalse(form.publishRunning);
		// None of the failed attempts put a service on the server.
		assertEquals(0, servicesOf(App.XMPPGlobals.getMyXmppUserid()).length());
	}
}
