// Stand-in for org.webrtc.AudioSource (WebRTC engine): the microphone input of the audio track.
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  public void dispose() {
  }
}
