/*
 * Discovers TVs over Wi-Fi and starts the app on a chosen one. Three sources feed discovery:
 * Connect SDK's DiscoveryManager, Samsung multiscreen search and SelnevioLaunchService's NSD list.
 * Any change from them calls updateDevices, which rebuilds the filtered list and pushes it to
 * availableDevices, and connectivity changes start and stop all three sources together.
 * launchApplication pairs the first access token with the current live session, picks a launch
 * path by matching the device IP and stores the resulting ScreenApp on the session;
 * installApplication delegates to that stored ScreenApp.
 */
package com.selnevio.kahuna.tvConnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.pacoworks.rxtuples2.RxTuples;
import com.samsung.multiscreen.Search;
import com.samsung.multiscreen.Service;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.call.LiveSession;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

import javax.inject.Inject;

import org.javatuples.Pair;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Discovers TVs, loads app, things
 */
public class TVManager {
    /**
     * As a BehaviorSubject it replays the most recent filtered list to each new subscriber; it
     * holds no value until updateDevices first runs.
     */
    public BehaviorSubject<ArrayList<ConnectableDevice>> availableDevices = BehaviorSubject.create();

    private DiscoveryManager discoveryManager;
    private Search samsungDeviceSearch;
    private final Context appContext;
    private final ApplicationAccess applicationAccess;
    private SelnevioLaunchService selnevioLaunchService;
    private DiscoveryManagerListener discoveryManagerListener;

