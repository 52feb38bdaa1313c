/*
 * A row built from the platform single-choice list item. Its CheckedTextView carries the text and
 * shows a tick when setTickEnabled is passed true.
 */
package com.renvinia.clzbarry.ui;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class ScanForCell extends LinearLayout
{
    private CheckedTextView mCheckedTextView;

	public ScanForCell(Activity activity)
	{
		super(activity);

		activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, this);
		
        mCheckedTextView = findViewById(android.R.id.text1);

	}

    public void setText(String text) {

        mCheckedTextView.setText(text);

    }

    public void setImage(int resource) {
    }

    public void setTickEnabled(boolean enabled) {

        mCheckedTextView.setChecked(enabled);
    }
}
