package mrm.marco.cariotbridgemqtt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import mrm.marco.cariotbridgemqtt.ui.MainActivity;
import stubs.Elm327;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Android starts MainActivity; here Robolectric is that host. Bluetooth is on, the
 * ELM327 stand-in is bonded and answering for a running car, and what the main screen shows is
 * printed. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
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

        System.out.println("=== " + main.getTitle() + ": main screen ===");
        System.out.println("[" + ((Button) main.findViewById(R.id.btn_toggle_service)).getText() + "]");
        CheckedTextView boot = main.findViewById(R.id.chk_boot_service);
        System.out.println((boot.isChecked() ? "[x] " : "[ ] ") + boot.getText());
        System.out.println("Log:\n" + ((TextView) main.findViewById(R.id.txt_log)).getText());
    }
}
