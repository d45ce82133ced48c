// Stand-in for org.webrtc's camera capturers (Camera1Capturer, Camera2Capturer of the WebRTC engine): a
// camera of the device, named by its enumerator. It makes no frames (a device); it knows which camera
// it uses, and switching moves on to the enumerator's next camera, as the engine's capturer does.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
  final CameraEnumerator enumerator;
  private volatile String cameraName;

  CameraCapturer(CameraEnumerator enumerator, String cameraName) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
  }

  @Override
  public void stopCapture() {
  }

  @Override
  public void dispose() {
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String[] names = enumerator.getDeviceNames();
    if (names.length < 2)
      return;
    cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
  }

  String getCameraName() {
    return cameraName;
  }
}
