/*
 * Fires at the deadline of a running focus session. BasicModeActivity schedules it when a session
 * starts and cancels it when the session is paused, reset or replaced, so a delivery means the
 * session ran out. It then records the finished session in BasicFocusHistory.
 */
package com.lemon.lock.basicmode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BasicFocusReceiver extends BroadcastReceiver {

    // Sets one alarm at the deadline that saveState has just stored. A later schedule replaces it,
    // because the PendingIntent is the same.
    public static void schedule(Context context) {
        long endTime = context.getSharedPreferences("lemonlock_basic_focus_v1", Context.MODE_PRIVATE)
                .getLong("end_time", 0L);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, endTime, pendingIntent(context, endTime));
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, 0L));
    }

    // Extras don't take part in matching, so cancel finds the alarm that schedule set.
    private static PendingIntent pendingIntent(Context context, long endTime) {
        Intent intent = new Intent(context, BasicFocusReceiver.class).putExtra("end_time", endTime);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The deadline travels in the intent, since the screen may already have cleared end_time.
        SharedPreferences prefs = context.getSharedPreferences("lemonlock_basic_focus_v1",
                Context.MODE_PRIVATE);
        long endTime = intent.getLongExtra("end_time", System.currentTimeMillis());
        BasicFocusHistory.record(context, endTime, prefs.getLong("duration", 1500000L) / 60000L);
    }
}
