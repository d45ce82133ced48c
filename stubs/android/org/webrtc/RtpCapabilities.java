// Stand-in for org.webrtc.RtpCapabilities (WebRTC engine): the codecs the engine can take, by name
// (rtpmap: name/clock rate[/channels]).
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public String name;
    final String rtpmap;

    CodecCapability(String rtpmap) {
      this.rtpmap = rtpmap;
      this.name = rtpmap.substring(0, rtpmap.indexOf('/'));
    }
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) {
    this.codecs = codecs;
  }
}
