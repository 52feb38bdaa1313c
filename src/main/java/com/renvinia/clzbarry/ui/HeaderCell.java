/*
 * Section header for the barcode list that can show an edit-mode selection tick and resize its own
 * height. The constructor inflates the header layout, sets the title and blue background, and
 * converts 30 dp and 60 dp into collapsed and expanded pixel heights. shrink and expand each build
 * a ResizeAnimation. That animation starts from the height the view has at that moment and writes
 * a new layout height on every frame.
 */
package com.renvinia.clzbarry.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvinia.clzbarry.R;

public class HeaderCell extends RelativeLayout
{

    /**
     * Static, so all headers share one pair of tick drawables, loaded by the first header built.
     */
    private static Drawable         selected, deselected;

    private TextView                title;
    private ImageView               image;
    /**
     * Index supplied by the creator and returned unchanged by getArrayNum.
     */
    private int     arrayNum;

	private float mCollapedHeight;
	private float mExpandedHeight;

    public int getArrayNum()
    {
        return arrayNum;
    }

    public HeaderCell(Activity activity, int arrayNum, String title)
    {
        super(activity);

        this.arrayNum = arrayNum;

        activity.getLayoutInflater().inflate( R.layout.barcodelist_headerview, this);

        this.title = findViewById( R.id.barcodelist_headerview_text );
        this.title.setText(title);

        image = findViewById(R.id.headercell_selectionindicator);

        // barry blue - this could go in a style xml thing.
        setBackgroundColor(getResources().getColor(R.color.barryColor));

		// Rounded to whole pixels. For example, at density 2.0, 30 dp becomes 60 px and 60 dp
		// becomes 120 px.
		mCollapedHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getContext().getResources().getDisplayMetrics()));
		mExpandedHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getContext().getResources().getDisplayMetrics()));
		
		if ( selected == null ) selected = activity.getResources().getDrawable(R.drawable.ic_barcodecell_selected);
		if ( deselected == null ) deselected = activity.getResources().getDrawable(R.drawable.ic_barcodecell_deselected);
		
    }

    public void setTitle(String title)
    {
        this.title.setText(title);
    }

    public void setSelectionMode(boolean isEditMode) {
        image.setVisibility(isEditMode ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected)
    {

        // Only swaps the tick image between the two shared drawables.
        image.setImageDrawable(selected ? HeaderCell.selected : HeaderCell.deselected);
    }

	/**
	 * Animates the header's layout height, in pixels.
	 */
	public class ResizeAnimation extends Animation {

	    private float mOriginalHeight;
	    private float mTargetHeight;

	    public float getTargetHeight()
	    {
	    	return mTargetHeight;
	    }
	    
	    public void setTargetHeight(float value)
	    {
	    	mTargetHeight = value;
	    }
	    
	    /**
	     * Captures getHeight() when the animation is created, so the start height is the header's
	     * current laid-out height. That value is 0 if the header has not been laid out yet.
	     */
	    public ResizeAnimation() {
	        mOriginalHeight = getHeight();
	    }

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			int newHeight;
			
	    	// Both branches give the same linear step. For example, shrinking from 120 px to 60 px
	    	// at interpolatedTime 0.5 gives 90 px.
	    	if ( mTargetHeight > mOriginalHeight )
	    	{
	    		newHeight = Math.round(mOriginalHeight + ((mTargetHeight-mOriginalHeight) * interpolatedTime) );
	    	}
	    	else
	    	{
	    		newHeight = Math.round(mOriginalHeight - ((mOriginalHeight-mTargetHeight) * interpolatedTime) );
	    	}

	    	
			Log.i("ANIM", "new: "+newHeight);
			// Writing the layout height and requesting layout is what visibly resizes the header.
			// This needs layout params, so the header must already be attached to a parent.
			getLayoutParams().height = newHeight;
			requestLayout();
		}
	}

	public void shrink(boolean animated)
	{
		AnimationSet animations = new AnimationSet(true);
		animations.setInterpolator(new LinearInterpolator());
		
		ResizeAnimation anim = new ResizeAnimation();
		// A zero duration jumps straight to the target height with no visible animation.
		anim.setDuration(animated ? 300 : 0);
		anim.setTargetHeight(mCollapedHeight);
		animations.addAnimation(anim);

		startAnimation(animations);
	}

	public void expand(boolean animated)
	{
		AnimationSet animations = new AnimationSet(true);
		animations.setInterpolator(new LinearInterpolator());
		
		ResizeAnimation anim = new ResizeAnimation();
		anim.setDuration(animated ? 300 : 0);
		anim.setTargetHeight(mExpandedHeight);
		animations.addAnimation(anim);
		startAnimation(animations);
	}
	
}
