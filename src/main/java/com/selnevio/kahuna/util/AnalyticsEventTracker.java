/*
 * Sends user identity, screen views and call events to Segment Analytics. Every method returns
 * without sending anything when isEnabled is false.
 */
package com.selnevio.kahuna.util;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.selnevio.kahuna.call.SessionData;
import com.selnevio.kahuna.util.Constants.ANALYTICS;
import com.selnevio.kahuna.util.Constants.Role;

import java.util.Date;

/**
 * Simple object for managing ingestion of analytics event.
 */
public class AnalyticsEventTracker {
  private static boolean isEnabled = true;
  public static void identifyMobile(Context context, String phoneNumber) {
    if (AnalyticsEventTracker.isEnabled) {
      Traits traits = new Traits();
      // The phone number is the user id. The traits are empty here, while identify adds the two
      // contact counts.
      Analytics.with(context).identify(phoneNumber, traits, null);
    }
  }

  public static void identify(Context context, String phoneNumber, int contactsCount, int tbContactCount) {
    if (AnalyticsEventTracker.isEnabled) {
      Traits traits = new Traits();
      traits.put(ANALYTICS.AMOUNT_OF_CONTACTS, contactsCount);
      traits.put(ANALYTICS.AMOUNT_OF_SELNEVIO_CONTACTS, tbContactCount);
      Analytics.with(context).identify(phoneNumber, traits, null);
    }
  }

  public static void screen(Context context, String screenName) {
    if (AnalyticsEventTracker.isEnabled) {
      Analytics.with(context).screen(screenName);
    }
  }

  public static void trackCallEvent(Context context, SessionData data) {
    if (AnalyticsEventTracker.isEnabled) {
      // These are the session's own properties, edited in place, so values from an earlier call
      // stay in the next event.
      Properties properties = data.analyticsProperties;
      // The first call for a session only stamps the end of dialing; a later call also stamps END
      // and adds CALL_DURATION from dialing end. Example: start at T and calls at T+12s and T+70s
      // give a dialing span of 12 s both times and a call span of 58 s on the second.
      if (data.dialingEndTime == null) {
        data.dialingEndTime = new Date();
      } else {
        properties.putValue(ANALYTICS.CALL_END, new Date());
      }

      properties.putValue(ANALYTICS.DIALING_DURATION, Utils.getDurationInSeconds((Date) properties.get(ANALYTICS.CALL_START), data.dialingEndTime));
      if (properties.get(ANALYTICS.CALL_END) != null) {
        properties.putValue(ANALYTICS.CALL_DURATION, Utils.getDurationInSeconds(data.dialingEndTime, (Date) properties.get(ANALYTICS.CALL_END)));
      }
      // Any role other than CALLER, including null, is reported as a received call.
      if (data.role == Role.CALLER) {
        Analytics.with(context).track(ANALYTICS.CALL_MADE, properties);
      } else {
        Analytics.with(context).track(ANALYTICS.CALL_RECEIVED, properties);
      }
    }
  }
}
