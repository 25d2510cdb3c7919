/*
 * Reads the first attribute of the CustomFont styleable as an asset font path, loads it through
 * FontCache and sets it on the TextView; with no attribute or a failed load, the view keeps its
 * font.
 */
package com.jalrator.barolo.util.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrator.barolo.R;

/*
Small helper class that applies the custom font given in the XML attributes.
*/

public class CustomFontHelper  {

    public static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs) {

        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFont);

        String fontName = attributeArray.getString(0);

        if (fontName != null) {
            Typeface customFont = FontCache.getTypeface(fontName, context);
            if(customFont != null) {
                customFontTextView.setTypeface(customFont);
            }
        }
        // Reached on every path, since no branch returns early.
        attributeArray.recycle();
    }
}
