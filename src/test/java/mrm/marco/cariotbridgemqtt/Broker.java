package mrm.marco.cariotbridgemqtt;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mosquitto of the test's own on a free loopback port, with a client that keeps the last
 * message of every topic.
 */
class Broker implements AutoCloseable {

    final int port;
    final Map<String, String> messages = new ConcurrentHashMap<>();
    private final Process mosquitto;
    private final MqttClient listener;

    Broker() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        mosquitto = new ProcessBuilder(binary, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                if (i > 100) throw notYet;
                Thread.sleep(50);
            }
        }
        listener = new MqttClient("tcp://127.0.0.1:" + port, "test-listener", new MemoryPersistence());
        listener.connect();
        listener.subscribe("#", (topic, message) -> messages.put(topic, new String(message.getPayload())));
    }

    /** The last message on the topic, waiting up to ten seconds for it; null when none came. */
    String await(String topic) throws InterruptedException {
        for (int i = 0; i < 200 && !messages.containsKey(topic); i++) Thread.sleep(50);
        return messages.get(topic);
    }

    /** Returns once every message published before the call has reached the listener. */
    void drain() throws Exception {
        String nonce = String.valueOf(System.nanoTime());
        listener.publish("test/drain", nonce.getBytes(), 1, false);
        for (int i = 0; i < 200 && !nonce.equals(messages.get("test/drain")); i++) Thread.sleep(50);
        messages.remove("test/drain");
    }

    @Override
    public void close() throws Exception {
        listener.disconnect();
        listener.close();
        mosquitto.destroy();
        mosquitto.waitFor();
    }
}
