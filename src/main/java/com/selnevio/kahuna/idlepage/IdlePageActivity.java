/*
 * Runs the idle screen: a mirrored local camera preview, a TV button whose tint follows the device
 * list, and a toolbar action that removes the account. Dependencies are injected in onCreate
 * before the layout is bound. onResume builds the EGL context, camera capturer, renderer and Rx
 * subscription, and onPause releases them, so each resume starts from scratch. If no capturer can
 * be created the activity finishes. The TV and remove-account dialogs live in fields so that
 * reopening or destroying the activity can cancel one still on screen.
 */
package com.selnevio.kahuna.idlepage;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.pacoworks.rxtuples2.RxTuples;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.contactlist.ContactListActivity;
import com.selnevio.kahuna.contactlist.ContactManager;
import com.selnevio.kahuna.databinding.ActivityIdlePageBinding;
import com.selnevio.kahuna.databinding.DialogListTvBinding;
import com.selnevio.kahuna.databinding.DialogRemoveAccountBinding;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.tvConnect.TVManager;
import com.selnevio.kahuna.tvConnect.TvViewModel;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.DebouncedOnClickListener;
import com.selnevio.kahuna.util.EnforcePreconditionsActivity;
import com.selnevio.kahuna.util.Permissions;
import com.selnevio.kahuna.util.Utils;
import com.selnevio.kahuna.webrtc.LocalMediaRenderer;
import com.selnevio.kahuna.webrtc.lib.MediaConfig;
import com.selnevio.kahuna.webrtc.lib.VideoCapturerWrapper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;

import timber.log.Timber;

public class IdlePageActivity extends EnforcePreconditionsActivity {
  private static final String SCREEN_NAME = "IdlePage";

  ActivityIdlePageBinding views;
  EglBase rootEglBase;
  /**
   * Stays null when the camera could not be opened; onResume checks it before building the
   * renderer.
   */
  VideoCapturerWrapper videoCapturerWrapper = null;

  @Inject ApplicationAccess app;
  @Inject ContactManager contactManager;
  @Inject PeerConnectionFactory factory;
  @Inject TVManager tvManager;
  /**
   * Dialog currently shown, or null once it is dismissed or cancelled.
   */
  private AlertDialog listTvDialog;
  private AlertDialog removeAccountDialog = null;
  private LocalMediaRenderer localMediaRenderer;
  /**
   * Replaced with a new instance on each resume, because a disposed CompositeDisposable
   * immediately disposes anything added later.
   */
  private CompositeDisposable cleanup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fields are injected first so they are set before any handler bound below can run.
    Injector.INSTANCE.getAppComponent().inject(this);

    views = DataBindingUtil.setContentView(this, R.layout.activity_idle_page);
    // Makes this activity the handlers object that the layout's data binding calls into.
    views.setHandlers(this);
    setSupportActionBar(views.toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // Clicks on the TV button go through DebouncedOnClickListener, built with 600, before reaching
    // onTVButtonClicked.
    views.tvButton.setOnClickListener(new DebouncedOnClickListener(600) {
      @Override public void onDebouncedClick(View v) {
        onTVButtonClicked(v);
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();

    AnalyticsEventTracker.screen(this, SCREEN_NAME);

    // A fresh EGL context per resume, because onPause releases the previous one. The preview view
    // is initialised against it.
    rootEglBase = EglBase.create();

    views.localVideoView.init(rootEglBase.getEglBaseContext(), null);

    // On failure finish() is called but execution continues. The view setup below still runs, and
    // the null check further down skips the renderer.
    try {
      videoCapturerWrapper = VideoCapturerWrapper.create();
    } catch (RuntimeException e) {
      Timber.e(e, "Failed to open videoCapturerWrapper");
      videoCapturerWrapper = null;
      Toast.makeText(this, getString(R.string.could_not_open_camera), Toast.LENGTH_SHORT).show();
      finish();
    }

    views.localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    views.localVideoView.setZOrderMediaOverlay(true);
    views.localVideoView.setMirror(true);
    views.localVideoLayout.requestLayout();

    // The renderer, contact load and subscription exist only when a capturer was created.
    // Otherwise cleanup may be null or an already disposed instance from an earlier resume.
    if (videoCapturerWrapper != null) {
      localMediaRenderer = new LocalMediaRenderer(factory, views.localVideoView, videoCapturerWrapper,
          new MediaConfig(false), app.getClientUniqueId());

      // Contacts are loaded only once every required permission is granted.
      if (Permissions.hasPermissions(this, Constants.REQUIRED_PERMISSIONS))
        contactManager.getContacts();

      cleanup = new CompositeDisposable();

      // combineLatest emits only after both the token and the device list have emitted once, then
      // again on each change of either. Only value1, the device list, sets the tint: 2 devices
      // give the accent colour, an empty list the secondary dark one.
      cleanup.add(Observable.combineLatest(app.accessToken, tvManager.availableDevices, RxTuples.toPair())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(objects -> {
            if (objects.getValue1().size() > 0) {
              views.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            } else {
              views.tvButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondaryDark)));
            }
          }));

        Notifications.cancelOnGoingCallNotification(getApplicationContext());

    } else {
      Timber.d("failed to create video capturer");
      finish();
    }
  }

