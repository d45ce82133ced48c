// Stand-in for org.webrtc.IceCandidate (WebRTC engine): one network address of a side, for the media
// line sdpMid / sdpMLineIndex, as the sides exchange them through the room server.
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
