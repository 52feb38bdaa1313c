/*
 * Checks the settings screens. Each checkbox reflects and stores its preference, the rotation and
 * delimiter lists store enum names and update what they show, the delimiters shape the text
 * export, and Up returns to the list. The custom-formats screen is opened through the intent on
 * its preference, and the rotation enum's string and degree mappings are checked on their own.
 * Preferences are located by title with a recursive search because they sit inside categories.
 */
package com.renvinia.clzbarry;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.google.zxing.BarcodeFormat;
import com.renvinia.clzbarry.activity.BarcodeListActivity;
import com.renvinia.clzbarry.activity.CustomSettingsActivity;
import com.renvinia.clzbarry.activity.SettingsActivity;
import com.renvinia.clzbarry.enums.Delimiter;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.RotationModifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppHarness {

    private SettingsActivity openSettings() {
        launchList();
        click(R.id.barcodeList_settingsButton);
        // The settings screen is built from the intent the list actually started, so it opens as
        // the app would open it.
        Intent opened = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    /**
     * Searches depth-first by title through nested groups and returns the first match, or null
     * when there is none. String.valueOf turns a null title into "null" instead of throwing.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (title.equals(String.valueOf(preference.getTitle())))
                return preference;
            // When a subgroup contains the title, that subgroup is searched a second time to
            // return the match.
            if (preference instanceof PreferenceGroup && find((PreferenceGroup) preference, title) != null)
                return find((PreferenceGroup) preference, title);
        }
        return null;
    }

    @Test
    public void settingsShowAndStoreEachValue() throws Exception {
        SettingsActivity settings = openSettings();
        ActionBar bar = settings.getSupportActionBar();
        assertEquals("Settings", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // titles and stored are parallel arrays: stored[i] reads the preference behind the
        // checkbox titled titles[i].
        String[] titles = {"Manual Focus", "Allow duplicates", "Online lookups", "Sound", "Vibrate",
                "Send quantity values", "Confirm barcode removal"};
        Callable<?>[] stored = {prefs::manualFocus, prefs::allowDuplicates, prefs::lookupsEnabled,
                prefs::soundEnabled, prefs::vibrateEnabled, prefs::inventorySendModeEnabled, prefs::confirmBarcodeRemoval};
        for (int i = 0; i < titles.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) find(settings.getPreferenceScreen(), titles[i]);
            assertEquals(titles[i], stored[i].call(), box.isChecked());
            // Calling the change listener directly stores the new value without toggling the
            // checkbox, so afterwards the stored value must be the opposite of isChecked.
            box.getOnPreferenceChangeListener().onPreferenceChange(box, !box.isChecked());
            assertEquals(titles[i], !box.isChecked(), stored[i].call());
        }

        ListPreference rotation = (ListPreference) find(settings.getPreferenceScreen(), "Scan screen rotation");
        assertEquals("ROTATE_0", rotation.getValue());
        // The rotation listener also sets the list's value, so both the entry and the preference
        // read ROTATE_270.
        rotation.getOnPreferenceChangeListener().onPreferenceChange(rotation, "ROTATE_270");
        assertEquals(RotationModifier.ROTATE_270, prefs.getRotationModifier());
        assertEquals("ROTATE_270", rotation.getValue());

        for (String title : new String[]{"Delimiter between barcodes", "Barcode - Quantity delimiter"}) {
            ListPreference delimiter = (ListPreference) find(settings.getPreferenceScreen(), title);
            // Both delimiter lists take the enum name and show its readable label as their
            // summary.
            delimiter.getOnPreferenceChangeListener().onPreferenceChange(delimiter, "SEMICOLON");
            assertEquals("Semicolon", delimiter.getSummary().toString());
        }
        assertEquals(Delimiter.SEMICOLON, prefs.delimiter());
        assertEquals(Delimiter.SEMICOLON, prefs.quantityDelimiter());
        Barcode barcode = store("712345678904", ItemType.MOVIE);
        // With both delimiters set to semicolon, the export writes code;quantity for each item and
        // joins items with the same character; a new code has quantity 1.
        assertEquals("712345678904;1;712345678904;1", BarcodeExporter.barcodeText(Arrays.asList(barcode, barcode)));

        // Up starts the list activity with CLEAR_TOP, so the list already in the task is brought
        // back rather than stacked.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(settings).getNextStartedActivity();
        assertEquals(BarcodeListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void customModeSwitchesTheCustomFormats() {
        SettingsActivity settings = openSettings();
        Intent custom = find(settings.getPreferenceScreen(), "Custom Mode").getIntent();
        CustomSettingsActivity formats = Robolectric.buildActivity(CustomSettingsActivity.class, custom).setup().get();
        // The custom screen holds eleven preferences.
        assertEquals(11, formats.getPreferenceScreen().getPreferenceCount());
        SwitchPreference qrCode = (SwitchPreference) find(formats.getPreferenceScreen(), "QR Code");
        assertTrue(qrCode.isChecked());
        // setChecked on a switch persists at once, so prefs sees QR off and the extension on,
        // while EAN-13 keeps its default of on.
        qrCode.setChecked(false);
        ((SwitchPreference) find(formats.getPreferenceScreen(), "UPC/EAN extension")).setChecked(true);
        assertFalse(prefs.QRCODEEnabled());
        assertTrue(prefs.extensionEnabled() && prefs.EAN13Enabled());
    }

    @Test
    public void rotationEntriesMapToDegreesAndBack() {
        assertArrayEquals(new String[]{"ROTATE_0", "ROTATE_90", "ROTATE_180", "ROTATE_270"}, RotationModifier.getAllEntryValues());
        int[] degrees = {0, 90, 180, 270};
        // Entry values are indexed by ordinal and map back to their modifier, and each modifier
        // gives ordinal × 90 degrees; for example, ROTATE_180 at index 2 gives 180.
        for (RotationModifier modifier : RotationModifier.values()) {
            assertEquals(modifier, RotationModifier.getRotationModifierForPrefString(RotationModifier.getAllEntryValues()[modifier.ordinal()]));
            assertEquals(degrees[modifier.ordinal()], modifier.getRotationDegrees());
        }
        // A missing preference string falls back to ROTATE_0.
        assertEquals(RotationModifier.ROTATE_0, RotationModifier.getRotationModifierForPrefString(null));
    }
}
