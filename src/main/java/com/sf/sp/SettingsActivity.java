/*
 * The settings screen: locking on or off, the password and its hint, stored in the default
 * preferences under the keys that SPAbstractActivity and AppActivityCounter read.
 */
package com.sf.sp;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsActivity extends SPAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
