/*
 * Robolectric tests that drive the app's background entry points and check what they leave behind.
 * The entry points are the boot broadcast, the periodic job, Firebase pushes, and the two
 * notification services. A push makes a round trip: a test posts it to the push server through
 * pushFromOther, lastPush reads back the last line the server wrote to this phone's inbox file,
 * and the test feeds it to MyFirebaseMessagingService. Notes are written and read through
 * DataAdapter by unreadNote and storedNote, and notifications are found by id in the shadow
 * NotificationManager. The app keeps call and foreground flags in static fields, so tearDown
 * resets them after each test.
 */
package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's background work: the periodic job scheduled at boot and its reconnect, push messages
 * (a chat note, a call) that the stand-in push server (standin.Push) delivers to the device's Firebase
 * inbox, and the notes' notifications of NotificationService and NotificationServiceNew.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Names the inbox file that lastPush reads, so tests that read pushes first hand it to
	 * onNewToken.
	 */
	static final String TOKEN = "fcm-token-of-this-phone";
	Application app;
	NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// POST_NOTIFICATIONS lets the shadow manager record posted notifications, and
		// READ_PHONE_STATE covers the call-state test.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		new RegistrationTest().simInGermany();
	}

	@After
	public void tearDown() {
		// App fields are static and persist between tests run in the same process, so each one a
		// test may have set is cleared here.
		new RegistrationTest().forgetRegistration();
		App.isForeground = false;
		App.mVideoChatIsActive = false;
		App.mCurrentRoomName = null;
	}

	// ---- helpers ----

	/** The last Firebase message the stand-in push server delivered to this phone, as the platform hands it over. */
	static RemoteMessage lastPush() throws Exception {
		// Only the last line is used, so older pushes in the same file are ignored. A missing file
		// makes readAllLines throw, and an empty one fails at get(-1).
		List<String> lines = Files.readAllLines(new File(StandIns.DIR, "fcm-" + TOKEN + ".txt").toPath());
		Bundle data = new Bundle();
		for (String field : lines.get(lines.size() - 1).split("&")) {
			// Splitting with limit 2 keeps any '=' inside a value, and decoding after the split
			// keeps encoded '&' or '=' from breaking fields: "body=a%3Db" gives body "a=b". A
			// field without '=' would fail at kv[1].
			String[] kv = field.split("=", 2);
			data.putString(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return new RemoteMessage(data);
	}

	static MyFirebaseMessagingService firebase() {
		// Each call builds a new instance and runs only onCreate, never onStartCommand.
		return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
	}

	/** The other phone's app asks the push server to reach this phone's user. */
	static String pushFromOther(String host, String[] other, String query, String text) throws Exception {
		// The query is appended as is, so it must begin with '&'. The text is the POST body, and
		// the tests expect the reply "ok".
		return RegistrationTest.post("https://" + host + "/xmpp/send_push_notification_plus.php?useridreceiver="
				+ App.XMPPGlobals.getMyXmppUserid() + "&useridsender=" + other[0] + query, text);
	}

	/** A note from user "from" that arrived earlier and is not read yet (send state 6). */
	static DataAdapter.BotherMeNoteInfo unreadNote(String from, String text) {
		long now = System.currentTimeMillis();
		// Expiry is one week ahead: 7 × 86400000 ms = 604800000 ms.
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1);
		note.setText(text);
		note.setMsgFrom(from);
		// The group is set to the sender, matching how the chat test later finds a received note
		// grouped under its sender.
		note.setMsgGroup(from);
		note.setSendState(6);
		note.setReceiveTime(now);
		DataAdapter db = new DataAdapter();
		db.open(false);
		db.createBotherMeNote(note);
		db.close();
		// Tests take the returned note's id and add 13372344 to find its notification.
		return note;
	}

	/**
	 * where is a raw condition such as "text='…'". Values are not escaped, so callers pass
	 * literals without apostrophes.
	 */
	static DataAdapter.BotherMeNoteInfo storedNote(String where) {
		DataAdapter db = new DataAdapter();
		db.open(true);
		DataAdapter.BotherMeNoteInfo note = db.fetchBotherMeNote(where);
		db.close();
		return note;
	}

	static Intent tapIntent(Notification n) {
		// Reads the Intent saved in the PendingIntent, so tests can check its target and extras
		// without starting it.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static void idle() {
		// Runs every task already queued on the main looper without advancing the clock, so
		// broadcasts sent before it are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- jobs ----

	@Test
	public void bootSchedulesThePeriodicJobOnlyWithARegisteredNumber() throws Exception {
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Before any number is registered, boot must schedule nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(jobs.getAllPendingJobs().isEmpty());

		RegistrationTest.registerRealNumber("1701234501");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The job has id 4; its interval of 15 × 60 × 1000 = 900000 ms and persistence across
		// reboots are checked next.
		JobInfo job = jobs.getPendingJob(4);
		assertNotNull(job);
		assertEquals(PeriodicService.class.getName(), job.getService().getClassName());
		assertEquals(15 * 60 * 1000, job.getIntervalMillis());
		assertTrue(job.isPersisted());
	}

	@Test
	public void periodicRunReconnectsAndSendsTheQueuedMessages() throws Exception {
		RegistrationTest.registerRealNumber("1701234502");
		String[] bob = RegistrationTest.standInAccount("555123450002", "pw12345");
		XMPPTCPConnection bobsPhone = RegistrationTest.connectAs(bob);
		List<String> arrived = new CopyOnWriteArrayList<>();
		// The listener runs on Smack's thread while the test thread reads, hence the
		// CopyOnWriteArrayList.
		bobsPhone.addAsyncStanzaListener(s -> arrived.add(((Message) s).getBody()), StanzaTypeFilter.MESSAGE);
		try {
			// a message to Bob went out 11 minutes ago while he was offline, and the app lost its connection since
			long sent = System.currentTimeMillis() / 1000 - 11 * 60;
			// The lock is held because XMPPTransfer uses the same lock for this queue.
			synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
				XMPPTransfer.XMPPDBAddMessageToSend(new XMPPTransfer.XMPPMessageToSend(bob[0], "555123450002", "queued-1",
						"<xmppmsg>still there?</xmppmsg><msgid>queued-1</msgid>", "", sent, 10, 1, false, 0));
			}
			// Dropping the connection first means the job itself has to reconnect before the
			// queued message can reach Bob.
			XMPPTransfer.CloseConnection();
			assertFalse(App.XMPPGlobals.xmppIsConnected());

			PeriodicService periodic = Robolectric.buildService(PeriodicService.class).create().get();
			// true from onStartJob means the job keeps running in the background rather than
			// ending at once.
			assertTrue(periodic.onStartJob(null));
			RegistrationTest.waitFor("the queued message at Bob's", () -> arrived.stream().anyMatch(b -> b.contains("still there?")));
			assertTrue(App.XMPPGlobals.xmppIsConnected());

			// the job ends after 8 s and asks to run again
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			assertTrue(shadowOf(periodic).getIsJobFinished());
			assertTrue(shadowOf(periodic).getIsRescheduleNeeded());
		} finally {
			bobsPhone.disconnect();
		}
	}

	@Test
	public void chatNotePushIsStoredAndItsNotificationOpensTheChat() throws Exception {
		// The token must be known before the push is sent, so that the server writes to the file
		// lastPush reads.
		firebase().onNewToken(TOKEN);
		RegistrationTest.registerRealNumber("1701234503");
		String[] bob = RegistrationTest.standInAccount("555123450003", "pw12345");

		// Bob's app sends its note as a push: the note as his app packs it for the XMPP message
		long now = System.currentTimeMillis();
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, -1);
		note.setText("Pushed hello from Bob");
		note.setMsgFrom(bob[0]);
		note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
		note.setMsgGroup(App.XMPPGlobals.getMyXmppUserid());
		// The note is serialized, compressed and Base64-encoded inside <note>, followed by the
		// sender id and a message id.
		String body = "<note>" + Base64.encodeToString(XMPPTransfer.compress(note.WriteToBuffer()), Base64.DEFAULT) + "</note>"
				+ "<userid>" + bob[0] + "</userid><msgid>push-note-1</msgid>";
		assertEquals("ok", pushFromOther("push.example", bob, "&noteid=" + note.getIdent() + "&selfieCheck=0&alertpost=2", "!" + body));

		firebase().onMessageReceived(lastPush());
		DataAdapter.BotherMeNoteInfo stored = storedNote("text='Pushed hello from Bob'");
		assertNotNull(stored);
		// The note was sent with this user's id as its group but is stored under Bob's id, so the
		// receiving side regroups it by sender.
		assertEquals(bob[0], stored.getMsgGroup());
		// Send state 6 is the state unreadNote also sets.
		assertEquals(6, stored.getSendState());

		// The notification id is the stored note id plus 13372344; for id 5 that is 13372349.
		Notification shown = shadowOf(notifications).getNotification((int) stored.getId() + 13372344);
		assertNotNull(shown);
		Intent tap = tapIntent(shown);
		assertEquals(FunctionChoiceActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(stored.getId(), tap.getLongExtra("EXTRA_ID", -1));
		// Creating the home screen with the tap intent makes it start the chat with Bob, which is
		// read back as the next started activity.
		FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class, tap).create().get();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob[0], chat.getStringExtra("EXTRA_CHAT_WITH"));
	}

	@Test
	public void callPushRingsFullScreenWhileTheAppIsInTheBackground() throws Exception {
		firebase().onNewToken(TOKEN);
		RegistrationTest.registerRealNumber("1701234504");
		String[] bob = RegistrationTest.standInAccount("555123450004", "pw12345");
		// With the app in the background, the call is shown as a notification with a full-screen
		// intent rather than a screen.
		App.isForeground = false;

		// Bob's app calls: its push names the room and a video call
		String room = "room" + System.currentTimeMillis();
		// The body is "CALL", then the room, then "1", and the intent then asks for video.
		assertEquals("ok", pushFromOther("push-host.example", bob, "&noteid=" + room + "&selfieCheck=0&alertpost=1", "CALL" + room + "1"));
		firebase().onMessageReceived(lastPush());

		Notification ringing = shadowOf(notifications).getNotification(23845);
		assertNotNull(ringing);
		assertEquals(Notification.CATEGORY_CALL, ringing.category);
		Intent call = shadowOf(ringing.fullScreenIntent).getSavedIntent();
		assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(room, call.getStringExtra("roomName"));
		assertEquals(bob[0], call.getStringExtra("userId"));
		assertTrue(call.getBooleanExtra("withVideo", false));
		// A record of type 256 grouped under Bob must exist in his chat.
		assertNotNull("the call is noted in Bob's chat", storedNote("type=256 AND msgGroup='" + bob[0] + "'"));

		// the same call's push again does not ring twice
		notifications.cancel(23845);
		firebase().onMessageReceived(lastPush());
		assertNull(shadowOf(notifications).getNotification(23845));
	}

	@Test
	public void screenOnShowsTheUnreadNoteAndUpdateItsText() throws Exception {
		DataAdapter.BotherMeNoteInfo note = unreadNote("0123456789abcdef0123456789abcd01", "Unread note text");
		// the settings screen starts the service when it is left
		Robolectric.buildActivity(MessSettingsActivity.class).setup().pause();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);

		// The screen-on broadcast is what makes the running service post the unread note's
		// notification.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		Notification shown = shadowOf(notifications).getNotification((int) note.getId() + 13372344);
		assertNotNull(shown);
		assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Unread note text"));
		assertEquals(note.getId(), tapIntent(shown).getLongExtra("EXTRA_ID", -1));

		// With empty EXTRA_TEXT, the ticker text becomes the text shown in notification 13372342.
		service.withIntent(new Intent("com.misatix.android.get2clouds.ACTION_UPDATE").putExtra("EXTRA_TEXT", "")
				.putExtra("EXTRA_TICKER_TEXT", "Backup done")).startCommand(0, 2);
		Notification update = shadowOf(notifications).getNotification(13372342);
		assertEquals("Backup done", String.valueOf(update.extras.getCharSequence(Notification.EXTRA_TEXT)));
		service.destroy();
	}

	@Test
	public void alertsDuringACallWaitForTheHangUpAndKeepTheServiceRunning() throws Exception {
		DataAdapter.BotherMeNoteInfo note = unreadNote("0123456789abcdef0123456789abcd02", "Due during the call");
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call makes the alert broadcast wait: its note id is queued in delayedAlarms
		// and notification 13372343 is shown.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent("com.misatix.android.get2clouds.ACTION_ALERT").putExtra("EXTRA_ID", note.getId()));
		idle();
		assertTrue(NotificationService.isRinging);
		assertEquals(List.of(note.getId()), NotificationService.delayedAlarms);
		assertNotNull(shadowOf(notifications).getNotification(13372343));

		// 5 s after hanging up the alert goes to the service again, which stays running
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Five seconds after the call goes idle, the queue is cleared, the notification is
		// cancelled and the alert is sent to the service again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(NotificationService.delayedAlarms);
		assertNull(shadowOf(notifications).getNotification(13372343));
		Intent alert = shadowOf(app).getNextStartedService();
		assertEquals("com.misatix.android.get2clouds.ACTION_ALERT", alert.getAction());
		assertEquals(note.getId(), alert.getLongExtra("EXTRA_ID", -1));
		service.withIntent(alert).startCommand(0, 1);
		// Handling the replayed alert must not stop the service.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@Test
	public void foregroundNotificationOfANoteAndOfNewCoinsAndItsStop() throws Exception {
		DataAdapter.BotherMeNoteInfo note = unreadNote("0123456789abcdef0123456789abcd03", "Note in front");
		ServiceController<NotificationServiceNew> service = Robolectric.buildService(NotificationServiceNew.class,
				new Intent().putExtra("EXTRA_ID", note.getId())).create().startCommand(0, 1);
		// The foreground notification carries the note id plus 13372344 and opens the chat with
		// the note's group.
		assertEquals((int) note.getId() + 13372344, shadowOf(service.get()).getLastForegroundNotificationId());
		Notification front = shadowOf(service.get()).getLastForegroundNotification();
		assertTrue(String.valueOf(front.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Note in front"));
		assertEquals(note.getId(), tapIntent(front).getLongExtra("EXTRA_ID", -1));
		assertEquals(note.getMsgGroup(), tapIntent(front).getStringExtra("EXTRA_CHAT_WITH"));
		assertTrue(App.mNotificationServiceNewStartedInForeground);

		// A clearance intent replaces it with foreground notification 1, the new-coins notice,
		// whose tap intent carries clearance=true.
		service.withIntent(new Intent().putExtra("EXTRA_CLEARANCE", true)).startCommand(0, 2);
		assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
		front = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.newBitcoins), String.valueOf(front.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue(tapIntent(front).getBooleanExtra("clearance", false));

		// Stopping the foreground also clears App.mNotificationServiceNewStartedInForeground.
		service.withIntent(new Intent("com.misatix.android.get2clouds.ACTION_STOP_FOREGROUND")).startCommand(0, 3);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertFalse(App.mNotificationServiceNewStartedInForeground);
	}

	@Test
	public void walletPushesAreMonitoredAndAnnounced() throws Exception {
		MyFirebaseMessagingService firebase = firebase();
		// The third body repeats the second, so the monitored list checks that duplicates are
		// stored once.
		for (String body : new String[]{"WALLETNOTIFYin1#150000", "BTCOUTNOTIFYout1#250000", "BTCOUTNOTIFYout1#250000"}) {
			Bundle push = new Bundle();
			push.putString("sender", "0");
			push.putString("body", body);
			firebase.onMessageReceived(new RemoteMessage(push));
		}
		// incoming in two fields, outgoing in three, each once; the wallet screen monitors the outgoing one
		assertEquals("in1#150000;out1#250000#0", PreferenceManager.getDefaultSharedPreferences(app).getString("txids2Monitor", ""));
		assertEquals(List.of("out1#250000#0"), Robolectric.buildActivity(BitcoinActivity.class).create().get().txidsOut);
		// a wallet push without a body still shows the notice
		Bundle bare = new Bundle();
		bare.putString("sender", "0");
		// A push with sender "0" and no body still posts foreground notification 1 with the
		// new-coins text.
		firebase.onMessageReceived(new RemoteMessage(bare));

		assertEquals(1, shadowOf(firebase).getLastForegroundNotificationId());
		Notification coins = shadowOf(firebase).getLastForegroundNotification();
		assertEquals(app.getString(R.string.newBitcoins), String.valueOf(coins.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue(tapIntent(coins).getBooleanExtra("clearance", false));
	}

	@Test
	public void dataOnTheSdCardIsRefusedWithoutACard() {
		MessSettingsActivity settings = RegistrationTest.openSettings();
		// Tapping the preference without a card leaves it false and disables it.
		RegistrationTest.tapPreference(settings, "storeDataOnSD");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("storeDataOnSD", true));
		assertFalse(settings.findPreference("storeDataOnSD").isEnabled());
	}
}
