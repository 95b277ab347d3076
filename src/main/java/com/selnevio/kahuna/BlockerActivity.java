package com.selnevio.kahuna;

import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.selnevio.kahuna.databinding.ActivityBlockerBinding;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.LifecycleLoggingActivity;
import com.selnevio.kahuna.util.Permissions;
import com.selnevio.kahuna.widget.PermissionsRequiredView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Stands in front of the app while a required permission is missing or the network is down, and
 * closes itself once neither blocks any more.
 */
public class BlockerActivity extends LifecycleLoggingActivity {
  private static final String KEY_PERMANENTLY_DENIED = "permanentlyDenied";

  private ActivityBlockerBinding binding;
  private TextView noNetworkText;
  private Disposable networkSubscription;
  /**
   * Kept in the saved state so a recreated screen still shows the settings route, not another
   * request.
   */
  private boolean permanentlyDenied;
  // Null until the first connectivity report.
  private Boolean connected;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_blocker);
    // The layout has no view for a lost network, so its message is added here.
    noNetworkText = new TextView(this);
    noNetworkText.setId(R.id.blocker_no_network_text);
    noNetworkText.setText(R.string.blocker_no_network);
    noNetworkText.setGravity(Gravity.CENTER);
    noNetworkText.setVisibility(View.GONE);
    ((ViewGroup) binding.getRoot()).addView(noNetworkText);
    if (savedInstanceState != null) {
      permanentlyDenied = savedInstanceState.getBoolean(KEY_PERMANENTLY_DENIED);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs before the first connectivity report, while connected is null. The screen then shows
    // neither network state and does not close.
    update();
    // Each resume subscribes anew and onPause disposes, so at most one observation runs at a time.
    // Results come on the main thread because update() touches views.
    networkSubscription = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(connectivity -> {
          connected = connectivity.getState() == NetworkInfo.State.CONNECTED;
          update();
        }, throwable -> Timber.e(throwable, "Network observation failed"));
  }

  @Override
  protected void onPause() {
    if (networkSubscription != null) {
      networkSubscription.dispose();
    }
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(KEY_PERMANENTLY_DENIED, permanentlyDenied);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != PermissionsRequiredView.REQUEST_CODE) {
      return;
    }
    // Assumes grantResults matches permissions index for index. An empty result, from an
    // interrupted request, changes nothing.
    for (int i = 0; i < permissions.length; i++) {
      // A denial the system will no longer ask about can only be undone in the app's settings.
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED
          && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
        Timber.d("Permission %s permanently denied", permissions[i]);
        permanentlyDenied = true;
      }
    }
    update();
  }

  @Override
  public void onBackPressed() {
    // Back must not lead around the block, so the whole app goes to the background instead.
    moveTaskToBack(true);
  }

  /**
   * Missing permissions take priority. Exactly one of needsPermissions and hasPermanentlyDenied is
   * true while any is missing, and the no-network text shows only once all are granted.
   */
  private void update() {
    boolean missing = !Permissions.hasPermissions(this, Constants.REQUIRED_PERMISSIONS);
    binding.setNeedsPermissions(missing && !permanentlyDenied);
    binding.setHasPermanentlyDenied(missing && permanentlyDenied);
    binding.setHasNetwork(Boolean.TRUE.equals(connected));
    // FALSE.equals keeps the text hidden while the state is still unknown (null).
    noNetworkText.setVisibility(!missing && Boolean.FALSE.equals(connected) ? View.VISIBLE : View.GONE);
    // Closes only when permissions are complete and a connection has been reported. isFinishing
    // stops repeated reports from finishing twice.
    if (!missing && Boolean.TRUE.equals(connected) && !isFinishing()) {
      Timber.d("Nothing blocks any more");
      finish();
    }
  }
}
