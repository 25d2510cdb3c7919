package com.jalrator.barolo.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.authenticate.SignUpActivity;

/**
 * First run (nobody signed in): create a cloud account or sign in to an existing one.
 */
public class WelcomeActivity extends RootCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        findViewById(R.id.create_account_btn).setOnClickListener(this);
        findViewById(R.id.sign_in_btn).setOnClickListener(this);
    }

    /** The screen's layout: a create-account and a sign-in button. */
    protected int layout() {
        return R.layout.activity_welcome;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_account_btn:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.sign_in_btn:
                startActivity(new Intent(this, SignInActivity.class));
                break;
        }
    }
}
