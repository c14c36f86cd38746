/*
 * An AppCompatEditText with no behaviour of its own: each of its three constructors only passes
 * its arguments to the matching superclass constructor, so it inflates like the base widget.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Text input used by the book and member forms.
 */
public class ClearEditText extends AppCompatEditText {

    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
