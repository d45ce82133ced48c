// Stand-in for org.webrtc.SdpObserver (WebRTC engine): the results of creating and setting offers and
// answers.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
