// Stand-in for org.webrtc.MediaConstraints (WebRTC engine): options for sources and offers; the app
// sets none.
package org.webrtc;

public class MediaConstraints {
}
