// Stand-in for org.webrtc.VideoSource (WebRTC engine): takes the camera's frames and sends them at the
// format it is adapted to (adaptOutputFormat: width x height at framerate; 0 fps sends none).
package org.webrtc;

public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {};
  int width;
  int height;
  int framerate;

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void adaptOutputFormat(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    this.framerate = fps;
  }

  public void dispose() {
  }
}
