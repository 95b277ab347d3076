/*
 * Builds each notification with NotificationCompat, gives its PendingIntents distinct request
 * codes, and posts it through notify. On API 26 and later, notify first creates the channel and
 * moves the notification onto it. The incoming call keeps a static session id and ring start
 * between calls, so posting the same session again keeps its first ring time. Fixed ids plus a tag
 * decide replacement: incoming and ongoing calls have one slot each, missed calls one per number.
 */
package com.selnevio.kahuna.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;
import com.selnevio.kahuna.IncomingCallActivity;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.util.Constants;

import java.util.Date;

import timber.log.Timber;

/**
 * Posts and cancels the call notifications: the ringing incoming call (accept / decline actions,
 * full-screen ringing screen), missed calls (one per caller number) and the ongoing call.
 */
public class Notifications {
  private static final String CHANNEL_INCOMING = "incoming_calls";
  private static final String CHANNEL_CALLS = "calls";
  private static final int INCOMING_CALL_ID = 1;
  private static final int ONGOING_CALL_ID = 2;
  private static final int MISSED_CALL_ID = 3;

  /**
   * The ring start of the session last shown, kept when its notification is posted again.
   */
  private static String ringingSessionId;
  /**
   * Static state shared by every call in the process; the cancel methods do not clear it.
   */
  private static Date ringStart;

  /**
   * @param silentRepost true when the ringing screen is left: the notification is posted again
   *                     without opening the screen.
   */
  public static void showIncomingCall(Context context, String sessionId, Contact contact,
      String deviceId, boolean silentRepost) {
    // A new or different session resets the start time; the same session reposted keeps it.
    // Example: a silent repost 20 s after the first show still carries the original ringStart.
    if (ringingSessionId == null || !ringingSessionId.equals(sessionId)) {
      ringingSessionId = sessionId;
      ringStart = new Date();
    }
    String phoneNumber = null;
    // Takes the first number, normalized when available; later numbers change nothing. With no
    // numbers phoneNumber stays null, and with no display name either the content text is null.
    for (PhoneNumber number : contact.getPhoneNumbers()) {
      if (phoneNumber == null) {
        phoneNumber = number.getNormalizedNumber() != null ? number.getNormalizedNumber() : number.getNumber();
      }
    }
    String name = contact.getDisplayName() != null ? contact.getDisplayName() : phoneNumber;
    Timber.d("showIncomingCall %s from %s, repost %s", sessionId, phoneNumber, silentRepost);

    Intent screen = new Intent(context, IncomingCallActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Both broadcasts are limited to this app's package, so only its own receivers get accept and
    // decline.
    Intent accept = new Intent(Constants.ACTION_ACCEPT_CALL).setPackage(context.getPackageName());
    Intent decline = new Intent(Constants.ACTION_REJECT_CALL).setPackage(context.getPackageName());
    // All three intents carry the same extras, so the screen, accept and decline paths each get
    // the session, number, device, ring start and notification id.
    for (Intent intent : new Intent[] {screen, accept, decline}) {
      intent.putExtra(Constants.INTENT.SESSION_ID, sessionId)
          .putExtra(Constants.PHONE_NUMBER, phoneNumber)
          .putExtra(Constants.INTENT.DEVICE_ID, deviceId)
          .putExtra(Constants.RING_START, ringStart)
          .putExtra(Constants.NOTIFICATION_ID, INCOMING_CALL_ID);
    }
    // Request codes 0 to 4 in this class keep each PendingIntent separate. With
    // FLAG_UPDATE_CURRENT a repost replaces the extras of the existing one, so it carries the
    // current session.
    PendingIntent screenIntent = PendingIntent.getActivity(context, 0, screen, flags());

    // Ongoing so it cannot be swiped away, and public so its content shows on the lock screen. On
    // API 26 and later the channel's importance and sound govern instead of the priority and sound
    // set here.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.incoming_call_title))
        .setContentText(name)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        .setOngoing(true)
        .setContentIntent(screenIntent)
        .addAction(R.drawable.ic_video_call, context.getString(R.string.accept),
            PendingIntent.getBroadcast(context, 1, accept, flags()))
        .addAction(R.drawable.ic_call_end, context.getString(R.string.decline),
            PendingIntent.getBroadcast(context, 2, decline, flags()));
    if (!silentRepost) {
      // Only a first show opens the ringing screen directly; a silent repost leaves only the
      // content intent.
      builder.setFullScreenIntent(screenIntent, true);
    }
    // Null tag with id 1, so each incoming call replaces the previous one.
    notify(context, null, INCOMING_CALL_ID, builder, CHANNEL_INCOMING);
  }

  /**
   * @param name the caller's contact name, or null to show the number.
   */
  public static void showMissedCallNotification(Context context, String name, String phoneNumber) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.missed_call_title))
        .setContentText(name != null ? name : phoneNumber)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .setAutoCancel(true);
    // Null when the package has no launcher entry; the notification is then posted with no tap
    // action.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) {
      builder.setContentIntent(PendingIntent.getActivity(context, 3, launch, flags()));
    }
    // The number is the tag, so each caller number keeps one missed-call notification that a
    // repeat call replaces. With a null number, all such calls share one slot.
    notify(context, phoneNumber, MISSED_CALL_ID, builder, CHANNEL_CALLS);
  }

  public static void showOnGoingCallNotification(Context context) {
    Intent call = new Intent(context, CallActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(R.string.ongoing_call_title))
        .setContentText(context.getString(R.string.ongoing_call_text))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(context, 4, call, flags()));
    // Null tag with id 2, the pair that cancelOnGoingCallNotification removes.
    notify(context, null, ONGOING_CALL_ID, builder, CHANNEL_CALLS);
  }

  public static void cancelOnGoingCallNotification(Context context) {
    cancel(context, ONGOING_CALL_ID);
  }

  /**
   * Cancels the incoming call notification.
   */
  public static void cancelCurrentNotification(Context context) {
    cancel(context, INCOMING_CALL_ID);
  }

  public static void cancel(Context context, int id) {
    // Cancels only the untagged notification with this id, so missed-call notifications, which
    // carry a tag, are not removed by id alone.
    NotificationManagerCompat.from(context).cancel(id);
  }

  /**
   * Example: on API 23 and later the result is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; below 23 it
   * is FLAG_UPDATE_CURRENT alone.
   */
  private static int flags() {
    // From API 23 on a PendingIntent states its mutability; none of these is changed by the system.
    return PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
  }

  private static void notify(Context context, String tag, int id,
      NotificationCompat.Builder builder, String channelId) {
    Notification notification = builder.build();
    // From API 26 on a notification is only shown on a channel; this support library predates
    // channels, so the built notification is moved onto one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Incoming calls get high importance so they show as heads-up and keep the default channel
      // sound; the other channel is made silent.
      boolean incoming = CHANNEL_INCOMING.equals(channelId);
      NotificationChannel channel = new NotificationChannel(channelId,
          context.getString(incoming ? R.string.incoming_call_title : R.string.calls_channel_name),
          incoming ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
      if (!incoming) {
        channel.setSound(null, null);
      }
      // Creating a channel that already exists does not change its importance or sound, so these
      // settings take effect only the first time.
      manager.createNotificationChannel(channel);
      // recoverBuilder rebuilds a platform builder from the built notification so the channel id
      // can be set on it.
      notification = Notification.Builder.recoverBuilder(context, notification)
          .setChannelId(channelId)
          .build();
    }
    // A later post with the same tag and id replaces this notification.
    NotificationManagerCompat.from(context).notify(tag, id, notification);
  }
}
