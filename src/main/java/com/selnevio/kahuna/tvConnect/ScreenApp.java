/*
 * Holds one TV-side app session for one of three platforms and later tears it down. Each launching
 * constructor reports its outcome through the caller's SingleEmitter. An Android TV app gets an
 * encrypted HTTP POST to the discovered NSD host, a Samsung Tizen app gets a multiscreen connect
 * followed by a launch message, and an LG webOS app is started through Connect SDK once the device
 * is ready. Which private field is set (application, launchAtvApi or neither) records the
 * platform, and disconnectAndClose, installApplication and getPlatform all branch on it.
 */
package com.selnevio.kahuna.tvConnect;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.samsung.multiscreen.Application;
import com.samsung.multiscreen.Channel;
import com.samsung.multiscreen.Client;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Service;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.util.Constants;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.AsyncSubject;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tgio.rncryptor.RNCryptorNative;

import timber.log.Timber;

/**
 * ScreenApp can be filled with a TV that has no app started on it. It also handles disconnecting and cleanup
 */
public class ScreenApp {
    public final ConnectableDevice connectableDevice;
    public final String streamId;
    /**
     * Shared placeholder with a fake device and a null streamId; TVManager compares against it by
     * reference to tell whether a real screen is attached.
     */
    public static ScreenApp EMPTY = new ScreenApp(new ConnectableDevice("127.0.0.1", "fakeFriendlyName", "fakeModelName", "123"));
    /**
     * An AsyncSubject signals nothing until it completes, so observers learn of termination only
     * when disconnectAndClose calls onComplete; toString reads hasComplete.
     */
    public final AsyncSubject<Boolean> hasTerminated = AsyncSubject.create();

    /**
     * Set only by the webOS launch success callback; disconnectAndClose closes the remote app only
     * when it is non-null.
     */
    private LaunchSession launchSession;
    /**
     * Non-null only for Android TV instances, and this is what routes disconnectAndClose and
     * getPlatform to the Android TV branch.
     */
    private LaunchAtvApi launchAtvApi;
    /**
     * Used as the path segment of the DELETE that cancels the Android TV launch.
     */
    private String sessionId;
    /**
     * Non-null only for Samsung instances, and checked first by every platform branch.
     */
    private Application application;

    //For empty instance
    public ScreenApp(ConnectableDevice connectableDevice) {
        this.connectableDevice = connectableDevice;
        // With streamId null and both application and launchAtvApi null, this instance falls into
        // the LG branch of getPlatform and disconnectAndClose.
        this.streamId = null;
    }

