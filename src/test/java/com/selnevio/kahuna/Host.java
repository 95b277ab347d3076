package com.selnevio.kahuna;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.segment.analytics.Analytics;
import com.selnevio.kahuna.di.Injector;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/** What the device would do between steps: reset the process-wide stand-ins, run the looper, read the screen. */
public final class Host {
  private Host() {}

  /** SelnevioApplication as a device installs it: the manifest's install-time permissions granted. */
  public static class DeviceApplication extends SelnevioApplication {
    @Override public void onCreate() {
      // Grants the install-time permissions so permission checks for them pass as they would on a
      // device.
      shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
          Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS);
      super.onCreate();
    }
  }

  /** On a TV the UI mode is television before the application starts. */
  public static class TvApplication extends DeviceApplication {
    @Override public void onCreate() {
      // Set before super.onCreate so the application sees television mode from its first check.
      shadowOf((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
          .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
      super.onCreate();
    }
  }

  /** Robolectric creates a new application per test in one JVM; the stand-ins live in static state. */
  public static void reset() {
    FirebaseApp.clearInstancesForTest();
    FirebaseDatabase.resetForTest();
    // Dropped so the next application builds new components instead of reusing ones bound to an
    // earlier application.
    Injector.INSTANCE.setAppComponent(null);
    Injector.INSTANCE.setControllerComponent(null);
    // The analytics library refuses a second client per process; each test's application makes one.
    ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
    // Both the singleton and the instance list must be cleared. The field names must match the
    // library's private fields.
    ReflectionHelpers.<List<String>>getStaticField(Analytics.class, "INSTANCES").clear();
    // A TV test leaves television mode behind; later tests expect normal mode.
    shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
  }

  /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
  public static boolean waitFor(BooleanSupplier condition) {
    return waitFor(10_000, condition);
  }

  public static boolean waitFor(long millis, BooleanSupplier condition) {
    // Uses wall-clock time because background threads run in real time while the main looper is
    // driven by hand.
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // Runs what other threads have posted before testing the condition.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        // A short pause gives other threads time without spinning.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set and reports the wait as failed.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }

  /** The root of the app's database (the FirebaseApp named after the app). */
  public static DatabaseReference db() {
    Context app = RuntimeEnvironment.getApplication();
    return FirebaseDatabase.getInstance(FirebaseApp.getInstance(app.getString(R.string.app_name))).getReference("");
  }

  /** The value at the path, read once as the app reads it. */
  public static Object read(String path) {
    // The inner array tells "no answer yet" (null) apart from an answer whose value is null (an
    // array holding null).
    Object[][] value = {null};
    db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot snapshot) {
        value[0] = new Object[] {snapshot.getValue()};
      }

      @Override public void onCancelled(DatabaseError error) {}
    });
    // If no answer arrives within 10 s, value[0] stays null and the next line throws
    // NullPointerException.
    waitFor(() -> value[0] != null);
    return value[0][0];
  }

  /** The system reports the active network (a ConnectivityManager type) up or down. */
  public static void network(int type, boolean connected) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Reported as available either way; only the connected flag and state follow the argument.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    // Iterates over a copy because a callback may register or unregister callbacks while the loop
    // runs.
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
      if (connected) {
        callback.onAvailable(manager.getActiveNetwork());
      } else {
        callback.onLost(manager.getActiveNetwork());
      }
    }
    // Runs the work the callbacks posted before returning.
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The texts of the shown text views, top to bottom. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    collect(view, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // A hidden or gone view hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Empty texts are skipped. Order is depth-first in child order.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** Lays out and draws the activity's window into target/<name>.png. */
  public static void screenshot(Activity activity, String name, int width, int height) throws Exception {
    View root = activity.getWindow().getDecorView();
    // EXACTLY forces the given size whatever the window's own size is.
    root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory. Without a target directory, the stream throws
    // FileNotFoundException.
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      // PNG is lossless, so the quality value has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** A camera that a test drives: frame() hands one 640x360 frame to the video source it feeds. */
  public static class TestCamera implements VideoCapturer {
    /**
     * Set only by initialize; frame() before that throws NullPointerException.
     */
    private CapturerObserver observer;

    @Override public void initialize(CapturerObserver observer) { this.observer = observer; }
    @Override public void startCapture(int width, int height, int framerate) { }
    @Override public void stopCapture() { }
    @Override public void changeCaptureFormat(int width, int height, int framerate) { }
    @Override public void dispose() { }

    public void frame() {
      // A 640x360 frame with rotation 0.
      observer.onFrameCaptured(new VideoRenderer.I420Frame(640, 360, 0));
    }

    /** A local stream under the id with this camera's video and an audio track, as a peer phone sends. */
    public MediaStream stream(PeerConnectionFactory factory, String id) {
      MediaStream stream = factory.createLocalMediaStream(id);
      stream.addTrack(factory.createVideoTrack("video", factory.createVideoSource(this)));
      stream.addTrack(factory.createAudioTrack("audio", factory.createAudioSource(new MediaConstraints())));
      return stream;
    }
  }
}
