// Stand-in for org.webrtc.RtpTransceiver (WebRTC engine): one media line of a call (audio or video),
// with the local track it sends, the receiver of the other side's track and the codec order wanted.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
  final MediaStreamTrack.MediaType kind;
  final MediaStreamTrack sendTrack;
  final String streamId;
  final RtpReceiver receiver;
  List<RtpCapabilities.CodecCapability> codecPreferences;
  String mid;

  RtpTransceiver(MediaStreamTrack.MediaType kind, MediaStreamTrack sendTrack, String streamId, MediaStreamTrack receiveTrack) {
    this.kind = kind;
    this.sendTrack = sendTrack;
    this.streamId = streamId;
    this.receiver = new RtpReceiver(receiveTrack);
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return kind;
  }

  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    codecPreferences = new ArrayList<>(codecs);
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
