/*
 * Screen where a user types an email to request a password reset. onCreate binds the views,
 * shrinks and restores the logo as the soft keyboard appears and hides, and validates the email on
 * every edit, storing the verdict in emailValid. onClick dims the form, sets requestInProgress,
 * then checks the network and the email; each failed check restores the form and clears the flag.
 * A passing email goes to the Parse cloud function requestResetPasswordEmail, whose callback shows
 * a success snackbar that closes the screen when dismissed, or an error snackbar and restores the
 * form.
 */
package com.jalrator.barolo.authenticate;

import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.ResizeAnimation;
import com.jalrator.barolo.util.helper.SoftKeyboardStateWatcher;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.validator.ValidatorFactory;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends RootCompatActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.cloud_logo)
    ImageView mCloudLogo;

    @BindView(R.id.reset_password_email)
    TextInputEditText mEmail;

    @BindView(R.id.reset_password_root)
    CoordinatorLayout mRoot;

    @BindView(R.id.reset_password_email_contaienr)
    TextInputLayout mEmailContainer;

    @BindView(R.id.reset_password_btn)
    CustomAppCompatButton mResetBtn;

    @BindView(R.id.reset_progress)
    ProgressBar mProgress;

    /**
     * Full logo height from the first layout that measures it; 0 means not yet measured. The
     * keyboard-hidden animation resizes the logo back to this value.
     */
    int logoHeight = 0;

    /**
     * Set only by the email text watcher; it starts false, so a click before any typing fails
     * validation.
     */
    boolean emailValid = false;
    /**
     * Blocks a second request while one is running. It is cleared on every failure path but not on
     * success, where the activity finishes instead.
     */
    boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mCloudLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first nonzero height is kept, so later layouts while the logo is shrunk
                // to 0 cannot overwrite the full height.
                if (logoHeight == 0) {
                    logoHeight = mCloudLogo.getHeight();
                }
            }
        });

        // Collapses the logo to zero height over 200 ms when the keyboard opens, and grows it back
        // to logoHeight over 300 ms when it closes.
        new SoftKeyboardStateWatcher(mRoot, this).


                addListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

                    @Override
                    public final void onKeyboardShown() {
                        ResizeAnimation anim = new ResizeAnimation(mCloudLogo, 0);
                        anim.setDuration(200);
                        mCloudLogo.startAnimation(anim);
                    }

                    @Override
                    public final void onKeyboardHidden() {
                        ResizeAnimation anim = new ResizeAnimation(mCloudLogo, logoHeight);
                        anim.setDuration(300);
                        mCloudLogo.startAnimation(anim);
                    }
                });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Empty text gets the required error and invalid text the invalid-email error.
                // Only a valid address sets emailValid and turns the error line off.
                if (editable.length() == 0) {
                    mEmailContainer.setError(getString(R.string.err_required));
                    emailValid = false;
                } else if (!ValidatorFactory.isValidEmail(editable)) {
                    mEmailContainer.setError(getString(R.string.err_invalid_email));
                    emailValid = false;
                } else {
                    emailValid = true;
                    mEmailContainer.setErrorEnabled(false);
                }
            }
        });

        mProgress.setVisibility(View.GONE);
        // The form starts hidden-progress and fully enabled, the same state every failure path
        // returns to.
        resetViewState();
        mResetBtn.setOnClickListener(this);
    }

    /**
     * Makes the button and email field usable and fully opaque again, undoing the 0.2 alpha
     * dimming applied in onClick.
     */
    final void resetViewState() {
        mResetBtn.setClickable(true);
        mResetBtn.setEnabled(true);
        mResetBtn.setAlpha(1);
        mEmail.setAlpha(1);
        mEmail.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reset_password_btn) {
            // Ignores further clicks until the pending request or check finishes.
            if (requestInProgress)
                return;

            requestInProgress = true;

            // The form is disabled and dimmed before any check, so each early return below must
            // hide progress, call resetViewState and clear requestInProgress.
            mProgress.setVisibility(View.VISIBLE);
            mResetBtn.setClickable(false);
            mResetBtn.setEnabled(false);
            mResetBtn.setAlpha(0.2f);
            mEmail.setAlpha(0.2f);
            mEmail.setEnabled(false);

            if (!Util.isNetworkConnected(this)) {
                Toast.makeText(this, R.string.err_no_network, Toast.LENGTH_LONG).show();
                mProgress.setVisibility(View.GONE);
                resetViewState();
                requestInProgress = false;
                return;
            }
            // Uses the watcher's last verdict and shakes the field for 700 ms without showing a
            // new error.
            if (!emailValid) {
                YoYo.AnimationComposer shakeAnimation = YoYo.with(Techniques.Shake);
                shakeAnimation.duration(700);
                shakeAnimation.playOn(mEmail);
                mProgress.setVisibility(View.GONE);
                resetViewState();
                requestInProgress = false;
                return;
            }

            Util.hideKeyboard(this, mEmail);
            String email = mEmail.getText().toString();
            // The text is validated again as a String at submit time. On failure, focus and the
            // keyboard return to the field with the invalid-email error.
            if (!ValidatorFactory.isValidEmail(email)) {
                mEmail.requestFocus();
                Util.showKeyboard(this, mEmail);
                mEmailContainer.setError(getString(R.string.err_invalid_email));
                emailValid = false;
                // shake animation
                YoYo.AnimationComposer shakeAnimation = YoYo.with(Techniques.Shake);
                shakeAnimation.duration(700);
                shakeAnimation.playOn(mEmail);
                mProgress.setVisibility(View.GONE);
                resetViewState();
                requestInProgress = false;
                return;
            }

            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            // The call runs in the background; done receives e == null on success and a
            // ParseException on failure.
            ParseCloud.callFunctionInBackground("requestResetPasswordEmail", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        Snackbar s = Snackbar.make(mRoot, R.string.reset_password_success_msg, Snackbar.LENGTH_LONG);
                        s.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            @Override
                            public final void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                // The activity closes only after the success snackbar is
                                // dismissed, so the message is shown first.
                                ResetPasswordActivity.this.finish();
                            }
                        });
                        s.show();
                    } else {
                        Snackbar.make(mRoot, R.string.reset_password_error_msg, Snackbar.LENGTH_LONG).show();
                        // On error the form is restored and the flag cleared so the user can
                        // retry.
                        resetViewState();
                        requestInProgress = false;
                    }
                    // Progress is hidden in both outcomes, after the branch-specific handling.
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    }
}
