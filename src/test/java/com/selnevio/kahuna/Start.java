package com.selnevio.kahuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selnevio.kahuna.atv.HttpServer;
import com.selnevio.kahuna.atv.LauncherService;
import com.selnevio.kahuna.atv.TvIdleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the host: SelnevioApplication and the launcher activity the
 * manifest names, its texts printed and its screen written to target/. Not part of the test run;
 * the README says how to start each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @After
  public void tearDown() {
    // Clears what Host keeps between runs.
    Host.reset();
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void phone() throws Exception {
    // 360 × 640 dp at xhdpi (2 px per dp) is 720 × 1280 px.
    show(Robolectric.buildActivity(AppStartActivity.class).setup().get(), "phone-start", 720, 1280);
  }

  @Test
  @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", application = Host.TvApplication.class)
  public void tv() throws Exception {
    TvIdleActivity activity = Robolectric.buildActivity(TvIdleActivity.class).setup().get();
    // The host starts the service the activity asked for.
    Intent started = shadowOf(activity).getNextStartedService();
    // Flags 0, start id 1.
    LauncherService service = Robolectric.buildService(LauncherService.class, started).create().startCommand(0, 1).get();
    // Registered and listening once the service shows its foreground notification.
    Host.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
    // The server field is not visible from this package, so it is read through reflection.
    java.lang.reflect.Field server = LauncherService.class.getDeclaredField("server");
    server.setAccessible(true);
    System.out.println("LauncherService listening on port " + ((HttpServer) server.get(service)).getListeningPort());
    // The splash stays for its 30 s after resume, then the onboarding pages flip.
    View flipper = activity.findViewById(R.id.bg_flipper);
    // 35 s allows for the 30 s splash plus the time it takes the flipper to show.
    Host.waitFor(35_000, () -> flipper.getVisibility() == View.VISIBLE);
    // 960 × 540 dp at 2 px per dp is 1920 × 1080 px.
    show(activity, "tv-start", 1920, 1080);
  }

  /**
   * Idles first so that the texts and the screenshot show the settled screen.
   */
  private static void show(Activity activity, String name, int width, int height) throws Exception {
    Host.idle();
    System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
    for (String text : Host.texts(activity.getWindow().getDecorView())) {
      System.out.println("  " + text);
    }
    Host.screenshot(activity, name, width, height);
    System.out.println("Screenshot: target/" + name + ".png");
  }
}
