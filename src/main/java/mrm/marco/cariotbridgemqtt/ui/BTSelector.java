/*
 * BTSelector as an activity starts discovery when created and registers a receiver that appends
 * each found device to a list and rebinds the ListView; onDestroy unregisters that receiver.
 * Separately, the static showList builds a single-choice dialog from the bonded devices. It keeps
 * a parallel array of addresses so the clicked index maps back to an address, pre-checks the
 * address already saved, and writes a new pick to both the in-memory settings and the preferences.
 * getPairedDevices supplies the bonded set for that dialog.
 */
package mrm.marco.cariotbridgemqtt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mrm.marco.cariotbridgemqtt.GlobalSettings;
import mrm.marco.cariotbridgemqtt.R;

/**
 * Starts a Bluetooth discovery scan and lists each device found as its name and address on two
 * lines.
 *
 * showList is the dialog for picking the OBD adapter from the bonded devices. The choice goes into
 * GlobalSettings and into default shared preferences under "obd_adapter_macaddress".
 */
public class BTSelector extends Activity{
    private static final String TAG = "BTSelector";

    private ListView listView;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Grows for the whole life of the activity with "name\naddress" entries. Nothing checks for
     * duplicates, so a device reported twice is listed twice.
     */
    private ArrayList<String> mDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_selector);

        listView = findViewById(R.id.listView_BTSelector);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Results arrive asynchronously as ACTION_FOUND broadcasts handled by mReceiver.
        mBluetoothAdapter.startDiscovery();
        IntentFilter discoverDevicesIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, discoverDevicesIntent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                mDeviceList.add(device.getName() + "\n" + device.getAddress());
                Log.i("BT", device.getName() + "\n" + device.getAddress());
                // A new ArrayAdapter is built over the same list on every broadcast, so the
                // ListView always shows every device found so far.
                ArrayAdapter newAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, mDeviceList);
                listView.setAdapter(newAdapter);
            }
        }
    };

    public static void showList(Activity activity) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // Checked here so the user gets a toast; with Bluetooth off, getPairedDevices would
            // return null instead of a set.
            if(!adapter.isEnabled()){
                Toast.makeText(activity, "Please enable Bluetooth adapter!", Toast.LENGTH_LONG).show();
                return;
            }

            final Set<BluetoothDevice> pairedDevices = getPairedDevices();

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
            builderSingle.setTitle("Choose an ODBII adapter");

            final List devList = new ArrayList();
            final String[] macAddresses = new String[pairedDevices.size()];  //mac addresses for index, used for onClickListener

            int prefSelected = -1;  //index of the adapter already saved in the preferences, -1 if none
            int i = 0;
            // devList and macAddresses are filled in the same order, so dialog index i always
            // refers to macAddresses[i]. For example, with two bonded devices where the second
            // matches the saved address, prefSelected becomes 1.
            for(BluetoothDevice device: pairedDevices){
                devList.add(device.getName() + " (" + device.getAddress() + ")");
                if(GlobalSettings.OBD_adapter_macAddress != null) {
                    if(GlobalSettings.OBD_adapter_macAddress.equalsIgnoreCase(device.getAddress())) {
                        prefSelected = i;
                    }
                }
                macAddresses[i] = device.getAddress();
                i++;
            }
            // A prefSelected of -1 leaves no item checked.
            builderSingle.setSingleChoiceItems((String[])devList.toArray(new String[] {}), prefSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.w(TAG, "" + which);
                    GlobalSettings.OBD_adapter_macAddress = macAddresses[which];//modify the settings and save them
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                    // apply() writes the preference asynchronously. GlobalSettings is already
                    // updated on the line above, so code in this process sees the new address at
                    // once.
                    prefs.edit().putString("obd_adapter_macaddress", GlobalSettings.OBD_adapter_macAddress).apply();
                    Toast.makeText(activity.getBaseContext(), "Preference saved", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            builderSingle.setNegativeButton("Cancel", null);

            // Opens the system Bluetooth settings so a new adapter can be paired there; the dialog
            // itself lists bonded devices only.
            builderSingle.setNeutralButton("SEARCH NEW DEVICE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    activity.startActivity(intent);
                }
            });

            AlertDialog alert = builderSingle.create();
            alert.show();
        }catch (Exception e){
            Log.e(TAG, "showList", e);
        }
    }

    /**
     * Returns null, not an empty set, when the adapter is disabled.
     */
    private static Set<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!bluetoothAdapter.isEnabled()){
            Log.e(TAG, "Bluetooth adapter is disabled!");
            return null;
        }else {
            return bluetoothAdapter.getBondedDevices();
        }
    }

}
