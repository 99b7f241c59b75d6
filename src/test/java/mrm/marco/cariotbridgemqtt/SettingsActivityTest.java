package mrm.marco.cariotbridgemqtt;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import mrm.marco.cariotbridgemqtt.ui.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void valuesEnteredOnTheScreenAreTheOnesLoaded() {
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        ((EditTextPreference) screen.findPreference("sett_mqtt_server_host")).setText("broker.home");
        ((EditTextPreference) screen.findPreference("sett_mqtt_server_port")).setText("8883");
        ((CheckBoxPreference) screen.findPreference("sett_mqtt_server_tls")).setChecked(false);
        ((EditTextPreference) screen.findPreference("sett_mqtt_username")).setText("driver");
        ((EditTextPreference) screen.findPreference("sett_mqtt_password")).setText("secret");
        ((EditTextPreference) screen.findPreference("sett_mqtt_deviceid")).setText("car7");
        ((CheckBoxPreference) screen.findPreference("sett_hass_autodiscovery_mex")).setChecked(false);
        ((EditTextPreference) screen.findPreference("sett_gen_minutes_between_sends")).setText("3");

        GlobalSettings.load(screen.getApplicationContext());
        assertEquals("broker.home", GlobalSettings.MQTT_Server_Host);
        assertEquals(Integer.valueOf(8883), GlobalSettings.MQTT_Server_Port);
        assertFalse(GlobalSettings.MQTT_Server_TLS);
        assertEquals("driver", GlobalSettings.MQTT_Username);
        assertEquals("secret", GlobalSettings.MQTT_Password);
        assertEquals("car7", GlobalSettings.MQTT_DeviceID);
        assertFalse(GlobalSettings.HASS_hasAutodiscovery);
        ReflectionHelpers.setStaticField(Scheduler.class, "_cacheIntervalSends_Expires", 0L);
        assertEquals(3, Scheduler.getIntervalBetweenSends(screen.getApplicationContext()));
    }
}
