package mrm.marco.cariotbridgemqtt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import mrm.marco.cariotbridgemqtt.ui.MainActivity;
import stubs.Elm327;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Android starts MainActivity; here Robolectric is that host. Bluetooth is on, the
 * ELM327 stand-in is bonded, picked and answering for a running car, and the settings point at a
 * mosquitto of its own on this machine. Opening the screen runs a cycle; what the main screen then
 * shows and what was published are printed. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Broker broker = new Broker();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sett_mqtt_server_host", "127.0.0.1")
                .putString("sett_mqtt_server_port", String.valueOf(broker.port))
                .putBoolean("sett_mqtt_server_tls", false)
                .putString("sett_mqtt_username", "car")
                .putString("obd_adapter_macaddress", "00:1D:A5:00:32:7E").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:00:32:7E");
        shadowOf(obd).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(obd));
        Elm327.plugInto(obd)
                .answer("01 0C", "41 0C 1A F8")
                .answer("01 0D", "41 0D 32")
                .answer("01 05", "41 05 82");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 400 && ShadowLog.getLogsForTag("9USR").stream()
                .noneMatch(item -> item.msg.startsWith("Service: finished")); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("=== " + main.getTitle() + ": main screen ===");
        System.out.println("[" + ((Button) main.findViewById(R.id.btn_toggle_service)).getText() + "]");
        CheckedTextView boot = main.findViewById(R.id.chk_boot_service);
        System.out.println((boot.isChecked() ? "[x] " : "[ ] ") + boot.getText());
        System.out.println("Log:\n" + ((TextView) main.findViewById(R.id.txt_log)).getText());
        System.out.println("Published on DeviceID/data: " + broker.messages.get("DeviceID/data"));
        broker.close();
    }
}
