// Stand-in for org.webrtc.RtpReceiver (WebRTC engine): receives the other side's track of one media line.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
