package mrm.marco.cariotbridgemqtt.mqtt;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import mrm.marco.cariotbridgemqtt.GlobalSettings;

/**
 * Home Assistant MQTT discovery: one config message a sensor, pointing at a value of the JSON
 * published on the app's "data" topic.
 */
public class MqttHassHelper {

    public enum TYPE_DEVICE {
        Temperature,
        Pressure,
        None,
        Battery
    }

    /**
     * A failed publish is logged, so that the other sensors' configs still go out.
     */
    public static void publishDiscoveryMex(MqttHelper mh, String name, TYPE_DEVICE type, String valueKey, String unit) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("name", name);
        config.put("unique_id", GlobalSettings.MQTT_DeviceID + "_" + name);
        config.put("state_topic", MqttHelper.subtopicToMytopic("data"));
        config.put("value_template", "{{ value_json." + valueKey + " }}");
        config.put("unit_of_measurement", unit);
        if (type != TYPE_DEVICE.None) {
            config.put("device_class", type.name().toLowerCase());
        }
        try {
            mh.publish("homeassistant/sensor/" + GlobalSettings.MQTT_DeviceID + "/" + name + "/config", config);
        } catch (Exception e) {
            Log.e("MqttHassHelper", "publishDiscoveryMex " + name, e);
        }
    }
}
