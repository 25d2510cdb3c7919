package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.jalrator.barolo.util.helper.CustomFontHelper;

/**
 * AppCompatButton that takes the font named by the XML customFont attribute.
 */
public class CustomAppCompatButton extends AppCompatButton {

    public CustomAppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.applyCustomFont(this, context, attrs);
    }
}
