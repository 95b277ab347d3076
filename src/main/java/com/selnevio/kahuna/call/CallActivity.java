/*
 * Runs the video call screen for the live session held by the application: it wires the local and
 * remote video views, the local media renderer and the audio manager, then follows the session's
 * connection changes to switch between a full-screen local view and a picture-in-picture layout.
 * onCreate finishes at once when there is no session; otherwise it subscribes to the session's
 * completion, which calls cleanupSession and finishes, and onDestroy calls cleanupSession again.
 * The TV button opens dialogs that launch, install or disconnect a screen app through the injected
 * TV manager, and the session's screen app and relay state feed back into the button tint and the
 * screen orientation. All parts share the toggleControlLayout subject: every emission shows the
 * call controls, and once ICE connects a throttled subscriber hides them five seconds after the
 * last emission.
 */
package com.selnevio.kahuna.call;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.pacoworks.rxtuples2.RxTuples;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.databinding.ActivityCallBinding;
import com.selnevio.kahuna.databinding.DialogDisconnectTvBinding;
import com.selnevio.kahuna.databinding.DialogInstallTvAppBinding;
import com.selnevio.kahuna.databinding.DialogLaunchTvBinding;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.tvConnect.ScreenApp;
import com.selnevio.kahuna.tvConnect.TVManager;
import com.selnevio.kahuna.tvConnect.TvViewModel;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Change;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.ItemClickSupport;
import com.selnevio.kahuna.util.Resolution;
import com.selnevio.kahuna.util.Utils;
import com.selnevio.kahuna.util.WakeLockActivity;
import com.selnevio.kahuna.webrtc.AppRTCAudioManager;
import com.selnevio.kahuna.webrtc.LocalMediaRenderer;
import com.selnevio.kahuna.webrtc.lib.MediaConfig;
import com.selnevio.kahuna.webrtc.lib.PeerConnectionWrapper;
import com.selnevio.kahuna.webrtc.lib.VideoCapturerWrapper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.javatuples.Pair;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;

import timber.log.Timber;

