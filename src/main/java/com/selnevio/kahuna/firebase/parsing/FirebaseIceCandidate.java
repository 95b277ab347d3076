/*
 * Holds the three fields of a WebRTC ICE candidate. They are filled one at a time through setters
 * after the no-argument constructor, and are turned into an org.webrtc IceCandidate on request.
 */
package com.selnevio.kahuna.firebase.parsing;

import org.webrtc.IceCandidate;

public class FirebaseIceCandidate {
  private String sdp;
  private String sdpMid;
  private int sdpMLineIndex;

  FirebaseIceCandidate() {}

  public void setSdp(String sdp) {
    this.sdp = sdp;
  }

  public void setSdpMid(String sdpMid) {
    this.sdpMid = sdpMid;
  }

  public void setSdpMLineIndex(int sdpMLineIndex) {
    this.sdpMLineIndex = sdpMLineIndex;
  }

  public int getSdpMLineIndex() {
    return sdpMLineIndex;
  }

  public String getSdpMid() {
    return sdpMid;
  }

  public String getSdp() {
    return sdp;
  }

  /**
   * Builds a new IceCandidate on each call, in sdpMid, index, sdp order. Fields never set pass
   * through as null or 0.
   */
  public IceCandidate getIceCandidate() {
    return new IceCandidate(sdpMid, sdpMLineIndex, sdp);
  }
}
