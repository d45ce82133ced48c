// Stand-in for org.webrtc.VideoTrack (WebRTC engine): a camera's track, or the other side's picture,
// with the sinks that show it (no frames flow in the stand-in engine).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(id, MediaType.MEDIA_TYPE_VIDEO);
  }

  public void addSink(VideoSink sink) {
    sinks.add(sink);
  }
}
