/*
 * Routes call audio between start and stop. start saves the audio mode, speakerphone and mute
 * state, then takes transient voice-call focus, switches to communication mode and lets
 * updateAudioDeviceState choose between headset and speakerphone. While running, a headset-plug
 * receiver reruns that choice and reports changes to the listener given to start. stop unregisters
 * the receiver, restores the three saved values and gives up focus. The running flag turns a
 * repeated start or stop into a logged no-op.
 */
package com.selnevio.kahuna.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Audio routing for a call: while started, the audio mode is MODE_IN_COMMUNICATION with audio
 * focus held, the microphone is unmuted, and sound goes to a wired headset when one is plugged in
 * or to the speakerphone otherwise. stop() gives everything back as it was found.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    /**
     * The application context is used when there is one, so the registered receiver does not keep
     * an activity alive.
     */
    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private boolean running = false;

    /**
     * These saved values hold meaning only from start until stop.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    /**
     * Seeded at start from isWiredHeadsetOn and then kept current by the plug broadcast.
     */
    private boolean hasWiredHeadset = false;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private Set<AudioDevice> audioDevices = new HashSet<>();

    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // state: 0 unplugged, 1 plugged
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            Timber.d("Wired headset %s", hasWiredHeadset ? "plugged" : "unplugged");
            // The receiver is registered without a handler, so this runs on the main thread.
            updateAudioDeviceState();
        }
    };

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Focus changes are only logged; losing focus changes neither routing nor
                    // mute.
                    Timber.d("onAudioFocusChange %s", focusChange);
                }
            };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        Timber.d("start");
        // A second start would overwrite the saved state with the in-call state, so it is refused.
        if (running) {
            Timber.w("AudioManager is already active");
            return;
        }
        running = true;
        events = audioManagerEvents;

        // Saved before any change below, so stop can bring back the state from before the call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        int focus = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Timber.d("Audio focus request %s", focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "failed");

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        // Resetting to NONE makes the first update count as a change, which sets the speakerphone
        // and informs the new listener.
        selectedAudioDevice = AudioDevice.NONE;
        audioDevices.clear();
        updateAudioDeviceState();

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once and reruns the update, which reports nothing if the state matches.
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void stop() {
        Timber.d("stop");
        if (!running) {
            Timber.w("AudioManager is not active");
            return;
        }
        running = false;
        // The receiver goes first so that no plug event can change routing after the restore.
        context.unregisterReceiver(wiredHeadsetReceiver);

        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        selectedAudioDevice = AudioDevice.NONE;
        audioDevices.clear();
        // Cleared last, so no listener call follows stop.
        events = null;
    }

    /**
     * A plugged headset takes the sound; without one the speakerphone does (the earpiece is listed
     * as available on devices with telephony but not chosen, the call being a video call).
     */
    private void updateAudioDeviceState() {
        Set<AudioDevice> available = new HashSet<>();
        AudioDevice device;
        if (hasWiredHeadset) {
            available.add(AudioDevice.WIRED_HEADSET);
            device = AudioDevice.WIRED_HEADSET;
        } else {
            available.add(AudioDevice.SPEAKER_PHONE);
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                available.add(AudioDevice.EARPIECE);
            }
            device = AudioDevice.SPEAKER_PHONE;
        }
        // Compared against the previous state. For example, on unplugging the set changes from
        // {WIRED_HEADSET} to {SPEAKER_PHONE, EARPIECE} (or just SPEAKER_PHONE without telephony)
        // and the device changes, so the speakerphone turns on and the listener is told.
        boolean changed = !available.equals(audioDevices) || device != selectedAudioDevice;
        audioDevices = available;
        if (device != selectedAudioDevice) {
            // The speakerphone is touched only when the selection changes, so repeated broadcasts
            // with the same state do not toggle it.
            audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            selectedAudioDevice = device;
        }
        if (changed) {
            Timber.d("Audio device %s of %s", selectedAudioDevice, audioDevices);
            if (events != null) {
                // The listener gets a read-only view of the current set.
                events.onAudioDeviceChanged(selectedAudioDevice, Collections.unmodifiableSet(audioDevices));
            }
        }
    }
}
