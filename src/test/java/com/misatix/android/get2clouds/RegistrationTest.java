package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Registration of a phone number from the settings screen against the stand-in servers: a real
 * number with the SMS code, a self-generated "555" number with its password, the profile name,
 * unregistering, and a number the country rules refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** A phone with a German SIM. */
	@Before
	public void simInGermany() {
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso("de");
	}

	static final List<ActivityController<MessSettingsActivity>> screens = new ArrayList<>();

	/** Opens the settings screen as the user does; closed again after the test (its poll thread ends on pause). */
	static MessSettingsActivity openSettings() {
		ActivityController<MessSettingsActivity> screen = Robolectric.buildActivity(MessSettingsActivity.class).setup();
		screens.add(screen);
		return screen.get();
	}

	void forgetScreens() {
		for (ActivityController<MessSettingsActivity> screen : screens) screen.pause().stop().destroy();
		screens.clear();
		// what the closed screens' poll threads have not taken any more
		MessSettingsActivity.mNameChanged = false;
		App.XMPPGlobals.setPhonenumberForSettingsSummary("");
	}

	/** The app's statics outlive a test: close the screens, drop the number and the connection. */
	@After
	public void forgetRegistration() {
		forgetScreens();
		XMPPTransfer.CloseConnection();
		App.XMPPGlobals.setMyXmppJid("");
		App.XMPPGlobals.setMyXmppPW("");
		App.XMPPGlobals.setMyXmppUserid("");
		XMPPPhonenumber.DeletePhonenumber(false);
		App.XMPPGlobals.setPhonenumberForSettingsSummary("");
		App.mPhonenumberVerificationIsRunning = false;
		App.XMPPGlobals.setSimNumber("");
		// A thread of the last test (a call's end message, say) may have run after Robolectric's settings
		// reset, met no ANDROID_ID and moved the app to a random device id: the phone's own id counts again.
		XMPPTransfer.putSharedPreferencesString_Cached("MyDeviceID", "");
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Taps the preference with this key in the settings list. */
	static void tapPreference(MessSettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** In the number dialog: chooses the country (or "555") and types the number, then OK. */
	static void enterNumber(MessSettingsActivity settings, String country, String number) {
		tapPreference(settings, "enter_phonenumber");
		Dialog dialog = MessSettingsActivity.mPhonenumberPref.getDialog();
		assertTrue(dialog.isShowing());
		Spinner prefix = dialog.findViewById(R.id.et_enterPhonenumberPrefix);
		for (int i = 0; i < prefix.getCount(); i++)
			if (prefix.getItemAtPosition(i).equals(country)) prefix.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.et_enterPhonenumber)).setText(number);
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static String sms(String number) throws Exception {
		return new String(Files.readAllBytes(new File(StandIns.DIR, "sms-" + number + ".txt").toPath())).trim();
	}

	static List<EditText> editTexts(Dialog dialog) {
		List<EditText> found = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), found);
		return found;
	}

	static void collect(View v, List<EditText> found) {
		if (v instanceof EditText) found.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
	}

	static void waitUntilConnected() throws InterruptedException {
		waitFor("the XMPP login", () -> App.XMPPGlobals.xmppIsConnected() && App.XMPPGlobals.mRoster != null
				&& App.XMPPGlobals.mRoster.isLoaded() && !App.XMPPGlobals.mSyncContactsIsRunning);
	}

	/**
	 * A registered app, connected to the stand-in XMPP server: registers the German mobile number
	 * +49 germanNumber (10 digits starting with 1, e.g. "1701234567") through the settings screen
	 * and the SMS code the stand-in sends, as a user does, with a German SIM, and waits for the XMPP
	 * login. The app then holds the number (XMPPPhonenumber.ReadPhonenumber(), "0049..."), its JID
	 * local part and password (App.XMPPGlobals.getMyXmppJid()/getMyXmppPW()) and the connection
	 * (App.XMPPGlobals.mXmppConnection). After the test: new RegistrationTest().forgetRegistration().
	 */
	public static void registerRealNumber(String germanNumber) throws Exception {
		RegistrationTest phone = new RegistrationTest();
		phone.forgetRegistration();
		phone.simInGermany();
		enterNumber(openSettings(), "Germany", germanNumber);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the code dialog", () -> XMPPPhonenumber.mWaitForAuthCodeDialog != null);
		Dialog codeDialog = XMPPPhonenumber.mWaitForAuthCodeDialog;
		editTexts(codeDialog).get(0).setText(sms("0049" + germanNumber));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(codeDialog, DialogInterface.BUTTON_POSITIVE);
		waitUntilConnected();
		// the settings screen's poll thread may show the new number by restarting the screen; give it
		// a few polls, so that no screen acts on the registration after this returns
		boolean restarted = false;
		for (long end = System.currentTimeMillis() + 3000; !restarted && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null; )
				restarted |= r.intent.getComponent() != null && MessSettingsActivity.class.getName().equals(r.intent.getComponent().getClassName());
		}
		phone.forgetScreens();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/**
	 * A second user for chat tests: registers the self-generated number (e.g. "555123456789") with
	 * password pw at the stand-in from another device, as the app does, and returns {jid local
	 * part = user id, XMPP password}. Log in with connectAs.
	 */
	public static String[] standInAccount(String number555, String pw) throws Exception {
		String device = "other-device-" + number555;
		String key = post("https://www.appvendor.example/xmpp/verify_phonenumber.php", "action=register555&phonenumber=" + number555
				+ "&secondary=0&deviceid=" + device + "&pw=" + FileTransferActivity.sha256(pw.getBytes()));
		assertTrue(key, key.startsWith("ok:"));
		String[] own = post("https://www.contacts-server.example/xmpp/get_xmpp_ids_gcs_v2.php?deviceid=" + device, number555 + "\n").split("\n")[0].split(":");
		return new String[]{own[1], own[2]};
	}

	static String post(String url, String body) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("test:test".getBytes()));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Logs in to the stand-in XMPP server as account {jid, password} (from standInAccount). */
	public static XMPPTCPConnection connectAs(String[] account) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("xmpp-server.example")
				.setHost("xmpp-server.example").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
		c.connect().login(account[0], account[1]);
		return c;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void realNumberIsVerifiedBySmsCodeAndConnects() throws Exception {
		registerRealNumber("1701234567");

		assertEquals("00491701234567", XMPPPhonenumber.ReadPhonenumber());
		assertTrue(XMPPTransfer.getSharedPreferencesLong_Cached("XmppPhoneNrVerified") > 0);
		assertFalse(App.XMPPGlobals.getMyAccesskey().isEmpty());
		String jid = App.XMPPGlobals.getMyXmppJid();
		assertFalse(jid.isEmpty());
		assertFalse(App.XMPPGlobals.getMyXmppPW().isEmpty());
		assertEquals(jid + "@xmpp-server.example", App.XMPPGlobals.mXmppConnection.getUser().asEntityBareJidString());
		assertTrue(App.XMPPGlobals.mXmppConnection.isSecureConnection());
		assertTrue(ShadowToast.showedToast(App.getContext().getString(R.string.registrationOK)));
	}

	@Test
	public void theSimsOwnNumberIsRegisteredWithoutSms() throws Exception {
		// an Italian SIM whose number is known only as its line-1 number; the dialog asks for the permission
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("it");
		shadowOf(tm).setLine1Number("+393337654321");
		MessSettingsActivity settings = openSettings();
		tapPreference(settings, "enter_phonenumber");
		Dialog dialog = MessSettingsActivity.mPhonenumberPref.getDialog();
		ShadowActivity.PermissionsRequest ask = shadowOf(settings).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
		settings.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
		EditText number = dialog.findViewById(R.id.et_enterPhonenumber);
		waitFor("the SIM's number", () -> number.getText().toString().equals("3337654321"));
		assertEquals("Italy", ((Spinner) dialog.findViewById(R.id.et_enterPhonenumberPrefix)).getSelectedItem());
		assertEquals("00393337654321", PreferenceManager.getDefaultSharedPreferences(settings).getString("sim1Number", ""));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		waitUntilConnected();
		assertEquals("00393337654321", XMPPPhonenumber.ReadPhonenumber());
		assertEquals(0, XMPPTransfer.getSharedPreferencesLong_Cached("XmppPhoneNrVerified"));
		assertFalse(new File(StandIns.DIR, "sms-00393337654321.txt").exists());
	}

	@Test
	public void anotherPhones555NumberTakenOverWithItsPasswordLogsInAsItsUser() throws Exception {
		registerRealNumber("1723456789");
		String[] other = standInAccount("555123450009", "other-pw");
		enterNumber(openSettings(), "555", "123450009");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the password dialog", () -> XMPPPhonenumber.mAlert != null);
		editTexts(XMPPPhonenumber.mAlert).get(0).setText("other-pw");
		click(XMPPPhonenumber.mAlert, DialogInterface.BUTTON_POSITIVE);
		waitFor("the login as the number's user", () -> App.XMPPGlobals.xmppIsConnected()
				&& App.XMPPGlobals.mXmppConnection.getUser().getLocalpart().toString().equals(other[0]));
		assertEquals("555123450009", XMPPPhonenumber.ReadPhonenumber());
		assertEquals(other[0], App.XMPPGlobals.getMyXmppJid());
	}

	@Test
	public void wrongSmsCodeIsAskedAgainAndCancelEndsTheVerification() throws Exception {
		MessSettingsActivity settings = openSettings();
		enterNumber(settings, "Germany", "1709876543");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the code dialog", () -> XMPPPhonenumber.mWaitForAuthCodeDialog != null);
		Dialog first = XMPPPhonenumber.mWaitForAuthCodeDialog;
		String code = sms("00491709876543");
		editTexts(first).get(0).setText(code.equals("000000") ? "111111" : "000000");
		click(first, DialogInterface.BUTTON_POSITIVE);
		waitFor("the code dialog again", () -> XMPPPhonenumber.mWaitForAuthCodeDialog != null && XMPPPhonenumber.mWaitForAuthCodeDialog != first);
		assertTrue(shadowOf(XMPPPhonenumber.mWaitForAuthCodeDialog).getMessage().toString().startsWith(App.getContext().getString(R.string.wrongAuthCode)));

		click(XMPPPhonenumber.mWaitForAuthCodeDialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(XMPPPhonenumber.mSMScanceled);
		assertFalse(App.mPhonenumberVerificationIsRunning);
		assertEquals("", XMPPPhonenumber.ReadPhonenumber());
	}

	@Test
	public void selfGeneratedNumberGetsItsPasswordWhichCanBeChanged() throws Exception {
		MessSettingsActivity settings = openSettings();
		tapPreference(settings, "enter_phonenumber");
		Dialog dialog = MessSettingsActivity.mPhonenumberPref.getDialog();
		dialog.findViewById(R.id.rb_enterSelfGenNumber).performClick();
		dialog.findViewById(R.id.auto555).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the password dialog", () -> XMPPPhonenumber.mAlert != null);
		List<EditText> pw = editTexts(XMPPPhonenumber.mAlert);
		pw.get(0).setText("secret1");
		pw.get(1).setText("secret1");
		click(XMPPPhonenumber.mAlert, DialogInterface.BUTTON_POSITIVE);
		waitUntilConnected();
		assertTrue(XMPPPhonenumber.ReadPhonenumber().matches("555[0-9]{9}"));
		assertEquals("secret1", XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW"));

		settings = openSettings();
		tapPreference(settings, "phonenumber_pw");
		pw = editTexts(XMPPPhonenumber.mAlert);
		pw.get(0).setText("secret2");
		pw.get(1).setText("secret2");
		click(XMPPPhonenumber.mAlert, DialogInterface.BUTTON_POSITIVE);
		waitFor("the changed password", () -> XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW").equals("secret2"));
		waitFor("the toast", () -> App.getContext().getString(R.string.passwordChanged).equals(toast()));
	}

	@Test
	public void profileNameIsSetAndTheNumberUnregistered() throws Exception {
		registerRealNumber("1712345678");
		MessSettingsActivity settings = openSettings();

		tapPreference(settings, "enter_name");
		Dialog nameDialog = MessSettingsActivity.mEnterNamePref.getDialog();
		editTexts(nameDialog).get(0).setText("Alice Example");
		click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Alice Example", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
		assertEquals("Alice Example", MessSettingsActivity.mEnterNamePref.getSummary().toString());

		tapPreference(settings, "unregister_phonenumber");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor("the toast", () -> App.getContext().getString(R.string.numberUnregistered).equals(toast()));
		assertEquals("", XMPPPhonenumber.ReadPhonenumber());
		assertEquals("", App.XMPPGlobals.getMyAccesskey());
		assertEquals("", App.XMPPGlobals.getMyXmppJid());
		assertFalse(App.XMPPGlobals.xmppIsConnected());
	}

	@Test
	public void numbersTheCountryRulesRejectAreRefused() throws Exception {
		// Brazil: a number without its area code is refused with a message
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("br");
		MessSettingsActivity settings = openSettings();
		enterNumber(settings, "Brazil", "98765432");
		assertEquals(App.getContext().getString(R.string.areaCodeMissing), toast());
		assertTrue(MessSettingsActivity.mPhonenumberPref.getDialog().isShowing());
		assertFalse(App.mPhonenumberVerificationIsRunning);
		assertFalse(new File(StandIns.DIR, "sms-005598765432.txt").exists());

		// Germany: a mobile number must have 10 or 11 digits and start with 1
		shadowOf(tm).setSimCountryIso("de");
		settings = openSettings();
		tapPreference(settings, "enter_phonenumber");
		Dialog dialog = MessSettingsActivity.mPhonenumberPref.getDialog();
		EditText number = dialog.findViewById(R.id.et_enterPhonenumber);
		Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		number.setText("170123");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ok.isEnabled());
		number.setText("3012345678");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ok.isEnabled());
		number.setText("1701234567");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.isEnabled());

		// a SIM of a country that the prefix table lacks: the dialog opens all the same
		shadowOf(App.getContext().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo());
		shadowOf(tm).setTelephonyManagerForSubscriptionId(7, tm);
		shadowOf(tm).setSimCountryIso("aq");
		settings = openSettings();
		tapPreference(settings, "enter_phonenumber");
		assertTrue(MessSettingsActivity.mPhonenumberPref.getDialog().isShowing());
	}

	@Test
	public void unsupportedNumbersAreBlockedForTwoDays() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		SharedPreferences pref = App.getContext().getSharedPreferences("shared_preferences_get2clouds", Context.MODE_PRIVATE);
		pref.edit().putString("unsupportedNumbers", "00441234567#" + now + ";00491701234567#" + now + ";").apply();
		MessSettingsActivity settings = openSettings();
		tapPreference(settings, "enter_phonenumber");
		Dialog dialog = MessSettingsActivity.mPhonenumberPref.getDialog();
		EditText number = dialog.findViewById(R.id.et_enterPhonenumber);
		Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		number.setText("1701234567");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ok.isEnabled());

		// three days later the entry has expired: it is dropped and the number may be registered
		pref.edit().putString("unsupportedNumbers", "00441234567#" + now + ";00491701234567#" + (now - 3 * 24 * 3600) + ";").apply();
		number.setText("170123456");
		number.setText("1701234567");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.isEnabled());
		assertEquals("00441234567#" + now + ";", pref.getString("unsupportedNumbers", ""));
	}
}
