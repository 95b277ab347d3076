/*
 * Wraps the system AudioManager to request and release audio focus and to switch the audio mode
 * for calls. Both focus requests register the same listener, so releaseAudioFocus abandons
 * whichever request was made last. setAudioConfig remembers the current mode before switching to
 * MODE_IN_COMMUNICATION, and restoreAudioConfig puts that mode back, so the two are meant to be
 * called as a pair in that order. Calling restoreAudioConfig first sets mode 0, the field's
 * default int value.
 */
package com.selnevio.kahuna.atv.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusControl {
    private Context mContext;
    private AudioManager audioManager;
    private int savedAudioMode;

    public AudioFocusControl(Context context) {
        mContext = context;

        // Get an instance of the AudioManager
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only a permanent loss triggers any action: the listener then abandons focus itself.
     * Transient loss and regained focus are left without any handling.
     */
    final AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        audioManager.abandonAudioFocus(this);
                    }
                }
            };

    public void releaseAudioFocus() {
        // Abandon audio focus
        audioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * Returns true only when the system grants transient focus on the ring stream; any other
     * result gives false.
     */
    public boolean requestRingAudioFocus() {
        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(afChangeListener,
                // Use the ring audio stream.
                AudioManager.STREAM_RING,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Same as the ring request, but asks for lasting focus on the voice call stream.
     */
    public boolean requestCallAudioFocus() {
        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(afChangeListener,
                // Use the voice call audio stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void setAudioConfig() {
        // The mode is saved before switching so restoreAudioConfig can return to it. Calling
        // setAudioConfig twice without a restore overwrites the saved mode with
        // MODE_IN_COMMUNICATION, and a later restore then stays in that mode.
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void restoreAudioConfig() {
        audioManager.setMode(savedAudioMode);
    }

}
