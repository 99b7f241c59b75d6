/*
 * Reads the app's default shared preferences into static fields that the rest of the program
 * reads, so load must run before those fields are used. Until then the object-typed fields are
 * null and the flags false, except the MAC address, which starts empty.
 */
package mrm.marco.cariotbridgemqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class GlobalSettings {


    public static String MQTT_Server_Host;
    public static Integer MQTT_Server_Port;
    public static Boolean MQTT_Server_TLS;
    public static String MQTT_Username;
    public static String MQTT_Password;
    public static String MQTT_DeviceID ;

    public static boolean Misc_show_CommandPID;

    public static boolean HASS_hasAutodiscovery;

    public static String OBD_adapter_macAddress = "";


    public final static boolean isDebug = true;

    public static void load(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        HASS_hasAutodiscovery = sharedPref.getBoolean("sett_hass_autodiscovery_mex", true);

        MQTT_Server_Host = sharedPref.getString("sett_mqtt_server_host", "m21.cloudmqtt.com");
        // The port is stored as a string, so a non-numeric value makes parseInt throw out of load,
        // leaving every field assigned after this one unchanged.
        MQTT_Server_Port = Integer.parseInt( sharedPref.getString("sett_mqtt_server_port", "1883") );
        MQTT_Server_TLS = sharedPref.getBoolean("sett_mqtt_server_tls", true);
        MQTT_Username = sharedPref.getString("sett_mqtt_username", "");
        MQTT_Password = sharedPref.getString("sett_mqtt_password", "");

        MQTT_DeviceID = sharedPref.getString("sett_mqtt_deviceid", "DeviceID" );
        // A stored empty ID falls back to the same default as a missing key.
        if (MQTT_DeviceID.length()<1) MQTT_DeviceID = "DeviceID";

        // report a suspicious mqtt server port
        if (MQTT_Server_Port < 1000) {
            // Ports below 1000 are only logged; the value is still kept and used.
            Log.e("GlobalSettings", "MQTT_Server_Port is " + MQTT_Server_Port);
        }


        OBD_adapter_macAddress = sharedPref.getString("obd_adapter_macaddress", "");


        // This is not read from preferences and is set to true on every load.
        Misc_show_CommandPID = true;
    }


}
