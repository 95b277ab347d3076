package com.selnevio.kahuna.tvConnect;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Launches and cancels the app on an Android TV device
 */

public interface LaunchAtvApi {

    /**
     * Posts the already encrypted launch params to the root of the TV's service.
     */
    @POST("/")
    Single<Response<ResponseBody>> launchAtvApp(@Body String encryptedBody);

    /**
     * Cancels the launch identified by the session id used when launching.
     */
    @DELETE("/{sessionId}")
    Single<Response<ResponseBody>> cancelAtvAppLaunch(@Path("sessionId") String sessionId);

}
