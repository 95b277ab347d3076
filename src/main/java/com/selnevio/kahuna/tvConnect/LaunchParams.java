/*
 * Converts TV launch parameters between a nested JSON layout and an immutable value object.
 * createLaunchParams puts sessionId, duid, streamId and token at the top level and apiKey,
 * projectId and applicationId inside a "signaling" object. parseLaunchParams reads that same
 * layout back, so the key names in the two methods must stay in step.
 */
package com.selnevio.kahuna.tvConnect;

import io.reactivex.annotations.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchParams implements Serializable {
    public final String sessionId, streamId, token, apiKey, projectId, applicationId, duid;

    /**
     * Private, so instances come only from parseLaunchParams; its parameter order puts the three
     * signaling values first, unlike the JSON layout and unlike createLaunchParams.
     */
    private LaunchParams(@NonNull String apiKey,
                         @NonNull String projectId, @NonNull String applicationId,
                         @NonNull String sessionId, @NonNull String duid, @NonNull String streamId, @NonNull String token){
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.sessionId = sessionId;
        this.applicationId = applicationId;
        this.duid = duid;
        this.streamId = streamId;
        this.token = token;
    }

    public static LaunchParams parseLaunchParams(String param) throws JSONException {
            JSONObject launchParams = new JSONObject(param);
            JSONObject signaling = launchParams.getJSONObject("signaling");
            // getJSONObject and getString throw JSONException when the signaling object or any of
            // the seven keys is absent, so a partial payload never yields an instance.
            return new LaunchParams(signaling.getString("apiKey"), signaling.getString("projectId"), signaling.getString("applicationId"),
            launchParams.getString("sessionId"), launchParams.getString("duid"), launchParams.getString("streamId"), launchParams.getString("token"));
    }

    /**
     * The argument order here (session first, signaling values last) differs from the private
     * constructor's, so callers must match each position by name rather than by habit.
     */
    public static JSONObject createLaunchParams(@NonNull String session, @NonNull String duid,
                                                @NonNull String streamId, @NonNull String token,
                                                @NonNull String apiKey, @NonNull String projectId,
                                                @NonNull String applicationId) throws JSONException {
        JSONObject launchParams = new JSONObject();
        JSONObject signalingParams = new JSONObject();
        signalingParams.put("apiKey", apiKey);
        signalingParams.put("projectId", projectId);
        signalingParams.put("applicationId" , applicationId);
        launchParams.put("sessionId", session);
        launchParams.put("duid", duid);
        launchParams.put("streamId", streamId);
        launchParams.put("token", token);
        launchParams.put("signaling", signalingParams);
        return launchParams;
    }


    @Override
    public String toString() {
        return String.format("[sessionId: %s , duid: %s , streamId: %s, token: %s, apiKey: %s, projectId: %s, applicationId: %s]", sessionId, duid, streamId, token, apiKey, projectId, applicationId);
    }
}
