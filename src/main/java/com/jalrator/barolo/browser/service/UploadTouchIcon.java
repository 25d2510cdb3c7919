/*
 * Sends a site's touch-icon URL to the Parse cloud function setUrlIcon as background work.
 * startUpload queues the intent under job id 1989. onHandleWork reads the base and icon URLs from
 * the extras, cuts the base URL's domain down to its first label, and calls the function
 * synchronously, logging any ParseException.
 */
package com.jalrator.barolo.browser.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class UploadTouchIcon extends JobIntentService {

    private static final String TAG = "UploadTouchIcon";

    public static void startUpload(Context context, Intent intent) {
        enqueueWork(context, UploadTouchIcon.class, 1989, intent);
    }

    public UploadTouchIcon() {
        LogUtil.logDebug("UploadTouchIcon Started!");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String touchBaseUrl = intent.getStringExtra("TOUCH_BASE_URL"),
                touchIconUrl = intent.getStringExtra("TOUCH_ICON_URL");

        // Both extras are required. If either one is missing, the work ends without a call or a
        // log.
        if (touchBaseUrl != null && touchIconUrl != null) {
            String domain = Util.getDomain(touchBaseUrl);
            // keep only the part before the first dot
            if (domain.contains("."))
                domain = domain.split("\\.")[0];
            // A domain of mail.example.org is sent as mail, and a domain with no dot is sent
            // unchanged.
            HashMap<String, String> params = new HashMap<>();
            params.put("domainName", domain);
            params.put("url", touchIconUrl);
            try {
                LogUtil.logDebug("Saving TouchIcon: " + domain);
                // The call blocks until it returns, which is why it runs in onHandleWork, on the
                // JobIntentService worker thread.
                ParseCloud.callFunction("setUrlIcon", params);
            } catch (ParseException e) {
                LogUtil.logDebug(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
