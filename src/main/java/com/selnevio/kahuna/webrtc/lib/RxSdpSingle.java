package com.selnevio.kahuna.webrtc.lib;

import io.reactivex.SingleEmitter;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import timber.log.Timber;

/**
 * Rx implementation of SdpObserver. Return a Single from Single.create by passing this object
 * to WebRTC's SDP methods with the event emitter as a constructor argument.
 */
public class RxSdpSingle implements SdpObserver {

    private SingleEmitter<SessionDescription> result;

    /**
     * Each instance serves exactly one create or set call, because its emitter accepts only one
     * terminal event.
     */
    public RxSdpSingle(SingleEmitter<SessionDescription> result) {
        this.result = result;
    }
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Timber.d("onCreateSuccess");
        result.onSuccess(sessionDescription);
    }

    /**
     * Setting a description yields no SDP, so a placeholder answer is emitted to signal success.
     */
    @Override
    public void onSetSuccess() {
        // Set calls produce no SDP, yet a Single must emit a value, so a dummy ANSWER marks
        // completion whatever description type was set.
        Timber.d("onSetSuccess, don't consume");
        result.onSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                "fakeSDP, see RxSdpSingle.java"));
    }

    @Override
    public void onCreateFailure(String s) {
        Timber.w("onCreateFailure");
        // The native error text becomes the RuntimeException message, so subscribers receive it
        // through onError.
        result.onError(new RuntimeException(s));
    }

    @Override
    public void onSetFailure(String s) {
        Timber.w("onSetFailure");
        result.onError(new RuntimeException(s));
    }
}
