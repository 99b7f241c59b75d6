package mrm.marco.cariotbridgemqtt.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.Map;

import mrm.marco.cariotbridgemqtt.GlobalSettings;

/**
 * A synchronous MQTT session with the broker set in GlobalSettings, opened by the constructor,
 * and the topics the app publishes to.
 */
public class MqttHelper {

    private final MqttClient client;

    public MqttHelper(Context context) throws MqttException {
        String uri = (Boolean.TRUE.equals(GlobalSettings.MQTT_Server_TLS) ? "ssl://" : "tcp://")
                + GlobalSettings.MQTT_Server_Host + ":" + GlobalSettings.MQTT_Server_Port;
        client = new MqttClient(uri, GlobalSettings.MQTT_DeviceID, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        // Paho frees a synchronous publish before its callback thread counts the acknowledgement,
        // so under load a cycle's dozen messages can all still count as in flight.
        options.setMaxInflight(100);
        if (GlobalSettings.MQTT_Username != null && GlobalSettings.MQTT_Username.length() > 0) {
            options.setUserName(GlobalSettings.MQTT_Username);
            options.setPassword(GlobalSettings.MQTT_Password.toCharArray());
        }
        client.connect(options);
    }

    /**
     * Sends the map as one JSON object; nested maps become nested objects.
     */
    public void publish(String topic, Map map) throws MqttException {
        client.publish(topic, new JSONObject(map).toString().getBytes(), 1, false);
    }

    public void disconnect() throws MqttException {
        client.disconnect();
        client.close();
    }

    /**
     * The app's own topic for a subtopic: the device id, a slash, then the subtopic.
     */
    public static String subtopicToMytopic(String subtopic) {
        return GlobalSettings.MQTT_DeviceID + "/" + subtopic;
    }
}
