/*
 * A row for one sent-state filter choice. It shows that filter's icon and description, with a
 * check mark when it matches the filter saved in preferences.
 */
package com.renvinia.clzbarry.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.enums.SentFilter;

public class FilterCell extends LinearLayout
{
    public FilterCell(Context context)
    {
        super(context);
    }

    // constructor
    public FilterCell(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public FilterCell(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }

    // setSentFilter
    public void setSentFilter(SentFilter sentFilter)
    {

        ImageView imageview = findViewById(R.id.barcodelist_filtercell_image);
        CheckedTextView textview = findViewById(R.id.barcodelist_filtercell_textview);

        imageview.setImageResource(sentFilter.drawableID());
        textview.setText(sentFilter.decription());

        // Enums compare by identity, so the row is checked only when its filter is the stored one.
        textview.setChecked(BarryApplication.getPrefs().filter() == sentFilter);
    }

} // FilterCell
