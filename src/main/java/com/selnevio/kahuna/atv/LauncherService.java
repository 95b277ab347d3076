/*
 * Keeps a local HTTP endpoint running and advertised over DNS-SD so other devices can launch or
 * cancel calls on this device. Each start command tears down any previous server, then runs a
 * chain: pick a free port, start HttpServer on it, register a service named after ANDROID_ID at
 * that port, and enter the foreground. From then on it consumes the server's requests. A POST
 * opens AtvCallActivity with the launch parameters and remembers them in params. A DELETE whose
 * URI matches the remembered session id reopens that activity with cancel extras. If any step
 * fails, the service stops itself after three seconds.
 */
package com.selnevio.kahuna.atv;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.atv.utils.SelnevioLaunchRequest;
import com.selnevio.kahuna.tvConnect.LaunchParams;
import com.selnevio.kahuna.tvConnect.SelnevioLaunchService;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Utils;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class LauncherService extends Service {

    /**
     * Set inside the chain below once a port is chosen, so it stays null until the first start
     * command reaches that step.
     */
    HttpServer server;

    /**
     * Subscription to the whole start-and-listen chain; disposing it stops request handling but
     * not the server, which is stopped separately.
     */
    Disposable serverRequests;

    private final IBinder binder = new LocalBinder();

    /**
     * Current DNS-SD registration, stopped before re-registering and in onDestroy.
     */
    DNSSDService selnevioLaunchService;

    /**
     * Parameters of the most recent POST launch, used to match later DELETE requests by session
     * id.
     */
    public LaunchParams params;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Timber.d("Lifecycle: onStartCommand, intentAction=%s", intent.getAction());
        }

        // A repeated start command replaces the running server instead of stacking a second
        // listener.
        if (server != null) {
            serverRequests.dispose();
            server.stop();
        }
        final DNSSD dnssd = new DNSSDBindable(this);
        // The flatMaps run strictly in sequence: the server must be listening before its port is
        // registered, and registration must succeed before requests are consumed.
        serverRequests = HttpServer.getAvailablePort().toObservable()
                .flatMap(new Function<Integer, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(
                            Integer availablePort)
                            throws Exception {
                        server = new HttpServer(availablePort, LauncherService.this);
                        return server.startServer().toObservable();
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                     @Override
                     public ObservableSource<Boolean> apply(Boolean started) throws Exception {
                         // NanoHTTPD built from a port alone has a null hostname, so the log falls
                         // back to localhost.
                         String hostname = "localhost";
                         if (server.getHostname() != null) {
                             hostname = server.getHostname();
                         }
                         Timber.d("Server started on %s:%s", hostname, server.getListeningPort());
                         return registerService(dnssd).toObservable();
                     }
                 }
                )
                .flatMap(new Function<Boolean, ObservableSource<SelnevioLaunchRequest>>() {
                    @Override
                    public ObservableSource<SelnevioLaunchRequest> apply(Boolean ready) throws Exception {
                        startNotificationKeepalive();
                        // The requests subject never completes here, so the chain stays subscribed
                        // until serverRequests is disposed.
                        return server.requests;
                    }
                })
                .subscribe(new Consumer<SelnevioLaunchRequest>() {
                    @Override
                    public void accept(SelnevioLaunchRequest launchRequest) throws Exception {
                        if (launchRequest.method == NanoHTTPD.Method.DELETE) {
                            // Strips every slash from the URI, so a DELETE to /abc123 yields the
                            // session id abc123.
                            String sessionId = launchRequest.sessionId.replaceAll("/", "");
                            Timber.d("MD delete method uri " + sessionId);
                            // A DELETE is ignored unless a POST has been received and its session
                            // id equals this one.
                            if (params != null && params.sessionId.equals(sessionId)) {
                                Timber.d("MD remote disconnected by removing relay peer connection");
                                Intent cancelIntent = new Intent(LauncherService.this, AtvCallActivity.class);
                                cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                cancelIntent.putExtra(Constants.INTENT.CANCEL_LAUNCH_KEY, true);
                                cancelIntent.putExtra(Constants.INTENT.CANCEL_LAUNCH_SESSION_ID, sessionId);
                                startActivity(cancelIntent);
                            }
                        } else {
                            // Stored before starting the activity so that a later DELETE can be
                            // compared against this session.
                            params = launchRequest.params;
                            Intent atvCallIntent = new Intent(LauncherService.this, AtvCallActivity.class);
                            atvCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            atvCallIntent.putExtra(Constants.INTENT.LAUNCH_PARAMS, launchRequest.params);
                            startActivity(atvCallIntent);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e("Failed to create Selnevio LaunchService");
                        // Any failure anywhere in the chain lands here, and stopSelf runs after a
                        // three-second delay.
                        Observable.timer(3, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long tick) throws Exception {
                                stopSelf();
                            }
                        });
                    }
                });

        return START_STICKY;
    }

    /**
     * Resolves with true when the DNS-SD daemon confirms registration, or errors with the error
     * code or any thrown exception. It reads server's listening port, so it must run after the
     * server has started.
     */
    public Single<Boolean> registerService(final DNSSD dnssd) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> result) {
                try {
                    // ANDROID_ID serves as the advertised service name.
                    String androidId = Settings.Secure.getString(LauncherService.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (selnevioLaunchService != null) {
                        selnevioLaunchService.stop();
                    }
                    selnevioLaunchService = dnssd.register(androidId, SelnevioLaunchService.SERVICE_TYPE, server.getListeningPort(),
                            new RegisterListener() {
                                @Override
                                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName,
                                                              String regType, String domain) {
                                    Timber.d("Register successfully ");
                                    result.onSuccess(true);
                                }

                                @Override
                                public void operationFailed(DNSSDService service, int errorCode) {
                                    Timber.e("error " + errorCode);
                                    result.onError(new Throwable("LaunchServer register failed with " + errorCode));
                                }
                            });
                } catch (Exception e) {
                    result.onError(e);
                }
            }
        });
    }

    // Called at the start of the full lifetime.
    @Override
    public void onCreate() {
        Timber.d("Lifecycle: onCreate");
        super.onCreate();
        Utils.forceUpdateCheck(this);
    }

    @Override
    public void onDestroy() {
        Timber.d("Lifecycle: onDestroy");
        // Announces a restart action to whatever receiver listens for it, before releasing the
        // registration and the server.
        sendBroadcast(new Intent("com.selnevio.kahuna.launcherRestart"));
        if (selnevioLaunchService != null) {
            selnevioLaunchService.stop();
        }
        // Same teardown as a repeated start command; skipped when the server was never created.
        if (server != null) {
            serverRequests.dispose();
            server.stop();
        }
        super.onDestroy();
    }

    /**
     * Will generate a notification that allows the service to run while
     * activities get created and destroyed.
     */
    private void startNotificationKeepalive() {
        Notification notification = new Notification.Builder(this)
                .setTicker("Selnevio")
                .setContentText("Selnevio")
                .setSmallIcon(R.drawable.ic_talking_beans_logo)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
        // startForeground needs a nonzero notification id; this one is fixed.
        startForeground(59687, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        LauncherService getService() {
            // Return this service instance so bound clients can call its methods
            return LauncherService.this;
        }
    }
}
