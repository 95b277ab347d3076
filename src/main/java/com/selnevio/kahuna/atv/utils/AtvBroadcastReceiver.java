/*
 * Starts LauncherService whenever a broadcast arrives while the device is in television UI mode,
 * and ignores the broadcast on any other device type. The action is only read to pick a log
 * message, so boot completion and any other delivered action lead to the same service start.
 */
package com.selnevio.kahuna.atv.utils;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.selnevio.kahuna.atv.LauncherService;

import timber.log.Timber;

public class AtvBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Timber.d("Received BOOT_COMPLETED");
                } else {
                    Timber.d("Restarting service");
                }
            }
            // This also runs when the action is null, because only the logging sits inside the
            // null check.
            context.startService(new Intent(context, LauncherService.class));
        }
    }
}
