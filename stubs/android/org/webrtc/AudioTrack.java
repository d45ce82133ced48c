// Stand-in for org.webrtc.AudioTrack (WebRTC engine): a microphone's track, or the other side's sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, MediaType.MEDIA_TYPE_AUDIO);
  }
}
