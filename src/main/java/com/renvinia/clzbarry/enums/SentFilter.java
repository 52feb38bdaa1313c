/*
 * Ties each list filter to its dialog position, icon and description; getByCode turns a stored or
 * clicked position back into a filter.
 */
package com.renvinia.clzbarry.enums;

import com.renvinia.clzbarry.R;

/**
 * Which barcodes the list shows. The code is the filter's position in the filter dialog.
 */
public enum SentFilter {
    ALL(0, R.drawable.ic_filter_all, "All barcodes"),
    UNSENT(1, R.drawable.ic_filter_unsent, "Barcodes not yet sent"),
    SENT(2, R.drawable.ic_filter_sent, "Sent barcodes");

    private final int code;
    private final int drawableID;
    private final String description;

    SentFilter(int code, int drawableID, String description) {
        this.code = code;
        this.drawableID = drawableID;
        this.description = description;
    }

    /**
     * Codes here equal the ordinals, 0 to 2; any other code, such as -1 or 3, falls back to ALL.
     */
    public static SentFilter getByCode(int code) {
        for (SentFilter filter : values()) {
            if (filter.code == code)
                return filter;
        }
        return ALL;
    }

    public int drawableID() {
        return drawableID;
    }

    public String decription() {
        return description;
    }
}
