// Stand-in for org.webrtc.SoftwareVideoEncoderFactory (WebRTC engine): the engine's own (software) video encoders.
// The stand-in engine codes no media, so there is nothing in it but the choice it stands for.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  public SoftwareVideoEncoderFactory() {
  }
}
