package com.selnevio.kahuna.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops clicks arriving sooner than the given interval after the last one
 * it passed on.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {
  private final long minimumIntervalMillis;
  /**
   * -1 marks "no click yet", so the first click always passes.
   */
  private long lastClickTime = -1;

  public DebouncedOnClickListener(long minimumIntervalMillis) {
    this.minimumIntervalMillis = minimumIntervalMillis;
  }

  public abstract void onDebouncedClick(View v);

  @Override
  public final void onClick(View v) {
    long now = SystemClock.uptimeMillis();
    // Dropped clicks do not move the window. With 500 ms, clicks at 0, 300 and 600 pass only at 0
    // and 600.
    if (lastClickTime < 0 || now - lastClickTime >= minimumIntervalMillis) {
      lastClickTime = now;
      onDebouncedClick(v);
    }
  }
}
