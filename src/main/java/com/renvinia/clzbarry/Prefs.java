/*
 * Wraps the default SharedPreferences with a typed getter and setter for each setting; each getter
 * supplies the default used when the key is absent. Enum settings are stored by name() and read
 * back with valueOf, so a stored name that matches no constant throws IllegalArgumentException.
 * Setters use apply, which updates the in-memory values at once and writes to disk in the
 * background. The format keys are public because CustomSettingsActivity's switches write them, and
 * both sides take their defaults from formatDefault.
 */
package com.renvinia.clzbarry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renvinia.clzbarry.enums.Delimiter;
import com.renvinia.clzbarry.enums.RotationModifier;
import com.renvinia.clzbarry.enums.ScanType;
import com.renvinia.clzbarry.enums.SentFilter;

/**
 * The app's settings, kept in the default SharedPreferences. The custom mode format switches are
 * stored by CustomSettingsActivity's preferences under the keys below.
 */
public class Prefs {

    /**
     * Written by CustomSettingsActivity's switches and read by the format getters below; renaming
     * a key loses what was stored under it.
     */
    public static final String KEY_UPCE = "format_upce";
    public static final String KEY_EAN8 = "format_ean8";
    public static final String KEY_EAN13 = "format_ean13";
    public static final String KEY_QRCODE = "format_qrcode";
    public static final String KEY_CODE128 = "format_code128";
    public static final String KEY_CODE39 = "format_code39";
    public static final String KEY_CODE93 = "format_code93";
    public static final String KEY_DATAMATRIX = "format_datamatrix";
    public static final String KEY_ITF = "format_itf";
    public static final String KEY_RSS14 = "format_rss14";
    public static final String KEY_EXTENSION = "format_extension";
    /**
     * An empty string stored here means no ID, which is what hasID tests.
     */
    public static final String KEY_BARRY_ID = "barryID";

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void put(String key, boolean value) {
        // apply makes the new value visible to the next getter at once, and the disk write follows
        // in the background.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public SentFilter filter() {
        // Defaults to ALL, which adds no sent condition in Barcode.getBarcodesForType.
        return SentFilter.valueOf(prefs.getString("filter", SentFilter.ALL.name()));
    }

    public void setFilter(SentFilter filter) {
        put("filter", filter.name());
    }

    public boolean confirmBarcodeRemoval() {
        return prefs.getBoolean("confirmBarcodeRemoval", true);
    }

    public void setConfirmBarcodeRemoval(boolean confirm) {
        put("confirmBarcodeRemoval", confirm);
    }

    public boolean forceDisconnect() {
        return prefs.getBoolean("forceDisconnect", false);
    }

    public void setForceDisconnect(boolean forceDisconnect) {
        put("forceDisconnect", forceDisconnect);
    }

    public String barryID() {
        return prefs.getString(KEY_BARRY_ID, "");
    }

    public void setBarryID(String barryID) {
        put(KEY_BARRY_ID, barryID);
    }

    public boolean hasID() {
        // False both when no ID was ever stored and when an empty one was.
        return barryID().length() > 0;
    }

    public boolean manualFocus() {
        return prefs.getBoolean("manualFocus", false);
    }

    public void setManualFocus(boolean manualFocus) {
        put("manualFocus", manualFocus);
    }

    public boolean allowDuplicates() {
        return prefs.getBoolean("allowDuplicates", false);
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        put("allowDuplicates", allowDuplicates);
    }

    public boolean lookupsEnabled() {
        return prefs.getBoolean("lookupsEnabled", true);
    }

    public void setLookupsEnabled(boolean lookupsEnabled) {
        put("lookupsEnabled", lookupsEnabled);
    }

    public boolean soundEnabled() {
        return prefs.getBoolean("soundEnabled", true);
    }

    public void setSoundEnabled(boolean soundEnabled) {
        put("soundEnabled", soundEnabled);
    }

    public boolean vibrateEnabled() {
        return prefs.getBoolean("vibrateEnabled", true);
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        put("vibrateEnabled", vibrateEnabled);
    }

    public RotationModifier getRotationModifier() {
        // Passes null when the setting is unset, leaving the default to RotationModifier.
        return RotationModifier.getRotationModifierForPrefString(prefs.getString("rotationModifier", null));
    }

    public void setRotationModifier(RotationModifier modifier) {
        // Stored by name(), the same string the getter hands to getRotationModifierForPrefString.
        put("rotationModifier", modifier.name());
    }

    public Delimiter delimiter() {
        // Defaults to NEWLINE, so exported codes come one per line unless changed.
        return Delimiter.valueOf(prefs.getString("delimiter", Delimiter.NEWLINE.name()));
    }

    public void setDelimiter(Delimiter delimiter) {
        put("delimiter", delimiter.name());
    }

    public Delimiter quantityDelimiter() {
        // Defaults to COMMA; BarcodeExporter uses it only when inventory send mode is on.
        return Delimiter.valueOf(prefs.getString("quantityDelimiter", Delimiter.COMMA.name()));
    }

    public void setQuantityDelimiter(Delimiter delimiter) {
        put("quantityDelimiter", delimiter.name());
    }

    /** Whether sent and exported barcodes carry their quantities. */
    public boolean inventorySendModeEnabled() {
        // Stored under a key that differs from inventoryMode; the two settings are independent.
        return prefs.getBoolean("inventorySendMode", false);
    }

    public void setInventorySendModeEnabled(boolean enabled) {
        put("inventorySendMode", enabled);
    }

    /** Whether the scan screen asks for a quantity for each code. */
    public boolean inventoryModeEnabled() {
        return prefs.getBoolean("inventoryMode", false);
    }

    public void setInventoryModeEnabled(boolean enabled) {
        put("inventoryMode", enabled);
    }

    public ScanType scanFor() {
        // Defaults to MOVIE when nothing is stored.
        return ScanType.valueOf(prefs.getString("scanFor", ScanType.MOVIE.name()));
    }

    public void setScanFor(ScanType scanType) {
        put("scanFor", scanType.name());
    }

    /** The default of a custom mode format switch: all on but the extension, which drops codes without one. */
    public static boolean formatDefault(String key) {
        // Example: formatDefault(KEY_ITF) is true and formatDefault(KEY_EXTENSION) is false; any
        // key not among the constants also gets true.
        return !KEY_EXTENSION.equals(key);
    }

    private boolean format(String key) {
        // Uses the same default as the switch, so an unset switch and its getter agree.
        return prefs.getBoolean(key, formatDefault(key));
    }

    public boolean UPCEEnabled() {
        return format(KEY_UPCE);
    }

    public boolean EAN8Enabled() {
        return format(KEY_EAN8);
    }

    public boolean EAN13Enabled() {
        return format(KEY_EAN13);
    }

    public boolean QRCODEEnabled() {
        return format(KEY_QRCODE);
    }

    public boolean CODE128Enabled() {
        return format(KEY_CODE128);
    }

    public boolean CODE39Enabled() {
        return format(KEY_CODE39);
    }

    public boolean CODE93Enabled() {
        return format(KEY_CODE93);
    }

    public boolean DATAMATRIXEnabled() {
        return format(KEY_DATAMATRIX);
    }

    public boolean ITFEnabled() {
        return format(KEY_ITF);
    }

    public boolean RSS14Enabled() {
        return format(KEY_RSS14);
    }

    public boolean extensionEnabled() {
        return format(KEY_EXTENSION);
    }
}
