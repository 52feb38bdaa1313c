/*
 * A text field that can take focus and force the soft keyboard open after a configurable delay
 * instead of at once. The default delay is 100 ms.
 */
package com.renvinia.clzbarry.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextDelayedFocus extends EditText
{
    private int mDelay = 100; // default delay (in milliseconds)

    public EditTextDelayedFocus(Context context)
    {
        super(context);
    }

    public EditTextDelayedFocus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextDelayedFocus(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public void requestFocusDelayed()
    {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread. The delay used is mDelay as it is at call time.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
        }, mDelay);
    }
}
