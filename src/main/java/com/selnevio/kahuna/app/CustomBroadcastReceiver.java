/*
 * Handles the broadcasts sent from incoming-call notification actions. Cancel only dismisses the
 * notification. Reject dismisses it and hands a declined session to the injected application
 * object for a delayed rejection. Accept dismisses it, joins the session and opens the call screen
 * once the join emits. Each branch reads its extras from the same intent, and the injected field
 * must be filled before any branch runs.
 */
package com.selnevio.kahuna.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.call.SessionData;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Reason;

import io.reactivex.functions.Consumer;

import java.util.Date;

import javax.inject.Inject;

import timber.log.Timber;

public class CustomBroadcastReceiver extends BroadcastReceiver {

  @Inject ApplicationAccess application;

  @Override public void onReceive(final Context context, Intent intent) {
    // Injecting here, at the top of every onReceive, fills application before the reject and
    // accept branches read it.
    Injector.INSTANCE.getAppComponent().inject(this);
    String action = intent.getAction();
    final String sessionId = intent.getStringExtra(Constants.INTENT.SESSION_ID);
    final String deviceId = intent.getStringExtra(Constants.INTENT.DEVICE_ID);
    final String phoneNumber = intent.getStringExtra(Constants.PHONE_NUMBER);
    // Any of these extras may be absent, so each value may be null; a null date is passed on
    // unchanged.
    final Date ringStartDate = (Date) intent.getSerializableExtra(Constants.RING_START);
    // Switching on a String requires a non-null action; a null action throws NullPointerException
    // here.
    switch (action) {
      case Constants.ACTION_CANCEL_NOTIFICATION:
        clearNotification(context, intent);
        break;
      case Constants.ACTION_REJECT_CALL:
        clearNotification(context, intent);
        if (sessionId != null) {
          // The session is built with this device's own client id and phone number in the
          // recipient role, not with the phoneNumber or deviceId extras.
          SessionData sessionData = new SessionData(sessionId, Constants.Role.RECIPIENT,
              application.getClientUniqueId(), application.getPhoneNumber(),
              ringStartDate);
          sessionData.setEndCallReason(Reason.DECLINED);
          application.rejectWithDelay(sessionData);
        } else {
          Timber.e("SessionId is null in reject call action handler!");
        }
        break;
      case Constants.ACTION_ACCEPT_CALL:
        clearNotification(context, intent);
        if (sessionId != null) {
          // The call screen opens only after joinSession emits; the emitted Boolean is ignored,
          // and a failed join is only logged.
          application.joinSession(sessionId, phoneNumber, deviceId, ringStartDate)
              .subscribe(new Consumer<Boolean>() {
                @Override public void accept(Boolean aBoolean) throws Exception {
                  Intent callIntent = new Intent(context, CallActivity.class);
                  callIntent.putExtra(Constants.INTENT.SESSION_ID, sessionId);
                  // Starting an activity from a receiver's Context, which is not an Activity,
                  // needs FLAG_ACTIVITY_NEW_TASK.
                  callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(callIntent);
                }
              }, throwable -> Timber.e(throwable, "Joining session %s failed", sessionId));
        } else {
          Timber.e("SessionId is null in accept call action handler!");
        }
        break;
      default:
        Timber.w("Unhandled intent received: %s", intent);
        break;
    }
  }

  private void clearNotification(Context context, Intent intent) {
    // -1 marks a missing extra, so intents without a notification id leave notifications alone; an
    // id of 7 cancels notification 7.
    int notifyId = intent.getIntExtra(Constants.NOTIFICATION_ID, -1);
    if (notifyId != -1) {
      Notifications.cancel(context, notifyId);
    }
  }
}
