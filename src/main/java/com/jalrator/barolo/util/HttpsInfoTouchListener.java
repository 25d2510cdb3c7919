/*
 * Reacts to a tap on a drawable of an autocomplete field, which the base listener detects, by
 * showing a dialog titled for HTTPS whose message is a fixed HTTPS string followed by the stored
 * text. Its one button only dismisses the dialog, and the input field then loses focus.
 */
package com.jalrator.barolo.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.DrawableOnTouchListener;

final class HttpsInfoTouchListener extends DrawableOnTouchListener {
	@Override
	public final boolean onDrawableClick() {
		Util.createAlertDialog(this.context, this.context.getString(R.string.https_title), this.context.getString(R.string.https_message) + this.text,
				this.context.getString(R.string.got_it_str), null, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }, null, false, true).show();
        input.clearFocus();
    	return true;
    }
	final Context context;
	final String text;
	final AppCompatAutoCompleteTextView input;
    /**
     * editText and which go to the base listener, which decides what counts as a drawable tap;
     * input is the field whose focus is cleared, and it may be the same view as editText.
     */
    HttpsInfoTouchListener(AppCompatAutoCompleteTextView editText, Which which, Context context, String text, AppCompatAutoCompleteTextView input) {
        super(editText, which);
        this.context = context;
        this.text = text;
        this.input = input;
    }
}
