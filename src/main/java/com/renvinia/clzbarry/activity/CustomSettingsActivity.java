/*
 * Builds its preference screen in code, with one SwitchPreference per row of FORMATS. Each switch
 * stores a boolean under its row's Prefs key in the default SharedPreferences, which Prefs reads.
 * The up button closes the screen.
 */
package com.renvinia.clzbarry.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.renvinia.clzbarry.Prefs;

/**
 * Switches for the barcode formats the custom (OTHER) scan type decodes. Each switch stores itself
 * under its Prefs key.
 */
public class CustomSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Each row is {key, title} and becomes one switch, in this order; a new format also needs a
     * Prefs key and a getter there.
     */
    private static final String[][] FORMATS = {
            {Prefs.KEY_UPCE, "UPC-E"},
            {Prefs.KEY_EAN8, "EAN-8"},
            {Prefs.KEY_EAN13, "EAN-13"},
            {Prefs.KEY_QRCODE, "QR Code"},
            {Prefs.KEY_CODE128, "Code 128"},
            {Prefs.KEY_CODE39, "Code 39"},
            {Prefs.KEY_CODE93, "Code 93"},
            {Prefs.KEY_DATAMATRIX, "Data Matrix"},
            {Prefs.KEY_ITF, "ITF"},
            {Prefs.KEY_RSS14, "RSS-14"},
            {Prefs.KEY_EXTENSION, "UPC/EAN extension"},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Custom Mode");

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        for (String[] format : FORMATS) {
            SwitchPreference formatPref = new SwitchPreference(this);
            formatPref.setKey(format[0]);
            formatPref.setTitle(format[1]);
            // Uses the same default as the Prefs getter, so an untouched switch shows what the
            // getter returns: every switch on except the extension.
            formatPref.setDefaultValue(Prefs.formatDefault(format[0]));
            root.addPreference(formatPref);
        }
        // The screen is created from this activity's own preference manager, so the switches use
        // that manager's default SharedPreferences.
        setPreferenceScreen(root);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up arrow, enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
