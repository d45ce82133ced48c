// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC engine): the device's hardware video decoders, with the software ones as fallback.
// The stand-in engine codes no media, so there is nothing in it but the choice it stands for.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
  }
}
