// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC engine): the device's hardware video encoders, with the software ones as fallback.
// The stand-in engine codes no media, so there is nothing in it but the choice it stands for.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
  }
}
