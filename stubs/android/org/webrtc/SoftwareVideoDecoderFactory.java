// Stand-in for org.webrtc.SoftwareVideoDecoderFactory (WebRTC engine): the engine's own (software) video decoders.
// The stand-in engine codes no media, so there is nothing in it but the choice it stands for.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  public SoftwareVideoDecoderFactory() {
  }
}
