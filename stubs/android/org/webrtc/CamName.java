// Stand-in for org.webrtc.CamName: a small helper of the app, not part of the WebRTC library, that no
// served artifact holds. Written from CallFragment's calls: it names the cameras a CameraVideoCapturer
// can switch between (its enumerator's), the one it is using now, and which of them face the front.
package org.webrtc;

public class CamName {
  public static String[] getAllNames(CameraVideoCapturer capturer) {
    return ((CameraCapturer) capturer).enumerator.getDeviceNames();
  }

  public static String getName(CameraVideoCapturer capturer) {
    return ((CameraCapturer) capturer).getCameraName();
  }

  public static boolean isFrontFacing(CameraVideoCapturer capturer, String name) {
    return ((CameraCapturer) capturer).enumerator.isFrontFacing(name);
  }
}
