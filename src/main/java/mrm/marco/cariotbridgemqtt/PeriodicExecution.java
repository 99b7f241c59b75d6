/*
 * Runs periodic work through a repeating AlarmManager alarm whose broadcast comes back to this
 * receiver, which holds a partial wake lock while a Worker runs. registerAlarm builds the
 * PendingIntent and schedules it, and cancelAlarm cancels it. The single static PendingIntent
 * field is the shared state marking the alarm as set, so isRunning reflects only registrations
 * made in this process. Both methods check that field outside and again inside a lock on the
 * class, so only one alarm is set at a time.
 */
package mrm.marco.cariotbridgemqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class PeriodicExecution extends BroadcastReceiver
{

    /**
     * Non-null only while this process holds a registered alarm; it also serves as the duplicate
     * guard.
     */
    private static PendingIntent _intentRegisterAlarm;


    // on wakeup execute this code
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "car_iot_bridge:WL_periodic_execution");
        // The wake lock is held until the work ends so the device cannot sleep midway; no timeout
        // is given, so the release below is what frees it.
        wl.acquire();
        Log.d("DailyAlarmReceiver", "Received");
        try {
            Worker worker = new Worker();
            worker.work(context);
        } catch (Exception ex) {
            Log.e("PeriodicExecution", "onReceive 1", ex);
        }
        // This runs after the work whether or not it threw, because exceptions from the work are
        // caught above; a failing release is ignored.
        try { wl.release(); } catch (Exception ex) { ; }
    }

    // set the alarm and handle duplicate security, margins, etc
    public static boolean registerAlarm(Context context, int intervalMin ) {

        try {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // This is a fast check without the lock; it is repeated inside the block because
            // another thread may set the field between the two checks.
            if (_intentRegisterAlarm != null) {
                return false;
            }

            // this avoids duplicates
            synchronized (PeriodicExecution.class) {
                if (_intentRegisterAlarm != null) {
                    return false;
                }

                Intent intentReceiver = new Intent(context, PeriodicExecution.class);
                int requestCode = 10;
                intentReceiver.putExtra("requestCode", requestCode);
                _intentRegisterAlarm = PendingIntent.getBroadcast(context, requestCode, intentReceiver, 0);
            }

            int intervalSec = Scheduler.getIntervalBetweenSends(context) * 60; // sec instead of min
            // With the default of 10 minutes, intervalSec is 600, so the first alarm comes about
            // 580 s from now and then repeats roughly every 600 s. The max keeps the first delay
            // at least 5 s; 0 minutes gives 5 s.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * Math.max(5,intervalSec-20), 1000 * intervalSec, _intentRegisterAlarm);
            return true;
        } catch(Exception ex) {
            // Clearing the field lets a later call retry, because an exception after the field was
            // set means no alarm was scheduled.
            _intentRegisterAlarm = null; // no alarm was set
            Log.e("PeriodicExecution", "registerAlarm 1", ex);
            return false;
        }
    }

    public static boolean cancelAlarm(Context context) {
        if (_intentRegisterAlarm == null) return false;
        synchronized (PeriodicExecution.class) {
            if (_intentRegisterAlarm == null) return false; // sync to avoid cancel during set
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(_intentRegisterAlarm);
            // The field is cleared under the lock, so a concurrent registerAlarm cannot treat the
            // cancelled intent as live.
            _intentRegisterAlarm = null;
            return true;
        }
    }

    public static boolean isRunning() {
        return (_intentRegisterAlarm != null);
    }
}
