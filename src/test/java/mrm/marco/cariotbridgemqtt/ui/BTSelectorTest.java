package mrm.marco.cariotbridgemqtt.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import mrm.marco.cariotbridgemqtt.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTSelectorTest {

    @Test
    public void discoveryListsEachFoundDeviceWithNameAndAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BTSelector screen = Robolectric.setupActivity(BTSelector.class);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:1D:A5:00:32:7E");
        shadowOf(found).setName("OBDII");
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = screen.findViewById(R.id.listView_BTSelector);
        assertEquals("OBDII\n00:1D:A5:00:32:7E", list.getAdapter().getItem(0));
    }
}