  @Override protected void onPause() {
    // Teardown order: the view, then the renderer, then the EGL base they share. rootEglBase is
    // set on every resume, so it is non-null here.
    views.localVideoView.release();
    if (localMediaRenderer != null) {
      localMediaRenderer.release();
      localMediaRenderer = null;
    }
    rootEglBase.release();

    // Cancel all incoming rx observables
    if (cleanup != null) {
      cleanup.dispose();
    }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Cancels any dialog still open so it does not outlive the activity.
    if (listTvDialog != null) {
      listTvDialog.cancel();
      listTvDialog = null;
    }
    if (removeAccountDialog != null) {
      removeAccountDialog.cancel();
      removeAccountDialog = null;
    }

    super.onDestroy();
  }

  public void onTVButtonClicked(View view) {
    Timber.d("onTvButtonClicked");

    // Cancels an earlier TV list so only one is shown. That dialog's dismiss listener disposes its
    // own device subscription.
    if (listTvDialog != null) {
      listTvDialog.cancel();
      listTvDialog = null;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
    DialogListTvBinding tvListView =
        DataBindingUtil.inflate(this.getLayoutInflater(), R.layout.dialog_list_tv, null, false);
    tvListView.setViewModel(new TvViewModel());

    // The subscription lives as long as the dialog. Each device-list emission replaces the items
    // shown.
    Disposable availableDevicesDisposable = tvManager.availableDevices.subscribe(
        connectableDevices -> tvListView.getViewModel().items.update(connectableDevices));

    // The title is chosen from what items holds when subscribe returns, and later updates do not
    // change it. With devices present it lists TVs; with none, it asks for Wi-Fi when off Wi-Fi,
    // and otherwise reports that no TVs were found.
    if (tvListView.getViewModel().items.size() > 0) {
      tvListView.listDialogTitle.setText(R.string.available_tvs_on_wifi);
    } else if (!Utils.isCurrentNetworkWifi(this)) {
      tvListView.listDialogTitle.setText(R.string.has_to_be_on_wifi);
    } else {
      tvListView.listDialogTitle.setText(R.string.no_tvs_title);
    }
    tvListView.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

    builder.setView(tvListView.getRoot());

    builder.
        setNegativeButton(R.string.ok, (dialog, id) -> {
          // User cancelled the dialog
          if (listTvDialog != null) {
            listTvDialog.cancel();
          }
        })
        .setOnDismissListener(dialogInterface -> {
          availableDevicesDisposable.dispose();
          listTvDialog = null;
        });
    listTvDialog = builder.create();

    listTvDialog.show();
  }

  public void onViewContactsClicked(View view) {
    Timber.d("onViewContactsClicked");

    Intent contactListIntent = new Intent(IdlePageActivity.this, ContactListActivity.class);
    startActivity(contactListIntent);
  }

  /**
   * Reads the cached session id once from the database. If data is still there the user is told it
   * can be rejoined. If it is gone, or the read is cancelled, the cache is cleared. Nothing
   * happens when the id is null or empty.
   */
  private void checkCachedSession() {
    if (app.getActiveSessionId() != null && !app.getActiveSessionId().isEmpty()) {
      Timber.d("session stored in SharedPref %s", app.getActiveSessionId());
      app.getSessionPath().child(app.getActiveSessionId()).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {
          if (dataSnapshot.getValue() != null) {
            Timber.d("session still exists in RTDB: %s", dataSnapshot.getValue());
            Toast.makeText(IdlePageActivity.this, getString(R.string.rejoin_cached_session, app.getActiveSessionId()), Toast.LENGTH_SHORT).show();
          } else {
            Timber.d("sessionData %s is gone", app.getActiveSessionId());
            app.cleanActiveSessionCache();
          }
        }

        @Override public void onCancelled(DatabaseError databaseError) {
          Timber.d("failed on checking activeSession");
          app.cleanActiveSessionCache();
        }
      });
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.toolbar, menu);
    return true;
  }

  private void removeAccount() {
    Timber.d("removeAccount");

    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
    DialogRemoveAccountBinding binding = DataBindingUtil.inflate(
        this.getLayoutInflater(), R.layout.dialog_remove_account, null, false);
    binding.dialogTitle.setText(getString(R.string.remove_account));
    binding.phoneNumber.setText(app.getPhoneNumber());
    binding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    builder.setView(binding.getRoot());

    // Null listeners here, real ones in the show listener: buttons exist only after show(). A
    // listener set directly on a button also stops the dialog from dismissing itself on click.
    builder.setPositiveButton(R.string.remove_account, null)
        .setNegativeButton(R.string.cancel, null)
        .setOnDismissListener(dialogInterface -> {
          removeAccountDialog = null;
        });
    removeAccountDialog = builder.create();

    removeAccountDialog.setOnShowListener(dialogInterface -> {
      Timber.d("removeAccountDialog is %s", removeAccountDialog);
      final Button positiveButton = removeAccountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      final Button negativeButton = removeAccountDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      positiveButton.setOnClickListener(view -> {
        // Unregisters the user, then finishes; onDestroy cancels the dialog if it is still set.
        app.unregisterUser();
        finish();
      });
      negativeButton.setOnClickListener(view -> {
        removeAccountDialog.cancel();
        removeAccountDialog = null;
      });
    });

    removeAccountDialog.show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Only the remove-account item is handled here; every other item goes to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_remove_account:
        removeAccount();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }
}
