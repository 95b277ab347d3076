/*
 * Shared keys, timeouts and codec names used across the app. Nested classes group values by area:
 * timing, WebRTC codec parameters, audio codecs, shared-preference keys, Firebase field names,
 * analytics property names, intent extras, stats prefixes and TV launch identifiers. Some values
 * appear more than once under different names, so changing one copy leaves the others as they
 * were.
 */
package com.selnevio.kahuna.util;

import android.Manifest;

@SuppressWarnings("WeakerAccess")
public class Constants {
  public static final String FIREBASE_USERS_REF = "users";
  public static final String FIREBASE_SESSIONS_REF = "sessions";
  /**
   * Opened with ACTION_VIEW by EnforceAppVersionActivity when the stored minimum version exceeds
   * this build.
   */
  public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.selnevio.kahuna.client";
  public static final String MINIMUM_SUPPORT_VERSION_CODE = "minimum_supported_android_version_code";
  /**
   * Regular expression for a run of one or more line breaks, each an LF optionally preceded by CR.
   * Splitting two words separated by CR LF then LF yields just the two words.
   */
  public static final String NEW_LINES = "(\\r?\\n)+";
  public static final int ONE_SECOND_IN_MILLISECONDS = 1000;
  public static final String PHONE_NUMBER = "phone_number";
  public static final String ACTION_ACCEPT_CALL = "com.selnevio.kahuna.action.ACCEPT_CALL";
  public static final String ACTION_REJECT_CALL = "com.selnevio.kahuna.action.REJECT_CALL";
  public static final String ACTION_CANCEL_NOTIFICATION = "com.selnevio.kahuna.action.CANCEL_NOTIFICATION";
  /**
   * 60 * 1000 = 60000 ms, the same span as RINGOUT_TIMER_IN_SEC in TIME_CONSTANTS but defined
   * separately.
   */
  public static final long CALL_RINGOUT_TIME = 60 * 1000; // 1 minute
  public static final String NOTIFICATION_ID = "notification_id";
  public static final String RING_START = "ring_start";
  /**
   * EnforcePreconditionsActivity passes this array to Permissions.hasPermissions on every resume
   * and opens BlockerActivity when that check fails.
   */
  public static final String[] REQUIRED_PERMISSIONS = {
      Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.READ_CONTACTS
    };

  /**
   * This inner, non-static class may declare static fields only because each one is a compile-time
   * constant. Its ONE_SECOND_IN_MILLISECONDS refers to the outer value, so the two stay equal.
   */
  public class TIME_CONSTANTS {
    public static final int ONE_SECOND_IN_MILLISECONDS = Constants.ONE_SECOND_IN_MILLISECONDS;
    public static final int RINGOUT_TIMER_IN_SEC = 60;
    /**
     * Computed in int as 60 * 1000 / 2 = 30000, half the ring-out, then widened to long.
     */
    public static final long CALL_SETUP_TIMEOUT = RINGOUT_TIMER_IN_SEC * ONE_SECOND_IN_MILLISECONDS / 2;
    public static final int SPLASH_TIMEOUT = 30;
    public static final int ICE_DRAINING_TIMEOUT = 1000;
    public static final long END_CALL_DIALOG_TIMEOUT = 5;
    public static final int BLINK_COUNT = 15;
    public static final int BACKGROUND_FLIPPING_INTERVAL = 8000;
    /**
     * 10 * 60 = 600; the unit is not stated here.
     */
    public static final long KEEP_SESSION_ALIVE_INTERVAL = 10 * 60;
  }
  public class WEBRTC {
    public static final String VIDEO_CODEC_H264 = "H264";
    public static final String VIDEO_CODEC_VP8 = "VP8";
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    public static final String VIDEO_CODEC_PARAM_MAX_BITRATE = "x-google-max-bitrate";
    public static final String VIDEO_CODEC_PARAM_MIN_BITRATE = "x-google-min-bitrate";
  }

  public enum Role {
    CALLER,
    RECIPIENT
  }

  /**
   * The strings follow the SDP rtpmap form of encoding name and clock rate, plus channel count for
   * opus.
   */
  public static class AUDIO_CODECS {
    public static final String OPUS = "opus/48000/2";
    public static final String ISAC = "ISAC/16000";
    public static final String PCMU = "PCMU/8000";
  }

