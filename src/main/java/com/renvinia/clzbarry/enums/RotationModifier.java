/*
 * Maps each rotation correction to its degrees and builds the two parallel arrays a list
 * preference needs, labels and stored constant names, both filled by ordinal so entry i and value
 * i always belong to the same constant. Reading a stored name back falls back to ROTATE_0.
 */
package com.renvinia.clzbarry.enums;

/**
 * A correction for scan screens that show the camera picture turned. The settings list its entries
 * in ordinal order and store the constant name.
 */
public enum RotationModifier {
    ROTATE_0("No rotation", 0),
    ROTATE_90("90 degrees", 90),
    ROTATE_180("180 degrees", 180),
    ROTATE_270("270 degrees", 270);

    private final String entry;
    private final int degrees;

    RotationModifier(String entry, int degrees) {
        this.entry = entry;
        this.degrees = degrees;
    }

    public int getRotationDegrees() {
        return degrees;
    }

    public static String[] getAllEntries() {
        String[] entries = new String[values().length];
        for (RotationModifier modifier : values()) {
            // Writing at the ordinal instead of appending keeps this array aligned index by index
            // with getAllEntryValues.
            entries[modifier.ordinal()] = modifier.entry;
        }
        return entries;
    }

    public static String[] getAllEntryValues() {
        String[] entryValues = new String[values().length];
        for (RotationModifier modifier : values()) {
            entryValues[modifier.ordinal()] = modifier.name();
        }
        return entryValues;
    }

    /**
     * Any string that names no constant yields ROTATE_0, null included because name().equals(null)
     * is false; for example "ROTATE_90" gives 90 degrees while "rotate_90" gives 0.
     */
    public static RotationModifier getRotationModifierForPrefString(String prefString) {
        for (RotationModifier modifier : values()) {
            if (modifier.name().equals(prefString))
                return modifier;
        }
        return ROTATE_0;
    }
}
