// Stand-in for org.webrtc.CamName: a small helper of the app, not part of the WebRTC library, that
// no served artifact holds. Written from CallFragment's calls: it names the cameras a
// CameraVideoCapturer can switch between, the one it is using now, and which of them face the
// front. It sits in org.webrtc to reach CameraCapturer (package-private) and its protected
// getCameraName(); the camera list comes from the enumerator of the capturer's kind
// (Camera2Capturer: Camera2Enumerator, else Camera1Enumerator).
package org.webrtc;

public class CamName {
  private static CameraEnumerator enumeratorFor(CameraVideoCapturer capturer) {
    if (capturer instanceof Camera2Capturer)
      return new Camera2Enumerator(ContextUtils.getApplicationContext());
    return new Camera1Enumerator();
  }

  public static String[] getAllNames(CameraVideoCapturer capturer) {
    return enumeratorFor(capturer).getDeviceNames();
  }

  public static String getName(CameraVideoCapturer capturer) {
    return ((CameraCapturer) capturer).getCameraName();
  }

  public static boolean isFrontFacing(CameraVideoCapturer capturer, String name) {
    return enumeratorFor(capturer).isFrontFacing(name);
  }
}
