/*
 * Opens a Bluetooth RFCOMM link to the bonded device whose address matches
 * GlobalSettings.OBD_adapter_macAddress. connect() stores the opened socket in the shared field,
 * and disconnect() closes it and clears the field, so disconnect is meant to follow connect.
 * connetti() repeats the same device search but keeps its own local socket. Over that socket it
 * sends a fixed sequence of OBD setup and query commands, logs the two readings and closes the
 * socket before returning.
 */
package mrm.marco.cariotbridgemqtt.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.ufrn.imd.obd.commands.ObdCommand;
import br.ufrn.imd.obd.commands.fuel.FuelLevelCommand;
import br.ufrn.imd.obd.commands.protocol.EchoOffCommand;
import br.ufrn.imd.obd.commands.protocol.LineFeedOffCommand;
import br.ufrn.imd.obd.commands.protocol.SelectProtocolCommand;
import br.ufrn.imd.obd.commands.protocol.TimeoutCommand;
import br.ufrn.imd.obd.commands.temperature.AmbientAirTemperatureCommand;
import br.ufrn.imd.obd.enums.ObdProtocols;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import mrm.marco.cariotbridgemqtt.GlobalSettings;

public class ObdHelper {

    private final String TAG = "OdbHelper";
    protected BluetoothSocket socket = null;  // shared by connect() and disconnect(); connetti() is the old method

    public ObdHelper() {
    }

    /**
     * Returns false when nothing is bonded or no bonded address matches. Returns true only after
     * socket.connect() succeeds; an IOException from it propagates to the caller.
     */
    public boolean connect() throws IOException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        BluetoothDevice mmDevice = null;
        if (pairedDevices.isEmpty()) {
            Log.e(TAG, "No devices paired...");
            return false;
        } else {
            // Every bonded device is logged and compared ignoring case, so a lowercase saved
            // address still matches. With several matches, the last one in iteration order wins.
            for(BluetoothDevice device: pairedDevices){
                Log.d(TAG, "Device : address : " + device.getAddress() + " name :" + device.getName());
                if(GlobalSettings.OBD_adapter_macAddress.equalsIgnoreCase(device.getAddress())) {
                    mmDevice = device;
                }
            }
        }

        if (mmDevice != null) {
            socket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // Blocks until the connection is made or fails. On failure the field still holds the
            // unconnected socket, which disconnect() can close.
            socket.connect();
            return true;
        }

        return false;
    }

    /**
     * Any exception from close is swallowed, including the one raised when no socket was ever
     * opened. The field is reset to null in every case, so a later connect starts fresh.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (Exception ignored) {
        } finally {
            socket = null;
        }
    }

    @Deprecated
    public void connetti() throws IOException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        BluetoothDevice mmDevice = null;
        if (pairedDevices.isEmpty()) {
            Log.e(TAG, "No devices paired...");
            return;
        } else {
            for(BluetoothDevice device: pairedDevices){
                Log.d(TAG, "Device : address : " + device.getAddress() + " name :" + device.getName());
                if(GlobalSettings.OBD_adapter_macAddress.equalsIgnoreCase(device.getAddress())) {
                    mmDevice = device;
                }
            }
        }

        if (mmDevice != null) {
            // This local socket shadows the field, so disconnect() has no effect on a connection
            // opened here.
            BluetoothSocket socket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();

            try {
                Log.v(TAG, "connetti->start OBD commands");
                ObdCommand command;

                // The four setup commands run first so the adapter is configured before the
                // temperature and fuel readings are requested.
                command = new EchoOffCommand();
                command.run(socket.getInputStream(),socket.getOutputStream());

                command = new LineFeedOffCommand();
                command.run(socket.getInputStream(),socket.getOutputStream());

                command = new TimeoutCommand(125);
                command.run(socket.getInputStream(),socket.getOutputStream());

                command = new SelectProtocolCommand(ObdProtocols.AUTO);
                command.run(socket.getInputStream(),socket.getOutputStream());

                command = new AmbientAirTemperatureCommand();
                command.run(socket.getInputStream(),socket.getOutputStream());
                Log.v(TAG, "connetti->AmbientAirTemperatureCommand :" + command.getFormattedResult());

                command = new FuelLevelCommand();
                command.run(socket.getInputStream(),socket.getOutputStream());
                Log.v(TAG, "connetti->FuelLevelCommand :" + command.getFormattedResult());

                Log.v(TAG, "connetti->fine OBD commands");
            } catch (Exception e) {
                Log.e(TAG, "connetti->OBD commands", e);
            } finally {
                socket.close();
            }
        }
    }

}
