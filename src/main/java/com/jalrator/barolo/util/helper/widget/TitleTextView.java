package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.jalrator.barolo.util.helper.CustomFontHelper;

/**
 * Title text: an AppCompatTextView that takes the font named by the XML customFont attribute.
 */
public class TitleTextView extends AppCompatTextView {

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.applyCustomFont(this, context, attrs);
    }
}
