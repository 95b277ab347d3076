package com.selnevio.kahuna.webrtc.lib;

import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.webrtc.lib.util.CodecUtil;

import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;

import timber.log.Timber;

public class MediaConfig {

    /**
     * Each instance owns its three constraint sets. The getters return these same objects, so a
     * caller who changes one changes what this config later hands out.
     */
    private MediaConstraints audioMediaConstraints = new MediaConstraints();
    private MediaConstraints videoMediaConstraints = new MediaConstraints();
    private MediaConstraints sdpMediaConstraints = new MediaConstraints();
    private AudioCodecConstraint audioCodecConstraint;
    public String ecMode;

    public static class Video {
        public static String[] defaultVideoConstraints = {
                "minHeight=480",
                "minHeight=720",
        };
        public static String[] vgaVideoConstraints = {
                "maxHeight=480",
        };
    }

    /**
     * Declare configuration items here
     */
    public static class Audio {
        // Optional audio constraints, each as "key=value"
        public static String[] optionalAudioConstraints = {
                "googEchoCancellation=true",
                "googAutoGainControl=true",
                "googNoiseSuppression=true",
                "googHighpassFilter=true",
                "googTypingNoiseDetection=false",
                "googAudioMirroring=false",
                "googEchoCancellation2=false",
                "googAutoGainControl2=false",
                "googNoiseSuppression2=false",
        };

        // Preferred audio codec in the SDP (e.g. opus/48000/2, "ISAC/16000" or "PCMU/8000")
        // NOTE: changing the sdp _may_ not actually change the encoding used
        public static String sdpAudioCodec = Constants.AUDIO_CODECS.OPUS;

        // Echo cancellation mode
        public static String ecMode = "AecmEarpiece";
    }

    /**
     * Configurable parts above...
     */

    public MediaConfig(boolean offerToReceiveVideo) {
        /**
         * sdpMediaConstraints
         */
        // constraints for offer/answer generation
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        // if we are offering video make sure we have the correct constraint
        if (offerToReceiveVideo) {
            // OfferToReceiveVideo is always set explicitly, as "true" or "false", so the
            // offer/answer never falls back on the library's default for video.
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }

        // This copies the static default once per instance, so later changes to Audio.ecMode do
        // not reach configs that already exist.
        ecMode = Audio.ecMode;

        String[] keyValue;

        for (String audioConstraint : Audio.optionalAudioConstraints) {
            // Each entry must contain an "=": an entry without one leaves keyValue with a single
            // element and keyValue[1] throws ArrayIndexOutOfBoundsException. A value containing "=" is
            // cut off at its second "=".
            keyValue = audioConstraint.split("=");
            audioMediaConstraints.optional.add(new MediaConstraints.KeyValuePair(keyValue[0], keyValue[1]));
        }
        Timber.d("Audio media constraints from config file: %s", audioMediaConstraints.toString());

        /**
         * videoMediaConstraints
         */

        for (String videoConstraint : Video.defaultVideoConstraints) {
            // Same "key=value" rule as the audio entries. Both default entries use the key
            // minHeight, so two optional pairs with the same key are added in array order.
            keyValue = videoConstraint.split("=");
            videoMediaConstraints.optional.add(new MediaConstraints.KeyValuePair(keyValue[0], keyValue[1]));
        }
        Timber.d("Video media constraints: %s", videoMediaConstraints.toString());

        // The codec string is captured at construction time. configureAudioCodec later switches on
        // this copy, not on Audio.sdpAudioCodec.
        audioCodecConstraint = new AudioCodecConstraint(Audio.sdpAudioCodec);
    }

    public static class AudioCodecConstraint {

        public AudioCodecConstraint(String codec) {
            this.codec = codec;
        }


        public String codec;
    }

    public MediaConstraints getSdpMediaConstraints() {
        return sdpMediaConstraints;
    }

    public MediaConstraints getVideoMediaConstraints() {
        return videoMediaConstraints;
    }

    public MediaConstraints getAudioMediaConstraints() {
        return audioMediaConstraints;
    }

    public AudioCodecConstraint getAudioCodecConstraints() {
        return audioCodecConstraint;
    }

    public SessionDescription configureAudioCodec(SessionDescription sessionDescription) {

        // now check for audio codec ( e.g. ISAC, opus etc ) Note the sdp may not end up changing
        AudioCodecConstraint codecConstraint = getAudioCodecConstraints();
        String sdpBase = sessionDescription.description;
        // Only "ISAC/16000" and "PCMU/8000" rewrite the SDP. Any other value, including the
        // default "opus/48000/2", returns the original description object. A null codec throws
        // NullPointerException from the string switch.
        switch (codecConstraint.codec) {
            case Constants.AUDIO_CODECS.ISAC: {
                // A new SessionDescription is built with the original type, so an offer stays an
                // offer. The caller must use the returned object rather than its argument.
                sessionDescription = new SessionDescription(sessionDescription.type,
                        CodecUtil.preferCodec(sdpBase, Constants.AUDIO_CODECS.ISAC));
                break;
            }
            case Constants.AUDIO_CODECS.PCMU: {
                sessionDescription = new SessionDescription(sessionDescription.type,
                        CodecUtil.preferCodec(sdpBase, Constants.AUDIO_CODECS.PCMU));
                break;
            }
            default: {
                // Leave the SDP unchanged
                break;
            }
        }
        return sessionDescription;
    }

}
