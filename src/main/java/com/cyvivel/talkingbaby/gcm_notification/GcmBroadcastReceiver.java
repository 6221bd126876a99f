package com.cyvivel.talkingbaby.gcm_notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each GCM push to GCMNotificationIntentService while holding a wake lock, which the
 * service releases when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component sends the push only to this app's service, whatever action it
        // came with.
        ComponentName service = new ComponentName(context.getPackageName(),
                GCMNotificationIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // The push arrives as an ordered broadcast, so the receiver sets its result.
        setResultCode(Activity.RESULT_OK);
    }
}
