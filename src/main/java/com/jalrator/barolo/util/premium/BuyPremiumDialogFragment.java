/*
 * Shows a bottom-sheet dialog offering a Pro license and is hosted only by a BuyActivity, which it
 * casts to on setup. setupDialog inflates and binds the content, wires both buttons to onClick,
 * and hooks into the sheet's BottomSheetBehavior so that sliding the sheet fully hidden dismisses
 * it. After layout, the peek height is reset so that the collapsed sheet reveals the comparison
 * view's top edge. The buy button either restores purchases (beta builds) or starts a Pro purchase
 * on the activity, then dismisses. An optional dismiss listener is told about both dismissal and
 * cancellation.
 */
package com.jalrator.barolo.util.premium;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.BuyActivity;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;

import net.hockeyapp.android.metrics.MetricsManager;

public class BuyPremiumDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    @BindView(R.id.buy_premium_close_btn)
    CustomAppCompatTextView mCloseBtn;
    @BindView(R.id.buy_license)
    CustomAppCompatButton mBuyProLicense;



    BottomSheetBehavior bottomSheetBehavior;
    BuyActivity buyActivity;
    DialogInterface.OnDismissListener dismissListener;

    /**
     * Turns a swipe that hides the sheet into a real dialog dismissal; slide progress is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The parent is null at inflate time, so layout params come from the dialog once
        // setContentView attaches the view.
        View contentView = View.inflate(getContext(), R.layout.dialog_buy_premium, null);
        final View comparisonView = contentView.findViewById(R.id.comparison_view);
        buyActivity = ((BuyActivity) getActivity());
        dialog.setContentView(contentView);
        // Sizing the content to the full screen height lets the sheet be dragged open to the whole
        // screen.
        contentView.getLayoutParams().height = Util.getScreenHeight(getActivity());
        ButterKnife.bind(this, contentView);
        mBuyProLicense.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        // The behavior sits on the layout params of the sheet container that wraps contentView, so
        // it is read from the parent, not contentView itself.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            bottomSheetBehavior = (BottomSheetBehavior) behavior;
            // The 192 dp peek is only a starting value; the layout listener below replaces it once
            // the comparison view has a position.
            bottomSheetBehavior.setPeekHeight(SizeHelper.dpToPx(192.0f, getActivity()));
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        }
        // The listener is never removed, so the peek height is recomputed on every layout pass of
        // the content view.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Peek just past the top of the comparison view
                int peekHeight = comparisonView.getTop() + SizeHelper.dpToPx(24.0f, getActivity());
                bottomSheetBehavior.setPeekHeight(peekHeight);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width 0 or less falls back to MATCH_PARENT. The height is always MATCH_PARENT. The
        // window exists by onResume.
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
        if (getDialog().getWindow()!=null ){
            getDialog().getWindow().setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_premium_close_btn:
                // Dismissal is delayed by 200 ms, presumably so the button's press feedback can
                // show before the sheet goes away.
                mCloseBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 200);
                break;
            case R.id.buy_license:
                MetricsManager.trackEvent("ProLicenseButton");
                // On beta builds, pressing buy restores purchases instead of starting a new
                // purchase.
                if (getResources().getBoolean(R.bool.is_beta)) {
                    buyActivity.restorePurchases();
                } else {
                    mBuyProLicense.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buyActivity.purchase(Constants.ACCOUNT_TYPE.Pro);
                        }
                    }, 200);
                }
                // Dismiss runs right away in both branches; in the non-beta case, the purchase
                // call still fires 200 ms later from the posted Runnable.
                dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener gets onDismiss on cancel as well, so callers see one callback for either
        // way the sheet closes.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onCancel(dialog);
    }
}
