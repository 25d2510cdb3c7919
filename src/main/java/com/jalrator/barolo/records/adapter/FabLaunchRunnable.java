/*
 * Opens the record creation screen for the chosen type. Type id 7 goes to CreditCardCameraActivity
 * and every other id to NewRecordActivity. Both receive the type title, id and icon name, and
 * request code 126 so the hosting activity receives the result.
 */
package com.jalrator.barolo.records.adapter;

import android.app.Activity;
import android.content.Intent;

import com.jalrator.barolo.records.activity.CreditCardCameraActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.model.FabItem;

final class FabLaunchRunnable implements Runnable {
    private final FabItemClickListener listener;
    private final int position;
    private final FabItem item;

    FabLaunchRunnable(FabItemClickListener fabItemClickListener, int position, FabItem item) {
        this.listener = fabItemClickListener;
        this.position = position;
        this.item = item;
    }

    @Override
    public void run() {
        // The item is read again by position here and decides only the target activity, while the
        // extras come from the item captured at click time; the two match only if the list did not
        // change during the delay.
        final FabItem fabItem = listener.adapter.items.get(position);
        // The adapter's context must be an Activity, or this cast fails.
        Activity activity = (Activity) listener.adapter.context;

        // Items of type 7 are created through the camera activity
        Intent intent;
        if (fabItem.id == 7) {
            intent = new Intent(listener.adapter.context, CreditCardCameraActivity.class);
        } else {
            intent = new Intent(listener.adapter.context, NewRecordActivity.class);
        }
        intent.putExtra("RECORD_TYPE_TITLE", item.title);
        intent.putExtra("RECORD_TYPE_ID", item.id);
        intent.putExtra("RECORD_DEFAULT_ICON_NAME", item.subtitle);

        activity.overridePendingTransition(0, 0);
        activity.startActivityForResult(intent, 126);
    }
}
