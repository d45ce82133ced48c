/*
 * Runs the media of one call. The constructor builds the factory, the microphone track and, for a
 * video call, a camera track; once the room client reports the room joined, a unified-plan peer
 * connection gets those tracks, and the initiator sends an offer. Room messages, SDP results and
 * ICE candidates are each handed to one shared single-thread executor, so peerConnection and the
 * candidate queue are only used there, in arrival order. Descriptions and local candidates go out
 * as JSON through the room client, and remote candidates wait until a remote description is set.
 * close() detaches the sinks, queues the disposal on that executor and restores the audio settings
 * saved at construction.
 */
package com.misatix.android.get2clouds.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media of a call through org.webrtc: the factory, the microphone and camera tracks, the peer
 * connection, and the offer/answer/candidate exchange with the other side through the room client.
 * Its work runs in order on one executor thread. It outlives the call screen (CallActivity keeps
 * it in a static), so the screen's renderers are attached and detached through two proxy sinks.
 */
public class PeerConnectionClient implements AppRTCClient.SignalingEvents {
  private static final String TAG = "PeerConnectionClient";

  /**
   * Stays null for a voice call or when no camera opens; switchCamera and close check for that.
   */
  public VideoCapturer videoCapturer;
  final EglBase eglBase;
  final boolean videoCallEnabled;

  private final String videoCodec;
  private final String audioCodec;
  private final AudioManager audioManager;
  /**
   * Read before the constructor changes them, so close() can put the phone's audio mode and
   * speaker back as they were.
   */
  private final int savedAudioMode;
  private final boolean savedSpeakerphoneOn;
  // one thread for the media work of all calls, one task after the other
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final PeerConnectionFactory factory;
  private final AudioSource audioSource;
  private final AudioTrack localAudioTrack;
  private VideoSource videoSource;
  private VideoTrack localVideoTrack;
  private SurfaceTextureHelper surfaceTextureHelper;
  /**
   * Created once per client; only their targets change, so the tracks never need new sinks when
   * the call screen comes and goes.
   */
  private final ProxyVideoSink localSink = new ProxyVideoSink();
  private final ProxyVideoSink remoteSink = new ProxyVideoSink();
  /**
   * Remote candidates that arrive before any remote description is set; setObserver.onSetSuccess
   * adds them and then empties the list.
   */
  private final List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
  private AppRTCClient appRtcClient;
  private PeerConnection peerConnection;

  /**
   * Starts the media engine and the local tracks (the camera only for a video call). Throws
   * (UnsatisfiedLinkError, RuntimeException) where the native WebRTC library cannot run.
   */
  public PeerConnectionClient(Context context, boolean videoCallEnabled, boolean useCamera2, boolean captureToTexture,
                              String videoCodec, boolean hwCodec, String audioCodec) {
    this.videoCallEnabled = videoCallEnabled;
    this.videoCodec = videoCodec;
    this.audioCodec = audioCodec;

    // Must run before the builder below creates a factory.
    PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
    eglBase = EglBase.create();
    // With hwCodec the default factories use the device codecs through the EGL context, and the
    // two true flags turn on Intel VP8 and H.264 High Profile encoding; without it, only software
    // codecs are used.
    VideoEncoderFactory encoderFactory = hwCodec
        ? new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true)
        : new SoftwareVideoEncoderFactory();
    VideoDecoderFactory decoderFactory = hwCodec
        ? new DefaultVideoDecoderFactory(eglBase.getEglBaseContext())
        : new SoftwareVideoDecoderFactory();
    factory = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(encoderFactory)
        .setVideoDecoderFactory(decoderFactory)
        .createPeerConnectionFactory();

