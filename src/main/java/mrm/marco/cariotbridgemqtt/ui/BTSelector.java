package mrm.marco.cariotbridgemqtt.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import mrm.marco.cariotbridgemqtt.R;

/**
 * Starts a Bluetooth discovery scan and lists each device found as its name and address on two
 * lines.
 */
public class BTSelector extends Activity{

    private ListView listView;
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayList<String> mDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_selector);

        listView = (ListView) findViewById(R.id.listView_BTSelector);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mBluetoothAdapter.startDiscovery();
        IntentFilter discoverDevicesIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, discoverDevicesIntent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                // Each ACTION_FOUND result appends an entry, so a device reported twice appears
                // twice. The adapter is rebuilt over the whole list on every result.
                mDeviceList.add(device.getName() + "\n" + device.getAddress());
                Log.i("BT", device.getName() + "\n" + device.getAddress());
                ArrayAdapter newAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, mDeviceList);
                listView.setAdapter(newAdapter);
            }
        }
    };
}
