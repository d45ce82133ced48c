// Stand-in for org.webrtc.EglBase (WebRTC engine; the OpenGL context its renderers and codecs share):
// an object standing for that context, from create to release.
package org.webrtc;

public class EglBase {
  /** The shared context handed to renderers, codecs and capture. */
  public interface Context {}

  private Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    context = null;
  }
}
