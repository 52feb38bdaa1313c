/*
 * A plain text row forced to one line, with a fully transparent background.
 */
package com.renvinia.clzbarry.ui;

import android.content.Context;
import android.widget.TextView;

public class RecentCell extends TextView {

    public RecentCell(Context context) {
        super(context);
        setBackgroundColor(0x0);
        setSingleLine();
    }
}
