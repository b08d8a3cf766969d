package it.prinodor.syncmail.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.prinodor.syncmail.R;

/**
 * The debug log switch, read by MyApp.isDebugEnabled(), and the credits.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
