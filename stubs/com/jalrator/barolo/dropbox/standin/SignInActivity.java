// Stand-in for Dropbox's sign-in page (https://<web host>/1/connect): signs in at once, gets a token from the Dropbox service stand-in and hands it back to the app's AuthActivity.
package com.jalrator.barolo.dropbox.standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrator.barolo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri request = getIntent().getData();
        final String appKey = request.getQueryParameter("k");
        final String service = getString(R.string.dropbox_api_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(service + "/oauth2/token").openConnection();
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(("grant_type=authorization_code&client_id=" + appKey).getBytes("UTF-8"));
                    JSONObject token = new JSONObject(read(connection.getInputStream()));
                    // The page's answer as the Dropbox app scheme the SDK's AuthActivity listens on
                    answer = new Uri.Builder().scheme("db-" + appKey).authority("1").path("connect")
                            .appendQueryParameter("oauth_token", "oauth2:")
                            .appendQueryParameter("oauth_token_secret", token.getString("access_token"))
                            .appendQueryParameter("uid", token.getString("uid"))
                            .appendQueryParameter("state", request.getQueryParameter("state")).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Uri result = answer;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null)
                            startActivity(new Intent(Intent.ACTION_VIEW, result));
                        finish();
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
