/*
 * On a type pick, calls materialSheet.b() and schedules FabLaunchRunnable 400 ms later on the
 * looper of the clicking thread.
 */
package com.jalrator.barolo.records.adapter;

import android.os.Handler;
import android.view.View;

import com.jalrator.barolo.records.model.FabItem;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;

final class FabItemClickListener implements IMyViewHolderClicks {
    final FabAdapter adapter;

    FabItemClickListener(FabAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(View v, int position) {
        final FabItem item = adapter.items.get(position);
        // A null entry skips both the sheet call and the launch.
        if (item != null) {
            adapter.materialSheet.b();

            // Launch the new record screen after a short delay
            new Handler().postDelayed(new FabLaunchRunnable(this, position, item), 400L);
        }
    }
}
