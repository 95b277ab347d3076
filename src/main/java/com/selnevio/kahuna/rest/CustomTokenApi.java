/*
 * Declares one Retrofit GET call to getCustomToken that sends uid as a query parameter and the
 * bearer string as the Authorization header, and emits a single TokenReply.
 */
package com.selnevio.kahuna.rest;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Enables getting a custom auth token
 */

public interface CustomTokenApi {
	
	@GET("getCustomToken")
	Single<TokenReply> getAccessToken(@Query("uid") String uid,
	                                               @Header("Authorization") String bearer);
}
