// Stand-in for org.webrtc.VideoDecoderFactory (WebRTC engine): the video decoders a call may use.
package org.webrtc;

public interface VideoDecoderFactory {
}
