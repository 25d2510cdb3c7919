/*
 * Fills the sheet's eight LinearLayout fields by looking up each id in the given view, and clears
 * them again on unbind. The constructor fails with an exception as soon as a required id is
 * missing or has the wrong type, so the layout must contain all eight. The target is held until
 * unbind, which nulls it first so a second unbind throws.
 */
package com.jalrator.barolo.review;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;

public class ReviewEncouragementSheet_ViewBinding implements Unbinder {

    /**
     * Non-null from construction until the first unbind; unbind uses its nullness to detect
     * repeated calls.
     */
    private ReviewEncouragementSheet target;

    public ReviewEncouragementSheet_ViewBinding(final ReviewEncouragementSheet target, View view) {
        this.target = target;

        // The description string appears in the exception message when the view is absent or not a
        // LinearLayout.
        target.mActionContainer = Utils.findRequiredViewAsType(view, R.id.review_action_container, "field 'mActionContainer'", LinearLayout.class);
        target.mOptionContainer = Utils.findRequiredViewAsType(view, R.id.review_option_container, "field 'mOptionContainer'", LinearLayout.class);
        target.mOptionLove = Utils.findRequiredViewAsType(view, R.id.review_enc_love, "field 'mOptionLove'", LinearLayout.class);
        target.mOptionHelp = Utils.findRequiredViewAsType(view, R.id.review_enc_help, "field 'mOptionHelp'", LinearLayout.class);
        target.mOptionDontAsk = Utils.findRequiredViewAsType(view, R.id.review_enc_no_ask, "field 'mOptionDontAsk'", LinearLayout.class);
        target.mOptionRemind = Utils.findRequiredViewAsType(view, R.id.review_enc_remind, "field 'mOptionRemind'", LinearLayout.class);
        target.mActionReview = Utils.findRequiredViewAsType(view, R.id.review_action_review, "field 'mActionReview'", LinearLayout.class);
        target.mActionShare = Utils.findRequiredViewAsType(view, R.id.review_action_share, "field 'mActionShare'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ReviewEncouragementSheet target = this.target;
        if (target == null) {
            // Reached only on a second unbind, since the first one sets target to null below.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields releases the views, so any later use of them in the sheet hits null.
        target.mActionContainer = null;
        target.mOptionContainer = null;
        target.mOptionLove = null;
        target.mOptionHelp = null;
        target.mOptionDontAsk = null;
        target.mOptionRemind = null;
        target.mActionReview = null;
        target.mActionShare = null;
    }

}
