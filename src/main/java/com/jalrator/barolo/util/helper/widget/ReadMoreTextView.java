package com.jalrator.barolo.util.helper.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.jalrator.barolo.R;

/**
 * Text view that cuts text longer than TRIM_LENGTH characters and ends it with a "Read more" link;
 * the link shows the whole text with a "Read less" link that cuts it again.
 */
public class ReadMoreTextView extends AppCompatTextView {

    static final int TRIM_LENGTH = 240;
    private static final String ELLIPSIS = "... ";

    // No initializers: setText already runs inside the super constructor.
    private CharSequence text;
    private BufferType bufferType;
    private boolean readMore;
    private int colorClickableText;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMore = true;
        colorClickableText = getLinkTextColors().getDefaultColor();
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text, bufferType);
    }

    public void setColorClickableText(int colorClickableText) {
        this.colorClickableText = colorClickableText;
        setText(text, bufferType);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        this.bufferType = type;
        super.setText(getDisplayableText(), type);
    }

    private CharSequence getDisplayableText() {
        if (text == null || text.length() <= TRIM_LENGTH) {
            return text;
        }
        SpannableStringBuilder shown;
        String label;
        if (readMore) {
            shown = new SpannableStringBuilder(text, 0, TRIM_LENGTH).append(ELLIPSIS);
            label = getResources().getString(R.string.read_more);
        } else {
            shown = new SpannableStringBuilder(text).append(' ');
            label = getResources().getString(R.string.read_less);
        }
        int start = shown.length();
        shown.append(label);
        shown.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                readMore = !readMore;
                setText(text, bufferType);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(colorClickableText);
                ds.setUnderlineText(false);
            }
        }, start, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return shown;
    }
}
