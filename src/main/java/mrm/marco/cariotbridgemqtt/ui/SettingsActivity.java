package mrm.marco.cariotbridgemqtt.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import mrm.marco.cariotbridgemqtt.R;

/**
 * Edits, in the default shared preferences, the settings that GlobalSettings.load and Scheduler
 * read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
    }
}
