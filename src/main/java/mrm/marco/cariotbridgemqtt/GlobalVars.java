/*
 * Holds process-wide static references to the OBD and MQTT helpers and a Context, shared across
 * the program; nothing here assigns them.
 */
package mrm.marco.cariotbridgemqtt;

import android.content.Context;

import mrm.marco.cariotbridgemqtt.mqtt.MqttHelper;
import mrm.marco.cariotbridgemqtt.obd.ObdHelper;

public final class GlobalVars {

    final public static String TAG_USR = "9USR";

    public static ObdHelper obdHelper;
    public static MqttHelper mqttHelper;

    public static Context _context;


}
