/*
 * Lets an image button show a gray version of its icon while it is disabled. setImageButtonEnabled
 * sets the enabled state and loads the given drawable resource, passing it through
 * convertDrawableToGrayScale when disabling.
 */
package com.renvinia.clzbarry.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

// special class used to enable/disable a button and its image
public class DisableableImageButton extends ImageButton
{
    // constructor
    public DisableableImageButton(Context context)
    {
        super(context);
    }

    // constructor
    public DisableableImageButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public DisableableImageButton(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }

    public DisableableImageButton(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    // setImageButtonEnabled
    public void setImageButtonEnabled(boolean enabled, int imageDrawable)
    {
        setEnabled(enabled);

        Drawable drawable = this.getResources().getDrawable(imageDrawable);

        setImageDrawable(enabled ? drawable : convertDrawableToGrayScale(drawable));

    } // setImageButtonEnabled

    // convertDrawableToGrayScale
    public static Drawable convertDrawableToGrayScale(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }

        // mutate gives this drawable its own state, so the color filter does not tint other views
        // that loaded the same resource.
        Drawable res = drawable.mutate();

        // SRC_IN keeps the image's alpha and replaces the color of every visible pixel with gray,
        // giving a flat silhouette.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        return res;

    } // convertDrawableToGrayScale

}
