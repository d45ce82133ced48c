package com.misatix.android.get2clouds.webrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.misatix.android.get2clouds.App;
import com.misatix.android.get2clouds.R;
import com.misatix.android.get2clouds.XMPPTransfer;

import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

/**
 * Call screen for a voice or video call. The data Uri is the room server, ROOMID the room both sides
 * join (the call's room name), SENDERID the other side's userid; VIDEO_CALL, CAMERA2, CAPTURETOTEXTURE,
 * VIDEOCODEC, HWCODEC and AUDIOCODEC set up the media, price ($ per hour) and currency come from a
 * paid service call. The room client and the media live in statics, so the call goes on when the
 * screen is left (onLeaveCall) and a start for the same room shows it again.
 */
public class CallActivity extends Activity implements CallFragment.OnCallEvents {
  private static final String TAG = "CallActivity";

  public static long callStartedTimeMs = 0;
  public static long callStartTime = 0;
  public static AppRTCClient appRtcClient;
  public static PeerConnectionClient peerConnectionClient;

  private SurfaceViewRenderer pipRenderer;
  private SurfaceViewRenderer fullscreenRenderer;
  private boolean renderersInitialized = false;
  private CallFragment callFragment;
  private String roomId;
  private String senderId;
  private boolean videoCallEnabled;
  private boolean micEnabled = true;
  // price and currency of the running call, kept with it for a return to the screen
  private static double price;
  private static int currency;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_call);

    pipRenderer = findViewById(R.id.pip_video_view);
    fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
    // the small local picture lies over the other side's
    pipRenderer.setZOrderMediaOverlay(true);

    Intent intent = getIntent();
    roomId = intent.getStringExtra("ROOMID");
    senderId = intent.getStringExtra("SENDERID");
    videoCallEnabled = intent.getBooleanExtra("VIDEO_CALL", true);

    boolean rejoin = peerConnectionClient != null && appRtcClient != null && appRtcClient.roomId.equals(roomId);
    if (rejoin) {
      videoCallEnabled = peerConnectionClient.videoCallEnabled;
      // the new call controls start with the microphone on
      peerConnectionClient.setAudioEnabled(true);
    } else if (peerConnectionClient != null || appRtcClient != null) {
      // a call in another room is still running in the background: it ends here
      closeClients();
    }

    if (!videoCallEnabled) {
      pipRenderer.setVisibility(View.GONE);
      fullscreenRenderer.setVisibility(View.GONE);
    }

    callFragment = new CallFragment();
    Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
    args.putBoolean("VIDEO_CALL", videoCallEnabled);
    callFragment.setArguments(args);
    getFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commit();

    if (rejoin) {
      attachRenderers();
      return;
    }

    callStartedTimeMs = System.currentTimeMillis();
    callStartTime = 0;
    price = intent.getDoubleExtra("price", 0);
    currency = intent.getIntExtra("currency", 0);
    App.mVideoChatIsActive = true;
    App.mCurrentRoomName = roomId;
    App.mVideoChatWith = senderId;
    App.mWithVideo = videoCallEnabled;

    if (allGranted())
      startCall();
    else
      requestPermissions(neededPermissions(), 1);
  }

  private String[] neededPermissions() {
    return videoCallEnabled
        ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
        : new String[]{Manifest.permission.RECORD_AUDIO};
  }

  private boolean allGranted() {
    for (String permission : neededPermissions()) {
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (allGranted())
      startCall();
    else
      endCallNow(getString(R.string.callNeedsPermissions));
  }

  // The media engine starts only here, when the call starts; where it cannot run, the call ends.
  private void startCall() {
    Intent intent = getIntent();
    try {
      peerConnectionClient = new PeerConnectionClient(getApplicationContext(), videoCallEnabled,
          intent.getBooleanExtra("CAMERA2", true), intent.getBooleanExtra("CAPTURETOTEXTURE", false),
          intent.getStringExtra("VIDEOCODEC"), intent.getBooleanExtra("HWCODEC", true),
          intent.getStringExtra("AUDIOCODEC"));
    } catch (RuntimeException | UnsatisfiedLinkError e) {
      Log.e(TAG, "media engine", e);
      endCallNow(getString(R.string.callMediaFailed));
      return;
    }
    attachRenderers();
    appRtcClient = new AppRTCClient(intent.getData(), roomId, intent.getBooleanExtra("IS_INITIATOR", false));
    peerConnectionClient.connect(appRtcClient);
  }

  private void attachRenderers() {
    if (!videoCallEnabled)
      return;
    pipRenderer.init(peerConnectionClient.eglBase.getEglBaseContext(), null);
    pipRenderer.setScalingType(ScalingType.SCALE_ASPECT_FIT);
    fullscreenRenderer.init(peerConnectionClient.eglBase.getEglBaseContext(), null);
    fullscreenRenderer.setScalingType(ScalingType.SCALE_ASPECT_FILL);
    renderersInitialized = true;
    peerConnectionClient.setVideoSinks(pipRenderer, fullscreenRenderer);
  }

  private void releaseRenderers() {
    if (peerConnectionClient != null)
      peerConnectionClient.setVideoSinks(null, null);
    if (renderersInitialized) {
      pipRenderer.release();
      fullscreenRenderer.release();
      renderersInitialized = false;
    }
  }

  private static void closeClients() {
    if (appRtcClient != null) {
      appRtcClient.disconnectFromRoom();
      appRtcClient = null;
    }
    if (peerConnectionClient != null) {
      peerConnectionClient.close();
      peerConnectionClient = null;
    }
  }

  // ends a call whose media never ran, with the reason for the user
  private void endCallNow(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    onCallHangUp();
  }

  /**
   * Ends the running call from any thread (room or connection error), with or without the call
   * screen: the reason is shown, then the hang-up button's own path runs.
   */
  static void endCall(final String reason) {
    new Handler(App.getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (appRtcClient == null && peerConnectionClient == null)
          return;  // already ended
        Toast.makeText(App.getContext(), App.getContext().getString(R.string.callFailed, reason), Toast.LENGTH_LONG).show();
        if (CallFragment.disconnectButton != null)
          CallFragment.disconnectButton.performClick();
      }
    });
  }

  @Override
  public void onDestroy() {
    // leaving the screen leaves a running call running; only the views go
    releaseRenderers();
    super.onDestroy();
  }

  // ---- CallFragment.OnCallEvents ----

  @Override
  public void onCallHangUp() {
    // the other side is told, unless the hang-up came from it
    if (!CallFragment.hangupMsgReceived) {
      final String with = senderId;
      final String room = roomId;
      final boolean isAudioCall = !videoCallEnabled;
      new Thread(new Runnable() {
        @Override
        public void run() {
          XMPPTransfer.sendVideoChatMsgToContact(with, 2, room, isAudioCall, false, 0);
        }
      }).start();
    }
    App.mVideoChatIsActive = false;
    App.mCurrentRoomName = null;

    // a paid call: the time talked and its charge at the hourly price, by the second
    if (price > 0 && callStartTime > 0) {
      long seconds = (System.currentTimeMillis() - callStartTime) / 1000;
      double charge = price * seconds / 3600;
      String amount = String.format("%.2f $", charge);
      if (currency == 0)
        amount += String.format(" (~%.8f ₿)", charge / App.btcRate);
      Toast.makeText(this, getString(R.string.callCharge, DateUtils.formatElapsedTime(seconds), amount), Toast.LENGTH_LONG).show();
    }
    callStartedTimeMs = 0;
    callStartTime = 0;

    releaseRenderers();
    closeClients();
    finish();
  }

  @Override
  public void onCameraSwitch() {
    if (peerConnectionClient != null)
      peerConnectionClient.switchCamera();
  }

  @Override
  public void onVideoScalingSwitch(ScalingType scalingType) {
    fullscreenRenderer.setScalingType(scalingType);
  }

  @Override
  public void onCaptureFormatChange(int width, int height, int framerate) {
    if (peerConnectionClient != null)
      peerConnectionClient.changeCaptureFormat(width, height, framerate);
  }

  @Override
  public void onLeaveCall() {
    finish();
  }

  @Override
  public boolean onToggleMic() {
    micEnabled = !micEnabled;
    if (peerConnectionClient != null)
      peerConnectionClient.setAudioEnabled(micEnabled);
    return micEnabled;
  }

  @Override
  public boolean onToggleSpeaker() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    boolean on = !audioManager.isSpeakerphoneOn();
    audioManager.setSpeakerphoneOn(on);
    callFragment.updateSpeakerButton();
    return on;
  }
}
