package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.misatix.android.get2clouds.webrtc.AppRTCClient;
import com.misatix.android.get2clouds.webrtc.CallActivity;
import com.misatix.android.get2clouds.webrtc.CallFragment;
import com.misatix.android.get2clouds.webrtc.PeerConnectionClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.CamName;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Voice and video calls: the call screen joins the room on the room server stand-in (standin.Calls)
 * and does the offer/answer exchange with the other side, a second PeerConnectionClient and
 * AppRTCClient (the other phone) in the test. The app is registered; the contact is a second user
 * whose phone is an XMPP connection in the test: invites and hang-ups go both ways over XMPP, a
 * call's push reaches the contact's Firebase inbox at the push stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	static final String CONTACT_NUMBER = "555123456789";
	static final String CONTACT_TOKEN = "fcm-token-of-the-contacts-phone";
	/** The contact's account {user id, XMPP password}, their phone's XMPP connection and what it got. */
	static String[] contact;
	static XMPPTCPConnection contactsPhone;
	static final BlockingQueue<Message> contactsInbox = new LinkedBlockingQueue<>();
	Application app;
	final List<Runnable> otherSides = new ArrayList<>();

	/** The other phone of a call: its media and its room client. */
	class Peer {
		final PeerConnectionClient media;
		final AppRTCClient room;

		Peer(String server, String roomId, boolean video, boolean initiator) {
			media = new PeerConnectionClient(app, video, true, false, "VP8", true, "OPUS");
			room = new AppRTCClient(Uri.parse(server), roomId, initiator);
			media.connect(room);
			otherSides.add(this::hangUp);
		}

		void hangUp() {
			room.disconnectFromRoom();
			media.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_CONTACTS);
		// a phone with a back camera "0" and a front camera "1"
		CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		for (int facing : new int[]{CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT}) {
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
			shadowOf(cameras).addCamera(String.valueOf(facing == CameraMetadata.LENS_FACING_BACK ? 0 : 1), c);
		}
		App.isForeground = true;  // the app's screen is in front: a call rings on the screen, not as a notification
		// the rate the app fetches at its start (stored when it comes) gives way to the test's
		waitFor("the BTC rate fetched at start", () -> FileTransferActivity.getSharedPreferencesLong("btcRate") > 0);
		App.btcRate = 50000;
		endCalls();  // a call another test left running (the call's state lives in statics)

		// the app's statics outlive a test: the contacts DB of the last one
		Field contactsDb = App.class.getDeclaredField("mContactsDatabaseHelper");
		contactsDb.setAccessible(true);
		contactsDb.set(null, null);
		RegistrationTest.registerRealNumber("1701234567");
		// the user allows the app to look up contacts at the server
		RegistrationTest.tapPreference(RegistrationTest.openSettings(), "userAllowedSendingContacts");
		if (contact == null) {
			contact = RegistrationTest.standInAccount(CONTACT_NUMBER, "pw12345");
			// the contact's app syncs with its Firebase token, as the app does
			RegistrationTest.post("https://www.contacts-server.example/xmpp/get_xmpp_ids_gcs_v2.php?deviceid=other-device-" + CONTACT_NUMBER
					+ "&devicetoken=" + CONTACT_TOKEN, CONTACT_NUMBER + "\n");
			contactsPhone = RegistrationTest.connectAs(contact);
			contactsPhone.addAsyncStanzaListener(s -> contactsInbox.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
		}
		contactsInbox.clear();
		while (shadowOf(app).getNextStartedActivity() != null) ;  // the registration's screens
	}

	@After
	public void endCalls() {
		otherSides.forEach(Runnable::run);
		otherSides.clear();
		if (CallActivity.appRtcClient != null) CallActivity.appRtcClient.disconnectFromRoom();
		if (CallActivity.peerConnectionClient != null) CallActivity.peerConnectionClient.close();
		CallActivity.appRtcClient = null;
		CallActivity.peerConnectionClient = null;
		App.mVideoChatIsActive = false;
		App.mCurrentRoomName = null;
	}

	// ---- helpers ----

	static String newRoom() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The contact's app sends this app a videochat message over XMPP (1 invite, 2 hang-up, 4 declined). */
	static void fromContact(int type, String room, boolean audio) throws Exception {
		String body = "videochat<type>" + type + "</type><roomname>" + room + "</roomname><isAudioCall>" + (audio ? 1 : 0)
				+ "</isAudioCall><userid>" + contact[0] + "</userid><time>" + System.currentTimeMillis() / 1000 + "</time><msgid>" + newRoom() + "</msgid>";
		contactsPhone.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(App.XMPPGlobals.getMyXmppJid() + "@xmpp-server.example"))
				.ofType(Message.Type.normal).setBody(body).build());
	}

	/** The message with this text that reached the contact's phone over XMPP. */
	static String contactReceives(String part) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			Message m = contactsInbox.poll(200, TimeUnit.MILLISECONDS);
			if (m != null && m.getBody().contains(part)) return m.getBody();
		}
		throw new AssertionError("the contact's phone got no message with " + part);
	}

	/** The last Firebase message the push stand-in delivered to the contact's phone. */
	static RemoteMessage contactsLastPush() throws Exception {
		File inbox = new File(StandIns.DIR, "fcm-" + CONTACT_TOKEN + ".txt");
		waitFor("a push to the contact's phone", inbox::exists);
		List<String> lines = Files.readAllLines(inbox.toPath());
		Bundle data = new Bundle();
		for (String field : lines.get(lines.size() - 1).split("&")) {
			String[] kv = field.split("=", 2);
			data.putString(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return new RemoteMessage(data);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the app starts next (from any thread), created and shown. */
	<T extends Activity> T started(Class<T> cls) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(cls.getSimpleName() + " started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/** The call screen as a chat starts it for a call this app makes. */
	static CallActivity call(String room) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).setData(Uri.parse("https://calls.example:8081"))
				.putExtra("ROOMID", room).putExtra("IS_INITIATOR", true).putExtra("SENDERID", contact[0]).putExtra("LOOPBACK", false)
				.putExtra("VIDEO_CALL", true).putExtra("CAMERA2", true).putExtra("VIDEOCODEC", "VP8").putExtra("HWCODEC", true)
				.putExtra("CAPTURETOTEXTURE", true).putExtra("AUDIOCODEC", "OPUS");
		App.mVideoChatWith = contact[0];
		return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
	}

	/** Taps the button showing this text. */
	static void tap(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			root.performClick();
			return;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
	}

	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
	}

	static PeerConnection connection(PeerConnectionClient media) {
		try {
			return (PeerConnection) field(media, "peerConnection");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean connected(PeerConnectionClient media) {
		try {
			PeerConnection pc = connection(media);
			return pc != null && field(pc, "state") == PeerConnection.PeerConnectionState.CONNECTED;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The room server's record of a room: join ID, message ID TYPE, leave ID. */
	static List<String> roomLog(String room) {
		try {
			File f = new File(StandIns.DIR, "calls-" + room + ".txt");
			return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	// ---- the jobs ----

	@Test
	public void videoCallsGoOverXmppBothSidesMeetInTheRoomAndHangUpEndsThemOnBothSides() throws Exception {
		// this app calls the contact from their chat: the invite reaches the contact's phone over XMPP,
		// which joins the room it names
		XMPPTransfer.SyncContact(true, true, true, CONTACT_NUMBER);  // the contact's number looked up, as the keypad does
		Robolectric.buildActivity(ChatViewActivity.class, new Intent(app, ChatViewActivity.class)
				.putExtra("EXTRA_CHAT_WITH", contact[0]).putExtra("EXTRA_ISVIDEO_CALL", true)).setup();
		CallActivity call = started(CallActivity.class);
		String room = call.getIntent().getStringExtra("ROOMID");
		contactReceives("videochat<type>1</type><roomname>" + room + "</roomname><isAudioCall>0</isAudioCall>");
		Peer called = new Peer("https://calls.example:8081", room, true, false);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(called.media));
		String ownId = (String) field(CallActivity.appRtcClient, "clientId");

		// hanging up here leaves the room and tells the contact's phone over XMPP; it takes the bye as its hang-up
		call.findViewById(R.id.button_call_disconnect).performClick();
		assertTrue(call.isFinishing());
		assertFalse(App.mVideoChatIsActive);
		assertNull(CallActivity.appRtcClient);
		contactReceives("videochat<type>2</type><roomname>" + room + "</roomname><isAudioCall>0</isAudioCall>");
		waitFor("left the room", () -> roomLog(room).contains("leave " + ownId));
		assertTrue(roomLog(room).contains("message " + ownId + " bye"));
		waitFor("the contact's side hung up", () -> CallFragment.hangupMsgReceived);

		// the contact's phone joins a room and invites this app over XMPP: it rings, accepting joins the room
		String theirs = newRoom();
		Peer caller = new Peer("https://calls.example:8081", theirs, true, true);
		fromContact(1, theirs, false);
		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Video call", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		assertTrue(App.mVideoChatIsActive);
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.acceptCall));
		assertTrue(ringing.isFinishing());
		call = started(CallActivity.class);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(caller.media));
		assertTrue(CallActivity.callStartTime > 0);
		assertEquals(View.VISIBLE, call.findViewById(R.id.fullscreen_video_view).getVisibility());
		List<String> joins = roomLog(theirs).stream().filter(l -> l.startsWith("join ")).toList();
		assertEquals(2, joins.size());
		assertTrue(roomLog(theirs).toString(), roomLog(theirs).contains("message " + joins.get(0).substring(5) + " offer")
				&& roomLog(theirs).contains("message " + joins.get(1).substring(5) + " answer"));
	}

	@Test
	public void voiceCallEndsWhenTheCallerHangsUpAndDeclinedCallsEnd() throws Exception {
		XMPPTransfer.SyncContact(true, true, true, CONTACT_NUMBER);  // the caller is among the app's contacts
		// a voice call: the ringing screen says so, the call screen shows no video and runs no camera
		String room = newRoom();
		Peer caller = new Peer("https://calls.example:8081", room, false, true);
		fromContact(1, room, true);
		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Voice call", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.acceptCall));
		CallActivity call = started(CallActivity.class);
		assertEquals(View.GONE, call.findViewById(R.id.fullscreen_video_view).getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.button_call_switch_camera).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.profile_pic).getVisibility());
		assertNull(CallActivity.peerConnectionClient.videoCapturer);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(caller.media));
		String answer = connection(CallActivity.peerConnectionClient).getLocalDescription().description;
		assertTrue(answer.contains("m=audio") && !answer.contains("m=video"));

		// the caller hangs up (XMPP videochat type 2): the call ends here and this side leaves the room
		fromContact(2, room, true);
		waitFor("call ended", call::isFinishing);
		assertFalse(App.mVideoChatIsActive);
		waitFor("left the room", () -> roomLog(room).stream().filter(l -> l.startsWith("leave ")).count() == 1);

		// a call declined on the ringing screen: no call screen, the call is over
		String declined = newRoom();
		fromContact(1, declined, false);
		ringing = started(IncomingCallActivity.class);
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.declineCall));
		assertTrue(ringing.isFinishing());
		assertFalse(App.mVideoChatIsActive);
		assertNull(App.mCurrentRoomName);
		assertNull(shadowOf(app).getNextStartedActivity());
		contactReceives("videochat<type>4</type><roomname>" + declined + "</roomname>");  // the caller's phone is told

		// this app's call declined by the contact (XMPP videochat type 4): the call ends and leaves the room
		String mine = newRoom();
		App.mVideoChatIsActive = true;
		call = call(mine);
		waitFor("joined", () -> roomLog(mine).stream().anyMatch(l -> l.endsWith(" offer")));
		fromContact(4, mine, false);
		waitFor("call ended", call::isFinishing);
		waitFor("left the room", () -> roomLog(mine).stream().anyMatch(l -> l.startsWith("leave ")));
	}

	@Test
	public void inCallControlsMuteSwitchCameraScaleCaptureQualityAndSpeaker() throws Exception {
		String room = newRoom();
		CallActivity call = call(room);
		Peer other = new Peer("https://calls.example:8081", room, true, false);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(other.media));
		PeerConnectionClient media = CallActivity.peerConnectionClient;

		// mute and unmute the microphone
		View mic = call.findViewById(R.id.button_call_toggle_mic);
		mic.performClick();
		assertEquals(R.drawable.mic_off, background(mic));
		waitFor("microphone off", () -> get(get(media, "localAudioTrack"), "enabled").equals(false));
		mic.performClick();
		assertEquals(R.drawable.mic_on, background(mic));
		waitFor("microphone on", () -> get(get(media, "localAudioTrack"), "enabled").equals(true));

		// switch from the front camera (the one a call starts with) to the back one
		CameraVideoCapturer camera = (CameraVideoCapturer) media.videoCapturer;
		assertEquals("1", CamName.getName(camera));
		View cameraButton = call.findViewById(R.id.button_call_switch_camera);
		cameraButton.performClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());  // back, front, none
		shadowOf(menu).clickOnItem(0);
		waitFor("back camera", () -> CamName.getName(camera).equals("0") && background(cameraButton) == R.drawable.camera_back);

		// capture quality: "none" sends the lowest format at 0 fps, choosing a camera again sends 1280x720 at 15
		Object source = get(media, "videoSource");
		cameraButton.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(R.drawable.camera_none, background(cameraButton));
		waitFor("no picture sent", () -> get(source, "width").equals(256) && get(source, "framerate").equals(0));
		cameraButton.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		waitFor("front camera at full quality", () -> CamName.getName(camera).equals("1")
				&& get(source, "width").equals(1280) && get(source, "height").equals(720) && get(source, "framerate").equals(15));

		// scaling of the other side's picture: fit, then fill again
		View scaling = call.findViewById(R.id.button_call_scaling_mode);
		View remote = call.findViewById(R.id.fullscreen_video_view);
		assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, field(remote, "scalingType"));
		scaling.performClick();
		assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, field(remote, "scalingType"));
		assertEquals(R.drawable.ic_action_full_screen, background(scaling));
		scaling.performClick();
		assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, field(remote, "scalingType"));

		// a video call talks on the speaker; the button turns it off and on
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		View speaker = call.findViewById(R.id.button_call_toggle_speaker);
		assertTrue(audio.isSpeakerphoneOn());
		speaker.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.speaker_off, background(speaker));
		speaker.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.speaker_on, background(speaker));
	}

	@Test
	public void serviceCallCarriesItsPriceAndCurrencyAndIsChargedByTheSecond() throws Exception {
		// the buyer's wallet holds bitcoin: the seller's video call at 36 $/h is paid in bitcoin (currency 0)
		App.wallet.coins = new ArrayList<>(List.of(WalletTest.coin(500_000_000_000L, 0, Wallet.COINSIZE)));
		JSONObject service = new JSONObject().put("id", "advice1").put("seller", contact[0]).put("title", "Logo advice").put("category", "design/logo")
				.put("description", "Talk about your logo").put("price", 0).put("hourprice", 0).put("videocallprice", 36.0);
		ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class,
				new Intent(app, ServiceDetailsActivity.class).putExtra("service", service.toString())).setup().get();
		details.findViewById(R.id.videoCall).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the invite went to the seller over XMPP, then the call screen opened with the price and currency
		CallActivity call = started(CallActivity.class);
		String room = call.getIntent().getStringExtra("ROOMID");
		contactReceives("videochat<type>1</type><roomname>" + room + "</roomname><isAudioCall>0</isAudioCall>");
		assertEquals("https://call-host.example:8081", call.getIntent().getDataString());
		assertEquals(36.0, call.getIntent().getDoubleExtra("price", 0), 0);
		assertEquals(0, call.getIntent().getIntExtra("currency", -1));
		// and the push to the seller's phone carries the price
		RemoteMessage push = contactsLastPush();
		assertEquals(room, push.getData().get("roomname"));
		assertEquals("36.0", push.getData().get("price"));

		// the seller joins through calls.example: one room; hanging up shows the time and its charge at 36 $/h
		Peer seller = new Peer("https://calls.example:8081", room, true, false);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(seller.media));
		Thread.sleep(1100);
		call.findViewById(R.id.button_call_disconnect).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertNotNull(toast);
		assertTrue(toast, toast.matches("Call time 00:0[12], charge 0\\.0[12] \\$ \\(~0\\.000000[24]0 ₿\\)"));

		// the seller's app (this same app, as the push is handed to it) rings with the price per hour
		new MyFirebaseMessagingService().onMessageReceived(push);
		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Video call (36.00 $/h)", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.declineCall));
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
