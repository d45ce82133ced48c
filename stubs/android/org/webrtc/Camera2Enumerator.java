// Stand-in for org.webrtc.Camera2Enumerator (WebRTC engine): the cameras of Android's camera2 service
// (CameraManager), which the engine prefers where every camera is better than LEGACY hardware.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import java.util.Arrays;

public class Camera2Enumerator implements CameraEnumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public static boolean isSupported(Context context) {
    // There is no Android version check here; the engine's isSupported returns false below
    // Lollipop before it asks the camera service.
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String id : manager.getCameraIdList()) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
          return false;
      }
      return true;
    } catch (CameraAccessException | RuntimeException e) {
      return false;
    }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    } catch (CameraAccessException | IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraCapturer(this, deviceName) : null;
  }
}
