package com.selnevio.kahuna.interfaces;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Carries call signalling between the devices of one session; messages are addressed by device id.
 */
public interface SignalTransport {

  /**
   * Sends a SessionDescription or an ArrayList of IceCandidates to the given device.
   */
  void publish(String opponentId, Object message);

  /**
   * Messages of the session are delivered to the receiver until unsubscribeSession().
   */
  void subscribeToSession(Receiver receiver);

  void unsubscribeSession();

  void sendSessionKeepAlive();

  /**
   * Marks everything received from the given device as handled, so it is not delivered again.
   */
  void acknowledge(String id);

  /**
   * Callbacks for messages from other devices of the session; id is the sending device.
   */
  interface Receiver {
    void onSdpReceived(String id, SessionDescription sdp);

    void onIceCandidatesReceived(String id, ArrayList<IceCandidate> iceCandidates);

    void onIsRelayedStateChange(boolean isRelayed);
  }
}
