package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatix.android.get2clouds.webrtc.CallActivity;

/**
 * Incoming voice or video call, started by XMPPTransfer and MyFirebaseMessagingService with
 * roomName, userId, withVideo and, for a paid service call, price ($ per hour). It rings until the
 * call is accepted (the call screen joins the room), declined (the caller gets "declined"), the
 * caller hangs up (XMPPTransfer sets hangupMsgReceived) or 40 s pass (the caller gets "not accepted",
 * as when the screen is closed without an answer).
 */
public class IncomingCallActivity extends Activity {
    public static boolean hangupMsgReceived = false;

    private static final long RING_TIMEOUT_MS = 40000;

    private String roomName;
    private String userId;
    private boolean withVideo;
    private Ringtone ringtone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // set once the call is answered, declined or hung up by the caller
    private boolean done = false;

    private final Runnable checkHangup = new Runnable() {
        @Override
        public void run() {
            if (hangupMsgReceived) {
                done = true;
                finish();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.incoming_call);

        Intent intent = getIntent();
        roomName = intent.getStringExtra("roomName");
        userId = intent.getStringExtra("userId");
        withVideo = intent.getBooleanExtra("withVideo", false);
        double price = intent.getDoubleExtra("price", 0);

        hangupMsgReceived = false;
        // The ringing call is the active one: the caller's hang-up for this room reaches this screen,
        // and a call from another room gets "busy".
        App.mVideoChatIsActive = true;
        App.mCurrentRoomName = roomName;
        App.mVideoChatWith = userId;
        App.mWithVideo = withVideo;
        // the full-screen call notification has brought the user here
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(23845);

        String name = XMPPTransfer.getStringFromContactDBbyUserid(userId, 30);
        if (name == null || name.length() == 0)
            name = XMPPTransfer.getStringFromContactDBbyUserid(userId, 3);
        ((TextView) findViewById(R.id.incoming_call_name)).setText(name);
        String kind = getString(withVideo ? R.string.videoChat : R.string.voiceChat);
        if (price > 0)
            kind += String.format(" (%.2f $/h)", price);
        ((TextView) findViewById(R.id.incoming_call_kind)).setText(kind);
        ((ImageView) findViewById(R.id.incoming_call_pic)).setImageURI(XMPPTransfer.getContactImageURIbyUserid(userId));

        sendCallMsg(6);  // ringing
        // the default ringtone; a device without a playable one shows the call silently
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null)
                ringtone.play();
        } catch (RuntimeException e) {
            ringtone = null;
        }
        handler.post(checkHangup);
        handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    }

    public void acceptCall(View view) {
        done = true;
        joinConference(roomName, withVideo);
        finish();
    }

    public void declineCall(View view) {
        done = true;
        sendCallMsg(4);
        App.mVideoChatIsActive = false;
        App.mCurrentRoomName = null;
        finish();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkHangup);
        handler.removeCallbacks(ringTimeout);
        if (ringtone != null)
            ringtone.stop();
        // closed without an answer (timeout, back): the call was not accepted
        if (!done && !isChangingConfigurations()) {
            sendCallMsg(5);
            App.mVideoChatIsActive = false;
            App.mCurrentRoomName = null;
        }
        super.onDestroy();
    }

    private void sendCallMsg(final int type) {
        final String to = userId;
        final String room = roomName;
        final boolean isAudioCall = !withVideo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                XMPPTransfer.sendVideoChatMsgToContact(to, type, room, isAudioCall, false, 0);
            }
        }).start();
    }

    /**
     * Opens the call screen for the room as the side that joins it, with App.mVideoChatWith as the
     * other side; a call already running in that room comes back to the screen.
     */
    public static void joinConference(String roomName, boolean withVideo) {
        Intent callIntent = new Intent(App.getContext(), CallActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("https://calls.example:8081"));
        callIntent.putExtra("ROOMID", roomName);
        callIntent.putExtra("IS_INITIATOR", false);
        callIntent.putExtra("SENDERID", App.mVideoChatWith);
        callIntent.putExtra("LOOPBACK", false);
        callIntent.putExtra("VIDEO_CALL", withVideo);
        callIntent.putExtra("CAMERA2", withVideo);
        callIntent.putExtra("VIDEOCODEC", "VP8");
        callIntent.putExtra("HWCODEC", true);
        callIntent.putExtra("CAPTURETOTEXTURE", true);
        callIntent.putExtra("AUDIOCODEC", "OPUS");
        App.getContext().startActivity(callIntent);
    }
}