    audioSource = factory.createAudioSource(new MediaConstraints());
    localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);

    if (videoCallEnabled) {
      // Camera2 is used only when it is asked for and the device supports it; otherwise Camera1 is
      // used, and captureToTexture applies only there.
      CameraEnumerator enumerator = (useCamera2 && Camera2Enumerator.isSupported(context))
          ? new Camera2Enumerator(context) : new Camera1Enumerator(captureToTexture);
      videoCapturer = createCameraCapturer(enumerator);
      // If no camera opens, localVideoTrack stays null and the call sends audio only, while
      // videoCallEnabled stays true.
      if (videoCapturer != null) {
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        videoSource = factory.createVideoSource(false);
        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        // Starts at 1280x720 and 15 fps; changeCaptureFormat later scales what is sent down from
        // this.
        videoCapturer.startCapture(1280, 720, 15);
        localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        // Frames reach the screen only once setVideoSinks gives localSink a target; until then the
        // proxy drops them.
        localVideoTrack.addSink(localSink);
      }
    }

    // a call talks through the communication stream; video calls on the speaker, voice calls at the ear
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    savedAudioMode = audioManager.getMode();
    savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setSpeakerphoneOn(videoCallEnabled);
  }

  // the front camera if there is one, else the first camera that opens
  private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
    // Two passes: with cameras [back, front], the first pass returns front; if front fails to
    // open, the second pass tries back, then front again.
    for (String name : enumerator.getDeviceNames()) {
      if (enumerator.isFrontFacing(name)) {
        VideoCapturer capturer = enumerator.createCapturer(name, null);
        if (capturer != null)
          return capturer;
      }
    }
    for (String name : enumerator.getDeviceNames()) {
      VideoCapturer capturer = enumerator.createCapturer(name, null);
      if (capturer != null)
        return capturer;
    }
    return null;
  }

  /** Joins the room through the given room client; the peer connection follows from there. */
  public void connect(AppRTCClient client) {
    // Kept so send() can reach the room; before this call, outgoing messages are dropped.
    appRtcClient = client;
    client.connectToRoom(this);
  }

  /** Shows the local camera and the other side's video on these sinks; null detaches them. */
  public void setVideoSinks(VideoSink local, VideoSink remote) {
    // The proxies switch targets under their own lock, so this can run on the UI thread while
    // frames come in on other threads.
    localSink.setTarget(local);
    remoteSink.setTarget(remote);
  }

  public void setAudioEnabled(final boolean enabled) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Queued on the executor, so a toggle made before close() reaches the track before it is
        // disposed.
        localAudioTrack.setEnabled(enabled);
      }
    });
  }

  public void switchCamera() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Only camera capturers can switch; the null handler means no result is reported.
        if (videoCapturer instanceof CameraVideoCapturer)
          ((CameraVideoCapturer) videoCapturer).switchCamera(null);
      }
    });
  }

  /** Scales what is sent to width x height at framerate (0 sends no frames). */
  public void changeCaptureFormat(final int width, final int height, final int framerate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // videoSource is null for a voice call or when no camera opened, and then the request does
        // nothing.
        if (videoSource != null)
          videoSource.adaptOutputFormat(width, height, framerate);
      }
    });
  }

  /** Ends the media: the peer connection, camera, engine and audio routing. */
  public void close() {
    // Done at once on the calling thread, before the queued disposal, so no frame reaches
    // renderers that the screen is about to release.
    setVideoSinks(null, null);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The peer connection goes first, then the sources, capturer and texture helper, then the
        // factory; the EGL context goes last because the others were built on it.
        if (peerConnection != null) {
          peerConnection.dispose();
          peerConnection = null;
        }
        audioSource.dispose();
        if (videoCapturer != null) {
          try {
            videoCapturer.stopCapture();
          } catch (InterruptedException e) {
          }
          videoCapturer.dispose();
        }
        if (videoSource != null)
          videoSource.dispose();
        if (surfaceTextureHelper != null)
          surfaceTextureHelper.dispose();
        factory.dispose();
        eglBase.release();
      }
    });
    // Restored right away on the calling thread, without waiting for the executor to finish
    // disposing.
    audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
    audioManager.setMode(savedAudioMode);
  }

  // ---- signalling from the room client (its thread) ----

  @Override
  public void onConnectedToRoom(final boolean initiator, final List<PeerConnection.IceServer> iceServers) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
        // createPeerConnection returns null when it fails, and then the call ends before any track
        // is added.
        if (peerConnection == null) {
          CallActivity.endCall("no peer connection");
          return;
        }
        // Both tracks share one stream id, so the other side can group them into one stream.
        List<String> streamIds = Collections.singletonList("ARDAMS");
        peerConnection.addTrack(localAudioTrack, streamIds);
        if (localVideoTrack != null)
          peerConnection.addTrack(localVideoTrack, streamIds);
        // Runs before createOffer so that the preferred codec order is already in the offer; a
        // non-initiator waits for the remote offer and answers from setObserver.
        preferCodecs();
        if (initiator)
          peerConnection.createOffer(createObserver, new MediaConstraints());
      }
    });
  }

  // puts the codec the call was started with (VIDEOCODEC, AUDIOCODEC) first on each transceiver
  private void preferCodecs() {
    for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
      MediaStreamTrack.MediaType kind = transceiver.getMediaType();
      // Any transceiver that is not video gets the audio codec; a null codec name leaves that
      // transceiver's order alone.
      final String wanted = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) ? videoCodec : audioCodec;
      if (wanted == null)
        continue;
      // Copied because the sort needs a list it can change.
      List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(factory.getRtpReceiverCapabilities(kind).codecs);
      // Names matching the wanted codec get the key false, and false sorts before true; the stable
      // sort keeps the others in order, so with "VP9" the list [VP8, VP9, H264] becomes [VP9, VP8,
      // H264].
      Collections.sort(codecs, (a, b) -> Boolean.compare(!wanted.equalsIgnoreCase(a.name), !wanted.equalsIgnoreCase(b.name)));
      transceiver.setCodecPreferences(codecs);
    }
  }

  @Override
  public void onRemoteMessage(final JSONObject message) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Messages that arrive before the peer connection exists, or after close(), are dropped.
        if (peerConnection == null)
          return;
        try {
          String type = message.getString("type");
          if (type.equals("offer") || type.equals("answer")) {
            peerConnection.setRemoteDescription(setObserver, new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type), message.getString("sdp")));
          } else if (type.equals("candidate")) {
            // The keys match what onIceCandidate sends: id is the sdpMid, label the m-line index,
            // candidate the SDP line.
            IceCandidate candidate = new IceCandidate(message.getString("id"), message.getInt("label"), message.getString("candidate"));
            if (peerConnection.getRemoteDescription() == null)
              queuedRemoteCandidates.add(candidate);
            else
              peerConnection.addIceCandidate(candidate);
          } else if (type.equals("bye")) {
            // the other side left the room: end the call here as on its hang-up message
            CallFragment.hangUp();
          }
        } catch (JSONException e) {
          // A malformed message is logged and skipped, and the call goes on.
          Log.e(TAG, "bad room message " + message, e);
        }
      }
    });
  }

  @Override
  public void onChannelError(String description) {
    // endCall posts to the main thread, so this may be called from the room client's thread.
    CallActivity.endCall(description);
  }

  private void send(JSONObject message) {
    // Before connect() there is no room client, and the message is dropped.
    if (appRtcClient != null)
      appRtcClient.sendMessage(message);
  }

  // ---- org.webrtc callbacks (its signalling thread) ----

  private final SdpObserver createObserver = new SdpObserver() {
    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (peerConnection == null)
            return;
          // Setting the local description first makes setObserver run; for an offer there is no
          // remote description yet, so it returns at once.
          peerConnection.setLocalDescription(setObserver, sdp);
          try {
            // Sent as {type, sdp}, the form onRemoteMessage reads back.
            send(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
          } catch (JSONException e) {
          }
        }
      });
    }

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String error) {
      // Failing to create an offer or an answer ends the call.
      CallActivity.endCall(error);
    }

    @Override
    public void onSetFailure(String error) {}
  };

  private final SdpObserver setObserver = new SdpObserver() {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {}

    @Override
    public void onSetSuccess() {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // After the initiator sets its offer, the remote description is still null and this
          // returns; after a remote offer is set, there is no local description yet, so an answer
          // is made; once both are set, only the queued candidates are added.
          if (peerConnection == null || peerConnection.getRemoteDescription() == null)
            return;
          // the other side's offer is in and nothing is answered yet: answer it
          if (peerConnection.getLocalDescription() == null)
            peerConnection.createAnswer(createObserver, new MediaConstraints());
          for (IceCandidate candidate : queuedRemoteCandidates)
            peerConnection.addIceCandidate(candidate);
          // Cleared so that a later onSetSuccess does not add the same candidates again.
          queuedRemoteCandidates.clear();
        }
      });
    }

    @Override
    public void onCreateFailure(String error) {}

    @Override
    public void onSetFailure(String error) {
      // Setting either description failing ends the call.
      CallActivity.endCall(error);
    }
  };

  private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            send(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
          } catch (JSONException e) {
          }
        }
      });
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
      if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
        // Only the first CONNECTED sets the start; CallActivity uses it for the charge and sets it
        // back to 0 at hang-up.
        if (CallActivity.callStartTime == 0)
          CallActivity.callStartTime = System.currentTimeMillis();
      } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
        CallActivity.endCall("connection failed");
      }
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
      // Only video tracks are routed to the remote proxy; audio tracks are left as they are.
      MediaStreamTrack track = transceiver.getReceiver().track();
      if (track instanceof VideoTrack)
        ((VideoTrack) track).addSink(remoteSink);
    }
  };

  /**
   * Both methods lock the same object, so once setTarget(null) returns, no frame can still be
   * passed to the old target.
   */
  private static class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
      if (target != null)
        target.onFrame(frame);
    }

    synchronized void setTarget(VideoSink target) {
      this.target = target;
    }
  }
}
