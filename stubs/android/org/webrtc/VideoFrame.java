// Stand-in for org.webrtc.VideoFrame (WebRTC engine): one video picture. The stand-in engine moves no
// media, so no frame is ever made; the type is here for the sinks that would take them.
package org.webrtc;

public class VideoFrame {
}
