// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC engine): the texture and thread a camera
// captures into. The stand-in camera captures nothing, so it is only made and disposed.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {
  }
}
