// Stand-in for org.webrtc.Camera1Enumerator (WebRTC engine): the cameras of Android's old camera API
// (android.hardware.Camera), named "Camera <index>".
package org.webrtc;

import android.hardware.Camera;

import java.util.Arrays;

public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {
  }

  @Override
  public String[] getDeviceNames() {
    // Names are only "Camera <index>"; the engine's Camera1Enumerator also puts facing and
    // orientation in each name, such as "Camera 1, Facing front, Orientation 270".
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++)
      names[i] = "Camera " + i;
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    int index = Arrays.asList(getDeviceNames()).indexOf(deviceName);
    if (index < 0)
      return false;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraCapturer(this, deviceName) : null;
  }
}
