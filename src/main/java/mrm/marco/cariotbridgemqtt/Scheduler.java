/*
 * Keeps scheduling state in the default shared preferences: the times of the last attempt and the
 * last success, and the minutes between sends, which PeriodicExecution reads when it sets its
 * alarm. The interval is cached in two static fields for 15 seconds, so a changed setting can take
 * that long to be seen. getNextSchedule_sec and isServiceRunning return fixed values.
 */
package mrm.marco.cariotbridgemqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Scheduler {

    private static final String SETT_LAST_TENTATIVO = "sched_last_tentativo";
    private static final String SETT_LAST_SUCCESS = "sched_last_success";

    /**
     * This is the wall-clock millisecond time after which the cached value is reloaded; it starts
     * at 0, so the first call reads preferences.
     */
    private static long _cacheIntervalSends_Expires;
    private static int _cacheIntervalSends_value;

    static long getNextSchedule_sec() {
        return -1;
    }


    static void updateSavedTimestamps(Context context, boolean isSuccess) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
            SharedPreferences.Editor editor = sharedPref.edit();
            // Both keys get one timestamp, so after a success the two stored values are equal.
            Long nowTimestamp = System.currentTimeMillis();
            editor.putLong(SETT_LAST_TENTATIVO, nowTimestamp);
            if (isSuccess) {
                editor.putLong(SETT_LAST_SUCCESS, nowTimestamp);
            }
            // commit writes synchronously; any exception here is swallowed, and the stored
            // timestamps stay as they were.
            editor.commit();
        } catch (Exception ex) {
            ;
        }
    }

    static boolean isServiceRunning(Context context) {
        return false;
    }

    // in minutes
    static int getIntervalBetweenSends(Context context) {
        if (_cacheIntervalSends_Expires > System.currentTimeMillis()) return _cacheIntervalSends_value; // cache for 15 sec to avoid reloading the setting repeatedly

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
        // A non-numeric stored value makes parseInt throw to the caller, leaving the expiry
        // unchanged so the next call retries; in registerAlarm this lands in its catch and no
        // alarm is set.
        _cacheIntervalSends_value = Integer.parseInt( sharedPref.getString("sett_gen_minutes_between_sends", "10") );
        _cacheIntervalSends_Expires = System.currentTimeMillis() + 15 * 1000;

        return _cacheIntervalSends_value;
    }









}
