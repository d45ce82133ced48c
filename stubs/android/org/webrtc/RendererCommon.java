// Stand-in for org.webrtc.RendererCommon (the WebRTC engine's renderer helpers; its native engine does
// not load on the JVM): only the scaling types and the renderer-events type the call screen names.
package org.webrtc;

public class RendererCommon {
  /** What a renderer reports about its frames; the call screen passes none. */
  public interface RendererEvents {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
