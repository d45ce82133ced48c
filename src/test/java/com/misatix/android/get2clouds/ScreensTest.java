/*
 * Builds a table of screens, each an intent carrying the extras its starter would add and a
 * predicate that decides whether the activity came up, then runs them one after another through
 * Robolectric inside a single test. Before the table runs, the test sets up shared state that the
 * screens read: granted permissions, a communication audio device, wallet keys and two
 * preferences. For each entry, the latest dialog and toast are cleared, the activity is built and
 * set up, and the predicate is tested. A false result or any throwable becomes a failure text, and
 * one assertion at the end reports them all.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Opens every activity of the manifest with the extras its starter in the code gives and checks
 * that it shows its layout (a view of it), its dialog or toast, or, for screens that only hand back
 * a result, that it finishes. Failures are collected so one crash does not hide the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * A 32-character id used as the chat partner, group, caller and sender in the extras below,
	 * and as the seller inside SERVICE, so all these screens refer to the same user.
	 */
	static final String USER = "0123456789abcdef0123456789abcdef";
	/** A service as FindServiceActivity passes it on: the fields ServiceDetailsActivity reads. */
	static final String SERVICE = "{\"id\":\"17\",\"category\":\"design/logo\",\"title\":\"Logo\",\"seller\":\"" + USER + "\","
			+ "\"sellerfullname\":\"Ann Seller\",\"description\":\"A logo for your shop\",\"price\":20,\"hourprice\":0,"
			+ "\"basicname\":\"Basic\",\"basicdescription\":\"One draft\",\"lastmodified\":1700000000,\"samples\":[]}";

	/**
	 * Explicit intent for class c in the Robolectric application; the loop reads its component
	 * back to name the screen and load the activity class.
	 */
	static Intent i(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/**
	 * Passes when the activity's view tree holds a view with this id after setup, meaning the
	 * expected layout was inflated.
	 */
	static Predicate<Activity> shows(int id) {
		return a -> a.findViewById(id) != null;
	}

	/**
	 * Looks at the latest dialog ShadowDialog recorded, not one owned by this activity, which is
	 * why the loop resets ShadowDialog before each screen; a dialog shown and then dismissed
	 * during setup fails the check.
	 */
	static Predicate<Activity> dialog() {
		return a -> { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing(); };
	}

	/**
	 * Passes if any toast was made since the last reset; it checks neither the text nor whether
	 * the toast is still showing.
	 */
	static Predicate<Activity> toast() {
		return a -> ShadowToast.getLatestToast() != null;
	}

	/**
	 * For screens that call finish during setup and leave no layout to look for.
	 */
	static Predicate<Activity> finishes() {
		return Activity::isFinishing;
	}

	/**
	 * One table entry: the intent to start and the check to run on the activity once setup has
	 * returned.
	 */
	record Screen(Intent intent, Predicate<Activity> check) {}

	static Screen s(Intent intent, Predicate<Activity> check) { return new Screen(intent, check); }

	@Test
	public void everyScreenOpensWithItsStartersExtras() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front so that the screens' runtime permission checks find these permissions
		// already granted.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		// What a phone has and Robolectric lacks: an earpiece as the call audio device,
		// and, for the wallet screens, a wallet with its key pair.
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
		// The shadow must list the earpiece among the available communication devices before the
		// next line can select it.
		shadowOf(audio).addAvailableCommunicationDevice(earpiece, false);
		audio.setCommunicationDevice(earpiece);
		// The keys are made once here and shared by every wallet screen in the table, since all
		// screens run in the same process within one test.
		App.wallet.createKeys();
		// commit writes synchronously, so the flag is stored before the first activity reads it;
		// apply would give no such order.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PayPalPaymentEnabled", true).commit();
		// a registered phone number (ServiceDetailsActivity sends a user without one to the settings)
		XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "+15550100");

		// Entries run in table order within one process, so any static state an earlier screen
		// leaves behind is still there when later screens start.
		Screen[] screens = {
			// home (launcher) and ButtonBarFragment's targets
			s(i(FunctionChoiceActivity.class), shows(R.id.home_wallet)),
			s(i(ChatPickerActivity.class), shows(R.id.searchBar)),
			s(i(FileManagerActivity.class).putExtra("folder", app.getFilesDir().getPath()), shows(R.id.folderUpButton)),
			s(i(CloudFileManagerActivity.class).setData(Uri.parse("0")), shows(R.id.cloudStuff)),
			s(i(MoreSettingsActivity.class), shows(R.id.list)),
			// settings and help (MoreSettingsActivity)
			s(i(MessSettingsActivity.class), shows(android.R.id.list)),
			s(i(CloudPickerActivity.class), shows(R.id.list)),
			s(i(DashboardActivity.class), shows(R.id.copyrightTextView)),
			s(i(HelpActivity.class), shows(R.id.list)),
			s(i(WebViewerActivity.class).putExtra("EXTRA_WEBVIEW_URL", "https://www.vendor.example/app-how-it-works.php"), shows(R.id.webView)),
			// chat
			s(i(ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", USER), shows(R.id.chatNotes)),
			s(i(ContactPickerActivity.class).putExtra("allow_groups", false), shows(R.id.searchInput)),
			s(i(KeypadActivity.class), shows(R.id.phoneNumber)),
			s(i(GroupMemberActivity.class).putExtra("groupId", USER).putExtra("selectMembers", false), shows(R.id.list)),
			s(i(GroupPreferencesActivity.class).putExtra("groupId", USER), shows(R.id.groupName)),
			s(i(SelfieCheckActivity.class).putExtra("EXTRA_CHAT_WITH", USER), shows(R.id.selfieCheckNote)),
			s(i(GalleryActivity.class).putExtra("chatWith", USER).putExtra("noteId", 0L), shows(R.id.recyclerView)),
			s(i(IncomingCallActivity.class).putExtra("roomName", "room1").putExtra("userId", USER).putExtra("withVideo", true), shows(R.id.incoming_call_pic)),
			s(i(com.misatix.android.get2clouds.webrtc.CallActivity.class).setData(Uri.parse("https://calls.example:8081"))
					.putExtra("ROOMID", "room1").putExtra("IS_INITIATOR", true).putExtra("SENDERID", USER)
					.putExtra("LOOPBACK", false).putExtra("VIDEO_CALL", true).putExtra("CAMERA2", true)
					.putExtra("VIDEOCODEC", "VP8").putExtra("HWCODEC", true).putExtra("CAPTURETOTEXTURE", true)
					.putExtra("AUDIOCODEC", "OPUS"), shows(R.id.fullscreen_video_view)),
			// notes (home screen entries) and their choosers
			s(i(TextNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false), shows(R.id.noteEditLeft)),
			s(i(DrawNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false), shows(R.id.surfaceView)),
			s(i(PhotoNoteActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false), shows(R.id.surfaceFrame)),
			s(i(CalendarEventActivity.class).putExtra("EXTRA_IS_FROM_CHAT", false), shows(R.id.eventTitle)),
			s(i(ChooseFontActivity.class).putExtra("EXTRA_FONT", 0).putExtra("EXTRA_SIZE", 30)
					.putExtra("EXTRA_ALIGN", 1).putExtra("EXTRA_FONTPATH", (String) null), shows(R.id.example)),
			s(i(ChoosePaintColorActivity.class).putExtra("EXTRA_COLOR", 0xff000000), shows(R.id.colorView)),
			s(i(ChooseSheetColorActivity.class).putExtra("EXTRA_HUE", 0).putExtra("EXTRA_ID", -1L), shows(R.id.colorView)),
			// clouds and file transfer
			s(i(CloudSettingsActivity.class).putExtra("selectedProfile", 0), shows(R.id.cloud_provider)),
			s(i(EncPWActivity.class).putExtra("selectedProfile", 0).putExtra("syncPurpose", "priv"), shows(R.id.etEncPW)),
			s(i(FileTransferActivity.class).putExtra("initialPathList", app.getFilesDir().getPath()), shows(R.id.activity_oauth)),
			s(i(ProgressActivity.class), dialog()),
			// wallet
			s(i(OmegaActivity.class).putExtra("currency", 0), shows(R.id.onlineLayout)),
			s(i(OnlineWalletActivity.class).putExtra("currency", 0), shows(R.id.creditLabel)),
			s(i(CashActivity.class).putExtra("currency", 0), shows(R.id.cashIcon)),
			s(i(CoinActivity.class).putExtra("coin", new byte[Wallet.CASHCOINSIZE]), shows(R.id.expire)),
			s(i(GetCashActivity.class).putExtra("currency", 0), shows(R.id.coinCount)),
			s(i(BitcoinActivity.class), shows(R.id.bitcoinLabel)),
			s(i(SendBitcoinActivity.class), shows(R.id.btcAddress)),
			s(i(RequestBitcoinActivity.class).putExtra("btcAdr", "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT")
					.putExtra("amount", 100000000000L).putExtra("message", "Get bitcoins"), shows(R.id.myAddress)),
			s(i(RequestPaymentActivity.class).putExtra("currency", 0).putExtra("isRequest", true), shows(R.id.receiverLabel)),
			s(i(TipActivity.class), shows(R.id.tip1)),
			s(i(PayPalActivity.class).putExtra("VALUE", "10.00"), shows(R.id.paypalLabel)),
			s(i(FetchPayPalActivity.class).putExtra("VALUE", "10.00"), shows(R.id.fetchAmount)),
			s(i(PayoutPayPalActivity.class), shows(R.id.rb_receiverEmail)),
			s(i(PayoutBankActivity.class), shows(R.id.amountLayout)),
			s(i(PurchaseActivity.class), shows(R.id.features)),
			s(i(RateActivity.class), shows(R.id.rateQuestion)),
			// marketplace
			s(i(FindServiceActivity.class), shows(R.id.searchTerms)),
			s(i(ServiceDetailsActivity.class).putExtra("service", SERVICE), shows(R.id.sellerProfile0)),
			s(i(SellerActivity.class), shows(R.id.part1)),
			s(i(ServiceActivity.class).putExtra("type", 0), shows(R.id.part1)),
			// message boxes, and screens that only hand back a result
			s(i(ToastActivity.class).putExtra("MSG", "Message").putExtra("MSG_TYPE", "TOAST"), toast()),
			s(i(XMPPAlertActivity.class).putExtra("ALERT_MSG", "Message").putExtra("MSG_TYPE", "ALERT").putExtra("DEFAULTPHONENUMBER", ""), dialog()),
			s(i(SharedPrefActivity.class), finishes()),
			s(i(XMPPAddAccountActivity.class), finishes()),
		};

		// Holds one text per failing screen, so the loop keeps going after a failure and the final
		// assertion can show every failure together.
		List<String> failures = new ArrayList<>();
		for (Screen screen : screens) {
			// Relative to the package, for example ".ChatViewActivity", or ".webrtc.CallActivity"
			// for the class in the subpackage.
			String name = screen.intent.getComponent().getShortClassName();
			// The latest dialog and toast are global to the shadows; without these resets, a
			// dialog or toast left by an earlier screen could make the dialog or toast check of a
			// later entry pass.
			ShadowDialog.reset();
			ShadowToast.reset();
			try {
				// Loaded from the component name so that one loop serves every entry; asSubclass
				// throws ClassCastException for a class that is not an Activity, and the catch
				// records that as a failure.
				Class<? extends Activity> c = Class.forName(screen.intent.getComponent().getClassName()).asSubclass(Activity.class);
				// setup drives the activity from create through resume and makes it visible, so
				// any exception thrown in those callbacks lands in the catch below.
				Activity a = Robolectric.buildActivity(c, screen.intent).setup().get();
				// The same message is used whichever predicate failed, including the dialog, toast
				// and finishes checks.
				if (!screen.check.test(a))
					failures.add(name + ": does not show its layout");
			} catch (Throwable t) {
				// Throwable is caught, not just Exception, so errors thrown during setup are
				// recorded too and do not stop the loop.
				StringBuilder b = new StringBuilder(name);
				// Walks the cause chain so that a wrapped exception also shows what caused it;
				// each throwable in the chain adds its toString.
				for (Throwable c = t; c != null; c = c.getCause()) {
					b.append("\n  ").append(c);
					// Math.min caps the trace at six frames per throwable; one with an empty stack
					// trace adds only its toString line.
					for (int k = 0; k < Math.min(6, c.getStackTrace().length); k++) b.append("\n    at ").append(c.getStackTrace()[k]);
				}
				failures.add(b.toString());
			}
		}
		// With the 54 entries above and, say, 2 failing, the message begins "2 of 54 screens
		// failed:" and lists the two texts separated by blank lines.
		assertTrue(failures.size() + " of " + screens.length + " screens failed:\n" + String.join("\n\n", failures), failures.isEmpty());
	}
}
