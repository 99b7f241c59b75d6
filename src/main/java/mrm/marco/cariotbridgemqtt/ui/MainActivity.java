/*
 * The main screen loads settings, publishes the application context in GlobalVars and starts one
 * Worker run on a background thread when it is created. Its start/stop button validates the MQTT
 * and adapter settings and requests permissions. It then toggles PeriodicExecution's alarm, and
 * when starting it also runs Worker once right away. On resume it refreshes the button and a log
 * view filled from recent logcat lines. The static _me reference lets other code request that
 * refresh on the main thread through updateTextLogAsync.
 */
package mrm.marco.cariotbridgemqtt.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mrm.marco.cariotbridgemqtt.BootService;
import mrm.marco.cariotbridgemqtt.GlobalSettings;
import mrm.marco.cariotbridgemqtt.GlobalVars;
import mrm.marco.cariotbridgemqtt.PeriodicExecution;
import mrm.marco.cariotbridgemqtt.R;
import mrm.marco.cariotbridgemqtt.Worker;
import mrm.marco.cariotbridgemqtt.bluetooth.BTHelper;
import mrm.marco.cariotbridgemqtt.utilities.Permissions;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Set in onCreate to the most recently created instance; updateTextLogAsync depends on it.
     */
    private static MainActivity _me;
    public static BTHelper btHelper;
    /**
     * While false, the start/stop button toggles the alarm. When true, both the toggle and the
     * button refresh are skipped.
     */
    private boolean isDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            Class.forName("mrm.marco.cariotbridgemqtt.ui.MainActivity");
        }catch (ClassNotFoundException ignored){
            return;
        }

        super.onCreate(savedInstanceState);

        _me = this;
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stored before any worker thread starts, because the Worker run launched from the button
        // reads GlobalVars._context.
        GlobalVars._context = getApplicationContext();

        TextView txtLog = findViewById(R.id.txt_log);
        txtLog.setMovementMethod(new ScrollingMovementMethod());

        // Settings must be loaded before the Worker thread below and the button checks read them.
        GlobalSettings.load(getApplicationContext());

        updateBootServiceCheck();

        // Worker.work runs off the main thread, and its exceptions are logged instead of ending
        // the activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Worker worker = new Worker();
                    worker.work(getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "onCreate", e);
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateGui_BtnPeriodicExecution();
        updateTextLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickBtnSettings(View v) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onClickBtnPeriodicExecution(View v) {
        boolean isActive = PeriodicExecution.isRunning();
        // The tap opens the selector instead of starting only when execution is stopped and no
        // adapter address is saved. A running execution can always be stopped.
        if(!isActive && (GlobalSettings.OBD_adapter_macAddress == null || GlobalSettings.OBD_adapter_macAddress.length() < 1)) {
            BTSelector.showList(this);
        }else {
            // Reloaded so edits made in SettingsActivity are seen. Each check below needs a
            // minimum length: a host of "ab" (2 characters) fails the first check, and an adapter
            // address shorter than 8 characters fails the third.
            GlobalSettings.load(getApplicationContext());

            if(GlobalSettings.MQTT_Server_Host.length() < 3) {
                Toast.makeText(getApplicationContext(), "Please configure before a MQTT connection", Toast.LENGTH_LONG).show();
                return;
            }else if(GlobalSettings.MQTT_Username.length() < 3) {
                Toast.makeText(getApplicationContext(), "Please configure before the username for MQTT connection", Toast.LENGTH_LONG).show();
                return;
            }else if(GlobalSettings.OBD_adapter_macAddress.length() < 8) {
                Toast.makeText(getApplicationContext(), "You have to pair/select an OBD2 bluetooth adapter before", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                Set<String> permissions = new HashSet<String>();// permissions that require user's confirm
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
                permissions.add("android.permission.ACCESS_COARSE_LOCATION");

                PackageInfo pi = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
                // The HashSet drops duplicates, so a location permission that the manifest also
                // requests appears only once in the array passed below.
                permissions.addAll(Arrays.asList(pi.requestedPermissions));

                Permissions.eventuallyAskPermission(this, permissions.toArray(new String [permissions.size()]));
            }catch (Exception e){
                Log.e(TAG, "onResume->permiss", e);
            }

            if(!isDebug) {
                // isActive was read before any change, so a running execution is cancelled and a
                // stopped one is scheduled.
                if (isActive) {
                    PeriodicExecution.cancelAlarm(getApplicationContext());
                } else {
                    PeriodicExecution.registerAlarm(getApplicationContext(), 10);

                    // Runs one cycle at once instead of waiting for the first alarm.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Worker worker = new Worker();
                                worker.work(GlobalVars._context);
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
                }

                updateGui_BtnPeriodicExecution();
            }
        }
    }

    public void onClickToggleBootService(View v) {
        CheckedTextView chk = findViewById(R.id.chk_boot_service);
        // The toggled state is what gets passed to BootService. The box is then re-read from
        // BootService so it shows the stored value.
        chk.toggle();

        boolean isActive = chk.isChecked();
        BootService.setEnabled(getApplicationContext(), isActive);

        updateBootServiceCheck();
    }

    private void updateBootServiceCheck() {
        CheckedTextView chk = findViewById(R.id.chk_boot_service);
        boolean isActive = BootService.getEnabled(getApplicationContext());
        chk.setChecked(isActive);
    }

    private void updateGui_BtnPeriodicExecution() {
        boolean isActive = PeriodicExecution.isRunning();

        Button btnStart = findViewById(R.id.btn_toggle_service);
        btnStart.setText(isActive? "STOP" : "START");
        // Label and color both follow PeriodicExecution.isRunning(), so they stay in step with the
        // alarm state rather than with past clicks.
        btnStart.setBackgroundColor(getResources().getColor(isActive ? R.color.btn_service_stop : R.color.btn_service_start));
    }

    private void updateTextLog() {
        try {
            // -d dumps the log and exits instead of streaming, -s keeps only the 9USR tag, and
            // tail keeps the last 20 lines.
            String command = " logcat -d -s 9USR -v raw | tail -n 20  ";

            // The pipe needs a shell: exec alone would hand "|" and tail to logcat as arguments.
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each line is followed by two separators, which leaves a blank line between
                // entries.
                sb.append(line).append(System.lineSeparator()).append(System.lineSeparator());
            }
            reader.close();
            // waitFor lets the shell finish after its output has been fully read.
            process.waitFor();
            TextView txtVw = findViewById(R.id.txt_log);
            txtVw.setText(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "updateTextLog", e);
        }
    }

    public static void updateTextLogAsync() {
        try {
            // Views may be touched only on the main thread, so the refresh is posted to the main
            // looper. If no MainActivity has been created yet, _me is null and the resulting
            // exception is swallowed.
            new Handler(_me.getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        _me.updateTextLog();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }
}
