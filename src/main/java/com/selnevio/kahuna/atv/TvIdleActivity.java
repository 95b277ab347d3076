/*
 * TV idle screen that makes sure LauncherService is running and shows a fading flipper of four
 * onboarding pages as an attract loop. Any key release hides the flipper and restarts a timer that
 * shows it again after SPLASH_TIMEOUT seconds. Pausing hides it and cancels the timer, and
 * resuming arms the timer again. While the flipper is showing, Back or B is consumed and triggers
 * an update check instead of reaching the default handling.
 */
package com.selnevio.kahuna.atv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.atv.utils.OnboardingContentView;
import com.selnevio.kahuna.databinding.ActivityTvIdleBinding;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.EnforceAppVersionActivity;
import com.selnevio.kahuna.util.Utils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TvIdleActivity extends EnforceAppVersionActivity {

    ActivityTvIdleBinding binding;
    private Disposable splashDisposable;
    /**
     * The three arrays are read in parallel by index, so they must keep the same length and order.
     */
    int[] imageArray = new int[]{R.drawable.flipper_bg_01, R.drawable.flipper_bg_02, R.drawable.flipper_bg_03, R.drawable.flipper_bg_04};
    int[] titleArray = new int[]{R.string.flipper_title_1, R.string.flipper_title_2, R.string.flipper_title_3, R.string.flipper_title_4};
    int[] textArray = new int[]{R.string.flipper_text_1, R.string.flipper_text_2, R.string.flipper_text_3, R.string.flipper_text_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_tv_idle);

        // isServiceRunning starts the service itself before scanning, so the loading indicator
        // shows only when the service is not yet listed as running.
        if (isServiceRunning()){
            binding.serviceLoading.setVisibility(View.INVISIBLE);
        }else {
            binding.serviceLoading.setVisibility(View.VISIBLE);
            startService(new Intent(this, LauncherService.class));
            // Checks again after the second start; if the service is still not listed, the
            // indicator stays visible.
            if (isServiceRunning()) {
                binding.serviceLoading.setVisibility(View.INVISIBLE);
            }
        }

        // Builds one page for each index, four in all, pairing image, title and text at position
        // i.
        for (int i = 0; i < titleArray.length; i++) {
            OnboardingContentView view = new OnboardingContentView(this);
            view.setPage(imageArray[i], titleArray[i], textArray[i]);
            binding.bgFlipper.addView(view);
        }

        binding.bgFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in_default));
        binding.bgFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_out_default));
        binding.bgFlipper.setAutoStart(true);
        binding.bgFlipper.setFlipInterval(Constants.TIME_CONSTANTS.BACKGROUND_FLIPPING_INTERVAL);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        boolean wasSplashVisible = false;
        // The flipper being visible means the attract loop is showing; any key then hides it and
        // restarts the countdown.
        if (binding.bgFlipper.getVisibility() == View.VISIBLE) {
            wasSplashVisible = true;
            showSplash();
        }
        // Example: with the flipper showing, Back hides it and returns true, so the key is handled
        // here; with the flipper already hidden, Back goes to the default handling.
        if (wasSplashVisible && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B)) {
            Utils.forceUpdateCheck(this);
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * disableSplashView runs first and cancels any pending timer, so each key press restarts the
     * full countdown rather than adding another timer.
     */
    private void showSplash() {
        disableSplashView();
        // The timer runs on the io scheduler, and observeOn moves the callback to the main thread
        // because it touches views.
        splashDisposable = Single.timer(Constants.TIME_CONSTANTS.SPLASH_TIMEOUT, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Shows the flipper only if it is still hidden when the timer fires.
                        if (binding.bgFlipper.getVisibility() == View.INVISIBLE) {
                            binding.bgFlipper.setVisibility(View.VISIBLE);
                            binding.bgFlipper.startFlipping();
                        }
                    }
                });
    }

    private void disableSplashView() {
        binding.bgFlipper.stopFlipping();
        binding.bgFlipper.setVisibility(View.INVISIBLE);
        // Dispose and clear the pending timer so a late tick cannot reshow the flipper.
        if (splashDisposable != null && !splashDisposable.isDisposed()) {
            splashDisposable.dispose();
            splashDisposable = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the flipper and drops the timer while the activity is not in front.
        disableSplashView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming starts with the flipper hidden; it comes back only after the timeout.
        showSplash();

    }

    /**
     * Despite the name, this starts LauncherService on every call, then looks for its fully
     * qualified class name among running services.
     */
    private Boolean isServiceRunning() {
        Intent serviceIntent = new Intent(this, LauncherService.class);
        startService(serviceIntent);
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.selnevio.kahuna.atv.LauncherService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
