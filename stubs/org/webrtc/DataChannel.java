/* Stand-in for the WebRTC Android library (org.webrtc): data channels are never opened by the
   app, so this only names the type PeerConnection.Observer.onDataChannel takes. */
package org.webrtc;

/**
 * Empty here, unlike the library class with send and close.
 */
public class DataChannel {
}
