package com.misatix.android.get2clouds.webrtc;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the call's room server (the Uri CallActivity is started with). Over HTTP(S) it joins the
 * room, posts this side's signalling messages, fetches the other side's and leaves the room:
 * <pre>
 *   POST server/join/ROOM                -> {"result":"SUCCESS", "params":{"client_id":"..",
 *                                            "is_initiator":"true"|"false", "messages":[..],
 *                                            "ice_servers":[{"urls":[..],"username":..,"credential":..}]}}
 *   POST server/message/ROOM/CLIENT_ID   body: one message
 *   GET  server/messages/ROOM/CLIENT_ID  -> {"result":"SUCCESS", "messages":[..]}, the other side's
 *                                           messages not fetched before
 *   POST server/leave/ROOM/CLIENT_ID
 * </pre>
 * A message is a JSON object: {"type":"offer"|"answer","sdp":".."},
 * {"type":"candidate","label":mline index,"id":"mid","candidate":".."} or {"type":"bye"}; the server
 * may hand them back as objects or as their JSON text. The first side in the room is the initiator
 * (it makes the offer); without "is_initiator" the side that started the call is.
 */
public class AppRTCClient {
  private static final int POLL_INTERVAL_MS = 500;

  public interface SignalingEvents {
    void onConnectedToRoom(boolean initiator, List<PeerConnection.IceServer> iceServers);
    void onRemoteMessage(JSONObject message);
    void onChannelError(String description);
  }

  final String roomId;
  private final String roomUrl;
  private final boolean isInitiator;
  private SignalingEvents events;
  private volatile String clientId;
  private volatile boolean closed;

  public AppRTCClient(Uri roomServer, String roomId, boolean isInitiator) {
    String url = roomServer.toString();
    this.roomUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.roomId = roomId;
    this.isInitiator = isInitiator;
  }

  /** Joins the room on a thread of its own, then keeps fetching the other side's messages. */
  public void connectToRoom(SignalingEvents signalingEvents) {
    events = signalingEvents;
    new Thread(new Runnable() {
      @Override
      public void run() {
        JSONObject params;
        try {
          JSONObject resp = request("POST", roomUrl + "/join/" + roomId, "");
          if (!"SUCCESS".equals(resp.optString("result"))) {
            events.onChannelError("room " + roomId + ": " + resp.optString("result"));
            return;
          }
          params = resp.getJSONObject("params");
          clientId = params.getString("client_id");
        } catch (IOException | JSONException e) {
          events.onChannelError(e.toString());
          return;
        }
        if (closed) {
          byeAndLeave();
          return;
        }
        try {
          events.onConnectedToRoom(params.optBoolean("is_initiator", isInitiator), iceServers(params.optJSONArray("ice_servers")));
          deliver(params.optJSONArray("messages"));
        } catch (JSONException e) {
          events.onChannelError(e.toString());
          return;
        }
        while (!closed) {
          try {
            Thread.sleep(POLL_INTERVAL_MS);
            if (!closed)
              deliver(request("GET", roomUrl + "/messages/" + roomId + "/" + clientId, null).optJSONArray("messages"));
          } catch (IOException | JSONException e) {
            // a failed fetch is tried again at the next interval; the media runs without the server
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }, "AppRTCClient").start();
  }

  /** Posts one message to the other side; called off the main thread. */
  public void sendMessage(JSONObject message) {
    if (clientId == null || closed)
      return;
    try {
      request("POST", roomUrl + "/message/" + roomId + "/" + clientId, message.toString());
    } catch (IOException | JSONException e) {
      events.onChannelError(e.toString());
    }
  }

  /** Says bye to the other side and leaves the room; can be called from the main thread. */
  public void disconnectFromRoom() {
    if (closed)
      return;
    closed = true;
    if (clientId == null)
      return;  // the joining thread leaves once its join is through
    new Thread(new Runnable() {
      @Override
      public void run() {
        byeAndLeave();
      }
    }, "AppRTCClient-leave").start();
  }

  private void byeAndLeave() {
    try {
      request("POST", roomUrl + "/message/" + roomId + "/" + clientId, "{\"type\":\"bye\"}");
    } catch (IOException | JSONException e) {
    }
    try {
      request("POST", roomUrl + "/leave/" + roomId + "/" + clientId, "");
    } catch (IOException | JSONException e) {
    }
  }

  private void deliver(JSONArray messages) throws JSONException {
    if (messages == null)
      return;
    for (int i = 0; i < messages.length() && !closed; i++) {
      Object m = messages.get(i);
      events.onRemoteMessage(m instanceof JSONObject ? (JSONObject) m : new JSONObject(m.toString()));
    }
  }

  private static List<PeerConnection.IceServer> iceServers(JSONArray servers) throws JSONException {
    List<PeerConnection.IceServer> list = new ArrayList<>();
    if (servers == null)
      return list;
    for (int i = 0; i < servers.length(); i++) {
      JSONObject s = servers.getJSONObject(i);
      List<String> urls = new ArrayList<>();
      JSONArray u = s.optJSONArray("urls");
      if (u != null) {
        for (int k = 0; k < u.length(); k++)
          urls.add(u.getString(k));
      } else {
        urls.add(s.getString("urls"));
      }
      list.add(PeerConnection.IceServer.builder(urls)
          .setUsername(s.optString("username", ""))
          .setPassword(s.optString("credential", ""))
          .createIceServer());
    }
    return list;
  }

  private static JSONObject request(String method, String url, String body) throws IOException, JSONException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    try {
      con.setRequestMethod(method);
      con.setConnectTimeout(10000);
      con.setReadTimeout(10000);
      if (body != null) {
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        OutputStream os = con.getOutputStream();
        os.write(body.getBytes(StandardCharsets.UTF_8));
        os.close();
      }
      int code = con.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " from " + url);
      InputStream is = con.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = is.read(b)) != -1; )
        buf.write(b, 0, n);
      is.close();
      String text = buf.toString("UTF-8").trim();
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } finally {
      con.disconnect();
    }
  }
}
