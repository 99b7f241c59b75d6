package mrm.marco.cariotbridgemqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Receives the boot broadcast and, when the user enabled it on the main screen, registers the
 * periodic alarm so that cycles run without opening the app.
 */
public class BootService extends BroadcastReceiver {

    private static final String SETT_BOOT_ENABLED = "boot_service_enabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && getEnabled(context)) {
            boolean registered = PeriodicExecution.registerAlarm(context, Scheduler.getIntervalBetweenSends(context));
            Log.i("BootService", "periodic execution registered at boot: " + registered);
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SETT_BOOT_ENABLED, enabled).apply();
    }

    public static boolean getEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETT_BOOT_ENABLED, false);
    }
}
