package com.jalrator.barolo.main;

import android.support.design.widget.Snackbar;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.jalrator.barolo.R;
import com.jalrator.barolo.util.Util;

/**
 * Outcome handler for a single permission request.
 */
final class MainActivity$49 implements PermissionListener {
    final MainActivity mainActivity;

    MainActivity$49(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onPermissionGranted(PermissionGrantedResponse response) {
        // Guarded because the snackbar exists only after an earlier denial.
        if (mainActivity.snackbar != null && mainActivity.snackbar.b()) {
            mainActivity.snackbar.a(3);
        }
        Util.ensureStorageDirs();
    }

    @Override
    public final void onPermissionDenied(PermissionDeniedResponse response) {
        // -2 is LENGTH_INDEFINITE: the rationale stays until acted on, offers a settings action,
        // and the FAB hides meanwhile.
        mainActivity.snackbar = Snackbar.make(mainActivity.mNewRecord, R.string.rationale_wes, -2);
        mainActivity.snackbar.a(new MainActivity$49$1(this));
        mainActivity.snackbar.c(mainActivity.getResources().getColor(R.color.colorAccent));
        mainActivity.snackbar.setAction(R.string.settings_str, new MainActivity$49$2(this));
        mainActivity.snackbar.a();
        mainActivity.animateFabOut();
    }

    @Override
    public final void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // Continues the request so the system prompt still appears instead of the request staying
        // pending.
        token.continuePermissionRequest();
    }
}
