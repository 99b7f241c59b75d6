package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an ELM327 Bluetooth OBD-II adapter (a device), for the tests and the start only. It
 * sits on the streams of the Bluetooth socket that Robolectric hands the app and answers each
 * request ending in '\r': an OBD request with the response it was given for it (the car's state
 * is its input), any other AT command with OK, the rest with NO DATA; each answer ends with the
 * '>' prompt. Robolectric's piped streams fail while the app's reading or writing thread is gone,
 * so it waits and tries again until the next thread of the app comes.
 */
public class Elm327 implements Runnable {

    private final Map<String, String> responses = new HashMap<>();
    private final InputStream requests;
    private final OutputStream answers;
    private volatile boolean stopped;

    private Elm327(BluetoothSocket socket) {
        requests = shadowOf(socket).getOutputStreamSink();
        answers = shadowOf(socket).getInputStreamFeeder();
    }

    /** Answers on the socket that the app gets for the device, from now until stop(). */
    public static Elm327 plugInto(BluetoothDevice device) throws IOException {
        Elm327 elm = new Elm327(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        Thread thread = new Thread(elm, "elm327-stand-in");
        thread.setDaemon(true);
        thread.start();
        return elm;
    }

    /** Sets the answer to a request, e.g. answer("01 0C", "41 0C 1A F8"); spaces don't matter. */
    public Elm327 answer(String request, String response) {
        responses.put(normalize(request), response);
        return this;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        StringBuilder request = new StringBuilder();
        while (!stopped) {
            int c = readByte();
            if (c < 0) continue;
            if (c != '\r') {
                request.append((char) c);
                continue;
            }
            String key = normalize(request.toString());
            request.setLength(0);
            String response = responses.get(key);
            if (response == null) response = key.startsWith("AT") ? "OK" : "NO DATA";
            for (byte b : (response + "\r\r>").getBytes()) writeByte(b);
        }
    }

    private static String normalize(String request) {
        return request.replace(" ", "").trim().toUpperCase();
    }

    private int readByte() {
        try {
            int c = requests.read();
            if (c >= 0) return c;
        } catch (IOException writerGone) {
            // the app's writing thread has ended: wait for the next one
        }
        pause();
        return -1;
    }

    private void writeByte(byte b) {
        while (!stopped) {
            try {
                answers.write(b);
                answers.flush();
                return;
            } catch (IOException readerGone) {
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }
}