  public static class SharedPrefs {
    /**
     * File name of the private SharedPreferences that EnforceAppVersionActivity opens.
     * MIN_APP_VERSION_KEY is read from it as a Long that defaults to 0.
     */
    public static final String SHARED_PREFS_KEY = "tbSharedPreferences";
    public static final String RECENT_CONTACT_KEY = "recentContact";
    public static final String FCM_TOKEN = "fcmToken";
    public static final String MIN_APP_VERSION_KEY = "minimumAppVersion";
    public static final String VERIFIED_PHONE_NUMBER = "verifiedPhoneNumber";
    public static final String CACHED_SESSION_KEY = "cachedSession";
  }

  public static class Firebase {
    /**
     * Same text as SharedPrefs.FCM_TOKEN, but kept as a separate constant.
     */
    public static final String FCM_TOKEN = "fcmToken";
    public static final String DEVICES = "devices";
    public static final String TIMESTAMP = "timeStamp";
    public static final String HANDLED = "handled";
    public static final String INCOMING_CALL_VALUE = "incomingCall";
    public static final String SESSIONS = "sessions";
    public static final String DEVICE_PLATFORM = "platform";
    public static final String ANDROID = "android";
    public static final String DEVICE_ID = "duid";
    public static final String PUSH_NOTIFICATION_TYPE = "type";
    public static final String INCOMING_CALL_PHONENUMBER_KEY = "caller";
    public static final String INCOMING_CALL_SESSION_KEY = "sessionId";
    public static final String USER_CONSENT = "consented";

    public static final String PEERCONNECTIONS = "peerconnections";
    public static final String SDP = "sdp";
    public static final String ICE_CANDIDATES = "iceCandidates";
    public static final String TURN_TOKENS = "turnTokens";
  }

  /**
   * Trait and property names sent by AnalyticsEventTracker. The value under CALL_START is read
   * back as a Date, and trackCallEvent writes CALL_END, DIALING_DURATION and CALL_DURATION.
   */
  public static class ANALYTICS {

    public static final String AMOUNT_OF_CONTACTS = "Amount of contacts";
    public static final String AMOUNT_OF_SELNEVIO_CONTACTS = "Amount of Selnevio contacts";

    public static final String CALL_MADE = "Call made";
    public static final String CALL_RECEIVED = "Call received";

    public static final String CALL_SESSION_ID = "SessionId";
    public static final String CALL_END_REASON = "End Reason";
    public static final String RECIPIENT_NUMBER = "Recipient";
    public static final String CALLER_NUMBER = "Caller";
    public static final String LOCAL_CANDIDATE = "Local Candidate";
    public static final String REMOTE_CANDIDATE = "Remote Candidate";
    public static final String CALL_START = "Start";
    public static final String DIALING_DURATION = "Dialing Duration";
    public static final String CALL_END = "End";
    public static final String CALL_DURATION = "Duration";
    public static final String RELAY_FRIENDLYNAME = "Relay Device Name";
    public static final String RELAY_MODELNAME = "Relay Device Model";
    public static final String RELAY_PLATFORM = "Relay Device Platform";
  }

  public static class INTENT {
    public static final String CANCEL_LAUNCH_KEY = "cancel_launch";
    public static final String CANCEL_LAUNCH_SESSION_ID = "cancel_session_id";
    public static final String LAUNCH_PARAMS = "launch_params";
    public static final String SESSION_ID = "session_id";
    public static final String DEVICE_ID = "device_id";
  }

  public static class PC_STATS_PREFIX {
    public static final String AUDIO = "selnevio-audio-";
    public static final String VIDEO = "selnevio-video-";
  }

  public static class TvLaunch {
    public static final String CHANNEL_ID = "com.selnevio.windswell.launch";
    public static final String WEBOS_APP_ID = "com.selnevio.windswell";
    public static final String TIZEN_APP_ID = "nSTKb10e9S.Selnevio";
    /**
     * The three codes are distinct, so a result maps to exactly one outcome.
     */
    public static final int RESULT_APP_LAUNCHED = 100000;
    public static final int RESULT_NOT_INSTALLED = 100001;
    public static final int RESULT_LAUNCHED_STORE = 100002;
  }
}
