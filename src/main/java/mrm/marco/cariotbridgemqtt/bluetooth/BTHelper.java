package mrm.marco.cariotbridgemqtt.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mrm.marco.cariotbridgemqtt.obd.ObdHelper;

/**
 * The RFCOMM link to the OBD adapter that ObdHelper opens, with the streams the polling cycle
 * reads and writes.
 */
public class BTHelper extends ObdHelper {

    /**
     * Connects again when there is no connected socket; throws when that fails.
     */
    public void eventuallyRepairConnection() throws IOException {
        if (socket != null && socket.isConnected()) return;
        if (!connect()) throw new IOException("No bonded device with the saved address");
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
