/*
 * Shows one barcode as a list row and keeps that row in step with the barcode. setBarcode
 * registers the cell as an Observer of the Barcode, and each change notification calls back into
 * updateView. updateView copies the code text, cover image, detail lines, quantity, selection tick
 * and sent state into the inflated child views. The edit-mode flag is read from the list
 * activity's static field on every refresh.
 */
package com.renvinia.clzbarry.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvinia.clzbarry.Barcode;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.activity.BarcodeListActivity;

import java.util.Observable;
import java.util.Observer;

public class BarcodeCell extends LinearLayout implements Observer
{
    private final Activity       context;

    private Barcode              barcode;
    private final ImageView      image;
    private final TextView       title;
	private final TextView       details1;
    private final TextView		 details2;
    private final TextView 		 quantityTextView;
	private final ImageView		 selectionIndicator;
	
    /**
     * Backgrounds for sent and unsent barcodes and the edit-mode tick icons, loaded once per cell
     * in the constructor.
     */
    private Drawable sent;
    private Drawable unsent;
    private Drawable selected;
    private Drawable deselected;

    public BarcodeCell(Activity context)
    {
        super(context);

        this.context = context;

        context.getLayoutInflater().inflate(R.layout.barcodecell, this);

        title = findViewById(R.id.barcodecell_title);
        image = findViewById(R.id.barcodecell_image);
        details1 = findViewById(R.id.barcodecell_details1);
		details2 = findViewById(R.id.barcodecell_details2);
		selectionIndicator = findViewById(R.id.barcodecell_selectionindicator);
		quantityTextView = findViewById(R.id.barcodecell_quantity);

		if ( sent == null )
			sent = context.getResources().getDrawable(R.drawable.barcodecell_background_sent);
		if ( unsent == null )
			unsent = context.getResources().getDrawable(R.drawable.barcodecell_background);
		if ( selected == null )
			selected = context.getResources().getDrawable(R.drawable.ic_barcodecell_selected);
		if ( deselected == null)
			deselected = context.getResources().getDrawable(R.drawable.ic_barcodecell_deselected);
        
    }

    public void setBarcode(Barcode b)
    {
        // Detach from the old barcode first, so a reused cell does not keep redrawing for a
        // barcode it no longer shows.
        if (barcode != null)
            barcode.deleteObserver(this);

        if (b != null)
            b.addObserver(this);

        barcode = b;

		// A null barcode leaves the views as they were, because updateView reads the barcode
		// without a null check.
		if (barcode != null)
			updateView();
    }

    public Barcode getBarcode()
    {
        return barcode;
    }

    /**
     * Needs a non-null barcode. An empty detail string hides its line with GONE, so the row closes
     * up instead of leaving a blank gap.
     */
    public void updateView()
    {
        this.invalidate();

        title.setText(barcode.getFullBarcode());

        image.setImageDrawable(barcode.getCoverImage(context));

		String details1Text = barcode.primaryDetails();
		if ( details1Text.length() > 0 )
		{
			details1.setText(details1Text);
			details1.setVisibility(VISIBLE);
		}
		else
		{
			details1.setVisibility(GONE);
		}
		
		String details2Text = barcode.secondaryDetails();
		if ( details2Text.length() > 0 )
		{
			details2.setText(details2Text);
			details2.setVisibility(VISIBLE);
		}
		else
		{
			details2.setVisibility(GONE);
		}

		int quantity = barcode.getQuantity();
		// Only a quantity of exactly 1 hides the badge; any other value is shown, including 0. For
		// example, a quantity of 3 shows "3".
		if ( quantity == 1  ) {
			quantityTextView.setText("");
			quantityTextView.setVisibility(GONE);
		}
		else {
			quantityTextView.setText( Integer.toString( quantity ) );
			quantityTextView.setVisibility(VISIBLE);
		}
		
		// Ticks are visible only while the list is in edit mode, but the selected or deselected
		// icon is set either way.
		selectionIndicator.setVisibility( BarcodeListActivity.mInEditMode ? VISIBLE : GONE);
		selectionIndicator.setImageDrawable( barcode.selected ? selected : deselected);
		
		this.setBackgroundDrawable( barcode.sent ? sent : unsent );
    }

    public void update(Observable observable, Object data)
    {
        updateView();
    }

}
