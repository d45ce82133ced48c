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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Voice and video calls: the call screen joins the room on the room server stand-in (standin.Calls)
 * and does the offer/answer exchange with the other side, a second PeerConnectionClient and
 * AppRTCClient (the other phone) in the test. Invites and hang-ups from the other side come in
 * through XMPPTransfer's own incoming-message handling and the push service.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	static final String CONTACT = "0123456789abcdef0123456789abcdef";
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
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		// a phone with a back camera "0" and a front camera "1"
		CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		for (int facing : new int[]{CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT}) {
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
			shadowOf(cameras).addCamera(String.valueOf(facing == CameraMetadata.LENS_FACING_BACK ? 0 : 1), c);
		}
		App.isForeground = true;  // the app's screen is in front: a call rings on the screen, not as a notification
		App.btcRate = 50000;
		endCalls();  // a call another test left running (the call's state lives in statics)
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

	/** A videochat message from the contact, handed to XMPPTransfer as its XMPP listener does. */
	static void fromContact(int type, String room, boolean audio) {
		String body = "videochat<type>" + type + "</type><roomname>" + room + "</roomname><isAudioCall>" + (audio ? 1 : 0)
				+ "</isAudioCall><userid>" + CONTACT + "</userid><time>" + System.currentTimeMillis() / 1000 + "</time><msgid>" + newRoom() + "</msgid>";
		new XMPPTransfer(false).handleIncomingMessage(body, CONTACT + "@xmpp-server.example/phone");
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

	/** The call screen as ServiceDetailsActivity starts it for a call this app makes. */
	static CallActivity call(String server, String room, boolean video, double price, int currency) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).setData(Uri.parse(server))
				.putExtra("ROOMID", room).putExtra("IS_INITIATOR", true).putExtra("SENDERID", CONTACT).putExtra("LOOPBACK", false)
				.putExtra("VIDEO_CALL", video).putExtra("CAMERA2", video).putExtra("VIDEOCODEC", "VP8").putExtra("HWCODEC", true)
				.putExtra("CAPTURETOTEXTURE", true).putExtra("AUDIOCODEC", "OPUS").putExtra("price", price).putExtra("currency", currency);
		App.mVideoChatWith = CONTACT;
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
	public void videoCallInviteAcceptedJoinsTheRoomAndHangUpEndsItOnBothSides() throws Exception {
		String room = newRoom();
		// the contact's phone joins the room and invites this app (XMPP videochat type 1)
		Peer contact = new Peer("https://calls.example:8081", room, true, true);
		fromContact(1, room, false);

		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Video call", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		assertTrue(App.mVideoChatIsActive);
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.acceptCall));
		assertTrue(ringing.isFinishing());

		CallActivity call = started(CallActivity.class);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(contact.media));
		assertTrue(CallActivity.callStartTime > 0);
		assertEquals(View.VISIBLE, call.findViewById(R.id.fullscreen_video_view).getVisibility());
		List<String> log = roomLog(room);
		List<String> joins = log.stream().filter(l -> l.startsWith("join ")).toList();
		assertEquals(2, joins.size());
		String contactId = joins.get(0).substring(5), ownId = joins.get(1).substring(5);
		assertTrue(log.toString(), log.contains("message " + contactId + " offer") && log.contains("message " + ownId + " answer"));

		// hanging up here leaves the room; the contact's side takes the bye as its hang-up
		call.findViewById(R.id.button_call_disconnect).performClick();
		assertTrue(call.isFinishing());
		assertFalse(App.mVideoChatIsActive);
		assertNull(CallActivity.appRtcClient);
		waitFor("left the room", () -> roomLog(room).contains("leave " + ownId));
		assertTrue(roomLog(room).contains("message " + ownId + " bye"));
		waitFor("the contact's side hung up", () -> CallFragment.hangupMsgReceived);
	}

	@Test
	public void voiceCallEndsWhenTheCallerHangsUpAndDeclinedCallsEnd() throws Exception {
		// a voice call: the ringing screen says so, the call screen shows no video and runs no camera
		String room = newRoom();
		Peer contact = new Peer("https://calls.example:8081", room, false, true);
		fromContact(1, room, true);
		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Voice call", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.acceptCall));
		CallActivity call = started(CallActivity.class);
		assertEquals(View.GONE, call.findViewById(R.id.fullscreen_video_view).getVisibility());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.button_call_switch_camera).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.profile_pic).getVisibility());
		assertNull(CallActivity.peerConnectionClient.videoCapturer);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(contact.media));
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

		// this app's call declined by the contact (XMPP videochat type 4): the call ends and leaves the room
		String mine = newRoom();
		App.mVideoChatIsActive = true;
		call = call("https://calls.example:8081", mine, true, 0, 0);
		waitFor("joined", () -> roomLog(mine).contains("message " + roomLog(mine).get(0).substring(5) + " offer"));
		fromContact(4, mine, false);
		waitFor("call ended", call::isFinishing);
		waitFor("left the room", () -> roomLog(mine).get(roomLog(mine).size() - 1).startsWith("leave "));
	}

	@Test
	public void inCallControlsMuteSwitchCameraScaleCaptureQualityAndSpeaker() throws Exception {
		String room = newRoom();
		CallActivity call = call("https://calls.example:8081", room, true, 0, 0);
		Peer contact = new Peer("https://calls.example:8081", room, true, false);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(contact.media));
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
	public void serviceCallCarriesItsPriceAndIsChargedByTheSecond() throws Exception {
		// the seller's side: the push of a paid call rings with the price per hour
		Bundle push = new Bundle();
		push.putString("body", "CALL");
		push.putString("roomname", newRoom());
		push.putString("hasVideo", "1");
		push.putString("sender", CONTACT);
		push.putString("sender_phonenumber", "+15550100");
		push.putString("senderTime", String.valueOf(System.currentTimeMillis() / 1000));
		push.putString("price", "36.0");
		new MyFirebaseMessagingService().onMessageReceived(new RemoteMessage(push));
		IncomingCallActivity ringing = started(IncomingCallActivity.class);
		assertEquals("Video call (36.00 $/h)", ((TextView) ringing.findViewById(R.id.incoming_call_kind)).getText().toString());
		tap(ringing.getWindow().getDecorView(), ringing.getString(R.string.declineCall));

		// the buyer's side: the call from the service (call-host.example) meets the seller, who joins
		// through calls.example, in one room; hanging up shows the time and its charge at 36 $/h
		String room = newRoom();
		App.mVideoChatIsActive = true;
		CallActivity call = call("https://call-host.example:8081", room, true, 36.0, 0);
		Peer seller = new Peer("https://calls.example:8081", room, true, false);
		waitFor("both sides connected", () -> connected(CallActivity.peerConnectionClient) && connected(seller.media));
		Thread.sleep(1100);
		call.findViewById(R.id.button_call_disconnect).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertNotNull(toast);
		assertTrue(toast, toast.matches("Call time 00:0[12], charge 0\\.0[12] \\$ \\(~0\\.000000[24]0 ₿\\)"));
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
