package com.jalrator.barolo.welcome;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.parse.ParseUser;

/**
 * After sign-up: asks whether the user agrees to news and offers by e-mail, saves the answer on the
 * cloud user, then goes on to the migration or the main screen.
 */
public class GDPREmailActivity extends RootCompatActivity implements View.OnClickListener {

    private CheckBox mConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_email);
        mConsent = findViewById(R.id.gdpr_consent);
        findViewById(R.id.gdpr_continue_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ParseUser user = ParseUser.getCurrentUser();
        user.put("emailConsent", mConsent.isChecked());
        user.saveInBackground();
        startActivity(SignInActivity.keySetupDoneIntent(this));
        finish();
    }
}