    @Inject
    public TVManager(Context appContext, ApplicationAccess applicationAccess) {
        this.appContext = appContext;
        this.applicationAccess = applicationAccess;
        // DiscoveryManager has to be initialised with a context before getInstance is called on
        // the next line.
        DiscoveryManager.init(appContext);
        discoveryManager = DiscoveryManager.getInstance();
        samsungDeviceSearch = Service.search(appContext);
        samsungDeviceSearch.setOnServiceFoundListener(this::onSamsungServiceAdded);
        samsungDeviceSearch.setOnServiceLostListener(this::onSamsungServiceRemoved);
        selnevioLaunchService = new SelnevioLaunchService(appContext);

        discoveryManagerListener = new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                updateDevices();
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                updateDevices();
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                updateDevices();
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                Timber.e("onDiscoveryFailed %s\n%s", error.getMessage(), error.getStackTrace());
                updateDevices();
            }
        };
        // This listener is added again on each Wi-Fi connect in scanInBackground and removed
        // whenever connectivity is lost.
        discoveryManager.addListener(discoveryManagerListener);

        // Each new NSD service list triggers a rebuild; updateDevices reads the latest list
        // straight from this subject.
        selnevioLaunchService.selnevioServices.subscribe(new Consumer<ArrayList<NsdServiceInfo>>() {
            @Override
            public void accept(ArrayList<NsdServiceInfo> services) throws Exception {
                updateDevices();
            }
        });
        // Discovery does not start here; it starts only once the connectivity stream reports a
        // connected Wi-Fi network.
        scanInBackground();

        availableDevices.subscribe(new Consumer<ArrayList<ConnectableDevice>>() {
            @Override
            public void accept(ArrayList<ConnectableDevice> connectableDevices) throws Exception {
            }
        });
    }

    private void onSamsungServiceAdded(Service service) {
        updateDevices();
    }

    private void onSamsungServiceRemoved(Service service) {
        updateDevices();
    }

    /**
     * Follows network state for the manager's lifetime. Each update that is CONNECTED on Wi-Fi
     * starts all three discovery sources, and any other state stops them. If the stream
     * terminates, doOnTerminate stops them as well, and stream errors are only logged.
     */
    private void scanInBackground() {
        ReactiveNetwork.observeNetworkConnectivity(appContext).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(new Action() {
            @Override
            public void run() throws Exception {
                Timber.d("MD doOnTerminate called");
                selnevioLaunchService.stop();
                discoveryManager.stop();
                samsungDeviceSearch.stop();

            }
        }).subscribe(new Consumer<Connectivity>() {
            @Override
            public void accept(Connectivity connectivity) throws Exception {
                Timber.d("Got connectivity update: %s", connectivity);
                // Both conditions must hold, so for example CONNECTED over mobile data takes the
                // stop branch.
                if (connectivity.getState().equals(NetworkInfo.State.CONNECTED) && connectivity.getType() == ConnectivityManager.TYPE_WIFI) {
                    discoveryManager.start();
                    // Re-adds the listener that the stop branch removes, so device events resume
                    // after Wi-Fi comes back.
                    discoveryManager.addListener(discoveryManagerListener);
                    samsungDeviceSearch.start();
                    selnevioLaunchService.start();
                } else {
                    selnevioLaunchService.stop();
                    discoveryManager.removeListener(discoveryManagerListener);
                    discoveryManager.stop();
                    samsungDeviceSearch.stop();
                }


            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Timber.d("MD TV discovery stopped");
            }
        });

    }

    /**
     * Keeps only Connect SDK devices backed by another source: first an NSD service with the same
     * host address, then a Samsung service whose URI host matches, otherwise an LG model name. The
     * labelled continue moves to the next device after the first match, so no device is added
     * twice. Example: a device whose model is "LG webOS TV" with no NSD or Samsung match is kept,
     * and "[LG] Den" is renamed "LG Den"; a non-LG device with no match is dropped.
     */
    private void updateDevices() {
        ArrayList<ConnectableDevice> currentDevices = new ArrayList<>();
        outer:
        for (ConnectableDevice cd : discoveryManager.getAllDevices().values()) {
            // Reads the subject's current value directly, so this relies on selnevioServices
            // having already emitted a list.
            for (NsdServiceInfo si : selnevioLaunchService.selnevioServices.getValue()) {
                if (si.getHost().getHostAddress().equals(cd.getIpAddress())) {
                    currentDevices.add(cd);
                    continue outer;
                }
            }
            for (Service service : samsungDeviceSearch.getServices()) {
                if (service.getUri().getHost().equals(cd.getIpAddress())) {
                    currentDevices.add(cd);
                    continue outer;
                }
            }
            // The "lg" check ignores case, and a null model name skips it entirely, so such a
            // device is not added.
            if (cd.getModelName() != null && cd.getModelName().toLowerCase().contains("lg")) {
                cd.setFriendlyName(cd.getFriendlyName().replace("[LG]", "LG"));
                currentDevices.add(cd);
            }
        }
        // A fresh list is emitted on every call, even when its contents are unchanged.
        availableDevices.onNext(currentDevices);
    }

    /**
     * Deferred until subscription, and the token/session subscription is handed to the emitter so
     * disposing the Single also cancels that wait.
     */
    public Single<Integer> launchApplication(final ConnectableDevice connectableDevice) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<Integer> result) throws Exception {
                Timber.d("accessToken present %s", applicationAccess.accessToken.getValue() != null);
                Timber.d("session %s", applicationAccess.session.getValue());
                // Take the first token together with the latest session
                result.setDisposable(applicationAccess.accessToken.take(1).withLatestFrom(applicationAccess.session, RxTuples.<String, LiveSession>toPair())
                        .subscribe(new Consumer<Pair<String, LiveSession>>() {
                            // Handle token and session
                            @Override
                            public void accept(final Pair<String, LiveSession> pair) throws Exception {
                                Timber.d("launchApplication");
                                final String accessToken = pair.getValue0();
                                LiveSession session = pair.getValue1();
                                // Compares by reference with the EMPTY placeholder: any real
                                // screen already attached is disconnected before the new launch.
                                if (session.screenApp.getValue() != ScreenApp.EMPTY) {
                                    session.disconnectScreen();
                                }
                                // The stream id is the opponent device id plus "-relay", e.g.
                                // "dev42" gives "dev42-relay".
                                final String myStreamId = session.sessionData.getOpponentDeviceId() + "-relay";
                                // The payload carries the session id, this client's unique id, the
                                // stream id, the access token and three Google config strings from
                                // resources; a JSONException thrown here reaches the error
                                // consumer below.
                                JSONObject params = LaunchParams.createLaunchParams(session.sessionData.sessionId, applicationAccess.getClientUniqueId(),
                                        myStreamId, accessToken, appContext.getString(R.string.google_api_key), appContext.getString(R.string.google_project_id), appContext.getString(R.string.google_app_id));
                                Timber.d("Created launch params for stream %s", myStreamId);
                                // A Samsung match by URI host is tried first, then an NSD match
                                // for Android TV, and any other device takes the webOS path.
                                // Whichever ScreenApp is built completes the same emitter.
                                for (Service device : samsungDeviceSearch.getServices()) {
                                    if (device.getUri().getHost().equals(connectableDevice.getIpAddress())) {
                                        session.setScreenApp(new ScreenApp(result, connectableDevice, device, myStreamId, params.toString()));
                                        return;
                                    }
                                }
                                for (NsdServiceInfo si : selnevioLaunchService.selnevioServices.getValue()) {
                                    if (si.getHost().getHostAddress().equals(connectableDevice.getIpAddress())) {
                                        // Encryption or encoding exceptions from this constructor
                                        // propagate out of the consumer and end up in the error
                                        // consumer below.
                                        session.setScreenApp(new ScreenApp(result, connectableDevice, si, myStreamId, params, session.sessionData.sessionId, appContext));
                                        return;
                                    }
                                }
                                // Fallback for any device with neither a Samsung nor an NSD match,
                                // such as an LG set.
                                session.setScreenApp(new ScreenApp(result, connectableDevice, myStreamId, params));

                            }
                        }, new Consumer<Throwable>() {
                            @Override

                            public void accept(Throwable throwable) throws Exception {
                                // Once the subscriber has disposed there is nobody left to notify,
                                // so the error is neither logged nor emitted.
                                if (!result.isDisposed()) {
                                    Timber.e("Could not read accesstoken, session or timeout %s ", throwable.getMessage());
                                    result.onError(throwable);
                                }
                            }
                        }));
            }
        });
    }

    /**
     * Not deferred: it reads the session's ScreenApp at call time and delegates only when that app
     * holds this same device object by reference; otherwise it returns an already failed Single.
     */
    public Single<Integer> installApplication(final ConnectableDevice connectableDevice) {
        // Assumes applicationAccess already holds a session, since its value is dereferenced
        // without a check.
        ScreenApp screenApp = applicationAccess.session.getValue().screenApp.getValue();
        if (screenApp != null && screenApp.connectableDevice == connectableDevice) {
            return screenApp.installApplication();
        } else {
            Timber.w("installApplication called when screenApp is null or connectableDevices don't match, trying %s", connectableDevice.getFriendlyName());
            return Single.error(new RuntimeException("could not install application"));
        }
    }


}