public class CallActivity extends WakeLockActivity {
    private static final String SCREEN_NAME = "CallScreen";
    /**
     * The injected fields stay null until the inject call in onCreate, which runs right after
     * super.onCreate and before any of them is read.
     */
    @Inject
    PeerConnectionFactory factory;
    @Inject
    ApplicationAccess applicationAccess;
    @Inject
    TVManager tvManager;
    @Inject
    AppRTCAudioManager audioManager;
    /**
     * Read once in onCreate from the session source; it stays null when onCreate finishes early
     * for lack of a session, and the methods below that dereference it rely on onCreate having
     * found one.
     */
    private LiveSession liveSession;
    private Disposable launchAppDisposable;
    private ActivityCallBinding mBinding;
    /**
     * Each dialog field is set when its dialog is created and reset to null by that dialog's
     * dismiss listener, so a non-null value means the dialog is still open; onDestroy cancels
     * whichever one is set.
     */
    private AlertDialog launchDialog;
    private AlertDialog installDialog;
    private AlertDialog disconnectDialog;
    /**
     * Subscription to the session source, kept only for its completion callback; cleanupSession
     * disposes it.
     */
    private Disposable sessionExistsObserver;
    private LocalMediaRenderer localMediaRenderer;
    /**
     * Non-null only while the stats dashboard is visible and polling; toggleDashboard creates it
     * on show and disposes and clears it on hide.
     */
    private Disposable statsSubscription;
    private Disposable connectionDisposable;
    // The TV list and session subscriptions of this screen, disposed in cleanupSession.
    private final CompositeDisposable cleanup = new CompositeDisposable();
    /**
     * Every emission is true and the value itself is ignored: the plain subscriber shows the call
     * controls, and after ICE connects a throttled subscriber hides them again after five quiet
     * seconds.
     */
    private BehaviorSubject<Boolean> toggleControlLayout = BehaviorSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_FULL_USER needs API 18, so older devices are simply fixed to
        // landscape here, while newer ones get their orientation from the relay subscription
        // further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Injector.INSTANCE.getAppComponent().inject(this);

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_call);
        mBinding.setHandlers(this);

        // Off Wi-Fi the binding flag blocks the TV button; device discovery below still runs and
        // still tints it.
        if (!Utils.isCurrentNetworkWifi(this)) {
            mBinding.setBlockTvButton(true);
        }

        // finish() does not stop onCreate, so all remaining setup sits in the else branch and
        // never runs when no session exists.
        if (applicationAccess.session == null) {
            Timber.d("finishing activity, call released from peer");
            finish();
        } else {
            // getValue reads the current session synchronously; the subscription next to it
            // ignores items and errors and reacts only to completion, by cleaning up and
            // finishing.
            liveSession = applicationAccess.session.getValue();
            sessionExistsObserver = applicationAccess.session.subscribe(Utils.noop, Utils.noop, new Action() {
                @Override
                public void run() throws Exception {
                    Timber.d("Livesession was completed");
                    cleanupSession();
                    finish();
                }
            });

            // TV button blink
            final AlphaAnimation blinkAnimation = new AlphaAnimation(1, 0.3f);
            blinkAnimation.setDuration(1000);
            blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            blinkAnimation.setRepeatCount(Constants.TIME_CONSTANTS.BLINK_COUNT);
            blinkAnimation.setRepeatMode(Animation.REVERSE);


            // Tints the TV button from the discovered device list on the main thread: devices
            // found and no TV connected gives the accent tint with the blink, a connected TV gives
            // green, and an empty list drops the blink and uses the dark secondary tint.
            cleanup.add(tvManager.availableDevices.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<ConnectableDevice>>() {
                @Override
                public void accept(ArrayList<ConnectableDevice> connectableDevices) throws Exception {
                    if (connectableDevices.size() > 0) {
                        if (!mBinding.getIsConnectedTV()) {
                            mBinding.tvButton.setAnimation(blinkAnimation);
                            mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                        } else {
                            mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.effectgreen)));
                        }
                    } else {
                        mBinding.tvButton.setAnimation(null);
                        mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondaryDark)));
                    }
                }
            }));

            // create may return null; the capturer null check further down finishes the activity
            // in that case instead of building a renderer.
            VideoCapturerWrapper videoCapturerWrapper = VideoCapturerWrapper.create();
            // The first-frame callback is wrapped in runOnUiThread so localVideoRenderingStarted
            // always runs on the main thread, whatever thread the renderer reports from.
            mBinding.localVideoView.init(liveSession.getRenderContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    CallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveSession.localVideoRenderingStarted();
                        }
                    });
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                }
            });

            // For each screen app the session publishes, waits for its hasTerminated stream to
            // complete and then resets the TV UI: a toast with the device name, the connected flag
            // cleared, the tint chosen by whether devices are still listed, and the controls shown
            // again.
            cleanup.add(liveSession.screenApp.subscribe(new Consumer<ScreenApp>() {
                @Override
                public void accept(final ScreenApp newApp) throws Exception {
                    newApp.hasTerminated.observeOn(AndroidSchedulers.mainThread()).subscribe(Utils.noop, Utils.noop, new Action() {
                        @Override
                        public void run() throws Exception {
                            Toast.makeText(CallActivity.this, getString(R.string.disconnected_text, newApp.getFriendlyName()), Toast.LENGTH_SHORT).show();
                            mBinding.setIsConnectedTV(false);
                            // Reads the device list as it is at termination time, so a TV that
                            // disappeared meanwhile gives the dark tint instead of the accent one.
                            if (tvManager.availableDevices.getValue().size() > 0) {
                                mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                            } else {
                                mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondaryDark)));
                            }
                            toggleCallControlLayout();
                        }
                    });
                }
            }));


            // From API 18 on, a relayed stream locks the screen to landscape and a direct one lets
            // the user rotate freely; below API 18 the landscape lock from the start of onCreate
            // stays.
            cleanup.add(liveSession.isStreamRelayed.subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isRelayed) throws Exception {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (isRelayed) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                        }
                    }
                }
            }));

            // take(1) uses only the first token to fill the dashboard; later token values do not
            // refresh it.
            cleanup.add(applicationAccess.accessToken.take(1).subscribe((token) ->
                mBinding.dashboard.setData(liveSession.sessionData, token)));

            // The adapter and the listener both index Resolution.values(), so spinner position i
            // always maps to the same enum constant.
            mBinding.dashboard.resolutionSpinner.setAdapter(new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_dropdown_item, Resolution.values()));
            // The selection is set before the listener is attached, so this initial selection is
            // not reported as a capture format change.
            mBinding.dashboard.resolutionSpinner.setSelection(0, false);
            mBinding.dashboard.resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Forces the local capture format; e.g. picking position 2 calls
                    // changeCaptureFormat with the third Resolution constant.
                    Timber.d("Force local resolution change to %s", Resolution.values()[i]);
                    CallActivity.this.localMediaRenderer.changeCaptureFormat(Resolution.values()[i]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // A long press on the logo shows or hides the stats dashboard with its spinners.
            mBinding.selnevioLogo.setOnLongClickListener(view -> {
                toggleDashboard();
                return true;
            });

            // Volume choices are tenths of full volume, parsed and divided by ten when picked.
            String[] volumes = {"5", "6", "7", "8", "9", "10"};

            mBinding.dashboard.volumeSpinner.setAdapter(new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_dropdown_item, volumes));
            mBinding.dashboard.volumeSpinner.setSelection(0, false);
            mBinding.dashboard.volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // E.g. position 0 holds "5" and gives 0.5, the last position holds "10" and
                    // gives 1.0 for the remote volume.
                    float volume = Integer.parseInt(volumes[i]) / 10f;
                    Timber.d("Force volume change to %s", volume);
                    CallActivity.this.liveSession.setRemoteVolume(volume);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });



            // The local view starts full screen, mirrored, and as a media overlay so its surface
            // is drawn above the remote surface once it shrinks to picture-in-picture.
            mBinding.localVideoView.setScalingType(ScalingType.SCALE_ASPECT_FILL);
            mBinding.localVideoView.setZOrderMediaOverlay(true);
            mBinding.localVideoView.setMirror(true);
            mBinding.localVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCallControlLayout();
                }
            });
            mBinding.localVideoLayout.setFullscreen();

            // The remote view is initialised without event callbacks; its touch listener returns
            // false so the touch is not consumed, and each touch only shows the controls and
            // restarts the hide countdown.
            mBinding.remoteVideoView.init(liveSession.getRenderContext(), null);
            mBinding.remoteVideoView.setScalingType(ScalingType.SCALE_ASPECT_FILL);
            mBinding.remoteVideoView.setMirror(false);
            mBinding.remoteVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    toggleCallControlLayout();
                    return false;
                }
            });
            // Always true here, so the media config is always built for rendering remote video.
            boolean renderRemoteVideo = true;
            if (videoCapturerWrapper != null) {
                // The renderer is registered on the session before the connection subscription
                // starts, so connections announced afterwards can already use the local media.
                localMediaRenderer = new LocalMediaRenderer(factory, mBinding.localVideoView, videoCapturerWrapper,
                        new MediaConfig(renderRemoteVideo), liveSession.sessionData.ownDeviceId);
                liveSession.setLocalMediaRenderer(localMediaRenderer);

                audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                    @Override
                    public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                        Timber.d("onAudioDeviceChanged");
                    }
                });

                // Connection changes are handled on the main thread because they touch views: an
                // ADD attaches video and watches ICE state, and every other change type is treated
                // as a removal.
                connectionDisposable = liveSession.connections.changes
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Change<Connection>>() {
                    @Override
                    public void accept(final Change<Connection> change) throws Exception {
                        Timber.d("Got connections change %s", change);
                        final Connection connection = change.object;

                        if (change.type == Change.TYPE.ADD) {
                            // Only a remote connection without a surface gets the remote view as
                            // renderer and surface, which avoids attaching the same view to it
                            // twice.
                            if (connection.peerConnectionType == Connection.PeerConnectionType.TO_REMOTE) {
                                // connection to remote
                                if (connection.getSurface() == null) {
                                    // attach the remote video view
                                    Timber.d("setting surface on remote connection");
                                    connection.createVideoRenderer(mBinding.remoteVideoView);
                                    connection.setSurface(mBinding.remoteVideoView);
                                }
                            }

                            // The ICE watcher is stored on the connection and in the shared
                            // composite, so cleanupSession disposes it with the rest.
                            connection.viewObserver = connection.getIceConnectionState()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<PeerConnection.IceConnectionState>() {
                                @Override
                                public void accept(PeerConnection.IceConnectionState iceConnectionState) throws Exception {
                                    // CONNECTED or COMPLETED starts the auto-hide subscriber and
                                    // re-lays the views; FAILED or DISCONNECTED only re-lays them;
                                    // every other ICE state is ignored.
                                    if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED
                                            || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                                        Timber.w("ICE connected for connection %s", connection.id);
                                        // Because the subject keeps its latest value, this
                                        // subscriber gets the current true at once, so the
                                        // controls hide five seconds after ICE connects even
                                        // without a tap. throttleWithTimeout emits only after five
                                        // seconds without a newer emission, e.g. taps at 0 s and 3
                                        // s hide the controls at 8 s.
                                        toggleControlLayout.observeOn(AndroidSchedulers.mainThread())
                                                .throttleWithTimeout(5, TimeUnit.SECONDS)
                                                .subscribe(new Consumer<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean aBoolean) throws Exception {
                                                        mBinding.setShowCallControl(false);
                                                    }
                                                });
                                        // updateViews chooses the layout from the current
                                        // connection count and shows the controls again.
                                        updateViews();
                                    } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED
                                            || iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                                        Timber.w("ICE connection failed for connection %s", connection.id);
                                        updateViews();
                                    }
                                }
                            });
                            cleanup.add(connection.viewObserver);
                        } else {
                            Timber.d("Connection removed");
                            if (connection != null) {
                                // When the screen connection goes away, the remote video goes back
                                // to this screen's remote view if the opponent's connection,
                                // looked up by the opponent device id, has no surface left.
                                if (connection.peerConnectionType == Connection.PeerConnectionType.TO_SCREEN) {
                                    Connection remoteConnection = liveSession.connections.get(liveSession.sessionData.getOpponentDeviceId());
                                    if (remoteConnection != null && remoteConnection.getSurface() == null) {
                                        remoteConnection.createVideoRenderer(mBinding.remoteVideoView);
                                        remoteConnection.setSurface(mBinding.remoteVideoView);
                                    }
                                    updateViews();
                                } else {
                                    Timber.d("Remote connection was removed, end relay connection");
                                }

                                // Every removed, non-null connection is destroyed after the UI
                                // handling, whatever its type.
                                connection.destroy();
                            }
                        }
                    }
                });

                // Shows the controls on every emission; the onNext right after it shows them as
                // soon as setup finishes.
                toggleControlLayout.subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        mBinding.setShowCallControl(true);
                    }
                });
                toggleControlLayout.onNext(true);
            } else {
                Timber.d("failed to create video capturer");
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // The ongoing-call notification is posted only while at least one connection exists, and
        // onResume cancels it when the screen returns.
        if (liveSession.connections.size() > 0) {
            Notifications.showOnGoingCallNotification(getApplicationContext());
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEventTracker.screen(this, SCREEN_NAME);
        Notifications.cancelOnGoingCallNotification(getApplicationContext());
    }

    private void updateViews() {
        // Exactly one connection gives the remote full screen with the local view as
        // picture-in-picture; any other count, such as zero, or two with a screen connection
        // added, puts the local view back to full screen.
        if (liveSession.connections.size() == 1) {
            setRemoteConnectedUI();
        } else {
            setLocalFullScreenUI();
        }
        toggleCallControlLayout();
    }

    private void setLocalFullScreenUI() {
        mBinding.localVideoLayout.setFullscreen();
        mBinding.localVideoView.requestLayout();
    }

    /**
     * Both views are re-laid out so each surface picks up its new size after the layout switch.
     */
    private void setRemoteConnectedUI() {
        mBinding.localVideoLayout.setPip();
        mBinding.remoteVideoLayout.setFullscreen();
        mBinding.remoteVideoView.requestLayout();
        mBinding.localVideoView.requestLayout();
    }

    /**
     * Switches the camera and mirrors the local view only when the front camera is in use, so the
     * back camera image is not flipped.
     */
    public void onSwitchCamera(View view) {
        if (localMediaRenderer != null) {
            localMediaRenderer.switchCamera().subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean frontCameraInUse) throws Exception {
                    mBinding.localVideoView.setMirror(frontCameraInUse);
                }
            });
        }
    }

    public void onTVButtonClicked(View view) {
        // A screen app other than EMPTY means a TV is attached, so the button offers
        // disconnecting; otherwise it opens the launch dialog listing discovered TVs.
        if (liveSession.screenApp.getValue() != ScreenApp.EMPTY) {
            showDisconnectDialog();
        } else {
            Timber.d("showLaunchDialog");

            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
            final DialogLaunchTvBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.dialog_launch_tv, null, false);
            final TvViewModel tvViewModel = new TvViewModel();
            binding.setViewModel(tvViewModel);
            binding.listDialogTitle.setText(R.string.no_tvs_title);
            binding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

            // Keeps the dialog's list and title in step with discovery while it is open; the
            // dismiss listener disposes this subscription.
            final Disposable availableDevicesDisposable = tvManager.availableDevices.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayList<ConnectableDevice>>() {
                @Override
                public void accept(ArrayList<ConnectableDevice> connectableDevices) throws Exception {
                    if (connectableDevices.isEmpty()) {
                        binding.listDialogTitle.setText(R.string.no_tvs_title);
                    } else {
                        binding.listDialogTitle.setText(R.string.select_tv_to_connect);
                    }
                    binding.getViewModel().items.update(connectableDevices);
                }
            });

            ItemClickSupport.addTo(binding.list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, View view) {
                    Timber.d("liveSession connections size " + liveSession.connections.size());
                    // Launching on a TV needs exactly one connection, the remote one, whose remote
                    // media stream already exists; in every other case a toast asks the user to
                    // wait.
                    if (liveSession.connections.size() == 1) {
                        Connection remoteConnection = liveSession.connections.values().iterator().next();
                        if (remoteConnection.getRemoteMediaStream() != null) {
                            Timber.d("LiveSession remote stream is ready for relay");
                            // The launch dialog is cancelled before launching; its dismiss
                            // listener then clears launchDialog and stops the device list updates.
                            if (launchDialog != null) {
                                launchDialog.cancel();
                            }
                            // The device is read from the view model by the clicked position; a
                            // null entry means nothing is launched.
                            final ConnectableDevice connectableDevice = binding.getViewModel().items.get(position);
                            if (connectableDevice != null) {
                                tvManager.launchApplication(connectableDevice).subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer value) throws Exception {
                                        // A launched app turns the button green and stops its
                                        // blink, a missing app opens the install dialog, and any
                                        // other result code is ignored.
                                        if (value == Constants.TvLaunch.RESULT_APP_LAUNCHED) {
                                            Timber.d("successfully launched app");
                                            mBinding.setIsConnectedTV(true);
                                            mBinding.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.effectgreen)));
                                            mBinding.tvButton.setAnimation(null);
                                        } else if (value == Constants.TvLaunch.RESULT_NOT_INSTALLED) {
                                            Timber.d("app not installed");
                                            showInstallDialog(connectableDevice);
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Timber.e("error launching screen app %s", throwable.getMessage());
                                        Toast.makeText(CallActivity.this, R.string.error_connecting_tv, Toast.LENGTH_SHORT).show();
                                        // Resetting the screen app to EMPTY after an error makes
                                        // the next TV button click open the launch dialog again.
                                        liveSession.setScreenApp(ScreenApp.EMPTY);
                                    }
                                });
                            }
                        } else {
                            // remote stream not available yet
                            Toast.makeText(CallActivity.this, R.string.waiting_for_call_to_connect, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CallActivity.this, R.string.waiting_for_call_to_connect, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setView(binding.getRoot());
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // cancel also fires the dismiss listener, which clears the field and disposes
                    // the device subscription.
                    launchDialog.cancel();
                }
            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            launchDialog = null;
                            availableDevicesDisposable.dispose();
                        }
                    });

            launchDialog = builder.create();
            launchDialog.show();
        }
    }

    /**
     * Builds the install dialog with placeholder buttons and replaces their click handlers in
     * onShow, because getButton returns the buttons only once the dialog is shown and
     * AlertDialog's own handlers would close it on every click.
     */
    private void showInstallDialog(final ConnectableDevice connectableDevice) {
        Timber.d("showInstallDialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        final DialogInstallTvAppBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.dialog_install_tv_app, null, false);
        binding.installDialogTitle.setText(R.string.install_on_tv);
        binding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.install, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        installDialog = null;
                    }
                });


        installDialog = builder.create();
        installDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Timber.d("installDialog is %s", installDialog);
                final Button positiveButton = installDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = installDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                // The first Install click turns the dialog into a waiting state: the cancel button
                // is emptied and disabled, the install button becomes OK that only closes the
                // dialog, and then the install request starts.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        binding.setLaunched(true);
                        negativeButton.setText("");
                        negativeButton.setOnClickListener(null);
                        negativeButton.setEnabled(false);
                        positiveButton.setText(R.string.ok);

                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                installDialog.cancel();
                            }
                        });

                        tvManager.installApplication(connectableDevice).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                Timber.d("App installed successfully on %s", connectableDevice.getFriendlyName());
                            }
                        }, new Consumer<Throwable>() {
                            // A failed install request shows a long toast and closes the dialog; a
                            // successful one only logs and leaves the dialog open until OK is
                            // pressed.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Timber.e("Error launching app store %s", throwable.getMessage());
                                Toast.makeText(CallActivity.this,  R.string.could_not_launch_app_store, Toast.LENGTH_LONG).show();
                                installDialog.cancel();
                            }
                        });
                    }
                });


                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        installDialog.cancel();
                    }
                });
            }
        });
        installDialog.show();
    }

    private void showDisconnectDialog() {
        Timber.d("showDisconnectDialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        DialogDisconnectTvBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.dialog_disconnect_tv, null, false);
        // Shows the device of the current screen app, which onTVButtonClicked has already checked
        // is not EMPTY.
        binding.connected.setItem(liveSession.screenApp.getValue().connectableDevice);
        binding.disconnectTitle.setText(R.string.connected_tv);
        binding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        builder.setView(binding.getRoot());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                disconnectDialog.cancel();
            }
        })
                .setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Disconnect asks the session to drop the screen and then closes the
                        // dialog; OK only closes it.
                        liveSession.disconnectScreen();
                        disconnectDialog.cancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        disconnectDialog = null;
                    }
                });

        disconnectDialog = builder.create();
        disconnectDialog.show();
    }

    /**
     * Only asks the application to end the session by its id; this activity tears itself down in
     * the completion handler from onCreate or in onDestroy.
     */
    public void onEndCallClicked(View view) {
        Timber.d("onEndCallClicked");
        applicationAccess.endSession(liveSession.sessionData.sessionId);
    }

    /**
     * Can run twice, first on session completion and again in onDestroy, so every resource is
     * null-checked or nulled, or checked for disposal, before it is released.
     */
    private void cleanupSession() {
        if (liveSession != null) {
            // The session detaches its remote renderer before the video views are released at the
            // end of this method.
            liveSession.detachRemoteRenderer();
        }
        if (localMediaRenderer != null) {
            localMediaRenderer.release();
            localMediaRenderer = null;
        }

        if (audioManager != null) {
            audioManager.stop();
            // Nulling the audio manager makes a second cleanup skip stop().
            audioManager = null;
        }

        if (liveSession != null) {
            // A still-attached screen app is disconnected and closed with the call.
            if (liveSession.screenApp.getValue() != ScreenApp.EMPTY) {
                liveSession.screenApp.getValue().disconnectAndClose();
            }
        }

        if (connectionDisposable != null) {
            if (!connectionDisposable.isDisposed()) {
                connectionDisposable.dispose();
            }
        }

        if (sessionExistsObserver != null) {
            if (!sessionExistsObserver.isDisposed()) {
                sessionExistsObserver.dispose();
            }
        }
        // After dispose the composite disposes at once anything added to it later, such as a
        // watcher for a connection that arrives after cleanup.
        cleanup.dispose();

        mBinding.localVideoView.release();
        mBinding.remoteVideoView.release();
        if (statsSubscription != null) {
            statsSubscription.dispose();
        }
        Notifications.cancelOnGoingCallNotification(getApplicationContext());
    }

    /**
     * Back does not leave the call; it only shows the controls and restarts their hide countdown,
     * so ending a call goes through the end call button.
     */
    @Override
    public void onBackPressed() {
        toggleCallControlLayout();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are cancelled before cleanup so none outlives the activity; each dismiss
        // listener clears its own field.
        if (launchAppDisposable != null) {
            if (!launchAppDisposable.isDisposed()) {
                launchAppDisposable.dispose();
                launchAppDisposable = null;
            }
        }
        if (launchDialog != null) {
            launchDialog.cancel();
        }

        if (installDialog != null) {
            installDialog.cancel();
        }

        if (disconnectDialog != null) {
            disconnectDialog.cancel();
        }

        this.cleanupSession();
        super.onDestroy();
    }

    /**
     * toggleVisibility returns the new visibility: showing starts stats polling if none runs and
     * at least one connection exists, and hiding disposes the polling.
     */
    private void toggleDashboard() {
        if (mBinding.dashboard.toggleVisibility()) {
            Timber.d("show dashoard");
            if (statsSubscription == null && !liveSession.connections.isEmpty()) {
                // interval(0, 5 s) ticks at once and then every five seconds; each tick fans out
                // over the connections present at that moment and pairs each one with the first
                // value of its state, e.g. two connections give two dashboard reports every five
                // seconds.
                statsSubscription = Observable.interval(0, 5, TimeUnit.SECONDS)
                        .flatMap(new Function<Long, ObservableSource<Connection>>() {
                            @Override
                            public ObservableSource<Connection> apply(@io.reactivex.annotations.NonNull Long tick) throws Exception {
                                return Observable.fromIterable(liveSession.connections.values());
                            }
                        })
                        .flatMap(new Function<Connection, Observable<Pair<Connection, PeerConnectionWrapper.PeerConnectionState>>>() {
                            @Override
                            public Observable<Pair<Connection, PeerConnectionWrapper.PeerConnectionState>> apply(@io.reactivex.annotations.NonNull final Connection connection) throws Exception {
                                // zip with a single-item source emits at most one pair, matching
                                // the connection with its own state.
                                return Observable.zip(Observable.just(connection), connection.getState().toObservable(), RxTuples.toPair());
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Pair<Connection, PeerConnectionWrapper.PeerConnectionState>>() {
                            @Override
                            public void accept(Pair<Connection, PeerConnectionWrapper.PeerConnectionState> connectionState) throws Exception {
                                mBinding.dashboard.onPeerConnectionReports(connectionState.getValue0().id, connectionState.getValue1());
                            }
                        });
            }
        } else {
            Timber.d("hide dashoard");
            if (statsSubscription != null) {
                statsSubscription.dispose();
                statsSubscription = null;
            }
        }
    }

    /**
     * Despite its name it always emits true: the controls are shown and, once ICE has connected,
     * the five-second hide countdown restarts.
     */
    private void toggleCallControlLayout() {
        toggleControlLayout.onNext(true);
    }
}
