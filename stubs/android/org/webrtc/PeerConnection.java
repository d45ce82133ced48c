// Stand-in for org.webrtc.PeerConnection (WebRTC engine, whose native library does not load on the
// JVM): the connection of a call to the other side. It moves no media, but it does the signalling as
// the engine does: offers and answers are SDP text made from its media lines (kind, mid, direction,
// codecs in the order wanted), the other side's description is read back from that text (its media
// lines pair with this side's tracks, and what the other side sends comes in as onTrack), a local
// description brings one host candidate, and once both descriptions are set and a candidate of the
// other side is in, the connection reports CONNECTED (nothing stands between the two sides here).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }

  /**
   * Only four states; the engine's enum also has CONNECTING and DISCONNECTED, so this connection
   * goes from NEW straight to CONNECTED.
   */
  public enum PeerConnectionState { NEW, CONNECTED, FAILED, CLOSED }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onIceCandidate(IceCandidate candidate);

    void onConnectionChange(PeerConnectionState newState);

    void onTrack(RtpTransceiver transceiver);
  }

  /** One media line ("m=") of a session description. */
  private static class MediaLine {
    MediaStreamTrack.MediaType kind;
    String mid;
    String direction = "sendrecv";
    final List<String> codecs = new ArrayList<>();

    boolean sends() {
      return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    boolean receives() {
      return direction.equals("sendrecv") || direction.equals("recvonly");
    }
  }

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
  private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private int remoteCandidates;
  private int nextMid;
  volatile PeerConnectionState state = PeerConnectionState.NEW;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  /**
   * Returns nothing here, while the engine's addTrack returns the RtpSender of the new
   * transceiver.
   */
  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    transceivers.add(new RtpTransceiver(track.kind, track, streamIds.isEmpty() ? "-" : streamIds.get(0), remoteTrack(track.kind)));
  }

  public List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (state == PeerConnectionState.CLOSED) {
      sdpObserver.onCreateFailure("The peer connection is closed.");
      return;
    }
    StringBuilder media = new StringBuilder();
    List<String> mids = new ArrayList<>();
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null)
        t.mid = String.valueOf(nextMid++);
      mids.add(t.mid);
      appendMedia(media, t, codecs(t, null), t.sendTrack != null ? "sendrecv" : "recvonly");
    }
    // The observer is called before createOffer returns, while the engine reports the result later
    // on its signalling thread.
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mids) + media));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER || state == PeerConnectionState.CLOSED) {
      sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
      return;
    }
    StringBuilder media = new StringBuilder();
    List<String> mids = new ArrayList<>();
    for (MediaLine line : parse(remoteDescription.description)) {
      RtpTransceiver t = byMid(line.mid);
      mids.add(line.mid);
      boolean send = t.sendTrack != null && line.receives();
      boolean receive = line.sends();
      appendMedia(media, t, codecs(t, line.codecs),
          send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"));
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + media));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    boolean haveRemoteOffer = remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER;
    // A second local description always fails here, so there is no renegotiation, while the engine
    // takes new offers and answers on a connection that is already set up.
    if (state == PeerConnectionState.CLOSED || localDescription != null
        || (sdp.type == SessionDescription.Type.OFFER) == haveRemoteOffer) {
      sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state");
      return;
    }
    localDescription = sdp;
    sdpObserver.onSetSuccess();
    // this side's address, for the first media line (the others are bundled on it)
    List<MediaLine> lines = parse(sdp.description);
    // Gives one host candidate per local description, with a made-up .local name and a random port
    // from 49152 to 65535, while the engine gathers candidates from the network and from the
    // configured ICE servers.
    if (!lines.isEmpty())
      observer.onIceCandidate(new IceCandidate(lines.get(0).mid, 0,
          "candidate:1 1 udp 2122260223 " + ufrag + ".local " + (49152 + new Random().nextInt(16384)) + " typ host"));
    checkConnected();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<MediaLine> lines = parse(sdp.description);
    if (lines.isEmpty()) {
      sdpObserver.onSetFailure("Failed to parse SessionDescription.");
      return;
    }
    boolean haveLocalOffer = localDescription != null && localDescription.type == SessionDescription.Type.OFFER;
    if (state == PeerConnectionState.CLOSED || remoteDescription != null
        || (sdp.type == SessionDescription.Type.OFFER) == haveLocalOffer) {
      sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state");
      return;
    }
    for (MediaLine line : lines) {
      RtpTransceiver t = byMid(line.mid);
      if (t == null && sdp.type == SessionDescription.Type.ANSWER) {
        sdpObserver.onSetFailure("Failed to set remote answer sdp: no media line " + line.mid + " offered");
        return;
      }
      if (t == null) {
        // the other side's media line pairs with an unpaired local track of its kind, else only receives
        for (RtpTransceiver free : transceivers)
          if (free.mid == null && free.kind == line.kind) {
            t = free;
            break;
          }
        if (t == null) {
          t = new RtpTransceiver(line.kind, null, null, remoteTrack(line.kind));
          transceivers.add(t);
        }
        t.mid = line.mid;
      }
    }
    remoteDescription = sdp;
    for (MediaLine line : lines)
      if (line.sends())
        observer.onTrack(byMid(line.mid));
    sdpObserver.onSetSuccess();
    checkConnected();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (state == PeerConnectionState.CLOSED || remoteDescription == null)
      return false;
    remoteCandidates++;
    checkConnected();
    return true;
  }

  public void dispose() {
    state = PeerConnectionState.CLOSED;
    transceivers.clear();
  }

  private void checkConnected() {
    if (state == PeerConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidates > 0) {
      state = PeerConnectionState.CONNECTED;
      observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
  }

  private RtpTransceiver byMid(String mid) {
    for (RtpTransceiver t : transceivers)
      if (mid.equals(t.mid))
        return t;
    return null;
  }

  private static MediaStreamTrack remoteTrack(MediaStreamTrack.MediaType kind) {
    String id = UUID.randomUUID().toString();
    return kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id);
  }

  // the codecs of a media line: the ones wanted (the transceiver's order, else the engine's), of those
  // the other side offered if it made the offer
  private List<String> codecs(RtpTransceiver t, List<String> offered) {
    List<RtpCapabilities.CodecCapability> wanted = t.codecPreferences != null
        ? t.codecPreferences : factory.getRtpReceiverCapabilities(t.kind).codecs;
    List<String> codecs = new ArrayList<>();
    for (RtpCapabilities.CodecCapability c : wanted)
      if (offered == null || offered.contains(c.rtpmap))
        codecs.add(c.rtpmap);
    return codecs;
  }

  private String header(List<String> mids) {
    // This header has no ice-pwd and no DTLS fingerprint, both of which the engine's descriptions
    // carry.
    return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "a=group:BUNDLE " + String.join(" ", mids) + "\r\na=ice-ufrag:" + ufrag + "\r\n";
  }

  private static void appendMedia(StringBuilder sdp, RtpTransceiver t, List<String> codecs, String direction) {
    StringBuilder payloadTypes = new StringBuilder();
    // Payload types are numbered from 96 in the wanted order, so with the default audio list opus
    // gets 96, while the engine gives each codec its own payload type, such as 111 for opus.
    for (int i = 0; i < codecs.size(); i++)
      payloadTypes.append(' ').append(96 + i);
    sdp.append("m=").append(t.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video")
        .append(" 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\n");
    sdp.append("a=mid:").append(t.mid).append("\r\n");
    sdp.append("a=").append(direction).append("\r\n");
    if (t.sendTrack != null && direction.startsWith("send"))
      sdp.append("a=msid:").append(t.streamId).append(' ').append(t.sendTrack.id).append("\r\n");
    for (int i = 0; i < codecs.size(); i++)
      sdp.append("a=rtpmap:").append(96 + i).append(' ').append(codecs.get(i)).append("\r\n");
  }

  private static List<MediaLine> parse(String sdp) {
    List<MediaLine> lines = new ArrayList<>();
    MediaLine current = null;
    for (String l : sdp.split("\r?\n")) {
      if (l.startsWith("m=")) {
        current = new MediaLine();
        current.kind = l.startsWith("m=audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        lines.add(current);
      } else if (current == null) {
        continue;
      } else if (l.startsWith("a=mid:")) {
        current.mid = l.substring(6);
      } else if (l.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        current.direction = l.substring(2);
      } else if (l.startsWith("a=rtpmap:")) {
        current.codecs.add(l.substring(l.indexOf(' ') + 1));
      }
    }
    for (MediaLine line : lines)
      if (line.mid == null)
        return new ArrayList<>();
    return lines;
  }
}
