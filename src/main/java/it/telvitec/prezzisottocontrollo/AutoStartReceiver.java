/*
 * Schedules the two repeating alarms that drive the background work: a five-minute poll sent to
 * UpdateBroadcastReceiver, and a daily 07:00 broadcast sent to UpdateChangeBroadcastReceiver.
 */
package it.telvitec.prezzisottocontrollo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mIntentGet = new Intent(context, UpdateBroadcastReceiver.class);
        // With flags 0, request code 33 returns the PendingIntent already registered for this
        // receiver if there is one, so the cancel below removes the earlier alarm.
        PendingIntent mAlarmIntent = PendingIntent.getBroadcast(context, 33, mIntentGet, 0);
        AlarmManager mAlarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmIntent == null) {
            mAlarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 300000L, mAlarmIntent);
        } else {
            mAlarms.cancel(mAlarmIntent);
            // First poll is one minute from now, then every 300000 ms (5 min). RTC_WAKEUP runs
            // on wall-clock time and wakes the device.
            mAlarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 300000L, mAlarmIntent);
        }
        Intent mIntentGetCambi = new Intent(context, UpdateChangeBroadcastReceiver.class);
        PendingIntent mAlarmIntentCambio = PendingIntent.getBroadcast(context, 133, mIntentGetCambi, 0);
        AlarmManager mAlarmsCambio = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sets today's date to 07:00:00.000. If that time has already passed, the first trigger
        // lies in the past and AlarmManager delivers it at once, then repeats every INTERVAL_DAY.
        Calendar tempo = Calendar.getInstance();
        tempo.set(Calendar.HOUR_OF_DAY, 7);
        tempo.set(Calendar.MINUTE, 0);
        tempo.set(Calendar.SECOND, 0);
        tempo.set(Calendar.MILLISECOND, 0);
        // setRepeating with an equal PendingIntent replaces any alarm already scheduled for it, so
        // rebooting or re-running never stacks daily alarms.
        mAlarmsCambio.setRepeating(AlarmManager.RTC_WAKEUP, tempo.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmIntentCambio);
    }
}
