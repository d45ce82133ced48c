// Stand-in for org.webrtc.VideoEncoderFactory (WebRTC engine): the video encoders a call may use.
package org.webrtc;

public interface VideoEncoderFactory {
}
