package com.jalrator.barolo.main;

import com.jalrator.barolo.securitycenter.CountSecurityIssuesRunnable;

final class MainActivity$16 implements CountSecurityIssuesRunnable.CountRunnableCallback {
    final MainActivity mainActivity;

    MainActivity$16(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onCountsComputed(int count0, int count1, int count2) {
        this.mainActivity.securityIssues0 = count0;
        this.mainActivity.securityIssues1 = count1;
        this.mainActivity.securityIssues2 = count2;
        // The total is the sum of the three counts, e.g. 2 + 0 + 3 gives 5.
        this.mainActivity.syncCounter = (this.mainActivity.securityIssues0 + this.mainActivity.securityIssues1) + this.mainActivity.securityIssues2;
        // The view update is posted to the UI thread and reads syncCounter when it runs, not when
        // posted.
        this.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                MainActivity.access$4900(MainActivity$16.this.mainActivity, MainActivity$16.this.mainActivity.syncCounter);
            }
        });
    }
}
