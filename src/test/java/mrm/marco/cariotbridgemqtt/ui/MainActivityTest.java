package mrm.marco.cariotbridgemqtt.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Collections;

import mrm.marco.cariotbridgemqtt.BootService;
import mrm.marco.cariotbridgemqtt.GlobalSettings;
import mrm.marco.cariotbridgemqtt.PeriodicExecution;
import mrm.marco.cariotbridgemqtt.R;
import mrm.marco.cariotbridgemqtt.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "00:1D:A5:00:32:7E";

    private Context context;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cycle that opening the screen runs finds no broker on this machine's closed port.
        try (ServerSocket free = new ServerSocket(0)) {
            prefs.edit().putString("sett_mqtt_server_host", "127.0.0.1").putBoolean("sett_mqtt_server_tls", false)
                    .putString("sett_mqtt_server_port", String.valueOf(free.getLocalPort())).commit();
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(obd).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(obd));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        GlobalSettings.OBD_adapter_macAddress = "";
    }

    @After
    public void tearDown() throws Exception {
        PeriodicExecution.cancelAlarm(context);
        awaitCycles(cycles("Service: started"));
    }

    private MainActivity open() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private Button button(MainActivity main) {
        return main.findViewById(R.id.btn_toggle_service);
    }

    private int colour(MainActivity main) {
        return ((ColorDrawable) button(main).getBackground()).getColor();
    }

    private static int cycles(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("9USR")) {
            if (item.msg.startsWith(message)) n++;
        }
        return n;
    }

    private static void awaitCycles(int finished) throws InterruptedException {
        for (int i = 0; i < 200 && cycles("Service: finished") < finished; i++) Thread.sleep(50);
    }

    @Test
    public void mainScreenRunsACycleAndShowsStartBootChoiceLogAndSettingsMenu() throws Exception {
        Log.i("9USR", "OBD: ended read long before the screen opened");
        for (int i = 1; i <= 20; i++) Log.i("9USR", "OBD: line " + i);
        BootService.setEnabled(context, true);
        MainActivity main = open();
        awaitCycles(1);
        assertEquals(1, cycles("Service: started"));

        assertEquals("START", button(main).getText().toString());
        assertEquals(context.getColor(R.color.btn_service_start), colour(main));
        assertTrue(((CheckedTextView) main.findViewById(R.id.chk_boot_service)).isChecked());
        String log = ((TextView) main.findViewById(R.id.txt_log)).getText().toString();
        assertTrue(log.contains("OBD: line 20"));
        assertFalse(log.contains("long before"));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickingTheCheckSavesTheChoiceAndShowsIt() {
        MainActivity main = open();
        CheckedTextView check = main.findViewById(R.id.chk_boot_service);

        check.performClick();
        assertTrue(BootService.getEnabled(context));
        assertTrue(check.isChecked());

        check.performClick();
        assertFalse(BootService.getEnabled(context));
        assertFalse(check.isChecked());
    }

    @Test
    public void startWithoutAdapterOpensThePickerAndTheTapSavesIt() {
        MainActivity main = open();
        button(main).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", picker.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        button(main).performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OBDII (" + ADDRESS + ")", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ADDRESS, prefs.getString("obd_adapter_macaddress", null));
        assertEquals("Preference saved", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isShowing());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pickerWithBluetoothOffOnlyAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        button(open()).performClick();

        assertEquals("Please enable Bluetooth adapter!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startChecksTheSettingsThenRegistersTheAlarmAndStopCancelsIt() throws Exception {
        prefs.edit().putString("sett_mqtt_username", "car").putString("sett_gen_minutes_between_sends", "3")
                .putString("obd_adapter_macaddress", ADDRESS).commit();
        MainActivity main = open();
        awaitCycles(1);
        prefs.edit().putString("sett_mqtt_server_host", "no").commit();
        button(main).performClick();
        assertEquals("Please configure before a MQTT connection", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("sett_mqtt_server_host", "127.0.0.1").putString("sett_mqtt_username", "me").commit();
        button(main).performClick();
        assertEquals("Please configure before the username for MQTT connection", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("sett_mqtt_username", "car").putString("obd_adapter_macaddress", "00:1D").commit();
        button(main).performClick();
        assertEquals("You have to pair/select an OBD2 bluetooth adapter before", ShadowToast.getTextOfLatestToast());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("START", button(main).getText().toString());

        prefs.edit().putString("obd_adapter_macaddress", ADDRESS).commit();
        ReflectionHelpers.setStaticField(Scheduler.class, "_cacheIntervalSends_Expires", 0L);
        button(main).performClick();
        assertEquals(3 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length > 0);
        awaitCycles(2);
        assertEquals(2, cycles("Service: started"));
        assertEquals("STOP", button(main).getText().toString());
        assertEquals(context.getColor(R.color.btn_service_stop), colour(main));

        button(main).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("START", button(main).getText().toString());
    }
}
