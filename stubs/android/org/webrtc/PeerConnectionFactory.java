// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC engine, whose native library does not load on
// the JVM): makes the sources, tracks and peer connections of a call. It moves no media; its codecs
// are the ones a WebRTC engine has (audio: opus, G722, PCMU, PCMA; video: VP8, VP9, H264, AV1).
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
  private static final String[] AUDIO_CODECS = {"opus/48000/2", "G722/8000", "PCMU/8000", "PCMA/8000"};
  private static final String[] VIDEO_CODECS = {"VP8/90000", "VP9/90000", "H264/90000", "AV1/90000"};

  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /** Loads the engine once per process; the stand-in has nothing to load. */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private boolean disposed;

  private PeerConnectionFactory() {}

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return disposed ? null : new PeerConnection(this, observer);
  }

  public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    for (String rtpmap : mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? AUDIO_CODECS : VIDEO_CODECS)
      codecs.add(new RtpCapabilities.CodecCapability(rtpmap));
    return new RtpCapabilities(codecs);
  }

  public void dispose() {
    disposed = true;
  }
}
