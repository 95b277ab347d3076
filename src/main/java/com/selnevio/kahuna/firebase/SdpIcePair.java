/*
 * Holds one sender's entry in a device's peerconnections inbox. The Firebase data mapper reads and
 * writes it through its getters and setters.
 */
package com.selnevio.kahuna.firebase;

import com.selnevio.kahuna.firebase.parsing.FirebaseIceCandidate;
import com.selnevio.kahuna.firebase.parsing.FirebaseSessionDescription;

import java.util.ArrayList;

/**java object representation of a peer connection entry in firebase */
public class SdpIcePair {

    /**
     * Mapped to the iceCandidates and sdp children; each is null when that child is absent from
     * the stored entry.
     */
    private ArrayList<FirebaseIceCandidate> iceCandidates;
    private FirebaseSessionDescription sdp;
    /**
     * Mapped to children of the same names and filled either by the mapper through the setters or
     * by the id constructor.
     */
    private String phoneNumber;
    private String id;

    /**
     * The Firebase mapper needs a public no-argument constructor to build instances from
     * snapshots.
     */
    public SdpIcePair() {
        // for firebase
    }

    public SdpIcePair(String id) {
        this.id = id;
    }

    public SdpIcePair(FirebaseSessionDescription sdp, ArrayList<FirebaseIceCandidate> iceCandidates) {

        this.sdp = sdp;
        this.iceCandidates = iceCandidates;
    }

    public void setIceCandidates(ArrayList<FirebaseIceCandidate> iceCandidates) {
        this.iceCandidates = iceCandidates;
    }

    public ArrayList<FirebaseIceCandidate> getIceCandidates() {

        return iceCandidates;
    }

    public void setSdp(FirebaseSessionDescription sdp) {
        this.sdp = sdp;
    }

    public FirebaseSessionDescription getSdp() {

        return sdp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
