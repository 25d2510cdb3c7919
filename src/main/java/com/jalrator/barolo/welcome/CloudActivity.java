package com.jalrator.barolo.welcome;

import android.os.Bundle;
import android.view.View;

import com.jalrator.barolo.R;
import com.jalrator.barolo.authenticate.SignInActivity;

/**
 * Cloud account chooser, a task root reached when this device has to sign in again (the password
 * was changed elsewhere and the account is not known here): sign in, create an account, or help.
 */
public class CloudActivity extends WelcomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.need_help_btn).setOnClickListener(this);
    }

    @Override
    protected int layout() {
        return R.layout.activity_cloud;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.need_help_btn)
            SignInActivity.showAccountHelp(this);
        else
            super.onClick(v);
    }
}