    /**
     * Launches the app on an Android TV device
     */
    public ScreenApp(final SingleEmitter<Integer> result, ConnectableDevice connectableDevice, final NsdServiceInfo nsdServiceInfo, final String streamId, JSONObject params, String sessionId, Context context) throws UnsupportedEncodingException, GeneralSecurityException {
        Timber.d("launchAtvApp %s", nsdServiceInfo);
        this.connectableDevice = connectableDevice;
        this.streamId = streamId;
        this.sessionId = sessionId;
        // The base URL is built from the NSD service's host and port, so the launch POST and the
        // cancel DELETE both go to that TV endpoint.
        launchAtvApi = createLaunchAtvApi(String.format("http://%s:%s/", nsdServiceInfo.getHost(), nsdServiceInfo.getPort()));
        RNCryptorNative encryptor = new RNCryptorNative();
        // The JSON params are encrypted with RNCryptor using a key from string resources, and the
        // returned bytes are decoded as UTF-8 to form the POST body.
        String encrypted = new String(encryptor.encrypt(params.toString(), context.getResources().getString(R.string.encryptionKey)), "UTF-8");
        // The request runs on the io scheduler and its result arrives on the main thread; the
        // returned Disposable is not stored, so nothing here cancels the call.
        launchAtvApi.launchAtvApp(encrypted).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> reply) throws Exception {
                // Only a 2xx status counts as launched; any other status fails the emitter with
                // the code, e.g. a 500 reply gives "Failed to launch ATV app with code 500".
                if (reply.isSuccessful()) {
                    result.onSuccess(Constants.TvLaunch.RESULT_APP_LAUNCHED);

                } else {
                    result.onError(new RuntimeException("Failed to launch ATV app with code " + reply.code()));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Transport failures such as an unreachable host are passed unchanged to the
                // caller's emitter.
                result.onError(throwable);
            }
        });
    }


    public ScreenApp(final SingleEmitter<Integer> result, ConnectableDevice connectableDevice, final Service device, final String streamId, final String params) {
        Timber.d("launchSamsungApp %s", device);
        this.connectableDevice = connectableDevice;
        this.streamId = streamId;
        // Creates the Tizen application handle for a fixed app id and channel; from here on this
        // instance counts as Samsung.
        application = device.createApplication(Constants.TvLaunch.TIZEN_APP_ID, Constants.TvLaunch.CHANNEL_ID);
        // The listener is registered before connect() is called, so the launch message is
        // published only once a client link to the TV exists.
        application.setOnConnectListener(new Channel.OnConnectListener() {
            @Override
            public void onConnect(Client client) {
                // Sends the params JSON string as a "launch" event addressed to the host client.
                application.publish("launch", params, "host");
            }
        });

        application.connect(new Result<Client>() {
            @Override
            public void onSuccess(Client client) {
                // Connection success alone resolves the Single as launched; the launch message
                // itself is published separately by the connect listener.
                result.onSuccess(Constants.TvLaunch.RESULT_APP_LAUNCHED);
            }

            @Override
            public void onError(final com.samsung.multiscreen.Error error) {
                Timber.e("Could not launch Tizen application %s", error.getMessage());
                // Error code 404 is read as the app being absent and resolves with
                // RESULT_NOT_INSTALLED instead of failing, so callers can offer
                // installApplication; any other code fails the Single.
                if (error.getCode() == 404L) {
                    result.onSuccess(Constants.TvLaunch.RESULT_NOT_INSTALLED);
                } else
                    result.onError(new RuntimeException(error.getMessage()));
            }
        });

    }

    public ScreenApp(final SingleEmitter<Integer> result, final ConnectableDevice connectableDevice, final String streamId,
                     final JSONObject params) throws JSONException {
        Timber.d("launchWebOsApp %s", connectableDevice);
        this.connectableDevice = connectableDevice;
        this.streamId = streamId;

        // Adds an empty contentId to the caller's params before launch, which changes the
        // JSONObject that was passed in.
        params.put("contentId", "");

        // The app is launched only from onDeviceReady, so this listener has to be attached before
        // connect() below.
        connectableDevice.addListener(new ConnectableDeviceListener() {
            @Override
            public void onDeviceReady(ConnectableDevice device) {
                Timber.d("onDeviceReady");
                // Fetches the Launcher capability once the device is ready and starts the fixed
                // webOS app id with params as its launch payload.
                device.getCapability(Launcher.class).launchAppWithInfo(new AppInfo(Constants.TvLaunch.WEBOS_APP_ID), params, new Launcher.AppLaunchListener() {
                    @Override
                    public void onSuccess(LaunchSession object) {
                        Timber.d("launchWebOsApp onSuccess %s", object);
                        // Kept so disconnectAndClose can later close this exact app session.
                        launchSession = object;
                        result.onSuccess(Constants.TvLaunch.RESULT_APP_LAUNCHED);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Timber.w("launchWebOsApp onError %s %s %s", error.getCode(), error.getMessage(), error.getPayload());
                        // Every launch error, not only a missing app, resolves as
                        // RESULT_NOT_INSTALLED rather than failing the Single.
                        result.onSuccess(Constants.TvLaunch.RESULT_NOT_INSTALLED);
                    }
                });

            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice device) {
                Timber.d("onDeviceDisconnected %s", device);

            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
                Timber.d("onPairingRequired %s %s %s", device, service, pairingType);

            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                Timber.d("onConnectionFailed %s", device, error);
                // A failed connection fails the caller's Single with the SDK's error message.
                result.onError(new RuntimeException(error.getMessage()));
            }
        });
        // Starts the connection; the outcome arrives later through onDeviceReady or
        // onConnectionFailed above.
        connectableDevice.connect();
    }

    /**
     * Samsung disconnects the app channel, Android TV sends a DELETE for the stored session, and
     * otherwise the webOS path removes listeners, closes the launched app if one is known and
     * disconnects the device. Each remote teardown result is only logged.
     */
    public void disconnectAndClose() {
        if (application != null) {
            Timber.d("disconnectAndClose Tizen App on %s , %s", connectableDevice.getFriendlyName(), application);
            application.disconnect(true, new Result<Client>() {
                @Override
                public void onSuccess(Client value) {
                    Timber.d("Tizen disconnectAndClose success");
                }

                @Override
                public void onError(com.samsung.multiscreen.Error error) {
                    Timber.w("Tizen disconnectAndClose error %s", error.getMessage(), error);

                }
            });
        } else if (launchAtvApi != null) {
            // Cancels with the sessionId stored at launch; like the launch, it runs on io, reports
            // on the main thread and only logs a failure.
            launchAtvApi.cancelAtvAppLaunch(sessionId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<Response<ResponseBody>>() {
                @Override
                public void accept(Response<ResponseBody> resp) throws Exception {
                    Timber.d("ATV disconnectAndClose success");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Timber.e("ATV disconnectAndClose failed");
                }
            });
        } else {
            Timber.d("disconnectAndClose WebOS App on %s , %s", connectableDevice.getFriendlyName(), connectableDevice);
            // Removes every device listener, including the one added at launch, so later device
            // events no longer reach the launch code.
            for (ConnectableDeviceListener listener : connectableDevice.getListeners()) {
                connectableDevice.removeListener(listener);
            }
            // Null when the webOS launch never succeeded, in which case only the device connection
            // is dropped.
            if (launchSession != null) {
                connectableDevice.getCapability(Launcher.class).closeApp(launchSession, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        Timber.d("WebOS disconnectAndClose success");

                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Timber.w("WebOS disconnectAndClose error %s", error);

                    }
                });
            }
            connectableDevice.disconnect();
        }
        // Runs on every branch, including for EMPTY, and does not wait for the asynchronous
        // teardown calls, so observers are released even if remote cleanup is still pending or
        // fails.
        hasTerminated.onComplete();

    }

    /**
     * Deferred until subscription. Samsung instances open the Tizen install flow for the app.
     * Every other instance, including Android TV and EMPTY, asks the Connect SDK launcher to open
     * the app store for the webOS app id. Both paths emit RESULT_LAUNCHED_STORE on success.
     */
    public Single<Integer> installApplication() {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<Integer> result) throws Exception {
                if (application != null) {
                    Timber.d("Launching Samsung Apps");
                    application.install(new Result<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value) {
                            Timber.d("Launched Tizen App store");
                            result.onSuccess(Constants.TvLaunch.RESULT_LAUNCHED_STORE);
                        }

                        @Override
                        public void onError(com.samsung.multiscreen.Error error) {
                            Timber.w("Could not launch Tizen App store %s", error);
                            result.onError(new RuntimeException(error.getMessage()));

                        }
                    });
                } else {
                    Timber.d("Launching LG Store on %s", connectableDevice.getFriendlyName());
                    connectableDevice.getCapability(Launcher.class).launchAppStore(Constants.TvLaunch.WEBOS_APP_ID, new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession object) {
                            Timber.d("Launched WebOS app store");
                            result.onSuccess(Constants.TvLaunch.RESULT_LAUNCHED_STORE);

                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            Timber.w("Could not launch WebOS app store %s %s", error.getCode(), error.getMessage());
                            // Passes the ServiceCommandError itself as the Throwable, while the
                            // Tizen branch wraps its message in a RuntimeException.
                            result.onError(error);
                        }
                    });
                }
            }
        });
    }

    public String getFriendlyName() {
        return connectableDevice.getFriendlyName();
    }

    public String getPlatform() {
        // Checks application first, then launchAtvApi; with neither set, as for EMPTY or a webOS
        // launch, the result is "LG".
        return this.application != null ? "Samsung" : this.launchAtvApi != null ? "Android TV" : "LG";
    }

    public String getModelName() {
        return connectableDevice.getModelName();
    }

    @Override
    public String toString() {
        // For example, stream "abc-relay" on a TV named "Den" that has not yet been closed prints
        // "abc-relay, terminated false, Den".
        return String.format("%s, terminated %s, %s", streamId, hasTerminated.hasComplete(), connectableDevice.getFriendlyName());
    }

    /**
     * The RxJava2 call adapter is what lets LaunchAtvApi methods return Singles. Retrofit requires
     * the base URL to end in "/", which the caller's format string supplies.
     */
    private static LaunchAtvApi createLaunchAtvApi(String baseUrl) {
        OkHttpClient.Builder httpClient =
                new OkHttpClient.Builder();
        Timber.d("baseUrl" + baseUrl);

        Retrofit retrofit =
                new Retrofit.Builder()
                        .client(httpClient.build())
                        .baseUrl(baseUrl)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create()).build();

        return retrofit.create(LaunchAtvApi.class);

    }
}
