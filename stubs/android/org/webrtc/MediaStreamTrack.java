// Stand-in for org.webrtc.MediaStreamTrack (WebRTC engine): an audio or video track that can be
// switched off (a muted microphone, a stopped picture) and on.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  final String id;
  final MediaType kind;
  volatile boolean enabled = true;

  MediaStreamTrack(String id, MediaType kind) {
    this.id = id;
    this.kind = kind;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }
}
