// Stand-in for org.webrtc.CameraVideoCapturer (WebRTC engine): a camera that can switch to the next one.
// The app passes no handlers, so their types have no members here.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {}

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
