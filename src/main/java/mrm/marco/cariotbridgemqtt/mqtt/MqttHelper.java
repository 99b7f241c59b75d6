package mrm.marco.cariotbridgemqtt.mqtt;

import mrm.marco.cariotbridgemqtt.GlobalSettings;

public class MqttHelper {

    /**
     * The app's own topic for a subtopic: the device id, a slash, then the subtopic.
     */
    public static String subtopicToMytopic(String subtopic) {
        return GlobalSettings.MQTT_DeviceID + "/" + subtopic;
    }
}
