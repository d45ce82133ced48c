// Stand-in for org.webrtc.CapturerObserver (WebRTC engine): where a capturer hands its frames (a video
// source). The stand-in camera makes no frames.
package org.webrtc;

public interface CapturerObserver {
}
