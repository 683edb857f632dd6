/*
 * Schedules and cancels a repeating broadcast that sends ACTION_AUTO_UPDATE to a given receiver
 * class every ten seconds. startAlarm and stopAlarm build the same action, target class and
 * request code. Because of that, the PendingIntent made in stopAlarm matches the registered one,
 * and cancel removes it.
 */
package com.galnolix.asoka.srs.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnolix.asoka.srs.android.widget.providers.BaseWidgetProvider;

import java.util.Calendar;

public class DevicesAppWidgetAlarm {

    private final int ALARM_ID = 0;
    /**
     * Ten seconds, used both as the delay before the first broadcast and as the repeat interval.
     */
    private final int INTERVAL_MILLIS = 1000 * 10;
    private Context mContext;
    private Class mReceiverClass;

    public DevicesAppWidgetAlarm(Context context, Class receiverClass) {
        mContext = context;
        mReceiverClass = receiverClass;
    }

    public void startAlarm() {
        Calendar calendar = Calendar.getInstance();
        // The first broadcast is due one interval from now.
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);

        Intent intent = new Intent(mContext, mReceiverClass);
        intent.setAction(BaseWidgetProvider.ACTION_AUTO_UPDATE);
        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent instead of reusing it.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, flag);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so a broadcast that falls due
        // while the device sleeps waits until it wakes.
        alarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pending);
    }

    public void stopAlarm() {
        Intent intent = new Intent(mContext, mReceiverClass);
        intent.setAction(BaseWidgetProvider.ACTION_AUTO_UPDATE);
        int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, flag);

        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
    }

}
