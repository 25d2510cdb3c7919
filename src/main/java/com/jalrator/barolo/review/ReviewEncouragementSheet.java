/*
 * Shows a two-stage review prompt in a bottom sheet: an options panel (love, help, don't ask,
 * remind) and, after "love", an actions panel (rate, share). setupDialog inflates and binds the
 * layout, wires every option to onClick, and attaches a sheet callback and a global-layout
 * listener to the sheet's BottomSheetBehavior. The layout listener keeps the peek height matched
 * to whichever panel is visible, and onBackPressed, onResume and onClick switch panels by toggling
 * the two containers' visibility. Each choice is passed to the ReviewManager singleton, and every
 * dismissal resets its reminder through onDismiss.
 */
package com.jalrator.barolo.review;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.SizeHelper;

public class ReviewEncouragementSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    @BindView(R.id.review_action_container)
    LinearLayout mActionContainer;
    @BindView(R.id.review_option_container)
    LinearLayout mOptionContainer;

    @BindView(R.id.review_enc_love)
    LinearLayout mOptionLove;
    @BindView(R.id.review_enc_help)
    LinearLayout mOptionHelp;
    @BindView(R.id.review_enc_no_ask)
    LinearLayout mOptionDontAsk;
    @BindView(R.id.review_enc_remind)
    LinearLayout           mOptionRemind;
    @BindView(R.id.review_action_review)
    LinearLayout           mActionReview;
    @BindView(R.id.review_action_share)
    LinearLayout           mActionShare;

    /**
     * Set in setupDialog only when the parent's behavior is a BottomSheetBehavior; the layout
     * listener and sheet callback are attached in that same branch, so neither runs with this
     * field unset.
     */
    BottomSheetBehavior    bottomSheet;

    /**
     * Kept so onDestroyView can remove the layout listener from the same view tree; stays null if
     * setupDialog never ran.
     */
    private View contentView = null;

    // Peek height follows whichever container is currently shown
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public final void onGlobalLayout() {

                    // Measures the options panel unless it is GONE, then the actions panel, and
                    // adds 48dp; e.g. a 240px options panel at density 2 gives 240 + 96 = 336px.
                    int peekHeight = (mOptionContainer.getVisibility() == View.GONE ?
                            mActionContainer :
                            mOptionContainer).getMeasuredHeight()
                            + SizeHelper.dpToPx(48.0f, getContext());
                    // Runs on every layout pass, so switching panels in onClick or onBackPressed
                    // resizes the collapsed sheet on the next layout.
                    bottomSheet.setPeekHeight(peekHeight);

                }

            };

    @Override
    public void setupDialog(final Dialog dialog, final int style) {
        super.setupDialog(dialog, style);

        // Inflated without a parent, so the layout's root params are applied only after
        // setContentView places the view in the dialog's sheet frame.
        contentView = View.inflate(this.getContext(), R.layout.dialog_review_encouragement, null);
        dialog.setContentView(contentView);

        // Bind views
        ButterKnife.bind(this, contentView);

        // Click handlers
        mOptionLove.setOnClickListener(this);
        // All six rows share this fragment as listener; onClick tells them apart by view id.
        mOptionDontAsk.setOnClickListener(this);
        mOptionHelp.setOnClickListener(this);
        mOptionRemind.setOnClickListener(this);
        mActionShare.setOnClickListener(this);
        mActionReview.setOnClickListener(this);

        //Sheet properties
        CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) ((View) this.contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            this.bottomSheet = (BottomSheetBehavior) behavior;
            // Without this callback, swiping the sheet hidden would leave the fragment's dialog
            // attached but invisible.
            this.bottomSheet.setBottomSheetCallback(this.sheetCallback);
            this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        }

    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View view, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }

        }

        @Override
        public void onSlide(View view, float slideOffset) {
        }
    };

    @Override
    public void onDestroyView() {

        if (this.contentView != null) {
            // Removing the listener stops it from touching the sheet or unbound views after the
            // view is destroyed.
            this.contentView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this.layoutListener);
        }
        super.onDestroyView();

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Overrides back handling in the dialog itself, because back presses go to the dialog, not
        // to the fragment.
        return new BottomSheetDialog(getContext(), getTheme()) {

            @Override
            public final void onBackPressed() {

                // Back from the actions panel returns to the options panel, and only a back press
                // from the options panel closes the sheet; this reads fields bound in setupDialog.
                if (mActionContainer.getVisibility() == View.VISIBLE) {

                    mOptionContainer.setVisibility(View.VISIBLE);
                    mActionContainer.setVisibility(View.GONE);

                } else {
                    super.onBackPressed();
                }
            }
        };

    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Every way the sheet closes, including the dismiss() calls in onClick, comes through
        // here, so the reminder is reset after each choice too.
        ReviewManager.getInstance().resetReminder();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each resume restarts at the options panel, even if the actions panel was showing before.
        mActionContainer.setVisibility(View.GONE);
        mOptionContainer.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.review_enc_love) {
            //User clicked he loves the app: display the actions
            mOptionContainer.setVisibility(View.GONE);
            // The panels are switched but the sheet stays open; the layout listener then resizes
            // the peek height to the actions panel.
            mActionContainer.setVisibility(View.VISIBLE);

        } else if (id == R.id.review_enc_help) {
            //User asked for help
            ReviewManager.getInstance()
                    .performAction(getActivity(), ReviewManager.ReviewAction.HELP);
            dismiss();

        } else if (id == R.id.review_enc_no_ask) {
            //User clicked on "never ask again"
            ReviewManager manager = ReviewManager.getInstance();
            // Writes the DONT_ASK flag straight into the manager's shared preferences with
            // apply(), which saves asynchronously, then turns off reminders.
            manager.prefs.edit()
                    .putBoolean("DONT_ASK", true)
                    .apply();
            manager.disableReminders();
            dismiss();

        } else if (id == R.id.review_enc_remind) {
            //User clicked on "Remind me later"
            ReviewManager.getInstance().resetReminder();
            dismiss();

        } else if (id == R.id.review_action_review) {
            //User chose to rate the app
            ReviewManager.getInstance()
                    .performAction(getActivity(), ReviewManager.ReviewAction.RATE);
            dismiss();

        } else if (id == R.id.review_action_share) {
            //User chose to share the app
            ReviewManager.getInstance()
                    .performAction(getActivity(), ReviewManager.ReviewAction.SHARE);
            dismiss();
        }
    }


}
