package com.jalrator.barolo.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.authenticate.SignInActivity;
import com.jalrator.barolo.authenticate.SignUpActivity;
import com.jalrator.barolo.util.Util;

/**
 * Cloud account chooser, a task root reached when this device has to sign in again (the password
 * was changed elsewhere and the account is not known here): sign in, create an account, or help.
 */
public class CloudActivity extends RootCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        findViewById(R.id.create_account_btn).setOnClickListener(this);
        findViewById(R.id.sign_in_btn).setOnClickListener(this);
        findViewById(R.id.need_help_btn).setOnClickListener(this);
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
            case R.id.need_help_btn:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.account_help_help_url)));
                if (Util.isIntentHandled(this, intent)) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.err_missing_browser, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
