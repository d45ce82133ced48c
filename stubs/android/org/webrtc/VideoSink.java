// Stand-in for org.webrtc.VideoSink (WebRTC engine): what takes video frames (a renderer, a proxy).
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
