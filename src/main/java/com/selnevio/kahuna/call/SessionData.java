/*
 * Holds the fixed identity of one call (session id, own device id, role) and the values learned
 * later: opponent device and number, relay device, and a Segment Properties bag for analytics.
 * LiveSession fills it as the call proceeds, for example through relay data, opponent id and
 * candidate types. Phone numbers are stored under keys that depend on the role: the constructor's
 * number and setOpponentPhoneNumber write to opposite keys.
 */
package com.selnevio.kahuna.call;

import android.support.annotation.NonNull;

import com.segment.analytics.Properties;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Reason;

import java.util.Date;

public class SessionData {

    public final String sessionId;
    public final String ownDeviceId;
    public final Constants.Role role;

    /**
     * Set by setOpponentDeviceId on the answering side; LiveSession uses it as the key of the
     * TO_REMOTE connection.
     */
    public String opponentDeviceId;
    public String opponentPhoneNumber;
    private String relayDeviceId;

    /**
     * Stamped whenever the opponent device id is set, marking when dialing ended.
     */
    public Date dialingEndTime;
    final public Properties analyticsProperties;

    public SessionData(String sessionId, Constants.Role role, String ownDeviceId, String opponentNumber, Date dialingStartTime) {

        this.role = role;
        this.sessionId = sessionId;
        this.ownDeviceId = ownDeviceId;

        // Missing dialing start time falls back to construction time. The number given here is
        // stored under this side's own role, "Caller" or "Recipient".
        analyticsProperties = new Properties();
        analyticsProperties
                .putValue(Constants.ANALYTICS.CALL_SESSION_ID, sessionId)
                .putValue(Constants.ANALYTICS.CALL_START, dialingStartTime == null ? new Date() : dialingStartTime)
                .putValue((role == Constants.Role.CALLER) ? Constants.ANALYTICS.CALLER_NUMBER : Constants.ANALYTICS.RECIPIENT_NUMBER, opponentNumber);
    }

    public String getOpponentDeviceId() {
        return opponentDeviceId;
    }

    /**
     * Each call restamps dialingEndTime, so only the latest setting is kept.
     */
    public void setOpponentDeviceId(String opponentDeviceId) {
        this.dialingEndTime = new Date();
        this.opponentDeviceId = opponentDeviceId;
    }

    public void setOpponentPhoneNumber(String opponentPhoneNumber) {
        this.opponentPhoneNumber = opponentPhoneNumber;
        // Writes under the key opposite to the one the constructor used for this role: a caller
        // stores this number under RECIPIENT_NUMBER.
        analyticsProperties.putValue((role==Constants.Role.CALLER) ? Constants.ANALYTICS.RECIPIENT_NUMBER : Constants.ANALYTICS.CALLER_NUMBER, opponentPhoneNumber);
    }

    /**
     * Overwrites the relay analytics values on each call. clearRelayDeviceId later clears only the
     * id and leaves these values in place.
     */
    public void setRelayData(@NonNull String relayDeviceId, @NonNull String relayPlatform, @NonNull String relayModel, @NonNull String relayName) {
        this.relayDeviceId = relayDeviceId;
        analyticsProperties.putValue(Constants.ANALYTICS.RELAY_PLATFORM, relayPlatform)
                .putValue(Constants.ANALYTICS.RELAY_MODELNAME, relayModel)
                .putValue(Constants.ANALYTICS.RELAY_FRIENDLYNAME, relayName);

    }

    public String getRelayDeviceId() {
        return relayDeviceId;
    }

    public void clearRelayDeviceId() {
        relayDeviceId = null;
    }

    /**
     * Expects "local;remote": "a;b" stores a and b. "a;b;c", "a", and "a;" (split drops the
     * trailing empty part, leaving one element) store nothing.
     */
    public void setConnectionType(String data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        String[] candidates = data.split(";");
        if (candidates.length == 2) {
            analyticsProperties.putValue(Constants.ANALYTICS.LOCAL_CANDIDATE, candidates[0]);
            analyticsProperties.putValue(Constants.ANALYTICS.REMOTE_CANDIDATE, candidates[1]);
        }
    }

    public void setEndCallReason(Reason endReason) {
        analyticsProperties.putValue(Constants.ANALYTICS.CALL_END_REASON, endReason.toString());
    }
}
