/*
 * The constructor runs the whole fetch. It needs a signed-in user and asks Firebase for that
 * user's ID token. It then calls the token endpoint on the io scheduler and pushes each returned
 * token into accessToken. Every failure is only logged: no user, an ID token error or an HTTP
 * error. In any of those cases accessToken never emits.
 */
package com.selnevio.kahuna.firebase;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.rest.CustomTokenApi;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Fetches a custom auth token for the registered phone number from the token endpoint,
 * authorized with the signed-in user's ID token. The custom token lets another device (the TV)
 * sign in as this user.
 */
public class Tokens {
  /**
   * Replays the latest token to late subscribers; values arrive on an io thread, and this class
   * never completes or errors the subject.
   */
  public final BehaviorSubject<String> accessToken = BehaviorSubject.create();

  public Tokens(String phoneNumber, FirebaseAuth auth, Context context) {
    FirebaseUser user = auth.getCurrentUser();
    if (user == null) {
      Timber.w("No signed-in user, no access token for %s", phoneNumber);
      return;
    }
    // The base URL comes from a string resource; Retrofit rejects a base URL whose path does not
    // end with a slash.
    CustomTokenApi api = new Retrofit.Builder()
        .client(new OkHttpClient.Builder().build())
        .baseUrl(context.getString(R.string.custom_token_base_url))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CustomTokenApi.class);

    // Passing false reuses a cached ID token unless it has expired, so no forced refresh is made.
    user.getIdToken(false).addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        Timber.e(task.getException(), "Could not get ID token");
        return;
      }
      api.getAccessToken(phoneNumber, "Bearer " + task.getResult().getToken())
          .subscribeOn(Schedulers.io())
          .subscribe(reply -> accessToken.onNext(reply.getToken()),
              throwable -> Timber.e(throwable, "Could not get access token"));
    });
  }
}
